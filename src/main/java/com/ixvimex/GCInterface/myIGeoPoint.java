package com.ixvimex.GCInterface;

/**
 * Read-only view of a geographic position in degrees, with the same values as integer
 * micro-degrees (E6).
 */
public interface myIGeoPoint {
    double getLatitude();

    double getLongitude();

    int getLatitudeE6();

    int getLongitudeE6();
}
