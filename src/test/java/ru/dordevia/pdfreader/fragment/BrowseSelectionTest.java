/*
 * Checks multi-selection on the browse screen. A long press starts selection, further taps add
 * files, and the action mode's menu items act on the selected files. The action mode is read by
 * reflection from the fragment's selector field. Sharing must send every selected file and then
 * clear the checks. Deleting must remove a file from disk, the database, the grid rows and the
 * recent group, and must report a file it could not delete in a toast.
 */
package ru.dordevia.pdfreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ActionMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.tools.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selecting files by long press and taps, then sharing them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSelectionTest {

	private ActivityController<BrowseActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Reads the fragment's private selector and then its actionMode through TestSupport.getField.
	 */
	private static ActionMode actionMode(Activity activity) throws Exception {
		return (ActionMode) TestSupport.getField(TestSupport.getField(BrowseSupport.fragment(activity), "selector"), "actionMode");
	}

	@Test
	public void shareSendsTheSelectedFiles() throws Exception {
		controller = BrowseSupport.launch();
		Activity activity = controller.get();
		String one = BrowseSupport.pdf("alpha/one.pdf"), two = BrowseSupport.pdf("beta/two_words.pdf");
		// The long press starts selection with one, and in selection mode the plain tap on two
		// adds it instead of opening it.
		BrowseSupport.cell(activity, one, BrowseSupport.pdf("alpha")).performLongClick();
		BrowseSupport.cell(activity, two, BrowseSupport.pdf("beta")).performClick();
		actionMode(activity).getMenu().performIdentifierAction(R.id.share, 0);

		Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Both files go out in one ACTION_SEND_MULTIPLE intent as EXTRA_STREAM file Uris.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(uris.contains(Uri.fromFile(new File(one))));
		assertTrue(uris.contains(Uri.fromFile(new File(two))));
		// After sharing, no entry is left checked.
		for (BrowseData item : BrowseSupport.adapter(activity).getItems())
			assertFalse(item.isChecked());
	}

	@Test
	public void deleteRemovesTheSelectedFilesAndRebuildsTheGridAndTheRecentGroup() throws Exception {
		controller = BrowseSupport.launch();
		Activity activity = controller.get();
		String delta = BrowseSupport.pdf("delta"), gone = BrowseSupport.pdf("delta/gone.pdf"), kept = BrowseSupport.pdf("delta/kept.pdf");
		String one = BrowseSupport.pdf("alpha/one.pdf"), two = BrowseSupport.pdf("beta/two_words.pdf");
		// Opening three files puts them in the recent group, which shows up after the pause and
		// resume.
		BrowseSupport.cell(activity, one, BrowseSupport.pdf("alpha")).performClick();
		BrowseSupport.cell(activity, two, BrowseSupport.pdf("beta")).performClick();
		BrowseSupport.cell(activity, gone, delta).performClick();
		controller.pause().resume();

		BrowseSupport.cell(activity, gone, delta).performLongClick();
		BrowseSupport.cell(activity, kept, delta).performClick();
		// Replacing kept.pdf with a non-empty folder of the same name makes its deletion fail,
		// which drives the failure path.
		new File(kept).delete();
		new File(kept, "in").mkdirs(); // a non-empty folder under its name: File.delete fails
		actionMode(activity).getMenu().performIdentifierAction(R.id.delete, 0);

		BrowseFragment fragment = BrowseSupport.fragment(activity);
		// Waits up to 10 s for the fragment's delete task to finish.
		TestSupport.idleUntil(() -> fragment.deleteTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
		assertNull(BrowseSupport.item(activity, gone, delta));
		assertFalse(new File(gone).exists());
		// The database no longer returns the deleted path.
		for (BrowseData item : DatabaseManager.getInstance(activity).search("gone"))
			assertFalse(item.getPath().equals(gone));
		assertNull(BrowseSupport.item(activity, gone, "Recent documents"));
		// The remaining recent entries keep their wide span after the rebuild.
		assertTrue(BrowseSupport.item(activity, one, "Recent documents").getColumnSpan() > Tools.fileColumns);
		// The rows are rebuilt separately from the item list, so the test waits until no row still
		// holds the deleted file.
		TestSupport.idleUntil(() -> BrowseSupport.adapter(activity).itemsPerRow.values().stream()
				.noneMatch(row -> row.getItems().stream().anyMatch(item -> item.getPath().equals(gone))), 5000);
		// The file that could not be deleted keeps its cell.
		assertNotNull(BrowseSupport.cell(activity, kept, delta));
		// The toast gives the message followed by that file's path.
		assertEquals(activity.getString(R.string.message_cannot_delete_pdf) + kept, ShadowToast.getTextOfLatestToast());
	}
}
