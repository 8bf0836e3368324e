/*
 * Renders one page thumbnail through Thumbnailer.generateThumbnail, using a MuPDFCore and cache
 * directory supplied by the caller. taskComplited sets the bitmap only when the view still exists,
 * reports a non-zero screen location and is tagged with this task's page position. The tag check
 * keeps a thumbnail off a view that now shows another page. The page position is the result ID and
 * the basis of equals.
 */
package ru.dordevia.pdfreader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.lang.ref.SoftReference;

public class PDFThumbnailDownloadTask extends Task<Bitmap, Context> {
	private SoftReference<ImageView> imageViewReference;
	private MuPDFCore core = null;
	private File thCacheDir;
	private int position;
	private int thumbnailWidth;

	public PDFThumbnailDownloadTask(MuPDFCore core, File thCacheDir,
			ImageView imageView, int position, int thumbnailWidth) {
		this.thCacheDir = thCacheDir;
		this.core = core;
		this.position = position;
		this.thumbnailWidth = thumbnailWidth;
		imageViewReference = new SoftReference<ImageView>(imageView);
	}

	@Override
	public Bitmap makeTask(Context context) {
		Bitmap thumbnail = Thumbnailer.generateThumbnail(context, core,
				thCacheDir, position, thumbnailWidth);
		return thumbnail;
	}
	
	public void setLocation(int[] location) {
		if (imageViewReference != null) {
			final ImageView picture = imageViewReference.get();
			if(picture != null) {
				picture.getLocationOnScreen(location);
			}
		}
	}
	
	@Override
	public boolean taskComplited(final Bitmap result) {
		boolean shouldCacheResult = false;
		// A null result returns false at once and keeps the view reference.
		if (result == null) {
			return shouldCacheResult;
		} else {
			if (imageViewReference != null) {
				final ImageView picture = imageViewReference.get();
				if(picture != null) {
					int location[] = new int[4];
					picture.getLocationOnScreen(location);
					// Slots 2 and 3 are never filled by getLocationOnScreen, so only x and y
					// decide.
					shouldCacheResult = location[0] != 0 || location[1] != 0 || location[2] != 0 || location[3] != 0;
					if (picture != null && shouldCacheResult) {
						// A view tagged with another position keeps its image, yet the flag stays
						// true.
						if (Integer.valueOf(position).equals(picture.getTag())) {
							picture.setImageBitmap(result);
						}
					}
				}
				// The reference is dropped after the first non-null result.
				imageViewReference = null;
			}
			return shouldCacheResult;
		}
	}

	@Override
	public void taskStarted() {
	}

	@Override
	public Integer resultID() {
		return position;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PDFThumbnailDownloadTask){
			return resultID().equals(((PDFThumbnailDownloadTask)o).resultID());
		} else {
			return super.equals(o);
		}
	}
	
}
