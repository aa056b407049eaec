package com.ixvimex.GCInterface;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered set of annotations drawn together at one priority (higher priorities are drawn over
 * lower ones, and answer taps first). An annotation is on at most one layer at a time.
 */
public class myAnnotationLayer {
    public enum AnnotationType {Point, Line, Area, MapPoint}

    protected final myMapView mMapView;
    private final int mPriority;
    private final List<myAnnotation> mAnnotations = new ArrayList<>();

    myAnnotationLayer(myMapView mapView, int priority) {
        mMapView = mapView;
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    private void attach(myAnnotation annotation) {
        if (annotation.mLayer == this) {
            annotation.syncGraphic();
            return;
        }
        if (annotation.mLayer != null)
            annotation.mLayer.deleteAnnotation(annotation);
        annotation.mLayer = this;
        annotation.attachGraphic(true);
        mAnnotations.add(annotation);
    }

    /** Adds the annotation on top of this layer; with redraw the map is drawn again at once. */
    public void addAnnotation(myAnnotation annotation, boolean redraw) {
        if (annotation == null)
            return;
        synchronized (myAnnotationLayer.class) {
            synchronized (this) {
                attach(annotation);
            }
        }
        if (redraw)
            mMapView.postInvalidateOnAnimation();
        else
            mMapView.postInvalidate();
    }

    public void addAnnotations(List<? extends myAnnotation> annotations) {
        synchronized (myAnnotationLayer.class) {
            synchronized (this) {
                for (myAnnotation a : annotations) {
                    if (a != null)
                        attach(a);
                }
            }
        }
        mMapView.postInvalidate();
    }

    public void deleteAnnotation(myAnnotation annotation) {
        synchronized (this) {
            if (annotation == null || !mAnnotations.remove(annotation))
                return;
            annotation.mLayer = null;
            annotation.attachGraphic(false);
        }
        mMapView.postInvalidate();
    }

    /** Removes every annotation with that id. */
    public void deleteAnnotationByID(String gecId) {
        for (myAnnotation a : getAnnotations()) {
            if (a.getGECId() != null && a.getGECId().equals(gecId))
                deleteAnnotation(a);
        }
    }

    public void deleteAllAnnotations() {
        for (myAnnotation a : getAnnotations())
            deleteAnnotation(a);
    }

    /** Takes the annotation's current place and redraws it. */
    public void updateAnnotation(myAnnotation annotation) {
        synchronized (this) {
            if (annotation.mLayer != this)
                return;
            annotation.syncGraphic();
        }
        mMapView.postInvalidate();
    }

    public synchronized List<myAnnotation> getAnnotations() {
        return new ArrayList<>(mAnnotations);
    }

    /** The stroke effect of this layer's lines; plain layers have none. */
    PathEffect pathEffect(float lineWidth) {
        return null;
    }

    /** Draws the marks that go along a line of this layer, if any. */
    void drawPattern(Canvas canvas, List<PointF> line, float lineWidth, Paint paint) {
    }

    void draw(Canvas canvas, Paint paint) {
        for (myAnnotation a : getAnnotations())
            a.draw(canvas, mMapView, paint, this);
    }
}
