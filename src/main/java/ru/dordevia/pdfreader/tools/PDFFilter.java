/*
 * Accepts directories worth descending into and files whose names end in .pdf in any letter case,
 * as a FileFilter for directory listings. Files under /storage/emulated/legacy are refused.
 * Directories pass only through isOk, which rejects /sys and /proc at the root, anything under
 * that same legacy path, symbolic links, and paths whose canonical form throws.
 */
package ru.dordevia.pdfreader.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PDFFilter implements FileFilter {

	@Override
	public boolean accept(File pathName) {
		if (pathName.isDirectory() && PDFFilter.isOk(pathName)
				|| !pathName.getAbsolutePath().contains("/storage/emulated/legacy") && pathName.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
			return true;
		} else {
			return false;
		}
	}

	private static final List<String> forbiddens = Arrays.asList(new String[] { "sys", "proc" });

	private static boolean isOk(File path) {
		boolean skip = false;
		if (forbiddens.contains(path.getName()) && "/".equals(path.getParent()) || path.getAbsolutePath().contains("/storage/emulated/legacy"))
			skip = true;
		boolean ok = false;
		if (!skip) {
			try {
				ok = isNotSymlink(path);
			} catch (Exception e) {
				// unresolvable paths are not accepted
			}
		}
		return ok;
	}

	/**
	 * Canonicalizes the parent first, so only a link at the last path element makes the canonical
	 * and absolute forms differ.
	 */
	private static boolean isNotSymlink(File file) throws IOException {
		File canon;
		if (file.getParent() == null) {
			canon = file;
		} else {
			File canonDir = file.getParentFile().getCanonicalFile();
			canon = new File(canonDir, file.getName());
		}
		return canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}

}
