/*
 * Makes page thumbnails of a fixed 280 px height, with the width following the page's aspect
 * ratio, and caches them as PNG files in one directory per document. generateThumbnail first tries
 * the cached file and falls back to rendering with MuPDFCore and writing the result back.
 */
package ru.dordevia.pdfreader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;

public class Thumbnailer implements Constants {

	public static int TH_H = 280;


	public static int getThumbnailWidth(MuPDFCore muPDFCore, int pageNumber) {
		PointF pageSize = muPDFCore.getPageSize(pageNumber);
		float scale = pageSize.x / pageSize.y;
		int h = TH_H;
		// A 612 x 792 page gives a scale of about 0.773 and a width of 216.
		int w = (int) (h * scale);
		return w;
	}

	public static File getThumbnailCacheDir(Context context, String filePath) {
		File thumbnailCacheDir = new File(new File(context.getCacheDir(), "pageThumbnails"), Tools.getMd5(filePath));
		return thumbnailCacheDir;
	}

	public static Bitmap generateThumbnail(Context context, MuPDFCore pdfCore, File thumbnailCacheDir,
			int pageNumber, int thumbnailWidth) {
		Bitmap thumbnailBitmap = null;
		File thumbnailFile = new File(thumbnailCacheDir, "page_" + pageNumber + ".png");
		// If the file can't be decoded or decoding runs out of memory, the bitmap stays null and
		// the page is rendered again.
		if (thumbnailFile.exists())

		{
			try {
				thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				// A cached thumbnail of a different width is stale
				if (thumbnailBitmap != null && thumbnailBitmap.getWidth() != thumbnailWidth) thumbnailBitmap = null;
			}
			catch (OutOfMemoryError e) {
			}
		}
		if (thumbnailBitmap == null) {
			// Rendering and writing happen while holding the lock from Constants; a failed write,
			// including a missing directory, is ignored and the rendered bitmap is still returned.
			synchronized (lock) {
				lock.notify();
				thumbnailBitmap = pdfCore.drawPage(pageNumber, thumbnailWidth, TH_H, 0, 0, thumbnailWidth, TH_H);

				if (thumbnailBitmap != null) {
					try {
						OutputStream out = new FileOutputStream(thumbnailFile);
						thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					}
					catch (FileNotFoundException e) {
					}
					catch (IOException e) {
					}
					catch (OutOfMemoryError e) {
					}
				}
			}
		}
		return thumbnailBitmap;
	}

}
