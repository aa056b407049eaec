/*
 * Supplies a new GCOfferProFragment as the screen this host activity shows.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class GCOfferProActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new GCOfferProFragment();
    }
}
