/*
 * Drives a native A* marine routing search through GCRoutingLib, using settings kept in
 * SharedPreferences and mirrored into static LiveData for the UI. get(Context, myMapView) must run
 * first to bind the context, map view and preferences, and initialize(Activity) then prepares the
 * tile creator and the native library. calculateRoute, checkPointQuality and calculateSmartQuality
 * each start a single-use worker thread. That worker opens a session if none exists, runs a search
 * or a quality pass, reports through routeListener or a callback, and most paths end with
 * closeSession. The static flags mIsCalculating, mIsClosing and mRequestCancelled are shared by
 * all of these paths: settings setters refuse changes while calculating, and cancelCalculation
 * raises the cancel flag that each stage checks before going on.
 */
package com.ixvimex.smartrouting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.ixvimex.CGLocal.CGDatabaseHelper;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCRoute;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.TrackManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.lib_gcrouting.AStarFinalPoint;
import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.ixvimex.lib_gcrouting.MapSnapShotterJni;
import com.ixvimex.lib_gcrouting.PointAS;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.tileprovider.MapTileGEC;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used as one shared instance returned by the two get methods. Most of its state is static, so
 * every caller sees the same flags, preferences and LiveData.
 */
public class SmartRoutingManager {
    private static final String TAG = "SmartRoutingManager";
    /**
     * Replaced on every call to get(Context, myMapView); openSession and initialize read whichever
     * context and map view were passed last.
     */
    private static Context mAppContext;
    private static myMapView mMapView;
    /**
     * Start and end of the current path search. setStart and calculatePathTo fill them, and the
     * closeSession worker clears both.
     */
    private myGeoPoint mPathStart,mPathEnd;
    private static SharedPreferences mPrefs;
    private static SmartRoutingManager sSmartRoutingManager;
    /**
     * True while a path search or smart-quality pass runs. calculateRoute, openSession and the
     * settings setters do nothing while it is set.
     */
    private static Boolean mIsCalculating = false;
    private static Boolean mIsCalculatingQuality = false;
    private static Boolean mOnlyBefore = false;
    /**
     * Set by cancelCalculation and checked between the stages of a search. It is reset to false
     * when calculatePathTo or a calculateSmartQuality pass finishes, so the next request is not
     * refused.
     */
    private static Boolean mRequestCancelled = false;
    /**
     * True from the start of closeSession until its worker has deleted the native instance. During
     * that time openSession, calculateRoute, calculatePathTo and the quality entry points do
     * nothing.
     */
    private static Boolean mIsClosing = false;
    /**
     * compareAndSet lets only one caller schedule a route worker at a time. A second
     * calculateRoute made before the first worker finishes is dropped without any callback.
     */
    private static final AtomicBoolean mRouteRequestPending = new AtomicBoolean(false);
    /**
     * LiveData copies of the preferences for UI observers. Values set with setValue here must be
     * set on the main thread, which is a LiveData rule, so get(Context, myMapView) and the setters
     * that use it must run there.
     */
    public static MutableLiveData<Float> mDraft = new MutableLiveData<>();
    public static MutableLiveData<Float> mHeight = new MutableLiveData<>();
    public static MutableLiveData<GCRoutingLib.SR_TrackRoutePriority> mPriority = new MutableLiveData<>();
    public static MutableLiveData<GCRoutingLib.SR_ResolutionType> mResolution = new MutableLiveData<>();
    public static MutableLiveData<GCRoutingLib.SR_SafetyType> mSafetycheck = new MutableLiveData<>();
    public static MutableLiveData<Boolean> isVisibleTracksRoutes = new MutableLiveData<>();
    public static MutableLiveData<Boolean> useBoatDraftHeight = new MutableLiveData<>();
    public static MutableLiveData<Boolean> mCheckTracks = new MutableLiveData<>();
    /**
     * Updated with postValue from the worker threads, so observers may see it slightly after the
     * static mIsCalculating flag changes.
     */
    public static MutableLiveData<Boolean> mIsCalculatingLiveData = new MutableLiveData<>();
    public static MutableLiveData<Integer> mEditingMode = new MutableLiveData<>();
    /**
     * Progress in percent, posted once a second by mCalculationProgressRunnable while a search
     * runs.
     */
    public static MutableLiveData<Float> mCalcPerc = new MutableLiveData<>();


    /**
     * Held weakly so the manager does not keep a finished activity alive. Dialogs are shown only
     * while the activity still exists and is neither finishing nor destroyed.
     */
    private WeakReference<Activity> mAppActivityRef;
    private GCRoutingLib mGCRoutingLib;
    private MapSnapShotterJni mMapSnapshotterJni;
    /**
     * Returns at once, with no listener call, when closing, already calculating or another request
     * is pending. Otherwise the worker opens a session when needed. With onlyquality false it runs
     * setStart and then calculatePathTo; with it true it runs calculateQualityFromTo. Results
     * reach mRouteListener on that worker thread.
     */
    public void calculateRoute(myGeoPoint start, myGeoPoint end,boolean onlyquality) {
        if (!mIsClosing) {
            if (!mIsCalculating && mRouteRequestPending.compareAndSet(false, true)) {

                // Each request gets its own single-thread executor. shutdown right after execute
                // lets the one queued task finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The session is opened on the worker rather than the caller's thread,
                            // so native instance creation does not block the caller.
                            if (!isSessionOpen()) {
                                Log.d(TAG, "BW ----->  Calculate route Opening session from new thread"+Thread.currentThread().getName()+" id "+ Thread.currentThread().getId());
                                openSession();
                            }
                            if (!onlyquality) {
                                // setStart must come first, because calculatePathTo builds its
                                // bounding box from mPathStart. setStart does nothing when no
                                // instance exists or a search is running.
                                setStart(start);
                                calculatePathTo(end);
                            } else {
                                calculateQualityFromTo(start, end);
                            }
                        } finally {
                            // Clearing the flag in finally keeps an exception in the search from
                            // blocking every later calculateRoute call.
                            mRouteRequestPending.set(false);
                        }
                    }
                });
                executor.shutdown();
            }
        }
    }
    /**
     * Called on worker threads, so implementations must post any UI work to the main thread
     * themselves.
     */
    private routeListener mRouteListener;
    public void setRouteListener(routeListener listener)
    {
        mRouteListener=listener;
    }

    /**
     * Called on the calculateSmartQuality worker thread after the rebuilt stops and the quality
     * timestamp have been stored, just before the session is closed.
     */
    public interface SmartQualityCallback
    {
        void onQualityCalculationFinished();
    }

    /**
     * Rebinds the static context, map view and preferences on every call, and reloads all LiveData
     * from the stored preferences. The instance is created only on the first call. Enum settings
     * are stored as ordinals and mapped back with values(); for example, a stored 1 selects
     * values()[1]. An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public  static SmartRoutingManager get(Context appContext, myMapView mapview) {

        mAppContext = appContext;
        mMapView = mapview;

        mPrefs = appContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The defaults match those used by openSession: low resolution, strong track/route
        // priority and weak safety.
        int resolution = mPrefs.getInt("sr_mapresolution", GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal());
        int priority = mPrefs.getInt("sr_trackroutepriority", GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong.ordinal());
        int safety = mPrefs.getInt("sr_mapsafety", GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY.ordinal());
        mIsCalculatingLiveData.setValue(mIsCalculating);
        mDraft.setValue(mPrefs.getFloat("sr_draftmargin", MobileAppConstants.SR_DRAFTMARGIN_DEFAULT));
        mHeight.setValue(mPrefs.getFloat("sr_heightmargin", MobileAppConstants.SR_HEIGHTMARGIN_DEFAULT));
        mResolution.setValue(GCRoutingLib.SR_ResolutionType.values()[resolution]);
        mPriority.setValue(GCRoutingLib.SR_TrackRoutePriority.values()[priority]);
        mCheckTracks.setValue(mPrefs.getBoolean("sr_checktracks", false));
        isVisibleTracksRoutes.setValue(mPrefs.getBoolean("sr_usetracksroutes", false));
        mSafetycheck.setValue(GCRoutingLib.SR_SafetyType.values()[safety]);
        useBoatDraftHeight.setValue(mPrefs.getBoolean("sr_useboatdraftheight", true));
        // RouteManager must already be set up here, because its editing mode is read without a
        // null check.
        mEditingMode.setValue(RouteManager.get().getEditingMode());
        if (sSmartRoutingManager == null) {
            sSmartRoutingManager = new SmartRoutingManager();
        }


        // CGDatabaseHelper.get() runs before the USCG GeoJSON path is read. That path is stored
        // statically for GCRoutingLib to use in later sessions.
        CGDatabaseHelper.get();
        GCRoutingLib.SmartRoutingUscgJsonPath=CGDatabaseHelper.getUscgGeoJsonPath();
        return sSmartRoutingManager;
    }

    /**
     * Returns null until get(Context, myMapView) has run once. The margin and draft setters below
     * call get().resetSmartRouting, so they rely on that first call.
     */
    public static SmartRoutingManager get() {
        if (sSmartRoutingManager == null) {
            Log.d(TAG,"Get called before init");
            return null;
        }
        return sSmartRoutingManager;
    }

    /**
     * Returns the LiveData value, which was loaded by get(Context, myMapView) or changed later by
     * setSRResolution.
     */
    public GCRoutingLib.SR_ResolutionType getSRResolution() {
        mPrefs.getInt("sr_mapresolution", GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal());
        return mResolution.getValue();
    }

    /**
     * true selects ROUTEMANAGER_EDITMODE_AUTO and false selects manual. The mode is set in
     * RouteManager and the LiveData together. Nothing happens while RouteManager.get() returns
     * null.
     */
    public void setEditingMode(Boolean auto) {
        if (RouteManager.get()!= null) {
            Log.v(TAG, "EditingMode: "+auto);
            if (auto) {
                RouteManager.get().setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
                mEditingMode.setValue(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
            } else {
                RouteManager.get().setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
                mEditingMode.setValue(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
            }
        }
    }
    /**
     * Stores the flag that isEnabled reads. It does not touch an open session.
     */
    public void setEnableSmartrouting(Boolean value) {
        mPrefs.edit().putBoolean("routemanager_enable", value).apply();
    }

    /**
     * Any APPTYPE containing "Terra" reports disabled whatever the preference says. Otherwise the
     * stored flag is used, defaulting to true.
     */
    public boolean isEnabled() {
        if (MobileAppConstants.APPTYPE.contains("Terra")) {
            return false;
        } else {
            return mPrefs.getBoolean("routemanager_enable", true);
        }
    }

    public Integer getEditingMode() {
        return mEditingMode.getValue();
    }

    /**
     * Ignored while calculating or when the value is unchanged. Otherwise the value is persisted
     * and an open session is closed with saveTiles true, so the next openSession creates the
     * instance with the new resolution.
     */
    public void setSRResolution(GCRoutingLib.SR_ResolutionType resolution) {
        if (!mIsCalculating){
            if (resolution.ordinal() != mResolution.getValue().ordinal()) {

                mPrefs.edit().putInt("sr_mapresolution", resolution.ordinal()).apply();
                mResolution.setValue(resolution);
                if (isSessionOpen()) {
                    closeSession( true);
                }
            }

        }
    }

    /**
     * Reads the LiveData copy. Because the workers use postValue, it can briefly differ from the
     * static mIsCalculating flag.
     */
    public Boolean getIsCalculating() {
        return mIsCalculatingLiveData.getValue();
    }

    public void setIsCalculatingLiveData(Boolean val) {
        mIsCalculatingLiveData.setValue(val);
    }

    public GCRoutingLib.SR_SafetyType getSRSafetyType() {
        mPrefs.getInt("sr_mapsafety", GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY.ordinal());
        return mSafetycheck.getValue();
    }

    /**
     * Follows the same pattern as setSRResolution: refused while calculating, persisted only on
     * change, and an open session is closed with saveTiles true.
     */
    public void setSRSafetyType(GCRoutingLib.SR_SafetyType safetytype) {
        if (!mIsCalculating) {
            if (safetytype.ordinal() != mSafetycheck.getValue().ordinal()) {
                mPrefs.edit().putInt("sr_mapsafety", safetytype.ordinal()).apply();
                mSafetycheck.setValue(safetytype);
                if (isSessionOpen()) {
                    closeSession( true);
                }

            }
        }
    }

    /**
     * Refreshes the LiveData from the preference before returning it; setValue here requires the
     * main thread.
     */
    public Boolean getSRUseBoatDraftHeight() {
        useBoatDraftHeight.setValue(mPrefs.getBoolean("sr_useboatdraftheight", true));
        return useBoatDraftHeight.getValue();
    }

    /**
     * Reads the preference directly without touching LiveData, so unlike getSRUseBoatDraftHeight
     * it can be called from any thread.
     */
    public Boolean isSRUseBoatDraftHeight() {
        return mPrefs.getBoolean("sr_useboatdraftheight", true);
    }

    /**
     * On a change it persists the value and closes an open session without saving tiles. It then
     * deletes every stored tile through resetSmartRouting(null), so later sessions start with no
     * tiles made under the old setting.
     */
    public void setSRUseBoatDraftHeight(boolean usedraftheight) {
        if (!mIsCalculating) {
            boolean oldvalue = mPrefs.getBoolean("sr_useboatdraftheight", true);
            if (oldvalue != usedraftheight) {
                mPrefs.edit().putBoolean("sr_useboatdraftheight", usedraftheight).apply();
                useBoatDraftHeight.setValue(usedraftheight);
                if (isSessionOpen()) {
                    closeSession(false);
                }

                get().resetSmartRouting(null);
            }
        }
    }

    /**
     * Refreshes the LiveData from the preference, using SR_DRAFTMARGIN_DEFAULT when nothing is
     * stored, and returns it.
     */
    public Float getDepthMargin() {
        mDraft.setValue(mPrefs.getFloat("sr_draftmargin", MobileAppConstants.SR_DRAFTMARGIN_DEFAULT));
        return mDraft.getValue();
    }

    /**
     * The previous value is read with a default of 0, not SR_DRAFTMARGIN_DEFAULT. With nothing
     * stored, setDepthMargin(0) finds no change and writes nothing. A real change closes the
     * session without saving tiles and deletes all tiles, as for the draft/height switch.
     */
    public void setDepthMargin(float margin) {
        if (!mIsCalculating) {
            float oldMargin = mPrefs.getFloat("sr_draftmargin", 0);
            if (oldMargin != margin) {
                mDraft.setValue(margin);
                mPrefs.edit().putFloat("sr_draftmargin", margin).apply();
                if (isSessionOpen()) {
                    closeSession(false);
                }
                get().resetSmartRouting(null);
            }
        }
    }

    /**
     * Returns the LiveData value without re-reading the preference, unlike getDepthMargin.
     */
    public Float getHeightMargin() {
        return mHeight.getValue();
    }

    /**
     * Same flow as setDepthMargin: the change is detected against a default of 0, then the value
     * is persisted, the session is closed without saving tiles and all tiles are deleted.
     */
    public void setHeightMargin(float margin) {
        if (!mIsCalculating) {
            float oldMargin = mPrefs.getFloat("sr_heightmargin", 0);
            if (oldMargin != margin) {
                mPrefs.edit().putFloat("sr_heightmargin", margin).apply();
                mHeight.setValue(margin);
                if (isSessionOpen()) {
                    closeSession(false);
                }
                get().resetSmartRouting(null);
            }
        }
    }

    /**
     * Returns the LiveData value. calculatePathTo consults it on its worker thread to decide
     * whether loaded tracks and routes are passed to the search.
     */
    public Boolean useTracksRoutes() {
        mPrefs.getBoolean("sr_usetracksroutes", false);
        return isVisibleTracksRoutes.getValue();
    }

    /**
     * No calculating guard: the value takes effect at the next calculatePathTo, and an open
     * session is left as it is.
     */
    public void setUseTracksRoutes(boolean usetracks) {

        mPrefs.edit().putBoolean("sr_usetracksroutes", usetracks).apply();
        isVisibleTracksRoutes.setValue(usetracks);
    }

    /**
     * Returns the LiveData value, while openSession reads the "sr_checktracks" preference directly
     * when it configures the instance.
     */
    public Boolean checkTracks() {
        mPrefs.getBoolean("sr_checktracks", false);
        return mCheckTracks.getValue();
    }

    /**
     * Takes effect only when the next session is opened, through setCheckOnTracks.
     */
    public void setCheckTracks(boolean checkTracks) {
        mPrefs.edit().putBoolean("sr_checktracks", checkTracks).apply();
        mCheckTracks.setValue(checkTracks);
    }

    /**
     * Returns the LiveData value loaded at get time or set by setSRTrackRoutePriority.
     */
    public GCRoutingLib.SR_TrackRoutePriority getSRTrackRoutePriority() {
        mPrefs.getInt("sr_trackroutepriority", GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong.ordinal());
        return mPriority.getValue();
    }

    /**
     * Persists the ordinal, which openSession passes to setTrackRoutePriority.
     * values()[priority.ordinal()] yields the same constant that was passed in.
     */
    public void setSRTrackRoutePriority(GCRoutingLib.SR_TrackRoutePriority priority) {
        mPrefs.edit().putInt("sr_trackroutepriority", priority.ordinal()).apply();
        mPriority.setValue(GCRoutingLib.SR_TrackRoutePriority.values()[priority.ordinal()]);

    }

    /**
     * Rounds to the nearest whole percent; for example, 42.6 becomes 43 and shows as "43%". It
     * touches views, so it must run on the main thread.
     */
    public void updateProgressData(ProgressBar progressBar, TextView progressPercentage, float progressValue) {
        int intProgressValue = Math.round(progressValue);
        progressPercentage.setText(String.valueOf(intProgressValue) + "%");

        progressBar.setProgress(intProgressValue);
    }

    /**
     * Every worker started by this class is named "SmartRoutingMain" and runs at maximum thread
     * priority.
     */
    ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("SmartRoutingMain");
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    };
    /**
     * Bound to the main looper, so the workers can show dialogs and redraw routes on the UI
     * thread.
     */
    Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives true when the point may be used and false only when no session could be opened. It
     * is called on the worker thread.
     */
    public interface CheckPointQualityCallback
    {
        void PointQualityChecked(boolean bGood);
    }

    /**
     * The activity is stored weakly for later dialogs. BlackAndWhiteCreator is set up with
     * mAppContext cast to Activity, so get(Context, myMapView) must have been passed an Activity
     * or the cast throws ClassCastException.
     */
    public void initialize(final Activity activity) {
        mAppActivityRef = new WeakReference<>(activity);
        BlackAndWhiteCreator.get(mAppContext, mMapView).initialize((Activity) mAppContext);
        GCRoutingLib.get().init(mAppContext);
        GCRoutingLib.get().initJavaEnv(activity);
    }

    /**
     * Does nothing when an instance already exists, a search is running or a close is in progress.
     * Otherwise it copies the map and boat settings into GCRoutingLib statics and creates the
     * native instance from them. The instance then gets the track priority and the check-tracks
     * flag.
     */
    public void openSession() {
        if (!GCRoutingLib.get().existsAstarInstance() && !mIsCalculating && !mIsClosing) {

            BlackAndWhiteCreator.get().stopSynchonization(); //stop tile synchronization

            mIsCalculating = false;
            mIsCalculatingLiveData.postValue(mIsCalculating);
            // The USACE date is updated only when the USACE layer is active. Otherwise the
            // previous static value stays and is still passed to createAstarInstance.
            GCRoutingLib.SmartRoutingUseUsace = mMapView.getMapUsaceActive();

            if (mMapView.getMapUsaceActive())
                GCRoutingLib.SmartRoutingUsaceDate = mMapView.getUsaceDateLimitValue();

            double minDepthBoat = Friend.mySelf(mAppContext).getBoatDraft();
            // A boat draft or height of -1 becomes 0, so the limit falls back to the margin alone.
            if (minDepthBoat == -1) minDepthBoat = 0;
            double minHeighBoat = Friend.mySelf(mAppContext).getBoatHeight();
            if (minHeighBoat == -1) minHeighBoat = 0;

            // With the boat values in use, each limit is the boat value plus its margin; for
            // example, a draft of 1.5 with a margin of 0.3 gives a minimum depth of 1.8. Without
            // them, the margins alone become the limits.
            if (useBoatDraftHeight.getValue()) {
                GCRoutingLib.SmartRoutingMinDepthBoat = minDepthBoat + mPrefs.getFloat("sr_draftmargin", MobileAppConstants.SR_DRAFTMARGIN_DEFAULT);
                GCRoutingLib.SmartRoutingMinHeightBoat = minHeighBoat + mPrefs.getFloat("sr_heightmargin", MobileAppConstants.SR_HEIGHTMARGIN_DEFAULT);
            } else {
                GCRoutingLib.SmartRoutingMinDepthBoat = (double)mPrefs.getFloat("sr_draftmargin", MobileAppConstants.SR_DRAFTMARGIN_DEFAULT);
                GCRoutingLib.SmartRoutingMinHeightBoat = (double)mPrefs.getFloat("sr_heightmargin",MobileAppConstants. SR_HEIGHTMARGIN_DEFAULT);
            }

            // The priority is read here but applied only after the instance is created, since
            // setTrackRoutePriority acts on the existing instance.
            int prioritypref = mPrefs.getInt("sr_trackroutepriority", GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong.ordinal());

            //create AR
            int resolution = mPrefs.getInt("sr_mapresolution", GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal());
            int saftetype = mPrefs.getInt("sr_mapsafety", GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY.ordinal());
            Log.d(TAG,"SmartRouting opensession creating Astar with " +
                    "\n resolution "+ (GCRoutingLib.SR_ResolutionType.values()[resolution]==GCRoutingLib.SR_ResolutionType.SR_HIGH_RES?"High":"Standard") +
                    "\n saftetype "+ GCRoutingLib.SR_SafetyType.values()[saftetype]+
                    "\n usace "+GCRoutingLib.SmartRoutingUseUsace +
                    "\n Depth Boat "+GCRoutingLib.SmartRoutingMinDepthBoat +
                    "\n Height Boat "+GCRoutingLib.SmartRoutingMinHeightBoat +
                    "\n useboatdraft "+ String.valueOf(useBoatDraftHeight.getValue()));
            // True unless the stored "USCGNoaa" value is exactly 2, so with nothing stored
            // (default 0) it is true.
            boolean uscgnoaa = mPrefs.getInt("USCGNoaa", 0) != 2;
            GCRoutingLib.get().createAstarInstance(resolution,
                    saftetype,
                    GCRoutingLib.SmartRoutingUseUsace,
                    GCRoutingLib.SmartRoutingUsaceDate,
                    uscgnoaa,
                    mMapView.getUscgNoaaVisible(),
                    GCRoutingLib.SmartRoutingMinDepthBoat,
                    GCRoutingLib.SmartRoutingMinHeightBoat,
                    MobileAppConstants.dirARBlackWhiteBD);
            GCRoutingLib.get().setTrackRoutePriority(prioritypref);
            GCRoutingLib.get().setCheckOnTracks(mPrefs.getBoolean("sr_checktracks", false));
        } else {
            Log.d(TAG," open session instnace already created or calculating "+ GCRoutingLib.get().existsAstarInstance()+" "+mIsCalculating);
        }
    }
    /**
     * Blocks the calling thread, polling every 5 ms, until the native instance is gone. An
     * interrupt restores the interrupt flag and leaves the loop early, possibly while the session
     * is still open.
     */
    public void waitUntilIsClosed() {
        Log.d(TAG, "TESTPQ called waitUntilIsClosed");
        while (isSessionOpen()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Log.d(TAG, "TESTPQ waitUntilIsClosed had exception");
                Thread.currentThread().interrupt();
                break;
            }
        }
        Log.d(TAG, "TESTPQ exiting waitUntilIsClosed");
    }

    /**
     * A session counts as open for as long as the native instance exists, including while
     * closeSession's worker is still tearing it down.
     */
    public boolean isSessionOpen() {
        return GCRoutingLib.get().existsAstarInstance();
    }
    /**
     * Holds the executor from the latest closeSession call and is replaced on each call.
     */
    ExecutorService mAstarExecutor;
    /**
     * When a session exists and is not already closing, any running search is cancelled, and the
     * caller blocks until the native search is idle or mIsCalculating drops. The native teardown
     * and the flag resets then run on a new worker. That worker is scheduled on every call made
     * while no close is in progress, and checks again that an instance exists.
     */
    public void closeSession(boolean saveTiles) {
        // A second call during a close returns at once, so it does not schedule a second teardown.
        if (mIsClosing) {
            return;
        }

        if (GCRoutingLib.get().existsAstarInstance() && !mIsClosing) {
            mIsClosing = true;
            // It waits only when a search was actually cancelled. The loop ends as soon as the
            // native side is idle or the search thread has cleared mIsCalculating.
            if (mIsCalculating && cancelCalculation()) {
                while (GCRoutingLib.get().isBusyAstar()
                            && mIsCalculating) {
                    Thread.yield();
                    try {
                        Thread.sleep(10);

                        Log.d(TAG, "BW ----> End sleep in close session ");
                    } catch (Exception ex) {
                        Log.d(TAG, " BW ---- SR CloseSession----> Error in wait during stop " + ex.getMessage());
                    }

                }

            }

        }
        mAstarExecutor = Executors.newSingleThreadExecutor(threadFactory);
        mAstarExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (GCRoutingLib.get().existsAstarInstance()) {
                    GCRoutingLib.get().prepareForDestroyAstar(saveTiles);
                    GCRoutingLib.get().deleteAstar();
                }
                // The flags are reset only after deleteAstar, so openSession and new requests stay
                // blocked until the native instance is gone.
                mIsClosing = false;
                mIsCalculating = false;
                mIsCalculatingLiveData.postValue(mIsCalculating);
                mPathStart = null;
                mPathEnd = null;
            }
        });
        mAstarExecutor.shutdown();
    }

    public Boolean isClosing() {
        return mIsClosing;
    }

    //Adds start to astar instance
    public boolean setStart(myGeoPoint start) {
        // Returns false with no effect when no instance exists or a search is running, and
        // mPathStart then keeps its previous value.
        if (GCRoutingLib.get().existsAstarInstance() && !mIsCalculating) {
            mPathStart = start;
            GCRoutingLib.get().setAstarStart(mPathStart.getLatitude(), mPathStart.getLongitude());
            Log.d(TAG,"Testwithopen astar Added Start");
            return true;
        }
        return false;
    }

    /**
     * null deletes the whole tile database. Otherwise only the entry named by the tile's
     * toFilename() is removed.
     */
    public void resetSmartRouting(MapTileGEC tilegec) {
        if (tilegec == null) {
            BlackAndWhiteCreator.get().deleteTilesDB();
        } else {
            BlackAndWhiteCreator.get().deleteTilesDBForTile(tilegec.toFilename());
        }
    }
    /**
     * Limits the app to one "path not found" dialog at a time. It is set and cleared only on the
     * main thread inside the posted runnables.
     */
    private final AtomicBoolean isPathNotFoundDialogVisible = new AtomicBoolean(false);

    /**
     * Runs on the calculateRoute worker and blocks until the search ends. It returns false without
     * acting when calculating, closing, cancelled or without an instance. Otherwise it always
     * notifies the listener, resets the flags, closes the session and returns true, whether or not
     * a path was found.
     */
    private boolean calculatePathTo(myGeoPoint dest) {
        if (!mIsCalculating && !mIsClosing) {
            if (GCRoutingLib.get().existsAstarInstance() && !mRequestCancelled) {
                mIsCalculating = true;
                // Progress polling starts after 500 ms and repeats every second until
                // mIsCalculating drops.
                mCalculationProgressHandler.postDelayed(mCalculationProgressRunnable, 500);

                mIsCalculatingLiveData.postValue(mIsCalculating);

                // Each outcome below calls stopARCalculation, pairing it with this start.
                RouteManager.get().startARCalculation();

                mPathEnd = dest;
                List<myIGeoPoint> geoPoints = new ArrayList<>();
                geoPoints.add(mPathStart);
                geoPoints.add(mPathEnd);
                // The box around start and end limits which loaded tracks and routes are handed to
                // the search.
                myBoundingBox boundingBox = myBoundingBox.fromGeoPoints(geoPoints);
                // box around start and end, widened by a fixed margin in degrees
                final myBoundingBox finalBoudingBox = new myBoundingBox(
                        boundingBox.getLatNorth()  +  0.04498984121611095,
                        boundingBox.getLonEast()   +  0.04498984121611095,
                        boundingBox.getLatSouth()  -  0.04498984121611095,
                        boundingBox.getLonWest()   -  0.04498984121611095
                );

                // Whole seconds since the epoch, used only for the timing log below.
                long startcalc = Calendar.getInstance().getTimeInMillis() / 1000;

                // The end is set before tracks and routes are added and before the search runs.
                GCRoutingLib.get().setAstarEnd(mPathEnd.getLatitude(), mPathEnd.getLongitude());

                if (useTracksRoutes() && !mRequestCancelled) {
                    //add tracks if needed
                    addTracksToCalculation(finalBoudingBox);
                    addRoutesToCalculation(finalBoudingBox);
                }
                Log.d(TAG,"Calculating Astar");
                // The cancel flag is checked first, so a cancel that arrives while tracks are
                // being added skips the search entirely.
                if (!mRequestCancelled && GCRoutingLib.get().calculateAstar()) {
                    final ArrayList<AStarFinalPoint> pointList = GCRoutingLib.get().getResultAstarWithQuality();
                    Log.d(TAG,"AStar Found Point nb with quality " + pointList.size());
                    Log.d(TAG,"Astar Destination was "+mPathEnd.getLatitude()+" , "+mPathEnd.getLongitude());
                    if (mRouteListener != null && !mRequestCancelled) {
                       mRouteListener.onPathCalculated(pointList);
                    }
                    // A cancel arriving after calculateAstar returned true suppresses the result,
                    // and the listener gets "NoPath" instead.
                    if (mRequestCancelled && mRouteListener != null) {
                        mRouteListener.onPathCalculationFailed("NoPath");
                    }
                    RouteManager.get().stopARCalculation();
                } else {
                    Log.d(TAG,"AStar Path not found by AStar");
                    // A cancelled search shows no dialog, but the listener still receives "NoPath"
                    // below.
                    if (!mRequestCancelled) {
                        Activity activity = null;
                        if (mAppActivityRef != null)
                            activity = mAppActivityRef.get();

                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            final Activity finalActivity = activity;
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Both the OK button and dismissal clear the flag, so a later
                                    // failure can show the dialog again.
                                    if (!isPathNotFoundDialogVisible.get()) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(finalActivity);
                                        dialog.setMessage(finalActivity.getString(R.string.sr_pathnotfoundmsg))
                                                .setTitle(finalActivity.getString(R.string.sr_pathnotfoundtitle));
                                        dialog.setPositiveButton(finalActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                isPathNotFoundDialogVisible.set(false);
                                            }
                                        });

                                        AlertDialog alert = dialog.create();

                                        if (!isPathNotFoundDialogVisible.get()) {
                                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    isPathNotFoundDialogVisible.set(false);
                                                }
                                            });

                                            isPathNotFoundDialogVisible.set(true);
                                            alert.show();
                                        }
                                    }
                                }
                            });

                        }
                    }
                    if (mRouteListener != null) {
                        mRouteListener.onPathCalculationFailed("NoPath");
                    }
                    RouteManager.get().stopARCalculation();
                }
                long endcalc = Calendar.getInstance().getTimeInMillis() / 1000;

                Log.d(TAG,"Astart tot time in secs: " + (endcalc - startcalc));
                Log.d(TAG,"Astar total time waiting snapshot " + GCRoutingLib.get().getTotalTimeWaitingSnapshot());
                Log.d(TAG,"Astar total time processing snapshot with open CV " + GCRoutingLib.get().getTotalTimeOpenCVProcessing());
                // Clearing the cancel flag here lets the next calculateRoute run, since
                // calculatePathTo refuses to start while it is set.
                mRequestCancelled = false;
                mIsCalculating = false;
                mIsCalculatingLiveData.postValue(mIsCalculating);

                // The session is closed after every search, so the next request reopens it and
                // picks up the current settings in openSession.
                if (isSessionOpen()) {
                    closeSession( true);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Checks the single segment from source to dest on an existing instance. It does nothing, not
     * even a listener call, when no instance exists or a cancel is pending. Unlike calculatePathTo
     * it leaves mIsCalculating untouched. The listener receives the result even when it is empty,
     * and the session is then closed with saveTiles true.
     */
    public void calculateQualityFromTo(myGeoPoint source,myGeoPoint dest) {
        if (GCRoutingLib.get().existsAstarInstance() && !mRequestCancelled)
        {
            ArrayList<myGeoPoint> listtocheck=new ArrayList<>();
            listtocheck.add(source);
            listtocheck.add(dest);
            // The two points are converted to the double-array form that the native quality call
            // takes.
            double[] tmplist = myGeometryMath.convertGeoPointsToDoubleArray(listtocheck);
            ArrayList<AStarFinalPoint>   pathquality=GCRoutingLib.get().calculateQualityAstar(tmplist);
            if (pathquality.size()>0) {
                Log.d(TAG, "TestManQual  pathquality nodes number " + pathquality.size());
                for (AStarFinalPoint astarpoint :pathquality) {
                    Log.d(TAG, "TestManQual " + astarpoint.getOrigin().name() + " " + astarpoint.getQualityLevel().name() + " " + astarpoint.getTypeOfissue().name());
                }
            } else {
                Log.d(TAG, "TestManQual  pathquality empty ");
            }

            if (mRouteListener != null && !mRequestCancelled) {
                mRouteListener.onPathCalculated( pathquality);
            }

            if (isSessionOpen()) {
                closeSession( true);
            }
        }
    }
    //Checks in the background whether the point is reachable; the callback gets false only when no session could be opened
    public void checkPointQuality(final myGeoPoint point, final CheckPointQualityCallback callback) {
        Log.d(TAG, "TESTPQ - Callled checkPointQuality");
        ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // While disabled, calculating or closing, the callback gets true right away, so
                // callers go on as if the point were fine.
                if (!isEnabled() || mIsCalculating || mIsClosing) {
                    Log.d(TAG, "TESTPQ - SmartRouting not enabled");
                   if (callback != null) {
                       callback.PointQualityChecked(true);
                    }
                    return;
                }
                if (!isSessionOpen()) {
                    openSession();
                }
                GCRoutingLib.TypeOfIssue issue= GCRoutingLib.TypeOfIssue.UNKNOWN_ISSUE;
                GCRoutingLib.QualityOfNode qualityOfNode= GCRoutingLib.QualityOfNode.IMPOSSIBLE_QUALITY;
                if (isSessionOpen()) {
                    Log.d(TAG, "TESTPQ - Callling checPointQuality jni");
                    // An unreachable point only shows the alert; the callback still gets true in
                    // both branches.
                    if (!GCRoutingLib.get().checkPointQualityAstar(point.getLatitude(), point.getLongitude())) {
                        sendAlertPointNotReachable();
                        if (callback != null) {
                            callback.PointQualityChecked(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.PointQualityChecked(true);
                        }
                    }
                }else {
                    if (callback != null) {
                        callback.PointQualityChecked(false);
                    }
                }
            }
        });
        executor.shutdown();
    }
    /**
     * Keeps one "point not reachable" dialog at a time, in the same way as
     * isPathNotFoundDialogVisible.
     */
    private final AtomicBoolean isPointNotReachableDialogVisible = new AtomicBoolean(false);

    /**
     * Shows the alert only while the stored activity is alive. The flag is checked and set on the
     * main thread, and it is cleared by the OK button or by dismissal.
     */
    private void sendAlertPointNotReachable() {
        Activity activity = null;
        if (mAppActivityRef != null)
            activity = mAppActivityRef.get();

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            final Activity finalActivity = activity;
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isPointNotReachableDialogVisible.get()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(finalActivity);
                        dialog.setMessage(finalActivity.getString(R.string.sr_pointnotreachablemsg))
                                .setTitle(finalActivity.getString(R.string.sr_pointnotreachabletitle));
                        dialog.setPositiveButton(finalActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isPointNotReachableDialogVisible.set(false);
                            }
                        });

                        AlertDialog alert = dialog.create();

                        if (!isPointNotReachableDialogVisible.get()) {
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    isPointNotReachableDialogVisible.set(false);
                                }
                            });

                            isPointNotReachableDialogVisible.set(true);
                            alert.show();
                        }
                    }
                }
            });

        }
    }

    /**
     * A missing route, missing route data or missing timestamp always means the quality must be
     * calculated.
     */
    public boolean calculateQualityIsNeeded(GCRoute route) {
        if (route == null || route.getRouteData() == null || route.getRouteData().getACTimestamp() == null) {
            return true;
        }
        // Integer division drops the fraction: 179.9 s counts as 179 and is fresh, while 180 s or
        // more needs a new pass. A fresh route still needs one when hasQuality is set but its
        // annotations are missing.
        long diffInSeconds = (new Date().getTime() - route.getRouteData().getACTimestamp().getTime()) / 1000;
        // needed when older than 3 minutes or when the quality flag is set but its annotations are missing
        return diffInSeconds >= 3*60 || (route.hasQuality() && !route.qualityAnnotationsPresent());
    }

    /**
     * Runs only when enabled, idle, not closing and the route has at least two raw stops whose
     * quality is stale. The worker sends the stops' navigation targets to the native quality
     * check. It then rewrites the stop list to match the result, stores the timestamp and flag,
     * redraws on the main thread, calls back and closes the session.
     */
    public void calculateSmartQuality(GCRoute route, SmartQualityCallback callback) {
        if (isEnabled() && !mIsCalculating && !mIsClosing) {
           if (route != null && route.getRouteStopsRaw().size() > 1) {
                if (calculateQualityIsNeeded(route)) {
                    mIsCalculatingQuality = true;
                    mOnlyBefore = true;
                    ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSessionOpen())
                                openSession();
                            ArrayList<myGeoPoint> listtocheck = new ArrayList<>();
                            if (isSessionOpen()) {
                                mIsCalculating = true;
                                mIsCalculatingLiveData.postValue(mIsCalculating);
                                // The list uses getTargetCoordinatesNavigating for each of
                                // numberOfStops(), which is not necessarily the same as the raw
                                // stop list.
                                for (int i = 0; i <route.numberOfStops(); i++) {
                                    listtocheck.add(route.getTargetCoordinatesNavigating(i));
                                }
                                double[] tmplist = myGeometryMath.convertGeoPointsToDoubleArray(listtocheck);
                                ArrayList<AStarFinalPoint> pathquality = GCRoutingLib.get().calculateQualityAstar(tmplist);
                                if (!mRequestCancelled) {
                                    // The stop-list rewrite holds the route's monitor, so it is
                                    // kept apart only from other code that also synchronizes on
                                    // this route.
                                    synchronized (route) {
                                        //remove old annotations
                                        mUIHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                route.erase_draw(true);
                                            }
                                        });

                                        //recreation of smartrouting quality
                                        GCRouteStop singlestop = route.getRouteStopsRaw().get(0);
                                        // i follows the raw-stop index of each result point. For
                                        // raw stops [A, F, B] with F fake and results [A original,
                                        // X added, B original]: A takes A's quality and F is
                                        // removed, giving [A, B]; X is inserted at 1, giving [A,
                                        // X, B]; B then takes B's quality.
                                        int i = 0;
                                        boolean hasQuality = false;
                                        for (AStarFinalPoint point : pathquality) {
                                            int next = i + 1;
                                            // The route is flagged as having quality if any point
                                            // has a known issue type or a level other than
                                            // NoIssueLevel.
                                            hasQuality |= (GCRoute.getIssueTypeFromAstarIssueType(point.getTypeOfissue()) !=  GCRouteStop.StopIssueType.UnknownIssue ||
                                                GCRoute.getIssueLevelFromAstarQualityType(point.getQualityLevel()) != GCRouteStop.StopIssueLevel.NoIssueLevel);
                                            // Added waypoints are inserted as fake stops at index
                                            // i, and they take the connection edit type of the
                                            // current original stop.
                                            if (point.getOrigin() ==  GCRoutingLib.OriginOfWaypoint.ADDED_WAYPOINT)
                                            {
                                                route.addRouteStopWithQuality(point.getLatitude(),
                                                        point.getLongitude(),
                                                        point.getTypeOfissue(),
                                                        point.getQualityLevel(),
                                                        GCRouteStop.PointEditType.PointEditType_Fake,
                                                        singlestop.getConnEditType(),
                                                        i
                                                );
                                            } else if (point.getOrigin() ==  GCRoutingLib.OriginOfWaypoint.ORIGINAL_WAYPOINT) {
                                                //original point used by Astar keep it and set quality issue level
                                                singlestop.setIssueType(GCRoute.getIssueTypeFromAstarIssueType(point.getTypeOfissue()) );
                                                singlestop.setIssueLevel(GCRoute.getIssueLevelFromAstarQualityType(point.getQualityLevel()));

                                                // Besides removing stale fake stops, the condition
                                                // leaves singlestop on the stop at next, so the next
                                                // ORIGINAL_WAYPOINT result writes its quality onto
                                                // that stop.
                                                while (next < route.getRouteStopsRaw().size() && (singlestop = route.getRouteStopsRaw().get(next)).getPointEditType() == GCRouteStop.PointEditType.PointEditType_Fake) { // remove old fake points
                                                    route.getRouteStopsRaw().remove(next);
                                                }
                                            }
                                            i = next;

                                        }
                                        //store quality timestamp and flag in the database
                                        route.getRouteData().setACTimestamp(new Timestamp(new Date().getTime()));
                                        // The timestamp and flag set here are what
                                        // calculateQualityIsNeeded reads to skip passes for the
                                        // next three minutes.
                                        route.setHasQuality(hasQuality);
                                        UserDatabaseHelper.get(mAppContext).updateRouteDataQualityInfo(route.getRouteData());

                                        // After 50 ms the connectors are rebuilt from the edited
                                        // stops on the main thread, and this runs after the lock
                                        // has been released.
                                        mUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                route.getRouteConnectors().clear();
                                                route.initializeByStops();
                                            }
                                        }, 50);

                                    }
                                    mRequestCancelled = false;
                                    mIsCalculating = false;
                                    mIsCalculatingLiveData.postValue(mIsCalculating);
                                    if (RouteManager.get().getCurrentRoute() != null) {
                                        // Observers of the current route's stop list are given the
                                        // updated stops.
                                        RouteManager.get().mCurrentRouteListStops.postValue(RouteManager.get().getCurrentRoute().getRouteStops());
                                    }
                                    if (callback != null) {
                                        callback.onQualityCalculationFinished();
                                    }
                                    // The callback runs before the session is closed, while the
                                    // native instance still exists.
                                    closeSession(true);
                                } else {
                                    // A cancelled pass clears the flags and closes the session too.
                                    mRequestCancelled = false;
                                    mIsCalculating = false;
                                    mIsCalculatingLiveData.postValue(mIsCalculating);
                                    closeSession(true);
                                }

                            } else {
                                // No session could be opened: the flags are cleared and the
                                // callback is not called.
                                mRequestCancelled = false;
                                mIsCalculating = false;
                                mIsCalculatingLiveData.postValue(mIsCalculating);
                            }
                        }
                    });
                    executor.shutdown();
                }

            }
        }
    }

    //progress of the running astar calculation, 0 when not calculating
    public float getPercentageCalculation(){
        if (!mIsCalculating || !GCRoutingLib.get().existsAstarInstance()){
            return 0.0f;
        }
            // The progress runnable multiplies this value by 100 before posting it to mCalcPerc.
            return  GCRoutingLib.get().percentageCalculationAstar();

    }

    private ArrayList<myGeoPoint> simplifyPath(ArrayList<PointAS> pointLis) {
        ArrayList<myGeoPoint> listgeoPoints = new ArrayList<>();
        for (int i = 0; i < pointLis.size(); i++) {
            listgeoPoints.add(i, new myGeoPoint(pointLis.get(i).getLat(), pointLis.get(i).getLon()));
        }
        return listgeoPoints;
    }

    /**
     * Created with the looper of the thread that constructs the manager, which is the thread that
     * first called get(Context, myMapView).
     */
    Handler mCalculationProgressHandler = new Handler();

    /**
     * Each run posts the percentage; for example, 0.375 from the native side becomes 37.5. It then
     * reschedules itself one second later. Once mIsCalculating is false, removeCallbacks drops
     * that pending copy and the loop ends.
     */
    Runnable mCalculationProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mCalcPerc.postValue(getPercentageCalculation() * 100);
            Log.d(TAG, "TESTPERC Calculation percentage = " + (getPercentageCalculation() * 100));
            mCalculationProgressHandler.postDelayed(this, 1000);
            if (!mIsCalculating) {
                mCalculationProgressHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * Adds each loaded, visible track that intersects the search box, except the current track, as
     * a preferred path for the search. It stops at the first cancel check that finds
     * mRequestCancelled set.
     */
    private void addTracksToCalculation(myBoundingBox astarBB)
    {
        ArrayList<Track> trackList = TrackManager.get().getLoadedTracks();
        if (trackList != null) {
            for (Track track : trackList) {
                if (mRequestCancelled) {
                    return;
                }

                Log.d(TAG,"Testwithopen checcking add track " + track.getName());

                if (TrackManager.get().getCurrentTrack() == null || track.getId() != TrackManager.get().getCurrentTrack().getId()) {  //calculation not on current track
                    if (track.isVisible()) {
                        if (track.BoundingBoxIntersect(astarBB)) {
                            if (track.getTrackPointList() != null && !mRequestCancelled) {
                                double[] tmplist = myGeometryMath.convertGeoPointsToDoubleArray(track.getTrackPointList());
                                GCRoutingLib.get().addTrackAstar(tmplist);
                                Log.d(TAG,"Testwithopen Added Track " + track.getName());
                            }

                        } else {
                            Log.d(TAG,"Testwithopen track not intersecting BB");
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the stop positions of each visible, loaded route that intersects the search box, except
     * the current route, to the search. Routes with no stops are skipped, and a pending cancel
     * stops the loop.
     */
    private void addRoutesToCalculation(myBoundingBox astarBB)
    {
        Log.d(TAG,"Testwithopen called add Routes");
        ArrayList<GCRoute> routeList = RouteManager.get().getLoadedRoutes();
        if (routeList != null) {
            Log.d(TAG,"Testwithopen list of routes size" + routeList.size());
            for (GCRoute route : routeList) {
                if (mRequestCancelled) {
                    return;
                }

                Log.d(TAG,"Testwithopen route check "+route.getRouteData().getName());

                if (RouteManager.get().getCurrentRoute() ==null || route.getId() != RouteManager.get().getCurrentRoute().getId()) { //calculation not on current route
                    if (route.getRouteData().isVisible()) {
                        if (route.BoundingBoxIntersect(astarBB)) {
                            if (route.getRouteStops()!= null && route.getRouteStops().size() > 0) {
                                ArrayList<myGeoPoint> listgeoPoints = new ArrayList<>();
                                for (GCRouteStop stop : route.getRouteStops()) {
                                    listgeoPoints.add(stop.getPosition());
                                }
                                if (!mRequestCancelled) {
                                    double[] tmplist = myGeometryMath.convertGeoPointsToDoubleArray(listgeoPoints);
                                    GCRoutingLib.get().addRouteAstar(tmplist);
                                    Log.d(TAG,"Testwithopen Added route "+route.getRouteData().getName());
                                }
                            }
                        } else {
                            Log.d(TAG,"Testwithopen route not intersecting BB");
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the stored tile entry for one TMS tile file name.
     */
    public void deleteARFilesForTile(String tmsFileTile) {
        BlackAndWhiteCreator.get().deleteTilesDBForTile(tmsFileTile);
    }

    /**
     * Both methods are called on worker threads. onPathCalculationFailed currently receives only
     * "NoPath".
     */
    public interface routeListener {
        void onPathCalculated(ArrayList<AStarFinalPoint> pathnodes);

        void onPathCalculationFailed(String msgfailed);
    }

    /**
     * Acts only while a search runs on an existing instance. It asks the native search to stop and
     * sets the cancel flag that the search stages check. It returns false when there was nothing
     * to cancel.
     */
    public boolean cancelCalculation() {
        if (mIsCalculating && GCRoutingLib.get().existsAstarInstance()) {
            GCRoutingLib.get().cancelSearchAstar();
            mRequestCancelled = true;
            return true;

        }
        return false;
    }
    private MapSnapshotter.Options mMapSnapshotOptions;
    private MapSnapshotter mMapSnapshotter;
}
