/*
 * Names FriendInfoFragment, created anew on each createFragment call, as this
 * FragmentHostActivity's fragment.
 */
package com.ixvimex.livesharing;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class FriendInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new FriendInfoFragment();
    }
}
