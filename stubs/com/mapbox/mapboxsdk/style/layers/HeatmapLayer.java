/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

/** A heat map of its source's points; this stand-in keeps its properties but does not draw it. */
public class HeatmapLayer extends Layer {
    public HeatmapLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
