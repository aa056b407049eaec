/*
 * Hosts a TrackInfoFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class TrackInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new TrackInfoFragment();
    }
}
