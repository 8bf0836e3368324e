/*
 * Plain JUnit tests, without Robolectric, of PDFFilter.accept on real files in a TemporaryFolder
 * and on fixed system paths.
 */
package ru.dordevia.pdfreader.tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The scan's filter: PDF files by name, real folders, no links or system folders. */
public class PDFFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PDFFilter filter = new PDFFilter();

	@Test
	public void acceptsPdfNamesInAnyCaseOutsideTheLegacyMount() throws Exception {
		assertTrue(filter.accept(tmp.newFile("book.pdf")));
		assertTrue(filter.accept(tmp.newFile("BOOK2.PDF")));
		assertFalse(filter.accept(tmp.newFile("notes.txt")));
		// A file named just pdf is refused, so the extension needs its dot.
		assertFalse(filter.accept(tmp.newFile("pdf")));
		assertFalse(filter.accept(new File("/storage/emulated/legacy/book.pdf")));
	}

	@Test
	public void acceptsRealFoldersButNotLinksOrSystemFolders() throws Exception {
		File folder = tmp.newFolder("books");
		assertTrue(filter.accept(folder));
		// A folder that is merely named proc is accepted: /proc and /sys are refused by their full
		// path, not by name.
		assertTrue(filter.accept(tmp.newFolder("proc")));
		File link = new File(tmp.getRoot(), "link");
		Files.createSymbolicLink(link.toPath(), folder.toPath());
		// The link points at a folder that is accepted, yet the link itself is refused.
		assertFalse(filter.accept(link));
		assertFalse(filter.accept(new File("/proc")));
		assertFalse(filter.accept(new File("/sys")));
	}
}
