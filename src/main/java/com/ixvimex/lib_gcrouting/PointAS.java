package com.ixvimex.lib_gcrouting;

/** A plain path point in degrees (read by SmartRoutingManager.simplifyPath). */
public class PointAS {
    private final double mLat;
    private final double mLon;

    public PointAS(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
