/*
 * Stores a mutable WGS84 position and does spherical geodesy on it: distanceTo, bearingTo and
 * destinationPoint share the same sphere of radius EARTH_RADIUS. Latitude and longitude have
 * setters, but altitude is set only by the constructors. The point travels between components
 * either by Java serialisation or as a Parcel of three doubles in a fixed order.
 */
package com.ixvimex.GCInterface;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A WGS84 position in degrees with an optional altitude in metres. Distances and bearings are
 * taken on a sphere of the mean Earth radius.
 */
public class myGeoPoint implements myIGeoPoint, Serializable, Parcelable {
    private static final long serialVersionUID = 1L;
    /** Mean Earth radius in metres (IUGG). */
    public static final double EARTH_RADIUS = 6371008.8;

    private double mLatitude;
    private double mLongitude;
    private double mAltitude;

    /**
     * Leaves latitude, longitude and altitude at 0.
     */
    public myGeoPoint() {
    }

    public myGeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public myGeoPoint(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        mAltitude = altitude;
    }

    /** Micro-degrees, e.g. 45500000 is 45.5 degrees. */
    public myGeoPoint(int latitudeE6, int longitudeE6) {
        // Divides by the double 1E6, so -1234567 gives -1.234567 without integer truncation.
        this(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public myGeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    public myGeoPoint(myGeoPoint other) {
        // The fields are primitives, so the copy is independent of other.
        this(other.mLatitude, other.mLongitude, other.mAltitude);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public int getLatitudeE6() {
        return (int) Math.round(mLatitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) Math.round(mLongitude * 1E6);
    }

    /** Great-circle distance in metres (haversine). */
    public double distanceTo(myIGeoPoint other) {
        double lat1 = Math.toRadians(mLatitude);
        double lat2 = Math.toRadians(other.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.getLongitude() - mLongitude);
        // For one degree of latitude along a meridian, a = sin²(0.0087266) and the result is 2 ×
        // 6371008.8 × 0.0087266, about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial great-circle bearing to other, in degrees clockwise from north, 0 to 360. */
    public double bearingTo(myIGeoPoint other) {
        double lat1 = Math.toRadians(mLatitude);
        double lat2 = Math.toRadians(other.getLatitude());
        double dLon = Math.toRadians(other.getLongitude() - mLongitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 gives -180..180; adding 360 and taking the remainder maps due west, -90, to 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** The point reached after distanceMeters along the great circle leaving at bearingDegrees. */
    public myGeoPoint destinationPoint(double distanceMeters, double bearingDegrees) {
        // Angular distance in radians: 111195 m is about 0.017453, one degree.
        double d = distanceMeters / EARTH_RADIUS;
        double brng = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(mLatitude);
        double lon1 = Math.toRadians(mLongitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        // Brings the longitude into -180..180: 190 gives (190 + 540) % 360 - 180 = -170. Altitude
        // is carried over unchanged.
        double lon = (Math.toDegrees(lon2) + 540.0) % 360.0 - 180.0;
        return new myGeoPoint(Math.toDegrees(lat2), lon, mAltitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof myGeoPoint)) return false;
        myGeoPoint p = (myGeoPoint) o;
        // Compares all three values exactly, with no tolerance, so points differing only by
        // rounding are unequal.
        return p.mLatitude == mLatitude && p.mLongitude == mLongitude && p.mAltitude == mAltitude;
    }

    @Override
    public int hashCode() {
        // Only latitude and longitude feed the hash; altitude is left out.
        long h = Double.doubleToLongBits(mLatitude) * 31 + Double.doubleToLongBits(mLongitude);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        // Gives latitude, longitude and altitude joined by commas, e.g. 45.5,9.2,0.0.
        return mLatitude + "," + mLongitude + "," + mAltitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: latitude, longitude, altitude.
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeDouble(mAltitude);
    }

    public static final Parcelable.Creator<myGeoPoint> CREATOR = new Parcelable.Creator<myGeoPoint>() {
        @Override
        public myGeoPoint createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill latitude,
            // longitude and altitude in the order they were written.
            return new myGeoPoint(in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public myGeoPoint[] newArray(int size) {
            return new myGeoPoint[size];
        }
    };
}
