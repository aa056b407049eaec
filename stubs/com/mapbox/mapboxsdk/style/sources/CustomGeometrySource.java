/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A source whose features come from a GeometryTileProvider, tile by tile: the map asks it for the
 * tiles in view, which the provider answers on a worker thread; the features of the tiles in view
 * are then drawn like those of a GeoJSON source.
 */
public class CustomGeometrySource extends Source {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CustomGeometrySource");
        t.setDaemon(true);
        return t;
    });

    private final GeometryTileProvider provider;
    /** Features by tile "z/x/y", for the tiles of the last view; a tile asked for and not yet answered is absent. */
    private final Map<String, List<Feature>> tiles = new ConcurrentHashMap<>();
    private volatile List<String> inView = new ArrayList<>();
    private int generation;

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    /** The tiles in bounds are asked again. */
    public void invalidateRegion(LatLngBounds bounds) {
        synchronized (this) {
            generation++;
            tiles.clear();
            inView = new ArrayList<>();
        }
        changed();
    }

    /** Asks the provider for each tile of zoom z between x0..x1, y0..y1 that is not held yet. */
    public synchronized void loadTiles(int z, int x0, int x1, int y0, int y1) {
        List<String> wanted = new ArrayList<>();
        int n = 1 << z;
        for (int x = x0; x <= x1; x++)
            for (int y = Math.max(0, y0); y <= Math.min(n - 1, y1); y++)
                wanted.add(z + "/" + ((x % n + n) % n) + "/" + y);
        tiles.keySet().retainAll(wanted);
        List<String> held = inView;
        inView = wanted;
        final int asked = generation;
        for (String tile : wanted) {
            if (held.contains(tile))
                continue;
            final String[] zxy = tile.split("/");
            WORKER.execute(() -> {
                FeatureCollection fc = provider.getFeaturesForTile(Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0]));
                synchronized (this) {
                    if (asked != generation || !inView.contains(tile))
                        return;
                    tiles.put(tile, fc == null || fc.features() == null ? new ArrayList<>() : fc.features());
                }
                changed();
            });
        }
    }

    @Override
    public List<Feature> getFeatures() {
        List<Feature> all = new ArrayList<>();
        for (List<Feature> tile : tiles.values())
            all.addAll(tile);
        return all;
    }
}
