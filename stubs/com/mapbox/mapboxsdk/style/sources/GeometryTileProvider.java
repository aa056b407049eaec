/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Supplies the features of a CustomGeometrySource. This build asks by tile (x, y, zoom) and also
 * asks the kind of features the provider serves.
 */
public interface GeometryTileProvider {
    FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel);

    FeatureCollection getFeaturesForTile(int x, int y, int z);

    int getFeatureType();
}
