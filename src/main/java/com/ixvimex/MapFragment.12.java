package com.ixvimex;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECBundleHelper;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.tide.TCManager;
import com.ixvimex.weather.WeatherManager;
import java.text.DateFormat;
import java.util.Date;

/**
 * Permission results arrive here through ActivityCompat.OnRequestPermissionsResultCallback; the
 * request codes below tell the callers apart.
 */
public class MapFragment extends Fragment implements
        MobileAppConstants,
        myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback,
        ComponentCallbacks2,
        TouchEventListener {

    /**
     * These request codes must stay distinct, since onRequestPermissionsResult branches on the
     * first match.
     */
    public static int REQUEST_GPS = 0;
    public static int REQUEST_CAMERA = 1;
    public static int REQUEST_GPS_BACKGROUND = 2;
    public static int REQUEST_SERVICE = 3;

    private SharedPreferences mPrefs;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The foreground and background GPS branches behave the same: a single granted result
        // starts location updates, anything else sets mGPSStatus to 0.
        if (requestCode == REQUEST_GPS) {
            // Received permission result for GPS permission.
            Log.i("MapFragmentClass", "Received response for GPS permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // GPS permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "GPS permission has now been granted. Showing preview.");
                // Only 0 is raised to 1, so a grant never lowers a higher status such as 2, which
                // unHideButtons uses to show m_ll_rotdir.
                if (mGPSStatus == 0) {
                    mGPSStatus = 1;
                }
                initLocationManager();
            } else {
                // Any denial, or a result array whose length is not exactly 1, resets the status
                // to 0.
                mGPSStatus = 0;
                Log.i("MapFragmentClass", "GPS permission was NOT granted.");
            }
            // Runs on both outcomes so the GPS display matches the new status.
            refreshGPSStatus();
        } else if (requestCode == REQUEST_GPS_BACKGROUND) {
            // Received permission result for GPS BACKGROUND permission.
            Log.i("MapFragmentClass", "Received response for GPS permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // GPS permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "GPS permission has now been granted. Showing preview.");
                if (mGPSStatus == 0) {
                    mGPSStatus = 1;
                }
                initLocationManager();
            } else {
                mGPSStatus = 0;
                Log.i("MapFragmentClass", "GPS permission was NOT granted.");
            }
            refreshGPSStatus();
        } else if (requestCode == REQUEST_CAMERA) {
            // Camera and service results are only logged; no state changes on either outcome.
            Log.i("MapFragmentClass", "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "CAMERA permission has now been granted. Showing preview.");
            } else {
                Log.i("MapFragmentClass", "CAMERA permission was NOT granted.");
            }
        } else if (requestCode == REQUEST_SERVICE) {
            Log.i("MapFragmentClass", "Received response for Service permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Service permission has been granted
                Log.i("MapFragmentClass", "Service permission has now been granted. Showing preview.");
            } else {
                Log.i("MapFragmentClass", "Service permission was NOT granted.");
            }
        } else {
            // Codes not handled here go to the Fragment implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //*****************************************************************************************************************************************
    //******************************************************** Location Manager *******************************************************
    //*****************************************************************************************************************************************
    private boolean mBound;

    private int mGPSStatus;

    private final ServiceConnection mServiceConnection;
    //*****************************************************************************************************************************************

    @SuppressWarnings("ConstantConditions")
    private void initLocationManager() {
        // Binds only while mBound is false, so a repeated grant does not bind again while it is
        // true.
        if (!mBound) {
            // Needs the fragment to be attached, because getActivity() returns null otherwise.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            getActivity().bindService(new Intent(getActivity(), LocationUpdatesService.class),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    //*****************************************************************************************************************************************


    //*****************************************************************************************************************************************
    //**************************************************************** MAP BUTTONS ****************************************************************
    //*****************************************************************************************************************************************
    private ImageButton mZoomInButton, mZoomOutButton,
            mCenterGPSButton, mCameraButton, mTrackRecordingButton,
            mSearchButton, mButtonScale, mGlobalSettingsButton, mButtonGrid;

    private Button mPendingChats_bt;
    private LinearLayout mLSinfo_ll, mCamera_ll, mSearch_ll, mGrid_ll, mSettings_ll, mLayoutGPSInfo, mLayoutZoomArea;
    ImageButton mWeatherPlay_ib;
    LinearLayout mWeather_ll, m_ll_rotdir;

    private Handler mHideButtonsHandler;

    private Runnable mHideButtonsRunnable;

    private boolean mIsTideSimulation;

    private long mTidesimEpochTimeSec;

    private long mTidesimStartTimeSec;

    private boolean mGridIsShown;

    private DateFormat mDflong;
    private DateFormat mDfshort;
    private DateFormat mDfmedium;

    private TCManager mTCManager;

    private ImageButton m_ib_tidesim_nextDay, m_ib_tidesim_nextHour, m_ib_tidesim_previousDay, m_ib_tidesim_previousHour;
    private LinearLayout m_ll_tideSimulation;
    private LinearLayout m_ll_tidesim_nextDay, m_ll_tidesim_nextHour, m_ll_tidesim_previousDay, m_ll_tidesim_previousHour;
    private SeekBar m_tidesim_bar;
    private LinearLayout m_tidesim_toobar_fl;
    private TextView m_tv_tidesim_0h, m_tv_tidesim_42h, m_tv_tidesim_date, m_tv_tidesim_hour, m_tv_tidesim_time;

    /**
     * Fades the map controls out over 3 s, and only while the grid is not shown. All views share
     * one Animation instance.
     */
    private void hideButtons() {
        final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(3000);

        if (!mGridIsShown) {

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.INVISIBLE);

            mSearchButton.setAnimation(animation);
            mSearchButton.setVisibility(View.INVISIBLE);

            mSearch_ll.setAnimation(animation);
            mSearch_ll.setVisibility(View.INVISIBLE);

            mSettings_ll.setAnimation(animation);
            mSettings_ll.setVisibility(View.INVISIBLE);

            // The TerraMap app type has no weather controls to hide.
            if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
                mWeather_ll.setAnimation(animation);
                mWeather_ll.setVisibility(View.INVISIBLE);
            }

            mCamera_ll.setAnimation(animation);
            mCamera_ll.setVisibility(View.INVISIBLE);

            // The track recording button is hidden without the fade.
            mTrackRecordingButton.setVisibility(View.INVISIBLE);

            mCameraButton.setAnimation(animation);
            mCameraButton.setVisibility(View.INVISIBLE);

            mZoomInButton.setAnimation(animation);
            mZoomInButton.setVisibility(View.INVISIBLE);

            mZoomOutButton.setAnimation(animation);
            mZoomOutButton.setVisibility(View.INVISIBLE);

            mButtonScale.setAnimation(animation);
            mButtonScale.setVisibility(View.INVISIBLE);

            mGlobalSettingsButton.setAnimation(animation);
            mGlobalSettingsButton.setVisibility(View.INVISIBLE);

            mLayoutZoomArea.setAnimation(animation);
            mLayoutZoomArea.setVisibility(View.INVISIBLE);

            // In a bundle the grid controls are left untouched.
            if (!GECBundleHelper.getInstance().IsBundle()) {
                mButtonGrid.setAnimation(animation);
                mButtonGrid.setVisibility(View.INVISIBLE);
                mGrid_ll.setAnimation(animation);
                mGrid_ll.setVisibility(View.INVISIBLE);
            }

            // The rotation layout is faded only if it is currently visible, so a hidden one does
            // not flash.
            if (m_ll_rotdir.getVisibility() == View.VISIBLE) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compact devices (size class below 3) in landscape get back only the centre-GPS button and,
     * at status 2, the rotation layout. All other layouts restore the full control set.
     */
    private void unHideButtons() {
        int deviceType = getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (deviceType < 3 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.VISIBLE);
            if (mGPSStatus == 2) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.VISIBLE);

            }
        } else {

            final Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.VISIBLE);

            mSearchButton.setAnimation(animation);
            mSearchButton.setVisibility(View.VISIBLE);

            mSearch_ll.setAnimation(animation);
            mSearch_ll.setVisibility(View.VISIBLE);

            mSettings_ll.setAnimation(animation);
            mSettings_ll.setVisibility(View.VISIBLE);

            if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
                mWeather_ll.setAnimation(animation);
                mWeather_ll.setVisibility(View.VISIBLE);
                // Weather widgets are refreshed as they reappear, so the restored controls do not
                // show stale state.
                refreshWeatherWidgets();
            }

            mCamera_ll.setAnimation(animation);
            mCamera_ll.setVisibility(View.VISIBLE);

            mTrackRecordingButton.setAnimation(animation);
            mTrackRecordingButton.setVisibility(View.VISIBLE);

            mCameraButton.setAnimation(animation);
            mCameraButton.setVisibility(View.VISIBLE);

            mZoomInButton.setAnimation(animation);
            mZoomInButton.setVisibility(View.VISIBLE);

            mZoomOutButton.setAnimation(animation);
            mZoomOutButton.setVisibility(View.VISIBLE);

            mButtonScale.setAnimation(animation);
            mButtonScale.setVisibility(View.VISIBLE);

            mGlobalSettingsButton.setAnimation(animation);
            mGlobalSettingsButton.setVisibility(View.VISIBLE);

            mLayoutZoomArea.setAnimation(animation);
            mLayoutZoomArea.setVisibility(View.VISIBLE);

            if (!GECBundleHelper.getInstance().IsBundle()) {
                mButtonGrid.setAnimation(animation);
                mButtonGrid.setVisibility(View.VISIBLE);
                mGrid_ll.setAnimation(animation);
                mGrid_ll.setVisibility(View.VISIBLE);
                // Reapplies the grid button state after it becomes visible again.
                setButtonGrid();
            }

            if (mGPSStatus == 2) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.VISIBLE);
            }
        }
        // Any pending hide is cancelled first, so each call restarts a single 10 s countdown
        // instead of stacking runnables.
        mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
        // In the compact landscape branch the search button's visibility is not changed here, so
        // the auto-hide is re-armed only if it was already visible.
        if (mSearchButton.getVisibility() == View.VISIBLE) {
            if (mPrefs.getBoolean("settings_hidebuttons", false)) {
                mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000);
            }
        }
    }

    /**
     * Opens the tide/current simulation panel. Tide mode steps by day on a 32 h bar; the other
     * mode steps by hour on a 40 h bar.
     */
    @SuppressWarnings("ConstantConditions")
    private void startTCSimulation() {
        if (mIsTideSimulation) {
            m_ib_tidesim_nextDay.setVisibility(View.VISIBLE);
            m_ib_tidesim_previousDay.setVisibility(View.VISIBLE);
            m_ll_tidesim_nextDay.setVisibility(View.VISIBLE);
            m_ll_tidesim_previousDay.setVisibility(View.VISIBLE);
            m_tv_tidesim_date.setVisibility(View.VISIBLE);
            m_tv_tidesim_hour.setVisibility(View.VISIBLE);
            m_tidesim_toobar_fl.setVisibility(View.VISIBLE);

            m_ib_tidesim_nextHour.setVisibility(View.GONE);
            m_ib_tidesim_previousHour.setVisibility(View.GONE);
            m_ll_tidesim_nextHour.setVisibility(View.GONE);
            m_ll_tidesim_previousHour.setVisibility(View.GONE);
            m_tv_tidesim_time.setVisibility(View.GONE);
            m_tv_tidesim_0h.setVisibility(View.GONE);
            m_tv_tidesim_42h.setVisibility(View.GONE);

        } else {
            // Outside tide mode the weather play button shows its start icon on the active
            // background.
            mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start_r, null));
            mWeatherPlay_ib.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));

            m_ib_tidesim_nextDay.setVisibility(View.GONE);
            m_ib_tidesim_previousDay.setVisibility(View.GONE);
            m_ll_tidesim_nextDay.setVisibility(View.GONE);
            m_ll_tidesim_previousDay.setVisibility(View.GONE);
            m_tv_tidesim_date.setVisibility(View.GONE);
            m_tv_tidesim_hour.setVisibility(View.GONE);
            m_tidesim_toobar_fl.setVisibility(View.GONE);

            m_ib_tidesim_nextHour.setVisibility(View.VISIBLE);
            m_ib_tidesim_previousHour.setVisibility(View.VISIBLE);
            m_ll_tidesim_nextHour.setVisibility(View.VISIBLE);
            m_ll_tidesim_previousHour.setVisibility(View.VISIBLE);
            m_tv_tidesim_time.setVisibility(View.VISIBLE);
            m_tv_tidesim_0h.setVisibility(View.VISIBLE);
            m_tv_tidesim_42h.setVisibility(View.VISIBLE);
        }

        // A saved run takes priority over either mode, so its start time and current time are
        // resumed as stored.
        if (mPrefs.getBoolean("tc_simulation_on", false)) {
            mTidesimStartTimeSec = mPrefs.getLong("tc_simulation_starttime", 0);
            mTidesimEpochTimeSec = mPrefs.getLong("tc_simulation_time", 0);
        } else if (mIsTideSimulation) {
            mTidesimEpochTimeSec = new Date().getTime() / 1000;
            // 14400 s is 4 h, so a fresh tide run opens with the slider at 240 minutes rather than
            // at the left edge.
            mTidesimStartTimeSec = mTidesimEpochTimeSec - 14400; //start 4 hours earlier
        } else {
            // Start at the current full hour
            mTidesimEpochTimeSec = Math.round(new Date().getTime() / 3600000) * 3600L;
            // The time above is floored to the whole hour by the integer division. For example,
            // 7,250,000 ms / 3,600,000 = 2, and 2 × 3600 = 7200 s.
            mTidesimStartTimeSec = mTidesimEpochTimeSec;
        }
        // getLong defaults to 0 when a key is missing, so a 0 in either value is treated as unset
        // and both are rebuilt from the clock.
        if (mTidesimStartTimeSec == 0 || mTidesimEpochTimeSec == 0) {
            if (mIsTideSimulation) {
                mTidesimEpochTimeSec = new Date().getTime() / 1000;
                mTidesimStartTimeSec = mTidesimEpochTimeSec - 14400; //start 4 hours earlier
            } else {
                // Start at the current full hour
                mTidesimEpochTimeSec = Math.round(new Date().getTime() / 3600000) * 3600L;
                mTidesimStartTimeSec = mTidesimEpochTimeSec;
            }
        }
        m_ll_tideSimulation.setVisibility(View.VISIBLE);
        // The GPS and info panels share screen space with the simulation panel, so they are hidden
        // while it is open.
        if (mLayoutGPSInfo.getVisibility() == View.VISIBLE) {
            mLayoutGPSInfo.setVisibility(View.GONE);
        }
        if (mLSinfo_ll.getVisibility() == View.VISIBLE) {
            mLSinfo_ll.setVisibility(View.GONE);
            mPendingChats_bt.setVisibility(View.GONE);
        }

        // The bar counts minutes: 32 h × 60 = 1920 and 40 h × 60 = 2400.
        if (mIsTideSimulation) {
            // 32 hours
            m_tidesim_bar.setMax(1920);
        } else {
            // 40 hours
            m_tidesim_bar.setMax(2400);
        }
        // The times are held in seconds, but DateFormat takes milliseconds, hence the × 1000.
        m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
        m_tv_tidesim_hour.setText(mDfshort.format(mTidesimEpochTimeSec * 1000));
        m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
        // Progress is the offset from the start in whole minutes. A fresh tide run gives (14400) /
        // 60 = 240.
        m_tidesim_bar.setProgress((int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60));

        // Tide markers and weather are both refreshed at the simulated time in seconds.
        mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);

        // Refresh weather at the simulated time
        WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);

        // Persisting with tc_simulation_on set to true makes the next call resume from these times
        // through the first branch above.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("tc_simulation_on", true);
        editor.putLong("tc_simulation_time", mTidesimEpochTimeSec);
        editor.putLong("tc_simulation_starttime", mTidesimStartTimeSec);
        editor.apply();

    }

}
