/*
 * Builds BrowseActivity from a launcher intent and waits for the fragment's static loader to
 * finish. It then prints the browse list or the info text and saves a screenshot. When the pdf
 * system property names a file, it builds ReadActivity from a VIEW intent, waits a fixed time, and
 * prints the title and page before a second screenshot.
 */
package ru.dordevia.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.activity.ReadActivity;
import ru.dordevia.pdfreader.adapter.DefaultPDFAdapter;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.fragment.BrowseFragment;
import ru.dordevia.pdfreader.light.R;

/**
 * The start command (README), not part of the test run: launches the browse screen as Android's
 * launcher does, prints what it shows and writes target/browse.png; with -Dpdf=FILE it then opens
 * that file in the reader as a file manager does and writes target/read.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Clears statics, so a loader left over from an earlier run in the same JVM is not taken
		// for this one.
		TestSupport.resetStatics();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, launch).setup().get();
		// The nested DataLoadTask class is reached by its name, and its isFinished method through
		// reflection.
		Method finished = Class.forName(BrowseFragment.class.getName() + "$DataLoadTask").getMethod("isFinished");
		finished.setAccessible(true);
		// Waits up to 600000 ms (ten minutes). While loaderTask is still null the loader has not
		// been set, so waiting goes on.
		TestSupport.idleUntil(() -> {
			try {
				Object task = TestSupport.getStatic(BrowseFragment.class, "loaderTask");
				return task != null && (Boolean) finished.invoke(task);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 600000);
		// About one second of settling. Each round sleeps 20 ms of real time for background
		// threads, then idles the main looper once, because a condition that is already true
		// returns after a single 20 ms idle.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			TestSupport.idleUntil(() -> true, 0);
		}

		System.out.println("Title: " + browse.getTitle());
		AsymmetricGridView grid = (AsymmetricGridView) browse.findViewById(R.id.grid);
		ListAdapter adapter = grid.getAdapter();
		if (adapter instanceof DefaultPDFAdapter) {
			for (BrowseData item : ((DefaultPDFAdapter) adapter).getItems()) {
				// Folders print as bracketed paths and visible files as indented name parts, with
				// underscores shown as spaces. Hidden files are left out.
				if (item.isDir())
					System.out.println("[" + item.getPath() + "]");
				else if (item.isVisible())
					System.out.println("    " + Tools.getNamePart(item.getPath().replace("_", " ")));
			}
		}
		if (grid.getVisibility() != View.VISIBLE)
			System.out.println(((android.widget.TextView) browse.findViewById(R.id.infoText)).getText());
		writePng(browse, "target/browse.png");

		String pdf = System.getProperty("pdf");
		if (pdf != null && !pdf.isEmpty()) {
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(pdf)), "application/pdf");
			ReadActivity read = Robolectric.buildActivity(ReadActivity.class, view).setup().get();
			// Three seconds of real time, with the looper idled all along, give the reader time to
			// work. No condition is checked.
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end)
				TestSupport.idleUntil(() -> true, 0);
			System.out.println("Title: " + read.getTitle());
			ProgressBar pages = (ProgressBar) read.findViewById(R.id.progressBar);
			if (pages != null)
				System.out.println("Page: " + pages.getProgress() + "/" + pages.getMax());
			writePng(read, "target/read.png");
		}
	}

	private static void writePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size. The target folder must already
		// exist, or the output stream fails to open.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + path);
	}
}
