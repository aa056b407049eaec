package com.ixvimex;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.csb.CsbNoaaManager;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250DatabaseHelper;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.smartrouting.EditingRouteActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.smartrouting.SmartRoutingSettingsActivity;
import com.ixvimex.smartrouting.SmartRoutingSettingsFragment;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.TileToDownload;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGManager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.json.JSONException;

/**
 * The main map screen. It owns the map view and the data managers, binds the location service and
 * updates the map and its controls from app broadcasts, touch gestures and periodic timers.
 */
public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {

    /**
     * The count is static, so every instance of this fragment shares it and it survives
     * re-creation of the fragment.
     */
    private static int mNumberOfSelectedTiles = 0;
    /**
     * Public and static so the broadcast receiver can close the smart-routing edit view when it is
     * open.
     */
    public static boolean mEditingviewOpen = false;

    long startTime,middleTime;
    long endTime;
    private Boolean isFingerReleased = false;
    private Boolean isLongPress = false;
    private FrameLayout fm_touchListner;

    private myMapView mMapView;

    private SharedPreferences mPrefs;
    private int mMapWidthOnScreen;
    private AC2Manager mACManager;
    private WGManager mWGManager;
    private TCManager mTCManager;
    private AISManager mAISManager;
    private MapObjectsListHelper mMapObjectListHelper;
    private Set<String> mListOfDownloadeTiles = null;
    private AnchorAlarmManager mAnchorAlarmManager;
    private FriendsManager mFriendsManager;

    private TrackManager mTrackManager;

    private RouteManager mRouteManager;
    private MarkerManager mMarkerManager;
	private int mNumOfTilesToUpdate;
 boolean importInProgress;
    private boolean mGridIsShown;
    private boolean mGridAutoShown;

    private int markerToImport, tracksToImport, routeToImport, mGPSStatus;
    private int markerImported, tracksImported, routeImported;
    private ArrayList<String> mImportFilePaths = new ArrayList<>();

    private int mBackgroundStatus;
    private boolean mDataUserOpen;
    private boolean mSettingOpen;

    private LinearLayout mLayoutEditRoute, ll_editiOptions;

    private TextView mFreeSpace;
    private TextView mMbDowloaded;
    private TextView mMemory;
    private TextView mTouchTileText;
    private ProgressBar mProgressBar;
    private ImageButton mGlobalSettingsButton;
    private ImageButton mSearchButton;

    private boolean mIsCalculating = false;
    private boolean firstZoom = true;
    private boolean ignoreTabChange;
    private int lastZoomLevel = -1;
    private boolean isCurrentlyAboveThreshold;
    private Location mMM_LastLocation = null;
    private MileMarkerDatabaseHelper.MileMarkerInfo mLastMileMarker = null;
    private Thread mInternalTaskImport = null;
    private boolean mTilesDownloadCanceled;
    private boolean mUpdateAllOn;
    private int mLastFriendsZoom;
    boolean bigArchive;
    int importedPercentage;
    /**
     * Bound to the main looper, so its posts run on the UI thread whichever thread schedules them.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper());
    private boolean isAnimating;
    private int infoLooperCounter;
    /**
     * Date and time formats use the default locale at the moment the fragment is created.
     */
    private DateFormat mDflong = DateFormat.getDateInstance(DateFormat.LONG);
    private DateFormat mDfshort = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat mDfmedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
    Calendar mCalendar = Calendar.getInstance();
    /**
     * Fades from fully opaque to fully transparent.
     */
    final Animation mAnchorMessageAnim = new AlphaAnimation(1.0f, 0.0f);
    private String mCurrentPhotoPath = null;
    private String mCurrentPhotoName = null;
    private String mGeoInfo = "";
    private final Handler mTimerHandler = new Handler();
    private final Handler mStoringDataHandler = new Handler();

    private boolean destroyed;

    private Handler mHideButtonsHandler = new Handler();
    private Handler mPoisSearchHandler = new Handler();
    /**
     * Posted 10000 ms after the hide-buttons option is switched on.
     */
    private Runnable mHideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            hideButtons();
        }
    };
    private LocationUpdatesService mGPSService = null;
    private boolean mBound;

    private List<GECTile> mListGrideTile = new LinkedList<GECTile>() {};
    private boolean mFirstRun = true;
    private boolean mPostpone;
    private int downloadMonitoring;
    private boolean showVMG = true;
    private Handler sogVmgHandler = new Handler();
    private boolean isRunninganimation;
    private int circleSize = 120;
    private int mColorButtonsResID;
    private int mLastSail250TallShipZoom;
    private boolean mIsTideSimulation;
    private long mTidesimEpochTimeSec;


    /**
     * A Fragment needs a public no-argument constructor so the system can re-create it.
     */
    public MapFragment() {
    }

    /**
     * When the location service connects, it is handed to every manager and view that exists at
     * that moment. Each hand-off is skipped while its target is still null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("MapFragmentClass","JUST RECEIVED LOCATION SERVER BIDER CONNECTED");
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mGPSService = binder.getService();
            Log.i("MapFragmentClass","JUST GOT LOCATION SERVER ");
            if (mGPSService != null) {
                // The service is started before the managers receive it; the anchor alarm
                // restarted just below relies on it.
                startGPSService();
                if(mAnchorAlarmManager != null) {
                    mAnchorAlarmManager.setGPSService(mGPSService);
                    // The alarm restarts only when an anchor is set and an alarm type other than
                    // NO is chosen.
                    if(mAnchorAlarmManager.anchorActive())
                    {
                        if(mAnchorAlarmManager.alarmType() != AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO)
                        {
                            startAnchorAlarm();
                        }
                    }
                }
                if(mTrackManager != null)
                {
                    mTrackManager.setGPSService(mGPSService);
                }
                if(mFriendsManager != null)
                {
                    mFriendsManager.setGPSService(mGPSService);
                }
                if(NavManager.get() != null)
                {
                    NavManager.get().setGPSService(mGPSService);
                }
                if(mMapView != null) {
                    mMapView.setGPSService(mGPSService);
                    // User location defaults to hidden and rotation mode defaults to 1 when these
                    // preferences were never stored.
                    mMapView.setShowsUserLocation(mPrefs.getBoolean("showLocation", false));
                    mMapView.setUserTrackingMode(mGPSStatus, mPrefs.getInt("RotationMode", 1));
                }
                if(CsbNoaaManager.get(mMapView) != null)
                {
                    CsbNoaaManager.get(mMapView).setGPSService(mGPSService);
                }
                // mBound becomes true only when the binder returned a non-null service.
                mBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this fragment's reference is cleared here. The managers keep the service they
            // received in onServiceConnected.
            mGPSService = null;
            mBound = false;
        }
    };

    /**
     * A press on empty map shows a progress ring at the finger. The ring's completion callback
     * starts a route or adds a point to it. A tap, scroll or fling hides and cancels the ring, so
     * only a press held until the animation ends reaches that callback.
     */
    private GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(this.getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event)  {
            // startTime is in nanoseconds. The logged durations divide by 1,000,000, so
            // 850,000,000 ns is logged as 850.0 ms.
            startTime = System.nanoTime();
            fm_touchListner.setVisibility(View.VISIBLE);

            // Ottieni la posizione della mappa rispetto allo schermo
            int[] mapViewPosition = new int[2];
            // Raw event coordinates are screen-absolute, while the projection needs map-local
            // ones. For example, a raw x of 540 with the map at screen x 120 gives a map x of 420.
            mMapView.getLocationOnScreen(mapViewPosition);

            float globalX = event.getRawX(); // Coordinate X nello schermo
            float globalY = event.getRawY();

            float mapX = globalX - mapViewPosition[0]; // Coordinate X relative alla mappa
            float mapY = globalY - mapViewPosition[1]; // Coordinate Y relative alla mappa

            int mapRight = mapViewPosition[0] + mMapView.getWidth();

            // Only the horizontal extent of the map is tested. A touch left or right of the map
            // does nothing, and the vertical position is not checked.
            if (globalX > mapViewPosition[0] && globalX < mapRight) {
                Log.v("MapFragmentClass","tocco su mappa ");
                final PointF coordinate = new PointF(mapX,mapY);
                if(mMapView != null && mMapView.getMapBoxMap()!= null){
                    LatLng objx = mMapView.getMapBoxMap().getProjection().fromScreenLocation(coordinate);
                    if (objx != null) {
                        myGeoPoint myGeoPoint = new myGeoPoint(objx.getLatitude(), objx.getLongitude());
                        ArrayList<MapObject> result = mMapView.queryMapAnnotationAt(myGeoPoint, 10.0f);
                        // An annotation under the finger takes precedence: no ring is shown and no
                        // route point is added. The hit radius of 10.0f is passed unchanged to
                        // queryMapAnnotationAt.
                        if(result != null && result.size() > 0) {
                            Log.v("MapFragmentClass", "trovato oggetto");
                        }else {
                        showProgressAt(mapX,mapY);
                        startProgressAnimation(
                                () -> {
                                    endTime = System.nanoTime();
                                    Log.v("MapFragmentClass","Risultato end: "+(endTime - startTime) / 1000000.0);
                                    if (RouteManager.get() != null) {
                                        // When no route is being edited, a new route starts only
                                        // if the map is ready and the tile under the point is
                                        // available for routing. During editing, the point is
                                        // appended through addPointToRouteAfterCheck.
                                        if (!RouteManager.get().isEditing()) {
                                            if (mMapView != null && mMapView.isReady()) {
                                                if (GECTileManager.get(mMapView).checkTileIsAvailableForRouting(getActivity(), myGeoPoint)) {
                                                    RouteManager.get().startEditing(myGeoPoint);
                                                }
                                            }
                                        } else {
                                            mRouteManager.addPointToRouteAfterCheck(myGeoPoint);
                                        }
                                    }
                                    // isLongPress is set by onLongPress. When it is set, the ring
                                    // is removed once its animation completes.
                                    if(isLongPress) {
                                        hideProgress();
                                        cancelProgressAnimation();
                                    }

                                }
                        );
                        middleTime = System.nanoTime();
                        Log.v("MapFragmentClass","Risultato middle: "+(middleTime - startTime) / 1000000.0);
                        }
                    }
                }
            }
            // Returning true claims the gesture, so the later scroll, fling and tap callbacks that
            // cancel the ring still arrive.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            Log.v("MapFragmentClass","fase showPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            hideProgress();

            Log.v("MapFragmentClass","fase singletapUp");
            cancelProgressAnimation();
            // Returning false leaves the tap unconsumed after the ring is cancelled.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            hideProgress();

            Log.v("MapFragmentClass","fase scroll");
            cancelProgressAnimation();
            return false;
        }

        // A long press only sets the flag. The route action comes from the ring's completion
        // callback in onDown.
        @Override
        public void onLongPress(MotionEvent event) {
            Log.v("MapFragmentClass","fase long_ "+event.getAction());
                isLongPress = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            hideProgress();

            Log.v("MapFragmentClass","fase fling");
            cancelProgressAnimation();
            return false;
        }
    });

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d("TILE2.0","timerRunnable : "+ TileToDownload.listOfTilesInDownload().size());
            Log.d("TILE2.0","TestjobService : "+ (TileToDownload.getJobExecuter() != null));
            Log.d("TILE2.0","downloadMonitoring : "+ downloadMonitoring);
            // The poll ends only when no tile is downloading and downloadMonitoring is zero. While
            // tiles remain in the list, downloadMonitoring is reset to zero below, so the loop
            // then stops as soon as the list empties.
            if (TileToDownload.listOfTilesInDownload().size() == 0 && downloadMonitoring == 0) {
                Log.d("TILE2.0","timerRunnable FINISH");

                // Pending copies of this runnable are dropped before returning, so no further tick
                // runs after the finish branch.
                mTimerHandler.removeCallbacks(this);
                // The loop is stopped first even for a destroyed fragment; past this point no view
                // is touched.
                if (destroyed) {
                    return;
                }
                mMapView.refreshDisplay();
                // After a cancel that leaves tiles still selected, the screen returns to the
                // ready-to-download state. Otherwise grid mode is left: the flag is flipped first,
                // then the views and the grid follow it.
                if(mTilesDownloadCanceled && mNumberOfSelectedTiles > 0){
                    mTilesDownloadCanceled = false;
                    setViewsEnableStartDownload();
                }else{
                    if(mGridIsShown){
                        mGridIsShown = !mGridIsShown;
                        setViewsExitGrid();
                        showGrid(mGridIsShown);
                    }
                }

            } else {
                if(TileToDownload.listOfTilesInDownload().size() > 0) {
                    downloadMonitoring = 0;
                }
                long toDownSize = 0;
                double totProgress = 0;
                long totSize = 0;
                // The loop runs over a clone, so tiles that finish and leave the shared list
                // during the loop do not disturb the iteration.
                for (TileToDownload tileD : (ArrayList<TileToDownload>)TileToDownload.listOfTilesInDownload().clone()) {
                    toDownSize += tileD.getTileSizeToDownload();
                    Log.d("TILE2.0","values d: "+ toDownSize);
                    totSize += tileD.getTileSize();
                    // Download progress weights each tile's fraction by its size, treating
                    // getPercentage as 0..1 because the result is multiplied by 100 below. For
                    // example, a 100 MB tile at 0.5 and a 300 MB tile at 0.1 give (50 + 30) / 400
                    // = 0.2, so the bar shows 20.
                    totProgress += tileD.getPercentage() * tileD.getTileSize();
                    Log.d("TILE2.0","timerRunnable Download values: "+ totProgress+" "+totSize);
                }
                toDownSize = Math.abs(toDownSize);
                int progress = (int)((totProgress / (double)totSize ) * 100.0);
                Log.d("TILE2.0","timerRunnable Download Progress: "+progress);
                mProgressBar.setProgress(progress);
                if(!mTilesDownloadCanceled) {
                    Log.d("TILE2.0","toDownSize: "+ toDownSize+" totSize: "+totSize);
                    // The "downloaded / total" text is shown only while the summed remaining size
                    // is below the summed total size.
                    if (toDownSize < totSize) {
                        mTouchTileText.setText(" ");
                        mFreeSpace.setVisibility(View.GONE);

                        mMemory.setText(Utility.spannableStringForUnits(String.format("%s / %s", Utility.formatMemorySize(toDownSize), Utility.formatMemorySize(totSize)), getContext()));
                        Utility.formatMemorySize(GECTileManager.calculateTilesSize());
                    }
                    // Above 80 percent the unzipping label replaces the size text set just above
                    // on the same tick.
                    if(progress > 80){
                        mMemory.setText(getText(R.string.unzipping));
                    }
                }

                // Reschedules itself every 1000 ms until the finish condition above holds.
                mTimerHandler.postDelayed(this, 1000);
            }
            // Runs on every tick, including the final one, so the grid button always reflects the
            // latest download state.
            setButtonGrid();
        }
    };

    Handler mDrawAISMarkerHandler = new Handler();
    int delay = 10 * 1000;
    private Runnable mDrawAISMarker = new Runnable() {
        @Override
        public void run() {

            // Pending copies are removed before reposting. An early trigger, such as the 10 ms
            // post on a highlight change, therefore restarts the 10 s cycle instead of adding a
            // second one.
            mDrawAISMarkerHandler.removeCallbacks(this);
            // While the map is not ready the redraw is skipped, but the loop keeps rescheduling.
            if(mMapView != null && mMapView.isReady()) {
                forceRedrawAllAISMarker();
            }

            mDrawAISMarkerHandler.postDelayed(this, delay);
        }
    };

    Handler mUpdateSail250Handler = new Handler();
    int delaySail250 = 20 * 1000;
    private Runnable mUpdateSail250Runnable = new Runnable() {
        @Override
        public void run() {
            // Same self-rescheduling pattern every 20 s. The loop keeps running while
            // "Sail250Enabled" is off, so turning it on takes effect at the next tick.
            mUpdateSail250Handler.removeCallbacks(this);
            if(mPrefs.getBoolean("Sail250Enabled",false)) {
                Sail250DatabaseHelper.get(getContext()).updateSail250(false);
            }
            mUpdateSail250Handler.postDelayed(this, delaySail250);
        }
    };

    /**
     * Routes app broadcasts by action name. An intent is ignored entirely while the context, the
     * intent or the map view is null.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if(context != null && intent != null && mMapView != null) {
                switch (intent.getAction()) {

                    case "Gec_Event_Track_Trim_started":
                        initImportLayoutForTrackTrim();
                        break;
                    case "Gec_Event_PrepareForTileDownloading":
                        // To prepare a tile download, an open route editor is closed, grid mode is
                        // entered and the map is centred on the point. The tile at
                        // VECTORTILEZOOMLEVEL is selected 500 ms later, after those steps.
                        myGeoPoint pointtodownload = (myGeoPoint) intent.getSerializableExtra("Gec_Message_TileDownlaod_Coordinates");

                        if (UserDataListFragment.mEditCallActivity && mEditingviewOpen) {
                            closeEditSmartRoutingView();
                        }

                        clickOnGridButton();

                        mMapView.setMapCenter(pointtodownload, false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                myMapTile point = myMapTile.latlongToTile(pointtodownload, MobileAppConstants.VECTORTILEZOOMLEVEL);
                                GECTileManager.get(mMapView).OnObjectClicked(point.getTileid());
                            }
                        }, 500);


                        break;

                    case "Gec_Event_ImportItinerary": {
                        String fullFilePathName = intent.getStringExtra("Gec_Message_ImportItineraryFullname");
                        String jsonString = intent.getStringExtra("Gec_Message_ImportJsonString");

                        // Itinerary parse or read failures are only printed, and the event is
                        // otherwise dropped.
                        try {
                            importItinerary(fullFilePathName,jsonString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "Gec_Event_ImportFile": {
                        String fullFilePathName = intent.getStringExtra("Gec_Message_ImportFileFullname");
                        String downloadFolder = intent.getStringExtra("Gec_Message_ImportFilePublicFolderUser");
                        String publicSourceFilePath = intent.getStringExtra("Gec_Message_ImportFilePublicSourceUrl");
                        GECAccountFolderManager.get(getActivity()).importDataFileFromUrl(fullFilePathName,downloadFolder,publicSourceFilePath,true);
                        break;
                    }
                    case "Gec_Event_Sail250Changed":
                        // TerraMap builds ignore Sail250 events.
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            // A null ADDRESS skips the display refresh. The "Sail250ShipsIconSize"
                            // address only redraws icons; any other address forces a redraw of all
                            // tall-ship markers.
                            if (intent.getStringExtra("ADDRESS") != null && !intent.getStringExtra("ADDRESS").contains("CGData Download")) {
                                mMapView.refreshSail250Display();
                            }
                            if (intent.getStringExtra("ADDRESS") != null && intent.getStringExtra("ADDRESS").equalsIgnoreCase("Sail250ShipsIconSize")) {
                                Sail250TallShipsManager.get().redrawAllTallshipIcons();
                            } else {
                                drawAllSail250TallShipMarkers(true);
                            }
                            refreshSail250Widgets();
                        }
                        break;
                    case "Tutorial_settings_gridchart_open":
                        clickOnGridButton();
                        break;
                    case "open_route_edit_view":
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), EditingRouteActivity.class, EditingRouteFragment.class, false, null,true);
                        break;
                    case "open_route_planner_serttings":
                        Bundle args = new Bundle();
                        args.putBoolean("com.ixvimex.EditFragment", true);
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), SmartRoutingSettingsActivity.class, SmartRoutingSettingsFragment.class, false, args,false);
                        break;
                    case "Gec_selected_tile_tutorial":
                        setViewsEnableStartDownload();
                        break;
                    case "Tutorial_settings_page_open":
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, null,false);
                        break;
                    case "Gec_Event_SetUsaceFading":
                        mMapView.setMapUsaceFading(mPrefs.getBoolean("usaceFadingOn", false));
                        break;
                    case "Gec_Event_ExternalDataChanged":
                    case "Gec_Event_ExternalConnectionsChanged":
                        refreshExternalDataDisplay();
                        break;
                    case "Gec_boatHEIGHT_changed":
                       if(AC2Manager.get()!= null) {
                           AC2Manager.get().cleanAllACMarkers();
                           drawAllACMarkers();
                       }
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_EditViewOpen":
                        if(mEditingviewOpen){
                            mLayoutEditRoute.setVisibility(View.GONE);
                        }
                        break;
                    case "Gec_Event_EditViewClosed": {
                        Bundle extras = intent.getExtras();
                        // The edit layout is hidden when either "stop_edit" or "Tutorial" is true,
                        // and shown in every other case, including when there are no extras.
                        if(extras != null && (extras.getBoolean("stop_edit") || extras.getBoolean("Tutorial"))){
                            mLayoutEditRoute.setVisibility(View.GONE);
                        }else{
                            mLayoutEditRoute.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case "Gec_Event_ACSelectChanged":
                        if(mACManager != null) {
                            mACManager.cleanAllACMarkers();
                            drawAllACMarkers();
                        }
                        break;
                    case "Gec_Event_AISIconSizeChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mAISManager != null && mAISManager.isAISActive()) {
                            mAISManager.refreshAISMarkersIcons();
                        }
                        break;
                    case "gec_event_weather_settings_changed":
                        refreshWeatherWidgets();
                        break;
                    case "gec_event_weather_display_changed":
                        refreshWeatherWidgets();
                        mMapView.refreshWeatherDisplay();
                        break;
                    case "gec_event_weatherbuoys_display_changed":
                        mMapView.refreshBuoysWeatherOverlayDisplay();
                        break;
                    case "Gec_Event_POISSearch":
                        poisSearchInfo(intent);
                        break;
                    case "Gec_Event_LSOverlayChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName != null && buddyName.length() > 0) {
                                mFriendsManager.updateFriendMarker(buddyName, mMapView.getMapZoom());
                                refreshLiveSharingData();
                            }
                            else {
                                mFriendsManager.cleanAllFriendsMarkers();
                                drawAllFriendsMarkers(true);
                                refreshLiveSharingData();
                            }
                        }
                        break;
                    case "Gec_Event_LSInfoChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName == null || buddyName.length() == 0) {
                                refreshLiveSharingData();
                            }
                        }
                        break;
                    case "Gec_Event_LSSizeChanged":
                        if(mFriendsManager != null) {
                            mFriendsManager.redrawAllFriendsIcons();
                        }
                        break;
                    case "Gec_Event_USCGChanged":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !intent.getStringExtra("ADDRESS").contains("CGData Download")) {
                            mMapView.refreshUSCGDisplay();
                        }
                        break;
                    case "Gec_Event_TCEndLoading":
                        // Tide markers are refreshed at the stored simulation time, in epoch
                        // seconds, only while simulation is on.
                        if (mPrefs.getBoolean("tc_simulation_on", false) && mTCManager != null){
                            mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                        }
                        break;
                    case "Gec_Event_UnitChanged":
                        updateScaleValue();
                        if(MobileAppConstants.HAS_TIDES.equals("True") && mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();
                        }
                        mMapView.setMapContours(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("drawcont", true));
                        refreshWeatherWidgets();
                        break;
                    case "Gec_Event_AAStartAlarm":
                        if (mAnchorAlarmManager != null) {
                            startAnchorAlarm();
                        }
                        break;
                    case "Gec_Event_AAStatusChanged":
                    case "Gec_Event_AAInfoChanged":
                        refreshAnchorWindow();
                        break;
                    case "Gec_Event_RouteEditingMode":
                        String edittype = intent.getStringExtra("Gec_Message_RouteEditingAction");
                        // Any editing action other than the start message is handled as a stop.
                        if(edittype.equals("Gec_Message_StartRouteEditing")) {
                            setViewsStartEditRoute();
                        }else {
                            setViewsStopEditRoute();
                        }
                        break;
                    case "Gec_Event_UnitDepthChanged":
                        mMapView.setMapDepthUnit(Utility.getDepthUnit());
                        if(MobileAppConstants.HAS_TIDES.equals("True") && mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();
                            refreshWeatherWidgets();
                        }
                        // AC server settings and WG markers are refreshed only in AquaMap builds.
                        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                            if (AC2ServerManager.get() != null) {
                                AC2ServerManager.get().refreshUserSettings();
                                AC2Manager.get().cleanAllACMarkers();
                                drawAllACMarkers();
                            }
                        }
                        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                            if(mWGManager != null) {
                                mWGManager.cleanAllWGMarkers();
                                drawAllWGMarkers();
                                mMapView.invalidate();
                            }
                        }
                        if(WeatherManager.get() != null && WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWaves) {
                            WeatherManager.get().setLayerStyleForWaves();
                        }
                        break;
                    case "Gec_LocationIcon_changed":
                        if(mMapView != null) {
                            mMapView.refreshUserLocationIcons();
                        }
                        break;
                    case "Gec_Event_VocalAlarmDepth_changed":
                        refreshExternalDepthData();
                        break;
                    // The depth alarm always starts, then stops at once if the vocal alarm switch
                    // is off. "Gec_Audio_alarm" follows whether the alarm is left playing.
                    case "Gec_Red_depth_alarm":
                        AudioController.get(getContext()).playDepthAlarmVoice();
                        mPrefs.edit().putBoolean("Gec_Audio_alarm", true).apply();
                        if (!mPrefs.getBoolean("Gec_switch_vocalAlarm", false)) {
                            AudioController.get(getContext()).stop(AudioController.AvailableSounds.SoundDepthAlarm);
                            mPrefs.edit().putBoolean("Gec_Audio_alarm", false).apply();
                        }
                        break;
                    case "Gec_Event_SafetyChanged":
                        // The safety value defaults to 18.0 when never stored.
                        mMapView.setMapMtSafety(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getFloat("safety",18.0f));
                        break;
                    case "Gec_Event_PerspectiveViewChanged":
                        // The perspective mode defaults to 2 when never stored.
                        mMapView.setMapPerspective(mPrefs.getInt("perspectiveview_mode",2));
                        break;
                    case "Gec_Event_ExtraChanged":
                        mMapView.setMapItalyFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("extraIsOn", Boolean.FALSE));
                        mMapView.setMapSLHBFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("slhdIsOn", Boolean.FALSE));
                        mMapView.setMapSL3DFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("sl3DIsOn", Boolean.FALSE));
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_UsaceChanged":
                        mMapView.setMapUsaceActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("usaceIsOn", Boolean.FALSE));
                        break;
                    case "Gec_Event_LandChanged":
                        String toPass;
                        // Land opacity defaults to "full" on TerraMap and "hidden" otherwise when
                        // "full" was never stored.
                        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            toPass = mPrefs.getString("full", "full");
                        }else {
                            toPass = mPrefs.getString("full", "hidden");
                        }
                        mMapView.setMapLandOpacity(toPass);
                        break;
                    case "Gec_Event_MapAppearanceChanged":
                        // Route and navigation state are saved before the map appearance is
                        // switched.
                        if(mRouteManager != null){
                            mRouteManager.saveRouteManagerStatus();
                        }
                        if(NavManager.get() != null){
                            NavManager.get().saveNavManagerStatus();
                        }
                        int mapType = mPrefs.getInt("map_appearance", 0);
                        mMapView.setMapAppearance(mapType);
                        break;
                    case "Gec_Event_MapAppearanceDepthColourChanged":
                        int depthType = mPrefs.getInt("gec.map.depthcolours", 0);
                        mMapView.setDepthColours(depthType);
                        break;
                    case "Gec_Event_ChangeMapIconsSize":
                        int iconSizeFactor = myMapView.mapIconZoomFactor();
                        mMapView.setIconZoom(iconSizeFactor);
                        break;
                    case "Gec_Event_ChangeMapTextSize":
                        int textSizeFactor = myMapView.mapTextZoomFactor();
                        mMapView.setTextZoom(textSizeFactor);
                        break;
                    case "Gec_Event_TCIconSizeChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mTCManager != null) {
                            mTCManager.refreshTCMarkersIcons();
                        }
                        break;
                    case "Gec_Event_TCChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();

                        }
                        break;
                    case "Gec_Event_WGSelectChanged":
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_WGChanged":
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_AARemoteShouldStart":
                        // Becoming a slave is offered only when this device is neither master nor
                        // slave in the anchor alarm.
                        if(mAnchorAlarmManager.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster && mAnchorAlarmManager.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                            askStartAnchorSlave();
                        }
                        break;
                    case "Gec_Event_ACChanged":
                        if(mACManager != null) {
                            mACManager.cleanAllACMarkers();
                            drawAllACMarkers();
                        }
                        break;
                    case "Gec_Event_AISSettingsChanged":
                        refreshExternalDataDisplay();
                        break;
                    case "Gec_Event_TCStartSimulation":
                        // The simulation flag is set before the simulation starts.
                        mIsTideSimulation = true;
                        startTCSimulation();
                        break;

                    case "Gec_Event_pf_userdatachanged":
                        // All three managers must exist; if any one is missing, nothing is
                        // redrawn.
                        if(mMapView != null && MarkerManager.get() != null && TrackManager.get() != null && RouteManager.get() != null) {
                            TrackManager.get().drawAllTracks();
                            RouteManager.get().drawAllRoutes();
                            MarkerManager.get().drawAllMarkers();
                        }
                        break;
                    case "Gec_Event_TileToDownload":
                        Log.d("TILES2.0", "Received message Tile download started or ended");
                        setButtonGrid();
                        break;

                    case "Gec_Event_MainViewResized":
                        checkMapWidthOnScreen();
                        break;

                    case "Gec_Event_ChangeDrawMarkerNames":
                        // Routes and markers are redrawn only when both managers exist. The
                        // lines-width case further down applies the same rule to tracks and
                        // routes.
                        if(mRouteManager != null && mMarkerManager != null) {
                            mRouteManager.drawAllRoutes();
                            mMarkerManager.drawAllMarkers();
                        }
                        break;

                    case "Gec_Event_ChangeLinesWidth":
                        if(mRouteManager != null && mTrackManager != null) {
                            mTrackManager.drawAllTracks();
                            mRouteManager.drawAllRoutes();
                        }
                        mMapView.invalidate();
                        break;
                    case "Gec_Event_SetBackgroundMap":
                        // The background is switched only when the stored choice differs from the
                        // current one, so repeated events do not reload it.
                        if(mPrefs.getInt("backMap", 0) != mBackgroundStatus) {
                            switchBackground(getActivity().getBaseContext());
                        }
                        break;
                    case "Gec_Event_LSStatusChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName != null && buddyName.length() > 0) {
                                mFriendsManager.updateFriendMarker(buddyName, mMapView.getMapZoom());
                                refreshLiveSharingData();
                            }
                            else {
                                mFriendsManager.cleanAllFriendsMarkers();
                                drawAllFriendsMarkers(true);
                                refreshLiveSharingData();
                            }
                        }
                        break;

                    case "Gec_Event_LoginStatusChanged":
                        mMapView.reloadSettings();
                        break;

                    case "Gec_Event_AISIconHighlightChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mAISManager != null && mAISManager.isAISActive()) {
                            // A 10 ms post runs the AIS redraw almost at once. Because the
                            // runnable removes pending copies, the periodic cycle restarts from
                            // this point.
                            mDrawAISMarkerHandler.postDelayed(mDrawAISMarker, 10);
                        }
                        break;
                    case "Gec_Event_highlight_osmroute_change":
                        String osmRouteID = intent.getStringExtra("extra_osmrouteid");
                        mMapView.setHiglhlightedOSMRoute(osmRouteID);
                        break;
                    case "cgobject_higlighted": {
                        MapObject highlightedObject = (MapObject) intent.getSerializableExtra("com.ixvimex.LNMInfo.mapObject");
                        if (highlightedObject != null) {
                            mMapView.setHiglightedLocalData(highlightedObject);
                        } else {
                            mMapView.setHiglightedLocalData(null);
                        }
                        break;
                    }
                    case "Gec_Event_ExtraSl3dChartsChanged":
                        // The layer is switched off and back on so it is rebuilt with the changed
                        // charts. The same pattern follows for SLHB and Italy fishing.
                        mMapView.setMapSL3DFishingActive(false);
                        mMapView.setMapSL3DFishingActive(true);
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_ExtraSlhbChanged":
                        mMapView.setMapSLHBFishingActive(false);
                        mMapView.setMapSLHBFishingActive(true);
                        break;
                    case "Gec_Event_ExtraItalyChanged":
                        mMapView.setMapItalyFishingActive(false);
                        mMapView.setMapItalyFishingActive(true);
                        break;
                    case "Gec_Event_RastersOptionalDrawing":
                        mMapView.setDrawRasters(mPrefs.getBoolean("gec.map.optionalrasters", false));
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_ELEVATIONChanged":
                        mMapView.setMapContours(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("drawcont", true));
                        break;
                    case "Gec_Event_SHADOWChanged":
                        mMapView.setDrawShadows(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getBoolean("drawshad", true));
                        break;
                    case "Gec_Event_SetUsaceDate":
                        mMapView.setMapUsaceDateLimit(mPrefs.getInt("usacedate", 0));
                        break;
                    case "Gec_Event_ChangeMapUsePattern":
                        mMapView.setUseAreaPattern(myMapView.mapUseAreaPattern());
                        break;

                    case "Gec_Event_ChangeMarkerWidth":
                        if(mMarkerManager != null) {
                            mMarkerManager.redrawAllMarkersIcons();
                        }
                        break;

                    case "Gec_Event_ExternalDataHeadingTimeout":
                        disableCompassView();
                        break;

                    case "Gec_HideButtons_changed":
                        // With hiding enabled, the buttons hide after 10000 ms. With it disabled,
                        // they are shown again at once.
                        if (mPrefs.getBoolean("settings_hidebuttons", false)) {
                            mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000);
                        } else {
                            unHideButtons();
                        }
                        break;

                    case "Gec_Screen_Timeout":
                        changeScreenTimeoutFlag();
                        break;

                    case "Gec_Event_sw":
                        if (mPrefs.getBoolean("Gec_switch_vocalAlarm", false) == true){
                            AudioController.get(getContext()).createTextSpeakingAlarmDept();
                        }else {
                            AudioController.get(getContext()).stopDepth();
                        }
                        break;
                        
                    case "Gec_Event_TDBChanged":
                        Log.d("TILE2.0", "EVENT_TILESDB_CHANGED");
                        setButtonGrid();
                        // Automatic tile updates run only when no tiles are selected by hand and
                        // "map_update" is something other than its default "Never".
                        if(mNumberOfSelectedTiles == 0 && !getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).getString("map_update", "Never").equals("Never"))
                        {
                            autoDownloadAllTilesToBeUpdated();
                        }

                        break;
                        
                    case "routemanager_enable_toogle":
                    case "routemanager_enable_toogle2":
                        if (SmartRoutingManager.get() != null && SmartRoutingManager.get().isEnabled() && mRouteManager != null && mRouteManager.isEditing()){
                            ll_editiOptions.setVisibility(View.VISIBLE);
                            setEditModeTab();
                        } else {
                            ll_editiOptions.setVisibility(View.GONE);
                        }
                        break;
                        
                    case "Gec_Event_SelectTile":
                        String message = intent.getStringExtra("Gec_Message_TileTapped");

                        // The first selection (count 0 to 1) enables the download controls before
                        // the count is raised. Three selections display "SELECTED 3 TILES".
                        if(message.equals("Gec_Message_TileSelected")) {
                            // Selecting a single tile turns off update-all mode.
                            if(mUpdateAllOn){
                                mUpdateAllOn = false;
                            }
                            if(mNumberOfSelectedTiles == 0){
                                setViewsEnableStartDownload();
                            }
                            mNumberOfSelectedTiles ++;

                            mMbDowloaded.setText("SELECTED "+Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles)+" TILES", getContext()));
                        }
                        if(message.equals("Gec_Message_TileUnselected")) {
                            // The count never drops below zero. Reaching zero disables the
                            // download controls.
                            if(mNumberOfSelectedTiles > 0) {
                                mNumberOfSelectedTiles--;
                                mMbDowloaded.setText("SELECTED " + Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
                            }
                            if(mNumberOfSelectedTiles == 0){
                                setViewsDisableStartDownload();
                            }

                        }
                         if(message.equals("Gec_Message_TilePurchase")) {
                            tryInAppPurchase();
                        }
                        if(message.equals("Gec_Message_TileLogin")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(R.string.login_for_tile)
                                    .setTitle(R.string.account)
                                    .setIcon(R.drawable.gec_share);
                            builder.setPositiveButton(R.string.gec_account_login, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Grid mode is left before the login settings screen opens.
                                    if(mGridIsShown){
                                        mGridIsShown = !mGridIsShown;
                                        setViewsExitGrid();
                                        showGrid(mGridIsShown);
                                    }

                                    Bundle args = new Bundle();
                                    args.putString("ForceAction", "ForceSettingsLogin");
                                    ((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, args,false);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        break;

                    case "Gec_Event_ExternalConnectionsRestartGPS":
                        // GPS restarts only when its status is 0 and fine location is granted. The
                        // status is set to 1 after the location manager is initialised.
                        if(mGPSStatus == 0 && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                            initLocationManager();
                            mGPSStatus = 1;
                            refreshGPSStatus();
                        }
                        break;

                    case "Gec_Event_InAppCanceled":
                        String alarmType =  intent.getStringExtra("Gec_Event_AAAlarmType");
                        afterCancelInApp(alarmType);
                        break;

                    case "Gec_Event_ProlimitsExceeded":
                        // Pro purchase takes precedence. The lite purchase, with its limit
                        // message, is offered only when pro in-app is not enabled.
                        if (MobileAppConstants.INAPP_PRO.equals("True")) {
                            tryProPurchase();
                        } else if (MobileAppConstants.IS_LITE_APP.equals("True")) {
                            String limitMessage = intent.getStringExtra("Gec_Message_proLimitExceeded");
                            tryLitePurchase(limitMessage);
                        }
                        break;

                    case "Gec_Event_Sail250Download":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            mMapView.resetSail250Display();
                            autoDownloadSail250Areas();
                        }
                        break;
                    case "Gec_Event_ResetTiles":
                        TileToDownload.stopAllDownloads(true);
                        mMapView.refreshDisplay();
                        break;

                    case "Gec_Event_USCGDownload":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            mMapView.resetUSCGDisplay();
                        }
                        break;
                    case "Gec_Event_PurchaseEnd":
                        // Rebuilds grid mode while leaving the flag where it was. For example,
                        // starting from true: the flag goes to false, the views exit, the grid is
                        // hidden, the views re-enter, the flag goes back to true, and
                        // showGrid(true) redraws it.
                        mGridIsShown = !mGridIsShown;
						setViewsExitGrid();
						showGrid(false);
						setViewsEnterGrid();
                        mGridIsShown = !mGridIsShown;
						showGrid(mGridIsShown);
                        break;
                    case "Gec_Event_RestorePurchases":
                        String message_settings =  intent.getStringExtra("Gec_Message_PurchasesRestored");

                        // The grid is rebuilt only when the restore reported changed products. Any
                        // other restore result leaves it untouched.
                        if(message_settings.equals("Gec_Message_RestoreChandedProducts")){
                            mGridIsShown = !mGridIsShown;
                            setViewsExitGrid();
                            showGrid(false);
                            setViewsEnterGrid();
                            mGridIsShown = !mGridIsShown;
                            showGrid(mGridIsShown);
                        }

                        break;
                    case "Gec_Event_ActiveInAppsChanged":
                        if (mMapView != null) {
                            mMapView.refreshHiddenAreaForPurchases();
                        }
                        break;
                    case "gec_event_endedweatherdata":
                        stopWeatherLoadingProgress();
                        break;
                    case "gec_event_startedweatherdata":
                            startWeatherLoadingProgress();
                       break;

                    case "Gec_Event_Sail250OnBoardingClosed":
                       // Without fine-location permission it is requested first. Otherwise the
                       // location manager starts directly.
                       if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestGPSPermission();

                        }else {
                            initLocationManager();
                        }
                        break;

                    case "Gec_Event_Mainmenuclosed":
                        mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                        mGlobalSettingsButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
                        mSettingOpen = false;

                        mDataUserOpen = false;
                        mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                        mSearchButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);

                        // After the menu closes with coordinates, index 0 is latitude and index 1
                        // is longitude. After a 1000 ms delay the object list at that point is
                        // built, and an info marker is shown if the list is non-null.
                        if (intent.getDoubleArrayExtra("Coordinate") != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    // Azioni da eseguire dopo il ritardo
                                    double[] coordinatems = intent.getDoubleArrayExtra("Coordinate");
                                    double latitude = coordinatems[0];
                                    double longitude = coordinatems[1];

                                    myGeoPoint geoPoint = new myGeoPoint(latitude, longitude);

                                    mMapObjectListHelper = MapObjectsListHelper.get(getActivity(), mMapView);
                                    mMapObjectListHelper.createObjectList(geoPoint,mMapView);

                                    GCMapInfoMarker mapInfoMarker = new GCMapInfoMarker(mMapView);

                                    if (mMapObjectListHelper.getMapObjectlist() != null) {
                                        mapInfoMarker.show(geoPoint, geoPoint);
                                    }
                                }
                            }, 1000);

                        }
                        break;

                    case "Gec_Event_Mainmenuopened":
                        // Each "menu opened" event toggles the settings state. A second event
                        // while settings are open closes the menu instead.
                        if(mDataUserOpen){
                            mDataUserOpen = false;
                            mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));
                        }
                        if(!mSettingOpen){
                            mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));
                            mGlobalSettingsButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
                            mSettingOpen = true;
                        }else {
                            mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                            mSettingOpen = false;
                            closeMenuSettings();
                        }
                        break;

                    case "OnBoarding_Start":
                        mPrefs.edit().putString("Tutorial_status_sequence", "Tutorial_status_onboarding").apply();
                    // The stored onboarding sequence is restored only when the orientation
                    // tutorial does not take over.
                    if (!TutorialManager.get(getView(),getActivity(),mMapView).orientationScreenTutorial(getActivity())) {


                        TutorialManager.get().restoreStatusSequence(getActivity(),mMapView,getView());
                    }
                    break;

                    case "Tutorial_start_from_help":
                        mPrefs.edit().putString("Tutorial_status_sequence", "Tutorial_start").apply();
                        mPrefs.edit().putBoolean("Tutorial_running", true).apply();
                        TutorialManager.get(getView(),getActivity(),mMapView);
                        break;

                    case "Tutorial_long_press":
                        // The tutorial ring is placed at the centre of the whole display from
                        // system metrics, not the map view. For example, 1080 x 2340 gives (540,
                        // 1170). The empty completion callback means the animation triggers no
                        // route action, and the projected position is not used.
                        if (intent.getStringExtra("Tutorial_event_animation").contains("start")) {
                            getResources();
                            DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
                            int screenWidth = displaymetrics.widthPixels;
                            int screenHeight = displaymetrics.heightPixels;
                            int centerX = screenWidth / 2;
                            int centerY = screenHeight / 2;
                            final PointF coordinate = new PointF(centerX, centerY);
                            mMapView.getMapBoxMap().getProjection().fromScreenLocation(coordinate);

                            showProgressAt(coordinate.x, coordinate.y);
                            startProgressAnimation(
                                    () -> {
                                    }
                            );

                        }else if(intent.getStringExtra("Tutorial_event_animation").contains("close")){
                            hideProgress();
                            cancelProgressAnimation();

                        }

                        break;

                    case "Gec_Event_ExternalConnectionsSettingsChanged":
                        // Connections are stopped when the Wi-Fi option is off. Turning it on
                        // starts nothing here.
                        if (!mPrefs.getBoolean("wifiConnectionsOn", false)) {
                            stopExternalDataConnections();
                        }
                        break;

                    case "Gec_Action_UsaceDownload":
                        downloadUSACE();
                        break;

                    case "Gec_Event_GeoSearch" :
                        MapObject resultObj = (MapObject) intent.getSerializableExtra("Gec_Message_GeoInfo_MapObject");
                        // A map object in the result takes precedence. Otherwise the map is
                        // centred on the given coordinates and the info is shown there.
                        if (resultObj != null) {
                            geoSearchInfo(resultObj);
                        } else {
                            mGeoInfo = intent.getStringExtra("Gec_Message_GeoInfo");
                            myGeoPoint geoPoint = (myGeoPoint) intent.getSerializableExtra("Gec_Message_GeoInfo_Coordinates");
                            mMapView.setMapCenter(geoPoint,false);
                            geoSearchInfo(geoPoint);
                        }
                        break;

                    case "smartrouting_low_memory_warning" :
                        if (SmartRoutingManager.get() != null && SmartRoutingManager.get().getIsCalculating() != null) {
                            // The calculation is cancelled and the dialog shown only while routing
                            // is running and the activity is neither finishing nor destroyed,
                            // since a dialog needs a live activity window.
                            if (SmartRoutingManager.get().getIsCalculating() && !(getActivity().isFinishing() || getActivity().isDestroyed())) {
                                SmartRoutingManager.get().cancelCalculation();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getContext().getString(R.string.sr_outofmemorymsg))
                                        .setTitle(getContext().getString(R.string.sr_outofmemorytitle));

                                builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                        break;

                    case "Gec_Event_SendEmailSupport":
                        String to = intent.getStringExtra("Gec_Message_RequestSendMail");

                        sendEmail(to);
                        break;
                }
            }
        }
    };
    private boolean mWaitingAlarmPosition;

}
