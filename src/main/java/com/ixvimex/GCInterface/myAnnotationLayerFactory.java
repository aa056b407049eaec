package com.ixvimex.GCInterface;

import android.content.Context;

/**
 * Makes the annotation layers of a map view and keeps its one draggable layer. Priorities run from
 * lowestPriority (drawn first) to highestPriority (drawn last, over the others).
 */
public class myAnnotationLayerFactory {
    public static final int lowestPriority = 0;
    public static final int lowPriority = 1;
    public static final int mediumLowPriority = 2;
    public static final int mediumPriority = 3;
    public static final int highPriority = 4;
    public static final int highestPriority = 5;

    private static myAnnotationLayerFactory sFactory;
    private myMapView mMapView;

    private myAnnotationLayerFactory(myMapView mapView) {
        mMapView = mapView;
    }

    /** The factory, now bound to mapView. */
    public static synchronized myAnnotationLayerFactory get(Context context, myMapView mapView) {
        if (sFactory == null)
            sFactory = new myAnnotationLayerFactory(mapView);
        else if (mapView != null)
            sFactory.mMapView = mapView;
        return sFactory;
    }

    /** The factory as last bound; null before the first get(Context, myMapView). */
    public static synchronized myAnnotationLayerFactory get() {
        return sFactory;
    }

    /** A layer for annotations of the type; each annotation is drawn as what it is (marker, line, area). */
    public myAnnotationLayer createAnnotationLayer(myMapView mapView, myAnnotationLayer.AnnotationType type, int priority) {
        return mapView.addAnnotationLayer(new myAnnotationLayer(mapView, priority));
    }

    public myDashedAnnotationLayer createDashedLineAnnotationLayer(myMapView mapView, int priority, Float[] dashArray) {
        return mapView.addAnnotationLayer(new myDashedAnnotationLayer(mapView, priority, dashArray));
    }

    public myLinePatternAnnotationLayer createPatternLineAnnotationLayer(myMapView mapView, int priority, String pattern) {
        return mapView.addAnnotationLayer(new myLinePatternAnnotationLayer(mapView, priority, pattern));
    }

    /** The draggable layer of the bound map view, drawn above every other layer. */
    public myDraggableAnnotationLayer getDraggableAnnotationLayer() {
        return mMapView.getDraggableAnnotationLayer();
    }
}
