/*
 * Shows a DetailsWebFragment as this screen's single hosted fragment.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class DetailsWebActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new DetailsWebFragment();
    }
}
