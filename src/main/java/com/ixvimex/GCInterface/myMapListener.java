package com.ixvimex.GCInterface;

/**
 * Callbacks of a myMapView: readiness, camera moves, taps and the user tracking mode.
 */
public interface myMapListener {
    void onMapReady();

    /** Called on every step of a camera move. */
    void onRegionIsChanging();

    /** Called once a camera move has ended. */
    void onRegionDidChange();

    boolean handleSingleTap(myGeoPoint point);

    boolean handleLongPress(myGeoPoint point);

    /** -1 in either argument means that value did not change. */
    void onUserTrackingModeChange(int gpsStatus, int rotationMode);
}
