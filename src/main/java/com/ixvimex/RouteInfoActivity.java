/*
 * Hosts a RouteInfoFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class RouteInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new RouteInfoFragment();
    }
}
