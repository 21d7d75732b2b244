package org.miralor.and.etc;

import androidx.fragment.app.Fragment;

/**
 * A page of the main menu: told when it is opened and when its data should be refreshed.
 */
public class CustomFragment extends Fragment {

	public void fragmentOpened() {
	}

	public void updateFragment() {
		updateFragment(false);
	}

	public void updateFragment(boolean force) {
	}
}
