/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/** A source whose features come from a GeometryTileProvider, tile by tile. */
public class CustomGeometrySource extends Source {
    private final GeometryTileProvider provider;

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    /** The tiles in bounds are asked again on the next draw. */
    public void invalidateRegion(LatLngBounds bounds) {
        changed();
    }
}
