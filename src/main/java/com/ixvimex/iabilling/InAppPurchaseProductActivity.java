/*
 * Supplies a new InAppPurchaseProductFragment as the fragment that this FragmentHostActivity
 * subclass hosts.
 */
package com.ixvimex.iabilling;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class InAppPurchaseProductActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new InAppPurchaseProductFragment();
    }
}
