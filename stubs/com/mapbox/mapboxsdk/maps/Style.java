/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map's style: layers in drawing order, sources and images, each by id. */
public class Style {
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Runnable onChange;

    Style(Runnable onChange) {
        this.onChange = onChange;
    }

    public synchronized void addLayer(Layer layer) {
        removeLayer(layer.getId());
        layers.add(layer);
        onChange.run();
    }

    public synchronized Layer getLayer(String id) {
        for (Layer l : layers) {
            if (l.getId().equals(id))
                return l;
        }
        return null;
    }

    public synchronized boolean removeLayer(String id) {
        Layer l = getLayer(id);
        return l != null && layers.remove(l);
    }

    public synchronized List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public synchronized void addSource(Source source) {
        sources.put(source.getId(), source);
        source.setOnChangeListener(onChange);
        onChange.run();
    }

    public synchronized boolean removeSource(String id) {
        return sources.remove(id) != null;
    }

    public synchronized Source getSource(String id) {
        return sources.get(id);
    }

    public synchronized void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public synchronized Bitmap getImage(String name) {
        return images.get(name);
    }
}
