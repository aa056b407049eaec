/*
 * Places two markers on a map, joins them with a line and labels one marker with the distance and
 * bearing between them. One shared instance is built by get(context, mapView); later calls reuse
 * it and rebuild its line, dashed-line and point layers only when given a different map view.
 * start() creates the markers and the line, so stop(), refreshDistance() and
 * setAsDistanceToMarker() depend on it having run first. The marker flagged as the distance-to
 * marker decides which positions are measured and which marker's icon is redrawn with the text.
 */
package com.ixvimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myDashedAnnotationLayer;
import com.ixvimex.GCInterface.myDraggableAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCDistanceLine;
import com.ixvimex.data.GCDistanceMarker;
import com.ixvimex.support.Utility;

import java.util.List;

public class DistanceTool {
	
	/**
	 * Shared instance; it is built with the application context, so it does not hold on to the
	 * context passed to get.
	 */
	private static DistanceTool sDistanceTool = null;
    private static final String TAG = "DistanceTool";
	private Context mAppContext;
	private myMapView mMapView;
	
	
	private GCDistanceLine mLine;
	private GCDistanceMarker mMarker1, mMarker2;
	/**
	 * Holds the list returned by mLine.getPoints(); it is filled and handed back through setPoints
	 * rather than replaced.
	 */
	private List<myGeoPoint> mDistancePointList = null;
	
	/**
	 * Set true at the end of start() and false in stop(); switchStatus() reads it to pick which
	 * one to run.
	 */
	private boolean mEnabled = false;
	private myAnnotationLayer mNormalLayer = null;
	/**
	 * Fetched from the factory in start(), unlike the other layers, which come from the
	 * constructor or SetMapView.
	 */
	private myDraggableAnnotationLayer mDragLayer = null;
	private myAnnotationLayer mLineLayer = null;
	private myDashedAnnotationLayer mDashedLineLayer = null;
	
	/**
	 * On the first call this builds the instance from the application context; later calls only
	 * pass the view on to SetMapView, which compares it with the current one.
	 */
	public static DistanceTool get(Context mAppContext, myMapView mMapView) {
		if (sDistanceTool == null) {
			sDistanceTool = new DistanceTool(
					mAppContext.getApplicationContext(), mMapView);
		}
		else
		{
			sDistanceTool.SetMapView(mAppContext, mMapView);
		}
		
		return sDistanceTool;
	}
	
	/**
	 * The view is compared by reference, so passing the same view keeps the existing layers. The
	 * drag layer is not rebuilt here, and markers made earlier keep the layers they were given.
	 */
	public void SetMapView(Context mAppContext, myMapView mMapView)
	{
		if (this.mMapView != mMapView) {
			this.mMapView = mMapView;
			
			mLineLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createAnnotationLayer(
					mMapView,
					myAnnotationLayer.AnnotationType.Line,
					myAnnotationLayerFactory.highestPriority);
			
			mDashedLineLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createDashedLineAnnotationLayer(
					mMapView,
					myAnnotationLayerFactory.highestPriority,
					GCDistanceLine.lineDasharray());
			
			mNormalLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createAnnotationLayer(
					mMapView,
					myAnnotationLayer.AnnotationType.Point,
					myAnnotationLayerFactory.highestPriority);
		}
	}
	
	/**
	 * Builds the same three layers that SetMapView rebuilds for a new view.
	 */
	private DistanceTool(Context mAppContext, myMapView mMapView){
		this.mAppContext = mAppContext;
		this.mMapView = mMapView;
		
		mLineLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createAnnotationLayer(
				mMapView,
				myAnnotationLayer.AnnotationType.Line,
				myAnnotationLayerFactory.highestPriority);
		
		mDashedLineLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createDashedLineAnnotationLayer(
				mMapView,
				myAnnotationLayerFactory.highestPriority,
				GCDistanceLine.lineDasharray());
		
		mNormalLayer = myAnnotationLayerFactory.get(mAppContext, mMapView).createAnnotationLayer(
				mMapView,
				myAnnotationLayer.AnnotationType.Point,
				myAnnotationLayerFactory.highestPriority);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void switchStatus() {
		if (mEnabled) {
			stop();
		} else {
			start();
		}
	}

	/**
	 * The markers start a quarter of the screen width apart, centred across the screen at half its
	 * height. For example, on a screen 1080 px wide, width is 270, so the markers sit at x = 405
	 * and x = 675.
	 */
	public void start() {
		
		int windowWidth = mAppContext.getResources().getDisplayMetrics().widthPixels;
		int windowHeight = mAppContext.getResources().getDisplayMetrics().heightPixels;
		
		int width = windowWidth/4;
		
		myGeoPoint point1 = mMapView.fromPixels(windowWidth/2 - width/2, windowHeight/2);
		myGeoPoint point2 = mMapView.fromPixels(windowWidth/2 + width/2, windowHeight/2);
		
		point1.distanceTo(point2);
		
        mLine = new GCDistanceLine(mMapView);
        mDragLayer = myAnnotationLayerFactory.get().getDraggableAnnotationLayer();
		
        mMarker1 = new GCDistanceMarker(mMapView, 1);
		mMarker1.setNormalLayer(mNormalLayer);
		mMarker1.setDraggableLayer(mDragLayer);

        mMarker2 = new GCDistanceMarker(mMapView, 2);
		mMarker2.setNormalLayer(mNormalLayer);
		mMarker2.setDraggableLayer(mDragLayer);

		mMarker1.setPosition(point1);
		mMarker2.setPosition(point2);
		

        // Marker 2 starts as the distance-to marker, which is why the first label goes on its
        // icon.
        mMarker1.setAsDistanceToMarker(false, true);
        mMarker2.setAsDistanceToMarker(true, true);
        
        Double deviceHeading = 0.0D;
        deviceHeading = mMarker1.getPosition().bearingTo(mMarker2.getPosition());
            
        SharedPreferences prefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        
        String strHeading = "";
        // A stored compass type of 1 subtracts the declination correction and shows magnetic
        // units. Any other value, including the default 0 when the key is absent, shows the true
        // bearing.
        if(prefs.getInt("gec_compass_type", 0) == 1){
        	strHeading = Utility.directionString(deviceHeading - Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit);
        }else{
        	strHeading = Utility.directionString(deviceHeading, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit);
        }

        mMarker2.getDistanceMarker().resetIcon(writeOnDrawable(R.drawable.distance, 
        		Utility.distanceString(mMarker1.getPosition().distanceTo(mMarker2.getPosition()), false), strHeading));
		
		// The two start points are added to the list the line returns, which is then passed back
		// through setPoints.
		mDistancePointList = mLine.getPoints();
		mDistancePointList.add(point1);
		mDistancePointList.add(point2);
		
		mLine.setPoints(mDistancePointList);
		
		mMarker1.show(point1);
		mMarker2.show(point2);
		mLine.show();
		mEnabled = true;
	}

	/**
	 * Hides the markers and the line but keeps them. It needs start() to have run, because
	 * mMarker1, mMarker2 and mLine are created there.
	 */
	public void stop() {
		mMarker1.hide();
		mMarker2.hide();
		mLine.hide();
		mEnabled = false;
	}
	
	/**
	 * Measures from the other marker's position to the distance-to marker's to-measure position,
	 * and draws the label on the distance-to marker. The heading rule matches the one in start().
	 */
	public void refreshDistance(){
		if(mMarker2.isDistanceToMarker()){
			Double deviceHeading = 0.0D;
			deviceHeading = mMarker1.getPosition().bearingTo(mMarker2.getToMeasurePosition());
			
			SharedPreferences prefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
			
			String strHeading = "";
	        if(prefs.getInt("gec_compass_type", 0) == 1){
	        	strHeading = Utility.directionString(deviceHeading - Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit);
	        }else{
	        	strHeading = Utility.directionString(deviceHeading, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit);
	        }


			mMarker2.getDistanceMarker().resetIcon(
					writeOnDrawable(R.drawable.distance, 
							Utility.distanceString(mMarker1.getPosition().distanceTo(mMarker2.getToMeasurePosition()), false), strHeading));
		}
		else{
			Double deviceHeading = 0.0D;
			deviceHeading = mMarker2.getPosition().bearingTo(mMarker1.getToMeasurePosition());
			
			SharedPreferences prefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
			
			String strHeading = "";
	        if(prefs.getInt("gec_compass_type", 0) == 1){
	        	strHeading = Utility.directionString(deviceHeading - Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit);
	        }else{
	        	strHeading = Utility.directionString(deviceHeading, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit);
	        }

			mMarker1.getDistanceMarker().resetIcon(
					writeOnDrawable(R.drawable.distance, 
							Utility.distanceString(mMarker1.getToMeasurePosition().distanceTo(mMarker2.getPosition()), false), strHeading));
		}
		
		// The line is emptied and set, then refilled with both to-measure positions and set again
		// before update() redraws it.
		mDistancePointList = mLine.getPoints();
		mDistancePointList.clear();
		mLine.setPoints(mDistancePointList);
		
		mDistancePointList.add(mMarker1.getToMeasurePosition());
		mDistancePointList.add(mMarker2.getToMeasurePosition());
		mLine.setPoints(mDistancePointList);
		
		mLine.update();
	}
	
	/**
	 * Markers are matched by getGECId(). The marker passed in becomes the distance-to marker and
	 * the other one is cleared.
	 */
	public void setAsDistanceToMarker(GCDistanceMarker marker){
		if(marker.getGECId() == mMarker1.getGECId()){
			mMarker1.setAsDistanceToMarker(true, false);
			mMarker2.setAsDistanceToMarker(false, false);
		}else{
			mMarker1.setAsDistanceToMarker(false, false);
			mMarker2.setAsDistanceToMarker(true, false);
		}
	}
	
    /**
     * The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
     * draw onto a mutable bitmap. The text size is 12 scaled pixels.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String strDistance, String strHeading){
        Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
        
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(12*ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
        paint.setFakeBoldText(true);
        Canvas canvas = new Canvas(bm);
        
        // y is the text baseline. For a 100×70 bitmap, the distance is drawn at (10, 35) and the
        // heading above it at (20, 20), since 70/3.5 = 20.
        canvas.drawText(strDistance, bm.getWidth()/10, bm.getHeight()/2, paint);
        canvas.drawText(strHeading, bm.getWidth()/5, (int) (bm.getHeight()/3.5), paint);
        
        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bm);
    }

	/**
	 * Returns null and logs a message until get(context, mapView) has built the instance, so
	 * callers must check the result.
	 */
	public static DistanceTool get() {
		if (sDistanceTool != null) {
			return sDistanceTool;
		} else {
			Log.i(TAG, "Error Distance tool not initialized");
			return null;
		}
	}

	/**
	 * Returns the layer made for the current map view; it is replaced when SetMapView receives a
	 * different view.
	 */
	public myDashedAnnotationLayer getDashedLineAnnotationLayer() {
		return mDashedLineLayer;
	}

	public myAnnotationLayer getLineAnnotationLayer() {
		return mLineLayer;
	}

}
