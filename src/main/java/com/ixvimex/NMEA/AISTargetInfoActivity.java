/*
 * Hosts an AISTargetInfoFragment as the one screen of the shared FragmentHostActivity.
 */
package com.ixvimex.NMEA;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class AISTargetInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new AISTargetInfoFragment();
    }
}
