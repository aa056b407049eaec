/*
 * Names Sail250OnBoardingFragment, created anew on each createFragment call, as this
 * FragmentHostActivity's fragment.
 */
package com.ixvimex.sail250;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class Sail250OnBoardingActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new Sail250OnBoardingFragment();
    }
}
