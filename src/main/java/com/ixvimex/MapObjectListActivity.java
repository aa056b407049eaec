/*
 * Hosts a MapObjectListFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class MapObjectListActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new MapObjectListFragment();
    }
}
