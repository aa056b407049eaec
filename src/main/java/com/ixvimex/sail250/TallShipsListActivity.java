/*
 * Names TallShipsListFragment, created anew on each createFragment call, as this
 * FragmentHostActivity's fragment.
 */
package com.ixvimex.sail250;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class TallShipsListActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new TallShipsListFragment();
    }
}
