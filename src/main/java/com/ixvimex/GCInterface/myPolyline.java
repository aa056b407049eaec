/*
 * A line annotation that keeps a copied point list, stroke colour, 0 to 255 opacity and width in
 * dp, and may be geodesic. screenPoints projects the points and, for a geodesic line, adds
 * great-circle points in between. draw strokes those points with the layer's path effect and
 * pattern, and screenDistance measures taps against the same points. Once a Line is attached, draw
 * takes its opacity in place of mAlpha.
 */
package com.ixvimex.GCInterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.plugins.annotation.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through its points, with a stroke colour, opacity (0-255) and width in dp. A geodesic
 * line follows the great circle between its points. How it is dashed or patterned comes from its
 * layer.
 */
public class myPolyline extends myAnnotation {
    private List<myGeoPoint> mPoints = new ArrayList<>();
    private int mStrokeColor;
    private int mAlpha;
    private float mStrokeWidth;
    private final boolean mGeodesic;
    private Line mGraphic;

    public myPolyline(String gecId, MapObject.MapObjectType gecType, int strokeColor, int alpha, float strokeWidth, boolean geodesic) {
        super(gecId, gecType);
        mStrokeColor = strokeColor;
        mAlpha = alpha;
        mStrokeWidth = strokeWidth;
        mGeodesic = geodesic;
    }

    /** The user's line width setting, in dp. */
    public static float lineWidth() {
        // Reads an int from the app's private preferences, with the constant as the default.
        return ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                .getInt("userdata_lineswidth_correction", MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT);
    }

    /** The list itself, which callers may change and set again. */
    public List<myGeoPoint> getPoints() {
        return mPoints;
    }

    public void setPoints(List<myGeoPoint> points) {
        if (points != mPoints) {
            // Copies the list. Passing back the list from getPoints leaves it untouched.
            mPoints = new ArrayList<>(points);
        }
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    /** The middle point of the line, or null without points. */
    @Override
    public myGeoPoint getPosition() {
        List<myGeoPoint> pts = mPoints;
        // Picks the middle by index, not by distance. Both 5 points and 4 points give index 2.
        return pts.isEmpty() ? null : pts.get(pts.size() / 2);
    }

    @Override
    public Line getGraphic() {
        return mGraphic;
    }

    @Override
    void attachGraphic(boolean attach) {
        mGraphic = attach ? new Line(mAlpha / 255f) : null;
    }

    /** Screen points, with great-circle steps of at most 50 km for a geodesic line. */
    private List<PointF> screenPoints(myMapView mapView) {
        List<myGeoPoint> pts = new ArrayList<>(mPoints);
        List<PointF> out = new ArrayList<>(pts.size());
        Point reuse = new Point();
        for (int i = 0; i < pts.size(); i++) {
            myGeoPoint p = pts.get(i);
            if (mGeodesic && i > 0) {
                myGeoPoint prev = pts.get(i - 1);
                double d = prev.distanceTo(p);
                // A 120 km leg gives steps = 3, so points are added at 40 km and 80 km. A leg of
                // 50 km or less adds none, and a zero-length leg gives 0 steps.
                int steps = (int) Math.ceil(d / 50000);
                for (int s = 1; s < steps; s++) {
                    // Each added point lies the fraction s/steps along the leg, on the initial
                    // bearing from prev.
                    Point q = mapView.toPixels(prev.destinationPoint(d * s / steps, prev.bearingTo(p)), reuse);
                    out.add(new PointF(q.x, q.y));
                }
            }
            Point q = mapView.toPixels(p, reuse);
            out.add(new PointF(q.x, q.y));
        }
        return out;
    }

    @Override
    void draw(Canvas canvas, myMapView mapView, Paint paint, myAnnotationLayer layer) {
        List<PointF> pts = screenPoints(mapView);
        if (pts.size() < 2)
            return;
        // dp to pixels.
        float width = mStrokeWidth * mapView.getResources().getDisplayMetrics().density;
        float opacity = mGraphic != null && mGraphic.getLineOpacity() != null ? mGraphic.getLineOpacity() : mAlpha / 255f;
        Path path = new Path();
        path.moveTo(pts.get(0).x, pts.get(0).y);
        for (int i = 1; i < pts.size(); i++)
            path.lineTo(pts.get(i).x, pts.get(i).y);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The colour's own alpha is dropped, so only the opacity sets the alpha.
        paint.setColor(Color.rgb(Color.red(mStrokeColor), Color.green(mStrokeColor), Color.blue(mStrokeColor)));
        paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, opacity))));
        // The layer supplies the dash effect for this width. It is cleared afterwards so that
        // later drawing with the shared Paint is not dashed.
        paint.setPathEffect(layer.pathEffect(width));
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        // The layer's pattern is drawn over the projected points after the line.
        layer.drawPattern(canvas, pts, width, paint);
    }

    @Override
    float screenDistance(myMapView mapView, float x, float y) {
        List<PointF> pts = screenPoints(mapView);
        float best = Float.MAX_VALUE;
        // With fewer than two points no segment exists and best stays Float.MAX_VALUE.
        for (int i = 0; i + 1 < pts.size(); i++)
            best = Math.min(best, MapView.distanceToSegment(x, y, pts.get(i), pts.get(i + 1)));
        // Half the stroke width is subtracted, so a tap on the stroke gives 0. For 4 dp at density
        // 2 the half width is 4 px, so a tap 10 px from the centre line gives 6.
        float half = mStrokeWidth * mapView.getResources().getDisplayMetrics().density / 2f;
        return Math.max(0f, best - half);
    }
}
