/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.camera;

/** A change of camera, applied to the current position. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
