/*
 * Builds a map marker from a WGMarkerData record, using its id, display coordinates, name, type
 * field, icon and color. Every marker shares one static info window, which the first marker
 * creates and each later marker re-points at its own map view.
 */
package com.ixvimex.wg;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;

public class WGMarker extends myMarker {

    private WGMarkerData mMarkerData;
    private static WGAnnotationInfoWindow gWGInfoWindow;

    public WGMarker(myMapView mapView, WGMarkerData md) {
        super(String.valueOf(md.getId_()), MapObject.MapObjectType.WGObject);
        mMarkerData = md;
        setPosition(new myGeoPoint(md.getDisplayLat(), md.getDisplayLon()));
        this.setTitle(mMarkerData.getName());
        this.setDescription(mMarkerData.getStringForField(WGMarkerData.WGMarkerField.type));
        Drawable icon = mMarkerData.getWGMarkerIcon();
        // When the record supplies no icon, setIcon is skipped.
        if (icon != null) setIcon(icon, mMarkerData.getWGMarkerIconName());
        setColor(mMarkerData.getWGMarkerColor());

        // Places the icon's bottom centre on the position.
        setAnchor(0.5f, 1f);
        setIconAnchor("center");
        // The name-display preference defaults to false and is read only here, so changing it
        // affects only markers built afterwards.
        setShowTitle(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("draw_wgmarkernames", false), MobileAppConstants.WGZOOM_FOR_NAMES);
        if (gWGInfoWindow == null)
            gWGInfoWindow = new WGAnnotationInfoWindow(R.layout.quick_info_acmarker, mapView);
        else
            gWGInfoWindow.setMapView(mapView);
        setInfoWindow(gWGInfoWindow);
        setInfoWindowAnchor(0.5f, 0.5f);
    }

    public WGMarkerData getWGMarkerData() {
        return mMarkerData;
    }
}
