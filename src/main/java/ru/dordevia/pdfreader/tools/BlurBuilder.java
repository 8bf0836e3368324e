/*
 * Makes blurred bitmaps of a view: it draws the whole view, or a top strip of it, into an
 * ARGB_8888 bitmap, shrinks it and runs the RenderScript blur intrinsic over it. Caught errors end
 * in a null bitmap, so callers must check the result.
 */
package ru.dordevia.pdfreader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;

public class BlurBuilder {
	private static final String LOG_TAG = BlurBuilder.class.getSimpleName();
	// value from 0 to 25
	private static final float BLUR_RADIUS = 3.5f;

	public static Bitmap blur(View view) {

		return blur(view.getContext(), getScreenshot(view));
	}

	public static Bitmap blur(Context ctx, Bitmap image) {
		Bitmap outputBitmap = null;
		RenderScript rs = null;
		Allocation tmpIn = null;
		Allocation tmpOut = null;
		if (image == null) {
			return outputBitmap;
		}
		try {
			// Scales to about half size, floored to a multiple of 4: a height of 1080 gives 1080
			// >> 3 = 135, then 135 << 2 = 540.
			int h = (image.getHeight() >> 3) << 2;
			int w = (image.getWidth() >> 3) << 2;
			Bitmap inputBitmap = Bitmap.createScaledBitmap(image, w, h, true);
			outputBitmap = Bitmap.createBitmap(inputBitmap);
			rs = RenderScript.create(ctx);
			// The intrinsic is created for 4-byte RGBA elements, matching the ARGB_8888
			// screenshots taken below.
			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
					Element.U8_4(rs));
			tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
			tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
			theIntrinsic.setRadius(BLUR_RADIUS);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
			// The result is copied back before returning, since the finally block destroys the
			// allocations even on this return path.
			tmpOut.copyTo(outputBitmap);
			return outputBitmap;
		} catch (OutOfMemoryError e) {
			Log.d(LOG_TAG, "OOM in blur");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {

			}
		} catch (RSRuntimeException e) {

		} finally {
			// release allocations and the RenderScript context, after an error too
			if (tmpIn != null)
				tmpIn.destroy();
			if (tmpOut != null)
				tmpOut.destroy();
			if (rs != null)
				rs.destroy();
		}

		return null;
	}

	public static Bitmap getScreenshot(View view) {
		try {
			Bitmap screenshot = Bitmap.createBitmap(view.getWidth(),
					view.getHeight(), Bitmap.Config.ARGB_8888);
			if (screenshot != null) {
				Canvas canvas = new Canvas(screenshot);
				view.draw(canvas);
				return screenshot;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "W or H <=0 in Blur");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {

			}
		}
		return null;
	}
	
	public static Bitmap blurRect(View view, int height) {

		return blur(view.getContext(), getScreenshotRect(view, height));
	}
	/**
	 * Draws the whole view and then crops its top height pixels at full width; a height of zero or
	 * less, or above the view's height, throws inside and yields null.
	 */
	public static Bitmap getScreenshotRect(View view, int height) {
		Bitmap screenshot = null;
		try {
			Bitmap sc = Bitmap.createBitmap(view.getWidth(),
					view.getHeight(), Bitmap.Config.ARGB_8888);
			if (sc != null){
			Canvas canvas = new Canvas(sc);
			view.draw(canvas);
			screenshot = Bitmap.createBitmap(sc, 0, 0, view.getWidth(), height);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "W or H <=0 in Blur");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {

			}
		}
		return screenshot;
	}
}
