/*
 * Keeps a cache of other users' live-sharing data in step with a remote API, draws those users as
 * map markers, and uploads the device's own GPS fix. One instance exists per process; it is
 * created by get(Context, myMapView), and Initialize() must run before it starts. Four Runnables
 * are posted on mHandler, and each starts a worker thread that makes a synchronous server call and
 * then re-posts itself. The replies are merged into mFriendsDB under its monitor, and local
 * broadcasts ask the UI to redraw. Poll timestamps and the friend set are saved to
 * SharedPreferences, so poll intervals carry over across restarts.
 */
package com.ixvimex.livesharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetMarker;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is guarded by two kinds of locks: the instance monitor, taken by the synchronized methods,
 * and the monitors of mLoadedMarkers and mFriendsDB, taken by synchronized blocks around the
 * marker list and the friend cache.
 */
public class FriendsManager {
    private final static String TAG = "Friends Manager";


    /**
     * Static application context, set by the constructor; used for both preference files, every
     * local broadcast and every new Friend built here.
     */
    private static Context mAppContext = null;

    /**
     * The object class that manage all the friends functionalities for the app for both
     * receiving and sending data to GEC Livesharing API server
     */
    private static FriendsManager sFriendsManager = null;

    /**
     * mPrefs holds user settings together with the poll timestamps; mPrefsDB holds only the
     * serialized friend set, stored under a single string-set key.
     */
    private SharedPreferences mPrefs;               // Saved settings
    private SharedPreferences mPrefsDB;             // User DB Cache

    /**
     * Handler of the UI thread
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that first
     * calls get(Context, myMapView); every poll Runnable is posted and removed here.
     */
    private Handler mHandler = new Handler();

    /**
     * Manager for the map of the app
     */
    private myMapView mMapView;
    /**
     * Creator layer of map markers for friends
     */
    private myAnnotationLayer mAnnotationLayer;

    /**
     * Creator layer of map avatar annotation for friends
     */
    private myAnnotationLayer mAvatarLayer;

    /**
     * Particular markers for interesting friends
     */
    private ArrayList<GCTargetMarker> mLoadedMarkers;
    /**
     * Area whose friends were last turned into markers. mBoundaryLoaded marks mLoadedMarkers as
     * valid for that area, and cleanAllFriendsMarkers sets mBoundary back to null.
     */
    private myBoundingBox mBoundary;
    private boolean mBoundaryLoaded;
    /**
     * True when the loaded area was filled with favourites only; updateFriendMarker then refuses
     * non-favourite, non-highlighted friends at zoom 7 and above.
     */
    private boolean mOnlyFavoritesLoaded;
    /**
     * Zoom of the previous refreshFriendsMarkers call; -1 means there has been no call yet, so the
     * zoom-16 crossing test is skipped.
     */
    private double lastZoom = -1;

    /**
     *  Event of delayed tasks
     */
    private static final Long FRIENDS_DELAY_BUFFER = 10L;
    /**
     * Unix time in seconds of the last successful friend-list poll; a value of 0 makes the next
     * request ask for the widest range the method allows.
     */
    private Long mLastGetFriends;
    /**
     * Seconds timestamp of the last message poll; getFriendsMessagesFromAPI sends it as the
     * "since" time, so 0 asks for every message.
     */
    private Long mLastGetFriendsMessages;

    /**
     * Incremental boat-info poll times, kept separately for the all-friends and favourites-only
     * update modes.
     */
    private Long mLastGetMyBoatAll;
    private Long mLastGetMyBoatFavorites;
    /**
     * Times of the last full boat-info request (time parameter 0); getMyBoatFriendsFromAPI allows
     * one full request per mode every 172800 seconds.
     */
    private Long mLastGetMyBoatAllFull;
    private Long mLastGetMyBoatFavoritesFull;

    /**
     * Position poll times per update mode; getFriendsUpdateFromAPI subtracts FRIENDS_DELAY_BUFFER
     * from them when it builds the request.
     */
    private Long mLastGetPosAll;
    private Long mLastGetPosFavorites;

    /**
     * Makes start() and stop() idempotent, so repeated lifecycle calls do not post duplicate
     * pollers or clear the cache twice.
     */
    private boolean mRunning;

    /**
     * The first call creates the singleton and ignores later contexts. Any later call that passes
     * a different non-null map moves the manager onto that map: it clears the old markers and
     * builds new annotation layers. These new layers use AnnotationType.Point, whereas the
     * constructor uses MapPoint.
     */
    public static FriendsManager get(Context appContext, myMapView mapView) {
        if (sFriendsManager == null) {
            sFriendsManager = new FriendsManager(appContext.getApplicationContext(), mapView);
        } else if (sFriendsManager != null && mapView != null && mapView != sFriendsManager.mMapView) {

            // Runs while mAnnotationLayer and mAvatarLayer still point at the old map, so the
            // annotations are taken off that map before the fields are replaced.
            sFriendsManager.cleanAllFriendsMarkers();
            sFriendsManager.mMapView = mapView;
            sFriendsManager.mAnnotationLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(),mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highPriority);

            sFriendsManager.mAvatarLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(),mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highestPriority);

        }
        return sFriendsManager;
    }

    /**
     * Returns null until get(Context, myMapView) has created the instance.
     */
    public static FriendsManager get() {
        return sFriendsManager;
    }

    /**
     * Performs the necessary calls to properly shows the info view of the target object specified
     * starts a new fragment
     * @param friendUserName username of the target to resolve
     * @param pushOnStack specifies if the back has a back navigation
     */
    public void showTargetInfoByName(String friendUserName, boolean pushOnStack) {
        // The "friendname" key is the only data passed along, so the info screen must resolve the
        // friend by username.
        Bundle friendBundle = new Bundle();
        friendBundle.putString("com.ixvimex.livesharing.friendname", friendUserName);

        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), FriendInfoActivity.class, FriendInfoFragment.class, pushOnStack, friendBundle, false);
    }

    /**
     * Performs the necessary calls to properly shows the info view of the target object specified
     * starts a new fragment
     * @param friend serialized object of the target to resolve
     * @param pushOnStack specifies if the back has a back navigation
     */
    public void showTargetInfo(Friend friend, boolean pushOnStack) {
        Bundle friendBundle = new Bundle();
        // The serialized Friend is sent along with the key. Friends returned by
        // searchFriendsFromServer are not put into mFriendsDB, so they could not be found by
        // username alone.
        friendBundle.putString("com.ixvimex.livesharing.friendname", friend.objectKey());
        friendBundle.putString("com.ixvimex.livesharing.friendserialized", friend.toJSONObject().toString());

        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), FriendInfoActivity.class, FriendInfoFragment.class, pushOnStack, friendBundle, false);
    }

    /**
     * Performs the necessary calls to properly shows the chat activity of the target object specified
     * starts a new fragment
     * @param friendUsername username of the target to resolve
     * @param pushOnStack specifies if the back has a back navigation
     * @param fileToSharePath path of the file to send via chat
     */
    public void startChat(Friend friendUsername, boolean pushOnStack, String fileToSharePath) {
        Bundle friendBundle = new Bundle();
        friendBundle.putString("com.ixvimex.livesharing.friendname", friendUsername.objectKey());

        // A file path is attached only when it is non-null and longer than one character.
        if(fileToSharePath != null && fileToSharePath.length() > 1)
            friendBundle.putString("com.ixvimex.userdatalist.filetosharepath", fileToSharePath);

        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), FriendsChatActivity.class, FriendsChatFragment.class, pushOnStack, friendBundle, false);
    }

    /**
     * Performs the necessary calls to properly shows the livesharing activity
     * starts a new fragment
     * @param caller the identification for which fragment the activity was instantiated
     * @param pushOnStack specifies if the back has a back navigation
     * @param fileToSharePath path of the file to send via livesharing
     */
    public void startLiveSharing(String caller, boolean pushOnStack, String fileToSharePath) {
        Bundle friendBundle = new Bundle();
        // The caller string goes under "ls_settings_caller" so the settings fragment knows which
        // screen opened it.
        friendBundle.putString("ls_settings_caller", caller);

        if(fileToSharePath != null && fileToSharePath.length() > 1)
            friendBundle.putString("com.ixvimex.userdatalist.filetosharepath", fileToSharePath);

        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), LiveSharingActivity.class, LiveSharingSettingsFragment.class, pushOnStack, friendBundle, false);
    }

    /**
     * Performs the necessary initialization procedures of the FriendManager
     */
    public void Initialize() {

        // mRunning is reset first so that the start(true) below really runs. The poll timestamps
        // are then reloaded from mPrefs, with 0 when a key is absent.
        mRunning = false;
        mLastGetFriends = mPrefs.getLong("livesharing_lastlistfriend", 0);

        mLastGetPosAll = mPrefs.getLong("livesharing_lastinfoall", 0);
        mLastGetPosFavorites = mPrefs.getLong("livesharing_lastinfofavorites", 0);

        mLastGetFriendsMessages = mPrefs.getLong("livesharing_lastinfomessages", 0);

        mLastGetMyBoatAll = mPrefs.getLong("livesharing_lastmyboatall",0);
        mLastGetMyBoatFavorites = mPrefs.getLong("livesharing_lastmyboatfavorites",0);

        mLastGetMyBoatAllFull = mPrefs.getLong("livesharing_lastmyboatallfull",0);
        mLastGetMyBoatFavoritesFull = mPrefs.getLong("livesharing_lastmyboatfavoritesfull",0);

        mLocationIsActive = false;
        mLastLocationGPS = null;


        // If sharing is flagged active but the user is logged out, setIsActive(false) is called.
        // Because that method changes the stored flag only when logged in and online, here it only
        // sends the status broadcast.
        if (getIsActive()) {
            if (GECServer.get().isUserLoggedIn() == true) {
                start(true);
            } else
                setIsActive(false);
        } else {
            stop();
        }
    }

    /**
     * Builds a square of 2 × deltaSide degrees around the centre, scaled by the larger screen side
     * relative to 1024 pixels. For example, a 1536 × 900 px view gives deltaSide = 1.5 ×
     * FRIENDSBOUNDARYHALFSIDE.
     */
    private void resetBoundary(myIGeoPoint center) {
        Rect recto = new Rect();
        mMapView.getIntrinsicScreenRect(recto);

        float maxSide = Math.max(recto.width(), recto.height());
        float deltaSide = (float) (MobileAppConstants.FRIENDSBOUNDARYHALFSIDE * maxSide / 1024.0);

        mBoundary = new myBoundingBox(center.getLatitude() + deltaSide, center.getLongitude() + deltaSide,
                center.getLatitude() - deltaSide, center.getLongitude() - deltaSide);

    }


    //Checks if the a bounding box is entirely contained in the loaded area
    public synchronized boolean boundaryIsContained(myBoundingBox externalArea) {

        // With no loaded area the answer is false, which tells callers that a full redraw is
        // needed.
        if (mBoundary == null || mBoundaryLoaded == false)
            return false;

        return mBoundary.contains(externalArea);
    }

    /**
     * Rebuilds the marker list from scratch and returns the zoom it was loaded for. At zoom 7 or
     * more it loads the friends inside a box around the centre and returns zoomLevel, for example
     * 12 for 12. Below zoom 7 it loads favourite or highlighted friends that are not lost, uses a
     * whole-world box and returns 3. If the drawing status is FriendsNone it returns 0.
     */
    public int drawAllFriendsMarkers(myIGeoPoint center, int zoomLevel) {

        synchronized (mLoadedMarkers) {
            cleanAllFriendsMarkers();

            // Returns after clearing, so when drawing is turned off the map is left empty and
            // mBoundaryLoaded stays false.
            if (getDrawingStatus() == Friend.FriendType.FriendsNone)
                return 0;

            int ris = zoomLevel;

            ArrayList<Friend> items = null;
            if (zoomLevel >= 7) {
                resetBoundary(center);

                // In favourites-only drawing mode the bounded query drops friends that are neither
                // favourite nor highlighted.
                mOnlyFavoritesLoaded = (getDrawingStatus() == Friend.FriendType.FriendsFavorite);

                items = getInArea(mBoundary, mOnlyFavoritesLoaded);
            } else {
                // A null name skips the text filter in getFriendsByName, so this returns every
                // favourite or highlighted friend that is not lost.
                items = getFriendsByName(null, Friend.FriendType.FriendsFavorite, true);

                // The box covers the whole globe, so boundaryIsContained is true for any area
                // until the next redraw.
                mBoundary = new myBoundingBox(90, 180,
                        -90, -180);

                mOnlyFavoritesLoaded = true;
                ris = 3;
            }
            // Set even when items is empty: an empty area still counts as loaded, which stops
            // repeated redraws.
            mBoundaryLoaded = true;

            mLoadedMarkers.ensureCapacity(items.size());

            for (Friend currentTarget : items) {
                GCTargetMarker gcmarker = new GCTargetMarker(mMapView, currentTarget);

                mLoadedMarkers.add(gcmarker);
            }

            // Markers are only created above; refreshFriendsMarkers decides which of them are
            // added to the layers for the current viewport.
            refreshFriendsMarkers(zoomLevel);


            return ris;
        }
    }

    /**
     * Replaces every avatar annotation and resets the icon of every loaded marker, including
     * markers that are off screen. It is meant for changes in how friends are drawn, not in where
     * they are.
     */
    public synchronized void redrawAllFriendsIcons() {

        mAvatarLayer.deleteAllAnnotations();


        for (GCTargetMarker gcmarker : mLoadedMarkers) {

            FriendSpecialInfoAnnotation specialInfoAnnot = new FriendSpecialInfoAnnotation((Friend)gcmarker.getTarget());
            mAvatarLayer.addAnnotation(specialInfoAnnot,false);
            gcmarker.resetIcon(gcmarker.getTarget().realIcon());
            // The icon is reset after addAnnotation, so the avatar annotation already in the layer
            // is the one that gets the new icon.
            specialInfoAnnot.resetIcon(((Friend) gcmarker.getTarget()).specialInfoIcon());
        }
    }


    /**
     * Syncs the layers with the visible map. When the zoom crosses 16 in either direction, for
     * example from 15 to 16 or from 17 to 15 but not from 16 to 17, every annotation is first
     * dropped and every marker flagged off screen, so each visible marker is then added again from
     * scratch.
     */
    public synchronized void refreshFriendsMarkers(double zoomLevel) {

        synchronized (mLoadedMarkers) {
            if (lastZoom != -1) {
                if (lastZoom < 16 && zoomLevel >= 16 || lastZoom >= 16 && zoomLevel < 16) {

                    for (GCTargetMarker gcmarker : mLoadedMarkers) {
                        gcmarker.setIsOnScreen(false);
                        gcmarker.stopAnimation();
                    }

                    mAnnotationLayer.deleteAllAnnotations();
                    mAvatarLayer.deleteAllAnnotations();
                }
            }

            // Markers outside this box are taken off the layer but stay in mLoadedMarkers, so
            // panning back shows them again without a new query.
            myBoundingBox mapBoundary = mMapView.getBoundingBox(256);


            Friend currentTarget;

            for (GCTargetMarker gcmarker : mLoadedMarkers) {
                currentTarget = (Friend) gcmarker.getTarget();


                // A marker is shown when its position is inside the visible box and either zoom is
                // at least 7 or the friend is favourite or highlighted; below zoom 7 ordinary
                // friends are hidden.
                if (mapBoundary.contains(gcmarker.getPosition())
                        && (currentTarget.getIsFavorite()
                        || currentTarget.getIsHighlighted()
                        || zoomLevel >= 7
                        )) {

                    // The isOnScreen flag prevents a second annotation for a marker that is
                    // already in the layer.
                    if (gcmarker.isOnScreen() == false) {
                        gcmarker.setIsOnScreen(true);

                        mAnnotationLayer.addAnnotation(gcmarker,false);

                        // Only friends that ask for it get a second annotation on the avatar
                        // layer, which has the higher priority.
                        if(currentTarget.needSpecialAvatarAnnotation() == true) {
                            FriendSpecialInfoAnnotation specialInfoAnnot = new FriendSpecialInfoAnnotation(currentTarget);
                            mAvatarLayer.addAnnotation(specialInfoAnnot,false);
                        }

                    }

                } else {
                    if (gcmarker.isOnScreen() == true) {
                        gcmarker.removeFromLayer();
                        // Avatar annotations are deleted by the marker's GEC id, so the two layers
                        // must share that id for each friend.
                        mAvatarLayer.deleteAnnotationByID(gcmarker.getGECId());

                        gcmarker.setIsOnScreen(false);
                        gcmarker.stopAnimation();
                    }
                }

            }
        }

        // Updated after the loop so that the next call compares against the zoom that was just
        // drawn.
        lastZoom = zoomLevel;
    }

    /**
     * Empties both layers, stops marker animations and forgets the loaded area. It returns early
     * when nothing is loaded or a layer is missing, which happens when the manager was built
     * without a map.
     */
    public synchronized void cleanAllFriendsMarkers() {

        synchronized (mLoadedMarkers) {

            if (!mBoundaryLoaded || mAnnotationLayer == null || mAvatarLayer == null)
                return;

            mAnnotationLayer.deleteAllAnnotations();

            mAvatarLayer.deleteAllAnnotations();

            mBoundaryLoaded = false;
            mBoundary = null;

            for (GCTargetMarker gcmarker : mLoadedMarkers) {
                gcmarker.stopAnimation();
            }
            mLoadedMarkers.clear();
        }
    }

    /**
     * Linear search with a case-insensitive match on the marker's GEC id; returns null when no
     * marker with that id is loaded.
     */
    public GCTargetMarker getFriendMarker(String friendUsername) {
        synchronized (mLoadedMarkers) {
            for (GCTargetMarker marker : mLoadedMarkers) {
                if (marker.getGECId().equalsIgnoreCase(friendUsername)) {
                    return marker;
                }
            }

            return null;
        }
    }

    /**
     * Refreshes one friend's marker after its data changed. Any existing marker is removed from
     * the list and from both layers, and a new one is added only if the friend is inside mBoundary
     * and passes the same filters that were used for the full load.
     */
    public synchronized void updateFriendMarker(String friendUsername, double zoomLevel) {
        synchronized (mLoadedMarkers) {

            // With no loaded area there is nothing to patch; the next drawAllFriendsMarkers picks
            // the friend up.
            if (mBoundaryLoaded == false)
                return;

            GCTargetMarker targetToUpdate = getFriendMarker(friendUsername);
            Friend targetFriend = null;

            if (targetToUpdate != null && targetToUpdate.getTarget() instanceof Friend) {
                targetFriend = (Friend) targetToUpdate.getTarget();
                if(targetToUpdate.isOnScreen()) {
                    targetToUpdate.stopAnimation();

                    targetToUpdate.removeFromLayer();
                    mAvatarLayer.deleteAnnotationByID(targetToUpdate.getGECId());
                }
                mLoadedMarkers.remove(targetToUpdate);
            }

            // A friend with no marker yet, for example one who just entered the area, is looked up
            // in the cache (or matched against the user's own entry).
            if (targetFriend == null) {
                targetFriend = getFriend(friendUsername);
            }

            // At zoom 7 or more a friend qualifies if highlighted, favourite, or (when not in
            // favourites-only mode) not lost; below 7 only highlighted or favourite friends
            // qualify. For example, a plain friend at zoom 5 is removed and not added back.
            if (targetFriend != null &&
                    (targetFriend.getPosition() != null) &&
                    mBoundary.contains(targetFriend.getPosition()) &&
                    (
                        (zoomLevel >= 7 &&
                        (targetFriend.getIsHighlighted() || (targetFriend.getIsFavorite()) || (mOnlyFavoritesLoaded == false && !targetFriend.isLost()))
                        )
                        ||
                        (zoomLevel < 7 && (targetFriend.getIsHighlighted() || targetFriend.getIsFavorite())
                        )

                    )
            ) {

                targetToUpdate = new GCTargetMarker(mMapView, targetFriend);

                mLoadedMarkers.add(targetToUpdate);
            }

            // Same visibility rule as refreshFriendsMarkers. targetToUpdate can still be the
            // removed marker when the friend failed the test above, so in that case the old marker
            // can be added back to the layer.
            myBoundingBox mapBoundary = mMapView.getBoundingBox(256);
            if (targetToUpdate != null && targetFriend != null && mapBoundary.contains(targetFriend.getPosition()) &&
                    (targetFriend.getIsFavorite() || targetFriend.getIsHighlighted() || zoomLevel >= 7)) {

                targetToUpdate.setIsOnScreen(true);
                mAnnotationLayer.addAnnotation(targetToUpdate,false);

                    if(targetFriend.needSpecialAvatarAnnotation() == true) {
                        FriendSpecialInfoAnnotation specialInfoAnnot = new FriendSpecialInfoAnnotation(targetFriend);
                        mAvatarLayer.addAnnotation(specialInfoAnnot,false);
                    }
            }

        }
    }

    /**
     * Returns true only when a loaded marker with this id holds a Friend. It then opens the object
     * list at the tap position and shows the marker's info window; otherwise the caller may handle
     * the tap.
     */
    public boolean onTargetClicked(myGeoPoint eventPosition, String targetGECId) {

        GCTargetMarker item = getFriendMarker(targetGECId);

        if (item != null && item.getTarget() instanceof Friend) {
            MapObjectsListHelper.get(ApplicationContextProvider.getContext(),mMapView).createObjectList(eventPosition, mMapView, (Friend) item.getTarget());
            item.showInfoWindow();

            return true;
        }

        return false;
    }


    /**
     * Most recent fix accepted by setNewGPSPosition; used as the base of each upload and to
     * refresh friends' relative data after a position poll.
     */
    private Location mLastLocationGPS;


    /**
     * Static data of state and cache
     */
    private boolean mLocationIsActive;



    /**
     * Stays null until setGPSService supplies it; until then startGPSService does nothing, and
     * sending begins only when the service arrives.
     */
    private LocationUpdatesService mLocationService = null;
    /**
     * Created once in the constructor and passed to both startGPSService and stopGPSService, so
     * the service can match the stop call to the start call.
     */
    private GPSServiceReceiver myGPSReceiver;


    /**
     * Restores the cached friends before any poll runs, so polls merge into the saved data.
     * Receiving starts only when the update status is not FriendsNone, and sending only when the
     * send-position setting is on.
     */
    private void start(boolean firstTime) {

        if(mRunning == false) {

            Log.d(TAG, "START");

            mRunning = true;

            restoreSavedDB();
            if ( getUpdateStatus() != Friend.FriendType.FriendsNone) {
                startReceiving(firstTime);
            }

            if (isSendPosActive()) {
                startSending();
            }
        }
    }

    /**
     * On the first start the four pollers are staggered 100 ms apart and return at once. Otherwise
     * the try* methods schedule each poller from the time left since its last poll.
     */
    private void startReceiving(boolean isFirstTime) {

        if (isFirstTime)
        {
            mHandler.postDelayed(mGetFriendsRunnable, 100);
            mHandler.postDelayed(mGetFriendsUpdateRunnable, 200);
            mHandler.postDelayed(mGetFriendsMessagesRunnable, 300);
            mHandler.postDelayed(mGetFriendsMyBoatRunnable, 400);
            return;
        }


        // Only the friend-list poller depends on the update status here; the other three are
        // scheduled anyway, and their API methods check the status themselves.
        if ( getUpdateStatus() != Friend.FriendType.FriendsNone) {
            tryGetFriendsFromAPI();
        }
        tryGetFriendsMessagesFromAPI();
        tryGetMyBoatFriendsFromAPI();
        tryGetFriendsUpdateFromAPI();
    }

    /**
     * Without fine-location permission, live sharing is switched off instead of sending.
     */
    private void startSending() {
        if (isSendPosActive() && getIsActive()) {
            if (ActivityCompat.checkSelfPermission(mAppContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                setIsActive(false);
                return;
            }

            mLocationIsActive = true;

            startGPSService();
        }
    }

    /**
     * stopReceiving saves the cache to mPrefsDB before mFriendsDB is cleared here, so the data is
     * restored on the next start.
     */
    private void stop() {
        if(mRunning == true) {
            Log.d(TAG, "STOP");

            mRunning = false;
            stopReceiving();
            stopSending();
            synchronized (mFriendsDB) {
                mFriendsDB.clear();
            }
        }
    }

    /**
     * Removing the callbacks stops further posts only; worker threads that have already started
     * run to the end of their request.
     */
    private void stopReceiving() {
        mHandler.removeCallbacks(mGetFriendsRunnable);
        mHandler.removeCallbacks(mGetFriendsMessagesRunnable);
        mHandler.removeCallbacks(mGetFriendsUpdateRunnable);
        mHandler.removeCallbacks(mGetFriendsMyBoatRunnable);

        cleanAndSaveDBs();
    }

    private void stopSending() {

        if (mLocationIsActive) {

            stopGPSService();

            mLocationIsActive = false;
        }
    }

    /**
     * Stores the service and tries to start GPS at once, which covers the case where start() ran
     * before the service was bound.
     */
    public synchronized void setGPSService(LocationUpdatesService mLocationServiceToStart) {
        mLocationService = mLocationServiceToStart;
        startGPSService();
    }

    private synchronized void startGPSService()
    {

        // The tag depends on the background setting. stopGPSService reads the same setting, which
        // is why setIsSendPosBackgroundActive stops the service before it changes the setting and
        // starts it again afterwards.
        if(mLocationService != null && mLocationIsActive) {

            if(getIsSendPosBackgroundActive())
                mLocationService.startGPSService("Friends_Background", myGPSReceiver);
            else
                mLocationService.startGPSService("Friends_Normal", myGPSReceiver);
        }

    }

    private synchronized void stopGPSService()
    {

        if(mLocationService != null) {

            if(getIsSendPosBackgroundActive())
                mLocationService.stopGPSService("Friends_Background", myGPSReceiver);
            else
                mLocationService.stopGPSService("Friends_Normal", myGPSReceiver);
        }

    }

    /**
     * Singleton Constructor Method, must be private in order to enforce the singleton structure of the class
     * @param appContext the context of the app from which the method is called
     * @param mapView the  MapView of the app from which the method is called
     */
    private FriendsManager(Context appContext, myMapView mapView) {
        // Stores the application context in the static field. The constructor only sets up prefs,
        // the cache, the layers and the GPS receiver; nothing starts until Initialize().
        mAppContext = appContext;                           //Application context

        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", mAppContext.MODE_PRIVATE);
        mPrefsDB = mAppContext.getSharedPreferences("gec_livesharing_database_file", mAppContext.MODE_PRIVATE);
        mLoadedMarkers = new ArrayList<>();

        mFriendsDB = new HashMap<>();


        /** If the mapView is set up, initialized the marker layer module **/
        if (mapView != null) {
            mMapView = mapView;

            // Both layers are created on the same map with different priorities, so avatar
            // annotations are drawn above the markers.
            mAnnotationLayer = myAnnotationLayerFactory.get(mAppContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highPriority);

            mAvatarLayer = myAnnotationLayerFactory.get(mAppContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highestPriority);

        } else  Log.i(TAG," FRIENDS MANAGER initialized with mapView == null");

        // Each received fix is stored, and friends' relative data recomputed, only while sharing
        // is active. An upload is then attempted when the network is reachable, and
        // sendPosToFriendsWithAPI throttles it further.
        myGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location mLocation) {
                Log.i(TAG, " FRIENDS MANAGER Received location from service : " + mLocation.getLatitude() + " " + mLocation.getLongitude());

                if(getIsActive() && mLocation != null) {
                    setNewGPSPosition(mLocation);

                    if (NetworkStatusReceiver.isNetworkAvailable() == true)
                        sendPosToFriendsWithAPI();
                }
            }
        };
    }


    public boolean isPrivacyApproved() {
        return mPrefs.getBoolean("gec_livesharing_privacyapproved", false);
    }

    public void setIsPrivacyApproved(boolean isPrivacyApproved) {
        if (isPrivacyApproved != isPrivacyApproved())
            mPrefs.edit().putBoolean("gec_livesharing_privacyapproved", isPrivacyApproved).apply();
    }

    /**
     * Defaults to true, so sending is on unless the user turned it off.
     */
    public boolean isSendPosActive() {
        return mPrefs.getBoolean("livesharing_sendpos", true);
    }

    /**
     * Base polling unit in seconds. Derived periods: positions every 15 s, friend list, boat info
     * and messages every 15 × 20 = 300 s, and a forced position upload after 15 × 6 = 90 s.
     */
    public long delaySendPos() {
        return 15L;
    }

    public long delayGetPos() {
        return delaySendPos();
    }


    /**
     * Returns the manager to a signed-out state. setIsActive(false) runs its server call on
     * another thread, while the cache is cleared and saved here, so an empty cache removes the
     * stored key. The poll timers are zeroed, the highlighted username is set to an empty string
     * and privacy approval is withdrawn.
     */
    public void reset() {


        setIsActive(false);
        mFriendsDB.clear();
        resetReceivingTimers();
        cleanAndSaveDBs();

        mLastLocationGPS = null;

        setFriendHighlighted("");

        setIsPrivacyApproved(false);

        Intent i = new Intent("Gec_Event_LSStatusChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public boolean getIsActive() {
        return mPrefs.getBoolean("livesharing_show", false);
    }

    /**
     * Does nothing when the flag already matches. When logged in and online, it writes the new
     * flag at once, then a worker thread sends the four permission values to the server and puts
     * the old flag back if the server reports an error or returns nothing. A status broadcast
     * follows in every case.
     */
    public void setIsActive(final boolean isActive) {

        if(getIsActive() == isActive) return;

        if (GECServer.get().isUserLoggedIn() == true && NetworkStatusReceiver.isNetworkAvailable() == true) {
            mPrefs.edit().putBoolean("livesharing_show", isActive).apply();


            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject jsonReq = new JSONObject();

                    // The same four permission keys are sent with 1 to grant and 0 to revoke.
                    if (isActive == true) {
                        try {
                            jsonReq.put(Friend.FRIENDS_LASTINFO_KEY, 1);
                            jsonReq.put(Friend.FRIENDS_MYBOAT_KEY, 1);
                            jsonReq.put(Friend.FRIENDS_HISTORY_KEY, 1);
                            jsonReq.put(Friend.FRIENDS_ANONYMOUS_KEY, 1);
                        } catch (JSONException e) {
                            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());

                            return;
                        }
                    } else {
                        try {
                            jsonReq.put(Friend.FRIENDS_LASTINFO_KEY, 0);
                            jsonReq.put(Friend.FRIENDS_MYBOAT_KEY, 0);
                            jsonReq.put(Friend.FRIENDS_HISTORY_KEY, 0);
                            jsonReq.put(Friend.FRIENDS_ANONYMOUS_KEY, 0);
                        } catch (JSONException e) {
                            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());

                            return;
                        }
                    }


                    JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsAddPermission.php");
                    if (null != jsonRes) {
                        Log.d(TAG, "FriendsAddPermission.php Received from synchronus: " + jsonRes.toString());
                        String errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
                        if (errCode != null && !Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {
                            mPrefs.edit().putBoolean("livesharing_show", !isActive).apply();
                        } else {
                            // After a successful switch-off the pollers and GPS are stopped here,
                            // on the worker thread.
                            if (getIsActive() == false) {
                                stop();
                            }

                            // Zeroing the timers and the last-send date makes the next polls fetch
                            // the widest ranges and forces the next position upload past the
                            // 90-second check.
                            resetReceivingTimers();
                            setLastSendPosFriendsDate(0);

                            if (getIsActive()) {
                                // start posts the pollers on mHandler and restores the cache, so
                                // it is sent to the main thread instead of running on this worker
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        start(true);
                                    }
                                });
                            }
                        }
                    } else {
                        mPrefs.edit().putBoolean("livesharing_show", !isActive).apply();
                    }

                    Intent i = new Intent("Gec_Event_LSStatusChanged");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
                }
            });
            mThread.start();
        }
        else {
            // When offline or logged out nothing changes, but listeners still get a broadcast so
            // the UI can show the stored state again.
            Intent i = new Intent("Gec_Event_LSStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        }

    }

    /**
     * The enum is stored by ordinal with FriendsAll as the default, so reordering
     * Friend.FriendType would change the meaning of saved settings.
     */
    public Friend.FriendType getDrawingStatus() {
        int index = mPrefs.getInt("livesharing_showonmap", Friend.FriendType.FriendsAll.ordinal());

        return Friend.FriendType.values()[index];
    }

    /**
     * Last drawing mode other than FriendsNone, with FriendsAll as the default.
     */
    public Friend.FriendType getLastDrawingStatus() {
        int index = mPrefs.getInt("livesharing_lastshowonmap", Friend.FriendType.FriendsAll.ordinal());

        return Friend.FriendType.values()[index];
    }

    public void setDrawingStatus(Friend.FriendType drawingStatus) {
        if (getDrawingStatus() != drawingStatus) {

            // FriendsNone is never written to the "last" key, so that key keeps the most recent
            // visible mode.
            if(drawingStatus.equals(Friend.FriendType.FriendsNone) == false)
                mPrefs.edit().putInt("livesharing_lastshowonmap", drawingStatus.ordinal()).apply();

            mPrefs.edit().putInt("livesharing_showonmap", drawingStatus.ordinal()).apply();


            Intent i = new Intent("Gec_Event_LSStatusChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        }
    }

    public boolean getIsSendPosBackgroundActive() {
        return mPrefs.getBoolean("livesharing_sendinbg", false);
    }

    /**
     * When GPS is running it is stopped under the old tag and started again under the new one, as
     * startGPSService and stopGPSService pick the tag from this setting.
     */
    public void setIsSendPosBackgroundActive(boolean isSendingActiveBackground) {
        if(getIsSendPosBackgroundActive() != isSendingActiveBackground) {
            if (mLocationIsActive) {
                stopSending();
                mPrefs.edit().putBoolean("livesharing_sendinbg", isSendingActiveBackground).apply();
                startSending();
            } else {
                mPrefs.edit().putBoolean("livesharing_sendinbg", isSendingActiveBackground).apply();
            }
        }
    }

    /**
     * Until an update mode has been stored, it follows the current drawing mode.
     */
    public Friend.FriendType getUpdateStatus() {
        Friend.FriendType currDrawingStatus = getDrawingStatus();
        int index = mPrefs.getInt("livesharing_update", currDrawingStatus.ordinal());

        return Friend.FriendType.values()[index];
    }

    public void setUpdateStatus(Friend.FriendType updateStatus) {
        if(getUpdateStatus() != updateStatus) {

            mPrefs.edit().putInt("livesharing_update", updateStatus.ordinal()).apply();

            // While sharing is active the change takes effect at once: the pollers are rescheduled
            // from their timestamps, or removed and the cache saved.
            if (getIsActive()) {
                if (getUpdateStatus() != Friend.FriendType.FriendsNone)
                    startReceiving(false);
                else
                    stopReceiving();
            }
        }
    }

    public Friend.FriendsIconType getIconType() {
        int index = mPrefs.getInt("livesharing_symbol", Friend.FriendsIconType.FriendsIconAvatar.ordinal());

        return Friend.FriendsIconType.values()[index];
    }

    /**
     * Only an actual change broadcasts the overlay event, which tells the map to redraw friend
     * icons.
     */
    public void setIconType(Friend.FriendsIconType symbolType) {
        if(getIconType() != symbolType) {

            mPrefs.edit().putInt("livesharing_symbol", symbolType.ordinal()).apply();

            Intent i = new Intent("Gec_Event_LSOverlayChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        }
    }

    public String getFriendHighlighted() {
        return mPrefs.getString("livesharing_friendhighlighted", "");
    }

    public void setFriendHighlighted(String usernameHighlighted) {
        mPrefs.edit().putString("livesharing_friendhighlighted", usernameHighlighted).apply();
    }

    /**
     * Zeroing every poll time makes each try* method find its poll overdue, so it is scheduled 10
     * ms out, and makes the API methods request their widest time ranges.
     */
    private void resetReceivingTimers() {
        mLastGetFriends = 0L;
        mLastGetMyBoatAll = 0L;
        mLastGetMyBoatFavorites = 0L;
        mLastGetMyBoatAllFull = 0L;
        mLastGetMyBoatFavoritesFull = 0L;
        mLastGetPosAll = 0L;
        mLastGetFriendsMessages = 0L;
        mLastGetPosFavorites = 0L;
    }

    /**
     * Seconds timestamp of the last successful upload; the 90-second forced-send rule in
     * sendPosToFriendsWithAPI compares against it.
     */
    private long getLastSendPosFriendsDate() {
        return mPrefs.getLong("livesharing_lastsendpos", 0);
    }

    private void setLastSendPosFriendsDate(long timestamp) {
         if(getLastSendPosFriendsDate() != timestamp)
            mPrefs.edit().putLong("livesharing_lastsendpos", timestamp).apply();
    }


    /**
     * Posts to the handler bound to the main looper, whichever thread calls it.
     */
    private final void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }


    /***** DB MANAGEMENT *****/

    private HashMap<String,Friend> mFriendsDB;
    /**
     * Replaces the in-memory cache with the saved set. Entries that fail to parse are skipped, and
     * two entries with the same username keep whichever comes last in the set. The last known
     * device location is then applied, so restored friends get up-to-date relative data.
     */
    private  void restoreSavedDB() {
        mFriendsDB.clear();

        Set<String> FriendsJSONStringSet = mPrefsDB.getStringSet("gec_livesharing_database",null);

        if(FriendsJSONStringSet != null) {
            Log.i(TAG, "Called Found to restore " + FriendsJSONStringSet.size());
            synchronized (mFriendsDB) {
                for (String currentObject : FriendsJSONStringSet) {
                    Friend friendToAdd = Friend.fromJSONString(currentObject, mAppContext);
                    if (friendToAdd != null)
                        mFriendsDB.put(friendToAdd.getUserName(), friendToAdd);
                }

                setNewGPSPosition(LocationUpdatesService.takeLastLocation());
            }
        }
    }

    /**
     * Prunes stale entries, then writes every remaining friend as a JSON string. An empty cache
     * removes the key instead of storing an empty set.
     */
    private void cleanAndSaveDBs() {

        ArrayList<Friend> removableFriends = new ArrayList<>();
        synchronized (mFriendsDB) {
            // Drop non-favorite friends without messages that have not been updated for two days
            for (Friend item : mFriendsDB.values()) {
                if (item.getTimeFromLastUpdate() > 172800L && !item.getIsFavorite() && !item.hasMessages()) {
                    removableFriends.add(item);
                }
            }

            for (Friend item : removableFriends) {
                mFriendsDB.remove(item.getUserName());
            }

            Set<String> FriendsJSONStringSet = new HashSet<String>();
            if (mFriendsDB.size() > 0) {
                for (Friend item : mFriendsDB.values()) {
                    JSONObject currentObject = item.toJSONObject();
                    if (currentObject != null) {
                        FriendsJSONStringSet.add(currentObject.toString());
                    }
                }
                mPrefsDB.edit().putStringSet("gec_livesharing_database", FriendsJSONStringSet).apply();
            } else {
                mPrefsDB.edit().remove("gec_livesharing_database").apply();
            }
        }

        // The poll times are saved together with the cache, so after a restart the pollers resume
        // with incremental requests rather than starting from zero.
        mPrefs.edit().putLong("livesharing_lastlistfriend",mLastGetFriends).apply();

        mPrefs.edit().putLong("livesharing_lastinfomessages", mLastGetFriendsMessages).apply();

        mPrefs.edit().putLong("livesharing_lastinfoall",mLastGetPosAll).apply();
        mPrefs.edit().putLong("livesharing_lastinfofavorites",mLastGetPosFavorites).apply();

        mPrefs.edit().putLong("livesharing_lastmyboatall",mLastGetMyBoatAll).apply();
        mPrefs.edit().putLong("livesharing_lastmyboatfavorites",mLastGetMyBoatFavorites).apply();

        mPrefs.edit().putLong("livesharing_lastmyboatallfull",mLastGetMyBoatAllFull).apply();
        mPrefs.edit().putLong("livesharing_lastmyboatfavoritesfull",mLastGetMyBoatFavoritesFull).apply();
    }

    /***** FRIENDS MANAGEMENT METHODS *****/

    private void getFriendsFromAPI() {

        // Fetches the friend list and the public users. When sharing is inactive, the update mode
        // is FriendsNone or the user is logged out, nothing is requested.
        if (!getIsActive() || getUpdateStatus() == Friend.FriendType.FriendsNone || !GECServer.get().isUserLoggedIn()) {
        } else {

            Log.i(TAG, "LS Handler : Running getFriendsFromAPI");

            // The "since" time is one day before the last list poll, but never earlier than two
            // days ago. For example, with now = 1,000,000 and last = 990,000 it sends 903,600;
            // with an empty cache the 0 is raised to 827,200.
            long lastGetFriendsToRemove = mFriendsDB.size() > 0 ? (mLastGetFriends - 86400L) : 0;
            if (lastGetFriendsToRemove < (new Date().getTime() / 1000) - 172800L) {
                lastGetFriendsToRemove = (new Date().getTime() / 1000) - 172800L;
            }

            final JSONObject jsonReq = new JSONObject();
            try {
                jsonReq.put(Friend.FRIENDS_TIME_KEY, lastGetFriendsToRemove);
                // Asks the server to include public users in the reply.
                jsonReq.put(Friend.FRIENDS_PUBLIC_KEY, 1);

            } catch (JSONException e) {
                Log.d(TAG, "Error while setting json parameters: " + e.getMessage());

                return;
            }


            JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsGetListFriends.php");

            ArrayList<String> newFriends = new ArrayList<String>();
            ArrayList<String> remainFriends = new ArrayList<String>();
            ArrayList<String> publicUsers = new ArrayList<String>();
            if (null != jsonRes) {
                Log.d(TAG, "FriendsGetListFriends.php Received from synchronus: " + jsonRes.toString());
                String errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
                if (errCode == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {
                    // The poll time is set as soon as the reply is accepted, before parsing, so a
                    // parse error does not cause a faster retry.
                    mLastGetFriends = (new Date().getTime() / 1000);

                    try {

                        JSONArray jsonArrayFriends = jsonRes.optJSONArray(Friend.FRIENDS_USERS_KEY);
                        if (jsonArrayFriends != null) {

                            for (int i = 0; i < jsonArrayFriends.length(); i++) {

                                JSONObject jsonFriend = jsonArrayFriends.getJSONObject(i);

                                // getString throws when the key is missing; the catch below then
                                // ends parsing, but names already collected are still applied.
                                String userName = jsonFriend.getString(Friend.FRIENDS_USERSHARE_KEY);
                                if (userName != null) {
                                    remainFriends.add(userName);
                                }
                            }
                        }

                        jsonArrayFriends = jsonRes.optJSONArray(Friend.FRIENDS_PUBLICS_KEY);
                        if (jsonArrayFriends != null) {

                            for (int i = 0; i < jsonArrayFriends.length(); i++) {

                                JSONObject jsonFriend = jsonArrayFriends.getJSONObject(i);

                                String userName = jsonFriend.getString(Friend.FRIENDS_USERSHARE_KEY);
                                if (userName != null) {
                                    publicUsers.add(userName);
                                }
                            }
                        }

                        Log.d(TAG, "End database update");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "Lists " + remainFriends + publicUsers);
                    synchronized (mFriendsDB) {
                        // Favourites missing from the returned list lose their favourite flag but
                        // stay in the cache.
                        for (Friend friend : getAllFavoriteFriends(false)) {
                            if (!remainFriends.contains(friend.getUserName())) {
                                friend.setIsFavorite(false, false);
                            }
                        }



                        // Each listed friend becomes a favourite; names not yet cached are created
                        // and queued for an immediate detail fetch.
                        for (String remFriend : remainFriends) {
                            Friend realFriend = mFriendsDB.get(remFriend);
                            if (realFriend == null) {
                                realFriend = new Friend(remFriend, mAppContext);
                                mFriendsDB.put(remFriend, realFriend);
                                newFriends.add(remFriend);
                            }
                            if (!realFriend.getIsFavorite()) {
                                realFriend.setIsFavorite(true, false);
                            }

                        }

                        // Public users are cached but not made favourites, so in favourites-only
                        // modes they are not drawn or polled.
                        for (String remFriend : publicUsers) {
                            Friend realFriend = mFriendsDB.get(remFriend);
                            if (realFriend == null) {
                                realFriend = new Friend(remFriend, mAppContext);
                                mFriendsDB.put(remFriend, realFriend);
                                newFriends.add(remFriend);

                            }
                        }
                    }
                }
            }
            // New users are fetched at once on this worker thread, with a "since" time of 0,
            // instead of waiting up to 300 s for the next periodic poll.
            if (newFriends.size() > 0) {
                getFriendsUpdateFromAPI(newFriends);
                getMyBoatFriendsFromAPI(newFriends);
            }
            Log.i(TAG, "LS Handler : Running getFriendsFromAPI - DONE");
        }


    }

    /**
     * Requests boat profiles. With a non-empty list only those users are asked for; with null or
     * an empty list the request covers every cached friend, or only favourites and highlighted
     * friends when the update mode is FriendsFavorite.
     */
    private void getMyBoatFriendsFromAPI(ArrayList<String> usersToGet) {

        JSONObject jsonReq = new JSONObject();
        JSONArray jsonArrayUsers = new JSONArray();


        if(!getIsActive() || getUpdateStatus() == Friend.FriendType.FriendsNone || !GECServer.get().isUserLoggedIn()) {
        } else {

            Log.i(TAG, "LS Handler : Running getMyBoatFriendsFromAPI");

            if (usersToGet != null && usersToGet.size() > 0) {
                for (String user: usersToGet
                     ) {

                    JSONObject jsonUser = new JSONObject();
                    try {
                        jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, user);
                        jsonArrayUsers.put(jsonUser);
                    } catch (JSONException ie) {
                        Log.i(TAG, "Creating user list array " + ie.getMessage());
                    }
                }
            }
            else {

                synchronized (mFriendsDB) {
                    if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                        for (Friend friend : getAllFavoriteFriends(false)) {

                            JSONObject jsonUser = new JSONObject();
                            try {
                                jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, friend.getUserName());
                                jsonArrayUsers.put(jsonUser);
                            } catch (JSONException ie) {
                                Log.i(TAG, "Creating user list array " + ie.getMessage());
                            }

                        }
                    } else {
                        for (Friend friend : getAllFriends(false)) {

                            JSONObject jsonUser = new JSONObject();
                            try {
                                jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, friend.getUserName());
                                jsonArrayUsers.put(jsonUser);
                            } catch (JSONException ie) {
                                Log.i(TAG, "Creating user list array " + ie.getMessage());
                            }

                        }
                    }
                }
            }


            if(jsonArrayUsers.length() > 0) {
                MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap");

                long lastGetFriendsToRemove = 0;

                // A full update (time 0) is requested at most every two days
                if (usersToGet == null || usersToGet.size() <= 0) {
                    // Example in favourites mode: if the last full request was three days ago,
                    // time 0 is sent and mLastGetMyBoatFavoritesFull becomes now; if it was one
                    // day ago, time is mLastGetMyBoatFavorites − 10. The full-request time is
                    // recorded while the request is built.
                    if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                        if (((new Date().getTime() / 1000) - mLastGetMyBoatFavoritesFull) > 172800L) {
                            mLastGetMyBoatFavoritesFull = (new Date().getTime() / 1000);
                        } else {
                            lastGetFriendsToRemove = (mLastGetMyBoatFavorites - FRIENDS_DELAY_BUFFER);
                        }
                    } else {
                        if (((new Date().getTime() / 1000) - mLastGetMyBoatAllFull) > 172800L) {
                            mLastGetMyBoatAllFull = (new Date().getTime() / 1000);
                        } else {
                            lastGetFriendsToRemove = (mLastGetMyBoatAll - FRIENDS_DELAY_BUFFER);
                        }
                    }
                }

                try {

                    // A zero or recent-zero timestamp minus the 10-second buffer goes negative (0
                    // − 10 = −10), and the request sends 0 instead.
                    if (lastGetFriendsToRemove < 0)
                        lastGetFriendsToRemove = 0;

                    jsonReq.put(Friend.FRIENDS_TIME_KEY, lastGetFriendsToRemove);
                    jsonReq.put(Friend.FRIENDS_USERS_KEY, jsonArrayUsers);
                    jsonReq.put(Friend.FRIENDS_PUBLICS_KEY, 1);

                } catch (JSONException e) {
                    Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                }

                JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "AskUserBoatInfo.php");
                String errCode;
                if (null != jsonRes) {

                    errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
                    if (errCode == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {
                        Log.d(TAG, "Received update friends: " + jsonRes.toString());

                        // Only the periodic poll moves the incremental timestamps; targeted
                        // fetches for new users leave them alone.
                        if (usersToGet == null || usersToGet.size()<1) {
                            if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                                mLastGetMyBoatFavorites = (new Date().getTime() / 1000);
                            } else {
                                mLastGetMyBoatAll = (new Date().getTime() / 1000);
                            }
                        }

                        setNewMyBoatForFriends(jsonRes);

                        // Only the periodic poll, which passes null, saves the cache here;
                        // targeted fetches rely on the regular saves.
                        if (usersToGet == null)
                            cleanAndSaveDBs();
                    }
                }
            }
            Log.i(TAG, "LS Handler : Running getMyBoatFriendsFromAPI - DONE");
        }
    }

    /**
     * Merges boat profiles into the cache. An entry with the NO_GEC_USER2 error removes that
     * friend, NO_USER clears their boat data, and any other error is ignored. A literal "NULL"
     * string from the server counts as missing.
     */
    private void setNewMyBoatForFriends(JSONObject jsonContent) {
        JSONObject jsonFriend;

        JSONArray jsonArrayFriends = jsonContent.optJSONArray(Friend.FRIENDS_USERS_KEY);

        if (jsonArrayFriends != null && jsonArrayFriends.length() > 0) {
            String errCode;
            synchronized (mFriendsDB) {
                for (int i = 0; i < jsonArrayFriends.length(); i++) {
                    try {
                        jsonFriend = jsonArrayFriends.getJSONObject(i);
                        if (null != jsonFriend) {
                            errCode = jsonFriend.optString(Friend.FRIENDS_ERROR_KEY);
                            if (errCode != null && !errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_ERROR)) {
                                if (errCode != null && errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_GEC_USER2)) {
                                    // getFriend returns the user's own entry for a matching
                                    // username, and removeFriend then removes that username from
                                    // the cache.
                                    Friend friend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                    if (friend != null) {
                                        removeFriend(friend);
                                    }
                                } else if (errCode != null && errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_USER)) {
                                    Friend friend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                    if (friend != null) {
                                        friend.resetMyBoatData();
                                    }
                                }
                            } else {
                                Friend realFriend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                if (realFriend == null) {
                                    realFriend = new Friend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY), mAppContext);
                                    addFriend(realFriend);
                                }

                                if (realFriend != null) {

                                    String usernameCaptain = jsonFriend.optString(Friend.FRIENDS_MYBOAT_NAME_KEY);
                                    if (usernameCaptain!= null && !usernameCaptain.equalsIgnoreCase("NULL"))
                                        realFriend.setCaptainName(usernameCaptain);
                                    else
                                        realFriend.setCaptainName("");

                                    String boatName = jsonFriend.optString(Friend.FRIENDS_MYBOAT_BOATNAME_KEY);
                                    if( boatName != null && !boatName.equalsIgnoreCase("NULL"))
                                        realFriend.setBoatName(boatName);
                                    else
                                        realFriend.setBoatName("");

                                    JSONArray interests = jsonFriend.optJSONArray(Friend.FRIENDS_MYBOAT_INTERESTS_KEY);
                                    if(interests != null && interests.length() > 0) {

                                        HashSet<Integer> allInterests = new HashSet<Integer>();

                                        for (int j = 0; j < interests.length(); j++) {
                                            JSONObject interestItem = interests.getJSONObject(j);
                                            if (null != interestItem) {
                                                // getInt throws when a class is missing; the catch
                                                // then skips the rest of this entry, but the fields
                                                // already set above stay.
                                                allInterests.add(interestItem.getInt(Friend.FRIENDS_MYBOAT_CLASS_KEY));
                                            }
                                        }
                                        realFriend.setInterests(allInterests);
                                    } else
                                        realFriend.setInterests(null);

                                    String boatPhone = jsonFriend.optString(Friend.FRIENDS_MYBOAT_PHONE_KEY);
                                    if(boatPhone != null && !boatPhone.equalsIgnoreCase("NULL"))
                                        realFriend.setPhoneNumber(boatPhone);
                                    else
                                        realFriend.setPhoneNumber("");

                                    realFriend.setMmsi(jsonFriend.optInt(Friend.FRIENDS_MYBOAT_MMS_KEY,0));

                                    // Missing dimensions are stored as -1.
                                    realFriend.setBoatDraft((float)jsonFriend.optDouble(Friend.FRIENDS_MYBOAT_DRAFT_KEY, -1));
                                    realFriend.setBoatHeight((float)jsonFriend.optDouble(Friend.FRIENDS_MYBOAT_HEIGHT_KEY, -1));
                                    realFriend.setBoatLength((float)jsonFriend.optDouble(Friend.FRIENDS_MYBOAT_LENGTH_KEY, -1));
                                    realFriend.setBoatBeam((float) jsonFriend.optDouble(Friend.FRIENDS_MYBOAT_BEAM_KEY, -1));
                                    // The server's propulsion value is shifted down by one before
                                    // lookup; when the key is missing, 4 − 1 = 3 is passed.
                                    realFriend.setPropulsion(Utility.propulsionString(jsonFriend.optInt(Friend.FRIENDS_MYBOAT_PROP_KEY, 4)-1));

                                    String avatarIcon64 = jsonFriend.optString(Friend.FRIENDS_MYBOAT_ICON_KEY);
                                    if(avatarIcon64 != null && !avatarIcon64.equalsIgnoreCase("NULL"))
                                        realFriend.setAvatarBase64(avatarIcon64);
                                    else
                                        realFriend.setAvatarBase64("");


                                    // With a one-entry reply, the info broadcast names that user;
                                    // larger replies send a single broadcast without a name after
                                    // the loop.
                                    if (jsonArrayFriends.length() == 1) {
                                        Intent intent = new Intent("Gec_Event_LSInfoChanged");
                                        intent.putExtra("Username", realFriend.getUserName());
                                        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "Updating the users position: " + e.getMessage());
                    }
                }
                if (jsonArrayFriends.length() > 1) {
                    Intent intent = new Intent("Gec_Event_LSInfoChanged");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                }
            }
        }

    }


    /**
     * Fetches positions and instrument data, for the given users or, when the list is null or
     * empty, for the cached friends chosen by the update mode. Targeted fetches send time 0 to get
     * the latest data regardless of age.
     */
    private void getFriendsUpdateFromAPI(ArrayList<String> usersToGet) {

        if(getIsActive() == true && getUpdateStatus() != Friend.FriendType.FriendsNone && GECServer.get().isUserLoggedIn() == true) {

            JSONObject jsonReq = new JSONObject();
            JSONArray jsonArrayUsers = new JSONArray();

            Log.i(TAG, "LS Handler : Running getFriendsUpdateFromAPI");

            if (usersToGet != null && usersToGet.size() > 0) {
                for (String user: usersToGet
                     ) {

                    JSONObject jsonUser = new JSONObject();
                    try {
                        jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, user);
                        jsonArrayUsers.put(jsonUser);
                    } catch (JSONException ie) {
                        Log.i(TAG, "Creating user list array " + ie.getMessage());
                    }
                }
            }
            else {
                synchronized (mFriendsDB) {
                    if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                        for (Friend friend : getAllFavoriteFriends(false)) {
                            JSONObject jsonUser = new JSONObject();
                            try {
                                jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, friend.getUserName());
                                jsonArrayUsers.put(jsonUser);
                            } catch (JSONException ie) {
                                Log.i(TAG, "Creating user list array " + ie.getMessage());
                            }

                        }
                    } else {
                        for (Friend friend : getAllFriends(false)) {
                            JSONObject jsonUser = new JSONObject();
                            try {
                                jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, friend.getUserName());
                                jsonArrayUsers.put(jsonUser);
                            } catch (JSONException ie) {
                                Log.i(TAG, "Creating user list array " + ie.getMessage());
                            }
                        }
                    }
                }
            }

            if(jsonArrayUsers.length() > 0) {
                try {
                    long lastGetFriendsToRemove = 0;

                    if (usersToGet == null || usersToGet.size() <= 0) {
                        if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                            // The request starts 10 s before the last poll. For example, last =
                            // 1,000,000 sends 999,990, so updates stamped near the previous poll
                            // are asked for again.
                            lastGetFriendsToRemove = mLastGetPosFavorites - FRIENDS_DELAY_BUFFER;
                        } else {
                            lastGetFriendsToRemove = mLastGetPosAll - FRIENDS_DELAY_BUFFER;
                        }
                    }

                    if (lastGetFriendsToRemove < 0)
                        lastGetFriendsToRemove = 0;


                    jsonReq.put(Friend.FRIENDS_TIME_KEY, lastGetFriendsToRemove);
                    jsonReq.put(Friend.FRIENDS_USERS_KEY, jsonArrayUsers);
                } catch (JSONException e) {
                    Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                }


                JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsGetPosFriends.php");
                String errCode;
                if (null != jsonRes) {
                    errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
                    if (errCode == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {
                        if (usersToGet == null || usersToGet.size() < 1) {
                            if (getUpdateStatus() == Friend.FriendType.FriendsFavorite) {
                                mLastGetPosFavorites = (new Date().getTime() / 1000);
                            } else {
                                mLastGetPosAll = (new Date().getTime() / 1000);
                            }
                        }
                        setNewPositionForFriends(jsonRes);
                    }
                }
            }
            Log.i(TAG, "LS Handler : Running getFriendsUpdateFromAPI - DONE");
        }

    }

    /**
     * Applies position replies with the same per-entry error handling as boat info, except that
     * NO_USER resets navigation data. Missing values become fixed markers: -9999 for coordinates,
     * -1 for speed, Float.MAX_VALUE for angles, -1000 for altitude and 1000 for depth.
     */
    private void setNewPositionForFriends(JSONObject jsonContent) {
        JSONObject jsonFriend;

        JSONArray jsonArrayFriends = jsonContent.optJSONArray(Friend.FRIENDS_USERS_KEY);

        if (jsonArrayFriends != null && jsonArrayFriends.length() > 0) {
            String errCode;
            synchronized (mFriendsDB) {
                for (int i = 0; i < jsonArrayFriends.length(); i++) {
                    try {
                        jsonFriend = jsonArrayFriends.getJSONObject(i);
                        if (null != jsonFriend) {
                            errCode = jsonFriend.optString(Friend.FRIENDS_ERROR_KEY);
                            if (errCode != null && !errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_ERROR)) {
                                if (errCode != null && errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_GEC_USER2)) {
                                    Friend friend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                    if (friend != null) {
                                        removeFriend(friend);
                                    }
                                } else if (errCode != null && errCode.equalsIgnoreCase(Friend.FRIENDS_ERROR_NO_USER)) {
                                    Friend friend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                    if (friend != null) {
                                        friend.resetNavigationData();
                                    }
                                }
                            } else {

                                Friend realFriend = getFriend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY));
                                if (realFriend == null) {
                                    realFriend = new Friend(jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY), mAppContext);
                                    addFriend(realFriend);
                                }

                                if (realFriend != null) {

                                    realFriend.updatePosition(jsonFriend.optDouble(Friend.FRIENDS_LAT_KEY, -9999), jsonFriend.optDouble(Friend.FRIENDS_LON_KEY, -9999));
                                    realFriend.updateSpeed((float) jsonFriend.optDouble(Friend.FRIENDS_SPEED_KEY, -1));
                                    realFriend.updateCourse((float) jsonFriend.optDouble(Friend.FRIENDS_DIR_KEY, Float.MAX_VALUE));
                                    realFriend.setAltitude((float)jsonFriend.optDouble(Friend.FRIENDS_ALTITUDE_KEY, -1000));
                                    realFriend.updateHeadingTrue((float) jsonFriend.optDouble(Friend.FRIENDS_HEADING_KEY, Float.MAX_VALUE));
                                    realFriend.setDepth((float)jsonFriend.optDouble(Friend.FRIENDS_DEPTH_KEY, 1000));
                                    realFriend.setWindSpeed((float)jsonFriend.optDouble(Friend.FRIENDS_WSPEED_KEY, -1));
                                    realFriend.setWindDir((float) jsonFriend.optDouble(Friend.FRIENDS_WDIR_KEY, Float.MAX_VALUE));

                                    // A wind-reference flag of "1" means true wind, so apparent
                                    // wind is set only for other values; a missing key means not
                                    // apparent. The north flag below follows the same rule.
                                    if(jsonFriend.has(Friend.FRIENDS_WDIR_TRUE_KEY))
                                        realFriend.setIsWindApparent(!(jsonFriend.optString(Friend.FRIENDS_WDIR_TRUE_KEY, "1")).equals("1"));
                                    else
                                        realFriend.setIsWindApparent(false);

                                    if(jsonFriend.has(Friend.FRIENDS_WDIR_NORTH_KEY))
                                        realFriend.setIsWindDirAngle(!(jsonFriend.optString(Friend.FRIENDS_WDIR_NORTH_KEY, "1")).equals("1"));
                                    else
                                        realFriend.setIsWindDirAngle(false);

                                    // The public-folder flag is set only for the string "1".
                                    if(jsonFriend.has(Friend.FRIENDS_PUBLIC_FOLDER_KEY))
                                        realFriend.setHasPublicFolder((jsonFriend.optString(Friend.FRIENDS_PUBLIC_FOLDER_KEY,"0").equals("1")));
                                    else
                                        realFriend.setHasPublicFolder(false);

                                    // Distance and bearing relative to the device are recalculated
                                    // from the last accepted fix.
                                    if(mLastLocationGPS != null)
                                        realFriend.newGPSPosition(mLastLocationGPS);

                                    // -999 marks a missing timestamp, so the friend's last-update
                                    // time is left unchanged.
                                    Long timestamp = jsonFriend.optLong(Friend.FRIENDS_TIME_KEY, -999);
                                    if(timestamp != -999)
                                        realFriend.updateTime(timestamp);

                                    // Position changes use the overlay event, not the info event,
                                    // so the map redraws markers.
                                    if (jsonArrayFriends.length() == 1) {
                                        Intent intent = new Intent("Gec_Event_LSOverlayChanged");
                                        intent.putExtra("Username", realFriend.getUserName());
                                        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "Updating the users position: " + e.getMessage());
                    }
                }
                if (jsonArrayFriends.length() > 1) {
                    Intent intent = new Intent("Gec_Event_LSOverlayChanged");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Fetches messages since the last message poll; the first run sends 0. A sender who is not
     * cached is created and then fetched in detail, unless the message has the deleted status,
     * which is the case the existing comment below refers to.
     */
    private void getFriendsMessagesFromAPI() {

        if(!getIsActive() || !GECServer.get().isUserLoggedIn())
            return;


        long lastGetMessages = mLastGetFriendsMessages;

        if(lastGetMessages < 0)
            lastGetMessages = 0;

        final JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put(Friend.FRIENDS_TIME_KEY, lastGetMessages);

        } catch (JSONException e) {
            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());

            return;
        }

        JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsGetMessages.php");

        ArrayList<String> newFriends = new ArrayList<String>();
        if (null != jsonRes) {
            String errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
            if (errCode != null && !Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {

            } else {
                try {
                    JSONArray jsonArrayMessages = jsonRes.optJSONArray(Friend.FRIENDS_MESSAGES_KEY);
                    if(jsonArrayMessages != null) {
                        synchronized (mFriendsDB) {

                            FriendMessage currentFriendMessage, updatedFriendMessage;
                            Friend realFriend;

                            for (int i = 0; i < jsonArrayMessages.length(); i++) {

                                JSONObject jsonFriendMessage = jsonArrayMessages.getJSONObject(i);

                                if (null != jsonFriendMessage) {

                                    currentFriendMessage = FriendMessage.createFriendMessage(mAppContext, jsonFriendMessage);

                                    if (currentFriendMessage != null) {

                                        realFriend = getFriend(currentFriendMessage.getFriendUserName());

                                        if (realFriend == null && currentFriendMessage.getStatus() != FriendMessage.FriendMessageStatus.FriendsMessageDeleted) {
                                            realFriend = new Friend(currentFriendMessage.getFriendUserName(), mAppContext);
                                            mFriendsDB.put(realFriend.getUserName(), realFriend);
                                            newFriends.add(realFriend.getUserName());
                                        }

                                        // Deleted messages from unknown friends are ignored
                                        if (realFriend == null)
                                            continue;

                                        updatedFriendMessage = realFriend.addMessage(currentFriendMessage);

                                        if (updatedFriendMessage != null) {

                                            // A server message marked read marks a stored unread
                                            // copy as read; a stored copy with the deleted status
                                            // is removed from the friend.
                                            if (currentFriendMessage.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageRead
                                                    && updatedFriendMessage.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageNotRead) {
                                                updatedFriendMessage.setStatus(FriendMessage.FriendMessageStatus.FriendsMessageRead);
                                            } else if (realFriend != null && updatedFriendMessage.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageDeleted) {
                                                realFriend.deleteMessage(updatedFriendMessage);
                                            }
                                        }

                                        // On the first full fetch no per-user broadcasts are sent;
                                        // the single broadcast after the loop covers the bulk
                                        // load.
                                        if (lastGetMessages <= 0) {

                                        } else {
                                            // After the first poll, each message for which
                                            // addMessage returned null triggers an info broadcast
                                            // naming its sender.
                                            if(updatedFriendMessage == null) {

                                                Intent intent = new Intent("Gec_Event_LSInfoChanged");
                                                intent.putExtra("Username", realFriend.getUserName());
                                                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

                                            }
                                        }

                                    }
                                }
                            }

                            if (jsonArrayMessages.length() > 0) {
                                Intent intent = new Intent("Gec_Event_LSInfoChanged");
                                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                            }
                        }
                    }

                    // The poll time moves forward only if parsing finished without a
                    // JSONException; otherwise the same range is asked for again.
                    mLastGetFriendsMessages = (new Date().getTime() / 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(newFriends.size() > 0) {
                    getFriendsUpdateFromAPI(newFriends);
                    getMyBoatFriendsFromAPI(newFriends);
                }

                Log.i(TAG, "LS Handler : Running getPendingMessages - DONE");
            }
        }


    }

    /**
     * Uploads the last fix with instrument data. It sends only when the fix is more than 10
     * distance units from the last sent position, when more than 90 s have passed since the last
     * upload, or when the user's own entry had no position yet. Unknown values are sent as JSON
     * null.
     */
    private synchronized void sendPosToFriendsWithAPI() {

        Log.d(TAG, "LSPOSDEBUG Sending position to server");

        boolean alreadyPosAvailable = false;
        myGeoPoint tmpGPSPosition = new myGeoPoint(mLastLocationGPS);

        // The first fix seeds the user's own position and forces a send, because the distance test
        // below would otherwise compare the fix with itself.
        if(mLastLocationGPS != null && Friend.mySelf(mAppContext).getPosition() == null) {
            Friend.mySelf(mAppContext).updatePosition(mLastLocationGPS.getLatitude() , mLastLocationGPS.getLongitude());

            alreadyPosAvailable = true;
        }

        if(mLastLocationGPS != null
                && Friend.mySelf(mAppContext).getPosition() != null)

        {

            // The user's own entry changes only when a send happens, so the distance is measured
            // from the last sent position. For example, 5 units of movement 60 s after the last
            // send is skipped, and the same fix at 91 s is sent.
            if ((tmpGPSPosition.distanceTo(Friend.mySelf(mAppContext).getPosition()) > 10
                    || new Date().getTime() / 1000 - getLastSendPosFriendsDate() > delaySendPos() * 6
                    || alreadyPosAvailable == true)) {

                Friend.mySelf(mAppContext).updatePosition(mLastLocationGPS.getLatitude(), mLastLocationGPS.getLongitude());
                Friend.mySelf(mAppContext).updateTime(mLastLocationGPS.getTime() / 1000);

                if (mLastLocationGPS.getSpeed() >= 0)
                    Friend.mySelf(mAppContext).updateSpeed(mLastLocationGPS.getSpeed());
                else
                    Friend.mySelf(mAppContext).updateSpeed(-1);

                // Course is taken from the GPS bearing only while moving; when stopped, the
                // previous course stays.
                if (mLastLocationGPS.getSpeed() > 0)
                    Friend.mySelf(mAppContext).updateCourse(mLastLocationGPS.getBearing());


                if (ExternalDataManager.get(mAppContext).mHeadingIsAvailable == true)  {
                    Friend.mySelf(mAppContext).updateHeadingTrue(ExternalDataManager.get(mAppContext).mLastHeading.getTrueHeading());
                    Friend.mySelf(mAppContext).updateHeadingMagnetic(ExternalDataManager.get(mAppContext).mLastHeading.getMagneticHeading());
                }
                else
                {
                    Friend.mySelf(mAppContext).updateHeadingTrue( Float.MAX_VALUE);
                    Friend.mySelf(mAppContext).updateHeadingMagnetic( Float.MAX_VALUE);
                }


                Friend.mySelf(mAppContext).setAltitude((float)mLastLocationGPS.getAltitude());


                if(ExternalDataManager.get(mAppContext).mDepthIsAvailable == true)
                    Friend.mySelf(mAppContext).setDepth((float)ExternalDataManager.get(mAppContext).mDepth);
                else
                    Friend.mySelf(mAppContext).setDepth(1000);

                if(ExternalDataManager.get(mAppContext).mWindIsAvailable == true)
                {
                    Friend.mySelf(mAppContext).setWindDir((float)ExternalDataManager.get(mAppContext).mWindDir);
                    Friend.mySelf(mAppContext).setWindSpeed((float)ExternalDataManager.get(mAppContext).mWindSpeed);
                    Friend.mySelf(mAppContext).setIsWindApparent(ExternalDataManager.get(mAppContext).mWindIsApparent);
                    Friend.mySelf(mAppContext).setIsWindDirAngle(ExternalDataManager.get(mAppContext).mWindDirIsAngle);
                }
                else
                {
                    Friend.mySelf(mAppContext).setWindDir(Float.MAX_VALUE);
                    Friend.mySelf(mAppContext).setWindSpeed(-1);
                    Friend.mySelf(mAppContext).setIsWindApparent(false);
                    Friend.mySelf(mAppContext).setIsWindDirAngle(false);
                }



                JSONObject gpsJSON;
                JSONObject jsonData = new JSONObject();

                try {

                    gpsJSON = new JSONObject();
                    gpsJSON.put(Friend.FRIENDS_TIME_KEY, mLastLocationGPS.getTime() / 1000);
                    gpsJSON.put(Friend.FRIENDS_LAT_KEY, Friend.mySelf(mAppContext).getLatitude());
                    gpsJSON.put(Friend.FRIENDS_LON_KEY, Friend.mySelf(mAppContext).getLongitude());
                    if(Friend.mySelf(mAppContext).getSpeed() != -1)
                        gpsJSON.put(Friend.FRIENDS_SPEED_KEY, Friend.mySelf(mAppContext).getSpeed());
                    else
                        gpsJSON.put(Friend.FRIENDS_SPEED_KEY, JSONObject.NULL);

                    // When stopped (speed exactly 0), the direction sent is the heading if known;
                    // otherwise it is the course, or null if neither is known.
                    if(mLastLocationGPS.getSpeed() == 0 && Friend.mySelf(mAppContext).getHeading() != Float.MAX_VALUE)
                        gpsJSON.put(Friend.FRIENDS_DIR_KEY, Friend.mySelf(mAppContext).getHeading());
                    else if(Friend.mySelf(mAppContext).getCourse() != Float.MAX_VALUE)
                        gpsJSON.put(Friend.FRIENDS_DIR_KEY, Friend.mySelf(mAppContext).getCourse());
                    else
                        gpsJSON.put(Friend.FRIENDS_DIR_KEY, JSONObject.NULL);

                    if(Friend.mySelf(mAppContext).getHeading() != Float.MAX_VALUE)
                        gpsJSON.put(Friend.FRIENDS_HEADING_KEY, Friend.mySelf(mAppContext).getHeading());
                    else
                        gpsJSON.put(Friend.FRIENDS_HEADING_KEY, JSONObject.NULL);

                    if(Friend.mySelf(mAppContext).getAltitude() != -1)
                        gpsJSON.put(Friend.FRIENDS_ALTITUDE_KEY, Friend.mySelf(mAppContext).getAltitude());
                    else
                        gpsJSON.put(Friend.FRIENDS_ALTITUDE_KEY, JSONObject.NULL);

                    if(Friend.mySelf(mAppContext).getDepth() != 1000)
                        gpsJSON.put(Friend.FRIENDS_DEPTH_KEY, Friend.mySelf(mAppContext).getDepth());
                    else
                        gpsJSON.put(Friend.FRIENDS_DEPTH_KEY, JSONObject.NULL);

                    if(Friend.mySelf(mAppContext).getWindDir() != Float.MAX_VALUE) {
                        gpsJSON.put(Friend.FRIENDS_WDIR_KEY, Friend.mySelf(mAppContext).getWindDir());
                        // Wind reference flags go out as "0"/"1" strings, matching the way
                        // setNewPositionForFriends reads them back.
                        gpsJSON.put(Friend.FRIENDS_WDIR_TRUE_KEY, Friend.mySelf(mAppContext).isWindApparent() ? "0" : "1");
                        gpsJSON.put(Friend.FRIENDS_WDIR_NORTH_KEY, Friend.mySelf(mAppContext).isWindDirAngle() ? "0" : "1");
                    }
                    else {
                        gpsJSON.put(Friend.FRIENDS_WDIR_KEY, JSONObject.NULL);
                        gpsJSON.put(Friend.FRIENDS_WDIR_TRUE_KEY, JSONObject.NULL);
                        gpsJSON.put(Friend.FRIENDS_WDIR_NORTH_KEY, JSONObject.NULL);
                    }

                    if(Friend.mySelf(mAppContext).getWindSpeed() != -1)
                        gpsJSON.put(Friend.FRIENDS_WSPEED_KEY, Friend.mySelf(mAppContext).getWindSpeed());
                    else
                        gpsJSON.put(Friend.FRIENDS_WSPEED_KEY, JSONObject.NULL);

                    JSONArray gpsArrayJson = new JSONArray();
                    gpsArrayJson.put(gpsJSON);

                    jsonData.put(Friend.FRIENDS_DATA_KEY, gpsArrayJson);


                } catch (JSONException e) {
                    Log.d(TAG, "Error while setting json parameters: " + e.getMessage());

                    return;
                }


                // The last-send time is recorded only when the asynchronous request reports
                // success, so a failed send is retried on the next fix.
                if (GECServer.get().friendsASynchronousRequest(jsonData, "FriendsSendPos1.php") == true) {
                    long Snapshot = (new Date().getTime() / 1000);
                    setLastSendPosFriendsDate(new Date().getTime() / 1000);
                    Log.d("Position_debug", "Sent position succesfuly " + Snapshot);
                } else
                    Log.d("Position_debug", "Position update failed " + (new Date().getTime() / 1000));

            }
        }
    }

    /**
     * Each try* method cancels any pending post, then schedules its poller for the time left in
     * its period. For example, a 300 s period with the last poll 100 s ago posts after 200,000 ms;
     * an overdue poll posts after 10 ms.
     */
    private void tryGetFriendsFromAPI() {
        mHandler.removeCallbacks(mGetFriendsRunnable);
        long timeLeft = delayGetPos() * 20 - ((new Date().getTime() / 1000) - mLastGetFriends);

        if(timeLeft >= 1)
            mHandler.postDelayed(mGetFriendsRunnable, timeLeft*1000);
        else
            mHandler.postDelayed(mGetFriendsRunnable, 10);
    }

    private void tryGetMyBoatFriendsFromAPI() {
        mHandler.removeCallbacks(mGetFriendsMyBoatRunnable);
        long lastGet;

        // The timestamp for the current update mode is used, so switching modes uses that mode's
        // own last poll.
        if(getUpdateStatus() == Friend.FriendType.FriendsFavorite)
            lastGet = mLastGetMyBoatFavorites;
        else
            lastGet = mLastGetMyBoatAll;

        long timeLeft = delayGetPos() * 20 - ((new Date().getTime() / 1000) - lastGet);

        if(timeLeft >= 1)
            mHandler.postDelayed(mGetFriendsMyBoatRunnable, timeLeft*1000);
        else
            mHandler.postDelayed(mGetFriendsMyBoatRunnable, 10);
    }

    private void tryGetFriendsUpdateFromAPI() {
        mHandler.removeCallbacks(mGetFriendsUpdateRunnable);
        long lastGet;

        if(getUpdateStatus() == Friend.FriendType.FriendsFavorite)
            lastGet = mLastGetPosFavorites;
        else
            lastGet = mLastGetPosAll;

        // Positions use the base 15 s period with no multiplier.
        long timeLeft = delayGetPos() - ((new Date().getTime() / 1000) - lastGet);

        if(timeLeft >= 1)
            mHandler.postDelayed(mGetFriendsUpdateRunnable, timeLeft*1000);
        else
            mHandler.postDelayed(mGetFriendsUpdateRunnable, 10);
    }

    private void tryGetFriendsMessagesFromAPI() {
        mHandler.removeCallbacks(mGetFriendsMessagesRunnable);
        long timeLeft = delayGetPos() * 20 - ((new Date().getTime() / 1000) - mLastGetFriendsMessages);

        if(timeLeft >= 1)
            mHandler.postDelayed(mGetFriendsMessagesRunnable, timeLeft*1000);
        else
            mHandler.postDelayed(mGetFriendsMessagesRunnable, 10);
    }


    /**
     * Each poller removes its other pending posts so that only one chain runs. It runs the network
     * call on a new thread, since mHandler runs on the main thread, and re-posts itself at once
     * (300,000 ms here), whether or not the worker has finished.
     */
    private Runnable mGetFriendsRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);

            Log.i(TAG, "LS Handler : Launching getFriendsFromAPI");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFriendsFromAPI();
                }
            }).start();

            mHandler.postDelayed(this, (20000L*delayGetPos()));
        }
    };

    private Runnable mGetFriendsMyBoatRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);

            Log.i(TAG, "LS Handler : Launching getMyBoatFriendsFromAPI");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getMyBoatFriendsFromAPI(null);
                }
            }).start();

            mHandler.postDelayed(this, (20000L*delayGetPos()));
        }
    };

    /**
     * Position poller; it re-posts every 1000 × 15 = 15,000 ms.
     */
    private Runnable mGetFriendsUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);

            Log.i(TAG, "LS Handler : Launching getFriendsUpdateFromAPI");


            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFriendsUpdateFromAPI(null);
                }
            }).start();

            mHandler.postDelayed(this, (1000L*delayGetPos()));
        }
    };

    private Runnable mGetFriendsMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);

            Log.i(TAG, "LS Handler : Launching getMyBoatFriendsFromAPI");


            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFriendsMessagesFromAPI();
                }
            }).start();


            mHandler.postDelayed(this, (20000L*delayGetPos()));
        }
    };


    /**
     * Makes a synchronous request on the calling thread. It returns true only when the server
     * reports no error and the last-info permission equals 1; it returns false when logged out,
     * offline or when there is no reply.
     */
    public Boolean isServerActive() {
        Boolean toretActive = false;

        if(GECServer.get().isUserLoggedIn() == false || NetworkStatusReceiver.isNetworkAvailable() == false)
            return false;

        final JSONObject jsonReq = new JSONObject();

        JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsGetPermission.php");
        if (null != jsonRes) {
            String errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
            if (errCode != null) {
                if (!Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {
                    return toretActive;
                }
            }

            if(jsonRes.optInt(Friend.FRIENDS_LASTINFO_KEY) == 1)
                toretActive = true;
        }

        return toretActive;

    }

    /**
     * The user's own entry is matched first and is returned even while sharing is inactive. Cached
     * friends are found only while active, with a case-sensitive username match.
     */
    public Friend getFriend(String username) {
        if(Friend.mySelf(mAppContext).getUserName().equals(username)) {
            return Friend.mySelf(mAppContext);
        }

        if (getIsActive() && mFriendsDB != null) {
            synchronized (mFriendsDB) {
                return mFriendsDB.get(username);
            }
        }

        return null;
    }

    /**
     * Linear scan that returns the first cached friend whose MMSI equals the argument, or null.
     */
    public Friend getFriendWithMMSI(int MMSI) {
        Friend realFriend = null;

        if (getIsActive() && mFriendsDB != null) {
            synchronized (mFriendsDB) {
                Collection<Friend> friendsCollection = mFriendsDB.values();
                Iterator<Friend> friendsIterator = friendsCollection.iterator();

                while (friendsIterator.hasNext()) {
                    Friend currentFriend = friendsIterator.next();
                    if (currentFriend.getMmsi() == MMSI) {
                        realFriend = currentFriend;
                        break;
                    }
                }
            }
        }

        return realFriend;
    }


    /**
     * Returns cached friends whose coordinates fall in the area. Favourite or highlighted friends
     * always qualify; others qualify only when onlyFavorites is false and they are not lost.
     * Returns an empty list while inactive or while drawing is FriendsNone.
     */
    public ArrayList<Friend> getInArea(myBoundingBox area, boolean onlyFavorites) {
        ArrayList<Friend> results = new ArrayList<>();

        if (getDrawingStatus() == Friend.FriendType.FriendsNone || getIsActive() == false || mFriendsDB == null) {
            return results;
        }

        synchronized (mFriendsDB) {
            Collection<Friend> friendsCollection = mFriendsDB.values();
            Iterator<Friend> friendsIterator = friendsCollection.iterator();
            while (friendsIterator.hasNext()) {
                Friend currentFriend = friendsIterator.next();

                if (area.contains((currentFriend.getLatitude()), (currentFriend.getLongitude()))) {
                    if (onlyFavorites) {
                        if (currentFriend.getIsFavorite() || currentFriend.getIsHighlighted()) {
                            results.add(currentFriend);
                        }
                    } else if (currentFriend.getIsFavorite() || currentFriend.getIsHighlighted() || !currentFriend.isLost()) {
                        results.add(currentFriend);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Returns a new list, so callers can iterate without holding mFriendsDB's lock; with checkLost
     * set, lost friends are left out.
     */
    public ArrayList<Friend> getAllFriends(boolean checkLost) {

        ArrayList<Friend> results = new ArrayList<>();
        if ((getIsActive()) && (mFriendsDB != null)) {
            synchronized (mFriendsDB) {
                if (checkLost) {
                    for(Friend item : mFriendsDB.values()) {
                        if (checkLost && item.isLost()) {

                        } else {
                            results.add(item);
                        }
                    }
                }
                else {
                    results.addAll(mFriendsDB.values());
                }
            }
        }
        return results;
    }

    /**
     * Highlighted friends are counted as favourites, so a highlighted non-favourite still appears
     * in favourites-only views and polls.
     */
    public ArrayList<Friend> getAllFavoriteFriends(boolean checkLost) {
        ArrayList<Friend> results = new ArrayList<Friend>();
        if ((getIsActive()) && (mFriendsDB != null)) {
            synchronized (mFriendsDB) {
                for (Friend currentFriend : mFriendsDB.values()) {
                    if ((currentFriend.getIsFavorite() == true) || (currentFriend.getIsHighlighted() == true)) {
                        if(checkLost == true && currentFriend.isLost())
                            continue;

                        results.add(currentFriend);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Filters by type, then by a case-insensitive substring of captain, boat or user name. Names
     * shorter than 2 characters skip the text filter, so "a" returns the whole type list and "ab"
     * filters it. Types other than All and Favorite give an empty list.
     */
    public ArrayList<Friend> getFriendsByName(String filterName, Friend.FriendType filterType, boolean checkLost) {
        ArrayList<Friend> results = new ArrayList<>();

        if (!getIsActive() || mFriendsDB == null) {

        }
        else {
            ArrayList<Friend> filteredList = new ArrayList<>();
            switch (filterType) {
                case FriendsAll:
                    filteredList = getAllFriends(checkLost);
                    break;

                case FriendsFavorite:
                    filteredList = getAllFavoriteFriends(checkLost);
                    break;

                default:
                    break;
            }

            if (filterName == null || filterName.length() < 2)
                return filteredList;

            filterName = filterName.toLowerCase();

            for (Friend currentFriend : filteredList) {
                if ((currentFriend.getCaptainName().toLowerCase().contains(filterName)) ||
                        (currentFriend.getBoatName().toLowerCase().contains(filterName)) ||
                        (currentFriend.getUserName().toLowerCase().contains(filterName))) {
                    results.add(currentFriend);
                }
            }

        }

        return results;
    }

    /**
     * The name filter applies here only from 3 characters up, so "ab" still returns every friend
     * with messages, unlike getFriendsByName.
     */
    public ArrayList<Friend> getFriendsWithMessagesByName(String filterName) {
        ArrayList<Friend> results = new ArrayList<>();

        if (!getIsActive() || mFriendsDB == null) {
        } else {

            boolean hasName = (filterName != null && filterName.length() > 2);
            if (hasName)
                filterName = filterName.toLowerCase();

            ArrayList<Friend> allFriends = getAllFriends(false);

            for (Friend currentFriend : allFriends) {
                if(hasName) {
                    if ((currentFriend.getCaptainName().toLowerCase().contains(filterName)) ||
                            (currentFriend.getBoatName().toLowerCase().contains(filterName)) ||
                            (currentFriend.getUserName().toLowerCase().contains(filterName)))
                        if (currentFriend.hasMessages()) {
                            results.add(currentFriend);
                        }
                }
                else if(currentFriend.hasMessages()) {
                    results.add(currentFriend);
                }
            }
        }
        return results;
    }

    /**
     * Counts friends, not messages: a friend with five unread messages adds 1.
     */
    public int totFriendsWithPendingMessages() {
        int ret = 0;

        if (!getIsActive() || mFriendsDB == null) {
        }
        else {
            ArrayList<Friend> allFriends = getAllFriends(false);

            for (Friend currentFriend : allFriends) {
                if(currentFriend.notReadMessages() > 0)
                    ret += 1;

            }
        }
        return ret;
    }

    /**
     * Searches users on the server by text and interest classes. Cached friends that match have
     * their captain, boat and interests overwritten in place; new results are built as Friend
     * objects but not added to the cache. The captain name falls back to the full name when the
     * boat profile has none.
     */
    public ArrayList<Friend> searchFriendsFromServer(String searchString,  HashSet<Integer> interests) {

       ArrayList<Friend> resultsTmp = new ArrayList<>();
        if (getIsActive() && getUpdateStatus() != Friend.FriendType.FriendsNone && GECServer.get().isUserLoggedIn()) {

            final JSONObject jsonReq = new JSONObject();
            JSONArray jsonArrayClasses = new JSONArray();
            JSONObject jsonClass;

            try {

                if(interests != null) {
                    for (Integer search : interests) {
                        jsonClass = new JSONObject();
                        jsonClass.put(Friend.FRIENDS_MYBOAT_CLASS_KEY, search);
                        jsonArrayClasses.put(jsonClass);
                    }
                }

                jsonReq.put(Friend.FRIENDS_MYBOAT_INTERESTS_KEY, jsonArrayClasses);

                jsonReq.put(Friend.FRIENDS_STRING_KEY, searchString);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            JSONObject jsonRes = GECServer.get().friendsSynchronousRequest(jsonReq, null, "FriendsSearchUser.php");
            if (null != jsonRes) {
                String errCode = jsonRes.optString(Friend.FRIENDS_ERROR_KEY);
                if (errCode == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(errCode)) {

                    if(jsonRes != null && jsonRes.length() > 0) {
                        Log.i(TAG,jsonRes.toString());
                        JSONArray jsonArrayFriends = jsonRes.optJSONArray(Friend.FRIENDS_USERS_KEY);

                        for (int i = 0; i < jsonArrayFriends.length(); i++) {
                            try {
                                JSONObject jsonFriend = jsonArrayFriends.getJSONObject(i);
                                if (null != jsonFriend) {

                                    String userShare = jsonFriend.optString(Friend.FRIENDS_USERSHARE_KEY);

                                    if(userShare != null && userShare.length() > 0) {

                                        Friend realFriend = getFriend(userShare);
                                        if (realFriend == null) {
                                            realFriend = new Friend(userShare , mAppContext);
                                        }

                                        if (realFriend != null) {

                                            String usernameCaptain = jsonFriend.optString(Friend.FRIENDS_MYBOAT_NAME_KEY);
                                            if (usernameCaptain != null && !usernameCaptain.equalsIgnoreCase("NULL"))
                                                realFriend.setCaptainName(usernameCaptain);
                                            else {
                                                usernameCaptain = jsonFriend.optString(Friend.FRIENDS_FULLNAME_KEY);
                                                if (usernameCaptain != null && !usernameCaptain.equalsIgnoreCase("NULL"))
                                                    realFriend.setCaptainName(usernameCaptain);
                                                else
                                                    realFriend.setCaptainName("");
                                            }

                                            String boatName = jsonFriend.optString(Friend.FRIENDS_MYBOAT_BOATNAME_KEY);
                                            if (boatName != null && !boatName.equalsIgnoreCase("NULL"))
                                                realFriend.setBoatName(boatName);
                                            else
                                                realFriend.setBoatName("");


                                            JSONArray interestsTmp = jsonFriend.optJSONArray(Friend.FRIENDS_MYBOAT_INTERESTS_KEY);
                                            if (interestsTmp != null && interestsTmp.length() > 0) {

                                                HashSet<Integer> allInterests = new HashSet<Integer>();

                                                for (int j = 0; j < interestsTmp.length(); j++) {
                                                    JSONObject interestItem = interestsTmp.getJSONObject(j);
                                                    if (null != interestItem) {
                                                        allInterests.add(interestItem.getInt(Friend.FRIENDS_MYBOAT_CLASS_KEY));
                                                    }
                                                }
                                                realFriend.setInterests(allInterests);
                                            } else
                                                realFriend.setInterests(null);

                                            resultsTmp.add(realFriend);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "Updating the users position: " + e.getMessage());
                            }
                        }
                    }
                }
            }

        }

        return resultsTmp;
    }

    /**
     * Ignores null friends and empty usernames; an existing entry with the same username is
     * replaced.
     */
    public void addFriend(Friend friendItem) {
        if(mFriendsDB != null && friendItem != null && mFriendsDB != null && friendItem.getUserName() != null && friendItem.getUserName().length()>0)
            synchronized (mFriendsDB) {
                mFriendsDB.put(friendItem.getUserName(), friendItem);
            }
    }

    public void removeFriend(Friend friendItem) {
        if(friendItem != null && mFriendsDB != null) {
            synchronized (mFriendsDB) {
                mFriendsDB.remove(friendItem.getUserName());
            }
        }
    }

    /**
     * Fetches positions and boat data for one friend on a new thread with time 0; the instance
     * lock is held only while the thread is started.
     */
    public synchronized void updateFriend(final Friend friend) {

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> newFriends = new ArrayList<String>();
                newFriends.add(friend.getUserName());
                getFriendsUpdateFromAPI(newFriends);
                getMyBoatFriendsFromAPI(newFriends);

            }
        });
        mThread.start();
    }

    /**
     * Runs one message poll right away on a new thread; the periodic message poller's schedule is
     * not changed.
     */
    public synchronized void forceGetNewFriendsMessages() {

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                getFriendsMessagesFromAPI();
            }
        });
        mThread.start();
    }

    /**
     * Accepts a fix only when it is more than 2.5 s newer than the stored one. Because long
     * division comes first, the gap must reach 3 s: 12,000 ms after 10,000 gives 2 and is ignored,
     * while 13,000 gives 3 and is accepted. Older fixes are ignored.
     */
    public synchronized void setNewGPSPosition(Location inLocation) {

        if(inLocation != null) {
            if (mLastLocationGPS == null || (inLocation.getTime() - mLastLocationGPS.getTime())/1000 > 2.5 ) {
                mLastLocationGPS = inLocation;

                Collection<Friend> friendsCollection = getAllFriends(false);
                Iterator<Friend> friendsIterator = friendsCollection.iterator();
                while (friendsIterator.hasNext()) {
                    Friend currentFriend = friendsIterator.next();
                    currentFriend.newGPSPosition(mLastLocationGPS);
                }

                Friend.mySelf(mAppContext).newGPSPosition(mLastLocationGPS);

                Intent intent = new Intent("Gec_Event_LSInfoChanged");
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * With background sending on, only polling stops and GPS uploads go on; otherwise everything
     * stops and the cache is saved and cleared.
     */
    public void handleBackground() {
        if(getIsActive()) {

            if(getIsSendPosBackgroundActive() == true) {
                stopReceiving();
            }
            else {
                stop();
            }
        }
    }

    public void handleTerminate() {
        if(getIsActive()) {

            stop();
        }
    }

    /**
     * Mirrors handleBackground. With background sending on, the pollers resume from their saved
     * timestamps; otherwise start(false) restores the cache and schedules the pollers without the
     * staggered first-run delays.
     */
    public void handleForeground() {
        if(getIsActive()) {
              if(getIsSendPosBackgroundActive() == true) {
                startReceiving(false);
            }
            else {
                start(false);
            }
        }
    }
}
