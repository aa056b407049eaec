/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.layers;

/** A background fill; this stand-in keeps its properties but does not draw it. */
public class BackgroundLayer extends Layer {
    public BackgroundLayer(String layerId) {
        super(layerId, null);
    }
}
