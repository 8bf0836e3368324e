/*
 * Produces a first-page preview bitmap for a PDF list entry. It reads the preview from a thumbnail
 * file when one exists, and otherwise renders it with MuPDFCore and saves it as PNG. makeTask runs
 * downloadBitmap, and taskComplited later puts the result into the ImageView if it is still on
 * screen, shrinks the progress bar, drops both view references and releases the core. The core
 * field is shared: each render in makePicture releases the previous core, and taskComplited
 * releases the last one. Entries of the recent directory first try a preview of double height
 * under a separate "-rec" cache key.
 */
package ru.dordevia.pdfreader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.data.BrowseData;

public class PDFPreviewDownloadTask extends Task<Bitmap, Context> {
	private static final String LOG_TAG = PDFPreviewDownloadTask.class.getName();
	/**
	 * Soft references let the views be collected while the task waits; get() then returns null and
	 * the view steps are skipped.
	 */
	private SoftReference<ImageView> imageViewReference;
	private SoftReference<ProgressBar> progressBarReference;
	private MuPDFCore core = null;
	private BrowseData data;
	private boolean isRecent;

	public PDFPreviewDownloadTask(BrowseData data, ImageView imageView,
			ProgressBar progressBar) {
		this.data = data;
		imageViewReference = new SoftReference<ImageView>(imageView);
		progressBarReference = new SoftReference<ProgressBar>(progressBar);
		// Chooses the double-height "-rec" preview path in downloadBitmap.
		isRecent = data.getDir().equals(Constants.RECENT);
	}

	@Override
	public Bitmap makeTask(Context context) {
		return downloadBitmap(data.getPath(), context);
	}

	/**
	 * Writes the view's screen x and y into location; if the view is gone the array is left as the
	 * caller filled it, usually zeros.
	 */
	public void setLocation(int[] location) {
		if (imageViewReference != null) {
			final ImageView picture = imageViewReference.get();
			if (picture != null) {
				picture.getLocationOnScreen(location);
			}
		}
	}
	@Override
	public boolean taskComplited(final Bitmap result) {
		boolean shouldCacheResult = false;
		if (imageViewReference != null) {
			ImageView picture = imageViewReference.get();
			// getLocationOnScreen fills only slots 0 and 1, so the other two stay zero and the
			// flag below is false only when the view is gone or reports (0,0).
			int location[] = new int[4];
			if (picture != null) {
				picture.getLocationOnScreen(location);
			}
			shouldCacheResult = location[0] != 0 || location[1] != 0 || location[2] != 0 || location[3] != 0;
			// With a false flag the result is neither shown nor reported for caching.
			if (picture != null && shouldCacheResult) {
				picture.setImageBitmap(result);
				if(progressBarReference != null) {
					final ProgressBar pb = progressBarReference.get();
					if (pb != null) {
					    pb.animate().scaleX(0).scaleY(0).setDuration(100).start();
					}
				}
				// A hidden view appears after 100 ms, when the progress bar's 100 ms shrink has
				// ended, and grows from scale 0 to 1.
				if(picture.getVisibility() != View.VISIBLE) {
					final ImageView pictureForAnim = picture;
					pictureForAnim.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pictureForAnim.setScaleX(0);
							pictureForAnim.setScaleY(0);
							pictureForAnim.setVisibility(View.VISIBLE);
							pictureForAnim.animate().scaleX(1).scaleY(1).setDuration(100).start();
						}
					}, 100);
				}
			}
		}
		if(core != null){
			core.onDestroy();
			core = null;
		}
		// With the references cleared, a second call skips the views and returns false.
		imageViewReference = null;
		progressBarReference = null;
		return shouldCacheResult;
	};

	@Override
	public Integer resultID() {
		// Tasks built from equal BrowseData get the same ID, which equals also relies on.
		return data.hashCode();
	}

	private Bitmap downloadBitmap(String url, Context context) {
		return downloadBitmap(url, 0, context);
	}

	/**
	 * time counts retries: calls with time 0 to 3 may retry after 100 ms, so there are at most
	 * five passes (time 0 to 4).
	 */
	private Bitmap downloadBitmap(String url, int time, Context context) {
		Bitmap bitmap = null;
		int height = Thumbnailer.TH_H;
		if (isRecent) {
			File iconFileRecent = Tools.getThumbnail(context, url + "-rec");
			if (iconFileRecent.exists()) {
				bitmap = BitmapFactory.decodeFile(iconFileRecent
						.getAbsolutePath());
			} else {
				bitmap = makePicture(url, context, iconFileRecent, height * 2);
				saveInFile(iconFileRecent, bitmap);
			}
			// Only a real recent preview is returned; null or Constants.defBitmap falls through to
			// the normal-size thumbnail.
			if(bitmap != null && bitmap != Constants.defBitmap){
				return bitmap;
			}
		}
		File iconFile = Tools.getThumbnail(context, url);
		if (!iconFile.exists()) {
			bitmap = makePicture(url, context, iconFile, height);
		} else {
			bitmap = Tools.decodeFileToSize(iconFile);
			// A cached file that decodes to Constants.defBitmap is rendered again instead of being
			// shown.
			if(bitmap == Constants.defBitmap){
				bitmap = makePicture(url, context, iconFile, height);
			}
		}
		if (bitmap == null && time <= 3) {
			try {
				Thread.sleep(100);
				Log.d(LOG_TAG, "Sleep in downloadBitmap caused bad file or OOM");
			} catch (InterruptedException e) {
			}
			bitmap = downloadBitmap(url, ++time, context);
		}
		// A nested retry may already have written the file, so the exists check prevents a second
		// save; the default bitmap is never saved.
		if (bitmap != null && bitmap != Constants.defBitmap && !iconFile.exists()) {
			saveInFile(iconFile, bitmap);
		}
		return bitmap;

	}

	/**
	 * Scales page 0 so its longer side equals height: a 600x800 page with height 100 gives ratio
	 * 0.75 and 75x100, and an 800x600 page gives 100x75. Any exception is logged and null is
	 * returned.
	 */
	private Bitmap makePicture(String url, Context context,
			File iconFile, int height) {
		Bitmap bitmap = null;
		// A retry or the recent preview renders again: the core of the attempt before is released.
		if (core != null) {
			core.onDestroy();
			core = null;
		}
		try {
			core = new MuPDFCore(context, url);
			core.countPages();
			PointF size = core.getPageSize(0);
			float ratio = size.x / size.y;
			int w = (int) (ratio < 1 ? height * ratio : height);
			int h = (int) (ratio > 1 ? height / ratio : height);
			bitmap = core.drawPage(0, w, h, 0, 0, w, h);
		} catch (Exception ex) {
			Log.e("PDF core", "Exception while rendering preview for " + url,
					ex);
		}
		return bitmap;
	}

	private void saveInFile(File iconFile, Bitmap bitmap) {
		OutputStream cacheStream = null;
		try {
			cacheStream = new FileOutputStream(iconFile);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, cacheStream);
			cacheStream.flush();
			cacheStream.close();
		} catch (Exception e) {
			// A file left empty (a null bitmap) or half written would be read as the cache later.
			Tools.closeStream(cacheStream);
			iconFile.delete();
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PDFPreviewDownloadTask){
			// Tasks match by resultID alone, so two tasks for equal data count as equal even with
			// different views.
			return resultID().equals(((PDFPreviewDownloadTask)o).resultID());
		} else {
			return super.equals(o);
		}
	}

}
