/*
 * Wraps a harmonics Station together with a StationData prediction record that XTideConnector
 * fills in place, plus a depth parsed from the station name. The getters expose position, type and
 * prediction values. iconName and getIconStep turn the prediction into an icon file name that
 * shows direction and one of eight steps of progress between extremes.
 */
package com.ixvimex.tide;

import andxtidelib.Station;
import andxtidelib.StationData;
import andxtidelib.StationType;

import java.sql.Timestamp;
import java.util.Locale;

public class TCStationData {
    private Station mStation;
    /**
     * Whole number parsed by setDepthValue, or 0 when the name has no "Depth"; getDepthInFt
     * returns it without conversion.
     */
    int mDepthValue;
    private StationData mStationData;
    boolean mIsReference;
    private static float PI = (float) Math.PI;
    float distMeters;

    public TCStationData(Station station) {
        mStation = station;

        mStationData = new StationData();
    }

    public double getDisplayLat() {
        return mStation.getPosition().getLatitude();
    }

    public double getDisplayLon() {
        return mStation.getPosition().getLongitude();
    }

    public String getName() {
        return mStation.getCleanName();
    }

    public StationData getStationData() {
        return mStationData;
    }

    public Station getStation() {
        return mStation;
    }

    public StationType getType() {
        return mStation.getType();
    }

    public boolean isRising() {
        return mStationData.rising;
    }

    public double getPredValue() {
        return mStationData.predValue;
    }

    public int getDepthInFt() {
        return mDepthValue;
    }

    /**
     * Converts radians to degrees; a value of π gives 180.
     */
    public float getAngle() {
        return (float)mStationData.radians * 180 / PI;
    }

    /**
     * Builds names such as "tideup_3.png" or "currentdown_8.png" from the station type, the rising
     * flag and getIconStep.
     */
    public String iconName(Timestamp tidalTimeStamp) {
        String result;
        double value;

        if (mStation.getType() == StationType.STATION_TYPE_TIDE) {
            result = mStationData.rising ? "tideup_" : "tidedown_";
            value = mStationData.predValue;
        } else {
            result = mStationData.rising ? "currentup_" : "currentdown_";
            value = Math.abs(mStationData.predValue) * 10;
            value = (float) ((int) Math.ceil(value) / 10.0);
        }

        // Locale.US keeps the step digit in ASCII whatever the device locale.
        result += String.format(Locale.US, "%d.png", getIconStep());

        if (value < 10) String.format("%.1f", value);
        else String.format("%.0f", value);

        return result;
    }

    /**
     * Example: "Depth 15ft - Bay" keeps "Depth 15ft " and parses the whole number after "Depth", 15;
     * text before "Depth" and a unit such as "ft" or "ft." are dropped. A chunk with no number after
     * "Depth" throws NumberFormatException.
     */
    public void setDepthValue() {
        String name = mStation.getName();

        if (name.contains("Depth")) {
            String[] nameParts = name.split("-");
            name = nameParts[0]; // keep only the first chunk
            name = name.replaceAll(".*Depth\\s*(\\d+).*", "$1");
            mDepthValue = Integer.valueOf(name);
        } else mDepthValue = 0;
    }

    /**
     * For tides, the gap is one eighth of the range between extremes, and the distance is how far
     * the prediction has moved from the extreme it left. For currents, the gap is one eighth of
     * the next extreme when rising or the previous one when falling, and the distance is the
     * prediction itself. Example: a rising tide with previous 0.5, next 2.5 and prediction 1.3 has
     * gap 0.25 and distance 0.8; 3.2 rounds to 3.
     */
    private int getIconStep() {
        double absoluteGap, absoluteDistance;

        if (mStationData.rising) {
            if (mStation.getType() != StationType.STATION_TYPE_TIDE) {
                // for currents only the next max value is used as the reference
                absoluteGap = mStationData.nextMaxMinValue / 8;
                absoluteDistance = mStationData.predValue;
            } else {
                absoluteGap = (mStationData.nextMaxMinValue - mStationData.prevMaxMinValue) / 8;
                absoluteDistance = mStationData.predValue - mStationData.prevMaxMinValue; // getting the distance of last minimum
            }
        } else {
            if (mStation.getType() != StationType.STATION_TYPE_TIDE) {
                absoluteGap = mStationData.prevMaxMinValue / 8;
                absoluteDistance = mStationData.predValue;
            } else {
                absoluteGap = (mStationData.prevMaxMinValue - mStationData.nextMaxMinValue) / 8;
                absoluteDistance = mStationData.predValue - mStationData.nextMaxMinValue; // getting the distance of next minimum
            }
        }

        // A zero gap makes the quotient infinite or NaN; after rounding and the int cast that
        // becomes -1 or 0, which the clamp below raises to 1.
        int res = (int) Math.abs(Math.round(absoluteDistance / absoluteGap));

        if (res < 1)
            res = 1;
        if (res > 8)
            res = 8;

        return res;
    }

    /**
     * Replaces the prediction record and parses the depth from the name again.
     */
    public void setStationData(StationData astationData) {
        mStationData = astationData;
        setDepthValue();
    }
}
