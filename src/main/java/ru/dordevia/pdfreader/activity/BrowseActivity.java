package ru.dordevia.pdfreader.activity;

import android.app.Fragment;

import ru.dordevia.pdfreader.fragment.BrowseFragment;

/**
 * Sole activity to display {@link BrowseFragment}
 */
public class BrowseActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		// A new instance each call; arguments come from intent extras.
		return new BrowseFragment();
	}
}
