/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

/** Draws the lines of its source. */
public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width", 1.0f);
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color", "#000000");
    }

    public PropertyValue<Float> getLineOpacity() {
        return getProperty("line-opacity", 1.0f);
    }

    public PropertyValue<Float[]> getLineDasharray() {
        return getProperty("line-dasharray", null);
    }
}
