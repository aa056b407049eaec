package com.ixvimex;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.CGDatabaseHelper;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductActivity;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.CircleProgressView;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECBundleHelper;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.UIUtility;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.wg.WGServerManager;
import com.ixvimex.widget.VerticalTextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

/**
 * Map screen. Forwards lifecycle calls to myMapView, keeps its own state in SharedPreferences
 * across pause and resume, and receives touch events from MapActivity only while resumed.
 */
public class MapFragment extends Fragment implements MobileAppConstants,
        myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback,
        ComponentCallbacks2,
        TouchEventListener

{
    /**
     * Static, so the last fix outlives a recreated fragment. While it is null, a new photo marker
     * goes to the saved map centre instead.
     */
    private static Location mLastLocation = null;

    private SharedPreferences mPrefs;
    private myMapView mMapView;
    int mRotationMode;
    private GECCompassOrientationProvider mOrientationProvider;
    private boolean mSettingOpen, mDataUserOpen, mBound, mPostpone;
    private int mGPSStatus;
    private VerticalTextView mScaleText;
    private DistanceTool mDistanceTool = null;
    private LocationUpdatesService mGPSService = null;
    private boolean destroyed = false;
    private final ServiceConnection mServiceConnection;

    private FriendsManager mFriendsManager = null;
    private GPSServiceReceiver mGPSReceiver = null;
    private CircleProgressView mCircleProgressView = null;
    private RouteManager mRouteManager = null;
    private MarkerManager mMarkerManager = null;


    private int mAppDefaultLatE6;
    private int mAppDefaultLonE6;
    private String mCurrentPhotoPath;
    private String mCurrentPhotoName;


    private InAppManager mInAppManager = null;

    private LinearLayout m_ll_tideSimulation;

    private final Handler mTimerHandler;
    private final Runnable timerRunnable;

    private void switchSail250Action(String address) {
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process get it.
        Intent intent = new Intent("Gec_Event_Sail250Changed");
        intent.putExtra("ADDRESS", address);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void refreshSail250Widgets() {
        // The row is shown only outside TerraMap, when the server allows it and the Sail250Enabled
        // preference is on.
        if (!APPTYPE.equalsIgnoreCase("TerraMap") && GECServer.get().isSail250Enableble() && mPrefs.getBoolean("Sail250Enabled", false)) {
            mSail250_ll.setVisibility(View.VISIBLE);
        } else
            mSail250_ll.setVisibility(View.GONE);

        if (mPrefs.getBoolean("Sail250Display", false)) {
            // The backgrounds are looked up by name. getIdentifier returns 0 if the name is
            // missing, and setBackgroundResource(0) then removes the background.
            mSail250_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
            mSail250_ib.setImageResource(R.drawable.sail4th250_cc);
        } else {
            mSail250_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));
            mSail250_ib.setImageResource(R.drawable.sail4th250);
        }
    }


    Handler mUpdateSail250Handler;
    private Runnable mUpdateSail250Runnable;

    ImageButton mSail250_ib;
    LinearLayout mSail250_ll;

    private BroadcastReceiver mMessageReceiver;

    private void attachCircleProgressView() {
        // Uses the map's parent, or map_container if the map is not attached. If neither exists it
        // returns without attaching. Both are cast to FrameLayout.
        FrameLayout parentView = (FrameLayout) mMapView.getParent();
        if (parentView == null) {
            parentView = (FrameLayout) getView().findViewById(R.id.map_container);
            if (parentView == null) {
                return;
            }
        }
        // A view can have only one parent. It is detached from any other parent first, because
        // addView on a view that still has a parent throws IllegalStateException.
        if (mCircleProgressView.getParent() != parentView) {

            if (mCircleProgressView.getParent() != null) {
                ((ViewGroup) mCircleProgressView.getParent()).removeView(mCircleProgressView);
            }
            parentView.addView(mCircleProgressView);
        }
    }


    private void checkACupdate() {
        Log.i("MapFragmentClass", String.format("now: : %d, latupdate : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("ac_time", 0)));

        if (!mPrefs.getString("Never", "Never").equals("Never")) {
            // Times are whole seconds since the epoch, and 86400 is one day. With ac_time
            // 1,000,000,000 and now 1,000,100,000, the gap of 100,000 is over 86,400, so an update
            // may start.
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("ac_time", 0) > 86400) {
                // "WiFi" needs Wi-Fi and "Always" accepts any network. Any other value does
                // nothing. The run starts only when completed() is true, and otherwise this call
                // is skipped.
                if (mPrefs.getString("Never", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (AC2ServerManager.get().completed()) {
                        AC2ServerManager.get().AsyncStartActiveCaptain();
                    }
                } else if (mPrefs.getString("Never", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (AC2ServerManager.get().completed()) {
                        AC2ServerManager.get().AsyncStartActiveCaptain();
                    }
                }
            }
        }
    }

    private void checkWGupdate() {
        Log.i("MapFragmentClass", String.format("now: : %d, latupdateWG : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("wg_time", 0)));

        if (!mPrefs.getString("wg_update", "Never").equals("Never")) {
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("wg_time", 0) > 86400) {
                // Same rules as the ActiveCaptain check, but keyed on wg_update and wg_time.
                if (mPrefs.getString("wg_update", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (WGServerManager.get().completed()) {
                        WGServerManager.get().updateWaterwayGuide();
                    }
                } else if (mPrefs.getString("wg_update", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (WGServerManager.get().completed()) {
                        WGServerManager.get().updateWaterwayGuide();
                    }
                }
            }
        }
    }

    private void checkUSCGupdate() {
        // Called with a context before the no-argument get() below is used. The calls further down
        // check get(context) for null before they use the no-argument form.
        CGDatabaseHelper.get(this.getContext());

        Log.i("MapFragmentClass", String.format("now: : %d, latupdate : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("USCGdbDate", 0)));

        // Needs both an update mode other than "Never" and USCGEnabled set to true.
        if (!mPrefs.getString("USCGUpdate", "Never").equals("Never") && mPrefs.getBoolean("USCGEnabled", false)) {
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("ac_time", 0) > 86400) {
                if (mPrefs.getString("USCGUpdate", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (CGDatabaseHelper.get(this.getContext()) != null) {
                        CGDatabaseHelper.get().updateUSCGLNM(false); //not forced
                    }
                } else if (mPrefs.getString("USCGUpdate", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (CGDatabaseHelper.get(this.getContext()) != null) {
                        CGDatabaseHelper.get().updateUSCGLNM(false); //not forced
                    }
                }
            }
        }
    }

    /**
     * Needs both the folder manager and a logged-in server session. Otherwise it returns without
     * checking files.
     */
    private void checkPFupdate() {
        if (GECAccountFolderManager.get() == null)
            return;
        if (GECServer.get() == null || !GECServer.get().isUserLoggedIn())
            return;

        GECAccountFolderManager.get(getActivity()).checkAndUpdateAllFiles(false);
    }

    private void checkUSUpgrade() {
        // 0: mai chiesto di aggiornare
        // 1: prima volta gia' fatto (da richiedere di nuovo dopo un giorno)
        // 2: mai piu' richiesto
        final SharedPreferences prefs = mPrefs;
        // Any status other than 0 or 1, including 2, stops the prompt for good.
        int status = prefs.getInt("gec_usupgrade_warning", 0);
        if (status != 0 && status != 1) {
            return;
        }

        if (status == 1) {
            long lastdone = prefs.getLong("gec_usupgrade_warning_lasttime", 0);
            // After "maybe later" the prompt stays hidden while 86,400 seconds or fewer have
            // passed. If lasttime is 1,000,000,000, it is still hidden at 1,000,086,400 and shows
            // again one second later.
            if ((Calendar.getInstance().getTime().getTime()) / 1000 - lastdone <= (24 * 60 * 60)) {
                return;
            }
        }

        // Shown only when the in-app manager is ready, the full US set is not active, and a
        // smaller US product is owned. A null result from thereIsASmallUSPurchased means no
        // dialog.
        if ((InAppManager.get() != null) && InAppManager.get().isInAppManagerReady() && GECServer.get() != null && !GECServer.get().listOfActiveInAppsContains("WorldViewer,US_Canada")) {
            final InAppManager.productInfo us = InAppManager.get().thereIsASmallUSPurchased();
            if (us != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String msg = String.format(getString(R.string.suggestupgradetous1), us.getCommercialName());
                builder.setMessage(msg)
                        .setTitle(R.string.upgradetoustitle)
                        .setIcon(R.drawable.icon);
                // The upgrade and dismiss paths write no status, so the prompt can appear again on
                // the next call.
                builder.setPositiveButton(R.string.upgrade_to, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryUpgradeToUS(us);
                    }
                });
                builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 1 and the time in seconds are written together. That arms the
                        // one-day wait checked above.
                        mPrefs.edit().putInt("gec_usupgrade_warning", 1).apply();
                        mPrefs.edit().putLong("gec_usupgrade_warning_lasttime", (Calendar.getInstance().getTime().getTime()) / 1000).apply();
                    }
                });

                builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 2 makes every later call return at the first check.
                        mPrefs.edit().putInt("gec_usupgrade_warning", 2).apply();
                    }
                });
                builder.create().show();
            }
        }
    }

    private void checkItalyUpgrade() {
        // 0: mai chiesto di aggiornare
        // 1: prima volta gia' fatto (da richiedere di nuovo dopo un giorno)
        // 2: mai piu' richiesto
        final SharedPreferences prefs = mPrefs;
        // Same three-state prompt as the US one, with its own preference keys, so the two never
        // affect each other.
        int status = prefs.getInt("gec_italyupgrade_warning", 0);
        if (status != 0 && status != 1) {
            return;
        }

        if (status == 1) {
            long lastdone = prefs.getLong("gec_italyupgrade_warning_lasttime", 0);
            if ((Calendar.getInstance().getTime().getTime()) / 1000 - lastdone <= (24 * 60 * 60)) {
                return;
            }
        }

        if ((InAppManager.get() != null) && InAppManager.get().isInAppManagerReady() && GECServer.get() != null && !GECServer.get().listOfActiveInAppsContains("Italy,Pescaitalyall")) {
            final InAppManager.productInfo us = InAppManager.get().thereIsASmallItalyPurchased();
            if (us != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String msg = String.format(getString(R.string.suggestupgradetoit1), us.getCommercialName());
                builder.setMessage(msg)
                        .setTitle(R.string.upgradetoittitle)
                        .setIcon(R.drawable.icon);
                builder.setPositiveButton(R.string.upgrade_to, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryUpgradeToItaly(us);
                    }
                });
                builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putInt("gec_italyupgrade_warning", 1).apply();
                        mPrefs.edit().putLong("gec_italyupgrade_warning_lasttime", (Calendar.getInstance().getTime().getTime()) / 1000).apply();
                    }
                });

                builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putInt("gec_italyupgrade_warning", 2).apply();
                    }
                });
                builder.create().show();
            }
        }
    }

    private void tryUpgradeToUS(InAppManager.productInfo upgradeProduct) {
        // A comma-separated product list passed both to tryPurchase and to the selection screen,
        // ending with the owned product's name.
        String purchaseList = "Worldviewer,us_canada," + upgradeProduct.getAbsoluteNameNo12();
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            // When online but the manager is not ready, nothing happens and no message is shown.
            if (mInAppManager.isInAppManagerReady()) {
                mInAppManager.tryPurchase(purchaseList);
                Intent intent = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
                intent.putExtra("com.ixvimex.iabbilling.products_list_string", purchaseList);
                intent.putExtra("com.ixvimex.iabbilling.subscriptiononly_flag", true);
                mMapView.getContext().startActivity(intent);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    private void tryUpgradeToItaly(InAppManager.productInfo upgradeProduct) {
        String purchaseList = "Italy,PI.Pescaitalyall," + upgradeProduct.getAbsoluteNameNo12();
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            if (mInAppManager.isInAppManagerReady()) {
                mInAppManager.tryPurchase(purchaseList);
                Intent intent = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
                intent.putExtra("com.ixvimex.iabbilling.products_list_string", purchaseList);
                intent.putExtra("com.ixvimex.iabbilling.subscriptiononly_flag", true);
                mMapView.getContext().startActivity(intent);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Utility.createImageFile();
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                mCurrentPhotoName = photoFile.getName();
            } catch (IOException ex) {
                android.util.Log.i("MapFragmentClass", "Problems occurred during creatImageFile");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared in the manifest.
                // Otherwise getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // lock orientantion to all device
                UIUtility.lockOrientation(getActivity());
                // Request code 1 is the value onActivityResult checks.
                startActivityForResult(takePictureIntent, 1);

            }
        }
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the captured file so it appears in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }


    /**
     * Copies userdata.sqlite into dirMarkersImages, overwriting any file already there. If the
     * source does not exist it does nothing.
     */
    private void copyDatabase() {
        String dbname;
        dbname = "userdata.sqlite";

        File oldPath = getActivity().getDatabasePath(dbname);
        File oldpath_1 = new File(ApplicationContextProvider.getContext().getFilesDir(), "harmonics-dwf-20141224-free.tcd");
        Log.i("DATABASE TEST", "The path is : " + oldPath.getAbsolutePath());
        {
            String firstFile = oldPath.getAbsolutePath();
            String secondFile = oldpath_1.getAbsolutePath();
            String newPath = dirMarkersImages;
            // Root  directory
            newPath += "/" + dbname;

            File src = new File(firstFile);
            File dst = new File(newPath);

            if (src.exists()) {
                try {
                    FileChannel inChannel = new FileInputStream(src).getChannel();
                    FileChannel outChannel = new FileOutputStream(dst).getChannel();
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("MapFragmentClass", "Error While copying database file form mediaplayer to local");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the photo is copied into the marker images folder and scanned. A marker is
        // placed, then the path and name are cleared so the same photo is not handled twice.
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                Utility.copyImageFile(mCurrentPhotoPath,
                        dirMarkersImages + "/" + mCurrentPhotoName);
                galleryAddPic();
                myGeoPoint markerPosition = null;
                // Without a fix the marker uses the saved centre, stored as integer degrees ×
                // 1,000,000. 45.5° is stored as 45,500,000.
                if (mLastLocation == null)
                    markerPosition = new myGeoPoint(mPrefs.getInt("centerLat", mAppDefaultLatE6),
                            mPrefs.getInt("centerLon", mAppDefaultLonE6));
                else {
                    markerPosition = new myGeoPoint(mLastLocation);
                }
                if (mMarkerManager != null)
                    mMarkerManager.addNewPhotoMarker(markerPosition, mCurrentPhotoName);
                mCurrentPhotoPath = null;
                mCurrentPhotoName = null;
                super.onActivityResult(requestCode, resultCode, data);
            }
            // unlockOrientantion
            UIUtility.unlockOrientation(getActivity());
        }
    }


    @Override
    public void onPause() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        ((MapActivity) getActivity()).setTouchEventListener(null);
        if (mMapView != null)
            editor.putBoolean("showLocation", mMapView.isShowingUserLocation());
        editor.putInt("gpsStatus", mGPSStatus);
        editor.putInt("RotationMode", mRotationMode);
        editor.putString("currentPhotoPath", mCurrentPhotoPath);
        editor.putString("currentPhotoName", mCurrentPhotoName);
        editor.apply();
        // stop compass sensor
        enableCompass(false);
        // When the activity is finishing, a postponed tutorial is re-armed: the postpone flag is
        // cleared and Tutorial_running is set.
        mPostpone = mPrefs.getBoolean("Postopone_tutorial_later", false);
        if (getActivity().isFinishing()) {
            if (mPostpone) {
                mPrefs.edit().putBoolean("Postopone_tutorial_later", false).apply();
                mPrefs.edit().putBoolean("Tutorial_running", true).apply();
            }
        }

        // stop measurement if is running
        if ((mDistanceTool != null) && (mDistanceTool.isEnabled())) {
            mDistanceTool.switchStatus();
            mScaleText.setTextColor(getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName()), null));
        }
        if (mRouteManager != null) {
            mRouteManager.saveRouteManagerStatus();
        }
        if (NavManager.get() != null) {
            NavManager.get().saveNavManagerStatus();
        }

        if (AnchorAlarmManager.get() != null) {
            refreshAnchorWindow();
        }

        if (TutorialManager.get() != null) {
            TutorialManager.get().saveStatusTutorial();
        }

        //Tide stop refresh
        if (m_ll_tideSimulation.getVisibility() == View.VISIBLE) {
            stopTCSimulation();
        }


        // super.onPause runs before the map view is paused.
        super.onPause();
        mMapView.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("MapFragmentClass", "ActivityCycle: On Start");
        // Tutorial_running defaults to true, so with no stored value the permission is not
        // requested. Location setup still runs on the else branch.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !mPrefs.getBoolean("Tutorial_running", true)) {
            requestGPSPermission();
        } else {
            initLocationManager();
        }
        mMapView.onStart();
        if (mFriendsManager != null) {
            mFriendsManager.handleForeground();
        }
        if (!APPTYPE.equalsIgnoreCase("TerraMap") && mMapView.isReady()) {
            mMapView.reloadBuoysWeatherOverlayDisplay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MapFragmentClass", "ActivityCycle: On Resume");
        mMapView.onResume();

        ((MapActivity) getActivity()).setTouchEventListener(this::onDispatchTouchEvent);

        // On T71 devices a missing permission forces the GPS status to 0. Otherwise location is
        // set up again if GPS was on. refreshGPSStatus runs below for every device anyway.
        if (Build.MODEL.equalsIgnoreCase("T71")) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mGPSStatus = 0;
            } else {
                if (mGPSStatus != 0)
                    initLocationManager();
                refreshGPSStatus();
            }
            Log.d("MapFragmentClass", "T71 : On Resume");
        }

        // Reset on every resume, so returning from another screen always leaves both flags false.
        mSettingOpen = false;
        mDataUserOpen = false;
        refreshGPSStatus();
        if (!GECBundleHelper.getInstance().IsBundle())
            setButtonGrid();
        ConnectionServer.get(getActivity()).restoreConnections();
    }


    @Override
    public void onStop() {
        Log.d("MapFragmentClass", "Test BG Entered OnStop");
        if (mGPSService != null) {
            mGPSService.stopGPSService("MapFragment", mGPSReceiver);
        }

        // mBound is cleared after unbinding so a second onStop does not unbind again.
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        if (mBound) {
            getActivity().unbindService(mServiceConnection);
            mBound = false;
        }

        super.onStop();
        mMapView.onStop();
        if (mFriendsManager != null) {
            mFriendsManager.handleBackground();
        }
    }

    @Override
    public void onDestroy() {
        // Set before the teardown below. Pending timer and Sail250 callbacks are removed before
        // mMapView is nulled, so they cannot run against a null map. Nothing may touch mMapView
        // after this method.
        destroyed = true;
        mTimerHandler.removeCallbacks(timerRunnable);
        mUpdateSail250Handler.removeCallbacks(mUpdateSail250Runnable);
        Log.i("MapFragmentClass", "Test BG OnDestroy : ");

        // The in-app cleanup runs only if either flag is the string "True".
        if (ISINAPP.equals("True") || INAPP_PRO.equals("True")) {
            InAppManager.get().setPurchasableProductsListener(null);
            mInAppManager.dismissIab();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        mMapView.onDestroy();
        mMapView = null;
        GECTileManager.reset();
        mOrientationProvider.stopOrientationProvider(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        Log.d("MapFragmentClass", "LowMemoryTest Reached low memory");
        super.onLowMemory();
    }
}
