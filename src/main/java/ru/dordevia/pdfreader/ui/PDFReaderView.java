/*
 * Reader view whose double tap toggles a fit-to-text zoom. When it can't zoom out, it screenshots
 * the displayed page, finds the content bounds with PixelTools.getEdges in a ScaleTask, and
 * animates so that block fills the view width. Otherwise it animates back to scale 1 around the
 * tap. After each animation the displayed page is asked for its high-quality rendering.
 */
package ru.dordevia.pdfreader.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.PageView;

import ru.dordevia.lifetools.task.Executor;
import ru.dordevia.lifetools.ui.listener.AnimationFinishedListener;
import ru.dordevia.pdfreader.library.MyMuPDFReaderView;
import ru.dordevia.pdfreader.tools.BlurBuilder;
import ru.dordevia.pdfreader.tools.PixelTools;

public class PDFReaderView extends MyMuPDFReaderView {

	private static final String LOG_TAG = PDFReaderView.class.getSimpleName();
	/**
	 * Holds the last content bounds delivered by ScaleTask; it is null until a first result
	 * arrives.
	 */
	private RectF rect = null;
	
	public PDFReaderView(Activity activity, MuPDFPageAdapter pageAdapter) {
		super(activity);
		setAdapter(pageAdapter);
		setBackgroundColor(activity.getResources().getColor(android.R.color.white));
	}

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if (!canZoomOut()) {
            Bitmap scaledBitmap = getBitmapFromView(getDisplayedView());
            if (scaledBitmap != null)
                Executor.execute(new ScaleTask(), scaledBitmap);
        } else {
            scaleByFields(e.getX(), e.getY(), 1);
        }
        return true;
    }

	private void runScale() {
		if (rect != null && !rect.isEmpty()) {
			final float leftX = rect.left;
			final float rightX = rect.right;
			final float topY = rect.top;
			final float bottomY = rect.bottom;
			final float widthText = rightX - leftX;
			final float heightText = bottomY - topY;
			// Zoom so that the text block fills the view width
			float zoom = getWidth() * 1.0f / widthText;
			// For example, a block from 100 to 640 on a 1080 px wide view gives a zoom of 2.0 and
			// a centre x of 370.
			float centerTextX = widthText / 2.0f + leftX;
			float centerTextY = heightText / 2.0f + topY;
			scaleByFields(centerTextX, centerTextY, zoom);
		}

	}

    private void scaleByFields(final float x, final float y, float zoom) {
        // When the view can zoom out, the target is 1 whatever zoom was passed.
        ValueAnimator anim = ValueAnimator.ofFloat(mScale, canZoomOut() ? 1 : zoom);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mZoom = (Float) animation.getAnimatedValue();
                // Each update passes the ratio of the animated value to the current mScale, so
                // scale receives a relative factor rather than the absolute target.
                scale(mZoom / mScale, x, y);
            }
        });
        anim.addListener(new AnimationFinishedListener() {

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The 80 ms delay runs addHq(true) after the animation has ended; the cast
                // requires the displayed view to be a PageView.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ((PageView) getDisplayedView()).addHq(true);
                    }
                }, 80);
            }
        });
        anim.start();
    }

	private class ScaleTask extends AsyncTask<Bitmap, Void, RectF> {

		@Override
		protected RectF doInBackground(Bitmap... params) {
			try {
				return PixelTools.getEdges(params[0]);
			} catch(IllegalStateException e){
				Log.e(LOG_TAG, "IllegalStateException  scaleImageByFields in PDFReaderView");
			} catch (OutOfMemoryError e) {
				try {
					Log.e(LOG_TAG, "OutOfMemory for getting coordinate");
					// After an OutOfMemoryError the task waits 100 ms and retries once. An
					// IllegalStateException or an interrupted wait yields null, which
					// onPostExecute ignores.
					Thread.sleep(100);
					return PixelTools.getEdges(params[0]);
				} catch (InterruptedException ex) {
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(RectF result) {
			if (result != null) {
				rect = result;
				runScale();
			}
		}

    }

	@Override
	protected float measureScale(View v) {
		// Fits the child's measured width to this view's width; for example, 1080 over 540 gives
		// 2.0.
		return getWidth() * 1f / v.getMeasuredWidth();
	}

    private Bitmap getBitmapFromView(View v) {
        return BlurBuilder.getScreenshot(v);
	}
	
}
