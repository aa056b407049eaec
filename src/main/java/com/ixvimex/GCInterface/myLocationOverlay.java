package com.ixvimex.GCInterface;

import android.content.Context;
import android.graphics.Color;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Heading lines of moving objects.
 */
public class myLocationOverlay {
    /** Shortest heading line, in dp, so a slow or stopped target still shows its heading. */
    private static final float MIN_LINE_DP = 30f;

    /**
     * A line from position along heading (degrees). With bySpeed its length is what speed (m/s)
     * covers in the "time stick" minutes of the settings, but never shorter than 30 dp on screen;
     * otherwise it is 30 dp. reuse, when given, is updated and returned instead of a new line.
     */
    public static myPolyline calculateHeadingLine(myGeoPoint position, float heading, float speed, myMapView mapView,
                                                  myPolyline reuse, String id, int color, float width, boolean bySpeed) {
        float density = mapView.getResources().getDisplayMetrics().density;
        myGeoPoint screenEnd = mapView.fromPixels(0, Math.round(MIN_LINE_DP * density));
        double minLength = mapView.fromPixels(0, 0).distanceTo(screenEnd);
        double length = minLength;
        if (bySpeed) {
            int minutes = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .getInt("gec_myboat_timesticklength", MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK);
            length = Math.max(minLength, speed * minutes * 60.0);
        }
        List<myGeoPoint> points = new ArrayList<>(2);
        points.add(position);
        points.add(position.destinationPoint(length, heading));
        myPolyline line = reuse;
        if (line == null)
            line = new myPolyline(id, MapObject.MapObjectType.HeadingObject, color, Color.alpha(color), width, false);
        else {
            line.setStrokeColor(color);
            line.setStrokeWidth(width);
        }
        line.setPoints(points);
        return line;
    }
}
