/*
 * Creates the map marker that shows the anchor position, with a fixed anchor icon, a localized
 * title, a coordinate description, black color and an AAAnnotationInfoWindow with drag and stop
 * controls.
 */
package com.ixvimex.anchoralarm;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;

public class AAMarker extends myMarker {

    static float gMetricsDensity;

    //
    // Constructor
    //
    public AAMarker(myMapView mapView, myGeoPoint geoPoint) {
        super("Anchor", MapObject.MapObjectType.AnchorObject);

        setPosition(geoPoint);
        // Set icon
        Drawable d = ApplicationContextProvider.getContext().getResources().getDrawable(
                R.drawable.anchor, null);
        setIcon(d, "anchor");
        // Title
        myGeoPoint point = geoPoint;
        setTitle(mapView.getContext().getResources()
                .getString(R.string.posizione_ancora));
        // The coordinate text is computed once here from the constructor's point.
        setDescription(Utility.preferencesCoordinateStamp(point.getLatitude(), point.getLongitude()));
        setAnchor(0.5f, 1.0f);
        // Color
        setColor(Color.BLACK);
        setIconAnchor("center");
        // Each marker gets its own info window built on the quick_info_anchor layout.
        setInfoWindow(new AAAnnotationInfoWindow(R.layout.quick_info_anchor,
                mapView));
    }
}
