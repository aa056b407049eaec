/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map view drawn with the Android canvas: a sea-coloured background with a graticule, then the
 * style's fill, line and symbol layers at their projected places. Drag pans, pinch and double tap zoom,
 * taps and long presses go to the map's click listeners.
 */
public class MapView extends FrameLayout {
    public interface OnMapReadyCallback {
        void onMapReady(MapboxMap mapboxMap);
    }

    private final MapboxMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean moving;
    /** The touch that made a double tap also calls onDown, which must not cancel its zoom. */
    private boolean doubleTapped;

    public MapView(Context context) {
        super(context);
        map = new MapboxMap(this);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (!doubleTapped)
                    map.cancelTransitions();
                doubleTapped = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                PointF c = new PointF(getWidth() / 2f + dx, getHeight() / 2f + dy);
                CameraPosition cam = map.getCameraPosition();
                map.setCamera(new CameraPosition.Builder(cam).target(map.getProjection().fromScreenLocation(c)).build());
                moving = true;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return map.dispatchClick(map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.dispatchLongClick(map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            // Zooms in about the view centre, whereas the SDK zooms in about the tapped point.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                CameraPosition cam = map.getCameraPosition();
                map.easeCamera(current -> new CameraPosition.Builder(cam).zoom(cam.zoom + 1).build());
                doubleTapped = true;
                return true;
            }
        });
        // Pinch zoom also keeps the view centre fixed; the SDK zooms about the fingers' focal
        // point.
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                CameraPosition cam = map.getCameraPosition();
                double zoom = cam.zoom + Math.log(d.getScaleFactor()) / Math.log(2);
                map.setCamera(new CameraPosition.Builder(cam).zoom(zoom).build());
                moving = true;
                return true;
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /**
     * All of these lifecycle calls do nothing here, so savedInstanceState is never read; the SDK's
     * MapView restores saved map state in onCreate and starts and stops its renderer through the
     * lifecycle.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        map.cancelTransitions();
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.cancelTransitions();
    }

    /**
     * Only drag, pinch, double tap, tap and long press are handled, and UiSettings is never
     * consulted; the SDK also rotates and tilts with two fingers, flings, and obeys the gesture
     * switches in UiSettings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            map.cameraIdle();
        }
        return handled || action == MotionEvent.ACTION_DOWN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A fixed sea colour and a graticule stand where the SDK would render the style's own
        // background and base layers.
        canvas.drawColor(Color.rgb(170, 211, 223));
        drawGraticule(canvas);
        for (Layer layer : map.getStyle().getLayers()) {
            if ("none".equals(layer.getVisibility().getValue()) || layer.getSourceId() == null)
                continue;
            Source source = map.getStyle().getSource(layer.getSourceId());
            if (source == null)
                continue;
            for (Feature f : source.getFeatures()) {
                if (f.geometry() == null || !map.drawn(layer, f))
                    continue;
                List<List<Point>> parts = drawnParts(layer, f.geometry());
                if (layer instanceof FillLayer)
                    drawFill(canvas, (FillLayer) layer, f, parts);
                else if (layer instanceof LineLayer)
                    drawLine(canvas, (LineLayer) layer, f, parts);
                else if (layer instanceof SymbolLayer && !parts.isEmpty())
                    drawSymbol(canvas, (SymbolLayer) layer, f, parts.get(0).get(0));
            }
        }
    }

    /** The positions a layer draws of a geometry: a symbol its point, a line its lines and rings, a fill its rings. */
    static List<List<Point>> drawnParts(Layer layer, Geometry g) {
        List<List<Point>> parts = new ArrayList<>();
        // A symbol layer draws only single Point features here; the SDK also draws a symbol for
        // each point of a MultiPoint.
        if (layer instanceof SymbolLayer && g instanceof Point)
            parts.add(Collections.singletonList((Point) g));
        else if (layer instanceof LineLayer && g instanceof LineString)
            parts.add(((LineString) g).coordinates());
        else if (layer instanceof LineLayer && g instanceof MultiLineString)
            parts.addAll(((MultiLineString) g).coordinates());
        else if ((layer instanceof LineLayer || layer instanceof FillLayer) && g instanceof Polygon)
            parts.addAll(((Polygon) g).coordinates());
        else if ((layer instanceof LineLayer || layer instanceof FillLayer) && g instanceof MultiPolygon)
            for (List<List<Point>> polygon : ((MultiPolygon) g).coordinates())
                parts.addAll(polygon);
        return parts;
    }

    /** Meridians and parallels at a spacing that keeps a few lines on screen. */
    private void drawGraticule(Canvas canvas) {
        double zoom = map.getCameraPosition().zoom;
        double step = 30.0 / Math.pow(2, Math.max(0, Math.floor(zoom)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setPathEffect(null);
        paint.setColor(Color.argb(60, 0, 60, 120));
        LatLng a = map.getProjection().fromScreenLocation(new PointF(0, 0));
        LatLng b = map.getProjection().fromScreenLocation(new PointF(getWidth(), getHeight()));
        double n = Math.max(a.getLatitude(), b.getLatitude()), s = Math.min(a.getLatitude(), b.getLatitude());
        double center = map.getCameraPosition().target.getLongitude();
        double halfSpan = Math.min(180, 180.0 * getWidth() / Math.max(1, map.getProjection().worldSize(zoom)) * 2 + step);
        for (double lat = Math.floor(s / step) * step; lat <= n; lat += step) {
            PointF p1 = map.getProjection().toScreenLocation(new LatLng(lat, center - halfSpan));
            PointF p2 = map.getProjection().toScreenLocation(new LatLng(lat, center + halfSpan));
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        }
        for (double lon = Math.floor((center - halfSpan) / step) * step; lon <= center + halfSpan; lon += step) {
            PointF p1 = map.getProjection().toScreenLocation(new LatLng(Math.min(85, n + step), lon));
            PointF p2 = map.getProjection().toScreenLocation(new LatLng(Math.max(-85, s - step), lon));
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        }
    }

    private Object evaluate(PropertyValue<?> value, Feature f) {
        if (value.isExpression())
            return value.getExpression().eval(f, map.getCameraPosition().zoom);
        return value.value;
    }

    private static int colorOf(Object o, int fallback) {
        if (o instanceof Integer)
            return (Integer) o;
        if (o instanceof String) {
            try {
                return Color.parseColor((String) o);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static float numberOf(Object o, float fallback) {
        return o instanceof Number ? ((Number) o).floatValue() : fallback;
    }

    private Path path(List<List<Point>> parts) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        for (List<Point> line : parts) {
            for (int i = 0; i < line.size(); i++) {
                PointF p = map.screen(line.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    private void drawFill(Canvas canvas, FillLayer layer, Feature f, List<List<Point>> rings) {
        float opacity = numberOf(evaluate(layer.getFillOpacity(), f), 1f);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(colorOf(evaluate(layer.getFillColor(), f), Color.BLACK));
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, opacity))));
        canvas.drawPath(path(rings), paint);
    }

    private void drawLine(Canvas canvas, LineLayer layer, Feature f, List<List<Point>> lines) {
        float density = getResources().getDisplayMetrics().density;
        float width = numberOf(evaluate(layer.getLineWidth(), f), 1f) * density;
        int color = colorOf(evaluate(layer.getLineColor(), f), Color.BLACK);
        float opacity = numberOf(evaluate(layer.getLineOpacity(), f), 1f);
        Object dash = evaluate(layer.getLineDasharray(), f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, opacity))));
        paint.setPathEffect(null);
        // Only the first dash and gap are used; the SDK repeats the whole dasharray pattern.
        if (dash instanceof Float[] && ((Float[]) dash).length >= 2)
            paint.setPathEffect(new DashPathEffect(new float[]{((Float[]) dash)[0] * width, ((Float[]) dash)[1] * width}, 0));
        canvas.drawPath(path(lines), paint);
        paint.setPathEffect(null);
    }

    private void drawSymbol(Canvas canvas, SymbolLayer layer, Feature f, Point at) {
        PointF p = map.screen(at);
        Object name = evaluate(layer.getIconImage(), f);
        Bitmap icon = name instanceof String ? map.getStyle().getImage((String) name) : null;
        float size = numberOf(evaluate(layer.getIconSize(), f), 1f);
        Object offset = evaluate(layer.getIconOffset(), f);
        float ox = 0, oy = 0;
        if (offset instanceof Float[] && ((Float[]) offset).length >= 2) {
            ox = ((Float[]) offset)[0];
            oy = ((Float[]) offset)[1];
        } else if (offset instanceof Object[] && ((Object[]) offset).length >= 2) {
            ox = numberOf(((Object[]) offset)[0], 0);
            oy = numberOf(((Object[]) offset)[1], 0);
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setPathEffect(null);
        if (icon != null) {
            float w = icon.getWidth() * size, h = icon.getHeight() * size;
            float left = p.x - w / 2 + ox * size * density, top = p.y - h / 2 + oy * size * density;
            canvas.drawBitmap(icon, null, new android.graphics.RectF(left, top, left + w, top + h), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(p.x, p.y, 4 * density, paint);
        }
        // Labels are always black, 12 dp, 16 dp below the point and never hidden when they
        // overlap; the SDK sizes, colours and anchors them from the layer and by default hides
        // symbols that collide.
        Object text = evaluate(layer.getTextField(), f);
        if (text instanceof String && !((String) text).isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText((String) text, p.x, p.y + 16 * density, paint);
        }
    }

    /** Pixel distance from (x, y) to the segment a-b. */
    public static float distanceToSegment(float x, float y, PointF a, PointF b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2));
        return (float) Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }
}
