/* Stands in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation) of the Mapbox GL renderer, which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** The drawn form of a point annotation: its place (moved while dragged) and icon opacity. */
public class Symbol {
    private LatLng latLng;
    private Float iconOpacity;

    public Symbol(LatLng latLng, Float iconOpacity) {
        this.latLng = latLng;
        this.iconOpacity = iconOpacity;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Float getIconOpacity() {
        return iconOpacity;
    }

    public void setIconOpacity(Float iconOpacity) {
        this.iconOpacity = iconOpacity;
    }
}
