/*
 * Activity that hosts a WeatherInfoFragment; createFragment returns a new one each time
 * FragmentHostActivity calls it.
 */
package com.ixvimex.weather;

import androidx.fragment.app.Fragment;
import com.ixvimex.FragmentHostActivity;

public class WeatherInfoActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new WeatherInfoFragment();
    }
}
