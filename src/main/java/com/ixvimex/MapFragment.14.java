package com.ixvimex;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250TestWebActivity;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.weather.WeatherManager;
import java.util.Calendar;
import java.util.Date;

/**
 * Map screen fragment that owns the weather overlay widgets, the free-trial dialogs and the
 * tide/weather simulation controls. It gets its state from SharedPreferences and the
 * WeatherManager, GECServer and FriendsManager singletons.
 */
public class MapFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener, myIOrientationConsumer, MobileAppConstants {

    private SharedPreferences mPrefs;
    private myMapView mMapView;
    private GPSServiceReceiver mGPSReceiver;
    private boolean mIsTideSimulation;
    private LinearLayout mLSinfo_ll;
    private LinearLayout mLayoutGPSInfo;
    private TCManager mTCManager;
    private LinearLayout m_ll_tideSimulation;

    //weather
    LinearLayout mWeatherTypes_ll;
    FrameLayout mWeatherButton_fl;
    ImageButton mWeather_ib;
    LinearLayout mWeather_ll;
    LinearLayout mWeatherTypeCurrents_ll;
    LinearLayout mWeatherTypeWinds_ll;
    LinearLayout mWeatherTypeWaves_ll;
    LinearLayout mWeatherTypeWindGust_ll;
    LinearLayout mWeatherTypeSSTemperature_ll;
    LinearLayout mWeatherTypeSalinity_ll;
    ImageButton mWeatherTypeCurrents_ib;
    ImageButton mWeatherTypeWinds_ib;
    ImageButton mWeatherTypeWaves_ib;
    ImageButton mWeatherTypeWindGust_ib;
    ImageButton mWeatherTypeSSTemperature_ib;
    ImageButton mWeatherTypeSalinity_ib;
    LinearLayout mWeatherPlay_ll;
    FrameLayout mWeatherOpacity_fl;
    FrameLayout mWeatherLegend_fl;
    TextView mWeatherUnit_tv;
    TextView mWeatherLabel1_tv;
    TextView mWeatherLabel2_tv;
    TextView mWeatherLabel3_tv;
    TextView mWeatherLabel4_tv;
    TextView mWeatherLabel5_tv;
    TextView mWeatherLabel6_tv;
    TextView mWeatherLabel7_tv;
    ImageButton mWeatherClose_ib;
    ImageButton mWeatherPlay_ib;
    ProgressBar mWeatherOnProgress_pb;
    private ProgressBar mProgressBar;
    private int mColorButtonsResID;


    //-------------------------------------------------
    private void afterCancelInApp(String sku) {
        if(sku.contains(".")) {
            // This flag is written to the named preferences file through the application context,
            // not through mPrefs.
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).edit().putBoolean("extraIsOn", false).apply();
            mMapView.setMapItalyFishingActive(false);
        }

        if(sku.contains("premium")) {
            mPrefs.edit().putBoolean("usaceDownloadOn", false).apply();
            mPrefs.edit().putBoolean("usaceIsOn", false).apply();
            mMapView.setMapUsaceActive(false);
            // The weather display is switched off before the map and widgets are refreshed, so
            // they redraw without the overlay.
            WeatherManager.get().setDisplayActive(false);
            mMapView.refreshWeatherDisplay();
            refreshWeatherWidgets();
        }

        mMapView.refreshHiddenAreaForPurchases();
    }

    //-------------------------------------------------
    private void checkTrialPeriodRequired() {
        if (Utility.isDemoApp()) {
            if (!mPrefs.getBoolean("lk_demo_active",false)) {startTrialPeriod();}
            else {
                if (Utility.isDemoExpired() && mPrefs.getLong("lk_demo_endtime",0) != 0) {stopTrialPeriod();}
            }
        }
    }

    //-------------------------------------------------
    private void startTrialPeriod() {

        Date now = Calendar.getInstance().getTime();
        // Trial length in seconds: 14 * 24 * 60 * 60 = 1,209,600, so it can be added to an epoch
        // value in seconds.
        long ttl = 14 * 24 * 60 * 60;
        // The end time is stored in epoch seconds, not milliseconds. For example, a start at
        // 1,700,000,000 s gives an end of 1,701,209,600 s.
        long endDemo = now.getTime() / 1000 + ttl;
        mPrefs.edit().putLong("lk_demo_endtime", endDemo).apply();
        mPrefs.edit().putBoolean("lk_demo_active", true).apply();

        String messageAlert;
        if (GECServer.get().listOfActiveInAppsIsEmpty()) {
            messageAlert = getActivity().getResources().getString(R.string.demostart_before_nobuy) + "\n\n" + getActivity().getResources().getString(R.string.demostart_after_nobuy);
        } else {
            messageAlert = getActivity().getResources().getString(R.string.demostart_before_withbuy) + "\n\n" + getActivity().getResources().getString(R.string.demostart_after_withbuy);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageAlert)
                .setTitle(getActivity().getResources().getString(R.string.freetrial_title) + " - " + getActivity().getResources().getString(R.string.freetrial_starting))
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("MapFragmentClass", "Status free trial: " + mPrefs.getBoolean("lk_demo_active", false) + "Date expiration: " + mPrefs.getLong("lk_demo_endtime", 0));
            }
        });
        // The user must press OK. The handler only logs the stored trial state.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    //-------------------------------------------------
    private void stopTrialPeriod() {
        // Zeroing the end time is what keeps checkTrialPeriodRequired from showing this dialog
        // again.
        mPrefs.edit().putLong("lk_demo_endtime", 0).apply();
        String messageAlert;
        if (GECServer.get().listOfActiveInAppsIsEmpty()) {
            messageAlert = getActivity().getResources().getString(R.string.demoend_before_nobuy) + "\n\n" + getActivity().getResources().getString(R.string.demoend_after_nobuy);
        } else {
            messageAlert = getActivity().getResources().getString(R.string.demoend_before_withbuy) + "\n\n" + getActivity().getResources().getString(R.string.demoend_after_withbuy);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageAlert)
                .setTitle(getActivity().getResources().getString(R.string.freetrial_title) + " - " + getActivity().getResources().getString(R.string.freetrial_ended))
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("MapFragmentClass", "Status free trial: " + mPrefs.getBoolean("lk_demo_active", false) + "Date expiration: " + mPrefs.getLong("lk_demo_endtime", 0));

                // Downloaded tiles are deleted only when no in-app purchase is active at the
                // moment OK is pressed, not when the dialog was built.
                if (GECServer.get().listOfActiveInAppsIsEmpty()) {
                    GECTileManager.get(mMapView).deleteAllDownloadedTiles();
                    Intent intentBroadCast = new Intent("Gec_Event_ResetTiles");
                    // Add data
                    intentBroadCast.putExtra("message", "This is my message!");
                    // This is a local broadcast, so only receivers registered with
                    // LocalBroadcastManager in this process get the tile reset event.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBroadCast);
                }
            }
        });
        // Back cannot dismiss the dialog, so the tile reset below happens only when the user
        // presses OK.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    private void runDemo() {

            Intent intent = new Intent(getActivity(), Sail250TestWebActivity.class);
            // The extra tells the started activity which screen launched it.
            intent.putExtra("MapFragment","com.ixvimex.MapFragment.caller");
            startActivity(intent);

    }

    private void startWeatherLoadingProgress() {
        mWeatherOnProgress_pb.setVisibility(View.VISIBLE);
    }

    private void stopWeatherLoadingProgress() {
        // GONE also frees the layout space the spinner took.
        mWeatherOnProgress_pb.setVisibility(View.GONE);
    }

    private void initWeatherWidget(View rootView) {


        mWeatherTypes_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertype);
        mWeather_ll = (LinearLayout) rootView.findViewById(R.id.ll_weather);
        mWeatherButton_fl = (FrameLayout) rootView.findViewById(R.id.ll_weather_button);
        mWeatherOnProgress_pb = (ProgressBar) rootView.findViewById(R.id.pb_weatheronprogress);

        // mProgressBar must already be assigned, and mColorButtonsResID must be a colour resource,
        // before this method is called. Otherwise this line fails.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.MULTIPLY);

        mWeatherTypeCurrents_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypecurrents);
        mWeatherTypeWinds_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewinds);
        mWeatherTypeWaves_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewaves);
        mWeatherTypeWindGust_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewindgust);
        mWeatherTypeSSTemperature_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypesstemp);
        mWeatherTypeSalinity_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypesalinity);
        mWeather_ib = (ImageButton) rootView.findViewById(R.id.ib_weather);
        mWeatherTypeCurrents_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypecurrents);
        mWeatherTypeWinds_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewinds);
        mWeatherTypeWaves_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewaves);
        mWeatherTypeWindGust_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewindgust);
        mWeatherTypeSSTemperature_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypesstemp);
        mWeatherTypeSalinity_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypesalinity);

        mWeatherPlay_ib = (ImageButton) rootView.findViewById(R.id.ib_playweather);
        // In the Terramap build the play button is hidden, but its click listener below is still
        // attached.
        if(APPTYPE.equalsIgnoreCase("Terramap")) {mWeatherPlay_ib.setVisibility(View.GONE); }



        mWeatherClose_ib = (ImageButton) rootView.findViewById(R.id.ib_weatherClose);
        mWeatherPlay_ll = (LinearLayout) rootView.findViewById(R.id.ll_playweather);

        mWeatherOpacity_fl = (FrameLayout) rootView.findViewById(R.id.fm_weather_opacity);
        mWeatherLegend_fl = (FrameLayout) rootView.findViewById(R.id.fl_weather_bar);
        mWeatherUnit_tv = (TextView) rootView.findViewById(R.id.tv_weather_unit);
        mWeatherLabel1_tv = (TextView) rootView.findViewById(R.id.tv_weather_label1);
        mWeatherLabel2_tv = (TextView) rootView.findViewById(R.id.tv_weather_label2);
        mWeatherLabel3_tv = (TextView) rootView.findViewById(R.id.tv_weather_label3);
        mWeatherLabel4_tv = (TextView) rootView.findViewById(R.id.tv_weather_label4);
        mWeatherLabel5_tv = (TextView) rootView.findViewById(R.id.tv_weather_label5);
        mWeatherLabel6_tv = (TextView) rootView.findViewById(R.id.tv_weather_label6);
        mWeatherLabel7_tv = (TextView) rootView.findViewById(R.id.tv_weather_label7);

        // INVISIBLE keeps the menu's layout space, unlike GONE.
        mWeatherTypes_ll.setVisibility(View.INVISIBLE);


        // The icon and its surrounding frame both toggle the same menu, so either one is a touch
        // target.
        mWeather_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMenuWeatherTypeVisibility();

            }
        });

        mWeatherButton_fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMenuWeatherTypeVisibility();

            }
        });


        mWeatherTypeCurrents_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherCurrents) {
                    WeatherManager.get().setDisplayActive(false);
                    // Clicks arrive on the UI thread, so this runnable runs at once rather than
                    // later.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshWeatherWidgets();
                        }
                    });
                    hideWeatherTypeMenu();
                } else {
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherCurrents);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });


        mWeatherTypeWinds_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWinds) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherWinds);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeWaves_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWaves) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    // This is overridden immediately, because setWeatherTypeFromMenu begins by
                    // setting the display inactive. The display becomes active again only in its
                    // delayed callback.
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherWaves);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeWindGust_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherGust) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherGust);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeSSTemperature_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherSSTemperature) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherSSTemperature);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeSalinity_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherSeaSalinity) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherSeaSalinity);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherClose_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWeatherOpacity_fl.setVisibility(View.GONE);
            }
        });

        mWeatherPlay_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isSimulationActive()) {
                    stopTCSimulation();
                } else {
                    // Clearing this flag marks the simulation as started from the weather button.
                    // stopTCSimulation checks it to decide whether to restore the play button
                    // icon.
                    mIsTideSimulation = false;
                    startTCSimulation();
                }
                // Redraws in both cases, so the overlay matches the new simulation state.
                mMapView.refreshWeatherDisplay();
            }
        });
    }

    /**
     * Restores the normal map overlays and moves tides and weather back to the current time. It
     * also clears the simulation state kept in preferences, so it is not resumed later.
     */
    private void stopTCSimulation() {
        m_ll_tideSimulation.setVisibility(View.GONE);
        // GPS info is shown only while the receiver is registered and no route is being edited. A
        // null RouteManager counts as not editing.
        if ( mGPSReceiver.isRegistered() && (RouteManager.get() == null || !RouteManager.get().isEditing())) { mLayoutGPSInfo.setVisibility(View.VISIBLE); }
        // Live sharing info is refreshed as it is shown, so it does not display data from before
        // the simulation.
        if (FriendsManager.get().getIsActive()) { mLSinfo_ll.setVisibility(View.VISIBLE); refreshLiveSharingData(); }
        if (!mIsTideSimulation) {
            mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start, null));
            mWeatherPlay_ib.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
        }
        // Time is passed in epoch seconds, the same unit as the trial end time.
        mTCManager.refreshTCMarkers(Calendar.getInstance().getTimeInMillis()/1000);

        WeatherManager.get().refreshWeather(Calendar.getInstance().getTimeInMillis()/1000);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("tc_simulation_on", false);
        // The times are reset to 0 together with the flag, so no stale simulation time is left
        // behind.
        editor.putLong("tc_simulation_time", 0);
        editor.putLong("tc_simulation_starttime", 0);
        editor.apply();
    }

    /**
     * The overlay is off while the type changes. It is turned on only after a type is set, and
     * only for Master or Expert purchasers with a network connection. In every branch the menu is
     * hidden straight away, before the delayed callback runs.
     */
    private void setWeatherTypeFromMenu(WeatherManager.WeatherType wtype){

        WeatherManager.get().setDisplayActive(false);
        if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
            // Without a network connection only a warning is shown, and the display stays
            // inactive.
            if (!NetworkStatusReceiver.isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.warning_weather_no_internet)
                        .setTitle(R.string.network_alert_title);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Handler timeUpdate = new Handler(Looper.getMainLooper());
                // The type change is posted to the main looper 30 ms later, not run inline.
                timeUpdate.postDelayed(() -> {
                    Log.d("MapFragmentClass", "Continuo dopo mezzo secondo");
                    // Each case passes its type through with the refresh flag set. A type not
                    // listed here leaves the current type unchanged, but the display is still
                    // activated below.
                    switch (wtype) {
                        case WeatherCurrents:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherCurrents, true);
                            break;
                        case WeatherWinds:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherWinds, true);
                            break;
                        case WeatherWaves:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherWaves, true);
                            break;
                        case WeatherGust:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherGust, true);
                            break;
                        case WeatherSSTemperature:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherSSTemperature, true);
                            break;
                        case WeatherSeaSalinity:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherSeaSalinity, true);
                            break;
                    }
                    WeatherManager.get().setDisplayActive(true);
                    refreshWeatherWidgets();
                }, 30);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_weather_no_master)
                    .setTitle(R.string.enable_master);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the purchase prompt keeps the overlay off.
                    WeatherManager.get().setDisplayActive(false);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        hideWeatherTypeMenu();
    }
}
