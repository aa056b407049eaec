/*
 * Hosts a SentieriWebFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class SentieriWebActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new SentieriWebFragment();
    }
}
