package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * One PageView per page of the core. Views handed back by the reader are reused for other pages.
 */
public class MuPDFPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;
	private final ArrayList<PageView> mPageViews = new ArrayList<PageView>();
	private OnGetPage mListener;

	public interface OnGetPage {
		void finishedGetPage();
	}

	public MuPDFPageAdapter(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	@Override
	public int getCount() {
		return mCore.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView;
		if (convertView == null) {
			pageView = new PageView(mContext, mCore, this);
			mPageViews.add(pageView);
		} else {
			pageView = (PageView) convertView;
		}
		pageView.setPage(position);
		return pageView;
	}

	public void setListener(OnGetPage listener) {
		mListener = listener;
	}

	/** Stops the renders of every page view; the pages start again at their next layout. */
	public void cancelTasks() {
		for (PageView pageView : mPageViews) {
			pageView.cancelTasks();
		}
	}

	/** Called by a page view once it shows a new bitmap. */
	void finishedGetPage() {
		if (mListener != null) {
			mListener.finishedGetPage();
		}
	}
}
