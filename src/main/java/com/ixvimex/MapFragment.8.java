package com.ixvimex;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tutorial.TutorialManager;
import java.io.File;
import java.util.ArrayList;

/**
 * Map screen fragment: GPS status panel, button visibility by screen size and orientation, and
 * support mail.
 */
public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {

    /**
     * Static, so the last location is shared by all instances and outlives a recreated fragment.
     */
    private static Location mLastLocation;
    private Runnable sogVmgRunnable;
    private Handler sogVmgHandler;
    private boolean showVMG;

    private MileMarkerDatabaseHelper.MileMarkerInfo mLastMileMarker;
    /**
     * Where the nearest mile marker was last looked up; a new lookup waits until the position is
     * more than 30 m from here.
     */
    private Location mMM_LastLocation;

    private myMapView mMapView;
    private TrackManager mTrackManager;
    private GPSServiceReceiver mGPSReceiver;
    private long mLastLocationMillis;
    private boolean mIsGPSFix;

    private FrameLayout mLayoutClickMask;

    private ImageButton mSearchButton;
    private ImageButton mGlobalSettingsButton;
    private ImageButton mTrackRecordingButton;
    private ImageButton mCameraButton;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    private Button mButtonStartDownload;
    private Button mButtonCancelDownload;
    private Button mPendingChats_bt;
    private LinearLayout mLayoutZoomArea;
    private ProgressBar mProgressBar;
    private LinearLayout mCamera_ll;
    private LinearLayout mSearch_ll;
    private LinearLayout mLSinfo_ll;
    private LinearLayout mSettings_ll;

    private ImageButton mButtonGrid;
    private LinearLayout mGrid_ll;
    private boolean mGridIsShown;

    private LinearLayout mLayoutGPSInfo;
    private ImageView mImageGPSInfo;
    private TextView mGPSInfoText;
    private TextView mGPSInfoSpeed;
    private TextView mGPSInfoAltitude;
    private TextView mGPSInfoBearing;
    private TextView mSOGtitle;

    private LinearLayout m_ll_tideSimulation;
    LinearLayout m_ll_trackData;
    private ImageButton nWifiDot;
    TextView mGPSDataMMLabel_tv;
    LinearLayout mWeather_ll;
    FrameLayout mWeatherLegend_fl;
    TextView m_tv_trackDistance,m_tv_trackTotalTime,m_tv_trackAvgSpeed;

    private SharedPreferences mPrefs;

    /**
     * Builds a support mail from device, app and account details plus the map center, and lets the
     * user pick a mail client. Only three action strings change the mail; any other value sends
     * the generic one. Needs an attached activity, since getActivity() is dereferenced directly.
     */
    private void sendEmail(String action) {
        // Get account information
        String mailAccountStr = "GEC Account: " + GECServer.get().userGECAccountName();
        String versionOS = System.getProperty("os.version");
        String releaseOS = android.os.Build.VERSION.INCREMENTAL;
        String APIOS = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String deviceOS = android.os.Build.DEVICE;
        String modelDevice = android.os.Build.MODEL;
        String productK = android.os.Build.PRODUCT;
        String appVersion = " ";
        try {
            int appVOfCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            String appVerName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            appVersion = String.valueOf(appVOfCode + " - " + appVerName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version stays " ".
            e.printStackTrace();
        }

        // OS Version, OS Release version, Device type, Version
        mailAccountStr += "\nOS Version: " + versionOS + "(" + releaseOS + ")";
        mailAccountStr += "\n OS API Level: " + APIOS;
        mailAccountStr += "\n Device: " + deviceOS;
        mailAccountStr += "\n Model (and Product): " + modelDevice + " (" + productK + ")";

        String appName = getResources().getString(getResources().getIdentifier("app_name","string",getActivity().getPackageName()));
        String supportEmailAddress = getResources().getString(getResources().getIdentifier("support_mail_address","string",getActivity().getPackageName()));
        // String.format uses the default locale, so the six-decimal coordinates may use a comma as
        // the decimal separator.
        String emailText = String.format(getResources().getString(R.string.app_suppmail_content), appName, appVersion, mailAccountStr, String.format("%.6f", mMapView.getMapCenter().getLatitude()), String.format("%.6f", mMapView.getMapCenter().getLongitude()));

        if (action.equals("Gec_Message_SendMailExceededDevice")) {
            emailText += "\n" + getResources().getString(R.string.gec_account_device_exceeded);
            emailText += "\nUsername = " + GECServer.get().userGECAccountName() + "\n\n";
        }

        Intent emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailLauncher.setData(Uri.parse("mailto:" + supportEmailAddress));
        emailLauncher.putExtra(Intent.EXTRA_SUBJECT, "Mobile App Support");
        emailLauncher.putExtra(Intent.EXTRA_TEXT, emailText);
        emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
        emailLauncher.setType("text/plain");

        // Each special action builds a fresh intent, so subject, text, recipient and type are set
        // again; nothing from the generic intent carries over.
        if (action.equals("Gec_Message_SendMailConnectionLogSupport")) {
            // support mail with the connection log attached
            emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailLauncher.putExtra(Intent.EXTRA_SUBJECT, "Mobile App Support");
            emailLauncher.putExtra(Intent.EXTRA_TEXT, emailText);
            emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
            emailLauncher.setType("text/plain");

            ArrayList<Uri> attachments = new ArrayList<Uri>();
            String sharingTo = dirSHARING + "/ConnectionLog.txt";
            File f = new File(sharingTo);
            // The log is attached only if the file exists; otherwise the mail goes out without
            // EXTRA_STREAM.
            if (f.exists()) {
                // getUriForFile throws IllegalArgumentException when this authority has no
                // matching FileProvider or the file lies outside its configured paths.
                Uri u = FileProvider
                        .getUriForFile(
                                getActivity()
                                , getActivity()
                                        .getApplicationContext()
                                        .getPackageName() + ".com.ixvimex.mobileapp.provider"
                                , f);

                attachments.add(u);
                emailLauncher.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
        }

        // The cancellation mail goes to a different address and carries only its own body and the
        // account name, without device details or map position.
        if (action.equals("Gec_Message_SendMailCancelAccount")) {
            // account cancellation mail
            emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailLauncher.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cancel_gec_account_subject));

            String emailTextCancel = "\n" + getResources().getString(R.string.cancel_gec_account_body);
            emailTextCancel += "\nUsername = " + GECServer.get().userGECAccountName() + "\n\n";

            emailLauncher.putExtra(Intent.EXTRA_TEXT, emailTextCancel);
            emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(getResources().getIdentifier("gecinfo_mail_address","string",getActivity().getPackageName()))});
            emailLauncher.setType("text/plain");
        }

        // With no app to take the mail, a toast is shown instead.
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(emailLauncher, "Send email using..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only if the GPS receiver is registered. Otherwise it shows an alert whose OK
     * button just dismisses it, and returns false.
     */
    private boolean checkGPSProvider() {

        boolean gpsProviderEnabled = false;

        if (!mGPSReceiver.isRegistered()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.gps_alert_message)
                    .setTitle(R.string.gps_alert_title)
                    .setIcon(R.drawable.icon);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing.

                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            gpsProviderEnabled = true;
        }

        return gpsProviderEnabled;
    }

    /**
     * Refreshes the external-GPS dot, the GPS panel and the track row from mLastLocation,
     * mLastMileMarker and the track manager.
     */
    private void showGPSStatusInfo() {

        //Show/Hide the external info indicator according to the available external gps info
        if (ExternalDataManager.get(getContext()) != null && ExternalDataManager.get(getContext()).mGPSisAvailable)
                nWifiDot.setVisibility(View.VISIBLE);
        else
                nWifiDot.setVisibility(View.GONE);

        // The panel is hidden on small landscape screens, during tide simulation, with the grid
        // shown or while the tutorial runs. Otherwise it is shown only when RouteManager exists
        // and is not editing; while editing, its visibility is left as it was.
        if (smallScreenInLandcape() || m_ll_tideSimulation.getVisibility() == View.VISIBLE || mGridIsShown || (TutorialManager.get() != null && TutorialManager.get().isActive())) {
            mLayoutGPSInfo.setVisibility(View.GONE);
        }

        // show gps info unless a route is being edited
        else {
            if (RouteManager.get() != null && !RouteManager.get().isEditing()) {
                mLayoutGPSInfo.setVisibility(View.VISIBLE);
            }
        }

        // A fix counts as current only if the last location arrived less than 10 s ago on the
        // elapsedRealtime clock, so mLastLocationMillis must come from that same clock. An update
        // 12000 ms old shows the no-fix state.
        long lastFixDelta = SystemClock.elapsedRealtime() - mLastLocationMillis;
        boolean gpsFixyet = lastFixDelta < 10000L;

        mIsGPSFix = gpsFixyet;

        // With a current fix but no accuracy value, nothing below is touched, so the icon and
        // texts keep whatever the previous refresh set.
        if (mIsGPSFix && mLastLocation != null) {
            //looking for the nearest Mile Marker
            if (mMM_LastLocation == null || mMM_LastLocation.distanceTo(mLastLocation) > 30) {


                // Reached on the first fix, and again only after moving more than 30 m, since
                // distanceTo is in meters. mMM_LastLocation moves only when a marker is found, so
                // with none nearby the lookup runs on every refresh.
                if (MileMarkerDatabaseHelper.get() != null) {
                    mLastMileMarker = MileMarkerDatabaseHelper.get().nearestMileMarker(
                            new myGeoPoint(
                                    mLastLocation.getLatitude(),
                                    mLastLocation.getLongitude()));

                    if (mLastMileMarker != null)
                        mMM_LastLocation = mLastLocation;
                }

            }
            //If you have accuracy to put the icon according to the strength of the signal
            if (mLastLocation.hasAccuracy()) {
                Float gpsAccuracy = mLastLocation.getAccuracy();
                Log.d("MapFragmentClass", "GPSAccuracy : " + gpsAccuracy);

                //Set Status info to the denominated external gps
                if (mLastLocation.getProvider().contains("External"))
                        mGPSInfoText.setText(R.string.gps_external);
                else
                        mGPSInfoText.setText(R.string.gps_info);

                // Accuracy is a radius in meters, so larger is worse. Above 100 gives one bar,
                // above 55 two, above 25 three, above 10 four, and 10 or less five. Speed,
                // altitude and bearing are filled in only at 25 m or better, so 30 m shows three
                // bars and dashes.
                if (gpsAccuracy > 100) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_01);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 55) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_02);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 25) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_03);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 10) {

                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_04);

                    // The runnable is created and posted only when none exists, so repeated
                    // refreshes never queue a second copy. It reads mLastLocation and the
                    // preferences when it runs, not when it is created.
                    if (sogVmgRunnable == null) {
                        sogVmgRunnable = new Runnable() {

                            @Override
                            public void run() {

                                // The speed field alternates between VMG and SOG, reposting itself
                                // every 4000 ms, only while navigating with propulsion type "SAIL"
                                // (the default is "POWER"). Otherwise it writes SOG once, drops
                                // any pending post and clears sogVmgRunnable so a later refresh
                                // can start a new cycle.
                                if (NavManager.get() != null && NavManager.get().isNavigating() && mPrefs.getString("myboat_propulsiontype", "POWER").equals("SAIL")) {
                                    if (showVMG) {
                                        mSOGtitle.setText("VMG");
                                        Log.v("MapFragmentClass", "speed1: " + mLastLocation.getSpeed() + " vmg speed: " + NavManager.get().getVMG());
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedVMGString((float) NavManager.get().getVMG()), getContext()));

                                    } else {
                                        mSOGtitle.setText("SOG");
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));
                                    }
                                    showVMG = !showVMG;

                                    sogVmgHandler.postDelayed(this, 4000);
                                } else {
                                    mSOGtitle.setText("SOG");
                                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));


                                    sogVmgHandler.removeCallbacks(this);
                                    sogVmgRunnable = null;

                                }

                            }
                        };

                        sogVmgHandler.post(sogVmgRunnable);
                    }

                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits(Utility.altString(mLastLocation.getAltitude()), getContext()));
                    if(mPrefs.getInt("gec_compass_type", 0) == 1) {
                        // Magnetic heading is the GPS bearing minus the declination correction,
                        // e.g. 90 − 10 = 80. It is used only when gec_compass_type is 1; the
                        // default 0 shows the true bearing.
                        double heading = mLastLocation.getBearing() - Utility.getMagneticDeclinationCorrection();
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(heading, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), getContext()));
                    } else {
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(mLastLocation.getBearing(), MobileAppConstants.MyHeadingUnits.TrueHeadingUnit), getContext()));
                    }
                    // AquaMap reuses the altitude field for the nearest mile marker value at one
                    // decimal (12.345 shows as "12.3"), overwriting the altitude written above.
                    // With no marker, both the field and its label are hidden.
                    if (APPTYPE.equalsIgnoreCase("AquaMap")) {

                        if (mLastMileMarker != null) {
                            mGPSInfoAltitude.setVisibility(View.VISIBLE);
                            mGPSDataMMLabel_tv.setVisibility(View.VISIBLE);

                            mGPSInfoAltitude.setText(String.format("%.1f", mLastMileMarker.getValue()));

                        } else {

                            mGPSInfoAltitude.setVisibility(View.GONE);
                            mGPSDataMMLabel_tv.setVisibility(View.GONE);

                        }
                    } else
                        mGPSInfoAltitude.setVisibility(View.VISIBLE);


                } else {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_05);
                    if (sogVmgRunnable == null) {
                        sogVmgRunnable = new Runnable() {

                            @Override
                            public void run() {

                                if (NavManager.get() != null && NavManager.get().isNavigating() && mPrefs.getString("myboat_propulsiontype", "POWER").equals("SAIL")) {
                                    if (showVMG) {
                                        mSOGtitle.setText("VMG");
                                        Log.v("MapFragmentClass", "speed2: " + mLastLocation.getSpeed() + " vmg speed: " + NavManager.get().getVMG());
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedVMGString((float) NavManager.get().getVMG()), getContext()));

                                    } else {
                                        mSOGtitle.setText("SOG");
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));
                                    }
                                    showVMG = !showVMG;

                                    sogVmgHandler.postDelayed(this, 4000);
                                } else {
                                    mSOGtitle.setText("SOG");
                                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));

                                    sogVmgHandler.removeCallbacks(this);
                                    sogVmgRunnable = null;
                                }

                            }
                        };

                        sogVmgHandler.post(sogVmgRunnable);
                    }

                    mGPSInfoAltitude.setText(Utility.altString(mLastLocation.getAltitude()));
                    if(mPrefs.getInt("gec_compass_type", 0) == 1) {
                        double heading = mLastLocation.getBearing() - Utility.getMagneticDeclinationCorrection();
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(heading, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), getContext()));
                    } else {
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(mLastLocation.getBearing(), MobileAppConstants.MyHeadingUnits.TrueHeadingUnit), getContext()));
                    }
                    if (APPTYPE.equalsIgnoreCase("AquaMap")) {
                        if (mLastMileMarker != null) {
                            mGPSInfoAltitude.setVisibility(View.VISIBLE);
                            mGPSDataMMLabel_tv.setVisibility(View.VISIBLE);
                            mGPSInfoAltitude.setText(String.format("%.1f", mLastMileMarker.getValue()));

                        } else {
                            mGPSInfoAltitude.setVisibility(View.GONE);
                            mGPSDataMMLabel_tv.setVisibility(View.GONE);
                        }
                    } else
                        mGPSInfoAltitude.setVisibility(View.VISIBLE);
                }


            }

        } else {

            // No current fix gives one bar and dashes; AquaMap also hides the altitude/mile marker
            // field and its label.
            mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_01);
            mGPSInfoText.setText(R.string.gps_info);
            mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
            mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
            mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
            if (APPTYPE.equalsIgnoreCase("AquaMap")) {

                mGPSInfoAltitude.setVisibility(View.GONE);
                mGPSDataMMLabel_tv.setVisibility(View.GONE);
            }
        }

        // Update Track Information if Available:
        if (mTrackManager != null && mTrackManager.getCurrentTrack() != null){

            // Track figures come from the current track; without one the row is hidden and reset
            // to dashes.
            m_ll_trackData.setVisibility(View.VISIBLE);
            m_tv_trackDistance.setText(Utility.spannableStringForUnits(Utility.distanceString(mTrackManager.getCurrentTrack().getTotalDistance(), false), getContext()));
            m_tv_trackAvgSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mTrackManager.getCurrentTrack().getAverageSpeedTotal()), getContext()));
            m_tv_trackTotalTime.setText(Utility.spannableStringForTimeString(Utility.formatDurationMillis(mTrackManager.getCurrentTrack().getTotalTime()), getContext()));

        } else {
            m_ll_trackData.setVisibility(View.GONE);

            m_tv_trackDistance.setText(Utility.spannableStringForUnits("- - -", getContext()));
            m_tv_trackAvgSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
            m_tv_trackTotalTime.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }

    }

    /**
     * True only for small or normal screens in landscape; false while detached from an activity.
     */
    private boolean smallScreenInLandcape() {
        if (getActivity() != null) {
            int sizeName = MapFragment.getSizeName(getActivity());
            int orientation = getActivity().getResources().getConfiguration().orientation;
            // The size constants run from SMALL=1 to XLARGE=4, so below LARGE means SMALL or
            // NORMAL.
            if (sizeName < Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }

        }

        return false;
    }

    /**
     * Only hides controls, for small landscape screens or when the anchor alarm runs in slave
     * mode; it never makes them visible again. Needs an attached activity. INVISIBLE keeps each
     * view's space in the layout, GONE gives it up.
     */
    private void setVisibleButtons() {

        int sizeName = MapFragment.getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (smallScreenInLandcape() || (AnchorAlarmManager.get() != null && AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)) {
            mSearchButton.setVisibility(View.INVISIBLE);
            mSearch_ll.setVisibility(View.INVISIBLE);

            mGrid_ll.setVisibility(View.INVISIBLE);
            mSettings_ll.setVisibility(View.INVISIBLE);
            mCamera_ll.setVisibility(View.INVISIBLE);
            mTrackRecordingButton.setVisibility(View.INVISIBLE);
            mCameraButton.setVisibility(View.INVISIBLE);
            mZoomInButton.setVisibility(View.INVISIBLE);
            mZoomOutButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mGlobalSettingsButton.setVisibility(View.GONE);
            mLayoutZoomArea.setVisibility(View.INVISIBLE);
            mButtonStartDownload.setVisibility(View.INVISIBLE);
            mButtonStartDownload.clearAnimation();
            mButtonCancelDownload.setVisibility(View.INVISIBLE);
            mButtonGrid.setVisibility(View.INVISIBLE);

            mLayoutClickMask.setVisibility(View.INVISIBLE);
            mLSinfo_ll.setVisibility(View.GONE);

            mPendingChats_bt.setVisibility(View.GONE);

            mLayoutGPSInfo.setVisibility(View.GONE);
            if (mWeather_ll != null)
                mWeather_ll.setVisibility(View.GONE);
            if (mWeatherLegend_fl != null)
                mWeatherLegend_fl.setVisibility(View.GONE);

            refreshWeatherWidgets();
        }
    }

    /**
     * For small screen device, don't have enough space to show external data and measure modes, ect
     */
    private boolean spaceForExternalDataWindowOnDevice() {
        // Detached counts as no space. When attached, this is the negation of
        // smallScreenInLandcape.
        if (getActivity() == null) {
            return false;
        }
        int sizeName = MapFragment.getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (sizeName < Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return true;
    }

    //If the device is an ODROID return XLARGE size
    public static int getSizeName(Context context) {
        // A null context and the odroidm1 model both report XLARGE. Any size bucket other than
        // 1–3, including undefined (0), also maps to XLARGE, so such devices never count as small.
        if (context != null) {

            Log.d("MapFragmentClass", android.os.Build.MODEL);
            if (android.os.Build.MODEL.equalsIgnoreCase("odroidm1")) {
                return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }


            int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            switch (screenLayout) {
                case 1:
                    return Configuration.SCREENLAYOUT_SIZE_SMALL;
                case 2:
                    return Configuration.SCREENLAYOUT_SIZE_NORMAL;
                case 3:
                    return Configuration.SCREENLAYOUT_SIZE_LARGE;
                default:
                    return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }

        } else
            return Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
