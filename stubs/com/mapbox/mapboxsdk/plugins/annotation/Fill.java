/* Stands in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation) of the Mapbox GL renderer, which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.plugins.annotation;

/** The drawn form of an area annotation: its fill opacity. */
public class Fill {
    private Float fillOpacity;

    public Fill(Float fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public Float getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(Float fillOpacity) {
        this.fillOpacity = fillOpacity;
    }
}
