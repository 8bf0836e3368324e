/*
 * Searches the library by file name through the SearchView behind the searchBook menu item. After
 * each query the test polls the grid's visible files until they match, waiting up to 10 s.
 * Matching ignores the underscores in file names and letter case, including Cyrillic. A query with
 * no match shows infoText, and both clearing the query and collapsing the search view bring back
 * the full list.
 */
package ru.dordevia.pdfreader.fragment;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.activity.BrowseActivity;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching the library by file name from the action bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSearchTest {

	private ActivityController<BrowseActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Lists the visible files under the test library, skipping headers and the recent group's
	 * copies so that each file counts once.
	 */
	private static List<String> files(Activity activity) {
		List<String> files = new ArrayList<>();
		for (BrowseData item : BrowseSupport.adapter(activity).getItems())
			if (!item.isDir() && item.isVisible() && item.getPath().startsWith(BrowseSupport.library.getPath())
					&& !"Recent documents".equals(item.getDir()))
				files.add(item.getPath());
		return files;
	}

	@Test
	public void theSearchFiltersByNameAndClosingItBringsTheListBack() throws Exception {
		controller = BrowseSupport.launch();
		Activity activity = controller.get();
		String two = BrowseSupport.pdf("beta/two_words.pdf"), book = BrowseSupport.pdf("gamma/Моя_книга.pdf");
		// The file count before searching is the baseline that the restore checks compare with.
		int all = files(activity).size();
		MenuItem searchBook = shadowOf(activity).getOptionsMenu().findItem(R.id.searchBook);
		// Invoking the menu item expands its action view, so getActionView returns the SearchView.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.searchBook, 0);
		SearchView searchView = (SearchView) searchBook.getActionView();

		// The query is set without submitting, so the grid filters as the text changes.
		searchView.setQuery("two words", false);
		TestSupport.idleUntil(() -> files(activity).equals(List.of(two)), 10000);
		searchView.setQuery("моя книга", false);
		TestSupport.idleUntil(() -> files(activity).equals(List.of(book)), 10000);
		searchView.setQuery("nothing like this", false);
		// With no match, the info text appears in place of results.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.infoText).getVisibility() == View.VISIBLE, 10000);
		searchView.setQuery("", false);
		TestSupport.idleUntil(() -> files(activity).size() == all, 10000);

		searchView.setQuery("two", false);
		TestSupport.idleUntil(() -> files(activity).equals(List.of(two)), 10000);
		// Collapsing the search view while a query is still set also brings the full list back.
		searchBook.collapseActionView();
		TestSupport.idleUntil(() -> files(activity).size() == all, 10000);
		// Requiring at least three files keeps the restore checks from passing on an empty list.
		assertTrue(all >= 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
	}
}
