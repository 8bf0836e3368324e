/*
 * Drives SearchTask on a five-page PDF through a MuPDFCore subclass that records every page it
 * searches. The checks cover the page order, the page where the search stops and the toast it
 * leaves. A separate check feeds SearchProgressDialog page numbers and reads the bar and its
 * percentage label.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.dordevia.pdfreader.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the text search: SearchTask's page order round the document, SearchProgressDialog's percentage. */
@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	/** The pages searched, in order. */
	private final List<Integer> searched = Collections.synchronizedList(new ArrayList<Integer>());
	private MuPDFCore core;
	private SearchTaskResult found;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Five pages, the word on pages 1 and 3.
		String path = TestSupport.makePdf(folder.newFile("five.pdf"), "zero", "one needle", "two",
				"three needle", "four").getPath();
		core = new MuPDFCore(activity, path) {
			@Override
			public synchronized android.graphics.RectF[] searchPage(int page, String text) {
				searched.add(page);
				return super.searchPage(page, text);
			}
		};
	}

	/**
	 * Runs one search to completion and returns the pages searched, in order. found keeps the last
	 * hit, or stays null when there was none. Waits up to 20 s while isSearching holds.
	 */
	private List<Integer> search(String text, int direction, int page, int start) throws Exception {
		searched.clear();
		found = null;
		SearchTask task = new SearchTask(activity, core) {
			@Override
			protected void onTextFound(SearchTaskResult result) {
				found = result;
			}
		};
		task.go(text, direction, page, page, start);
		TestSupport.idleUntil(() -> !task.isSearching(), 20000);
		return new ArrayList<Integer>(searched);
	}

	@Test
	public void searchesPageByPageRoundTheDocument() throws Exception {
		// A new query begins on the page itself.
		assertEquals(Arrays.asList(3), search("needle", 0, 3, 2));
		assertEquals(3, found.pageNumber);
		// Next begins after it and wraps past the last page.
		assertEquals(Arrays.asList(4, 0, 1), search("needle", 1, 3, 2));
		assertEquals(1, found.pageNumber);
		// Previous begins before it and wraps past the first page.
		assertEquals(Arrays.asList(4, 3), search("needle", -1, 0, 1));
		assertEquals(3, found.pageNumber);
	}

	@Test
	public void endsOnItsStartPageWithoutAHit() throws Exception {
		// With no hit, next from 3 visits 4, 0, 1, 2 and stops short of 3 itself. A new query
		// (direction 0) covers all five pages, beginning with 3. The two cases leave different
		// toasts.
		assertEquals(Arrays.asList(4, 0, 1, 2), search("absent", 1, 3, 2));
		assertNull(found);
		assertEquals("No further occurrences found", ShadowToast.getTextOfLatestToast());

		assertEquals(Arrays.asList(3, 4, 0, 1, 2), search("absent", 0, 3, 2));
		assertEquals("Text not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressCountsThePagesSinceTheStartRoundTheEnd() {
		SearchProgressDialog dialog = new SearchProgressDialog(activity);
		dialog.setMax(10);
		dialog.show();
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progress);
		TextView percent = (TextView) dialog.findViewById(R.id.progress_percent);

		// Each call measures from the start that the call before gave.
		dialog.setDirection(1);
		dialog.setProgress(8, 8);
		// Forward from 8 with a max of 10, page 2 lies 2 - 8 + 10 = 4 pages on, so 4 of 10 gives
		// 40.
		dialog.setProgress(2, 8);
		ShadowLooper.idleMainLooper();
		assertEquals(40, bar.getProgress());
		assertEquals("40%", percent.getText().toString());

		// Backwards the share is counted down from the start, also past page 0.
		dialog.setDirection(-1);
		// Backward from 8, page 5 is 3 steps down, giving 30. Page 9 is 8 - 9 + 10 = 9 steps down
		// past page 0, giving 90.
		dialog.setProgress(5, 8);
		assertEquals(30, bar.getProgress());
		dialog.setProgress(9, 8);
		assertEquals(90, bar.getProgress());
	}
}
