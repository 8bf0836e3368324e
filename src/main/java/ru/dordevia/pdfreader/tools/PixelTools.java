/*
 * Finds the bounds of the content on a page image. getEdges shrinks the bitmap to 150 px wide and
 * hands it, with the shrink ratio, to Page. It then merges the rectangles Page reports into one
 * RectF: the top comes from the first rectangle, the bottom is the lowest bottom, and left and
 * right come from the widest rectangle. getValue reduces a packed colour pixel to a single int
 * from its red, green and blue channels.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PixelTools {
	private static final String LOG_TAG = PixelTools.class.getSimpleName();
	private static final int DARK_THRESHOLD = 80;
	private static final int LIGHT_THRESHOLD = 205;
	
	/**
	 * Only the RGB channels are read; alpha is ignored. The M == 0 branch covers pure black, where
	 * all channels are zero, and keeps the later division by M from dividing by zero.
	 */
	public static  int getValue(int px) {
		int value;
		int R = Color.red(px);
		int G = Color.green(px);
		int B = Color.blue(px);
		int M = Math.max(Math.max(R,G),B);
		if (M == 0) {
			value = 0;
		} else {
			int m = Math.min(Math.min(R,G),B);
			int c = (M - m) / M;
			value = (1 - c) * M;
		}
		return value;
		
	}
	
	/**
	 * Returns an all-zero, empty RectF when Page reports no rectangles or the int buffer can't be
	 * allocated, and the caller in PDFReaderView checks isEmpty before zooming.
	 */
	public static RectF getEdges(Bitmap bitmap) {

        Bitmap scaledBmp = bitmap;
        int bmWidth = scaledBmp.getWidth();
        int bmHeight = scaledBmp.getHeight();
        // This is the ratio of the original width to the 150 px working width. A 600 x 800 bitmap
        // gives 4.0 here and is shrunk to 150 x 200.
        float scaledRatio = bmWidth / 150.0f;
        // Work on a copy scaled down to 150 px wide, keeping the aspect ratio
        scaledBmp = Bitmap.createScaledBitmap(bitmap, 150, (int) ((float) bmHeight / bmWidth * 150.0f), true);
        RectF outRect = new RectF();
        Page actualPage = new Page(scaledBmp, scaledRatio);

        int bmSize = bmWidth * bmHeight;
        int[] pixels = null;
        try {
            pixels = new int[bmSize];
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "OOM after turning");
        }
        if (pixels != null) {
            Arrays.fill(pixels, Color.GREEN);
            List<Rect> rect = actualPage.getOrigRects();
            if (rect != null && !rect.isEmpty()) {
                // The list is in order of the rectangles' tops, so the first gives the top; the
                // bottom is the lowest of all.
                outRect.top = rect.get(0).top;
                for (Rect r : rect)
                    outRect.bottom = Math.max(outRect.bottom, r.bottom);
                // Horizontal bounds come from the widest rectangle
                Collections.sort(rect, new SortedByWidth());
                // SortedByWidth orders by ascending width, so the last element is the widest;
                // Collections.sort is stable, so among equal widths the one that was later in the
                // list wins.
                outRect.left = rect.get(rect.size() - 1).left;
                outRect.right = rect.get(rect.size() - 1).right;

            }
        }

		return outRect;
	}
	
	private void getBWBitamp(Bitmap bmp, int scalValue) {
		Page actualPage = new Page(bmp, scalValue);
	}


    private static void getHorizontalEdge(int[] pixels, int bmWidth, int bmHeight, int direction, RectF outRect) {
        int yBegin = direction > 0 ? 0 : bmHeight - 1;
        int yEnd = direction > 0 ? bmHeight : 0;

        for (int y = yBegin; direction * y < yEnd; y += direction) {
            int darkPixelsInRow = 0;
            for (int x = 0; x < bmWidth; x++) {
                int px = pixels[y * bmWidth + x];
                if (getValue(px) < LIGHT_THRESHOLD)
                    darkPixelsInRow++;
            }

            if (darkPixelsInRow > 25) {
                y -= direction * bmHeight >> 5;
                if (y < 0) y = 0;
                if (y >= bmHeight) y = bmHeight - 1;
                if (direction > 0) {
                    outRect.top = y;
                } else {
                    outRect.bottom = y;
                }
                break;
            }

        }
    }

    private static void getVerticalEdge(boolean[] isDarkPixel, int bmWidth, int bmHeight, int direction, RectF outRect) {

        int xBegin = direction > 0 ? 0 : bmWidth - 1;
        int xEnd = direction > 0 ? bmWidth : 0;

        int yBegin = (int) outRect.top;
        int yEnd = (int) (outRect.bottom == 0 ? bmHeight : outRect.bottom);
        int height = yEnd - yBegin;

        int darkPixelsInColumn;
        for (int x = xBegin; direction * x < xEnd; x += direction) {
            darkPixelsInColumn = 0;
            for (int y = yBegin; y < yEnd; y++) {
                boolean isZeroPixel = isDarkPixel[y * bmWidth + x];
                if (isZeroPixel)
                    darkPixelsInColumn++;
            }

            if (darkPixelsInColumn > height >> 6) {
                x -= direction * bmWidth >> 5;
                if (x < 0) x = 0;
                if (x >= bmWidth) x = bmWidth - 1;
                if (direction > 0) {
                    outRect.left = x;
                } else {
                    outRect.right = x;
                }
                break;
            }

        }
    }
}
