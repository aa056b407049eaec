/*
 * A filled area annotation that keeps a copied list of geographic points, fill and stroke colours,
 * and a 0 to 255 opacity. The static helpers build point lists for circles and boxes that can be
 * handed to setPoints. draw and screenDistance both project the points through screenPoints: draw
 * joins them into one closed Path, fills it and then strokes it, and screenDistance uses the same
 * points for hit-testing. Once a Fill is attached, draw takes its opacity in place of mAlpha.
 */
package com.ixvimex.GCInterface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.ixvimex.support.MapObject;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.plugins.annotation.Fill;

import java.util.ArrayList;
import java.util.List;

/**
 * An area inside its points, filled with its fill colour and outlined with its stroke colour.
 */
public class myPolygon extends myAnnotation {
    private List<myGeoPoint> mPoints = new ArrayList<>();
    private int mFillColor;
    private int mStrokeColor;
    /**
     * 0 to 255.
     */
    private int mAlpha;
    private Fill mGraphic;

    public myPolygon(String gecId, MapObject.MapObjectType gecType, int fillColor, int strokeColor, int alpha) {
        super(gecId, gecType);
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mAlpha = alpha;
    }

    /** 72 points on the circle of radius metres around center. */
    public static List<myGeoPoint> pointsAsCircle(myGeoPoint center, float radius) {
        List<myGeoPoint> pts = new ArrayList<>(72);
        // Bearings 0, 5, … 355 give 72 points. The first point is not repeated, because draw
        // closes the path itself.
        for (int deg = 0; deg < 360; deg += 5)
            pts.add(center.destinationPoint(radius, deg));
        return pts;
    }

    /** The corners of the box, clockwise from the north-west one. */
    public static List<myGeoPoint> pointsAsRect(myBoundingBox box) {
        List<myGeoPoint> pts = new ArrayList<>(4);
        pts.add(new myGeoPoint(box.getLatNorth(), box.getLonWest()));
        pts.add(new myGeoPoint(box.getLatNorth(), box.getLonEast()));
        pts.add(new myGeoPoint(box.getLatSouth(), box.getLonEast()));
        pts.add(new myGeoPoint(box.getLatSouth(), box.getLonWest()));
        return pts;
    }

    public List<myGeoPoint> getPoints() {
        return mPoints;
    }

    public void setPoints(List<myGeoPoint> points) {
        // Copies the list, so later changes to the caller's list do not reach the polygon. Passing
        // back the list from getPoints leaves it untouched.
        if (points != mPoints)
            mPoints = new ArrayList<>(points);
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    /** The centre of the points' bounding box, or null without points. */
    @Override
    public myGeoPoint getPosition() {
        // This is the centre of the bounding box, not the area's centroid.
        myBoundingBox box = myBoundingBox.fromGeoPoints(mPoints);
        return box == null ? null : box.getCenter();
    }

    @Override
    public Fill getGraphic() {
        return mGraphic;
    }

    @Override
    void attachGraphic(boolean attach) {
        mGraphic = attach ? new Fill(mAlpha / 255f) : null;
    }

    private List<PointF> screenPoints(myMapView mapView) {
        List<PointF> out = new ArrayList<>();
        Point reuse = new Point();
        // Loops over a copy of the points. The shared reuse Point is safe because each result is
        // copied at once into a new PointF.
        for (myGeoPoint p : new ArrayList<>(mPoints)) {
            Point q = mapView.toPixels(p, reuse);
            out.add(new PointF(q.x, q.y));
        }
        return out;
    }

    @Override
    void draw(Canvas canvas, myMapView mapView, Paint paint, myAnnotationLayer layer) {
        List<PointF> pts = screenPoints(mapView);
        // Fewer than three points enclose no area, so nothing is drawn.
        if (pts.size() < 3)
            return;
        Path path = new Path();
        path.moveTo(pts.get(0).x, pts.get(0).y);
        for (int i = 1; i < pts.size(); i++)
            path.lineTo(pts.get(i).x, pts.get(i).y);
        path.close();
        float opacity = mGraphic != null && mGraphic.getFillOpacity() != null ? mGraphic.getFillOpacity() : mAlpha / 255f;
        opacity = Math.max(0f, Math.min(1f, opacity));
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mFillColor);
        // The colour's own alpha is scaled by the opacity. For example, alpha 200 at opacity 0.5
        // gives 100. Fill and stroke are scaled the same way.
        paint.setAlpha(Math.round(Color.alpha(mFillColor) * opacity));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is 1 dp wide.
        paint.setStrokeWidth(mapView.getResources().getDisplayMetrics().density);
        paint.setColor(mStrokeColor);
        paint.setAlpha(Math.round(Color.alpha(mStrokeColor) * opacity));
        canvas.drawPath(path, paint);
    }

    @Override
    float screenDistance(myMapView mapView, float x, float y) {
        List<PointF> pts = screenPoints(mapView);
        boolean inside = false;
        float best = Float.MAX_VALUE;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            PointF a = pts.get(i), b = pts.get(j);
            // Even-odd ray casting counts the edges crossed to the right of the tap. An odd count
            // means the tap is inside. The division runs only after the first test has shown that
            // a.y and b.y differ.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
                inside = !inside;
            best = Math.min(best, MapView.distanceToSegment(x, y, a, b));
        }
        // Inside counts as distance 0. Outside, the result is the pixel distance to the nearest
        // edge, including the closing edge.
        return inside ? 0f : best;
    }
}
