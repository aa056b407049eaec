/*
 * Provides the map-info cursor: a faint draggable marker paired with an opaque cursor marker that
 * marks the point being queried, plus an info window. The map view and the normal layer holding
 * the cursor are static, so every instance shares them. The constructor creates a new layer only
 * when none exists or a different map view is passed in. Dragging keeps the cursor a fixed number
 * of pixels above the dragged marker. Releasing snaps the marker onto the cursor and asks
 * MapObjectsListHelper to build the list of objects at that point.
 */
package com.ixvimex.data;

import android.os.Handler;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myDraggableAnnotation;
import com.ixvimex.GCInterface.myDraggableAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.GCMapInfoAnnotationWindow;
import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;

public class GCMapInfoMarker extends myMarker implements myDraggableAnnotation {
	private MapObjectsListHelper mMapObjectsListHelper;
	private static myMapView mMapview;
	protected myMarker mCursorMarker;
	protected static  myAnnotationLayer mNormalLayer;
	protected myDraggableAnnotationLayer mDragLayer = null;
	private static final String TAG = "GCMapInfoMarker";
	private myGeoPoint mGPSposition;
	protected myGeoPoint mToMeasurePosition;
	private Boolean isDragging = false;
	private int mPixelOffset;
	private Handler mPositionMapInfoHandler = new Handler();
	private Runnable mPositionMapInfoRunnable = new Runnable() {

		@Override
		public void run() {

			update();
			
		
			}
		};
	

	public GCMapInfoMarker(myMapView mapView) {
		super("111",MapObject.MapObjectType.MapInfoMarker);
		// Dropping the shared layer when the map view changes forces a fresh layer to be created
		// for the new view below. Passing the same view reuses the old layer.
		if(mMapview != null && mMapview!=mapView)
			mNormalLayer = null;
		mMapview = mapView;
		mMapObjectsListHelper = MapObjectsListHelper.get(mMapview.getContext(), mMapview);
		
		if(mNormalLayer == null)
			mNormalLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mMapview, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highestPriority);
		mDragLayer = com.ixvimex.GCInterface.myAnnotationLayerFactory.get().getDraggableAnnotationLayer();
		
		setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.map_info, null), "transparent_mapinfo");
		setInfoWindowAnchor(0.5f, ANCHOR_OFFX);
		// This is how many pixels above the marker the cursor sits while dragging, for example 60
		// for a 40 px tall icon.
		mPixelOffset = (int)(getIcon().getIntrinsicHeight() * ANCHOR_SHIFT);
		
		mCursorMarker = new myMarker("112",MapObject.MapObjectType.MapInfoMarker);
		mCursorMarker.setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.map_info, null), "marker_mapinfo");
		mCursorMarker.setAlpha(255);
	}
	
	public void hide(){
		mCursorMarker.removeFromLayer();
		removeFromLayer();
	}

	public void show(myGeoPoint point, myGeoPoint gpspoint) {
		
			
		setPosition(point);
		setAlpha(50);
		mGPSposition =gpspoint;
		mToMeasurePosition = point;
		// A new info window is built on each call and given the GPS position passed in.
		setInfoWindow(new GCMapInfoAnnotationWindow(R.layout.quick_info_mapobject, mMapview, mGPSposition));
		mCursorMarker.setPosition(point);
		mNormalLayer.addAnnotation(mCursorMarker, false);
		mDragLayer.addAnnotation(this, false);
		showInfoWindow();
	
		
	}
/**
 * Works like the other show, but the caller supplies the window and decides whether this marker is
 * added to the draggable layer.
 */
public void show(myGeoPoint point, myGeoPoint gpspoint, myAnnotationInfoWindow infoWindow,boolean toAdd) {
		
			
		setPosition(point);
		setAlpha(50);
		mGPSposition =gpspoint;
		mToMeasurePosition = point;
		setInfoWindow(infoWindow);
		mCursorMarker.setPosition(point);
		mNormalLayer.addAnnotation(mCursorMarker, false);
		if(toAdd)
			mDragLayer.addAnnotation(this, false);
		showInfoWindow();
	
		
	}

	@Override
	public void onMarkerDragStart() {
		myGeoPoint pos = new myGeoPoint(this.getGraphic().getLatLng().getLatitude(), this.getGraphic().getLatLng().getLongitude());
		mPositionPixels = mMapview.toPixels(pos,null);
		isDragging = true;
		// While dragging, the window uses a vertical anchor of -1.3 instead of ANCHOR_OFFX, and
		// onMarkerDragEnd sets it back.
		setInfoWindowAnchor(0.5f, -1.3f);
		mToMeasurePosition = mMapview.fromPixels(mPositionPixels.x, mPositionPixels.y-mPixelOffset);
		mCursorMarker.setPosition(mToMeasurePosition);
		if(!isInfoWindowShown()){
			showInfoWindow();
		}
		mCursorMarker.update();
		
	}

	@Override
	public void onMarkerDragEnd() {

		setPosition(mToMeasurePosition);
		isDragging = false;
		// The delayed update redraws the marker 100 ms after release. The object list is built for
		// the cursor point, not for the point under the finger.
		mPositionMapInfoHandler.postDelayed(mPositionMapInfoRunnable, 100);
		mMapObjectsListHelper.createObjectList(mToMeasurePosition, mMapview);		

		setInfoWindowAnchor(0.5f, ANCHOR_OFFX);
		hideInfoWindow();
		showInfoWindow();


	}

	@Override
	public void onMarkerDrag() {
		Log.i(TAG, "MAPINFOMARKER DRAGGING IN MAPINFO OBJECT ");

		setPosition(new myGeoPoint(this.getGraphic().getLatLng().getLatitude(), this.getGraphic().getLatLng().getLongitude()));
		// The pixel position is recomputed from the new position on each step, and the cursor is
		// placed mPixelOffset pixels above it.
		mPositionPixels = mMapview.toPixels(getPosition(),mPositionPixels);
		mToMeasurePosition = mMapview.fromPixels(mPositionPixels.x, mPositionPixels.y-mPixelOffset);
		mCursorMarker.setPosition(mToMeasurePosition);
		hideInfoWindow();
		showInfoWindow();
		mCursorMarker.update();
	}	
	
	@Override
	public boolean isDraggable() {
		return true;
	}

	/**
	 * True only between onMarkerDragStart and onMarkerDragEnd.
	 */
	public Boolean getDragging()
	{
		return isDragging;
	}
	
	private static final float ANCHOR_OFFX = 0.2f;
	private static final float ANCHOR_SHIFT = 1.5f;
	public String getName(){
		return "MapInfo";
	}
	private void setAsDraggedStop(){
		if(mMapObjectsListHelper.getMapObjectlist() != null) 
			mMapObjectsListHelper.getMapObjectlist().clear();
	
		
	}
	/**
	 * Holds the point set by show or by the last drag step, and is null until show is called.
	 */
	public myGeoPoint getToMeasurePosition(){
		return mToMeasurePosition;
	}

	

}
