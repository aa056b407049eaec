/*
 * Defines the contract for a route-like object that can be followed stop by stop. It exposes the
 * waypoint list, the active stop, live metrics toward the current target, per-stop highlighting, a
 * route mode and a listener for route changes. RouteIncrementalData holds one stop's leg values
 * and running totals, kept in an ArrayList that the implementer builds with
 * initRouteIncrementalDatas. The units differ by member: the holder uses meters, seconds and
 * liters, while the target getters use nautical miles and hours.
 */
package com.ixvimex.data;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCRoute;
import com.ixvimex.routeexplorer.RouteExplorerManager;

import java.util.ArrayList;
import java.util.List;

public interface GCNavigableObject {
    /**
     * A mutable value holder with public fields. Each entry pairs a stop's leg values, measured
     * from the previous stop, with cumulative values measured from the start.
     */
    public static class RouteIncrementalData {
        public myGeoPoint mPosition;
        public int mStopnumber;
        public double mDistanceFromPrevious; //in meters
        public double mBearingFromPrevious;
        public long mTimeFromPrevious ; //in seconds
        public float mFuelFromPrevious; //in liters
        public double mDistanceFromStart; //in meters
        public long mTimeFromStart; //in seconds
        public float mFuelFromStart; //in liters
        public String mStopname;
        /**
         * Copies each argument into the field of the same meaning, with no checks. Arguments come
         * in this order: position, stop number, the four leg values (distance, bearing, time,
         * fuel), the three start totals (distance, time, fuel), then the stop name. A null
         * position or name is stored as given.
         */
        public RouteIncrementalData(myGeoPoint pos,int stopnumber, double distancefromprev,double bearingfromprev, long timefromprev,float fuelfromprev,double distancefromstart, long timefromstart, float fuelfromstart, String stopname) {
            mPosition=pos;
            mStopnumber= stopnumber;
            mDistanceFromPrevious = distancefromprev;
            mBearingFromPrevious=bearingfromprev;
            mTimeFromPrevious = timefromprev ;
            mFuelFromPrevious = fuelfromprev;
            // Nothing here makes the start totals equal the sum of the legs. The code that builds
            // the list must keep the two consistent.
            mDistanceFromStart = distancefromstart; //in meters
            mTimeFromStart =timefromstart;
            mFuelFromStart = fuelfromstart;
            mStopname = stopname;
        }

    }

    //METHODS
    public RouteExplorerManager  getRouteExplorerManager();
    public long getId();

    public List<myGeoPoint> getWaypointsCoordinates();
    public void initializeForNavigation(int targetIndex);
    public void revertNavigation();
    public void setActiveStop(int index);
    public int checkNewTargetPosition(Location loc);
    public int getActiveStop();
    public void updateRouteNavInfo(myGeoPoint loc);

    public void drawPosToActive();
    public double getTargetXTE();
    public double getTargetBearing();
    /**
     * Unlike RouteIncrementalData, which works in meters and seconds, the target distance is in
     * nautical miles and the target time in hours. Values from the two sources must be converted
     * before they are compared or added.
     */
    public double getTargetDistance(); //nautical miles
    public float getTargetTime(); //hours
    public double getDistanceRemaining();
    public long getTimeRemaining();
    public void saveHighlightedObjects(String highlightedObjects);
    public void draw();
    public boolean getSteerToLeftForTarget();
    public ArrayList<myGeoPoint> getDetailedCoordinatesForTarget(int targetindex);
    public myGeoPoint getTargetCoordinatesNavigating(int index);
    public String getNameForTargetNavigating(int index);
    public ArrayList<RouteIncrementalData> getRouteIncremetalDataList();
    /**
     * Takes a position counted from where navigation started, which getRouteIncrementalSize
     * bounds.
     */
    public RouteIncrementalData getRouteIncrementalData(int positionFromStartNavigation);
    public int getRouteIncrementalSize();
    public void initRouteIncrementalDatas();
    public boolean isNewStart();
    public void setIsNewStart(boolean newStart);
    public boolean isNavigating();
    public void stopNavigation();
    public String getHighlightedObjects();
    public float getSpeed();
    public double getCurrentSegmentDir();
    public int numberOfStops();
    /**
     * Distance to a stop from the node before it, in nautical miles, the same unit as
     * getTargetDistance.
     */
    public double getDistanceFromPreviousNode(int stopIndex); //in NM
    public boolean isStopHilighted(int stopIndex);
    public void setStopHighlighted(int stopindex, boolean higlighted);
    public void setBestStartActiveStop(Location current_location);
    public double getDistanceToHighligthed();
    public Object getNextHighlightedObject();
    public Drawable getNextHighlightedObjectImage();
    public ArrayList<GCRouteStop> getQualitiesForTarget(int navTarget);

    public int getRouteMode();
    public void setRouteMode(int newMode);
    public boolean supportAutopilot();
    public void setRouteChangeListener(GCRoute.RouteChangeListener mRouteChangeListener);
}
