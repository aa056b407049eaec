package com.ixvimex.sail250;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

/**
 * The Sail250 screen driven by the "MapFragment" extra that its one caller (MapFragment.runDemo) puts.
 */
public class Sail250TestWebActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new Sail250OnBoardingFragment();
    }
}
