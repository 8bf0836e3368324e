/*
 * Shows search progress in an alert dialog: a spinner at first, then a bar with a "done/total"
 * count and a bold whole-number percentage once the first update message is handled. Values set
 * before the dialog is created are only stored, and onCreate replays them into the views. Each
 * view refresh is posted to a Handler, with at most one refresh message pending at a time. The
 * percentage counts pages from a start page, wrapping past the last page, and is reversed when the
 * direction is -1.
 */
package com.artifex.mupdfdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public	class		SearchProgressDialog		extends AlertDialog {
	private static final String LOG_TAG = SearchProgressDialog.class.getSimpleName();

	/** Progress dialog stuff */
	private int					mMax = 0;		// Number of pages to search
	private int					mProgressVal = 0;
	private int					startVal = 0;
	private double				percent = 0;
	private int					direction;
	private ProgressBar			progressBar;
	private ProgressBar			prepare;
	private LinearLayout		progressLayout;
	private TextView			mProgressNumber;
	private TextView			mProgressPercent;
	/** Format string for the progress count */
	private String				mProgressNumberFormat;
	/** Format object for printing a percentage */
	private NumberFormat		mProgressPercentFormat;
	private Handler				mViewUpdateHandler;
	private Context				searchContext;

	private boolean				mCancelled = false;
	private boolean				mHasStarted;

	public					SearchProgressDialog(Context context) {
		super(context);
		searchContext = context;
		initFormats();
	}

	private void			initFormats() {
		mProgressNumberFormat = "%1d/%2d";
		mProgressPercentFormat = NumberFormat.getPercentInstance();
		mProgressPercentFormat.setMaximumFractionDigits(0);
	}

	@Override
	protected void				onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(searchContext);
		// The handler exists only from onCreate on, so onProgressChanged does nothing before then.
		// Each message hides the spinner, shows the progress layout and reads the current fields
		// rather than any message data.
		mViewUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				prepare.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				int progress = mProgressVal;
				int max = mMax;
				if (mProgressNumberFormat != null) {
					String format = mProgressNumberFormat;
					mProgressNumber.setText(String.format(format, progress, max));
				} else {
					mProgressNumber.setText("");
				}
				
				if (mProgressPercentFormat != null) {
					double percent = SearchProgressDialog.this.percent;
					SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
					tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mProgressPercent.setText(tmp);
				} else {
					mProgressPercent.setText("");
				}
			}
		};
		View view = inflater.inflate(R.layout.search_alert_dialog, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		prepare = (ProgressBar) view.findViewById(R.id.pbPrepare);
		progressLayout = (LinearLayout) view.findViewById(R.id.llSearchView);
		mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
		mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
		progressLayout.setVisibility(View.GONE);
		setView(view);
		// Replays values stored before the views existed. At this point progressBar is set, so
		// setMax also sets the bar's scale.
		if (mMax > 0) {
			setMax(mMax);
		}
		if (mProgressVal > 0) {
			setProgress(mProgressVal);
		}
		onProgressChanged();
		super.onCreate(savedInstanceState);
	}

	public void					setMax(int max) {
		if (progressBar != null) {
			// The bar's scale stays at 100 because setProgress(int, int) feeds it a whole
			// percentage, while mMax keeps the page count used for the count text and the
			// percentage formula.
			progressBar.setMax(100);
			onProgressChanged();
		}
		mMax = max;
	}
	
	public void					setDirection(int d) {
		direction = d;
	}

	public void					setProgress(int value) {
		// Before onStart, or after onStop, the value is only stored and shown on the next refresh.
		if (mHasStarted) {
			mProgressVal = value;
			progressBar.setProgress(value);
			onProgressChanged();
		} else {
			mProgressVal = value;
		}
	}
	
	public void					setProgress(int value, int start) {
	    startVal = start;
	    // progressBar is null until onCreate; the catch lets the value below still be stored.
	    try{	    	
		    /* Get percentage */
		    if (startVal <= value) {
		    	// For example, mMax 10, start 2 and value 5 give 3/10 = 0.3, which fills 30 of the
		    	// 100 steps.
		    	percent = (double) (value - startVal) / (double) mMax;
		    } else {
		    	// The value has wrapped past the last page. For example, mMax 10, start 8 and
		    	// value 3 give (10+3-8)/10 = 0.5.
		    	percent = (double) (mMax + value - startVal) / (double) mMax;
		    }
		    
		    if (direction == -1) {
		    	// Reversed for a backward search, so the earlier 0.3 becomes 0.7 and 70 steps.
		    	percent = 1 - percent;
		    }
		    
	    	/* Get integer between 0 and 100 to reflect percentage */
	    	int progress = (int) (percent * 100);
	    	progressBar.setProgress(progress);
	    	onProgressChanged();
	    } catch (NullPointerException e) {
	    	Log.d(LOG_TAG, "Unable to set Progress");
	    }
	    
	    mProgressVal = value;
	}

	@Override
	protected void				onStart() {
		mHasStarted = true;
		super.onStart();
	}

	@Override
	protected void				onStop() {
		mHasStarted = false;
		super.onStop();
	}

	private void				onProgressChanged() {
		// The what code 0 is used for every refresh. Skipping the send while one is queued merges
		// bursts of updates into a single redraw.
		if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
			mViewUpdateHandler.sendEmptyMessage(0);
		}
	}
	
	public boolean				isCancelled() {
		return mCancelled;
	}
	
	@Override
	public void					cancel() {
		try{
		    // The flag is set before super.cancel, so isCancelled reports true even when
		    // super.cancel throws.
		    mCancelled = true;
			super.cancel();
		} catch (IllegalArgumentException e) {
			 Log.d(LOG_TAG, "View not attached");
		}
	}
}
