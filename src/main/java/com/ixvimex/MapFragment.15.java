package com.ixvimex;

import android.content.ComponentCallbacks2;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.weather.WeatherManager;

public class MapFragment extends Fragment implements   MobileAppConstants,
                                                        myIOrientationConsumer,
                                                        ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2,TouchEventListener {

    /**
     * Weather bar views. They must be bound before refreshWeatherWidgets() runs, because it
     * dereferences them without null checks.
     */
    LinearLayout mWeatherPlay_ll, mWeather_ll;
    ImageButton mWeather_ib, mWeatherPlay_ib,mWeatherTypeCurrents_ib, mWeatherTypeWinds_ib, mWeatherTypeWaves_ib,
            mWeatherTypeWindGust_ib, mWeatherTypeSSTemperature_ib, mWeatherTypeSalinity_ib;

    /**
     * While true, refreshWeatherWidgets() hides the weather bar and passes false to
     * drawWeatherBar().
     */
    private boolean mGridIsShown          = false;

    /**
     * Shows or hides the weather controls and sets their icons and colours
     * to match the active weather type.
     */
    private void refreshWeatherWidgets()
    {
        // The TerraMap app type gets no weather bar at all. Only the outer container is hidden
        // there, and the child buttons keep whatever state they last had.
        if( !APPTYPE.equalsIgnoreCase("TerraMap") )
        {
            //check if weather widget is allowed
            if (WeatherManager.get() != null && AnchorAlarmManager.get().anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                // This point is reached only when a WeatherManager exists and the anchor alarm is
                // not in slave mode. Otherwise the method changes nothing, and the widgets keep
                // their previous state. The bar is shown only when the grid is off and the device
                // has room for the external data window.
                if (!mGridIsShown && spaceForExternalDataWindowOnDevice()) {
                    // The legend flag follows the manager only while the bar is visible.
                    drawWeatherBar(WeatherManager.get().drawLegendaActive());
                    mWeather_ll.setVisibility(View.VISIBLE);
                } else {
                    // When hidden, false is passed whatever drawLegendaActive() returns.
                    drawWeatherBar(false);
                    mWeather_ll.setVisibility(View.GONE);
                }

                //check if current weather map block is active
                if (WeatherManager.get().isDisplayActive()) {
                    // Looked up by name at run time. getIdentifier() returns 0 for an unknown
                    // name, and a resource id of 0 clears the background. getResources() and
                    // getActivity() need the fragment to be attached when this is called. Note
                    // that the button states below are updated even when the bar was just set to
                    // GONE, so they are current when it reappears.
                    mWeather_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
                    mWeather_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                    mWeatherPlay_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));
                    // Every refresh resets the play button to the start icon, replacing any other
                    // image set on it elsewhere.
                    mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start, null));
                    mWeatherPlay_ib.setVisibility(View.VISIBLE);
                    mWeatherPlay_ll.setVisibility(View.VISIBLE);

                    // Each case marks exactly one type button active (bg_active_marineforecast,
                    // white tint) and resets the other five to the options background with the
                    // background_help tint. Adding a weather type means adding a case here and
                    // resetting its button in every other case and in the inactive branch below. A
                    // type with no case leaves all six buttons as they were. getWeatherType() must
                    // not return null, since a switch on a null enum throws NullPointerException.
                    switch (WeatherManager.get().getWeatherType()) {
                        case WeatherCurrents:
                            mWeather_ib.setImageResource(R.drawable.weather_currents);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeCurrents_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherWinds:
                            mWeather_ib.setImageResource(R.drawable.weather_winds);

                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWinds_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherWaves:
                            mWeather_ib.setImageResource(R.drawable.weather_waves);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWaves_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        // Same pattern as the cases above, with the buttons listed in a different
                        // order. Only the wind gust button is active.
                        case WeatherGust:
                            mWeather_ib.setImageResource(R.drawable.weather_windgust);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWindGust_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherSSTemperature:
                            mWeather_ib.setImageResource(R.drawable.weather_sstemp);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeSSTemperature_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherSeaSalinity:
                            mWeather_ib.setImageResource(R.drawable.weather_salinity);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeSalinity_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            break;
                    }
                } else {
                    // Inactive display: a generic icon, tinted like the unselected buttons,
                    // replaces the type-specific one set in the active branch.
                    mWeather_ib.setImageResource(R.drawable.weather);
                    mWeather_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeather_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));

                    // The inactive state uses bottone_cerchio_cambia for all six buttons, not the
                    // options background used while active. Both branches must therefore set every
                    // button's background explicitly.
                    mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                    // GONE rather than INVISIBLE, so the play controls take no layout space while
                    // no weather map is active.
                    mWeatherPlay_ib.setVisibility(View.GONE);
                    mWeatherPlay_ll.setVisibility(View.GONE);
                }
            }
        } else {
            // Only the container is hidden. No per-type icons or colours are touched for this app
            // type.
            mWeather_ll.setVisibility(View.GONE);
        }
    }
}
