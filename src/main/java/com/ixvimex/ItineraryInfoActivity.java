/*
 * Hosts an ItineraryInfoFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class ItineraryInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new ItineraryInfoFragment();
    }
}
