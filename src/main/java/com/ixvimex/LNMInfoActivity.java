/*
 * Hosts an LNMInfoFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class LNMInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new LNMInfoFragment();
    }
}
