/*
 * Launches BrowseActivity under Robolectric through BrowseSupport and checks two things: that a
 * PDF written into a new folder below Tools.rootDir shows up in the list on its own, and that
 * collapsed folders, a long-click selection, the scroll anchor and a search query come back after
 * controller.recreate(). Each test keeps its controller, and any folder it made, in fields so
 * tearDown can close the activity and remove the folder even when an assertion fails.
 */
package ru.dordevia.pdfreader.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Menu;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch on the root folder, and the screen's state kept over pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class BrowseWatchStateTest {

	/**
	 * The folder the first test makes under the root; it stays null in the other test, so tearDown
	 * deletes nothing.
	 */
	private File watched;
	private ActivityController<BrowseActivity> controller;

	@After
	public void tearDown() {
		// Null when launch threw before the assignment; otherwise the activity goes down through
		// pause, stop and destroy in that order.
		if (controller != null)
			controller.pause().stop().destroy();
		if (watched != null)
			BrowseSupport.deleteTree(watched);
	}

	@Test
	public void aPdfInANewFolderBelowTheRootReloadsTheList() throws Exception {
		controller = BrowseSupport.launch();
		Activity activity = controller.get();
		BrowseFragment fragment = BrowseSupport.fragment(activity);
		// The folder is made only once observerTask has finished, so the change comes after that
		// task's work rather than during it; the wait allows up to 60000 ms.
		TestSupport.idleUntil(() -> fragment.observerTask.getStatus() == AsyncTask.Status.FINISHED, 60000);

		// Only the name of BrowseSupport.newFolder() is kept: the path is rebuilt directly below
		// Tools.rootDir.
		watched = new File(Tools.rootDir, BrowseSupport.newFolder().getName());
		String added = TestSupport.makePdf(new File(watched, "added.pdf"), "Added").getPath();
		// the reload starts a scan seeded from the database; awaited, it is the later tests' shared scan
		TestSupport.idleUntil(() -> fragment.startLoaderTask != null && fragment.startLoaderTask.getStatus() == AsyncTask.Status.FINISHED, 30000);
		BrowseSupport.awaitScan();
		assertNotNull(BrowseSupport.item(activity, added, watched.getPath()));
	}

	@Test
	public void scrollCollapsedFoldersSelectionAndSearchSurviveRecreation() throws Exception {
		controller = BrowseSupport.launch();
		Activity activity = controller.get();
		String alpha = BrowseSupport.pdf("alpha"), beta = BrowseSupport.pdf("beta");
		String one = BrowseSupport.pdf("alpha/one.pdf"), two = BrowseSupport.pdf("beta/two_words.pdf");
		// Clicking beta's header cell (no parent) collapses it, so after recreation two, under
		// beta, must be invisible.
		BrowseSupport.cell(activity, beta, null).performClick();
		// A long click on one starts the selection, which must come back with one checked and an
		// action mode open.
		BrowseSupport.cell(activity, one, alpha).performLongClick();
		AsymmetricGridView grid = (AsymmetricGridView) activity.findViewById(R.id.grid);
		grid.setSelection(BrowseSupport.adapter(activity).getCount() / 2);
		TestSupport.idleUntil(() -> grid.getFirstVisiblePosition() > 0, 5000);
		// Each grid position is one row of itemsPerRow, so the anchor is the first item of the
		// first visible row once the scroll to mid-list has moved it past 0.
		String anchor = BrowseSupport.adapter(activity).itemsPerRow.get(grid.getFirstVisiblePosition()).getItems().get(0).getPath();

		controller.recreate();
		Activity again = controller.get();
		TestSupport.idleUntil(() -> BrowseSupport.item(again, one, alpha) != null, 10000);
		assertFalse(BrowseSupport.item(again, two, beta).isVisible());
		assertTrue(BrowseSupport.item(again, one, alpha).isChecked());
		// Read by reflection: a non-null actionMode on the fragment's selector shows that the
		// selection mode itself was restored, not only the checked flag.
		assertNotNull(TestSupport.getField(TestSupport.getField(BrowseSupport.fragment(again), "selector"), "actionMode"));

		// with no scan in the process, as after a restart, the saved anchor alone places the grid
		TestSupport.setStatic(BrowseFragment.class, "loaderTask", null);
		controller.recreate();
		AsymmetricGridView grid2 = (AsymmetricGridView) controller.get().findViewById(R.id.grid);
		TestSupport.idleUntil(() -> grid2.getFirstVisiblePosition() > 0, 10000);
		assertEquals(anchor, BrowseSupport.adapter(controller.get()).itemsPerRow.get(grid2.getFirstVisiblePosition()).getItems().get(0).getPath());
		BrowseSupport.awaitScan();

		Menu menu = shadowOf(controller.get()).getOptionsMenu();
		menu.performIdentifierAction(R.id.searchBook, 0);
		((SearchView) menu.findItem(R.id.searchBook).getActionView()).setQuery("o", false);
		controller.recreate();
		Activity third = controller.get();
		TestSupport.idleUntil(() -> BrowseSupport.item(third, one, alpha) != null, 10000);
		SearchView search = (SearchView) shadowOf(third).getOptionsMenu().findItem(R.id.searchBook).getActionView();
		assertEquals("o", search.getQuery().toString());
		// The unsubmitted query comes back and still filters the list: every file left must have
		// an o in its name part, case ignored, while folder entries pass regardless; the assertion
		// message names the failing path.
		for (BrowseData item : BrowseSupport.adapter(third).getItems())
			assertTrue(item.getPath(), item.isDir() || Tools.getNamePart(item.getPath()).toLowerCase().contains("o"));
	}
}
