/*
 * Provides a draggable distance-measuring marker made of two parts: this faint marker (alpha 50)
 * on the draggable layer, and an opaque companion marker on the normal layer that shows the
 * measured point. While dragging, the measured point sits a fixed pixel distance above the marker,
 * DistanceTool recomputes the distance, and the companion follows. On release this marker jumps to
 * that point and redraws 100 ms later. setNormalLayer and setDraggableLayer must be called before
 * show, and hide removes both parts.
 */
package com.ixvimex.data;

import android.os.Handler;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DistanceTool;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myDraggableAnnotation;
import com.ixvimex.GCInterface.myDraggableAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.R;
import com.ixvimex.support.MapObject;

public class GCDistanceMarker extends myMarker implements myDraggableAnnotation{

	
	int mId;


	/**
	 * Chooses the mode used by getToMeasurePosition. True, the default, measures from the point
	 * above the marker; false uses the marker's own position.
	 */
	boolean mDistanceToMarker = true;
	private myMapView mMapView;
	private myMarker mDistanceMarker;
	private static final String TAG = "GCDistanceMarker";
	
	private com.ixvimex.GCInterface.myAnnotationLayer mNormalLayer = null;
	private myDraggableAnnotationLayer mDragLayer = null;
	private myGeoPoint mToMeasurePosition;
	
	private Handler mPositionMapInfoHandler = new Handler();
	private Runnable mPositionMapInfoRunnable = new Runnable() {

		@Override
		public void run() {
			update();
			}
		};
	
	private float mdensity_ratio = 1;
	
	public GCDistanceMarker(myMapView mapView, int id) {
		super("DistanceMarker"+id,MapObject.MapObjectType.DistanceObject);
		mId = id;
		mMapView = mapView;
		
		setInfoWindow(null);
		setIconAnchor("bottom");
		setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.map_info, null),"transparent_mapinfo");
		setIconOffset(new Float[]{getIcon().getIntrinsicWidth()/2*ANCHOR_OFFX, getIcon().getIntrinsicHeight()/2*ANCHOR_OFFY});
	
		
		mDistanceMarker = new myMarker("VisibleDistanceMarker"+id,MapObject.MapObjectType.DistanceObject);
		mDistanceMarker.setAlpha(255);
		mDistanceMarker.setIconAnchor("bottom");
		// Scales the companion's offset for screen density against 480 dpi. At 240 dpi the ratio
		// is 2, so a 100 px tall icon gives a y offset of 100/2*0.2*2 = 20 px. The x offset stays
		// 0 because ANCHOR_OFFX is 0.
		mdensity_ratio = 480f/mapView.getContext().getResources().getConfiguration().densityDpi;
		mDistanceMarker.setIconOffset(new Float[]{getIcon().getIntrinsicWidth()/2*ANCHOR_OFFX*mdensity_ratio, getIcon().getIntrinsicHeight()/2*ANCHOR_OFFY*mdensity_ratio});
	}
	
	@Override
	public void onMarkerDragStart() {
		DistanceTool.get(ApplicationContextProvider.getContext(), mMapView).setAsDistanceToMarker(this);
		mDistanceMarker.update();
	}



	@Override
	public void onMarkerDrag() {
		myGeoPoint pos = new myGeoPoint(this.getGraphic().getLatLng().getLatitude(), this.getGraphic().getLatLng().getLongitude());
		// mPositionPixels is refreshed before anything else because getToMeasurePosition reads it
		// to find the point above the marker.
		mPositionPixels = mMapView.toPixels(pos,null);
		DistanceTool.get(ApplicationContextProvider.getContext(), mMapView).refreshDistance();
		mDistanceMarker.setPosition(getToMeasurePosition());
		mDistanceMarker.update();
	}

	@Override
	public void onMarkerDragEnd() {

		// Snaps this marker onto the last measured point, so it ends where the companion marker
		// is.
		setPosition(mToMeasurePosition);
		
		mPositionMapInfoHandler.postDelayed(mPositionMapInfoRunnable, 100);

		mMapView.invalidate();
	}
	
	public void hide(){
		mDistanceMarker.removeFromLayer();
		this.removeFromLayer();
	}

	/**
	 * Both layers start as null, so both layer setters must have run before this is called.
	 */
	public void show(myGeoPoint point) {
		setPosition(point);
		setAlpha(50);
		mToMeasurePosition = point;
		mDistanceMarker.setPosition(mToMeasurePosition);
		
		mNormalLayer.addAnnotation(mDistanceMarker, false);
		mDragLayer.addAnnotation(this, false);

	}
	
	public String getName(){
		return "Distance";
	}
	
	public void setId(int id){
		this.mId = id;
	}

	@Override
	public boolean isDraggable() {
		return true;
	}
	
	public boolean isDistanceToMarker(){
		return mDistanceToMarker;
	}
	
	private static final float ANCHOR_OFFX = 0;
	private static final float ANCHOR_OFFY = 0.2f;
	private static final float ANCHOR_SHIFT = 1.5f;
	
	public myGeoPoint getToMeasurePosition()
	{
		if(isDistanceToMarker()){
			// The measured point is 1.5 icon heights above the marker on screen, so a 40 px icon
			// puts it 60 px higher.
			int pixelOffset = (int)(getIcon().getIntrinsicHeight() * ANCHOR_SHIFT);
			mToMeasurePosition = mMapView.fromPixels(mPositionPixels.x, mPositionPixels.y-pixelOffset);
		}
		else{
			mToMeasurePosition = getPosition();
		}
		return mToMeasurePosition;
	}
	
	public myMarker getDistanceMarker(){
		return mDistanceMarker;
	}
	
	
	public void setNormalLayer(myAnnotationLayer layer) {
		mNormalLayer = layer;
	}
	public void setDraggableLayer(myDraggableAnnotationLayer layer) {
		mDragLayer = layer;
	}
	
	/**
	 * Swaps the companion's icon to match the mode. In both branches the offset is computed from
	 * this marker's own icon, not from the new one.
	 */
	public void setAsDistanceToMarker(boolean toMark, boolean fromDistanceTool){
		
		if(toMark){
			mDistanceToMarker = true;
			mDistanceMarker.setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.distance, null) ,"DistanceTo");
			mDistanceMarker.setIconOffset(new Float[]{getIcon().getIntrinsicWidth()/2*ANCHOR_OFFX*mdensity_ratio, getIcon().getIntrinsicHeight()/2*ANCHOR_OFFY*mdensity_ratio});
		}
		else
		{
			mDistanceToMarker = false;
			mDistanceMarker.setIcon(ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.distance_small, null),"DistanceFrom");
			mDistanceMarker.setIconOffset(new Float[]{getIcon().getIntrinsicWidth()/2*ANCHOR_OFFX*mdensity_ratio, getIcon().getIntrinsicHeight()/2*ANCHOR_OFFY*mdensity_ratio});
		}
		mDistanceMarker.update();
	}
	
}
