/*
 * Holds one manager for the process that turns rows of the local ActiveCaptain store into map
 * markers. resetBoundary sets a box around a reference point. The loader then queries the store
 * for that box on a background thread, and onLoadFinished builds mLoadedMarkers from the rows that
 * pass the visibility prefs. refreshACMarkers then puts on the annotation layer only the markers
 * inside the current viewport and takes off those that leave it. Methods that touch the box, the
 * loaded flag or the marker list are synchronized on the instance, and the loader callback locks
 * the same monitor.
 */
package com.ixvimex.ac;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;

import java.util.ArrayList;

/**
 * Process-wide singleton that draws the ActiveCaptain points of the local store (AC2ServerManager)
 * for a boundary box around a reference point, and shows or hides them as the viewport moves.
 * Modelled on WGManager; the map fragment drives it (loader id 0).
 */
public class AC2Manager {
    /**
     * Log tag, also used by get() when it is called before initialisation.
     */
    private static final String TAG = "AC2Manager";

    private myAnnotationLayer mAnnotationLayer;
    private myMapView mMapView;
    private SharedPreferences mPrefs;

    /**
     * Box most recently set by resetBoundary, and the one the loader queries.
     */
    private myBoundingBox mBoundary;
    /**
     * True only after onLoadFinished has filled mBoundary. resetBoundary and cleanAllACMarkers set
     * it back to false.
     */
    private boolean mBoundaryLoaded = false;
    /**
     * Every marker loaded for the box that passed the filters. Which of them are on the layer is
     * tracked by each marker's isOnScreen flag.
     */
    private ArrayList<AC2Marker> mLoadedMarkers;
    /**
     * Zoom of the last refresh. -1 means there is no earlier zoom to compare with.
     */
    private int lastZoom = -1;

    private static AC2Manager sACManager;

    /**
     * The layer is created at medium-low priority for point annotations of this map view.
     */
    private AC2Manager(Context context, myMapView mapView) {
        mMapView = mapView;
        mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mAnnotationLayer = myAnnotationLayerFactory.get(context, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumLowPriority);
    }

    /**
     * The first call with a non-null map view creates the instance; a different map view clears the
     * markers and rebinds the layer to it.
     */
    public static AC2Manager get(Context context, myMapView mapView) {
        // A call with a null map view changes nothing and returns the current instance, which may
        // still be null.
        if (sACManager == null && mapView != null) {
            sACManager = new AC2Manager(context, mapView);
        } else if (sACManager != null && mapView != null && mapView != sACManager.mMapView) {
            sACManager.cleanAllACMarkers();
            sACManager.mMapView = mapView;
            sACManager.mAnnotationLayer = myAnnotationLayerFactory.get(context, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumLowPriority);
        }
        return sACManager;
    }

    /** Null until get(context, mapView) has run. */
    public static AC2Manager get() {
        if (sACManager == null) {
            Log.e(TAG, "Error Not initialized");
        }
        return sACManager;
    }

    /**
     * Does nothing unless a box has been loaded. In that case a box that was set but never filled
     * is also kept.
     */
    public synchronized void cleanAllACMarkers() {
        if (mBoundaryLoaded) {
            mAnnotationLayer.deleteAllAnnotations();
            mBoundaryLoaded = false;
            mBoundary = null;
            if (mLoadedMarkers != null) {
                mLoadedMarkers.clear();
            }
        }
    }

    /** Nothing has been loaded since the manager was made or cleaned. */
    public synchronized boolean nothingLoaded() {
        // Also true after a load in which every row was filtered out.
        return mLoadedMarkers == null || mLoadedMarkers.isEmpty();
    }

    public synchronized boolean isBoundaryLoaded() {
        return mBoundaryLoaded;
    }

    /** Adds markers entering the viewport and removes those leaving it; names follow the zoom. */
    public synchronized void refreshACMarkers(int zoom) {
        // Nothing to place before the first load.
        if (mLoadedMarkers == null) {
            return;
        }
        int namesZoom = MobileAppConstants.ZOOM_FOR_MARKER_NAMES;
        // When the map-names pref is on and the zoom crosses ZOOM_FOR_MARKER_NAMES in either
        // direction (for example from just below it to at or above it), every visible marker is
        // taken off the layer. The loop below then adds them back, so their titles are drawn for
        // the new zoom. A lastZoom of -1 skips this.
        if (lastZoom != -1 && mPrefs.getBoolean("draw_acmarkernames", false) && ((lastZoom < namesZoom) != (zoom < namesZoom))) {
            for (AC2Marker marker : mLoadedMarkers) {
                if (marker.isOnScreen()) {
                    marker.removeFromLayer();
                    marker.setIsOnScreen(false);
                }
            }
        }
        lastZoom = zoom;
        // Markers that newly enter the viewport are collected here and then added to the layer in
        // one batch.
        ArrayList mAdded = new ArrayList<>(50);
        myBoundingBox screen = mMapView.getBoundingBox();
        for (AC2Marker marker : mLoadedMarkers) {
            // A marker already on screen is left alone. Only changes in the viewport add or remove
            // annotations.
            if (screen.contains(marker.getPosition())) {
                if (!marker.isOnScreen()) {
                    marker.setIsOnScreen(true);
                    mAdded.add(marker);
                }
            } else if (marker.isOnScreen()) {
                marker.removeFromLayer();
                marker.setIsOnScreen(false);
            }
        }
        // Called even when the list is empty.
        mAnnotationLayer.addAnnotations(mAdded);
    }

    /** A new marker for the point, or null when the store does not know it. */
    public myMarker getACMarker(long id) {
        // A fresh marker each call. It is not one of mLoadedMarkers.
        AC2MarkerData data = AC2MarkerData.getACMarkerData(id);
        return data != null ? new AC2Marker(mMapView, data) : null;
    }

    /** Opens the info screen of the point. */
    public void showACMarkerInfoById(long markerId, boolean reuse) {
        Bundle args = new Bundle();
        args.putLong(ACMarkerInfoFragment.EXTRA_MARKER_ID, markerId);
        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), ACMarkerInfoActivity.class, ACMarkerInfoFragment.class, reuse, args, false);
    }

    /** Tap on an AC marker (markerId = the point id as text): lists the objects there and opens its quick info. */
    public boolean onTargetClicked(myGeoPoint point, String markerId) {
        // Long.valueOf throws NumberFormatException if the id is not numeric. AC2Marker always
        // uses the numeric point id.
        myMarker marker = getACMarker(Long.valueOf(markerId));
        if (marker == null) {
            return false;
        }
        MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(point, mMapView);
        marker.showInfoWindow();
        return true;
    }

    /** A new box around the reference, sized like the WG box; it counts as unloaded until the loader fills it. */
    public synchronized void resetBoundary(myIGeoPoint reference) {
        // The half side is WGBOUNDARYHALFSIDE scaled by the larger screen side over 1024. For
        // example, a 2048-pixel side gives twice the constant, added to and subtracted from both
        // latitude and longitude.
        Rect rect = new Rect();
        mMapView.getIntrinsicScreenRect(rect);
        float screenSize = Math.max(rect.width(), rect.height());
        float half = (float) (MobileAppConstants.WGBOUNDARYHALFSIDE * screenSize / 1024.0);
        mBoundary = new myBoundingBox(reference.getLatitude() + half, reference.getLongitude() + half, reference.getLatitude() - half, reference.getLongitude() - half);
        // The box now counts as unloaded, so boundaryIsContained returns false until a load
        // finishes.
        mBoundaryLoaded = false;
    }

    /** True only when the loaded box fully covers the given box. */
    public synchronized boolean boundaryIsContained(myBoundingBox boundingBox) {
        // Requires a set box, a finished load, and a box that covers all of the given one.
        return mBoundary != null && mBoundaryLoaded && mBoundary.contains(boundingBox);
    }

    /**
     * Loader callbacks. onLoadFinished takes the instance lock so it does not overlap with refresh
     * or clean calls.
     */
    public class AC2MarkerLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Each loader reads the box from this manager when it runs.
            return new AC2MarkerCursorLoader(AC2Manager.this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            synchronized (AC2Manager.this) {
                // When the hosting activity is finishing, the cursor is closed and no markers are
                // built.
                if (mMapView.getContext() instanceof Activity && ((Activity) mMapView.getContext()).isFinishing()) {
                    if (cursor != null) cursor.close();
                    return;
                }
                // The result is dropped when the box is already loaded, the ac_show pref is off,
                // or the cursor is missing or closed. Every early return closes a non-null cursor.
                if (mBoundaryLoaded || !mPrefs.getBoolean("ac_show", false) || cursor == null || cursor.isClosed()) {
                    if (cursor != null) cursor.close();
                    return;
                }
                try {
                    // A load replaces everything on the layer and the whole marker list.
                    mAnnotationLayer.deleteAllAnnotations();
                    // Sized to the row count. Filtered-out rows leave it shorter than that.
                    mLoadedMarkers = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        AC2MarkerData data = new AC2MarkerData(cursor);
                        // hidden points and categories switched off in the AC settings are left out
                        if (data.getIsShow() && mPrefs.getBoolean(data.categoryPref(), true)) {
                            mLoadedMarkers.add(new AC2Marker(mMapView, data));
                        }
                    }
                    // lastZoom is reset to -1 so that the refresh below skips the names check and
                    // only adds the markers inside the viewport.
                    mBoundaryLoaded = true;
                    lastZoom = -1;
                    refreshACMarkers(mMapView.getMapZoomLevel());
                } catch (IllegalStateException e) {
                    // The store was closed while rows were being read. The markers read so far
                    // stay in the list, and the box stays unloaded.
                    Log.w(TAG, "AC store closed during load", e);
                } finally {
                    // The cursor is always closed, whether the load succeeded or was interrupted.
                    cursor.close();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Background query of the store, limited to the manager's current box.
     */
    private static class AC2MarkerCursorLoader extends DataLoader<Cursor> {
        private final AC2Manager mManager;

        AC2MarkerCursorLoader(AC2Manager manager) {
            super(ApplicationContextProvider.getContext());
            mManager = manager;
        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDatabase db = AC2ServerManager.get().database();
            // Read without the manager's lock. It is a single read, and a box set later is picked
            // up by the next load.
            myBoundingBox box = mManager.mBoundary;
            // Returns a null cursor when the store is not open or no box has been set yet.
            // onLoadFinished then returns without drawing.
            if (db == null || box == null) {
                return null;
            }
            // Inclusive bounds: LAT between south and north, and LON between west and east. The
            // values are bound as string parameters.
            return db.rawQuery("SELECT " + AC2MarkerData.COLUMNS + " FROM ACMARKER WHERE LAT <= ? AND LAT >= ? AND LON <= ? AND LON >= ?",
                    new String[]{String.valueOf(box.getLatNorth()), String.valueOf(box.getLatSouth()), String.valueOf(box.getLonEast()), String.valueOf(box.getLonWest())});
        }
    }

    /** Map marker of one point; its id is the point id as text, as onTargetClicked parses it back. */
    static class AC2Marker extends myMarker {
        /**
         * One info window shared by all AC markers. Each new marker rebinds it to the map view
         * that marker uses.
         */
        private static ACAnnotationInfoWindow sInfoWindow;
        private final AC2MarkerData mData;

        AC2Marker(myMapView mapView, AC2MarkerData data) {
            super(String.valueOf(data.getId_()), MapObject.MapObjectType.ACObject);
            mData = data;
            setPosition(data.getPosition());
            setTitle(data.getName());
            setDescription(data.getMarkerDescription());
            setIcon(data.getMarkerIcon(), data.getMarkerIconName());
            // Anchored at the middle of the bottom edge, so the icon's tip sits on the point.
            setAnchor(0.5f, 1f);
            setIconAnchor("center");
            // The names pref is read once, when the marker is made. Turning it on later does not
            // change markers that already exist.
            setShowTitle(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .getBoolean("draw_acmarkernames", false), MobileAppConstants.ZOOM_FOR_MARKER_NAMES);
            if (sInfoWindow == null)
                sInfoWindow = new ACAnnotationInfoWindow(mapView);
            else
                sInfoWindow.setMapView(mapView);
            setInfoWindow(sInfoWindow);
            setInfoWindowAnchor(0.5f, 0.5f);
        }
    }

    /** Quick info of an AC marker: start (or extend) a route to it, or open its info screen. */
    static class ACAnnotationInfoWindow extends myAnnotationInfoWindow {
        ACAnnotationInfoWindow(myMapView mapView) {
            super(R.layout.quick_info_acmarker, mapView);
        }

        @Override
        public void onOpen(Object item) {
            super.onOpen(item, R.id.textViewQuickInfoACMarkerName, R.id.textViewQuickInfoACMarkerDescription);
            AC2Marker marker = (AC2Marker) item;
            final long id = marker.mData.getId_();
            final myGeoPoint position = marker.getPosition();
            ImageButton startRoute = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoACStartRoute);
            // The window is reused, so both branches set the icon. While a route is being edited
            // it becomes an add-waypoint button tinted with the active_color resource, looked up
            // by name. Otherwise the tint is cleared and the start-route icon is restored.
            if (RouteManager.get().isEditing()) {
                startRoute.setImageResource(R.drawable.add_waypoint_icon);
                int activeColor = mMapView.getContext().getResources().getIdentifier("active_color", "color", mMapView.getContext().getPackageName());
                startRoute.setColorFilter(mMapView.getContext().getColor(activeColor));
            } else {
                startRoute.clearColorFilter();
                startRoute.setImageResource(R.drawable.route_start);
            }
            startRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both modes make the same call. The button's icon only tells the user whether
                    // the call starts a route or extends one.
                    RouteManager.get().startEditing(position);
                    close();
                }
            });
            mView.findViewById(R.id.imageButtonQuickInfoACMarkerInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reuse is false, so this always starts ACMarkerInfoActivity instead of
                    // stacking a fragment.
                    AC2Manager.get().showACMarkerInfoById(id, false);
                    close();
                }
            });
        }
    }
}
