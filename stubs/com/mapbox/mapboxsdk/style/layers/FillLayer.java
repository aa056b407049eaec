/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

/** Fills the polygons of its source. */
public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public PropertyValue<String> getFillColor() {
        return getProperty("fill-color", "#000000");
    }

    public PropertyValue<Float> getFillOpacity() {
        return getProperty("fill-opacity", 1.0f);
    }
}
