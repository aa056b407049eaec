/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;

import java.util.Collections;
import java.util.List;

/** A named data source of the style. */
public abstract class Source {
    private final String id;
    Runnable onChange;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The features the source holds now, which its layers draw. */
    public List<Feature> getFeatures() {
        return Collections.emptyList();
    }

    /** Called by the style so that a change of data redraws the map. */
    public void setOnChangeListener(Runnable onChange) {
        this.onChange = onChange;
    }

    protected void changed() {
        if (onChange != null)
            onChange.run();
    }
}
