/*
 * Turns a page bitmap into black and white and groups its foreground pixels into bounding
 * rectangles. The constructor builds a grayscale histogram and finds a threshold by stepping two
 * borders from both ends toward each other. It writes the black-and-white result back into the
 * passed bitmap, which therefore must be mutable for setPixel. findFirstPixel then scans rows and
 * grows a CustomRect from each foreground pixel not yet covered, through recursive processPixel.
 * getOrigRects scales the rectangles by scaledRatio and merges overlapping neighbours.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class Page {
    private Rect pageRect;
	private List<CustomRect> rectArray = new ArrayList<Page.CustomRect>();
	private int width;
    private int height;
    /**
     * Indexed [x][y]; true marks a foreground pixel.
     */
    private boolean[][] bitmap;
    private Bitmap bmp;
    private float scaledRatio;
    private int[] histogram;
    private int bitmapHashCode;

	protected Page(Bitmap bmp, float scaledRatio) {
        this.bmp = bmp;
        this.scaledRatio = scaledRatio;
        width = bmp.getWidth();
		height = bmp.getHeight();
		pageRect = new Rect(0, 0, width, height);
		bitmapHashCode = bmp.hashCode();
		int[] pixels = new int[width*height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grayScale = new int[pixels.length];
        histogram = new int[256];
        // convert to grayscale and build the brightness histogram
        for (int i = 0; i < pixels.length; ++i) {
            final int R = pixels[i] >> 16 & 0xFF;
            final int G = pixels[i] >> 8 & 0xFF;
            final int B = pixels[i] & 0xFF;
            // The weights sum to 1, so gray stays within 0 to 255 and is a valid histogram index.
            grayScale[i] = (int) (0.3 * R + 0.59 * G + 0.11 * B);
            histogram[grayScale[i]]++;
        }
        
        // The left border starts at 0 and steps up, and the right starts at 255 and steps down.
        // Each pass advances the border with the smaller summed count, so the borders meet in the
        // sparse part of the histogram. They stop 2 apart after 253 steps, so positions stay
        // within 1 to 254.
        HistogramBorder leftBorder = new HistogramBorder(histogram[0], 0);
        HistogramBorder rightBorder = new HistogramBorder(histogram[255], 255);
        while (leftBorder.away(rightBorder)) {
            leftBorder.getSmaller(rightBorder).advance();
        }

        boolean inverse;
        int threshold = leftBorder.getSmaller(rightBorder).getPosition();

        // Ending on the right border means the dark side held more pixels, so the flip makes the
        // light minority the foreground; on a white page with black text, inverse stays false.
        inverse = threshold == rightBorder.getPosition();

        boolean[][] bitmap = new boolean[width][height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bitmap[x][y] = (grayScale[y * width + x] <= threshold) ^ inverse;
                bmp.setPixel(x, y, bitmap[x][y] ? Color.BLACK : Color.WHITE);
            }
        }
        this.bitmap = bitmap;
        findFirstPixel();
    }
	
	/**
	 * Adds the pixel, then follows at most one set pixel in each of three windows: up to 7 right
	 * on the row, 7 right and 5 down, and 14 left to 5 down. Windows scan from their far end, so
	 * gaps of up to 6 columns are bridged. Recursion stops at pixels inside the rect's deep core.
	 */
	public void processPixel(int x, int y, CustomRect rect) {
		if(rect.tooDeep(x, y)) return;
		rect.addPixel(x, y);
			//right scan 
			for ( int i = x+7; i > x; --i ) {
				if ( getPixel(i, y) ) {
					processPixel(i, y, rect);
					break;
				}
			}
			boolean isBreaked = false;
			for (int i1 = x+7; i1 > x && !isBreaked; --i1) {
				for ( int i2 = y+5; i2 > y && !isBreaked; --i2) {
					if ( getPixel(i1, i2) ) {
						processPixel(i1, i2, rect);
						isBreaked = true;
					}
				}
			}
			isBreaked = false;
			for (int i1 = x-14; i1 <= x && !isBreaked; ++i1) {
				for (int i2 = y+5; i2 > y && !isBreaked; --i2) {
					if ( getPixel(i1, i2) ) {
						processPixel(i1, i2, rect);
						isBreaked = true;
					}
				}
			}
	}

	/**
	 * Points outside the page count as background, so windows may reach past the edges.
	 */
	private boolean getPixel(int x, int y) {
		if(pageRect.contains(x, y)) {
			return bitmap[x][y];
		} else {
			return false;
		}
	}

	/**
	 * Pixels inside or next to an existing rect are skipped, so each group starts once, at its
	 * topmost then leftmost pixel.
	 */
	public void findFirstPixel() {
		for(int y=0; y < height; ++y) {
			for(int x=0; x < width; ++x){
				boolean skip = false;
				for(CustomRect r: rectArray) {
					if(r.contains(x, y)){
						skip = true;
					}
				}
				if(skip) {
					continue;
				}
				if(getPixel(x, y)){
					CustomRect rect = new CustomRect();
					processPixel(x, y, rect);
					rectArray.add(rect);
					System.out.println("Added rect:" + rect);
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void forBtm() {
       List<Rect> closedFormsArray = new ArrayList<Rect>();
       ClosedFormRect rectClosedForm = new ClosedFormRect();
       for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if (bitmap[x][y]) {
                    rectClosedForm.addDefaultValues(x, y);
                    if (closedForms(3, x, y, rectClosedForm)) {
                        bmp.setPixel(x, y, Color.YELLOW);
                        closedFormsArray.add(new Rect(rectClosedForm.getRect()));
                        System.out.println("closedFormArray.size()=" + closedFormsArray.size());
                    }
                }
            }
        }
    }

	private boolean closedForms(int dir, int x, int y, ClosedFormRect rect) {
		boolean closed = false;
		if(!rect.isClosed(x, y)) {
			for (int i = dir+1; i==dir; ++i) {
				i %= 4;
				int dx = (i==0 || i==3) ? -1 : 1;
				int dy = (i < 2) ? -1 : 1;
				if (bitmap[x+dx][y+dy]) {
					return closedForms((i+2)%4, x+dx, y+dy, rect);
				}
			}
			closed = false;
		} else {
			closed = true;
		}
		return closed;
	}

	public List<Rect> getOrigRects() {
		System.out.println("rectArray=" + rectArray.size());
		List<Rect> temp = new ArrayList<Rect>();
		for (int i = 0; i < rectArray.size(); i++) {
			CustomRect cr = rectArray.get(i);
			// Example: with ratio 2.0, left 10 becomes 20. Right and bottom hold the last pixel's
			// column and row, so the edges end one pixel further.
			int left = Math.round(cr.rect.left * scaledRatio);
			int top = Math.round(cr.rect.top * scaledRatio);
			int right = Math.round((cr.rect.right + 1) * scaledRatio);
			int bottom = Math.round((cr.rect.bottom + 1) * scaledRatio);
			temp.add(new Rect(left, top, right, bottom));
		}
		// Only neighbours in list order are compared. Each intersecting pair is merged into the
		// later one and the earlier one is removed; the merged one is then compared with the next.
		if (temp.size() > 1) {
			for (int r = 1; r < temp.size(); ++r) {
				boolean isIntersect = Rect.intersects(temp.get(r), temp.get(r - 1));
				if (isIntersect) {
					temp.get(r).union(temp.get(r - 1));
					temp.remove(r - 1);
					--r;
				}
			}
		}
		System.out.println("tempSize=" + temp.size());
		return temp;
	}
	
	private class ClosedFormRect extends CustomRect{
        private int defaultX = 0;
        private int defaultY = 0;

        public void addDefaultValues(int x, int y){
            if(defaultX == 0 && defaultY == 0){
                defaultX = x;
                defaultY = y;
            }
        }

        /**
         * Returns true back at the recorded start point; any other point is added to the bounds.
         */
        public boolean isClosed(int x, int y){
            if(x == defaultX && y == defaultY){
                return true;
            } else {
                super.addPixel(x, y);
                return false;
            }
        }
		@Override
		public String toString() {
			return super.toString();
		}
    }
	
	private class CustomRect {
		private Rect rect = null;
		private Rect marginRect = null;
		private Rect deepRect = new Rect();
		
		@Override
		public String toString() {
			return rect.toString();
		}

		/**
		 * The core is the rect shrunk 3 left and right and 2 top and bottom, then moved 2 right
		 * and down. For (10,20,30,40) it becomes (15,24,29,40). A rect narrower than 7 or shorter
		 * than 5 gives an empty core that contains nothing.
		 */
		public void addPixel(int x, int y) {
			if(rect == null) {
				rect = new Rect(x, y, x, y);
			} else {
				rect.union(x, y);
			}
			deepRect.set(rect);
			deepRect.inset(3, 2);
			deepRect.offset(2, 2);
		}

		public boolean tooDeep(int x, int y) {
			return deepRect != null && deepRect.contains(x, y);
		}

		/**
		 * Right and bottom hold the last pixel's column and row, and Rect.contains excludes them.
		 * So the margin widened by one covers one pixel left and above, and reaches the last pixel
		 * on the right and bottom.
		 */
		public boolean contains(int x, int y) {
			boolean inside = false;
			if(rect != null) {
				if(this.marginRect == null) {
					this.marginRect = new Rect(rect);
					marginRect.inset(-1, -1);
				}
				if(marginRect != null && marginRect.contains(x, y)) {
					inside = true;
				}
			}
			return inside;
		}

		public Rect getRect() {
			return rect;
		}
	
	}
	
	 private class HistogramBorder {
        private int sum = 0;
        private int position;
        private int step;


        public HistogramBorder(int countPixels, int position) {
            this.sum = countPixels;
            this.position = position;
            // Borders below the middle step upward and the others downward.
            this.step = position < 127 ? 1 : -1;
        }

        public HistogramBorder getSmaller(HistogramBorder other) {
            // On equal sums the other border is returned, so in the threshold loop a tie advances
            // the right border.
            return sum >= other.sum ? other : this;
        }

        public boolean away(HistogramBorder other) {
            return Math.abs(position - other.position) > 2;
        }

        public void advance() {
            position += step;
            // The sum gathers the counts of every gray level passed.
            sum += histogram[position];
        }

        public int getPosition() {
            return position;
        }
    }
}
