/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.geometry;

/** A latitude/longitude rectangle; west may exceed east across the antimeridian. */
public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double north, double east, double south, double west) {
        latNorth = north;
        lonEast = east;
        latSouth = south;
        lonWest = west;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2.0, (lonEast + lonWest) / 2.0);
    }

    public static final class Builder {
        private double n = -90, s = 90, e = -180, w = 180;
        private int count;

        public Builder include(LatLng p) {
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude());
            w = Math.min(w, p.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count < 2)
                throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " items");
            return new LatLngBounds(n, e, s, w);
        }
    }
}
