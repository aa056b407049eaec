/*
 * Wraps the Mapbox map view. The MapboxMap arrives asynchronously from getMapAsync, and every
 * camera, projection and style call goes through it, so those calls need the map to have arrived.
 * Readiness comes from the first non-zero size: a posted task marks the view ready, runs the
 * listener's setup with camera reports held back, reports the camera once, and then adds the
 * weather, coast-guard, Sail250 and buoy data to the style. onDraw paints the annotation layers in
 * priority order over the map, then a highlight ring and the user's location. Touches are split
 * between dragging an annotation of the drag layer and panning, which ends location tracking; GPS
 * fixes and the rotation sensor move the camera while tracking.
 */
package com.ixvimex.GCInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.CGLocal.AUSCGDataManager;
import com.ixvimex.CGLocal.CCGManager;
import com.ixvimex.CGLocal.DKDataManager;
import com.ixvimex.CGLocal.FRCGDataManager;
import com.ixvimex.CGLocal.FRRegDataManager;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.CGLocal.USCGDataManager;
import com.ixvimex.RotationGestureDetector;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.linePattern;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * The chart view. It owns the camera (centre, zoom, pitch, bearing and their limits) on top of the
 * map renderer, converts between screen pixels and positions, holds the annotation layers in
 * priority order, answers tap hit tests, drags draggable annotations, shows the user's location
 * and follows it, and keeps the chart display switches. Its listener hears when the view is laid
 * out and ready, every camera step and camera stop, taps, long presses, and the end of tracking
 * when the user pans.
 */
public class myMapView extends MapView {
    /**
     * Checked by the map screen and the tile database, which close the screen and refuse tile
     * lookups below 1024. Nothing in this app sets it.
     */
    public static int size;

    /**
     * Chart attribute names and their labels, e.g. CATBRG_1 → "Fixed bridge". A name with no
     * entry is its own label.
     */
    public static final Map<String, String> languageTable = new HashMap<String, String>() {
        {
            put("BRIDGE", "Bridge");
            put("CATBRG_1", "Fixed bridge");
            put("CATBRG_2", "Opening bridge");
            put("CATBRG_3", "Swing bridge");
            put("CATBRG_4", "Lifting bridge");
            put("CATBRG_5", "Bascule bridge");
            put("CATBRG_6", "Pontoon bridge");
            put("CATBRG_7", "Draw bridge");
            // Labels with %s are format patterns that take the attribute's value.
            put("MI_VERCLR", "Vertical clearance: %s");
            put("MI_VERCCL", "Vertical clearance closed: %s");
            put("MI_HORCLR", "Horizontal clearance: %s");
            put("MI_WTWDIS", "Waterway distance: %s");
            put("MI_HEIGHT", "Height: %s");
        }

        @Override
        public String get(Object key) {
            String label = super.get(key);
            // A missing key that is not a String still gives null; only String keys fall back to
            // themselves.
            return label != null || !(key instanceof String) ? label : (String) key;
        }
    };

    /**
     * Static, so every map view shares one highlighted route; the setter stores null as "".
     */
    private static String sHighlightedOSMRoute = "";
    /**
     * The tag this view uses to start and stop GPS updates; both calls pass the same tag and
     * receiver.
     */
    private static final String LOCATION_TAG = "myMapView";

    private MapboxMap mMap;
    private myMapListener mListener;
    /**
     * Set once, in the task posted after the first non-zero size. It gates the listener callbacks
     * and all style work.
     */
    private boolean mReady;
    /**
     * True only while onMapReady runs, so the camera move and idle events it causes are not passed
     * on.
     */
    private boolean mSettingUp;
    /**
     * Kept in creation order; layersInDrawingOrder sorts a copy for each draw and hit test.
     */
    private final List<myAnnotationLayer> mLayers = new ArrayList<>();
    /**
     * Created lazily at a priority above every factory layer. It is never put into mLayers and is
     * always appended last.
     */
    private myDraggableAnnotationLayer mDragLayer;
    /**
     * One paint is shared by all layers, the highlight ring and the location arrow, so each drawer
     * sets style and colour before use.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // touch
    private myAnnotation mDragCandidate;
    private boolean mDragging;
    private boolean mPanning;
    /**
     * mGrabDX and mGrabDY hold the offset from the finger to the annotation's pixel at drag start,
     * so the annotation keeps that offset instead of jumping under the finger.
     */
    private float mDownX, mDownY, mGrabDX, mGrabDY;
    /**
     * How far in pixels the finger must travel from touch-down before a move counts as a drag or a
     * pan.
     */
    private final int mTouchSlop;

    // location
    private LocationUpdatesService mGPSService;
    private final GPSServiceReceiver mLocationReceiver = new GPSServiceReceiver() {
        @Override
        public void onLocationReceive(Location loc) {
            // Each fix goes to onUserLocation, which keeps it and follows it while tracking.
            onUserLocation(loc);
        }
    };
    private boolean mShowsUserLocation;
    /**
     * Same codes as the gpsStatus of setUserTrackingMode: 0 off, 1 north up, 2 turned.
     */
    private int mTrackingMode;
    private int mRotationMode;
    private Location mLastLocation;
    private Drawable mUserLocationIcon;
    /**
     * Mirrors whether the compass listener is registered, so updateCompass registers and
     * unregisters only on a change.
     */
    private boolean mCompassOn;
    private final SensorEventListener mCompassListener = new SensorEventListener() {
        private final float[] rotation = new float[9];
        private final float[] orientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            // orientation[0] is the azimuth in radians, from -π to π.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            float azimuth = (float) Math.toDegrees(orientation[0]);
            // The smallest angle between azimuth and bearing, 0 to 180. Example: azimuth 359,
            // bearing 1: (358 % 360 + 540) % 360 = 178, and |178 - 180| = 2. Azimuth -10 against
            // bearing 350 gives 0.
            double turn = Math.abs(((azimuth - camera().bearing) % 360 + 540) % 360 - 180);
            // Turns under 2 degrees are skipped so that sensor jitter does not keep moving the
            // camera.
            if (turn >= 2)
                applyCamera(CameraUpdateFactory.bearingTo(azimuth), false);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // chart display switches
    private int mMapAppearance;
    /**
     * Land opacity, depth unit, the satellite switch and the satellite, SL3D and raster
     * transparencies are set only by their setters; reloadSettings leaves them at their last
     * values.
     */
    private int mDepthColours;
    /**
     * Null until setMapLandOpacity is called.
     */
    private String mLandOpacity;
    private boolean mContours = true;
    private boolean mDrawShadows = true;
    private boolean mDrawRasters;
    private boolean mUseAreaPattern = true;
    private int mPerspective;
    private float mMtSafety;
    private Utility.depthUnitEnum mDepthUnit;
    private int mIconZoom;
    private int mTextZoom;
    private boolean mSatelliteActive;
    private int mSatelliteTransparency;
    private int mSl3dTransparency;
    private int mRasterOptionalTransparency;
    private boolean mSL3DFishing;
    private boolean mSLHBFishing;
    private boolean mItalyFishing;
    private boolean mUsaceActive;
    private boolean mUsaceFading;
    private int mUsaceDateLimit;
    /**
     * Read again by reloadSettings and refreshUSCGDisplay from "USCGEnabled".
     */
    private boolean mUscgVisible;
    /**
     * Ringed in yellow by onDraw while set and while it has a coordinate.
     */
    private MapObject mHighlightedLocalData;

    // data layers of the style
    private static final List<Class<? extends LocalDataManager>> COAST_GUARD_DATA = Arrays.asList(USCGDataManager.class,
            CCGManager.class, FRCGDataManager.class, FRRegDataManager.class, DKDataManager.class, AUSCGDataManager.class);
    /**
     * The prefix of the image names for each weather type. Winds and gusts share "Wind", so
     * whichever is shown first adds the images for both; a type missing here gets no images.
     */
    private static final Map<WeatherManager.WeatherType, String> WEATHER_IMAGES = new HashMap<WeatherManager.WeatherType, String>() {
        {
            put(WeatherManager.WeatherType.WeatherCurrents, "Current");
            put(WeatherManager.WeatherType.WeatherWinds, "Wind");
            put(WeatherManager.WeatherType.WeatherGust, "Wind");
            put(WeatherManager.WeatherType.WeatherWaves, "Wave");
            put(WeatherManager.WeatherType.WeatherSSTemperature, "SSTemperature");
            put(WeatherManager.WeatherType.WeatherSeaSalinity, "Salinity");
        }
    };
    /**
     * Null until addWeatherLayers runs; the ready task and refreshWeatherDisplay use that to build
     * the layers only once.
     */
    private SymbolLayer mWeatherLayer;
    private HeatmapLayer mWeatherHeatmapLayer;
    /**
     * Null until the first refreshBuoysWeatherOverlayDisplay after readiness, which creates the
     * source and its layer once.
     */
    private GeoJsonSource mWeatherBuoysSource;
    private final RotationGestureDetector mRotationDetector = new RotationGestureDetector(delta -> {
        // fingers turning clockwise on screen turn the map with them
        if (mMap.getUiSettings().isRotateGesturesEnabled())
            applyCamera(CameraUpdateFactory.bearingTo(camera().bearing - delta), false);
    });

    public myMapView(Context context) {
        super(context);
        // Android's scaled touch slop for this context, in pixels.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The map comes later. Until it does, mMap is null, and camera, projection and style calls
        // cannot run.
        getMapAsync(map -> {
            mMap = map;
            mMap.addOnCameraMoveListener(() -> {
                // Camera steps reach the listener only after readiness and outside setup.
                if (mReady && !mSettingUp && mListener != null)
                    mListener.onRegionIsChanging();
            });
            mMap.addOnCameraIdleListener(() -> {
                if (mReady && !mSettingUp && mListener != null)
                    mListener.onRegionDidChange();
            });
            // The listener's answer tells Mapbox whether the tap was used. When the view is not
            // ready or has no listener, the result is false and the tap goes on.
            mMap.addOnMapClickListener(p -> mReady && mListener != null && mListener.handleSingleTap(new myGeoPoint(p.getLatitude(), p.getLongitude())));
            mMap.addOnMapLongClickListener(p -> mReady && mListener != null && mListener.handleLongPress(new myGeoPoint(p.getLatitude(), p.getLongitude())));
        });
        // Loads the switches and the boat icon from the settings before the map or layout exist.
        reloadSettings();
        refreshUserLocationIcons();
    }

    // ------------------------------------------------------------------ statics

    private static SharedPreferences prefs(Context context) {
        // The same settings file that myLocationOverlay reads.
        return context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        // Uses the application context so that static helpers work without a view.
        return prefs(ApplicationContextProvider.getContext());
    }

    /** The coast guards' notices are off, whatever their own switches say, while the settings' main notices switch is. */
    public static boolean noticesSwitchedOff(Context context, Class<? extends LocalDataManager> type) {
        // The main switch "CGData_on_off" defaults to false, so coast-guard data stays off until
        // it is set true. Any other data type never counts as switched off here.
        return COAST_GUARD_DATA.contains(type) && !prefs(context).getBoolean("CGData_on_off", false);
    }

    /** The OSM route drawn highlighted, "" for none. */
    public static String highlightedOSMRoute() {
        return sHighlightedOSMRoute;
    }

    /** The map icon size setting (0-80, shown at (v + 70) %). */
    public static int mapIconZoomFactor() {
        return prefs().getInt("mapsIconSizeZoomFactor", MobileAppConstants.MAPICONS_SIZE_DEFAULT);
    }

    /** The map text size setting (0-80, shown at (v + 70) %). */
    public static int mapTextZoomFactor() {
        return prefs().getInt("mapsTextSizeZoomFactor", MobileAppConstants.MAPTEXT_SIZE_DEFAULT);
    }

    public static boolean mapUseAreaPattern() {
        return prefs().getBoolean("mapsUsePattern", true);
    }

    // ------------------------------------------------------------------ map and listener

    public MapboxMap getMapBoxMap() {
        // Null until the getMapAsync callback runs.
        return mMap;
    }

    /** True once the view has been laid out and onMapReady was sent. */
    public boolean isReady() {
        return mReady;
    }

    public void setMapListener(myMapListener listener) {
        // onMapReady is sent only once, from the readiness task, so a listener set after that task
        // has run never receives it.
        mListener = listener;
    }

    public myMapListener getMapListener() {
        return mListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first positive size starts readiness; later size changes just reposition the
        // info windows.
        if (!mReady && w > 0 && h > 0) {
            // After the layout pass that gave the size, so the camera set during it is in place.
            post(() -> {
                // Two size changes before the task runs post two tasks; the second returns here.
                if (mReady)
                    return;
                mReady = true;
                // Camera moves made while the listener sets itself up are reported once, after it.
                mSettingUp = true;
                // finally resets mSettingUp even when onMapReady throws, so camera reports are not
                // blocked for good.
                try {
                    if (mListener != null)
                        mListener.onMapReady();
                } finally {
                    mSettingUp = false;
                }
                // Example: onMapReady sets the centre and zoom; those moves go unreported, then
                // this pair reports the final camera once.
                if (mListener != null) {
                    mListener.onRegionIsChanging();
                    mListener.onRegionDidChange();
                }
                // the style's data layers, now that the managers exist
                if (mWeatherLayer == null)
                    refreshWeatherDisplay();
                // The coast-guard and Sail250 data come next, then the weather buoys.
                refreshUSCGDisplay();
                refreshSail250Display();
                reloadBuoysWeatherOverlayDisplay();
            });
        }
        // Runs on every size change so that open windows follow the new pixel positions.
        myInfoWindow.refreshInfoWindows(this);
    }

    @Override
    public void onDestroy() {
        // Tracking is cleared before updateCompass, so the compass listener is unregistered too.
        updateLocationUpdates(false);
        mTrackingMode = 0;
        updateCompass();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ camera

    private CameraPosition camera() {
        // Needs the map from getMapAsync; every camera getter and setter goes through here.
        return mMap.getCameraPosition();
    }

    /**
     * animated glides with easeCamera; otherwise moveCamera jumps.
     */
    private void applyCamera(CameraUpdate update, boolean animated) {
        if (animated)
            mMap.easeCamera(update);
        else
            mMap.moveCamera(update);
    }

    private void applyCamera(final CameraPosition position, boolean animated) {
        applyCamera(CameraUpdateFactory.newCameraPosition(position), animated);
    }

    public myGeoPoint getMapCenter() {
        LatLng t = camera().target;
        return new myGeoPoint(t.getLatitude(), t.getLongitude());
    }

    public double getMapZoom() {
        return camera().zoom;
    }

    /** The whole zoom level (the zoom rounded down). */
    public int getMapZoomLevel() {
        // Example: zoom 12.7 gives level 12.
        return (int) Math.floor(camera().zoom);
    }

    public int getMapPitch() {
        // Tilt in whole degrees, rounded to the nearest.
        return (int) Math.round(camera().tilt);
    }

    /** The bearing in degrees clockwise from north. */
    public float getMapDirection() {
        return (float) camera().bearing;
    }

    public void setMapCenter(myIGeoPoint center, boolean animated) {
        if (center == null)
            return;
        // The builder starts from the current camera, so zoom, tilt and bearing keep their values.
        applyCamera(new CameraPosition.Builder(camera()).target(new LatLng(center.getLatitude(), center.getLongitude())).build(), animated);
    }

    public void setMapZoom(double zoom, boolean animated) {
        applyCamera(new CameraPosition.Builder(camera()).zoom(zoom).build(), animated);
    }

    public void setMapCenterAndZoom(myIGeoPoint center, double zoom, boolean animated) {
        // Unlike setMapCenter, this needs a non-null center.
        applyCamera(new CameraPosition.Builder(camera()).target(new LatLng(center.getLatitude(), center.getLongitude())).zoom(zoom).build(), animated);
    }

    public void setMapParameters(myIGeoPoint center, int zoom, int pitch, float bearing, boolean animated) {
        // A full new position: pitch and bearing are replaced rather than kept.
        applyCamera(new CameraPosition(new LatLng(center.getLatitude(), center.getLongitude()), zoom, pitch, bearing), animated);
    }

    public void zoomIn() {
        // Eases the camera in by one zoom level; zoomOut goes out by one.
        applyCamera(CameraUpdateFactory.zoomIn(), true);
    }

    public void zoomOut() {
        applyCamera(CameraUpdateFactory.zoomOut(), true);
    }

    public void setMaxZoomLevel(int zoom) {
        mMap.setMaxZoomPreference(zoom);
    }

    public void setMinZoomLevel(int zoom) {
        mMap.setMinZoomPreference(zoom);
    }

    public int getMaxZoomLevel() {
        // The Mapbox limit, truncated to an int.
        return (int) mMap.getMaxZoomLevel();
    }

    public int getMinZoomLevel() {
        return (int) mMap.getMinZoomLevel();
    }

    /** Without pitch the camera is also levelled. */
    public void enableMapPitch(boolean enable) {
        mMap.getUiSettings().setTiltGesturesEnabled(enable);
        // The tilt is reset at once, without animation.
        if (!enable && camera().tilt != 0)
            applyCamera(CameraUpdateFactory.tiltTo(0), false);
    }

    /** Without rotation the camera is also turned north up. */
    public void enableMapRotation(boolean enable) {
        mMap.getUiSettings().setRotateGesturesEnabled(enable);
        if (!enable && camera().bearing != 0)
            applyCamera(CameraUpdateFactory.bearingTo(0), false);
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        mMap.getUiSettings().setCompassMargins(left, top, right, bottom);
    }

    /** Centres the box and zooms so that it fits the view with a 10% margin. */
    public void zoomToBoundingBox(myBoundingBox box) {
        if (box == null)
            return;
        // Mercator x as a fraction of the world width: longitude -180 gives 0 and 180 gives 1.
        double west = mercatorX(box.getLonWest());
        double east = mercatorX(box.getLonEast());
        // A box across the antimeridian has east west of west. Example: west 170 (0.972), east
        // -170 (0.028); east becomes 1.028, a width of about 0.056.
        if (east < west)
            east += 1.0;
        double north = mercatorY(box.getLatNorth());
        double south = mercatorY(box.getLatSouth());
        // The world width in pixels at zoom 0, taken as 512 dp.
        double world0 = 512.0 * getResources().getDisplayMetrics().density;
        // 0.9 leaves the 10% margin, about 5% on each side.
        double w = Math.max(1, getWidth()) * 0.9, h = Math.max(1, getHeight()) * 0.9;
        // The zoom at which the box width fills w: width × world0 × 2^z = w. Example: a quarter of
        // the world, w = 972 and world0 = 1536 give log2(2.53), about 1.34. A box with no width
        // gets the maximum zoom.
        double zoomX = east - west > 0 ? Math.log(w / ((east - west) * world0)) / Math.log(2) : mMap.getMaxZoomLevel();
        double zoomY = south - north > 0 ? Math.log(h / ((south - north) * world0)) / Math.log(2) : mMap.getMaxZoomLevel();
        double cx = (west + east) / 2.0;
        // The centre may pass 1.0 for a box across the antimeridian. Example: a centre of 1.0
        // gives 180; anything above 180 wraps back by 360.
        double lon = cx * 360.0 - 180.0;
        if (lon > 180.0)
            lon -= 360.0;
        // The inverse Mercator of the mean y, 1 - 2y = 1 - (north + south), so the centre is the
        // Mercator middle, not the middle of the latitudes.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - (north + south)))));
        // The smaller zoom makes both sides fit.
        applyCamera(new CameraPosition.Builder(camera()).target(new LatLng(lat, lon)).zoom(Math.min(zoomX, zoomY)).build(), true);
    }

    /** Zooms to the box of every position in the features. */
    public void zoomToFeatures(FeatureCollection features) {
        if (features == null || features.features() == null)
            return;
        List<myGeoPoint> pts = new ArrayList<>();
        // A feature without geometry adds no positions.
        for (Feature f : features.features())
            collectPoints(f.geometry(), pts);
        zoomToBoundingBox(myBoundingBox.fromGeoPoints(pts));
    }

    private static void collectPoints(Geometry g, List<myGeoPoint> out) {
        List<com.mapbox.geojson.Point> pts = new ArrayList<>();
        // Any other geometry type, such as a collection, adds nothing.
        if (g instanceof com.mapbox.geojson.Point)
            pts.add((com.mapbox.geojson.Point) g);
        else if (g instanceof LineString)
            pts.addAll(((LineString) g).coordinates());
        else if (g instanceof MultiPoint)
            pts.addAll(((MultiPoint) g).coordinates());
        else if (g instanceof Polygon)
            for (List<com.mapbox.geojson.Point> ring : ((Polygon) g).coordinates()) pts.addAll(ring);
        else if (g instanceof MultiLineString)
            for (List<com.mapbox.geojson.Point> line : ((MultiLineString) g).coordinates()) pts.addAll(line);
        else if (g instanceof MultiPolygon)
            for (List<List<com.mapbox.geojson.Point>> poly : ((MultiPolygon) g).coordinates())
                for (List<com.mapbox.geojson.Point> ring : poly) pts.addAll(ring);
        for (com.mapbox.geojson.Point p : pts)
            out.add(new myGeoPoint(p.latitude(), p.longitude()));
    }

    private static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        // Clamped to the Web-Mercator limit. y is 0 at the north limit, 0.5 at the equator and 1
        // at the south limit.
        double phi = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
    }

    // ------------------------------------------------------------------ projection

    /** The position under the view pixel (x, y). */
    public myGeoPoint fromPixels(int x, int y) {
        // The Mapbox projection already takes bearing and tilt into account.
        LatLng p = mMap.getProjection().fromScreenLocation(new PointF(x, y));
        return new myGeoPoint(p.getLatitude(), p.getLongitude());
    }

    /** The view pixel of the position, written into reuse when given. */
    public Point toPixels(myIGeoPoint position, Point reuse) {
        PointF p = mMap.getProjection().toScreenLocation(new LatLng(position.getLatitude(), position.getLongitude()));
        Point out = reuse != null ? reuse : new Point();
        // Rounded to the nearest pixel.
        out.set(Math.round(p.x), Math.round(p.y));
        return out;
    }

    /** The view's own pixel rectangle, (0, 0) to its width and height. */
    public Rect getIntrinsicScreenRect(Rect out) {
        Rect r = out != null ? out : new Rect();
        r.set(0, 0, getWidth(), getHeight());
        return r;
    }

    public myBoundingBox getBoundingBox() {
        return getBoundingBox(0);
    }

    /** The box around what the view shows, grown by margin pixels on each side. */
    public myBoundingBox getBoundingBox(int margin) {
        // All four corners are used because a turned or tilted camera does not show an area
        // aligned with north.
        int[][] corners = {{-margin, -margin}, {getWidth() + margin, -margin},
                {getWidth() + margin, getHeight() + margin}, {-margin, getHeight() + margin}};
        // Longitudes are taken relative to the camera centre and brought into -180..180, so a view
        // across the antimeridian gives one continuous range. Example: centre 179, corner -179: d
        // = -358 + 360 = 2.
        double center = camera().target.getLongitude();
        // n starts at -90 and s at 90 so that the first corner sets both; minD and maxD start at
        // the centre.
        double n = -90, s = 90, minD = 0, maxD = 0;
        for (int[] c : corners) {
            LatLng p = mMap.getProjection().fromScreenLocation(new PointF(c[0], c[1]));
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            double d = p.getLongitude() - center;
            if (d > 180) d -= 360;
            if (d < -180) d += 360;
            minD = Math.min(minD, d);
            maxD = Math.max(maxD, d);
        }
        // The world width in pixels at the current zoom. Example: zoom 0 at density 2 gives 1024,
        // less than the diagonal of a 1080 × 1920 view.
        double worldPx = 512.0 * getResources().getDisplayMetrics().density * Math.pow(2, camera().zoom);
        // When the view's diagonal reaches the world width, the box spans every longitude.
        if (Math.hypot(getWidth() + 2.0 * margin, getHeight() + 2.0 * margin) >= worldPx)
            return new myBoundingBox(n, 180.0, s, -180.0);
        double west = center + minD, east = center + maxD;
        // Wrapped back into range, so a box across the antimeridian has west greater than east.
        // Example: centre 179, maxD 2 gives east 181, then -179.
        if (west < -180) west += 360;
        if (east > 180) east -= 360;
        return new myBoundingBox(n, east, s, west);
    }

    // ------------------------------------------------------------------ annotations

    /** Registers a layer made by myAnnotationLayerFactory. */
    synchronized <T extends myAnnotationLayer> T addAnnotationLayer(T layer) {
        // Appended in creation order; any priority works because the sort happens when drawing.
        mLayers.add(layer);
        return layer;
    }

    synchronized myDraggableAnnotationLayer getDraggableAnnotationLayer() {
        // Lazily created one above the highest factory priority, and kept outside mLayers.
        if (mDragLayer == null)
            mDragLayer = new myDraggableAnnotationLayer(this, myAnnotationLayerFactory.highestPriority + 1);
        return mDragLayer;
    }

    /** Layers in drawing order: by priority, then in order of creation; the drag layer last. */
    private synchronized List<myAnnotationLayer> layersInDrawingOrder() {
        // A copy, so callers can iterate without holding the lock while layers are added.
        List<myAnnotationLayer> layers = new ArrayList<>(mLayers);
        // Collections.sort is stable, so layers of equal priority keep their creation order.
        Collections.sort(layers, (a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        if (mDragLayer != null)
            layers.add(mDragLayer);
        return layers;
    }

    /**
     * The annotations drawn within radius dp of the point, topmost first. Each comes as a map
     * object named by its id, with its type, title, position and (for a number id) object_id;
     * linkedElem is the annotation.
     */
    public ArrayList<MapObject> queryMapAnnotationAt(myGeoPoint point, float radius) {
        Point p = toPixels(point, null);
        // The radius is in dp, compared against screen pixels.
        float reach = radius * getResources().getDisplayMetrics().density;
        ArrayList<MapObject> hits = new ArrayList<>();
        List<myAnnotationLayer> layers = layersInDrawingOrder();
        // Backwards through the drawing order, so the topmost layer comes first.
        for (int l = layers.size() - 1; l >= 0; l--) {
            List<myAnnotation> annotations = layers.get(l).getAnnotations();
            // Later annotations of a layer are drawn over earlier ones, so this also runs
            // backwards.
            for (int i = annotations.size() - 1; i >= 0; i--) {
                myAnnotation a = annotations.get(i);
                if (a.screenDistance(this, p.x, p.y) > reach)
                    continue;
                // Markers report their own position. Other annotations report the tapped point,
                // which gives a distance of 0.
                myGeoPoint pos = a instanceof myMarker && a.getPosition() != null ? a.getPosition() : point;
                MapObject o = new MapObject(a.getGECId(), a.getTitle(), null, pos, point.distanceTo(pos));
                o.type = a.getGECType();
                o.linkedElem = a;
                // An id that is not a number, or a null id, gives object_id 0.
                try {
                    o.object_id = Long.parseLong(a.getGECId());
                } catch (NumberFormatException | NullPointerException e) {
                    o.object_id = 0;
                }
                hits.add(o);
            }
        }
        return hits;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are drawn after the base map and so appear over it.
        for (myAnnotationLayer layer : layersInDrawingOrder())
            layer.draw(canvas, mPaint);
        // Layers share mPaint, so any path effect left by one is cleared before the ring and the
        // location arrow.
        mPaint.setPathEffect(null);
        if (mHighlightedLocalData != null && mHighlightedLocalData.coord != null) {
            Point p = toPixels(mHighlightedLocalData.coord, null);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            mPaint.setColor(Color.YELLOW);
            // A 16 dp ring with a 3 dp stroke around the highlighted position.
            canvas.drawCircle(p.x, p.y, 16 * getResources().getDisplayMetrics().density, mPaint);
        }
        // Drawn last, over every annotation.
        drawUserLocation(canvas);
    }

    // ------------------------------------------------------------------ touches: drags and pans

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The rotation detector sees every event, drags included; it turns the map only while
        // rotate gestures are on.
        mRotationDetector.onTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mPanning = false;
                mDragging = false;
                // Only the drag layer is searched, within 10 dp of the finger.
                mDragCandidate = mDragLayer == null ? null
                        : mDragLayer.draggableAt(mDownX, mDownY, 10 * getResources().getDisplayMetrics().density);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: slop 24 px, finger 20 right and 15 down: hypot 25 > 24, so the finger
                // has moved.
                boolean moved = Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop;
                // A drag starts on the first move past the slop, and only while the candidate
                // still belongs to the drag layer.
                if (!mDragging && moved && mDragCandidate != null && mDragCandidate.mLayer == mDragLayer) {
                    mDragging = true;
                    Point at = toPixels(mDragCandidate.getPosition(), null);
                    // The offset from the finger to the annotation's pixel, kept for the whole
                    // drag.
                    mGrabDX = at.x - mDownX;
                    mGrabDY = at.y - mDownY;
                    // A cancel ends the gesture Mapbox started on touch-down, so the map does not
                    // pan under the drag; the events after it are consumed here.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    ((myDraggableAnnotation) mDragCandidate).onMarkerDragStart();
                }
                if (mDragging) {
                    moveDragged(event.getX(), event.getY());
                    return true;
                }
                // The first move past the slop without a drag counts as a pan, once per gesture.
                if (moved && !mPanning) {
                    mPanning = true;
                    // Panning ends tracking: the compass is switched off, and the listener hears
                    // gps 0 with rotation -1 for unchanged.
                    if (mTrackingMode != 0) {
                        mTrackingMode = 0;
                        updateCompass();
                        if (mListener != null)
                            mListener.onUserTrackingModeChange(0, -1);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag ends on up or cancel. The final position is applied before
                // onMarkerDragEnd, and the event is consumed because Mapbox has already had its
                // cancel.
                if (mDragging) {
                    mDragging = false;
                    moveDragged(event.getX(), event.getY());
                    myAnnotation dragged = mDragCandidate;
                    mDragCandidate = null;
                    ((myDraggableAnnotation) dragged).onMarkerDragEnd();
                    invalidate();
                    return true;
                }
                // For a tap or a pan the event goes on to Mapbox.
                mDragCandidate = null;
                break;
        }
        return super.onTouchEvent(event);
    }

    private void moveDragged(float x, float y) {
        // Only markers that have a graphic move. Other candidates go through a drag without moving
        // or getting onMarkerDrag calls.
        if (!(mDragCandidate instanceof myMarker) || ((myMarker) mDragCandidate).getGraphic() == null)
            return;
        // The finger position plus the grab offset, so the marker keeps its offset from the
        // finger.
        LatLng p = mMap.getProjection().fromScreenLocation(new PointF(x + mGrabDX, y + mGrabDY));
        ((myMarker) mDragCandidate).getGraphic().setLatLng(p);
        ((myDraggableAnnotation) mDragCandidate).onMarkerDrag();
        invalidate();
    }

    // ------------------------------------------------------------------ user location

    public void setGPSService(LocationUpdatesService service) {
        // Runs before the field changes, so updates stop on the old service.
        if (mGPSService != null && service != mGPSService)
            updateLocationUpdates(false);
        mGPSService = service;
        // Starts updates on the new service if showing or tracking wants them.
        updateLocationUpdates(true);
    }

    public void setShowsUserLocation(boolean show) {
        mShowsUserLocation = show;
        // Updates start or stop to match the new flag.
        updateLocationUpdates(true);
        postInvalidate();
    }

    public boolean isShowingUserLocation() {
        return mShowsUserLocation;
    }

    /**
     * gpsStatus 0 leaves the camera alone, 1 keeps the location centred north up, 2 keeps it
     * centred and turns the map to the course (rotationMode 1) or to the device compass
     * (rotationMode 0).
     */
    public void setUserTrackingMode(int gpsStatus, int rotationMode) {
        mTrackingMode = gpsStatus;
        mRotationMode = rotationMode;
        updateLocationUpdates(true);
        updateCompass();
        // With a fix, the camera follows at once. With no fix in mode 1, only the bearing is
        // turned north, gliding.
        if (mLastLocation != null && gpsStatus != 0)
            follow(mLastLocation);
        else if (gpsStatus == 1 && camera().bearing != 0)
            applyCamera(CameraUpdateFactory.bearingTo(0), true);
    }

    /** Reloads the boat icon chosen in the settings ("myboat_icon"). */
    public void refreshUserLocationIcons() {
        String name = prefs(getContext()).getString("myboat_icon", "myboat_icon_motor");
        // The drawable is looked up by name. An unknown name gives id 0, a null icon, and the red
        // arrow drawn instead.
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        // mutate() gives this view its own drawable state before setBounds changes it.
        mUserLocationIcon = id != 0 ? getResources().getDrawable(id, null).mutate() : null;
        postInvalidate();
    }

    private void updateLocationUpdates(boolean allowed) {
        if (mGPSService == null)
            return;
        // Updates are wanted while showing the location or tracking; allowed false always stops
        // them.
        boolean wanted = allowed && (mShowsUserLocation || mTrackingMode != 0);
        if (wanted)
            mGPSService.startGPSService(LOCATION_TAG, mLocationReceiver);
        else if (mLocationReceiver.isRegistered())
            mGPSService.stopGPSService(LOCATION_TAG, mLocationReceiver);
    }

    /** The compass turns the map only while tracking with compass rotation. */
    private void updateCompass() {
        boolean wanted = mTrackingMode == 2 && mRotationMode == 0;
        // Nothing to do when the sensor state already matches.
        if (wanted == mCompassOn)
            return;
        SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // registerListener returns false on failure, so mCompassOn stays false and a later call
        // tries again. Without a rotation-vector sensor the compass stays off.
        if (wanted && sensor != null)
            mCompassOn = sensors.registerListener(mCompassListener, sensor, SensorManager.SENSOR_DELAY_UI);
        else if (!wanted && sensors != null) {
            sensors.unregisterListener(mCompassListener);
            mCompassOn = false;
        }
    }

    private void onUserLocation(Location location) {
        // The last fix is kept for drawing and for following when a tracking mode is set later.
        mLastLocation = location;
        if (mTrackingMode != 0)
            follow(location);
        postInvalidate();
    }

    private void follow(Location location) {
        // Starts from the current camera, so zoom and tilt are kept.
        CameraPosition.Builder b = new CameraPosition.Builder(camera()).target(new LatLng(location.getLatitude(), location.getLongitude()));
        // Mode 1 is north up. Mode 2 with rotation 1 uses the fix's course when it has one. With
        // compass rotation the bearing is left to the compass listener.
        if (mTrackingMode == 1)
            b.bearing(0);
        else if (mTrackingMode == 2 && mRotationMode == 1 && location.hasBearing())
            b.bearing(location.getBearing());
        // A jump, so that compass turns in between do not cut a glide short.
        applyCamera(b.build(), false);
    }

    private void drawUserLocation(Canvas canvas) {
        // Drawn only with a fix, and while showing the location or tracking.
        if (mLastLocation == null || (!mShowsUserLocation && mTrackingMode == 0))
            return;
        Point p = toPixels(new myGeoPoint(mLastLocation), null);
        float density = getResources().getDisplayMetrics().density;
        // Example: setting 30 gives 1.0, 0 gives 0.7 and 80 gives 1.5.
        float scale = (prefs(getContext()).getInt("location_icon_size", MobileAppConstants.PREFS_LOCATION_ICON_SIZE_DEFAULT) + 70) / 100f;
        // A fix without a course points north.
        float course = mLastLocation.hasBearing() ? mLastLocation.getBearing() : 0f;
        canvas.save();
        // The course minus the map bearing. Example: map bearing 90 with course 90 draws the icon
        // pointing straight up.
        canvas.rotate(course - (float) camera().bearing, p.x, p.y);
        if (mUserLocationIcon != null) {
            int w = Math.round(mUserLocationIcon.getIntrinsicWidth() * scale), h = Math.round(mUserLocationIcon.getIntrinsicHeight() * scale);
            // w - w / 2 keeps odd sizes exact. Example: w 25 gives left p.x - 12 and right p.x +
            // 13.
            mUserLocationIcon.setBounds(p.x - w / 2, p.y - h / 2, p.x + w - w / 2, p.y + h - h / 2);
            mUserLocationIcon.draw(canvas);
        } else {
            // The red arrow used when there is no icon: 12 dp scaled, tip up before the rotation.
            float r = 12 * density * scale;
            Path arrow = new Path();
            arrow.moveTo(p.x, p.y - r);
            arrow.lineTo(p.x + r * 0.6f, p.y + r * 0.8f);
            arrow.lineTo(p.x, p.y + r * 0.4f);
            arrow.lineTo(p.x - r * 0.6f, p.y + r * 0.8f);
            arrow.close();
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.RED);
            canvas.drawPath(arrow, mPaint);
        }
        canvas.restore();
    }

    // ------------------------------------------------------------------ chart display switches

    /** Reads the display switches from the settings again and redraws. */
    public void reloadSettings() {
        SharedPreferences p = prefs(getContext());
        mMapAppearance = p.getInt("map_appearance", 0);
        mDepthColours = p.getInt("gec.map.depthcolours", 0);
        mContours = p.getBoolean("drawcont", true);
        mDrawShadows = p.getBoolean("drawshad", true);
        mDrawRasters = p.getBoolean("gec.map.optionalrasters", false);
        // Defaults: perspective 2 and a safety depth of 18.
        mPerspective = p.getInt("perspectiveview_mode", 2);
        mMtSafety = p.getFloat("safety", 18.0f);
        mItalyFishing = p.getBoolean("extraIsOn", false);
        mSLHBFishing = p.getBoolean("slhdIsOn", false);
        mSL3DFishing = p.getBoolean("sl3DIsOn", false);
        mUsaceActive = p.getBoolean("usaceIsOn", false);
        mUsaceFading = p.getBoolean("usaceFadingOn", false);
        mUsaceDateLimit = p.getInt("usacedate", 0);
        mUscgVisible = p.getBoolean("USCGEnabled", false);
        mUseAreaPattern = p.getBoolean("mapsUsePattern", true);
        mIconZoom = p.getInt("mapsIconSizeZoomFactor", MobileAppConstants.MAPICONS_SIZE_DEFAULT);
        mTextZoom = p.getInt("mapsTextSizeZoomFactor", MobileAppConstants.MAPTEXT_SIZE_DEFAULT);
        // postInvalidate also works off the UI thread.
        postInvalidate();
    }

    public void setMapAppearance(int appearance) {
        mMapAppearance = appearance;
        postInvalidate();
    }

    public void setDepthColours(int depthColours) {
        mDepthColours = depthColours;
        postInvalidate();
    }

    public void setMapLandOpacity(String landOpacity) {
        mLandOpacity = landOpacity;
        postInvalidate();
    }

    public void setMapContours(boolean contours) {
        mContours = contours;
        postInvalidate();
    }

    public void setDrawShadows(boolean shadows) {
        mDrawShadows = shadows;
        postInvalidate();
    }

    public void setDrawRasters(boolean rasters) {
        mDrawRasters = rasters;
        postInvalidate();
    }

    public void setUseAreaPattern(boolean usePattern) {
        mUseAreaPattern = usePattern;
        postInvalidate();
    }

    public void setMapPerspective(int perspective) {
        mPerspective = perspective;
        postInvalidate();
    }

    public void setMapMtSafety(float safetyDepth) {
        mMtSafety = safetyDepth;
        postInvalidate();
    }

    public void setMapDepthUnit(Utility.depthUnitEnum unit) {
        mDepthUnit = unit;
        postInvalidate();
    }

    public void setIconZoom(int factor) {
        mIconZoom = factor;
        postInvalidate();
    }

    public void setTextZoom(int factor) {
        mTextZoom = factor;
        postInvalidate();
    }

    /** The map text size setting as a scale, (v + 70) / 100. */
    float textScale() {
        // Example: 30 gives 1.0 and 0 gives 0.7.
        return (mTextZoom + 70) / 100f;
    }

    public void setMapSatelliteActive(boolean active) {
        mSatelliteActive = active;
        postInvalidate();
    }

    public void setMapSatelliteTransparency(int transparency) {
        mSatelliteTransparency = transparency;
        postInvalidate();
    }

    public void setMapsl3dTransparency(int transparency) {
        mSl3dTransparency = transparency;
        postInvalidate();
    }

    public void setRasterOptionalTransparency(int transparency) {
        mRasterOptionalTransparency = transparency;
        postInvalidate();
    }

    public void setMapSL3DFishingActive(boolean active) {
        mSL3DFishing = active;
        postInvalidate();
    }

    public void setMapSLHBFishingActive(boolean active) {
        mSLHBFishing = active;
        postInvalidate();
    }

    public void setMapItalyFishingActive(boolean active) {
        mItalyFishing = active;
        postInvalidate();
    }

    public void setMapUsaceActive(boolean active) {
        mUsaceActive = active;
        postInvalidate();
    }

    public boolean getMapUsaceActive() {
        return mUsaceActive;
    }

    public void setMapUsaceFading(boolean fading) {
        mUsaceFading = fading;
        postInvalidate();
    }

    /** 0 every survey, 1 or 3 the last years, 99 the last "usacemonths" months. */
    public void setMapUsaceDateLimit(int dateMode) {
        mUsaceDateLimit = dateMode;
        postInvalidate();
    }

    /** The oldest survey date shown, in epoch seconds; 0 when every survey is shown. */
    public double getUsaceDateLimitValue() {
        Calendar c = Calendar.getInstance();
        switch (mUsaceDateLimit) {
            case 0:
                return 0;
            case 99:
                // Months back from "usacemonths"; when the setting is missing it is 0, which gives
                // the current time.
                c.add(Calendar.MONTH, -prefs(getContext()).getInt("usacemonths", 0));
                break;
            default:
                // Codes 1 and 3, or any other value, count back that many years. Example: 1 gives
                // one year before now.
                c.add(Calendar.YEAR, -mUsaceDateLimit);
        }
        // Milliseconds are divided by 1000 to give seconds, as a double.
        return c.getTimeInMillis() / 1000.0;
    }

    public boolean getUscgNoaaVisible() {
        return mUscgVisible;
    }

    public void setHiglhlightedOSMRoute(String routeId) {
        // Null is stored as "", the value for no route.
        sHighlightedOSMRoute = routeId == null ? "" : routeId;
        postInvalidate();
    }

    /** Rings the map object's position; null clears it. */
    public void setHiglightedLocalData(MapObject object) {
        mHighlightedLocalData = object;
        postInvalidate();
    }

    public void refreshDisplay() {
        reloadSettings();
    }

    /** Shows the weather layers while the overlay is on (paid) and a type is chosen, restyled for it. */
    public void refreshWeatherDisplay() {
        WeatherManager weather = WeatherManager.get();
        // Before readiness, or without a weather manager, this only posts a redraw.
        if (mReady && weather != null) {
            if (mWeatherLayer == null)
                addWeatherLayers(weather);
            boolean shown = weather.isDisplayActive() && weather.getWeatherType() != WeatherManager.WeatherType.WeatherNone;
            mWeatherLayer.setProperties(visibility(shown ? Property.VISIBLE : Property.NONE));
            // The heatmap is hidden on each refresh; only the symbol layer follows shown.
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
            if (shown) {
                // The type's images are added first, so they are in the style when
                // setWeatherType(..., true) runs.
                addWeatherImages(weather, weather.getWeatherType());
                weather.setWeatherType(weather.getWeatherType(), true);
            }
        }
        postInvalidate();
    }

    /** The images the weather style of the type names ("Current1" ...), made from its icons when first shown. */
    private void addWeatherImages(WeatherManager weather, WeatherManager.WeatherType type) {
        String name = WEATHER_IMAGES.get(type);
        // A first image already present means all ten exist. Example: "Wind1" added for winds also
        // serves gusts.
        if (name == null || mMap.getStyle().getImage(name + 1) != null)
            return;
        // Ten images per type, the prefix with steps 1 to 10, from the manager's icons.
        for (int step = 1; step <= 10; step++)
            mMap.getStyle().addImage(name + step, bitmap(weather.getWeatherIcon(type, step)));
    }

    /**
     * The weather source, asking the weather manager for its tiles, and the layers it styles (hidden
     * until shown), handed over to the manager.
     */
    private void addWeatherLayers(WeatherManager weather) {
        Style style = mMap.getStyle();
        CustomGeometrySource source = new CustomGeometrySource("weather_source", weather);
        mWeatherLayer = new SymbolLayer("weather_layer", source.getId());
        mWeatherHeatmapLayer = new HeatmapLayer("weather_heatmap_layer", source.getId());
        BackgroundLayer background = new BackgroundLayer("weather_background_layer");
        // All three layers start hidden.
        for (Layer layer : new Layer[]{background, mWeatherHeatmapLayer, mWeatherLayer})
            layer.setProperties(visibility(Property.NONE));
        // The source is added before the layers that name it; background, heatmap and symbols are
        // then stacked in that order, symbols on top.
        style.addSource(source);
        style.addLayer(background);
        style.addLayer(mWeatherHeatmapLayer);
        style.addLayer(mWeatherLayer);
        weather.setWeatherSource(source);
        weather.setWeatherLayers(mWeatherLayer, mWeatherHeatmapLayer, background);
    }

    /** Draws the loaded weather buoys while their overlay is on; loads them when none are loaded yet. */
    public void refreshBuoysWeatherOverlayDisplay() {
        WeatherManager weather = WeatherManager.get();
        if (mReady && weather != null) {
            boolean shown = weather.isWeatherBuoysOverlayActive();
            // The source starts with no data and its symbol layer uses the "noaabuoy0" image.
            if (mWeatherBuoysSource == null) {
                mWeatherBuoysSource = new GeoJsonSource("weather_buoys_source", null);
                mMap.getStyle().addImage("noaabuoy0", bitmap(weather.getWeatherBuoysIcon(0)));
                SymbolLayer buoys = new SymbolLayer("weather_buoys_layer", mWeatherBuoysSource.getId());
                buoys.setProperties(iconImage("noaabuoy0"), iconAllowOverlap(true));
                mMap.getStyle().addSource(mWeatherBuoysSource);
                mMap.getStyle().addLayer(buoys);
                weather.setWeatherBuoysSource(mWeatherBuoysSource);
            }
            // Loads the buoys when the overlay is on and none are loaded yet.
            if (shown && weather.getWeatherBuoysFeatures() == null)
                weather.loadWeatherBuoysFeatures();
            // Null data when the overlay is off, so the source shows nothing.
            mWeatherBuoysSource.setGeoJson(shown ? weather.getWeatherBuoysFeatures() : null);
        }
        postInvalidate();
    }

    /** Loads the weather buoys again while their overlay is on. */
    public void reloadBuoysWeatherOverlayDisplay() {
        WeatherManager weather = WeatherManager.get();
        // While the overlay is on the buoys load again; otherwise the refresh runs, which clears
        // them.
        if (mReady && weather != null && weather.isWeatherBuoysOverlayActive())
            weather.loadWeatherBuoysFeatures();
        else
            refreshBuoysWeatherOverlayDisplay();
    }

    public void refreshSail250Display() {
        showLocalData(Sail250DataManager.class);
        postInvalidate();
    }

    public void resetSail250Display() {
        refreshSail250Display();
    }

    public void refreshUSCGDisplay() {
        // The switch is read again from the settings each time.
        mUscgVisible = prefs(getContext()).getBoolean("USCGEnabled", false);
        // Each coast-guard data type is taken out and put back in turn.
        for (Class<? extends LocalDataManager> data : COAST_GUARD_DATA)
            showLocalData(data);
        postInvalidate();
    }

    public void resetUSCGDisplay() {
        refreshUSCGDisplay();
    }

    /**
     * Puts the manager's data in the style while its display is on: its images, a source each for
     * its points, lines and areas, and the symbol, line and fill layers its expressions describe.
     * Takes them out when the display is off; the coast guards' notices are off too while the
     * settings' main notices switch is.
     */
    private void showLocalData(Class<? extends LocalDataManager> type) {
        // Before readiness nothing is done; the ready task calls the refreshes again.
        if (!mReady)
            return;
        Style style = mMap.getStyle();
        LocalDataManager points = LocalDataManager.getLDManagerForPoint(type);
        LocalDataManager lines = LocalDataManager.getLDManagerForLines(type);
        LocalDataManager areas = LocalDataManager.getLDManagerForAreas(type);
        // The points manager's prefix names every source and layer of this type, keeping the types
        // apart.
        String prefix = points.getPrefix();
        // Layers are removed before the sources they read, since Mapbox does not remove a source
        // still in use; this lets a refresh add them again under the same ids.
        for (String layer : new String[]{LocalDataManager.CG_DATA_AREA_BIG_STYLE, LocalDataManager.CG_DATA_BORDER_BIG_STYLE,
                LocalDataManager.CG_DATA_LINE_STYLE, LocalDataManager.CG_DATA_POINT_STYLE})
            style.removeLayer(prefix + layer);
        for (String source : new String[]{LocalDataManager.CG_DATA_AREAS_SOURCE, LocalDataManager.CG_DATA_LINES_SOURCE, LocalDataManager.CG_DATA_POINTS_SOURCE})
            style.removeSource(prefix + source);
        // With the display off, or notices switched off, the data stays out of the style.
        if (!points.displayData() || noticesSwitchedOff(getContext(), type))
            return;
        Context ctx = getContext();
        for (Map.Entry<String, Drawable> image : points.imagesWithNames(ctx).entrySet())
            style.addImage(image.getKey(), bitmap(image.getValue()));
        // The areas source feeds both the fill and the border layer.
        style.addSource(new GeoJsonSource(prefix + LocalDataManager.CG_DATA_AREAS_SOURCE, areas.getAllFeatures()));
        style.addSource(new GeoJsonSource(prefix + LocalDataManager.CG_DATA_LINES_SOURCE, lines.getAllFeatures()));
        style.addSource(new GeoJsonSource(prefix + LocalDataManager.CG_DATA_POINTS_SOURCE, points.getAllFeatures()));
        FillLayer fill = new FillLayer(prefix + LocalDataManager.CG_DATA_AREA_BIG_STYLE, prefix + LocalDataManager.CG_DATA_AREAS_SOURCE);
        // Areas are filled at 30% opacity, shown as the areas manager says; their border is always
        // visible.
        fill.setProperties(fillColor(areas.expressionForColorFill(ctx)), fillOpacity(0.3f),
                visibility(areas.isAreaVisible() ? Property.VISIBLE : Property.NONE));
        LineLayer border = new LineLayer(prefix + LocalDataManager.CG_DATA_BORDER_BIG_STYLE, prefix + LocalDataManager.CG_DATA_AREAS_SOURCE);
        border.setProperties(lineColor(areas.expressionForColorFill(ctx)), lineWidth(1f));
        LineLayer line = new LineLayer(prefix + LocalDataManager.CG_DATA_LINE_STYLE, prefix + LocalDataManager.CG_DATA_LINES_SOURCE);
        line.setProperties(lineColor(lines.expressionForColorFill(ctx)), linePattern(lines.expressionForLinePattern(ctx)), lineWidth(3f));
        SymbolLayer symbol = new SymbolLayer(prefix + LocalDataManager.CG_DATA_POINT_STYLE, prefix + LocalDataManager.CG_DATA_POINTS_SOURCE);
        symbol.setProperties(iconImage(points.expressionForIconImage(ctx)), iconSize(points.iconZoomFactor(ctx)),
                iconAllowOverlap(true), textField(points.expressionForText()));
        // Added in this order, so points draw over lines, lines over borders and borders over
        // fills.
        style.addLayer(fill);
        style.addLayer(border);
        style.addLayer(line);
        style.addLayer(symbol);
    }

    private Bitmap bitmap(Drawable drawable) {
        // At least 1 × 1, since a drawable without an intrinsic size reports -1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return b;
    }

    public void refreshHiddenAreaForPurchases() {
        postInvalidate();
    }

    /** Stops drawing the chart file at path and deletes it. */
    public void deleteLocalTile(String path) {
        // The result of the delete is not checked; the chart is redrawn either way.
        new java.io.File(path).delete();
        postInvalidate();
    }

    /** Puts the chart file newPath in place of oldPath. */
    public void replaceLocalTile(String oldPath, String newPath) {
        java.io.File target = new java.io.File(oldPath);
        moveFile(new java.io.File(newPath), target);
        postInvalidate();
    }

    /** Moves from onto to, copying when a rename cannot; to stays as it was unless the move succeeds. */
    private static void moveFile(java.io.File from, java.io.File to) {
        // A rename is tried first; it can fail, for example across file systems.
        if (from.renameTo(to))
            return;
        // Copies to a side file and then moves it over to, so to is only ever replaced by a
        // complete copy.
        java.nio.file.Path tmp = java.nio.file.Paths.get(to.getPath() + ".tmp");
        try {
            java.nio.file.Files.copy(from.toPath(), tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.move(tmp, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // from is deleted only after the move has succeeded.
            from.delete();
        } catch (java.io.IOException e) {
            // On failure the side file is removed, leaving from and to as they were.
            tmp.toFile().delete();
        }
    }
}
