/*
 * Keeps the routes shown on the map and runs the route editing session as a process-wide
 * singleton, shared with the map screen through get(). drawAllRoutes loads the visible routes from
 * the user database into mLoadedRoutes and draws them through annotation layers and one shared
 * GeoJSON source read by a line layer and a symbol layer. Editing sets mStatus to editing and
 * builds mCurrentRoute stop by stop, either directly or, in auto mode, through
 * SmartRoutingManager, which reports back via onPathCalculated and onPathCalculationFailed. The
 * save and delete popups end a session by calling stopEditing and then saveRouteEdit or
 * deleteRouteEdit, and navigation is handed to NavManager. saveRouteManagerStatus and
 * restoreRouteManagerStatus carry status, editing mode and the stops being edited across restarts
 * in a private preferences file.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myGeoPoint;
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
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.smartrouting.BlackAndWhiteCreator;
import com.ixvimex.smartrouting.EditingRouteActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.UiThreadHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.GECTileManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SmartRoutingManager.routeListener so that path calculations started during editing
 * report their result to this object. The callbacks only act while a session is open and
 * mCurrentRoute is set.
 */
public class RouteManager implements SmartRoutingManager.routeListener {
    private static final String TAG = "RouteManager";
    /** Route modes as GCRoute.getRouteMode() returns them; observation is a mode of its own, next to GCRoute's 0-2. */
    public static final class RouteMode { public static final int RouteMode_Observation = 3; }
    /**
     * Single shared instance. It is created only by get(...) with a non-null map view, and get()
     * without arguments returns null until then.
     */
    private static RouteManager sRouteManager = null;
    /**
     * Private preferences file that holds the status, editing mode, average speed, average fuel,
     * current route id and the serialized stops of the route being edited.
     */
    private static final String PREFS_FILE = "RouteManagerPrefs";
    /**
     * The line layer and the stop symbol layer both read from the one source named by SOURCE_ID,
     * so the source has to exist before either layer is added; the constructor and get(...) create
     * them in that order.
     */
    public static final String LAYER_ROUTES_ID = "Layer_Routes_";
    public static final String STOP_LAYER_ID = "Stop_layer_";
    public static final String SOURCE_ID = "Route_source_";

    private Activity mAppActivity;
    private Context mAppContext;
    private myMapView mMapView;
    private myAnnotationLayer mLineAnnotationLayer;       // Routes lines on map
    private myAnnotationLayer mPointAnnotationLayer;      // Route stops on map
    private myAnnotationLayer mDashedLineAnnotationLayer; // Dashed Routes lines on map
    private myAnnotationLayer mDraggablePointAnnotationLayer; // Draggable route points on map
    /**
     * Routes currently drawn on the map. drawAllRoutes, findRouteByID, saveRouteEdit,
     * showAfterEdit and duplicateRoute add to it, and lookups by route id scan it before falling
     * back to the database.
     */
    private ArrayList<GCRoute> mLoadedRoutes;
    /**
     * Route that is being edited or was last edited. Its route data id is -1 until saveRouteEdit
     * inserts it, and the map tap handlers treat the id string "-1" as a reference to this route.
     */
    private GCRoute mCurrentRoute;

    /**
     * Observable stop list for UI observers. It starts as the empty mListStops and is replaced
     * only by setCurrentRouteListStops, and only when the current route has at least one stop.
     */
    public static MutableLiveData<List<GCRouteStop>> mCurrentRouteListStops = new MutableLiveData<>();
    private static List<GCRouteStop> mListStops = new ArrayList<>();
    /**
     * Speed value handed in from outside through setRealSpeed; it stays 0 until the first call.
     */
    private float mRealSpeed = 0;
    // Layers

    private static List<Feature> mStopFeatures;

    private GeoJsonSource mSourceRoutes;
    private LineLayer mLineLayer;
    private SymbolLayer mSymbolLayer;
    private static FeatureCollection mFeatureCollection;
    /**
     * Static feature list shared by every instance and by the map view switch in get(...).
     * deleteAllRoutes clears it and pushes the empty collection to the source, so anything added
     * through addFeatureRoutes lasts only until the next full clear.
     */
    private static ArrayList<Feature> mRouteFeatures;

    /**
     * One of the ROUTEMANAGER_STATUS_IDLE, EDITING or NAVIGATION constants. isEditing and
     * isNavigating compare against it, and it is persisted under "routemanager_status".
     */
    private int mStatus;
    /**
     * Manual or auto editing mode. The constructor starts it at manual, but getEditingMode reads
     * the preference instead, with auto as the default, so the field and the getter can disagree
     * until setEditingMode or a restore runs.
     */
    private int mEditingMode;
    /**
     * Total number of stored routes. It is seeded from the database in drawAllRoutes, raised when
     * a new route is saved or a route is duplicated, and lowered on delete. The free and lite
     * checks refuse a new route once it reaches 3.
     */
    private int mRoutesCount;  //  counter of routes

    private LinearLayout mEditInfoLayout;
    private LinearLayout mNavInfoLayout;

    private SharedPreferences mPrefs;
    /**
     * Shared editor. The putInt and putFloat calls made elsewhere are only staged in it and reach
     * the file when saveRouteManagerStatus calls apply or commit.
     */
    SharedPreferences.Editor mPrefsEditor;

    private UserDatabaseHelper mHelper;
    private float mAvgSpeed;
    private float mAvgFuel;

    private int mTextColorResID;

    public static final String NODATASTRING = "- - -";

    private Handler mUIHandler;

    public enum mActionButton {
        saveAction, deleteAction, saveGoAction
    }

    /**
     * Refreshes the edit bar totals. It is attached to mCurrentRoute while a session runs and
     * detached in stopEditing.
     */
    private GCRoute.RouteChangeListener mEditChangeListener = null;

    /**
     * The context is cast to Activity, so passing a non-Activity context throws
     * ClassCastException. All map objects are created against the given map view.
     */
    private RouteManager(Context appContext, myMapView mapView, LinearLayout routeEditLayout,
                         LinearLayout routeNavLayout) {

        mAppContext = appContext;
        mAppActivity = (Activity) appContext;
        mMapView = mapView;

        // One app type draws ordinary route lines through a dashed line layer as well; every other
        // type gets a plain line layer plus a separate dashed one.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.mediumPriority);
            mDashedLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, GCRouteConnector.lineDasharray());
        } else {
            mLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, GCRouteConnector.lineDasharray());
            mDashedLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, GCRouteConnector.lineDasharray());
        }

        mPointAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);

        // The draggable layer is fetched rather than created, so it is shared with whatever else
        // the factory hands it to.
        mDraggablePointAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).getDraggableAnnotationLayer();


        // Resets the static feature list, so building a second manager would discard features held
        // by the first.
        mRouteFeatures = new ArrayList<>();
        mLoadedRoutes = new ArrayList<>();

        // Source first, then the layers bound to it. Each helper reuses an object already present
        // in the map style with the same id, so calling them again does not add duplicates.
        mSourceRoutes = createSourceRoutes(mapView);
        mLineLayer = createLineLayerRoutes(mapView);
        mSymbolLayer = createSymbolLayerStops(mapView);

        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_IDLE;
        mEditingMode = MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL;
        mRoutesCount = 0;

        mEditInfoLayout = routeEditLayout;
        mNavInfoLayout = routeNavLayout;

        mPrefs = mAppContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
        mHelper = UserDatabaseHelper.get(mAppContext);

        // Publishes the empty initial list so observers receive a value before any route is
        // edited.
        mCurrentRouteListStops.setValue(mListStops);


        // When nothing is saved the average speed defaults to 1 for one app type and to 3 for the
        // others; fuel defaults to 20 for all.
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            mAvgSpeed = mPrefs.getFloat("routemanager_speed", 1f);
        } else {
            mAvgSpeed = mPrefs.getFloat("routemanager_speed", 3f); // per ora
        }
        mAvgFuel = mPrefs.getFloat("routemanager_fuel", 20f);

        // getIdentifier returns 0 when no color resource has this name, so the field can hold 0.
        mTextColorResID = mAppActivity.getResources().getIdentifier("blu_scritte_coordinate", "color", mAppActivity.getPackageName());


        // Recomputes the edit bar from mCurrentRoute on every route change. Fuel is the time total
        // divided by 3600 and multiplied by the average fuel: a time total of 7200 with an average
        // fuel of 20 gives 2 × 20 = 40.
        mEditChangeListener = new GCRoute.RouteChangeListener() {
            @Override
            public void onRouteChanged() {
                ((TextView) mEditInfoLayout.findViewById(R.id.textTotalDistance)).setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentRoute.getRouteData().getDistanceTotal(), true), mAppContext));
                    ((TextView) mEditInfoLayout.findViewById(R.id.tv_fuel)).setText(Utility.fuelTotString((mCurrentRoute.getRouteData().getTimeTotal() / 3600.0f) * mCurrentRoute.getRouteData().getAverageFuel()));

                if (!MobileAppConstants.APPTYPE.equals("TerraMap")) {
                    // A zero time total is formatted with the units span and any other value with
                    // the time span. The listener reads mCurrentRoute directly, so it must only
                    // fire while that field is set.
                    if (mCurrentRoute.getRouteData().getTimeTotal() == 0) {
                        ((TextView) mEditInfoLayout.findViewById(R.id.textTotalTime)).setText(Utility.spannableStringForUnits(Utility.elapsedTimeString(mCurrentRoute.getRouteData().getTimeTotal()), mAppContext));
                    } else {
                        ((TextView) mEditInfoLayout.findViewById(R.id.textTotalTime)).setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mCurrentRoute.getRouteData().getTimeTotal()), mAppContext));
                    }
                } else {
                    // For the one app type the time and fuel blocks are made invisible but keep
                    // their space in the layout.
                    mEditInfoLayout.findViewById(R.id.iv_timeseparator).setVisibility(View.INVISIBLE);
                    mEditInfoLayout.findViewById(R.id.ll_time).setVisibility(View.INVISIBLE);
                    mEditInfoLayout.findViewById(R.id.iv_fuelseparator).setVisibility(View.INVISIBLE);
                    mEditInfoLayout.findViewById(R.id.ll_fuel).setVisibility(View.INVISIBLE);
                }
            }
        };
        mUIHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Returns the layer with id LAYER_ROUTES_ID, adding a new one bound to SOURCE_ID only when the
     * style has none. The style is dereferenced without a check, so it must already be loaded.
     */
    public static LineLayer createLineLayerRoutes(myMapView mapView) {
        if (mapView.getMapBoxMap().getStyle().getLayer(LAYER_ROUTES_ID) == null) {
            LineLayer lineLayer = new LineLayer(LAYER_ROUTES_ID, SOURCE_ID);
            mapView.getMapBoxMap().getStyle().addLayer(lineLayer);
            Log.v(TAG, "Layer routes created");

            return lineLayer;
        } else {
            LineLayer lineLayer = (LineLayer) mapView.getMapBoxMap().getStyle().getLayer(LAYER_ROUTES_ID);
            Log.v(TAG, "Layer Route  yet existed");

            return lineLayer;
        }
    }

    /**
     * Same idempotent lookup-or-create as the line layer, for the stop symbols in the same source.
     */
    public static SymbolLayer createSymbolLayerStops(myMapView mapView) {
        if (mapView.getMapBoxMap().getStyle().getLayer(STOP_LAYER_ID) == null) {
            SymbolLayer symbolLayer = new SymbolLayer(STOP_LAYER_ID, SOURCE_ID);
            mapView.getMapBoxMap().getStyle().addLayer(symbolLayer);
            Log.v(TAG, "Layer stops created");

            return symbolLayer;
        } else {
            SymbolLayer symbolLayer = (SymbolLayer) mapView.getMapBoxMap().getStyle().getLayer(STOP_LAYER_ID);
            Log.v(TAG, "Layer stops  yet existed");

            return symbolLayer;
        }
    }

    // Method to create the source for routes and stops  in function of the map
    public static GeoJsonSource createSourceRoutes(myMapView mapView) {

        // Creates the GeoJSON source from the static mFeatureCollection only when the style lacks
        // SOURCE_ID; otherwise the existing source is returned, content unchanged.
        if (mapView.getMapBoxMap().getStyle().getSource(SOURCE_ID) == null) {
            GeoJsonSource geoJsonSource = new GeoJsonSource(SOURCE_ID, mFeatureCollection);
            mapView.getMapBoxMap().getStyle().addSource(geoJsonSource);
            return geoJsonSource;

        } else {
            GeoJsonSource geoJsonSource = (GeoJsonSource) mapView.getMapBoxMap().getStyle().getSource(SOURCE_ID);
            Log.v(TAG, "source esistente");

            return geoJsonSource;
        }
    }

    public Activity getAppActivity() {
        return mAppActivity;
    }

    /**
     * Three cases. The first call with a non-null map view builds the singleton. A later call with
     * a different non-null view clears all drawn routes from the old layers, rebinds to the new
     * view and its Activity, and rebuilds the annotation layers, source and map layers in the new
     * style. A null or identical view just returns the existing instance, which may still be null.
     */
    public static RouteManager get(Context appContext, myMapView mapView, LinearLayout routeEditLayout, LinearLayout routeNavLayout) {
        if (sRouteManager == null && mapView != null) {
            sRouteManager = new RouteManager(appContext, mapView, routeEditLayout, routeNavLayout);
        } else if (sRouteManager != null && mapView != null && mapView != sRouteManager.mMapView) {
            // we have changed map view, possibly the base map, so we must clean the routemanager
            //  and redraw its route
            // since mapView has changed, all clean variables must be reinitialized
            sRouteManager.deleteAllRoutes();
            // The Activity is taken from the new map view's context, not from appContext, so the
            // view has to live in an Activity.
            sRouteManager.mMapView = mapView;
            sRouteManager.mAppActivity = (Activity) mapView.getContext();
            // Mirrors the constructor's app type split. In the other branch only the plain line
            // layer is replaced.
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                sRouteManager.mLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.mediumPriority);
                sRouteManager.mDashedLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, GCRouteConnector.lineDasharray());

            } else {
                sRouteManager.mLineAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createDashedLineAnnotationLayer(mapView, myAnnotationLayerFactory.lowestPriority, GCRouteConnector.lineDasharray());
            }
            sRouteManager.mPointAnnotationLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
            // The feature list is reset before the source is fetched, so the new style starts with
            // no route features held here.
            mRouteFeatures = new ArrayList<>();
            sRouteManager.mSourceRoutes = createSourceRoutes(mapView);
            sRouteManager.mLineLayer = createLineLayerRoutes(mapView);
            sRouteManager.mSymbolLayer = createSymbolLayerStops(mapView);
            // Re-posts the initial stop list so observers bound to the new screen get a value.
            mCurrentRouteListStops.setValue(mListStops);

        }
        return sRouteManager;
    }

    /**
     * Accessor for code that runs after setup. It logs and returns null when called before the
     * singleton exists.
     */
    public static RouteManager get() {
        if (sRouteManager == null) {
            Log.e(TAG, "Route Manager is called before creating it");
            return null;
        }
        return sRouteManager;
    }



    /**
     * Appends to the shared static list. The source is not updated here; the list reaches the map
     * when another path pushes it.
     */
    public void addFeatureRoutes(Feature feature) {
        mRouteFeatures.add(feature);
        Log.v(TAG, "mRouteFeatures size: " + mRouteFeatures.size());
    }

    /**
     * Returns the current LiveData value, which can be the initial empty list or the stop list of
     * whichever route last set it.
     */
    public List<GCRouteStop> getCurrentRouteListStops() {
        return mCurrentRouteListStops.getValue();

    }

    /**
     * Publishes the current route's own stop list. A null route or one without stops leaves the
     * previous value in place.
     */
    public void setCurrentRouteListStops() {
        if (getCurrentRoute() != null && getCurrentRoute().getRouteStops().size() != 0) {
            mCurrentRouteListStops.setValue(getCurrentRoute().getRouteStops());

        }
    }

    public LineLayer getRoutesLayer() {
        return mLineLayer;
    }

    public SymbolLayer getStopsLayer() {
        return mSymbolLayer;
    }

    public GeoJsonSource getmSourceRoutes() {
        return mSourceRoutes;
    }

    /**
     * Clears only what is drawn: the three route annotation layers (not the draggable one), the
     * feature list, the source content and the loaded list. Nothing is removed from the database.
     */
    public synchronized void deleteAllRoutes() {
        mLineAnnotationLayer.deleteAllAnnotations();
        mPointAnnotationLayer.deleteAllAnnotations();
        mDashedLineAnnotationLayer.deleteAllAnnotations();


        mRouteFeatures.clear();

        // The style can be missing, for example while the map is switching, so the source is only
        // reset when the whole chain is available.
        if (mMapView != null && mMapView.getMapBoxMap() != null && mMapView.getMapBoxMap().getStyle() != null) {
            GeoJsonSource geoJsonSourceRoute = (GeoJsonSource) mMapView.getMapBoxMap().getStyle().getSource(RouteManager.SOURCE_ID);
            if (geoJsonSourceRoute != null) {
                geoJsonSourceRoute.setGeoJson(FeatureCollection.fromFeatures(mRouteFeatures));
            }
        }

        mLoadedRoutes.clear();
    }

    /**
     * Deletes the route with the given id; if it is the route being navigated, the navigation is stopped first.
     */
    public synchronized void deleteRouteById(long routeId) {


        // The navigation state is read from the "navmanager_status" value NavManager stores in
        // the app preferences, not from mStatus. Navigation is stopped on the UI thread before
        // the route goes away.
        final GCNavigableObject navigated = NavManager.get().getCurrentNavObject();
        // Navigation is only torn down when the route being navigated is the one being deleted,
        // matched by id.
        if (navigated instanceof GCRoute && navigated.getId() == routeId) {
            int iStatus = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getInt("navmanager_status", MobileAppConstants.ROUTEMANAGER_STATUS_IDLE);
            if (iStatus == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION) {
                // Must destroy navigation session

                mAppActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because stopNavigation changes the route mode and
                        // tells NavManager, which updates views.
                        stopNavigation((GCRoute) navigated);
                    }
                });
            }

        }

        // The database row is deleted before the lookup. findRouteByID falls back to the database,
        // so from here on only an already loaded route is found; otherwise todelete is null and
        // nothing is erased from the map.
        mHelper.deleteRouteData(routeId);
        final GCRoute todelete = findRouteByID(routeId);

        // Map removal is posted to the UI thread, so it may still be pending when this method
        // returns and the route has left mLoadedRoutes.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (todelete != null) {
                    todelete.removeRouteFromLayer(mMapView);
                    todelete.erase_draw(false);
                }
            }
        });

        // Locks the list itself as well as this object, for code that synchronizes on the list.
        synchronized (mLoadedRoutes) {
            mLoadedRoutes.remove(todelete);
        }
        // The counter drops by one on every call, whatever the lookup above found.
        mRoutesCount--;
    }


    /**
     * Rebuilds the whole map picture from the database: clear everything, make sure the source and
     * layers exist in the current style, then initialize and draw each visible route in cursor
     * order.
     */
    public synchronized void drawAllRoutes() {
        // re-create the Map Source and Layers
        sRouteManager.mSourceRoutes = createSourceRoutes(mMapView);
        sRouteManager.mLineLayer = createLineLayerRoutes(mMapView);
        sRouteManager.mSymbolLayer = createSymbolLayerStops(mMapView);

        long startTime = System.nanoTime();
        // Clearing empties the source and the loaded list before any route is redrawn, so routes
        // hidden since the last draw disappear.
        deleteAllRoutes();

        // re-create the Map Source and Layers
        sRouteManager.mSourceRoutes = createSourceRoutes(mMapView);
        sRouteManager.mLineLayer = createLineLayerRoutes(mMapView);
        sRouteManager.mSymbolLayer = createSymbolLayerStops(mMapView);


        mLoadedRoutes.clear();
        // The cursor yields only visible routes, while the counter is set to the total of all
        // routes, hidden ones included, for the free-version limit.
        UserDatabaseHelper.RouteDataCursor rdc = mHelper.queryVisibleRoutes();
        mRoutesCount = mHelper.totalNumberOfRoutes();

        rdc.moveToFirst();
        Date start = new Date(); // Timestamp when large initialization starts

        // Memory figures are read only for the timing and memory log lines.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) mAppActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // Converts bytes to MiB by dividing by 1048576 (2^20): 524288000 bytes gives 500.
        long availableMegs = mi.availMem / 1048576L;

        while (!rdc.isAfterLast()) {

            // Each row becomes a new GCRoute. Visibility is checked again on the route data before
            // the route is initialized and drawn.
            GCRoute currentRoute = new GCRoute(mAppContext, mMapView, rdc.getRouteData());
            if (currentRoute.getRouteData().isVisible()) {
                Log.d(TAG, "Start Initialize route: " + currentRoute.getId() + " Elapsed time: " + String.format("%d", start.getTime() - new Date().getTime()));
                Log.d(TAG, "Start Initialize route: " + currentRoute.getId() + " Memory: " + String.format("%f", (double) (availableMegs)));
                // initialize must run before drawLayer, and only routes that were drawn are added
                // to mLoadedRoutes.
                currentRoute.initialize();
                Log.d(TAG, "Start Drawing route: " + currentRoute.getId() + " Elapsed time: " + String.format("%d", start.getTime() - new Date().getTime()));
                activityManager.getMemoryInfo(mi);
                availableMegs = mi.availMem / 1048576L;
                Log.d(TAG, "Start Drawing route: " + currentRoute.getId() + " Memory: " + String.format("%f", (double) availableMegs));

                currentRoute.drawLayer();
                Log.d(TAG, "End  Drawing route: " + currentRoute.getId() + " Elapsed time: " + String.format("%d", start.getTime() - new Date().getTime()));
                mLoadedRoutes.add(currentRoute);

            }
            rdc.moveToNext();
        }
        // The cursor is closed here; an exception in the loop would leave it open.
        rdc.close();

        long endTime = System.nanoTime();

         // Nanoseconds to milliseconds by dividing by 1000000: 2500000000 ns logs as 2500 ms.
         Log.d(TAG, "Total time to draw all routes: " + (endTime - startTime) / 1000000 + " ms");
    }

    /**
     * Returns the field itself, so changes made by callers change the manager's list.
     */
    public ArrayList<GCRoute> getLoadedRoutes() {
        return mLoadedRoutes;
    }

    public ArrayList<Feature> getRouteFeaturesList() {
        return mRouteFeatures;
    }

    public List<Feature> getStopFeaturesOfRoutes() {
        return mStopFeatures;
    }

    /**
     * Writes the new data to the database first, then refreshes the matching route on the map.
     */
    public synchronized void updateRouteData(RouteData routeData) {
        mHelper.updateRouteData(routeData);
        updateRouteOverlays(routeData);
    }

    public float getAverageFuel() {
        return mAvgFuel;
    }

    /**
     * The value is staged in the shared editor and reaches the preferences file only at the next
     * apply or commit. A null argument throws NullPointerException on unboxing.
     */
    public void setAverageFuel(Float fuel) {
        mAvgFuel = fuel;
        mPrefsEditor.putFloat("routemanager_fuel", mAvgFuel);
    }

    public float getAverageSpeed() {
        return mAvgSpeed;
    }

    /**
     * Staged like the fuel value; it is stored under the same key the constructor reads at start.
     */
    public void setAverageSpeed(Float speed) {
        mAvgSpeed = speed;
        mPrefsEditor.putFloat("routemanager_speed", mAvgSpeed);
    }

    public void setRealSpeed(float speed) {
        mRealSpeed = speed;
    }

    public float getRealSpeed() {
        return mRealSpeed;
    }

    public GCRoute getCurrentRoute() {
        return mCurrentRoute;
    }

    public void setCurrentRoute(GCRoute currentRoute) {
        mCurrentRoute = currentRoute;
    }

    public boolean isEditing() {
        return (mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_EDITING);
    }

    /**
     * Auto mode needs all three: an active editing session, the auto editing mode and an existing,
     * enabled SmartRoutingManager. If any is missing, points are handled as manual ones.
     */
    public boolean isEditingModeAuto () {
        Log.v("SmartTest", "status: " + mStatus + " mode: " + mEditingMode + " isEnabled: " + ((SmartRoutingManager.get() != null) ? SmartRoutingManager.get().isEnabled() : false));
        return ((mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_EDITING) &&
                (mEditingMode == MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO) &&
                (SmartRoutingManager.get() != null) && SmartRoutingManager.get().isEnabled());

    }

    /**
     * Reads mStatus only; navigation started straight through NavManager does not change it.
     */
    public boolean isNavigating() {
        return (mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION);
    }

    /**
     * Creates a new route and starts its editing; if editing is already active, the point is added to the current route.
     */
    public synchronized void startEditing(myGeoPoint gp) {

        // Entry point from a map position. It enforces the route limit, opens a new session if
        // none is open, and otherwise appends the point to the route being edited.
        Log.d(TAG, "TESTPQ called start editing");
        // Free and lite users are limited to 3 routes: with mRoutesCount at 3 the request is
        // refused and the limit broadcast is sent, while at 2 it continues.
        if (GECServer.get().isProVersion() == false) {
            if (mRoutesCount >= 3) {
                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                sendProLimitsExceeded();
                return;
            }
        }
        if (GECServer.get().isLiteVersion() == true) {
            if (mRoutesCount >= 3) {
                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                sendProLimitsExceeded();
                return;
            }

        }
        // A navigated current route is stopped before editing begins, so the route is not in
        // navigation and editing at once.
        if ((mCurrentRoute != null) && isNavigating()) {
            stopNavigation(mCurrentRoute);
        }

        // With a session already open the position is added as a further stop after the tile and
        // quality checks.
        if (isEditing()) { // if is already in editing
            addPointToRouteAfterCheck(gp);

        } else {
            // Status is set before initEditUI and isEditingModeAuto run, because the auto check
            // depends on it.
            mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_EDITING;
            mPrefsEditor.putInt("routemanager_status", this.getStatus());

            // The new empty route must exist before initEditUI, which reads its name into the edit
            // bar.
            mCurrentRoute = new GCRoute(mAppContext, mMapView);
            initEditUI();

            // The listener is only registered when no smart routing session is open, so an ongoing
            // calculation keeps its listener.
            if ((isEditingModeAuto()) && (SmartRoutingManager.get() != null) && (SmartRoutingManager.get().isSessionOpen() == false)) {
                SmartRoutingManager.get().setRouteListener(this);
            }
            // The first stop is added through the start options, which may first ask where the
            // route starts.
            sendOptionsStartRouteEditing(gp);

        }
    }

    /**
     * Finishes opening a session for a route already in mCurrentRoute; that field must be set, as
     * both initEditUI and the listener call dereference it. Used when editing an existing route
     * and when restoring.
     */
    public synchronized void startEditing() {
        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_EDITING;
        mPrefsEditor.putInt("routemanager_status", this.getStatus());
        initEditUI();

        if ((isEditingModeAuto()) && (SmartRoutingManager.get() != null) && (SmartRoutingManager.get().isSessionOpen() == false)) {
            SmartRoutingManager.get().setRouteListener(this);
        }

        // Any navigation is ended: a navigated route goes through stopNavigation so its mode is
        // updated, and any other object is stopped by NavManager directly.
        if ((NavManager.get() != null) && NavManager.get().isNavigating()) {
            GCNavigableObject navObject = NavManager.get().getCurrentNavObject();
            if (navObject instanceof GCRoute) {
                stopNavigation((GCRoute) navObject);
            } else {
                NavManager.get().stopNavigation(navObject);
            }
        }

        sendRouteEditStartAction();
        // Attaching the change listener after the start broadcast means later route changes update
        // the edit bar totals.
        mCurrentRoute.setRouteChangeListener(mEditChangeListener);



    }

    /**
     * Starts editing an existing route.
     */
    public synchronized void startEditing(GCRoute route) {

        // Opens an existing route for editing. The route is stored as hidden, taken off the normal
        // layer, set to mode 0 and redrawn in editing form.
        if ((mCurrentRoute != null) && isNavigating()) {
            stopNavigation(mCurrentRoute);
        }

        Log.i(TAG, "START EDIT SESSION");
        // The status is set before hideForEdit and before the later isEditingModeAuto checks in
        // startEditing().
        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_EDITING;
        mPrefsEditor.putInt("routemanager_status", this.getStatus());

        // the route is hidden for editing
        hideForEdit(route);

        // Assumes SmartRoutingManager exists; the route's quality is only computed when smart
        // routing is enabled.
        if (SmartRoutingManager.get().isEnabled()) {
            SmartRoutingManager.get().calculateSmartQuality(route, null);
        }

        mCurrentRoute = route;
        // Mode 0 is the mode the tap handlers treat as editable, for example to mark a stop as
        // selected.
        mCurrentRoute.setRouteMode(0);

        // Removed from the normal route layer so it is not drawn twice next to its editing
        // version.
        mCurrentRoute.removeRouteFromLayer(mMapView);

        mCurrentRoute.initializeForEditing();

        // Called after mCurrentRoute is assigned, because startEditing() uses it, and before
        // updateRouteInfo, so the change listener is attached by then.
        startEditing();

        mCurrentRoute.updateRouteInfo();

    }




    /**
     * Adds a point to the route being edited after checking routing data. With stops present and
     * smart routing enabled, the point must be on a tile available for routing; its quality is
     * then checked asynchronously and the stop is added on the UI thread, with a path calculation
     * from the last stop when the point is free. Without stops, or with smart routing disabled,
     * the else branch adds a plain stop if the tile check passes. A point failing the tile check
     * is not added at all.
     */
    public void addPointToRouteAfterCheck(Object pointToAdd) {

                // for Auto mode we use just the last stop of a route to check if there is a path to new destination
                if (getCurrentRoute().getRouteStops().size() > 0 && SmartRoutingManager.get(mAppActivity, mMapView).isEnabled()) {


                    //check of the land and water
                    boolean waterTile = GECTileManager.get(mMapView).checkTileIsAvailableForRouting(mAppActivity, myObjectsUtils.getCoordinatesFromPointObject(pointToAdd));
                    if (waterTile) {

                    // The path is calculated from the current last stop, read before the
                    // asynchronous check, so stops added meanwhile do not move the starting point.
                    myGeoPoint fromPt = getCurrentRoute().getRouteStops().get(getCurrentRoute().getRouteStops().size() - 1).getPosition();
                    if (fromPt != null) {
                        if ((pointToAdd) != null) {

                            //check of the point and its quality
                            SmartRoutingManager.get().checkPointQuality(myObjectsUtils.getCoordinatesFromPointObject(pointToAdd), new SmartRoutingManager.CheckPointQualityCallback() {
                                @Override
                                public void PointQualityChecked(boolean isFree) {
                                    UiThreadHelper.runOnUiThread(() -> {
                                        // Check if the point is available
                                        if (isFree) {
                                            // The new point is free
                                            addRouteStop(pointToAdd, isEditingModeAuto());

                                            // now Check the path

                                            SmartRoutingManager smartRoutingManager = SmartRoutingManager.get(mAppActivity, mMapView);
                                            // get() returns this singleton, so path results come
                                            // back to onPathCalculated or onPathCalculationFailed
                                            // here.
                                            smartRoutingManager.setRouteListener(RouteManager.get());

                                            // The stop is added first as a placeholder;
                                            // onPathCalculated later replaces it with the
                                            // calculated points. The last argument is true in
                                            // manual mode.
                                            smartRoutingManager.calculateRoute(fromPt, myObjectsUtils.getCoordinatesFromPointObject(pointToAdd), !isEditingModeAuto());


                                        } else {
                                            // the point is not reachable
                                            Log.d(TAG, "TESTPQ the point is unreachable");
                                            // In auto mode an unreachable point is still added,
                                            // dotted, and then marked as failed, which redraws its
                                            // connector as a no-path line.
                                            if (isEditingModeAuto()) {
                                                if ((fromPt != null) && (pointToAdd != null)) {
                                                    addRouteStop(pointToAdd, true);
                                                    onPathCalculationFailed("NoReachable");
                                                }
                                            } else {
                                                // In manual mode an unreachable point is added as an
                                                // ordinary stop, without any path calculation.
                                                addRouteStop(pointToAdd, false);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            } else {
                // Fallback for a route without stops or without smart routing: the point is added
                // as a plain stop when its tile is available.
                boolean waterTile = GECTileManager.get().checkTileIsAvailableForRouting(mAppActivity, myObjectsUtils.getCoordinatesFromPointObject(pointToAdd));
                if (waterTile) {
                    addRouteStop(pointToAdd, false);
                }

            }
    }

    public void startARCalculation () {
        if (mEditInfoLayout.getVisibility() == View.VISIBLE) {
        }
    }

    public void stopARCalculation () {
        if (mEditInfoLayout.getVisibility() == View.VISIBLE) {
        }
    }

    /**
     * Toggles between manual and auto. Because isEditingModeAuto also needs an editing session and
     * enabled smart routing, it is false whenever smart routing is off, and the mode is then
     * always set to auto.
     */
    public void switchEditMode() {
        if (isEditingModeAuto()) {
            this.setEditingMode (MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        } else {
            this.setEditingMode (MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);

        }
        if (!MobileAppConstants.APPTYPE.equals("TerraMap")) {
            if (mEditInfoLayout.getVisibility() == View.VISIBLE) {
            }
        }
        // The route is erased and rebuilt for editing so its stops and connectors are drawn for
        // the new mode.
        mCurrentRoute.erase_draw(true);
        mCurrentRoute.initializeForEditing();

        // Registers for path results only when auto is now active and no smart routing session is
        // open.
        if ((isEditingModeAuto()) && (SmartRoutingManager.get() != null) && (SmartRoutingManager.get().isSessionOpen() == false)) {
            SmartRoutingManager.get().setRouteListener(this);
        }
        mCurrentRoute.updateRouteInfo();
    }

    /**
     * Writes the route as hidden to the database but leaves the in-memory copy marked visible. A
     * database reload such as drawAllRoutes then skips it while it is being edited, and the object
     * stays ready to be shown again.
     */
    private void hideForEdit(GCRoute mRouteInEditing) {
        GCRoute todelete = mRouteInEditing;
        todelete.getRouteData().setIsVisible(false); // stored as hidden, so it is not shown again
        mHelper.updateRouteData(todelete.getRouteData());  // persists the new status for this route
        todelete.getRouteData().setIsVisible(true); // prepares the route for the re-initialization upon exiting edit mode
    }

    /**
     * Reverts to the stored version: reads the route again from the database, marks it visible
     * there, builds a fresh GCRoute as mCurrentRoute, adds it to the loaded list and redraws every
     * loaded route. Nothing happens if the row no longer exists.
     */
    private void showAfterEdit(GCRoute mRouteInEditing) {

        GCRoute updatedRoute = mRouteInEditing;
        if (updatedRoute != null) {
            RouteData rd = getRouteData(updatedRoute.getRouteData().getId());
            if (rd != null) {
                rd.setIsVisible(true); // since previouslt set  to false when editing started, we re-enable it
                mHelper.updateRouteData(rd); // now makes change persistent since we will need this when the route is subsequently initialized
                mCurrentRoute = new GCRoute(mAppContext, mMapView, rd);
                mCurrentRoute.initialize();
                mLoadedRoutes.add(mCurrentRoute);
                // re-display all the other roots
                for (GCRoute route : mLoadedRoutes) {
                    route.drawLayer();
                }

            }
        }
    }

    /**
     * Returns the stored row for the id, or null when the cursor is empty. The cursor is always
     * closed.
     */
    public synchronized RouteData getRouteData(long routeID) {
        RouteData route = null;
        UserDatabaseHelper.RouteDataCursor rdc = mHelper.queryRouteData(routeID);
        rdc.moveToFirst();
        if (!rdc.isAfterLast()) {
            route = rdc.getRouteData();
        }
        rdc.close();
        return route;
    }
    /**
     * Takes the route off the route layer, sets mode 1 and hands it to NavManager. A null route is
     * ignored.
     */
    public synchronized void startNavigation(GCRoute route, boolean updateDistData) {
        if (route != null) {
            // first must remove the route from the layer, otherwise NavMan and RouteMan would draw screws
            route.removeRouteFromLayer(mMapView);
            route.setRouteMode(1);
            NavManager.get().startNavigation(route, updateDistData);
        }
    }

    /**
     * Reverses the stop order by giving each stop the index size - i: with 3 stops the indices
     * become 3, 2 and 1 before sorting with stopIndexComparator. Distance and bearing are reset
     * because they refer to the previous stop. Connectors are hidden and dropped, each stop's link
     * to the route is rewritten in the database, and initializeByStops rebuilds the connectors.
     */
    private synchronized void revertCurrentRoute() {
        // Invert the Stops indexes
        for (int i = 0, size = mCurrentRoute.getRouteStops().size(); i < size; i++) {
            mCurrentRoute.getRouteStops().get(i).setIndexinRoute(mCurrentRoute.getRouteStops().size() - i);
            mCurrentRoute.getRouteStops().get(i).setBearingFromPrevious(0.0);
            mCurrentRoute.getRouteStops().get(i).setDistanceFromPrevious(0.0);

        }

        Collections.sort(mCurrentRoute.getRouteStops(), GCRouteStop.stopIndexComparator);

        // Breaks and recreate all the Connectors
        for (GCRouteConnector connector : mCurrentRoute.getRouteConnectors()) {
            connector.hide();
        }
        mCurrentRoute.getRouteConnectors().clear();

        // Finally recreates WayPoints/Stops
        for (GCRouteStop stop : mCurrentRoute.getRouteStops()) {
            long markerId = stop.getMarkerData().getId();
            mHelper.deleteBelongingTo(markerId, mCurrentRoute.getRouteData().getId());
            mHelper.insertMissingBelongTo(markerId, mCurrentRoute.getRouteData().getId());
        }
        mCurrentRoute.initializeByStops();
    }

    /**
     * Sets the route to mode 2 before NavManager ends the session. A null route throws at once.
     */
    public void stopNavigation(GCRoute route) {

        route.setRouteMode(2);
        NavManager.get().stopNavigation(route);

    }

    /**
     * Opens the info screen as a new activity; only the route id is passed in the extra.
     */
    public void routeInfo (GCRoute route) {
        Log.i(TAG, "START ROUTE INFO ACTIVITIES");

        Intent myIntent = new Intent(mMapView.getContext(), RouteInfoActivity.class);
        myIntent.putExtra("com.ixvimex.RouteInfo.route_id", route.getRouteData().getId());
        mMapView.getContext().startActivity(myIntent);
    }

    /**
     * Opens the info screen through MapActivity, so the hosting Activity must be a MapActivity.
     * The caller tag is added only when given, so the info screen can return to that fragment.
     */
    public void showRouteInfoById(long routeID, String returntoFragmentTag, boolean callingFromFragment) {
        Log.i(TAG, "Request to show info window of route " + String.valueOf(routeID));

        Bundle bundle = new Bundle();

        bundle.putLong("com.ixvimex.RouteInfo.route_id", routeID);
        if (returntoFragmentTag != null) {
            bundle.putString("com.ixvimex.RouteInfo.caller", returntoFragmentTag);
        }

        ((MapActivity) mAppActivity).startMyActivity(mMapView.getContext(), RouteInfoActivity.class, RouteInfoFragment.class, callingFromFragment, bundle, false);
    }

    /**
     * Wires the edit bar for mCurrentRoute, which must be set: it shows the route name and
     * attaches the add, save, delete and bar-tap handlers. An ongoing navigation gets its own UI
     * set up first.
     */
    private void initEditUI () {
        if (NavManager.get() != null && NavManager.get().isNavigating()) {
            NavManager.get().initNavigationUI();
        }
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            mEditInfoLayout.findViewById(R.id.textTotalTime).setVisibility(View.GONE);
        }
        ImageButton deleteBtn = mEditInfoLayout.findViewById(R.id.ib_delete);
        final ImageButton addDestinationBtn = mEditInfoLayout.findViewById(R.id.ib_addDestination);
        final ImageButton saveBtn = (ImageButton) mEditInfoLayout.findViewById(R.id.ib_save);

        //Set title of route edit btn
        TextView editRouteName = mEditInfoLayout.findViewById(R.id.tv_editRouteName);
        editRouteName.setText(mCurrentRoute.getRouteData().getName());
        editRouteName.setEllipsize(TextUtils.TruncateAt.END);
        // The bundle is null when the route has no stops yet; the tap then does nothing and the
        // bar stays visible.
        addDestinationBtn.setOnClickListener((View v) -> {
            Bundle bundle = get().setBundleSearchViewEdit();
            if (bundle != null) {
                ((MapActivity) mAppActivity).startMyActivity(mAppActivity, UserDataListActivity.class, UserDataListFragment.class, false, bundle, true);

                // The bar is hidden while the list screen is open.
                mEditInfoLayout.setVisibility(View.GONE);
            }

        });

        saveBtn.setOnClickListener((View v) -> sendPopUpAction(mActionButton.saveAction, v, mAppActivity));
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPopUpAction(mActionButton.deleteAction, v, mAppActivity);
            }
        });

        // A tap on the bar itself opens the full editing screen and hides the bar.
        mEditInfoLayout.setOnClickListener((View v) -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.ixvimex.EditFragment", true);
            ((MapActivity) mAppActivity).startMyActivity(mAppActivity, EditingRouteActivity.class, EditingRouteFragment.class, false, bundle, true);

            mEditInfoLayout.setVisibility(View.GONE);
        });
    }

    /**
     * Returns the last stop in list order, or null for a route without stops.
     */
    public GCRouteStop getLastStopRoute(GCRoute route) {
        GCRouteStop gc = null;
        if (route.getRouteStops().size() > 0) {
            int indexLastItem = route.getRouteStops().size() - 1;

            gc = route.getRouteStops().get(indexLastItem);
        }
        return gc;
    }

    /**
     * Centers the map on the route's last stop and returns its latitude and longitude in the
     * bundle. Returns null when the current route has no stops.
     */
    public Bundle setBundleSearchViewEdit() {
        Bundle bundle = null;

        GCRouteStop startLatLon = RouteManager.get().getLastStopRoute(getCurrentRoute());
        if (startLatLon != null ) {
            RouteManager.get().centerEditWayPoint(startLatLon.getPosition());

            double[] startCoordinate = new double[] { startLatLon.getPosition().getLatitude(), startLatLon.getPosition().getLongitude() };
            bundle = new Bundle();
            bundle.putDoubleArray("Coordinate",startCoordinate);
            bundle.putBoolean("com.ixvimex.EditFragment", true);
        }
        return bundle;
    }

    /**
     * Shows the save or delete popup at the button's position and acts on the value it returns. On
     * save, 14 saves and 15 saves and then navigates the route; on delete, 15 rolls the edit back.
     * Any other value does nothing.
     */
    public void sendPopUpAction(RouteManager.mActionButton action, View view, Activity mContext) {
        DialogPopup newFragment = null;
        FragmentTransaction ft = mContext.getFragmentManager().beginTransaction();
        if (action == RouteManager.mActionButton.saveAction) {
            newFragment = DialogPopup.newInstanceRecPopup(34, view.getLeft(), view.getTop());

            newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                @Override
                public void returnValue(int value) {
                    switch (value) {
                        case 14:
                            // stopEditing runs first; it drops mCurrentRoute when the route has no
                            // stops, and saveRouteEdit then does nothing.
                            RouteManager.get().stopEditing();
                            RouteManager.get().saveRouteEdit();
                            if (NavManager.get() != null && NavManager.get().isNavigating()) {
                                NavManager.get().initNavigationUI();
                            }
                            break;
                        case 15:
                            stopEditing();
                            saveRouteEdit();
                            // Checked again because stopEditing may have cleared the route.
                            if (mCurrentRoute  != null) {
                                if ((NavManager.get() != null) && NavManager.get().isNavigating()) {
                                    NavManager.get().initNavigationUI();
                                }
                                // Navigation starts without updating distance data, and the
                                // broadcast tells listeners that it began.
                                startNavigation(mCurrentRoute, false);
                                sendNavigationStarted();
                            }
                            break;
                    }
                }
            });
        } else if (action == mActionButton.deleteAction) {
            newFragment = DialogPopup.newInstanceRecPopup(35, view.getLeft(), view.getTop());

            newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                @Override
                public void returnValue(int value) {
                    switch (value) {
                        case 15:
                            // Ends the session before the rollback, so the status is already idle
                            // when the stored version is redrawn.
                            RouteManager.get().stopEditing();
                            RouteManager.get().deleteRouteEdit();
                            if (NavManager.get() != null && NavManager.get().isNavigating()) {
                                NavManager.get().initNavigationUI();
                            }
                            break;
                    }
                }
            });
        }
        newFragment.show(ft, "popup");
    }

    private void sendNavigationStarted() {
        Intent intent = new Intent("Gec_Event_NavigationStarted");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
    /**
     * Discards unsaved changes. The edited route is erased and dropped from the loaded list; a
     * route never saved (id -1) simply goes away, while a saved one is rebuilt from the database
     * by showAfterEdit.
     */
    public void deleteRouteEdit() {
        Log.i(TAG, "Rolling back all route changes");
        if (mCurrentRoute != null) {
            mCurrentRoute.erase_draw(false);
           mLoadedRoutes.remove(mCurrentRoute);
            if (mCurrentRoute.getRouteData().getId() != -1) {
                // for existing loaded routes, we revert by reloading them
                showAfterEdit(mCurrentRoute);
            }
        }
    }

    /**
     * Writes the edited route and its stops to the database, then redraws. Stops removed during
     * editing are cleaned up first, new routes and new stop markers are inserted and receive their
     * ids, existing ones are updated, and the route's item list is rebuilt in stop order.
     */
    public void saveRouteEdit() {
        Log.i(TAG, "Saving in database all route changes");
        if ((mCurrentRoute != null) && (mCurrentRoute.getRouteData() != null)) {  // safety check
            long currentRouteId = mCurrentRoute.getRouteData().getId();
            // Runs before anything is written, while the stored item list still names the stops
            // the route had before editing.
            compareOriginalRoute(currentRouteId);

            // Save Route Data
            Date localdate = new Date();
            mCurrentRoute.getRouteData().setEditingDate(new Timestamp(localdate.getTime()));
            // A new route gets color 1 and mode 2, is inserted, takes the returned id, and raises
            // the route counter.
            if (mCurrentRoute.getRouteData().getId() == -1) {
                mCurrentRoute.getRouteData().setColor(1);
                mCurrentRoute.setRouteMode(2);
                currentRouteId = mHelper.insertRouteData(mCurrentRoute.getRouteData());
                mCurrentRoute.getRouteData().setId(currentRouteId);
                mCurrentRoute.setRouteMode(2);
                mRoutesCount++;  //  counter of routes
            } else {
                mCurrentRoute.setRouteMode(2);
                mHelper.updateRouteData(mCurrentRoute.getRouteData());
            }

            // The stored item list is emptied and refilled from the stops below, so it ends up in
            // current stop order.
            if (mCurrentRoute.getRouteData().getListOfItems() != null) {
                mCurrentRoute.getRouteData().getListOfItems().clear();
            }

            // Erased and shown again so the route is drawn in saved form rather than editing form.
            mCurrentRoute.erase_draw(true);  // erase and show route
            // Save all stops
            int index = 0;
            // For each stop: copy its position into the marker data, remove the stop's link to the
            // route, insert or update the marker, add the link again and append the marker id.
            // Stops are then reinitialized with 1-based indices, so 3 stops get 1, 2 and 3.
            for (GCRouteStop stop : mCurrentRoute.getRouteStops()) {
                stop.getMarkerData().setColor(1);
                stop.getMarkerData().setAltitude(stop.getPosition().getAltitude());
                stop.getMarkerData().setLatitude(stop.getPosition().getLatitude());
                stop.getMarkerData().setLongitude(stop.getPosition().getLongitude());
                long markerId = stop.getMarkerData().getId();
                mHelper.deleteBelongingTo(markerId, currentRouteId);
                // Id -1 marks a stop never stored; insertMarker assigns the id used for the link
                // and the item list.
                if (stop.getMarkerData().getId() == -1) { // if the stop is a new stop, we need to save it, and update it's id
                    markerId = mHelper.insertMarker(stop.getMarkerData());
                    stop.getMarkerData().setId(markerId);
                } else { // the stops already exists in the USERDATA table, we simply update it
                    GCMarkerData waypointData = stop.getMarkerData();
                    waypointData.setColor(mCurrentRoute.getRouteData().getColor()); // take the color of the route
                // Existing non-waypoint markers keep their database row; only the in-memory color
                // changes.
                if (waypointData.isWayPoint()) mHelper.updateMarker(waypointData); // only waypoints are updated in the database
                }
                mHelper.insertMissingBelongTo(markerId, currentRouteId);
                mCurrentRoute.getRouteData().addListOfItem(markerId);

                stop.initialize(mCurrentRoute, ++index);
            }

            // Connectors are reinitialized after every stop has its final id and index.
            for (GCRouteConnector connector : mCurrentRoute.getRouteConnectors()) {
                connector.initialize(mCurrentRoute);
            }
            // Added only when not already listed. Deleted or reverted routes were removed from the
            // list beforehand.
            if (!mLoadedRoutes.contains(mCurrentRoute)) {
                mLoadedRoutes.add(mCurrentRoute);
            }

            // A route with a single stop goes straight into navigation; otherwise every loaded
            // route is redrawn.
            if (mCurrentRoute.numberOfStops() == 1) {
                mCurrentRoute.erase_draw(true);
                startNavigation(mCurrentRoute, false);

            } else {

                for (GCRoute route : mLoadedRoutes) {
                    route.drawLayer();
                }

            }
        }
    }

    /**
     * Only for a stored route whose id matches mCurrentRoute. It copies the stored color onto the
     * edited route, and every stop id listed in the stored route but no longer among the current
     * stops has its link, and possibly its marker, deleted.
     */
    private void compareOriginalRoute(long currentRouteId) {
        if ((currentRouteId != -1) && (currentRouteId == mCurrentRoute.getRouteData().getId())) {
            // Get the original routeData
            RouteData originalRouteData = getRouteData(currentRouteId);
            if (originalRouteData != null) {

                // Take Color from original route
                mCurrentRoute.getRouteData().setColor(originalRouteData.getColor());

                // Look for removed stops
                for (long stopId : originalRouteData.getListOfItems()) {
                    // Check if stopGCId is still in mCurrentRoute.getRouteStop
                    GCRouteStop s = mCurrentRoute.getStopById(stopId);
                    if (s == null) {
                        // Stop is no more required in Database
                        deleteStopMarkerDataById(stopId, mCurrentRoute.getRouteData().getId());
                    }
                }
            }
        }
    }

    /**
     * Removes the stop's link to the route. The marker row is deleted only when no other link
     * remains and it is a waypoint, so a marker still used by another route, or one that is not a
     * waypoint, keeps its row.
     */
    private void deleteStopMarkerDataById(long stopId, long routeId) {
        mHelper.deleteBelongingTo(stopId, routeId);
        GCMarkerData stopMarkerData = MarkerManager.get().getMarkerData(stopId);
        if ((mHelper.getBelongTo(stopId).size() == 0) && (stopMarkerData.isWayPoint())){
            // Delete it from database if belongsTo is empty and it is a waypoint
            mHelper.deleteMarker(stopId);
        }
    }

    /**
     * Centers without animation.
     */
    public void centerEditWayPoint(myGeoPoint geoPoint) {
        mMapView.setMapCenter(geoPoint, false);
    }

    /**
     * Adds a stop to the route being edited.
     * @param selectedPosition the point to add, as a point object.
     * @param isDotted whether the new stop is added with a dotted connector.
     */
    public synchronized void addRouteStop(Object selectedPosition, boolean isDotted) {
        // After the route adds the stop, the broadcast lets listeners react to the edit and the
        // map view is invalidated to redraw.
        mCurrentRoute.addNewRouteStop (selectedPosition, isDotted);
        sendEditActionOnMapEvent();
        mMapView.invalidate();
    }

    private void sendEditActionOnMapEvent() {

        Intent intent = new Intent("Gec_Event_EditActionMap");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Keeps the stops that are neither auto nor fake, in their original order: for stops [user,
     * auto, user, fake] the result holds the two user stops.
     */
    public List<GCRouteStop> checkManualWayPoint(List<GCRouteStop> listGCRouteStop) {
        List<GCRouteStop> listGCR = new ArrayList<>();
        for (GCRouteStop gc: listGCRouteStop) {
            if ((gc.isAuto() == false) && (gc.isFake() == false)) {
                listGCR.add(gc);
            }
        }
        return listGCR;
    }

    /**
     * Counts hazards along the raw stops. The first stop counts when it has any issue level. A
     * later stop counts only when it has an issue and both its level and its type differ from the
     * previous stop: levels/types (L1,T1), (L1,T2), (L2,T3) give 1 + 0 + 1 = 2, since the second
     * stop keeps level L1.
     */
    public int numberHazards (GCRoute route) {

        boolean firstLoop = true;
        GCRouteStop beforeStop = null;
        int hazardsNumber = 0;
        for ( GCRouteStop mGCRS : route.getRouteStopsRaw()) {
            if (firstLoop) {
                if (mGCRS.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel) {
                    hazardsNumber++;
                }
            } else {
                if ((mGCRS.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel) && (mGCRS.getIssueLevel() != beforeStop.getIssueLevel()) && (mGCRS.getIssueType() != beforeStop.getIssueType())) {
                    hazardsNumber++;
                }
            }
            firstLoop = false;
            beforeStop = mGCRS;
        }
        return hazardsNumber;
    }


    /**
     * Creates new stop marker data at the point, records its id in the given route data, and
     * constructs a GCRouteStop for mCurrentRoute at the given position; this method keeps no
     * reference to it.
     */
    private void addNewRouteStop(RouteData routeData, myGeoPoint gp, int routePosizione) {
        GCMarkerData mark = MarkerManager.get(mAppContext, null).createNewRouteStopData(gp);

        long stopGCId = mark.getId();
        routeData.addListOfItem(stopGCId);
        new GCRouteStop(mMapView, mCurrentRoute, mark, routePosizione, false);
    }

    /**
     * Sets the field and applies the preference at once, unlike the staged writes through
     * mPrefsEditor.
     */
    public void setEditingMode(int editingMode) {
        mEditingMode = editingMode;
        mPrefs.edit().putInt("routemanager_editingmode", editingMode).apply();
    }

    /**
     * Reads the preference rather than the field, with auto as the default when nothing is stored.
     */
    public int getEditingMode() {
        return mPrefs.getInt("routemanager_editingmode", MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO); // per ora
    }

    /**
     * Starts a new route from a marker, with the same 3-route limit as the map-position overload.
     */
    public synchronized void startEditing (GCMarker mark) {


        if (GECServer.get().isProVersion() == false) {

            if (mRoutesCount >= 3) {
                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                sendProLimitsExceeded();
                return;
            }
        }
        if (GECServer.get().isLiteVersion() == true) {
            if (mRoutesCount >= 3) {
                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                sendProLimitsExceeded();
                return;
            }
        }
        // The new route is assigned before the navigation check, so mCurrentRoute is already the
        // new empty route when stopNavigation is called.
        mCurrentRoute = new GCRoute(mAppContext, mMapView);


        if (isNavigating()) {
            stopNavigation(mCurrentRoute);
        }
        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_EDITING;
        mPrefsEditor.putInt("routemanager_status", this.getStatus());
        initEditUI();

        sendOptionsStartRouteEditing(mark);
    }

    /**
     * Starts a new route with a first point. Any active distance tool is stopped. One app type is
     * asked in a popup whether to start at the chosen point, start from the GPS position, or
     * cancel; every other type adds the point directly as the first stop.
     */
    private void sendOptionsStartRouteEditing(Object pointToAdd) {
        DialogPopup newFragment = null;
        FragmentTransaction ft = mAppActivity.getFragmentManager().beginTransaction();

        if ((DistanceTool.get() != null) && DistanceTool.get().isEnabled()) {
            DistanceTool.get().stop();
        }
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
            newFragment = DialogPopup.newInstanceRecPopup(36, mMapView.getLeft(), mMapView.getTop());

            newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                @Override
                public void returnValue(int value) {
                    switch (value) {
                        // Starts at the chosen point. The quality check that follows only logs;
                        // the stop is already added.
                        case 14: // MAP ACTIVITY
                            if ((NavManager.get() != null) && NavManager.get().isNavigating()) {
                                NavManager.get().stopNavigation(NavManager.get().getCurrentNavObject());
                            }

                            sendRouteEditStartAction();

                            mCurrentRoute.setRouteChangeListener(mEditChangeListener);

                            // Add the MapObject from Map Activity
                            mCurrentRoute.addNewRouteStop(pointToAdd, false);


                            // checks the point quality
                            SmartRoutingManager.get().checkPointQuality(myObjectsUtils.getCoordinatesFromPointObject(pointToAdd), new SmartRoutingManager.CheckPointQualityCallback() {
                                @Override
                                public void PointQualityChecked(boolean isFree) {
                                    // Check if the point is available
                                    if (isFree) {
                                        Log.d(TAG, "TESTPQ the point is good");

                                    } else {
                                        Log.d(TAG, "TESTPQ the point is unreachable");

                                    }
                                }
                            });

                            break;

                        // Builds the route from the current position to the chosen point. The
                        // first stop is the last GPS position, or the map center if there is none.
                        case 15: // GPS Position

                            if ((NavManager.get() != null) && NavManager.get().isNavigating()) {
                                NavManager.get().stopNavigation(NavManager.get().getCurrentNavObject());
                            }

                            sendRouteEditStartAction();

                            if(pointToAdd instanceof QuickSearch){

                                myGeoPoint gp = ((QuickSearch) pointToAdd).getCoordinate(); // destination point

                            }else if(pointToAdd instanceof MapObject){
                                MapObject mapObject = (MapObject) pointToAdd; // Poi del map Object con Coordinate
                                myGeoPoint gp = mapObject.coord; // destination point

                            }


                            myGeoPoint startPosition = MapFragment.getLastGPSPosition();
                            if (startPosition == null)
                                startPosition = MapFragment.takeMapCenterLocation();

                            // Use this one to start the path ( is the starting point

                            mCurrentRoute.addNewRouteStop(startPosition, false);

                            // call add stop and check
                            myGeoPoint finalStart = startPosition;
                            SmartRoutingManager.get().checkPointQuality(myObjectsUtils.getCoordinatesFromPointObject(pointToAdd), new SmartRoutingManager.CheckPointQualityCallback() {
                                @Override
                                public void PointQualityChecked(boolean isFree) {
                                    myGeoPoint fromPt = finalStart;
                                    Object toPt = pointToAdd;
                                    // The quality result may arrive off the main thread, so the
                                    // stop is added on the UI thread.
                                    UiThreadHelper.runOnUiThread(() -> {
                            // Check if the point is available
                            if (isFree) {
                                // The new point is free


                                if (!isEditingModeAuto()) {
                                    addRouteStop(toPt, false);

                                } else {

                                    if ((fromPt != null) && (toPt != null)) {
                                        addRouteStop(toPt, true);

                                        // now Check the path
                                        SmartRoutingManager smartRoutingManager = SmartRoutingManager.get(mAppContext, mMapView);
                                        smartRoutingManager.setRouteListener(RouteManager.get());

                                        smartRoutingManager.calculateRoute(fromPt, myObjectsUtils.getCoordinatesFromPointObject(toPt), !isEditingModeAuto());
                                    }
                                }
                            } else {

                                Log.d(TAG, "TESTPQ the point is unreachable");

                                if (!isEditingModeAuto()) {
                                    addRouteStop(toPt, false);
                                } else {

                                    if ((fromPt != null) && (toPt != null)) {
                                        addRouteStop(toPt, true);
                                        onPathCalculationFailed("NoReachable");

                                    }
                                }

                            }
                                    });
                                }
                            });
                            // Set again after the asynchronous check is started, so it is attached
                            // before the callback adds the destination.
                            mCurrentRoute.setRouteChangeListener(mEditChangeListener);

                            break;

                        case 16: // Cancel
                            // Cancel erases the new route and closes the session; stopEditing
                            // drops the route if it has no stops.
                            mCurrentRoute.erase_draw(false);
                            stopEditing();
                            break;
                    }
                }
            });
            newFragment.show(ft, "popup");

        } else {
            // Without a popup the chosen point becomes the first stop at once, after any
            // navigation is stopped.
            if ((NavManager.get() != null) && NavManager.get().isNavigating()) {
                NavManager.get().stopNavigation(NavManager.get().getCurrentNavObject());
            }

            sendRouteEditStartAction();

            mCurrentRoute.setRouteChangeListener(mEditChangeListener);
            mCurrentRoute.addNewRouteStop (pointToAdd, false);
        }
    }

    /**
     * Builds "<myroute string>_<short date>", turns every '/', space, ',' and '.' into '_' (a
     * formatted "x/y z" becomes "x_y_z"), and lets the database make the name unique among user
     * data names.
     */
    public static String generateNewRouteName(Context appContext) {
        Date localDate = new Date();
        DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat localTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        String routeName = appContext.getResources().getString(R.string.myroute) + "_" + localDateFormat.format(localDate);
        routeName = routeName.replace("/", "_");
        routeName = routeName.replace(" ", "_");
        routeName = routeName.replace(",", "_");
        routeName = routeName.replace(".", "_");

        UserDatabaseHelper userDataNameValidatorMarker = UserDatabaseHelper.get(appContext);
        routeName = userDataNameValidatorMarker.getUniqueNameForUserData(routeName);
        return routeName;
    }

    /**
     * Closes the session: status idle, edit bar hidden, change listener detached, an empty route
     * dropped, the smart routing session closed, the stop broadcast sent, and a tile database sync
     * scheduled 5000 ms later.
     */
    public synchronized void stopEditing() {

        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_IDLE;
        mPrefsEditor.putInt("routemanager_status", this.getStatus());
        mEditInfoLayout.setVisibility(View.GONE);

        if (mCurrentRoute != null && mCurrentRoute.getRouteStops() != null) {
            // stop listening to route changes
            mCurrentRoute.setRouteChangeListener(null);

            // A route without stops is discarded, so callers that save afterwards find no current
            // route.
            if (mCurrentRoute.getRouteStops().size() == 0) {
                mCurrentRoute = null;
            }
        }
        // Assumes SmartRoutingManager exists. Closing the session ends any pending path
        // calculation for this route.
        SmartRoutingManager.get().closeSession(true);

        sendRouteEditStopAction();

        UiThreadHelper.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                BlackAndWhiteCreator.get().synchronizeTilesDB(mMapView, true);
            }
        }, 5000);
    }

    /**
     * Listeners tell start from stop through the action extra of the same event name.
     */
    private void sendRouteEditStartAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_RouteEditingMode");
        intent.putExtra("Gec_Message_RouteEditingAction", "Gec_Message_StartRouteEditing");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

    private void sendRouteEditStopAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_RouteEditingMode");
        intent.putExtra("Gec_Message_RouteEditingAction", "Gec_Message_StopRouteEditing");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

    /**
     * Persists the session: status, editing mode, current route id (removed when there is none)
     * and, only while editing, each raw stop as a JSON string tagged with its 1-based position.
     * Everything staged in the shared editor, including earlier speed and fuel values, is written
     * by the final commit.
     */
    public synchronized void saveRouteManagerStatus() {
        mPrefsEditor.putInt("routemanager_status", this.getStatus());
        mPrefsEditor.putInt("routemanager_editingmode", mEditingMode).apply();

        if (mCurrentRoute != null) {
            mPrefsEditor.putLong("routemanager_currentroute_id", mCurrentRoute.getRouteData().getId());
        } else {
            mPrefsEditor.remove("routemanager_currentroute_id");
        }

        Set<String> stops = new HashSet<String>();
        if ((isEditing()) && (mCurrentRoute != null)) {
            for (int i = 0; i < mCurrentRoute.getRouteStopsRaw().size(); i++) {
                // A string set keeps no order, so the stored index i + 1 is what lets restore put
                // the stops back in sequence.
                String mainData = mCurrentRoute.getRouteStopsRaw().get(i).getMainDataAsJSONObject(i + 1).toString();
                stops.add(mainData);
            }
            mPrefsEditor.putStringSet("routemanager_currentroutestops", stops);
        } else {
            mPrefsEditor.remove("routemanager_currentroutestops");
        }

        mPrefsEditor.commit();
    }

    private int getStatus() {
        return mStatus;
    }

    /**
     * Rebinds the manager to a new Activity and views and restores the saved status. Only an
     * editing session is rebuilt: a new route with the saved id gets its stops back from the JSON
     * set, sorted by index, and the session is reopened. Navigation and idle states are only
     * logged.
     */
    public synchronized void restoreRouteManagerStatus(Context appContext, myMapView mapView, LinearLayout routeEditLayout, LinearLayout routeNavLayout) {
        mAppContext = appContext;
        mMapView = mapView;
        mAppActivity = (Activity) mAppContext;

        mEditInfoLayout = routeEditLayout;
        mNavInfoLayout = routeNavLayout;

        mStatus = mPrefs.getInt("routemanager_status", MobileAppConstants.ROUTEMANAGER_STATUS_IDLE);
        mEditingMode = mPrefs.getInt("routemanager_editingmode", MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
        long currentRouteId = mPrefs.getLong("routemanager_currentroute_id", -1);
        int currentActiveStop = mPrefs.getInt("routemanager_activestop_index", 0);

        if (mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_EDITING) {
            mCurrentRoute = new GCRoute(mAppContext, mMapView);
            mCurrentRoute.getRouteData().setId(currentRouteId);

            Set<String> savedSet = mPrefs.getStringSet("routemanager_currentroutestops", null);
            if (savedSet != null) {
                for (String mainData : savedSet) {
                    try {
                        JSONObject jsonObject = new JSONObject(mainData);
                        // Each saved stop needs every key read below; a missing key or bad JSON
                        // throws JSONException, which skips only that stop.
                        Long stopId = jsonObject.getLong("id");
                        int stopIndex = jsonObject.getInt("index");
                        double latitude = jsonObject.getDouble("latitude");
                        double longitude = jsonObject.getDouble("longitude");
                        double altitude = jsonObject.getDouble("altitude");
                        int pointEditTypeOrdinal = jsonObject.getInt("edittype");
                        int connectorEditTypeOrdinal = jsonObject.getInt("connedittype");
                        int stopIssueTypeOrdinal = jsonObject.getInt("issuetype");
                        int stopIssueLevelOrdinal = jsonObject.getInt("issuelevel");

                        // Stops are rebuilt from position and saved id only; their names and
                        // descriptions come back empty.
                        GCMarkerData stopData = MarkerManager.get(mAppContext,null).createNewRouteStopData(new myGeoPoint(latitude, longitude, altitude));
                        stopData.setId(stopId);

                        stopData.setName("");
                        stopData.setDescription("");

                        GCRouteStop routeStop = new GCRouteStop(mMapView, stopData, mCurrentRoute);

                        // Enum values are restored by ordinal, so the enum order must match the
                        // order used when the stops were saved.
                        GCRouteStop.PointEditType pointEditType = GCRouteStop.PointEditType.values()[pointEditTypeOrdinal];
                        GCRouteStop.ConnectorEditType connectorEditType = GCRouteStop.ConnectorEditType.values()[connectorEditTypeOrdinal];
                        GCRouteStop.StopIssueType stopIssueType = GCRouteStop.StopIssueType.values()[stopIssueTypeOrdinal];
                        GCRouteStop.StopIssueLevel stopIssueLevel = GCRouteStop.StopIssueLevel.values()[stopIssueLevelOrdinal];

                        routeStop.setPointEditType(pointEditType);
                        routeStop.setConnEditType(connectorEditType);
                        routeStop.setIssueType(stopIssueType);
                        routeStop.setIssueLevel(stopIssueLevel);

                        routeStop.initialize(mCurrentRoute, stopIndex);
                        mCurrentRoute.getRouteStopsRaw().add(routeStop);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                Log.d(TAG, "TESTTAP the set is null in restoring");

            }
            // Restores stop order from the saved indices, since the set came back in arbitrary
            // order.
            Collections.sort(mCurrentRoute.getRouteStopsRaw(), GCRouteStop.stopIndexComparator);
            mCurrentRoute.initializeByStops();

            // mCurrentRoute is set above, as startEditing() requires.
            startEditing();

            mCurrentRoute.updateRouteInfo();

        } else if (mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION) {
            Log.d(TAG, "TESTTAP restore in status navigation ");
        } else { // MobileAppConstants.ROUTEMANAGER_STATUS_IDLE
            Log.d(TAG, "TESTTAP restore in status idle ");

        }


    }

    /**
     * Called when the last stop is removed. For a stored route, the stop links and orphaned
     * waypoints are cleaned up and the route row is deleted; stopEditing then drops the empty
     * route.
     */
    public synchronized void allStopsRemoved() {
        if ((mCurrentRoute.getRouteStops().size() == 0) && (mCurrentRoute.getRouteData().getId() != -1)) {
            compareOriginalRoute(mCurrentRoute.getRouteData().getId());
            mHelper.deleteRouteData(mCurrentRoute.getRouteData().getId()); // in this case the route must be deleted from the db
        }
        stopEditing();
    }

    public myMapView getMapView() {
        return mMapView;
    }

    private void updateRouteOverlays(RouteData routeData) {

        // findRouteByID also loads from the database, so null here means the route is neither
        // loaded nor stored.
        final GCRoute todelete = findRouteByID(routeData.getId());
        if (todelete == null) {
            return;  // the route is not in the list of loaded routes,
        }
        // Overlays are erased before the new color, name, description and visibility are copied
        // onto the loaded route.
        todelete.erase_draw(false); // for this route erases all overlays
        todelete.getRouteData().setColor(routeData.getColor());
        todelete.getRouteData().setName(routeData.getName());
        todelete.getRouteData().setDescription(routeData.getDescription());
        todelete.getRouteData().setIsVisible(routeData.isVisible());
        if (routeData.isVisible()) {
            // the route is visible
            // Initialize the route in background and re-draw
            final GCRoute updateRoute = todelete;

            // A single-use executor initializes the route off the main thread; shutdown still lets
            // the queued task run, and the redraw is posted back to the main looper.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(() -> {
                updateRoute.initialize();

                new Handler(Looper.getMainLooper()).post(() -> {
                       // The feature list is cleared before every visible loaded route is drawn
                       // again.
                       mRouteFeatures.clear();

                      for (GCRoute route : mLoadedRoutes) {
                        if (route.getRouteData().isVisible()) {
                            route.drawLayer();

                        }
                    }
                });
            });
            executor.shutdown();
       } else {
            // the route was visible and now it disappears
            todelete.removeRouteFromLayer(mMapView);
        }
    }

    /**
     * Scans the loaded list, keeping the last match. If none is found the route is loaded from the
     * database, initialized and added, so later calls find it. Returns null when the id is
     * unknown.
     */
    public synchronized GCRoute findRouteByID(long routeID) {
        GCRoute routeToFind = null;
        for (GCRoute route : mLoadedRoutes) {
            if (route.getRouteData().getId() == routeID) {
                routeToFind = route;
            }
        }
        if (routeToFind == null) {
            RouteData rd = getRouteData(routeID);
            if (rd != null) {
                routeToFind = new GCRoute(mAppContext, mMapView, rd);
                routeToFind.initialize();
                mLoadedRoutes.add(routeToFind);
            }
        }
        return routeToFind;
    }

    /**
     * Copies the route in the database, then loads, initializes and draws the copy and counts it
     * as a new route.
     */
    public synchronized void duplicateRoute(long routeId) {
        long newId = GCRoute.createDBCopy(routeId, mAppContext);
        RouteData rd = getRouteData(newId);
        GCRoute newRoute = new GCRoute(mAppContext, mMapView, rd);

        newRoute.initialize();
        mLoadedRoutes.add(newRoute);
        newRoute.drawLayer();
        mRoutesCount++;  //  counter of routes
    }

    /**
     * Centers with animation on the first stop's measure position and opens that stop's info
     * window; the return inside the loop stops after the first stop.
     */
    public synchronized void centerRouteById(long routeId) {
        myGeoPoint mapCenterLocation = null;
        final GCRoute route = findRouteByID(routeId);
        if (route != null && route.getRouteStops().size() > 0)
            mapCenterLocation = route.getRouteStops().get(0).getToMeasurePosition();
        if (mapCenterLocation != null) {
            SharedPreferences mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            boolean animation = true;
            mMapView.setMapCenter(mapCenterLocation, animation);
            // The route have to open the windows of the first stop
            List<GCRouteStop> stops = route.getRouteStops();

            for (GCRouteStop stop : stops) {
                stop.showInfoWindow();
            return; // for the momen show only the first wpt of the route
            }
        } else {
            Log.i(TAG, "NO POSITION OF THE FIRST STOP OF THE ROUTE WAS FOUND");
        }
    }

    /**
     * Stores the active stop index and rebuilds the route for navigation from that stop before
     * refreshing the navigation info.
     */
    public synchronized void setActiveStop(int activeStopIndex) {
        mCurrentRoute.getRouteData().setActiveStop(activeStopIndex);
        mCurrentRoute.initializeForNavigation(activeStopIndex);
        mCurrentRoute.updateRouteNavInfo(null);
    }

    /**
     * Collects the loaded routes containing a stop with this marker id, then redraws them. A route
     * holding the marker twice is listed and refreshed twice.
     */
    public synchronized void refreshRoutesContainingMarker(GCMarkerData markerData) {
        ArrayList<GCRoute> routeListToRefresh = new ArrayList<>();
        for (GCRoute route : mLoadedRoutes) {
            for (GCRouteStop stop : route.getRouteStops()) {
                if (stop.getMarkerData().getId() == markerData.getId()) {
                    routeListToRefresh.add(route);
                }
            }
        }
        for (GCRoute route : routeListToRefresh) {
            route.refreshDrawing();
        }
    }


    /**
     * Checks the sharing mode's precondition before exporting: mode 2 needs a logged-in account
     * and mode 1 an active live sharing session, otherwise a warning is shown and nothing is
     * shared. The format popup then calls createKmlRoute with type 0 for value 13 and type 1 for
     * value 14.
     */
    public void downloadRouteForSharing(View v, Activity mContext, long routeID, final int sharingMode) {
        // If sending using gec account and if user has not the gec account, display the warning and return;
        if (sharingMode == 2 && (!GECServer.get().isUserLoggedIn())) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(v.getContext());

            builder.setMessage(v.getContext().getString(R.string.ls_gecaccountuploadwarning)).setTitle(v.getContext().getString(R.string.share));
            builder.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog warningDialog = builder.create();
            warningDialog.show();
            return;
        }
        if (sharingMode == 1 && (!FriendsManager.get().getIsActive())) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(v.getContext());

            builder.setMessage(v.getContext().getString(R.string.ls_livesharingwarning)).setTitle(v.getContext().getString(R.string.share));
            builder.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog warningDialog = builder.create();
            warningDialog.show();
            return;
        }

        final GCRoute shareRoute = findRouteByID(routeID);
        // Route info is refreshed before export so the totals in the file and the message text are
        // current.
        shareRoute.updateRouteInfo();



        String sharetitle = v.getContext().getString(R.string.share);
        DialogPopup newFragment;
        FragmentTransaction ft = mContext.getFragmentManager().beginTransaction();
        newFragment = DialogPopup.newInstanceRecPopup(32, v.getLeft(), v.getTop());
        newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
            @Override
            public void returnValue(int value) {
                if (value == 13) {
                    // Shared as GPX
                    createKmlRoute(shareRoute, 0, sharingMode);
                }
                if (value == 14) {
                    // Shared as KMZ
                    createKmlRoute(shareRoute, 1, sharingMode);
                }

            }
        });
        newFragment.show(ft, "popup");

    }

    /**
     * Writes the route to a KMZ file for type 1 and to a GPX file otherwise, then sends the path
     * by sharing mode: 0 opens a system chooser, 1 passes it to live sharing, 2 and 3 open
     * SendToGECAccountActivity with SENDTOPF false or true. Other modes only write the file.
     */
    public void createKmlRoute(GCRoute exportRoute, int kmlType, final int sharingMode) {
        String kmlPath = null;

        if (kmlType == 1) {
            KmlManager mKmlManager = new KmlManager(mAppContext);
            kmlPath = mKmlManager.createKMZforRoute(exportRoute);
        }
  else {
            GpxManager mGcpxManager = new GpxManager(mAppContext);
            kmlPath = mGcpxManager.createGPXforRoute(exportRoute);
        }
        if (sharingMode == 0) {
            // share the file with the selected app
            ArrayList<Uri> files = new ArrayList<Uri>();
            // The authority is the package name plus a fixed suffix and must match the
            // FileProvider declared in the manifest, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(mAppContext, mAppContext.getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(kmlPath));
            files.add(fileUri);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mAppContext.getString(R.string.routeshare));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareRouteTextEmail(exportRoute));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            shareIntent.setType("text/plain");
            Intent chooser = Intent.createChooser(shareIntent, mAppContext.getString(R.string.send_to));

            Intent myIntent = new Intent(mAppContext, SendToGECAccountActivity.class);
            myIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            List<Intent> ls = new ArrayList<Intent>();
            ls.add(myIntent);

            // convert intent to an array
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, ls.toArray(new Parcelable[ls.size()]));
            mAppContext.startActivity(chooser);

        } else if (sharingMode == 1) {
            // Send the file to live sharing
            if (kmlPath != null && kmlPath.length() > 1) {
                FriendsManager.get().startLiveSharing("ShareFile", false, kmlPath);
            }
        } else if (sharingMode == 2 || sharingMode == 3) {

            // share the file with the selected app
            ArrayList<Uri> files = new ArrayList<Uri>();
            Uri fileUri = FileProvider.getUriForFile(mAppContext, mAppContext.getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(kmlPath));
            files.add(fileUri);

            Intent myIntent = new Intent(mAppContext, SendToGECAccountActivity.class);
            myIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            if (sharingMode == 2) {

                myIntent.putExtra("SENDTOPF", false);

            } else if (sharingMode == 3) {
                myIntent.putExtra("SENDTOPF", true);
            }
            mAppContext.startActivity(myIntent);
        }

    }
    /**
     * Builds the message body from the route's name, description, total distance and total time,
     * followed by the opening instructions. The store link and the per-app-type template are
     * looked up by resource name, and the link fills the template's format argument.
     */
    private String shareRouteTextEmail(GCRoute route) {
        String emailText;
        emailText = mAppContext.getString(R.string.name) + ": " + route.getRouteData().getName() + "\n";

        // route description
        emailText += mAppContext.getString(R.string.description) + ": " + route.getRouteData().getDescription() + "\n";

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        emailText += mAppContext.getString(R.string.distancetotal_track_details) +" " +  Utility.distanceString(route.getRouteData().getDistanceTotal(), true) + "\n";
        emailText += mAppContext.getString(R.string.tempo_totale)+ ": " + Utility.elapsedTimeString(route.getRouteData().getTimeTotal()) + "\n \n \n";

        emailText += mAppContext.getString(R.string.instructions_openfile) + "\n \n";

        int resourceId = mAppContext.getResources().getIdentifier("googleplay_link", "string", mAppContext.getPackageName());
        String str = mAppContext.getString(resourceId);


        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            int terraEmailStringId = mAppContext.getResources().getIdentifier("terra_shared_by_email", "string", mAppContext.getPackageName());
            emailText += String.format(mAppContext.getString(terraEmailStringId), str) + "\n";
        } else {
            int aquaEmailStringId = mAppContext.getResources().getIdentifier("aqua_shared_by_email", "string", mAppContext.getPackageName());
            emailText += String.format(mAppContext.getString(aquaEmailStringId), str) + "\n";
        }

        return (emailText);
    }

    /**
     * Tells listeners that the route limit stopped a new route.
     */
    private void sendProLimitsExceeded() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }


    public myAnnotationLayer getRoutePointsLayer() {
        return mPointAnnotationLayer;
    }

    public myAnnotationLayer getRouteLinesLayer() {
        return mLineAnnotationLayer;
    }

    public myAnnotationLayer getRouteDashedLinesLayer() {
        return mDashedLineAnnotationLayer;
    }

    /**
     * Parses a tapped stop id. Normally the route id is the text before the last '_': "42_7" gives
     * route "42" and user part "7". With "VisibleWpt" the route id starts after that 10-character
     * marker: "VisibleWpt42_7" also gives "42". "-1" selects the route being edited; any other
     * non-numeric id throws NumberFormatException. Returns true whenever a route is found, even if
     * the stop is not.
     */
    public boolean onRouteStopClicked(myGeoPoint position, String id)  {

        String routeId;
        GCRoute route;

        int index = id.lastIndexOf("_");

        if (!id.contains("VisibleWpt")) {
             routeId = id.substring(0,index);
        } else {
            routeId = id.substring(id.lastIndexOf("VisibleWpt") + 10 , id.lastIndexOf("_"));
        }

        String userId = id.substring( id.lastIndexOf("_") + 1);

        if (routeId != null) {

            if (routeId.equals("-1")){
                route = getCurrentRoute();
            } else {
                route = findRouteByID(Long.parseLong(routeId));
            }
            if (route != null) {
                // get the Line or the Stop relative to the Layer ID string selected
                GCRouteStop mStopSelected = route.getStopByGECId(id);

                if (mStopSelected != null) {
                    // A tapped stop is marked selected only during editing of a route in mode 0.
                    if ((isEditing()) && (route.getRouteMode() == 0)) {
                        mStopSelected.setEditSelected(true);
                    }

                    MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                    mStopSelected.showInfoWindow(position, 0, 0);



                }
                Log.i(TAG, userId);
                return true;
            }
        }
        return false;
    }

    /**
     * Same parsing as onRouteStopClicked for quality stops. The text before the last '_' is also
     * checked for "-1", and the user part skips two characters after the last '_'.
     */
    public boolean onRouteQualityStopClicked(myGeoPoint position, String id)  {

        String routeId;
        String additionalId;
        GCRoute route;

        int index = id.lastIndexOf("_");

        if (!id.contains("VisibleWpt")) {
            routeId = id.substring(0,index);
        } else {
            routeId = id.substring(id.lastIndexOf("VisibleWpt") + 10 , id.lastIndexOf("_"));
        }

        additionalId = id.substring(0, id.lastIndexOf("_"));


        String userId = id.substring(  id.lastIndexOf("_") + 2);

        if (routeId != null || additionalId != null) {

            if (additionalId.equals("-1") || routeId.equals("-1")){
                route = getCurrentRoute();
            } else {
                route = findRouteByID(Long.parseLong(routeId));
            }
            if (route != null) {
                // get the Line or the Stop relative to the Layer ID string selected
                GCRouteStop mStopSelected = route.getQualityStopByGECId(id);

                if (mStopSelected != null) {

                    MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());

                    mStopSelected.showInfoWindow(position, 0, 0);



                } else {
                    Log.d(TAG, "TESTTAP Quality stop not found");

                }
                Log.i(TAG, userId);
                return true;

            } else {
                Log.d(TAG, "TESTTAP Route not found");
            }
        }
        return false;
    }

    /**
     * Assumes the "VisibleWpt<routeId>_<user>" form and looks up a stored route only, never the
     * route being edited by "-1".
     */
    public boolean onRouteStopLongPressed(myGeoPoint position, String id)  {

        String routeId;
        GCRoute route;

        routeId = id.substring(id.lastIndexOf("VisibleWpt") + 10 , id.lastIndexOf("_"));
        String userId = id.substring(  id.lastIndexOf("_") + 1);

        if (routeId != null) {

            route = findRouteByID(Long.parseLong(routeId));

            if (route != null) {
                // get the Line or the Stop relative to the Layer ID string selected
                GCRouteStop mStopSelected = route.getStopByGECId(id);

                if (mStopSelected != null) {

                    MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                    mStopSelected.showInfoWindow(position, 0, 0);



                }
                Log.i(TAG, userId);
                return true;
            }
        }
        return false;
    }
    // This Line position is where the click has occurred only when we are inside a line, NOT necessarily on it.
    // To be computed instead from closest conn line to the GCRoute line is snapped
    public boolean onRouteLineClicked(myGeoPoint position, String id)  {
        // Parses a tapped line id. Without "route_feature" the route id is the text before the
        // last '_'; with it the route id is the text after, so "route_feature_42" gives "42". The
        // text before the last '_' equal to "-1" selects the route being edited. An id without '_'
        // past position 0 returns false.
        String routeId;
        String additionalId;
        GCRoute route;
        int index = id.lastIndexOf("_");
        Log.v(TAG, "id edit route : "+ id);

        if (index > 0){

            if(!id.contains("route_feature")){
                routeId = id.substring(0, index);
            }else {
                routeId = id.substring(index + 1,id.length());
               }
            additionalId = id.substring(0,index);


            }
        else {
             routeId = null;
             additionalId = null;
        }
        if (routeId != null || additionalId != null) {
            if (additionalId.equals("-1")){
                route = getCurrentRoute();
            } else {
                route = findRouteByID(Long.parseLong(routeId));
            }
            Log.v(TAG, "routeID : "+ routeId);
            if ((route != null) && (!route.getRouteConnectors().isEmpty())) {
              Log.v(TAG, "  route exist "+id);


                    // The info window for the hit connector opens only for a route not in mode 0
                    // while no session is active; when no connector matches, the first connector's
                    // info opens instead.
                    GCRouteConnector mFeatColl = route.getConnectorByGECId(id);

             if (mFeatColl != null) {

                    if ((route.getRouteMode() != 0) && (!isEditing()))   {

                        MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                        mFeatColl.showInfoWindow(position, 0, 0);
                      }

             }else { // if cannot select exactly the line and find the line ID, pop-up comes with the info about the first connector
                       mFeatColl = route.getRouteConnectors().get(0);
                       if (mFeatColl != null) {
                           MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                           mFeatColl.showInfoWindow(position, 0, 0);
                       }

            }

           return true;

            }
        }


        return false;
    }

    /**
     * Same id parsing as onRouteLineClicked for quality lines. A matched connector always opens
     * its info window, with the object list built only outside editing; with no match, outside
     * editing the first connector's info opens, and otherwise the current route's connector is
     * split at the tapped position.
     */
    public boolean onRouteQualityLineClicked(myGeoPoint position, String id)  {
        String additionalId;
        GCRoute route;
        String routeId;
        int index = id.lastIndexOf("_");
        Log.v(TAG, "id edit route : "+ id);

        if (index > 0){

            if(!id.contains("route_feature")){
                routeId = id.substring(0, index);
            }else {
                routeId = id.substring(index + 1,id.length());
            }
            additionalId = id.substring(0,index);


        }
        else {
            routeId = null;
            additionalId = null;
        }
        if (routeId != null || additionalId != null) {
            if (additionalId.equals("-1") || routeId.equals("-1")){
                route = getCurrentRoute();
            } else {
                route = findRouteByID(Long.parseLong(routeId));
            }
            Log.v(TAG, "routeID : "+ routeId);
            if ((route != null) && (!route.getRouteConnectors().isEmpty())) {

                GCRouteConnector mFeatColl = route.getQualityConnectorByGECId(id);

                if (mFeatColl != null) {

                    if ((route.getRouteMode() != 0) && (!isEditing()))   {

                        MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                        mFeatColl.showInfoWindow(position, 0, 0);
                    }else {

                        mFeatColl.showInfoWindow(position, 0, 0);
                    }




                }else if (route.getRouteConnectors().get(0) != null) { // if cannot select exactly the line and find the line ID, the first connector is used
                    if ((route.getRouteMode() != 0) && (!isEditing())) {
                        MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, route.getRouteData());
                        route.getRouteConnectors().get(0).showInfoWindow(position, 0, 0);
                    } else {
                        getCurrentRoute().splitRouteConnector(position, mFeatColl);
                    }
                    Log.v(TAG, "  route normal: "+ id);
                }

                return true;

            }
        }


        return false;
    }

    /**
     * A long press on a connector splits it at the pressed position, but only when the route is
     * the current one and it is in mode 0 or a session is active.
     */
    public boolean onRouteLineLongPressed(myGeoPoint position, String id)  {
        String routeId;
        String additionalId;
        GCRoute route;
        int index = id.lastIndexOf("_");
        Log.v(TAG, "id edit route : "+ id);

        if (index > 0){

            if(!id.contains("route_feature")){
                routeId = id.substring(0, index);
            }else {
                routeId = id.substring(index + 1,id.length());
            }
            additionalId = id.substring(0,index);


        }
        else {
            routeId = null;
            additionalId = null;
        }
        if (routeId != null || additionalId != null) {
            if (additionalId.equals("-1")){
                route = getCurrentRoute();
            } else {
                route = findRouteByID(Long.parseLong(routeId));
            }
            Log.v(TAG, "routeID : "+ routeId);
            if ((route != null) && (!route.getRouteConnectors().isEmpty())) {
                Log.v(TAG, "  route exist "+id);


                GCRouteConnector mFeatColl = route.getConnectorByGECId(id);

                if (mFeatColl != null) {

                    if (((route.getRouteMode() == 0) || (isEditing())) && (route == getCurrentRoute()))   {

                        getCurrentRoute().splitRouteConnector (position, mFeatColl);
                        Log.v(TAG, "  route edit split: "+id);
                    }

                }else {
                    route.getRouteConnectors().get(0);
                }

                return true;

            }
        }


        return false;
    }


    /**
     * Replaces the placeholder stop added before the calculation with the calculated path, on the
     * UI thread and only during editing. The placeholder and the last connector are removed; the
     * stop before it takes the issue type and level of path point 0; points 1 to n-1 are added
     * silently. In auto mode intermediate points are system points and only the last is a user
     * point, with system connectors; manual mode makes every point a user point with user
     * connectors. With 4 path points, 3 stops are added. The placeholder's name moves to the new
     * last stop.
     */
    @Override
    public void onPathCalculated(ArrayList<AStarFinalPoint> finalPathPoints) {

        if ((mCurrentRoute != null) && (isEditing())) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tempStopName = "";
                    // remove the onhold point and substite it with the new Astar result

                    tempStopName = (mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).getMarkerData().getName() != null) ? mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).getMarkerData().getName() : "";

                    // must remove the last stop and its connector
                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).hide();
                    mCurrentRoute.getRouteStopsRaw().remove(mCurrentRoute.getRouteStopsRaw().size() - 1);
                    mCurrentRoute.getRouteConnectors().get(mCurrentRoute.getRouteConnectors().size() - 1).hide();
                    mCurrentRoute.getRouteConnectors().remove(mCurrentRoute.getRouteConnectors().size() - 1);

                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).setIssueType(GCRoute.getIssueTypeFromAstarIssueType(finalPathPoints.get(0).getTypeOfissue())); // 0 is always the starting point
                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).setIssueLevel(GCRoute.getIssueLevelFromAstarQualityType(finalPathPoints.get(0).getQualityLevel())); // 0 is always the starting point

                    myGeoPoint lastStopPosition;
                    for (int i = 1; i < finalPathPoints.size(); i++) {
                        lastStopPosition = new myGeoPoint(finalPathPoints.get(i).getLatitude(), finalPathPoints.get(i).getLongitude());

                        if (isEditingModeAuto()) {
                            if (i == (finalPathPoints.size() - 1)) { // this is the last one you have to set is fake to false
                                mCurrentRoute.addNewRouteStopSilently(finalPathPoints.get(i), GCRouteStop.PointEditType.PointEditType_User, GCRouteStop.ConnectorEditType.ConnectorLineType_System);
                            } else {
                                mCurrentRoute.addNewRouteStopSilently(finalPathPoints.get(i), GCRouteStop.PointEditType.PointEditType_System, GCRouteStop.ConnectorEditType.ConnectorLineType_System);
                            }
                        } else { // we are in manual mode and this should become a user point
                            if (i == (finalPathPoints.size() - 1)) { // this is the last one you have to set is fake to false
                                mCurrentRoute.addNewRouteStopSilently(finalPathPoints.get(i), GCRouteStop.PointEditType.PointEditType_User, GCRouteStop.ConnectorEditType.ConnectorLineType_User);
                            } else {
                                mCurrentRoute.addNewRouteStopSilently(finalPathPoints.get(i), GCRouteStop.PointEditType.PointEditType_User, GCRouteStop.ConnectorEditType.ConnectorLineType_User);
                            }

                        }

                    }
                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1 ).getMarkerData().setName(tempStopName);
                    Log.d(TAG, "AStar Route found total Distance " + Utility.distanceString(mCurrentRoute.getRouteData().getDistanceTotal(), true));
                    mCurrentRoute.initializeForEditing();
                }
            });
        }
    }

    /**
     * Marks the last leg as having no path, on the UI thread and only during editing. The last
     * stop and connector are hidden, the last stop's connector type becomes no-path, and the
     * connector is reinitialized before the route is redrawn for editing. The route must have at
     * least one stop and one connector.
     */
    @Override
    public void onPathCalculationFailed(String message) {
        if ((mCurrentRoute != null) && (isEditing())) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hide the last stop and its connector and redraw the connector as no path
                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).hide();
                    mCurrentRoute.getRouteConnectors().get(mCurrentRoute.getRouteConnectors().size() - 1).hide();
                    mCurrentRoute.getRouteStopsRaw().get(mCurrentRoute.getRouteStopsRaw().size() - 1).setConnEditType( GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath);
                    mCurrentRoute.getRouteConnectors().get(mCurrentRoute.getRouteConnectors().size() - 1).initialize(mCurrentRoute);

                    mCurrentRoute.initializeForEditing();
                }
            });

        }
    }

    public boolean AutoEdit() {
        return true;
    }

}
