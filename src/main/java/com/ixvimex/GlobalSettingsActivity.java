package com.ixvimex;

import androidx.fragment.app.Fragment;

/**
 * Hosts the settings and the screens they open, among them the GEC account and ActiveCaptain
 * sign-in pages, whose status changes are handed to the settings screens that show them.
 */
public class GlobalSettingsActivity extends FragmentHostActivity
        implements GCAccountLoginFragment.LoginStatusCallbacks, ACLoginFragment.LoginStatusCallbacks {

    @Override
    protected Fragment createFragment() {
        return new GlobalSettingsFragment();
    }

    @Override
    public void onLoginStatusChanged() {
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof GlobalSettingsFragment)
                ((GlobalSettingsFragment) f).updateLoginStatus();
    }

    /** The import itself reports to the map, which shows the file. */
    @Override
    public void onLoginImportCompleted() {
    }

    @Override
    public void onACLoginStatusChanged() {
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof ACSettingsFragment && f.getView() != null)
                ((ACSettingsFragment) f).refreshACFieldsStatus();
    }
}
