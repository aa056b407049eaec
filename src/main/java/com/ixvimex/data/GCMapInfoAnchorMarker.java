package com.ixvimex.data;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCMapInfoAnchorWindow;
import com.ixvimex.R;

/**
 * <h1>Reference Guide for the GCMapInfoAnchorMarker class</h1>
 * Map info marker that uses the anchor info window.<br>
 * <br><br>
 * <h2>Here are the public methods for the GCMapInfoAnchorMarker class</h2><br>
 *<br><br>
 * {@link #show(myGeoPoint, myGeoPoint) show()}
 * <br>use this method to show the anchor marker, its cursor marker and its info window.
 */
public class GCMapInfoAnchorMarker extends GCMapInfoMarker {

    public GCMapInfoAnchorMarker(myMapView mapView) {
        super(mapView);
        // Replaces the info window that the parent builds, so this marker uses the anchor layout.
        setInfoWindow(new GCMapInfoAnchorWindow(R.layout.quick_info_anchor, mapView));


    }

	/*
     * Public Functions
	 */

    @Override
    public void show(myGeoPoint position, myGeoPoint GPSposition) {

        setPosition(position);
        setAlpha(50);
        //For the onCreate of the markers
        mToMeasurePosition = position;


        mCursorMarker.setPosition(mToMeasurePosition);

        //Adding the cursor to the annotationLayer
        mNormalLayer.addAnnotation(mCursorMarker, false);

        //Adding the anchor to the dragLayer
        mDragLayer.addAnnotation(this, false);

        showInfoWindow();
    }


}
