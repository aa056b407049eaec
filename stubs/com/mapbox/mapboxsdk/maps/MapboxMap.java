/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a MapView: the camera (with its zoom limits and moves), the style, the projection,
 * the rendered-feature query and the listeners of camera moves and clicks.
 */
public class MapboxMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    private static final int DEFAULT_EASE_MS = 300;

    private final MapView mapView;
    private final Style style;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnCameraMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 22;
    private ValueAnimator animator;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.style = new Style(this::styleChanged);
    }

    float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    int width() {
        return mapView.getWidth();
    }

    int height() {
        return mapView.getHeight();
    }

    public Style getStyle() {
        return style;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMinZoomPreference(double zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void addOnCameraMoveListener(OnCameraMoveListener l) {
        moveListeners.add(l);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener l) {
        idleListeners.add(l);
    }

    public void addOnMapClickListener(OnMapClickListener l) {
        clickListeners.add(l);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener l) {
        longClickListeners.add(l);
    }

    private CameraPosition clamp(CameraPosition p) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, p.target.getLatitude()));
        double lon = ((p.target.getLongitude() + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double zoom = Math.max(minZoom, Math.min(maxZoom, p.zoom));
        double tilt = Math.max(0.0, Math.min(60.0, p.tilt));
        double bearing = (p.bearing % 360.0 + 360.0) % 360.0;
        return new CameraPosition(new LatLng(lat, lon), zoom, tilt, bearing);
    }

    void setCamera(CameraPosition p) {
        camera = clamp(p);
        mapView.postInvalidate();
        for (OnCameraMoveListener l : moveListeners)
            l.onCameraMove();
    }

    void cameraIdle() {
        // Custom sources are asked for tiles only when the camera comes to rest or the style
        // changes, not all through a move as in the SDK.
        loadTilesInView();
        for (OnCameraIdleListener l : idleListeners)
            l.onCameraIdle();
    }

    private void styleChanged() {
        mapView.postInvalidate();
        loadTilesInView();
    }

    /** Each custom source that a visible layer draws is asked for the tiles (512 dp, whole zoom) in view. */
    private void loadTilesInView() {
        if (width() == 0 || height() == 0)
            return;
        int z = (int) Math.max(0, Math.floor(camera.zoom));
        double cx = Projection.mercatorX(camera.target.getLongitude());
        double x0 = cx, x1 = cx, y0 = 1, y1 = 0;
        for (PointF corner : new PointF[]{new PointF(0, 0), new PointF(width(), 0), new PointF(0, height()), new PointF(width(), height())}) {
            LatLng p = projection.fromScreenLocation(corner);
            double dx = Projection.mercatorX(p.getLongitude()) - cx;
            dx -= Math.round(dx);
            x0 = Math.min(x0, cx + dx);
            x1 = Math.max(x1, cx + dx);
            y0 = Math.min(y0, Projection.mercatorY(p.getLatitude()));
            y1 = Math.max(y1, Projection.mercatorY(p.getLatitude()));
        }
        int n = 1 << z;
        for (Layer layer : style.getLayers()) {
            Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
            if (source instanceof CustomGeometrySource && !"none".equals(layer.getVisibility().getValue()))
                ((CustomGeometrySource) source).loadTiles(z, (int) Math.floor(x0 * n), (int) Math.floor(x1 * n),
                        (int) Math.floor(y0 * n), (int) Math.floor(y1 * n));
        }
    }

    /** Jumps to the new camera. */
    public void moveCamera(CameraUpdate update) {
        cancelTransitions();
        setCamera(update.getCameraPosition(camera));
        cameraIdle();
    }

    public void easeCamera(CameraUpdate update) {
        easeCamera(update, DEFAULT_EASE_MS);
    }

    /** Moves to the new camera over durationMs, reporting each step and the end. */
    public void easeCamera(CameraUpdate update, int durationMs) {
        cancelTransitions();
        final CameraPosition from = camera;
        final CameraPosition to = clamp(update.getCameraPosition(camera));
        final double fromX = Projection.mercatorX(from.target.getLongitude());
        final double fromY = Projection.mercatorY(from.target.getLatitude());
        double dX = Projection.mercatorX(to.target.getLongitude()) - fromX;
        if (dX > 0.5) dX -= 1.0;
        if (dX < -0.5) dX += 1.0;
        final double deltaX = dX;
        final double deltaY = Projection.mercatorY(to.target.getLatitude()) - fromY;
        double dB = to.bearing - from.bearing;
        if (dB > 180) dB -= 360;
        if (dB < -180) dB += 360;
        final double deltaBearing = dB;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMs));
        animator.addUpdateListener(a -> {
            double f = a.getAnimatedFraction();
            double lon = (fromX + deltaX * f) * 360.0 - 180.0;
            double lat = Projection.latitude(fromY + deltaY * f);
            setCamera(new CameraPosition(new LatLng(lat, lon), from.zoom + (to.zoom - from.zoom) * f,
                    from.tilt + (to.tilt - from.tilt) * f, from.bearing + deltaBearing * f));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setCamera(to);
                    cameraIdle();
                }
            }
        });
        animator.start();
    }

    public void cancelTransitions() {
        if (animator != null && animator.isRunning())
            animator.cancel();
        animator = null;
    }

    boolean dispatchClick(LatLng point) {
        for (OnMapClickListener l : clickListeners) {
            if (l.onMapClick(point))
                return true;
        }
        return false;
    }

    boolean dispatchLongClick(LatLng point) {
        for (OnMapLongClickListener l : longClickListeners) {
            if (l.onMapLongClick(point))
                return true;
        }
        return false;
    }

    /** Features of the named layers (all layers when none is named) drawn inside rect, as each layer draws them. */
    public List<Feature> queryRenderedFeatures(RectF rect, String... layerIds) {
        List<String> wanted = Arrays.asList(layerIds);
        List<Feature> found = new ArrayList<>();
        // Features come back in style order, bottom layer first, since this loop walks the layers
        // in the order MapView draws them; the SDK returns the topmost first.
        for (Layer layer : style.getLayers()) {
            if (!wanted.isEmpty() && !wanted.contains(layer.getId()))
                continue;
            if ("none".equals(layer.getVisibility().getValue()))
                continue;
            Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
            if (source == null)
                continue;
            for (Feature f : source.getFeatures()) {
                if (f.geometry() != null && drawn(layer, f) && hits(layer, MapView.drawnParts(layer, f.geometry()), rect))
                    found.add(f);
            }
        }
        return found;
    }

    /** Whether the layer's filter lets the feature be drawn. */
    boolean drawn(Layer layer, Feature f) {
        return layer.getFilter() == null || !Boolean.FALSE.equals(layer.getFilter().eval(f, camera.zoom));
    }

    private boolean hits(Layer layer, List<List<Point>> parts, RectF rect) {
        float cx = rect.centerX(), cy = rect.centerY();
        // A symbol is hit only when its anchor point lies inside rect; the SDK tests the boxes of
        // its icon and label.
        if (layer instanceof SymbolLayer) {
            for (List<Point> part : parts)
                if (rect.contains(screen(part.get(0)).x, screen(part.get(0)).y))
                    return true;
            return false;
        }
        boolean inside = false;
        // Line width is not counted: a line is hit when it lies within half the rect's larger side
        // of the rect's centre, whereas the SDK includes the drawn width.
        float reach = Math.max(rect.width(), rect.height()) / 2f;
        for (List<Point> line : parts) {
            for (int i = 0; i < line.size(); i++) {
                PointF a = screen(line.get(i));
                PointF b = i + 1 < line.size() ? screen(line.get(i + 1)) : a;
                if (MapView.distanceToSegment(cx, cy, a, b) <= reach)
                    return true;
                if ((a.y > cy) != (b.y > cy) && cx < a.x + (b.x - a.x) * (cy - a.y) / (b.y - a.y))
                    inside = !inside;
            }
        }
        return layer instanceof FillLayer && inside;
    }

    PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
    }
}
