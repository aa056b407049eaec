/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

/** Draws the points of its source as icons. */
public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image", "");
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size", 1.0f);
    }

    public PropertyValue<Boolean> getIconAllowOverlap() {
        return getProperty("icon-allow-overlap", false);
    }

    public PropertyValue<String> getTextField() {
        return getProperty("text-field", "");
    }

    public PropertyValue<Float[]> getIconOffset() {
        return getProperty("icon-offset", new Float[]{0f, 0f});
    }
}
