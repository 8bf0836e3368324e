package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

/**
 * One page of the document. The whole page is drawn once at the size it is first laid out with,
 * at most as wide as the reader; addHq draws the visible part again at the current zoom. The boxes
 * of the current search hit are drawn over the page they belong to.
 */
public class PageView extends View {
	private static final int HIGHLIGHT_COLOR = 0x802572AC;
	private final MuPDFCore mCore;
	private final MuPDFPageAdapter mAdapter;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mSearchPaint = new Paint();
	private int mPageNumber;
	/** Page size in PDF points. */
	private PointF mSize;
	private Bitmap mEntire;
	private Bitmap mPatch;
	/** Where the patch lies in this view, and the view size it was drawn for. */
	private Rect mPatchArea;
	private Point mPatchViewSize;
	private AsyncTask<Void, Void, Bitmap> mDrawEntire;
	private AsyncTask<Void, Void, Bitmap> mDrawPatch;

	public PageView(Context context, MuPDFCore core, MuPDFPageAdapter adapter) {
		super(context);
		mCore = core;
		mAdapter = adapter;
		mSearchPaint.setColor(HIGHLIGHT_COLOR);
	}

	void setPage(int page) {
		cancelTasks();
		mPageNumber = page;
		mSize = mCore.getPageSize(page);
		mEntire = null;
		mPatch = null;
		mPatchArea = null;
		requestLayout();
		invalidate();
	}

	void cancelTasks() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
			// The next layout starts the page again.
			requestLayout();
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unspecified sides take the page size in points; the reader then asks for its scaled size.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) mSize.x
				: MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) mSize.y
				: MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mEntire == null && mDrawEntire == null && getWidth() > 0 && getHeight() > 0) {
			int width = getWidth();
			int height = getHeight();
			View parent = (View) getParent();
			if (parent != null && parent.getWidth() > 0 && width > parent.getWidth()) {
				height = height * parent.getWidth() / width;
				width = parent.getWidth();
			}
			mDrawEntire = new DrawTask(width, height, new Rect(0, 0, width, height), true);
			mDrawEntire.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Draws the part of the page that the reader shows at the present size. Without update a patch
	 * that already covers that part is kept. A page no bigger than its whole-page bitmap needs none.
	 */
	public void addHq(boolean update) {
		View parent = (View) getParent();
		if (parent == null || mEntire == null || getWidth() <= mEntire.getWidth()) {
			return;
		}
		Rect area = new Rect(0, 0, parent.getWidth(), parent.getHeight());
		if (!area.intersect(getLeft(), getTop(), getRight(), getBottom())) {
			return;
		}
		area.offset(-getLeft(), -getTop());
		Point viewSize = new Point(getWidth(), getHeight());
		if (!update && area.equals(mPatchArea) && viewSize.equals(mPatchViewSize)) {
			return;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
		}
		mDrawPatch = new DrawTask(viewSize.x, viewSize.y, area, false);
		mDrawPatch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mEntire != null) {
			canvas.drawBitmap(mEntire, null, new Rect(0, 0, getWidth(), getHeight()), mBitmapPaint);
		}
		if (mPatch != null && mPatchViewSize.x == getWidth() && mPatchViewSize.y == getHeight()) {
			canvas.drawBitmap(mPatch, null, mPatchArea, mBitmapPaint);
		}
		SearchTaskResult result = SearchTaskResult.get();
		if (result != null && result.pageNumber == mPageNumber) {
			float scale = getWidth() / mSize.x;
			for (RectF box : result.searchBoxes) {
				canvas.drawRect(box.left * scale, box.top * scale, box.right * scale,
						box.bottom * scale, mSearchPaint);
			}
		}
	}

	/**
	 * Draws the area of the page scaled to pageW x pageH off the UI thread, as the whole page or
	 * as the patch.
	 */
	private class DrawTask extends AsyncTask<Void, Void, Bitmap> {
		private final int page = mPageNumber;
		private final int pageW;
		private final int pageH;
		private final Rect area;
		private final boolean entire;

		DrawTask(int pageW, int pageH, Rect area, boolean entire) {
			this.pageW = pageW;
			this.pageH = pageH;
			this.area = area;
			this.entire = entire;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return mCore.drawPage(page, pageW, pageH, area.left, area.top, area.width(),
					area.height());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (entire) {
				mDrawEntire = null;
				mEntire = result;
			} else {
				mDrawPatch = null;
				mPatch = result;
				mPatchArea = area;
				mPatchViewSize = new Point(pageW, pageH);
			}
			if (result != null) {
				invalidate();
				mAdapter.finishedGetPage();
				if (entire) {
					// A page laid out larger than its whole-page bitmap gets its patch now.
					addHq(false);
				}
			}
		}
	}
}
