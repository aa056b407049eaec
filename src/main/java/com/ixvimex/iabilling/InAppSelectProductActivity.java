/*
 * Supplies a new InAppSelectProductFragment as the fragment that this FragmentHostActivity
 * subclass hosts.
 */
package com.ixvimex.iabilling;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class InAppSelectProductActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new InAppSelectProductFragment();
    }
}
