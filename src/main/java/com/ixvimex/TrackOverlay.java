/*
 * Draws one track on the map as a polyline whose id is the track id as a string, in the track's
 * colour and the shared line width. The constructor copies the track's points and name, keeps the
 * id for later lookups, and attaches one static quick info window that all overlays share. That
 * window is rebound to the newest map view whenever another overlay is built.
 */
package com.ixvimex;

import android.content.SharedPreferences;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.data.Track;
import com.ixvimex.support.MapObject;

import java.util.List;

public class TrackOverlay extends myPolyline {

    private long mTrackId;
    private float mLineWidthPref;
    private static TrackQuickInfoWindow gInfoWindow;
    private SharedPreferences mPrefs;

    public static String linePattern() {
        return "TrackArrow";
    }

    public static Float[] lineDasharray() {
        // Dash and gap lengths are divided by the line width, so the pattern scales with it; for
        // width 4 the dash is 12 / 4 = 3.0 and the gap is (6 + 3) / 4 = 2.25.
        return new Float[]{new Float(12.0 / lineWidth()), new Float((6 + ((lineWidth() * 0.75))) / lineWidth())};
    }

    public TrackOverlay(myMapView mapView, Track track) {
        super(String.valueOf(track.getId()),
              MapObject.MapObjectType.TrackObject,
              track.getColorAndroid(),
              153,
              TrackOverlay.lineWidth(),
              false);

        List<myGeoPoint> listPoints = track.getTrackPointList();
        // When the point list is null, the overlay is left without points.
        if (listPoints != null) {
            this.setPoints(listPoints);
        }

        mTrackId = track.getId();

        this.setTitle(track.getName());

        // A single info window is shared by all track overlays
        if (gInfoWindow == null) {
            gInfoWindow = new TrackQuickInfoWindow(R.layout.quick_info_track, mapView);
        } else {
            // When the window is reused, it is pointed at the map view passed now, so it opens on
            // the current map.
            gInfoWindow.setMapView(mapView);
        }
        this.setInfoWindow(gInfoWindow);
    }

    public long getTrackId() {
        return mTrackId;
    }
}
