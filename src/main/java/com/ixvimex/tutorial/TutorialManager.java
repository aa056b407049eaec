/*
 * Drives the app's guided tutorials: step-by-step TapTargetView highlights over the map buttons,
 * the settings sections, chart-grid tiles, map gestures and route editing, plus an onboarding
 * variant of the button tour. Each tour keeps its step in contaId and its kind in the preference
 * Tutorial_status_sequence. getListView builds the ordered targets for whichever kind is stored.
 * navigationSequenceBar shows a popup bar whose back, exit and next buttons call statusNavPlayer,
 * which moves the index and dispatches to the sequence method for the stored kind. Other screens
 * are driven through local broadcasts, and saveStatusTutorial with restoreStatusSequence carries a
 * tour across activity re-creation.
 */
package com.ixvimex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DialogPopup;
import com.ixvimex.GCInterface.myAnnotation;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapListener;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.MapFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.onBoarding.OnBoardingManager;
import com.ixvimex.sail250.Sail250OnBoardingActivity;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.UIUtility;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * One shared instance sits in sTutorial, and every sequence method reads and writes the same
 * fields (contaId, mListView, popupWindow, tapTargetView), so only one tour can be in progress at
 * a time. The view and popup calls must run on the UI thread, as Android requires for views.
 */
public class TutorialManager {
    private static final String TAG = "TutorialManager";


    /**
     * Instance made by the last get(view, activity, mapView) call; get() returns it.
     */
    private static TutorialManager sTutorial;
    /**
     * Map activity that all view lookups, overlays and broadcasts go through;
     * restoreStatusSequence replaces it.
     */
    private Activity mActivity;
    private myMapView mMapView;
    /**
     * Root layout the bar is shown over; its display metrics also give the grid tour's screen
     * centre.
     */
    private View mView;
    /**
     * Set by sequenceGridCharts and sequenceMapGesture; the camera demos, the grid exit zoom-out
     * and the grid tile search use it.
     */
    private MapboxMap mMapboxMap;
    private myMapListener mMapListener;
    /**
     * Touch overlay frame: the target of every gesture step and the first entry of the editing
     * list.
     */
    private FrameLayout mFrameTouch;
    /**
     * Grid overlay frame; the constructor does not look it up, but the grid branch of getListView
     * and restoreStatusSequence do.
     */
    private FrameLayout mFrameGrid;
    /**
     * Back/exit/next bar; every navigationSequenceBar call replaces it with a new popup.
     */
    private PopupWindow popupWindow;
    /**
     * Lottie hand animations: mTouch for zoom in and the long press, mDoubleTouchOut for zoom out,
     * mRotation for both rotations, mSwipe for both swipes and mGridTouch for the grid taps.
     */
    private LottieAnimationView mTouch;
    private LottieAnimationView mDoubleTouchOut;
    private LottieAnimationView mRotation;
    private LottieAnimationView mSwipe;
    private LottieAnimationView mGridTouch;
    private myMarker mMarker = null;
    /**
     * Target radius for the settings tour, which sets it to 150.
     */
    private int radiusView = 0;
    /**
     * Root view of the settings activity, used as the bar's parent during the settings tour.
     */
    private View mViewSettings;
    private View mSearchButton;
    private View mRecButton;
    private DialogPopup mAlertPopUp;
    private View mSettingsButton;
    private View mGridButton;
    private View mGPSButton;
    private View mCameraButton;
    private View mZoomInButton;
    private View mZoomOutButton;
    private View mWeatherButton;
    private View mButtonScale;
    private View mDownloadButton;
    /**
     * Content of the current bar; a tour that cannot build its list hides it.
     */
    private View popupView;
    /**
     * Settings activity whose sections the settings tour highlights; exiting that tour clears it.
     */
    private Activity activitySetting;
    private TextView mHelpSection;
    private ImageView mStoreSection;
    private ImageView mMyBoatSection;
    private ImageView mAnchorAlarmsection;
    private ImageView mOverlaySection;
    private ImageView mMasterSection;
    private ImageView mCommunitySection;
    private ImageView mMapCustomization;
    private ImageView mUnitsSection;
    private ImageView mGeneralSection;
    private TextView mHidebuttonsSection;
    private TextView mDisclaimersection;
    /**
     * Marker drawn on the tile in grid steps 3 to 5; it is deleted by its icon name before another
     * step draws its own.
     */
    private myMarker mNewMarker = null;
    /**
     * Overlay currently shown; the bar's buttons dismiss it before they move to another step.
     */
    private TapTargetView tapTargetView = null;
    /**
     * Current step index into mListView or mListGestures. It is -1 while the grid button step
     * shows, before the grid opens. saveStatusTutorial and the exit button store it under
     * Tutorial_id_sequence.
     */
    private int contaId = 0;
    /**
     * Screen centre in pixels, computed by mRunnableGrid.
     */
    private int xAxis;
    private int yAxis;
    /**
     * Counts taps on the target of grid step 0; exiting the grid tour resets it.
     */
    private int firstTapTarget = 0;
    /**
     * Ordered target views for the current tour; null means it has not yet been built for the
     * bound activity.
     */
    private ArrayList<View> mListView;
    /**
     * Raw animation ids for the six gesture steps, in step order.
     */
    private ArrayList<Integer> mListGestures;
    /**
     * In-memory copy of the tour kind. Sequence methods assign it, and getStatusSequence
     * overwrites it from preferences.
     */
    private String mStatusSequence;
    /**
     * Markers handed to the annotation layer during the grid tour.
     */
    private ArrayList<myAnnotation> annotationsList;
    /**
     * Layer that holds the grid tour markers; setTile requests a new one on each call.
     */
    private myAnnotationLayer mAnnotationLayer;
    /**
     * Grid tile source; mRunnableGrid assigns it before the first setTile.
     */
    private GECTileManager mGecTileManager;
    /**
     * Tile chosen by the centre search; it is null until then and again after exit. The grid
     * branches of the bar's buttons act only while it is set.
     */
    private GECTile mTile = null;
    private LinearLayout ll_footer;
    /**
     * End flag for each tour, mirrored to preferences when that tour is exited.
     */
    boolean mButtonsSequenceEnd = false;
    boolean mGridSequenceEnd = false;
    boolean mGestureSequenceEnd = false;
    boolean mEditingsSequence = false;
    boolean mSettingsSequenceEnd = false;
    private boolean isActive = false;
    private LinearLayout ll_navBar;
    private View mTabEditOptions;
    private View mViewStartingPoint;
    private View mSave;
    private View mDelete;
    private View mAddWP;
    private boolean mResultTouch = false;
    /**
     * Preferences file holding all tutorial state: kind, step, active flag and end flags.
     */
    private SharedPreferences mPrefs;
    /**
     * Colour resource id, resolved by name in the constructor.
     */
    private int mColorButtonsResID;

    /**
     * Created while the manager is built, so it binds to that thread's Looper; it runs the delayed
     * camera demos and the grid tile search.
     */
    private Handler handler = new Handler();
    /**
     * Finds the grid tile under the screen centre and starts grid step 0 on it. The grid's next
     * button posts it 500 ms after opening the grid.
     */
    private Runnable mRunnableGrid = new Runnable() {
        public void run() {
            // Screen centre from the display metrics: for example, a 1080x2400 display gives (540,
            // 1200).
            xAxis = mView.getResources().getDisplayMetrics().widthPixels / 2;
            yAxis = mView.getResources().getDisplayMetrics().heightPixels / 2;
            PointF point = new PointF();
            point.set(xAxis, yAxis);
            // Converts that screen pixel to a geographic position through Mapbox's projection;
            // sequenceGridCharts sets mMapboxMap before the next button can post this runnable.
            LatLng latLngDest = mMapboxMap.getProjection().fromScreenLocation(point);
            // Finds the tile containing that position at the fixed vector-tile zoom level, so the
            // result does not depend on the current map zoom.
            myMapTile myMapTile = com.ixvimex.GCInterface.myMapTile.latlongToTile(new myGeoPoint(latLngDest.getLatitude(), latLngDest.getLongitude()), MobileAppConstants.VECTORTILEZOOMLEVEL);
            // mGecTileManager is first assigned here; setTile, called below and later from the
            // bar, relies on it.
            mGecTileManager = GECTileManager.get(mMapView);
            Log.v(TAG, "Tile: " + myMapTile.getTileid());
            // Each grid tile whose GEC id contains the centre tile's id is selected in turn, so
            // with several matches setTile runs once per match and mTile ends as the last one.
            // With no match mTile stays null, and only the exit button still acts in the grid
            // tour.
            for (GECTile gecTile : mGecTileManager.getAllGridTiles()) {
                if (gecTile.getGECId().contains(myMapTile.getTileid())) {
                    mTile = gecTile;
                    setTile(mTile);
                    // Each selection is announced to local receivers with the
                    // Gec_selected_tile_tutorial action.
                    Intent intent = new Intent("Gec_selected_tile_tutorial");
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Private, so instances come only from get(view, activity, mapView). It binds to the
     * activity's tutorial overlays and editing controls, which the layout must contain, and to the
     * preferences file that holds all tutorial state.
     */
    private TutorialManager(View view, Activity activity, myMapView myMapView) {
        mActivity = activity;
        mMapView = myMapView;
        mView = view;
        // Looks up the colour named text_color at run time. getIdentifier returns 0 when no such
        // colour exists, and every TapTarget colour and the bar's icon tint use this id.
        mColorButtonsResID = mActivity.getResources().getIdentifier("text_color", "color", mActivity.getPackageName());
        mFrameTouch = mActivity.findViewById(R.id.fm_tutorial);
        mTouch = mActivity.findViewById(R.id.iv_touch_icon);
        mDoubleTouchOut = mActivity.findViewById(R.id.iv_touch_icon_out);
        mRotation = mActivity.findViewById(R.id.iv_rotation_icon);
        mSwipe = mActivity.findViewById(R.id.iv_swipe_icon);
        mGridTouch = mActivity.findViewById(R.id.iv_single_toucch);
        // The capacity of 50 is only an initial size; in the grid steps the list is cleared before
        // each add, so it holds at most one marker.
        annotationsList = new ArrayList<>(50);
        mTabEditOptions = mActivity.findViewById(R.id.ll_editOptions);
        mViewStartingPoint = mActivity.findViewById(R.id.ll_editOptionsTutorial);
        mSave = mActivity.findViewById(R.id.ib_save);
        mDelete = mActivity.findViewById(R.id.ib_delete);
        mAddWP = mActivity.findViewById(R.id.ib_addDestination);
        // Everything the tours persist lives in this private file, so the state outlives the
        // activity and the process.
        mPrefs = mActivity.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Always builds a fresh instance and replaces the shared one, so field state (contaId,
     * mListView, the bar) starts over and only preferences carry across. It must be called on a
     * thread with a Looper, because the handler field is created during construction.
     */
    public static TutorialManager get(View view, Activity activity, myMapView myMapView) {
        sTutorial = new TutorialManager(view, activity, myMapView);
        return sTutorial;
    }

    /**
     * Returns the instance from the last get(view, activity, mapView), or null if that was never
     * called.
     */
    public static TutorialManager get()
    {
        return sTutorial;
    }

    /**
     * Appends the targets for the kind stored in preferences (not mStatusSequence) to mListView in
     * display order; for gestures it appends raw animation ids to mListGestures instead. It
     * appends rather than replaces, so callers run it only while the list is null or just cleared.
     * A stored kind that matches no branch, such as Tutorial_start, leaves both lists as they
     * were.
     */
    private void getListView() {

        String status = getStatusSequence();
        // Matching is by substring, and the order of the else-if chain decides which kind is tried
        // first.
        if (status.contains("Tutorial_Buttons_status")) {
            mSearchButton = mActivity.findViewById(R.id.Search_imageButton);
            mRecButton = mActivity.findViewById(R.id.imageButtonTrackRecording);
            mGPSButton = mActivity.findViewById(R.id.Center_imageButton);
            mCameraButton = mActivity.findViewById(R.id.camera_button);
            mSettingsButton = mActivity.findViewById(R.id.global_settings_imagebutton);
            mGridButton = mActivity.findViewById(R.id.buttonGrid);
            mZoomInButton = mActivity.findViewById(R.id.zoom_in_imagebutton);
            mZoomOutButton = mActivity.findViewById(R.id.zoom_out_imagebutton);
            mWeatherButton = mActivity.findViewById(R.id.ib_weather);
            mButtonScale = mActivity.findViewById(R.id.scritta_scale);
            if (mListView == null)
                mListView = new ArrayList<>();
            // contaId indexes this list, so the tour starts on the GPS centre button. There are
            // ten targets normally and nine in the TerraMap build, which leaves out the weather
            // button.
            mListView.add(mGPSButton);
            mListView.add(mRecButton);
            mListView.add(mSearchButton);
            mListView.add(mCameraButton);
            mListView.add(mZoomInButton);
            mListView.add(mZoomOutButton);
            mListView.add(mButtonScale);
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                mListView.add(mWeatherButton);
            mListView.add(mSettingsButton);
            mListView.add(mGridButton);
        } else if (status.contains("Tutorial_status_onboarding")) {
            mSearchButton = mActivity.findViewById(R.id.Search_imageButton);
            mRecButton = mActivity.findViewById(R.id.imageButtonTrackRecording);
            mGPSButton = mActivity.findViewById(R.id.Center_imageButton);
            mCameraButton = mActivity.findViewById(R.id.camera_button);
            mSettingsButton = mActivity.findViewById(R.id.global_settings_imagebutton);
            mGridButton = mActivity.findViewById(R.id.buttonGrid);
            mZoomInButton = mActivity.findViewById(R.id.zoom_in_imagebutton);
            mZoomOutButton = mActivity.findViewById(R.id.zoom_out_imagebutton);
            mWeatherButton = mActivity.findViewById(R.id.ib_weather);
            mButtonScale = mActivity.findViewById(R.id.scritta_scale);
            if (mListView == null)
                mListView = new ArrayList<>();
            mListView.add(mGPSButton);
            mListView.add(mRecButton);
            mListView.add(mSearchButton);
            mListView.add(mCameraButton);
            mListView.add(mZoomInButton);
            mListView.add(mZoomOutButton);
            mListView.add(mButtonScale);
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                mListView.add(mWeatherButton);
            mListView.add(mSettingsButton);
            mListView.add(mGridButton);
        } else if (status.contains("Tutorial_settings_status")) {
            if (mListView == null)
                mListView = new ArrayList<>();
            // These sections belong to the settings activity, so sequenceSettings must have set
            // activitySetting before this branch runs.
            mHelpSection = activitySetting.findViewById(R.id.tv_settings_gotohelp);
            mStoreSection = activitySetting.findViewById(R.id.iv_store);
            mMyBoatSection = activitySetting.findViewById(R.id.iv_myBoat);
            mAnchorAlarmsection = activitySetting.findViewById(R.id.iv_anchorAlarm);
            mOverlaySection = activitySetting.findViewById(R.id.iv_overlay);
            mMasterSection = activitySetting.findViewById(R.id.iv_mastet_title);
            mCommunitySection = activitySetting.findViewById(R.id.iv_community_title);
            mMapCustomization = activitySetting.findViewById(R.id.iv_map_customization);
            mUnitsSection = activitySetting.findViewById(R.id.iv_unit_title);
            mGeneralSection = activitySetting.findViewById(R.id.iv_general_section);
            mHidebuttonsSection = activitySetting.findViewById(R.id.tv_settings_hidebuttons);
            mDisclaimersection = activitySetting.findViewById(R.id.tv_settings_disclaimer);
            ll_footer = activitySetting.findViewById(R.id.ll_footer);
            // Twelve targets normally and nine for TerraMap, which drops the store, anchor alarm
            // and master sections. updateSettingScroll's index-to-section table and its wrap point
            // (12 or 9) follow these counts.
            mListView.add(mHelpSection);
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                mListView.add(mStoreSection);
            }
            mListView.add(mMyBoatSection);
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                mListView.add(mAnchorAlarmsection);
            }
            mListView.add(mOverlaySection);
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                mListView.add(mMasterSection);
            }
            mListView.add(mCommunitySection);
            mListView.add(mMapCustomization);
            mListView.add(mUnitsSection);
            mListView.add(mGeneralSection);
            mListView.add(mHidebuttonsSection);
            mListView.add(mDisclaimersection);
        } else if (status.contains("Tutorial_grid_status")) {
            if (mListView == null)
                mListView = new ArrayList<>();
            // Every grid step highlights the grid overlay frame except index 1, which is the
            // download button. setTile wraps contaId back to 0 after 5 (after 4 for TerraMap).
            mGridButton = mActivity.findViewById(R.id.buttonGrid);
            mDownloadButton = mActivity.findViewById(R.id.inizia_download);
            mFrameGrid = mActivity.findViewById(R.id.fm_tutorial_grid);
            mListView.add(mFrameGrid);
            mListView.add(mDownloadButton);
            mListView.add(mFrameGrid);
            mListView.add(mFrameGrid);
            mListView.add(mFrameGrid);
            mListView.add(mFrameGrid);
            mListView.add(mFrameGrid);
            mListView.add(mFrameGrid);
        } else if (status.contains("Tutorial_gesture_status")) {
            // Gesture steps use animation ids rather than views. parsejSon loads the entry at
            // contaId, so this order must match sequenceMapGesture's steps: zoom in, zoom out, two
            // rotations, two swipes.
            if (mListGestures == null)
                mListGestures = new ArrayList<>();
            mListGestures.add(R.raw.zoomin);
            mListGestures.add(R.raw.zoomout);
            mListGestures.add(R.raw.rotatesinistra);
            mListGestures.add(R.raw.rotatedestra);
            mListGestures.add(R.raw.swipeup);
            mListGestures.add(R.raw.swipedown);
        } else if (status.contains("Tutorial_editingroute_status")) {
            // The editing controls are looked up again on every build, so the list targets the
            // views currently in the activity.
            mTabEditOptions = mActivity.findViewById(R.id.ll_editOptions);
            mViewStartingPoint = mActivity.findViewById(R.id.ll_editOptionsTutorial);
            mSave = mActivity.findViewById(R.id.ib_save);
            mDelete = mActivity.findViewById(R.id.ib_delete);
            mAddWP = mActivity.findViewById(R.id.ib_addDestination);
            if (mListView == null)
                mListView = new ArrayList<>();
            // Seven targets, the first being the touch overlay. The seventh depends on
            // MapFragment.mEditingviewOpen at build time: the back button while the editing view
            // is open, otherwise the measures panel. sequenceEditingRoute rebuilds the list at
            // step 6 so this choice is current.
            mListView.add(mFrameTouch);
            mListView.add(mViewStartingPoint);
            mListView.add(mTabEditOptions);
            mListView.add(mSave);
            mListView.add(mDelete);
            mListView.add(mAddWP);
            Log.v(TAG, "è aperto: " + MapFragment.mEditingviewOpen);
            if (MapFragment.mEditingviewOpen) {
                mListView.add(mActivity.findViewById(R.id.ib_back));
            } else {
                mListView.add(mActivity.findViewById(R.id.ll_measures));
            }
        }
    }

    //getter setters methods
    public String getStatusSequence() {
        // Reads the stored kind, defaulting to Tutorial_welcome_status when none is stored. It
        // also overwrites mStatusSequence, replacing whatever a sequence method last put in that
        // field.
        mStatusSequence = mPrefs.getString("Tutorial_status_sequence", "Tutorial_welcome_status");
        return mStatusSequence;
    }

    /**
     * apply() writes to disk later but updates the in-memory preferences at once, so a following
     * getStatusSequence already sees the new kind. mStatusSequence is not changed here.
     */
    public void setStatusSequence(String status) {
        mPrefs.edit().putString("Tutorial_status_sequence", status).apply();
    }

    /**
     * Drops mListView, whose entries are views of the current activity, so the next sequence call
     * rebuilds it from whichever activity is bound then. It saves contaId under
     * Tutorial_id_sequence for restoreStatusSequence. The kind write stores back the value just
     * read, so that key is unchanged.
     */
    public synchronized void saveStatusTutorial() {

        if (mListView != null) {
            mListView.clear();
            mListView = null;
        }
        mPrefs.edit().putString("Tutorial_status_sequence", getStatusSequence()).apply();
        mPrefs.edit().putInt("Tutorial_id_sequence", contaId).apply();
    }

    /**
     * Rebinds the manager to a new activity, map and layout, reloads the step index and resumes
     * the stored tour. The button, onboarding and editing tours build the bar first and then show
     * their step; gestures resume at their step; grid and settings tours are reset to 0 and
     * stopped. It shares the instance lock with saveStatusTutorial, so the two never run
     * interleaved.
     */
    public synchronized void restoreStatusSequence(Activity activity, myMapView view, View layout) {

        mActivity = activity;
        mMapView = view;
        mView = layout;
        // The overlay views are looked up again in the new activity; mFrameGrid is included here,
        // unlike in the constructor.
        mFrameTouch = mActivity.findViewById(R.id.fm_tutorial);
        mTouch = mActivity.findViewById(R.id.iv_touch_icon);
        mDoubleTouchOut = mActivity.findViewById(R.id.iv_touch_icon_out);
        mRotation = mActivity.findViewById(R.id.iv_rotation_icon);
        mSwipe = mActivity.findViewById(R.id.iv_swipe_icon);
        mFrameGrid = mActivity.findViewById(R.id.fm_tutorial_grid);
        mGridTouch = mActivity.findViewById(R.id.iv_single_toucch);
        annotationsList = new ArrayList<>(50);
        String statusSequence = mPrefs.getString("Tutorial_status_sequence", "Tutorial_welcome_status");
        // Falls back to the in-memory index when no index was saved.
        contaId = mPrefs.getInt("Tutorial_id_sequence", contaId);
        if (statusSequence.contains("Tutorial_Buttons_status")) {
            // The bar must exist before sequenceButtons runs, because that method dismisses or
            // moves popupWindow on every step.
            navigationSequenceBar(contaId);
            sequenceButtons();
        } else if (statusSequence.contains("Tutorial_grid_status")) {
            // Grid and settings tours are not resumed. contaId is reset only in memory, and
            // stopTutorial clears the flags but leaves the stored kind as it was.
            contaId = 0;
            stopTutorial();
        } else if (statusSequence.contains("Tutorial_gesture_status")) {
            // sequenceMapGesture never touches popupWindow, so here the bar can be built after the
            // step is shown.
            sequenceMapGesture(contaId);
            navigationSequenceBar(contaId);
        } else if (statusSequence.contains("Tutorial_settings_status")) {
            contaId = 0;
            stopTutorial();
        } else if (statusSequence.contains("Tutorial_status_onboarding")) {
            navigationSequenceBar(contaId);
            sequenceButtonsOnBoarding();
        } else if (statusSequence.contains("Tutorial_editingroute_status")) {
            navigationSequenceBar(contaId);
            sequenceEditingRoute(contaId);
        }
    }

    /**
     * On screens under 7 inches, other than the odroidm1 model, a landscape activity is asked to
     * switch to portrait. When Postopone_tutorial_later is set, orientation goes back to the
     * sensor afterwards, overriding that request.
     */
    private void rotateScreen(Activity activity) {
        if (UIUtility.screenSizeinch(activity) < 7 && !Build.MODEL.equalsIgnoreCase("odroidm1")) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        if (mPrefs.getBoolean("Postopone_tutorial_later", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Same size and model test as rotateScreen, but it reports the outcome. It returns true only
     * when a small screen was in landscape and portrait was requested; it returns false for larger
     * screens, the odroidm1 model, or an activity already in portrait.
     */
    public boolean orientationScreenTutorial(Activity activity) {
        if (UIUtility.screenSizeinch(activity) < 7 && !Build.MODEL.equalsIgnoreCase("odroidm1")) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return false;
    }

    /**
     * Onboarding version of the button tour. It walks the same targets and then, at index equal to
     * the list size, shows one extra welcome target on the settings button with the final-tutorial
     * text. It does not set the active flag. popupWindow must already exist, because the bar is
     * moved on every step.
     */
    public void sequenceButtonsOnBoarding() {
        mStatusSequence = "Tutorial_status_onboarding";
        // If the stored kind builds no list, the tour is abandoned by hiding the bar content and
        // storing Tutorial_start; popupView must exist on that path.
        if (mListView == null) {
            getListView();
            if (mListView == null) {
                popupView.setVisibility(View.GONE);
                if (mListView != null) {
                    mListView.clear();
                    mListView = null;
                }
                setStatusSequence("Tutorial_start");
                return;
            }
        }
        View v;
        // Past the regular targets, the settings button is used to place the bar, matching the
        // final welcome step below.
        if (contaId < mListView.size())
            v = mListView.get(contaId);
        else
            v = mActivity.findViewById(R.id.global_settings_imagebutton);

        // Puts the bar away from the target. A target in the top quarter gets a freshly built bar
        // at the bottom; a lower target makes the bar move to the top, 100 px down. For a 2400 px
        // display the limit is 600, so a target at y = 300 keeps the bar at the bottom and one at
        // y = 2100 moves it up.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int[] location = new int[2];
        if (v != null) {
            v.getLocationOnScreen(location);
        }
        int yPosition = location[1];
        // A null target is handled as if it were at the top, since its location stays (0, 0).
        if (v == null || yPosition <= screenHeight / 4) {
            popupWindow.dismiss();
            navigationSequenceBar(contaId);
        } else {
            popupWindow.showAtLocation(mView, Gravity.TOP, 0, 100);
            popupWindow.update(mView, popupWindow.getWidth(), popupWindow.getHeight());
        }
        // The extra final step. contaId equals the list size only after the last regular target,
        // and the title depends on the build type.
        if (contaId == mListView.size()) {
            String titleTooltip;
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                titleTooltip = mActivity.getString(R.string.welcome);
            else
                titleTooltip = mActivity.getString(R.string.welcome_terra);
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(mActivity.findViewById(R.id.global_settings_imagebutton), titleTooltip, mActivity.getString(R.string.final_tutorial))
                            // All options below are optional
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(1f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextAlpha(1f)
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(50),
                    new TapTargetView.Listener() {
                        // A tap on the target does not advance: the base listener dismisses the
                        // overlay and the same step is shown again.
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceButtonsOnBoarding();
                        }

                        // An outer-circle tap advances, but at the final step contaId is never
                        // pushed past the list size, so the welcome target is shown again. Only
                        // the bar's next or exit button ends the tour there.
                        public void onOuterCircleClick(TapTargetView view) {
                            super.onOuterCircleClick(view);

                            if (mListView != null) {
                                if (contaId < mListView.size()) {
                                    contaId++;
                                }
                            }
                            tapTargetView.dismiss(true);
                            //restart sequence
                            sequenceButtonsOnBoarding();
                        }
                    });
        } else {
            // Regular step: the view's content description becomes the title and its transition
            // name the description, so those two layout attributes carry the tutorial text. The
            // radius is half the view's width.
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(mListView.get(contaId), mListView.get(contaId).getContentDescription(), mListView.get(contaId).getTransitionName())
                            // All options below are optional
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextAlpha(1f)
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(mListView.get(contaId).getWidth() / 2),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceButtonsOnBoarding();
                        }

                        // No upper check here, so one tap past the last regular view reaches the
                        // final welcome step at index equal to the size.
                        public void onOuterCircleClick(TapTargetView view) {
                            super.onOuterCircleClick(view);

                            contaId++;
                            tapTargetView.dismiss(true);
                            //restart sequence
                            sequenceButtonsOnBoarding();
                        }
                    });
        }
    }

    /**
     * Standard button tour. It marks the tutorial active, builds the list if needed, wraps the
     * index to 0 past the end so the tour loops, and abandons the tour if a target view is missing
     * from the layout. It then places the bar and highlights the target at contaId. popupWindow
     * must already exist.
     */
    public void sequenceButtons() {
        mStatusSequence = "Tutorial_Buttons_status";
        this.setIsActive(true);
        View v;
        Log.v(TAG, "sequence buttons stars");
        if (mListView == null) {
            getListView();
            if (mListView == null) {
                popupView.setVisibility(View.GONE);
                if (mListView != null) {
                    mListView.clear();
                    mListView = null;
                }
                setStatusSequence("Tutorial_start");
                return;
            }
        }
        // Looping example: with ten targets, a next press that gives index 10 becomes 0, and the
        // GPS button is shown again.
        if (contaId >= mListView.size()) {
            contaId = 0;
        }
        v = mListView.get(contaId);
        // findViewById found no such view in the current layout: the bar content is hidden and
        // Tutorial_start is stored, ending the tour without showing anything.
        if (v == null) {
            popupView.setVisibility(View.GONE);
            if (mListView != null) {
                mListView.clear();
                mListView = null;
            }
            setStatusSequence("Tutorial_start");
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int[] location = new int[2];
        if (v != null) {
            v.getLocationOnScreen(location);
        }
        int yPosition = location[1];
        if (v == null || yPosition <= screenHeight / 4) {
            popupWindow.dismiss();
            navigationSequenceBar(contaId);
        } else {
            popupWindow.showAtLocation(mView, Gravity.TOP, 0, 100);
            popupWindow.update(mView, popupWindow.getWidth(), popupWindow.getHeight());
        }
        // Empty strings replace missing attributes, so the title and description passed to
        // TapTarget are never null.
        String contentDescription = "";
        String contentTitle = "";
        if (v.getContentDescription() != null)
            contentDescription = v.getContentDescription().toString();
        if (v.getTransitionName() != null)
            contentTitle = v.getTransitionName();

        tapTargetView = TapTargetView.showFor(mActivity,
                TapTarget.forView(v, contentDescription, contentTitle)
                        // All options below are optional
                        .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                        .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                        .titleTypeface(Typeface.DEFAULT_BOLD)
                        .titleTextColor(R.color.white)      // Specify the color of the title text
                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                        .descriptionTextAlpha(1f)
                        .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                        .textColor(R.color.white)            // Specify a color for both the title and description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .cancelable(false)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .targetRadius(mListView.get(contaId).getWidth() / 2),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);      // This call is optional
                        // A tap on the target replays the current step after the base listener
                        // dismisses the overlay.
                        sequenceButtons();
                    }

                    // An outer-circle tap advances; the next call wraps past the end.
                    public void onOuterCircleClick(TapTargetView view) {
                        super.onOuterCircleClick(view);

                        contaId++;
                        tapTargetView.dismiss(true);
                        //restart sequence
                        sequenceButtons();
                    }
                });
    }

    /**
     * Builds the back/exit/next bar as a non-focusable popup, wrap-content wide and 250 px tall,
     * and sets contaId to id. It shows the bar at the bottom of the map layout, or of the settings
     * view during the settings tour. Each call creates a new popup and the field then refers only
     * to it, which is why the sequence methods dismiss the old one before calling here.
     */
    public void navigationSequenceBar(final int id) {
        contaId = id;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.layout_navigation_sequence_bar, null);
        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, 250, false);
        // The parent is chosen by the in-memory mStatusSequence, which sequenceSettings sets;
        // mViewSettings must be non-null in the settings case.
        if (!"Tutorial_settings_status".equals(mStatusSequence)) {
            popupWindow = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.WRAP_CONTENT, 250, false);
            // Show our UI over NavBar
            mView.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 100);
                }
            });
        } else {
            mViewSettings.post(new Runnable() {
                public void run() {
                    // showAtLocation(View parent, int gravity, int x, int y)
                    popupWindow.showAtLocation(mViewSettings, Gravity.BOTTOM, 0, 100);

                }
            });
        }
        ImageButton buttonBack = (ImageButton) popupView.findViewById(R.id.bt_goBack);
        // Tints the arrow icon with the text_color resource; getColor throws if the constructor
        // found no such colour and the id is 0.
        buttonBack.getDrawable().setColorFilter(mActivity.getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        buttonBack.setClickable(true);
        // Back goes one step earlier through statusNavPlayer(1), which stops at 0. In the grid
        // tour it acts only once a tile is selected, because every grid step works on mTile.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mStatusSequence.contains("Tutorial_grid_status")) {
                    if (mTile != null) {
                        tapTargetView.dismiss(true);
                        if (mFrameGrid != null)
                            mGridTouch.setVisibility(View.GONE);
                        tapTargetView = null;
                        statusNavPlayer(1);
                    }
                } else {
                    tapTargetView.dismiss(true);
                    statusNavPlayer(1);
                }
            }
        });

        Button buttonExit = (Button) popupView.findViewById(R.id.bt_exit);
        // Exit tears down the overlay and the bar, then records the end of the current kind in
        // memory and preferences and runs that kind's cleanup. It resets the index to 0, also in
        // preferences, and finishes through statusNavPlayer(2), which ends the tutorial or the
        // onboarding.
        buttonExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tapTargetView != null)
                    tapTargetView.dismiss(true);
                tapTargetView = null;
                popupWindow.dismiss();
                if (mListView != null) {
                    mListView.clear();
                    mListView = null;
                }

                // Each test reads the kind back from preferences, so the branches follow the
                // stored value rather than mStatusSequence.
                if (getStatusSequence().contains("Tutorial_Buttons_status")) {
                    Log.v(TAG, "sequence buttons ends");
                    mButtonsSequenceEnd = true;
                    mPrefs.edit().putBoolean("Gec_Buttons_sequence_end", true).apply();
                } else if (getStatusSequence().contains("Tutorial_gesture_status")) {
                    Log.v(TAG, "sequence gesture ends");
                    mGestureSequenceEnd = true;
                    mPrefs.edit().putBoolean("Gec_Gesture_end", true).apply();
                } else if (getStatusSequence().contains("Tutorial_settings_status")) {
                    // Settings: the settings activity and view references are cleared before
                    // Tutorial_settings_sequence_end is broadcast.
                    Log.v(TAG, "sequence settings ends");
                    activitySetting = null;
                    mViewSettings = null;
                    mSettingsSequenceEnd = true;
                    mPrefs.edit().putBoolean("GEC_settings-end", true).apply();
                    startCloseSettings();
                } else if (getStatusSequence().contains("Tutorial_grid_status")) {
                    Log.v(TAG, "sequence grid ends");
                    if (mNewMarker != null) {
                        mNewMarker.delete(mNewMarker.getIconName());
                        annotationsList.clear();
                    }
                    firstTapTarget = 0;
                    mTile = null;
                    // contaId is -1 only while the grid button target shows, before the next
                    // button has sent the open-charts broadcast; here that broadcast is sent only
                    // in the other case.
                    if (contaId != -1) {
                        startOpenCharts();
                    }
                    mGridSequenceEnd = true;
                    mPrefs.edit().putBoolean("Gec_Grid_sequence_end", true).apply();
                    mMapboxMap.easeCamera(CameraUpdateFactory.zoomOut());
                } else if (getStatusSequence().contains("Tutorial_status_onboarding")) {
                    mStatusSequence = "Tutorial_start_status_onboarding_END";
                    mPrefs.edit().putBoolean("firstRun", false).apply();
                    launchSail250OnBoarding();
                } else if (getStatusSequence().contains("Tutorial_editingroute_status")) {
                    Log.v(TAG, "sequence editings ends");
                    mEditingsSequence = true;
                    sendEditSmartRoutingClosedAction();
                    mTabEditOptions.setVisibility(View.GONE);
                    mActivity.findViewById(R.id.route_edit_info).setVisibility(View.GONE);
                    mTouch.setVisibility(View.GONE);
                    eventLongPressTOuch("close");
                    mPrefs.edit().putBoolean("GEC_editing_tutorial-end", true).apply();
                }
                // Whenever the touch frame exists, the frame and its rotation and swipe hands are
                // hidden, whatever kind was running.
                if (mFrameTouch != null) {
                    mFrameTouch.setVisibility(View.GONE);
                    mRotation.setVisibility(View.GONE);
                    mSwipe.setVisibility(View.GONE);
                }
                if (mFrameGrid != null)
                    mGridTouch.setVisibility(View.GONE);
                contaId = 0;
                // Cancels a tile search the grid's next button may have posted 500 ms earlier, so
                // it cannot select a tile after exit.
                if (handler != null)
                    handler.removeCallbacks(mRunnableGrid);
                // The reset index is stored, so a later restore starts from step 0.
                mPrefs.edit().putInt("Tutorial_id_sequence", contaId).apply();
                statusNavPlayer(2);
            }
        });
        ImageButton buttonNext = (ImageButton) popupView.findViewById(R.id.bt_goForward);
        buttonNext.getDrawable().setColorFilter(mActivity.getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        buttonNext.setClickable(true);
        // Next normally moves one step forward through statusNavPlayer(3). In the grid tour a
        // selected tile advances. With no tile and contaId at -1, the grid is opened, contaId
        // becomes 0 and a tile search at the screen centre runs 500 ms later. With no tile and any
        // other index, nothing happens.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mStatusSequence.contains("Tutorial_grid_status")) {
                    if (mTile != null) {
                        tapTargetView.dismiss(true);
                        if (mFrameGrid != null)
                            mGridTouch.setVisibility(View.GONE);
                        tapTargetView = null;
                        statusNavPlayer(3);
                    } else {
                        if (contaId == -1) {
                            tapTargetView.dismiss(true);
                            tapTargetView = null;
                            contaId++;
                            startOpenCharts();
                            handler.postDelayed(mRunnableGrid, 500);
                        }
                    }
                } else {
                    // Onboarding: at index equal to the list size (the welcome step) next ends the
                    // tour through statusNavPlayer(2). The return skips the branches below.
                    if (getStatusSequence().contains("Tutorial_status_onboarding")) {
                        if (mListView != null && contaId == mListView.size()) {
                            tapTargetView.dismiss(true);
                            statusNavPlayer(2);
                        } else {
                            tapTargetView.dismiss(true);
                            statusNavPlayer(3);
                        }
                        return;
                    } else if (getStatusSequence().contains("Tutorial_editingroute_status")) {
                        tapTargetView.dismiss(true);
                        tapTargetView = null;
                        statusNavPlayer(3);
                    } else {
                        if (tapTargetView != null)
                            tapTargetView.dismiss(true);
                        statusNavPlayer(3);
                    }
                }
            }
        });
    }

    /**
     * True when findView's on-screen rectangle lies entirely inside topView's, edges included.
     * Example: topView at (0, 2000) sized 1080x250 and findView at (100, 2050) sized 120x120 give
     * 100 ≥ 0, 220 ≤ 1080, 2050 ≥ 2000 and 2170 ≤ 2250, so the result is true. Any overhang makes
     * it false.
     */
    private boolean isViewContains(View topView, View findView) {
        int[] location1 = new int[2];
        int[] location2 = new int[2];

        topView.getLocationOnScreen(location1);
        int x1 = location1[0];
        int y1 = location1[1];
        int width1 = topView.getWidth();
        int height1 = topView.getHeight();

        findView.getLocationOnScreen(location2);
        int x2 = location2[0];
        int y2 = location2[1];
        int width2 = findView.getWidth();
        int height2 = findView.getHeight();

        return x2 >= x1 && x2 + width2 <= x1 + width1 && y2 >= y1 && y2 + height2 <= y1 + height1;
    }

    //method to determine the view of the sequence that must be represented: aside = 1 -> previous step; aside = 2 -> exit; aside = 3 -> next step
    private void statusNavPlayer(int aside) {

        // Single handler for the bar. aside 1 steps back but never below 0, 2 exits, and 3 steps
        // forward with no upper bound, because each sequence method wraps its own index. Any other
        // value only re-dispatches. It then re-reads the stored kind and shows that tour's current
        // step.
        if (aside == 1 && contaId > 0) {
            contaId--;
        } else if (aside == 2) {
            popupWindow.dismiss();
            contaId = 0;
            // On exit, an active onboarding session ends as Tutorial_start_status_onboarding_END
            // with an OnBoarding_Closed broadcast; otherwise the kind becomes Tutorial_start. The
            // switch below handles either value at once.
            if (OnBoardingManager.get() != null && OnBoardingManager.get().isActive()) {
                setStatusSequence("Tutorial_start_status_onboarding_END");
                sendOnBoardingClosedAction();
                mPrefs.edit().putBoolean("OonBoarding_isActive", false).apply();
            } else
                setStatusSequence("Tutorial_start");
        } else if (aside == 3)
            contaId++;

        // Switches on the stored kind; a kind with no case, such as Tutorial_welcome_status, does
        // nothing.
        switch (getStatusSequence()) {

            case "Tutorial_Buttons_status":
                sequenceButtons();
                break;
            case "Tutorial_editingroute_status":
                sequenceEditingRoute(contaId);
                break;
            case "Tutorial_settings_status":
                // The settings screen is asked to scroll before the next target is drawn; at the
                // end index updateSettingScroll also resets contaId to 0.
                updateSettingScroll(contaId);
                sequenceSettings(activitySetting, mViewSettings);
                break;
            case "Tutorial_gesture_status":
                sequenceMapGesture(contaId);
                break;
            case "Tutorial_grid_status":
                // setTile dereferences the tile, and this case is reached only from the bar's grid
                // branches after a tile has been selected.
                setTile(mTile);
                break;
            case "Tutorial_start":
                // Full stop of the tutorial. It applies the same resets as stopTutorial, clearing
                // the end, running, first-run-settings and postponed flags, returning orientation
                // to the sensor and marking the tutorial inactive, and it also dismisses the bar.
                popupWindow.dismiss();
                mPrefs.edit().putBoolean("Gec_Gesture_end", false).apply();
                mPrefs.edit().putBoolean("GEC_settings-end", false).apply();
                mPrefs.edit().putBoolean("Gec_Grid_sequence_end", false).apply();
                mPrefs.edit().putBoolean("Gec_Buttons_sequence_end", false).apply();
                mPrefs.edit().putBoolean("Tutorial_running", false).apply();
                mPrefs.edit().putBoolean("first_run_settings", false).apply();
                mPrefs.edit().putBoolean("Postopone_tutorial_later", false).apply();
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                setIsActive(false);
                break;
            case "Tutorial_start_status_onboarding_END":
                popupWindow.dismiss();
                setIsActive(false);
                // Needs OnBoardingManager.get() to be non-null, as it was when the exit branch
                // above stored this kind.
                OnBoardingManager.get().closeOnBoarding();
                break;
            case "Tutorial_status_onboarding":
                sequenceButtonsOnBoarding();
                break;
        }
    }

    /**
     * Settings tour on the settings activity. It stores that activity and its root view for the
     * bar and the list, uses a fixed radius of 150, builds the list, wraps the index past the end
     * and shows the target on that activity's UI thread. The stored kind must already be
     * Tutorial_settings_status, because getListView builds from it; otherwise the list stays null
     * and size() throws.
     */
    public void sequenceSettings(Activity activity, View view) {
        Log.v(TAG, "sequence settings stars");
        this.setIsActive(true);
        mStatusSequence = "Tutorial_settings_status";
        activitySetting = activity;
        mViewSettings = view;
        radiusView = 150;
        if (mListView == null) {
            getListView();
        }
        if (contaId >= mListView.size()) {
            contaId = 0;
        }
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activitySetting.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tapTargetView = TapTargetView.showFor(activitySetting,
                        TapTarget.forView(mListView.get(contaId), mListView.get(contaId).getContentDescription(), mListView.get(contaId).getTransitionName())
                                // All options below are optional
                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextAlpha(1f)
                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .cancelable(false)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(radiusView),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);      // This call is optional
                                sequenceSettings(activitySetting, mViewSettings);
                            }

                            // An outer-circle tap advances, asks for the scroll and redraws. At
                            // the end index updateSettingScroll has already reset contaId to 0
                            // before sequenceSettings checks it.
                            public void onOuterCircleClick(TapTargetView view) {
                                super.onOuterCircleClick(view);
                                tapTargetView.dismiss(true);
                                contaId++;
                                updateSettingScroll(contaId);
                                sequenceSettings(activitySetting, mViewSettings);
                            }
                        });
            }
        });
    }

    /**
     * Smooth-scrolls the scroll view so that the given view's top edge, which getTop() gives as an
     * offset inside its parent, goes to the top. Posting, even with no delay, moves the scroll to
     * a later turn of the UI message loop.
     */
    public void scrollToView(final ScrollView scrollView, final View view) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        }, 0);
    }

    /**
     * Maps the step index, read from the field this.contaId, to the settings block to bring into
     * view. The blocks differ by build type because the TerraMap list lacks three sections. The
     * index equal to the list size (12, or 9 for TerraMap) wraps contaId to 0, scrolls back to the
     * first block and records the settings tour as finished, in memory and in preferences.
     */
    public void updateSettingScroll(int contaId) {
        // Index 0 is the help entry, shown with the topmost ll_tutorial block.
        if (this.contaId == 0) {
            scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_tutorial));
        } else if (this.contaId == 1) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.anchor_layout));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_myboat));
        } else if (this.contaId == 2) {
            scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_myboat));
        } else if (this.contaId == 3) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_myboat));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_account_layer));
        } else if (this.contaId == 4) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_myboat));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_account_layer));
        } else if (this.contaId == 5) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_data_layer));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_map_layer));
        } else if (this.contaId == 6) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_account_layer));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_downloads_layer));
        } else if (this.contaId == 7) {
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_map_layer));
            else
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_downloads_layer));
        }
        // Example without TerraMap: index 11, the disclaimer, scrolls to ll_footer, and the next
        // step to 12 wraps back to index 0. With TerraMap, index 8 is the footer and 9 wraps.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (this.contaId == 8) {
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_unit_layer));
            } else if (this.contaId == 9) {
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_downloads_layer));
            } else if (this.contaId == 10) {
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_buttons_layer));
            } else if (this.contaId == 11) {
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_footer));
            } else if (this.contaId == 12) {
                this.contaId = 0;
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_tutorial));
                mSettingsSequenceEnd = true;
                mPrefs.edit().putBoolean("GEC_settings-end", true).apply();
            }
        } else {
            if (this.contaId == 8) {
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_footer));
            } else if (this.contaId == 9) {
                this.contaId = 0;
                scrollToView((ScrollView) activitySetting.findViewById(R.id.scrollview_settings), activitySetting.findViewById(R.id.ll_tutorial));
                mSettingsSequenceEnd = true;
                mPrefs.edit().putBoolean("GEC_settings-end", true).apply();
            }
        }
    }

    /**
     * First grid step. It records the grid kind in memory, caches the Mapbox map and listener, and
     * highlights the grid button, with contaId -1 marking this step. It returns false without
     * showing anything when the layout has no grid button, and true otherwise. setTile later
     * builds its list from the stored kind, so Tutorial_grid_status must also be in preferences.
     */
    public boolean sequenceGridCharts() {
        Log.v(TAG, "sequence Grid stars");
        mStatusSequence = "Tutorial_grid_status";
        mMapboxMap = mMapView.getMapBoxMap();
        mMapListener = mMapView.getMapListener();
        mGridButton = mActivity.findViewById(R.id.buttonGrid);
        if (mGridButton == null)
            return false;
        contaId = -1;
        tapTargetView = TapTargetView.showFor(mActivity,
                TapTarget.forView(mGridButton, mActivity.getString(R.string.tutorial_grid_title), mActivity.getString(R.string.tutorial_open_grid))
                        .id(1)
                        .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                        .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                        .titleTypeface(Typeface.DEFAULT_BOLD)
                        .titleTextColor(R.color.white)      // Specify the color of the title text
                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                        .descriptionTextAlpha(1f)
                        .descriptionTextColor(R.color.white)  // Specify the color of the description text
                        .textColor(R.color.white)            // Specify a color for both the title and description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .targetRadius(mGridButton.getWidth() / 2),
                new TapTargetView.Listener() {
                    // A tap on the grid button target dismisses it and shows it again; only the
                    // bar's next button sends the open-charts broadcast.
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);      // This call is optional
                        tapTargetView.dismiss(true);
                        tapTargetView = null;
                        sequenceGridCharts();
                    }
                });

        return true;
    }

    /**
     * Shows grid step contaId for the tile passed in; callers pass mTile. It marks the tutorial
     * active, shows the grid overlay, places the bar and wraps the index. Then, on the UI thread,
     * it highlights the step's target and restyles the tile and its marker to show one tile state.
     * mGecTileManager must already be set by the tile search.
     */
    private void setTile(GECTile rectangle) {
        this.setIsActive(true);
        if (mListView == null)
            getListView();
        mFrameGrid.setVisibility(View.VISIBLE);
        View v = mListView.get(contaId);
        // The bar moves to the top when the target lies inside the bar's own bounds; otherwise a
        // fresh bar is built at the bottom.
        if (v != null && isViewContains(popupWindow.getContentView(), v)) {
            popupWindow.showAtLocation(mView, Gravity.TOP, 0, 100);
            popupWindow.update(mView, popupWindow.getWidth(), popupWindow.getHeight());
        } else {
            popupWindow.dismiss();
            navigationSequenceBar(contaId);
        }
        // The tile leaves the grid before its fill and marker change and is added back at the end
        // of the method, with its selection cleared.
        mGecTileManager.deleteGridTile(mTile);
        rectangle.setSelected(false);
        // A map-point annotation layer at the highest priority is requested on every call to hold
        // the step markers.
        mAnnotationLayer = myAnnotationLayerFactory.get(mActivity, mMapView).createAnnotationLayer(mMapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highestPriority);

        // Wraps after the last state: steps 0 to 5 normally and 0 to 4 for TerraMap, so TerraMap
        // never shows step 5. Example: next from step 5 gives 6, which becomes 0.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (contaId > 5) {
                contaId = 0;
            }
        } else if (contaId > 4)
            contaId = 0;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Step 0, select a tile: loads and plays the single-tap animation and removes any
                // marker left from a previous pass.
                if (contaId == 0) {
                    mGridTouch.setVisibility(View.VISIBLE);
                    try {
                        // The IOException from parsejSonGrid becomes an unchecked exception,
                        // because Runnable.run cannot throw checked ones.
                        mGridTouch.setAnimationFromJson(parsejSonGrid());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    mGridTouch.playAnimation();
                    if (mNewMarker != null) {
                        mNewMarker.delete(mNewMarker.getIconName());
                        annotationsList.clear();
                    }
                    if (mNewMarker != null) {
                        mNewMarker.delete(mNewMarker.getIconName());
                        annotationsList.clear();
                    }
                    tapTargetView = TapTargetView.showFor(mActivity,
                            TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_select_tiles_title), mActivity.getString(R.string.tutorial_select_tile))
                                    .id(1)
                                    .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                    .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                    .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                    .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                    .titleTypeface(Typeface.DEFAULT_BOLD)
                                    .titleTextColor(R.color.white)      // Specify the color of the title text
                                    .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                    .descriptionTextAlpha(1f)
                                    .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                    .textColor(R.color.white)            // Specify a color for both the title and description text
                                    .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(true)
                                    .targetRadius(200),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);      // This call is optional

                                    tapTargetView.dismiss(true);
                                    // A tap on the target replays step 0 and counts the tap in
                                    // firstTapTarget; contaId is left unchanged.
                                    firstTapTarget++;
                                    setTile(mTile); //contaId increased in statusnav()
                                }
                            });
                    // Blue at alpha 178 of 255, about 70% opaque.
                    rectangle.setFillColor(Color.argb(178, 0, 128, 255));
                } else {
                    // Step 1, download: the target is the download button from the list, with a
                    // radius of half its height; the tile keeps its previous fill.
                    if (contaId == 1) {
                        tapTargetView = TapTargetView.showFor(mActivity,
                                TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_start_download_title), mActivity.getString(R.string.tutorial_start_download))
                                        .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                        .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                        .titleTypeface(Typeface.DEFAULT_BOLD)
                                        .titleTextColor(R.color.white)      // Specify the color of the title text
                                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                        .descriptionTextAlpha(1f)
                                        .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                        .textColor(R.color.white)            // Specify a color for both the title and description text
                                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                        .drawShadow(true)
                                        .cancelable(false)
                                        .tintTarget(false)
                                        .transparentTarget(true)
                                        .targetRadius(mListView.get(contaId).getHeight() / 2),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);      // This call is optional
                                        if (mTile != null) {
                                            tapTargetView.dismiss(true);

                                            setTile(mTile);
                                        }
                                    }
                                });
                    } else if (contaId == 2) {
                        // Step 2, downloaded: clears the previous marker, wiping the whole
                        // annotation layer too, and fills the tile green at alpha 153, which is
                        // 60% opaque.
                        if (mNewMarker != null) {
                            mNewMarker.delete(mNewMarker.getIconName());
                            mAnnotationLayer.deleteAllAnnotations();
                            annotationsList.clear();
                        }
                        tapTargetView = TapTargetView.showFor(mActivity,
                                TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_tile_downloaded_title), mActivity.getString(R.string.tutorial_tile_downloaded))
                                        .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                        .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                        .titleTypeface(Typeface.DEFAULT_BOLD)
                                        .titleTextColor(R.color.white)      // Specify the color of the title text
                                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                        .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                        .descriptionTextAlpha(1f)
                                        .textColor(R.color.white)            // Specify a color for both the title and description text
                                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                        .drawShadow(true)
                                        .cancelable(false)
                                        .tintTarget(false)
                                        .transparentTarget(true)
                                        .targetRadius(200),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);      // This call is optional
                                        if (mTile != null) {
                                            tapTargetView.dismiss(true);
                                            setTile(mTile);
                                        }
                                    }
                                });
                        rectangle.setFillColor(Color.argb(153, 0, 255, 0));
                    } else if (contaId == 3) {
                        // Step 3, delete: replays the animation last loaded into mGridTouch, fills
                        // the tile green and puts a delete-tile marker at the tile's position,
                        // keyed by the tile's GEC id and type.
                        mGridTouch.setVisibility(View.VISIBLE);
                        mGridTouch.playAnimation();
                        if (mNewMarker != null) {
                            mNewMarker.delete(mNewMarker.getIconName());
                            annotationsList.clear();
                        }
                        tapTargetView = TapTargetView.showFor(mActivity,
                                TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_delete_tiles_title), mActivity.getString(R.string.tutorial_delete_tiles))
                                        .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                        .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                        .titleTypeface(Typeface.DEFAULT_BOLD)
                                        .titleTextColor(R.color.white)      // Specify the color of the title text
                                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                        .descriptionTextAlpha(1f)
                                        .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                        .textColor(R.color.white)            // Specify a color for both the title and description text
                                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                        .drawShadow(true)
                                        .cancelable(false)
                                        .tintTarget(false)
                                        .transparentTarget(true)
                                        .targetRadius(200),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);      // This call is optional
                                        if (mTile != null) {
                                            tapTargetView.dismiss(true);
                                            setTile(mTile);
                                        }
                                    }
                                });
                        rectangle.setFillColor(Color.argb(153, 0, 255, 0));
                        mNewMarker = new myMarker(rectangle.getGECId(), rectangle.getGECType());
                        mNewMarker.setPosition(rectangle.getPosition());
                        mNewMarker.setIcon(mActivity.getApplicationContext().getResources().getDrawable(R.drawable.deletetile), "R.drawable.deletetile");
                        annotationsList.add(mNewMarker);
                        mAnnotationLayer.addAnnotations(annotationsList);
                    } else {
                        // Step 4, update: fills the tile green and marks it with a red text
                        // drawable of the to_be_update string, size 42, instead of an icon.
                        if (contaId == 4) {
                            if (mNewMarker != null) {
                                mNewMarker.delete(mNewMarker.getIconName());
                                annotationsList.clear();
                            }
                            tapTargetView = TapTargetView.showFor(mActivity,
                                    TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_update_title), mActivity.getString(R.string.tutorial_update))
                                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                            .titleTypeface(Typeface.DEFAULT_BOLD)
                                            .titleTextColor(R.color.white)      // Specify the color of the title text
                                            .descriptionTextAlpha(1f)
                                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                            .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                            .textColor(R.color.white)            // Specify a color for both the title and description text
                                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                            .drawShadow(true)
                                            .cancelable(false)
                                            .tintTarget(false)
                                            .transparentTarget(true)
                                            .targetRadius(200),
                                    new TapTargetView.Listener() {
                                        @Override
                                        public void onTargetClick(TapTargetView view) {
                                            super.onTargetClick(view);      // This call is optional
                                            if (mTile != null) {
                                                tapTargetView.dismiss(true);
                                                setTile(mTile);
                                            }
                                        }
                                    });
                            rectangle.setFillColor(Color.argb(153, 0, 255, 0));
                            mNewMarker = new myMarker(rectangle.getGECId(), rectangle.getGECType());
                            mNewMarker.setPosition(rectangle.getPosition());
                            Drawable drawable = PictureUtility.createTextDrawable(mActivity, mActivity.getString(R.string.to_be_update), Color.RED, 42);
                            mNewMarker.setIcon(drawable, "R.drawable.update");
                            annotationsList.add(mNewMarker);
                            mAnnotationLayer.addAnnotations(annotationsList);
                        } else {
                            // Step 5, not purchased: an almost transparent fill at alpha 5 of 255
                            // and a lock icon marker; only reached outside TerraMap.
                            if (contaId == 5) {
                                if (mNewMarker != null) {
                                    mNewMarker.delete(mNewMarker.getIconName());
                                    annotationsList.clear();
                                }
                                tapTargetView = TapTargetView.showFor(mActivity,
                                        TapTarget.forView(mListView.get(contaId), mActivity.getString(R.string.tutorial_not_purchased_title), mActivity.getString(R.string.tutorial_tile_not_purchased))
                                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                                .descriptionTextAlpha(1f)
                                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                                .drawShadow(true)
                                                .cancelable(false)
                                                .tintTarget(false)
                                                .transparentTarget(true)
                                                .targetRadius(200),
                                        new TapTargetView.Listener() {
                                            @Override
                                            public void onTargetClick(TapTargetView view) {
                                                super.onTargetClick(view);      // This call is optional
                                                if (mTile != null) {
                                                    tapTargetView.dismiss(true);
                                                    setTile(mTile);
                                                }
                                            }
                                        });
                                rectangle.setFillColor(Color.argb(5, 0, 0, 0));
                                mNewMarker = new myMarker(rectangle.getGECId(), rectangle.getGECType());
                                mNewMarker.setPosition(rectangle.getPosition());
                                mNewMarker.setIcon(mActivity.getApplicationContext().getResources().getDrawable(R.drawable.lock), "R.drawable.lock");
                                annotationsList.add(mNewMarker);
                                mAnnotationLayer.addAnnotations(annotationsList);
                            }
                        }
                    }

                }
            }
        });
        // Re-adds the tile removed near the start. When setTile is called on the UI thread,
        // runOnUiThread has already run the step, so the new fill is set before the re-add.
        mGecTileManager.addGridTile(mTile);
    }

    /**
     * Route-editing tour in seven steps: long press on the map, creation-mode panel, auto/manual
     * toggle, add waypoint, save, delete and a final control. Each call shows the touch frame,
     * builds or refreshes the list and wraps the index. It places the bar by the top-quarter rule
     * of the button tour, then prepares the screen for the step and highlights it. Target taps
     * replay the step; only the bar moves between steps.
     */
    public void sequenceEditingRoute(int id) {
        Log.v(TAG, "sequence editingRoute stars");
        this.setIsActive(true);
        mStatusSequence = "Tutorial_editingroute_status";
        mFrameTouch.setVisibility(View.VISIBLE);

        if (mListView == null)
            getListView();
        // Step 6 rebuilds the list, so its last entry reflects whether the editing view is open
        // now.
        if (mListView != null && contaId == 6) {
            mListView.clear();
            getListView();
        }
        // Seven entries give indices 0 to 6, so both wrap checks send index 7 back to 0.
        if (contaId >= mListView.size())
            contaId = 0;
        if (contaId > 6) {
            contaId = 0;
        }
        View v = mListView.get(contaId);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int[] location = new int[2];
        if (v != null) {
            v.getLocationOnScreen(location);
        }
        int yPosition = location[1];
        // Same bar placement as sequenceButtons: a target in the top quarter, or none at all, gets
        // a fresh bar at the bottom.
        if (v == null || yPosition <= screenHeight / 4) {
            popupWindow.dismiss();
            navigationSequenceBar(contaId);
        } else {
            popupWindow.showAtLocation(mView, Gravity.TOP, 0, 100);
            popupWindow.update(mView, popupWindow.getWidth(), popupWindow.getHeight());

        }
        // Step 0, long press: closes any open edit view and hides the editing and starting-point
        // panels. After 500 ms it shows the touch animation at the screen centre and broadcasts
        // the start of the long-press demo.
        if (contaId == 0) {
            sendEditSmartRoutingClosedAction();
            Log.v(TAG, "activitydddd: " + mActivity);
            mActivity.findViewById(R.id.ll_editOptions).setVisibility(View.GONE);
            mActivity.findViewById(R.id.route_edit_info).setVisibility(View.GONE);
            // The hand stays hidden while the zoomin animation is loaded; the delayed block shows
            // it and plays only frames 0 to 3.
            mTouch.setProgress(1);
            mTouch.setVisibility(View.INVISIBLE);
            mTouch.setAnimation(R.raw.zoomin);
            mViewStartingPoint.setVisibility(View.GONE);
            mTouch.postDelayed(() -> {
                mTouch.setVisibility(View.VISIBLE);
                mMapView.getResources();
                DisplayMetrics displayMetricsn = Resources.getSystem().getDisplayMetrics();
                int xAxis = displayMetricsn.widthPixels / 2;
                int yAxis = displayMetricsn.heightPixels / 2;
                // Offsets from the screen centre by 45% of the view's width and 25% of its height.
                // On a 1080x2400 display with a 400x400 view, that gives (540 − 180, 1200 − 100) =
                // (360, 1100).
                mTouch.setX(xAxis - mTouch.getWidth() * 0.45f);
                mTouch.setY(yAxis - mTouch.getHeight() * 0.25f);

                mTouch.setMinAndMaxFrame(0, 3);
                mTouch.playAnimation();
                eventLongPressTOuch("start");
            }, 500);

            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_long_press_title), mActivity.getString(R.string.tutorial_long_press_descpription))
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceEditingRoute(contaId);
                        }
                    });
        } else//contaId == 1
            if (contaId == 1) {
                // Step 1, creation mode: stops the long-press demo, hides the touch hint and the
                // GPS track info, and shows the starting-point panel that the list's second entry
                // points at.
                eventLongPressTOuch("close");
                mTouch.setVisibility(View.GONE);
                this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                mViewStartingPoint.setVisibility(View.VISIBLE);
                tapTargetView = TapTargetView.showFor(mActivity,
                        TapTarget.forView(v, mActivity.getString(R.string.tutorial_creation_mode_title), mActivity.getString(R.string.tutorial_long_press_pop_up_description))
                                .id(1)
                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .cancelable(false)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(200),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);      // This call is optional
                                sequenceEditingRoute(contaId);
                            }
                        });
            } else if (contaId == 2) {
                // Step 2, auto/manual toggle: closes the edit view again, hides the starting-point
                // panel and the GPS info, and shows the editing options panel, which is this
                // step's target.
                sendEditSmartRoutingClosedAction();
                eventLongPressTOuch("close");
                mTouch.setVisibility(View.GONE);
                mActivity.findViewById(R.id.route_edit_info).setVisibility(View.GONE);
                mFrameTouch.findViewById(R.id.ll_editOptionsTutorial).setVisibility(View.GONE);
                this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                mActivity.findViewById(R.id.ll_editOptions).setVisibility(View.VISIBLE);
                tapTargetView = TapTargetView.showFor(mActivity,
                        TapTarget.forView(v, mActivity.getString(R.string.tutorial_select_Auto_Manual_title), mActivity.getString(R.string.toogle_description_tutorial))
                                .id(1)
                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .cancelable(false)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(100),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);      // This call is optional
                                sequenceEditingRoute(contaId);
                            }
                        });
            } else if (contaId == 3) {
                // Step 3, add waypoint: asks for the route editing view to open. After 500 ms it
                // hides the tutorial panels, shows the route info bar only when the editing view
                // is not open, and highlights the add-destination button, looked up afresh from
                // the activity.
                startOpenEditingRouteView();
                PictureUtility.dp2px(mActivity, 500);
                MapFragment.mapWidthOnScreen();
                // A main-looper handler makes the delayed block run on the UI thread, whichever
                // thread called this method.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    eventLongPressTOuch("close");
                    mTouch.setVisibility(View.GONE);
                    mFrameTouch.findViewById(R.id.ll_editOptionsTutorial).setVisibility(View.GONE);
                    this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                    mActivity.findViewById(R.id.ll_editOptions).setVisibility(View.GONE);
                    if (!MapFragment.mEditingviewOpen)
                        mActivity.findViewById(R.id.route_edit_info).setVisibility(View.VISIBLE);

                    tapTargetView = TapTargetView.showFor(mActivity,
                            TapTarget.forView(mActivity.findViewById(R.id.ib_addDestination), mActivity.getString(R.string.tutorial_addWayPoint_title), mActivity.getString(R.string.tutorial_add_waypoint))
                                    .id(1)
                                    .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                    .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                    .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                    .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                    .titleTypeface(Typeface.DEFAULT_BOLD)
                                    .titleTextColor(R.color.white)      // Specify the color of the title text
                                    .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                    .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                    .textColor(R.color.white)            // Specify a color for both the title and description text
                                    .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(true)
                                    .targetRadius(50),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);      // This call is optional
                                    sequenceEditingRoute(contaId);
                                }
                            });
                    Log.v(TAG, "sono su schermo grande");
                }, 500);
            } else if (contaId == 4) {
                // Step 4, save: hides the hint panels and highlights the save button, looked up
                // afresh from the activity.
                eventLongPressTOuch("close");
                mTouch.setVisibility(View.GONE);
                mFrameTouch.findViewById(R.id.ll_editOptionsTutorial).setVisibility(View.GONE);
                this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                tapTargetView = TapTargetView.showFor(mActivity,
                        TapTarget.forView(mActivity.findViewById(R.id.ib_save), mActivity.getString(R.string.tutorial_save_changes_title), mActivity.getString(R.string.tutorial_save_button))
                                .id(1)
                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .cancelable(false)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(50),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);      // This call is optional
                                sequenceEditingRoute(contaId);
                            }
                        });
            } else if (contaId == 5) {
                // Step 5, delete: hides the editing options tab and highlights the delete button.
                eventLongPressTOuch("close");
                mTouch.setVisibility(View.GONE);
                mTabEditOptions.setVisibility(View.GONE);
                this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                tapTargetView = TapTargetView.showFor(mActivity,
                        TapTarget.forView(mActivity.findViewById(R.id.ib_delete), mActivity.getString(R.string.tutorial_delete_cheanges_title), mActivity.getString(R.string.tutorial_delete_button))
                                .id(1)
                                .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTypeface(Typeface.DEFAULT_BOLD)
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .cancelable(false)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(50),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);      // This call is optional
                                sequenceEditingRoute(contaId);
                            }
                        });
            } else {
                // Step 6, the last control: the title is the view's accessibility pane title, or
                // empty when it has none, and the description is its content description.
                if (contaId == 6) {
                    eventLongPressTOuch("close");
                    mTouch.setVisibility(View.GONE);
                    mTabEditOptions.setVisibility(View.GONE);
                    this.mActivity.findViewById(R.id.ll_gps_track_info).setVisibility(View.GONE);
                    tapTargetView = TapTargetView.showFor(mActivity,
                            TapTarget.forView(mListView.get(contaId), mListView.get(contaId).getAccessibilityPaneTitle() != null ? mListView.get(contaId).getAccessibilityPaneTitle() : "", mListView.get(contaId).getContentDescription())
                                    .id(1)
                                    .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                                    .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                                    .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                    .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                    .titleTypeface(Typeface.DEFAULT_BOLD)
                                    .titleTextColor(R.color.white)      // Specify the color of the title text
                                    .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                                    .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                                    .textColor(R.color.white)            // Specify a color for both the title and description text
                                    .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(true)
                                    .targetRadius(150),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);      // This call is optional
                                    sequenceEditingRoute(contaId);
                                }
                            });
                }
            }
    }

    /**
     * Map gesture tour in six steps. Each step pairs a Lottie hand animation on the touch frame
     * with a real camera move posted shortly after: zoom in, zoom out, rotate to bearing 30 and
     * then −30, tilt to 250 and then −250. The whole touch frame is the target, and target taps
     * replay the step.
     */
    public void sequenceMapGesture(int id) {
        Log.v(TAG, "sequence gestures stars");
        this.setIsActive(true);
        mStatusSequence = "Tutorial_gesture_status";
        mMapboxMap = mMapView.getMapBoxMap();
        View v = mFrameTouch;
        mFrameTouch.setVisibility(View.VISIBLE);
        // Builds the animation list from the stored kind, which must be Tutorial_gesture_status;
        // otherwise the list stays null and the size check below throws.
        if (mListGestures == null)
            getListView();
        // The index wraps after the six animations; with six entries the two checks agree.
        if (contaId >= mListGestures.size()) {
            contaId = 0;
        }
        if (contaId > 5)
            contaId = 0;
        // Step 0, zoom in: hides the other hands, then loads and plays this step's animation.
        if (contaId == 0) {
            mRotation.setVisibility(View.GONE);
            mSwipe.setVisibility(View.GONE);
            mDoubleTouchOut.setVisibility(View.GONE);
            mTouch.setVisibility(View.VISIBLE);
            mTouch.setProgress(1000);
            try {
                mTouch.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mTouch.playAnimation();
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_zoomin_button_title), mActivity.getString(R.string.tutorial_zoomin_descpription))
                            // All options below are optional
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            // The demo zoom-in happens 1050 ms later, and only when the map zoom is below 6.
            if (mMapView.getMapZoom() < 6)
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mMapboxMap.easeCamera(CameraUpdateFactory.zoomIn());
                    }
                }, (long) 1000 + 50);
        } else if (contaId == 1) {
            // Step 1, zoom out: shows the two-finger hand, and the camera eases out one level 1050
            // ms later.
            mRotation.setVisibility(View.GONE);
            mTouch.setVisibility(View.GONE);
            mSwipe.setVisibility(View.GONE);
            mDoubleTouchOut.setProgress(1000);
            mDoubleTouchOut.setVisibility(View.VISIBLE);
            try {
                mDoubleTouchOut.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mDoubleTouchOut.playAnimation();
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_zoomout_button_title), mActivity.getString(R.string.tutorial_zoomout_description))
                            // All options below are optional
                            .id(1)
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMapboxMap.easeCamera(CameraUpdateFactory.zoomOut());
                }
            }, (long) 1000 + 50);
        } else if (contaId == 2) {
            // Step 2, rotate: after 3 s the camera turns to bearing 30 over 500 ms and the hand is
            // hidden.
            mDoubleTouchOut.setVisibility(View.GONE);
            mRotation.setVisibility(View.VISIBLE);
            mRotation.setProgress(3000);
            try {
                mRotation.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mRotation.playAnimation();

            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_rotation_left_tutorial), mActivity.getString(R.string.tutorial_rotate_left_descpription))
                            // All options below are optional
                            .id(2)
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMapboxMap.easeCamera(CameraUpdateFactory.bearingTo(30), 500);
                    mRotation.setVisibility(View.GONE);
                }
            }, (long) 3000);
        } else if (contaId == 3) {
            // Step 3, rotate back: the same hand view plays the next animation, and the camera
            // turns to bearing −30 after 1.5 s.
            mSwipe.setVisibility(View.GONE);
            mRotation.setVisibility(View.VISIBLE);
            try {
                mRotation.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mRotation.playAnimation();
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_rotation_right_title), mActivity.getString(R.string.tutorial_rotate_right_descpription))
                            // All options below are optional
                            .id(3)
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMapboxMap.easeCamera(CameraUpdateFactory.bearingTo(-30), 500);
                    mRotation.setVisibility(View.GONE);
                }
            }, (long) 1500);
        } else if (contaId == 4) {
            // Step 4, swipe up: the camera is asked to tilt to 250 after 1.5 s, and the hand is
            // then hidden.
            mRotation.setVisibility(View.GONE);
            mSwipe.setVisibility(View.VISIBLE);
            mSwipe.setProgress(1500);
            try {
                mSwipe.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mSwipe.playAnimation();
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_swipe_up_title), mActivity.getString(R.string.tutorial_swipe_up_descpription))
                            // All options below are optional
                            .id(4)
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMapboxMap.easeCamera(CameraUpdateFactory.tiltTo(250));
                    mSwipe.setVisibility(View.GONE);

                }
            }, (long) 1500);
        } else if (contaId == 5) {
            // Step 5, swipe down: a tilt to −250 after 1 s. The next press then gives 6, which
            // wraps to step 0.
            mSwipe.setVisibility(View.VISIBLE);
            try {
                mSwipe.setAnimationFromJson(parsejSon());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mSwipe.playAnimation();
            tapTargetView = TapTargetView.showFor(mActivity,
                    TapTarget.forView(v, mActivity.getString(R.string.tutorial_swipe_down_title), mActivity.getString(R.string.tutorial_swipe_down_descpription))
                            // All options below are optional
                            .id(5)
                            .outerCircleColor(mColorButtonsResID)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTypeface(Typeface.DEFAULT_BOLD)
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(mColorButtonsResID)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .cancelable(false)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(200),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);      // This call is optional
                            sequenceMapGesture(contaId);
                        }
                    });
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMapboxMap.easeCamera(CameraUpdateFactory.tiltTo(-250));
                    mSwipe.setVisibility(View.GONE);
                }
            }, (long) 1000);
        }
    }

    /**
     * Reads the raw animation for the current gesture step, mListGestures at contaId, as UTF-8
     * text and returns all of it for setAnimationFromJson. It builds the list first if it is null,
     * and contaId must be 0 to 5.
     */
    private String parsejSon() throws IOException {
        if (mListGestures == null)
            getListView();
        // The resource id depends on contaId, so the caller has already wrapped the index.
        InputStream inputStream = mActivity.getResources().openRawResource(mListGestures.get(contaId));
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            // Copies in 1024-char chunks; for example a 2,500-character file is read as 1024, 1024
            // and 452 characters, then read returns -1.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding and read errors become RuntimeException, so callers see only the
            // IOException from close().
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed on success and on failure alike.
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * Same reader for the fixed single-tap animation of grid step 0; unlike parsejSon it does not
     * depend on contaId.
     */
    private String parsejSonGrid() throws IOException {

        InputStream inputStream = mActivity.getResources().openRawResource(R.raw.singletap);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * Local broadcast that the grid tour's next and exit paths send to the chart grid.
     */
    private void startOpenCharts() {
        Intent intent1 = new Intent("Tutorial_settings_gridchart_open");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent1);
    }

    /**
     * Starts or stops the long-press demo; the editing tour passes start or close in the
     * Tutorial_event_animation extra.
     */
    private void eventLongPressTOuch(String event) {
        Intent intent = new Intent("Tutorial_long_press");
        intent.putExtra("Tutorial_event_animation", event);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Asks for the route editing view; editing step 3 sends it before its delayed highlight.
     */
    private void startOpenEditingRouteView() {
        Intent intent1 = new Intent("open_route_edit_view");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent1);
    }

    /**
     * Carries the extra Tutorial set to true. LocalBroadcastManager keeps one instance per
     * application, so sending through the application context reaches the same receivers as the
     * activity-based sends.
     */
    private void sendEditSmartRoutingClosedAction() {
        Intent newIntent = new Intent("Gec_Event_EditViewClosed");
        newIntent.putExtra("Tutorial", true);
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(newIntent);
    }

    /**
     * Local broadcast that asks for the settings page; it carries no extras.
     */
    private void startOpenSettings() {
        Intent intent = new Intent("Tutorial_settings_page_open");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Sent when the settings tour is exited from the bar, after the settings references have been
     * cleared.
     */
    private void startCloseSettings() {
        Intent intent = new Intent("Tutorial_settings_sequence_end");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * statusNavPlayer sends this on exit while OnBoardingManager reports an active session.
     */
    private void sendOnBoardingClosedAction() {
        Intent intent1 = new Intent("OnBoarding_Closed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent1);
    }

    /**
     * Local broadcast that asks for onboarding to start; it carries no extras.
     */
    private void startOnBoarding() {
        Intent intent = new Intent("OnBoarding_Start");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * The active flag is stored under Tutorial_isactive in preferences, not in a field, so it
     * survives new instances and process restarts; it reads false until first set.
     */
    public boolean isActive() {
        return mPrefs.getBoolean("Tutorial_isactive", false);
    }

    /**
     * Set true by the button, settings, grid, editing and gesture sequences when they show a step.
     * It is set false when the tutorial stops or onboarding ends.
     */
    public void setIsActive(boolean isactive) {
        mPrefs.edit().putBoolean("Tutorial_isactive", isactive).apply();
    }

    /**
     * Ends the tutorial without touching the bar or the stored kind. It clears every end flag, the
     * running, first-run-settings and postponed flags, lets the sensor choose the orientation
     * again and marks the tutorial inactive.
     */
    private void stopTutorial() {
        mPrefs.edit().putBoolean("Gec_Gesture_end", false).apply();
        mPrefs.edit().putBoolean("GEC_settings-end", false).apply();
        mPrefs.edit().putBoolean("Gec_Grid_sequence_end", false).apply();
        mPrefs.edit().putBoolean("Gec_Buttons_sequence_end", false).apply();
        mPrefs.edit().putBoolean("Tutorial_running", false).apply();
        mPrefs.edit().putBoolean("first_run_settings", false).apply();
        mPrefs.edit().putBoolean("Postopone_tutorial_later", false).apply();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setIsActive(false);
    }

    /**
     * Starts the Sail250 onboarding activity after the main onboarding exits. It does so only when
     * the server reports Sail250 as enabled and Sail250ShowOnBoarding, which defaults to true, is
     * still set.
     */
    private void launchSail250OnBoarding() {
        if (GECServer.get().isSail250Enableble()) {
            if (mPrefs.getBoolean("Sail250ShowOnBoarding", true)) {
                Intent intent = new Intent(mActivity, Sail250OnBoardingActivity.class);
                intent.putExtra("MapFragment", "ONBOARD");
                mActivity.startActivity(intent);
            }
        }
    }
}
