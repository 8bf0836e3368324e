package ru.dordevia.pdfreader.library;

import android.app.Activity;
import android.view.View;

import com.artifex.mupdfdemo.PageView;

/**
 * The reader view over MuPDFPageAdapter's page views: a page that comes to rest is drawn again at
 * its present zoom, so its text is sharp.
 */
public class MyMuPDFReaderView extends MyReaderView {

	public MyMuPDFReaderView(Activity activity) {
		super(activity);
	}

	@Override
	protected void onSettle(View v) {
		((PageView) v).addHq(false);
	}
}
