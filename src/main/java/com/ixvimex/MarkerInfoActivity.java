package com.ixvimex;

import androidx.fragment.app.Fragment;

/**
 * Hosts the marker info screen, from which the ActiveCaptain sign-in page can be opened.
 */
public class MarkerInfoActivity extends FragmentHostActivity implements ACLoginFragment.LoginStatusCallbacks {

    @Override
    protected Fragment createFragment() {
        return new MarkerInfoFragment();
    }

    /** The marker screen reads the ActiveCaptain state again when it resumes. */
    @Override
    public void onACLoginStatusChanged() {
    }
}
