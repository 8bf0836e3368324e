package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Searches the document page by page on a worker thread while a SearchProgressDialog shows how
 * far it got. The first page with hits goes to onTextFound; when the search comes back round to
 * its start page without one, a message is shown instead.
 */
public abstract class SearchTask {
	private final Context mContext;
	private final MuPDFCore mCore;
	private AsyncTask<Void, Integer, SearchTaskResult> mSearchTask;
	public SearchProgressDialog progressDialog;
	public int directionMode;
	public int searchingPage;
	public int startSearchPage;

	public SearchTask(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	protected abstract void onTextFound(SearchTaskResult result);

	public boolean isSearching() {
		return mSearchTask != null;
	}

	public void stop() {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Direction 0 (a new query) searches searchPage itself first, 1 and -1 begin one page after or
	 * before it. Pages wrap round the document, and the search ends after the page start. Example:
	 * 5 pages, direction 1, searchPage 3 and start 2 search pages 4, 0, 1 and 2.
	 */
	public void go(final String text, final int direction, int displayPage, int searchPage,
			final int start) {
		stop();
		final int count = mCore.countPages();
		final int increment = direction == 0 ? 1 : direction;
		final int lastPage = (start % count + count) % count;
		directionMode = direction;
		startSearchPage = start;
		searchingPage = ((direction == 0 ? searchPage : searchPage + direction) % count + count)
				% count;

		progressDialog = new SearchProgressDialog(mContext);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		progressDialog.setMax(count);
		progressDialog.setDirection(direction);
		// The page shown until the search reports its first one.
		progressDialog.setProgress(displayPage, start);
		progressDialog.show();

		final int firstPage = searchingPage;
		final SearchProgressDialog dialog = progressDialog;
		mSearchTask = new AsyncTask<Void, Integer, SearchTaskResult>() {
			@Override
			protected SearchTaskResult doInBackground(Void... params) {
				int page = firstPage;
				while (!isCancelled()) {
					publishProgress(page);
					RectF searchHits[] = mCore.searchPage(page, text);
					if (searchHits != null && searchHits.length > 0) {
						return new SearchTaskResult(text, page, searchHits);
					}
					if (page == lastPage) {
						break;
					}
					page = (page + increment + count) % count;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// A page posted just before a stop is not shown.
				if (!isCancelled()) {
					searchingPage = values[0];
					dialog.setProgress(values[0], start);
				}
			}

			@Override
			protected void onPostExecute(SearchTaskResult result) {
				mSearchTask = null;
				dialog.dismiss();
				if (result != null) {
					onTextFound(result);
				} else {
					Toast.makeText(mContext, direction == 0 ? R.string.text_not_found
							: R.string.no_further_occurrences_found, Toast.LENGTH_SHORT).show();
				}
			}
		};
		mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
