/*
 * Kinds of route explorer entries; bridge and gate values change RouteExplorerObject's behaviour.
 */
package com.ixvimex.routeexplorer;

public enum RouteExplorerObjectType {
    TypeUnknownPlus,
    WGPlusMarina,
    ACPlusMarina,
    ACPlusHazard,
    WGPlusHazard,
    ACPlusAnchorage,
    WGPlusAnchorage,
    MapPlusObjectBridge,
    GatePlusObject,
    RouteQualityObject
}
