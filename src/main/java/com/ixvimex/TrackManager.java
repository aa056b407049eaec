package com.ixvimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myLinePatternAnnotationLayer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.Utility;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TrackManager {
    private static final String TAG = "TrackManager";

    private static final String PREFS_FILE = "tracks";
    // Shared Preferences key for the most recent (current) track record ID.
    private static final String PREF_CURRENT_TRACK_ID = "TrackManager.currentTrackId";
    /**
     * Latest fix that the track did not accept, kept so the drawn line and the finished track
     * reach it.
     */
    private TrackPoint mLastSkippedPoint = null;

    // This is the Android context, used for getting an instance of
    // the database helper.
    private final Context mAppContext;
    private TrackChangeListener mTrackChangeListener;
    //Activity needed for access to resources

    private Activity mAppActivity;
    // my mapview controller
    private myMapView mMapView;
    // Annotation Layer used to draw tracks points and lines
    private myAnnotationLayer mAnnotationLayer;

    // Annotation Layer used to draw character pattern lines
    private myLinePatternAnnotationLayer mLinePatternLayer;
    // Annotation Layer used to draw points
    private myAnnotationLayer mPointAnnotationLayer;

    // This is the current track, or the track that log entries are being
    // appended to.
    private Track mCurrentTrack;
    /**
     * Last fix that passed the first gate in the receiver. Null only before the first one.
     */
    private Location mLastLocation; //this is used in order to have an easy start speed up
    // This is the overlay associated with the current track, or the track
    // that log entries are being appended to.
    private TrackOverlay mCurrentTrackOverlay;


    /**
     * The same tag is used for start and stop so the service can match the request.
     */
    private final String mLocationClientTag = "Tracking";
    private int mTracksCount;

    /**
     * Values persisted under the "trackRecordingStatus" preference key.
     */
    public final int TRACKRECORDING_STATUS_OFF = 0;
    public final int TRACKRECORDING_STATUS_RECORDING = 1;
    public final int TRACKRECORDING_STATUS_PAUSED = 2;
    // Helper for our track database.
    private final UserDatabaseHelper mHelper;

    // Shared preferences used to save the current track record ID so that
    // we can persist it in the case the application is killed.  Using shared
    // preferences is a simple solution for very basic
    // persistence.
    private final SharedPreferences mPrefs;

    public int mTrackRecordingStatus; // track recording status
    /**
     * -1 means no track is being recorded. The value is mirrored in preferences under
     * PREF_CURRENT_TRACK_ID.
     */
    private long mCurrentTrackId; // ID of the current track
    private final ArrayList<Track> mLoadedTracks; //Tracks loaded in the current map view


    // Receiver for GPS location updates from LocationUpdatesService
    private final GPSServiceReceiver myGPSReceiver;
    private static TrackManager sTrackManager;

    /**
     * Holds at most 10 values, because addMhdopValueForAverage trims it.
     */
    private final ArrayList<Float> mHdop; //Last accuracy values, used for the average accuracy

    private boolean mIsTrimmingTrack;
    private int mTrimmingTrackProgress;

    private LocationUpdatesService mLocationService = null;

    /**
     * The map view's context must be an Activity, because it is cast. Recording status and the
     * current track id are restored from preferences, where -1 means no track.
     */
    private TrackManager(Context appContext, myMapView mapView) {
        mAppContext = appContext;
        mMapView = mapView; // per ora tengo solo la mappa attuale...gestire si è +
        mAppActivity = (Activity) mMapView.getContext();

        mHdop = new ArrayList<Float>();

        //creo of the track overlay layet.If Aqua shows the tracks as a dahed lines if Terra inserts simple lines
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.mediumPriority);
        } else {
            mAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, TrackOverlay.lineDasharray());
        }

        // Layer for character line pattern
        mLinePatternLayer = myAnnotationLayerFactory.get(appContext, mapView).createPatternLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, TrackOverlay.linePattern());
        // Layer for point pattern
        mPointAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);

        // Initialize members with default values for a new instance
        mCurrentTrack = null;
        mCurrentTrackOverlay = null;

        // Obtain references to the shared preferences and database helper
        mHelper = UserDatabaseHelper.get(appContext);
        mPrefs = appContext.getSharedPreferences(PREFS_FILE, 0);
        mTrackRecordingStatus = mPrefs.getInt("trackRecordingStatus", TRACKRECORDING_STATUS_OFF);

        mLoadedTracks = new ArrayList<Track>();

        mCurrentTrackId = mPrefs.getLong(PREF_CURRENT_TRACK_ID, -1);

        if (mCurrentTrackId != -1) // we have a ID
        {
            mCurrentTrack = getTrack(mCurrentTrackId); // get last valid track
        }

        // define the service receiver
        myGPSReceiver = new GPSServiceReceiver() {

            @Override
            public void onLocationReceive(Location myLocation) {
                // distance from the last inserted location
                Double Ldistance = 0.0d;
                if (mLastLocation != null) {
                    Ldistance = (double) mLastLocation.distanceTo(myLocation);
                }
                // insert only points that moved more than 3 meters and have an accuracy better than 40 meters
                if ((mTrackRecordingStatus == TRACKRECORDING_STATUS_RECORDING) && (mLastLocation == null ||
                        (myLocation.hasAccuracy() && myLocation.hasSpeed() && Ldistance > 3.0
                                && myLocation.getAccuracy() < 40.0F)
                )) {
                    Log.i("GPS DATA", "TRY to insert new point in TRACK");

                    // Outlier gate: a fix is stored only when its accuracy is at most 2.5 times
                    // the average of the last accepted accuracies (up to 10). With an average of 8
                    // m, anything up to 20 m passes. The empty-history check is needed because
                    // getAverageHdop returns 0 then, and 0 * 2.5 would reject every fix with a
                    // positive accuracy.
                    if (myLocation.getAccuracy() <= getAverageHdop() * 2.5 || getHdop().size() == 0) { //if the last accuracy is not much worse than the average of the last 10 values of accuracy
                        // store the data into the database
                        insertLocation(myLocation);
                        addMhdopValueForAverage(myLocation);
                    }
                    // This is set whenever a fix passes the first gate, even if the outlier gate
                    // rejected it. The 3 m distance is therefore measured from the last candidate,
                    // not from the last stored point. It is not reset on pause, so after resuming,
                    // the first fix must also be more than 3 m from the last one seen before the
                    // pause.
                    mLastLocation = myLocation;
                }
            }
        };

        int permissionCheck = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // mLocationService is still null here, so this call does nothing. Recording restored
            // from preferences only resumes once setGPSService supplies the service.
            if (mTrackRecordingStatus == TRACKRECORDING_STATUS_RECORDING)
                startGPSService();
        } else {
            // Without fine location permission a restored recording cannot continue. A pending
            // track is closed through stopTrack, which needs getTrack to find mCurrentTrackId, or
            // it fails on a null track.
            mTrackRecordingStatus = TRACKRECORDING_STATUS_OFF;
            if (mCurrentTrackId != -1) // without the location permission the pending track is stopped
            {
                stopTrack();
            }
        }

    }

    // add actual value of accuracy to the array list and creates an average value
    private void addMhdopValueForAverage(Location lastInsertedPointLocation) {


        mHdop.add(lastInsertedPointLocation.getAccuracy());

        if (mHdop.size() == 11) {
            mHdop.remove(0);
        }
    }

    /**
     * Live list of up to 10 recent accepted accuracies, oldest first.
     */
    private ArrayList getHdop() {
        return mHdop;
    }

    /**
     * Mean of the stored accuracies. Returns 0 when the history is empty.
     */
    public float getAverageHdop() {

        float sum = 0;

        if (mHdop.size() > 0) {
            for (int i = 0; i < mHdop.size(); i++) {
                sum = sum + mHdop.get(i);
            }
            return sum / mHdop.size();
        } else {
            return 0;
        }


    }

    // Returns the single instance, creating it or moving it to a new map view when needed.
    public static TrackManager get(Context appContext, myMapView mapView) {
        if (sTrackManager == null && mapView != null) {
            sTrackManager = new TrackManager(appContext.getApplicationContext(), mapView);
        } else if (sTrackManager != null && mapView != null && mapView != sTrackManager.mMapView) {
            sTrackManager.deleteAllTracks();
            sTrackManager.mMapView = mapView;
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                sTrackManager.mAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.mediumPriority);
            } else {
                sTrackManager.mAnnotationLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, TrackOverlay.lineDasharray());
            }
            sTrackManager.mLinePatternLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mapView).createPatternLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, TrackOverlay.linePattern());
            sTrackManager.mPointAnnotationLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
            sTrackManager.mAppActivity = (Activity) mapView.getContext();
        }

        return sTrackManager;
    }


    // This method is called by classes who want an already instantiated copy.
    // This will generate an error if no prior instantiation with both Context
    // and myMapView is done.
    public static TrackManager get() {
        if (sTrackManager == null) {
            Log.e(TAG, "Track Manager is called before creating it");
            sTrackManager = null;
        }

        return sTrackManager;
    }
    public myAnnotationLayer getTrackPointsLayer()
    {
        return mPointAnnotationLayer;
    }

    public void setTrackChangeListener(TrackChangeListener trackChangeListener) {
        mTrackChangeListener = trackChangeListener;
    }

    //Clear all tracks from map
    public synchronized void deleteAllTracks() {
        mAnnotationLayer.deleteAllAnnotations();
        mLinePatternLayer.deleteAllAnnotations();
        mPointAnnotationLayer.deleteAllAnnotations();
        mLoadedTracks.clear();
    }

    //Remove Track from Map
    //
    public synchronized void deleteTrackById(final long id) {
        // check if I have to stop any navigation
        if (NavManager.get().isCurrentNavObjectID(id)) {
            // Navigation and map layers are changed on the UI thread because this method may be
            // called from other threads.
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NavManager.get().stopNavigation();
                }
            });

        }

        // Deleting the recording track also ends the recording, turns off the GPS, and clears both
        // persisted keys. This keeps a restart from resuming a track that no longer exists.
        if (mCurrentTrackId == id) // check if current track tracking (recording) is on...
        {
            mTrackRecordingStatus = TRACKRECORDING_STATUS_OFF;
            stopGPSService();
            mPrefs.edit().putInt("trackRecordingStatus", mTrackRecordingStatus).apply();
            final TrackOverlay overlayToDelete = mCurrentTrackOverlay;
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAnnotationLayer.deleteAnnotation(overlayToDelete);
                    mLinePatternLayer.deleteAnnotation(overlayToDelete);
                }
            });

            mCurrentTrackId = -1;
            mLastSkippedPoint = null;
            mCurrentTrack = null;
            mCurrentTrackOverlay = null;

            //Remove preferences about tracking
            mPrefs.edit().remove(PREF_CURRENT_TRACK_ID).apply();
        } else //remove a track from the list (possibly the one created by track points
        {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAnnotationLayer.deleteAnnotationByID(String.valueOf(id));
                    mLinePatternLayer.deleteAnnotationByID(String.valueOf(id));
                }
            });
        }

        //Remove first from the local ArrayList of loaded Tracks
        ArrayList<Track> LoadedtracklistToremove = new ArrayList<Track>();

        for (Track mTrackToKeep : mLoadedTracks) {
            if (mTrackToKeep.getId() == id)
                LoadedtracklistToremove.add(mTrackToKeep);
        }

        for (Track mTrackToRemove : LoadedtracklistToremove) {
            //Remove track from array of track to keep
            mLoadedTracks.remove(mTrackToRemove);
        }

        // Remove all points from Track
        mHelper.deleteTrack(id);
        //reduce the count of the trackoverlay
        mTracksCount--;

    }

    //Draw all tracks on the map. The load of the track points is set in separate thread and return the tracks to draw once completed.
    public synchronized void drawAllTracks() {
        deleteAllTracks(); // first of all I delete tracks in order to redraw them

        final Handler handler = new Handler(Looper.getMainLooper()); //handler on the main thread used to draw the loaded tracks

        // Initialize ExecutorService
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        final Future<ArrayList<Track>> future;
        future = executorService.submit(new Callable<ArrayList<Track>>() {
            @Override
            public ArrayList<Track> call() throws Exception {
                // mTracksCount is refreshed from the database only here. The pro-limit check in
                // saveTrack relies on it being current.
                mTracksCount = mHelper.totalNumberOfTracks();
                return loadTrack();
            }
        });

        // The executor has a single thread, so this task starts only after the loading callable
        // has finished. future.get() therefore returns without blocking on work queued behind it.
        // The executor is shut down in the finally block, so it is used for one draw only.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Track> tracklist = future.get(); // Otteniamo la lista delle tracce caricate
                    // Copiamo la lista delle tracce caricate nella lista mLoadedTrack
                    synchronized (TrackManager.this) {
                        mLoadedTracks.clear();
                        mLoadedTracks.addAll(tracklist);
                    }
                    int totalpoints=0;
                    for(int i=0;i < mLoadedTracks.size();i++)
                    {
                        totalpoints += mLoadedTracks.get(i).getTrackPointList().size();
                    }

                    // Calcola la dimensione approssimativa nei byte
                    long Memoryinuse = totalpoints * 40;
                    double totalMemoryInUseInMB = Memoryinuse / 1.048576E06;
                    Log.v("TrackManager", "memoria occupata approsimativamente: " + totalMemoryInUseInMB);

                    // Eseguiamo l'operazione sulla mappa
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Track track : mLoadedTracks) {
                                Log.v("TrackManager", "Trackpointlist size: " + track.getTrackPointList().size());
                                TrackOverlay tempOverlay = drawSingleTrack(track);
                                // Verifica se l'overlay tracciato è valido e se l'ID della traccia è uguale all'ID della traccia corrente
                                if (tempOverlay != null && mCurrentTrackId != -1 && tempOverlay.getTrackId() == mCurrentTrackId) {
                                    mCurrentTrackOverlay = tempOverlay; // Aggiorniamo l'overlay corrente
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    executorService.shutdown(); // Termina l'esecutore
                }
            }
        });
    }



    //Load all tracks that are active and load them to a ArrayList for further draw
    private ArrayList<Track> loadTrack() {
        ArrayList<Track> tracklist = new ArrayList<Track>();
        // Only visible tracks are loaded. The heap sizes are logged only and do not affect the
        // returned list.
        UserDatabaseHelper.TrackCursor cursor = mHelper.queryVisibleTracks(); // get only the visible ones

        cursor.moveToFirst();
        long memoriaprima = Debug.getNativeHeapAllocatedSize();
        System.out.println("Memoria usata prima dell'allocazione: " + memoriaprima + " bytes");
        // Add each track to the tracklist
        while (!cursor.isAfterLast()) {
            Track currentTrack = cursor.getTrack();
            tracklist.add(currentTrack);  // Add the currently selected self loaded tracks to array list
            cursor.moveToNext();
        }

        cursor.close();
        // Forza il garbage collector per pulire la memoria (non garantito, ma può aiutarci a vedere differenze)
        System.gc();

        // Misura la memoria allocata dopo l'operazione
        long memoriadopo = Debug.getNativeHeapAllocatedSize();
        System.out.println("Memoria usata dopo l'allocazione: " + memoriadopo + " bytes");

        // Calcola la memoria effettivamente utilizzata dalla lista mLoadedTrack
        long usoMemoriaTrack = memoriadopo - memoriaprima;
        System.out.println("Memoria utilizzata da mLoadedTrack: " + usoMemoriaTrack + " bytes");

        return tracklist;
    }

    // draw a single track points without refreshing the full trackoverlay
    private TrackOverlay drawSingleTrack(Track inputTrack) {

        // Hidden tracks are not drawn and yield null. Callers treat null as nothing drawn.
        if (inputTrack.isVisible()) {
            TrackOverlay Toverlay = new TrackOverlay(mMapView, inputTrack);// create a track overlay for each track
            // add the overlay to the correct annotation layer
            mLinePatternLayer.addAnnotation(Toverlay, false);
            mAnnotationLayer.addAnnotation(Toverlay, false);
            // Navigation data is prepared when the track is drawn, starting from its active stop.
            inputTrack.initializeForNavigation(inputTrack.getActiveStop());
            return Toverlay;
        } else
            return null;
    }

    public List<myGeoPoint> getPointsForTrack(Track track) {
        Log.d("TrackManager", "getPointsForTrack - before queryLocation For Track");
        UserDatabaseHelper.TrackPointCursor cursor = mHelper.queryLocationsForTrack(track.getId());
        Log.d("TrackManager", "getPointsForTrack - after queryLocation For Track");
        List<myGeoPoint> extract = new ArrayList<myGeoPoint>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            myGeoPoint new_p = new myGeoPoint(cursor.getTrackPoint());
            extract.add(new_p);
            cursor.moveToNext();
        }
        // close cursor
        cursor.close();
        // last point set recalled, if present
        if (mLastSkippedPoint != null) {
            if (track.getId() == mCurrentTrackId) //add the point only if the current track is recorded
            {
                extract.add(new myGeoPoint(mLastSkippedPoint));
            }
        }
        return extract;
    }

    public List<myGeoPoint> getPointsForTrackUsingReverse(Track track) {
        Log.d("TrackManager", "getPointsForTrack - before queryLocation For Track");
        UserDatabaseHelper.TrackPointCursor cursor = mHelper.queryLocationsForTrack(track.getId());
        Log.d("TrackManager", "getPointsForTrack - after queryLocation For Track");
        List<myGeoPoint> extract = new ArrayList<myGeoPoint>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            myGeoPoint new_p = new myGeoPoint(cursor.getTrackPoint());
            extract.add(new_p);
            cursor.moveToNext();
        }
        // close cursor
        cursor.close();
        // last point set recalled, if present
        if (mLastSkippedPoint != null) {
            if (track.getId() == mCurrentTrackId) //add the point only if the current track is recorded
            {
                extract.add(new myGeoPoint(mLastSkippedPoint));
            }
        }
        // Reversal is applied after the skipped point is appended, so that point ends up first.
        if (track.isReversed() == true) {
            Collections.reverse(extract);
        }

        return extract;
    }

    public ArrayList<TrackPoint> getTrackPoints(Track track, boolean postActionList) {
        Log.d("TrackManager", "getPointsForTrack - before queryLocation For Track");
        UserDatabaseHelper.TrackPointCursor cursor = mHelper.queryLocationsForTrack(track.getId());
        Log.d("TrackManager", "getPointsForTrack - after queryLocation For Track");
        ArrayList<TrackPoint> extract = new ArrayList<TrackPoint>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            extract.add(cursor.getTrackPoint());
            cursor.moveToNext();
        }
        // close cursor
        cursor.close();
        // last point set recalled, if present
        if (mLastSkippedPoint != null) {
            if (track.getId() == mCurrentTrackId) //add the point only if the current track is recorded
            {
                extract.add(new TrackPoint(mLastSkippedPoint));
            }
        }
        // With postActionList false, the points stay in stored order. trimTrack relies on this so
        // its indices match the stored sequence.
        if (track.isReversed() == true && postActionList) {
            Collections.reverse(extract);
        }
        return extract;
    }

    public synchronized UserDatabaseHelper.TrackPointCursor getPointsCursorForTrack(Track track) {
        return mHelper.queryLocationsForTrack(track.getId());
    }


    // Starts recording a new track. Creates a new track record in the database
    // and persists its ID to application preferences, then starts
    // the location updates.
    public synchronized Track startTrack() {
        // The track is inserted first so its database id can be persisted. It is added to
        // mLoadedTracks so getTrack and redraws find it. The overlay is left null so the first
        // stored fix draws it.
        Track track = insertTrack();
        mCurrentTrackId = track.getId();
        mCurrentTrack = track;
        mCurrentTrackOverlay = null;
        mPrefs.edit().putLong(PREF_CURRENT_TRACK_ID, mCurrentTrackId).apply();
        mLoadedTracks.add(mCurrentTrack);// add the completed track to the tracklist

        // The status must be RECORDING before startGPSService, which checks it.
        mTrackRecordingStatus = TRACKRECORDING_STATUS_RECORDING;
        // Now start the location service to record the track
        startGPSService();
        mPrefs.edit().putInt("trackRecordingStatus", mTrackRecordingStatus).apply();

        return track;
    }

    // Call this when a track is ending.  This will stop the location updates and
    // update the track in the database and on the map.
    public synchronized void stopTrack() {
        // Insert the last skipped location so that the track will be complete
        if (mLastSkippedPoint != null) {
            mCurrentTrack.addNewPoint(mLastSkippedPoint,true);
            mLastSkippedPoint = null;
        }


        mTrackRecordingStatus = TRACKRECORDING_STATUS_OFF;

        // stop the location service
        stopGPSService();

        mPrefs.edit().putInt("trackRecordingStatus", mTrackRecordingStatus).apply();
        // Update the current track record instance and insert it in the database
        mCurrentTrack = getTrack(mCurrentTrackId); //return the track instance
        // The colour is changed from the 5 given by insertTrack to 4 once recording ends, both in
        // the database and on the live overlay.
        mCurrentTrack.setColor(4);
        updateTrack(mCurrentTrack); //update the track on the database and on UI

        // And update this track's overlay
        if (mCurrentTrackOverlay != null) {
            mCurrentTrackOverlay.setStrokeColor(mCurrentTrack.getColorAndroid());
            mCurrentTrackOverlay.update();
        }

        // Clear the current track ID members
        mCurrentTrackId = -1;
        mCurrentTrack = null;
        mCurrentTrackOverlay = null;

        // Remove all  preferences about tracking
        mPrefs.edit().remove(PREF_CURRENT_TRACK_ID).apply();

    }

    public synchronized void saveTrack() {
        long deletedTrackId = mCurrentTrackId; // get current iD in order to cancel it if not Valid (e.g. version of the program)

        stopTrack(); //stop current track

        // check if we have the pro version
        if (GECServer.get().isProVersion() == false && mTracksCount >= 3) {
            Log.d("PROVERSION ADD TRACKS", "PURCHASE THE PRO VERSION");
            sendProLimitsExceeded();
            mTracksCount++; // this allow the system to understand that now I have exceeded the total limit of tracks
            deleteTrackById(deletedTrackId); // remove the track just imported/created because overcomes the limits

        } else if (GECServer.get().isLiteVersion() && mTracksCount >= 3) {
            Log.d("PROVERSION ADD TRACKS", "PURCHASE THE PRO VERSION");
            sendProLimitsExceeded();
            mTracksCount++; // this allow the system to understand that now I have exceeded the total limit of tracks
            deleteTrackById(deletedTrackId); // remove the track just imported/created because overcomes the limits
        } else
            mTracksCount++;

    }

    // notify that the limits of the free version were exceeded
    //--------------------------------------------------------------------------------
    private void sendProLimitsExceeded() {
        Log.d("sender", "Broadcasting message");
        // Delivered only within this process, to receivers registered with LocalBroadcastManager
        // for this action.
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");

        // Data you need to pass to activity
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }


    public synchronized void pauseTrack() {
        mTrackRecordingStatus = TRACKRECORDING_STATUS_PAUSED;
        stopGPSService();
        mPrefs.edit().putInt("trackRecordingStatus", mTrackRecordingStatus).apply();
    }

    //Function useful for the pause track management
    public synchronized void resumeTrack() {
        mTrackRecordingStatus = TRACKRECORDING_STATUS_RECORDING;
        startGPSService();
        mPrefs.edit().putInt("trackRecordingStatus", mTrackRecordingStatus).apply();
    }

    public synchronized Track insertTrack() {
        // Create a new empty track with the default name
        Track track = new Track();
        track.setName(generateNewTrackName(ApplicationContextProvider.getContext()));
        track.setDescription(mAppContext.getResources().getString(R.string.default_track_description));

        // Set the colour
        track.setColor(5);
        // Insert the new track in the database and attach its most recent ID to it
        track.setId(mHelper.insertTrack(track));

        return track;
    }

    public synchronized Track duplicateTrack(Track originalTrack, String newName) {
        Track newTrack = Track.createDBCopy(originalTrack, newName);
        TrackOverlay overlay = new TrackOverlay(mMapView, newTrack);// create a track overlay for each track
        // Any annotation with the same id is removed before adding. This prevents duplicates and
        // leaves a hidden track off the map.
        mAnnotationLayer.deleteAnnotationByID(overlay.getGECId());
        mLinePatternLayer.deleteAnnotationByID(overlay.getGECId()); // If the track is updated

        if (newTrack.isVisible()) {
            mAnnotationLayer.addAnnotation(overlay, false);
            mLinePatternLayer.addAnnotation(overlay, false);
        }
        mLoadedTracks.add(newTrack);

        return newTrack;
    }

    /**
     * Generates a unique track name from the current date and time.
     *
     * @param context Needed to make the request for a unique name
     * @return name
     */
    public static String generateNewTrackName(Context context) {
        Date now = new Date();
        DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeformat = DateFormat.getTimeInstance(DateFormat.SHORT);
        String template = "T_" + dateformat.format(now) + "_" + timeformat.format(now);
        // Every slash, space, comma and dot becomes an underscore; colons stay. A short time like
        // "3:07 PM" becomes "3:07_PM". The database then makes the name unique.
        template = template.replace("/", "_").replace(" ", "_").replace(",", "_").replace(".", "_");
        return UserDatabaseHelper.get(context).getUniqueNameForUserData(template);
    }


    public synchronized void updateTrackDetails(Track track) {
        mHelper.updateTrackDetails(track); // update only the track details on the database
    }

    public synchronized void updateTrack(Track track) {
        // Update the track details and points in the database
        mHelper.updateTrack(track);

        //draw the modified polyline and set in on the overlay.
        TrackOverlay currentTrackOverlay = new TrackOverlay(mMapView, track);// create a track overlay for each track
        // Removing by id before re-adding replaces the old line instead of stacking a second one.
        // A track that is now hidden stays removed.
        mAnnotationLayer.deleteAnnotationByID(currentTrackOverlay.getGECId());
        mLinePatternLayer.deleteAnnotationByID(currentTrackOverlay.getGECId()); // If the track is updated

        if (track.isVisible()) {
            mAnnotationLayer.addAnnotation(currentTrackOverlay, false);
            // add the overlay to the correct annotation layer
            mLinePatternLayer.addAnnotation(currentTrackOverlay, false);
        }
    }


    //interface used to communicate changes to the tracks
    public interface TrackChangeListener {
        void onTrackChanged(long trackId);
    }

    // Permit centering of  of the map on a track.

    public void centerTrackById(long trackId) {
        Track track = getTrack(trackId);
        centerTrack(track, 0);
    }

    //Center the map on the given point of the track, making the track visible if needed
    public synchronized void centerTrack(Track track, int position) {

        // Centering on a hidden track makes it visible and persists that change first.
        if (track.isVisible() == false) {
            track.setIsVisible(true);
            updateTrack(track);
        }
        List<myGeoPoint> myPoints = getPointsForTrack(track);
        if (myPoints != null && myPoints.size() > 0) {

            // The position is clamped to [0, size-1]. With 10 points, a position of 25 centers on
            // point 9. The list may end with the unsaved skipped point.
            if (position < 0) position = 0; // security
            if (position > myPoints.size() - 1) // if is more it select the last point
                position = myPoints.size() - 1;

            myGeoPoint CenterPoint = myPoints.get(position);

            Context context = mAppContext;
            SharedPreferences mSharedPreferences = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

            // centring the selected point of the track
            mMapView.setMapCenter(CenterPoint, true);

        }


    }

    //
    // Functions needed to manage the corresponding managers
    //

    private UserDatabaseHelper.TrackCursor queryTracks() {
        return mHelper.queryTracks();
    }


    //----------------------------------------------------------------
    // Core of the track management
    //------------------------------------------------------------------

    // Insert a location to the current track.  The given location is assumed
    // to be valid.  The caller should validate locations if necessary.
    //
    // If the track overlay doesn't exist yet, a new overlay will be created.
    public synchronized void insertLocation(Location location) {

        if (mCurrentTrack != null) {

            //Check if the system reached the limit for the maximum number of point to add to a track
            if (mCurrentTrackOverlay != null && (mCurrentTrackOverlay == null || mCurrentTrackOverlay.getPoints().size() >= 40000)) {
                Log.d(TAG, "Too namy points in track");
            } else {
                // Populate a new record using the selected track as its parent;
                // insert it into the database.
                TrackPoint trackPoint = new TrackPoint(location);


                // Altitude is kept only if present, not equal to the invalid marker and below
                // 40,000. Otherwise the invalid marker is stored.
                if (location.hasAltitude() && location.getAltitude() != Track.INVALIDALTITUDEVALUE && location.getAltitude() < 40000)
                    trackPoint.setAltitude(location.getAltitude()); // Set the altitude, if present and valid
                else
                    trackPoint.setAltitude(Track.INVALIDALTITUDEVALUE);

                //Valuto se inserire il valore dell'altitudine nelle versioni TERRA
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    if (location.hasAccuracy()) {
                        //Consider the altitude only if the vertical accuracy is below 20 meters
                        if ((location.getVerticalAccuracyMeters() > 0) && (location.getVerticalAccuracyMeters() < 20.0F)) {
                            trackPoint.setAltitude(location.getAltitude());
                        } else
                            trackPoint.setAltitude(Track.INVALIDALTITUDEVALUE);
                    } else if (!location.hasAltitude()) {
                        trackPoint.setAltitude(Track.INVALIDALTITUDEVALUE);
                    } else {
                        trackPoint.setAltitude(location.getAltitude());
                    }
                }

                //--------- a point not added to the track is kept as the last skipped point
                if (mCurrentTrack.addNewPoint(trackPoint, false)) mLastSkippedPoint = null;
                else mLastSkippedPoint = trackPoint;
                mHelper.updateTrackDetails(mCurrentTrack); //update the minimal data for the update (total distance, temporal distance
                //-----------------------------------------------------------------------------------------------

                if (mCurrentTrackOverlay == null) {//create a new trackoverlay first time
                    mCurrentTrackOverlay = drawSingleTrack(mCurrentTrack);
                } else {
                    myGeoPoint mgPoint = new myGeoPoint(location);
                    List<myGeoPoint> points = mCurrentTrack.getTrackPointList();
                    mCurrentTrackOverlay.setPoints(points);
                    mAnnotationLayer.updateAnnotation(mCurrentTrackOverlay);
                    mLinePatternLayer.updateAnnotation(mCurrentTrackOverlay);

                }

                if (mTrackChangeListener != null) {
                    mTrackChangeListener.onTrackChanged(mCurrentTrackId);
                }
            }
        } else {
            Log.d(TAG, "Location received with no tracking run; ignoring.");
        }
    }


    // Get the wanted track by ID
    public synchronized Track getTrack(long id) {
        // Check if the current id is related to a track that is assigned to a navigation action
        if (NavManager.get() != null && NavManager.get().isCurrentNavObjectID(id)) {
            return (Track) NavManager.get().getCurrentNavObject();
        }

        // Check if the current track is the same or not
        if (id == mCurrentTrackId && mCurrentTrack != null) // first check on the currently being recorded track
        {
            return mCurrentTrack;
        }

        // search among tracks that have been loaded already.  this will avoid overlaps with current tracking operations...
        for (Track element : mLoadedTracks) {
            if (element.getId() == id) return element;
        }

        //I could try to find on the database;
        UserDatabaseHelper.TrackCursor cursor = mHelper.queryTrack(id);
        cursor.moveToFirst();
        Track mTrack = null;

        // If we got a query result, return the first one
        if (!cursor.isAfterLast()) mTrack = cursor.getTrack();

        // Close the cursor to avoid a resource leak
        cursor.close();
        return mTrack;
    }

    // Gets the current track. or null if none.
    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    public synchronized void deleteCurrentTrack() {
        // Offsets the decrement in deleteTrackById. The recording track was never counted, because
        // only saveTrack increments for it.
        mTracksCount++; // to have the same value of the saved track
        deleteTrackById(mCurrentTrackId);

    }

    //-----------------------------------------------------------------------
    // Basic functions in order to extract details ...etc
    //------------------------------------------------------------------------
    public void ShowTrackInfoById(long id, String tag, boolean edit) {
        Bundle args = new Bundle();
        args.putLong("com.ixvimex.TrackInfo.track_id", id);
        if (tag != null)
            args.putString("com.ixvimex.TrackInfo.caller", tag);


        ((MapActivity) mAppActivity).startMyActivity(mMapView.getContext(), TrackInfoActivity.class, TrackInfoFragment.class, edit, args, false);
    }

    public void ShowTrackInfoById(long id, long time, String tag, boolean edit) {
        Bundle args = new Bundle();
        args.putLong("com.ixvimex.TrackInfo.track_id", id);
        args.putLong("com.ixvimex.TrackInfo.track_point_time", time); // time of the point selected
        if (tag != null)
            args.putString("com.ixvimex.TrackInfo.caller", tag);


        ((MapActivity) mAppActivity).startMyActivity(mMapView.getContext(), TrackInfoActivity.class, TrackInfoFragment.class, edit, args, false);
    }

    /**
     * Show the itinerary details window of a track
     *
     * @param id
     */
    public void ShowTrackItineraryById(long id) {

        Log.i("TrackManager", "You want to show info window of track " + id);

        Intent myIntent = new Intent(mMapView.getContext(), ItineraryInfoActivity.class);

        myIntent.putExtra("com.ixvimex.TrackInfo.track_id", id);
        mMapView.getContext().startActivity(myIntent);
    }




    public void ShowTrackItineraryById(long id, String tag, boolean edit) {
        Bundle args = new Bundle();
        args.putLong("com.ixvimex.TrackInfo.track_id", id);
        if (tag != null)
            args.putString("com.ixvimex.TrackInfo.caller", tag);


        ((MapActivity) mAppActivity).startMyActivity(mMapView.getContext(), ItineraryInfoActivity.class, ItineraryInfoFragment.class, edit, args, false);

    }

    /**
     * Show the Sentieri web page
     *
     * @param itineraryId
     */
    public void SentieriWebLaunch(int itineraryId) {

        Bundle args = new Bundle();
        args.putInt("itineraryNumber", itineraryId);

        ((MapActivity) mAppActivity).startMyActivity(mMapView.getContext(), SentieriWebActivity.class, SentieriWebFragment.class, true, args, false);
    }


    // Current id of the tracking track
    public long currentTrackingTrackId() {
        return mCurrentTrackId;
    }

    //click to track : return true if we are on a valid Track
    public boolean OnTrackClicked(myGeoPoint clickLocation, String Id) {
        // Id must parse as a long, or Long.valueOf throws NumberFormatException.
        long trackId = Long.valueOf(Id);

        Track clickedTrack = getTrack(trackId);
        if (clickedTrack != null) {
            // save the object on the internal list of current objects in order to permit show it when moving the finger on the screen
            MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(clickLocation, mMapView, clickedTrack);
            // A throwaway overlay is built only to show the info window. It is not added to any
            // layer.
            TrackOverlay temporaryTrackOverlay = new TrackOverlay(mMapView, clickedTrack);// create a track overlay for each track
            temporaryTrackOverlay.showInfoWindow(clickLocation, 0, 0);
            return true;
        }
        return false;
    }

    // get nearest track point (within 1000) to the given location and returns the first nearest one
    public synchronized TrackPoint getNearestTrackPoint(myGeoPoint location, long trackid) {
        TrackPoint nearestPoint = null;
        // Only points closer than 1000, in the units of distanceTo, qualify. Returns null when
        // none do. On ties the earlier point wins, because the test is strict.
        double minimumDistance = 1000.0;

        TrackPointCursorHolder:
        {
        }
        UserDatabaseHelper.TrackPointCursor cursor = mHelper.queryLocationsForTrack(trackid);


        cursor.moveToFirst(); // first point

        while (!cursor.isAfterLast()) {
            TrackPoint currentPoint = cursor.getTrackPoint();
            myGeoPoint currentGeoPoint = new myGeoPoint(currentPoint);
            double distancePointClicked = location.distanceTo(currentGeoPoint);
            if (distancePointClicked < minimumDistance) {
                nearestPoint = currentPoint;
                minimumDistance = distancePointClicked;
            }

            cursor.moveToNext();
        }
        cursor.close();

        return nearestPoint;
    }

    public void downloadTrackForSharing(final View view, final Activity mappActivity, final Track track, final int sendTo) {
        // sendTo = 0 means share with other apps, sendTo = 1 means live sharing, sendTo = 2 or 3 means upload on GECAccount

        if (sendTo == 2 || sendTo == 3) //if uploading check if there is user logged in
        {
            if (GECServer.get().isUserLoggedIn() == false) { //warning: without a logged user the upload is not possible
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(view.getContext().getString(R.string.ls_gecaccountuploadwarning)).setTitle(view.getContext().getString(R.string.share));
                // Add the buttons
                builder.setPositiveButton(view.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }

        if (sendTo == 1) //if LiveSharing then must be active
        {
            if (FriendsManager.get().getIsActive() == false) { //warning for LiveSharingWarning
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(view.getContext().getString(R.string.ls_livesharingwarning)).setTitle(view.getContext().getString(R.string.share));
                // Add the buttons
                builder.setPositiveButton(view.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }

        List<myGeoPoint> myPoints = getPointsForTrack(track);
        // Nothing happens for a track with no points or a null item list.
        if (myPoints != null && myPoints.size() > 0) {


            final Context myContext = view.getContext();
            {
                // find if itemList is not null
                if (track.getListOfItems() != null) {
                    if (track.getIsTour() == 0) {
                        //Start share format popup
                        FragmentTransaction transaction = mappActivity.getFragmentManager().beginTransaction();
                        DialogPopup popup = DialogPopup.newInstanceRecPopup(32, view.getLeft(), view.getTop());

                        popup.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                            @Override
                            public void returnValue(int selection) {
                                // 13: GPX file
                                if (selection == 13) {
                                    try {
                                        createKmlTrack(true, track, myContext, 0, sendTo);
                                    } catch (Exception e) {
                                        Log.e("PROVA", "createKmlTrack failed", e);
                                    }
                                }
                                // 14: KMZ file
                                if (selection == 14) {


                                    if (track.getListOfItems().size() > 0) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                        builder.setMessage(myContext.getString(R.string.share_photo_alert)).setTitle(myContext.getString(R.string.share_photo_alert_title));
                                        // Add the buttons
                                        builder.setPositiveButton(myContext.getString(R.string.share_photo_alert_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    createKmlTrack(true, track, myContext, 1, sendTo);
                                                } catch (Exception e) {
                                                    Log.e("PROVA", "createKmlTrack failed", e);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(myContext.getString(R.string.share_photo_alert_no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    createKmlTrack(false, track, myContext, 1, sendTo);
                                                } catch (Exception e) {
                                                    Log.e("PROVA", "createKmlTrack failed", e);
                                                }
                                            }
                                        });


                                        AlertDialog dialog = builder.create();
                                        dialog.show();

                                    } else {

                                        try {
                                            createKmlTrack(false, track, myContext, 1, sendTo);
                                        } catch (Exception e) {
                                            Log.e("PROVA", "createKmlTrack failed", e);
                                        }

                                    }
                                }
                            }
                        });
                        popup.show(transaction, "popup");
                    } else {
                        // Tours skip the format popup and always go to KMZ with the flag false.
                        createKmlTrack(false, track, myContext, 1, sendTo);
                    }
                }
            }
        }
    }

    private void createKmlTrack(boolean active, Track track, Context myContext, int TYPE, int sendTo) {
        long id = track.getId();
        String fileName = "";
        // TYPE 1 builds a KMZ and TYPE 0 a GPX. Any other value leaves fileName empty.
        if (TYPE == 1) {
            KmlManager kmlman = new KmlManager(myContext);
            fileName = kmlman.createKMZforTrack(id, active);
            Log.d("PROVA", "Nome KMZ: " + fileName);
        }
        if (TYPE == 0) {
            //GPX manager
            fileName = new GpxManager(myContext).createGPXforTrack(id);
            Log.d("PROVA", "Nome GPX: " + fileName);
        }


        if (sendTo == 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();


            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(mAppContext, mAppContext.getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(fileName)));

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putExtra(Intent.EXTRA_SUBJECT, myContext.getString(R.string.trackshare));
            share.putExtra(Intent.EXTRA_TEXT, shareTrackTextEmail(track));
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.setType("text/plain");
            Intent chooserIntent = Intent.createChooser(share, myContext.getString(R.string.send_to));


            Intent sendIntent = new Intent(myContext, SendToGECAccountActivity.class);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            List<Intent> mSendIntents = new ArrayList<Intent>();
            mSendIntents.add(sendIntent);
            // The account-upload activity is offered as an extra chooser entry next to the apps
            // that handle the send.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, mSendIntents.toArray(new Parcelable[mSendIntents.size()]));

            myContext.startActivity(chooserIntent);
        } else if (sendTo == 1) {
            //start live sharing
            if (fileName != null && fileName.length() > 1) {
                FriendsManager.get().startLiveSharing("ShareFile", false, fileName);
            }

        } else if (sendTo == 2 || sendTo == 3) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(FileProvider.getUriForFile(mAppContext, mAppContext.getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(fileName)));

            Intent sendIntent = new Intent(myContext, SendToGECAccountActivity.class);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // SENDTOPF is false for sendTo 2 and true for sendTo 3.
            if (sendTo == 2) {
                sendIntent.putExtra("SENDTOPF", false);
            } else {
                if (sendTo == 3) {
                    sendIntent.putExtra("SENDTOPF", true);
                }
            }


            myContext.startActivity(sendIntent);
        }

    }


    //share text
    private String shareTrackTextEmail(Track track) {
        //link a app disponibile
        //testo
        String content = mAppContext.getString(R.string.name) + ": " + track.getName() + "\n";
        content = content + mAppContext.getString(R.string.description) + ": " + track.getDescription() + "\n";
        DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        content = content + mAppContext.getString(R.string.creation_date) + ": " + dateformat.format(track.getStartDate()) + "\n";
        content = content + mAppContext.getString(R.string.distancetotal_track_details) + " " + Utility.distanceString(track.getTotalDistance(), true) + "\n";
        content = content + mAppContext.getString(R.string.tempo_totale) + ": " + Utility.formatDurationMillis(track.getTotalTime()) + "\n";
        // Moving time is divided by 1000 before formatting. For example, 90,000 becomes 90.0.
        content = content + mAppContext.getString(R.string.timemoving_track_details) + " " + Utility.elapsedTimeString(track.getTimeMoving() / 1000.0F) + "\n";
        content = content + mAppContext.getString(R.string.avgspeed_track_details) + " " + Utility.speedString(track.getAverageSpeedTotal()) + "\n";
        content = content + mAppContext.getString(R.string.maxspeed_track_details) + " " + Utility.speedString(track.getMaxSpeed()) + "\n \n";
        content = content + mAppContext.getString(R.string.instructions_openfile) + "\n \n";
        // These strings are looked up by name at runtime. If one is missing, the identifier is 0
        // and getString throws Resources.NotFoundException.
        String text = mAppContext.getString(mAppContext.getResources().getIdentifier("googleplay_link", "string", mAppContext.getPackageName()));
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            return content + String.format(mAppContext.getString(mAppContext.getResources().getIdentifier("terra_shared_by_email", "string", mAppContext.getPackageName())), text) + "\n";
        }
        return content + String.format(mAppContext.getString(mAppContext.getResources().getIdentifier("aqua_shared_by_email", "string", mAppContext.getPackageName())), text) + "\n";
    }
    //-----------------------------------------------------------------------------------
    // location service binding
    //-----------------------------------------------------------------------------------

    public synchronized void setGPSService(LocationUpdatesService locationService) {
        // This is the point where a recording restored after a restart actually starts receiving
        // locations, because startGPSService only acts once the service is set.
        mLocationService = locationService; // get the instance of the main location client

        startGPSService();


    }

    /**
     * Both conditions are required: the service must be bound and the status must already be
     * RECORDING. That is why startTrack and resumeTrack set the status before calling this.
     */
    private synchronized void startGPSService() {
        if (mTrackRecordingStatus == TRACKRECORDING_STATUS_RECORDING && mLocationService != null) {
            mLocationService.startGPSService(mLocationClientTag, myGPSReceiver);

        }
    }

    private synchronized void stopGPSService() {
        if (mLocationService != null) {
            mLocationService.stopGPSService(mLocationClientTag, myGPSReceiver);

            // Clearing the accuracy history makes the next recording session accept its first fix
            // through the empty-history branch of the outlier gate.
            mHdop.clear(); // reset the accuracy history
        }
    }

    //--------------------------------------------------------------------------
    //         NAVIGATION
    //--------------------------------------------------------------------------

    //start the navigation of the track selected
    public synchronized void startNavigation(Track track, boolean fromPlayback) {
        NavManager.get().startNavigation(track, fromPlayback);
    }

    public void stopNavigation(Track track) {
        NavManager.get().stopNavigation(track);
    }

    public myMapView getMapView()
    {
        return mMapView;
    }

    // Removes the points between StartPosition and EndPosition (inclusive) from the track
    public void trimTrack(Track track,int StartPosition, int EndPosition)
    {
        mIsTrimmingTrack = true;
        track.initializeValues();
        ArrayList<TrackPoint> mPoints = TrackManager.get().getTrackPoints(track,false);
        mHelper.deleteTrackPoints(track.getId()); // delete all points
        // insert again the points outside the trimmed range
        for (int i = 0; i < mPoints.size(); i++)
        {
            if (i<StartPosition || i> EndPosition)
            {
                track.addNewPoint(mPoints.get(i), true);
                // Progress is a percentage of the index. With 200 points, index 150 gives 75. The
                // last index gives 99, so the value never reaches 100.
                mTrimmingTrackProgress=i*100/mPoints.size();
            }
        }
        //update tha datailed data for the track
        updateTrackDetails(track);
        updateTrack(track);
        mIsTrimmingTrack = false;
    }

    public int getTrackTrimProgress()
    {
        return mTrimmingTrackProgress;
    }

    public boolean isTrimmingTrack(){return mIsTrimmingTrack;}


    /**
     * Returns the live list, so changes by the caller affect this manager.
     */
    public ArrayList<Track> getLoadedTracks()
    {
        return mLoadedTracks;
    }


}
