/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        this.style = new Style(mapView::postInvalidate);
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
        for (OnCameraIdleListener l : idleListeners)
            l.onCameraIdle();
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

    /** Features of the named layers (all layers when none is named) drawn inside rect. */
    public List<Feature> queryRenderedFeatures(RectF rect, String... layerIds) {
        List<String> wanted = Arrays.asList(layerIds);
        List<Feature> found = new ArrayList<>();
        for (Layer layer : style.getLayers()) {
            if (!wanted.isEmpty() && !wanted.contains(layer.getId()))
                continue;
            if ("none".equals(layer.getVisibility().getValue()))
                continue;
            Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource))
                continue;
            for (Feature f : ((GeoJsonSource) source).getFeatures()) {
                if (f.geometry() != null && hits(f.geometry(), rect))
                    found.add(f);
            }
        }
        return found;
    }

    private boolean hits(Geometry g, RectF rect) {
        if (g instanceof Point)
            return rect.contains(screen((Point) g).x, screen((Point) g).y);
        List<List<Point>> lines;
        if (g instanceof LineString)
            lines = Collections.singletonList(((LineString) g).coordinates());
        else if (g instanceof MultiLineString)
            lines = ((MultiLineString) g).coordinates();
        else if (g instanceof Polygon)
            lines = ((Polygon) g).coordinates();
        else
            return false;
        float cx = rect.centerX(), cy = rect.centerY();
        float reach = Math.max(rect.width(), rect.height()) / 2f;
        for (List<Point> line : lines) {
            for (int i = 0; i < line.size(); i++) {
                PointF a = screen(line.get(i));
                PointF b = i + 1 < line.size() ? screen(line.get(i + 1)) : a;
                if (MapView.distanceToSegment(cx, cy, a, b) <= reach)
                    return true;
            }
        }
        return false;
    }

    PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
    }
}
