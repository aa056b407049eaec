/*
 * Models one route on the map as a RouteData record, an ordered list of stops and one connector
 * between each pair of neighbouring stops; the building and editing code keeps connector k between
 * raw stops k and k+1. Stops come from the database markers listed in the route, from taps and
 * searches, or from routing results. Fake stops inserted by routing stay in the raw list but are
 * filtered out of getRouteStops, and navigation indexes count only the filtered stops. The route
 * is shown either as annotations, drawn by draw after initializeForEditing or
 * initializeForNavigation, or as features in the shared GeoJSON source and layers held by
 * RouteManager, through drawLayer and removeRouteFromLayer. Drags and deletions go through
 * markWPtoRemove and then finalizeRouteAfterDrag or deleteRouteStop1, which ask
 * SmartRoutingManager for a path and splice the result back in through mAppendPathOnRouteListener.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotation;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myObjectsUtils;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.GCRouteConnector;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.lib_gcrouting.AStarFinalPoint;
import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.ixvimex.routeexplorer.RouteExplorerManager;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.UiThreadHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.GECTileManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GCNavigableObject getters read back values that updateRouteNavInfo, checkNewTargetPosition
 * and the RouteData setters store, so they are only as fresh as the last navigation update.
 */
public class GCRoute implements GCNavigableObject{

    private final static String TAG = "GCRoute";

    private Context mAppContext;
    private myMapView mMapView;
    /**
     * Persistent record of the route: id, name, color, active stop index, list of item ids,
     * averages and computed totals all live here rather than in fields of this class.
     */
    private RouteData mRouteData;
    private UserDatabaseHelper mHelper;
    private RouteManager mRouteManager;
    private SharedPreferences mPrefs;

    /**
     * Raw stop list, including fake stops added by routing; drag, delete and split code indexes
     * into this list, while navigation code indexes into the filtered getRouteStops list.
     */
    private ArrayList<GCRouteStop> mRouteStops;
    /**
     * Parallel to mRouteStops: the element at index k joins raw stop k to raw stop k+1, so a list
     * of n stops normally has n-1 connectors.
     */
    private ArrayList<GCRouteConnector> mRouteConnectors;
    /**
     * Connectors used only while navigating, rebuilt by rebuildNavConnectors from the non-fake
     * stops on every draw in navigation mode.
     */
    private ArrayList<GCRouteConnector> mRouteNavConnectors;
    /**
     * Holds the point list taken from mPos2ActiveConnector; it is cleared and refilled with
     * exactly two points, current position then active stop, before being handed back.
     */
    private List<myGeoPoint> mDistancePointList = null;

    private GCRouteConnector mPos2ActiveConnector = null;    //dynamic connector from current position to active waypoint
    private GCRouteConnector mDrawingConnector = null;

    /**
     * Reset to 0 when checkNewTargetPosition decides that the active stop has been reached.
     */
    private int mNumberOfMissingActiveStop = 0;
    /**
     * Holds 1 when the route is marked reversed and 0 otherwise; Revert toggles it and isReversed
     * reads it.
     */
    private int mIsBackward = 0;

    /**
     * One of the three ROUTE_MODE constants below; draw and drawPosToActive branch on it, and
     * setRouteMode changes it without redrawing.
     */
    private int mRouteMode;
    public final static int ROUTE_MODE_EDITING = 0;
    public final static int ROUTE_MODE_NAVIGATION = 1;
    public final static int ROUTE_MODE_IDLE = 2;

    /**
     * Last position seen, written by checkNewTargetPosition from the location fix and by
     * getCurrentSegmentDir from NavManager.
     */
    private myGeoPoint mLastPos = null;
    private RouteExplorerManager mRouteExplorerManager = null;

    boolean mDecidedToRemove = false;
    /**
     * Single listener, called by both updateRouteInfo and updateRouteNavInfo; the list below is
     * notified only by updateRouteNavInfo.
     */
    private RouteChangeListener mRouteChangeListener;
    private ArrayList<RouteChangeListener> mRouteChangeListenerList;

    private List<List<Point>> mAllRoutesListPoint = new ArrayList<>();
    private List<Feature> mStopFeatures = new ArrayList<>();
    /**
     * Last collection built by drawLayer from every route feature held by RouteManager, not just
     * this route's features.
     */
    private FeatureCollection mFeatureCollection;
    private Map<String, FeatureCollection> sourceDataMap = new HashMap<>();


    public void setMapView(myMapView mapView) {
        this.mMapView = mapView;
    }

    public myMapView getMapView() {
        return mMapView;
    }

    /**
     * Only stores the mode; the caller must call initializeForEditing, initializeForNavigation or
     * draw for the map to follow.
     */
    public void setRouteMode(int mode){
        mRouteMode = mode;
    }

    /**
     * The index counts non-fake stops, so it matches getRouteStops and not getRouteStopsRaw when
     * fake stops are present.
     */
    public int getActiveStop(){
        return getRouteData().getActiveStop();
    }

    public void setActiveStop(int activeStop){
        getRouteData().setActiveStop(activeStop);
    }

    @Override
    public long getId() {
        return getRouteData().getId();
    }

    public int getRouteMode(){
        return mRouteMode;
    }

    /**
     * The flag is stored in RouteData as the integer 1 or 0, and any value other than 1 reads as
     * false.
     */
    public boolean hasQuality(){
        return mRouteData.getHasQuality() == 1;
    }

    public void setHasQuality(boolean hasQuality) {
        if (hasQuality) {
            mRouteData.setHasQuality(1);
        } else {
            mRouteData.setHasQuality(0);
        }
    }

    /**
     * Builds a new list on every call, so indexes shift against the raw list: with raw stops [A,
     * fake, B], B is index 1 here and index 2 in the raw list.
     */
    public List<GCRouteStop> getRouteStops(){
        List<GCRouteStop> stops = new ArrayList<>();
        for (GCRouteStop stop:mRouteStops) {
            if(!stop.isFake()) stops.add(stop);
        }
        return stops;
    }

    /**
     * Returns the live list itself, so callers that add or remove items change this route
     * directly.
     */
    public List<GCRouteStop> getRouteStopsRaw(){
        return mRouteStops;
    }

    public List<GCRouteConnector> getRouteConnectors(){
        return mRouteConnectors;
    }



    /**
     * Starts a brand new route in editing mode, with an unsaved RouteData from insertRoute and no
     * stops yet.
     */
    public GCRoute(Context context, myMapView mapView){
        mAppContext = context;
        mMapView = mapView;
        mRouteMode = ROUTE_MODE_EDITING;
        mHelper = UserDatabaseHelper.get(context);
        mRouteManager = RouteManager.get();
        mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mRouteData = insertRoute();
        mRouteStops = new ArrayList<>();
        mRouteConnectors = new ArrayList<>();
        mRouteNavConnectors = new ArrayList<>();

        // The position-to-target connector starts with two empty points; draw and drawPosToActive
        // fill it with the current position and the active stop.
        mPos2ActiveConnector = new GCRouteConnector(new myGeoPoint(),new myGeoPoint(),this, 0, false);
        mPos2ActiveConnector.setGECId("pos2active");
        mPos2ActiveConnector.setGECId("pos2active");
        mPos2ActiveConnector.setAsPosToTargetConnector(true);
        mPos2ActiveConnector.initialize(this);

        // These lists must exist before getWaypointsCoordinates or initRouteIncrementalDatas run,
        // since both clear them first.
        mWaypointsIndexList = new ArrayList<>();
        mRouteExplorerManager = new RouteExplorerManager(mAppContext,this,mapView);
        mRouteIncrementalDatas  = new ArrayList<>();
    }


    /**
     * Wraps an existing RouteData in idle mode; the stop and connector lists stay empty until
     * initialize loads them from the database.
     */
    public GCRoute(Context context, myMapView mapview, RouteData rootData) {
        mAppContext = context;
        mMapView = mapview;
        mRouteMode = ROUTE_MODE_IDLE;
        mHelper = UserDatabaseHelper.get(context);
        mRouteManager = RouteManager.get();
        mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mRouteData = rootData;
        mRouteStops = new ArrayList<>();
        mRouteConnectors = new ArrayList<>();
        mRouteNavConnectors = new ArrayList<>();

        mWaypointsIndexList = new ArrayList<>();

        mPos2ActiveConnector = new GCRouteConnector(new myGeoPoint(),new myGeoPoint(),this, 0, false);
        mPos2ActiveConnector.setGECId("pos2active");
        mPos2ActiveConnector.setAsPosToTargetConnector(true);
        mPos2ActiveConnector.initialize(this);
        mRouteExplorerManager = new RouteExplorerManager(mAppContext,this,mapview);
        mRouteIncrementalDatas  = new ArrayList<>();
    }

    /**
     * Takes two screen points on the horizontal centre line, a quarter of the screen width apart,
     * and invalidates the map; for a 1080 pixel width, halfSpan is 135 and the points fall at x
     * 405 and 675.
     */
    public void start(){
        DisplayMetrics display = mAppContext.getResources().getDisplayMetrics();
        int pixelWidth = display.widthPixels;
        int pixelHeight = display.heightPixels;

        int pointerVerticalPosition = pixelHeight / 2;
        int halfSpan = (pixelWidth / 4) / 2;
        int leftPoint = pixelWidth / 2 - halfSpan;
        int rightPoint = pixelWidth / 2 + halfSpan;
        myGeoPoint geoPointL = mMapView.fromPixels(leftPoint, pointerVerticalPosition);
        myGeoPoint geoPointR = mMapView.fromPixels(rightPoint, pointerVerticalPosition);
        geoPointL.distanceTo(geoPointR);
        mMapView.invalidate();
    }

    /**
     * Loads the route's markers in route order and turns each one into a stop, adding a connector
     * from the previous stop for every stop after the first; it appends to the lists, so callers
     * such as refreshDrawing clear them first.
     */
    public void initialize(){

        Date step0 = new Date();
        Date start = new Date();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager mActivityManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        Log.d(TAG, "Start Initialize node for route: " + Long.toString(getId()) + " Elapsed time: " + String.format("%d",new Date().getTime()-step0.getTime()));

        GCRouteConnector connector;
        GCRouteStop stop;
        int j = 0;
        for(GCMarkerData markerData: getMarkersData()){
            Date step1 = new Date();
            Log.d(TAG,"Initialize route: 1 Start: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));
            mActivityManager.getMemoryInfo(mi);
            // availMem is divided by 1048576 as a long before the cast, so the logged megabyte
            // figure is already truncated to a whole number.
            Log.d(TAG,"Inizialize route: Stop: " + Integer.toString(j) + " Memory: " + String.format("%f", (double) (mi.availMem / 1048576L)));
            Log.d(TAG,"Initialize route: 2 Create Stop: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));

            stop = new GCRouteStop(mMapView, markerData, this);
            stop.setRoute(this);

            // j counts markers in order, which here equals the raw stop index, so the stop at the
            // stored active index and the connector ending at it are marked active.
            if(mRouteData.getActiveStop()==j){
                stop.setAsActiveStop(true);
            }
            Log.d(TAG,"Initialize route: 3 Initilaize Stop: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));
            // Stops are numbered from 1, so the first marker is initialized with position 1.
            stop.initialize(this, j + 1);
            mRouteStops.add(stop);

            // For each routeStop except the first one create connector
            if(j > 0){
                Log.d(TAG,"Initialize route: 4 Create Connector: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));
                connector = new GCRouteConnector(mRouteStops.get(j-1).getPosition(),stop.getPosition(),this,j, false);
                // Distance and bearing are stored on the later stop of each pair, so summing
                // getDistanceFromPrevious over all stops gives the route length used by
                // updateRouteInfo.
                stop.setDistanceFromPrevious(mRouteStops.get(j-1).getPosition().distanceTo(stop.getPosition()));
                stop.setBearingFromPrevious(mRouteStops.get(j-1).getPosition().bearingTo(stop.getPosition()));

                if(mRouteData.getActiveStop()==j){
                    connector.setAsActiveConnector(true);
                }
                Log.d(TAG,"Initialize route: 5 Initialize Connector: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));

                connector.initialize(this);
                mRouteConnectors.add(connector);
            }
            Log.d(TAG,"Initialize route: 6 END: " + Integer.toString(j) + " Elapsed time: " + String.format("%d",new Date().getTime()-step1.getTime()));
            j++;

        }
        Log.d(TAG,"Initialize route: FINAL END: Elapsed time: " + String.format("%d",new Date().getTime()-start.getTime()));
    }

    /**
     * Reads every marker linked to the route, then orders them by the route's item id list;
     * markers missing from that list are dropped, ids without a marker are skipped, and a null
     * list gives an empty result.
     */
    private ArrayList<GCMarkerData> getMarkersData(){
        ArrayList<Long> listOfItems = mRouteData.getListOfItems();
        if(mRouteData.getListOfItems()!=null){
            Log.i("GCRoute","Itel list: " + listOfItems.toString());
        }
        ArrayList<GCMarkerData> allMarkerList = new ArrayList<>();
        ArrayList<GCMarkerData> routeMarkerList = new ArrayList<>();
        UserDatabaseHelper.MarkerCursor cursor = mHelper.queryMarkersForRoute(mRouteData.getId());
        // The cursor is moved to the first row and walked until isAfterLast, so an empty result
        // leaves allMarkerList empty before the cursor is closed.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            GCMarkerData marker = cursor.getMarker();
            allMarkerList.add(marker);
            cursor.moveToNext();
        }
        cursor.close();
        //order the markers as listed in the route items
        if(mRouteData.getListOfItems()!=null){
            for(Long waypointid: listOfItems){
                // Linear search per item id, breaking at the first marker with that id, so the
                // cost grows with items times markers.
                for(GCMarkerData marker: allMarkerList){
                    if(waypointid.longValue()==marker.getId()) {
                        routeMarkerList.add(marker);
                        break;
                    }
                }

            }
        }
        return routeMarkerList;
    }

    /**
     * Rebuilds the connectors from the current mRouteStops order and renumbers the icons, then
     * redraws as annotations in editing mode or as map layer features otherwise; it appends
     * connectors, so revertNavigation clears the list before calling it.
     */
    public void initializeByStops(){
        GCRouteConnector connector = null;
        Log.d(TAG, "TestReverse InitalizeByStop");
        for(int i = 0; i < mRouteStops.size(); i++) {
            Log.d(TAG, "TestReverse Stop id " + mRouteStops.get(i).getGECId() + "Stop idxinroute " +  mRouteStops.get(i).getIndexinRoute()+ "LatLon " +  mRouteStops.get(i).getToMeasurePosition().toString());
            if (i > 0) {
                connector = new GCRouteConnector(mRouteStops.get(i - 1).getPosition(), mRouteStops.get(i).getPosition(), this, i, false);
                mRouteStops.get(i).setDistanceFromPrevious(mRouteStops.get(i - 1).getPosition().distanceTo(mRouteStops.get(i).getPosition()));
                mRouteStops.get(i).setBearingFromPrevious(mRouteStops.get(i - 1).getPosition().bearingTo(mRouteStops.get(i).getPosition()));
                connector.initialize(this);
                mRouteConnectors.add(connector);
            }
            // Icon numbers skip fake stops through getNodePosition, so the visible numbering stays
            // 1, 2, 3 even when routing points lie between them.
            mRouteStops.get(i).updateIcon(getNodePosition(i));
        }

        if(getRouteMode() == ROUTE_MODE_EDITING) {
            initializeForEditing();
        } else {
            removeRouteFromLayer(mMapView);
            drawLayer();
        }
    }

    /**
     * Returns the 1-based number a stop shows, counting only non-fake stops before it: for raw [A,
     * fake, B], B at raw index 2 gets 1 plus 1 for A, which is 2.
     */
    private int getNodePosition(int realPosition){
        // find the real position in the route
        int positionInRoute = 1;
        for(int j = 0; j < realPosition; j++) {
            if (!mRouteStops.get(j).isFake()) {
                positionInRoute++;
            }
        }
        return positionInRoute;
    }

    /**
     * Re-initializes every raw stop with its 1-based raw position and renumbers each connector to
     * the position of its end stop, then recomputes quality overlays and redraws; the size check
     * skips connectors that do not exist yet.
     */
    public void initializeForEditing(){
        for(int i = 0; i< mRouteStops.size(); i++){
            GCRouteStop stop = mRouteStops.get(i);
            stop.initialize(this, i+1 /*positionInRoute*/);
            if(i>0 && mRouteConnectors.size()>(i-1)) {
                mRouteConnectors.get(i - 1).setPositionInRoute(i);
                mRouteConnectors.get(i - 1).initialize(this);
            }
        }
        calculateQualityAnnotations();

        draw();
    }


    /**
     * The list gets one entry per segment, empty when the segment has no issue, so after a
     * calculation over two or more stops this returns true even when no issue was found.
     */
    public boolean qualityAnnotationsPresent(){
        return mListOfQualityAnnotations.size() > 0;
    }

    /**
     * Builds one annotation list per segment i to i+1, at the same index i; a segment whose start
     * stop has an issue gets a quality connector, and a label stop at the segment midpoint appears
     * only where the issue type or level changes.
     */
    private void calculateQualityAnnotations(){
        GCRouteStop.StopIssueLevel lastIssueLevel = GCRouteStop.StopIssueLevel.NoIssueLevel;
        GCRouteStop.StopIssueType lastIssueType = GCRouteStop.StopIssueType.UnknownIssue;

        mListOfQualityAnnotations.clear();
        for(int i = 0; i < mRouteStops.size()-1; i++){
            Log.v(TAG,"Calculate annotation qual for node numero+ " +i  + " Node type "+  mRouteStops.get(i).getPointEditType().name() + " issye type: " + mRouteStops.get(i).getIssueType().name() + " issueLevel: " + mRouteStops.get(i).getIssueLevel().name());
            // A clean segment resets the remembered issue, so an issue that resumes after a gap
            // gets a new label: Warning, none, Warning gives two labels, while Warning, Warning
            // gives only one.
            if(mRouteStops.get(i).getIssueType() ==  GCRouteStop.StopIssueType.UnknownIssue && mRouteStops.get(i).getIssueLevel() == GCRouteStop.StopIssueLevel.NoIssueLevel){
                lastIssueLevel = GCRouteStop.StopIssueLevel.NoIssueLevel;
                lastIssueType = GCRouteStop.StopIssueType.UnknownIssue;
                mListOfQualityAnnotations.add(new ArrayList<myAnnotation>());

            } else {
                List<myAnnotation> annotations = new ArrayList<>();
                GCRouteConnector connector = new GCRouteConnector(mRouteStops.get(i).getPosition(), mRouteStops.get(i + 1).getPosition(), this, i+1, true);
                connector.setIsForQuality(true);
                connector.setIssueType(mRouteStops.get(i).getIssueType());
                Log.v(TAG,"numero1+ " +i  + " issye type: " + mRouteStops.get(i).getIssueType() + " issueLevel: " + mRouteStops.get(i).getIssueLevel());

                connector.setIssueLevel(mRouteStops.get(i).getIssueLevel());
                connector.initialize(this);
                annotations.add(connector);
                if((mRouteStops.get(i).getIssueType() != lastIssueType) || (mRouteStops.get(i).getIssueLevel() != lastIssueLevel)){
                    lastIssueType = mRouteStops.get(i).getIssueType();
                    lastIssueLevel = mRouteStops.get(i).getIssueLevel();
                    // The label goes at the plain average of both ends; for stops at latitudes
                    // 44.0 and 44.2 it sits at 44.1.
                    double avgLat = (mRouteStops.get(i).getPosition().getLatitude() + mRouteStops.get(i+1).getPosition().getLatitude() )/2;
                    double avgLon = (mRouteStops.get(i).getPosition().getLongitude() + mRouteStops.get(i+1).getPosition().getLongitude() )/2;
                    myGeoPoint avgPoint = new myGeoPoint(avgLat , avgLon);
                    GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(avgPoint);
                    GCRouteStop stop = new GCRouteStop(mMapView,this,markerData, i, true);
                    stop.setIssueLevel(mRouteStops.get(i).getIssueLevel());
                    stop.setIssueType(mRouteStops.get(i).getIssueType());
                    annotations.add(stop);
                }
                mListOfQualityAnnotations.add(annotations);
            }
        }
    }
    /**
     * An active index equal to or larger than the number of real stops falls back to 0.
     */
    public void initializeForNavigation(int activeStop){
        // Uses the filtered stop list throughout, so the active index and the "i > 0" connector
        // lookups count only non-fake stops.
        if(getRouteStops().size() <= activeStop){
            activeStop = 0;
        }
        mRouteData.setActiveStop(activeStop);
        for(int i = 0; i< getRouteStops().size(); i++){
            GCRouteStop stop = getRouteStops().get(i);
            // Exactly one stop, the one at the active index, is marked active, and the connector
            // ending at it (index i-1) is marked active too.
            if(mRouteData.getActiveStop() == i) {
                getRouteStops().get(i).setAsActiveStop(true);
            } else {
                getRouteStops().get(i).setAsActiveStop(false);
            }
            stop.initialize(this, i+1 /*positionInRoute*/);
            if(i>0) {
                if(mRouteData.getActiveStop()==i){
                    this.mRouteConnectors.get(i - 1).setAsActiveConnector(true);
                } else {
                    this.mRouteConnectors.get(i-1).setAsActiveConnector(false);
                }
                this.mRouteConnectors.get(i-1).initialize(this);

            }
        }
        // The route's features are removed from the shared map layer before the annotations are
        // drawn, so the route does not appear twice.
        removeRouteFromLayer(mMapView);

        calculateQualityAnnotations();
        draw();

    }

    /**
     * A route with a single stop is deleted outright; while NavManager reports navigation status
     * the route goes back to being drawn as map layer features, and otherwise it returns to the
     * editing view.
     */
    public void stopNavigation(){
        if(mRouteStops.size()==1){
            RouteManager.get().deleteRouteById(getId());


        }else if((NavManager.get()!= null) && (NavManager.get().getStatus() == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION.intValue())){
            erase_draw(true);
            removeRouteFromLayer(mMapView);
            drawLayer();
        }else{
            initializeForEditing();
        }
    }

    public int numberOfStops(){
        return getRouteStops().size();
    }

    /**
     * Acts only in navigation mode; the connector is hidden first and shown again only when
     * NavManager has a current position, so with no fix the line stays hidden.
     */
    public void drawPosToActive(){
        if(mRouteMode == ROUTE_MODE_NAVIGATION) {
            mPos2ActiveConnector.hide();

            if(mRouteStops!=null && !mRouteStops.isEmpty()){
                myGeoPoint bestPosition = NavManager.get().getCurrentPosition();
                // getActiveStop indexes the filtered list, and the target point is the stop's
                // measuring position rather than its display position.
                myGeoPoint activeStopPosition = getRouteStops().get(mRouteData.getActiveStop()).getToMeasurePosition();


                if(bestPosition!=null) {
                    // The connector's own point list is reused: cleared, filled with current
                    // position then active stop, and set back.
                    mDistancePointList =  mPos2ActiveConnector.getPoints();
                    mDistancePointList.clear();
                    mDistancePointList.add(bestPosition);
                    mDistancePointList.add(activeStopPosition);

                    mPos2ActiveConnector.setPoints(mDistancePointList);
                    mPos2ActiveConnector.show();
                    return;
                }
                Log.v(TAG,"mRouteStops empty");
            }
        }
    }

    /**
     * Searches the raw list, fakes included, by marker-data id and returns the first match, or
     * null when none matches.
     */
    public GCRouteStop getStopById(long id) {
        GCRouteStop gcRouteStops = null;

        for (GCRouteStop stop:
                mRouteStops) {
            if (stop.getMarkerData().getId() == id)
                return stop;
        }
        return gcRouteStops;
    }

    /**
     * Matches on either the visible marker id exactly or the stop id containing the given text;
     * because of the substring test, the first stop in list order whose id contains the text wins.
     */
    public GCRouteStop getStopByGECId(String id){
        GCRouteStop gcRouteStop = null;

        if(mRouteStops != null){
            for (GCRouteStop stop : mRouteStops){
                if((stop.getVisibleMarker().getGECId().equals(id)) || (stop.getGECId().contains(id))){
                    return stop;
                }
            }
        }
        return gcRouteStop;
    }

    public void printRouteNodesInfo() {
        if (mRouteStops != null) {
            if (mRouteStops.size() > 0) {
                for (GCRouteStop stop : mRouteStops) {
                    Log.d(TAG, "Stop id " + stop.getGECId() + " VisibleMarker id " + stop.getVisibleMarker().getGECId());
                }
            }
        }
    }

    /**
     * Same matching rule as getStopByGECId, applied only to the label stops inside the quality
     * annotation lists.
     */
    public GCRouteStop getQualityStopByGECId(String id){
        for(int i = 0; i< mListOfQualityAnnotations.size(); i++) {
            List<myAnnotation> annotations = mListOfQualityAnnotations.get(i);
            for (int j = 0; j < annotations.size(); j++) {
                myAnnotation annotation = annotations.get(j);
                if (annotation instanceof GCRouteStop) {
                    GCRouteStop stop = (GCRouteStop) annotation;
                    if ((stop.getVisibleMarker().getGECId().equals(id)) || (stop.getGECId().contains(id))) {
                        return stop;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact id match over the route connectors only; quality connectors are searched by
     * getQualityConnectorByGECId.
     */
    public GCRouteConnector getConnectorByGECId(String id) {
        for (GCRouteConnector connector : mRouteConnectors) {
            if (connector.getGECId().equals(id)) {
                return connector;
            }
        }
        return null;
    }
    public GCRouteConnector getQualityConnectorByGECId(String id) {
        for(int i = 0; i< mListOfQualityAnnotations.size(); i++) {
            List<myAnnotation> annotations = mListOfQualityAnnotations.get(i);
            for (int j = 0; j < annotations.size(); j++) {
                myAnnotation annotation = annotations.get(j);
                if (annotation instanceof GCRouteConnector) {
                    GCRouteConnector connector = (GCRouteConnector) annotation;
                    if (connector.getGECId().equals(id)) {
                        return connector;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies a route in the database: the loaded record gets id -1 before insertRouteData, a
     * suffixed name, an empty item list and color 7, then each marker of the old route is inserted
     * again with id -1 and linked only to the new route id, which is returned.
     */
    public static long createDBCopy(long routestoCopyID , Context context){
        //create a new route
        RouteData routeToCopyData = RouteManager.get().getRouteData(routestoCopyID);
        routeToCopyData.setId(-1L);
        String name = routeToCopyData.getName();
        routeToCopyData.setName(name.concat("_" + context.getResources().getString(R.string.route_copylabel)));
        routeToCopyData.getListOfItems().clear();
        routeToCopyData.setColor(7);
        // The id returned by the insert is the one each copied marker is linked to below.
        long newrouteid = UserDatabaseHelper.get(context).insertRouteData(routeToCopyData);

        //create a copy of each marker and add to the new route
        ArrayList<Long> markerOfOldRoute = UserDatabaseHelper.get(context).getListOfItems(routestoCopyID);
        for (int i = 0; i < markerOfOldRoute.size(); i++ ){
            GCMarkerData oldData = MarkerManager.get().getMarkerData(markerOfOldRoute.get(i).longValue());
            // An id of -1 is also what insertRoute gives an unsaved route; the same marker object
            // is then passed to insertMarker.
            oldData.setId(-1L);
            oldData.getBelongTo().clear();
            oldData.addBelongTo(newrouteid);
            oldData.setColor(7);
            UserDatabaseHelper.get(context).insertMarker(oldData);
        }
        return newrouteid;
    }

    /**
     * Inserts a stop at raw index position, numbered position+1, with its issue taken from the
     * routing library values; it creates no connector and does not update totals, so the caller
     * must rebuild connectors, for example with initializeByStops.
     */
    public void addRouteStopWithQuality(double latitude, double longitude, GCRoutingLib.TypeOfIssue type, GCRoutingLib.QualityOfNode quality, GCRouteStop.PointEditType pointEditType, GCRouteStop.ConnectorEditType connEditType, int position){
        myGeoPoint routeStopPosition = new myGeoPoint(latitude,longitude);
        GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(routeStopPosition);
        int positionInRoute = position + 1;
        GCRouteStop stop = new GCRouteStop(mMapView,this,markerData, positionInRoute, false);
        stop.setRoute(this);
        stop.setIssueType(GCRoute.getIssueTypeFromAstarIssueType(type));
        stop.setIssueLevel(GCRoute.getIssueLevelFromAstarQualityType(quality));
        stop.setConnEditType(connEditType);
        stop.setPointEditType(pointEditType);
        mRouteStops.add(position,stop);
        stop.initialize(this, positionInRoute);
    }

    public void setRouteChangeListener(RouteChangeListener listener) {
        mRouteChangeListener = listener;
    }

    /**
     * The list is created lazily, and the same listener can be added twice; removal then takes out
     * one occurrence at a time.
     */
    public void addRouteChangeListener(RouteChangeListener listener) {
        if (mRouteChangeListenerList == null) {
            mRouteChangeListenerList = new ArrayList<>();
        }
        mRouteChangeListenerList.add(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        if (mRouteChangeListenerList != null) {
            mRouteChangeListenerList.remove(listener);
        }
    }

    /**
     * Appends a stop at the given point, refreshes totals and rebuilds the whole editing view.
     */
    public void addNewRouteStop(myGeoPoint point, boolean appendAtEnd){
        GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(point);
        setRouteStopEditing(point,markerData,appendAtEnd);
        updateRouteInfo();
        initializeForEditing();
    }

    /**
     * Appends a stop after the current last one whatever appendAtEnd says; the flag only sets the
     * calculated-path connector type, and when the route already had stops a connector from the
     * previous last stop is added.
     */
    private void setRouteStopEditing(myGeoPoint position, GCMarkerData markerData, boolean appendAtEnd) {
        GCRouteConnector connector;
        int newId = mRouteStops.size();
        int positionInRoute = newId + 1;

        GCRouteStop stop = new GCRouteStop(mMapView,this,markerData, positionInRoute, false);
        stop.setRoute(this);
        if( appendAtEnd ) {
            stop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath);
        }
        mRouteStops.add(stop);

        // With 3 stops, newId is 3 and positionInRoute 4, so the connector joins raw stop 2 to the
        // new stop and lands at connector index 2 after the add.
        if( positionInRoute > 1) {
            connector = new GCRouteConnector(mRouteStops.get(newId-1).getPosition(),position,this,newId, false);
            stop.setDistanceFromPrevious(mRouteStops.get(newId-1).getPosition().distanceTo(position));
            stop.setBearingFromPrevious(mRouteStops.get(newId-1).getPosition().bearingTo(position));
            stop.updateIcon( positionInRoute );
            connector.initialize(this);
            mRouteConnectors.add(connector);
        }
    }

    /**
     * Appends one point of a routing result; any issue on it flags the whole route as having
     * quality data, and a point whose origin is ADDED_WAYPOINT becomes a fake stop regardless of
     * the requested edit type.
     */
    public void addNewRouteStopSilently(AStarFinalPoint finalPoint, GCRouteStop.PointEditType pointEditType, GCRouteStop.ConnectorEditType connEditType){
        myGeoPoint position = new myGeoPoint(finalPoint.getLatitude(),finalPoint.getLongitude());
        GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(position);
        int newId = mRouteStops.size();
        int positionInRoute = newId + 1;
        GCRouteStop stop = new GCRouteStop(mMapView,this,markerData, positionInRoute, false);
        stop.setRoute(this);
        if ((getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()) != GCRouteStop.StopIssueType.UnknownIssue) || (getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()) != GCRouteStop.StopIssueLevel.NoIssueLevel))
        {
            setHasQuality(true);
        }
        // Both branches set issue type and level the same way; they differ only in whether the
        // point edit type is forced to fake.
        if(finalPoint.getOrigin() == GCRoutingLib.OriginOfWaypoint.ADDED_WAYPOINT){
            stop.setPointEditType(GCRouteStop.PointEditType.PointEditType_Fake);
            stop.setIssueType(getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()));
            stop.setIssueLevel(getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()));
        }
        else{
            stop.setPointEditType(pointEditType);
            stop.setIssueType(getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()));
            stop.setIssueLevel(getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()));
        }
        Log.d(TAG,"TestManQaul adding point with conntype " + connEditType.name());
        stop.setConnEditType(connEditType);
        mRouteStops.add(stop);

        if( positionInRoute > 1) {
            GCRouteConnector connector = new GCRouteConnector(mRouteStops.get(newId-1).getPosition(),position,this,newId, false);
            stop.setDistanceFromPrevious(mRouteStops.get(newId-1).getPosition().distanceTo(position));
            stop.setBearingFromPrevious(mRouteStops.get(newId-1).getPosition().bearingTo(position));
            stop.updateIcon( positionInRoute );
            Log.d(TAG,"TestManQaul adding connettor position " + newId);
            connector.initialize(this);

            mRouteConnectors.add(connector);
        }

        // Totals are updated but nothing is redrawn, so the caller draws once after appending a
        // whole path.
        updateRouteInfo();
    }

    /**
     * Translates the routing library's quality enum into stop issue levels by matching severity;
     * any value not listed keeps NoIssueLevel.
     */
    public static GCRouteStop.StopIssueLevel getIssueLevelFromAstarQualityType(GCRoutingLib.QualityOfNode quality) {
        GCRouteStop.StopIssueLevel ret = GCRouteStop.StopIssueLevel.NoIssueLevel;
        switch(quality){
            case SAFE_QUALITY:
                ret = GCRouteStop.StopIssueLevel.NoIssueLevel;
                break;
            case WARNING_QUALITY:
                ret = GCRouteStop.StopIssueLevel.WarningIssueLevel;
                break;
            case DANGEROUS_QUALITY:
                ret = GCRouteStop.StopIssueLevel.DangerIssueLevel;
                break;
            case CRITICAL_QUALITY:
                ret = GCRouteStop.StopIssueLevel.CriticalIssueLevel;
                break;
            case IMPOSSIBLE_QUALITY:
                ret = GCRouteStop.StopIssueLevel.ImpossibleIssueLevel;
                break;
        }
        return ret;
    }

    /**
     * Only draft and clearance issues are carried over; every other issue type maps to
     * UnknownIssue.
     */
    public static GCRouteStop.StopIssueType getIssueTypeFromAstarIssueType(GCRoutingLib.TypeOfIssue type){
        GCRouteStop.StopIssueType ret = GCRouteStop.StopIssueType.UnknownIssue;
        switch(type){
            case DRAFT_ISSUE:
                ret = GCRouteStop.StopIssueType.DraftIssue;
                break;
            case CLEARANCE_ISSUE:
                ret = GCRouteStop.StopIssueType.ClearanceIssue;
                break;
        }
        return ret;

    }

    /**
     * Position is 1-based: a new stop is inserted at raw index position-1, or with
     * updateExistingNode the stop already there is updated in place, and a connector from raw stop
     * position-2 is inserted at connector index position-2.
     */
    public void addNewRouteStopSilently(AStarFinalPoint finalPoint, GCRouteStop.PointEditType pointEditType, GCRouteStop.ConnectorEditType connEditType, int position, boolean updateExistingNode){
        GCRouteConnector connector = null;
        myGeoPoint routeStopPosition = new myGeoPoint(finalPoint.getLatitude(),finalPoint.getLongitude());
        GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(routeStopPosition);
        // For position 3 the stop sits at raw index 2 and the new connector runs from raw stop 1,
        // going in at connector index 1.
        int positionInRoute = position;
        GCRouteStop stop =null;
        if(!updateExistingNode) {
            stop = new GCRouteStop(mMapView, this, markerData, positionInRoute, false);
            stop.setRoute(this);
        } else {
            // In update mode the existing stop keeps its own position, and only its edit types and
            // issue values are refreshed from the routing point.
            stop = mRouteStops.get(positionInRoute-1);
            stop.setRoute(this);

        }
        if ((getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()) != GCRouteStop.StopIssueType.UnknownIssue) || (getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()) != GCRouteStop.StopIssueLevel.NoIssueLevel))
        {
            setHasQuality(true);
        }

        if(finalPoint.getOrigin() == GCRoutingLib.OriginOfWaypoint.ADDED_WAYPOINT){
            stop.setPointEditType(GCRouteStop.PointEditType.PointEditType_Fake);
            stop.setIssueType(getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()));
            stop.setIssueLevel(getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()));
        }
        else{
            stop.setPointEditType(pointEditType);
            stop.setIssueType(getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()));
            stop.setIssueLevel(getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()));
        }
        stop.setConnEditType(connEditType);
        if(!updateExistingNode)
            mRouteStops.add(position-1,stop);
        else {
            mRouteStops.get(positionInRoute-1).setConnEditType(connEditType);
            mRouteStops.get(positionInRoute-1).setIssueType(getIssueTypeFromAstarIssueType(finalPoint.getTypeOfissue()));
            mRouteStops.get(positionInRoute-1).setIssueLevel(getIssueLevelFromAstarQualityType(finalPoint.getQualityLevel()));
        }
        // No connector is added for position 1, since the first stop has no predecessor.
        if( positionInRoute > 1)
        {
            if(!updateExistingNode){
                connector = new GCRouteConnector(mRouteStops.get(positionInRoute-2).getPosition(), routeStopPosition, this, positionInRoute - 1, false);
                stop.setDistanceFromPrevious(mRouteStops.get(positionInRoute-2).getPosition().distanceTo(routeStopPosition));
                stop.setBearingFromPrevious(mRouteStops.get(positionInRoute-2).getPosition().bearingTo(routeStopPosition));
            }
            else{
                connector = new GCRouteConnector(mRouteStops.get(positionInRoute-2).getPosition(), mRouteStops.get(positionInRoute-1).getPosition(), this, positionInRoute - 1, false);
                stop.setDistanceFromPrevious(mRouteStops.get(positionInRoute-2).getPosition().distanceTo(mRouteStops.get(positionInRoute-1).getPosition()));
                stop.setBearingFromPrevious(mRouteStops.get(positionInRoute-2).getPosition().bearingTo(mRouteStops.get(positionInRoute-1).getPosition()));
            }
            mRouteConnectors.add(positionInRoute - 2, connector);
        }

        updateRouteInfo();
    }

    /**
     * Appends a stop with no connector and no redraw, updating only the totals.
     */
    public void addStop(myGeoPoint position){
        GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(position);

        int positionInRoute = mRouteStops.size() + 1;
        GCRouteStop stop = new GCRouteStop(mMapView,this,markerData, positionInRoute, false);
        stop.setRoute(this);
        mRouteStops.add(stop);
        updateRouteInfo();

    }

    /**
     * Accepts a QuickSearch result, a GCMarker, a MapObject or a myGeoPoint; any other type keeps
     * the blank position of a new myGeoPoint.
     */
    public void addNewRouteStop(Object obj, boolean newItem){

        if (obj instanceof QuickSearch) {
            QuickSearch searchedItem = (QuickSearch) obj;
            myGeoPoint markerPosition = searchedItem.getCoordinate();
            // Centering is posted 700 ms later on the main looper, so it runs after the stop has
            // been added and the view rebuilt.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // center the map on the new stop after a short delay
                mMapView.setMapCenter(markerPosition, true);
            }, 700);
            GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopDatFromQuicksearch(searchedItem);
            setRouteStopEditing(markerPosition,markerData,newItem);
        } else {
            myGeoPoint markerPosition = new myGeoPoint();
            GCMarkerData markerData = MarkerManager.get(mAppContext,null).createNewRouteStopData(markerPosition);
            GCMarker marker = new GCMarker(mMapView,markerData);
            if (obj instanceof GCMarker) {
                GCMarker tempMarker = (GCMarker) obj;
                markerData.setLatitude(tempMarker.getMarkerData().getLatitude());
                markerData.setLongitude(tempMarker.getMarkerData().getLongitude());
                markerData.setName(tempMarker.getMarkerData().getName());
                Log.v("DEBUFDEBUF",  "name data: " + tempMarker.getMarkerData().getName());

            } else if (obj instanceof MapObject) {
                MapObject mapObject = (MapObject) obj;
                markerData.setLatitude(mapObject.coord.getLatitude());
                markerData.setLongitude(mapObject.coord.getLongitude());
                marker.setPosition(mapObject.coord);
            } else if (obj instanceof myGeoPoint) {
                myGeoPoint geoPoint = (myGeoPoint) obj;
                markerData.setLatitude(geoPoint.getLatitude());
                markerData.setLongitude(geoPoint.getLongitude());
                marker.setPosition(geoPoint);
            }
            // The coordinates are copied into the point that the delayed centering lambda
            // captured, so the map centers on the final position.
            markerPosition.setLatitude(markerData.getLatitude());
            markerPosition.setLongitude(markerData.getLongitude());
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // center the map on the new stop after a short delay
                mMapView.setMapCenter(markerPosition, true);
            }, 700);
            setRouteStopEditing(markerPosition,markerData,newItem);
        }

        // Editing mode rebuilds stops, connectors and quality overlays; otherwise only a redraw is
        // done.
        if(mRouteManager.isEditing()){
            initializeForEditing();
        } else {
            draw();
        }

        updateRouteInfo();
    }

    /**
     * Method to print the JSON of a layer
     * @param layerId ID of the Layer to print
     * @param sourceId ID of the Source associated to the Layer to print
     */
    public void printLayerJson(String layerId, String sourceId) {
        // Both the layer and the source must exist in the current map style, or only an error is
        // logged.
        Layer layer = mMapView.getMapBoxMap().getStyle().getLayer(layerId);
        Source source = mMapView.getMapBoxMap().getStyle().getSource(sourceId);

        if (layer != null && source != null) {
            layer.getId();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", layer.getId());
                jsonObject.put("type", layer.getClass().getSimpleName());
                jsonObject.put("source", source.getId());

                // add the properties specific to the layer type
                if (layer instanceof LineLayer) {
                    // Line layers report width, color expression and opacity, symbol layers report
                    // icon image, size, overlap and offset; other layer types log only id, type
                    // and source.
                    LineLayer lineLayer = (LineLayer) layer;
                    JSONObject properties = new JSONObject();
                    properties.put("lineWidth", lineLayer.getLineWidth().getValue());
                    properties.put("lineColor", lineLayer.getLineColor().getExpression().toString());
                    properties.put("lineOpacity", lineLayer.getLineOpacity().getValue());
                    jsonObject.put("properties", properties);
                }
                if (layer instanceof SymbolLayer) {
                    SymbolLayer symbolLayer = (SymbolLayer) layer;
                    JSONObject properties = new JSONObject();
                    properties.put("iconImage", symbolLayer.getIconImage().toString());
                    properties.put("iconSize", symbolLayer.getIconSize().getValue());
                    properties.put("iconAllowOverlap", symbolLayer.getIconAllowOverlap().getValue());
                    properties.put("offset", symbolLayer.getIconOffset().getExpression().toString());

                    jsonObject.put("properties", properties);
                }

                // Stampa il JSON
                Log.d("LayerJson", jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("LayerJson", "Layer " + layerId + " non trovato.");
        }
    }

    /**
     * Looks the source up in sourceDataMap, logging its GeoJSON text or an error when no entry
     * exists.
     */
    public void printJsonSource(String sourceId) {
        FeatureCollection geoJsonData = sourceDataMap.get(sourceId);

        if (geoJsonData != null) {
            Log.d("GeoJsonSource", "GeoJson Data: " + geoJsonData.toJson());
        } else {
            Log.e("GeoJsonSource", "No data found for sourceId: " + sourceId);
        }
    }

    /**
     * Builds the route's line feature from the non-fake stop positions and registers a point
     * feature for each stop with RouteManager on the way; stops are skipped while the map or its
     * MapboxMap is missing, so the line can have fewer points than the route.
     */
    private Feature createRouteFeatures() {
        List<Point> routePoints = new ArrayList<>();
        long startTot = System.nanoTime();

        // iterate over a copy of the stops
        for (GCRouteStop stop : new ArrayList<>(getRouteStops())) {
            if (mMapView != null && mMapView.getMapBoxMap() != null) {
                routePoints.add(Point.fromLngLat(stop.getPosition().getLongitude(), stop.getPosition().getLatitude()));

                Feature stopPointFeature = stop.addCustomMarkerLayer(getId(), mMapView.getMapBoxMap().getStyle(), stop.getMarkerData(), stop.getIndexinRoute());
                mRouteManager.addFeatureRoutes(stopPointFeature);
            }
        }
        long endTot = System.nanoTime();
        long durationInMsTot = (endTot - startTot) / 1_000_000;
        Log.d(TAG, "Total time loop stops " + durationInMsTot + " ms");
        // Line width comes from the user preference correction, falling back to the app default
        // width when no value was saved.
        int correction = mPrefs.getInt("userdata_lineswidth_correction", MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT);
        float lineWidth = (float) correction;
        Feature routeFeature = Feature.fromGeometry(LineString.fromLngLats(routePoints));
        // The id format "route_feature_" plus route id must match what removeRouteFromLayer looks
        // for, or the old line would stay on the map.
        String idRoute = "route_feature_" + Long.toString(getId());
        // Set route feature properties
        routeFeature.addNumberProperty("size",lineWidth);
        // Spaces in the route name become underscores, so "My Route" is stored as "My_Route".
        routeFeature.addStringProperty("type", getRouteData().getName().replace(" ", "_"));
        routeFeature.addStringProperty("id", idRoute);
        // The stored color code goes through getColorAndroid and then into hex, so the layer can
        // read the color per feature.
        routeFeature.addStringProperty("color", Utility.convertColorToHex(getColorAndroid(getRouteData().getColor())));
        return routeFeature;
    }

    /**
     * Pushes this route's line feature into RouteManager's shared list and refreshes the shared
     * source with all routes' features, then styles the shared line and stop layers with
     * per-feature properties.
     */
    public void drawLayer() {
        Feature finalRouteFeature = createRouteFeatures();
        // The feature list is shared by all routes, so the check and add are made under its lock;
        // contains relies on Feature equality, so an equal feature is not added twice.
        synchronized (RouteManager.get().getRouteFeaturesList()) {
            if(!RouteManager.get().getRouteFeaturesList().contains(finalRouteFeature)){
                mRouteManager.addFeatureRoutes(finalRouteFeature);

            }
        }

        mFeatureCollection = FeatureCollection.fromFeatures(RouteManager.get().getRouteFeaturesList());
        RouteManager.get().getmSourceRoutes().setGeoJson(mFeatureCollection);


        // The dash pattern stays empty unless the configured app type asks for dashed route lines.
        Float[] dashArray = new Float[0];
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("terramap")) {
            dashArray = GCRouteConnector.lineDasharray();
        }
        LineLayer lineLayer = RouteManager.get().getRoutesLayer();
        List<PropertyValue<?>> properties = new ArrayList<>();

        // Width and color are read from each feature's "size" and "color" properties, so several
        // routes share one layer with their own styles.
        properties.add(PropertyFactory.lineWidth(Expression.get("size")));
        properties.add(PropertyFactory.lineColor(Expression.get("color")));
        properties.add(PropertyFactory.lineOpacity(1.0f));
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("terramap")) {
            properties.add(PropertyFactory.lineDasharray(dashArray));
        }

        if (lineLayer != null) {
            lineLayer.setProperties(properties.toArray(new PropertyValue<?>[0]));
            Log.d(TAG, "Layer aggiornato con nuove propriet\u00e0.");
        } else {
            Log.d(TAG, "Layer non esistente");
        }


        // Below zoom 11 the stop icon and offset come from "dotID" and "offset_dot", and from 11
        // upward from "iconId" and "offset": at zoom 10 a stop shows as a dot, at zoom 12 as its
        // full icon.
        SymbolLayer stopPointLayer = RouteManager.get().getStopsLayer();
        if (stopPointLayer != null) {
            stopPointLayer.setProperties(
                    PropertyFactory.iconImage(
                            Expression.step(Expression.zoom(), Expression.get("dotID"),
                                    Expression.literal(11), Expression.get("iconId"))
                    ),
                    PropertyFactory.iconColor("color_stop"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconSize(1f),
                    PropertyFactory.iconOffset(
                            Expression.step(
                                    Expression.zoom(),
                                    Expression.get("offset_dot"), // zoom < 11
                                    Expression.literal(11),    // zoom threshold
                                    Expression.get("offset")       // zoom >= 11
                            )
                    )
            );
            Log.d(TAG, "SymbolLayer aggiornato con nuove propriet\u00e0.");
        }else {
            Log.d(TAG, "SymbolLayer non esistente");
        }
    }


    /**
     * Hides every stop, connector, navigation connector, quality overlay and the position line,
     * then shows what the mode needs: route connectors in editing, rebuilt navigation connectors
     * and the position line in navigation, and all stops plus quality overlays in every mode.
     */
    public void draw(){
        for(GCRouteStop stop:mRouteStops){
            stop.hide();
        }
        if(getRouteMode()==ROUTE_MODE_EDITING) {
            for (GCRouteConnector connector : mRouteConnectors) {
                connector.hide();
            }
            for (GCRouteConnector connector : mRouteNavConnectors) {
                connector.hide();
            }
            eraseQualityDraw();
        }
        else {
            for (GCRouteConnector connector : mRouteConnectors) {
                connector.hide();
            }
            for (GCRouteConnector connector : mRouteNavConnectors) {
                connector.hide();
            }
            eraseQualityDraw();
        }

        mPos2ActiveConnector.hide();

        if(getRouteMode()==ROUTE_MODE_EDITING) {
            for (GCRouteConnector connector : mRouteConnectors) {
                connector.show();
            }
        }
        else if(mRouteMode==ROUTE_MODE_NAVIGATION){
            rebuildNavConnectors();
            for (GCRouteConnector connector : mRouteNavConnectors) {
                connector.show();
            }
            myGeoPoint bestPosition = NavManager.get().getCurrentPosition();
            // The active stop is read as a nullable value, so a route without one skips the
            // position-to-target line.
            if(getRouteStops()!=null&&getRouteStops().size()>0&&mRouteData.getActiveStop()!=null) {
                myGeoPoint activeStopPosition = getRouteStops().get(mRouteData.getActiveStop()).getToMeasurePosition();
                if (bestPosition != null) {
                    mDistancePointList = mPos2ActiveConnector.getPoints();
                    mPos2ActiveConnector.hide();
                    mDistancePointList.clear();
                    mDistancePointList.add(bestPosition);
                    mDistancePointList.add(activeStopPosition);

                    mPos2ActiveConnector.setPoints(mDistancePointList);
                    mPos2ActiveConnector.show();
                }
            }
        }

        // Stops are shown at their measuring positions, and this loop walks the raw list, so fake
        // stops are shown as well.
        for (GCRouteStop stop : mRouteStops) {
            stop.show(stop.getToMeasurePosition());
        }

        drawQuality();
    }
    /**
     * One inner list per segment, at the index of its start stop; each holds nothing, a quality
     * connector, or a quality connector followed by a label stop.
     */
    List<List<myAnnotation>> mListOfQualityAnnotations = new ArrayList<>();
    /**
     * Only the two annotation kinds built by calculateQualityAnnotations are handled; other items
     * are left untouched.
     */
    private void eraseQualityDraw(){
        for(int i = 0; i < mListOfQualityAnnotations.size(); i++){
            List<myAnnotation> annotations = mListOfQualityAnnotations.get(i);
            for(int j = 0; j < annotations.size(); j++){
                myAnnotation item = annotations.get(j);
                if(item instanceof GCRouteStop){
                    ((GCRouteStop) item).hide();
                } else if(item instanceof GCRouteConnector) {
                    ((GCRouteConnector) item).hide();
                }
            }
        }
    }

    /**
     * Label stops are shown at their stored midpoint position and connectors with their own
     * points.
     */
    private void drawQuality(){
        for(int i = 0; i<mListOfQualityAnnotations.size(); i++){
            List<myAnnotation> annotations = mListOfQualityAnnotations.get(i);
            for(int j = 0; j<annotations.size(); j++){
                myAnnotation myObject = annotations.get(j);
                if(myObject instanceof GCRouteStop){
                    ((GCRouteStop)myObject).show(((GCRouteStop)myObject).getPosition());
                } else if(myObject instanceof GCRouteConnector){
                    ((GCRouteConnector)myObject).show();
                }
            }
        }
    }

    /**
     * Returns null for an index outside the non-fake stops.
     */
    public String getNameForTargetNavigating(int indexTarget){
        String stopName = null;
        if ((0 <= indexTarget) && (indexTarget < numberOfStops())) {
            stopName = getRouteStops().get(indexTarget).getName();
        }
        return stopName;
    };

    /**
     * Reverses the stop order: fake stops are dropped, raw index i gets order number n - i, so
     * stops A, B, C get 3, 2 and 1, the stops are sorted with the stop index comparator, distances
     * and bearings are zeroed and then recomputed by initializeByStops.
     */
    public void revertNavigation() {
        Iterator<GCRouteStop> iterator = mRouteStops.iterator();
        while (iterator.hasNext()) {
            GCRouteStop element = iterator.next();
            if (element.getPointEditType() == GCRouteStop.PointEditType.PointEditType_Fake) {
                iterator.remove();
            }
        }
        Log.d(TAG,"Testreverse revert navifation");
        for (int index =0; index<mRouteStops.size();index++) {
            mRouteStops.get(index).setIndexinRoute(getRouteStops().size() - index);
            mRouteStops.get(index).setBearingFromPrevious(0);
            mRouteStops.get(index).setDistanceFromPrevious(0);
        }

        Collections.sort(mRouteStops, GCRouteStop.stopIndexComparator);
        // getRouteConnectors returns the live list, so clearing it here empties the route's
        // connectors before initializeByStops rebuilds them.
        List<GCRouteConnector> connectors = getRouteConnectors();
        for (GCRouteConnector connector:connectors) {
            connector.hide();
        }
        connectors.clear();

        // Each stop's link to the route is deleted and inserted again in the new stop order.
        for (GCRouteStop stop:mRouteStops) {
            long idMarker = stop.getMarkerData().getId();
            mHelper.deleteBelongingTo(idMarker, getRouteData().getId());
            mHelper.insertMissingBelongTo(idMarker, getRouteData().getId());
        }
        initializeByStops();
        // Route explorer objects are searched again except for one configured app type.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mRouteExplorerManager.searchRouteExplorerObjects();
        }
    }

    public interface RouteChangeListener {
        void onRouteChanged();
    }

    /**
     * Full reload: hides annotations, removes this route's map features, clears both lists so
     * initialize does not append duplicates, reloads from the database and redraws as layer
     * features.
     */
    public void refreshDrawing(){
        erase_draw(true);
        removeRouteFromLayer(mMapView);
        mRouteStops.clear();
        mRouteConnectors.clear();
        initialize();
        drawLayer();
    }

    private boolean inMapView() {
        boolean inView = false;
        for (GCRouteStop stop : mRouteStops) {
            int longitude = stop.getPosition().getLongitudeE6();
            int latitude = stop.getPosition().getLatitudeE6();
            boolean inStop = mMapView.getBoundingBox().contains(latitude, longitude);
            if (inStop) {
                inView = true;
            }
        }
        return inView;
    }

    /**
     * Removes every annotation in the draggable layer, then hides all of this route's drawings
     * under the route's lock; with deviceScreenOn false the stop and connector lists are cleared
     * too, so the route must be reloaded before it can be drawn again.
     */
    public void erase_draw(boolean deviceScreenOn) {

        myAnnotationLayerFactory.get().getDraggableAnnotationLayer().deleteAllAnnotations();

        synchronized (this) {
            for (GCRouteStop stop:mRouteStops) {
                stop.hide();
            }
            for (GCRouteConnector connector:mRouteConnectors) {
                connector.hide();
            }
            for (GCRouteConnector connector:mRouteNavConnectors) {
                connector.hide();
            }
            mPos2ActiveConnector.hide();
            eraseQualityDraw();
            if(!deviceScreenOn){
                mRouteConnectors.clear();
                mRouteStops.clear();
            }
        }
    }

    /**
     * Removes this route's line feature, matched by "id", and its stop features, matched by
     * "id_stop", from RouteManager's shared list, then resets the shared source with what remains.
     */
    public void removeRouteFromLayer(myMapView mapView) {
        if (mapView != null && mapView.getMapBoxMap() != null) {
            GeoJsonSource source = (GeoJsonSource) mapView.getMapBoxMap().getStyle().getSource("Route_source_");
            Log.v(TAG, "mRouteFeatures size: " + RouteManager.get().getRouteFeaturesList().size());

            // Ottieni la lista di feature esistente (mutabile)
            ArrayList<Feature> featureCollection = RouteManager.get().getRouteFeaturesList();

            // Usa un iteratore per rimuovere in sicurezza
            Iterator<Feature> iterator = RouteManager.get().getRouteFeaturesList().iterator();
            while (iterator.hasNext()) {
                Feature f = iterator.next();
                String idStop = f.getStringProperty("id_stop");
                String idString = f.getStringProperty("id");
                // Other routes' features carry a different id, so only this route's entries are
                // removed.
                if ((idString != null && idString.equals("route_feature_" + Long.toString(getId()))) || (idStop != null && idStop.equals("stop_" + Long.toString(getId())))) {
                    Log.v(TAG, "rimosso ");
                    if (idString != null)
                        Log.v(TAG, "FEATURE  ID route: " + idString);
                    else if (idStop != null)
                        Log.v(TAG, "FEATURE ID stop: " + idStop);
                    iterator.remove();
                }
            }

            source.setGeoJson(FeatureCollection.fromFeatures(featureCollection));
        }
    }


    /**
     * Drag state: the stop being moved, the nearest manual neighbours on each side found by
     * markWPtoRemove, and the connectors joining them to the dragged stop.
     */
    private GCRouteStop mDraggedStop;
    private GCRouteStop mPreviousDraggedStop;
    private GCRouteStop mNextDraggedStop;
    private GCRouteConnector mPreviousDraggedConnector;
    private GCRouteConnector mNextDraggedConnector;
    private int mDraggedStopIndex;
    private int mPreviousDraggedConnectorIndex;
    private int mNextDraggedConnectorIndex;
    /**
     * Starts a drag: records the stop's raw index, clears the dashed line layer and marks
     * automatic neighbours for removal; outside automatic editing the dragged stop, and the next
     * stop when one exists, switch to user-drawn connectors.
     */
    public void setDraggedStop(GCRouteStop stop)
    {
        Log.i(TAG, "Route Setting Stop and Connectors Selected");
        mDraggedStop = stop;
        mDraggedStopIndex = mRouteStops.indexOf(stop);
        mPreviousDraggedConnectorIndex = mDraggedStopIndex - 1;
        RouteManager.get().getRouteDashedLinesLayer().deleteAllAnnotations();
        /* Auto editing stage */
        if(RouteManager.get().isEditingModeAuto() && RouteManager.get().AutoEdit())
        {
            Log.d(TAG, "debug drag calling removeAutoWP");
            markWPtoRemove(mDraggedStop, true);
        } else {
            markWPtoRemove(mDraggedStop, true);
            /* manual editing stage */
            mDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);

            if(mNextDraggedConnectorIndex < mRouteConnectors.size()&& mNextDraggedConnectorIndex>=0) {
                mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
            }
        }
        // Quality overlays are hidden during the drag, since the segments they describe are being
        // replaced.
        eraseQualityDraw();
    }

    /**
     * Called while a stop is dragged: rewrites the connectors next to it so they end at the stop's
     * current position and updates distance and bearing, with separate cases for a first, last or
     * middle stop; a route with a single stop is left alone.
     */
    public void refreshDraggedStopInfo(GCRouteStop draggedStop)
    {
        if(mRouteStops.size()>1){
            //simple case - first stop
            List<myGeoPoint> newPoints;
            // First stop: only the outgoing connector changes, and the next stop's distance is
            // measured from the dragged stop.
            if((mDraggedStopIndex==0)&&(mNextDraggedStop!=null)&& mNextDraggedConnector!=null){
                newPoints=  mNextDraggedConnector.getPoints();
                newPoints.clear();
                mNextDraggedConnector.setPoints(newPoints);
                newPoints.add(draggedStop.getToMeasurePosition());
                newPoints.add(mNextDraggedStop.getToMeasurePosition());
                mNextDraggedConnector.setPoints(newPoints);

                mNextDraggedStop.setDistanceFromPrevious(draggedStop.getToMeasurePosition().distanceTo(mNextDraggedStop.getToMeasurePosition()));
                mNextDraggedStop.setBearingFromPrevious(draggedStop.getToMeasurePosition().bearingTo(mNextDraggedStop.getToMeasurePosition()));

                mNextDraggedConnector.hide();
                mNextDraggedConnector.initialize(this);
                mNextDraggedConnector.show();
            } else {
                //simple case - last stop
                if((mDraggedStopIndex==mRouteStops.size()-1) && (mPreviousDraggedStop!=null)&& mPreviousDraggedConnector!=null){
                    //update connector between the previous stop and the drag point
                    newPoints=  mPreviousDraggedConnector.getPoints();
                    newPoints.clear();
                    mPreviousDraggedConnector.setPoints(newPoints);
                    newPoints.add(mPreviousDraggedStop.getToMeasurePosition());
                    newPoints.add(draggedStop.getToMeasurePosition());
                    mPreviousDraggedConnector.setPoints(newPoints);

                    draggedStop.setDistanceFromPrevious(mPreviousDraggedStop.getToMeasurePosition().distanceTo(draggedStop.getToMeasurePosition()));
                    draggedStop.setBearingFromPrevious(mPreviousDraggedStop.getToMeasurePosition().bearingTo(draggedStop.getToMeasurePosition()));

                    mPreviousDraggedConnector.hide();
                    mPreviousDraggedConnector.initialize(this);
                    mPreviousDraggedConnector.show();
                } else {
                    if((mPreviousDraggedConnector!=null) &&(mPreviousDraggedStop!=null) && (mNextDraggedStop!=null) && mNextDraggedConnector!=null){
                        //update both connectors around the drag point
                        newPoints=  mPreviousDraggedConnector.getPoints();
                        newPoints.clear();
                        mPreviousDraggedConnector.setPoints(newPoints);
                        newPoints.add(mPreviousDraggedStop.getToMeasurePosition());
                        newPoints.add(draggedStop.getToMeasurePosition());
                        mPreviousDraggedConnector.setPoints(newPoints);

                        // Middle stop: both connectors are rewritten, and both the dragged stop
                        // and the next stop get a new distance and bearing.
                        newPoints=  mNextDraggedConnector.getPoints();
                        newPoints.clear();
                        mNextDraggedConnector.setPoints(newPoints);
                        newPoints.add(draggedStop.getToMeasurePosition());
                        newPoints.add(mNextDraggedStop.getToMeasurePosition());
                        mNextDraggedConnector.setPoints(newPoints);

                        draggedStop.setDistanceFromPrevious(mPreviousDraggedStop.getToMeasurePosition().distanceTo(draggedStop.getToMeasurePosition()));
                        draggedStop.setBearingFromPrevious(mPreviousDraggedStop.getToMeasurePosition().bearingTo(draggedStop.getToMeasurePosition()));
                        mNextDraggedStop.setDistanceFromPrevious(draggedStop.getToMeasurePosition().distanceTo(mNextDraggedStop.getToMeasurePosition()));
                        mNextDraggedStop.setBearingFromPrevious(draggedStop.getToMeasurePosition().bearingTo(mNextDraggedStop.getToMeasurePosition()));

                        mPreviousDraggedConnector.hide();
                        mPreviousDraggedConnector.initialize(this);
                        mPreviousDraggedConnector.show();

                        mNextDraggedConnector.hide();
                        mNextDraggedConnector.initialize(this);
                        mNextDraggedConnector.show();
                    }
                }

            }
            // Totals are refreshed on every drag update, so the displayed route length follows the
            // finger.
            updateRouteInfo();

        }
        else{

            draggedStop.getToMeasurePosition();

        }
    }

    /**
     * When set, bearing and cross-track computations measure from the current position rather than
     * from the previous stop.
     */
    boolean mNewStart = false;

    /**
     * Walks outward from the given stop to the nearest manual stop on each side, flagging the
     * automatic or fake stops in between and their connectors for later removal, and records the
     * manual neighbours and the connectors leading to them; when dragging, those two connectors
     * stay in the route.
     */
    public void markWPtoRemove(GCRouteStop fromDraggedPoint, boolean isDragging){
        ArrayList<GCRouteConnector> connectorsToDelete = new ArrayList<>();
        ArrayList<GCRouteConnector> auxiliaryConnectorsToDelete2 = new ArrayList<>();
        ArrayList<GCRouteStop> stopsToDelete = new ArrayList<>();
        int stopIndex = mRouteStops.indexOf(fromDraggedPoint);

        mPreviousDraggedStop = null;
        mPreviousDraggedConnector = null;
        mNextDraggedConnector = null;
        mNextDraggedStop = null;
        mPreviousDraggedConnectorIndex = -1;
        mNextDraggedConnectorIndex = -1;
        boolean intoAuto = false;
        // Backward walk over stops M0, a1, a2, D3 with a1, a2 automatic: it flags a2, a1 and
        // connectors 2, 1, 1 and 0, stops at M0 with previous index 0, and when dragging drops
        // connector 0 from the list so M0 keeps its connector.
        for(int i = stopIndex - 1; i >= 0; i--){
            if((mRouteStops.get(i).isAuto() && RouteManager.get().isEditingModeAuto()) || mRouteStops.get(i).isFake()){
                Log.d("GCRoute", " found auto node : " + i );
                stopsToDelete.add(mRouteStops.get(i));
                // A connector can be added twice, from both of its stops; removal works through
                // the flag, so the duplicate does no harm.
                connectorsToDelete.add(mRouteConnectors.get(i));
                if( i > 0) {
                    connectorsToDelete.add(mRouteConnectors.get(i - 1));
                }
                intoAuto = true;
            }else{
                Log.d("GCRoute", "AUTOEDIT found manual node : " + i);
                mPreviousDraggedConnectorIndex = i;
                if( connectorsToDelete.size() > 0 && intoAuto && isDragging ) {
                    connectorsToDelete.remove(connectorsToDelete.size() - 1);
                }
                break;
            }
        }
        intoAuto = false;
        // Forward walk over D3, a4, a5, M6: it flags a4, a5 and connectors 3, 4, 4 and 5, stops at
        // M6 with next connector index 5, and when dragging keeps connector 5 out of the list.
        for(int i = stopIndex + 1; i < mRouteStops.size(); i++){
            if((mRouteStops.get(i).isAuto() && RouteManager.get().isEditingModeAuto()) || mRouteStops.get(i).isFake()){
                Log.d("GCRoute", "AUTOEDIT found auto node : " + i);
                stopsToDelete.add(mRouteStops.get(i));
                auxiliaryConnectorsToDelete2.add(mRouteConnectors.get(i-1));
                auxiliaryConnectorsToDelete2.add(mRouteConnectors.get(i));
                intoAuto = true;
            }else{
                Log.d("GCRoute", "AUTOEDIT found manual node : " + i);
                mNextDraggedConnectorIndex = i-1;
                if( auxiliaryConnectorsToDelete2.size() > 0 && intoAuto && isDragging ) {
                    auxiliaryConnectorsToDelete2.remove(auxiliaryConnectorsToDelete2.size() - 1);
                }
                break;
            }
        }

        connectorsToDelete.addAll(auxiliaryConnectorsToDelete2);

        // With no manual stop before the dragged one, the previous index stays -1 and no previous
        // connector or stop is recorded.
        if(mPreviousDraggedConnectorIndex>=0 && mPreviousDraggedConnectorIndex < mRouteConnectors.size()){
            if(mRouteConnectors.size()>0) {
                mPreviousDraggedConnector = mRouteConnectors.get(mPreviousDraggedConnectorIndex);
            }
            mPreviousDraggedStop = mRouteStops.get(mPreviousDraggedConnectorIndex);
        }
        if(mNextDraggedConnectorIndex < mRouteConnectors.size() && mNextDraggedConnectorIndex>=0) {
            mNextDraggedConnector = mRouteConnectors.get(mNextDraggedConnectorIndex);
            mNextDraggedStop = mRouteStops.get(mNextDraggedConnectorIndex+1);
        }
        // In automatic editing with smart routing on, the kept connectors are flagged as dragging
        // and redrawn in that style.
        if(RouteManager.get().isEditingModeAuto() && SmartRoutingManager.get().isEnabled()){
        /* auto editing */
            if(mPreviousDraggedConnector!=null && isDragging) {
                mPreviousDraggedConnector.mIsDragging = true;
                mPreviousDraggedConnector.hide();
                mPreviousDraggedConnector.show();
            }
            if(mNextDraggedConnector!=null && isDragging) {
                mNextDraggedConnector.mIsDragging = true;
                mNextDraggedConnector.hide();
                mNextDraggedConnector.show();
            }
        }

        // Flagged stops are hidden and get a zero distance, so they add nothing to totals until
        // finalizeRouteAfterDrag or deleteRouteStop1 removes them.
        for(GCRouteStop stop : stopsToDelete){
            stop.hide();
            stop.setDistanceFromPrevious(0.0);
            stop.mToBeRemovedAfterDrag = true;

        }
        for(GCRouteConnector connector: connectorsToDelete){
            connector.hide();
            connector.mToBeRemovedAfterDrag = true;
        }


    }

    /**
     * Ends a drag: clears the dragging style, removes every flagged stop and connector, then with
     * smart routing asks for a path from the previous manual stop to the dragged one, chaining to
     * finalizeRouteAfterDrag2 for the leg onward; without smart routing nothing is recalculated or
     * totalled.
     */
    public void finalizeRouteAfterDrag(){
        if(mDraggedStop != null) {
            if(mNextDraggedConnector!=null) {
                if (mPreviousDraggedConnector != null) {
                    mPreviousDraggedConnector.mIsDragging = false;
                    mPreviousDraggedConnector.hide();
                    mPreviousDraggedConnector.show();
                }
                mNextDraggedConnector.mIsDragging = false;
                mNextDraggedConnector.hide();
                mNextDraggedConnector.show();
            }
        }else{
            Log.d(TAG,"debug drag called finalize 1 mDragStop is null");
            return;
        }

        ArrayList<GCRouteStop> stopsToRemove = new ArrayList<>();
        ArrayList<GCRouteConnector> connectorsToRemove = new ArrayList<>();

        for (GCRouteStop stop:mRouteStops) {
            if(stop.mToBeRemovedAfterDrag){
                stopsToRemove.add(stop);
            }
        }

        for (GCRouteConnector connector:mRouteConnectors) {
            if(connector.mToBeRemovedAfterDrag){
                connectorsToRemove.add(connector);
            }
        }

        // Removal happens after the scan lists are built, so the lists being iterated are not
        // changed during the scan.
        for(GCRouteStop stop: stopsToRemove){
            stop.hide();
            mRouteStops.remove(stop);
        }

        for(GCRouteConnector connector: connectorsToRemove){
            connector.hide();
            mRouteConnectors.remove(connector);
        }
        int length=mRouteStops.size();
        for (int i=0; i< length;i++) {
            if(mRouteStops.get(i)==mDraggedStop){
                // After the removals the previous manual stop sits right before the dragged one,
                // so mStartIndex is its raw index, or -1 when the dragged stop is first.
                mStartIndex = i - 1;
                break;
            }
        }
        if(SmartRoutingManager.get().isEnabled()) {
            // Routing runs only when the tile under the dragged position is available; otherwise
            // both legs become straight lines marked NoPath.
            if(GECTileManager.get().checkTileIsAvailableForRouting((Activity)mAppContext,mDraggedStop.getToMeasurePosition())) {
                myGeoPoint startPoint = null;
                myGeoPoint endPoint = null;
                myGeoPoint nextPoint = null;
                if (mStartIndex != -1) {
                    startPoint = mPreviousDraggedStop.getToMeasurePosition();
                }
                endPoint = mDraggedStop.getToMeasurePosition();
                if (mNextDraggedStop != null) {
                    nextPoint = mNextDraggedStop.getToMeasurePosition();
                }

                if (startPoint != null && endPoint != null) {
                    // A dragged stop that is not last needs a second leg: for stops P0, D1, N2 the
                    // size is 3 and 0 < 1, so calculatingdrag is set to 1; for P0, D1 alone, 0 < 0
                    // fails and the drag counts as the route end.
                    if (mStartIndex < mRouteStops.size() - 2) {
                        calculatingdrag = 1;
                        mDraggingRouteEnd = false;
                    } else {
                        mDraggingRouteEnd = true;
                    }

                    myGeoPoint finalStartPoint = startPoint;
                    myGeoPoint finalEndPoint = endPoint;
                    // The dragged position is quality-checked first; a failed check marks the legs
                    // NoPath and redraws instead of routing.
                    SmartRoutingManager.get().checkPointQuality(myObjectsUtils.getCoordinatesFromPointObject(endPoint), new SmartRoutingManager.CheckPointQualityCallback() {
                        @Override
                        public void PointQualityChecked(boolean result) {
                            // The callback can arrive off the main thread, so the map work is
                            // moved to the UI thread.
                            UiThreadHelper.runOnUiThread(() -> {
                                if (result) {
                                    SmartRoutingManager mgrSarr = SmartRoutingManager.get(mAppContext, mMapView);
                                    mgrSarr.setRouteListener(mAppendPathOnRouteListener);
                                    mgrSarr.calculateRoute(finalStartPoint, finalEndPoint,!RouteManager.get().isEditingModeAuto());
                                } else {
                                    if (mPreviousDraggedConnector != null)
                                        mPreviousDraggedConnector.hide();
                                    if (mNextDraggedConnector != null)
                                        mNextDraggedConnector.hide();
                                    mDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                                    if (mNextDraggedStop != null)
                                        mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                                    erase_draw(true);
                                    initializeForEditing();
                                }
                            });
                        }
                    });
                } else if (nextPoint != null && endPoint != null) {
                    mDraggingRouteEnd = false;
                    finalizeRouteAfterDrag2();
                }
            } else {
                if (mPreviousDraggedConnector != null)
                    mPreviousDraggedConnector.hide();
                if (mNextDraggedConnector != null)
                    mNextDraggedConnector.hide();
                mDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                if (mNextDraggedStop != null)
                    mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                erase_draw(true);
                initializeForEditing();
            }

            updateRouteInfo();
        }
    }

    private boolean mDraggingRouteEnd = false;
    /**
     * Routes the second leg of a drag, from the dragged stop to the next manual stop, with
     * mStartIndex moved to the dragged stop so the path is spliced in after it.
     */
    public void finalizeRouteAfterDrag2(){
        Log.d(TAG,"debug drag called finalize 2");

        int length=mRouteStops.size();
        for (int i=0; i< length;i++) {
            if(mRouteStops.get(i)==mDraggedStop){
                mStartIndex = i;
                break;
            }
        }
        myGeoPoint endPoint = mDraggedStop.getToMeasurePosition();
        myGeoPoint startPoint = null;
        if (mNextDraggedStop != null) {
            startPoint = mNextDraggedStop.getToMeasurePosition();
        }

        if(startPoint != null && endPoint != null) {
            myGeoPoint finalStartPoint = startPoint;
            SmartRoutingManager.get().checkPointQuality(myObjectsUtils.getCoordinatesFromPointObject(endPoint), new SmartRoutingManager.CheckPointQualityCallback() {
                @Override
                public void PointQualityChecked(boolean result) {
                    UiThreadHelper.runOnUiThread(() -> {
                        if (result) {
                            SmartRoutingManager mgrSarr = SmartRoutingManager.get(mAppContext, mMapView);
                            mgrSarr.setRouteListener(mAppendPathOnRouteListener);
                            // The dragged stop is the start of this leg and the next stop its end,
                            // so the order passed here is dragged stop first.
                            mgrSarr.calculateRoute(endPoint, finalStartPoint,!RouteManager.get().isEditingModeAuto());
                        } else {
                            if (mPreviousDraggedConnector != null)
                                mPreviousDraggedConnector.hide();
                            if (mNextDraggedConnector != null)
                                mNextDraggedConnector.hide();
                            mDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                            if (mNextDraggedStop != null)
                                mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                            erase_draw(true);
                            initializeForEditing();
                        }
                    });
                }
            });
        }

    }

    /**
     * Splices a routed path into the stop list: removes the straight connector of the leg, sets
     * the start stop's issue from path point 0, inserts points 1 to n-2 as system stops and
     * updates the existing end stop with the last point.
     */
    private SmartRoutingManager.routeListener mAppendPathOnRouteListener = new SmartRoutingManager.routeListener() {
        @Override
        public void onPathCalculated(ArrayList<AStarFinalPoint> path) {
            getRouteData().setACTimestamp(new Timestamp((new Date()).getTime()));

            if((mStartIndex!=-1)&&(mEndIndex==-1)) {

                ((Activity) mAppContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first leg of a drag or the end of a route replaces the previous
                        // connector; the second leg replaces the next connector.
                        if (calculatingdrag>0 || mDraggingRouteEnd) {
                            mPreviousDraggedConnector.hide();
                            mRouteConnectors.remove(mPreviousDraggedConnector);
                        } else {
                            mNextDraggedConnector.hide();
                            mRouteConnectors.remove(mNextDraggedConnector);
                        }

                        mRouteStops.get(mStartIndex).setIssueType(GCRoute.getIssueTypeFromAstarIssueType(path.get(0).getTypeOfissue()));
                        mRouteStops.get(mStartIndex).setIssueLevel(GCRoute.getIssueLevelFromAstarQualityType(path.get(0).getQualityLevel()));

                        // Path index i goes to position mStartIndex+1+i, raw index mStartIndex+i:
                        // with mStartIndex 2 and four points, i=1 and i=2 insert at raw 3 and 4,
                        // and i=3 updates raw 5, where the old end stop now sits after two
                        // inserts.
                        for (int i = 1; i < path.size(); i++) {
                            myGeoPoint position = new myGeoPoint(path.get(i).getLatitude(), path.get(i).getLongitude());

                            // Automatic editing gives the new connectors the system type, manual
                            // editing the user type.
                            if(RouteManager.get().isEditingModeAuto()) {
                                if (i == path.size() - 1) {
                                    addNewRouteStopSilently( path.get(i), GCRouteStop.PointEditType.PointEditType_User, GCRouteStop.ConnectorEditType.ConnectorLineType_System , mStartIndex+1+i, true);
                                } else {
                                    addNewRouteStopSilently( path.get(i), GCRouteStop.PointEditType.PointEditType_System , GCRouteStop.ConnectorEditType.ConnectorLineType_System ,  mStartIndex+1+i, false);
                                }
                            } else {
                                if (i == path.size() - 1) {
                                    addNewRouteStopSilently(path.get(i), GCRouteStop.PointEditType.PointEditType_User, GCRouteStop.ConnectorEditType.ConnectorLineType_User, mStartIndex + 1 + i, true);
                                } else {
                                    addNewRouteStopSilently(path.get(i), GCRouteStop.PointEditType.PointEditType_System, GCRouteStop.ConnectorEditType.ConnectorLineType_User, mStartIndex + 1 + i, false);
                                }
                            }

                        }

                        erase_draw(true);
                        initializeForEditing();
                        // calculatingdrag is reset before chaining, so the second result takes the
                        // next-connector branch and no third leg starts.
                        if(calculatingdrag>0) {
                            calculatingdrag=-1;
                            finalizeRouteAfterDrag2();
                        }
                    }

                });
            }

        }

        @Override
        public void onPathCalculationFailed(String message) {
            ((Activity) mAppContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure the leg's connector is hidden and its end stop, the dragged stop
                    // for the first leg or the next stop for the second, is marked NoPath.
                    if (calculatingdrag>0 || mDraggingRouteEnd) {
                        mPreviousDraggedConnector.hide();
                    } else {
                        mNextDraggedConnector.hide();
                    }
                    if (calculatingdrag>0 || mDraggingRouteEnd) {
                        mDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                    } else {
                        mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                    }

                    // A "NoTile" failure leaves the drawing as it is and does not start the second
                    // leg.
                    if (!message.equalsIgnoreCase("NoTile")) {
                        erase_draw(true);
                        initializeForEditing();
                        if(calculatingdrag>0) {
                            calculatingdrag = -1;
                            finalizeRouteAfterDrag2();
                        }
                    }
                }
            });
        }
    };

    /**
     * Raw index of the stop where the routed leg starts; -1 means none, and the path listener then
     * does nothing.
     */
    private int mStartIndex=-1;
    private int mEndIndex=-1;
    /**
     * Set to 1 while the first of two drag legs is being routed, and -1 otherwise.
     */
    private int calculatingdrag=-1;

    /**
     * With smart routing the stop is removed along with its automatic neighbours and the gap
     * re-routed in deleteRouteStop1; otherwise the stop and one connector are removed directly and
     * the remaining connector is stretched across the gap.
     */
    public void deleteRouteStop(GCRouteStop stopToDelete){
        if(SmartRoutingManager.get().isEnabled()) {
            myInfoWindow.closeAllInfoWindowsOn(mMapView);
            deleteRouteStop1(stopToDelete);
        }
        else {
            erase_draw(true);
            // The index comes from the stop's 1-based stored position, so that position must match
            // its place in the raw list.
            int draggedStopIndex = stopToDelete.getIndexinRoute() - 1;
            mDraggedStopIndex = draggedStopIndex;
            mPreviousDraggedConnectorIndex = mDraggedStopIndex -1;
            mNextDraggedConnectorIndex=mDraggedStopIndex;


            Log.v(TAG, "mRouteStopsSize: " + mRouteStops.size() + " mRouteCOnne: " + mRouteConnectors.size() +
                    "mNextDraggedConnectorIndex: " + mNextDraggedConnectorIndex);
            if (mPreviousDraggedConnectorIndex >= 0) {
                mPreviousDraggedConnector = mRouteConnectors.get(mPreviousDraggedConnectorIndex);
                mPreviousDraggedStop = mRouteStops.get(mDraggedStopIndex - 1);
            }
            if (mNextDraggedConnectorIndex < mRouteConnectors.size()) {
                mNextDraggedConnector = mRouteConnectors.get(mNextDraggedConnectorIndex);
                mNextDraggedStop = mRouteStops.get(mDraggedStopIndex + 1);
            }


            if (mDraggedStopIndex == 0) {
                mRouteStops.remove(mDraggedStopIndex);
                if (mRouteStops.size() > 0) {
                    mRouteConnectors.remove(mNextDraggedConnectorIndex);
                    mNextDraggedStop.setDistanceFromPrevious(0);
                    mNextDraggedStop.setBearingFromPrevious(0);
                    mNextDraggedStop.updateIcon(1);
                } else {
                    mRouteManager.allStopsRemoved();
                }

            } else if (mDraggedStopIndex == mRouteStops.size() - 1) {
                mRouteStops.remove(mDraggedStopIndex);
                mRouteConnectors.remove(mPreviousDraggedConnectorIndex);
            } else {
                // Middle stop: deleting B from A, B, C, D removes B and connector 1 (B to C),
                // stretches connector 0 to run A to C, and gives C the icon number 2.
                mRouteStops.remove(mDraggedStopIndex);
                mRouteConnectors.remove(mNextDraggedConnectorIndex);

                List<myGeoPoint> newPoints = mPreviousDraggedConnector.getPoints();
                newPoints.clear();
                mPreviousDraggedConnector.setPoints(newPoints);
                newPoints.add(mPreviousDraggedStop.getToMeasurePosition());
                newPoints.add(mNextDraggedStop.getToMeasurePosition());
                mPreviousDraggedConnector.setPoints(newPoints);

                mNextDraggedStop.setDistanceFromPrevious(mPreviousDraggedStop.getToMeasurePosition().distanceTo(mNextDraggedStop.getToMeasurePosition()));
                mNextDraggedStop.setBearingFromPrevious(mPreviousDraggedStop.getToMeasurePosition().bearingTo(mNextDraggedStop.getToMeasurePosition()));
                mNextDraggedStop.updateIcon(mDraggedStopIndex + 1);
                mNextDraggedStop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
            }
            // A local broadcast announces the edit, and open info windows are closed before the
            // view is rebuilt.
            Intent intentBroadcast = new Intent("Gec_Event_EditActionMap");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intentBroadcast);
            myInfoWindow.closeAllInfoWindowsOn(mMapView);
            updateRouteInfo();
            initializeForEditing();
        }
    }

    /**
     * Deletes a stop under smart routing: flags its automatic neighbours without keeping the end
     * connectors, removes everything flagged, then handles the stop as first, last or middle; a
     * middle stop's neighbours are joined by a new routed path.
     */
    public void deleteRouteStop1(GCRouteStop stopToDelete){
        Log.d(TAG, "AutoEdit delete stop 1  before calling autoremove:");
        for(int i=0;i<mRouteStops.size();i++){
            Log.d(TAG,"Autoedit node " + i + " " + mRouteStops.get(i).toString() + " " + mRouteStops.get(i).getGECId() + " "
            + mRouteStops.get(i).mToBeRemovedAfterDrag + " " + mRouteStops.get(i).isAuto());
        }
        for(int i=0;i<mRouteConnectors.size();i++){
            Log.d(TAG,"Autoedit connector " + i + " " + mRouteConnectors.get(i).toString() + " " + mRouteConnectors.get(i).getGECId() + " "

            + mRouteConnectors.get(i).mToBeRemovedAfterDrag
            );
        }
        erase_draw(true);
        mDraggedStop = stopToDelete;
        // Not dragging, so markWPtoRemove also flags the connectors to the manual neighbours.
        markWPtoRemove(mDraggedStop, false);
        Log.d(TAG, "AutoEdit delete stop 1  before deletion of automatic:");
        for(int i=0;i<mRouteStops.size();i++){
            Log.d(TAG,"Autoedit node " + i + " " + mRouteStops.get(i).toString() + " " + mRouteStops.get(i).getGECId() + " "
                    + mRouteStops.get(i).mToBeRemovedAfterDrag + " " + mRouteStops.get(i).isAuto());
        }
        for(int i=0;i<mRouteConnectors.size();i++){
            Log.d(TAG,"Autoedit connector " + i + " " + mRouteConnectors.get(i).toString() + " " + mRouteConnectors.get(i).getGECId() + " "
                    + mRouteConnectors.get(i).mToBeRemovedAfterDrag
            );
        }
        ArrayList<GCRouteStop> stopsToRemove = new ArrayList<>();
        ArrayList<GCRouteConnector> connectorsToRemove = new ArrayList<>();

        for (GCRouteStop stop:mRouteStops) {
            if(stop.mToBeRemovedAfterDrag){
                stopsToRemove.add(stop);
            }
        }

        for (GCRouteConnector connector:mRouteConnectors) {
            if(connector.mToBeRemovedAfterDrag){
                connectorsToRemove.add(connector);
            }
        }

        for(GCRouteStop stop: stopsToRemove){
            stop.hide();
            mRouteStops.remove(stop);
        }

        for(GCRouteConnector connector: connectorsToRemove){
            connector.hide();
            mRouteConnectors.remove(connector);
        }
        for (int i=0; i< mRouteStops.size();i++) {
            if(mRouteStops.get(i)==mDraggedStop){
                Log.d(TAG,"Autoedit dragged stop index = " + i);
                // mStartIndex is found before the stop itself is removed, so it is the raw index
                // of the previous manual stop, and -1 when the deleted stop is first.
                mStartIndex = i - 1;
                break;
            }
        }
        Log.d(TAG, "Autoedit : new mstartindex 1 : " + mStartIndex);

        Log.d(TAG, "AutoEdit delete stop 1  after deletion of automatic:");
        for(int i=0;i<mRouteStops.size();i++){
            Log.d(TAG,"Autoedit node " + i + " " + mRouteStops.get(i).toString() + " " + mRouteStops.get(i).getGECId() + " "
                    + mRouteStops.get(i).mToBeRemovedAfterDrag + " " + mRouteStops.get(i).isAuto());
        }
        for(int i=0;i<mRouteConnectors.size();i++){
            Log.d(TAG,"Autoedit connector " + i + " " + mRouteConnectors.get(i).toString() + " " + mRouteConnectors.get(i).getGECId() + " "
                    + mRouteConnectors.get(i).mToBeRemovedAfterDrag
            );
        }
        // The first stop is removed with its outgoing connector, and the new first stop gets zero
        // distance and icon 1; an empty route is reported to RouteManager.
        if( mStartIndex == -1 ) {
            /* first node */
            mDraggedStop.hide();
            mRouteStops.remove(mDraggedStop);
            if (mRouteStops.size() > 0) {
                if (mNextDraggedConnector != null) {
                    mNextDraggedConnector.hide();
                    mRouteConnectors.remove(mNextDraggedConnector);
                }
                if (mNextDraggedStop != null) {
                    mNextDraggedStop.setDistanceFromPrevious(0);
                    mNextDraggedStop.setBearingFromPrevious(0);
                    mNextDraggedStop.updateIcon(1);
                }
                updateRouteInfo();
                erase_draw(true);
                initializeForEditing();
            } else {
                mRouteManager.allStopsRemoved();
            }
        }else if(mStartIndex==mRouteStops.size()-2){
            /* last node */
            mDraggedStop.hide();
            mRouteStops.remove(mDraggedStop);
            mPos2ActiveConnector.hide();
            if(mPreviousDraggedConnector!=null) {
                mPreviousDraggedConnector.hide();
                mRouteConnectors.remove(mPreviousDraggedConnector);
            }
            updateRouteInfo();
            erase_draw(true);
            initializeForEditing();
        }
        else {
            mDraggedStop.hide();
            mRouteStops.remove(mDraggedStop);
            if(mNextDraggedConnector!=null) {
                mNextDraggedConnector.hide();
                mRouteConnectors.remove(mNextDraggedConnector);
            }
            if(mPreviousDraggedConnector!=null) {
                mPreviousDraggedConnector.hide();
                mRouteConnectors.remove(mPreviousDraggedConnector);
            }

            // With mDraggingRouteEnd set and calculatingdrag -1, the path listener inserts from
            // the previous stop and does not chain a second leg.
            calculatingdrag = -1;
            mDraggingRouteEnd = true;


            myGeoPoint previousPoint = null;
            myGeoPoint endPoint = null;
            previousPoint = mPreviousDraggedStop.getToMeasurePosition();
            endPoint = mNextDraggedStop.getToMeasurePosition();
            SmartRoutingManager mgrSarr = SmartRoutingManager.get(mAppContext, mMapView);
            mgrSarr.setRouteListener(mAppendPathOnRouteListener);
            mgrSarr.calculateRoute(previousPoint, endPoint,!RouteManager.get().isEditingModeAuto());

        }
    }


    /**
     * Splits a connector at the touched point: the connector's position p is used to find raw
     * stops p-1 and p, the new stop goes in at raw index p, the old connector is shortened to end
     * at the touch point, and a new connector from the touch point to the old end is inserted at
     * index p.
     */
    public void splitRouteConnector(myGeoPoint touchPoint, GCRouteConnector connectorToSplit){

        int positionInRoute = connectorToSplit.getPositionInRoute();
        GCRouteStop stopPrevious = mRouteStops.get(positionInRoute-1);
        GCRouteStop stopNext = mRouteStops.get(positionInRoute);

        erase_draw(true);
        GCMarkerData md = MarkerManager.get(mAppContext,null).createNewRouteStopData(touchPoint);
        // For a connector at position 2 the new stop goes in at raw index 2 with icon 3, and the
        // old stop 2 moves to raw index 3 with icon 4.
        GCRouteStop stop = new GCRouteStop(mMapView,this,md, positionInRoute+1, false);
        if(RouteManager.get().isEditingModeAuto()) {
            stop.setPointEditType(GCRouteStop.PointEditType.PointEditType_User);
            stop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_System);
        } else {
            stop.setPointEditType(GCRouteStop.PointEditType.PointEditType_User);
            stop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
        }

        // The stop is inserted before the connector lookup below, so index positionInRoute+1 now
        // holds the old next stop.
        mRouteStops.add(positionInRoute,stop);

        List<myGeoPoint> newPoints=  connectorToSplit.getPoints();
        newPoints.clear();
        connectorToSplit.setPoints(newPoints);
        newPoints.add(stopPrevious.getToMeasurePosition());
        newPoints.add(touchPoint);
        connectorToSplit.setPoints(newPoints);


        GCRouteConnector newConnector = new GCRouteConnector(touchPoint,mRouteStops.get(positionInRoute+1).getPosition(),this,positionInRoute+1, false);
        mRouteConnectors.add(positionInRoute, newConnector);

        stop.setDistanceFromPrevious(stopPrevious.getPosition().distanceTo(touchPoint));
        stop.setBearingFromPrevious(stopPrevious.getPosition().bearingTo(touchPoint));
        stop.updateIcon(positionInRoute+1);

        stopNext.setDistanceFromPrevious(touchPoint.distanceTo(stopNext.getPosition()));
        stopNext.setBearingFromPrevious(touchPoint.bearingTo(stopNext.getPosition()));
        // Both new legs take the system connector type in automatic editing and the user type
        // otherwise.
        if(RouteManager.get().isEditingModeAuto()) {
            stopNext.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_System);
        } else {
            stopNext.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
        }
        stopNext.updateIcon(positionInRoute + 2);

        // The drawing was erased at the start, and the method ends with the new stop selected and
        // without a redraw.
        updateRouteInfo();
        stop.setEditSelected(true);
    }

    /**
     * Only stops flagged as selected are unflagged and redrawn, each with its own stored index.
     */
    public void resetSelected(){
        for(GCRouteStop stop: mRouteStops){
            if(stop.mIsSeletedInEdit){
                stop.mIsSeletedInEdit=false;
                stop.updateIcon(stop.mIndexinRoute);
            }
        }
    }

    /**
     * Turns a stored color code into an Android color: 1 to 8 are fixed colors or a button gray,
     * 11 to 19 come from app color resources, and any other code, 9 and 10 included, falls back to
     * magenta like code 6.
     */
    public static int getColorAndroid(int color){
        int colorFinalAndroid= Color.MAGENTA;
        switch (color){
            case 1:
                colorFinalAndroid=  Color.RED;
                break;

            case 2:
                colorFinalAndroid=  Color.YELLOW;
                break;

            case 3:
                colorFinalAndroid=  Color.GREEN;
                break;

            case 4:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.grigio_bottoni);
                break;

            case 5:
                colorFinalAndroid= Color.BLUE;
                break;

            case 6:
                colorFinalAndroid=  Color.MAGENTA;
                break;

            case 7:
                colorFinalAndroid=  Color.WHITE;
                break;

            case 8:
                colorFinalAndroid=  Color.BLACK;
                break;

            case 11:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.blu_light);
                break;

            case 12:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.cyan);
                break;

            case 13:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.brown);
                break;

            case 14:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.burgundy);
                break;

            case 15:
                colorFinalAndroid=  ApplicationContextProvider.getContext().getColor(R.color.green_fluo);
                break;

            case 16:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.ochre);
                break;

            case 17:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.orange);
                break;

            case 18:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.purple);
                break;

            case 19:
                colorFinalAndroid= ApplicationContextProvider.getContext().getColor(R.color.verdone);
                break;
        }

        return colorFinalAndroid;
    }

    public RouteData getRouteData(){
        return mRouteData;
    }

    /**
     * Builds an unsaved default route: generated name, default description, color 6 and id -1,
     * with average speed and fuel set to -1 as insert defaults.
     */
    public RouteData insertRoute(){
        RouteData routeData = new RouteData();
        routeData.setName(RouteManager.generateNewRouteName(ApplicationContextProvider.getContext()));
        routeData.setDescription(mAppContext.getResources().getString(R.string.default_route_description));
        routeData.setColor(6);

        routeData.setId(-1L);
        routeData.setAverageSpeed(-1.0f); //default insert
        routeData.setAverageFuel(-1.0f); //default insert

        return routeData;
    }

    /**
     * Draws two lines of text onto a copy of a drawable resource; the copy is made mutable in
     * ARGB_8888 because a Canvas can only draw on a mutable bitmap.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text1 , String text2) {

        Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888,true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(25f);
        paint.setFakeBoldText(true);

        Canvas canvas = new Canvas(bm);
        // Positions use integer division: on a 100 by 100 bitmap the first text starts at (10, 50)
        // and the second at (20, 28), from 100 / 3.5 = 28.57 truncated.
        canvas.drawText(text1, bm.getWidth()/10, bm.getHeight()/2, paint);

        canvas.drawText(text2, bm.getWidth()/5, (int)(bm.getHeight()/3.5), paint);

        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bm);
    }

    /**
     * Sums the stored leg distances of every raw stop, fakes included, and divides by the average
     * speed for the time; 12000 with speed 5 gives 2400, and both values are truncated to whole
     * numbers before they are stored.
     */
    public void updateRouteInfo(){

        double distanceTot = 0;
        for(GCRouteStop stop :mRouteStops){
            distanceTot += stop.getDistanceFromPrevious();
        }

        /** set route time here*/
        long timeTot = (long) (distanceTot / mRouteData.getAverageSpeed());


        mRouteData.setDistanceTotal((long) distanceTot);
        mRouteData.setTimeTotal(timeTot);
        // RouteManager refreshes its current stop list, then only the single listener is notified,
        // not the listener list.
        RouteManager.get().setCurrentRouteListStops();

        if(mRouteChangeListener!=null){
            mRouteChangeListener.onRouteChanged();
        }
    }

    /**
     * Same totals as updateRouteInfo, but written to the database, with no listener notified.
     */
    public void updateRouteDataFromNodes() {
        double distanceTot = 0;
        for(GCRouteStop stop :mRouteStops){
            distanceTot += stop.getDistanceFromPrevious();
        }

        /** set route time here*/
        long timeTot = (long) (distanceTot / mRouteData.getAverageSpeed());


        mRouteData.setDistanceTotal((long) distanceTot);
        mRouteData.setTimeTotal(timeTot);
        UserDatabaseHelper.get(mAppContext).updateRouteData(mRouteData);
    }

    /**
     * Computes the navigation figures for the target stop: distance and bearing from the current
     * position, cross-track offset from the leg before it, and the steering side; every stop after
     * the active index adds its leg to the remaining distance.
     */
    public void updateRouteNavInfo(myGeoPoint currentLocation) {


        int index = mRouteData.getActiveStop();
        List<GCRouteStop> stops = getRouteStops();

        double dist = 0.0;
        double distanceTarget = 0.0;

        float bearingTarget =  0;
        float dir   = Float.MAX_VALUE;
        float delta = Float.MAX_VALUE;
        double m_DistXte = 0.0;

        boolean bLeft = true;
        for(int i = 0; i<stops.size(); i++){
            GCRouteStop stop = stops.get(i);

            // Without a current position, the target distance and bearing fall back to the leg
            // from the previous stop, and for the first stop they stay 0.
            if(stop.isTarget()){
                //the bearing, together with the current segment bearing, is used for the Steer2Left calculation
                if (currentLocation != null) {
                    distanceTarget = currentLocation.distanceTo(stop.getPosition());
                    bearingTarget = (float) currentLocation.bearingTo(stop.getPosition());
                    dist = currentLocation.distanceTo(stop.getPosition());

                    // For the first stop or a new start the reference direction is the bearing
                    // from the position itself, so delta is 0 and steering resolves to the right.
                    if (i == 0 || isNewStart()) {
                        dir = (float) currentLocation.bearingTo(stop.getPosition());
                    } else {
                        m_DistXte = myGeometryMath.linearDistancePointToSegment(currentLocation, stops.get(i - 1).getPosition(), stop.getPosition(), null, null);
                        dir = (float) stops.get(i - 1).getPosition().bearingTo(stop.getPosition());
                    }
                    if (dir != Float.MAX_VALUE) {
                        // delta is folded into 0 to 360; steer-left is false for delta under 90 or
                        // between 180 and 270: target bearing 30 against leg 10 gives 20 and
                        // false, while 10 against 30 gives 340 and true.
                        delta = bearingTarget - dir;
                        if (delta < 0.0) {
                            delta += 360;
                        }
                        bLeft = !(delta < 90 || (delta > 180 && delta < 270));
                    }
                } else {
                    if (i > 0) {
                        GCRouteStop stopPrevious = stops.get(i - 1);
                        distanceTarget = stopPrevious.getPosition().distanceTo(stop.getPosition());
                        bearingTarget = (float) stopPrevious.getPosition().bearingTo(stop.getPosition());
                        dist = stopPrevious.getPosition().distanceTo(stop.getPosition());
                    }
                }

            } else if (i > index){
                // Legs after the active stop are added as straight distances between display
                // positions, so remaining distance is the distance to the target plus every
                // following leg.
                dist = dist + stops.get(i-1).getPosition().distanceTo(stop.getPosition());
            }
        }

        boolean m_bCurrentSegmentDirSteer = bLeft;

        mRouteData.setDistanceRemaining((long)dist);
        mRouteData.setTargetDistance((long) distanceTarget);
        mRouteData.setTargetBearing(bearingTarget);
        mRouteData.setTargetXTE(m_DistXte);
        mRouteData.setSteerToLeftForTarget(m_bCurrentSegmentDirSteer);
        Log.d(TAG, "Set STEER " + bLeft);

        // Both the single listener and each listener in the list are told about the change.
        if(mRouteChangeListener!=null){
            mRouteChangeListener.onRouteChanged();
        }
        if(mRouteChangeListenerList!=null && mRouteChangeListenerList.size()>0) {
            for (RouteChangeListener listener : mRouteChangeListenerList) {
                listener.onRouteChanged();
            }
        }
    }

    @Override
    public boolean isNewStart() {
        return mNewStart;
    }
    public void setIsNewStart(boolean newStart) {
        mNewStart = newStart;
    }
    @Override
    public double getDistanceRemaining() {
        return getRouteData().getDistanceRemaining();
    }

    @Override
    public double getTargetDistance() {
        return getRouteData().getTargetDistance();
    }

    @Override
    public double getTargetBearing() {
        return getRouteData().getTargetBearing();
    }

    @Override
    public float getTargetTime() {
        return getRouteData().getTargetTime();
    }

    /**
     * Returns the bearing of the current leg: from the current position to the active stop when
     * the position is valid and the active stop is 0 or a new start, otherwise from the previous
     * stop to the active one, and Float.MAX_VALUE when the active index is out of range.
     */
    @Override
    public double  getCurrentSegmentDir() {
        synchronized (this) {
            mLastPos = NavManager.get().getCurrentPosition();
            if ((mLastPos != null) && myGeometryMath.areValidCoordinates(mLastPos.getLatitude(), mLastPos.getLongitude())
                    && ((getActiveStop() == 0) || isNewStart()) && (getActiveStop() < getRouteStops().size())) {
                //Calc based on the current position
                return mLastPos.bearingTo(getTargetCoordinatesNavigating(getActiveStop()));
            }
            else if ((getActiveStop() > 0) && (getActiveStop() < getRouteStops().size()))
            {
                //Calc based on the previous and the active stop
                return getTargetCoordinatesNavigating(getActiveStop()-1).bearingTo( getTargetCoordinatesNavigating( getActiveStop() ) );
            }

            return Float.MAX_VALUE;
        }
    }

    /**
     * Lists the stops with an issue between real waypoint indexTarget and the next one, in raw
     * indexes; a stop is listed only where the issue type or level changes, so a run of equal
     * issues shows once.
     */
    @Override
    public ArrayList<GCRouteStop> getQualitiesForTarget(int indexTarget){
        ArrayList<GCRouteStop> list = new ArrayList<>();
        // Without smart routing no quality data is kept, so an empty list is returned.
        if (!SmartRoutingManager.get().isEnabled()) {
            return list;
        }
        GCRouteStop stop;
        GCRouteStop.StopIssueLevel startingIssueLevel = GCRouteStop.StopIssueLevel.NoIssueLevel;
        GCRouteStop.StopIssueType startingIssueType = GCRouteStop.StopIssueType.UnknownIssue;
        synchronized (this) {
            if (indexTarget < numberOfStops() - 1) {
                // Called for its side effect: it refills mWaypointsIndexList with the raw index of
                // each real stop.
                getWaypointsCoordinates();
                if(indexTarget>0) {
                    // The issue of the raw stop just before the leg is the starting point, so an
                    // issue that runs on from the previous leg is not listed again.
                    startingIssueLevel = getRouteStopsRaw().get(mWaypointsIndexList.get(indexTarget) - 1).getIssueLevel();
                    startingIssueType = getRouteStopsRaw().get(mWaypointsIndexList.get(indexTarget) - 1).getIssueType();
                }
                // For raw [W0, f1, f2, W3] with f1 and f2 both at warning level, target 0 scans
                // raw 0 to 2 and lists only f1.
                for(int j = mWaypointsIndexList.get(indexTarget);j<mWaypointsIndexList.get(indexTarget+1);j++){
                    if(j>=0 && j <= getRouteStopsRaw().size()){
                    stop = getRouteStopsRaw().get(j);

                    // collect the stop when it has an issue that differs from the previous one
                    if ((stop.getIssueLevel().ordinal() > GCRouteStop.StopIssueLevel.NoIssueLevel.ordinal())) {

                        if ((stop.getIssueLevel() != startingIssueLevel) || (stop.getIssueType() != startingIssueType)) {
                            list.add(stop);
                        }

                    }
                    startingIssueType = stop.getIssueType();
                    startingIssueLevel = stop.getIssueLevel();
                    }
                }

            }
            return list;
        }
    }

    private myGeoPoint getLastPos() {
        return mLastPos;
    }

    @Override
    public long getTimeRemaining() {
        return getRouteData().getTimeRemaining();
    }

    /*
    * the method to decide when the active stop should change to the next one
    * input:
    * location: the estimated position und the current speed and angle
    * output:
    * -1 if no change is decided
    * currentActiveStop +1 the next one should be marked active
    * */
    @Override
    public int checkNewTargetPosition(Location location) {
        // Defaults to -1, the value meaning the active stop does not change.
        int newIndex=-1;

        int currentActiveStop= mRouteData.getActiveStop();
        myGeoPoint lastPos = new myGeoPoint(location.getLatitude(),location.getLongitude());
        mLastPos = lastPos;
        List<GCRouteStop> stops = getRouteStops();

        if(currentActiveStop>=0 && currentActiveStop<stops.size() ) {
            GCRouteStop stop = stops.get(currentActiveStop);

            myGeoPoint stopPos = new myGeoPoint(stop.getToMeasurePosition());
            Math.abs((float) lastPos.bearingTo(stopPos) - location.getBearing());

            double distanceToActive = lastPos.distanceTo(stopPos);

            // For the first stop the straight distance is divided by 5, so 200 m counts as 40;
            // later stops use linearDistanceToNormal against the leg from the previous stop.
            if(currentActiveStop==0) {
                distanceToActive = (lastPos.distanceTo(stopPos)) / 5;
            }
            if(currentActiveStop>0) {
                distanceToActive = myGeometryMath.linearDistanceToNormal(lastPos,stops.get(currentActiveStop-1).getToMeasurePosition(), stopPos );
            }
            // The test allows three seconds of travel at the current speed: 40 m at 12 m/s gives
            // 40 - 36 = 4, below 10, so the next stop becomes active.
            if(distanceToActive - location.getSpeed() * 3.0F < 10.0 ) {
                //because I have detected my active point
                mNumberOfMissingActiveStop = 0;

                newIndex=mRouteData.getActiveStop()+1;
                return newIndex;
            }
        }

        return newIndex;

    }

    /**
     * Only acts on a fix with accuracy while the active stop is still 0; it picks the stop to
     * start from and stores it only when that stop is not the first.
     */
    public void setBestStartActiveStop(Location location) {
        if((location==null)|| !location.hasAccuracy()){
            return;
        }
        if(getRouteData().getActiveStop()!=0){
            return;
        }

        myGeoPoint locationPoint = new myGeoPoint(location.getLatitude(), location.getLongitude());
        double distanceToMinStop=-1;
        int indexBestStartStop=0;
        double distanceStop=-1;

        Boolean [] ls3BBox = new Boolean[]{false};

        List<GCRouteStop> stops = getRouteStops();
        for(int i=0;i<stops.size();i++) {
            GCRouteStop stop = stops.get(i);
            if(i==0){
                indexBestStartStop=0;
                distanceToMinStop=locationPoint.distanceTo(stop.getPosition());
            }else if (i>0 ) {
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                    distanceStop = myGeometryMath.linearDistancePointToSegment(locationPoint, stops.get(i - 1).getPosition(), stop.getPosition(), null, ls3BBox);
                    // For one configured app type the distance is to the leg ending at each stop,
                    // and a stop is considered only when linearDistancePointToSegment sets the
                    // first ls3BBox flag.
                    if (ls3BBox[0] && distanceStop < distanceToMinStop + 10.0) {
                        indexBestStartStop = i;
                        distanceToMinStop = distanceStop;
                        }

                } else     {
                    distanceStop = locationPoint.distanceTo(stop.getPosition());
                    // A later stop wins while it is under the best distance plus 10: first stop at
                    // 50 and second at 55 makes the second best at 55, and a third at 70 fails 70
                    // < 65.
                    if (distanceStop < distanceToMinStop + 10.0) {
                        indexBestStartStop = i;
                        distanceToMinStop = distanceStop;
                    }

                }
                Log.d(TAG, "OK set correctly");


            }
        }
        if(indexBestStartStop!=0) {
            getRouteData().setActiveStop(indexBestStartStop);
        }
    }


    /**
     * Creates one connector per pair of consecutive real stops, skipping fakes, and marks the one
     * ending at the active stop as active.
     */
    public void rebuildNavConnectors() {
        mRouteNavConnectors.clear();
        for(int i = 0; i<getRouteStops().size(); i++){
            if(i>0){
                GCRouteConnector routeConnector = new GCRouteConnector(getRouteStops().get(i-1).getPosition(), getRouteStops().get(i).getPosition(), this, i, false);
                if(mRouteData.getActiveStop()==i){
                    routeConnector.setAsActiveConnector(true);
                 }
                routeConnector.initialize(this);
                mRouteNavConnectors.add(routeConnector);
            }
        }
    }

    public boolean isReversed() {
        return mIsBackward == 1;
    }
    private void setIsBackward() {
        mIsBackward = 1;
    }
    private void setIsForward() {
        mIsBackward = 0;
    }

    /**
     * Only toggles the reversed flag; the stops are reordered by revertNavigation.
     */
    public void Revert() {
        if (isReversed()) {
            setIsForward();
        } else {
            setIsBackward();
        }
}

    @Override
    public RouteExplorerManager getRouteExplorerManager() {
        return mRouteExplorerManager;
    }

    /**
     * Raw index of each real stop, in order, written by getWaypointsCoordinates and read by
     * getQualitiesForTarget.
     */
    List<Integer> mWaypointsIndexList ;



    /**
     * Returns the measuring positions of the real stops and records their raw indexes: raw [A,
     * fake, B] gives [A, B] and indexes [0, 2].
     */
    public List<myGeoPoint> getWaypointsCoordinates() {
        synchronized (this) {
            List<myGeoPoint> listGeopoint = new ArrayList<>();

            mWaypointsIndexList.clear();
            if (getRouteStopsRaw() == null || getRouteStopsRaw().size() <= 0) {
                return listGeopoint;
            }

            int i = 0;
            for (GCRouteStop stop : getRouteStopsRaw()) {
                if (stop.getPointEditType() != GCRouteStop.PointEditType.PointEditType_Fake) {
                    listGeopoint.add(stop.getToMeasurePosition());
                    mWaypointsIndexList.add(i);
                }
                i++;
            }
            return listGeopoint;
        } //~synchronized(this)
    }

    /**
     * Returns the two ends of the leg into the active stop, or an empty list for index 0 or an
     * index past the last real stop.
     */
    public ArrayList<myGeoPoint> getDetailedCoordinatesForTarget( int idxActiveStop ) {
        ArrayList<myGeoPoint> cds = new ArrayList<myGeoPoint>();
        if ((idxActiveStop > 0) && (idxActiveStop < getRouteStops().size())){
            cds.add(getRouteStops().get(idxActiveStop - 1).getToMeasurePosition());
            cds.add(getRouteStops().get(idxActiveStop).getToMeasurePosition());
        }
        return cds;
    };


    /**
     * Reads the stored leg distance by raw index, and gives 0 for an index at or past the end of
     * the list.
     */
    public double getDistanceFromPreviousNode(int index) {

        double distance = 0.0;
        if(index<mRouteStops.size()) {
            distance = mRouteStops.get(index).getDistanceFromPrevious();
        }
        return distance;
    }




    public boolean isNavigating(){return getRouteMode()==ROUTE_MODE_NAVIGATION;}

    /**
     * Returns null for an index outside the real stops.
     */
    public myGeoPoint getTargetCoordinatesNavigating(int index){
        if (0 <= index && index < numberOfStops()){
             return getRouteStops().get(index).getToMeasurePosition();
        } else {
            return null;
        }
    };

    public double getTargetXTE(){
        return  mRouteData.getTargetXTE();
    }
    public boolean getSteerToLeftForTarget(){return mRouteData.getSteerToLeftForTarget();}

    /**
     * idx indexes the real stops and must be in range, since the list get throws for any other
     * value.
     */
    public boolean isStopHilighted(int idx){
        Log.v(TAG,"size stops RE: " + getRouteStops().size());
        return getRouteStops().get(idx).isHighligthed();

    }

    /**
     * The route explorer manager is told about the change so its status follows the highlight.
     */
    public void setStopHighlighted(int idx, boolean bHighlighted){
        getRouteStops().get(idx).setHiglighted(bHighlighted);
        getRouteExplorerManager().sendStatusChangedMessage();
    }

    public float getSpeed(){
        return mRouteData.getAverageSpeed();
    }

    /**
     * Returns the nearer highlighted item: the route explorer object when no waypoint is
     * highlighted or its section comes before the waypoint, otherwise the waypoint; waypoint 4
     * against section 3 gives the explorer object, waypoint 3 against section 3 gives the
     * waypoint.
     */
    public Object getNextHighlightedObject(){
        synchronized (this) {
            int nextWPHightIdx = getNextHighlightedWPIndex();
            int nextROHightIdx = -1;
            if (getRouteExplorerManager().firstHighlightedObject() != null) {
                nextROHightIdx = getRouteExplorerManager().firstHighlightedObject().mRelativeSection;
            }

            if ((nextWPHightIdx < 0 ) || ((nextROHightIdx >= 0) && (nextWPHightIdx > nextROHightIdx))){
                    if (nextROHightIdx >= 0) {
                        return getRouteExplorerManager().firstHighlightedObject();
                    }
                } else {
                    return getRouteStops().get(nextWPHightIdx);
                }
            return null;
        }
    }

    /**
     * Distance from the current position to the active stop plus each leg up to the highlighted
     * stop: with active 1 and highlighted 3, that is position to s1, s1 to s2 and s2 to s3; 0 when
     * nothing is highlighted or there is no position.
     */
    @Override
    public double getDistanceToHighligthed() {
        synchronized (this) {
            List<GCRouteStop> stops = getRouteStops();
            int nextWPHightIdx = getNextHighlightedWPIndex();
            if (nextWPHightIdx < 0) {
                return 0.0;
            }
            if (NavManager.get().getCurrentPosition() == null) {
                return 0.0;
            }
            double distance = NavManager.get().getCurrentPosition().distanceTo(getRouteStops().get(getActiveStop()).getToMeasurePosition());
            if (getActiveStop() == nextWPHightIdx) {
                return distance;
            }
            // add the legs from the active stop up to the highlighted one
            for (int i = getActiveStop(); i < nextWPHightIdx; i++) {
                distance += stops.get(i).getToMeasurePosition().distanceTo(stops.get(i + 1).getToMeasurePosition());
            }
            return distance;
        }
    }

    public String getHighlightedObjects(){
        return mRouteData.getHighlightedObjects();
    }

    /**
     * Stores the highlighted objects text in RouteData and writes the record to the database at
     * once.
     */
    public void saveHighlightedObjects(String objs){
        mRouteData.setHighlightedObjects(objs);
        mHelper.updateRouteData(mRouteData);
    }

    public RouteIncrementalData getRouteIncrementalData(int idx){
        return mRouteIncrementalDatas.get(idx);
    }

    public int getRouteIncrementalSize(){
        return mRouteIncrementalDatas.size();
    }
    private ArrayList<RouteIncrementalData> mRouteIncrementalDatas;
    /**
     * Fills one row per real stop with leg distance, bearing, time at average speed, fuel as hours
     * times average fuel, and running totals; a 3600 leg at speed 2 gives 1800 seconds, 0.5 hours
     * and, at fuel 10, 5.
     */
    public void initRouteIncrementalDatas(){
        mRouteIncrementalDatas.clear();
        List<GCRouteStop> stops = getRouteStops();
        long secondsTot = 0;
        double distTot = 0.0;
        float fuelTot = 0.0f;

        // Outside navigation every real stop is listed from the first, using stored bearings and
        // straight leg distances.
        if (getRouteMode() != ROUTE_MODE_NAVIGATION) {
            for (int i = 0; i < stops.size(); i++) {
                GCRouteStop stop = stops.get(i);
                myGeoPoint position = stop.getPosition();
                String name = stop.getMarkerData().getName();
                double distFromPrev = getDistanceFromPreviousWP(i);
                double bearingFromPrev = stop.getBearingFromPrevious();

                long seconds = (long) (distFromPrev / getSpeed());
                float fuel = ((float) seconds / 3600) * mRouteData.getAverageFuel();

                distTot += distFromPrev;
                secondsTot += seconds;
                fuelTot += fuel;


                RouteIncrementalData data = new RouteIncrementalData(position, i, distFromPrev, bearingFromPrev, seconds, fuel, distTot, secondsTot, fuelTot, name);
                mRouteIncrementalDatas.add(data);
            }
        } else{
            float fuelTotCurrent = 0.0f;
            float fuelCurrent = 0.0f;
            double distTotCurrent = 0.0;
            double distFromPrev = 0.0;
            double bearingFromPrev = 0.0;
            long secondsCurrent = 0;
            long secondsTotCurrent = 0;
            for(int i = 0; i<stops.size(); i++){
                // In navigation, a "GPS" row is added first at the active stop when a position is
                // known; its leg values are still 0 because earlier stops were skipped.
                if(i == NavManager.get().getCurrentNavObject().getActiveStop() && NavManager.get().getCurrentPosition()!= null) {
                    myGeoPoint position = stops.get(i).getPosition();
                    RouteIncrementalData data = new RouteIncrementalData(position, i - 1, distFromPrev, bearingFromPrev, secondsCurrent, fuelCurrent, distTotCurrent, secondsTotCurrent, fuelTotCurrent, "GPS" );
                    mRouteIncrementalDatas.add(data);
                }

                // Stops before the active one are skipped, so totals start at the current
                // position.
                if(i < NavManager.get().getCurrentNavObject().getActiveStop()){
                    continue;
                } else {
                    GCRouteStop stop = getRouteStops().get(i);
                    myGeoPoint position = stop.getPosition();
                    String name = stop.getMarkerData().getName();
                    // The active stop's leg runs from the current position, and later legs run
                    // between stops.
                    if((i==NavManager.get().getCurrentNavObject().getActiveStop()) && (NavManager.get().getCurrentPosition()!=null)){
                        distFromPrev = NavManager.get().getCurrentPosition().distanceTo(stop.getPosition());
                        bearingFromPrev = NavManager.get().getCurrentPosition().bearingTo(stop.getPosition());
                    } else{
                        distFromPrev = getDistanceFromPreviousWP(i);
                        bearingFromPrev = stop.getBearingFromPrevious();
                    }
                    // The measured speed replaces the route average whenever it is above 0.
                    float speed = getSpeed();
                    if(NavManager.get().getRealSpeed()>0){
                        speed = NavManager.get().getRealSpeed();
                    }
                    secondsCurrent = (long) (distFromPrev / speed);
                    fuelCurrent = ((float) secondsCurrent / 3600) * mRouteData.getAverageFuel();

                    distTotCurrent += distFromPrev;
                    secondsTotCurrent += secondsCurrent;
                    fuelTotCurrent += fuelCurrent;


                    RouteIncrementalData data = new RouteIncrementalData(position, i, distFromPrev, bearingFromPrev, secondsCurrent, fuelCurrent, distTotCurrent, secondsTotCurrent, fuelTotCurrent, name );
                    mRouteIncrementalDatas.add(data);
                }
            }


        }

    }

    /**
     * Straight distance between the measuring positions of real stops idx-1 and idx; 0 for idx 0,
     * fewer than two stops, or an index past the end.
     */
    public double getDistanceFromPreviousWP(int idx){
        List<GCRouteStop> stops = getRouteStops();
        myGeoPoint previousPosition, currentPosition;
        if((idx == 0) || (stops.size() < 2) || (idx >= stops.size()) ){
            return 0.0f;
        }
        GCRouteStop previousStop = stops.get(idx-1);
        GCRouteStop currentStop = stops.get(idx);
        previousPosition =  previousStop.getToMeasurePosition();
        currentPosition = currentStop.getToMeasurePosition();
        return previousPosition.distanceTo(currentPosition);
    }

    @Override
    public ArrayList<RouteIncrementalData> getRouteIncremetalDataList() {
        return mRouteIncrementalDatas;
    }

    /**
     * First highlighted real stop at or after the active stop, or -1 when there is none.
     */
    private int getNextHighlightedWPIndex() {
        synchronized (this) {
            List<GCRouteStop> stops = getRouteStops();
            int stopidx = -1;
            for (int i = 0; i < stops.size(); i++) {
                if ((stops.get(i).isHighligthed()) && (i >= getActiveStop())) {
                    stopidx = i;
                    break;
                }
            }
            return stopidx;
        }
    }
    boolean mCheckedHybrid = false;


    /**
     * A route with fewer than two raw stops never intersects; otherwise the box around every raw
     * stop position is tested against the area.
     */
    public boolean BoundingBoxIntersect(myBoundingBox area) {
        myGeometryMath.isLocationRectAcrossAntimeridian(area);

        ArrayList<GCRouteStop> stops = mRouteStops;
        List <myIGeoPoint> allPoints = new ArrayList<>();
        myBoundingBox bb = null;
        if((stops != null)&&(stops.size()>1)){
            for (GCRouteStop stop:stops   ) {
                allPoints.add(stop.getPosition());
            }
            bb = myBoundingBox.fromGeoPoints(allPoints);
        } else {
            return false;
        }
        Log.d(TAG,"Testwithopen check BB area N:" + area.getLatNorth() + "; E:" + area.getLonEast() + "; S:" + area.getLatSouth() + "; W:" + area.getLonWest());
        Log.d(TAG,"Testwithopen check BB route N:" + bb.getLatNorth() + "; E:" + bb.getLonEast() + "; S:" + bb.getLatSouth() + "; W:" + bb.getLonWest());

        return myGeometryMath.locationRectIntersectLocationRect(bb,area);
    }


    @Override
    public Drawable getNextHighlightedObjectImage() {
        return null;
    }

    @Override
    public boolean supportAutopilot() {
        return true;
    }
}
