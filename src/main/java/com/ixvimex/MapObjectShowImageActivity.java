/*
 * Hosts a MapObjectShowImageFragment as the one screen of a FragmentHostActivity.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class MapObjectShowImageActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new MapObjectShowImageFragment();
    }
}
