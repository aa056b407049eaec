/*
 * Holds an immutable latitude/longitude rectangle and answers span, centre, corner and containment
 * questions about it. Whether it crosses the antimeridian is never stored but derived each time
 * from west > east, and the span, centre and containment methods rely on that test.
 * getAntimeridianBBoxes splits a crossing box into halves that plain comparisons can handle.
 */
package com.ixvimex.GCInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A latitude/longitude rectangle in degrees. A box whose west edge is east of its east edge
 * crosses the antimeridian (longitude 180).
 */
public class myBoundingBox implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double mLatNorth;
    private final double mLonEast;
    private final double mLatSouth;
    private final double mLonWest;

    /**
     * Arguments go north, east, south, west and are stored unchecked; a south above north yields a
     * box that contains no point.
     */
    public myBoundingBox(double north, double east, double south, double west) {
        mLatNorth = north;
        mLonEast = east;
        mLatSouth = south;
        mLonWest = west;
    }

    /** The smallest box holding every point; null for an empty or null list. */
    public static myBoundingBox fromGeoPoints(List<? extends myIGeoPoint> points) {
        if (points == null || points.isEmpty())
            return null;
        // Starting from inverted extremes lets the first point set all four edges. The result
        // never crosses the antimeridian: points at longitude 170 and -170 give west -170, east
        // 170, a 340-degree box.
        double n = -90, s = 90, e = -180, w = 180;
        for (myIGeoPoint p : points) {
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude());
            w = Math.min(w, p.getLongitude());
        }
        return new myBoundingBox(n, e, s, w);
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonWest() {
        return mLonWest;
    }

    public int getLatNorthE6() {
        // Rounds to the nearest micro-degree, so 45.5000004 gives 45500000.
        return (int) Math.round(mLatNorth * 1E6);
    }

    public int getLonEastE6() {
        return (int) Math.round(mLonEast * 1E6);
    }

    public int getLatSouthE6() {
        return (int) Math.round(mLatSouth * 1E6);
    }

    public int getLonWestE6() {
        return (int) Math.round(mLonWest * 1E6);
    }

    public boolean isAcrossAntimeridian() {
        return mLonWest > mLonEast;
    }

    public double getLongitudeSpan() {
        // For a crossing box the span wraps: west 170, east -170 gives 360 - 340 = 20 degrees.
        return isAcrossAntimeridian() ? 360.0 - (mLonWest - mLonEast) : mLonEast - mLonWest;
    }

    public myGeoPoint getCenter() {
        double lon = mLonWest + getLongitudeSpan() / 2.0;
        // The midpoint can pass 180 and is wrapped back: west 170, east -160 has span 30, so 185
        // becomes -175.
        if (lon > 180.0)
            lon -= 360.0;
        return new myGeoPoint((mLatNorth + mLatSouth) / 2.0, lon);
    }

    public myGeoPoint getUpLeft() {
        return new myGeoPoint(mLatNorth, mLonWest);
    }

    public myGeoPoint getLowRight() {
        return new myGeoPoint(mLatSouth, mLonEast);
    }

    public boolean contains(double latitude, double longitude) {
        if (latitude > mLatNorth || latitude < mLatSouth)
            return false;
        if (isAcrossAntimeridian())
            return longitude >= mLonWest || longitude <= mLonEast;
        return longitude >= mLonWest && longitude <= mLonEast;
    }

    /** A position in micro-degrees (E6). */
    public boolean contains(int latitudeE6, int longitudeE6) {
        return contains(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public boolean contains(myIGeoPoint point) {
        return point != null && contains(point.getLatitude(), point.getLongitude());
    }

    /** True when every corner of other lies inside this box. */
    public boolean contains(myBoundingBox other) {
        return contains(other.mLatNorth, other.mLonWest) && contains(other.mLatSouth, other.mLonEast)
                && (isAcrossAntimeridian()
                        ? other.isAcrossAntimeridian() || other.mLonWest >= mLonWest || other.mLonEast <= mLonEast
                        : !other.isAcrossAntimeridian());
    }

    /** True when some point of the line lies inside this box. */
    public boolean contains(myPolyline line) {
        // Only vertices are tested, not the segments between them; the first vertex inside ends
        // the search.
        for (myGeoPoint p : line.getPoints()) {
            if (contains(p))
                return true;
        }
        return false;
    }

    /**
     * One box, or for a box across the antimeridian the two boxes west and east of it, so that
     * each has west <= east.
     */
    public List<myBoundingBox> getAntimeridianBBoxes() {
        List<myBoundingBox> boxes = new ArrayList<>(2);
        if (isAcrossAntimeridian()) {
            // West 170, east -170 becomes the boxes 170..180 and -180..-170.
            boxes.add(new myBoundingBox(mLatNorth, 180.0, mLatSouth, mLonWest));
            boxes.add(new myBoundingBox(mLatNorth, mLonEast, mLatSouth, -180.0));
        } else {
            boxes.add(this);
        }
        return boxes;
    }

    @Override
    public String toString() {
        return "N:" + mLatNorth + " E:" + mLonEast + " S:" + mLatSouth + " W:" + mLonWest;
    }
}
