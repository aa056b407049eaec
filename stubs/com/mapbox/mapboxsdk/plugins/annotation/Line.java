/* Stands in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation) of the Mapbox GL renderer, which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.plugins.annotation;

/** The drawn form of a line annotation: its opacity. */
public class Line {
    private Float lineOpacity;

    public Line(Float lineOpacity) {
        this.lineOpacity = lineOpacity;
    }

    public Float getLineOpacity() {
        return lineOpacity;
    }

    public void setLineOpacity(Float lineOpacity) {
        this.lineOpacity = lineOpacity;
    }
}
