/*
 * Keeps a local database of tall ships, keyed by boat name, and draws those ships as markers on a
 * map view. The database is filled by downloading a GeoJSON feed at intervals and is saved to
 * shared preferences. A single instance is reached through get, and Initialize reads the last
 * fetch time and then starts or stops polling according to the display preferences. Polling posts
 * mGetTallShipsRunnable on mHandler, and each cycle starts a background thread that fetches,
 * parses and merges ships, then broadcasts a change event. Map code calls drawAllTallShipMarkers
 * to rebuild mLoadedMarkers from the database, and refreshTallShipMarkers to add or remove
 * annotations as the view or zoom changes; the ship map and the marker list each serve as a lock.
 */
package com.ixvimex.sail250;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.LNMInfoActivity;
import com.ixvimex.LNMInfoFragment;
import com.ixvimex.MapActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetMarker;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendInfoActivity;
import com.ixvimex.livesharing.FriendInfoFragment;
import com.ixvimex.livesharing.FriendSpecialInfoAnnotation;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Sail250TallShipsManager {
    private static final String TAG = "Sail250TallShipsManager";
    /**
     * Application context stored by the constructor and used for ship parsing and local
     * broadcasts.
     */
    private static Context mAppContext;

    /**
     * The single instance, created on the first get call that passes a context; get() without
     * arguments returns null until then.
     */
    private static Sail250TallShipsManager sTallShipsManager;

    private boolean mLocationIsActive;
    /**
     * Last accepted GPS fix; setNewGPSPosition only replaces it with a fix at least 2500 ms newer,
     * and updateTallShip passes it to refreshed ships.
     */
    private Location mLastLocationGPS;

    /**
     * Passed to postDelayed, so it is 10 milliseconds: the wait before the next fetch once the
     * regular interval has already passed.
     */
    private static final Long FRIENDS_DELAY_BUFFER = 10L;

    /**
     * True between start and stop, so that neither runs twice in a row.
     */
    private boolean mRunning;
    /**
     * Set once drawAllTallShipMarkers has loaded markers for mBoundary. cleanAllTallShipMarkers
     * clears the layers only while it is true, and boundaryIsContained and updateFriendMarker act
     * only while it is true.
     */
    private boolean mBoundaryLoaded = false;

    /**
     * Time of the last successful fetch, in seconds since the epoch; persisted as
     * Sail250_lastTallshipUdateTime and compared with now in tryGetTallShipsFromAPI.
     */
    private Long mLastGetTallShips;
    private Long mLastGetPosFavorites;
    private Long mLastGetPosAll;
    private Long mLastGetFriendsMessages;
    private Long mLastGetMyBoatAll;
    private Long mLastGetMyBoatAllFull;
    private Long mLastGetMyBoatFavoritesFull;
    private Long mLastGetMyBoatFavorites;

    /**
     * Area the loaded markers were chosen for: a square around the map center at zoom 3 and above,
     * the whole world below that.
     */
    private myBoundingBox mBoundary;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * manager; all fetch scheduling runs through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Zoom of the previous refreshTallShipMarkers call; -1 means there was none, so the first
     * refresh never triggers the zoom-16 reset.
     */
    private double lastZoom = -1;

    private SharedPreferences mPrefs;
    /**
     * Separate preference file that holds only the serialized ship set.
     */
    private SharedPreferences mPrefsDB;

    // the local tall ships DB, keyed by boat name. Synchronize on it for every access.
    private HashMap<String , Sail250TallShip> mTallShipsDB;

    /**
     * Markers currently built for the ships; also the lock for marker work, taken inside the
     * instance lock by the synchronized methods.
     */
    private ArrayList<GCTargetMarker> mLoadedMarkers;
    private myMapView mMapView;
    private myAnnotationLayer mAnnotationLayer;
    /**
     * Higher-priority layer for the special info annotations drawn next to markers; these are
     * removed by the marker's getGECId value.
     */
    private myAnnotationLayer mAvatarLayer;
    private  GPSServiceReceiver myGPSReceiver;

    private LocationUpdatesService mLocationService= null;

    /**
     * Main-looper handler, used only by runOnUiThread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final void runOnUiThread(Runnable runnable) {handler.post(runnable);}

    /**
     * Returns the singleton, creating it from the application context on first use. When a later
     * call passes a different non-null map view, it first clears the old markers while mMapView
     * still points at the old view, then creates fresh marker and avatar layers on the new view. A
     * null map view on a later call leaves the current view in place.
     */
    public static Sail250TallShipsManager get(Context appContext, myMapView mMapView) {
        if (sTallShipsManager == null) {
            sTallShipsManager = new Sail250TallShipsManager(appContext.getApplicationContext(), mMapView);
        } else if (sTallShipsManager != null && mMapView != null && mMapView != sTallShipsManager.mMapView) {
            sTallShipsManager.cleanAllTallShipMarkers();
            sTallShipsManager.mMapView = mMapView;
            sTallShipsManager.mAnnotationLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mMapView)
                    .createAnnotationLayer(mMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highPriority);
            sTallShipsManager.mAvatarLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mMapView)
                    .createAnnotationLayer(mMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highestPriority);
        }
        return sTallShipsManager;
    }

    public static Sail250TallShipsManager get() {
        return sTallShipsManager;
    }

    /**
     * Opens the friend info screen for the given name; the map view's context must be a
     * MapActivity, or the cast throws ClassCastException.
     */
    public void showTargetInfoByName(String name, boolean shouldAddToBackStack) {

        Bundle bundle = new Bundle();
        bundle.putString("com.ixvimex.livesharing.friendname",  name);

        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(),FriendInfoActivity.class, FriendInfoFragment.class, shouldAddToBackStack, bundle, false);
    }

    /**
     * Wraps the ship's info name and description in a small HTML snippet and passes it, together
     * with the MapObject itself, to the info screen; a null target does nothing.
     */
    public void showTargetInfo(Sail250TallShip target, boolean shouldAddToBackStack) {

        if (target != null) {
            MapObject mapObject = target.getInfoMapObject();
            String info = "<br><b> " + mapObject.name+" </b><br><br>" +  mapObject.description + "<br><br>";

            Bundle bundle = new Bundle();
            bundle.putString("com.ixvimex.LNMInfo.info",  info);
            bundle.putSerializable("com.ixvimex.LNMInfo.mapObject", mapObject);

            ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), LNMInfoActivity.class, LNMInfoFragment.class, shouldAddToBackStack, bundle, false);

        }
    }

    public void showTallShipsList(boolean shouldAddToBackStack) {
        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(),TallShipsListActivity.class, TallShipsListFragment.class, shouldAddToBackStack, null, false);
    }

    /**
     * Must run after construction. It resets mRunning so that start can run, and restores the last
     * fetch time, which is 0 if none was ever saved. It then either starts polling with a delay or
     * stops, depending on getIsActive.
     */
    public void Initialize() {
        mRunning = false;

        mLastGetTallShips = mPrefs.getLong("Sail250_lastTallshipUdateTime", 0);

        if (this.getIsActive()) {
            start(true);
        } else {
            stop();
        }

    }

    /**
     * Builds a square box around center whose half side scales with the larger screen side.
     * Writing S for FRIENDSBOUNDARYHALFSIDE, a 1024 × 2048 screen rect gives 2048 × S / 1024 = 2S
     * degrees, added to and subtracted from both latitude and longitude.
     */
    private void resetBoundary(myIGeoPoint center) {
        Rect myRect = new Rect();
        mMapView.getIntrinsicScreenRect(myRect);

        float W = (float) myRect.width();
        float H = (float) myRect.height();
        float imageDim = Math.max(W, H);

        float greaterSide = (float) (imageDim * MobileAppConstants.FRIENDSBOUNDARYHALFSIDE / 1024.0);
        mBoundary = new myBoundingBox(center.getLatitude() + greaterSide, center.getLongitude() + greaterSide, center.getLatitude() - greaterSide, center.getLongitude() - greaterSide);
    }

    /**
     * Reports whether the loaded area covers the given box, so a caller can skip a redraw; it
     * returns false when no markers are loaded.
     */
    public synchronized boolean boundaryIsContained(myBoundingBox oldBoundary) {
        if (mBoundary != null && mBoundaryLoaded) {
            return mBoundary.contains(oldBoundary);
        } else {
            return false;
        }
    }

    /**
     * Rebuilds mLoadedMarkers from scratch: it clears the old annotations, picks ships, wraps each
     * in a GCTargetMarker and lets refreshTallShipMarkers put the visible ones on the layers. It
     * returns the zoom used for loading: curZoom at 3 and above, otherwise 3.
     */
    public int drawAllTallShipMarkers(myIGeoPoint center, int curZoom) {
        int result = 3;
        synchronized (mLoadedMarkers) {
            cleanAllTallShipMarkers();

            ArrayList<Sail250TallShip> myTallShips;

            // From zoom 3 upward, a screen-sized box around the center becomes mBoundary; below 3,
            // all ships are taken and the boundary spans the whole world.
            if (curZoom >= 3) {
                resetBoundary(center);
                myTallShips = getInArea(mBoundary,false);
                result = curZoom;
            } else {
                myTallShips = getAllTallShips(false  );
                mBoundary = new myBoundingBox( 90.0, 180, -90.0, -180);
            }

            // Marks the boundary as loaded so that later clean, update and containment checks act
            // on it.
            mBoundaryLoaded = true;

            mLoadedMarkers.ensureCapacity(myTallShips.size());

            for (Sail250TallShip myShip: myTallShips) {
                GCTargetMarker newMarker = new GCTargetMarker(mMapView, myShip );
                mLoadedMarkers.add(newMarker);
            }

            refreshTallShipMarkers(curZoom);
            }

        return result;
    }

    /**
     * Recreates an avatar annotation for every loaded marker, regardless of isOnScreen, and resets
     * both the marker icon and the info icon from the ship.
     */
    public synchronized void redrawAllTallshipIcons() {
       mAvatarLayer.deleteAllAnnotations();
        for (GCTargetMarker marker : mLoadedMarkers ) {
            Sail250TallShipSpecialInfoAnnotation stdAnnotation = new Sail250TallShipSpecialInfoAnnotation( (Sail250TallShip) marker.getTarget() );
            mAvatarLayer.addAnnotation(stdAnnotation, false);

            // I change the icon and info icon for all markers
            marker.resetIcon(marker.getTarget().realIcon());
            stdAnnotation.resetIcon(((Sail250TallShip) marker.getTarget()).specialInfoIcon());
        }
    }

    /**
     * Brings the layers in line with the current map view. A marker is shown when its position
     * lies inside the view bounds and its ship is highlighted or curZoom is at least 3; otherwise
     * it is hidden. Markers already in the right state are left alone, so only changes touch the
     * layers.
     */
    public synchronized void refreshTallShipMarkers(double curZoom) {
        synchronized (mLoadedMarkers) {
            // if zoom goes between < 16 and > 16, set markers off screen, so then I will have to
            // redraw the markers again with new zoom
            if (lastZoom != -1.0) {
                // Example: lastZoom 15.5 and curZoom 16 cross the line, so every marker is marked
                // off screen and both layers are emptied; the loop below then adds every visible
                // marker again with icons for the new zoom.
                if ((lastZoom < 16 && curZoom >= 16) || (lastZoom >= 16 && curZoom < 16)) {
                    for (GCTargetMarker mk: mLoadedMarkers) {
                        mk.setIsOnScreen(false);
                        mk.stopAnimation();
                    }

                    // kick out from the layer all the old bubbles and icons
                    mAnnotationLayer.deleteAllAnnotations();
                    mAvatarLayer.deleteAllAnnotations();
                }
            }

            myBoundingBox mapBounds = mMapView.getBoundingBox( 256);

            for (GCTargetMarker marker : mLoadedMarkers ) {
                Sail250TallShip target = (Sail250TallShip) marker.getTarget();

                if (mapBounds.contains(marker.getPosition()) && (target.getIsHighlighted() || curZoom >= 3)
                ) {
                    if (!marker.isOnScreen()) {
                        marker.setIsOnScreen(true);
                        mAnnotationLayer.addAnnotation(marker, false);

                        // The avatar annotation is added only for ships that ask for one.
                        if (target.needSpecialAvatarAnnotation()) {
                            Sail250TallShipSpecialInfoAnnotation tallshipAnnotation = new Sail250TallShipSpecialInfoAnnotation(target);
                            mAvatarLayer.addAnnotation(tallshipAnnotation, false);
                        }
                    }
                } else {
                    if (marker.isOnScreen()) {
                        // Removes both the marker and its avatar annotation, which shares the
                        // marker's getGECId value.
                        marker.removeFromLayer();
                        mAvatarLayer.deleteAnnotationByID(marker.getGECId());
                        marker.setIsOnScreen(false);
                        marker.stopAnimation();
                    }
                }
            }
        }
        // Stored after the loop so that the next call compares against this zoom.
        lastZoom = curZoom;
    }

    /**
     * Empties both layers, stops marker animations, clears the marker list and resets the
     * boundary. It does nothing before the first draw or while a layer is null, so get can call it
     * before any markers exist.
     */
    public synchronized void cleanAllTallShipMarkers() {
        synchronized (mLoadedMarkers) {
            // delete all tall ship markers previously loaded
            if (mBoundaryLoaded && mAnnotationLayer != null && mAvatarLayer != null) {
                mAnnotationLayer.deleteAllAnnotations();

                // I clean also the avatar layer
                mAvatarLayer.deleteAllAnnotations();

                mBoundaryLoaded = false;
                mBoundary = null;

                for (GCTargetMarker marker : mLoadedMarkers ) {
                    marker.stopAnimation();
                }

                // clean the dataset
                mLoadedMarkers.clear();
            }
        }
    }

    /**
     * Linear search by getGECId, ignoring case, returning the first match or null. It takes the
     * marker lock, which Java lets the same thread take again, so locked methods can call it.
     */
    public GCTargetMarker getFriendMarker(String gecId) {
        synchronized (mLoadedMarkers) {
            for (GCTargetMarker myMarker: mLoadedMarkers) {
                if (myMarker.getGECId().equalsIgnoreCase(gecId)) {
                    return myMarker;
                }
            }
            return null;
        }
    }

    /**
     * Finds a loaded marker by MMSI; each target is cast to Sail250TallShip, so a target of any
     * other type throws ClassCastException.
     */
    public GCTargetMarker getTallShipMarkerByMMSI(int mmsi) {
        synchronized (mLoadedMarkers) {
            for (GCTargetMarker myMarker: mLoadedMarkers) {
                if (((Sail250TallShip) myMarker.getTarget()).getMmsi() == mmsi) {
                    return myMarker;
                }
            }
            return null;
        }
    }

    /**
     * Replaces the marker of one Friend target after its data changes. The old marker leaves the
     * layers and the list only if it was on screen. A new marker is added when the friend lies
     * inside mBoundary and is highlighted or a favorite, or when curZoom is at least 7 and the
     * friend is not lost: at zoom 8 a plain friend that is not lost is added, at zoom 5 it is not.
     * The new marker is shown when it lies inside the view bounds.
     */
    public synchronized void updateFriendMarker(String gecId, double curZoom) {
        synchronized (mLoadedMarkers) {
            // mBoundary is set only while this flag is true, so this return also keeps the
            // contains call below from running on null.
            if (!mBoundaryLoaded) {return;}

            GCTargetMarker myMarker = getFriendMarker(gecId);
            Friend friend = null;
            if (myMarker != null && myMarker.getTarget() instanceof Friend) {
                friend = (Friend) myMarker.getTarget();
                if (myMarker.isOnScreen()) {
                    myMarker.stopAnimation();
                    myMarker.removeFromLayer();
                    mAvatarLayer.deleteAnnotationByID(myMarker.getGECId());
                    mLoadedMarkers.remove(myMarker);
                }
            }

            // if zoom < 7 show only highlighted or favorites, otherwise show also not lost icons
            if (friend != null && friend.getPosition() != null && mBoundary.contains(friend.getPosition())) {
                if ((curZoom >= 7 && (friend.getIsHighlighted() || friend.getIsFavorite() || !friend.isLost())) || (friend.getIsHighlighted() || friend.getIsFavorite()  )) {
                    myMarker = new GCTargetMarker(mMapView, friend  );
                    mLoadedMarkers.add(myMarker);
                }
            }

            myBoundingBox mapBounds = mMapView.getBoundingBox( 256);
            if (myMarker != null && friend != null && mapBounds.contains(friend.getPosition()) && (friend.getIsFavorite() || friend.getIsHighlighted() || curZoom >= 7)) {
                myMarker.setIsOnScreen(true);
                mAnnotationLayer.addAnnotation(myMarker, false);

                if (friend.needSpecialAvatarAnnotation()) {
                    FriendSpecialInfoAnnotation specialInfoMarker = new FriendSpecialInfoAnnotation(friend);
                    mAvatarLayer.addAnnotation(specialInfoMarker,false);
                }
            }
        }
    }

    /**
     * Handles a tap on a marker. For a tall ship it builds the object list at the tap point, opens
     * the marker's info window and returns true to mark the tap as handled; any other target or
     * unknown id returns false.
     */
    public boolean onTargetClicked(myGeoPoint geoPoint, String gecId) {
        GCTargetMarker myMarker = getFriendMarker(gecId);

        if (myMarker != null && myMarker.getTarget() instanceof Sail250TallShip) {
            MapObjectsListHelper.get((ApplicationContextProvider.getContext()),mMapView).createObjectList(geoPoint, mMapView, (Sail250TallShip) myMarker.getTarget() );
            myMarker.showInfoWindow();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Private, reached only through get. It opens the two preference files, creates the empty ship
     * map and marker list, and builds both annotation layers when a map view is given. With a null
     * view the layers stay null until get receives one. The GPS receiver passes non-null fixes on
     * to setNewGPSPosition while the feature is active.
     */
    private Sail250TallShipsManager(Context appContext, myMapView mapView) {
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mPrefsDB = appContext.getSharedPreferences("gec_tallshipsDB_pref_file", Context.MODE_PRIVATE);

        mLoadedMarkers = new ArrayList<GCTargetMarker>();

        mTallShipsDB = new  HashMap<String, Sail250TallShip> ();

        if (mapView != null) {
            mMapView = mapView;
            mAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highPriority);
            mAvatarLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highestPriority);
        } else {
            Log.i(TAG, " TALLSHIP MANAGER initialized with mapView == null");
        }

        myGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location location) {
                if (Sail250TallShipsManager.this.getIsActive()) {
                    if (location != null) {
                        Log.i(TAG," FRIENDS MANAGER Received location from service : " + location.getLatitude() + " " + location.getLongitude());
                        Sail250TallShipsManager.this.setNewGPSPosition(location);
                    }
                }
            }
        };
    }

    /**
     * Restores the saved ships before polling, so the map has data at once.
     */
    private void start(boolean waitReceive) {
        if (!mRunning) {
            mRunning = true;
            restoreSavedDB();
            startReceiving(waitReceive);
            }
    }

    /**
     * With addDelay the poll runnable fires after 100 ms; otherwise tryGetTallShipsFromAPI waits
     * out what is left of the 300 s window since the last fetch.
     */
    private void startReceiving(boolean addDelay) {
            if (addDelay) {
            mHandler.postDelayed(mGetTallShipsRunnable, 100);
            } else {
                tryGetTallShipsFromAPI();
            }
    }

    /**
     * Saves the database through stopReceiving before clearing it; clearing first would save an
     * empty set and erase the stored ships.
     */
    private void stop() {

        if (mRunning) {
            mRunning = false;
            stopReceiving();

            synchronized (mTallShipsDB) {
                mTallShipsDB.clear();
            }
        }
    }

    /**
     * Cancels pending poll runs on mHandler, then prunes and saves the database.
     */
    private void stopReceiving() {

        mHandler.removeCallbacks(mGetTallShipsRunnable);

        cleanAndSaveDBs();
    }

    public long delayGetPos() {
        return delaySendPos();
    }

    /**
     * Turns the feature off, empties the database and zeroes the fetch time. The save that follows
     * removes the stored set and persists 0, so a later tryGetTallShipsFromAPI schedules the fetch
     * 10 ms out.
     */
    public void reset() {
        this.setIsActive(false);
        mTallShipsDB.clear();
        resetReceivingTimers();
        cleanAndSaveDBs();
        // I need to notify the event
        sendEventSail250Changed();
    }

    /**
     * True only when the server reports the feature as enabled and both the Sail250Display and
     * Sail250ShipDisplay preferences are true; a missing preference counts as false.
     */
    public boolean getIsActive() {
        // Deactivate the tall ships if the Server doesn't support them
        if (!GECServer.get().isSail250Enableble()) {
            return false;
        }

        return mPrefs.getBoolean("Sail250Display", false) && mPrefs.getBoolean("Sail250ShipDisplay", false);
    }

    /**
     * Acts only on a change. With network access it stores the flag and runs start or stop on a
     * new thread, so restoring or saving happens off the caller's thread. Without network access
     * it forces the flag off and stops on the caller's thread. Either way a change event is
     * broadcast.
     */
    public void setIsActive(boolean isActive) {
        if (this.getIsActive() != isActive) {
            if (NetworkStatusReceiver.isNetworkAvailable()) {
                mPrefs.edit().putBoolean("Sail250ShipDisplay", isActive).apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive) {
                            start(true);
                        } else {
                            stop();
                        }
                        sendEventSail250Changed();
                    }
                }).start();
            }else{
                // if there is not internet
                mPrefs.edit().putBoolean("Sail250ShipDisplay", false).apply();
                stop();
                sendEventSail250Changed();
            }
        }
    }

   /**
    * Returns an empty string when no friend name is stored.
    */
   public String getFriendHighlighted() {
        return mPrefs.getString("livesharing_friendhighlighted", "");
    }

    public void setFriendHighlighted(String name ) {
        mPrefs.edit().putString("livesharing_friendhighlighted", name).apply();
    }

    private void resetReceivingTimers() {
        mLastGetTallShips = 0L;
    }

    private long getLastSendPosFriendsDate()
    {
        return mPrefs.getLong("livesharing_lastsendpos", 0L);
    }

    /**
     * Writes only when the value differs from the stored one.
     */
    private void setLastSendPosFriendsDate(long dateSend)
    {
        if (getLastSendPosFriendsDate() != dateSend) {
            mPrefs.edit().putLong("livesharing_lastsendpos", dateSend).apply();
        }
    }

    /**
     * Reloads ships from the saved string set, decoding each entry; entries that fail to decode
     * are skipped, and a repeated boat name keeps the last one read. When a saved set exists, the
     * service's last location is then passed to setNewGPSPosition so restored ships get the
     * current position.
     */
    private void restoreSavedDB() {
        mTallShipsDB.clear();
        String dbString = "gec_sail250_tallships_database";
        Set<String> friendsListSaved = mPrefsDB.getStringSet(dbString, null);

        if (friendsListSaved != null) {

            synchronized (mTallShipsDB) {
                for ( String shipString: friendsListSaved) {
                    Sail250TallShip ship = Sail250TallShip.fromJSONString(shipString, mAppContext);
                    if (ship != null) {
                        mTallShipsDB.put(ship.getBoatName(), ship);
                    }
                }
            }
            // I initalize the position with the last location
            setNewGPSPosition(LocationUpdatesService.takeLastLocation());
        }
    }

    /**
     * Drops ships not updated for more than 86400 s and writes the rest as JSON strings, or
     * removes the key when none are left. It then stores mLastGetTallShips, which must already be
     * set (Initialize does this), because putLong unboxes it.
     */
    private void cleanAndSaveDBs() {
        ArrayList<Sail250TallShip> tallShipsToRemove = new ArrayList<Sail250TallShip> ();
        synchronized (mTallShipsDB) {
            // remove old tall ships from database (> 24h)
            for (Sail250TallShip tallship : mTallShipsDB.values()) {
                if (tallship.getTimeFromLastUpdate() > 86400L) {
                    tallShipsToRemove.add(tallship);
                }
            }

            // Ships are collected first and removed after the loop, because removing from the map
            // while iterating its values throws ConcurrentModificationException.
            for (Sail250TallShip tallship : tallShipsToRemove) {
                mTallShipsDB.remove(tallship.getBoatName());
            }

            // save database of tallships
            Set<String> dbToSave = new HashSet<String>();

            String dbString = "gec_sail250_tallships_database";
            JSONObject jsonFriend;

            if (mTallShipsDB.size() > 0) {
                for (Sail250TallShip tallship : mTallShipsDB.values()) {
                    jsonFriend = tallship.toJSONObject();
                    if (jsonFriend != null) {
                        dbToSave.add(jsonFriend.toString());
                    }
                }
                mPrefsDB.edit().putStringSet(dbString, dbToSave).apply();
            } else {
                mPrefsDB.edit().remove(dbString).apply();
            }
        }

        mPrefs.edit().putLong("Sail250_lastTallshipUdateTime", mLastGetTallShips).apply();
    }

    /**
     * Runs on the background thread started by mGetTallShipsRunnable and makes a blocking,
     * authenticated GET for the GeoJSON feed. HTTP failures, empty bodies and bad JSON are logged
     * and leave result null, so nothing changes. On a response without an error value it stamps
     * the fetch time, parses the ships and merges them by boat name: new names are inserted, and
     * known ships are updated in place so their other state is kept.
     */
    private void getTallShipsFromAPI() {

        // first check if I can query this cycle looking into the settings

        JSONObject result = null;

        if (getIsActive()) {

            OkHttpClient client = new OkHttpClient();

            // Set up the authentication credentials
            String username = "API_USERNAME";
            String password = "API_PASSWORD";
            String credentials = Credentials.basic(username, password);

            // try-with-resources closes the response once the body has been read.
            try (Response response = client.newCall(new Request.Builder()
                    .url(com.ixvimex.constants.ServerBase.TALLSHIPS + "/Other/TallShipsAIS.geojson")
                    .header("Authorization", credentials)
                    .build())
                    .execute()) {
                // A non-success status goes to the catch below like any I/O failure.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                ResponseBody body = response.body();
                if (body != null) {
                    // Parse the JSON response body
                    String responseBody = body.string();
                    result = new JSONObject(responseBody);

                } else {
                    throw new IOException("Empty response body");
                }
            } catch (JSONException | IOException e) {
                Log.d(TAG, "EVTEST Error " + e);
            }

            ArrayList<Sail250TallShip> tallShipsArray = new  ArrayList<Sail250TallShip>();
            if (result != null) {

                String error = result.optString(Friend.FRIENDS_ERROR_KEY);
                // optString yields an empty string when the error key is absent, and that counts
                // as success, like the explicit no-error value.
                if (error == null || error.isEmpty()  || error.isBlank() || Friend.FRIENDS_ERROR_NO_ERROR.equals(error)) {
                    // Stamped before parsing, so a feed that parses to no ships still pushes the
                    // next scheduled fetch out by the full interval.
                    mLastGetTallShips = new Date().getTime() / 1000L;
                    try {
                        tallShipsArray = parseTallShips(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The change event is sent only when at least one ship was parsed.
                    if (tallShipsArray != null && tallShipsArray.size() > 0) {

                        synchronized (mTallShipsDB) {
                            for (Sail250TallShip tallShip : tallShipsArray) {
                                Sail250TallShip possibleDullShip = mTallShipsDB.get(tallShip.getBoatName());
                                if (possibleDullShip == null) {
                                    mTallShipsDB.put(tallShip.getBoatName(), tallShip);
                                } else {
                                    updateTallShip(possibleDullShip, tallShip);
                                }
                            }
                            // notify UI
                            sendEventSail250Changed();
                        }
                    }

                }
            } else {
                Log.d(TAG, "EVTEST result is null");
            }

        }
    }

    /**
     * Reads the Objects member as a FeatureCollection and turns each Point feature into a ship
     * from its name, mmsi, course, speed and date properties. Any failure, such as a non-Point
     * geometry or a missing property, ends the loop, but ships built before it are still returned;
     * a failure before the loop returns an empty list.
     */
    public ArrayList<Sail250TallShip> parseTallShips(JSONObject jsonObject) {
        ArrayList<Sail250TallShip> shipsList = new ArrayList<Sail250TallShip> ();
        try {
            String geojsonString = jsonObject.getJSONObject("Objects").toString();
            FeatureCollection featureCollection = FeatureCollection.fromJson(geojsonString);

                for (Feature feature : featureCollection.features()) {
                        Point geometry = (Point) feature.geometry();

                        double lon = geometry.longitude();
                        double lat = geometry.latitude();
                        String name = feature.getStringProperty("name");
                        long id = feature.getNumberProperty("mmsi").longValue();
                        double course = feature.getNumberProperty("course").doubleValue();
                        double speed = feature.getNumberProperty("speed").doubleValue();
                        double speedKn = feature.getNumberProperty("speed").doubleValue();
                        String date = feature.getStringProperty("date");

                        Sail250TallShip marker = new Sail250TallShip( mAppContext,name, id, course, speed, lat,lon, date);
                        shipsList.add(marker);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return shipsList;
    }

    /**
     * Copies position, speed, course and MMSI from the freshly parsed ship onto the stored one,
     * and refreshes its GPS-relative data when a fix is known. The update time is copied only when
     * it is not -999.
     */
    private void updateTallShip(Sail250TallShip possibleDullShip, Sail250TallShip newShip) {

        if (possibleDullShip != null) {

            possibleDullShip.updatePosition(newShip.getLatitude(), newShip.getLongitude());
            possibleDullShip.updateSpeed(newShip.getSpeed());
            possibleDullShip.updateCourse(newShip.getCourse());
            if (mLastLocationGPS != null) {possibleDullShip.newGPSPosition(mLastLocationGPS);}
            possibleDullShip.setMmsi(newShip.getMmsi());

            Long updateTime = newShip.getUpdateTime();
            if (updateTime != -999L) {
                possibleDullShip.updateTime( updateTime);
            }
        }
    }

    /**
     * Each run clears its own pending copies, starts one fetch thread and schedules itself again
     * in 15000 ms, so once posted it keeps firing every 15 s until stopReceiving removes it.
     */
    private Runnable mGetTallShipsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.removeCallbacks(this);
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    getTallShipsFromAPI();
                }
            };
            Thread backgroundThread = new Thread(backgroundRunnable);
            backgroundThread.start();
            mHandler.postDelayed(this, 15000);
        }
    };

    /**
     * Schedules the next fetch from the saved fetch time, using a window of 20 × delayGetPos() =
     * 300 s. Example: a fetch 120 s ago gives 300 − 120 = 180, posted 180000 ms out. After 300 s
     * or more, or with no saved fetch (time 0), interval falls below 1 and the run is posted after
     * FRIENDS_DELAY_BUFFER.
     */
    private void tryGetTallShipsFromAPI() {
        mHandler.removeCallbacks(mGetTallShipsRunnable);

        Long now = new Date().getTime()/1000L; // in seconds
        Long interval = 20 * delayGetPos() - (now -mLastGetTallShips);
        if (interval >= 1L) {
            mHandler.postDelayed(mGetTallShipsRunnable, interval * 1000);
        } else {
            mHandler.postDelayed(mGetTallShipsRunnable, FRIENDS_DELAY_BUFFER);
        }

    }

    /**
     * Sends FriendsGetPermission.php with empty params through friendsSynchronousRequest on the
     * calling thread. It returns true only when the user is logged in, the network is available,
     * the reply has no error and its last-info value equals 1; every other path returns false.
     */
    public Boolean isServerActive() {

        Boolean result = false;

        if (GECServer.get().isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable()) {

            JSONObject params = new JSONObject();

            JSONObject json = GECServer.get().friendsSynchronousRequest(params, null, "FriendsGetPermission.php");
            if (json != null) {

                String errorString = json.optString(Friend.FRIENDS_ERROR_KEY);
                if (errorString == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(errorString)) {
                    result =  json.optInt(Friend.FRIENDS_LASTINFO_KEY) == 1;
                }
            }
        }
        return result;
    }

    /**
     * Looks a ship up by boat name; returns null while the feature is inactive.
     */
    public Sail250TallShip getTallShip(String name) {
        if (getIsActive()) {
            if (mTallShipsDB != null) {
                synchronized (mTallShipsDB) {
                    return mTallShipsDB.get(name);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the first ship with the given MMSI, or null when none matches or the feature is
     * inactive.
     */
    public Sail250TallShip getTallShipWithMMSI(int mmsi) {
        if (getIsActive()) {
            if (mTallShipsDB != null) {
                synchronized (mTallShipsDB) {
                    for (Sail250TallShip ship: mTallShipsDB.values()) {
                        if (ship.getMmsi() == mmsi) {
                            return ship;
                        }
                    }
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a new list holding every ship in the database while the feature is active, otherwise
     * an empty list.
     */
    public ArrayList<Sail250TallShip> getInArea(myBoundingBox area, boolean excludeLost) {
        ArrayList<Sail250TallShip> friends = new  ArrayList<Sail250TallShip> ();

        if (getIsActive()) {
            if (mTallShipsDB != null) {
                synchronized (mTallShipsDB) {

                    for (Sail250TallShip tallship: mTallShipsDB.values()) {
                            friends.add(tallship);
                    }
                }
            }
        }
        return friends;
    }

    /**
     * Copies the ships into a new list, skipping lost ones when excludeLost is true; the list is
     * empty while the feature is inactive.
     */
    public ArrayList<Sail250TallShip> getAllTallShips(boolean excludeLost) {
        ArrayList<Sail250TallShip> tallships = new  ArrayList<Sail250TallShip> ();

        if (getIsActive()) {
            if (mTallShipsDB != null) {
                synchronized (mTallShipsDB) {
                    if (excludeLost) {
                        for (Sail250TallShip tallship: mTallShipsDB.values()) {
                            if (excludeLost && tallship.isLost() ) {continue;}

                            tallships.add(tallship);
                        }
                    } else {
                        tallships.addAll(mTallShipsDB.values());
                    }
                }
            }
        }
        return tallships;
    }

    /**
     * Returns the highlighted ships, leaving out lost ones when excludeLost is true; the list is
     * empty while the feature is inactive.
     */
    public ArrayList<Sail250TallShip> getAllFavoriteTallShips(boolean excludeLost) {
        ArrayList<Sail250TallShip> tallships = new  ArrayList<Sail250TallShip> ();

        if (getIsActive()) {
            if (mTallShipsDB != null) {
                synchronized (mTallShipsDB) {

                    for (Sail250TallShip tallship: mTallShipsDB.values()) {
                        if (tallship.getIsHighlighted() && (!excludeLost || !tallship.isLost())) {
                            tallships.add(tallship);
                        }
                    }
                }
            }
        }
        return tallships;
    }

    /**
     * Scans every ship without the active check and keeps the last match, so with repeated MMSIs
     * the result depends on the map's iteration order.
     */
    public Sail250TallShip getTallShipByMMSI(int mmsi) {

        synchronized (mTallShipsDB) {
            Sail250TallShip tallshipResult=null;
            for (Sail250TallShip tallship: mTallShipsDB.values()) {
                if (tallship.getMmsi()  == mmsi) {
                    tallshipResult = tallship;
                }
            }
            return tallshipResult;
        }
    }

    /**
     * Ignores null ships and null or empty names; a ship with an existing name replaces the stored
     * one.
     */
    public void addTallShip(Sail250TallShip shipToAdd) {
        if (mTallShipsDB == null || shipToAdd == null || mTallShipsDB== null || shipToAdd.getBoatName() == null || shipToAdd.getBoatName().length() <= 0) {
            return;
        }

        synchronized (mTallShipsDB) {
            mTallShipsDB.put(shipToAdd.getBoatName(), shipToAdd);
        }
    }

    /**
     * Removes a ship by boat name; a null ship is ignored.
     */
    public void removeTallShip(Sail250TallShip shipToRemove) {

        if (shipToRemove == null || mTallShipsDB == null ) {
            return;
        }

        synchronized (mTallShipsDB) {
            mTallShipsDB.remove(shipToRemove.getBoatName());
        }
    }

    public synchronized void setNewGPSPosition(Location newLoc) {
        // I receive a GPS position, so I can pass it to the tall ships DB

        if (newLoc == null) {return;}

        // only if newer than the last position retrieved by more than 2.5 seconds
        if (mLastLocationGPS != null) {
            // Location times are in milliseconds: a fix at 12000 after one at 10000 differs by
            // 2000 and is dropped, and equal or older fixes are dropped as well.
            long timeDiff = newLoc.getTime() - mLastLocationGPS.getTime();
            if (timeDiff < 2500L) {
                return;
            }
        }

        // set last location of the manager
        mLastLocationGPS = newLoc;

        // Works on a copy of the ship list, so the per-ship updates run without holding the map
        // lock; the list is empty while the feature is inactive.
        ArrayList<Sail250TallShip> allShips = getAllTallShips(false);

        for (Sail250TallShip tallship: allShips) {
            tallship.newGPSPosition(mLastLocationGPS);
        }

        // The user's own entry gets the same fix.
        Friend.mySelf(mAppContext).newGPSPosition(mLastLocationGPS);

        sendEventSail250Changed();
    }

    private void sendEventSail250Changed() {
        // Sends an empty broadcast within the app; receivers register for the
        // Gec_Event_Sail250Changed action.
        Intent intent = new Intent("Gec_Event_Sail250Changed");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Base interval in seconds; tryGetTallShipsFromAPI multiplies it by 20.
     */
    public long delaySendPos() {
        return 15;
    }

    public void handleTerminate() {
        // Saves and stops only while the feature is active.
        if (this.getIsActive()) {
            stop();
        }
    }

    public void handleForeground() {
        // start does nothing if polling is already running; otherwise it schedules from the last
        // fetch time instead of after 100 ms.
        if (this.getIsActive()) {
            start(false);
        }
    }

    /**
     * Logs every ship in the database with the given prefix.
     */
    public void printDB(String message) {

        if (mTallShipsDB != null) {
            for (Sail250TallShip ship: mTallShipsDB.values()) {
                printTallship(ship, message);
            }
        } else {
            Log.d(TAG, "EVTEST the TallShipsDB is null ");
        }
    }

    public void printDBsize() {

        if (mTallShipsDB != null) {
            Log.d(TAG, "EVTEST the TallShipsDB contains " + mTallShipsDB.size() + " elements ");
        } else {
            Log.d(TAG, "EVTEST the TallShipsDB is null ");
        }
    }

    /**
     * Logs the main fields of one ship; tallShip must not be null.
     */
    public void printTallship(Sail250TallShip tallShip, String message) {
        Log.d(TAG, message + " Ship name " + tallShip.getBoatName());
        Log.d(TAG, message + " Ship mmsi " + tallShip.getMmsi());
        Log.d(TAG, message + " Ship speed " + tallShip.getSpeed());
        Log.d(TAG, message + " Ship course " + tallShip.getCourse());
        Log.d(TAG, message + " Ship course " + tallShip.getLatitude());
        Log.d(TAG, message + " Ship course " + tallShip.getLongitude());


        if (tallShip.getAvatar() != null) {
            Log.d(TAG, message + " Ship has avatar ");
        } else {
            Log.d(TAG, message + " Ship avatar null");
        }

    }
}
