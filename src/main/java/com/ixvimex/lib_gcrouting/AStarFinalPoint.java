package com.ixvimex.lib_gcrouting;

/**
 * A point of a computed path or of a route quality check: its issue and quality describe the leg
 * leaving it; origin tells an input waypoint from one the engine added.
 */
public class AStarFinalPoint {
    private final double mLatitude;
    private final double mLongitude;
    private final GCRoutingLib.TypeOfIssue mTypeOfIssue;
    private final GCRoutingLib.QualityOfNode mQualityLevel;
    private final GCRoutingLib.OriginOfWaypoint mOrigin;

    public AStarFinalPoint(double latitude, double longitude, GCRoutingLib.TypeOfIssue typeOfIssue,
                           GCRoutingLib.QualityOfNode qualityLevel, GCRoutingLib.OriginOfWaypoint origin) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTypeOfIssue = typeOfIssue;
        mQualityLevel = qualityLevel;
        mOrigin = origin;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public GCRoutingLib.TypeOfIssue getTypeOfissue() {
        return mTypeOfIssue;
    }

    public GCRoutingLib.QualityOfNode getQualityLevel() {
        return mQualityLevel;
    }

    public GCRoutingLib.OriginOfWaypoint getOrigin() {
        return mOrigin;
    }
}
