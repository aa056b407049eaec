package com.ixvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObjectsListHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**Class to manage all user markers of GPS Essentials.*/
public class MarkerManager {

	private static final String TAG = "MarkerManager";
	
	/**Name of the sharedpreferences file for markers. */
    private static final String PREFS_FILE = "Markers";
    
    /**The Context for the Application which is passed in the constructor in a singleton context.*/ 
    private Context mAppContext;
    /**The map activity.*/
    private Activity mMapActivity;
    /**The GCMapView which is used for the maps.*/
    private myMapView mMapView;
    
    /**A helper object which is responsible to query the database.*/
    private UserDatabaseHelper mHelper;
    
    /**The layer which is used to draw all the markers.*/ 
    private myAnnotationLayer mAnnotationLayer;
    
    /**The singleton for this class.*/
    private static MarkerManager sMarkerManager;
    
    /**All loaded markers. */
    private ArrayList<GCMarker> mLoadedMarkers;
    
    /**The usual {@link SharedPreferences}.*/
    private SharedPreferences mPrefs;
    
    /**
     * Number of markers in the database, hidden ones included. drawAllMarkers sets it from the
     * database, and inserts and deletes adjust it. The free-version limit in addNewMarker and
     * addNewPhotoMarker is checked against it.
     */
    private int mMarkersCount;
    
    /**
     * -1 means no previous zoom is known. refreshAllMarkers then skips the marker-name threshold
     * check.
     */
    private double lastZoom = -1.0;
    
    /**Get the singleton context of this class. If the class is not initialized, then it is initialized with the passed parameters.
     * This means if the singleton is already initialized and you pass a different GCMapview, then the singleton is switching to the different mapview.
     * If the mMapView is already initalized and you pass null, then the last initialized value is taken.
     * @param pContext
     * @param pMapView
     * @return */
    public static MarkerManager get(Context pContext, myMapView pMapView) {
    	// If no instance exists yet and pMapView is null, this returns null.
    	if (sMarkerManager == null && pMapView != null) {
			sMarkerManager = new MarkerManager(pContext.getApplicationContext(), pMapView);
		} else if (sMarkerManager != null && pMapView != null && pMapView != sMarkerManager.mMapView) {
			sMarkerManager.cleanAllMarkers();
			sMarkerManager.mMapView = pMapView;
			// The map view must have been created with an Activity context, or this cast throws.
			sMarkerManager.mMapActivity = (Activity) pMapView.getContext();
			sMarkerManager.mAnnotationLayer = myAnnotationLayerFactory.get(pContext.getApplicationContext(), pMapView).
					createAnnotationLayer(pMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
		} 
    	return sMarkerManager;
    }
    
    /**Get the last initialized singleton context of this class.
     * When the singleton is already initialtzed, you obtain the context with this method.
     */
    public static MarkerManager get() {
    	// Only logs. Callers get null until get(Context, myMapView) has run with a map view.
    	if (sMarkerManager == null) { 
    		Log.e(TAG, "Error Not initialized");
    	}
    	return sMarkerManager;
    }
    
    /**Constructor which takes the Context of the Application. Use {@link MarkerManager#get(Context, myMapView)} for the get a singleton of this class.
     * @param pAppContext*/
    private MarkerManager(Context pAppContext, myMapView pMapView) {
    	this.mAppContext = pAppContext;
    	this.mMapView = pMapView;
    	this.mMapActivity = (Activity) pMapView.getContext();
    	this.mHelper = UserDatabaseHelper.get(mAppContext);
    	this.mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    	this.mLoadedMarkers = new ArrayList<GCMarker>();
    		
    	this.mAnnotationLayer = myAnnotationLayerFactory.get(pAppContext, mMapView).
    			createAnnotationLayer(mMapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumPriority);
    }
    
    /**Cleans all markers from the map.*/
    public synchronized void cleanAllMarkers() {
    	this.mAnnotationLayer.deleteAllAnnotations();
    	this.mLoadedMarkers.clear();
    	// Resetting the zoom makes the next refresh treat the map as freshly drawn, without a
    	// threshold crossing.
    	lastZoom = -1;
    }
    
    /**This method draw all markers in a loop. To refresh the markers (given preference settings and so on), call {@link MarkerManager#refreshAllMarkers(double)}.*/
    public synchronized void drawAllMarkers() {
    	cleanAllMarkers();
    	UserDatabaseHelper.MarkerCursor query = mHelper.queryVisibleMarkers();
    	// This counts every marker in the database, while the cursor above returns only the
    	// visible ones.
    	mMarkersCount = mHelper.totalNumberOfMarkers();
    	query.moveToFirst();
    	this.mLoadedMarkers.ensureCapacity(query.getCount());
    	while (!query.isAfterLast()) {
    		
    		GCMarkerData tempMarkerData = query.getMarker();
    		
    		GCMarker gcMarker = new GCMarker(this.mMapView, tempMarkerData);
    		this.mLoadedMarkers.add(gcMarker);

    		query.moveToNext();
    	}
    	query.close();
    	// The list was just cleared, so every loaded marker starts off-screen and is added by this
    	// refresh if it lies in the current view.
    	this.refreshAllMarkers(mMapView.getMapZoom());
    }

    /**This method checks all markers, if they should be invisible or shown, depending on what is set in the shared preferences
     * (the markers that should be shown, are shown with their fitting icon).*/
    public synchronized void refreshAllMarkers(double futureZoom) {
    	
    	boolean drawMarkerNames = mPrefs.getBoolean("draw_markernames", false);
    	// Only a real zoom change can cross the threshold, so this is skipped right after
    	// cleanAllMarkers.
    	if (lastZoom != -1) {
    		if (drawMarkerNames) {
    			// Crossing the threshold in either direction counts. For example, with the
    			// threshold at T, going from below T to T or above, or from T or above to below T.
    			// On-screen markers are taken off the layer and flagged off-screen, so the loop
    			// below adds them again.
    			if ((lastZoom < MobileAppConstants.ZOOM_FOR_MARKER_NAMES && futureZoom >= MobileAppConstants.ZOOM_FOR_MARKER_NAMES) 
    					|| (lastZoom >= MobileAppConstants.ZOOM_FOR_MARKER_NAMES && futureZoom < MobileAppConstants.ZOOM_FOR_MARKER_NAMES) ) {
					//Zoom crossed the marker names threshold
        			for (GCMarker tempCrtMarker : mLoadedMarkers) {
        				if (tempCrtMarker.isOnScreen()) {
            				tempCrtMarker.removeFromLayer();
            				tempCrtMarker.setIsOnScreen(false);
            			}
        			}
				}
    		}
    	}
    	lastZoom = futureZoom;
    	
    	// New markers are collected and added in a single addAnnotations call instead of one call
    	// each.
    	ArrayList<GCMarker> mAddList = new ArrayList<GCMarker>(50);
    	
    	myBoundingBox boundingBox = mMapView.getBoundingBox();
    	for (GCMarker tempCrtMarker : mLoadedMarkers) {

    		if (tempCrtMarker.getMarkerData().isVisible() && boundingBox.contains(tempCrtMarker.getPosition())) {
    			if (!tempCrtMarker.isOnScreen()) {
    				tempCrtMarker.setIsOnScreen(true);
    				mAddList.add(tempCrtMarker);			
    			}
    		} else { //Not visible
    			if (tempCrtMarker.isOnScreen()) {
    				tempCrtMarker.removeFromLayer();
    				tempCrtMarker.setIsOnScreen(false);
    			}
    		}
    	}
    	this.mAnnotationLayer.addAnnotations(mAddList);

    }
    
    /**Re-draws all markers with the corresponding icons.*/
    public synchronized void redrawAllMarkersIcons() {
    	for (GCMarker tempMarker : mLoadedMarkers) {
    		tempMarker.resetIcon(GCMarker.getMarkerIcon(tempMarker.getMarkerData()));
    	}
    }

    /**Queries the markers that are in the database.*/
    private UserDatabaseHelper.MarkerCursor queryMarkers() {
    	return mHelper.queryMarkers();
    }

    /**Add a new GCMarker on the map. Creates the {@link GCMarkerData} as well.*/
    public synchronized void addNewMarker(myGeoPoint pLocation, boolean isGPS) {
    	// Without pro, and also for lite, a fourth marker is refused. Once the count is 3 or more,
    	// a broadcast goes out and nothing is inserted.
    	if (!GECServer.get().isProVersion()) {
	    	if (mMarkersCount >= 3) {
	    		Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
	    		sendProLimitsExceeded();
	    		return;
	    	}
    	}
    	if (GECServer.get().isLiteVersion()) {
	    	if (mMarkersCount >= 3) {
	    		Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
	    		sendProLimitsExceeded();
	    		return;
	    	}
    	}
    	
    	
		GCMarkerData mCurrMarkerData = insertNewMarkerData(pLocation);
		if (isGPS) {
			// Generated names start with "M_", so the first "M" becomes "GPS", as in "M_x" to
			// "GPS_x". The inserted row is then updated with this name and description.
			mCurrMarkerData.setName(mCurrMarkerData.getName().replaceFirst("M", "GPS"));
			mCurrMarkerData.setDescription("GPS Position");
			mHelper.updateMarker(mCurrMarkerData);
			
		}

		// Hidden markers are stored but not loaded. Visible ones are drawn only if they fall in
		// the current view.
		if (mCurrMarkerData.isVisible()) {
			GCMarker mCurrMarker = new GCMarker(mMapView, mCurrMarkerData);
			this.mLoadedMarkers.add(mCurrMarker);
			if (mMapView.getBoundingBox().contains(mCurrMarker.getPosition())) {
				mCurrMarker.setIsOnScreen(true);
				this.mAnnotationLayer.addAnnotation(mCurrMarker, true);
			}
		}
    }
    
    private void sendProLimitsExceeded() {
    	Log.d("sender", "Broadcasting message");
		// LocalBroadcastManager delivers only to receivers registered with it in this app process.
		Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
		intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
		LocalBroadcastManager.getInstance(this.mAppContext).sendBroadcast(intent);
	}

	/**Create a new Marker in the database and display it on the map.
     * @param pLocation The location where to create the new Marker.
     * @param pImageName The relative name under which the image (photo) of the marker is stored.*/
    public synchronized void addNewPhotoMarker(myGeoPoint pLocation, String pImageName) {
    	if (!GECServer.get().isProVersion()) {
	    	if (mMarkersCount >= 3) {
	    		Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
	    		sendProLimitsExceeded();
	    		return;
	    	}
    	}
    	if (GECServer.get().isLiteVersion()) {
	    	if (mMarkersCount >= 3) {
	    		Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
	    		sendProLimitsExceeded();
	    		return;
	    	}
    	}
    	
    	
		GCMarkerData mCurrMarkerData = insertNewMarkerData(pLocation, pImageName);
		
		if (mCurrMarkerData.isVisible()) {
			GCMarker mCurrMarker = new GCMarker(mMapView, mCurrMarkerData);
			this.mLoadedMarkers.add(mCurrMarker);
			
			if (mMapView.getBoundingBox().contains(mCurrMarker.getPosition())) {
				mCurrMarker.setIsOnScreen(true);
				this.mAnnotationLayer.addAnnotation(mCurrMarker, true);
			}
		}
    }
    
    private synchronized GCMarkerData insertNewMarkerData(myGeoPoint pLocation) {
    	GCMarkerData mCurrMarkerData = new GCMarkerData(pLocation);
		mCurrMarkerData.setName(generateNewMarkerName(ApplicationContextProvider.getContext()));
		mCurrMarkerData.setDescription(mAppContext.getResources().getString(R.string.default_marker_description));
		
		long trackId = TrackManager.get().currentTrackingTrackId();
		// -1 means no track is being recorded. Otherwise the marker is linked to the current
		// track.
		if (trackId != -1L) {
			mCurrMarkerData.addBelongTo(trackId);
		}
		
		// The database row id becomes the marker id, and the cached count grows by one.
		mCurrMarkerData.setId(mHelper.insertMarker(mCurrMarkerData));
		mMarkersCount++;
		
		return mCurrMarkerData;
    }
    
    public synchronized GCMarkerData createNewRouteStopData(myGeoPoint pLocation) {
    	// Route stops are built in memory only. They are not inserted, not counted, and flagged as
    	// not standalone.
    	GCMarkerData data = new GCMarkerData(pLocation);
		data.setName("");
		data.setDescription("");
		data.setIsStandalone(false);
		return data;
    }
    
    public synchronized GCMarkerData createNewRouteStopDatFromQuicksearch(QuickSearch quickSearchData) {
    	GCMarkerData data = new GCMarkerData(quickSearchData.getCoordinate());
    	// A missing quick-search name becomes an empty string.
    	if (quickSearchData.getName() != null) {
			data.setName(quickSearchData.getName());
		} else {
			data.setName("");
		}
		data.setDescription("");
		data.setIsStandalone(false);
		return data;
    }
    
    private GCMarkerData insertNewMarkerData(myGeoPoint pLocation, String pImageName) {
    	GCMarkerData mCurrMarkerData = new GCMarkerData(pLocation);
		mCurrMarkerData.setName(generateNewMarkerName(ApplicationContextProvider.getContext()));
		mCurrMarkerData.setDescription(mAppContext.getResources().getString(R.string.default_marker_description));
		mCurrMarkerData.setImageName(pImageName);
		
		long trackId = TrackManager.get().currentTrackingTrackId();
		if (trackId != -1L) {
			mCurrMarkerData.addBelongTo(trackId);
		}
		
		mCurrMarkerData.setId(mHelper.insertMarker(mCurrMarkerData));
		mMarkersCount++;
		
		return mCurrMarkerData;
    }
    
    public static String generateNewMarkerName(Context appContext) {
    	Date dateTemp = new Date(); //Current Date
		// SHORT date and time formats depend on the default locale. Slashes, spaces, commas and
		// dots become underscores, and colons are kept. For example, a time of "3:05 PM" ends in
		// "3:05_PM".
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT); //Date Format
		DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT); //Time Format
		String result = "M_" + df.format(dateTemp) + "_"+ tf.format(dateTemp);
		result = result.replace("/", "_");
		result = result.replace(" ", "_");
		result = result.replace(",", "_");
		result = result.replace(".", "_");
    	// The database turns the base name into one that is unique among user data.
    	return UserDatabaseHelper.get(appContext).getUniqueNameForUserData(result);
    }
    
    /**Method to show the {@link MarkerInfoActivity} or {@link MarkerInfoFragment} as dialog.*/
    public void showMarkerInfoById(long markerId, boolean pForceFragment) {
    	Log.i(TAG, "Request to show info window of marker "+String.valueOf(markerId));
    	
    	Bundle bundle = new Bundle();
		// MarkerInfoActivity or MarkerInfoFragment reads the marker id under this key.
		bundle.putLong("com.ixvimex.TrackInfo.marker_id", markerId);

    	((MapActivity) mMapActivity).startMyActivity(this.mMapView.getContext(), MarkerInfoActivity.class, MarkerInfoFragment.class, pForceFragment, bundle, false);
    }
    
    /** Getter to get the current activity (MapActivity) on which all markers are showed.*/
    public Activity getMapActivity() {
    	return this.mMapActivity;
    }
    
    /**Duplicates the passed Marker in the database, colors the copy and redraws all markers.*/
    public synchronized void duplicateMarker(long pMarkerId) {
    	GCMarkerData newData = getMarkerData(GCMarker.createDBCopy(pMarkerId, mAppContext));
    	newData.setColor(GCMarkerData.MARKER_COLOR_BLACK);
    	new GCMarker(this.mMapView, newData);
    	mMarkersCount++;
    	// The list is rebuilt from the database, and the count is set again from there.
    	drawAllMarkers();
    }
    
    /**Deletes the corresponding {@link GCMarkerData} to the {@link GCMarker} in the database as well as the {@link GCMarker} in the map.*/
    public synchronized void deleteMarkerById(long pMarkerId) {
    	Log.i(TAG, "You want to delete marker "+String.valueOf(pMarkerId));
    	GCMarkerData tempData = getMarkerData(pMarkerId);
    	if (tempData != null) {
	    	tempData.deletePhoto();
	    	mHelper.deleteMarker(pMarkerId);
	    	mMarkersCount--;
	    	for (final GCMarker curMarker : this.mLoadedMarkers) {
	    		// GEC ids are strings, so the numeric id is compared in its decimal form.
	    		if (curMarker.getGECId().equalsIgnoreCase(String.valueOf(pMarkerId))) {
	    			// Layer changes are posted to the UI thread. The list entry is removed right
	    			// away.
	    			mMapActivity.runOnUiThread(new Runnable() {
	    			     @Override
	    			     public void run() {
	    			    	 curMarker.removeFromLayer();
	    			    }
	    			});
	    			
	    			this.mLoadedMarkers.remove(curMarker);
	    			// The loop must stop after removing, because continuing an iteration over a
	    			// list changed this way throws ConcurrentModificationException.
	    			break;
	    		}
	    	}
    	}
    }
    
    
    
    /**Returns the # of markers that are located in the database (markers on the map, not {@link GCMarker}, but {@link GCMarkerData}). This value is stored
     * in a variable and returned by this method, instead of querying the databse every time anew.*/
    public int getMarkersCount() {
    	// Not synchronized. This returns the cached value without touching the database.
    	return this.mMarkersCount;
    }
    
    /**Get the {@link GCMarkerData} Object from its unique id in the database.*/
    public synchronized GCMarkerData getMarkerData(long pMarkerId) {
    	Date adate = new Date();
    	// Each log line gives the milliseconds elapsed since the method started.
    	Log.d(TAG, "Query 1 " + String.format("%d", new Date().getTime()-adate.getTime()));
    	
    	UserDatabaseHelper.MarkerCursor query = mHelper.queryMarker(pMarkerId);
    	Log.d(TAG, "Query 2 " + String.format("%d", new Date().getTime()-adate.getTime()));
    	query.moveToFirst();
    	
    	Log.d(TAG, "Query 3 " + String.format("%d", new Date().getTime()-adate.getTime()));
    	GCMarkerData tempMarker = null;
    	// This returns null when no row has this id.
    	if (!query.isAfterLast()) {
    		tempMarker = query.getMarker();
    		
    	}
    	Log.d(TAG, "Query 4 " + String.format("%d", new Date().getTime()-adate.getTime()));
    	query.close();

	return tempMarker;
    }
    
    
    
    public synchronized GCMarkerData getMarkerDataSimplified(long pMarkerId) {
    	UserDatabaseHelper.MarkerCursor query = mHelper.queryMarker(pMarkerId);
    	query.moveToFirst();
    	
    	GCMarkerData tempMarker = null;
    	if (!query.isAfterLast()) {
    		// Same lookup as getMarkerData, but it builds the marker with getSimplifiedMarker.
    		tempMarker = query.getSimplifiedMarker();
    	}
    	query.close();
    	return tempMarker;
    }
    
    
    
    /**Update the {@link GCMarkerData} Object from its unique id in the database.*/
    public synchronized void updateMarker(GCMarkerData pMarkerData) {

		// The database is written first. Waypoints are saved but never loaded or drawn here.
		mHelper.updateMarker(pMarkerData);
		if(!pMarkerData.isWayPoint()){
			GCMarker updatedMarker = new GCMarker(this.mMapView, pMarkerData);
			
			GCMarker curToReplace = null;
			for (GCMarker curCheked : this.mLoadedMarkers) {
				if (curCheked.getGECId().equalsIgnoreCase(updatedMarker.getGECId())) {
					curToReplace = curCheked;
					// The old marker is taken off the layer whether or not it was on screen.
					curToReplace.removeFromLayer();
					this.mLoadedMarkers.remove(curToReplace);
					curToReplace = null;
					break;
				}
			}
			
			// A marker that is now hidden is only dropped. A visible one is reloaded and drawn if
			// it lies in the current view.
			if (pMarkerData.isVisible()) {
				this.mLoadedMarkers.add(updatedMarker);
				if (mMapView.getBoundingBox().contains(updatedMarker.getPosition())) {
					updatedMarker.setIsOnScreen(true);
					this.mAnnotationLayer.addAnnotation(updatedMarker, false);
				}
			}
		}
    }
    
    /**Returns the corresponding loaded GCMarker to the {@link GCMarkerData}, or a new {@link GCMarker} for it if none is loaded.*/
    public GCMarker findMarker(GCMarkerData m) {
    	// Not synchronized. If no loaded marker has this id, a new marker is returned that is
    	// neither in the list nor on the layer.
    	GCMarker marker = null;
    	for (GCMarker curMarker : this.mLoadedMarkers) {
    		if (curMarker.getMarkerData().getId() == m.getId()) {
    			marker = curMarker;
    			break;
    		}
    	}
    	if (marker == null) {
    		marker = new GCMarker(this.mMapView, m);
    	}
    	return marker;
    }
    
    public synchronized void centerMarker(GCMarkerData pCenterMarker) {
    	/*First, make the marker visible (if necessary), then center it
    	 * and show its info window. */
    	if (!pCenterMarker.isVisible()) {
    		// A hidden marker is made visible and saved first, so updateMarker loads and draws it
    		// before the map is centered.
    		pCenterMarker.setIsVisible(true);
    		updateMarker(pCenterMarker);
    	}
    	
    	myGeoPoint centerPoint = new myGeoPoint (pCenterMarker.getLatitude(), pCenterMarker.getLongitude());
    	mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    	    
    	this.mMapView.setMapCenter(centerPoint, true);
    	
    	GCMarker temp = new GCMarker(this.mMapView, pCenterMarker);
    	
    	// No info window opens while a route is being edited, or when RouteManager has no
    	// instance.
    	if (RouteManager.get() != null && !RouteManager.get().isEditing()) {
    		temp.showInfoWindow();
    	} 
    }
    
    public synchronized void centerMarkerById(long markerId) {
    	centerMarker(getMarkerData(markerId));
    }
    
    public void centerGeo(myGeoPoint coordinatesP){
    	this.mMapView.setMapCenter(coordinatesP, true);
    }
    
    public boolean OnMarkerClicked(String markerID) {
    	
    	// The id must be a decimal number, or Long.valueOf throws NumberFormatException.
    	GCMarkerData d = getMarkerData(Long.valueOf(markerID));
    	if (d != null) {
	    	GCMarker clickedMarker = new GCMarker(this.mMapView, d);
	    	myGeoPoint mPoint = new myGeoPoint(d.getLatitude(), d.getLongitude());
	    	MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(mPoint, this.mMapView, d);
	        clickedMarker.showInfoWindow();
	        
	        return true;
    	} else { //Marker not found
    		return false;
    	}
    }

	public myMapView getMapView() {
    	return this.mMapView;
    }
    
}
