package com.ixvimex.GCInterface;

/**
 * The map's top layer for annotations the user drags (myDraggableAnnotation). The map view starts
 * a drag when a touch lands on one of them and moves.
 */
public class myDraggableAnnotationLayer extends myAnnotationLayer {
    myDraggableAnnotationLayer(myMapView mapView, int priority) {
        super(mapView, priority);
    }

    /** The draggable annotation drawn within radius pixels of (x, y), topmost first, or null. */
    myAnnotation draggableAt(float x, float y, float radius) {
        java.util.List<myAnnotation> all = getAnnotations();
        for (int i = all.size() - 1; i >= 0; i--) {
            myAnnotation a = all.get(i);
            if (a instanceof myDraggableAnnotation && ((myDraggableAnnotation) a).isDraggable()
                    && a.screenDistance(mMapView, x, y) <= radius)
                return a;
        }
        return null;
    }
}
