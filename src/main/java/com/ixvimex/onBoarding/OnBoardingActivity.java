package com.ixvimex.onBoarding;

import androidx.fragment.app.Fragment;

import com.ixvimex.FragmentHostActivity;
import com.ixvimex.GCAccountLoginFragment;

/**
 * Hosts the first-run screen, from which the GEC account sign-in page can be opened.
 */
public class OnBoardingActivity extends FragmentHostActivity implements GCAccountLoginFragment.LoginStatusCallbacks {

    @Override
    protected Fragment createFragment() {
        return new OnBoardingActionsFragment();
    }

    /** The sign-in page itself broadcasts the new status to the map and the settings. */
    @Override
    public void onLoginStatusChanged() {
    }

    /** The import itself reports to the map, which shows the file. */
    @Override
    public void onLoginImportCompleted() {
    }
}
