package com.ixvimex;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.CGDatabaseHelper;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendMessage;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Map screen fragment. It takes compass readings as an orientation consumer, receives permission
 * results and touch events, and reacts to the app's local broadcast events through one shared
 * receiver.
 */
public class MapFragment extends Fragment implements  MobileAppConstants,
        myIOrientationConsumer,  ActivityCompat.OnRequestPermissionsResultCallback,
         ComponentCallbacks2,
        TouchEventListener {

    /**
     * Static, so every instance of this fragment shares it and it outlives a single fragment's
     * view and instance.
     */
    private static  Location mLastLocation; // last received GPS location
    /**
     * Static like the location. It is rebuilt from the "centerLat"/"centerLon" preferences each
     * time onCreate runs.
     */
    private static  myGeoPoint mMapCenterPoint;  // last map center

    /// received location state
    private long mLastLocationMillis;

    // GUI stuff

    private myMapView mMapView;

    private AISManager mAISManager;
    /**
     * Read as integers from string resources in onCreate. If parsing fails, lat and lon fall back
     * to 0 and zoom falls back to 3.
     */
    private int mAppDefaultLatE6;
    private int mAppDefaultLonE6;
    private int mAppDefaultZoom;
    private GECCompassOrientationProvider mOrientationProvider;

    private SharedPreferences mPrefs;
    /**
     * Read from the "gpsStatus" preference, which defaults to 0 when the key has never been
     * written.
     */
    private int mGPSStatus;
    /**
     * Defaults to 1 when the "RotationMode" preference is absent.
     */
    int mRotationMode;

    private GPSServiceReceiver mGPSReceiver;
    /**
     * Defaults to true, so a fresh install counts as a first run until "Tutorial_running" is
     * stored as false.
     */
    private boolean mFirstRun;
    /**
     * The preference key is spelled "Postopone_tutorial_later". Any code that reads or writes it
     * must use the same spelling.
     */
    private boolean mPostpone;

    private int mColorButtonsResID;

    /**
     * Stuff for Local Broadcast Notification Management
     */
    private BroadcastReceiver mMessageReceiver;


    /**
     * Takes no arguments. All state comes from resources, preferences and broadcasts in onCreate.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three values are parsed inside one try block. If lat and lon parse but zoom is "x",
        // all three are reset to 0, 0 and 3. Only NumberFormatException is caught here.
        try {
            mAppDefaultLatE6 = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_center_lat", "string", getActivity().getPackageName())));
            mAppDefaultLonE6 = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_center_lon", "string", getActivity().getPackageName())));
            mAppDefaultZoom = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_zoom", "string", getActivity().getPackageName())));
        } catch(NumberFormatException e){
            mAppDefaultLatE6 = 0;
            mAppDefaultLonE6 = 0;
            mAppDefaultZoom = 3;
        }
        // The same receiver is registered once per action.
        // LocalBroadcastManager.unregisterReceiver with this receiver removes every one of these
        // registrations at once. Delivery goes only to receivers in this process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ResetTiles"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraItalyChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraSlhbChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraSl3dChartsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LoginStatusChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TDBChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TileToDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UsaceChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SafetyChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Action_UsaceDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_USCGDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_USCGChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Download"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SelectTile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UnitChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UnitDepthChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetBackgroundMap"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetMapStyle"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetUsaceFading"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetUsaceDate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SendEmailSupport"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ImportFile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RouteEditingMode"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ImportItinerary"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeLinesWidth"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMarkerWidth"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapIconsSize"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapTextSize"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_GeoSearch"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_POISSearch"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Screen_Timeout"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_HideButtons_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ELEVATIONChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SHADOWChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LandChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeDrawMarkerNames")); // icons names
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MainViewResized"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_VocalAlarmDepth_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("OnBoarding_Closed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250OnBoardingClosed"));

        // The pro-limit event is registered only when one of these build flags is the string
        // "True". The comparison is case-sensitive.
        if (INAPP_PRO.equals("True") || (IS_LITE_APP.equals("True")))
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ProlimitsExceeded"));

        // Based on the Flavor
        if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
            // These events are skipped when APPTYPE equals "TerraMap", ignoring case. In that
            // flavour, the AIS, external-connection and weather start/end actions are never
            // delivered to this fragment.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ACChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ACSelectChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_WGChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_WGSelectChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCIconSizeChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISIconSizeChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISIconHighlightChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCStartSimulation"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCEndLoading"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStatusChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAInfoChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStartAlarm"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStopAlarm"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AARemoteShouldStart"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalDataChanged"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalDataHeadingTimeout"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsSettingsChanged"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISSettingsChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsRestartGPS"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapUsePattern"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_startedweatherdata"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_endedweatherdata"));


            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("cgobject_higlighted"));

        }

        Log.i("DEBUG IMPORT", "Entered mapFragment onCreate");
        // The events from here on are registered for every flavour.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PurchaseEnd"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RestorePurchases"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_HVSettingsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_InAppCanceled"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MapAppearanceChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MapAppearanceDepthColourChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RastersOptionalDrawing"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PerspectiveViewChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSInfoChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSStatusChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSOverlayChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSSizeChanged")); // light sectors

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_highlight_osmroute_change"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weather_display_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weather_settings_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weatherbuoys_display_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_LocationIcon_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Track_Trim_started"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_sw"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Red_depth_alarm"));

        /// main menu status changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Mainmenuclosed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Mainmenuopened"));

        /// TUTORIAL
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_settings_page_open"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_settings_gridchart_open"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_start_from_help"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_selected_tile_tutorial"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("OnBoarding_Start"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_pf_userdatachanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ActiveInAppsChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditViewClosed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditViewOpen"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_boatHEIGHT_changed"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("routemanager_enable_toogle"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("routemanager_enable_toogle2"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("open_route_planner_serttings"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PrepareForTileDownloading"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_long_press"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("open_route_edit_view"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("smartrouting_low_memory_warning"));


        /**
         *  Processing Intent sent to launch application
         */
        this.checkImportRequired(getActivity().getIntent());

        /**
         * Init resources we keep til we close app
         */
        this.mGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location newLocation) {
                MapFragment.this.mLastLocationMillis = SystemClock.elapsedRealtime(); // for checking delays on received location
                // This field is static, so the newest fix is visible to every instance.
                // mLastLocationMillis stays per-instance.
                MapFragment.mLastLocation = newLocation;
                MapFragment.this.showGPSStatusInfo();
                // pass the new GPS position to the AISManager
                if( !MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
                    // The position reaches the AIS manager only when the manager exists and
                    // reports itself active. Otherwise the fix is just stored.
                    if (MapFragment.this.mAISManager != null) {
                        if (MapFragment.this.mAISManager.isAISActive()) {
                            MapFragment.this.mAISManager.setNewGPSPosition(MapFragment.mLastLocation);
                        }
                    }
                }
            }
        };

        // Mode 0 is Context.MODE_PRIVATE. The same file name must be used wherever these
        // preference keys are read or written.
        this.mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);
        // restore the last map center from the preferences
        MapFragment.mMapCenterPoint = new myGeoPoint(this.mPrefs.getInt("centerLat", 0),
                this.mPrefs.getInt("centerLon", 0));

        // disable USCG in the database when the usace in-app is not active
        if(!GECServer.get().listOfActiveInAppsContains("usace")){
            // get() may return null, in which case the USCG flag is left unchanged. This step runs
            // only when the "usace" in-app is absent from the active list.
            if (CGDatabaseHelper.get() != null)
                CGDatabaseHelper.get().setUSCGEnabled(false);
        }
        // getIdentifier returns 0 when no "text_color" color exists in this package. Callers then
        // receive resource ID 0.
        this.mColorButtonsResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
        // Orientation updates are delivered to this fragment as soon as the provider starts,
        // before the map view exists.
        mOrientationProvider = new GECCompassOrientationProvider(getContext());
        mOrientationProvider.startOrientationProvider(this,false);
        // The map view is created in code, and the saved state is forwarded to its own onCreate.
        mMapView = new myMapView(getActivity());
        mMapView.onCreate(savedInstanceState);
        // Read preferences
        this.mGPSStatus = this.mPrefs.getInt("gpsStatus", 0);
        // Defaults to 1 when no rotation mode has been saved.
        this.mRotationMode = this.mPrefs.getInt("RotationMode", 1);


        // Stored under "Tutorial_running", which defaults to true. See mFirstRun.
        this.mFirstRun = this.mPrefs.getBoolean("Tutorial_running",true);
        this.mPostpone = this.mPrefs.getBoolean("Postopone_tutorial_later", false);


        FriendMessage.pushNotificationReset();

        // default credentials for authenticated connections
        Authenticator.setDefault(new Authenticator() {
            // Authenticator.setDefault is process-wide. This replaces any earlier default, and
            // every java.net connection in the app that asks for credentials receives these
            // values. The host, scheme and realm of the request are not checked.
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
            }
        });

        // Location setup happens here only for the device model "T71", compared ignoring case.
        // With the fine-location permission already granted it starts at once. Otherwise a request
        // is made, and its result arrives through OnRequestPermissionsResultCallback.
        if (Build.MODEL.equalsIgnoreCase("T71")) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocationManager();
            } else {
                requestGPSPermission();
            }
            Log.d("MapFragmentClass", "T71 : On Create");
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fullview, container, false);
    }
}
