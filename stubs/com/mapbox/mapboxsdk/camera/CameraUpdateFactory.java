/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.camera;

/** Camera changes; the zoom and tilt limits are applied by MapboxMap. */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return current -> position;
    }

    public static CameraUpdate zoomIn() {
        return current -> new CameraPosition.Builder(current).zoom(current.zoom + 1).build();
    }

    public static CameraUpdate zoomOut() {
        return current -> new CameraPosition.Builder(current).zoom(current.zoom - 1).build();
    }

    public static CameraUpdate bearingTo(final double bearing) {
        return current -> new CameraPosition.Builder(current).bearing(bearing).build();
    }

    public static CameraUpdate tiltTo(final double tilt) {
        return current -> new CameraPosition.Builder(current).tilt(tilt).build();
    }
}
