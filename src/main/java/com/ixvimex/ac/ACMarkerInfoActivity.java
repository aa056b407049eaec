/*
 * Activity shell whose one screen is ACMarkerInfoFragment, which reads the marker id from this
 * activity's intent extras.
 */
package com.ixvimex.ac;

import androidx.fragment.app.Fragment;

import com.ixvimex.SingleFragmentActivity;

/** Hosts ACMarkerInfoFragment (started through MapActivity.startMyActivity). */
public class ACMarkerInfoActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new ACMarkerInfoFragment();
    }
}
