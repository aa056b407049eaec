/*
 * Keeps one shared manager that loads waterway markers for a square area from the database in a
 * background loader. It shows only the markers that fall inside the current map view on its own
 * annotation layer. resetBoundary sets the area and marks it unloaded. The loader queries
 * mBoundary, and onLoadFinished filters the rows by per-type preferences into mLoadedMarkers,
 * marks the area loaded and calls refreshWGMarkers. That refresh adds markers entering the view
 * and removes markers leaving it, tracked through each marker's on-screen flag. Methods that touch
 * this state lock on the manager, so a finished load and a refresh never interleave.
 */
package com.ixvimex.wg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.MapObjectsListHelper;

import java.util.ArrayList;
import java.util.Date;

public class WGManager 
{
	private static final String TAG = "WGManager";
	
	private myAnnotationLayer mAnnotationLayer;
	private myMapView mMapView;
	private SharedPreferences mPrefs;
	
	private myBoundingBox mBoundary;
	private boolean mBoundaryLoaded = false;
	/**
	 * Stays null until the first load delivers rows; until then refreshWGMarkers returns at once.
	 */
	ArrayList<WGMarker> mLoadedMarkers;
	/**
	 * -1 means no zoom has been seen since the last load, and the next refresh then skips the
	 * name-threshold check.
	 */
	private double lastZoom = -1;
	
	private static WGManager sWGManager;
	
	private WGManager(Context context, myMapView mapView)
	{
		mMapView = mapView;
		mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		mAnnotationLayer = myAnnotationLayerFactory.get(context, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumLowPriority);
	}
	
	/**
	 * The first call with a non-null map view creates the instance. A later call with a different
	 * view clears the loaded markers and rebinds the preferences and a new layer to it. A null or
	 * identical view returns the current instance unchanged, which is still null if no view was
	 * ever given.
	 */
	public static WGManager get(Context context, myMapView mapView)
	{
		if (sWGManager == null && mapView != null)
		{
			sWGManager = new WGManager(context, mapView);
		}
		else if (sWGManager != null && mapView != null && mapView != sWGManager.mMapView)
		{
			// Clears before switching because the annotations belong to the old view's layer.
			sWGManager.cleanAllWGMarkers();
			sWGManager.mMapView = mapView;
			sWGManager.mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
			sWGManager.mAnnotationLayer = myAnnotationLayerFactory.get(context, mapView).createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.mediumLowPriority);
		}
		
		return sWGManager;
	}	
	
	/**
	 * Only for callers that run after the two-argument get; before that it logs and returns null.
	 */
	public static WGManager get()
	{
		if (sWGManager == null)
		{
			Log.e(TAG,"Error Not initialized");
		}
		return sWGManager;
	}	
	
	/**
	 * Does nothing unless a load has completed, and afterwards clears the loaded flag so the next
	 * loader result is accepted again.
	 */
	public synchronized void cleanAllWGMarkers()
	{
		if (mBoundaryLoaded)
		{
			mAnnotationLayer.deleteAllAnnotations();
			mBoundaryLoaded = false;
			mBoundary = null;
			if (mLoadedMarkers != null)
			{
				mLoadedMarkers.clear();
			}
		}
	}

	public synchronized void refreshWGMarkers(double zoom)
	{
		if (mLoadedMarkers == null) 
		{
			return;
		}
			
			// With names enabled, crossing WGZOOM_FOR_NAMES in either direction takes every shown
			// marker off the layer. For example, going from below the threshold to at or above it
			// does this. The visibility pass below then re-adds the markers still in view.
			if ((lastZoom != -1) && (mPrefs.getBoolean("draw_wgmarkernames", false) == true) &&
					(((lastZoom < MobileAppConstants.WGZOOM_FOR_NAMES) && (zoom >= MobileAppConstants.WGZOOM_FOR_NAMES)) ||
							((lastZoom >= MobileAppConstants.WGZOOM_FOR_NAMES) && (zoom < MobileAppConstants.WGZOOM_FOR_NAMES))))
			{
				for(WGMarker myMarker : mLoadedMarkers) 
				{
					if (myMarker.isOnScreen())
					{
						myMarker.removeFromLayer();
						myMarker.setIsOnScreen(false);
					}
				}
			}
			lastZoom = zoom;
			// Newly visible markers are collected and added in one batch call at the end, which
			// may be empty.
			ArrayList mAdded = new ArrayList<>(50);
			for(WGMarker myMarker : mLoadedMarkers) 
			{
				if (mMapView.getBoundingBox().contains(myMarker.getPosition()))
				{
					if (!myMarker.isOnScreen())
					{
						myMarker.setIsOnScreen(true);
						mAdded.add(myMarker);
					}
				}
				else
				{
					if (myMarker.isOnScreen())
					{
						myMarker.removeFromLayer();
						myMarker.setIsOnScreen(false);
					}
				}
			}
			
			mAnnotationLayer.addAnnotations(mAdded);
	}

	/**
	 * Builds a fresh WGMarker from the database on each call rather than returning one from
	 * mLoadedMarkers, and returns null when no row has that id.
	 */
	public WGMarker getWGMarker(long id)
	{
		WGMarkerData data = WGDatabaseHelper.get().getWGMarkerData(id);
		return data != null ? new WGMarker(mMapView, data) : null; 
	}
	
    /**
     * The map view's context must be a MapActivity, since it is cast to one to start the info
     * screen with the id in the bundle.
     */
    public void showWGMarkerInfoById(long markerId, boolean reuse)
    {
        Log.i(TAG, "Request to show info window of route " + String.valueOf(markerId));
        Bundle args = new Bundle();
        args.putLong("com.ixvimex.WGMarkerInfo.marker_id", markerId);
        ((MapActivity) mMapView.getContext()).startMyActivity(mMapView.getContext(), WGMarkerInfoActivity.class, WGMarkerInfoFragment.class, reuse, args, false);
    }

	/**
	 * markerId must be a decimal number, because Long.valueOf throws NumberFormatException
	 * otherwise. It returns true only when the marker exists, after it builds the object list at
	 * the clicked point and opens the marker's info window.
	 */
	public boolean onTargetClicked(myGeoPoint point, String markerId)
	{
		boolean ret = false;

		WGMarker marker = getWGMarker(Long.valueOf(markerId));
		if (marker != null)
		{
			ret = true;
			MapObjectsListHelper.get(ApplicationContextProvider.getContext(), mMapView).createObjectList(point, mMapView, marker.getWGMarkerData());	
			marker.showInfoWindow();
		}

		return ret;
	}

	/**
	 * Scales WGBOUNDARYHALFSIDE by the larger screen side relative to 1024 px. A 2048x1536 screen
	 * doubles it and a 512 px screen halves it. The box then spans that much on each side of the
	 * reference point in both latitude and longitude. No load starts here; the flag only makes the
	 * next loader result count.
	 */
	public synchronized void resetBoundary(myIGeoPoint reference)
	{
		Rect rect = new Rect();
		mMapView.getIntrinsicScreenRect(rect);
		float screenSize = Math.max(rect.width(), rect.height());

		// scale the half side by the larger screen dimension, relative to 1024 px
		float adjustedHalfSide = (float) (MobileAppConstants.WGBOUNDARYHALFSIDE * screenSize / 1024.0);
		mBoundary = new myBoundingBox(reference.getLatitude() + adjustedHalfSide, reference.getLongitude() + adjustedHalfSide, reference.getLatitude() - adjustedHalfSide, reference.getLongitude() - adjustedHalfSide);
		mBoundaryLoaded = false;
	}
	
	/**
	 * True only when a load for the current area has finished and that area fully covers the given
	 * box, so a caller can tell whether the loaded markers still cover the view.
	 */
	public synchronized boolean boundaryIsContained(myBoundingBox boundingBox)
	{
		return ((mBoundary != null) && mBoundaryLoaded &&  mBoundary.contains(boundingBox));
	}
	
    /**
     * An inner class so that the callbacks can read and fill the enclosing manager's state.
     */
    public class WGMarkerLoaderCallbacks implements LoaderManager.LoaderCallbacks<WGDatabaseHelper.WGMarkerDataCursor> 
    {
        @Override
        public Loader<WGDatabaseHelper.WGMarkerDataCursor> onCreateLoader(int id, Bundle args) 
        {
            return new WGMarkerCursorLoader(WGManager.this);
        }
        @Override
        public void onLoadFinished(Loader<WGDatabaseHelper.WGMarkerDataCursor> loader, WGDatabaseHelper.WGMarkerDataCursor cursor) 
        {
            synchronized (WGManager.this)
            {
                // Drops results that arrive while the hosting activity is finishing.
                if (mMapView.getContext() != null && mMapView.getContext() instanceof Activity && ((Activity)mMapView.getContext()).isFinishing())
                    return;
                // A result is ignored once the area is loaded or while the "wg_show" preference is
                // off, so repeated deliveries for the same area do not rebuild the markers.
                if (!mBoundaryLoaded && mPrefs.getBoolean("wg_show", false)) 
                {
                    try 
                    {
                        // An empty or closed cursor changes nothing and leaves the area unloaded.
                        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) 
                        {
                            mAnnotationLayer.deleteAllAnnotations();

                            int count = 0;
                            Log.i(TAG, "STARTED CREATING ANNOTAIONS");

                            mLoadedMarkers = new ArrayList<>(cursor.getCount());
                            while (!cursor.isAfterLast()) 
                            {
                                WGMarkerData aData = cursor.getSimplifiedWGMarkerData();
                                boolean consider = false;

                                // A row is kept only if its type is one of the six below and that
                                // type's preference is on, with each preference defaulting to
                                // true. Nav alerts must also either have an expiration time of at
                                // most 100 ms since the epoch, which is treated as no expiration,
                                // or expire at or after the current time.
                                if (aData.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal()
                                        && mPrefs.getBoolean("wgmarinashow", true)) consider = true;
                                else if (aData.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal() &&
                                        mPrefs.getBoolean("wganchorageshow", true)) consider = true;
                                else if (aData.getType() == WGMarkerData.WGMarkerType.WGFreeDock.ordinal() &&
                                        mPrefs.getBoolean("wgdockshow", true)) consider = true;
                                else if (aData.getType() == WGMarkerData.WGMarkerType.WGBridge.ordinal() &&
                                        mPrefs.getBoolean("wgbridgeshow", true)) consider = true;
                                else if (aData.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal() &&
                                        mPrefs.getBoolean("wglockshow", true)) consider = true;
                                else if (aData.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal() &&
                                        mPrefs.getBoolean("wgnavalertshow", true) && ((aData.getExpirationDate().getTime() <= 100) || (!aData.getExpirationDate().before(new Date())))) consider = true;

                                if (consider) 
                                {
                                    WGMarker myMarker = new WGMarker(mMapView, aData);
                                    mLoadedMarkers.add(myMarker);
                                }

                                cursor.moveToNext();
                                // Counts every row read, not just kept ones, so the log reports
                                // rows scanned.
                                count++;
                            }

                            mBoundaryLoaded = true;
                            Log.i(TAG, "WGMarker Loaded: " + count);
                            // Resetting the zoom makes the following refresh skip the threshold
                            // check, since no marker is on screen yet.
                            lastZoom = -1;
                            refreshWGMarkers(mMapView.getMapZoom());
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        Log.w(TAG, "moveToFirst fallito, DB già chiuso", e);
                    } 
                } 
            }
        }
        @Override
        public void onLoaderReset(Loader<WGDatabaseHelper.WGMarkerDataCursor> loader) 
        {}
    }	
	
	/**
	 * Static, and holds the manager explicitly; it queries whatever mBoundary holds at the moment
	 * the background load runs.
	 */
	private static class WGMarkerCursorLoader extends DataLoader<WGDatabaseHelper.WGMarkerDataCursor> 
	{
		WGManager myWGManager;
		
		public WGMarkerCursorLoader(WGManager aWgManager) 
		{
			super(ApplicationContextProvider.getContext());
			myWGManager = aWgManager;
		}

		@Override
		public WGDatabaseHelper.WGMarkerDataCursor loadInBackground() 
		{
			Log.i(TAG, "STARTED LOAD IN BACKGROUND");
			return WGDatabaseHelper.get(ApplicationContextProvider.getContext()).querySimplifiedWGMarkerDataByArea(myWGManager.mBoundary);
		}
	}
}
