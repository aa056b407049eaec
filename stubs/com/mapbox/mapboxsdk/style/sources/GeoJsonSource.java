/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds a FeatureCollection given by the app. */
public class GeoJsonSource extends Source {
    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, FeatureCollection collection) {
        super(id);
        setGeoJson(collection);
    }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection == null || collection.features() == null
                ? Collections.<Feature>emptyList() : new ArrayList<>(collection.features());
        features = list;
        changed();
    }

    @Override
    public List<Feature> getFeatures() {
        return features;
    }
}
