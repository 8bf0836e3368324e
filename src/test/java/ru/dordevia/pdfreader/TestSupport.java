/*
 * Helpers for Robolectric tests. makePdf writes PDFBox documents with known text, and resetStatics
 * and the reflection accessors reach private static and instance fields. idleUntil alternates fake
 * main-looper time with real sleeps, so background threads and posted UI work both move on. isOpen
 * checks the process's open file descriptors.
 */
package ru.dordevia.pdfreader;

import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.dordevia.pdfreader.fragment.BrowseFragment;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.tools.PDFPreviewTaskManager;
import ru.dordevia.pdfreader.tools.PDFThumbnailTaskManager;
import ru.dordevia.pdfreader.tools.Thumbnailer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: PDFs made with PDFBox, the app's static state reset, waiting on the UI. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Writes an A4 PDF with one page a text, each text in a block of lines near the top left. */
	public static File makePdf(File file, String... pageTexts) throws Exception {
		// Creates any missing parent folders. With no texts, the saved document has no pages at
		// all.
		file.getParentFile().mkdirs();
		try (PDDocument document = new PDDocument()) {
			for (String text : pageTexts) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
					stream.beginText();
					stream.setFont(PDType1Font.HELVETICA, 14);
					stream.setLeading(18);
					// Coordinates are in points from the bottom left of the 595 by 842 A4 page.
					// The first baseline sits 72 in and 760 up, and each newLine lowers it by the
					// leading of 18.
					stream.newLineAtOffset(72, 760);
					for (String line : text.split("\n")) {
						stream.showText(line);
						stream.newLine();
					}
					stream.endText();
				}
			}
			document.save(file);
		}
		return file;
	}

	/** Clears the static state that outlives one test in the same JVM. */
	public static void resetStatics() throws Exception {
		setStatic(BrowseFragment.class, "loaderTask", null);
		setStatic(DatabaseManager.class, "instance", null);
		((Map<?, ?>) getStatic(PDFPreviewTaskManager.class, "hardBitmapCache")).clear();
		((Map<?, ?>) getStatic(PDFThumbnailTaskManager.class, "hardBitmapCache")).clear();
		Thumbnailer.TH_H = 280;
	}

	/** Idles the main looper until the condition holds, or fails after the timeout. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Each round moves the main looper's fake clock 20 ms, checks the condition, then
			// sleeps 20 ms of real time. The condition is checked at least once, so a timeout of 0
			// means a single idle round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
			Thread.sleep(20);
		}
	}

	/** Whether this JVM holds the file open, read from /proc/self/fd. */
	public static boolean isOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Both sides are resolved, so a file reached through a symbolic link or a relative
				// path still matches. Descriptors that close during the loop raise IOException and
				// are passed over.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					return true;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	public static Object getStatic(Class<?> type, String name) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// ---- Added for the reader tests (ReadActivityTest) ----

	/** A field of one of the app's objects, read for a check; usable in an idleUntil condition. */
	public static Object getField(Object owner, String name) {
		try {
			// Looks on the runtime class only, so a field declared in a superclass is not found.
			// Failures become unchecked, so the call fits inside a BooleanSupplier lambda.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
