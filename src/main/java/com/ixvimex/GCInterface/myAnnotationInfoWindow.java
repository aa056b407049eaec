package com.ixvimex.GCInterface;

import android.view.View;
import android.widget.TextView;

/**
 * The info window of an annotation: it shows the annotation's title and description, and knows
 * the map point that was touched to open it.
 */
public abstract class myAnnotationInfoWindow extends myInfoWindow {
    protected myGeoPoint mTouchedPosition;

    public myAnnotationInfoWindow(int layoutResId, myMapView mapView) {
        super(layoutResId, mapView);
    }

    /** Another map view for this (shared) window; an open window closes first. */
    public void setMapView(myMapView mapView) {
        if (mapView != mMapView)
            close();
        mMapView = mapView;
    }

    @Override
    public void onOpen(Object item) {
    }

    /** Puts the annotation's title and description into the two text views. */
    public void onOpen(Object item, int titleId, int descriptionId) {
        if (!(item instanceof myAnnotation))
            return;
        myAnnotation annotation = (myAnnotation) item;
        setText(titleId, annotation.getTitle());
        setText(descriptionId, annotation.getDescription());
    }

    private void setText(int id, String text) {
        View v = mView.findViewById(id);
        if (v instanceof TextView)
            ((TextView) v).setText(text == null ? "" : text);
    }

    @Override
    public void onClose() {
    }
}
