package com.ixvimex.NMEA;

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
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.MapActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetMarker;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.MapObjectsListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Process-wide singleton that keeps every received AIS target and the markers drawn for those
 * inside the current boundary; the target and marker lists are guarded by this instance's lock.
 */
public class AISManager {

    private final static String TAG = "AIS Manager";

    private SharedPreferences mPrefs;


    private static AISManager sAISManager = null;

    private boolean mCollisionFired = false; // Alarm has been started

    private static Context mAppContext; // appContext

    private myBoundingBox mBoundary;

    private myMapView mMapView; //the MapView used

    private myAnnotationLayer mAnnotationLayer;
    private myAnnotationLayer mHeadingLineLayer;

    /**
     * -1.0 means no refresh has run yet, so the first refresh never counts as a zoom threshold
     * crossing.
     */
    private double lastZoom = -1.0;

    private ArrayList<AISTarget> mTargetsDB;

    private ArrayList<GCTargetMarker> mLoadedMarkers;

    private boolean mBoundaryLoaded =false; //flag to see if the markers are loaded in memory or not

    /**
     * Bound to the main looper, so posted layer updates run on the UI thread later, outside the
     * lock held by the poster.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    private AISManager(Context activityContext, myMapView mapView) {
        mAppContext = activityContext;
        mMapView = mapView;
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        // Database storing all the target information
        // NMEA Messages are collected in this arrayList
        // Must be Synchronized
        mTargetsDB = new ArrayList<AISTarget>();

        // Database for shown markers, only some target are shown
        // Must be Synchronized
        mLoadedMarkers = new ArrayList<GCTargetMarker>();

        mAnnotationLayer = myAnnotationLayerFactory.get(activityContext,mapView).
                createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highPriority);
        mHeadingLineLayer = myAnnotationLayerFactory.get(activityContext,mapView).
                createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.highPriority);


    }

    /**
     * Builds the singleton once, from the application context. A different non-null map view
     * clears the markers and rebuilds both layers on it. A null map view returns the current
     * instance, which may still be null.
     */
    public static AISManager get(Context activityContext, myMapView mapView) {
        if (sAISManager == null && mapView != null) {
            sAISManager = new AISManager(activityContext.getApplicationContext(), mapView);
        } else if (sAISManager != null && mapView != null && mapView != sAISManager.mMapView) {
            //we have changed zone? clean layers
            sAISManager.cleanAllAISMarkers();
            sAISManager.mMapView = mapView;
            sAISManager.mAnnotationLayer = myAnnotationLayerFactory.get(activityContext.getApplicationContext(), mapView).
                    createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.highPriority);
            sAISManager.mHeadingLineLayer = myAnnotationLayerFactory.get().
                    createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.highPriority);

        }
        return sAISManager;
    }


    /**
     * May return null before the first get(Context, myMapView); callers must check.
     */
    public static AISManager get() {
        if (sAISManager == null)
            Log.i(TAG, "ERROR REQUESTED AIS MANAGER BUT NOT INITIALIZED");
        return sAISManager;
    }

    //qui un target viene mostrato
    public void showTargetInfo(AISTarget target, boolean isTablet) {


        Bundle bundle = new Bundle();
        // The info screen reads the MMSI under this key; showTargetInfoByID uses the same key.
        bundle.putInt("com.ixvimex.nmea.ais_id", target.getMmsiKey());
        ((MapActivity)mMapView.getContext()).startMyActivity(mMapView.getContext(), AISTargetInfoActivity.class, AISTargetInfoFragment.class, isTablet, bundle, false);

    }

    //qui un target viene mostrato tramite MMSI
    public void showTargetInfoByID(int mmsi, boolean isTablet) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.ixvimex.nmea.ais_id", mmsi );
        ((MapActivity)mMapView.getContext()).startMyActivity(mMapView.getContext(), AISTargetInfoActivity.class, AISTargetInfoFragment.class, isTablet, bundle, false);

    }

    public void showTargetList(boolean mShowOnlyFriends, boolean isTablet) {
        Bundle bundle = new Bundle();
        if(mShowOnlyFriends) {
            // The flag is only put when true; when it is absent, the list is not limited to
            // friends.
            bundle.putBoolean("com.ixvimex.AISTargetList.onlyfriends", true);
        }

        ((MapActivity)mMapView.getContext()).startMyActivity(mMapView.getContext(), AISTargetListActivity.class, AISTargetListFragment.class, isTablet, bundle, false);

    }


    private void resetBoundary(myIGeoPoint geopoint) {
        Rect r = new Rect();
        mMapView.getIntrinsicScreenRect(r);
        float side = Math.max(r.width(), r.height());
        // The half side scales with the longer screen side against 1024 px. A 2048 px side gives
        // twice AISBOUNDARYHALFSIDE and a 512 px side gives half. The box is square in degrees
        // around the point.
        double halfSide = (float) ((MobileAppConstants.AISBOUNDARYHALFSIDE * side) / 1024.0);
        mBoundary = new myBoundingBox(geopoint.getLatitude() + halfSide, geopoint.getLongitude() + halfSide, geopoint.getLatitude() - halfSide, geopoint.getLongitude() - halfSide);
    }

    public synchronized boolean boundaryIsContained(myBoundingBox bb) {
        // Reports false when nothing is loaded, so callers redraw instead of reusing a cleared
        // boundary.
        if(mBoundary == null || mBoundaryLoaded == false) return false;
        return mBoundary.contains(bb);
    }


    public synchronized void drawAllAISMarkers(myIGeoPoint center) {
        if (!isAISDrawingActive())
            return;

        // Order matters: clearing also nulls mBoundary, so the boundary must be reset afterwards.
        // getInArea needs it non-null.
        cleanAllAISMarkers();
        resetBoundary(center);

        ArrayList<AISTarget> listWithinBoundary = getInArea(mBoundary);
        // Set only after the list is built, so the next cleanAllAISMarkers knows there is
        // something to remove.
        mBoundaryLoaded = true;

        //get sure that the arrayList of markers have the correct space
        mLoadedMarkers.ensureCapacity(listWithinBoundary.size());

        // Update Markers with new NMEA informations
        for (AISTarget tmpTarget : listWithinBoundary) {
            GCTargetMarker newMarker = new GCTargetMarker(mMapView, tmpTarget);
            mLoadedMarkers.add(newMarker);
        }
        // Markers reach the layers only through refreshAISMarkers, which also culls those off
        // screen.
        refreshAISMarkers(mMapView.getMapZoom());
    }

    //call this every time something happens:
    //-scroll
    //-new zoom level
    //-initial draw (via drawAllAISMarkers)
    //no need for nmea data update
    public synchronized void refreshAISMarkers(double zoom) {


        //if there's any difference in the zoom
        //there's no way around: we have to hide all AIS markers and show them all again with the right icon
        //as we have changed the icon showing infos from 0 to 1

        if(lastZoom != -1.0 && ((lastZoom < MobileAppConstants.ZOOM_FOR_AIS_NAMES && zoom >= MobileAppConstants.ZOOM_FOR_AIS_NAMES) ||
            lastZoom >= MobileAppConstants.ZOOM_FOR_AIS_NAMES && zoom < MobileAppConstants.ZOOM_FOR_AIS_NAMES)) {

            // Crossing ZOOM_FOR_AIS_NAMES in either direction changes the icon style, so every
            // marker is dropped and flagged off screen. The loop below then re-adds the visible
            // ones.
            for(GCTargetMarker destMark : mLoadedMarkers) {
                destMark.setIsOnScreen(false);
                destMark.stopAnimation();
            }
            mAnnotationLayer.deleteAllAnnotations();
            mHeadingLineLayer.deleteAllAnnotations();

        }


        myBoundingBox screenRect = mMapView.getBoundingBox(256);


        for(GCTargetMarker destMark : mLoadedMarkers) {

            // A marker stays shown when only its heading line is on screen.
            myPolyline destMarkHLine = destMark.getHeadingLine(mMapView);
            //if the marker OR its heading line is on screen
            if(screenRect.contains(destMark.getPosition()) || (destMarkHLine != null && screenRect.contains(destMarkHLine))) {
                //if the target is not yet shown on screen
                if(!destMark.isOnScreen()) {
                    destMark.setIsOnScreen(true);
                    // The marker and its heading line are always added together and removed
                    // together, the line by the marker's GEC id.
                    mAnnotationLayer.addAnnotation(destMark, false);
                    mHeadingLineLayer.addAnnotation(destMark.getHeadingLine(mMapView), false);
                }

            }
            //Both the markers and the heading line is off screen?
            else {
                //if the marker is still shown, we remove it
                if(destMark.isOnScreen()) {
                    destMark.removeFromLayer();
                    mHeadingLineLayer.deleteAnnotationByID(destMark.getGECId());
                    destMark.setIsOnScreen(false);
                    destMark.stopAnimation();
                }
            }
        }

        // Recorded after the pass, so the next call can detect a threshold crossing.
        lastZoom = zoom;


    }
    //remove all markers, during a chart change for example
    public synchronized void cleanAllAISMarkers() {
        // No-op when nothing is loaded, so repeated calls cost nothing.
        if (mBoundaryLoaded == true) {
            mAnnotationLayer.deleteAllAnnotations();
            mHeadingLineLayer.deleteAllAnnotations();
            mBoundaryLoaded = false;
            mBoundary = null;
            for(GCTargetMarker marker : mLoadedMarkers) {
                marker.stopAnimation();
            }
            mLoadedMarkers.clear();
        }
    }

    public synchronized void refreshAISMarkersIcons() {
        for(GCTargetMarker marker : mLoadedMarkers) {
            marker.resetIcon(marker.getTarget().realIcon());
        }
    }

    /* Getters */
    public GCTargetMarker getAISMarker(long ID) {
        AISTarget tmpltarget = getTarget(ID);
        if (tmpltarget != null) {
            return new GCTargetMarker(mMapView, tmpltarget);
        }
        return null;
    }

    //No synch at low level
    public boolean onTargetClicked(myGeoPoint geop, String GECID) {

        // GECID must be a decimal number string, or Long.valueOf throws NumberFormatException.
        GCTargetMarker tappedTargetMarker = getAISMarker(Long.valueOf(GECID));
        if (tappedTargetMarker != null && tappedTargetMarker.getTarget() instanceof AISTarget ) {
            MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(geop, mMapView, (AISTarget) tappedTargetMarker.getTarget());
            tappedTargetMarker.showInfoWindow();
            return true;
        }
        return false;
    }


    /**
     * Reads SharePreferences to get the CPA chosen by the user
     *
     * @return CPA in NM
     */
    public double userCPA() {
        return mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA);
    }

    /**
     * Reads SharePreferences to get the TCPA chosen by the user
     *
     * @return TCPA in seconds
     */
    public int userTCPA() {
        // Stored in minutes and returned in seconds. The default of 10 gives 600.
        return 60 * mPrefs.getInt("gec_ais_tcpa", 10);
    }

    /**
     * Check from settings if the user has AIS active on the interface
     * and the AIS data connection has been started
     */
    public boolean isAISActive() {
        // Needs the preference on, an AIS connection present, and that connection past NotStarted.
        return mPrefs.getBoolean("gec_ais_ison", false) &&
                ConnectionServer.get().connectionForData(DataElem.DataType.AIS_Data) != null &&
                ConnectionServer.get().connectionForData(DataElem.DataType.AIS_Data).getStatus() != DataConnection.ConnStatus.NotStarted;
    }

    /**
     * Check from settings if the user has AIS active and there is almost 1 AIS target available (not lost)
     */
    public boolean isAISAvailable() {
        return isAISActive() && (getAllTargets(true).size() > 0);

    }

    /**
     * Check if AIS Drawing is enables from the settings
     */
    public boolean isAISDrawingActive() {
        return isAISActive() && mPrefs.getBoolean("gec_ais_overlay", true);
    }

    /**
     * Check if the collision alarm for AIS is enabled from the settings
     */
    public boolean isAISCollisionActive() {
        return isAISActive() && mPrefs.getBoolean("gec_ais_anticollision", false);
    }


    /**
     * Maps indexes 1 to 6. Any other value, including 0, gives CLASS_UNKNOWN.
     */
    public static AISTarget.ClassType getClassType (int type_index){
        switch (type_index) {
            case 1: return AISTarget.ClassType.CLASS_A;
            case 2: return AISTarget.ClassType.CLASS_B;
            case 3: return AISTarget.ClassType.CLASS_SART;
            case 4: return AISTarget.ClassType.CLASS_MOB;
            case 5: return AISTarget.ClassType.CLASS_EPIRB;
            case 6: return AISTarget.ClassType.CLASS_ATON;
        }
        return AISTarget.ClassType.CLASS_UNKNOWN;
    }

    public synchronized void RefreshTarget(Date date, int MMSI, String shipName, String callSign, int classType,
                                           String shipType, int shipIndex, double courseOverGround, double latit, double longit, int heading,
                                           double speed, double length, String navStatus){

        // Messages carrying our own MMSI are dropped, so our own vessel never becomes a target.
        if(MMSI == Friend.mySelf(ApplicationContextProvider.getContext()).getMmsi()) {
            return;
        }
        AISTarget currentTarget = getTarget(MMSI);

        Log.d(TAG, "NMEA Called Refresh target for MSSI " + MMSI);

        // The first message for an MMSI creates the target. Later ones update it.
        if (currentTarget == null) {
            currentTarget = new AISTarget(MMSI, mAppContext);
            this.setTarget(currentTarget);
        }

        // Text fields are only overwritten by non-empty values other than "unknown", so partial
        // messages never erase known data.
        if (!(shipName == null || shipName.equals("") || shipName.length() <= 0 || shipName.equals("unknown"))) {
            currentTarget.updateShipName(shipName);
        }

        // Updates only when shipIndex > 0 and shipType is non-null, non-empty and not "unknown".
        if (!(!(shipIndex > 0 && shipType != null) || shipType.equals("") || shipType.equals("unknown"))) {
            currentTarget.updateShipType(shipType, shipIndex );
        }

        if (!(callSign == null || callSign.equals("") || callSign.length() <= 0 || callSign.equals("unknown"))) {
            currentTarget.updateCallSign( callSign);
        }

        // A negative length means absent. The cast truncates, so 12.7 becomes 12.
        if (length >= 0) currentTarget.updateLength((int) length);

        if (AISManager.getClassType(classType) != AISTarget.ClassType.CLASS_UNKNOWN) {
            currentTarget.updateClassType(AISManager.getClassType(classType));
        }

        // Negative speed, course or heading means the value was not sent.
        if (speed >= 0) currentTarget.updateSpeed((float) speed, date);

        if (courseOverGround >= 0) {
            currentTarget.updateCourse((float) courseOverGround, date);
        }

        if (heading >= 0) {
            // One heading value is stored as both magnetic and true.
            currentTarget.updateHeadingMagnetic((float) heading,date);
            currentTarget.updateHeadingTrue((float) heading, date);
        }

        // navStatus must not be null, or equals throws NullPointerException.
        if (!navStatus.equals("unknown")) {
            currentTarget.updateStatus(navStatus, date);
        }

        // -9999 in either coordinate marks a missing position, and both must be present to update.
        if (latit != -9999 && longit != -9999) {
            currentTarget.updatePosition(latit, longit, date);
        }

        // Markers are matched by comparing their GEC id with the MMSI string. Only a marker
        // already on screen is redrawn.
        for (final GCTargetMarker oldMark : mLoadedMarkers) {
            if (oldMark.getGECId().equalsIgnoreCase(String.valueOf(currentTarget.getMmsiKey()))) {
                if(oldMark.isOnScreen()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oldMark.removeFromLayer();
                            mHeadingLineLayer.deleteAnnotationByID(oldMark.getGECId());
                            mAnnotationLayer.addAnnotation(oldMark, false);
                            mHeadingLineLayer.addAnnotation(oldMark.getHeadingLine(mMapView), false);
                        }
                    });
                }
                // One marker per MMSI, so the search stops at the first match.
                break;
            }
        }

    }

    public synchronized void setTarget(AISTarget tmpltarget) {
        // No duplicate check; RefreshTarget calls getTarget first.
        mTargetsDB.add(tmpltarget);
        Log.d(TAG, "NMEA AISManager setTarget, added new target. Target are now "+mTargetsDB.size());
    }

    public synchronized AISTarget getTarget(long mmsiKey) {
        AISTarget returnedTarget = null;
        // Linear scan. If an MMSI occurs twice the last entry wins, and null means not found.
        for (AISTarget tmpTarget : mTargetsDB) {
            if (tmpTarget.mMmsi == mmsiKey)
                returnedTarget = tmpTarget;
        }
        return returnedTarget;
    }

    public synchronized ArrayList<AISTarget> getInArea(myBoundingBox area) {
        ArrayList<AISTarget> returnedList = new ArrayList<AISTarget>();
        for (AISTarget tmpTarget : mTargetsDB) {
            if (!area.contains(tmpTarget.getLatitude(), tmpTarget.getLongitude())) continue;
            // With "show not moving" off, lost targets and those at 0.1 or below are skipped.
            if (!mPrefs.getBoolean("gec_ais_shownotmoving", true) && (tmpTarget.isLost() || tmpTarget.getSpeed() <= 0.1))
                continue;
            if (!mPrefs.getBoolean("gec_ais_showaton", true) && tmpTarget.isAton()) continue;

            AISTarget.ClassType prefsType = AISTarget.mapIntToClassType(mPrefs.getInt("gec_ais_class", 0));
            // Targets of unknown class pass any class filter.
            if (prefsType != AISTarget.ClassType.CLASS_UNKNOWN) { //If a class is checked (not all are checked)
                if (!(tmpTarget.mClassType == prefsType || tmpTarget.mClassType == AISTarget.ClassType.CLASS_UNKNOWN))
                    continue;
            } // if all all list are checked, do not skip any class


            returnedList.add(tmpTarget);
        }
        return returnedList;
    }

    public synchronized ArrayList<AISTarget> getAllTargets(boolean notLost) {
        // Returns the internal list itself, not a filtered list.
        if(!notLost) return mTargetsDB;
        ArrayList<AISTarget> returnList = new ArrayList<AISTarget>();
        for(AISTarget tmpltarget: mTargetsDB) {
            if(!tmpltarget.isLost()) returnList.add(tmpltarget);
        }
        return returnList;
    }
    public synchronized ArrayList<AISTarget> getNotLostTargetsCopy() {
        ArrayList<AISTarget> returnList = new ArrayList<AISTarget>();
        for(AISTarget tmpltarget: mTargetsDB) {
            // Each entry is built with the AISTarget(AISTarget) constructor.
            if(!tmpltarget.isLost()) returnList.add(new AISTarget(tmpltarget));
        }
        return returnList;
    }

    /**
     * Orders AIS targets from the smallest to the highest TCPA value
     */
    public static class TCPAComparator implements Comparator<AISTarget> {
        @Override
        public int compare(AISTarget ais1, AISTarget ais2) {
            // Double.compare places NaN after every number.
            return Double.compare(ais1.mTcpa, ais2.mTcpa);
        }
    }

    /**
     * Orders AIS targets from the smallest to the highest CPA value
     */
    public static class CPAComparator implements Comparator<AISTarget> {
        @Override
        public int compare(AISTarget ais1, AISTarget ais2) {

            return Double.compare(ais1.mCpa, ais2.mCpa);

        }
    }


    /**
     * Generates and returns the list of all the targets currently considered dangerous
     * The list is sorted according to the TCPA if true
     * Otherwise if false it's sorted according to the CPA
     *
     * @return ArrayList with all invasive AIS
     */
    public synchronized ArrayList<AISTarget> getCollisionTargets(boolean sortedByTCPA) {

        ArrayList<AISTarget> returnedList = new ArrayList<AISTarget>();
        for (AISTarget tmpTarget : mTargetsDB) {
            if (tmpTarget.mIsColliding) returnedList.add(tmpTarget);
        }

        // Empty or single-entry lists need no sort. Collections.sort is stable, so ties keep list
        // order.
        if (returnedList.size() > 1) {
            TCPAComparator tcpASorter = new TCPAComparator();
            CPAComparator cpASorter = new CPAComparator();
            //Sort by the one wich has the lowest TCPA
            if (sortedByTCPA) Collections.sort(returnedList, tcpASorter);
            else Collections.sort(returnedList, cpASorter);


        }
        return returnedList;

    }

    public synchronized boolean isThereLostTarget() {
        for (AISTarget tmpTarget : mTargetsDB) {
            if (tmpTarget.isLost()) return true;
        }
        return false;
    }

    public synchronized void cleanLostTargets() {
        // getLostTargets takes no lock itself and is called here under this method's lock.
        ArrayList<AISTarget> lostTargets = getLostTargets();

        if (lostTargets != null && lostTargets.size() > 0) {
            mTargetsDB.removeAll(lostTargets);
        }
        return;
    }

    private ArrayList<AISTarget> getLostTargets() {
        ArrayList<AISTarget> returnedList = new ArrayList<AISTarget>();
        for (AISTarget currentTarget : mTargetsDB) {
            if (currentTarget.isLost()) {
                returnedList.add(currentTarget);
            }
        }
        return returnedList;
    }

    public synchronized ArrayList<AISTarget> getListOfFriends() {
        ArrayList<AISTarget> returnedList = new ArrayList<AISTarget>();
        for (AISTarget tmpTarget : mTargetsDB) {
            if (tmpTarget.getIsFriend()) returnedList.add(tmpTarget);
        }
        return returnedList;
    }

    public synchronized void deleteTargetByMmsi(int mmsi) {

        AISTarget trgt = getTarget(mmsi);
        if (trgt != null) {
            mTargetsDB.remove(trgt);
        }
    }

    /*
    These methods are used to update the status of the targets: latest positions data to calculate DOCA
     */


    //get actual gps position to calculate DOCA
    public synchronized void setNewGPSPosition(Location newLoc) {

        for (AISTarget target : mTargetsDB) {
            // The status before the update is kept so that only targets whose collision flag
            // flipped are redrawn.
            boolean previousColStatus = target.mIsColliding;
            target.newGPSPosition(newLoc);

            if (previousColStatus != target.mIsColliding) {

                for (final GCTargetMarker oldMark : mLoadedMarkers) {
                    if (oldMark.getGECId().equalsIgnoreCase(String.valueOf(target.getMmsiKey()))) {
                        if(oldMark.isOnScreen()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    oldMark.removeFromLayer();
                                    mHeadingLineLayer.deleteAnnotationByID(oldMark.getGECId());
                                    mAnnotationLayer.addAnnotation(oldMark, false);
                                    mHeadingLineLayer.addAnnotation(oldMark.getHeadingLine(mMapView), false);
                                }
                            });
                        }
                        break;
                    }
                }
            }

        }


            //Notify listeners of the AIS status in all cases
            sendAISStatusChange();

    }



    /*
    Those methods are used to warn the listeners that the AIS settings has changed
     */
    public void sendAISStatusChange() {

        // Listeners register for this action string.
        Intent intent = new Intent("Gec_Event_AISSettingsChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

    /*
    Methods to manage the collision warning alarms
     */

    //Starts the alarm for the collision warning
    public void fireCollisionAlarm() {

        Log.e(TAG, "START Collision Alarm = ");
        //Read Settings to determine type of alarm
        int alarmType = mPrefs.getInt("gec_ais_alarm", 1);

        if (isAISCollisionActive()) {
            mCollisionFired = true;
            if (alarmType == 2)
                AudioController.get(mAppContext).playCollisionAlarmBip();
            else if (alarmType == 1)
                AudioController.get(mAppContext).playCollisionAlarmVoice();
        }
    }


    //Stops the alarm for the collision warning
    public void stopCollisionAlarm() {

        // Both sounds are stopped because the alarm type may have changed since firing.
        if (mCollisionFired) {
            AudioController.get(mAppContext).stopCollisionAlarmBip();
            AudioController.get(mAppContext).stopCollisionAlarmVoice();
            mCollisionFired = false;
        }
    }

    public boolean isCollisionAlarmStarted() {
        return mCollisionFired;
    }

}
