/*
 * Deletes a file by asking the media provider to remove its row in the external files table, and
 * judges success only by whether the file is then gone from disk.
 */
package ru.dordevia.pdfreader.tools;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * A file removed through the media content provider, for files the app may not delete itself.
 */
public class MediaFile {

	private final ContentResolver contentResolver;
	private final File file;

	public MediaFile(ContentResolver contentResolver, File file) {
		this.contentResolver = contentResolver;
		this.file = file;
	}

	/**
	 * Deletes the provider's row for the file, which makes the provider delete the file.
	 * @throws IOException when the file is still there afterwards
	 */
	public void delete() throws IOException {
		Uri filesUri = MediaStore.Files.getContentUri("external");
		try {
			// Matches rows whose DATA column holds the absolute path. The count of deleted rows is
			// ignored, so a path with no row is caught only by the existence check below.
			contentResolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
		} catch (SecurityException e) {
			// the provider refuses, or knows no such file: the file stays
		}
		if (file.exists())
			throw new IOException("Could not delete " + file.getAbsolutePath());
	}
}
