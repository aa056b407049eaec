/*
 * Hosts a TideInfoFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class TideInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new TideInfoFragment();
    }
}
