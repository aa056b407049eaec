/*
 * Collects what a navigable route passes and ties each item to a route section and a distance
 * along it: bridge and lock-gate crossings from the map database, hazard, marina and anchorage
 * markers from the AC2 and WG marker sources, and route-quality stops. A search runs on a
 * background thread. searchRouteExplorerObjectsAsync fills mRouteExplorerObjects chunk by chunk,
 * restores highlights saved as JSON on the navigable object and sorts everything by section, then
 * by distance. updateNextTargets then rebuilds the hazard, marina, anchorage and bridge lists at
 * or after the active section, and a local broadcast announces the change. The query and
 * quick-info methods read those lists under the instance lock and return null, an empty string or
 * zero while mIsCalculating is true. Highlight edits flow back through setHighlighted, which
 * rewrites the saved JSON while navigating.
 */
package com.ixvimex.routeexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCRoute;
import com.ixvimex.NavManager;
import com.ixvimex.R;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.MapObject;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGMarkerData;
import com.ixvimex.wg.WGServerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one navigable object and map view. All search results and the lists derived
 * from them live in the fields below, and each new search replaces them.
 */
public class RouteExplorerManager {
    private static String TAG = "RouteExplorerManager";

    /**
     * Source of every distance threshold, fuel type and display mode used here. The values are
     * read again on each search or query, so a changed setting takes effect on the next call.
     */
    SharedPreferences mPrefs;
    /**
     * Set to true before a search starts and back to false once its results are sorted. Most
     * public readers check it and return empty results meanwhile.
     */
    boolean mIsCalculating;
    private Context mAppContext;
    /**
     * Waypoints copied from the navigable object at the start of each search. Section n runs from
     * index n to n + 1, and progressiveDistanceOfREObject and distanceToREObject index it that
     * way.
     */
    List<myGeoPoint> mWaypointsList;
    GCNavigableObject mNavObject;
    private myMapView mMapView;
    /**
     * Every object found by the last search. After buildTheIndexTrackArray it is ordered by
     * mRESectionDistanceComparator, and the four next-lists inherit that order.
     */
    List<RouteExplorerObject> mRouteExplorerObjects;
    /**
     * Subset of mRouteExplorerObjects at or after the active section, rebuilt by
     * updateNextTargets. It is null when nothing of the wanted types lies ahead, so every reader
     * checks for null.
     */
    List<RouteExplorerObject> mNextHazardArray;
    List<RouteExplorerObject> mNextBridgeArray;
    List<RouteExplorerObject> mNextMarinaArray;
    List<RouteExplorerObject> mNextAnchorageArray;
    /**
     * Distance from the start of the active section to the boat's projection onto it. It is 0 when
     * not navigating or on the first stop, and it is compared with mConnectorStartDistance to drop
     * objects already passed.
     */
    private double mBoatConnector;
    /**
     * Cached result of nextHighlightedObject, refreshed only by updateNextTargets. setHighlighted
     * does not recompute it.
     */
    RouteExplorerObject mFirstHighlightedObject;
    private Comparator<RouteExplorerObject> mRESectionDistanceComparator;
    /**
     * Only stored and returned by the two accessors below; nothing else in this class reads it.
     */
    private boolean isVisible = false;

    /**
     * Only stores references and builds empty lists. No search runs until
     * searchRouteExplorerObjects is called.
     */
    public RouteExplorerManager(final Context applicationContext, GCNavigableObject navObject, myMapView mapView)
    {
        mAppContext = applicationContext;
        mMapView = mapView;
        // Private preferences file read for all the routeexplorer_* keys, ac_show and wg_show.
        mPrefs = applicationContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", applicationContext.MODE_PRIVATE);
        mNavObject = navObject;

        // The lists start empty rather than null, so size checks in the readers work before the
        // first search.
        mRouteExplorerObjects = new ArrayList<RouteExplorerObject>();
        mNextHazardArray = new ArrayList<RouteExplorerObject>();
        mNextBridgeArray = new ArrayList<RouteExplorerObject>();
        mNextMarinaArray = new ArrayList<RouteExplorerObject>();
        mNextAnchorageArray = new ArrayList<RouteExplorerObject>();

        mFirstHighlightedObject = null;


        // Orders objects by mRelativeSection, then by mConnectorStartDistance, both ascending. For
        // example, (section 2, 50), (section 2, 300) and (section 3, 10) sort in that order.
        // Objects in different sections never compare equal, so the order is route order as far as
        // the distances allow.
        mRESectionDistanceComparator =
                new Comparator<RouteExplorerObject>()
                {
                    @Override
                    public int compare(RouteExplorerObject object1, RouteExplorerObject object2) {
                        if(object1.mRelativeSection == object2.mRelativeSection) {
                            if (object1.mConnectorStartDistance > object2.mConnectorStartDistance) {
                                return 1;
                            }
                            else if(object1.mConnectorStartDistance < object2.mConnectorStartDistance) {
                                return -1;
                            }
                            else
                                return 0;
                        }
                        else if(object1.mRelativeSection > object2.mRelativeSection)
                            return 1;
                        else
                            return -1;

                    }
                };
    }

    public void setIsVisible(boolean visible){
        isVisible = visible;
    }

    public boolean isVisible(){
        return isVisible;
    }

    public boolean isCalculating() {
        return mIsCalculating;
    }

    /**
     * Starts a search without blocking the caller. For a GCRoute with smart routing enabled and
     * quality data still needed, the search is deferred until the quality calculation reports
     * completion. This ensures getQualitiesForTarget has data when the search later adds
     * route-quality objects.
     */
    public void searchRouteExplorerObjects()
    {
        final Thread threadRouteExplorerSearch;
        if (mNavObject instanceof GCRoute
                && SmartRoutingManager.get().isEnabled()
                && SmartRoutingManager.get().calculateQualityIsNeeded((GCRoute)mNavObject))
        {
            // Set before the quality calculation, so queries made while it runs return empty
            // results even though no lock is held yet.
            mIsCalculating = true;
            SmartRoutingManager.get().calculateSmartQuality((GCRoute) mNavObject, new SmartRoutingManager.SmartQualityCallback() {
                @Override
                public void onQualityCalculationFinished() {
                    final Thread threadRouteExplorerSearch;
                    // The search runs on its own named thread, so the quality callback returns at
                    // once.
                    threadRouteExplorerSearch = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            // Set again on the worker thread, because the search lock is only
                            // taken once searchRouteExplorerObjectsAsync begins.
                            mIsCalculating = true;
                            searchRouteExplorerObjectsAsync();
                        }
                    });
                    threadRouteExplorerSearch.setName("RouteExplorerSearch");
                    threadRouteExplorerSearch.start();
                }
            });

        }
        else {
            // Without the quality prerequisite, the search thread starts immediately.
            threadRouteExplorerSearch = new Thread(new Runnable() {
                public void run() {
                    mIsCalculating = true;
                    searchRouteExplorerObjectsAsync();
                }
            });
            threadRouteExplorerSearch.setName("RouteExplorerSearch");
            threadRouteExplorerSearch.start();
        }
    }

    /**
     * Does the whole search on the calling thread and is normally reached through the threads
     * above. For each chunk of waypoints it finds bridge and gate crossings, removes duplicates,
     * and adds nearby markers, bridge names and quality stops. It then restores saved highlights,
     * sorts, refreshes the next-lists and broadcasts.
     */
    public void searchRouteExplorerObjectsAsync()
    {

        // The monitor is held for the entire search. Synchronized readers therefore wait and then
        // see the finished, sorted list rather than a partly filled one.
        synchronized(this) {
            mIsCalculating = true;
            // The previous results are dropped before anything else, so a search that returns
            // early leaves the list empty.
            mRouteExplorerObjects.clear();

            mWaypointsList = mNavObject.getWaypointsCoordinates();
            // With a single waypoint there is no section to search. The method returns here, so it
            // neither refreshes the next-lists nor sends a broadcast.
            if (mWaypointsList != null && mWaypointsList.size() <= 1) {
                mIsCalculating = false;
                return;
            }
            Log.i(TAG, "ROUTE EXLORER START SEARCH INSIDE");

            // Maximum number of waypoint segments handled per chunk. Each chunk gets its own
            // database queries and bounding boxes.
            int discreteSegment = 1000;
            double AC2AnchorageMargin = 1000;


            // The marina minimum distance scaled by 1.5, plus the 1000 below, widens the bridge
            // query box. For example, a preference of 2000 gives 2000 * 1.5 + 1000 = 4000.
            double prefsMaxDistance = mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT) * 1.5;
            AC2AnchorageMargin = prefsMaxDistance + AC2AnchorageMargin;

            // The largest of the four per-type thresholds plus 100 becomes the marker search
            // margin. For example, hazard 500, marina 1000, no-fuel marina 800 and anchorage 1500
            // give 1500 + 100 = 1600.
            double searchAreaMarginInMeter = Math.max(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT), mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT));
            double searchAreaMarginInMeter2 = Math.max(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT), mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT));
            searchAreaMarginInMeter = Math.max(searchAreaMarginInMeter, searchAreaMarginInMeter2) + 100;


            int firstWayPoint = 0;
            int lastWaypoint = 0;

            // Waypoints are processed in chunks of up to discreteSegment segments. The step is
            // discreteSegment, so with 2500 waypoints the chunks are [0,1000], [1000,2000] and
            // [2000,2499], and each chunk's last index is clamped to size - 1.
            for (firstWayPoint = 0; firstWayPoint < mWaypointsList.size()-1; firstWayPoint +=(discreteSegment)) {



                // The chunk end is clamped so the last chunk stops at the final waypoint.
                // Consecutive chunks share their boundary waypoint.
                lastWaypoint = (discreteSegment + firstWayPoint);
                if(lastWaypoint > mWaypointsList.size()-1)
                    lastWaypoint = mWaypointsList.size()-1;

                List<MapObject> MapObjects;
                // Collects every kind of object found in this chunk. Gates, markers and quality
                // stops are appended to it later, and it is finally added to
                // mRouteExplorerObjects.
                List<RouteExplorerObject> REBridgeObjects = new ArrayList<RouteExplorerObject>();
                // Holds lock-gate crossings apart so they can be de-duplicated with their own rule
                // before they are merged into REBridgeObjects.
                List<RouteExplorerObject> REBGintermediateObjects = new ArrayList<RouteExplorerObject>();

                myGeoPoint eomOffsetUL;
                myGeoPoint eomOffsetDR;

                myBoundingBox bounds;

                // Counts raw crossings before de-duplication; it is only logged.
                int bridgeCount = 0;
                double searchBoundaryMargin = 0.00449898412161109556318236636213;//500 meters
                //Bridge and lockgate Search

                bounds = calculateBoundaryFromLocations(mWaypointsList, firstWayPoint, lastWaypoint);

                // The chunk box corners are pushed outward along the north-west (315) and
                // south-east (135) bearings, so the query area covers objects just outside the
                // waypoint hull.
                eomOffsetUL = bounds.getUpLeft().destinationPoint(AC2AnchorageMargin, 315);
                eomOffsetDR = bounds.getLowRight().destinationPoint(AC2AnchorageMargin, 135);



                // Four type queries (bridge_a, bridge_l, gatcon_a, gatcon_l) over the same area
                // are merged into one list that every segment of the chunk tests against.
                MapObjects = RouteExplorerDatabaseHelper.get(mAppContext,mMapView).getObjectsByNameInArea(
                        "", eomOffsetUL, eomOffsetDR,
                        "bridge_a");

                MapObjects.addAll(RouteExplorerDatabaseHelper.get(mAppContext,mMapView).getObjectsByNameInArea(
                        "", eomOffsetUL, eomOffsetDR,
                        "bridge_l"));

                MapObjects.addAll(RouteExplorerDatabaseHelper.get(mAppContext,mMapView).getObjectsByNameInArea(
                        "", eomOffsetUL, eomOffsetDR,
                        "gatcon_a"));

                MapObjects.addAll(RouteExplorerDatabaseHelper.get(mAppContext,mMapView).getObjectsByNameInArea(
                        "", eomOffsetUL, eomOffsetDR,
                        "gatcon_l"));


                Log.i(TAG, "RouteExplorer found " + MapObjects.size() + " objects");
                // Each waypoint segment is checked separately, so each crossing gets the section
                // index of the segment that crosses it.
                for (int segment = firstWayPoint; segment < lastWaypoint; segment++) {

                    myBoundingBox segBounds = calculateBoundaryFromLocations(mWaypointsList, segment, segment + 1);
                    // The segment's box is widened by searchBoundaryMargin on every side. The
                    // constructor takes north, east, south and west, the same order
                    // calculateBoundaryFromLocations uses.
                    myBoundingBox segBoundsExtended = new myBoundingBox(segBounds.getLatNorth() + searchBoundaryMargin, segBounds.getLonEast() + searchBoundaryMargin, segBounds.getLatSouth() - searchBoundaryMargin, segBounds.getLonWest() - searchBoundaryMargin);


                    // The detailed path for target segment + 1 is the drawn line between waypoints
                    // segment and segment + 1. Crossings are tested against its sub-segments, not
                    // against the straight waypoint segment.
                    List<myGeoPoint> minipnts = mNavObject.getDetailedCoordinatesForTarget(segment + 1);

                    if (minipnts == null)
                        continue;
                    if (minipnts.size() < 2)
                        continue;

                    for (MapObject mo : MapObjects) {
                        if (mo == null)
                            continue;
                        // linkedElem of these map objects is read as the object's vertex list.
                        // Only an object with a vertex inside the widened box gets the detailed
                        // crossing test.
                        for (myGeoPoint geoPoint : (ArrayList<myGeoPoint>) mo.linkedElem) {
                            if (segBoundsExtended.contains(geoPoint)) {
                                // Every sub-segment of the detailed path is tested, so a path that
                                // crosses the same object twice yields two entries.
                                for (int r = 0; r < (minipnts.size() - 1); r++) {


                                    // The same MapObject instance is reused for every crossing
                                    // found, and coord is overwritten each time, so after the loop
                                    // mo.coord holds the last crossing found for that object.
                                    // mIntersectionPos keeps each entry's own crossing point,
                                    // which the distance methods read in place of mMapObject.coord.
                                    myGeoPoint bridgePosition = MapObject.isBridgeIntersected(mo, minipnts.get(r), minipnts.get(r + 1));
                                    if (bridgePosition != null) {
                                        RouteExplorerObject tempRE = new RouteExplorerObject();
                                        tempRE.mRelativeSection = segment;
                                        mo.coord = bridgePosition;
                                        tempRE.mMapObject = mo;
                                        tempRE.mIntersectionPos = bridgePosition;
                                        // Straight-line distance from the first point of the
                                        // section's detailed path to the crossing. The comparator
                                        // and updateNextTargets use it as the position along the
                                        // section.
                                        tempRE.mConnectorStartDistance = minipnts.get(0).distanceTo(bridgePosition);
                                        tempRE.setHighlight(false);
                                        // An ObjectType containing "bridge" marks a bridge
                                        // crossing. Anything else from the gatcon queries is
                                        // treated as a gate.
                                        if (mo.getAdditionalInfo().get("ObjectType").getAsString().contains("bridge")) {
                                            tempRE.mREObjectType = RouteExplorerObjectType.MapPlusObjectBridge;
                                            REBridgeObjects.add(tempRE);
                                        } else {
                                            tempRE.mREObjectType = RouteExplorerObjectType.GatePlusObject;
                                            REBGintermediateObjects.add(tempRE);
                                        }
                                        bridgeCount++;
                                    }
                                }
                                // Stops scanning this object's vertices once one falls inside the
                                // box, so an object is tested at most once per segment.
                                break;
                            }
                        }
                    }
                }


                Log.i(TAG, "Found bridge at the end of the search: "+bridgeCount);
                Log.i(TAG, "Found bridge at before bridge the same: "+REBridgeObjects.size());
                Log.i(TAG, "Found locker at before locker the same: "+REBGintermediateObjects.size());



                // Duplicates are removed pairwise; the index only advances when the pair differs
                if (REBridgeObjects.size() >= 2) {
                    // Sorting first puts duplicates next to each other, so only neighbouring pairs
                    // need comparing.
                    Collections.sort(REBridgeObjects, mRESectionDistanceComparator);
                    // areBridgeTheSame returns 0 to keep both, 1 to drop the second and 2 to drop
                    // the first. For A, B, C with A and B the same (result 1), B is removed and
                    // the loop then compares A with C.
                    for (int o = 0; o < (REBridgeObjects.size() - 1); ) {
                        RouteExplorerObject tempObject1 = REBridgeObjects.get(o);
                        RouteExplorerObject tempObject2 = REBridgeObjects.get(o + 1);
                        int same = areBridgeTheSame(tempObject1, tempObject2);
                        if (same == 1) {
                            REBridgeObjects.remove(o + 1);
                            continue;
                        }
                        if (same == 2) {
                            REBridgeObjects.remove(o);
                            continue;
                        }
                        o++;
                    }
                }

                Log.i(TAG, "Found bridge at the end of bridge the same: "+REBridgeObjects.size());



                // Gates use the simpler areLockerTheSame rule. It either keeps both or drops the
                // later entry of the pair.
                if (REBGintermediateObjects.size() >= 2) {
                    Collections.sort(REBGintermediateObjects, mRESectionDistanceComparator);
                    for (int o = 0; o < (REBGintermediateObjects.size() - 1); ) {
                        RouteExplorerObject tempObject1 = REBGintermediateObjects.get(o);
                        RouteExplorerObject tempObject2 = REBGintermediateObjects.get(o + 1);
                        boolean same = areLockerTheSame(tempObject1, tempObject2);
                        if (same) {
                            REBGintermediateObjects.remove(o + 1);
                            continue;
                        }
                        o++;
                    }
                }

                // Once de-duplicated, gates join the bridge crossings in the single per-chunk
                // result list.
                for (int o = 0; o < REBGintermediateObjects.size(); o++)
                    REBridgeObjects.add(REBGintermediateObjects.get(o));

                Log.i(TAG, "Found locker at after locker the same: "+REBGintermediateObjects.size());
                REBGintermediateObjects.clear();


                //Options Search Begin
                bounds = calculateBoundaryFromLocations(mWaypointsList, firstWayPoint, lastWaypoint);
                // Along the diagonal, so each side grows by the margin: sqrt(2) times it on the diagonal.
                eomOffsetUL = bounds.getUpLeft().destinationPoint(searchAreaMarginInMeter * Math.sqrt(2), 315);
                // These offset corners set the query area for the marker sources.
                eomOffsetDR = bounds.getLowRight().destinationPoint(searchAreaMarginInMeter * Math.sqrt(2), 135);


                // The marker search box is widened by searchAreaMarginInMeter. Arguments are
                // north, east, south, west.
                myBoundingBox boundsToCheck = new myBoundingBox(eomOffsetUL.getLatitude(), eomOffsetDR.getLongitude(), eomOffsetDR.getLatitude(), eomOffsetUL.getLongitude());

                // Margin added on all four sides of each segment box when matching markers to
                // segments. It is the fixed factor times four times searchAreaMarginInMeter,
                // expressed in the coordinate units the box uses.
                double acSearchBoundMarging = (8.99796824322219e-6d) * searchAreaMarginInMeter * 4;

                // Gathers AC2 markers of every queried type and WG bridges and locks. The pairing
                // step below reads it to name map crossings after nearby bridge or lock markers.
                ArrayList<GCExternalObject> obstructionObjectsFound = new ArrayList<GCExternalObject>();
                // For the TerraMap app type, no marker source is queried and no crossing is
                // renamed. Only crossings and quality stops are kept.
                if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    // AC2 markers are used only when their data is ready and the ac_show
                    // preference is on.
                    if (AC2ServerManager.get().dataReady() && mPrefs.getBoolean("ac_show",false)) {
                        ArrayList<AC2MarkerData.ACMarkerType> ac2markerTypesToSearch = new ArrayList<AC2MarkerData.ACMarkerType>(5);
                        ac2markerTypesToSearch.add(AC2MarkerData.ACMarkerType.ACNHazard);
                        ac2markerTypesToSearch.add(AC2MarkerData.ACMarkerType.ACNMarina);
                        ac2markerTypesToSearch.add(AC2MarkerData.ACMarkerType.ACNAnchorage);
                        ac2markerTypesToSearch.add(AC2MarkerData.ACMarkerType.ACNBridge);
                        ac2markerTypesToSearch.add(AC2MarkerData.ACMarkerType.ACNLock);

                        ArrayList<AC2MarkerData> ac2markerToBeSaved = null;

                        // The selected fuel type is passed along with the bounds and types. It
                        // defaults to DIESEL, as in fuelMarinasAheadString.
                        ArrayList<AC2MarkerData> ac2markerData = AC2MarkerData.getACMarkersData(boundsToCheck,
                                "",
                                ac2markerTypesToSearch,
                                mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL"));

                        for (AC2MarkerData acmd : ac2markerData) {
                            obstructionObjectsFound.add(acmd);

                            myGeoPoint point = acmd.getPosition();


                            // segmentName and prevdist track the section whose detailed path comes
                            // closest to the marker. They stay at -1 when no widened segment box
                            // contains the marker.
                            int segmentName = -1;
                            double prevdist = -1;
                            for (int segment = firstWayPoint; segment < lastWaypoint; segment++) {

                                myBoundingBox segBounds = calculateBoundaryFromLocations(mWaypointsList, segment, segment + 1);
                                segBounds = new myBoundingBox(segBounds.getLatNorth() + acSearchBoundMarging, segBounds.getLonEast() + acSearchBoundMarging, segBounds.getLatSouth() - acSearchBoundMarging, segBounds.getLonWest() - acSearchBoundMarging);


                                if (segBounds.contains(point)) {
                                    List<myGeoPoint> minipnts = mNavObject.getDetailedCoordinatesForTarget(segment + 1);
                                    for (int r = 0; minipnts != null && r < (minipnts.size() - 1); r++) {
                                        //Distance point to segment
                                        double portdist = myGeometryMath.linearDistancePointToSegment(point, minipnts.get(r), minipnts.get(r + 1), null, null);
                                        // The first measured distance seeds the minimum.
                                        // Afterwards only a strictly smaller distance replaces it,
                                        // so ties keep the earlier section.
                                        if (prevdist < 0) {
                                            prevdist = portdist;
                                            segmentName = segment;
                                        }else if (portdist < prevdist) {
                                            segmentName = segment;
                                            prevdist = portdist;
                                        }
                                    }
                                }
                            }

                            if (segmentName >= 0) {

                                // A marker is kept if any clause holds: a hazard within the hazard
                                // distance, any marker with fuel within the marina distance, a
                                // marina within the no-fuel marina distance, or an anchorage
                                // within the anchorage distance. For example, with marina 1000 and
                                // no-fuel 500, a marina 900 away is kept only if it has fuel.
                                if (prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT) && acmd.getType() == AC2MarkerData.ACMarkerType.ACNHazard.ordinal() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT) && acmd.hasFuel() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT) && acmd.getType() == AC2MarkerData.ACMarkerType.ACNMarina.ordinal() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT) && acmd.getType() == AC2MarkerData.ACMarkerType.ACNAnchorage.ordinal()) {
                                    RouteExplorerObject tempRE = new RouteExplorerObject();
                                    tempRE.mRelativeSection = segmentName;
                                    // The marker is wrapped in a MapObject whose coordinate is the
                                    // marker position, with the nearest-path distance stored
                                    // alongside it.
                                    tempRE.mMapObject = new MapObject(null, null, null, point, prevdist, null, acmd);
                                    // Unlike crossings, markers measure their along-section
                                    // distance as the projection onto the straight waypoint
                                    // segment from its starting waypoint.
                                    tempRE.mConnectorStartDistance = myGeometryMath.distanceProjectionOnSegmentFromStarting(point, mWaypointsList.get(segmentName), mWaypointsList.get(segmentName + 1));

                                    if (acmd.getType() == AC2MarkerData.ACMarkerType.ACNHazard.ordinal())
                                        tempRE.mREObjectType = RouteExplorerObjectType.ACPlusHazard;
                                    else if (acmd.getType() == AC2MarkerData.ACMarkerType.ACNAnchorage.ordinal())
                                        tempRE.mREObjectType = RouteExplorerObjectType.ACPlusAnchorage;
                                    else if (acmd.getType() == AC2MarkerData.ACMarkerType.ACNMarina.ordinal())
                                        tempRE.mREObjectType = RouteExplorerObjectType.ACPlusMarina;

                                    tempRE.setHighlight(false);

                                    REBridgeObjects.add(tempRE);

                                    // The list of kept markers is only used for the log lines
                                    // below.
                                    if (ac2markerToBeSaved == null)
                                        ac2markerToBeSaved = new ArrayList<AC2MarkerData>();
                                    ac2markerToBeSaved.add(acmd);
                                }
                            }

                        }
                        if (ac2markerToBeSaved != null) {
                            Log.i(TAG, "Number of AC after distance check " + ac2markerToBeSaved.size());
                            for (int i = 0; i < ac2markerToBeSaved.size(); i++)
                                Log.i(TAG, "Name of object " + i + " " + ac2markerToBeSaved.get(i).getName());
                        }
                    }

                    // WG markers come from the local database cursor, and only when WG data is
                    // ready and wg_show is on.
                    if (WGServerManager.get().dataReady() && mPrefs.getBoolean("wg_show",false)) {
                        WGDatabaseHelper.WGMarkerDataCursor wgMarkerDataCursor = WGDatabaseHelper.get().queryWGMarkerDataByArea(boundsToCheck);
                        // The cursor is positioned at the first row here and advanced once at the
                        // end of each pass, so each pass reads exactly one row.
                        wgMarkerDataCursor.moveToFirst();
                        Log.i(TAG, "WG database search found " + wgMarkerDataCursor.getCount() + " WG objects in area");

                        ArrayList<WGMarkerData> wgitems = null;
                        for (int o = 0; o < wgMarkerDataCursor.getCount(); o++) {
                            WGMarkerData ptData = wgMarkerDataCursor.getWGMarkerData();
                            myGeoPoint point = new myGeoPoint(ptData.getDisplayLat(), ptData.getDisplayLon());
                            // Only nav alerts, marinas and anchorages are distance-tested. Bridges
                            // and locks are collected further down for naming.
                            if (ptData.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal() || ptData.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal() || ptData.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal()) {

                                int segmentName = -1;
                                double prevdist = -1;

                                for (int segment = firstWayPoint; segment < lastWaypoint; segment++) {

                                    myBoundingBox segBounds = calculateBoundaryFromLocations(mWaypointsList, segment, segment + 1);
                                    segBounds = new myBoundingBox(segBounds.getLatNorth() + acSearchBoundMarging, segBounds.getLonEast() + acSearchBoundMarging, segBounds.getLatSouth() - acSearchBoundMarging, segBounds.getLonWest() - acSearchBoundMarging);


                                    if (segBounds.contains(point)) {
                                        List<myGeoPoint> minipnts = mNavObject.getDetailedCoordinatesForTarget(segment + 1);
                                        for (int r = 0; minipnts != null && r < (minipnts.size() - 1); r++) {
                                            //Distance point to segment
                                            double portdist = myGeometryMath.linearDistancePointToSegment(point, minipnts.get(r), minipnts.get(r + 1), null, null);
                                            // Same nearest-section search as for AC2 markers,
                                            // merged into one condition, so ties also keep the
                                            // earlier section here.
                                            if (prevdist < 0 || portdist < prevdist) {
                                                segmentName = segment;
                                                prevdist = portdist;
                                            }
                                        }
                                    }
                                }


                                if (segmentName >= 0) {
                                    // Same four keep clauses as for AC2 markers, with nav alerts
                                    // in the hazard role.
                                    if (prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT) && ptData.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT) && ptData.hasFuel() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT) && ptData.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal() || prevdist < mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT) && ptData.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal()) {
                                        RouteExplorerObject tempRE = new RouteExplorerObject();
                                        tempRE.mRelativeSection = segmentName;
                                        tempRE.mMapObject = new MapObject(null, null, null, point, prevdist, null, ptData);
                                        tempRE.mConnectorStartDistance = myGeometryMath.distanceProjectionOnSegmentFromStarting(point, mWaypointsList.get(segmentName), mWaypointsList.get(segmentName + 1));


                                        if (ptData.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal())
                                            tempRE.mREObjectType = RouteExplorerObjectType.WGPlusHazard;
                                        else if (ptData.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal())
                                            tempRE.mREObjectType = RouteExplorerObjectType.WGPlusAnchorage;
                                        else if (ptData.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal())
                                            tempRE.mREObjectType = RouteExplorerObjectType.WGPlusMarina;

                                        tempRE.setHighlight(false);

                                        REBridgeObjects.add(tempRE);

                                        if (wgitems == null)
                                            wgitems = new ArrayList<WGMarkerData>();
                                        wgitems.add(ptData);
                                    }

                                }
                            }
                            // WG bridges and locks are never added as route objects; they only
                            // supply names for map crossings.
                            if (ptData.getType() == WGMarkerData.WGMarkerType.WGBridge.ordinal() || ptData.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal()) {
                                obstructionObjectsFound.add(ptData);
                            }

                            wgMarkerDataCursor.moveToNext();
                        }
                        // The cursor is closed after all rows are read.
                        wgMarkerDataCursor.close();


                        if (wgitems != null) {
                            Log.i(TAG, "Number of WG after distance check " + wgitems.size());
                            for (int i = 0; i < wgitems.size(); i++)
                                Log.i(TAG, "Name of object " + i + " " + wgitems.get(i).getName());
                        }

                    }

                    //Pair Bridges with Names
                    for (int o = 0; o < REBridgeObjects.size(); o++) {
                        // Each crossing is paired with the nearest AC2 or WG bridge or lock
                        // marker, counting only markers closer than
                        // PREFS_PAIRBRIDGEINTERSECTIONWITHEOMARKERCOORD to the crossing point.
                        RouteExplorerObject tempRE = REBridgeObjects.get(o);
                        if (tempRE.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge || tempRE.mREObjectType == RouteExplorerObjectType.GatePlusObject) {
                            GCExternalObject outputObject = null;
                            // Starting the minimum just above the threshold means only markers
                            // nearer than that can be chosen.
                            double prevdistf = MobileAppConstants.PREFS_PAIRBRIDGEINTERSECTIONWITHEOMARKERCOORD + 1;
                            for (GCExternalObject ex : obstructionObjectsFound) {
                                String str = ex.getClass().getName();
                                Log.i(TAG, "Class Type " + str);

                                // The class-name test keeps AC2 and WG type numbers apart. A WG
                                // ordinal that happens to equal an AC2 bridge ordinal does not
                                // match unless the object is of the matching class.
                                if (((ex.getType() == AC2MarkerData.ACMarkerType.ACNBridge.ordinal() || ex.getType() == AC2MarkerData.ACMarkerType.ACNLock.ordinal()) && ex.getClass().getName().equals(AC2MarkerData.class.getName())) || ((ex.getType() == WGMarkerData.WGMarkerType.WGBridge.ordinal() || ex.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal()) && ex.getClass().getName().equals("com.ixvimex.wg.WGMarkerData"))) {
                                    double dist = tempRE.mIntersectionPos.distanceTo(ex.getPosition());
                                    if (dist < prevdistf) {
                                        prevdistf = dist;
                                        outputObject = ex;
                                    }
                                }
                            }

                            // The related marker is always recorded. The crossing takes the
                            // marker's name only when its own name is the generic localized BRIDGE
                            // label.
                            if ((prevdistf < MobileAppConstants.PREFS_PAIRBRIDGEINTERSECTIONWITHEOMARKERCOORD) && outputObject != null) {
                                tempRE.mRelatedEO = outputObject;
                                if (tempRE.mMapObject.name.equals(myMapView.languageTable.get("BRIDGE")))
                                    tempRE.mMapObject.name = outputObject.getName();
                            }
                        }
                    }
                }

                // With smart routing on, every quality stop of each section in the chunk becomes a
                // RouteQualityObject placed at its measuring position.
                if (SmartRoutingManager.get().isEnabled()) {
                    for (int segment = firstWayPoint; segment < lastWaypoint; segment++) {
                        ArrayList<GCRouteStop> quality = mNavObject.getQualitiesForTarget(segment);
                        Log.d(TAG, "DBGEXP section " + segment + " quality found " + quality.size());
                        myGeoPoint target = mNavObject.getTargetCoordinatesNavigating(segment);
                        for (GCRouteStop rs : quality) {
                            RouteExplorerObject tempRE = new RouteExplorerObject();
                            tempRE.mRelativeSection = segment;
                            tempRE.mMapObject = new MapObject(null, null, null, rs.getToMeasurePosition(), 0, null, rs);
                            tempRE.mIntersectionPos = rs.getToMeasurePosition();
                            // Distance is measured from the section's target coordinates returned
                            // by getTargetCoordinatesNavigating(segment), not from the detailed
                            // path or a projection.
                            tempRE.mConnectorStartDistance = target.distanceTo(tempRE.mIntersectionPos);
                            tempRE.setHighlight(false);
                            tempRE.mREObjectType = RouteExplorerObjectType.RouteQualityObject;
                            REBridgeObjects.add(tempRE);
                        }
                    }
                }

                //Handle the re object found, add all the objects found to main mapbridge array + mapacwg arrays
                mRouteExplorerObjects.addAll(REBridgeObjects);
            }

            // Parsing the saved highlights must come before flagHighlightedObjects, which reads
            // the parsed ids and then discards them.
            buildTheTargetObjectsArray();

            flagHighlightedObjects();

            // Sorting last gives the comparator order to mRouteExplorerObjects and to every list
            // later built from it.
            buildTheIndexTrackArray();

            // The flag is cleared while still holding the lock. updateNextTargets below returns
            // early while it is set.
            mIsCalculating = false;
        }
        Log.i(TAG, "ENDSEARCH");
        // Runs after the lock is released. It recomputes the next-lists, and the broadcast then
        // lets listeners read them.
        updateNextTargets();
        sendStatusChangedMessage();
    }


    /**
     * Id lists parsed from the saved JSON, one per marker category. They exist only between
     * buildTheTargetObjectsArray and flagHighlightedObjects.
     */
    private String[] mACHighlightedids, mWGMHighlightedids, mWGAHighlightedids, mWGHHighlightedids, mQWHighlightedids;

    /**
     * Map bridge crossings carry no id, so saved highlights for them keep a position and a
     * description instead.
     */
    private ArrayList<HighLightedBridgeInfo> mBGHighlightedinfos = new ArrayList<HighLightedBridgeInfo>();

    /**
     * One saved bridge highlight: the crossing position and its map description.
     */
    private class HighLightedBridgeInfo {


        myGeoPoint position;
        String description;

        HighLightedBridgeInfo(double lat,double lon, String descr)
        {
            position = new myGeoPoint(lat, lon);
            description = descr;
        }
    }
    /**
     * Serialises the current highlights into the JSON kept on the navigable object. AC, WGM, WGA,
     * WGH and QW hold comma-joined ids, and BG holds an array of bridge position and description
     * entries. For example, highlighted AC2 markers 12 and 40 give "AC":"12,40". Gate crossings
     * have no case here, so their highlights are not written.
     */
    public void buildTheHighlightedObjectString( ){
        JSONObject globaljson = new JSONObject();
        JSONArray bridgearray = new JSONArray();
        String idsArrayAC = "";
        String idsArrayWGM = "";
        String idsArrayWGH = "";
        String idsArrayWGA = "";
        String idsArrayQW = "";

        String string = null;

        for (RouteExplorerObject object : mRouteExplorerObjects) {
            if (object.isHighligthed()) {
                switch (object.mREObjectType) {
                    case ACPlusMarina:
                    case ACPlusHazard:
                    case ACPlusAnchorage:
                        // The first id is written without a leading comma, so an empty string
                        // means the category has none.
                        if (idsArrayAC.length() < 1)
                            idsArrayAC = String.valueOf(((AC2MarkerData) object.mMapObject.linkedElem).getId_());
                        else
                            idsArrayAC += "," + String.valueOf(((AC2MarkerData) object.mMapObject.linkedElem).getId_());
                        break;
                    case WGPlusMarina:
                        if (idsArrayWGM.length() < 1)
                            idsArrayWGM = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        else
                            idsArrayWGM += "," + String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        break;
                    case WGPlusHazard:
                        if (idsArrayWGH.length() < 1)
                            idsArrayWGH = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        else
                            idsArrayWGH += "," + String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        break;
                    case WGPlusAnchorage:
                        if (idsArrayWGA.length() < 1)
                            idsArrayWGA = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        else
                            idsArrayWGA += "," + String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                        break;
                    case RouteQualityObject:
                        if (idsArrayQW.length() < 1)
                            idsArrayQW = ((GCRouteStop) object.mMapObject.linkedElem).getGECId();
                        else
                            idsArrayQW += "," + ((GCRouteStop) object.mMapObject.linkedElem).getGECId();
                        break;
                    case MapPlusObjectBridge: {
                        // A null or empty description is stored as a fixed marker string.
                        // isHighLightedObject checks for that marker and then skips the
                        // description match.
                        String descr = "";
                        if (object.mMapObject.description != null) {
                            descr = object.mMapObject.description;
                            if (descr.equals(""))
                                descr = "ROUTEEXPLORERNODESCRPTIONAVAILABLE";
                        } else
                            descr = "ROUTEEXPLORERNODESCRPTIONAVAILABLE";
                        // Coordinates are stored as strings. org.json getDouble converts numeric
                        // strings back, so buildTheTargetObjectsArray can read them.
                        String latstring = String.valueOf(object.mIntersectionPos.getLatitude());
                        String lonstring = String.valueOf(object.mIntersectionPos.getLongitude());
                        JSONObject bridgeobject = new JSONObject();
                        try {
                            bridgeobject.put("latitude", latstring);
                            bridgeobject.put("longitude", lonstring);
                            bridgeobject.put("mapDescr", descr);
                            bridgearray.put(bridgeobject);
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                    break;
                }
            }
        }

        try {
            globaljson.put("AC", idsArrayAC);
            globaljson.put("WGM", idsArrayWGM);
            globaljson.put("WGA", idsArrayWGA);
            globaljson.put("WGH", idsArrayWGH);
            globaljson.put("QW", idsArrayQW);
            globaljson.put("BG", bridgearray);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        string = globaljson.toString();
        // Stored on the navigable object, where buildTheTargetObjectsArray reads it back after the
        // next search.
        mNavObject.saveHighlightedObjects(string);
    }

    /**
     * Parses the highlight JSON saved on the navigable object into the id arrays and bridge infos.
     * A null or one-character string is ignored. An empty id field splits into a single empty
     * entry. If any key is missing, the exception stops parsing there and is logged, and the
     * arrays parsed before it stay set.
     */
    public void buildTheTargetObjectsArray(){
          String string = mNavObject.getHighlightedObjects();


        if(string != null && string.length() > 1) {
            try {
                JSONObject jsonObject = new JSONObject(string);


                //Extract All IDS from JSON AC
                String tempidArray = jsonObject.getString("AC");
                mACHighlightedids = tempidArray.split(",");

                //Extract All IDS from JSON WGM
                tempidArray = jsonObject.getString("WGM");
                mWGMHighlightedids = tempidArray.split(",");

                //Extract All IDS from JSON WGA
                tempidArray = jsonObject.getString("WGA");
                mWGAHighlightedids = tempidArray.split(",");

                //Extract All IDS from JSON WGH
                tempidArray = jsonObject.getString("WGH");
                mWGHHighlightedids = tempidArray.split(",");

                //Extract All IDS from JSON QW
                tempidArray = jsonObject.getString("QW");
                mQWHighlightedids = tempidArray.split(",");


                JSONArray jsonarray = jsonObject.getJSONArray("BG");
                JSONObject bridgeobject = new JSONObject();
                if(jsonarray != null && jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jobj = jsonarray.getJSONObject(i);
                        double in_lat = jobj.getDouble("latitude");
                        double in_lon = jobj.getDouble("longitude");
                        String in_descr = jobj.getString("mapDescr");
                        // Entries are appended, and flagHighlightedObjects clears the list after
                        // use.
                        mBGHighlightedinfos.add(new HighLightedBridgeInfo( in_lat, in_lon,  in_descr));
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }


    /**
     * Only switches highlights on, which is enough because every object from the search starts
     * unhighlighted. The parsed id data is then cleared, so a later call without parsing flags
     * nothing.
     */
    private void flagHighlightedObjects(){
        for(RouteExplorerObject object : mRouteExplorerObjects){
            if(isHighLightedObject(object))
                object.setHighlight(true);
        }

        mACHighlightedids = null;
        mWGMHighlightedids = null;
        mWGAHighlightedids = null;
        mWGHHighlightedids = null;
        mQWHighlightedids = null;
        mBGHighlightedinfos.clear();
    }


    /**
     * Id categories match when the object's id string appears in the parsed list for its type. A
     * bridge matches a saved entry within 1 of its crossing, or within 80 when the saved
     * description is real and equal. GatePlusObject has no case, so it always returns false.
     */
    private boolean isHighLightedObject(RouteExplorerObject object){
        boolean ret = false;

        switch (object.mREObjectType) {
            case ACPlusMarina:
            case ACPlusHazard:
            case ACPlusAnchorage: {
                if(mACHighlightedids != null && mACHighlightedids.length >= 1) {
                    String id = String.valueOf(((AC2MarkerData) object.mMapObject.linkedElem).getId_());
                    for (String idInList : mACHighlightedids)
                        if (idInList.equals(id))
                            ret = true;
                }
                break;
            }
            case WGPlusMarina:{
                if(mWGMHighlightedids != null && mWGMHighlightedids.length >= 1) {
                String id = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                for (String idInList : mWGMHighlightedids)
                    if (idInList.equals(id))
                        ret = true;
                }
                break;
            }
            case WGPlusHazard:{
                if(mWGHHighlightedids != null && mWGHHighlightedids.length >= 1) {
                    String id = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                    for (String idInList : mWGHHighlightedids)
                        if (idInList.equals(id))
                            ret = true;
                }
                break;
            }
            case WGPlusAnchorage:{
                if(mWGAHighlightedids != null && mWGAHighlightedids.length >= 1) {
                    String id = String.valueOf(((WGMarkerData) object.mMapObject.linkedElem).getId_());
                    for (String idInList : mWGAHighlightedids)
                        if (idInList.equals(id))
                            ret = true;
                }
                break;
            }
            case RouteQualityObject:{
                if(mQWHighlightedids != null && mQWHighlightedids.length >= 1) {
                    String id = ((GCRouteStop) object.mMapObject.linkedElem).getGECId();
                    for (String idInList : mQWHighlightedids)
                        if (idInList.equals(id))
                            ret = true;
                }
                break;
            }
            case MapPlusObjectBridge:{
                if(mBGHighlightedinfos != null && mBGHighlightedinfos.size()>0) {
                    for (HighLightedBridgeInfo info : mBGHighlightedinfos) {
                        if(object.mIntersectionPos != null)
                            if(info.position != null){
                                // The 1 and 80 thresholds are in the units myGeoPoint.distanceTo
                                // returns.
                                if(object.mIntersectionPos.distanceTo(info.position) < 1)
                                    ret = true;
                                if(info.description != null && !info.description.equals("ROUTEEXPLORERNODESCRPTIONAVAILABLE")){
                                    double tempdist = object.mIntersectionPos.distanceTo(info.position);
                                    if(tempdist < 80 && info.description.equals(object.mMapObject.description))
                                        ret = true;
                                }
                            }
                    }
                }
                break;
            }
        }
        return ret;
    }


    /**
     * Rebuilds the four next-lists and the first highlighted object from the current boat
     * position. It does nothing while a search runs or when the search found nothing.
     */
    public void updateNextTargets(){
        if(mIsCalculating || mRouteExplorerObjects == null || mRouteExplorerObjects.size() < 1)
            return;

        // Must run before the lists are built, because nextREObjectsFromArray compares objects on
        // the active section with mBoatConnector.
        boatConnectorCalculator();
        synchronized(this){
            aheadOneREObject();

            ArrayList<RouteExplorerObjectType> objectTypesToBeFound = new ArrayList<RouteExplorerObjectType>();

            // Route-quality objects are grouped with hazards, so nextHazard and hazardQuickInfo
            // include them.
            objectTypesToBeFound.add(RouteExplorerObjectType.WGPlusHazard);
            objectTypesToBeFound.add(RouteExplorerObjectType.ACPlusHazard);
            objectTypesToBeFound.add(RouteExplorerObjectType.RouteQualityObject);
            mNextHazardArray = nextREObjectsFromArray(objectTypesToBeFound);

            objectTypesToBeFound.clear();
            objectTypesToBeFound.add(RouteExplorerObjectType.WGPlusMarina);
            objectTypesToBeFound.add(RouteExplorerObjectType.ACPlusMarina);
            mNextMarinaArray = nextREObjectsFromArray(objectTypesToBeFound);

            objectTypesToBeFound.clear();
            objectTypesToBeFound.add(RouteExplorerObjectType.WGPlusAnchorage);
            objectTypesToBeFound.add(RouteExplorerObjectType.ACPlusAnchorage);
            mNextAnchorageArray = nextREObjectsFromArray(objectTypesToBeFound);

            objectTypesToBeFound.clear();
            objectTypesToBeFound.add(RouteExplorerObjectType.MapPlusObjectBridge);
            objectTypesToBeFound.add(RouteExplorerObjectType.GatePlusObject);
            mNextBridgeArray = nextREObjectsFromArray(objectTypesToBeFound);
            // Computed after all four lists exist, since it picks from their highlighted entries.
            mFirstHighlightedObject = nextHighlightedObject();

            aheadOneREObject();
        }
    }



    /**
     * Returns objects of the given types whose section is at or after the active section, in
     * mRouteExplorerObjects order, or null when none match. While navigating past the first stop
     * with a known position, objects on the active section behind the boat are dropped. For
     * example, with the boat 400 along the section, a bridge at 250 is dropped and one at 600
     * stays.
     */
    private ArrayList<RouteExplorerObject>nextREObjectsFromArray(ArrayList<RouteExplorerObjectType> searchedObjectTypes)
    {
        int startingSection = getActiveTract();

        ArrayList<RouteExplorerObject> objectsFound = new ArrayList<RouteExplorerObject>();


        ArrayList<RouteExplorerObject> notNearObjects = new ArrayList<RouteExplorerObject>();
        ArrayList<RouteExplorerObject> nextTargetLists = new ArrayList<RouteExplorerObject>();

        for(RouteExplorerObject object : mRouteExplorerObjects) {
            if (object.mRelativeSection >= startingSection && searchedObjectTypes.contains(object.mREObjectType))
                nextTargetLists.add(object);
        }
        if(nextTargetLists.size() < 1)
            return null;

        if(mNavObject.isNavigating() && mNavObject.getActiveStop() != 0 && NavManager.get() != null && NavManager.get().getCurrentPosition() != null){

            // Objects on the active section that the boat has already passed
            for(RouteExplorerObject object : nextTargetLists)
                if(object.mRelativeSection == startingSection)
                    if(object.mConnectorStartDistance < mBoatConnector) {
                        notNearObjects.add(object);
                    }

            for(RouteExplorerObject object : notNearObjects){
                nextTargetLists.remove(object);
            }

        }
        return nextTargetLists;
    }

    /**
     * Maps the active stop to the section leading to it. Stop 4 gives section 3, the leg from
     * waypoint 3 to 4; stop 0 stays 0.
     */
    private int getActiveTract(){
        int startingSection = mNavObject.getActiveStop();
        if(startingSection > 0)
            startingSection--;
        return startingSection;
    }
    /**
     * Projects the boat onto the straight leg between the previous and the active target. It only
     * does so while navigating with a known position and an active stop from 1 to numberOfStops -
     * 1; otherwise mBoatConnector stays 0.
     */
    private void boatConnectorCalculator(){

        mBoatConnector = 0;

        // Locks the navigable object so the active stop and targets read together stay consistent.
        synchronized(mNavObject){
            if (mNavObject.getActiveStop() < mNavObject.numberOfStops() && mNavObject.isNavigating() && NavManager.get() != null && NavManager.get().getCurrentPosition() != null) {
                if (mNavObject.getActiveStop() > 0) {
                    myGeoPoint currentPosition = NavManager.get().getCurrentPosition();
                    myGeoPoint StartSegment = mNavObject.getTargetCoordinatesNavigating(mNavObject.getActiveStop() - 1);
                    myGeoPoint EndSegment = mNavObject.getTargetCoordinatesNavigating(mNavObject.getActiveStop());

                    mBoatConnector = myGeometryMath.distanceProjectionOnSegmentFromStarting(currentPosition, StartSegment, EndSegment);
                    return;
                } else
                    return;
            }else
                return;
        }
    }

    /**
     * Reports whether any of nextHazard, nextBridge or nextMarina currently returns an object. It
     * returns false while a search runs.
     */
    private boolean aheadOneREObject(){

        synchronized(this){
            boolean result = false;
            if(mIsCalculating)
                return false;

            if(nextHazard() != null)
                result = true;
            if(nextBridge() != null)
                result = true;
            if(nextMarina() != null)
                result = true;
            return result;
        }
    }

    /**
     * Picks the earliest candidate from marinas and anchorages combined. showmarina mode 0 takes
     * all marinas, 1 only those with fuel and 2 only highlighted ones. showanchorage mode 0 takes
     * all anchorages and 2 only highlighted ones. Any other mode contributes nothing. With several
     * candidates, the comparator decides which is earliest.
     */
    public RouteExplorerObject nextMarina()
    {
        RouteExplorerObject outputObject = null;
        ArrayList<RouteExplorerObject> alternatives = new ArrayList<RouteExplorerObject>();
        synchronized(this){
            if(mIsCalculating)
                return null;
            if(mRouteExplorerObjects == null || mRouteExplorerObjects.size() < 1)
                return null;

            if(mNextMarinaArray != null && mNextMarinaArray.size() > 0){
                if(mPrefs.getInt("routeexplorer_showmarina", 0) == 1){
                    for(RouteExplorerObject object : mNextMarinaArray)
                        if(object.hasFuel())
                            alternatives.add(object);
                }else if(mPrefs.getInt("routeexplorer_showmarina", 0) == 2) {
                    for (RouteExplorerObject object : mNextMarinaArray)
                        if (object.isHighligthed())
                            alternatives.add(object);
                }
                else if(mPrefs.getInt("routeexplorer_showmarina", 0) == 0){
                    for(RouteExplorerObject object : mNextMarinaArray)
                        alternatives.add(object);
                }
            }
            if(mNextAnchorageArray != null && mNextAnchorageArray.size() > 0) {
                if (mPrefs.getInt("routeexplorer_showanchorage", 0) == 2) {
                    for (RouteExplorerObject object : mNextAnchorageArray)
                        if (object.isHighligthed())
                            alternatives.add(object);
                } else if (mPrefs.getInt("routeexplorer_showanchorage", 0) == 0) {
                    for (RouteExplorerObject object : mNextAnchorageArray)
                        alternatives.add(object);
                }
            }
            if(alternatives.size() == 0)
                return null;
            else if(alternatives.size() == 1){
                outputObject = alternatives.get(0);
            }else{
                Collections.sort(alternatives, mRESectionDistanceComparator);
                return alternatives.get(0);
            }
            return outputObject;
        }

    }

    /**
     * Returns the first hazard or quality object ahead allowed by showhazard: mode 0 takes any,
     * mode 2 only highlighted ones. Other modes give null. The first entry is the earliest because
     * the list keeps the sorted order.
     */
    public RouteExplorerObject nextHazard()
    {
        ArrayList<RouteExplorerObject> alternatives = new ArrayList<RouteExplorerObject>();

        synchronized(this){
            if(mIsCalculating)
                return null;
            if(mRouteExplorerObjects == null || mRouteExplorerObjects.size() < 1)
                return null;
            if(mNextHazardArray != null && mNextHazardArray.size() > 0) {

                if (mPrefs.getInt("routeexplorer_showhazard", 0) == 2) {
                    for (RouteExplorerObject object : mNextHazardArray)
                        if (object.isHighligthed())
                            alternatives.add(object);
                } else if (mPrefs.getInt("routeexplorer_showhazard", 0) == 0) {
                    for (RouteExplorerObject object : mNextHazardArray)
                        alternatives.add(object);
                }
                if(alternatives.size() > 0){
                    return alternatives.get(0);
                }
            }
        }
        return null;
    }


    /**
     * Same selection as nextHazard, applied to bridges and gates with the showbridge mode.
     */
    public RouteExplorerObject nextBridge()
    {
        ArrayList<RouteExplorerObject> alternatives = new ArrayList<RouteExplorerObject>();

        synchronized(this){
            if(mIsCalculating)
                return null;
            if(mRouteExplorerObjects == null || mRouteExplorerObjects.size() < 1)
                return null;
            if(mNextBridgeArray != null && mNextBridgeArray.size() > 0) {
                if (mPrefs.getInt("routeexplorer_showbridge", 0) == 2) {
                    for (RouteExplorerObject object : mNextBridgeArray)
                        if (object.isHighligthed())
                            alternatives.add(object);
                } else if (mPrefs.getInt("routeexplorer_showbridge", 0) == 0) {
                    for (RouteExplorerObject object : mNextBridgeArray)
                        alternatives.add(object);
                }
                if (alternatives.size() > 0) {
                    return alternatives.get(0);
                }
            }
        }

        return null;

    }

    /**
     * Takes the first highlighted entry of each next-list and returns the earliest of them by
     * section and distance, or null if none is highlighted.
     */
    public RouteExplorerObject nextHighlightedObject(){
        RouteExplorerObject hobject = firstHighlightedHazard();
        RouteExplorerObject aobject = firstHighlightedAnchorage();
        RouteExplorerObject mobject = firstHighlightedMarina();
        RouteExplorerObject bobject = firstHighlightedBridge();

        ArrayList<RouteExplorerObject> alternatives = new ArrayList<RouteExplorerObject>();

        if(hobject != null)
            alternatives.add(hobject);
        if(mobject != null)
            alternatives.add(mobject);
        if(aobject != null)
            alternatives.add(aobject);
        if(bobject != null)
            alternatives.add(bobject);

        if(alternatives.size() > 0) {
            Collections.sort(alternatives, mRESectionDistanceComparator);
            return alternatives.get(0);
        }

        return null;

    }


    /**
     * Returns the first highlighted entry, which is the earliest because the next-lists keep the
     * sorted order.
     */
    private RouteExplorerObject firstHighlightedHazard(){
        if(mNextHazardArray != null && mNextHazardArray.size() > 0) {
            for (RouteExplorerObject object : mNextHazardArray)
                if (object.isHighligthed())
                    return object;
        }
        return null;
    }

    private RouteExplorerObject firstHighlightedMarina(){
        if(mNextMarinaArray != null && mNextMarinaArray.size() > 0) {
            for (RouteExplorerObject object : mNextMarinaArray)
                if (object.isHighligthed())
                    return object;
        }
        return null;
    }

    private RouteExplorerObject firstHighlightedAnchorage(){
        if(mNextAnchorageArray != null && mNextAnchorageArray.size() > 0) {
            for (RouteExplorerObject object : mNextAnchorageArray)
                if (object.isHighligthed())
                    return object;
        }
        return null;
    }
    private RouteExplorerObject firstHighlightedBridge(){
        if(mNextBridgeArray != null && mNextBridgeArray.size() > 0) {
            for (RouteExplorerObject object : mNextBridgeArray)
                if(object.isHighligthed())
                    return object;
        }
        return null;
    }

    /**
     * Sorting the whole result list once here fixes the route order that the comparator-free
     * readers depend on.
     */
    private void buildTheIndexTrackArray()
    {
        if(mRouteExplorerObjects.size() > 1) {
            Collections.sort(mRouteExplorerObjects, mRESectionDistanceComparator);
        }
    }

    /**
     * Returns the smallest box holding points startIndex through endIndex, both inclusive, built
     * from plain minimum and maximum latitude and longitude. The first point seeds all four edges.
     * The else-if tests are enough because a value above the maximum cannot also be below the
     * minimum.
     */
    private myBoundingBox calculateBoundaryFromLocations(List<myGeoPoint> points, int startIndex, int endIndex)
    {
        double upperLat = 0, lowerLat = 0, leftLong = 0, rightLong = 0;
        for (int index = startIndex; index <= endIndex; index++) {
            myGeoPoint geoCoord = points.get(index);
            if (index == startIndex) {
                lowerLat = geoCoord.getLatitude();
                upperLat = geoCoord.getLatitude();
                leftLong = geoCoord.getLongitude();
                rightLong = geoCoord.getLongitude();
            } else {
                if (geoCoord.getLatitude() > upperLat) {
                    upperLat = geoCoord.getLatitude();
                } else if (geoCoord.getLatitude() < lowerLat) {
                    lowerLat = geoCoord.getLatitude();
                }
                if (geoCoord.getLongitude() < leftLong) {
                    leftLong = geoCoord.getLongitude();
                } else if (geoCoord.getLongitude() > rightLong) {
                    rightLong = geoCoord.getLongitude();
                }
            }
        }
        myBoundingBox boundingBox;
        boundingBox = new myBoundingBox(upperLat, rightLong, lowerLat, leftLong);
        return boundingBox;
    }

    /**
     * Decides which of two neighbouring bridge crossings to keep: 0 keeps both, 1 drops the second
     * and 2 drops the first. Non-bridges, pairs more than 100 apart along the route, and different
     * names keep both. With both descriptions set, pairs more than 35 apart keep both; otherwise
     * the dangerous one wins, then the longer description, and ties drop the second. For example,
     * 20 apart with descriptions of length 12 and 30 returns 2. If a description is missing, the
     * result is 1.
     */
    private int areBridgeTheSame(RouteExplorerObject object1, RouteExplorerObject object2){
        Log.i("Bridge are same", "Comparing " + object1.mMapObject.description + " With " + object2.mMapObject.description);
        if(object1.mREObjectType != RouteExplorerObjectType.MapPlusObjectBridge || object2.mREObjectType != RouteExplorerObjectType.MapPlusObjectBridge)
            return 0;
        double progressive1 = progressiveDistanceOfREObject(object1,0);
        double progressive2 = progressiveDistanceOfREObject(object2,0);

        double distance = progressive2 - progressive1;

        if(distance > 100)
            return 0;

        if(object1.mMapObject.name != null && object2.mMapObject.name != null && !object1.mMapObject.name.equals(object2.mMapObject.name))
            return 0;

        if(object1.mMapObject.description != null && object2.mMapObject.description != null){
            if(distance > 35)
                return 0;
            if(object1.isDangerous() && !object2.isDangerous())
                return 1;
            if(!object1.isDangerous() && object2.isDangerous())
                return 2;
            if(object1.mMapObject.description.length() >= object2.mMapObject.description.length())
                return 1;
            return 2;
        }
        return 1;
    }
    /**
     * Two gate crossings count as one when any names they have agree and their crossing points lie
     * less than 200 apart.
     */
    private boolean areLockerTheSame(RouteExplorerObject object1, RouteExplorerObject object2){
        if (object1.mREObjectType != RouteExplorerObjectType.GatePlusObject || object2.mREObjectType != RouteExplorerObjectType.GatePlusObject)
            return false;
        if (object1.mMapObject.name != null && object2.mMapObject.name != null && !object1.mMapObject.name.equals(object2.mMapObject.name))
            return false;
        if(object1.mIntersectionPos.distanceTo(object2.mIntersectionPos) < 200)
            return true;
        return false;
    }

    /**
     * Crossings and quality stops use their crossing or measuring point. AC2 and WG markers built
     * in the search leave mIntersectionPos unassigned and fall back to the marker coordinate.
     */
    private myGeoPoint positionOfREObject(RouteExplorerObject object) {
        return object.mIntersectionPos != null ? object.mIntersectionPos : object.mMapObject.coord;
    }

    /**
     * Along-route distance from waypoint startingSegment to the object. It sums the straight
     * waypoint legs up to the object's section, then adds the straight distance from that
     * section's first waypoint to the object. For example, start 1 and section 3 give leg 1-2 +
     * leg 2-3 + waypoint 3 to object. A start past the section returns -1, and a negative start
     * counts from 0.
     */
    double progressiveDistanceOfREObject(RouteExplorerObject object, int startingSegment) {

        if (startingSegment > object.mRelativeSection)
            return -1;
        double cumulatedDistance = positionOfREObject(object).distanceTo(mWaypointsList.get(object.mRelativeSection));
        int segmentCounter;
        if (startingSegment < 0)
            segmentCounter = 0;
        else
            segmentCounter = startingSegment;


        for (int index = segmentCounter; index < object.mRelativeSection; index++) {
            myGeoPoint point1 = mWaypointsList.get(index);
            myGeoPoint point2 = mWaypointsList.get(index + 1);

            cumulatedDistance += point1.distanceTo(point2);
        }

        return cumulatedDistance;
    }

    /**
     * Summarises bridges and gates ahead as the total, a newline and a parenthesised detail. The
     * detail gives the dangerous count if any, otherwise the lock count or an all-locks note,
     * otherwise the fixed-bridge count or an all-fixed note. A catbrg equal to the localized
     * CATBRG_1 counts as fixed, and any other bridge as movable. For example, 3 fixed and 1
     * movable give "4" + newline + "(3 " + the fixed plural text + ")".
     */
    public String bridgeQuickInfo()
    {
    String bridgeString = mAppContext.getString(R.string.re_nobridge_found);
    int numLock=0,numBridgeMov=0,numBridgeFix=0,numBridgeAll=0;
    int dangerous=0;

        synchronized(this){
            if(mIsCalculating)
                return "";

            if(mNextBridgeArray != null && mNextBridgeArray.size() > 0) {
                for(RouteExplorerObject object : mNextBridgeArray) {
                    if(object.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge){
                        String brg = object.mMapObject.getAdditionalInfo().get("catbrg").getAsString();
                        if (brg.equals(myMapView.languageTable.get("CATBRG_1"))) {
                            numBridgeFix++;

                        } else {
                            numBridgeMov++;
                        }
                    }else if((object.mREObjectType == RouteExplorerObjectType.GatePlusObject)){
                        numLock++;
                    }

                    if(object.isDangerous())
                        dangerous++;

                }
            }

        int numBridges = numBridgeFix + numBridgeMov;
        numBridgeAll = numBridges + numLock;

        // With nothing ahead, the no-bridge text is returned unchanged.
        if (numBridgeAll == 0)
            return bridgeString;

        bridgeString = String.format("%d", numBridgeAll) + "\n(";

        if (dangerous > 0) {
            bridgeString += dangerous + " ";
            if (dangerous == 1)
                bridgeString += mAppContext.getString(R.string.re_dangeroussingular);
            else
                bridgeString += mAppContext.getString(R.string.re_dangerousplural);
        } else if (numLock > 0) {
            if(numBridges == 0)
                bridgeString += mAppContext.getString(R.string.re_alllocks);
            else {
                bridgeString += numLock + " ";

                if (numLock == 1)
                    bridgeString += mAppContext.getString(R.string.re_locksingular);
                else
                    bridgeString += mAppContext.getString(R.string.re_lockplural);
            }
        }else{
            if (numBridgeMov == 0)
                bridgeString += mAppContext.getString(R.string.re_allfixed);
            else{
                bridgeString += numBridgeFix + " ";
                if (numBridgeFix == 1)
                    bridgeString += mAppContext.getString(R.string.re_fixedsingular);
                else
                    bridgeString += mAppContext.getString(R.string.re_fixedplural);
            }
        }
        bridgeString += ")";
        }
        return bridgeString;
    }

    /**
     * Gives the count of fuel marinas ahead, or the no-marina text with the fuel type. If a fuel
     * price is known, the lowest price follows on a new line, formatted to three decimals, for
     * example "($3.457)" for 3.4567.
     */
    public String fuelQuickInfo()
    {
        synchronized(this){
            if(mIsCalculating)
                return "";
            // The nested synchronized blocks in the helpers do not block, because Java monitors
            // are reentrant for the thread that already holds them.
            String fuelString = fuelMarinasAheadString();
            int indexOfPrice = indexOfLowestFuelPrice();
            if (indexOfPrice >= 0) {
                fuelString += "\n(";
                fuelString += String.format("$%.3f", lowestPriceOnWay(indexOfPrice)) + ")";
            }
            return fuelString;
        }
    }

    /**
     * Index in mRouteExplorerObjects of the cheapest fuel at or after the active section, counting
     * only positive prices. It returns -2 when there is none; -1 is always replaced in the same
     * pass. For example, prices 3.1 at index 2 and 2.9 at index 5 give 5.
     */
    private int indexOfLowestFuelPrice(){
        float lowestPrice = -1.0f;
        int trackIndex = -2;

        int startingSection = getActiveTract();

        for(int i = 0; i < mRouteExplorerObjects.size(); i++){
            RouteExplorerObject object = mRouteExplorerObjects.get(i);
            if(object.fuelPrice() != 0)
                Log.v("PRICE", "Price: " + object.fuelPrice() + " Index: " + i);

            if (object.mRelativeSection >= startingSection && object.hasFuel() && object.fuelPrice() > 0) {
                if (trackIndex == -2)
                    trackIndex = -1;

                if (lowestPrice < 0 || object.fuelPrice() < lowestPrice) {
                    lowestPrice = object.fuelPrice();
                    trackIndex = i;
                    Log.v("PRICE", "Price: " + object.fuelPrice() + " Index: " + i);
                }
            }
        }
        return trackIndex;
    }

    /**
     * Starts from the no-marina text plus the gas or diesel suffix. It is replaced by a bare count
     * only when at least one WG or AC2 marina ahead has fuel.
     */
    private String fuelMarinasAheadString() {

        String fuelString = mAppContext.getString(R.string.re_nomarina_found);
        String selectedProduct = mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL");

        if (selectedProduct.equalsIgnoreCase("GAS"))
            fuelString += mAppContext.getString(R.string.re_fueltype_gas);
        else
            fuelString += mAppContext.getString(R.string.re_fueltype_diesel);

        if (atLeastOneMarinaWithFuel()) {

            int startingSection = getActiveTract();

            int counter = 0;
            for (RouteExplorerObject object : mRouteExplorerObjects) {
                if (object.mRelativeSection >= startingSection && (object.mREObjectType == RouteExplorerObjectType.WGPlusMarina || object.mREObjectType == RouteExplorerObjectType.ACPlusMarina)) {
                    if (object.hasFuel())
                        counter++;
                }
            }
            if (counter > 0)
                fuelString = String.format("%d",counter);
        }
        return fuelString;
    }

    /**
     * True when any object, of any type, at or after the active section has fuel. It is false
     * while a search runs or when nothing was found.
     */
    private boolean atLeastOneMarinaWithFuel(){
        synchronized(this) {
            if (mIsCalculating)
                return false;
            if (mRouteExplorerObjects == null || mRouteExplorerObjects.size() == 0)
                return false;

            int startingSection = getActiveTract();

            for (RouteExplorerObject object : mRouteExplorerObjects)
                if (object.hasFuel() && object.mRelativeSection >= startingSection)
                    return true;
            return false;
        }
    }
    /**
     * Expects an index from indexOfLowestFuelPrice that is not negative. It returns 0 if that
     * object has no fuel.
     */
    private float lowestPriceOnWay(int index)
    {
        RouteExplorerObject object = mRouteExplorerObjects.get(index);
        if(object.hasFuel())
            return object.fuelPrice();
        else
            return 0;
    }

    /**
     * Counts hazard-list entries: names containing shoaling or obstruction, matched
     * case-insensitively, and everything else, with every quality object counted as other. It
     * returns the total, followed by the shoaling count when there is any, otherwise by the
     * obstruction count. For example, 2 shoaling and 1 other give "3" + newline + "(2 " + the
     * shoaling plural text + ")".
     */
    public String hazardQuickInfo()
    {
       String hazardString = mAppContext.getString(R.string.re_nohazard_found);
       int numShoaling=0,numObstrutions=0,numOthers=0,numAll;
       synchronized(this) {
            if(mIsCalculating)
                return "";

            if(mNextHazardArray != null && mNextHazardArray.size() > 0) {
                for(RouteExplorerObject object : mNextHazardArray){
                    if(object.mREObjectType == RouteExplorerObjectType.ACPlusHazard||object.mREObjectType == RouteExplorerObjectType.WGPlusHazard ){
                        if (object.getName().toLowerCase().contains("shoaling"))
                            numShoaling++;
                        else if (object.getName().toLowerCase().contains("obstruction"))
                            numObstrutions++;
                        else
                            numOthers++;
                    } else if( object.mREObjectType == RouteExplorerObjectType.RouteQualityObject){
                        numOthers++;
                    }
                }
            }
        }
        numAll = numShoaling + numObstrutions + numOthers;


        if (numAll == 0)
            return hazardString;

        hazardString = String.format("%d", numAll);
        if (numShoaling > 0) {
            hazardString += "\n(";
            hazardString += numShoaling ;
            if (numShoaling == 1)
                hazardString += " " + mAppContext.getString(R.string.re_shoalingsingular) + ")";
            else
                hazardString += " " + mAppContext.getString(R.string.re_shoalingplural) + ")";
        } else if (numObstrutions > 0) {
            hazardString += "\n(";
            hazardString += numObstrutions;
            if (numObstrutions == 1)
                hazardString += " " + mAppContext.getString(R.string.re_obstructionsingular) + ")";
            else
                hazardString += " " + mAppContext.getString(R.string.re_obstructionplural) + ")";
        }
        return hazardString;

    }

    /**
     * Unlike most readers, it checks the flag without taking the lock.
     */
    public boolean atLeastOneREObject(){
        if(isCalculating())
            return false;
        if(mRouteExplorerObjects.size() <= 0)
            return false;
        else
            return true;
    }

    /**
     * While navigating with a known position, an object on the active section is measured straight
     * from the boat. Any other object adds the boat's distance to the active stop waypoint to the
     * route distance from the next section. For example, stop 3 and section 5 give boat to
     * waypoint 3 + legs 3-4 and 4-5 + waypoint 5 to object. When not navigating, distances are
     * measured from the active stop waypoint or along the route.
     */
    public double distanceToREObject(RouteExplorerObject object){
        synchronized(this) {

            double output = 0;

            synchronized (mNavObject) {
                int startingSection = getActiveTract();
                if (mNavObject.isNavigating() && NavManager.get().getCurrentPosition() != null) {
                    if (startingSection == object.mRelativeSection) {
                        double distance = NavManager.get().getCurrentPosition().distanceTo(positionOfREObject(object));
                        return distance;
                    } else {
                        // A negative active stop returns 0 instead of indexing the waypoint list.
                        if (mNavObject.getActiveStop() >= 0) {
                            double FirstPart = NavManager.get().getCurrentPosition().distanceTo(mWaypointsList.get(mNavObject.getActiveStop()));
                            double SecondPart = progressiveDistanceOfREObject(object, startingSection + 1);
                            output = SecondPart + FirstPart;
                        } else
                            return 0;
                    }
                } else {
                    if (startingSection == object.mRelativeSection) {
                        double distance = positionOfREObject(object).distanceTo(mWaypointsList.get(mNavObject.getActiveStop()));
                        return distance;
                    }
                    output = progressiveDistanceOfREObject(object, startingSection);
                }
            }
            return output;
        }
    }

    /**
     * Divides the route distance by the real speed when it exceeds MINSPEEDTOAVOIDFLICKER, and
     * otherwise by the navigable object's set speed, truncating to a whole number. For example,
     * 1800 at speed 3 gives 600. A distance of zero or less returns 0.
     */
    public long timeForREObject(RouteExplorerObject object){
        synchronized(this) {
            if(isCalculating() || mRouteExplorerObjects.size() == 0)
                return 0;
            double distance = distanceToREObject(object);
            long output = 0;
            if (distance > 0) {
                synchronized (mNavObject) {

                    double speedToAvg = 0;
                    if(NavManager.get().getRealSpeed() > MobileAppConstants.MINSPEEDTOAVOIDFLICKER)
                        speedToAvg = NavManager.get().getRealSpeed();
                    else
                        speedToAvg = NavManager.get().getCurrentNavObject().getSpeed();

                    output = (long) (distance / speedToAvg);
                }
            }
            return output;
        }
    }


    /**
     * The object holding the cheapest fuel ahead, or null when there is none or a search is
     * running.
     */
    RouteExplorerObject lowestPriceMarina(){
        synchronized(this) {
            if(isCalculating() || mRouteExplorerObjects == null || mRouteExplorerObjects.size() <= 0)
                return null;
            int priceIndex = indexOfLowestFuelPrice();
            if(priceIndex >= 0)
                return mRouteExplorerObjects.get(priceIndex);
            else
                return null;
        }
    }

    /**
     * Merges the four next-lists, filtered by their show modes as in nextMarina, nextHazard and
     * nextBridge, and sorts the result by section and distance. Mode 1 filters by fuel only for
     * marinas; for the other types it adds nothing. It returns null while a search runs.
     */
    public ArrayList <RouteExplorerObject> sortedSelectedREObjects(){
        synchronized(this) {
            if(isCalculating() || mRouteExplorerObjects == null || mRouteExplorerObjects.size() <= 0)
                return null;

            ArrayList <RouteExplorerObject> outputList = new ArrayList<RouteExplorerObject>();

            if(mNextMarinaArray != null && mNextMarinaArray.size() > 0){
                int modalityPreferences = mPrefs.getInt("routeexplorer_showmarina", 0);
                if(modalityPreferences == 0)
                    for(RouteExplorerObject object : mNextMarinaArray)
                        outputList.add(object);
                if(modalityPreferences == 2)
                    for(RouteExplorerObject object : mNextMarinaArray)
                        if(object.isHighligthed())
                            outputList.add(object);
                if(modalityPreferences == 1)
                    for(RouteExplorerObject object : mNextMarinaArray)
                        if(object.hasFuel())
                            outputList.add(object);
            }

            if(mNextAnchorageArray != null && mNextAnchorageArray.size() > 0){
                int modalityPreferences = mPrefs.getInt("routeexplorer_showanchorage", 0);
                if(modalityPreferences == 0)
                    for(RouteExplorerObject object : mNextAnchorageArray)
                        outputList.add(object);
                if(modalityPreferences == 2)
                    for(RouteExplorerObject object : mNextAnchorageArray)
                        if(object.isHighligthed())
                            outputList.add(object);
            }

            if(mNextHazardArray != null && mNextHazardArray.size() > 0){
                int modalityPreferences = mPrefs.getInt("routeexplorer_showhazard", 0);
                if(modalityPreferences == 0)
                    for(RouteExplorerObject object : mNextHazardArray)
                        outputList.add(object);
                if(modalityPreferences == 2)
                    for(RouteExplorerObject object : mNextHazardArray)
                        if(object.isHighligthed())
                            outputList.add(object);
            }

            if(mNextBridgeArray != null && mNextBridgeArray.size() > 0){
                int modalityPreferences = mPrefs.getInt("routeexplorer_showbridge", 0);
                if(modalityPreferences == 0)
                    for(RouteExplorerObject object : mNextBridgeArray)
                        outputList.add(object);
                if(modalityPreferences == 2)
                    for(RouteExplorerObject object : mNextBridgeArray)
                        if(object.isHighligthed())
                            outputList.add(object);
            }

            Collections.sort(outputList, mRESectionDistanceComparator);
            return outputList;
        }
    }

    /**
     * Finds the item by identity, not equality, so it must be an object from the current result
     * list. The new state is persisted only while navigating. The broadcast is sent even when no
     * object matched.
     */
    public void setHighlighted(RouteExplorerObject item, boolean newHighlight){
        if(mRouteExplorerObjects == null || mRouteExplorerObjects.size() <= 0)
            return;

        synchronized(this) {
        for(RouteExplorerObject object : mRouteExplorerObjects){
            if(object == item) {
                object.setHighlight(newHighlight);
                if(mNavObject.isNavigating()){
                    buildTheHighlightedObjectString();
                }
            }
        }
        }
        sendStatusChangedMessage();
    }


    /**
     * Listeners registered with LocalBroadcastManager for this action refresh after a search or a
     * highlight change.
     */
    public void sendStatusChangedMessage(){
        Intent intent = new Intent("Gec_Event_RouteExplorerStatusChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Returns the value cached by the last updateNextTargets, which may predate later
     * setHighlighted calls.
     */
    public RouteExplorerObject firstHighlightedObject() {
        synchronized(this){
            if(!mIsCalculating && mRouteExplorerObjects != null && mRouteExplorerObjects.size() != 0)
                return mFirstHighlightedObject;
            else
                return null;
        }
    }

    /**
     * True only once a search has finished with at least one object. Like atLeastOneREObject, it
     * reads without the lock.
     */
    public boolean alreadyCalculated() {
        if(!isCalculating() && mRouteExplorerObjects != null && mRouteExplorerObjects.size()>0)
            return true;
        return false;
    }
}
