/*
 * Activity for the user data list; createFragment returns a new UserDataListFragment on each call.
 */
package com.ixvimex;

import androidx.fragment.app.Fragment;

public class UserDataListActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new UserDataListFragment();
    }
}
