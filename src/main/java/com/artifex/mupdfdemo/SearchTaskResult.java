package com.artifex.mupdfdemo;

import android.graphics.RectF;

/**
 * The hit of a text search: the searched text, the page it was found on and the boxes of each
 * occurrence there, in page points. The current hit is kept statically so every page view can
 * draw it.
 */
public class SearchTaskResult {
	public final String txt;
	public final int pageNumber;
	public final RectF searchBoxes[];
	private static SearchTaskResult singleton;

	public SearchTaskResult(String txt, int pageNumber, RectF searchBoxes[]) {
		this.txt = txt;
		this.pageNumber = pageNumber;
		this.searchBoxes = searchBoxes;
	}

	public static SearchTaskResult get() {
		return singleton;
	}

	public static void set(SearchTaskResult result) {
		singleton = result;
	}
}
