/*
 * Keeps one shared manager that puts tide and current station markers on a map view and answers
 * station queries from a harmonics database opened in the background. A caller sets a square
 * boundary around a point with resetBoundary. A TCStationLoader, started through
 * TCStationLoaderCallbacks, collects the stations inside that boundary. onLoadFinished then turns
 * them into markers, shows the visible ones, marks the boundary loaded and broadcasts that loading
 * ended. Later, refreshTCMarkers updates predictions and adds or removes markers as the view
 * changes, and cleanTCMarkers clears everything, but only once a boundary was loaded. The marker
 * list, boundary and loading flags are shared state guarded by the manager's lock, and
 * getTideString turns event text from the prediction library into localized strings.
 */
package com.ixvimex.tide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import andxtidelib.HarmonicsDatabase;
import andxtidelib.MXTools;
import andxtidelib.R;
import andxtidelib.Station;
import andxtidelib.StationType;
import andxtidelib.UnitType;
import andxtidelib.XTideConnector;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.TideInfoActivity;
import com.ixvimex.TideInfoFragment;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Subscriber;

public class TCManager {
    private Context mAppContext;
    private static String TAG = "TCManager";
    private myMapView mMapView;
    private static TCManager sTCManager = null;
    /**
     * Markers built for the current boundary. Only onLoadFinished fills the list; onLoadFinished
     * and cleanTCMarkers empty it, and the refresh and lookup methods scan it. 1000 is only the
     * initial capacity.
     */
    ArrayList<TCStationMarker> mLoadedTCMarkers = new ArrayList<TCStationMarker>(1000);
    /**
     * The box whose stations are loaded or about to be loaded. The flag below becomes true only
     * after onLoadFinished has built markers for it, and resetBoundary sets it back to false so
     * the next load rebuilds them.
     */
    private myBoundingBox mBoundary;
    private boolean mBoundaryLoaded = false;

    /**
     * Tide markers go into a Point layer and current markers into a MapPoint layer, both at medium
     * priority. refreshTCMarkers chooses the layer by station type.
     */
    private myAnnotationLayer mTideAnnotationLayer, mCurrentAnnotationLayer;

    private DbOpenSubscriber dbOpenSubscriber;
    /**
     * Stays null until DbOpenSubscriber receives the opened database; until then the query methods
     * return empty lists or 0.
     */
    private HarmonicsDatabase harmonicsDatabase;
    /**
     * Creates the singleton on the first call that has a non-null map view. A later call with a
     * different map view clears the loaded markers and rebinds the manager and both annotation
     * layers to the new view. A null map view returns the current instance unchanged, which is
     * null before any creation.
     */
    public static TCManager get(Context appContext, myMapView mapView) {
        if (sTCManager == null && mapView != null) {
            sTCManager = new TCManager(appContext.getApplicationContext(), mapView);
        } else if (sTCManager != null && mapView != null && mapView != sTCManager.mMapView) {
            // Runs before the layers are replaced, so the annotations are deleted from the layers
            // of the old view.
            sTCManager.cleanTCMarkers();
            sTCManager.mMapView = mapView;
            sTCManager.mAppContext = appContext;
            sTCManager.mTideAnnotationLayer = myAnnotationLayerFactory.get(appContext.getApplicationContext(), mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
            sTCManager.mCurrentAnnotationLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.mediumPriority);
        }

        return sTCManager;
    }

    /**
     * Returns the singleton without creating it; before the first get(Context, myMapView) with a
     * map view, it logs an error and returns null.
     */
    public static TCManager get() {
        if (sTCManager == null) Log.e(TAG, "Error Not initialized");
        return sTCManager;
    }

    private TCManager(Context appContext, myMapView mapView) {
        mMapView = mapView;
        mAppContext = appContext;
        mIsLoading = false;

        // The open runs in the background, so the query methods may be called before
        // harmonicsDatabase is set.
        loadDatabaseAsync(); // load harmonics async

        mTideAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
        mCurrentAnnotationLayer = myAnnotationLayerFactory.get(appContext, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.MapPoint, myAnnotationLayerFactory.mediumPriority);
    }

    /**
     * Opens the tide info screen for a station id through the hosting activity; the map view's
     * context must be a MapActivity or the cast throws ClassCastException.
     */
    public void showTideInfoById(long tideID, boolean shouldOverride) {
        Log.i(TAG, "Request to show info window of route " + String.valueOf(tideID));

        Bundle args = new Bundle();
        args.putLong("com.ixvimex.Tide.tide_id", tideID);
        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), TideInfoActivity.class, TideInfoFragment.class, shouldOverride, args, false);
    }


    /**
     * Builds a square box in degrees around geoPoint whose half side grows with the longer screen
     * side, relative to 1024 pixels. Example: on a 2048x1080 screen the half side is
     * TCBOUNDARYHALFSIDE * 2048 / 1024, so twice the constant in each direction. Markers already
     * shown stay in place; only the loaded flag is cleared.
     */
    public synchronized void resetBoundary(myIGeoPoint geoPoint) {
        Rect screenRect = new Rect();
        mMapView.getIntrinsicScreenRect(screenRect);
        float sideT = Math.max(screenRect.width(), screenRect.height());
        float boundaryHalfSide = (float) (MobileAppConstants.TCBOUNDARYHALFSIDE * sideT / 1024.0);

        // The values are latitude plus half side, longitude plus half side, latitude minus half
        // side and longitude minus half side, in that order.
        mBoundary = new myBoundingBox(geoPoint.getLatitude() + boundaryHalfSide, geoPoint.getLongitude() + boundaryHalfSide, geoPoint.getLatitude() - boundaryHalfSide, geoPoint.getLongitude() - boundaryHalfSide);

        mBoundaryLoaded = false;
    }

    /**
     * True only when a loaded boundary fully contains box. It is false while a load is pending,
     * after resetBoundary, and after cleanTCMarkers.
     */
    public synchronized boolean boundaryIsContained(myBoundingBox box) {
        if (mBoundary != null && mBoundaryLoaded)
            return mBoundary.contains(box);

        return false;
    }

    /**
     * Does nothing unless a boundary was loaded. Otherwise it empties both layers, drops the
     * markers and forgets the boundary, so boundaryIsContained returns false afterwards.
     */
    public synchronized void cleanTCMarkers() {
        if (!mBoundaryLoaded) return;

        mTideAnnotationLayer.deleteAllAnnotations();
        mCurrentAnnotationLayer.deleteAllAnnotations();
        mLoadedTCMarkers.clear();
        mBoundaryLoaded = false;
        mBoundary = null;

    }

    /**
     * A marker qualifies when it lies inside the visible box and its station is a reference
     * station or the zoom is above ZOOMFORTC + 2, so non-reference stations appear only further
     * zoomed in. Each qualifying marker gets a fresh prediction for tidaltimeStamp, in seconds.
     * Newly shown markers are collected and added in one batch per layer, and markers that no
     * longer qualify are removed and flagged off screen.
     */
    public synchronized void refreshTCMarkers(long tidaltimeStamp) {
        ArrayList lstTide = new ArrayList<>(20);
        ArrayList lstCurrent = new ArrayList<>(20);

        for (TCStationMarker tcsm : mLoadedTCMarkers) {
            if (mMapView.getBoundingBox().contains(tcsm.getPosition()) &&
                    (tcsm.getTCStationData().getStation().getIsReference() ||
                            (mMapView.getMapZoomLevel() > MobileAppConstants.ZOOMFORTC + 2)))
            {
                // QUERY XTIDECONNECTOR
                XTideConnector.getInstance().getStationData(tcsm.getTCStationData().getStationData(), tcsm.getTCStationData().getStation(),
                        tidaltimeStamp, 2
                );

                // The isOnScreen flag keeps a marker from being added to a layer twice; a marker
                // that is already shown only needs its icon redrawn from the new prediction.
                if (!tcsm.isOnScreen()) {
                    tcsm.setIsOnScreen(true);
                    // Every type other than tide goes to the current layer.
                    if (tcsm.getTCStationData().getType() == StationType.STATION_TYPE_TIDE)
                        lstTide.add(tcsm);
                    else
                        lstCurrent.add(tcsm);
                } else
                    tcsm.resetTCMarkerIcon();
            } else if (tcsm.isOnScreen()) {
                // Markers outside the view keep their place in mLoadedTCMarkers and can return on
                // a later refresh.
                tcsm.removeFromLayer();
                tcsm.setIsOnScreen(false);
            }
        }

        mTideAnnotationLayer.addAnnotations(lstTide);
        mCurrentAnnotationLayer.addAnnotations(lstCurrent);
    }

    /**
     * Redraws each loaded marker's icon from its stored prediction; it fetches nothing and does
     * not change visibility.
     */
    public synchronized void refreshTCMarkersIcons() {
        for (TCStationMarker tcsm : mLoadedTCMarkers) {
            tcsm.resetTCMarkerIcon();
        }
    }

    /**
     * True from the start of TCStationLoader.loadInBackground until onLoadFinished; read and
     * written under the manager lock.
     */
    private boolean mIsLoading;

    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Sent after every finished load, including loads whose result was dropped because a boundary
     * was already loaded.
     */
    private void sendLoadFinished() {
        Intent tcIntent = new Intent("Gec_Event_TCEndLoading");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(tcIntent);
    }

    /**
     * Ties LoaderManager to TCStationLoader: onCreateLoader builds a loader for this manager, and
     * onLoadFinished applies the station list it returns.
     */
    public class TCStationLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<TCStationData>> {

        @Override
        public Loader<ArrayList<TCStationData>> onCreateLoader(int id, Bundle args) {
            return new TCStationLoader(TCManager.this);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<TCStationData>> loader, ArrayList<TCStationData> data) {
            synchronized (TCManager.this) {
                // When the boundary already counts as loaded, the new result is dropped and the
                // existing markers are kept. mIsLoading is still cleared and the broadcast still
                // goes out.
                if (!mBoundaryLoaded) {
                    mTideAnnotationLayer.deleteAllAnnotations();
                    mCurrentAnnotationLayer.deleteAllAnnotations();
                    mLoadedTCMarkers.clear();

                    for (TCStationData tcsd : data) {
                        // Stations whose name contains "(sub)", in any letter case, get no marker.
                        if (!tcsd.getStation().getName().toLowerCase().contains("(sub)")) {
                            TCStationMarker mm = new TCStationMarker(mMapView, tcsd);
                            mLoadedTCMarkers.add(mm);
                        }
                    }

                    // Uses the current time in seconds since the epoch, the unit refreshTCMarkers
                    // expects.
                    refreshTCMarkers( Calendar.getInstance().getTimeInMillis() /1000);

                    // The loaded flag changes under the manager lock after the markers exist, so
                    // synchronized readers never see a loaded boundary without its markers.
                    mBoundaryLoaded = true;
                }
                mIsLoading = false;

                sendLoadFinished();
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<TCStationData>> loader) {

        }
    }

    /**
     * After the file is deleted, the next loadDatabaseAsync with no open database copies it again
     * from the raw resource and passes true for recalculation. A database that is already open is
     * left as it is.
     */
    public static void resetDatabaseFiles() { // remove database files
        File targetFile = new File(ApplicationContextProvider.getContext().getFilesDir(), "harmonics.tcd");
        if (targetFile.exists()) {
            Log.i(TAG, "REMOVING THE TIDE AND CURRENT DATABASE FILE");
            targetFile.delete();
        }
    }

    /**
     * Does nothing once the database is set. Otherwise it makes sure harmonics.tcd exists in the
     * files directory, copying it from the raw resource if missing, and then subscribes
     * DbOpenSubscriber to the asynchronous open. Each call made before the database arrives starts
     * another open and replaces dbOpenSubscriber.
     */
    public synchronized void loadDatabaseAsync() {
        if (harmonicsDatabase == null) {
            File targetFile = new File(ApplicationContextProvider.getContext().getFilesDir(), "harmonics.tcd");
            Boolean mustCalculate = false;

            if (!targetFile.exists()) {  // the database file is missing from the files directory

                Log.i("TCManager", "START copy file tcd");

                int currentRawFile;
                // Copy raw resource file to the files directory
                currentRawFile = R.raw.harmonics_tcd;

                // The copy runs synchronously on the calling thread while the manager lock is
                // held; only the open that follows is asynchronous.
                MXTools.copyRawResourceFile(ApplicationContextProvider.getContext(),
                        currentRawFile, targetFile);
                // True only when the file was just copied; openOrCreateAsync receives it as its
                // third argument.
                mustCalculate = true;

                Log.i("TCManager", "END copy file tcd");
            }

            dbOpenSubscriber = new DbOpenSubscriber();
            HarmonicsDatabase.openOrCreateAsync(ApplicationContextProvider.getContext(), targetFile, mustCalculate).subscribe(dbOpenSubscriber);
        }
    }

    /**
     * The unit is set on the shared XTideConnector instance, and TCStationLoader overwrites it on
     * every load from the depth unit setting.
     */
    public void setUnits(UnitType units) throws RemoteException {
        XTideConnector.getInstance().setUnits(units);
    }

    /**
     * Unlike the list queries, this one is not synchronized; it returns 0 until the database is
     * open.
     */
    public int getStationsCountInBounds(StationType type, double maxLat, double maxLon,
                                        double minLat, double minLon) throws RemoteException {

        if(harmonicsDatabase != null) {
            return harmonicsDatabase.getStationsCountInBounds(type, maxLat, maxLon, minLat, minLon);
        }else{
            return 0;
        }
    }

    /**
     * Returns a new empty list until the database is open. TCStationLoader calls this while it
     * already holds the manager lock; Java monitors are reentrant, so that call does not block.
     */
    public synchronized List<Station> getStationsInBounds(StationType type, double maxLat, double maxLon,
                                                             double minLat, double minLon) throws RemoteException {
        if (harmonicsDatabase==null) return new ArrayList<Station>();

        return harmonicsDatabase.getStationsInBounds(type, maxLat, maxLon, minLat, minLon);
    }

    public synchronized List<Station> getStationsByName(StationType type, String filter)throws RemoteException {
        if (harmonicsDatabase==null) return new ArrayList<Station>();

        return harmonicsDatabase.getStationsByName(type, filter);
    }

    public synchronized List<Station> getStations(StationType type) throws RemoteException {
        if (harmonicsDatabase==null) return new ArrayList<Station>();

        return harmonicsDatabase.getStations(type);
    }

    /**
     * A loaded marker's data is returned as is, holding its latest refreshed prediction. Otherwise
     * a new TCStationData is built from the database with a prediction for now; that path needs
     * the database to be open.
     */
    public synchronized TCStationData findTCStationDataByID(long id) {
        for(TCStationMarker tcsm: mLoadedTCMarkers){
            if (tcsm.getTCStationData().getStation().getId() == id) return tcsm.getTCStationData();
        }

        // in case the station is not among the loaded markers
        Station station = harmonicsDatabase.getStationDetailById(id);
        long tidalTimeStamp = Calendar.getInstance().getTime().getTime() / 1000;
        TCStationData tcsd = new TCStationData(station);

        XTideConnector.getInstance().getStationData(tcsd.getStationData(), station,
                tidalTimeStamp, 2);

        return tcsd;

    }

    /**
     * A last comma-separated field containing "°" marks a current reading. That field becomes
     * directionValue, cut before "Now" if the text contains "Now", and it is dropped from
     * tideInputString. The event is the trimmed text after the last remaining comma. Example: for
     * "-1.2, rising, 40°" the directionValue is " 40°", the event is "rising", and the first field
     * contains "-", so the result is "-1.2, " plus a space, the ebb-increasing text, ", " and "
     * 40°".
     */
    public String getTideString(String originalTideString) {
        if (originalTideString == null ) return null;

        final String timeSep = ",";
        boolean hasCurrentValue = false;
        boolean isNow = false;
        String result = " ",
                directionString = " ",
                directionValue = " ";

        String tideInputString = originalTideString;

        if (originalTideString != null) {
            // Slack events contain a comma of their own, so they skip splitting and are matched
            // whole against the two Slack cases.
            if (originalTideString.contains(",") && !originalTideString.contains("Slack")) {
                String[] tideStringVector = originalTideString.split(",");

                if (tideStringVector[tideStringVector.length - 1].contains("°")) {
                    hasCurrentValue = true;
                    directionValue = tideStringVector[tideStringVector.length - 1];
                    directionString = tideStringVector[0];
                    isNow = originalTideString.contains("Now");

                    if (isNow)
                        directionValue = directionValue.substring(0, directionValue.lastIndexOf("Now"));

                    // drop the trailing direction value
                    tideInputString = originalTideString.substring(0, originalTideString.lastIndexOf(","));
                }

                originalTideString = tideInputString.substring(tideInputString.lastIndexOf(",") + 1).trim();
            } else originalTideString = originalTideString.trim();

            // An event matching no case leaves result as a single space.
            switch (originalTideString) {
                case "Slack, Flood begins":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_floodbegins);
                    break;
                case "Slack, Ebb begins":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_ebbbegins);
                    break;
                // The timed events keep tideInputString up to and including its last comma, then
                // add a space and the localized label.
                case "High tide":
                    result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_hightide);
                    break;
                case "Low tide":
                    result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_lowtide);
                    break;
                case "Max flood":
                    result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_maxflood);
                    break;
                case "Max ebb":
                    result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_maxebb);
                    break;
                case "Now":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_now);
                    break;
                case "Sunrise":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_sunrise);
                    break;
                case "Sunset":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_sunset);
                    break;
                case "Moonrise":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_moonrise);
                    break;
                case "Moonset":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_moonset);
                    break;
                case "New moon":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_newmoon);
                    break;
                case "First quarter":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_firstquarter);
                    break;
                case "Last quarter":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_lastquarter);
                    break;
                case "Full moon":
                    result = mAppContext.getString(com.ixvimex.R.string.tide_event_fullmoon);
                    break;
                // With a current reading, a "-" in the first field chooses the ebb text and its
                // absence chooses the flood text; without a reading the plain falling text is
                // used.
                case "falling":
                    if (hasCurrentValue)
                        if (directionString.contains("-"))
                            result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_ebbdecreasing);
                        else
                            result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_flooddecreasing);
                    else
                        result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_falling);
                    break;
                case "rising":
                    if (hasCurrentValue)
                        if (directionString.contains("-"))
                            result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_ebbincreasing);
                        else
                            result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_floodincreasing);
                    else
                        result = tideInputString.substring(0, tideInputString.lastIndexOf(timeSep) + 1) + " " + mAppContext.getString(com.ixvimex.R.string.tide_event_rising);
                    break;
            }
        }

        // Text containing "Now" beyond the bare word is translated again without its last "Now",
        // and " -- " plus the localized now label is appended.
        if (tideInputString != null && tideInputString.contains("Now") && !tideInputString.equals("Now"))
            result = getTideString(tideInputString.substring(0, tideInputString.lastIndexOf("Now"))) + " -- " + mAppContext.getString(com.ixvimex.R.string.tide_event_now);

        // The direction value is appended last, so it follows any now suffix added above.
        if (hasCurrentValue) {
            if (isNow) result = result + ", " + directionValue + " -- " + mAppContext.getString(com.ixvimex.R.string.tide_event_now);
            else result = result + ", " + directionValue;
        }

        return result;
    }

    /**
     * Builds the object list for the click position and opens the marker's info window. It returns
     * false and does nothing else when gec_id matches no loaded marker.
     */
    public boolean OnTideClicked(myGeoPoint position, String gec_id) {
        // handled only when the clicked object is a loaded tide/current marker
        TCStationMarker tcmarker = getTCMArker(gec_id);

        if (tcmarker != null) {
            MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(position, mMapView, tcmarker.getTCStationData());

            tcmarker.showInfoWindow();
            return true;
        }

        return false;
    }

    /**
     * Linear scan that returns the first loaded marker with this station id, or null.
     */
    public synchronized TCStationMarker getTCMArker(long stationID) {
        for (TCStationMarker tcMarker : mLoadedTCMarkers) {
            if (tcMarker.getTCStationData().getStation().getId() == stationID)
                return tcMarker;
        }

        return null;
    }

    /**
     * Linear scan that returns the first loaded marker whose GEC id equals gec_id, or null;
     * markers not yet loaded are not searched.
     */
    public synchronized TCStationMarker getTCMArker(String gec_id) {
        for (TCStationMarker tcMarker : mLoadedTCMarkers) {
            if (tcMarker.getGECId().equals(gec_id))
                return tcMarker;
        }

        return null;
    }

    /**
     * Collects stations inside the manager's boundary while holding the manager lock. mIsLoading
     * is set here and cleared when onLoadFinished receives a result.
     */
    private static class TCStationLoader extends DataLoader<ArrayList<TCStationData>> {
        /**
         * Taken once, when the class initializes, and shared by every loader instance.
         */
        static Context myContext = ApplicationContextProvider.getContext();
        TCManager myTCManager;

        public TCStationLoader(TCManager tcManager) {
            super(myContext);
            myTCManager = tcManager;
        }

        @Override
        public ArrayList<TCStationData> loadInBackground() {
            Log.i("T&C", "STARTED LOAD IN BACKGROUND");
            ArrayList<TCStationData> retval = null;
            // Holding the manager lock for the whole query stops refresh, cleanup and boundary
            // resets from changing mBoundary or the markers mid-load. resetBoundary must have set
            // mBoundary before this runs.
            synchronized (myTCManager) {
                myTCManager.mIsLoading = true;
                retval = new ArrayList<TCStationData>();

                long tidalTimeStamp = Calendar.getInstance().getTime().getTime() / 1000;

                try {
                    UnitType depthUnit = UnitType.METERS;

                    // Feet only when the depth setting is feet; any other setting uses meters.
                    if (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)
                        depthUnit = UnitType.FEET;

                    XTideConnector.getInstance().setUnits(depthUnit);

                    // Each box from getAntimeridianBBoxes is queried separately and the stations
                    // are appended into one list.
                    for (myBoundingBox box : myTCManager.mBoundary.getAntimeridianBBoxes()) {
                        List<Station> currentAreaStations = myTCManager.getStationsInBounds(StationType.STATION_TYPE_ALL,
                                box.getLatNorth(), box.getLonEast(),
                                box.getLatSouth(), box.getLonWest());
                        for(Station station : currentAreaStations){
                            TCStationData tcsd = new TCStationData(station);

                            tcsd.setDepthValue();
                            retval.add(tcsd);
                        }
                    }
                } catch (RemoteException e) {
                    // Only RemoteException is caught here; when it occurs, the stations gathered
                    // so far are still returned.
                    e.printStackTrace();
                }

            }

            return retval;
        }


    }

    /**
     * onNext stores the opened database. onCompleted and onError do nothing, so after a failed
     * open harmonicsDatabase stays null and the queries keep returning empty results.
     */
    private class DbOpenSubscriber extends Subscriber<HarmonicsDatabase> {
        @Override
        public void onNext(HarmonicsDatabase relation) {
            harmonicsDatabase = relation;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }
    }
}
