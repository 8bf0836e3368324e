/*
 * Places one fragment from createFragment into the content view and gives it the current intent's
 * extras as arguments.
 */
package ru.dordevia.pdfreader.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Activity hosting a single fragment in its content view
 */
public abstract class SingleFragmentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reCreate(false);
	}

	protected void reCreate(boolean replace) {
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);

		// An existing fragment, such as one restored after recreation, is kept unless replace is
		// true; onCreate passes false, so only reCreate(true) swaps it.
		if (fragment == null) {
			fm.beginTransaction().add(android.R.id.content, cookFragment())
					.commit();
		} else if (replace)
			fm.beginTransaction()
					.replace(android.R.id.content, cookFragment()).commit();
	}

	private Fragment cookFragment() {
		Fragment f = createFragment();
		f.setArguments(getIntent().getExtras());
		return f;
	}

	protected abstract Fragment createFragment();
}
