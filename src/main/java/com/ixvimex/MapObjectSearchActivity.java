/*
 * Activity that only supplies a search fragment to its single-fragment base class.
 */
package com.ixvimex;

import android.support.v4.app.Fragment;

import app.ui.MapObjectSearchFragment;
import app.ui.SingleFragmentActivity;

public class MapObjectSearchActivity extends SingleFragmentActivity {

    @Override
    public Fragment createFragment() {
        // Each call builds a new fragment instance; none is cached here.
        return new MapObjectSearchFragment();
    }

}
