package com.ixvimex.data;

import android.location.Location;

/**
 * One point of an imported route: a position with a name (empty when not given) and the edit
 * types of the stop and of its connector (ordinals; -1 when not given).
 */
public class RouteTrackPoint extends TrackPoint {

    private String mName = "";
    private int mNodeType = -1;
    private int mNodeConnType = -1;

    public RouteTrackPoint(Location location) {
        super(location);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getNodeType() {
        return mNodeType;
    }

    public void setNodeType(int nodeType) {
        mNodeType = nodeType;
    }

    public int getNodeConnType() {
        return mNodeConnType;
    }

    public void setNodeConnType(int nodeConnType) {
        mNodeConnType = nodeConnType;
    }
}
