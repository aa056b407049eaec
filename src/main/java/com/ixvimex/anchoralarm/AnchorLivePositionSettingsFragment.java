/*
 * Runs the screen where the user fixes the anchor at the boat's current GPS position. Location
 * broadcasts from the shared location service reach the inner receiver, which passes each fix to
 * onLocationChanged. There fixes within 15 m are used directly, and fixes within 50 m are averaged
 * in groups of five. Each accepted point updates the current coordinates and speed, plus distance
 * and bearing to the captured point once one exists, while compass callbacks show the heading and
 * turn the distance arrow. A countdown timer animates the "calculating" text until the first
 * accepted fix. onPause stops the timer, compass and location updates, and onResume restarts them.
 */
package com.ixvimex.anchoralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.UIUtility;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements myIOrientationConsumer so the compass provider started in onCreate delivers headings
 * to onOrientationChanged.
 */
public class AnchorLivePositionSettingsFragment extends Fragment implements myIOrientationConsumer{

    //*********************************************************
    // VARIABLES
    //*********************************************************
    
    private static final String TAG = "AnchorLiveSettings";
    private View mRootView;
    /**
     * Its registered flag is what startGPSService, stopGPSService, onPause and onResume check to
     * decide whether location updates are running.
     */
    private GPSReceiver                 myGPSReceiver;

    private SharedPreferences mPrefs;
    private FrameLayout mLayoutSearch;
    private ScrollView mLayoutSet;
    private ProgressBar mProgBar;
    private TextView mLatCurrentTitle, mLonCurrentTitle, mDistanceUnit, mLatLonCoordinates, mBowText, mCompassUnit;
    private TextView mSpeedValue;
    private TextView mCapturedDistanceValue;
    private TextView mLatCapturedTitle, mLonCapturedTitle, mLatCapturedValue, mLoncapturedValue, mGPS;
    private TextView mLatCurrentvalue;
    private TextView mLonCurrentValue;
    private TextView mCaptureddistance_tv, mCurrentPosition_tv, mCapturedPosition_tv;
    private TextView mCurrentSpeed_tv;
    private TextView mCompassText;
    private TextView mCurrentLatLon;
    private TextView mCalucalting,mCancelText;
    private ImageView mImageGpsStatus, mImageArrowDistance, mImageArrowSpeed, mImageNoValueDistance, mImageNoValueSpeed, mImageBow;
    private Button mButtonCaptureGps, mButtoneEndProcedure;

    private int mColorButtonsResID;
    private String mCurrentLat, mCurrentLong;
    /**
     * Null until the capture button is pressed; once set, it turns on distance and bearing in
     * gpsPositionReady and arrow rotation in onOrientationChanged.
     */
    private myGeoPoint mCapturedPosition;

    private myGeoPoint mCurrentPosition;

    /**
     * Latest accepted point, either a direct fix or a five-fix average; the capture button copies
     * it into mCapturedPosition.
     */
    private myGeoPoint mFinalGps;

    /**
     * Static, so it is shared by every instance; it holds the raw last fix even when its accuracy
     * was too poor to be accepted, and gpsPositionReady reads the speed from it.
     */
    private static Location mLastLocation;
    /**
     * Null whenever no countdown is running; every cancel site nulls it so onResume can tell
     * whether to start a new one.
     */
    private CountDownTimer mTimer;
    /**
     * The last raw point received, replaced by the average when a group of five medium-accuracy
     * fixes completes.
     */
    private myGeoPoint mReceived;
    private ImageButton mBackButton;

    //*********************************************************
    // GEC SENSOR MANAGER
    //*********************************************************
    private SensorManager                           mSensorManager;
    private GECCompassOrientationProvider           mOrientationProvider;
    /**
     * Set only by onPause, so onResume restarts the compass only after it was really stopped and
     * never starts it twice.
     */
    private boolean                                 mOrientationStopped = false;

    //*********************************************************
    // GPS POSITIONS
    //*********************************************************

    private ArrayList<myGeoPoint> gpsPositionList = new ArrayList<myGeoPoint>();
    private int gpsCounter = 0;
    /**
     * Cycles 0, 1, 2, 3 to pick how many dots follow the calculating text.
     */
    private int pointCount = 0;
    /**
     * Starts at -1 so the compass UI stays untouched until a real heading arrives.
     */
    private int currentDegree = -1;
    /**
     * Bearing from the captured point to the current one, used to rotate the speed arrow.
     */
    private double mBearingDirection = 0.0;
    /**
     * Becomes true only when the confirm button stores the anchor, and is passed to the settings
     * fragment on each refresh.
     */
    private boolean mPositionChosen = false;

    /**
     * timeEnd is stamped at capture and on each accepted fix; onOrientationChanged copies it into
     * mLastOrientationTime.
     */
    long mLastOrientationTime = 0, timeEnd = 0, deltaTime = 0;
    /**
     * True after the first accepted fix; stopGPSService resets it when it unregisters the
     * receiver, which lets onResume restart the timer.
     */
    private boolean gpsFounded = false;
    private boolean gpsCapturedPosition = false;

    private LocationUpdatesService mLocationService = null;
    /**
     * The same tag goes to both requestLocationUpdates and removeLocationUpdates, so each removal
     * matches this screen's request.
     */
    private String mLocationClientTag = "AnchorPos";

    /**
     * Localized base text that the countdown extends with zero to three dots.
     */
    private String basic;

    private AnchorAlarmManager mAnchorManager;

    private void log(String msg) {
        Log.d(TAG, msg);
    }



    //*********************************************************
    // FRAGMENT METHODS
    //*********************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mAnchorManager = AnchorAlarmManager.get();
        // Paired with the unlock in onDestroy, so the screen stays in one orientation for the
        // fragment's whole life.
        UIUtility.lockOrientation(getActivity());       // Lock Orientation
        // Resolves the button colour by resource name at runtime; getIdentifier returns 0 when no
        // such colour exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        myGPSReceiver = new GPSReceiver();
        // Starts location updates and registers the receiver at once when the manager has a
        // service.
        setGPSService(mAnchorManager.getGPSService());
        // Forces the flag to true whatever setGPSService did, so the onResume check doesn't
        // request updates again right after creation.
        myGPSReceiver.setRegistered(true);  // see if not needed

        mOrientationProvider = new GECCompassOrientationProvider(getContext());
        // Started here rather than in onResume; onResume restarts it only after onPause has
        // stopped it.
        mOrientationProvider.startOrientationProvider(this, true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.settings_anchor_live, container, false);

        // GPS schermata ricerca
        mLayoutSearch =  mRootView.findViewById(R.id.searchGps);
        // The search overlay stays visible until gpsPositionReady swaps it for the coordinate view
        // on the first accepted fix.
        mLayoutSearch.setVisibility(View.VISIBLE);
        // The empty listener makes the overlay consume taps, so views underneath can't be pressed
        // while searching.
        mLayoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // ProgressBar
        mProgBar = mRootView.findViewById(R.id.progressBar_timer);
        // MULTIPLY with white leaves the spinner in its own colour, visible on the white screen.
        mProgBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        // Calcolo in corso
        mCalucalting = (TextView) mRootView.findViewById(R.id.calculating);
        // Set Coordinate ScrollView
        mLayoutSet = (ScrollView) mRootView.findViewById(R.id.sv_setCoordinates);

        mImageBow = (ImageView) mRootView.findViewById(R.id.im_bow_arrow);
        mImageBow.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
        mGPS = (TextView) mRootView.findViewById(R.id.GPS);
        mGPS.setTypeface(null, Typeface.BOLD);
        mImageGpsStatus = (ImageView) mRootView.findViewById(R.id.im_gpsStatus);

        mLonCurrentTitle = (TextView) mRootView.findViewById(R.id.tv_lon);
        mLonCurrentValue = (TextView) mRootView.findViewById(R.id.tv_lon_value);

        mCurrentLatLon = (TextView) mRootView.findViewById(R.id.tv_latlonCurrent);
        mCurrentSpeed_tv = (TextView) mRootView.findViewById(R.id.tv_speed);
        mCurrentSpeed_tv.setTypeface(null, Typeface.BOLD);

        mCaptureddistance_tv = (TextView) mRootView.findViewById(R.id.tv_captured_distance);
        mImageArrowDistance = (ImageView) mRootView.findViewById(R.id.im_distance_arrow);
        mImageArrowSpeed = (ImageView) mRootView.findViewById(R.id.im_speed_arrow);
        mSpeedValue = (TextView) mRootView.findViewById(R.id.tv_speed_value);
        mCapturedDistanceValue = (TextView) mRootView.findViewById(R.id.tv_distance_value);

        mDistanceUnit = (TextView) mRootView.findViewById(R.id.tv_distance_unit);
        mDistanceUnit.setText(Utility.distanceStringUnit());
        mDistanceUnit.setTextSize(15);

        mBowText = (TextView) mRootView.findViewById(R.id.tv_bow);
        mBowText.setTextSize(35);
        mBowText.setTypeface(null, Typeface.BOLD);
        mCompassText = (TextView) mRootView.findViewById(R.id.tv_compassText);
        // Hidden until onOrientationChanged receives a heading of 0 or more.
        mCompassText.setVisibility(View.GONE);

        mLatLonCoordinates = (TextView) mRootView.findViewById(R.id.tv_latlon);

        basic = getContext().getString(R.string.calcolo_posizione_gps);

        mCancelText = (TextView) mRootView.findViewById(R.id.cancel);
        mCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and the back arrow both go through onBackPressed, which stops location
                // updates before popping the fragment.
                onBackPressed();
            }
        });

        mBackButton = (ImageButton) mRootView.findViewById(R.id.imageButtonAnchorBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each press overwrites the captured point with the latest accepted one and enables the
        // confirm button; from then on each fix shows distance and bearing to it.
        mButtonCaptureGps = (Button) mRootView.findViewById(R.id.bt_captureGps);
        mButtonCaptureGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abilita il bottone conferma
                mButtoneEndProcedure.setEnabled(true);
                mButtoneEndProcedure.setBackground(getResources().getDrawable(R.drawable.bottone_rettangolo_cambia));
                log("Captured latitude = " + mCurrentLat+ "Captured longitude = "+  mCurrentLong);

                // Coordinates to be captured are the current gps coordinates
                String s = Utility.preferencesCoordinateStamp(mFinalGps.getLatitude(), mFinalGps.getLongitude());
                mLatLonCoordinates.setText(s);
                mCapturedPosition = mFinalGps;

                // Set the time of captured position
                timeEnd = System.currentTimeMillis();
            }
        });


        mButtoneEndProcedure = (Button) mRootView.findViewById(R.id.bt_endProcedure);
        // Stays disabled until the first capture, so confirm always has a captured position to
        // store.
        mButtoneEndProcedure.setEnabled(false);
        mButtoneEndProcedure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop GPS Service
                stopGPSService();

                // The anchor is stored from mCapturedPosition, the point shown at capture. This
                // button is enabled only after a capture.
                myGeoPoint anchorPosition = new myGeoPoint(mCapturedPosition.getLatitude(), mCapturedPosition.getLongitude());
                mAnchorManager.setAnchor(anchorPosition);

                // Set before the refresh so the settings fragment is told that a position was
                // chosen.
                mPositionChosen = true;
                // refresh position into MainSettings fragment
                refreshCoordinateSettings();
                onBackPressed();
            }
        });

        // The countdown starts with the view, while the search overlay is showing.
        startTimerCalculating();

        return mRootView;
    }

    @Override
    public void onDestroy() {
        // unlock orientation
        UIUtility.unlockOrientation(getActivity());
        super.onDestroy();
    }

    //*********************************************************
    // LOCATION LISTENER
    //*********************************************************

    public void onLocationChanged(Location location)  {
        // Kept even when the accuracy is too poor for the fix to be used, so speed and status
        // always reflect the newest fix.
        mLastLocation = location;

        // The status icon changes for every fix, accepted or not.
        showGPSStatus(location);

        if (location != null) {

            mReceived = new myGeoPoint(location.getLatitude(), location.getLongitude());

            // Accuracy decides the path: 15 m or better is used directly, above 15 m up to 50 m is
            // buffered for averaging, and above 50 m is dropped. A fix with accuracy 30 goes to
            // gpsPositionMedium.
            if(location.getAccuracy()  <= 15.0f){
                gpsPositionReady(mReceived);
            }
            else if (location.getAccuracy()  <= 50.0f){
                gpsPositionMedium(mReceived);
            }

        } else {
            Log.v(TAG, "no location: " + mLastLocation);
        }
    }

    private void gpsPositionMedium(myGeoPoint myPos) {

        gpsPositionList.add(myPos);
        gpsCounter++;
        // On the fifth buffered fix the point is the plain mean of the five latitudes and five
        // longitudes; latitudes 45.0001 to 45.0005 give 45.0003.
        if(gpsCounter == 5) {
            double tempLat = 0.0, tempLng = 0.0;

            for (int i=0; i<5; i++){
                tempLat = tempLat + gpsPositionList.get(i).getLatitude();
                tempLng = tempLng + gpsPositionList.get(i).getLongitude();
            }

            myGeoPoint myGpsMedium = new myGeoPoint(tempLat/5.0, tempLng/5.0);
            gpsPositionReady(myGpsMedium);
            mReceived = myGpsMedium;
            // Counter and buffer reset together, so each average uses five new fixes and no fix is
            // counted twice.
            gpsCounter = 0;
            gpsPositionList.clear();
        }
    }

    /**
     * Makes a point the current position and refreshes every field that depends on it.
     */
    private void gpsPositionReady(myGeoPoint myGps) {

        // Hide search layout and show the coordinate settings
        if(!gpsFounded){

            mLayoutSearch.setVisibility(View.GONE);
            mLayoutSet.setVisibility(View.VISIBLE);
            gpsFounded = true;
        }

        mFinalGps = myGps;

        // Captured latitude and longitude, used when ever user
        // wants to save the position at current location
        mCurrentLong = Utility.formatCoordinateLongitude(myGps.getLongitude());
        mCurrentLat = Utility.formatCoordinateLatitude(myGps.getLatitude());

        // Always true by this point, since the block above sets the flag.
        if(gpsFounded) {

            // Lat Lon formatted in the preferences format
            String s = Utility.preferencesCoordinateStamp(myGps.getLatitude(), myGps.getLongitude());
            mCurrentLatLon.setText(s);
            mCurrentPosition = mFinalGps;

            // For an averaged point this is the speed of the most recent raw fix, not an average.
            float speed = mLastLocation.getSpeed();
            String sSpeed = Utility.speedString(speed);
            mSpeedValue.setText(Utility.spannableStringForUnits(sSpeed , getContext()));

            if(mCapturedPosition != null) {
                float distance = (float) mCurrentPosition.distanceTo(mCapturedPosition);
                String sDistance = Utility.distanceStringNumber(distance);
                // Bearing runs from the captured point toward the boat, so the speed arrow points
                // in the direction the boat has moved.
                mBearingDirection = mCapturedPosition.bearingTo(mCurrentPosition);
                mCapturedDistanceValue.setText(sDistance);

                // The arrows show unless distance and speed are both exactly zero; then a no-value
                // image and zero rotation are shown instead.
                if(distance > 0.0f || speed > 0.0f) {
                    mImageArrowDistance.setImageResource(R.drawable.arrow_x_anchor);
                    mImageArrowSpeed.setImageResource(R.drawable.arrow_x_anchor);
                    mImageArrowSpeed.setRotation((float) mBearingDirection);
                } else {
                    mImageArrowDistance.setImageResource(R.drawable.no_value);
                    mImageArrowSpeed.setImageResource(R.drawable.no_value);
                    mImageArrowSpeed.setRotation(0);
                }
            }

            timeEnd = System.currentTimeMillis();

        }
    }


    public void startTimerCalculating() {
        // Runs for 30 s with a tick each second, so the text goes base, one dot, two dots, three
        // dots and starts over every 4 s.
        mTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                if (!gpsFounded) {

                    if (pointCount == 0) {
                        mCalucalting.setText(basic);
                        pointCount++;
                    } else if (pointCount == 1) {
                        mCalucalting.setText(basic +  ".");
                        pointCount++;
                    } else if (pointCount == 2) {
                        mCalucalting.setText(basic +  "..");
                        pointCount++;
                    } else if (pointCount == 3) {
                        mCalucalting.setText(basic +  "...");
                        pointCount = 0;
                    }

                } else {
                    // Once a fix arrives the tick cancels its own timer and clears the field,
                    // leaving the overlay hidden by gpsPositionReady.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }

            }

            @Override
            public void onFinish() {
                // After 30 s without a fix the last text stays, and the cleared field lets
                // onResume start a new countdown.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;

                }
            }
        };

        mTimer.start();
    }


    //*********************************************************
    // SHOW GPS STATUS
    //*********************************************************

    private void showGPSStatus(Location location) {

        // Store informations of location
        mLastLocation = location;

        if (location.hasAccuracy()) {
            Float accuracy = mLastLocation.getAccuracy();

            if (accuracy > 250) {
                mImageGpsStatus.setImageResource(R.drawable.icon_gps_signal_01);
            } else if (accuracy > 60) {
                mImageGpsStatus.setImageResource(R.drawable.icon_gps_signal_02);
            } else if (accuracy > 40) {
                mImageGpsStatus.setImageResource(R.drawable.icon_gps_signal_03);
            } else if (accuracy > 20) {
                mImageGpsStatus.setImageResource(R.drawable.icon_gps_signal_04);
            } else {
                mImageGpsStatus.setImageResource(R.drawable.icon_gps_signal_05);
            }
        }
    }


    //*********************************************************
    // BASIC METHODS
    //*********************************************************
    private void closeMyFragment() {

        // Pops this fragment, then broadcasts that the anchor alarm settings changed.
        getActivity().getSupportFragmentManager().popBackStack();
        sendNotificationAlarmSettingsChanged();
    }

    private void sendNotificationAlarmSettingsChanged() {

        // Send broadcast for changed settings

        Intent i = new Intent("Gec_Event_AASettingsChanged");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }


    /**
     * Not the Activity's callback; cancel, the back arrow and confirm all call it directly.
     */
    public void onBackPressed() {
        // first pause GPS Service then close the fragment
        stopGPSService();
        closeMyFragment();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stopping the countdown, compass and location updates here keeps all three from running
        // while the screen is hidden.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        mOrientationProvider.stopOrientationProvider(this);
        mOrientationStopped = true;

        if (myGPSReceiver.isRegistered()) {
            stopGPSService();
        }

        // Runs on every pause, so when confirm closes the screen the settings fragment is
        // refreshed a second time, again with mPositionChosen true.
        refreshCoordinateSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts what onPause stopped when the fragment returns to the foreground.
        if (mOrientationStopped) {
            mOrientationProvider.startOrientationProvider(this, true);
            mOrientationStopped = false;
        }

        // stopGPSService cleared gpsFounded, so after a pause the timer check below sees no fix
        // and restarts the countdown.
        if (!myGPSReceiver.isRegistered()) {
            startGPSService();
        }

        if (mTimer == null && !gpsFounded) {
            startTimerCalculating();
        }
    }


    //*********************************************************
    // ORIENTATION PROVIDER
    //*********************************************************

    @Override
    public void onOrientationChanged(float azimuth, int headingType) {

        // Rounded to whole degrees; the UI updates below run only for values of 0 or more.
        currentDegree = Math.round(azimuth);

        final int  mHeadingType = headingType;
        // The sensor callback may run off the main thread, so views are changed only inside
        // runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentDegree >= 0) {

                    if (mCompassText.getVisibility() != View.VISIBLE) {
                        mCompassText.setVisibility(View.VISIBLE);
                    }

                    mLastOrientationTime = timeEnd;

                    // The distance arrow follows the compass only after a position has been
                    // captured.
                    if(mCapturedPosition != null) {
                        mImageArrowDistance.setRotation(currentDegree);
                    }

                    // Heading type 1 is labelled as magnetic; any other value is labelled as true
                    // heading.
                    switch (mHeadingType) {
                        case 1:
                            mCompassText.setText(Utility.spannableStringForUnits(Utility.directionString(currentDegree, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), getContext()));
                            break;
                        default:
                            mCompassText.setText(Utility.spannableStringForUnits(Utility.directionString(currentDegree, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit), getContext()));
                            break;
                    }

                    Log.v(TAG, "current degree: " + currentDegree);
    
                }
            }
        });
    }



    //*********************************************************
    // GPS MANAGEMENT
    //*********************************************************


    public void setGPSService(LocationUpdatesService s){
        mLocationService=s;
        startGPSService();
    }

    /**
     * Does nothing without a service; each call requests updates again, but the receiver is
     * registered only once.
     */
    public void startGPSService() {
        if(mLocationService != null){
            Log.i(TAG, "CALLING LOCATION RQUEST");
            mLocationService.requestLocationUpdates(mLocationClientTag);
            if(!myGPSReceiver.isRegistered()){
                Log.i(TAG, "REGISTERING GPS RECEIVER");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myGPSReceiver,
                        new IntentFilter("com.ixvimex.broadcast"));
                myGPSReceiver.setRegistered(true);
            }
        }
    }

    /**
     * gpsFounded is reset only when the receiver was really unregistered.
     */
    public void stopGPSService() {
        if(mLocationService != null)
        {
            Log.i(TAG, "CALLING LOCATION REMOVE");
            mLocationService.removeLocationUpdates(mLocationClientTag);
            if(myGPSReceiver.isRegistered()){
                Log.i(TAG, "UNREGISTERING GPS RECEIVER");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myGPSReceiver);
                myGPSReceiver.setRegistered(false);
                gpsFounded = false;
            }
        }
    }


    /**
     * Turns the service's location broadcasts into onLocationChanged calls and tracks its own
     * registration state.
     */
    private class GPSReceiver extends BroadcastReceiver {
        private boolean registered = false;
        @Override
        public void onReceive(Context context,Intent intent) {
            Log.i(TAG, " ANCHOR ALARM POS SETTING CALLED ON RECEIVE FROM LOCATION UPDATE SERVICE");
            // The location service broadcasts on "com.ixvimex.broadcast" and puts the fix under this
            // extra key.
            Location location = (Location) intent.getParcelableExtra("com.ixvimex.location");
            if (location != null) {
                Log.i(TAG, " ANCHOR ALARM POS Received location from service : "+ location.getLatitude()+" "+location.getLongitude());
                log("GPS Data Accuracy = " + location.getAccuracy() + " Speed = " + location.getSpeed());
                onLocationChanged(location);
            }
        }
        /**
         * The flag is set only by this fragment and mirrors its register and unregister calls.
         */
        public void setRegistered(boolean val){
            registered = val;
        }
        public boolean isRegistered(){
            return registered;
        }
    }


    /**
     * Looks for the settings fragment by exact class among the activity's fragments, keeping the
     * last match, and passes it mPositionChosen; if none is found it only logs.
     */
    public void refreshCoordinateSettings(){
        AnchorSettingsFragment frg =null;
        List<Fragment> frgs = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment fr: frgs) {
            if (fr.getClass()==AnchorSettingsFragment.class) {
                frg =(AnchorSettingsFragment) fr;
            }
        }
        if (frg !=null) {
            frg.refreshCoordinate(mPositionChosen);
        }
        else {
            Log.d("GlobalSettingActivity", "Error anchor settings fragment not found");
        }
    }
}
