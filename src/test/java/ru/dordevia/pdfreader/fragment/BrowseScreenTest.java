/*
 * Runs the real BrowseActivity under Robolectric over the library of test PDFs that BrowseSupport
 * creates. NAME_ASCENDING sorts aLibrary… ahead of aTap… and aView…, so the test that starts the
 * scan runs first, and the others call launch(false) to reuse the finished scan. Entries are
 * looked up by path and dir: a file's dir is its folder, a header's dir is null, and an entry in
 * the recent group has dir "Recent documents".
 */
package ru.dordevia.pdfreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.activity.ReadActivity;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.FolderData;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.service.PDFCoreService;
import ru.dordevia.pdfreader.tools.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browse screen's scan, previews, recent group, folder headers and opening a file (the scan test runs first: the others reuse its scan). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseScreenTest {

	/**
	 * Paths under the test library, filled in by launch.
	 */
	private String alpha, beta, gamma, one, two, book;
	/**
	 * Kept so that tearDown can take the launched screen through pause, stop and destroy.
	 */
	private ActivityController<BrowseActivity> controller;

	/** Launches the screen over the shared library scan; scan starts a scan of its own instead. */
	private Activity launch(boolean scan) throws Exception {
		// With scan set, startScan begins a fresh scan; otherwise BrowseSupport.launch reuses the
		// recorded scan, or rescans if the app's statics have changed.
		controller = scan ? BrowseSupport.startScan() : BrowseSupport.launch();
		// The paths are resolved after launching, because the first startScan is what sets
		// BrowseSupport.library.
		alpha = BrowseSupport.pdf("alpha");
		beta = BrowseSupport.pdf("beta");
		gamma = BrowseSupport.pdf("gamma");
		one = BrowseSupport.pdf("alpha/one.pdf");
		two = BrowseSupport.pdf("beta/two_words.pdf");
		book = BrowseSupport.pdf("gamma/Моя_книга.pdf");
		return controller.get();
	}

	@After
	public void tearDown() {
		// The controller stays null for a test that never launches the browse screen, such as
		// aViewShownAgainWhileItShrinksAwayStaysShown.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void aLibraryScanShowsEachPdfUnderItsFolderHeaderInNameOrder() throws Exception {
		Activity activity = launch(true);
		// The progress view shows while the scan is still running.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		BrowseSupport.awaitScan();
		View cell = BrowseSupport.cell(activity, one, alpha);

		assertEquals("one", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		List<String> mine = new ArrayList<>();
		// Only entries under the test library count, and delta's entries are left out of the
		// comparison.
		for (BrowseData item : BrowseSupport.adapter(activity).getItems())
			if (item.getPath().startsWith(BrowseSupport.library.getPath()) && !item.getPath().contains("/delta"))
				mine.add((item instanceof FolderData ? "header " : "") + item.getPath());
		// Each folder header comes just before its files, and the folders run alpha, beta, gamma.
		assertEquals(List.of("header " + alpha, one, "header " + beta, two, "header " + gamma, book), mine);
		List<String> recorded = new ArrayList<>();
		// search("") is used to list recorded entries: all three PDFs must be there, and notes.txt
		// must not be.
		for (BrowseData item : DatabaseManager.getInstance(activity).search(""))
			recorded.add(item.getPath());
		assertTrue(recorded.containsAll(List.of(one, two, book)));
		assertFalse(recorded.contains(alpha + "/notes.txt"));
		// The progress view hides once the scan ends, and the grid is then visible.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE, 5000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
		// decoded from the app's own resources
		assertNotNull(Constants.tiledBackgroundBitmap);
	}

	@Test
	public void aViewShownAgainWhileItShrinksAwayStaysShown() {
		// A plain Activity is enough here, since only Tools.changeViewVisability is exercised.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View spinner = new ProgressBar(activity);
		activity.setContentView(spinner);

		// The second call arrives within the first call's 100 ms animation. After 300 ms the view
		// must be visible and at full scale, not left hidden or shrunk by the first animation.
		Tools.changeViewVisability(spinner, View.GONE, 100);
		Tools.changeViewVisability(spinner, View.VISIBLE, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(1, spinner.getScaleX(), 0);
	}

	@Test
	public void eachFileCellShowsItsRenderedFirstPage() throws Exception {
		Activity activity = launch(false);
		View cell = BrowseSupport.cell(activity, one, alpha);
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);

		// Waits up to 30 s, since the preview appears only after the page has been rendered.
		TestSupport.idleUntil(() -> icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable, 30000);
		Bitmap preview = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		boolean drawn = false;
		// Looks for any pixel that differs from the corner pixel; a blank bitmap would be one
		// colour throughout.
		for (int x = 0; x < preview.getWidth() && !drawn; x++)
			for (int y = 0; y < preview.getHeight() && !drawn; y++)
				drawn = preview.getPixel(x, y) != preview.getPixel(0, 0);
		assertTrue("the page's text is drawn", drawn);
		// The preview is taller than wide, and a thumbnail file for the document exists.
		assertTrue(preview.getHeight() > preview.getWidth());
		assertTrue(Tools.getThumbnail(activity, one).exists());
	}

	@Test
	public void openedFilesComeFirstInRecentDocumentsNewestFirst() throws Exception {
		Activity activity = launch(false);
		// Opens two files, and the pause and resume make the screen rebuild its list with the
		// recent group.
		BrowseSupport.cell(activity, one, alpha).performClick();
		BrowseSupport.cell(activity, two, beta).performClick();
		controller.pause().resume();

		List<BrowseData> items = BrowseSupport.adapter(activity).getItems();
		// The group's header comes first, followed by the file opened last.
		assertEquals("Recent documents", items.get(0).getPath());
		assertEquals(two, items.get(1).getPath());
		// A recent entry is wider than the same file under its folder and wider than
		// Tools.fileColumns.
		assertTrue(items.get(1).getColumnSpan() > BrowseSupport.item(activity, two, beta).getColumnSpan());
		assertTrue(BrowseSupport.item(activity, one, "Recent documents").getColumnSpan() > Tools.fileColumns);
		View recent = BrowseSupport.cell(activity, two, "Recent documents");
		// The cell shows the name without its extension and with underscores turned into spaces.
		assertEquals("two words", ((TextView) recent.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aTapOnAFolderHeaderHidesAndShowsItsFiles() throws Exception {
		Activity activity = launch(false);
		// A null dir selects alpha's folder header rather than a file.
		View header = BrowseSupport.cell(activity, alpha, null);

		header.performClick();
		// The file hides some time after the tap, so the test waits; files under other folders
		// stay visible.
		TestSupport.idleUntil(() -> !BrowseSupport.item(activity, one, alpha).isVisible(), 5000);
		assertEquals(View.GONE, BrowseSupport.cell(activity, one, alpha).getVisibility());
		assertTrue(BrowseSupport.item(activity, two, beta).isVisible());

		// The header is looked up again before the second tap, and that tap shows the files again.
		BrowseSupport.cell(activity, alpha, null).performClick();
		TestSupport.idleUntil(() -> BrowseSupport.item(activity, one, alpha).isVisible(), 5000);
		assertEquals(View.VISIBLE, BrowseSupport.cell(activity, one, alpha).getVisibility());
	}

	@Test
	public void aTapOnAFileOpensItInTheReaderAndMakesItRecent() throws Exception {
		Activity activity = launch(false);
		BrowseSupport.cell(activity, one, alpha).performClick();

		// A tap first asks PDFCoreService for the file's thumbnail, then starts ReadActivity with
		// ACTION_VIEW and the file's Uri, and records the file among the recent documents.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(PDFCoreService.class.getName(), service.getComponent().getClassName());
		assertEquals("thumbnail.command", service.getStringExtra("command.extra"));
		assertEquals(one, service.getStringExtra("path.extra"));
		Intent read = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, read.getAction());
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(one)), read.getData());
		assertEquals(one, DatabaseManager.getInstance(activity).getRecentDoc(1).get(1).getPath());
	}
}
