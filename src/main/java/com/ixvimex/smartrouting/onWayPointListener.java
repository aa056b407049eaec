package com.ixvimex.smartrouting;

import com.ixvimex.data.GCRouteStop;

/**
 * Row actions of the waypoint list in EditingRouteFragment.
 */
public interface onWayPointListener {

    void onDeleteWayPoint(GCRouteStop waypoint);

    void onCenterWayPoint(GCRouteStop waypoint);

    void onChangeCoordinates(GCRouteStop waypoint);
}
