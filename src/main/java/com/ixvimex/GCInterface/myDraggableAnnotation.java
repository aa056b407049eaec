package com.ixvimex.GCInterface;

/**
 * An annotation that the user can drag on a myDraggableAnnotationLayer. While it moves, its
 * graphic holds the dragged position.
 */
public interface myDraggableAnnotation {
    boolean isDraggable();

    void onMarkerDragStart();

    void onMarkerDrag();

    void onMarkerDragEnd();
}
