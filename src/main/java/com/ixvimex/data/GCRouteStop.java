/*
 * Represents one stop of a route on the map as a pair of markers, both backed by a GCMarkerData
 * record. The stop itself carries a fixed map_info icon and, in route mode 0, sits in the
 * draggable layer as the touch target, while mVisibleMarker in the route-points layer shows the
 * drawn icon. Icons are chosen from route mode, edit type, selection and stop index, and numbered
 * or named icons are painted into bitmaps. A drag runs onMarkerDragStart (creates the Handler),
 * then repeated onMarkerDrag calls, then onMarkerDragEnd, which posts delayed updates to that
 * Handler. Display density, preferences and the two info windows are static and shared by every
 * stop, and mRoute must be set before any icon or show call.
 */
package com.ixvimex.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DistanceTool;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myDraggableAnnotation;
import com.ixvimex.GCInterface.myDraggableAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.GCRoute;
import com.ixvimex.GCRouteStopInfoWindow;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;
import com.google.gson.JsonArray;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;

import java.io.IOException;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GCRouteStop extends myMarker implements myDraggableAnnotation, GCExternalObject {
    /**
     * Fractions of half the icon's intrinsic width and height, scaled by mdensity_ratio, that give
     * icon offsets; e.g. a 48 px wide icon at ratio 1.0 gives 24 * 0.04 = 0.96.
     */
    private static final float ANCHOR_OFFX=0.04f;
    private static final float ANCHOR_OFFY=0.15f;
    /**
     * Anchor fractions handed to setAnchor by the route constructor and by initialize.
     */
    private static final float ANCHOR_START_X=0.46f;
    private static final float ANCHOR_START_Y=0.70f;
    private static final float ANCHOR_END_X=0.46f;
    private static final float ANCHOR_END_Y=0.73f;
    private static final float ANCHOR_SHIFT=1.0f;
    /**
     * Point used for measuring and for the visible marker; refreshed by show and
     * getToMeasurePosition, and copied back into the stop's own position at drag end.
     */
    myGeoPoint mToMeasurePosition;
    /**
     * Route-points layer taken from RouteManager at construction; show adds mVisibleMarker to it.
     */
    private myAnnotationLayer mNormalLayer=null;
    private myDraggableAnnotationLayer mDragLayer=null;
    private MapObjectsListHelper mMapObjectsListHelper;
    private myMapView mMapView;
    private GCRoute mRoute;
    private GCMarkerData mMarkerData;
    /**
     * Boxed, but the private constructor, which every constructor goes through, sets it to false,
     * so the unboxing in writeOnRouteStop and getIconResourceFromColor always has a value.
     */
    Boolean mIsActiveStop;
    private double mBearingFromPrevious;
    private double mDistanceFromPrevious;
    /**
     * Position as icon choice reads it: 1 selects the start icon and a value equal to the route's
     * stop count selects the finish icon.
     */
    public  int mIndexinRoute;
    private boolean mCheckeHybrid = false;
    private boolean mDecidedToRemove = false;
    /**
     * Marker that actually shows the stop's image; its id is "VisibleWpt" followed by this stop's
     * id and must be refreshed whenever that id changes.
     */
    private myMarker mVisibleMarker;
    /**
     * 480 divided by the screen densityDpi, e.g. 1.0 at 480 dpi and 2.0 at 240 dpi; it scales icon
     * offsets.
     */
    private float mdensity_ratio=1.0f;
    public boolean mIsSeletedInEdit = false;
    private myGeoPoint mOriginalPos=null;
    /**
     * Read once from the default display by the first stop built; 0 means not yet read.
     */
    static float gMetricsDensity=0.f;
    /**
     * Preferences cached once for all stops; only the "draw_markernames" flag is read here.
     */
    static SharedPreferences gPrefs=null;
    private boolean mIsForQuality=false;
    private boolean mIsAuto=false;
    public boolean mToBeRemovedAfterDrag=false;
    /**
     * Cache key for the current icon, set as a side effect by every icon-building method and
     * passed with the drawable to setIcon, so it must come from the same call that built that
     * drawable.
     */
    String mIconName;

    /**
     * Orders stops by ascending index in the route.
     */
    public static Comparator<GCRouteStop> stopIndexComparator = new Comparator<GCRouteStop>() {
        @Override
        public int compare(GCRouteStop firstStop, GCRouteStop secondStop) {
            return firstStop.getIndexinRoute() - secondStop.getIndexinRoute();
        }
    };

    /**
     * Created anew in onMarkerDragStart, so it posts to the looper of the thread that delivered
     * the drag start; it stays null if no drag has started.
     */
    private Handler mDraggedPositionHandler;
    /**
     * Posted 100 ms after a drag ends so update() runs once the final position has been set.
     */
    private Runnable mDraggedPositionRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }

    };

    /**
     * Info windows shared by every stop: gInfoWindow uses the quick_info_marker layout and
     * gEditInfoWindow the quick_info_stop layout, and each new user rebinds them to its own map
     * view.
     */
    static GCRouteStopInfoWindow gInfoWindow;
    static GCRouteStopInfoWindow gEditInfoWindow;

    public boolean isForQuality() {
        return mIsForQuality;
    }

    public void setIsForQuality(boolean isForQuality) {
        this.mIsForQuality = isForQuality;
    }

    /**
     * Clears the flag on every stop of mRoute before setting it here, so at most one stop is
     * selected; deselecting touches only this stop, and both cases then reinitialize the route for
     * editing and refresh the current stop list.
     */
    public void setEditSelected(boolean selected){

        if (selected){
            // only one stop of the route can be selected
            for(GCRouteStop aStop : mRoute.getRouteStops()){
                aStop.mIsSeletedInEdit=false;
            }
            this.mIsSeletedInEdit = selected;
        } else {
            this.mIsSeletedInEdit = selected;
        }
        mRoute.initializeForEditing();
        RouteManager.get().setCurrentRouteListStops();

    }

    public void setPointEditType(PointEditType pointType){
        mMarkerData.setEditType(pointType);

    }

    public ConnectorEditType getConnEditType() {
        return mMarkerData.getConnEditType();
    }

    public void setConnEditType(ConnectorEditType connEditType) {
        mMarkerData.setConnEditType(connEditType);

    }

    public PointEditType getPointEditType(){
        return mMarkerData.getEditType();

    }

    public void setIssueType(StopIssueType stopIssueType) {
        mMarkerData.setIssueType(stopIssueType);
    }

    public StopIssueType getIssueType() {
        return  mMarkerData.getIssueType();
    }

    public void setIssueLevel(StopIssueLevel stopIssueLevel) {
        mMarkerData.setIssueLevel(stopIssueLevel);
    }

    public StopIssueLevel getIssueLevel() {
        return mMarkerData.getIssueLevel();
    }

    /**
     * Derived from the edit type, not from mIsAuto; setIsAuto only changes the value toString
     * reports.
     */
    public boolean isAuto() {
        return getPointEditType()==PointEditType.PointEditType_System;
    }

    public boolean isFake() {
        return getPointEditType()==PointEditType.PointEditType_Fake;
    }

    public void setIsAuto(boolean isAuto) {
        this.mIsAuto = isAuto;
    }

    public boolean isTarget() {
        return mIsActiveStop ; }

    public double getBearingFromPrevious() {
        return mBearingFromPrevious;
    }

    public double getDistanceFromPrevious() {
        return mDistanceFromPrevious;
    }

    public void setBearingFromPrevious(double mBearingFromPrevious) {

        this.mBearingFromPrevious = mBearingFromPrevious;
    }

    public void setDistanceFromPrevious( double distancefromprev) {
        this.mDistanceFromPrevious = distancefromprev;
    }

    public void setAsActiveStop(boolean active){
        mIsActiveStop = active;
    }

    public int getIndexinRoute() {
        return mIndexinRoute;
    }
    public void setIndexinRoute(int mIndexinRoute ){
        this.mIndexinRoute = mIndexinRoute;
    }

    public boolean isHighligthed(){
        return mMarkerData.isHighlighted();
    }

    /**
     * Writes the flag into the marker data and stores that record at once through
     * UserDatabaseHelper.
     */
    public void setHiglighted(boolean higlighted){
        mMarkerData.setHighlighted(higlighted);

        UserDatabaseHelper udbh= UserDatabaseHelper.get(ApplicationContextProvider.getContext());
         udbh.updateMarker(mMarkerData);

    }

    /**
     * Builds the level text and then appends a space plus the type text; e.g. WarningIssueLevel
     * with DraftIssue gives the warning string, a space and the depth string, while NoIssueLevel
     * with an issue type leaves a leading space.
     */
    public String getTitleIssueLevel(Context context){
        String titleString  = "";
        switch (getIssueLevel()){
            case NoIssueLevel:
                break;
            case WarningIssueLevel:
                titleString = context.getString(R.string.routequality_warninglevel);
                break;
            case DangerIssueLevel:
                titleString = context.getString(R.string.routequality_dangerlevel);
                break;
            case CriticalIssueLevel:
                titleString = context.getString(R.string.routequality_criticallevel);
                break;
            case ImpossibleIssueLevel:
                titleString = context.getString(R.string.routequality_nopasslevel);
                break;
        }


        switch (getIssueType()){
            case UnknownIssue:
                break;
            case DraftIssue:
                // The level text comes from the caller's context, while the type text comes from
                // the application context.
                titleString = titleString +" "+ApplicationContextProvider.getContext().getString(R.string.routequality_depthtype);
                break;
            case ClearanceIssue:
                titleString = titleString +" "+ApplicationContextProvider.getContext().getString(R.string.routequality_clearancetype);
                break;
        }
        return titleString;

    }

    public GCRoute getRoute() {
        return mRoute;
    }

    public void setRoute(GCRoute mRoute) {
        this.mRoute = mRoute;
    }

    /**
     * Shared by all public constructors; it caches density and preferences on first use, places
     * the stop at the marker data's latitude, longitude and altitude, and builds mVisibleMarker
     * from the id passed to super.
     */
    private GCRouteStop(myMapView mapview, GCMarkerData aMarker, String strId){
        super(strId, MapObject.MapObjectType.RoutePointObject);
        if(gMetricsDensity==0){
            final DisplayMetrics metrics= new DisplayMetrics();
            final Display display = ((WindowManager) ApplicationContextProvider.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            gMetricsDensity=metrics.density;
        }
        if(gPrefs==null){
            gPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        }
        mIsDragged=false;
        mMapView = mapview;
        mNormalLayer=RouteManager.get().getRoutePointsLayer();

        mMarkerData = aMarker;
        mIsActiveStop=false;
        // The same point object becomes both the measuring position and the marker position.
        myGeoPoint aPosition = new myGeoPoint(aMarker.getLatitude(), aMarker.getLongitude(), aMarker.getAltitude());
        mBearingFromPrevious=0;
        mDistanceFromPrevious=0;
        mToMeasurePosition=aPosition;
        mTouchCount=0;
        setTitle( mMarkerData.getName());
        setPosition(aPosition);
        mVisibleMarker= new myMarker("VisibleWpt"+this.getGECId(), MapObject.MapObjectType.RoutePointObject);
        mVisibleMarker.setAlpha(255);
        mVisibleMarker.setIconAnchor("center");

    }

    /**
     * Id is "<routeId>_<markerId>"; this constructor leaves mRoute unset, so route-dependent
     * methods need a later initialize or setRoute call.
     */
    public GCRouteStop(myMapView mapview, GCMarkerData aMarker, GCRoute route) {
        this(mapview, aMarker, String.valueOf(route.getRouteData().getId())+"_"+String.valueOf(aMarker.getId()));
        if (gInfoWindow == null) {
            gInfoWindow = new GCRouteStopInfoWindow(R.layout.quick_info_marker, mMapView);
        } else {
            gInfoWindow.setMapView(mMapView);
        }
        setInfoWindow(gInfoWindow);
    }

    /***
     * this is the normal constructor for a stop in a route
     * @param mapview
     * @param route
     * @param aMarker
     * @param stopindex
     * @param isforquality
     */
    public GCRouteStop(myMapView mapview, GCRoute route, GCMarkerData aMarker, int stopindex, boolean isforquality) {
        // Id is "<routeId>_<stopIndex>", e.g. route 7 stop 3 gives "7_3"; quality stops become
        // "7_Q3" with the quality object type, and the visible marker id and type follow.
        this(mapview, aMarker,String.valueOf(route.getRouteData().getId())+"_"+stopindex);
        if(isforquality){
            this.setIsForQuality(isforquality);
            setGECId(String.valueOf(route.getRouteData().getId())+"_Q"+stopindex);
            setGECType(MapObject.MapObjectType.RouteQualityPointObject);
            mVisibleMarker.setGECId("VisibleWpt"+this.getGECId());
            mVisibleMarker.setGECType(MapObject.MapObjectType.RouteQualityPointObject);
        }
        // Assigned before getMarkerIcon, which reads the route mode and stop count.
        mRoute=route;
        setTitle( mMarkerData.getName());
        setAnchor(ANCHOR_START_X, ANCHOR_START_Y);
        Drawable icon = getMarkerIcon(aMarker,stopindex);
        // The stop's own marker gets the fixed map_info image under the name
        // "transparent_mapinfo"; the image built above goes on mVisibleMarker below.
        setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.map_info,null) , "transparent_mapinfo");
        if (gEditInfoWindow == null) {
            gEditInfoWindow = new GCRouteStopInfoWindow(R.layout.quick_info_stop, mapview);

        } else {
            gEditInfoWindow.setMapView(mMapView);
        }

        setInfoWindow(gEditInfoWindow);
        mdensity_ratio = 480f/mapview.getContext().getResources().getConfiguration().densityDpi;
        mVisibleMarker.setIcon(icon,mIconName);



    }

    /**
     * mIsDragged turns true only once a drag passes the touch threshold in onMarkerDrag;
     * mTouchCount counts the drag callbacks before that.
     */
    boolean mIsDragged;
    int mTouchCount;
    @Override
    public boolean isDraggable() {
        // Only route mode 0 allows dragging.
        return mRoute.getRouteMode() == 0;
    }

    /**
     * tell a marker that the first drag event was received
     */
    @Override
    public void onMarkerDragStart() {

        mDraggedPositionHandler = new Handler();
        // Broadcast in-process before the drag moves anything, so receivers of
        // "Gec_Event_QualityClosed" can react first.
        Intent myIntent = new Intent("Gec_Event_QualityClosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(myIntent);
    }

    /**
     * move the marker to the new position
     */
    @Override
    public void onMarkerDrag() {
        // The first 11 drag callbacks only raise mTouchCount from 0 to 11; the 12th finds it above
        // 10 and starts the real drag, so short touches never move the stop.
        if(!mIsDragged) {
            if (mTouchCount > 10) {//suppress mouse events for a while
                // Besides setting mIsDragged, this turns a System point into a User point and may
                // replace non-waypoint marker data.
                setAsDraggedStop(true);

                // Clears the route's selection, marks this stop selected and redraws it with the
                // selected icon before registering it as the route's dragged stop.
                mRoute.resetSelected();
                mIsSeletedInEdit = true;
                this.updateIcon(mIndexinRoute);
                RouteManager.get().getCurrentRoute().setDraggedStop(this);

                // Moves the info window above the stop for the drag; onMarkerDragEnd puts it back
                // at (0.5, 0.2).
                setInfoWindowAnchor(0.5f, -0.8f);

                mVisibleMarker.update();

            } else {
                mTouchCount += 1;
            }
        } else {
            // Takes the graphic's current latitude and longitude (altitude dropped) and caches its
            // pixel position, which getToMeasurePosition needs to offset the measuring point by
            // one icon height.
            myGeoPoint realPos=new myGeoPoint( getGraphic().getLatLng().getLatitude(),getGraphic().getLatLng().getLongitude());
            setPosition(realPos);
            mPositionPixels=mMapView.toPixels(realPos,null);
            RouteManager.get().getCurrentRoute().refreshDraggedStopInfo(this);
            mVisibleMarker.setPosition(getToMeasurePosition());
            mVisibleMarker.update();
            // Hiding and showing again redraws the info window at the new place with the refreshed
            // stop info.
            hideInfoWindow();
            showInfoWindow();

        }
    }

    public myMarker getVisibleMarker() {
        return mVisibleMarker;
    }

    @Override
    public void onMarkerDragEnd() {
        // Reset so the next drag again has to pass the threshold.
        mTouchCount=0;

        // Moves the stop onto the last measuring point computed during the drag.
        setPosition(mToMeasurePosition);
        // The update runs 100 ms later on the Handler made at drag start; with no drag start it is
        // not scheduled.
        if (mDraggedPositionHandler != null) // update after a short delay
            mDraggedPositionHandler.postDelayed(mDraggedPositionRunnable, 100);


        setInfoWindowAnchor(0.5f, 0.2f);

        if (DistanceTool.get() != null && DistanceTool.get().isEnabled()) {
            DistanceTool.get().stop();
        }

        // Only a drag that passed the threshold finalizes the route; the 200 ms delay puts this
        // after the 100 ms update posted above on the same Handler, and only then is the dragged
        // state cleared.
        if(mIsDragged){

            if(mDraggedPositionHandler!=null) {
                mDraggedPositionHandler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        RouteManager.get().getCurrentRoute().finalizeRouteAfterDrag();
                        setAsDraggedStop(false);
                    }
                }, 200);
            }
        }

    }

    /**
     * Returns the image for the visible marker and sets mIconName. In mode 0 the first match wins
     * among quality, fake, auto, selected, start (index 1), end (index equal to the raw stop
     * count) and intermediate. Other modes use the warning image for quality stops, otherwise a
     * color icon with text drawn on it.
     */
    public Drawable getMarkerIcon(GCMarkerData aMarker, int stopIndex){
        final Context context = ApplicationContextProvider.getContext();

        int markerWidth = 0;
        int markerHeight = 0;
        int zoomLevel = mMapView.getMapZoomLevel();

        if (gMetricsDensity > 10) {
            markerWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width);
            markerHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
        } else {
            markerWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width);
            markerHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
        }
        if(mRoute.getRouteMode()==0){
            if(isForQuality()) {
                mIconName="RouteStop_quality_"+String.valueOf(mMarkerData.getColor());
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.route_warning);
            }
                else  if(isFake()){
                    mIconName="RouteStop_fake_"+String.valueOf(mMarkerData.getColor());
                    return ApplicationContextProvider.getContext().getDrawable(R.drawable.routepoint_fake);
            }
                else  if(isAuto()){
                    mIconName="RouteStop_dot_"+String.valueOf(mMarkerData.getColor());
                    return ApplicationContextProvider.getContext().getDrawable(R.drawable.routepoint_smart);
            }
                else if(mIsSeletedInEdit){
                    mIconName="RouteStop_selected";
                    return  ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_selected);
                }
                else  if(stopIndex==1){
                    mIconName="RouteStop_start";
                    return ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_start);
                }
                else if(stopIndex==(mRoute.getRouteStopsRaw().size())){
                    mIconName="RouteStop_end";
                    return ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_finish);
                } else {
                    mIconName="RouteStop_editGen";
                    return ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_intermediate);
                }

            } else if(isForQuality()) {
                mIconName="RouteStop_quality_"+String.valueOf(mMarkerData.getColor());
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.route_warning);
            } else  if ( aMarker.isWayPoint() && aMarker.hasName() && gPrefs.getBoolean("draw_markernames", false) ){
                String lRouteStopText = aMarker.getName();
                int lRouteStopTextLength = lRouteStopText.length();
                if (lRouteStopTextLength > 5) {
                    lRouteStopText = lRouteStopText.substring(0, 5);
                }
                return writeOnRouteStop(getIconResourceFromColor(aMarker.getColor(), stopIndex), lRouteStopText);

            } else {

                // Without a shown name the stop number is drawn, e.g. "3".
                return writeOnRouteStop(getIconResourceFromColor(aMarker.getColor(),stopIndex), String.format("%d",stopIndex));
            }

    }




    /**
     * A 20 by 20 oval at alpha 150 of 255, filled with the Android color for the marker data's
     * color code.
     */
    public Drawable getDotIcon(){
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicHeight(20);
        dot.setIntrinsicWidth(20);
        dot.setAlpha(150);
        dot.getPaint().setColor(getColorAndroid( mMarkerData.getColor()));
        return dot;


    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, which therefore has to be positive.
     */
    private Bitmap drawableToBitmap (Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return  ((BitmapDrawable)drawable).getBitmap();
        } else {

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    /**
     * Builds a GeoJSON feature at the stop's longitude and latitude, adds its icon and dot bitmaps
     * to the style under unique ids, and stores those ids, offsets and a hex color as feature
     * properties for style layers to read.
     */
    public Feature addCustomMarkerLayer(long count, Style loadedMapStyle, GCMarkerData aMarker, int stopIndex) {

        Feature routeStop = Feature.fromGeometry(Point.fromLngLat(aMarker.getLongitude(), aMarker.getLatitude())) ;
        JsonArray anchorRouteStop = new JsonArray();
        JsonArray anchorDotIcon = new JsonArray();
        // Must run before iconquery is built, because it sets mIconName.
        Drawable mainIcon= getMarkerIcon(aMarker, stopIndex);
        // E.g. mIconName "RouteStop_start", count 4, stop index 1 and getColor() returning 3 give
        // "RouteStop_start4_13".
        String iconquery=mIconName+Long.toString(count)+"_"+String.valueOf(stopIndex)+String.valueOf(this.getColor());
        routeStop.addStringProperty("iconId",iconquery);
        // Uses the stop's own icon, so setIcon must have run first; a 48 px wide icon at ratio 1.0
        // gives an x offset of 24 * 0.04 = 0.96, with y fixed at -10.
        anchorRouteStop.add(getIcon().getIntrinsicWidth()/2*0.04f*mdensity_ratio);
        anchorRouteStop.add(-10);
        routeStop.addProperty("offset", anchorRouteStop);
        Drawable dotIcon=getDotIcon();
        String iconquerdotIcon="DotIcon"+Long.toString(count);
        routeStop.addStringProperty("dotID",iconquerdotIcon);
        // Same fractions as ANCHOR_OFFX and ANCHOR_OFFY, scaled only by the density ratio.
        anchorDotIcon.add(0.04f*mdensity_ratio);
        anchorDotIcon.add(0.15f*mdensity_ratio);
        routeStop.addProperty("offset_dot", anchorDotIcon);

        String colorHex = Utility.convertColorToHex(getColorAndroid(getColor()));
        Bitmap marker = drawableToBitmap(mainIcon);
        Bitmap dot = drawableToBitmap(dotIcon);
        routeStop.addStringProperty("color_stop",colorHex);


        loadedMapStyle.addImage(iconquery,marker);
        loadedMapStyle.addImage(iconquerdotIcon,dot);
        routeStop.addStringProperty("id_stop","stop_"+Long.toString(count));

        Log.v("GCRouteStop","icona stringa id: "+ iconquery);

        return routeStop;



    }

    /***
     * sets the route and the index of this stop and prepares its icons and info window
     @param route
     @param stopIndex
     */
    public void initialize(GCRoute route,int stopIndex) {
        // Sets the index and route and copies the route's color into the marker data before the
        // icon is chosen, because icon choice and names read all three.
        mIndexinRoute = stopIndex;
        mRoute=route;
        mMarkerData.setColor(route.getRouteData().getColor());

        setAnchor(ANCHOR_START_X, ANCHOR_START_Y);
        Drawable icon = getMarkerIcon(mMarkerData,stopIndex);
        setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.map_info,null) , "transparent_mapinfo");
        mdensity_ratio = 480f/mMapView.getContext().getResources().getConfiguration().densityDpi;
        // Offset of the stop's own icon, e.g. 48 by 48 at ratio 1.0 gives (0.96, 3.6).
        setIconOffset(new Float[]{getIcon().getIntrinsicWidth() / 2 * mdensity_ratio*ANCHOR_OFFX, getIcon().getIntrinsicHeight() / 2 * mdensity_ratio*ANCHOR_OFFY});
        // Fake stops get "_F" in their id, e.g. "7_F3", apart from regular "7_3".
        if(isFake())
            setGECId(String.valueOf(route.getRouteData().getId())+"_F"+String.valueOf(stopIndex));
        else
            setGECId(String.valueOf(route.getRouteData().getId())+"_"+String.valueOf(stopIndex));
        mVisibleMarker.setIcon(icon,mIconName);
        // Mode 1 anchors the visible icon at its bottom with the scaled offset; every other mode
        // centers it with no offset.
        if(mRoute.getRouteMode()==1) {
            mVisibleMarker.setIconAnchor("bottom");
            mVisibleMarker.setIconOffset(new Float[]{getIcon().getIntrinsicWidth() / 2 * ANCHOR_OFFX*mdensity_ratio, getIcon().getIntrinsicHeight() / 2 * ANCHOR_OFFY*mdensity_ratio});
        } else {
            mVisibleMarker.setIconAnchor("center");
            mVisibleMarker.setIconOffset(new Float[]{0f,0f});
        }
        // Refreshed because the stop's id may have changed just above.
        mVisibleMarker.setGECId("VisibleWpt"+this.getGECId());

        // Mode 1 uses the plain info window, as does any nonzero mode outside editing; mode 0
        // always gets the edit window.
        if((mRoute.getRouteMode()!=0 && !RouteManager.get().isEditing()) || mRoute.getRouteMode()==1){
            if (gInfoWindow == null) {
                gInfoWindow = new GCRouteStopInfoWindow(R.layout.quick_info_marker, mMapView);

            } else {
                gInfoWindow.setMapView(mMapView);
            }
            setInfoWindow(gInfoWindow);
        } else {

            if (gEditInfoWindow == null) {
                gEditInfoWindow = new GCRouteStopInfoWindow(R.layout.quick_info_stop, mMapView);
            } else {
                gEditInfoWindow.setMapView(mMapView);
            }
            setInfoWindow(gEditInfoWindow);
        }



    }

    /**
     * make the marker invisible
     */
    public void hide(){

        // Removes both the visible marker and the stop's own marker from their layers.
        mVisibleMarker.removeFromLayer();
        removeFromLayer();

    }

    /**
     * make the marker visible and set its position to the gPS aPosition
     * @param aPosition
     */
    public void show(myGeoPoint aPosition) {
        // The stop's own marker is made fully transparent so only mVisibleMarker is seen at the
        // new point.
        setPosition(aPosition);
        setAlpha(0);

        mToMeasurePosition=aPosition;
        mVisibleMarker.setPosition(aPosition);
        // Fake stops get no visible marker, and only mode 0 stops that are neither fake nor
        // quality join the draggable layer.
        if(!isFake()) {
            mNormalLayer.addAnnotation(mVisibleMarker, false);
        }
        if (mRoute.getRouteMode() == 0 && !isFake() && !isForQuality())
            myAnnotationLayerFactory.get().getDraggableAnnotationLayer().addAnnotation(this,false);

    }

    @Override
    public String getName() {
        return mMarkerData.getName();
    }


    /**
     * These GCExternalObject members have no stop data and return zero or false.
     */
    @Override
    public long getId_() {
        return 0;
    }



    @Override
    public float fuelPrice() {
        return 0;
    }



    @Override
    public boolean hasFuel() {
        return false;
    }

    @Override
    public int getType() {
        return 0;
    }

    public GCMarkerData getMarkerData() {
        return mMarkerData;
    }

    public void setMarkerData(GCMarkerData markerData) {
        this.mMarkerData = markerData;
    }

    /**
     * Maps a color code to a drawable name, defaulting to route_magenta, with codes 5 and 12 both
     * giving route_cyan. In mode 1 the state overrides the color: an active stop is
     * route_target_active when last and route_active otherwise, the last stop is route_target, and
     * indexes up to the active stop are route_done.
     */
    public int getIconResourceFromColor(int aColor, int stopIndex) {
        final Context context = ApplicationContextProvider.getContext();
        int resId = 0;
        String strColor = "route_magenta";
        if (aColor == 8){
            strColor = "route_black";
        } else if (aColor == 1){
            strColor = "route_red";
        } else if (aColor == 3) {
            strColor = "route_green";
        } else if (aColor == 2) {
            strColor = "route_yellow";
        } else if ((aColor == 5) || (aColor == 12)) {
            strColor = "route_cyan";
        } else if (aColor == 7) {
            strColor = "route_white";
        } else if (aColor == 11) {
            strColor = "route_bluelight";
        } else if (aColor == 13){
            strColor = "route_brown";
        } else if (aColor == 14){
            strColor = "route_burgundy";
        } else if (aColor == 15) {
            strColor = "route_greenfluo";
        } else if (aColor == 16) {
            strColor = "route_ochre";
        } else if (aColor == 17) {
            strColor = "route_orange";
        } else if (aColor == 18) {
            strColor = "route_purple";
        } else if (aColor == 19) {
            strColor = "route_verdone";
        }


        //here traversed active and destinationactive icons
        if(mRoute.getRouteMode()==1&& mIsActiveStop==true){
            if(mRoute.getRouteStops().size()==stopIndex){
                strColor="route_target_active";
            } else
                strColor="route_active";
        }
        //destination not active
        else if(mRoute.getRouteMode()==1&&(mRoute.getRouteStops().size()==stopIndex)){
            strColor="route_target";
        }
            //traversed points
        else if(mRoute.getRouteMode()==1&&(stopIndex<(mRoute.getActiveStop()+1))){
            strColor="route_done";
        }
        // The name is resolved against drawables in the app package; getIdentifier returns 0 for
        // an unknown name.
        resId = context.getResources().getIdentifier(strColor, "drawable", context.getPackageName());

        return resId;
    }

    /**
     * Maps color codes to ARGB ints; codes 1 to 8 use Color constants, 11 to 19 use app color
     * resources, and unlisted codes fall back to magenta like code 6.
     */
    public static int getColorAndroid(int color) {
        switch (color) {
            case 1:
                return Color.RED;
            case 2:
                return Color.YELLOW;
            case 3:
                return Color.GREEN;
            case 5:
                return Color.BLUE;
            case 6:
                return Color.MAGENTA;
            case 7:
                return Color.WHITE;
            case 8:
                return Color.BLACK;
            case 11:
                return ApplicationContextProvider.getContext().getColor(R.color.blu_light);
            case 12:
                return ApplicationContextProvider.getContext().getColor(R.color.cyan);
            case 13:
                return ApplicationContextProvider.getContext().getColor(R.color.brown);
            case 14:
                return ApplicationContextProvider.getContext().getColor(R.color.burgundy);
            case 15:
                return ApplicationContextProvider.getContext().getColor(R.color.green_fluo);
            case 16:
                return ApplicationContextProvider.getContext().getColor(R.color.ochre);
            case 17:
                return ApplicationContextProvider.getContext().getColor(R.color.orange);
            case 18:
                return ApplicationContextProvider.getContext().getColor(R.color.purple);
            case 19:
                return ApplicationContextProvider.getContext().getColor(R.color.verdone);
            default:
                return Color.MAGENTA;
        }
    }

    /**
     * Records the index and rebuilds the visible icon like getMarkerIcon, but mode 0 quality stops
     * get route_warning_dark, other modes have no quality case, and alpha is set back to 255.
     */
    public void updateIcon(int stopIndex) {

        mIndexinRoute = stopIndex;
        int zoomLevel = mMapView.getMapZoomLevel();

        Drawable icon;
        mVisibleMarker.setAlpha(255);

        if(mRoute.getRouteMode()==0) {
            if(isForQuality()) {
                mIconName="RouteStop_quality_"+String.valueOf(mMarkerData.getColor());
                icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.route_warning_dark);
            }
            else  if(isFake()) {
                mIconName="RouteStop_fake_"+String.valueOf(mMarkerData.getColor());
                icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.routepoint_fake);
            }
            else  if(isAuto()) {
                mIconName="RouteStop_dot_"+String.valueOf(mMarkerData.getColor());
                icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.routepoint_smart);
            }
            else if (mIsSeletedInEdit) {
                mIconName = "RouteStop_selected";
                        icon =ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_selected);


            } else if(stopIndex==1){
                    mIconName="RouteStop_start";

                        icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_start);


                } else if(stopIndex==(mRoute.getRouteStopsRaw().size())){
                    mIconName="RouteStop_end";

                    icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_finish);

                } else {
                    mIconName="RouteStop_editGen";

                    icon = ApplicationContextProvider.getContext().getDrawable(R.drawable.icon_routing_waypoint_intermediate);


                }

        } else { 
            if ( mMarkerData.isWayPoint() && mMarkerData.hasName() && gPrefs.getBoolean("draw_markernames", false)){
                String lRouteStopText = mMarkerData.getName();
                int lRouteStopTextLength = lRouteStopText.length();
                if (lRouteStopTextLength > 5) {
                    lRouteStopText = lRouteStopText.substring(0, 5);
                }
                icon = writeOnRouteStop(getIconResourceFromColor(mMarkerData.getColor(), stopIndex), lRouteStopText);
            } else {
                icon = writeOnRouteStop(getIconResourceFromColor(mMarkerData.getColor(),
                        stopIndex), String.format("%d", stopIndex));
            }
        }
        // A null icon is only logged, so the visible marker keeps its previous image.
        if(icon!=null){
            mVisibleMarker.setIcon(icon,mIconName);
        } else {
            Log.d("GCRouteStop","DBGSELECTED updateIcon icon null ");
        }
    }

    /**
     * Reads an image from the markers folder and its EXIF orientation (kept normal if the read
     * fails), scales it to marker size, doubled when density is above 10, and writes it as a JPEG
     * with "T_" before the name, e.g. "a.jpg" becomes "T_a.jpg".
     */
    private static void generateMarkerThumbnail(String strName) {
        final Context context = ApplicationContextProvider.getContext();
        int markerWidth;
        int markerHeight;

        if (gMetricsDensity > 10) {
            // High density devices
            markerWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width) * 2;
            markerHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height) * 2;
        } else {
            // Low density devices
            markerWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width);
            markerHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
        }

        int angle = ExifInterface.ORIENTATION_NORMAL;
        String inputPath = MobileAppConstants.dirMarkersImages + "/" + strName;
        String outputPath = MobileAppConstants.dirMarkersImages + "/T_" + strName;
        try {
            final ExifInterface inputExif = new ExifInterface(inputPath);
            angle = inputExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap srcBitmap = BitmapFactory.decodeFile(inputPath);
        Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, markerWidth, markerHeight, false);

        // Crea l'immagine
        PictureUtility.writePhotoJpg(dstBitmap, outputPath, angle);
    }

    /**
     * Paints text onto a copy of a drawable resource; the copy is mutable so a Canvas can draw on
     * it. mIconName gets "_W" or "_B" for white or black text, so both variants get distinct image
     * ids.
     */
    public BitmapDrawable writeOnRouteStop(int drawableID, String text) {



        Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableID);
        Bitmap bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        mIconName="RouteStop_"+String.valueOf(drawableID)+"_"+text;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // White text for the active stop in mode 1, or for auto points in mode 0 outside auto
        // editing mode; black otherwise.
        if((mIsActiveStop&&getRoute().getRouteMode()==1)||(getRoute().getRouteMode()==0&&!RouteManager.get().isEditingModeAuto()&&this.isAuto())){
            paint.setColor(Color.WHITE);
            mIconName+="_W";
        } else
            {
            paint.setColor(Color.BLACK);
            mIconName+="_B";
        }
        paint.setTextSize((int) (15 * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity));
        paint.setFakeBoldText(true);
        Integer stopNumber =-1;

        // Text that is not a number leaves stopNumber at -1, so in mode 1 it falls in the
        // done-stop branch whenever getActiveStop() returns 0 or more.
        try {
            stopNumber = Integer.valueOf(text);
        }  catch (NumberFormatException e) {
            // text is not a stop number
        }
        int activeStop = getRoute().getActiveStop();
        Canvas canvas = new Canvas(bitmap);

        if(mRoute.getRouteMode()==0) {

            // Center-aligned text at 40% of the width with its baseline near mid-height; e.g. a 60
            // by 80 bitmap puts it at (24, 36), while the mode 1 branches below use (30, 61).
            canvas.drawText(text, (float) (bitmap.getWidth() / 2.5), (int) (bitmap.getHeight() / 2.2), paint);
        } else  if (mRoute.getRouteMode()==2) {
            canvas.drawText(text, (float) (bitmap.getWidth() / 2.5), (int) (bitmap.getHeight() / 2.2), paint);
        } else if(mRoute.getRouteMode()==1&&isTarget()&&getIndexinRoute()!=mRoute.getRouteStops().size()){
            canvas.drawText(text, bitmap.getWidth() / 2, (int) (bitmap.getHeight() / 1.3), paint);

        }else if(mRoute.getRouteMode()==1&&getIndexinRoute()==mRoute.getRouteStops().size()){
            // the destination gets no text
        }else if(mRoute.getRouteMode()==1&&stopNumber<(mRoute.getActiveStop()+1)){
            canvas.drawText(text, bitmap.getWidth()   / 2, (int) (bitmap.getHeight() / 1.3), paint);
        } else {
            canvas.drawText(text, (float) (bitmap.getWidth() / 2.5), (int) (bitmap.getHeight() / 2.2), paint);
        }

        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bitmap);
    }

    /**
     * Draws a name and a second text in black at 12 scaled pixels, left-aligned, with the name at
     * a tenth of the width and mid-height; the cache name uses ID rather than either text.
     */
    public BitmapDrawable writeOnRouteStop(int drawableID, String name, String text, String ID) {

        int id = drawableID;

        Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), id);
        Bitmap bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        mIconName="RouteStop_"+String.valueOf(drawableID)+"_"+ID;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(12 * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
        paint.setFakeBoldText(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(name, bitmap.getWidth() / 10, bitmap.getHeight() / 2, paint);
        canvas.drawText(text, (bitmap.getWidth() / 5), (int) (bitmap.getHeight() / 3.5), paint);
        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bitmap);

    }

    /**
     * While dragged with a known pixel position, returns the point one icon height above that
     * pixel, e.g. pixel (200, 500) with a 48 px icon converts (200, 452) back to a geo point;
     * otherwise the plain position. Either way the result is stored in mToMeasurePosition.
     */
    public myGeoPoint getToMeasurePosition() {

        if(mIsDragged&&mPositionPixels!=null){
            int iconHeight=(int)(getIcon().getIntrinsicHeight()*1.0f);
            mToMeasurePosition = mMapView.fromPixels(mPositionPixels.x,mPositionPixels.y -iconHeight);
        } else {
            mToMeasurePosition = getPosition();
        }
        return mToMeasurePosition;
    }

    /**
     * Dragging makes the stop a user point: a System edit type becomes User, and data that is not
     * a waypoint is replaced by new route stop data at the current position.
     */
    public  void setAsDraggedStop(boolean dragged) {
        Log.d("GCRouteStop","debug drag setting mIsdragged at "+dragged);
        mIsDragged = dragged;
        if(this.getPointEditType()==PointEditType.PointEditType_System){
            this.setPointEditType(PointEditType.PointEditType_User);
        }
        if(!(this.getMarkerData().isWayPoint())){
            MarkerManager mrm =MarkerManager.get(ApplicationContextProvider.getContext(),null);
            GCMarkerData newMarker = mrm.createNewRouteStopData(this.getPosition());
            this.setMarkerData(newMarker);
        }

    }

    /**
     * Enums are stored by ordinal, so reordering their constants changes what stored values mean;
     * a JSONException is printed and the object built so far is returned.
     */
    public JSONObject getMainDataAsJSONObject(int stopIndex){
        JSONObject routeStop = new JSONObject();

        try {
            routeStop.put("id", this.getMarkerData().getId());
            routeStop.put("index", stopIndex);
            routeStop.put("latitude",this.getPosition().getLatitude());
            routeStop.put("longitude",this.getPosition().getLongitude());
            routeStop.put("altitude",this.getPosition().getAltitude());
            routeStop.put("edittype",this.getPointEditType().ordinal());
            routeStop.put("connedittype",this.getConnEditType().ordinal());
            routeStop.put("issuetype",this.getIssueType().ordinal());
            routeStop.put("issuelevel",this.getIssueLevel().ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return routeStop ;

    }

    /**
     * Converts both points to pixels (this overwrites mPositionPixels) and shifts the touch point
     * by the screen rect origin relative to the stop; e.g. stop at (100, 200), touch at (110, 190)
     * and origin (0, 0) test (10, -10) against the icon bounds.
     */
    public boolean hitTestFromCoordinates(myGeoPoint coords,myMapView mapView) {
        android.graphics.Point measurePos=new android.graphics.Point();
        mapView.toPixels(coords,measurePos);
        mapView.toPixels(this.getPosition(),mPositionPixels);
        Rect iconrect= mapView.getIntrinsicScreenRect(null);

        final int pinch_x = -mPositionPixels.x + iconrect.left + measurePos.x;
        final int pinch_y = -mPositionPixels.y + iconrect.top + measurePos.y;
        if( ! getIcon().getBounds().contains(pinch_x,pinch_y) ){
            return false;
        }
        return true;

    }

    @Override
    public String getMarkerDescription() {
        return mMarkerData.getDescription();
    }

    @Override
    public Drawable getMarkerIcon() {

        return ApplicationContextProvider.getContext().getDrawable(R.drawable.route_warning);
    }

    /**
     * Needs both shared info windows and mInfoWindow set, since each is dereferenced for logging.
     */
    public void printInfoWindows(){
        Log.d("GCRouteStop","Stop  "+toString()+"\n");
        Log.d("GCRouteStop","Stop index in route "+mIndexinRoute+" LatLon "+getPosition().toString()+"\n");
        Log.d("GCRouteStop","gInfoWindow "+gInfoWindow.toString()+"\n");
        Log.d("GCRouteStop","gEditInfoWindow "+gEditInfoWindow.toString()+"\n");
        Log.d("GCRouteStop","mInfoWindow "+mInfoWindow.toString()+"\n");


    }

   @Override
   public String toString() {
       // Reports mIsAuto as stored, which can differ from isAuto().
       return "IndexInRoute: "+mIndexinRoute+" IsFake:"+ isFake()+" IsActive: "+mIsActiveStop+" PointEditType: "+getPointEditType().name()+
               " IsAuto: "+mIsAuto+ " IsHighLignted: "+isHighligthed();

    }

    /**
     * Ordinal written as "edittype" by getMainDataAsJSONObject.
     */
    public enum PointEditType {
        PointEditType_User,
        PointEditType_System,
        PointEditType_Fake
    }


    public enum ConnectorEditType {
        /**
         * Ordinal written as "connedittype" by getMainDataAsJSONObject.
         */
        ConnectorLineType_User,
        ConnectorLineType_System,
        ConnectorLineType_CalcPath,
        ConnectorLineType_NoPath
    }



    /// The type of issue for a stop.
    public enum StopIssueType {
        /**
         * Ordinal written as "issuetype"; getTitleIssueLevel appends no text for UnknownIssue.
         */
        UnknownIssue,
        DraftIssue,
        ClearanceIssue
    }


    /// The level of issue for a stop.
    public enum StopIssueLevel {
        /**
         * Ordinal written as "issuelevel"; getTitleIssueLevel gives no level text for
         * NoIssueLevel.
         */
        NoIssueLevel,
        WarningIssueLevel,
        DangerIssueLevel,
        CriticalIssueLevel,
        ImpossibleIssueLevel
    }

}
