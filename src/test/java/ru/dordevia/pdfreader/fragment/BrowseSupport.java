/*
 * Shared by the browse screen tests: it creates the test library, launches BrowseActivity and
 * finds entries and their cells. The library is made once per JVM. scan and scanDatabase keep the
 * loader task and the database instance seen when a scan finished, and launch compares them with
 * the app's current statics by reference to decide whether a new scan is needed. cell polls until
 * the entry's row has a laid-out view, scrolling the grid to that row when it is off screen.
 */
package ru.dordevia.pdfreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;
import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.adapter.DefaultPDFAdapter;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.adapter.asymmetric.RowInfo;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.tools.PDFPreviewTaskManager;

/** Shared by the browse screen tests: the screen launched and its scan awaited, its cells found. */
final class BrowseSupport {

	private BrowseSupport() {
	}

	/**
	 * The test PDFs of the shared library scan, made once per JVM under /tmp and deleted at its exit:
	 * alpha/one.pdf (and notes.txt), beta/two_words.pdf, gamma/Моя_книга.pdf, delta/gone.pdf and kept.pdf.
	 */
	static File library;
	/**
	 * The loader task of the last finished scan; launch compares it by reference.
	 */
	private static Object scan;
	/**
	 * The database instance the last scan wrote into; a new instance means another scan is needed.
	 */
	private static Object scanDatabase;

	/** A fresh folder of the test's own under /tmp. */
	static File newFolder() {
		// The hex nanoTime suffix keeps folder names from repeating within a run.
		return new File("/tmp/pdfreader-browse-" + Long.toHexString(System.nanoTime()));
	}

	static String pdf(String path) {
		// Before the first startScan, library is null and the path comes back unchanged.
		return new File(library, path).getPath();
	}

	/**
	 * Deletes depth first so that each folder is empty when its own delete runs; failures are
	 * ignored.
	 */
	static void deleteTree(File file) {
		File[] kids = file.listFiles();
		if (kids != null)
			for (File kid : kids)
				deleteTree(kid);
		file.delete();
	}

	/** Launches the browse screen as Android's launcher does, with no scan yet in the app's process. */
	static ActivityController<BrowseActivity> startScan() throws Exception {
		// Resets the app's statics so no earlier scan remains, while the library itself is made
		// only while it is still null.
		TestSupport.resetStatics();
		if (library == null) {
			File folder = newFolder();
			// Each PDF has one page of text, and notes.txt is a non-PDF that the scan must skip.
			for (String path : new String[] { "alpha/one.pdf", "beta/two_words.pdf", "gamma/Моя_книга.pdf", "delta/gone.pdf", "delta/kept.pdf" })
				TestSupport.makePdf(new File(folder, path), "First page");
			new File(folder, "alpha/notes.txt").createNewFile();
			// The shutdown hook removes the whole tree when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(folder)));
			library = folder;
		}
		return Robolectric.buildActivity(BrowseActivity.class, launcher()).setup();
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Waits until the library scan has finished. */
	static void awaitScan() throws Exception {
		// Polls the static loaderTask for up to 180 s. Reflection failures are rethrown unchecked
		// because the lambda cannot throw checked exceptions.
		TestSupport.idleUntil(() -> {
			try {
				BrowseFragment.DataLoadTask task = (BrowseFragment.DataLoadTask) TestSupport.getStatic(BrowseFragment.class, "loaderTask");
				return task != null && task.isFinished();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 180000);
		// Records the finished scan's task and database so that later launches can reuse them.
		scan = TestSupport.getStatic(BrowseFragment.class, "loaderTask");
		scanDatabase = TestSupport.getStatic(DatabaseManager.class, "instance");
	}

	/**
	 * Launches the browse screen over the finished library scan. The scan walks the whole machine
	 * (about 40 s here), so it runs once and later launches find it finished, as a relaunch in the
	 * app's process does; it runs again when another test has reset the app's statics.
	 */
	static ActivityController<BrowseActivity> launch() throws Exception {
		// Rescans when no scan has been recorded, or when the loader task or the database instance
		// is no longer the same object as the one recorded.
		if (scan == null || scan != TestSupport.getStatic(BrowseFragment.class, "loaderTask")
				|| scanDatabase != TestSupport.getStatic(DatabaseManager.class, "instance")) {
			ActivityController<BrowseActivity> controller = startScan();
			awaitScan();
			return controller;
		}
		((Map<?, ?>) TestSupport.getStatic(PDFPreviewTaskManager.class, "hardBitmapCache")).clear();
		return Robolectric.buildActivity(BrowseActivity.class, launcher()).setup();
	}

	static BrowseFragment fragment(Activity activity) {
		// The browse fragment sits in the activity's content view.
		return (BrowseFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static DefaultPDFAdapter adapter(Activity activity) {
		return (DefaultPDFAdapter) ((AsymmetricGridView) activity.findViewById(R.id.grid)).getAdapter();
	}

	/** The grid's entry for a file (dir: its folder) or for a folder header (dir: null), or null. */
	static BrowseData item(Activity activity, String path, String dir) {
		for (BrowseData item : adapter(activity).getItems())
			if (item.getPath().equals(path) && Objects.equals(item.getDir(), dir))
				return item;
		return null;
	}

	/** Waits until the grid shows the cell of that entry, scrolling its row into view, and returns the cell. */
	static View cell(Activity activity, String path, String dir) throws InterruptedException {
		// Wraps the result in a one-element array so the lambda can set it.
		AsymmetricGridView grid = (AsymmetricGridView) activity.findViewById(R.id.grid);
		View[] cell = new View[1];
		TestSupport.idleUntil(() -> {
			// Finds the row that holds the entry. If the entry is in no row yet, the poll returns
			// false and tries again.
			for (Map.Entry<Integer, RowInfo<BrowseData>> row : adapter(activity).itemsPerRow.entrySet())
				for (BrowseData item : row.getValue().getItems())
					if (item.getPath().equals(path) && Objects.equals(item.getDir(), dir)) {
						// Walks the grid from row views to column views to cells, and matches a
						// cell when its holder's tag is this very entry object.
						for (int i = 0; i < grid.getChildCount(); i++) {
							ViewGroup columns = (ViewGroup) grid.getChildAt(i);
							for (int j = 0; j < columns.getChildCount(); j++) {
								ViewGroup column = (ViewGroup) columns.getChildAt(j);
								for (int k = 0; k < column.getChildCount(); k++) {
									View view = column.getChildAt(k);
									if (((MultiplyBaseDelegateAdapter.ViewHolder<?>) view.getTag()).getTag() == item)
										cell[0] = view;
								}
							}
						}
						// When no cell was found, setSelection scrolls to the row's key so that
						// the next poll can find its view.
						if (cell[0] == null)
							grid.setSelection(row.getKey());
						return cell[0] != null;
					}
			return false;
		}, 60000);
		return cell[0];
	}
}
