package com.ixvimex.data;

import android.location.Location;

import java.sql.Timestamp;

/**
 * A recorded track position: a Location plus the values the track_point table stores with it.
 * startingPoint is 1 on the first point of a segment, speedMod the speed in m/s corrected for the
 * slope, distMod the distance in metres from the previous stored point including the vertical part.
 */
public class TrackPoint extends Location {

    private int mStartingPoint;
    private double mSpeedMod;
    private double mDistMod;

    /**
     * Copies the location; a TrackPoint also hands on its own values.
     */
    public TrackPoint(Location location) {
        super(location);
        if (location instanceof TrackPoint) {
            TrackPoint source = (TrackPoint) location;
            mStartingPoint = source.mStartingPoint;
            mSpeedMod = source.mSpeedMod;
            mDistMod = source.mDistMod;
        }
    }

    public int getStartingPoint() {
        return mStartingPoint;
    }

    public void setStartingPoint(int startingPoint) {
        mStartingPoint = startingPoint;
    }

    public double getSpeedMod() {
        return mSpeedMod;
    }

    public void setSpeedMod(double speedMod) {
        mSpeedMod = speedMod;
    }

    public double getDistMod() {
        return mDistMod;
    }

    public void setDistMod(double distMod) {
        mDistMod = distMod;
    }

    /** The fix time (getTime, epoch ms) as a Timestamp. */
    public Timestamp getCreationDate() {
        return new Timestamp(getTime());
    }
}
