/*
 * Activity that hosts a WGMarkerInfoFragment; createFragment returns a new one each time
 * FragmentHostActivity calls it.
 */
package com.ixvimex.wg;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class WGMarkerInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new WGMarkerInfoFragment();
    }
}
