package com.ixvimex.lib_gcrouting;

/**
 * Java side of the native library's map snapshots. The Java routing engine reads the chart tiles
 * directly and takes no snapshots; SmartRoutingManager only declares a field of this type.
 */
public class MapSnapShotterJni {
}
