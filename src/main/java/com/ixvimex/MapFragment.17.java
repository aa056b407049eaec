package com.ixvimex;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.NMEA.AISTarget;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.NMEA.DataElem;
import com.ixvimex.NMEA.WiFiSettingsActivity;
import com.ixvimex.NMEA.WiFiSettingsFragment;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.CircleProgressView;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherManager;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Map screen fragment that refreshes the depth, AIS and live sharing overlays and runs the
 * long-press progress circle over the map.
 */
public class MapFragment extends Fragment implements
        MobileAppConstants, myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {


    private boolean mGridIsShown;

    private int mMapWidthOnScreen;

    /**
     * Pixels from the top. It starts at 180 until updated.
     */
    private static int mCompassVerticalPosition = 180;

    private LocationUpdatesService mGPSService;

    private myMapView mMapView;

    private ImageButton mZoomInButton;

    private ImageButton mZoomOutButton;
    private TextView mDepth_tv;
    private FrameLayout mDepthData_fl;

    private int mDepthAlarmCounter;
    private boolean mDepthAlarmDone;

    private TextView mAISCpa_tv;
    private TextView mAISTcpa_tv;
    private FrameLayout mAISData_fl;
    private AISManager mAISManager;

    private SharedPreferences mPrefs;
    private int mColorButtonsResID;

    /**
     * map width on the screen
     */
    public static int sMapWidthOnScreen;

    /**
     * last location from GPS
     */
    private static Location mLastLocation;


    private int mGPSStatus;
    private GPSServiceReceiver mGPSReceiver;

    private LinearLayout mLSinfo_ll;
    private ImageView mLSinfoFavorite_iv;
    private ImageView mLSinfoBearing_iv;
    private TextView mLSinfoFavorite_tv;
    private TextView mLSinfoAll_tv;
    private TextView mLSinfoDistance_tv;
    private Button mPendingChats_bt;
    private ImageView mLSinfoActive_iv;
    private LinearLayout m_ll_tideSimulation;
    private TextView m_tv_tidesim_time;





    private CircleProgressView mCircleProgressView;
    private Float mLastMapX;
    private Float mLastMapY;
    private int circleSize;
    private boolean isAnimating;
    private Boolean isLongPress;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private GestureDetectorCompat gestureDetectorCompat;




    /**
     * refresh and display the external depth data, if available
     */
    private void refreshExternalDepthData() {
        //analyze the depth data and, if needed, enable the alarm
        if ((ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Depth_Data)
                || (AnchorAlarmManager.get() != null && AnchorAlarmManager.get().depthAvailable())) && !mGridIsShown && spaceForExternalDataWindowOnDevice() && !WeatherManager.get().drawLegendaActive()) {
            mDepthData_fl.setVisibility(View.VISIBLE);
        } else {
            mDepthData_fl.setVisibility(View.GONE);
        }

        if (ExternalDataManager.get(getContext()).mDepthIsAvailable) {
            float curDepth = (float) ExternalDataManager.get(getContext()).mDepth;
            float defDepth = mPrefs.getFloat("Gec_manualDepth_vocalAlarm", 0f);

            mDepth_tv.setText(Utility.spannableStringForUnits(Utility.depthStringHiResForBob(ExternalDataManager.get(getContext()).mDepth), getContext()));


            // Mode 1 alarms at 1.2 times the boat draft, so a draft of 1.5 gives 1.8. With no
            // draft set (0 or less) the limit is 0, so mode 1 fires only at a depth of 0 or less.
            float maxOfDepth = Friend.mySelf(getContext()).getBoatDraft()>0 ? (float) (Friend.mySelf(getContext()).getBoatDraft() * 1.2d) : 0f;

            // Alarm mode comes from "Gec_vocalAlarm": 2 compares strictly below the manual depth,
            // 1 compares at or below the draft-based limit, and any other value never turns the
            // panel red.
            if ((curDepth < defDepth && mPrefs.getInt("Gec_vocalAlarm", 0) == 2)
                    || (curDepth <= maxOfDepth && mPrefs.getInt("Gec_vocalAlarm", 0) == 1)) {
                mDepthData_fl.setBackground(getResources().getDrawable(R.drawable.red_rounded_rect_button_dark));
                mDepth_tv.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                // Each refresh outside the alarm condition lowers the counter by one toward
                // re-arming the voice alarm.
                mDepthAlarmCounter--;
                mDepthData_fl.setBackground(getResources().getDrawable(getResources().getIdentifier("bg_compass_data", "drawable", getActivity().getPackageName()), null));
                mDepth_tv.setTextColor(getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName()), null));
            }

            // The counter is kept within 0..3. The voice plays once when it reaches 3, and
            // mDepthAlarmDone blocks repeats until the counter has drained back to 0. This stops
            // the alarm from replaying on every refresh near the threshold.
            if (mDepthAlarmCounter > 3)
                mDepthAlarmCounter = 3;
            else if (mDepthAlarmCounter < 0)
                mDepthAlarmCounter = 0;

            if (!mDepthAlarmDone && mDepthAlarmCounter >= 3) {
                Log.d("MapFragmentClass", "Sending Alarm");
                AudioController.get(getContext()).playDepthAlarmVoice();
                mDepthAlarmDone = true;
            } else {
                if (mDepthAlarmCounter <= 0) {
                    Log.d("MapFragmentClass", "Sending Alarm stop");
                    mDepthAlarmDone = false;
                }
            }
        } else {
            // With no depth value the panel is hidden even if the first check above made it
            // visible.
            mDepthData_fl.setVisibility(View.GONE);
        }
    }

    /**
     * refresh and display the AIS data, if available
     */
    private void refreshAISData() {
        // AIS data is never shown in the TerraMap build, nor while the grid or the weather legend
        // occupies the space.
        if (mAISManager != null && !APPTYPE.equalsIgnoreCase("TerraMap") && mAISManager.isAISActive() && mAISManager.isAISAvailable() && (ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.AIS_Data)) && !mGridIsShown&& spaceForExternalDataWindowOnDevice()&& !WeatherManager.get().drawLegendaActive()) {
            mAISData_fl.setVisibility(View.VISIBLE);
            ArrayList<AISTarget> criticalTargets = mAISManager.getCollisionTargets(true);
            AISTarget t = null;
            // Collision targets take precedence and turn the panel red. Otherwise the target with
            // the smallest CPA is shown.
            if (criticalTargets != null && criticalTargets.size() > 0) {
                mAISData_fl.setBackground(getResources().getDrawable(R.drawable.red_rounded_rect_button_dark, null));
                t = criticalTargets.get(0);
            } else {
                mAISData_fl.setBackground(getResources().getDrawable(R.drawable.bg_compass_data));
                ArrayList<AISTarget> closerTargets = mAISManager.getNotLostTargetsCopy();
                if (closerTargets != null && closerTargets.size() > 0) {
                    //for all the targets, sort on the basis of the CPA
                    synchronized (closerTargets) {
                        Collections.sort(closerTargets, new AISManager.CPAComparator());
                        t = closerTargets.get(0);
                    }
                }
            }

            if (t != null) {
                mAISCpa_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(t.getCpa(), true), getContext()));
                double tcpa = t.getTcpa();
                // NaN or Float.MAX_VALUE mark a target with no usable time to CPA, so a
                // placeholder is shown instead of a time.
                if (!Float.isNaN((float) tcpa) && tcpa != Float.MAX_VALUE) {
                    mAISTcpa_tv.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString((float) tcpa), getContext()));
                } else {
                    mAISTcpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                }
            } else {
                mAISCpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                mAISTcpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
            }
        } else {
            mAISData_fl.setVisibility(View.GONE);
        }
    }

    /**
     * refresh and display the data regarding live sharing
     */
    private void refreshLiveSharingData() {

        // The live sharing box is hidden while the tide simulation box is visible or a route is
        // being edited.
        if (!mGridIsShown && FriendsManager.get().getIsActive() && !smallScreenInLandcape() && m_ll_tideSimulation.getVisibility() != View.VISIBLE && !RouteManager.get().isEditing()) {
            Friend friend = null;
            mLSinfo_ll.setVisibility(View.VISIBLE);
            // The click listener is set again on every refresh, replacing the previous one.
            mLSinfo_ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FriendsManager.get().startLiveSharing("MapFragment", false, null);
                }
            });

            //TerraMap uses its own live sharing icon
            if (APPTYPE.equalsIgnoreCase("TerraMap"))
                mLSinfoActive_iv.setImageResource(R.drawable.friends_terra);

            if (FriendsManager.get().isSendPosActive()) {// main switch is ON
                // A new blinking animation replaces the previous one on each refresh while
                // position sending is on.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(1200);

                mLSinfoActive_iv.startAnimation(anim);
                mLSinfoActive_iv.setVisibility(View.VISIBLE);

            } else {//main switch is OFF
                mLSinfoActive_iv.clearAnimation();
            }

            if (FriendsManager.get().getDrawingStatus() != Friend.FriendType.FriendsNone) {
                ArrayList<Friend> tarrayList = FriendsManager.get().getFriendsByName("", Friend.FriendType.FriendsFavorite, true);
                mLSinfoFavorite_iv.setVisibility(View.VISIBLE);
                mLSinfoFavorite_tv.setVisibility(View.VISIBLE);
                mLSinfoBearing_iv.setVisibility(View.VISIBLE);
                mLSinfoDistance_tv.setVisibility(View.VISIBLE);

                // Friend priority is the highlighted friend, then the nearest favorite, then the
                // nearest of all. The arrow tint tells which one was chosen.
                if (FriendsManager.get().getFriendHighlighted().length() > 0) {//an highlighted friend is present
                    friend = FriendsManager.get().getFriend(FriendsManager.get().getFriendHighlighted());
                    mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.ls_friend_highlight_color, null));
                }

                if (tarrayList != null && tarrayList.size() > 0) {// there are favorite friends
                    mLSinfoFavorite_tv.setText(Utility.spannableStringForUnits(String.format("%s ", tarrayList.size()), getContext()));
                    if (friend == null) {// no highlighted friend, take the nearest favorite
                        Collections.sort(tarrayList, new Friend.DistanceComparator());
                        friend = tarrayList.get(0);
                        mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.re_master_color, null));
                    }
                } else {//the favorite tv element is reset
                    mLSinfoFavorite_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                }

                if (FriendsManager.get().getDrawingStatus() == Friend.FriendType.FriendsAll) {// there are also normal friends
                    tarrayList = FriendsManager.get().getFriendsByName("", Friend.FriendType.FriendsAll, true);
                    mLSinfoAll_tv.setVisibility(View.VISIBLE);
                    if (tarrayList != null && tarrayList.size() > 0) {//normal users are present
                        mLSinfoAll_tv.setText(Utility.spannableStringForUnits(String.format("%s ", tarrayList.size()), getContext()));
                        if (friend == null) {// no nearest friend found yet, take the nearest of all
                            Collections.sort(tarrayList, new Friend.DistanceComparator());
                            friend = tarrayList.get(0);
                            if (APPTYPE.equalsIgnoreCase("TerraMap"))
                                mLSinfoBearing_iv.setColorFilter(getResources().getColor(mColorButtonsResID, null));
                            else
                                mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.white, null));
                        }
                    } else {//the all tv element is reset
                        mLSinfoAll_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    }
                } else {
                    mLSinfoAll_tv.setVisibility(View.GONE);
                }

                if (friend != null) {//draw the distance and bearing to the nearest, if exists
                    mLSinfoDistance_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(friend.getDistanceFromGPS(), false), getContext()));
                    // Float.MAX_VALUE means there is no bearing, and bearings within ±0.03 of zero
                    // use the plain arrow instead of a rotated bitmap.
                    if (friend.getBearingFromGPS() != Float.MAX_VALUE
                            && (friend.getBearingFromGPS() > 0.03 || friend.getBearingFromGPS() < -0.03)) { //if a bearing exists, draw it
                        Log.i("MapFragmentClass", "Implent bearing icon rotation");
                        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow_x);
                        int size = image.getHeight();
                        Bitmap rotatedBitmap = PictureUtility.rotateBitmap(image, (float) friend.getBearingFromGPS());

                        // Rotation enlarges the bitmap's bounding box. Cropping back to the
                        // original height keeps the icon the same size at every angle.
                        Bitmap croppedBitmap = PictureUtility.getCroppedToSquareBitmap(rotatedBitmap, size);
                        BitmapDrawable drawable = new BitmapDrawable(croppedBitmap);
                        mLSinfoBearing_iv.setImageDrawable(drawable);
                    } else {
                        Log.d("MapFragmentClass", "Bearing icon not rotated");
                        mLSinfoBearing_iv.setImageResource(R.drawable.arrow_x);

                    }
                } else {
                    mLSinfoDistance_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    Log.d("MapFragmentClass", "Bearing icon when no nearest");
                }
            } else {
                mLSinfoBearing_iv.setVisibility(View.GONE);
                mLSinfoFavorite_iv.setVisibility(View.GONE);
                mLSinfoFavorite_tv.setVisibility(View.GONE);
                mLSinfoDistance_tv.setVisibility(View.GONE);
                // With friend drawing off, the "all" text view is reused to show the display-off
                // message.
                mLSinfoAll_tv.setVisibility(View.VISIBLE);
                mLSinfoAll_tv.setText(getResources().getString(R.string.ls_displayoff));
            }

            int totFriends = FriendsManager.get().totFriendsWithPendingMessages();
            if (mLSinfo_ll.getVisibility() == View.VISIBLE && totFriends > 0) {
                mPendingChats_bt.setVisibility(View.VISIBLE);
                mPendingChats_bt.setText(String.valueOf(totFriends));
            } else {
                mPendingChats_bt.setVisibility(View.GONE);
            }
        } else {
            mLSinfo_ll.setVisibility(View.GONE);
            mPendingChats_bt.setVisibility(View.GONE);
        }
    }




    private void stopExternalDataConnections() {
        ConnectionServer.get(getActivity()).stopConnections();
    }

    private void startGPSService() {
        // Does nothing until the GPS service is set.
        if(mGPSService!=null) {
            mGPSService.startGPSService("MapFragment", mGPSReceiver);
            // When the provider check fails, the status is forced to 0 before the GPS indicator is
            // refreshed.
            if (!checkGPSProvider())
                mGPSStatus = 0;
            refreshGPSStatus();
        }
    }



    /**
     * get the current vertical position in the screen of the compass
     *
     * @return Distance in pixel
     */
    public static int getCompassVerticalPosition() {
        return mCompassVerticalPosition;
    }


    public void startWiFiSettings() {
        ((MapActivity) getActivity()).startMyActivity(getActivity(), WiFiSettingsActivity.class, WiFiSettingsFragment.class, false, null, false);
    }

    // convert from dp to px
    private int dp2px(Context context, int dpValue) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 140dp at density 2.625
        // gives 367.5, which becomes 368.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void setZoomButtons() {
        // set zoom buttons status
        // the zoom control buttons are disabled if at the limits
        if (mMapView.getMapZoom() >= mMapView.getMaxZoomLevel()) {
            mZoomInButton.setAlpha(0.5f);
        } else {
            mZoomInButton.setAlpha(1.0f);
        }
        if (mMapView.getMapZoom() <= mMapView.getMinZoomLevel()) {
            mZoomOutButton.setAlpha(0.5f);
        } else {
            mZoomOutButton.setAlpha(1.0f);
        }
    }





    /**
     * static getter for map view width on screen
     *
     * @return width of screen
     */
    public static int mapWidthOnScreen() {
        return sMapWidthOnScreen;
    }

    private void checkMapWidthOnScreen() {
        // Delayed by one second so the container has been laid out. A width of 0 still gets copied
        // to sMapWidthOnScreen, but the tide box is left unchanged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // check the map view width to get the actual width;
                // the tide simulation box has to be included in the map layout.
                if (getView() != null) {
                    FrameLayout mapViewContainer = getView().findViewById(R.id.fm_mapview);

                    mMapWidthOnScreen = mapViewContainer.getWidth();

                    Log.d("MapFragmentClass", "Map width = " + mMapWidthOnScreen);

                    if (mMapWidthOnScreen != 0 && m_ll_tideSimulation != null) {
                        int minimumBoxSize = dp2px(getContext(), 220);
                        int maximumBoxSize = dp2px(getContext(), 1000);
                        int actualBoxSize = mMapWidthOnScreen - dp2px(getContext(), 140);


                        // Box width is the map width minus 140dp, clamped to 220..1000dp. With a
                        // 1080 px map at density 3 that is 1080 - 420 = 660 px, under 660 + 10, so
                        // the box stays at 660 px and the time text drops to 16 (unit 1 is dip).
                        if (actualBoxSize < (minimumBoxSize + 10)) {
                            m_tv_tidesim_time.setTextSize(1, 16);
                            //keep the minimum box size and use a smaller time text
                            actualBoxSize = minimumBoxSize;
                        } else if (actualBoxSize > maximumBoxSize) {
                            actualBoxSize = maximumBoxSize;
                        }
                        m_ll_tideSimulation.getLayoutParams().width = actualBoxSize;
                    }

                    sMapWidthOnScreen = mMapWidthOnScreen;


                    int[] XY = new int[2];
                    mapViewContainer.getLocationOnScreen(XY);
                    Log.d("MapFragmentClass", "DBGPOPUP inizio mappa x " + XY[0] + " y " + XY[1]);

                    // Screen origin of the map container, stored for later positioning of popups
                    // relative to the map.
                    mLastMapX = (float) XY[0];
                    mLastMapY = (float) XY[1];

                    Log.d("MapFragmentClass", "DBGPOPUP inizio mappa xf " + mLastMapX + " yf " + mLastMapY);

                }
            }
        }, 1000);
    }

    /**
     * static getter for last GPS known position
     *
     * @return last GPS location coordinated if available, else null
     */
    public static myGeoPoint getLastGPSPosition() {
        // Returns a new point on each call, or null before the first fix.
        if (mLastLocation != null)
            return new myGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        return null;
    }

    /**
     * move the program flow to the anchor settings activity.
     */
    public void startAnchorSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixvimex.GlobalSettings.caller", "CallForAnchorSettings");

        ((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, bundle, false);
    }

    /**
     * close the MainMenu view
     */
    private void closeMenuSettings() {
        sendMainMenuClosedAction();
    }


    private void closeEditSmartRoutingView() {
        sendEditSmartRoutingClosedAction();
    }

    private void sendEditSmartRoutingClosedAction() {
        Intent intent = new Intent("Gec_Event_EditViewClosed");
        // "stop_edit" is added only when route editing has already ended.
        if (!RouteManager.get().isEditing()) {
            intent.putExtra("stop_edit", true);
        }
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void sendMainMenuClosedAction( ) {
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");

        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void showProgressAt(float x, float y) {
        mCircleProgressView.getWidth();

        // circleSize is in dp. Subtracting half its pixel size centres the circle on the touch
        // point.
        mCircleProgressView.setX(x - PictureUtility.dp2px(getContext(), circleSize)/2f);
        mCircleProgressView.setY(y - PictureUtility.dp2px(getContext(), circleSize)/2f);
        mCircleProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mCircleProgressView.setVisibility(View.INVISIBLE);
        // Clearing the flag here means any later UP or CANCEL also ends the long-press state.
        isLongPress = false;
    }

    private void startProgressAnimation(Runnable onComplete) {
        // Ottieni il timeout per il long press
        ViewConfiguration.get(getContext());
        int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        Log.v("MapFragmentClass", " longPressTimeout: " + longPressTimeout);

        // Calcola l'incremento di angolo per frame
        // 360 gradi in X millisecondi, aggiornando ogni 16ms (60fps)
        float angleIncrement = 360f / (longPressTimeout / 16.666666f);
        // Held in an array so the inner Runnable can update it between frames.
        final float[] currentAngle = {0f};

        // Imposta il flag di animazione
        isAnimating = true;

        // Crea il runnable per l'animazione
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) return;

                currentAngle[0] += angleIncrement;
                // Clamped so the last frame draws exactly a full circle and the loop below ends.
                if (currentAngle[0] > 360f) {
                    currentAngle[0] = 360f;
                }

                // Aggiorna sia l'angolo che lo spessore del cerchio
                mCircleProgressView.setSweepAngle(currentAngle[0]);
                mCircleProgressView.setStrokeWidthAnimated(currentAngle[0]);

                // onComplete runs both when the circle is full and when the view stops being
                // visible before then.
                if (currentAngle[0] < 360f && mCircleProgressView.getVisibility() == View.VISIBLE) {
                    // Continua l'animazione
                    progressHandler.postDelayed(this, 16); // 60fps
                } else {
                    // Termina l'animazione e chiama il callback
                    isAnimating = false;
                    onComplete.run();
                }
            }
        };

        // Ritardo la partenza dell'animazione per sincronizzarla con il riconoscimento del long press
        progressHandler.postDelayed(progressRunnable, 100);
    }

    private void cancelProgressAnimation() {
        isAnimating = false;
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        // Reset dell'angolo e dello spessore
        mCircleProgressView.setSweepAngle(0f);
        mCircleProgressView.setStrokeWidthAnimated(0f);
    }





    @Override
    public void onDispatchTouchEvent(MotionEvent event) {
        if (gestureDetectorCompat != null) {
            // The gesture detector sees every event before the progress circle is cancelled, so it
            // still gets the final UP.
            gestureDetectorCompat.onTouchEvent(event);
        }
        Log.v("MapFragmentClass", " fase detection event: " + event.getAction());

        // Only a full UP or CANCEL aborts the progress circle. Lifting a second finger gives
        // ACTION_POINTER_UP, which getAction() does not match here.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            Log.v("MapFragmentClass", " fase detection event");

            hideProgress();
            cancelProgressAnimation();

        }
    }





    /**
     * locks the screen orientation
     */
    private void lockOrientation() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * unlocks the screen orientation
     */
    private void unlockOrientation() {
        // Reverts only a lock made here, so any other requested orientation is left as it is.
        if( getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void setViewsTilesSelected(){
    }




    private void updateCompassVerticalPosition() {
    }


}
