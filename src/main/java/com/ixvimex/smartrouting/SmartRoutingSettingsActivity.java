/*
 * Names SmartRoutingSettingsFragment, created anew on each createFragment call, as this
 * FragmentHostActivity's fragment.
 */
package com.ixvimex.smartrouting;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class SmartRoutingSettingsActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new SmartRoutingSettingsFragment();
    }
}
