/*
 * Starts PDFCoreService with the intent built by command, either through Robolectric's service
 * controller or by calling onStartCommand directly. It then checks the page widths written through
 * DatabaseManager, the broadcast that is sent and that the PDF is closed afterwards. Each file is
 * a generated PDF in a TemporaryFolder, registered first so that it has a book id.
 */
package ru.dordevia.pdfreader.service;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.tools.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1: the page widths that PDFCoreService computes, stores and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PDFCoreServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application application;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		application = RuntimeEnvironment.getApplication();
	}

	/**
	 * Extras under these exact string keys: the command, the file to measure and the book id its
	 * widths are stored under.
	 */
	private Intent command(String path, long bookId) {
		return new Intent(application, PDFCoreService.class)
				.putExtra("command.extra", "thumbnail.command")
				.putExtra("path.extra", path)
				.putExtra("id.book.extra", bookId);
	}

	/** Plays the intent that BrowseFragment records when a file is opened, and waits for the broadcast. */
	private Intent runService(String path, long bookId) throws Exception {
		// create() and then startCommand with flags 0 and start id 1; get() hands back the
		// instance for the shadow checks.
		PDFCoreService service = Robolectric.buildService(PDFCoreService.class, command(path, bookId)).create()
				.startCommand(0, 1).get();
		// Waits up to 20000 ms for any broadcast, takes the first one, and requires that the
		// service stopped itself when done.
		TestSupport.idleUntil(() -> !shadowOf(application).getBroadcastIntents().isEmpty(), 20000);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
		assertEquals("widths.downloaded.action", broadcast.getAction());
		return broadcast;
	}

	@Test
	public void storesTheMissingWidthsAndBroadcastsThemAll() throws Exception {
		File pdf = TestSupport.makePdf(folder.newFile("three.pdf"), "one", "two", "three");
		DatabaseManager db = DatabaseManager.getInstance(application);
		long id = db.checkFileAndAddIfNotExist(pdf.getPath());
		// The first page's width is stored already; an A4 page is 280 * 595 / 842 = 197 px wide.
		db.addWidth(1, 150, id);

		Intent broadcast = runService(pdf.getPath(), id);

		// Page 1 keeps its stored 150 rather than the computed 197, so only missing widths are
		// measured, yet the broadcast still lists all three pages.
		List<Integer> expected = Arrays.asList(150, 197, 197);
		assertEquals(expected, broadcast.getIntegerArrayListExtra("widths.list.send"));
		assertEquals(expected, db.getAllPageWidths(id));
		assertFalse(TestSupport.isOpen(pdf));
	}

	@Test
	public void twoCommandsInARowEachStoreTheirOwnBook() throws Exception {
		DatabaseManager db = DatabaseManager.getInstance(application);
		String one = TestSupport.makePdf(folder.newFile("one.pdf"), "one").getPath();
		String two = TestSupport.makePdf(folder.newFile("two.pdf"), "one", "two").getPath();
		long oneId = db.checkFileAndAddIfNotExist(one);
		long twoId = db.checkFileAndAddIfNotExist(two);
		PDFCoreService service = Robolectric.buildService(PDFCoreService.class).create().get();
		// The second command arrives before the first task starts.
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTasks now queue on the paused executor, so both onStartCommand calls return before
		// any task runs; runAll then runs them.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		service.onStartCommand(command(one, oneId), 0, 1);
		service.onStartCommand(command(two, twoId), 0, 2);
		executor.runAll();

		// One width for the one-page book and two for the two-page book: each task kept the path
		// and id from its own command.
		assertEquals(Arrays.asList(197), db.getAllPageWidths(oneId));
		assertEquals(Arrays.asList(197, 197), db.getAllPageWidths(twoId));
	}

	@Test
	public void aFileThatCannotBeOpenedIsBroadcastWithoutAList() throws Exception {
		// A path that does not exist, with an id that has no row, still produces the widths
		// broadcast, only without the list extra.
		Intent broadcast = runService(new File(folder.getRoot(), "missing.pdf").getPath(), 1);

		assertFalse(broadcast.hasExtra("widths.list.send"));
	}
}
