/*
 * Hosts a ReadFragment and rebuilds it when a new intent carries different data, serving that
 * intent from getIntent so the new fragment's arguments come from it. Back presses are broadcast
 * before the default handling.
 */
package ru.dordevia.pdfreader.activity;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.fragment.ReadFragment;

/**
 * Sole activity to display {@link ReadFragment}
 */
public class ReadActivity extends SingleFragmentActivity {
	private ReadFragment fragment ;
	public String s;
	@Override
	protected Fragment createFragment() {
		  fragment = new ReadFragment();
		return fragment;
	}
	private Uri data;
	private Intent lastIntent;
	@Override
	protected void onNewIntent(Intent intent) {
		Uri data = intent.getData();
		System.out.println("newIntent: " + data);
		// A null data always triggers a rebuild, even when the previous data was also null.
		if(data==null || !data.equals(this.data)){
			lastIntent = intent;
			this.data = data;
			reCreate(true);			
		}
		super.onNewIntent(intent);
	}
	@Override
	public Intent getIntent() {
		return lastIntent==null ? super.getIntent() : lastIntent;
	}
	@Override
	public void onBackPressed() {
		Intent backIntent = new Intent(Constants.ACTION_BACK);
		sendBroadcast(backIntent);
		super.onBackPressed();
	}
	public interface OnBack{
		public void onBackPressed();
	}
}
