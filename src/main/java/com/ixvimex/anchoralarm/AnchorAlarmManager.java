/*
 * Runs an anchor watch: it keeps the anchor point, radius, warning factor, delay and alarm
 * switches in SharedPreferences, averages recent accurate GPS fixes, counts the seconds spent
 * outside the radius, and fires or stops distance, bad-GPS, low-battery and remote-link alarms
 * with sounds, broadcasts and optional Telegram and email messages. A single instance, made by
 * get(myMapView), draws an anchor marker, a flashing status circle, a warning border and a
 * recorded track on four map layers, and refreshAnnotations redraws them when the status changes.
 * Location callbacks, a 10-second timer and a battery poll feed newGPS and fireAnchorAlarm on
 * Handler timers. In master mode the setup, status and averaged position are pushed to a server on
 * repeating timers; in slave mode the same data is polled on worker threads, and the getters read
 * that remote JSON instead of the local settings. setAnchorActive and setAnchorMode are where
 * these timers start and stop.
 */
package com.ixvimex.anchoralarm;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myPolygon;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.R;
import com.ixvimex.TrackOverlay;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendMessage;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.BatteryStatusReceiver;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.TelegramManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnchorAlarmManager {
    private static final String TAG = "AnchorAlarmManager";
    /**
     * Name of the private preferences file that holds every aa_ setting, so the active flag,
     * anchor point, mode and track id survive a restart.
     */
    private static final String PREFS_FILE = "AnchorAlarmPrefs";

    // limits (1 sec.)
    private static final int TIMEFORANCHOALARMFORGPSQUALITY = 240*1;
    /**
     * Size of the sliding window of accurate fixes that averagedPos() averages; newGPS drops the
     * oldest fix once five are held.
     */
    private static final int ANCHORALARMPOSITIONSAVERAGE = 5;
    private static final String ANCHORALARMTRACKNAME = "";
    /**
     * Seconds between setup polls and setup sends; checkSyncRemoteAnchoring also accepts a setup
     * as fresh when it is at most this plus 6, that is 36 seconds, old.
     */
    private static final int ANCHORREMOTEINTERVALFORSETUP = 30;
    /**
     * Seconds between status and position polls or sends; a slave treats the master's status as
     * lost once it is more than this plus 30, that is 36 seconds, old.
     */
    private static final int ANCHORREMOTEINTERVALFORSTATUS = 6;

    /**
     * Singleton created by get(myMapView) and returned by get(); it stays null until a non-null
     * map view has been passed.
     */
    private static AnchorAlarmManager sAnchorAlarmManager = null;

    private Context mAppContext;
    private SharedPreferences mPrefs;

    // instance settings
    public enum AnchorAlarmType { AnchorAlarmTypeNO, AnchorAlarmTypeGPS, AnchorAlarmTypeBattery,
        /**
         * Alarm kinds ranked by ordinal: fireAnchorAlarm only replaces a running alarm with one of
         * higher ordinal, and the ordinal is also the integer exchanged with the server as
         * alarmtype, with AnchorAlarmTypeNO sent as -1.
         */
        AnchorAlarmTypeAnchor, AnchorAlarmTypeSlaveNotConnected, AnchorAlarmTypeMasterIsLost, NumberAnchorAlarmType};
    /**
     * Normal watches locally only, Master watches locally and publishes to the server, Slave
     * mirrors a master's data from the server; the ordinal is what aa_anchor_mode stores.
     */
    public enum AnchorAlarmMode { AnchorAlarmModeNormal, AnchorAlarmModeMaster, AnchorAlarmModeSlave, NumbernchorAlarmMode};

    /**
     * Alarm currently sounding, or AnchorAlarmTypeNO; it starts as null and the constructor's
     * reset() passes through stopAnchorAlarm(), which sets it to AnchorAlarmTypeNO.
     */
    private AnchorAlarmType mLastAlarmType;
    private AnchorAlarmMode mAnchorMode;

    // remote anchor
    private JSONObject mRemoteSetup;
    /**
     * Together with mRemoteSetup, the last setup and status JSON fetched in slave mode; the
     * getters read them instead of local settings, and reset() clears both, so until the next poll
     * the slave getters fall back to their defaults.
     */
    private JSONObject mRemoteStatus;
    private String mAnchorAlarmAnnotation;

    // internal status variables
    private long mStartTime = 0;
    /**
     * Wall time in milliseconds of the last accurate fix, with mStartTime as the start of the
     * current watch; 0 here means no accurate fix since the last reset or GPS alarm stop, which
     * makes newGPS measure bad-signal time from mStartTime and skip adding time outside the
     * radius.
     */
    private long mLastValidGPSTime = 0;
    /**
     * Speed of the latest location, accurate or not, and 0 after a timer tick that carried no
     * location.
     */
    private float mLastValidGPSSpeed = 0;
    /**
     * Seconds, with fractions, that the averaged position has spent beyond alarmRange; newGPS caps
     * it at alarmDelay() + 1 and alarmStatus turns it into a countdown.
     */
    private double mTimeOutsideRadius;

    private myMapView mMapView;
    /**
     * The four layers below belong to the current map: track line, status circle fill, warning
     * border line and anchor marker; get(myMapView) re-creates all of them when the map view
     * changes.
     */
    private myAnnotationLayer mTrackLayer;
    private TrackOverlay mCurrentTrackOverlay = null;
    private myAnnotationLayer mCircleAreaLayer;
    private myAnnotationLayer mCircleBorderLayer;
    /**
     * Status circle currently drawn; the flashing animator writes its fill opacity, and it is null
     * whenever nothing is drawn.
     */
    private myPolygon mAACircle;
    private myAnnotationLayer mMarkerLayer;
    private AAMarker mAAMarker;

    /**
     * Status value last drawn by refreshAnnotations; -9999 means the marker and border are not on
     * the map, so the next refresh adds them.
     */
    private int mLastStatus = -9999;

    /**
     * Result of the last background checkSyncRemoteAnchoring run, written from a worker thread and
     * read by existsRemoteSender.
     */
    private boolean mRemoteSenderExists = false;

    // used in invoke later to get back to main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Listens for info changes while the anchor is active and, in slave mode, forces
     * refreshAnnotations so the marker is rebuilt at the anchor point of the latest remote setup.
     * It is registered when the anchor turns on and unregistered when it turns off.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((context != null) && (intent != null)) {
                switch (intent.getAction()) {
                    case "Gec_Event_AAInfoChanged": {
                        // Only a slave redraws here; in the other modes newGPS refreshes the map
                        // directly after each location, and it returns at once in slave mode.
                        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave)) {
                            {
                                Log.d(TAG, "Remote Anchor : Called refresh annotation by receiver");
                                refreshAnnotations(true);
                            }
                        }
                    }
                }
            }
        }
    };


    // timer for updating
    private final Handler mTimerHandler = new Handler();
    /**
     * Ticks every 10 seconds while active and calls newGPS(null), so the time without a usable fix
     * keeps being measured even when no location arrives; once the anchor is inactive it stops
     * reposting.
     */
    private final Runnable timerRunnable = new Runnable() {
    @Override
    public void run() {
        // Removing every queued copy first means that a second post from the constructor or
        // setAnchorActive collapses into a single chain on the next run.
        mTimerHandler.removeCallbacks(this);
        if (anchorActive()) {
            mTimerHandler.postDelayed(this, 10000);
            newGPS(null);
        }
    }
    };

    // permit to have associated all alarm
    private LocationUpdatesService mLocationService;
    /**
     * Tag under which this manager subscribes to the location service; starting, stopping and the
     * receiver's own unsubscribe all pass the same tag.
     */
    private String mLocationClientTag;

    /**
     * Battery poll timer; its runnable is built in the constructor and reads the battery level,
     * the battery alarm switch and mLastAlarmType.
     */
    private Handler mBatteryMonitorHandler;
    private Runnable mBatteryMonitorRunnable;

    /**
     * Builds the battery poll, the map layers, the flashing animator and the GPS receiver, then
     * restores a running watch from preferences: if an anchor point and the active flag are stored
     * it resumes sounds, battery checks, the 10-second timer and drawing, otherwise it clears the
     * active flag.
     */
    private AnchorAlarmManager(Context appContext, myMapView appMapView) {
        mLocationService = null;
        mLocationClientTag = "AnchorAlarm";

        mBatteryMonitorHandler = new Handler();
        mBatteryMonitorRunnable = new Runnable() {
            @Override
            public void run() {
                // Dropping pending copies keeps a single poll chain even after repeated
                // startBatteryMonitor calls.
                mBatteryMonitorHandler.removeCallbacks(this);
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
                // battery intent without subscribing to later updates.
                Intent batteryStatus = mAppContext.registerReceiver(null, intentFilter);

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Percent from level over scale; for example level 12 of scale 100 gives 12.0,
                // which is at or below the 15 percent limit.
                float levelPct = 100*level/(float)scale;
                Log.d(TAG, "BatteryStatusR monitoring level " + level + "pct " + levelPct);

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                Log.d(TAG, "BatteryStatusR monitoring is chargin " + isCharging);

                // Polls every 30 seconds normally and every 3 seconds while the battery is low,
                // not charging and the battery alarm is on; the repeated fire calls do nothing
                // once the battery alarm sounds, because fireAnchorAlarm needs a higher ordinal to
                // replace it.
                int timerDelay = 30000;
                if (get().alarmBatteryActive() && (levelPct <= 15) && !isCharging) {
                    timerDelay = 3000;
                    // check if alarm is still activated
                    if (get().anchorActive() && get().alarmBatteryActive()) {
                        get().fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeBattery);
                    }
                } else {
                    // The battery alarm ends once the level rises above 15 percent or charging
                    // starts; a low battery with the alarm switched off falls through both
                    // branches and leaves the current alarm as it is.
                    if ((levelPct > 15) || isCharging) {
                        if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeBattery) {
                            get().stopAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeBattery);
                        }
                    }
                }
                mBatteryMonitorHandler.postDelayed(this, timerDelay);
            }
        };

        // alloc
        mAppContext = appContext;
        // Preferences have to be open before anchorPos() and anchorActive() are read further down
        // in this constructor.
        mPrefs = mAppContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        mMapView = appMapView;
        mTrackLayer = myAnnotationLayerFactory.get(appContext, appMapView).createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.lowPriority);
        mCircleAreaLayer = myAnnotationLayerFactory.get(appContext, appMapView).createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Area, myAnnotationLayerFactory.lowPriority);
        mCircleBorderLayer = myAnnotationLayerFactory.get(appContext, appMapView).createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.lowPriority);
        mMarkerLayer = myAnnotationLayerFactory.get(appContext, appMapView).createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highPriority);

        // Fill opacity swings from 1.0 to 0.2 and back, one second each way, without end;
        // refreshAnnotations restarts it on each new circle and cancels it whenever drawing is
        // cleared.
        mFlashingOpacityAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 1.0, 0.2);
        mFlashingOpacityAnimator.setDuration(1000);
        mFlashingOpacityAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mFlashingOpacityAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mFlashingOpacityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The circle can be null between clearing and redrawing, so each frame checks
                // before touching its graphic.
                if ((mAACircle != null) && (mAACircle.getGraphic() != null)) {
                    mAACircle.getGraphic().setFillOpacity(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    mAACircle.update();
                }
            }
        });

        // The position list, the layers and the animator all have to exist before reset(), which
        // empties the list, clears every layer and cancels the animator.
        mAATrack = null;
        mAAMarker = null;
        mGpsPositions = new ArrayList<>(ANCHORALARMPOSITIONSAVERAGE);
        // reset() also turns mLastAlarmType from null into AnchorAlarmTypeNO through
        // stopAnchorAlarm(), and it clears mRemoteSetup, so anchorPos() is null below for a stored
        // slave session.
        reset();

        // The track id survives restarts, so the recorded anchor track can be reloaded from the
        // database on demand; -1 means no track.
        mCurrentTrackId = mPrefs.getLong("aa_track_id", -1L);

        // Receives fixes from the location service; once the anchor is no longer active it
        // unsubscribes itself by tag instead of processing them.
        myGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location pos) {
                if (anchorActive()) {
                    newGPS(pos);
                } else {
                    if (mLocationService != null) {
                        mLocationService.removeLocationUpdates(mLocationClientTag);
                    }
                }
            }
        };

        // Resumes a watch that was active when the app stopped. In slave mode this check fails
        // because mRemoteSetup was just cleared, and the else branch then switches a stored active
        // watch off, which also returns the mode to normal.
        if (anchorPos() != null && anchorActive()) {
            AudioController.get(mAppContext);
            BatteryStatusReceiver.enableBatteryCheck(mAppContext);
            startBatteryMonitor();

            // GPS itself starts only when setGPSService supplies the service, because
            // mLocationService is still null at this point.
            mTimerHandler.postDelayed(timerRunnable, 10000);
            refreshAnnotations(false);
        } else {
            setAnchorActive(false);
        }
    }
    private GPSServiceReceiver myGPSReceiver;

    //static or global settings
    public static AnchorAlarmManager get(myMapView appMapView) {
        // A first call with a map view creates the singleton; a later call with a different view
        // empties the old layers, builds fresh ones on the new view and resets mLastStatus so
        // refreshAnnotations(false) draws marker, circle and border again. A null view just
        // returns the current instance.
        if ((sAnchorAlarmManager == null) && (appMapView != null)) {
            // creation
            sAnchorAlarmManager = new AnchorAlarmManager(ApplicationContextProvider.getContext(), appMapView);
        } else if ((sAnchorAlarmManager != null) && (appMapView != null) && (appMapView != sAnchorAlarmManager.mMapView)) {
            // different mapview refresh
            sAnchorAlarmManager.mFlashingOpacityAnimator.cancel();
            sAnchorAlarmManager.mCircleAreaLayer.deleteAllAnnotations();
            sAnchorAlarmManager.mCircleBorderLayer.deleteAllAnnotations();
            sAnchorAlarmManager.mMarkerLayer.deleteAllAnnotations();
            sAnchorAlarmManager.mTrackLayer.deleteAllAnnotations();

            // Dropping the overlay makes the next refresh build a new TrackOverlay on the new map.
            sAnchorAlarmManager.mCurrentTrackOverlay = null;
            sAnchorAlarmManager.mLastStatus = -9999;

            sAnchorAlarmManager.mMapView = appMapView;
            sAnchorAlarmManager.mTrackLayer = myAnnotationLayerFactory.get().createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.lowPriority);
            sAnchorAlarmManager.mCircleAreaLayer = myAnnotationLayerFactory.get(ApplicationContextProvider.getContext(), appMapView).createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Area, myAnnotationLayerFactory.lowPriority);
            sAnchorAlarmManager.mCircleBorderLayer = myAnnotationLayerFactory.get().createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.lowPriority);
            sAnchorAlarmManager.mMarkerLayer = myAnnotationLayerFactory.get().createAnnotationLayer(appMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highPriority);

            sAnchorAlarmManager.refreshAnnotations(false);
        }
        // it can be null if called with a null mapview
        return sAnchorAlarmManager;
    }

    /**
     * Returns the instance without creating it, so it is null until get(myMapView) has run with a
     * map view.
     */
    public static AnchorAlarmManager get() {
        // it can be null if called with a null mapview
        return sAnchorAlarmManager;
    }

    /**
     * The active flag lives in preferences rather than a field, so it persists across restarts and
     * every call reads it fresh.
     */
    public boolean anchorActive() {
        return mPrefs.getBoolean("aa_active", false);
    }

    /**
     * Does nothing when the flag already has the requested value; otherwise it writes the flag
     * first, so every call below sees the new state, then starts or tears down the watch and
     * broadcasts the status and boat-icon changes.
     */
    public void setAnchorActive(boolean active) {
        if (active != anchorActive()) {
            Log.d(TAG, "Remote Anchor Called setAnchorActive mode " + anchorMode().toString() + " active " + active);
            mPrefs.edit().putBoolean("aa_active", active).apply();
            boolean legacyStartMirroringOnWatch = false;
            synchronized (this) {
                // reset() runs for both directions: it stops any alarm and clears averaging,
                // counters, drawings and remote JSON.
                reset();
                if (!active) {
                    // Turning off also disables Telegram and email messaging;
                    // setEmailActive(false) still mails a notice that notifications were disabled
                    // when an address is stored.
                    TelegramManager.get().setIsActive(false);
                    setEmailActive(false);
                    LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mMessageReceiver);
                    mTimerHandler.removeCallbacks(timerRunnable);
                    BatteryStatusReceiver.disableBatteryCheck(mAppContext);
                    stopBatteryMonitor();
                    stopGPSService();
                    // Returning to normal mode cancels all remote timers. For a former master,
                    // setAnchorMode then sends a setup with isactive 0, while its status send is
                    // skipped because the active flag is already false.
                    setAnchorMode(AnchorAlarmMode.AnchorAlarmModeNormal);
                } else {
                    // The receiver is registered once per activation; the off branch holds the
                    // matching unregister.
                    LocalBroadcastManager.getInstance(mAppContext).registerReceiver((mMessageReceiver), new IntentFilter("Gec_Event_AAInfoChanged"));

                    if (anchorPos() != null) {
                        AudioController.get(mAppContext);
                        BatteryStatusReceiver.enableBatteryCheck(mAppContext);
                        startBatteryMonitor();
                        // GPS starts here only when the service has already been supplied;
                        // otherwise setGPSService starts it later.
                        if (mLocationService != null) {
                            startGPSService();
                        }
                        mTimerHandler.postDelayed(timerRunnable, 10000);
                        refreshAnnotations(false);
                    } else {
                        // without an anchor position only a remote receiver may stay active
                        if (anchorMode() != AnchorAlarmMode.AnchorAlarmModeSlave) {
                            // A normal or master watch without a point switches itself off through
                            // a nested call, which runs the whole off branch and its broadcasts
                            // inside this same re-entrant lock.
                            legacyStartMirroringOnWatch = false;
                            Log.d(TAG, "Remote Anchor Calling setAnchorAction in anchor mode " + anchorMode().toString() + " active false");
                            setAnchorActive(false);
                        } else {
                            // A slave may stay active with no point yet, because its point arrives
                            // with the first remote setup.
                            legacyStartMirroringOnWatch = true;
                        }
                        mTimerHandler.postDelayed(timerRunnable, 10000);
                    }
                }
            }
            // The delayed call changes something only if the stored flag is false again by then
            // and the mode is still slave, since setAnchorActive returns at once when the flag
            // already matches.
            if (legacyStartMirroringOnWatch) {
                // restart as remote receiver after a short delay
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
                            Log.d(TAG, "Remote Anchor Calling setAnchorAction in anchor mode " + anchorMode().toString() + " active true");
                            setAnchorActive(true);
                        }
                    }
                }, 500);
            }
            // signal to all
            Intent intent = new Intent("Gec_Event_AAStatusChanged");
            // Sent on every real change, including the nested switch-off, so listeners can receive
            // it twice in that case.
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            // to manage boat icon
            sendBoatIconChanged();
        }

    }

    private void sendBoatIconChanged() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_LocationIcon_changed");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    private void startBatteryMonitor() {
        // make  this is the only timer going on
        mBatteryMonitorHandler.removeCallbacks(mBatteryMonitorRunnable);
        // The first poll runs one second after the start and then reschedules itself on its own
        // delay.
        mBatteryMonitorHandler.postDelayed(mBatteryMonitorRunnable, 1000);
    }

    private void stopBatteryMonitor() {
        mBatteryMonitorHandler.removeCallbacks(mBatteryMonitorRunnable);
    }

    // remote alarm
    public AnchorAlarmMode anchorMode() {
        // The mode is stored as its ordinal, so the order of AnchorAlarmMode decides what a stored
        // value means; with nothing stored the mode is normal.
        int mode = mPrefs.getInt("aa_anchor_mode", AnchorAlarmMode.AnchorAlarmModeNormal.ordinal());
        return AnchorAlarmMode.values()[mode];
    }

    /**
     * Cancels all six remote timers, then schedules the ones for the new mode and sends start or
     * end messages. The old mode is read before the new one is written, so leaving master can
     * still push a final setup.
     */
    public void setAnchorMode(AnchorAlarmMode anchorMode) {
        mTimerHandler.removeCallbacks(mGetAnchorSetup);
        mTimerHandler.removeCallbacks(mGetAnchorStatus);
        mTimerHandler.removeCallbacks(mGetAnchorAveragedPos);
        mTimerHandler.removeCallbacks(mSendAnchorSetUp);
        mTimerHandler.removeCallbacks(mSendAnchorStatus);
        mTimerHandler.removeCallbacks(mSendAnchorAveragedPos);
        // Cleared by direct assignment rather than through setRemoteAlarmDescription, so no
        // message is sent and the next non-empty description always counts as a change.
        mRemoteAlarmDescription = "";
        // Seconds since the epoch; starting the staleness clock now gives a new slave 36 seconds
        // before a silent master raises SlaveNotConnected or MasterIsLost.
        mLastReceivedStatusTime = new Date().getTime()/1000;
        AnchorAlarmMode oldRemoteMode = anchorMode();
        mPrefs.edit().putInt("aa_anchor_mode", anchorMode.ordinal() ).apply();
        // to reset always all
        FriendMessage.resetOurPushID();
        // A slave drops any local track and polls setup, status and position half a second apart,
        // starting one second from now; each poll then repeats on its own interval.
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            resetTracking();
            mTimerHandler.postDelayed(mGetAnchorSetup, 1*1000);
            mTimerHandler.postDelayed(mGetAnchorStatus, 1500);
            mTimerHandler.postDelayed(mGetAnchorAveragedPos, 2000);

            sendNotificationAnchorRemoteStarted();
        } else if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) {
            // A master drops the old track and sends one status at once, which goes out only after
            // an accurate fix since the last reset, then starts the setup, status and position
            // sends one second later.
            resetTracking();
            // signal status
            sendAnchorStatusWithAPI();
            mTimerHandler.postDelayed(mSendAnchorSetUp, 1*1000);
            mTimerHandler.postDelayed(mSendAnchorStatus, 1000);
            mTimerHandler.postDelayed(mSendAnchorAveragedPos, 1000);
            // tell to user we are sending
            setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmstarttosend));
        } else if (oldRemoteMode == AnchorAlarmMode.AnchorAlarmModeMaster) {
            // Leaving master announces the end by message and pushes a final setup with isactive
            // 0, because the stored mode is no longer master; the status send is skipped for the
            // same reason.
            setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmendtosend));
            // stop alarm just now
            sendAnchorStatusWithAPI();
            sendAnchorSetUpWithAPI();

        } else if (oldRemoteMode == AnchorAlarmMode.AnchorAlarmModeSlave) {
            sendNotificationAnchorRemoteEnded();
        }
        // send notification when anchor remote or back to normal or master
        sendNotificationAnchorModeChanged();
    }

    /**
     * Cached anchor track; myAnchorTrack loads it from the database when mCurrentTrackId is known
     * and creates it when asked to.
     */
    private Track mAATrack;
    private long mCurrentTrackId;

    public float anchorSpeed() {
        return mLastValidGPSSpeed;
    }

    /**
     * A slave takes the point from the remote setup JSON; otherwise the point is the pair of
     * integers that setAnchor stores from getLatitudeE6 and getLongitudeE6. Both integers at 0
     * count as no point, so a point at exactly latitude 0, longitude 0 reads as unset.
     */
    public myGeoPoint anchorPos() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has(Friend.FRIENDS_LAT_KEY) && mRemoteSetup.has(Friend.FRIENDS_LON_KEY)) {
                double lat = mRemoteSetup.optDouble(Friend.FRIENDS_LAT_KEY);
                double lon = mRemoteSetup.optDouble(Friend.FRIENDS_LON_KEY);
                return new myGeoPoint(lat ,lon);
            }
            else {
                return null;
            }
        }
        else {
            if (mPrefs.getInt("aa_lat", 0) != 0 || mPrefs.getInt("aa_lon", 0) != 0) {
                return new myGeoPoint(mPrefs.getInt("aa_lat", 0), mPrefs.getInt("aa_lon", 0));
            }
            else {
                return null;
            }
        }
    }


    /**
     * Stores the point only if either E6 coordinate differs; a new point restarts averaging,
     * counters and alarms through reset(), and while active it redraws and, for a master, sends
     * the new setup one second later.
     */
    public void setAnchor(myGeoPoint anchor) {
        synchronized (this) {
            if (anchor.getLatitudeE6() != mPrefs.getInt("aa_lat", 0) || anchor.getLongitudeE6() != mPrefs.getInt("aa_lon", 0)) {
                mPrefs.edit().putInt("aa_lat", anchor.getLatitudeE6()).apply();
                mPrefs.edit().putInt("aa_lon", anchor.getLongitudeE6()).apply();
                // The averaging window and the time outside the radius belong to the old point, so
                // they must start over.
                reset();
                if (anchorActive()) {
                    Intent intent = new Intent("Gec_Event_AAStatusChanged");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                    refreshAnnotations(false);
                    if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) {
                        // If the 30-second setup chain is already queued, the first copy to run
                        // removes the others, so the chain stays single.
                        mTimerHandler.postDelayed(mSendAnchorSetUp, 1*1000);
                    }
                }
            }
        }
    }

    /**
     * Radius in the units of myGeoPoint.distanceTo, compared against the averaged distance; a
     * slave with no setup yet uses the same 106.7 default as the local setting.
     */
    public float alarmRange() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("radius")) {
                // The remote radius is sent as a float, e.g. 106.7.
                return (float) mRemoteSetup.optDouble("radius");
            }
            else {
                return 106.7f;
            }
        }
        else {
            return mPrefs.getFloat("aa_range", 106.7f);
        }
    }

    /**
     * Saves on every call but forces a redraw only on change, because an unforced refresh keeps
     * the drawn circles when the status is unchanged and never redraws the border; a master also
     * resends its setup.
     */
    public void setAlarmRange(double radius) {
        boolean changed = (radius != alarmRange());
        // we save every time bu refresh only if changed
        mPrefs.edit().putFloat("aa_range", (float)radius).apply();
        if (anchorActive()) {
            Intent intent = new Intent("Gec_Event_AAStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            if (changed) {
                refreshAnnotations(true);
            }
            if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) {
                mTimerHandler.postDelayed(mSendAnchorSetUp, 1*1000);
            }
        }
    }


    /**
     * Seconds the averaged position must stay outside the radius before the distance alarm fires;
     * the default is 45 in both modes.
     */
    public int alarmDelay() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("delay")) {
                return mRemoteSetup.optInt("delay");
            }
            else {
                return 45;
            }
        }
        else {
            return mPrefs.getInt("aa_delay", 45);
        }
    }

    /**
     * No redraw or immediate setup send: the delay is not drawn, and a running master setup chain
     * carries the new value on its next 30-second send.
     */
    public void setAlarmDelay(int delay) {
        mPrefs.edit().putInt("aa_delay", delay).apply();
        if (anchorActive()) {
            Intent intent = new Intent("Gec_Event_AAStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        }
    }

    /**
     * Share of the radius at which the warning zone starts; with the default 0.8 and radius 106.7
     * the yellow border lies at 85.36.
     */
    public float warningFactor() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("warningarea")) {
                return (float)(mRemoteSetup.optDouble("warningarea"));
            }
            else {
                return 0.8f;
            }
        }
        else {
            return mPrefs.getFloat("aa_warnf", 0.8f);
        }
    }

    /**
     * Clamps the factor to 0 through 1, so 1.5 is saved as 1 and -0.2 as 0, and compares after
     * clamping so only a real change forces the border redraw.
     */
    public void setWarningFactor(float factor) {
        if (factor < 0) factor = 0;
        if (factor > 1) factor = 1;
        boolean changed = (factor != warningFactor());
        mPrefs.edit().putFloat("aa_warnf", factor).apply();
        if (anchorActive()) {
            Intent intent = new Intent("Gec_Event_AAStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            if (changed) {
                refreshAnnotations(true);
            }
            if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) {
                mTimerHandler.postDelayed(mSendAnchorSetUp, 1 * 1000);
            }
        }
    }

    /**
     * A slave follows the master's lowbatteryalarm flag, sent as the string 1 or 0; without that
     * key, in either mode, the local setting applies. The battery poll checks this flag against
     * the local battery level.
     */
    public boolean alarmBatteryActive() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("lowbatteryalarm")) {
                String active = mRemoteSetup.optString("lowbatteryalarm", "1");
                return active.equalsIgnoreCase("1");
            }
            // fall thru
        }
        return mPrefs.getBoolean("aa_a_battery", true);
    }

    /**
     * Switching the alarm on starts the battery poll even while the anchor is inactive; the poll
     * fires an alarm only while the anchor is active.
     */
    public void setAlarmBatteryActive(boolean active) {
        mPrefs.edit().putBoolean("aa_a_battery", active).apply();
        if (active) {
            startBatteryMonitor();
        }
        else {
            stopBatteryMonitor();
        }
    }

    /**
     * Same rule as the battery flag: the remote badgpsalarm string in slave mode when present,
     * else the local setting.
     */
    public boolean alarmGPSActive() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("badgpsalarm")) {
                String active = mRemoteSetup.optString("badgpsalarm", "1");
                return active.equalsIgnoreCase("1");
            }
            // fall thru
        }
        return mPrefs.getBoolean("aa_a_gps", true);
    }

    public void setAlarmGPSActive(boolean active) {
        mPrefs.edit().putBoolean("aa_a_gps", active).apply();
    }

    /**
     * Unlike the other switches, a slave with no distancealarm key returns true instead of the
     * local setting.
     */
    public boolean alarmRadiusActive() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteSetup != null && mRemoteSetup.has("distancealarm")) {
                String active = mRemoteSetup.optString("distancealarm", "1");
                return active.equalsIgnoreCase("1");
            }
            else {
                return true;
            }
        }
        return mPrefs.getBoolean("aa_a_radius", true);
    }

    public void setAlarmRadiusActive(boolean active) {
        mPrefs.edit().putBoolean("aa_a_radius", active).apply();
    }

    /**
     * A slave always records the track of the remote position.
     */
    public boolean anchorTrackingActive() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            return true;
        }
        return mPrefs.getBoolean("aa_tracking", true);
    }

    /**
     * Acts only on change; the refresh adds or removes the track overlay at once, because that
     * part of refreshAnnotations runs on every call while the anchor is active.
     */
    public void setAnchorTrackingActive(boolean active) {
        if (active != anchorTrackingActive()) {
            mPrefs.edit().putBoolean("aa_tracking", active).apply();
            refreshAnnotations(false);
            sendNotificationAnchorInfoChanged();
        }
    }

    public AnchorAlarmType alarmType() {
        return mLastAlarmType;
    }
    /**
     * Encodes the alarm for the server: AnchorAlarmTypeNO is -1 and the others their ordinal, so
     * GPS is 1, Battery 2, Anchor 3, SlaveNotConnected 4 and MasterIsLost 5.
     */
    public int alarmTypeAsIOSint() {
        if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeNO) {
            return  -1;
        }
        // then other indices must be set of iOS according with this enum
        return mLastAlarmType.ordinal();
    }

    /**
     * Decodes the server value; both -1 and 0, which optInt returns when alarmtype is missing,
     * give AnchorAlarmTypeNO.
     */
    private AnchorAlarmType alarmTypeFromIOSint(int alarmTypeAsIOSint) {
        if (alarmTypeAsIOSint == -1) {
            return AnchorAlarmType.AnchorAlarmTypeNO;
        }
        return AnchorAlarmType.values()[alarmTypeAsIOSint];
    }


    /**
     * Distance from the anchor point to the averaged position, or the master's reported value in
     * slave mode; -1 means unknown, that is no point or no accurate fix yet.
     */
    public double anchorDistance() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteStatus != null && mRemoteStatus.has("anchordistance")) {
                return mRemoteStatus.optDouble("anchordistance", -1);
            }
            else {
                return -1;
            }
        }
        else {
            synchronized (this) {
                myGeoPoint av = averagedPos();
                myGeoPoint anch = anchorPos();
                if ((av != null) && (anch != null)) {
                    return anch.distanceTo(av);
                }
                else {
                    // invalid
                    return -1;
                }
            }
        }
    }

    /**
     * Returns 0 or more as seconds left before, or while, the distance alarm sounds, -1 in the
     * warning zone, -2 inside it and -999 when the distance is unknown; refreshAnnotations colors
     * the circle red, yellow, green or gray from these values.
     */
    public int alarmStatus() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mRemoteStatus != null && mRemoteStatus.has("alarmstatus")) {
                return mRemoteStatus.optInt("alarmstatus", -999);
            }
            else {
                return -999;
            }
        }
        else {

            // remaining seconds before the distance alarm
            if (mTimeOutsideRadius > 0) {
                // For example delay 45 and 30.5 seconds outside gives 14; once the alarm fires the
                // counter is capped at 46, which gives -1 and is floored to 0.
                int rem = (int) (alarmDelay() - mTimeOutsideRadius);
                return rem < 0 ? 0 : rem;
            }
            // An unknown distance of -1 fails this test for any non-negative radius and factor,
            // and falls through to -999.
            if (anchorDistance() > alarmRange() * warningFactor()) {
                // warning zone
                return -1;
            } else if (anchorDistance() != -1) {
                // in normal zone
                return -2;
            } else {
                return -999;
            }
        }
    }
    /**
     * Looks at the stored track without creating one; a track with zero total distance counts as
     * absent.
     */
    public boolean isTrackPresent() {
        Track t = myAnchorTrack(false);
        if (t != null && t.getTotalDistance() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null while tracking is off; otherwise it loads the track, or creates and inserts a
     * new one.
     */
    public Track anchorTrack() {
        synchronized (this) {
            if (anchorTrackingActive()) {
                return myAnchorTrack(true);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Deletes the stored track from the database and forgets its id in memory and preferences; the
     * refresh that follows removes the overlay because the id is now -1.
     */
    public void resetTracking() {
        synchronized (this) {
            Log.e(TAG , "You want to delete track ");
            if (mCurrentTrackId != -1L) {
                UserDatabaseHelper.get(mAppContext).deleteTrack(mCurrentTrackId);
                mAATrack = null;
                mCurrentTrackId = -1L;
                mPrefs.edit().putLong("aa_track_id", mCurrentTrackId).apply();
            }
            refreshAnnotations(false);
        }
    }


    /**
     * Starts an alarm only while active, and only when none is sounding or the new type ranks
     * higher by ordinal: a GPS alarm (1) does not replace a distance alarm (3), while a battery
     * alarm (2) does replace a GPS alarm. A repeat of the current type is ignored, so sounds and
     * messages start once.
     */
    public void fireAnchorAlarm(AnchorAlarmManager.AnchorAlarmType type) {
        Log.d(TAG, "START Anchor Alarm = " + type);
        Log.d(TAG, "Remote Anchor stopremote - Called fireAnchor Alarm with type " + type + " and status active" + anchorActive());
        if (anchorActive() && ((mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeNO) || type.ordinal() > mLastAlarmType.ordinal())) {
            // Stopping the old type first runs its stop path, which for GPS, battery and distance
            // alarms sends an ended message before the started message below.
            stopAnchorAlarm(mLastAlarmType);

            mLastAlarmType = type;
            if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeBattery) {
                setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmstarted) + mAppContext.getString(R.string.aa_warning_lowbatteryalarmdescr));
                // Playback is posted to the main looper whatever thread calls fireAnchorAlarm.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioController.get(mAppContext).play(AudioController.AvailableSounds.SoundAnchorAlarmBattery);
                    }
                });
            } else if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeGPS) {
                setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmstarted) + mAppContext.getString(R.string.aa_warning_badsignalalarmdescr));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioController.get(mAppContext).play(AudioController.AvailableSounds.SoundAnchorAlarmGPS);
                    }
                });
            } else if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeAnchor) {
                setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmstarted) + mAppContext.getString(R.string.aa_warning_distancealarmdescr));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioController.get(mAppContext).play(AudioController.AvailableSounds.SoundAnchorAlarmDistance);
                    }
                });
            } else {
                //other
                // do not send anything
                setRemoteAlarmDescription("");
            }
            // Listeners are told an alarm started for every type, including the remote-link types
            // that play no sound here.
            sendNotificationActionAlarmStart();

            Intent intent = new Intent("Gec_Event_AAStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        }
    }


    /**
     * Sets the alarm type directly, with no sound, message or broadcast; it is the only shown way
     * to move away from AnchorAlarmTypeMasterIsLost.
     */
    public void setmLastAlarmType(AnchorAlarmType type) {
        mLastAlarmType = type;
    }

    /**
     * Always broadcasts stop and status change, then silences the current sound and resets the
     * counter tied to it. It never clears AnchorAlarmTypeMasterIsLost, and since no type ranks
     * above it, fireAnchorAlarm accepts nothing new while it stays.
     */
    public void stopAnchorAlarm() {
        Intent stopIntent = new Intent("Gec_Event_AAStopAlarm");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(stopIntent);
        Intent intent = new Intent("Gec_Event_AAStatusChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

        if (mLastAlarmType != AnchorAlarmType.AnchorAlarmTypeNO) {
            if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeBattery) {
                AudioController.get(mAppContext).stop(AudioController.AvailableSounds.SoundAnchorAlarmBattery);
            } else if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeGPS) {
                AudioController.get(mAppContext).stop(AudioController.AvailableSounds.SoundAnchorAlarmGPS);
                // reset timers
                mLastValidGPSTime = 0;
                mStartTime = System.currentTimeMillis();
            } else if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeAnchor) {
                AudioController.get(mAppContext).stop(AudioController.AvailableSounds.SoundAnchorAlarmDistance);
                // The distance counter restarts, so a boat still outside has to stay out for the
                // full delay again.
                mTimeOutsideRadius = 0;
            }
            if (mLastAlarmType != AnchorAlarmType.AnchorAlarmTypeMasterIsLost) {
                mLastAlarmType = AnchorAlarmType.AnchorAlarmTypeNO;
            }
            // do not send anything
            setRemoteAlarmDescription("");
        }
    }

    /**
     * Stops only if the given type is the one sounding, then replaces the cleared description with
     * an ended message for GPS, battery or distance alarms; any other type leaves it empty.
     */
    public void stopAnchorAlarm(AnchorAlarmType type) {
        Log.d(TAG, "STOP Anchor Alarm = " + type);
        if ((mLastAlarmType == type) && (type != AnchorAlarmType.AnchorAlarmTypeNO)) {
            stopAnchorAlarm();
            // describe the alarm that has just been stopped
            switch (type) {
                case AnchorAlarmTypeGPS :
                    setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmended) + mAppContext.getString(R.string.aa_badsignalalarmenddescription));
                    break;
                case AnchorAlarmTypeBattery:
                    setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmended) + mAppContext.getString(R.string.aa_lowbatteryarmenddescription));
                    break;
                case AnchorAlarmTypeAnchor:
                    setRemoteAlarmDescription(mAppContext.getString(R.string.aa_alarmended) + mAppContext.getString(R.string.aa_distancealalarmenddescription));
                    break;

               default:
                    setRemoteAlarmDescription("");
                    break;
            }
        }
    }
    /**
     * Sliding window of up to five accurate fixes, oldest first; its last element is the newest
     * fix.
     */
    private ArrayList<Location> mGpsPositions;

    /**
     * Brings the map in line with the current state. The track overlay is checked on every call;
     * marker, circle and border are redrawn only when alarmStatus() differs from mLastStatus or
     * force is set. A forced call in slave mode also rebuilds the marker, because the point may
     * have moved with a new remote setup.
     */
    private void refreshAnnotations(boolean force) {
        if (anchorActive()) {
            // The overlay is built once and then extended point by point by insertPoint; it is
            // rebuilt only after being cleared.
            if (anchorTrackingActive() && mCurrentTrackId != -1L && anchorTrack() != null) {
                if (mCurrentTrackOverlay == null) {
                    mCurrentTrackOverlay = new TrackOverlay(mMapView, anchorTrack());
                    mCurrentTrackOverlay.setStrokeWidth(2.0f);
                    mTrackLayer.addAnnotation(mCurrentTrackOverlay, false);
                    Log.d(TAG, "Alarm Track: added track Ovelray to track layer");
                }
            } else {
                mTrackLayer.deleteAllAnnotations();
                mCurrentTrackOverlay = null;
                Log.d(TAG, "Alarm Track: removed all annotation from track layer");
            }
            int status = alarmStatus();
            Log.d(TAG, "Remote Anchor : Called refresh Annotation");
            if (anchorPos() != null && (status != mLastStatus || force)) {
                // ok if mLastStatus == NSNotFound then the marker is not on the map
                // if force and anchor remote then I must replace the anchor marker
                if (mLastStatus == -9999 || (force && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave))) {
                    Log.d(TAG, "Remote Anchor : Called refresh Annotation with force " + force + " and position " + anchorPos().getLatitude() + " " + anchorPos().getLongitude());
                    // erase all markers
                    if (force && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave)) {
                        mMarkerLayer.deleteAllAnnotations();
                    }
                    mAAMarker = new AAMarker(mMapView, anchorPos());
                    mMarkerLayer.addAnnotation(mAAMarker, false);
                }
                // add it again if lost recolor
                int color = Color.GRAY;
                // Example: status 14 gives red, -1 yellow, -2 green, and -999 keeps gray.
                if (status >= 0) {
                    color = Color.RED; // Color Alarm Red
                } else if (status == -1) {
                    color = Color.YELLOW; // Color Warning zone Yellow
                } else if (status == -2) {
                    color = Color.GREEN; // Color OK zone Green
                }
                // Cancelling first ends the running cycle, so start() below begins a fresh cycle
                // on the new circle.
                if (mFlashingOpacityAnimator != null) {
                    mFlashingOpacityAnimator.cancel();
                }

                mCircleAreaLayer.deleteAllAnnotations();
                // Fill uses the status color at alpha 128, about half opacity, with the full color
                // as outline; the animator then varies the fill opacity.
                mAACircle = new myPolygon("1", MapObject.MapObjectType.AnchorObject, Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)), color, 255);
                mAACircle.setPoints(myPolygon.pointsAsCircle(anchorPos(), alarmRange()));
                mCircleAreaLayer.addAnnotation(mAACircle, false);
                mFlashingOpacityAnimator.start();

                // The yellow warning border at radius times factor is redrawn only on the first
                // draw or a forced call, which is why setAlarmRange and setWarningFactor force a
                // refresh on change.
                if (mLastStatus == -9999 || force) {
                    mCircleBorderLayer.deleteAllAnnotations();
                    int line = Color.YELLOW;
                    myPolyline border = new myPolyline("2", MapObject.MapObjectType.AnchorObject, line, 255, 3, false);
                    border.setPoints(myPolygon.pointsAsCircle(anchorPos(), alarmRange() * warningFactor()));
                    mCircleBorderLayer.addAnnotation(border, false);
                }
                // Recording the drawn status lets the next call skip redrawing when nothing
                // changed.
                mLastStatus = status;
            }
        } else {
            // Inactive: everything is removed and mLastStatus returns to -9999, so the next
            // activation draws from scratch.
            mFlashingOpacityAnimator.cancel();

            mMarkerLayer.deleteAllAnnotations();
            mCircleAreaLayer.deleteAllAnnotations();
            mCircleBorderLayer.deleteAllAnnotations();
            mTrackLayer.deleteAllAnnotations();
            mCurrentTrackOverlay = null;
            mAACircle = null;
            mLastStatus = -9999;
        }
    }

    /**
     * Flashing fill animator, created in the constructor and reused for every status circle.
     */
    private ValueAnimator mFlashingOpacityAnimator;


    // private methods
    private Track myAnchorTrack(boolean isCreate) {
        // Loads the track from the database on first use after a restart; if the query returns no
        // row the cache stays null, and with isCreate a new track takes its place.
        if (mAATrack == null && mCurrentTrackId != -1L) {
            UserDatabaseHelper.TrackCursor cursor = UserDatabaseHelper.get(mAppContext).queryTrack(mCurrentTrackId);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                mAATrack = cursor.getTrack();
            }
            cursor.close();
            Log.d(TAG, "Alarm Track: recovered track for id " + mCurrentTrackId);
        }
        if (mAATrack == null && isCreate) {
            mAATrack = new Track();
            mAATrack.setName(ANCHORALARMTRACKNAME);
            mAATrack.setDescription("Anchor Alarm track");
            mAATrack.setColor(8);

            // The id returned by the insert becomes the track id and is saved in preferences, so
            // the same track is reloaded after a restart.
            mAATrack.setId(UserDatabaseHelper.get(mAppContext).insertTrack(mAATrack));
            mAATrack.setIsVisible(true);
            mCurrentTrackId = mAATrack.getId();

            mPrefs.edit().putLong("aa_track_id", mCurrentTrackId).apply();
            Log.d(TAG, "Alarm Track: created  track Ovelray with id " + mCurrentTrackId);
        }
        return mAATrack;
    }

    /**
     * Returns the watch to a clean state for a new point or activation: stops the sounding alarm,
     * empties the averaging window, restarts the timing counters, removes every drawing and
     * forgets the remote setup and status. Mode, settings and the stored track are kept.
     */
    private void reset() {
        stopAnchorAlarm();
        mGpsPositions.clear();
        mLastValidGPSTime = 0;
        mLastValidGPSSpeed = 0;
        mStartTime = System.currentTimeMillis();
        mTimeOutsideRadius = 0;
        mLastStatus = -9999;
        // visual reset all changed even array and track and refresh
        mFlashingOpacityAnimator.cancel();
        mMarkerLayer.deleteAllAnnotations();
        mTrackLayer.deleteAllAnnotations();
        mCurrentTrackOverlay = null;
        mCircleAreaLayer.deleteAllAnnotations();
        mAACircle = null;
        mCircleBorderLayer.deleteAllAnnotations();
        mRemoteSetup = null;
        mRemoteStatus = null;
    }

    /**
     * Handles one location, or null from the 10-second timer. An accurate fix, 30 metres or
     * better, ends any GPS alarm, joins the averaging window, extends the track, updates the time
     * outside the radius and fires or stops the distance alarm. An inaccurate fix, a fix with no
     * accuracy or no fix measures time since the last accurate fix and fires the GPS alarm after
     * more than 240 seconds.
     */
    private void newGPS(Location location) {
        // a remote receiver does not evaluate local positions
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            return;
        }
        synchronized (this) {
            // add to array
            if ((location != null) && (location.hasAccuracy())) {
                if ((location.getAccuracy() <= 30)) {
                    // good GPS accuracy, stop the bad signal alarm

                    stopAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeGPS);
                    Log.d(TAG, "New valid point for Anchor Alarm");
                    // With five fixes held the list shifts left by one and the new fix takes the
                    // last slot, so [a,b,c,d,e] plus f becomes [b,c,d,e,f].
                    if (mGpsPositions.size() >= ANCHORALARMPOSITIONSAVERAGE) {
                        for (int i = 1; i < mGpsPositions.size(); ++i) {
                            mGpsPositions.set(i-1, mGpsPositions.get(i));
                        }
                        mGpsPositions.set(mGpsPositions.size() - 1, location);
                    } else {
                        mGpsPositions.add(location);
                    }

                    if (anchorTrackingActive() && myAnchorTrack(true) != null) {
                        myGeoPoint averagedPos = averagedPos();
                        if (averagedPos != null) {
                            // The track point copies the fix's other fields but takes the averaged
                            // coordinates and the current time, so the track follows the smoothed
                            // position.
                            Location headingLocation = new Location(location);
                            headingLocation.setLatitude(averagedPos.getLatitude());
                            headingLocation.setLongitude(averagedPos.getLongitude());
                            headingLocation.setTime(System.currentTimeMillis());

                            insertPoint(headingLocation);
                        }
                    }

                    // The distance is taken after the new fix joined the window, so it already
                    // includes it.
                    double bridgeDist = anchorDistance();
                    // The gap since the previous accurate fix counts in full even when bad fixes
                    // came in between: two accurate fixes 60 seconds apart, both outside, add 60,
                    // which the cap turns into 46, so a 45-second delay fires at once.
                    if ((bridgeDist >= 0) && (bridgeDist > alarmRange()) && (mLastValidGPSTime != 0)) {
                        // Seconds between consecutive valid fixes are added while the averaged
                        // position is beyond alarmRange. For example, fixes 10 s apart outside a
                        // 45 s delay add up to 10, 20, 30, 40, 50. The last value is capped to 46
                        // and fires. Fractions of a second are kept, so fixes 0.25 s apart add up
                        // too. The first valid fix after a reset adds nothing because
                        // mLastValidGPSTime is still 0.
                        mTimeOutsideRadius = mTimeOutsideRadius + (System.currentTimeMillis() - mLastValidGPSTime) / 1000.0;
                    } else {
                        // Back inside the radius, or with the distance unknown, the counter drops
                        // straight to 0 rather than counting down.
                        mTimeOutsideRadius = 0;
                    }
                    // limit max value
                    if (mTimeOutsideRadius > alarmDelay() + 1) {
                        mTimeOutsideRadius = alarmDelay() + 1;
                    } else if (mTimeOutsideRadius < 0) {
                        // counter overflow
                        mTimeOutsideRadius = 0;
                    }
                    Log.d(TAG, " Distance = " + anchorDistance() + "time outside = " + mTimeOutsideRadius);
                    // Strictly greater: with delay 45 the alarm fires once the counter passes 45,
                    // which the cap of 46 still allows. With the radius alarm switched off the
                    // counter still runs and alarmStatus still shows the countdown in red.
                    if (mTimeOutsideRadius > alarmDelay()) {
                        if (alarmRadiusActive()) {
                            fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeAnchor);
                        }
                    } else {
                        // Within the delay a sounding distance alarm stops, which also sends its
                        // ended message.
                        stopAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeAnchor);
                    }
                    // Stamped after the stop calls above, since stopping a GPS alarm resets this
                    // field to 0.
                    mLastValidGPSTime = System.currentTimeMillis();
                } else {
                    double dif;
                    // The gap runs from the last accurate fix, or from mStartTime when none has
                    // arrived since the last reset or GPS alarm stop; for example 250 seconds
                    // without an accurate fix exceeds 240 and fires the GPS alarm.
                    if (mLastValidGPSTime != 0) {
                        dif = (System.currentTimeMillis() - mLastValidGPSTime) / 1000.0;
                    } else {
                        dif = (System.currentTimeMillis() - mStartTime) / 1000.0;
                    }
                    Log.d(TAG, " Bad GPS for : " + dif + "seconds");

                    if (dif > TIMEFORANCHOALARMFORGPSQUALITY) {
                        if (alarmGPSActive()) {
                            fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeGPS);
                        }
                    }
                }
            } else {
                // no location so we can calculate for how much time it does not receive gps and fire alarm
                double dif;
                // Same measurement as for an inaccurate fix; this branch also takes a fix that
                // carries no accuracy value.
                if (mLastValidGPSTime != 0) {
                    dif = (System.currentTimeMillis() - mLastValidGPSTime) / 1000.0;
                } else {
                    dif = (System.currentTimeMillis() - mStartTime) / 1000.0;
                }
                Log.d(TAG, " Bad GPS for : " + dif + "seconds");

                if (dif > TIMEFORANCHOALARMFORGPSQUALITY) {
                    if (alarmGPSActive()) {
                        fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeGPS);
                    }
                }

            }
            // Speed comes from any location, accurate or not; a timer tick with no location sets
            // it to 0.
            if (location != null) {
                mLastValidGPSSpeed = location.getSpeed();
            } else {
                mLastValidGPSSpeed = 0;
            }

            // Tells listeners that distance, status or speed may have changed; this class's
            // receiver only refreshes in slave mode, so the local map is refreshed directly below.
            Intent intent = new Intent("Gec_Event_AAInfoChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

            refreshAnnotations(false);
        }
    }

    /**
     * Appends a point to the anchor track and its overlay. It needs a track id and uses mAATrack
     * as already loaded, which newGPS and addAveragedPosToTrack arrange through
     * myAnchorTrack(true) before calling it.
     */
    private void insertPoint(Location location) {
        if (mCurrentTrackId != -1L) {
            // Recording stops at 40000 points; later points are dropped with only a log line.
            if (mAATrack.getListOfItems() != null && mAATrack.getListOfItems().size() >= 40000) {
                Log.d(TAG, "Exceeded max number of Track point");
                return ;
            }
            TrackPoint point = new TrackPoint(location);
            Log.d(TAG, "Alarm Track: try track point insertion");

            // The track decides whether the point is new; only accepted points are saved to the
            // database and drawn.
            boolean isNewPoint = mAATrack.addNewPointForAnchor(point);
            if (isNewPoint) {
                UserDatabaseHelper.get(mAppContext).updateTrackDetails(mAATrack);

            // update track
                Log.d(TAG, "Alarm Track: inserted track point");
                if (mCurrentTrackOverlay != null) {
                    myGeoPoint geoPoint = new myGeoPoint(location);
                    // The overlay's point list is extended and set back, so the line redraws with
                    // the new end point.
                    List<myGeoPoint> points = mCurrentTrackOverlay.getPoints();
                    points.add(geoPoint);
                    mCurrentTrackOverlay.setPoints(points);
                    mCurrentTrackOverlay.update();
                    Log.d(TAG, "Alarm Track: updated track overlay");
                }
            }
        } else {
            Log.d(TAG, "Alarm Track: called insert point without tracking layer");
        }
    }

    // remote alarm data
    private String mRemoteAlarmDescription = "";
    /**
     * Records the current alarm text and, when it changes to a non-empty value outside slave mode,
     * sends it by Telegram and email. The comparison ignores case; since stops reset the text to
     * empty, a later alarm of the same kind is sent again.
     */
    public void setRemoteAlarmDescription(String newRemoteDescription) {
        if (!mRemoteAlarmDescription.equalsIgnoreCase(newRemoteDescription)) {
            mRemoteAlarmDescription = newRemoteDescription;
            if ((anchorMode() != AnchorAlarmMode.AnchorAlarmModeSlave) && (mRemoteAlarmDescription.length() > 0)) {
                // Messages read as the time in yyyy-MM-dd'T'HH:mm:ss form, then the boat name when
                // one is set, then a dash and the description.
                final String dateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

                String boatName = dateStr;
                if (Friend.mySelf(mAppContext).getBoatName() != null && Friend.mySelf(mAppContext).getBoatName().length() > 0) {
                    boatName = dateStr + " " + Friend.mySelf(mAppContext).getBoatName();
                }

                boatName = boatName + " - " + mRemoteAlarmDescription;

                if (TelegramManager.get().isActive()) {
                    // Telegram text gets an AnchorLink prefix; the email uses the composed text as
                    // subject and AnchorLink as body.
                    TelegramManager.get().sendMessage("AnchorLink - " + boatName);
                }

                if (emailIsActive()) {
                    this.sendEmail(boatName,"AnchorLink ");
                }
            }
        }
    }

    //email
    public boolean emailIsActive() {
        // Email counts as on only when switched on and an address of more than two characters is
        // stored.
        boolean ison = mPrefs.getBoolean("aa_anchor_emailison", false);
        // force to off if there is not address
        return ison && hasEmailAddress();
    }

    /**
     * Sends an enabled or disabled notice for either new state, to the stored address if there is
     * one, so switching off also sends a mail.
     */
    public void setEmailActive(boolean newState) {
        mPrefs.edit().putBoolean("aa_anchor_emailison", newState).apply();
        if (newState == true) {
            sendEmail("AnchorLink eMail " + mAppContext.getString(R.string.notifications).toLowerCase() + " - " + mAppContext.getString(R.string.enabled).toLowerCase(), "AnchorLink " + mAppContext.getString(R.string.notifications).toLowerCase());
        }
        else if (newState == false) {
            sendEmail("AnchorLink eMail " + mAppContext.getString(R.string.notifications).toLowerCase() + " - " + mAppContext.getString(R.string.disabled).toLowerCase(), "AnchorLink " + mAppContext.getString(R.string.notifications).toLowerCase());
        }
    }


    public String emailAddress() {
        return mPrefs.getString("aa_anchor_emailaddress", "");
    }

    /**
     * Any address longer than two characters counts; no other format check is made here.
     */
    public boolean hasEmailAddress() {
        String emailAddr = emailAddress();
        if ((emailAddr != null) && (emailAddr.length() > 2)) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setEmailAddress(String emailAddrStored) {
        mPrefs.edit().putString("aa_anchor_emailaddress", emailAddrStored).apply();
    }

    // lowlevel send email
    private void sendEmail(String subject, String message) {
        // The server call takes the message first and the subject second, the reverse of this
        // method's parameters.
        if (hasEmailAddress()) {
            GECServer.get().sendEmailFromServer(message, subject, emailAddress());
        }
    }


    // for remote anchor notification
    public myGeoPoint averagedPos() {
        // A slave uses the remote boat's position as stored in Friend.mySelf by the position poll.
        // Locally it is the plain mean of the window's latitudes and longitudes, for example
        // 43.0001 and 43.0003 give 43.0002; it is null while the window is empty.
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            // instant position of remote sender
            return Friend.mySelf(mAppContext).getPosition();
        }
        else {
            if (mGpsPositions != null && mGpsPositions.size() >= 1) {
                // The first fix seeds the point and starts the sums; the rest are added before
                // dividing by the count.
                myGeoPoint average = new myGeoPoint(mGpsPositions.get(0));

                double latitude = average.getLatitude();
                double longitude = average.getLongitude();
                for (int i = 1; i < mGpsPositions.size(); ++i) {
                    Location pos = mGpsPositions.get(i);
                    latitude = latitude + pos.getLatitude();
                    longitude = longitude + pos.getLongitude();
                }
                average.setLatitude(latitude / mGpsPositions.size());
                average.setLongitude(longitude / mGpsPositions.size());
                return average;
            } else {
                return null;
            }
        }
    }

    /**
     * Mean of the window's speeds, or the remote boat's speed in slave mode; -1 when no fix is
     * held.
     */
    public double averagedSpeed() {
        if (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) {
            // instant speed of remote sender
            return Friend.mySelf(mAppContext).getSpeed();
        }
        else {
            if ((mGpsPositions != null) && (mGpsPositions.size() >= 1)) {
                double res = mGpsPositions.get(0).getSpeed();
                for (int i = 1; i < mGpsPositions.size(); ++i) {
                    Location pos = mGpsPositions.get(i);
                    res = res + pos.getSpeed();
                }
                res = res / mGpsPositions.size();
                return res;
            } else {
                return -1;
            }
        }
    }

    /**
     * Called by the slave position poll on a worker thread: the track is loaded or created there,
     * and the point insertion is posted to the main looper.
     */
    private void addAveragedPosToTrack() {
        if (anchorTrackingActive() && (myAnchorTrack(true) != null)) {
            myGeoPoint averagedPos = averagedPos();
            if (averagedPos != null) {
                final Location headingLocation = new Location("alarmmanager");
                headingLocation.setLatitude(averagedPos.getLatitude());
                headingLocation.setLongitude(averagedPos.getLongitude());
                headingLocation.setTime(System.currentTimeMillis());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        insertPoint(headingLocation);
                    }
                });
            }
        }
    }

    public LocationUpdatesService getGPSService() {
        return mLocationService;
    }

    /**
     * Starts GPS at once if the anchor is already active; otherwise setAnchorActive(true) starts
     * it later.
     */
    public void setGPSService(LocationUpdatesService service) {
        mLocationService = service;
        startGPSService();
    }

    /**
     * Requests fixes only while active; the receiver also unsubscribes itself when a fix arrives
     * after deactivation.
     */
    private void startGPSService() {
        if (anchorActive()) {
            if (mLocationService != null) {
                mLocationService.startGPSService(mLocationClientTag, myGPSReceiver);
            }
        }
    }

    private void stopGPSService() {
        if (mLocationService != null) {
            mLocationService.stopGPSService(mLocationClientTag, myGPSReceiver);
        }
    }

    /**
     * Shows the marker's info window if a marker exists and reports the tap as handled in every
     * case.
     */
    public boolean OnAnchorClicked(myGeoPoint tapPoint, String objId) {
        if (mAAMarker != null) {
            mAAMarker.showInfoWindow();
        }
        return true;
    }
    
    // remote anchoring

    private Runnable mCheckRemoteSender = new Runnable() {
        @Override
        public void run() {
            // Every 20 seconds a new thread runs the blocking server check and stores whether an
            // active remote sender exists, so the request does not run on the handler's thread.
            // The chain repeats until stopCheckRemoteAnchoring removes it.
            mTimerHandler.removeCallbacks(this);
            Log.i(TAG, "Remote Anchor: mCheckRemoteSender");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mRemoteSenderExists = checkSyncRemoteAnchoring();
                    Log.d(TAG, "Remote Anchor: mCheckRemoteSender set " + mRemoteSenderExists);
                }
            });
            thread.start();
            // setup periodic timer
            mTimerHandler.postDelayed(this, 1000*20);
        }
    };

    public boolean existsRemoteSender() {
        return mRemoteSenderExists;
    }


    // convenience method for running code on ui thread
    private final void runOnUiThread(Runnable action) {
       // Posts to the main-looper handler, so the action runs later even when the caller is
       // already on the main thread.
       handler.post(action);
    }

    /**
     * startCheckRemoteAnchoring and startCheckRemoteSender both post the same check after one
     * second; a second post collapses on the first run, which removes pending copies.
     */
    public void startCheckRemoteAnchoring() {
        mTimerHandler.postDelayed(mCheckRemoteSender, 1000);
    }

    public void stopCheckRemoteAnchoring() {
        mTimerHandler.removeCallbacks(mCheckRemoteSender);
    }

    public void startCheckRemoteSender() {
        // setup
        mTimerHandler.postDelayed(mCheckRemoteSender, 1000);
    }

    /**
     * Blocking server call that returns true only for an error-free setup marked active whose time
     * stamp is positive and at most 36 seconds old: 20 seconds old passes, 40 fails. As a side
     * effect it overwrites mRemoteSetup and mLastReceivedStatusTime.
     */
    public boolean checkSyncRemoteAnchoring() {
        if (GECServer.get().isUserLoggedIn()) {
            Log.d(TAG, "Remote Anchor: check remote anchoring AskAnchorAlarmSetUp" );
            JSONObject responseJSON = GECServer.get().friendsSynchronousRequest(null, null, "AskAnchorAlarmSetup.php");
            if (responseJSON != null) {
                String errStr = responseJSON.optString(Friend.FRIENDS_ERROR_KEY);
                if (errStr == null || errStr.equals(Friend.FRIENDS_ERROR_NO_ERROR)) {
                    mRemoteSetup = responseJSON;
                    boolean active = mRemoteSetup.optString("isactive", "0").equals("1");
                    Log.d(TAG, "Remote Anchor: check remote anchoring received active = " + active);
                    mLastReceivedStatusTime = mRemoteSetup.optLong(Friend.FRIENDS_TIME_KEY, -999L);
                    long nowTime = new Date().getTime() / 1000;
                    Log.d(TAG, "Remote Anchor: check remote anchoring difference time: " + (nowTime - mLastReceivedStatusTime));
                    if (active) {
                        if ((mLastReceivedStatusTime > 0) && (nowTime - mLastReceivedStatusTime <= ANCHORREMOTEINTERVALFORSETUP + 6)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // remote anchor API
    private void sendAnchorSetUpWithAPI() {
        // Sends the full local setup: isactive is 1 only while active in master mode, coordinates
        // are left out when no point is set, and switches go as the strings 1 and 0 that the slave
        // getters parse.
        JSONObject jsonparams = new JSONObject();
        Log.d(TAG, "Remote Anchor: sending set up");
        try {
            jsonparams.put(Friend.FRIENDS_TIME_KEY, new Date().getTime() / 1000);
            jsonparams.put("isactive", anchorActive() && anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster ? "1" : "0");
            myGeoPoint anchor = anchorPos();
            if (anchor != null) {
                jsonparams.put(Friend.FRIENDS_LAT_KEY, anchor.getLatitude());
                jsonparams.put(Friend.FRIENDS_LON_KEY, anchor.getLongitude());
            }
            jsonparams.put("radius", alarmRange());
            jsonparams.put("warningarea", warningFactor());
            jsonparams.put("delay", alarmDelay());
            jsonparams.put("distancealarm", alarmRadiusActive() ? "1" : "0");
            jsonparams.put("lowbatteryalarm", alarmBatteryActive() ? "1" : "0");
            jsonparams.put("badgpsalarm", (alarmGPSActive() == true) ? "1" : "0");
        } catch (JSONException e) {
            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
            return;
        }
        Log.d(TAG, "Remote Anchor: sending set up with json" + jsonparams.toString());
        // Sent without waiting; no response is read here.
        GECServer.get().friendsASynchronousRequest(jsonparams, "SendAnchorAlarmSetup.php");
    }


    /**
     * Seconds-since-epoch time of the master's last status or setup, which a slave compares with
     * the clock to decide when the link is stale.
     */
    private long mLastReceivedStatusTime;
    private Runnable mSendAnchorSetUp = new Runnable() {
        @Override
        public void run() {
            // Sends the setup every 30 seconds and reposts unconditionally, so only setAnchorMode
            // removes this chain.
            mTimerHandler.removeCallbacks(this);
            Log.i(TAG, "Remote Anchor: mSendAnchorSetUp");

            sendAnchorSetUpWithAPI();

            // setup periodic timer
            mTimerHandler.postDelayed(this, 30000);
        }
    } ;

    private Runnable mGetAnchorSetup = new Runnable() {
        @Override
        public void run() {
            // Polls the setup every 30 seconds on a new thread and reposts unconditionally; the
            // poll itself checks that the watch is an active, logged-in slave.
            mTimerHandler.removeCallbacks(this);
            Log.d(TAG, "Remote Anchor: mGetAnchorSetUp");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getAnchorSetupWithAPI();
                }
            });
            thread.start();
            mTimerHandler.postDelayed(this, 1000*ANCHORREMOTEINTERVALFORSETUP);
        }
    };

    /**
     * Runs on a worker thread: stores the setup, then either raises MasterIsLost on the main
     * looper when the master reports isactive 0, or broadcasts a status change so the UI rereads
     * the settings.
     */
    private void getAnchorSetupWithAPI() {
        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && GECServer.get().isUserLoggedIn()) {
            Log.d(TAG, "Remote Anchor: Anchor alarmsetup request with API");
            JSONObject responseJSON = GECServer.get().friendsSynchronousRequest(null, null, "AskAnchorAlarmSetup.php");
            if (responseJSON != null) {
                String errStr = responseJSON.optString(Friend.FRIENDS_ERROR_KEY);
                if (errStr == null || errStr.equals(Friend.FRIENDS_ERROR_NO_ERROR)) {
                    mRemoteSetup = responseJSON;
                    boolean active = mRemoteSetup.optString("isactive", "0").equals("1");
                    Long lastUpdateDate = mRemoteSetup.optLong(Friend.FRIENDS_TIME_KEY, -999L);
                    if (lastUpdateDate != -999L) {
                        Log.d(TAG, "Date received from anchor setup: " + lastUpdateDate);
                    }

                    if (!active) {
                        //signal alarm
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeMasterIsLost);
                            }
                        });
                    }
                    else {
                        // update pos
                        mAnchorAlarmAnnotation = null;
                        sendNotificationAnchorSetupChanged();
                    }
                }
            }
        }
    }

    /**
     * Sends the local alarm state only for an active, logged-in master that has had an accurate
     * fix since the last reset; a non-empty description gets an AnchorLink mirroring prefix.
     */
    private void sendAnchorStatusWithAPI() {
        JSONObject jsonparams = new JSONObject();
        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) && GECServer.get().isUserLoggedIn() && (mLastValidGPSTime > 0)) {
            Log.d(TAG, "Remote Anchor: sending status");
            // compute alarm
            try {
                jsonparams.put(Friend.FRIENDS_TIME_KEY, new Date().getTime() / 1000);
                jsonparams.put("alarmstatus", alarmStatus());
                jsonparams.put("anchordistance", anchorDistance());
                jsonparams.put("alarmtype", alarmTypeAsIOSint());
                jsonparams.put("alarmdescription", mRemoteAlarmDescription.length() > 0 ? "AnchorLink " + mAppContext.getString(R.string.aa_mirroring) + " - " + mRemoteAlarmDescription : "");
            } catch (JSONException e) {
                Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                return;
            }
            Log.d(TAG, "Remote Anchor: sending status wit json" + jsonparams.toString());
            GECServer.get().friendsASynchronousRequest(jsonparams, "SendAnchorAlarmStatus.php");

        }
    }

    private Runnable mSendAnchorStatus = new Runnable() {
        @Override
        public void run() {
            mTimerHandler.removeCallbacks(this);
            Log.d(TAG, "Remote Anchor: mSendAnchorStatus");

            sendAnchorStatusWithAPI();

            // setup periodic timer
            if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) && GECServer.get().isUserLoggedIn()) {
                // The chain stops as soon as any condition fails, for example while logged out.
                // Only setAnchorMode posts it again.
                mTimerHandler.postDelayed(this, 1000 * ANCHORREMOTEINTERVALFORSTATUS);
            }
        }
    };

    /**
     * Runs on a worker thread. An error-free reply clears a SlaveNotConnected alarm, takes the
     * master's time stamp and, if that is more than 36 seconds old, raises MasterIsLost; otherwise
     * it stores the status and mirrors the master's alarm. A failed or error reply raises
     * SlaveNotConnected once the last known time stamp is more than 36 seconds old.
     */
    private void getAnchorStatusWithAPI() {
        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && GECServer.get().isUserLoggedIn()) {
            long nowDate = new Date().getTime() / 1000;

            JSONObject responseJSON = GECServer.get().friendsSynchronousRequest(null, null, "AskAnchorAlarmStatus.php");
            if (responseJSON != null) {
                Log.d(TAG, "Remote Anchor: Get anchor status received " + responseJSON.toString());
                String errStr = responseJSON.optString(Friend.FRIENDS_ERROR_KEY);
                if (errStr == null || errStr.equals(Friend.FRIENDS_ERROR_NO_ERROR)) {
                    Log.d(TAG, "anchor alarm type" + mLastAlarmType);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLastAlarmType == AnchorAlarmType.AnchorAlarmTypeSlaveNotConnected) {
                                stopAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeSlaveNotConnected);
                            }
                        }
                    });
                    // A reply without a time stamp keeps the previous value, so the age keeps
                    // growing from the last stamped reply or from the mode change.
                    Long lastUpdateDate = responseJSON.optLong(Friend.FRIENDS_TIME_KEY, -999L);
                    if (lastUpdateDate != -999L) {
                        mLastReceivedStatusTime = lastUpdateDate;
                    }
                    Log.d(TAG, "Remote Anchor: Get anchor status received status time" + responseJSON.toString());
                    Log.d(TAG, "Remote Anchor: Get anchor status time difference " + (nowDate - mLastReceivedStatusTime));
                    // Example: a stamp 40 seconds old exceeds 6 + 30 = 36 and raises MasterIsLost;
                    // a stamp 30 seconds old is accepted.
                    if (nowDate - mLastReceivedStatusTime > ANCHORREMOTEINTERVALFORSTATUS + 30) {
                        Log.d(TAG, "Remote Anchor: Firing Alarm lost sender ");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeMasterIsLost);
                            }
                        });
                    } else {
                        //signal notification to update map
                        mRemoteStatus = responseJSON;
                        // Decoded on the worker thread and applied on the main looper: a mirrored
                        // type fires only if it ranks above the current one, and a master with no
                        // alarm stops the local copy.
                        final AnchorAlarmType alarmType = alarmTypeFromIOSint(mRemoteStatus.optInt("alarmtype"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alarmType != AnchorAlarmType.AnchorAlarmTypeNO) {
                                    fireAnchorAlarm(alarmType);
                                } else if (mLastAlarmType != AnchorAlarmType.AnchorAlarmTypeNO) {
                                    stopAnchorAlarm(mLastAlarmType);
                                }
                            }
                        });

                        // This class's receiver turns the broadcast into a forced redraw with the
                        // new remote status.
                        sendNotificationAnchorInfoChanged();
                    }
                } else {
                    if ((nowDate - mLastReceivedStatusTime) > ANCHORREMOTEINTERVALFORSTATUS + 30) {
                        runOnUiThread(mFireSlaveNotConnected);
                    }
                }
                return;
            } else {
                if ((nowDate - mLastReceivedStatusTime) > ANCHORREMOTEINTERVALFORSTATUS + 30) {
                    runOnUiThread(mFireSlaveNotConnected);
                }
            }
        }
    }

    /**
     * Shared runnable that raises the not-connected alarm on the main looper; repeated posts do
     * nothing while it already sounds.
     */
    private Runnable mFireSlaveNotConnected = new Runnable() {
        @Override
        public void run() {
            fireAnchorAlarm(AnchorAlarmType.AnchorAlarmTypeSlaveNotConnected);
        }
    };

    private Runnable mGetAnchorStatus = new Runnable() {
        @Override
        public void run() {
            // Polls the status every 6 seconds on a new thread while the watch is an active,
            // logged-in slave; otherwise the chain ends until setAnchorMode posts it again.
            mTimerHandler.removeCallbacks(this);
            Log.d(TAG, "Remote Anchor: mGetAnchorStatus");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getAnchorStatusWithAPI();
                }
            });
            thread.start();
            if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && GECServer.get().isUserLoggedIn()) {
                mTimerHandler.postDelayed(this, 1000 * ANCHORREMOTEINTERVALFORSTATUS);
            }
        }
    } ;

    /**
     * Publishes the averaged position as the single entry of a data array, with speed, direction,
     * altitude, heading, depth and wind, each set to JSON null when unavailable. It sends only for
     * an active, logged-in master with valid averaged coordinates.
     */
    private void sendAnchorAveragedPosWithAPI() {
        JSONObject jsonparams = new JSONObject();
        JSONObject posdata = new JSONObject();
        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) && GECServer.get().isUserLoggedIn() && (averagedPos() != null) && myGeometryMath.areValidCoordinates(averagedPos().getLatitude(), averagedPos().getLongitude())) {
            Log.d(TAG, "Remote Anchor: sending averaged pos");
            Log.d(TAG, "anchor alarm type" + mLastAlarmType);

            try {
                jsonparams.put(Friend.FRIENDS_TIME_KEY, new Date().getTime() / 1000);
                jsonparams.put(Friend.FRIENDS_LAT_KEY, averagedPos().getLatitude());
                jsonparams.put(Friend.FRIENDS_LON_KEY, averagedPos().getLongitude());

                // preset not moving
                boolean isMoving = (mLocationService != null && mLocationService.getLastLocation() != null && mLocationService.getLastLocation().getSpeed() > 0.1);
                // The boat counts as moving when the service's last location has a speed above
                // 0.1; only then is the averaged speed sent, otherwise 0.
                if (isMoving && averagedSpeed() != -1) {
                    jsonparams.put(Friend.FRIENDS_SPEED_KEY, averagedSpeed());
                }
                else {
                    jsonparams.put(Friend.FRIENDS_SPEED_KEY, 0);
                }

                // The window is not empty here, because the guard requires a non-null averaged
                // position.
                Location bestLocation = mGpsPositions.get(mGpsPositions.size()-1);
                // use heading only if we do not move at speed
                if (!isMoving && ExternalDataManager.get(mAppContext).mHeadingIsAvailable && ExternalDataManager.get(mAppContext).mLastHeading.getTrueHeading() != Float.MAX_VALUE) {
                    // Direction is the compass heading when still, the GPS bearing when moving
                    // with a reported speed above 0, and null otherwise; a heading of
                    // Float.MAX_VALUE counts as none.
                    jsonparams.put(Friend.FRIENDS_DIR_KEY, ExternalDataManager.get(mAppContext).mLastHeading.getTrueHeading());
                }
                else {
                    if (isMoving && bestLocation.hasSpeed() && bestLocation.getSpeed() > 0) {
                        jsonparams.put(Friend.FRIENDS_DIR_KEY, bestLocation.getBearing());
                    }
                    else {
                        jsonparams.put(Friend.FRIENDS_DIR_KEY, JSONObject.NULL);
                    }
                }

                // The vertical accuracy check runs only above API level 26; altitude is sent when
                // that accuracy is 20 metres or better, otherwise null.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    if (bestLocation.hasVerticalAccuracy() && bestLocation.getVerticalAccuracyMeters() <= 20) {
                        jsonparams.put(Friend.FRIENDS_ALTITUDE_KEY, bestLocation.getAltitude());
                    } else {
                        jsonparams.put(Friend.FRIENDS_ALTITUDE_KEY, JSONObject.NULL);
                    }
                }
                else {
                    jsonparams.put(Friend.FRIENDS_ALTITUDE_KEY, JSONObject.NULL);
                }

                // Heading is also sent under its own key, whether the boat moves or not.
                if (ExternalDataManager.get(mAppContext).mHeadingIsAvailable && ExternalDataManager.get(mAppContext).mLastHeading.getTrueHeading() != Float.MAX_VALUE) {
                    jsonparams.put(Friend.FRIENDS_HEADING_KEY, ExternalDataManager.get(mAppContext).mLastHeading.getTrueHeading());
                }
                else {
                    jsonparams.put(Friend.FRIENDS_HEADING_KEY, JSONObject.NULL);
                }

                if (ExternalDataManager.get(mAppContext).mDepthIsAvailable) {
                    jsonparams.put(Friend.FRIENDS_DEPTH_KEY, ExternalDataManager.get(mAppContext).mDepth);
                }
                else {
                    jsonparams.put(Friend.FRIENDS_DEPTH_KEY, JSONObject.NULL);
                }

                if (ExternalDataManager.get(mAppContext).mWindIsAvailable) {
                    jsonparams.put(Friend.FRIENDS_WSPEED_KEY, ExternalDataManager.get(mAppContext).mWindSpeed);
                    jsonparams.put(Friend.FRIENDS_WDIR_KEY, ExternalDataManager.get(mAppContext).mWindDir);
                    // Wind flags: the true-wind flag is 1 unless the reading is apparent, and the
                    // north flag is 1 unless the direction is an angle.
                    String isTrueWindKey = "1";
                    if (ExternalDataManager.get(mAppContext).mWindIsApparent) {
                        isTrueWindKey = "0";
                    }
                    jsonparams.put(Friend.FRIENDS_WDIR_TRUE_KEY, isTrueWindKey);
                    String isWindNorthKey = "1";
                    if (ExternalDataManager.get(mAppContext).mWindDirIsAngle) {
                        isWindNorthKey = "0";
                    }
                    jsonparams.put(Friend.FRIENDS_WDIR_NORTH_KEY, isWindNorthKey);
                } else {
                    jsonparams.put(Friend.FRIENDS_WSPEED_KEY, JSONObject.NULL);
                    jsonparams.put(Friend.FRIENDS_WDIR_KEY, JSONObject.NULL);
                    jsonparams.put(Friend.FRIENDS_WDIR_TRUE_KEY, JSONObject.NULL);
                    jsonparams.put(Friend.FRIENDS_WDIR_NORTH_KEY, JSONObject.NULL);
                }

                JSONArray userdata = new JSONArray();


                posdata.put(Friend.FRIENDS_DATA_KEY, userdata);
                userdata.put(jsonparams);
            } catch (JSONException e) {
                Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                return;
            }
            Log.d(TAG, "Remote Anchor: sending average pos with json" + posdata.toString());
            GECServer.get().friendsASynchronousRequest(posdata, "FriendsSendPos1.php");
        }
    }

    private Runnable mSendAnchorAveragedPos = new Runnable() {
        @Override
        public void run() {
            mTimerHandler.removeCallbacks(this);
            Log.d(TAG, "Remote Anchor: mSendAnchorAveragedPos");

            sendAnchorAveragedPosWithAPI();

            // setup periodic timer
            if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeMaster) && GECServer.get().isUserLoggedIn() && averagedPos() != null && myGeometryMath.areValidCoordinates(averagedPos().getLatitude(), averagedPos().getLongitude())) {
                // Repeats every 6 seconds while the guard holds; a run with no averaged fix, as
                // right after reset() empties the window, ends the chain until setAnchorMode posts
                // it again.
                mTimerHandler.postDelayed(this, 1000 * ANCHORREMOTEINTERVALFORSTATUS);
            }
        }
    };

    /**
     * Runs on a worker thread: asks the server for the position this user shares and, when exactly
     * one user comes back, updates Friend.mySelf, which averagedPos, averagedSpeed and the wind,
     * depth and heading checks read in slave mode. Any non-null reply ends with an info broadcast.
     */
    private void getAnchorAveragedPosWithAPI() {
        if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && GECServer.get().isUserLoggedIn()) {
            Log.d(TAG, "Remote Anchor: Get remote position");
            long nowDate = new Date().getTime() / 1000;

            JSONObject jsonparams = new JSONObject();
            try {
                jsonparams.put(Friend.FRIENDS_TIME_KEY, 0);

                JSONArray userarray = new JSONArray();
                JSONObject request = new JSONObject();
                request.put(Friend.FRIENDS_USERSHARE_KEY, Friend.mySelf(mAppContext).getUserName());
                userarray.put(request);
                jsonparams.put(Friend.FRIENDS_USERS_KEY, userarray);
            } catch (JSONException e) {
                Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                return;
            }
            JSONObject responseJSON = GECServer.get().friendsSynchronousRequest(jsonparams, null, "FriendsGetPosFriends.php");
            if (responseJSON != null) {
                Log.d(TAG, "Remote Anchor: Get remote position received " + responseJSON.toString());

                String errStr = responseJSON.optString(Friend.FRIENDS_ERROR_KEY);
                if (errStr == null || errStr.equals(Friend.FRIENDS_ERROR_NO_ERROR)) {
                    JSONArray usersarray = responseJSON.optJSONArray(Friend.FRIENDS_USERS_KEY);
                    if (usersarray != null && usersarray.length() == 1) {
                        // response is an array with only one user
                        JSONObject recdobj;
                        try {
                            recdobj = usersarray.getJSONObject(0);
                            if (recdobj != null) {
                                Friend friend = Friend.mySelf(mAppContext);
                                friend.updateFromJSON(recdobj);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                            return;
                        }

                        // Tracking is always on for a slave, so each successful poll adds the
                        // remote position to the track.
                        if (anchorTrackingActive()) {
                            addAveragedPosToTrack();
                        }
                     }
                }
                //signal notification to update map
                sendNotificationAnchorInfoChanged();
            }
        }
    }

    private Runnable mGetAnchorAveragedPos = new Runnable() {
        @Override
        public void run() {
            // Polls the remote position every 6 seconds on a new thread while the watch is an
            // active, logged-in slave.
            mTimerHandler.removeCallbacks(this);
            Log.d(TAG, "Remote Anchor: mGetAnchorAveragedPos");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getAnchorAveragedPosWithAPI();
                }
            });
            thread.start();
            if (anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && GECServer.get().isUserLoggedIn()) {
                mTimerHandler.postDelayed(this, 1000 * ANCHORREMOTEINTERVALFORSTATUS);
            }
        }
    };


    /**
     * Heard by this class's own receiver, which forces a redraw in slave mode.
     */
    private void sendNotificationAnchorInfoChanged() {
        Log.d(TAG, "Remote Anchor : Called sendNotificationAnchorInfoChanged");
        Intent intent = new Intent("Gec_Event_AAInfoChanged");

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Sends the status-changed broadcast that the setters also send, so listeners reread the
     * settings.
     */
    private void sendNotificationAnchorSetupChanged() {
        Intent intent = new Intent("Gec_Event_AAStatusChanged");

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    private void sendNotificationAnchorModeChanged() {
        Intent intent = new Intent("Gec_Event_AAModeChanged");

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    private void sendNotificationActionAlarmStart() {
        Intent intent = new Intent("Gec_Event_AAStartAlarm");

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    private void sendNotificationAnchorRemoteStarted() {
    }

    private void sendNotificationAnchorRemoteEnded() {
    }

    /**
     * Wind counts as available for an active slave unless the remote wind speed is -1.
     */
    public boolean windAvailable() {
        return anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && (Friend.mySelf(mAppContext).getWindSpeed() != -1);
    }

    /**
     * Depth counts as available for an active slave unless the remote depth equals 1000.
     */
    public boolean depthAvailable() {
        return anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && (Friend.mySelf(mAppContext).getDepth() != 1000);
    }

    /**
     * Heading counts as available for an active slave unless it is Float.MAX_VALUE.
     */
    public boolean headingAvailable() {
        return anchorActive() && (anchorMode() == AnchorAlarmMode.AnchorAlarmModeSlave) && (Friend.mySelf(mAppContext).getHeading() != Float.MAX_VALUE);
    }
}
