/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Web-Mercator projection between view pixels and positions for the current camera: the world is
 * 512 dp wide at zoom 0 and doubles with each zoom level; the map turns by the camera bearing
 * around the view centre. Tilt is not drawn.
 */
public class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    /** World width in pixels at zoom. */
    double worldSize(double zoom) {
        return 512.0 * map.density() * Math.pow(2.0, zoom);
    }

    static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    static double mercatorY(double lat) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition cam = map.getCameraPosition();
        double world = worldSize(cam.zoom);
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(cam.target.getLongitude())) * world;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(cam.target.getLatitude())) * world;
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        double b = Math.toRadians(cam.bearing);
        double x = dx * Math.cos(b) + dy * Math.sin(b);
        double y = -dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (x + map.width() / 2.0), (float) (y + map.height() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition cam = map.getCameraPosition();
        double world = worldSize(cam.zoom);
        double x = point.x - map.width() / 2.0;
        double y = point.y - map.height() / 2.0;
        double b = Math.toRadians(cam.bearing);
        double dx = x * Math.cos(b) - y * Math.sin(b);
        double dy = x * Math.sin(b) + y * Math.cos(b);
        double mx = mercatorX(cam.target.getLongitude()) + dx / world;
        double my = mercatorY(cam.target.getLatitude()) + dy / world;
        double lon = mx * 360.0 - 180.0;
        lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new LatLng(latitude(Math.max(0.0, Math.min(1.0, my))), lon);
    }
}
