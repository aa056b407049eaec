package com.ixvimex.GCInterface;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvimex.support.MapObject;

/**
 * Something drawn by a myAnnotationLayer: a marker, a line or an area. It carries the app's id and
 * object type, a title and description, and an optional info window. Its graphic exists while it
 * is on a layer.
 */
public abstract class myAnnotation {
    private String mGECId;
    private MapObject.MapObjectType mGECType;
    private String mTitle;
    private String mDescription;
    protected myAnnotationInfoWindow mInfoWindow;
    myAnnotationLayer mLayer;

    protected myAnnotation(String gecId, MapObject.MapObjectType gecType) {
        mGECId = gecId;
        mGECType = gecType;
    }

    public String getGECId() {
        return mGECId;
    }

    public void setGECId(String gecId) {
        mGECId = gecId;
    }

    public MapObject.MapObjectType getGECType() {
        return mGECType;
    }

    public void setGECType(MapObject.MapObjectType gecType) {
        mGECType = gecType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setInfoWindow(myAnnotationInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    /** The place the info window points at when no touch point is given. */
    public abstract myGeoPoint getPosition();

    /** The drawn form while on a layer, else null. */
    public abstract Object getGraphic();

    /** Makes or drops the drawn form when the annotation joins or leaves a layer. */
    abstract void attachGraphic(boolean attach);

    /** Copies the annotation's place into its drawn form. */
    void syncGraphic() {
    }

    abstract void draw(Canvas canvas, myMapView mapView, Paint paint, myAnnotationLayer layer);

    /** Pixel distance from (x, y) to the drawn shape, 0 inside it. */
    abstract float screenDistance(myMapView mapView, float x, float y);

    /** Screen offset of the info window's anchor from getPosition(). */
    int[] infoWindowOffset() {
        return new int[]{0, 0};
    }

    public void showInfoWindow() {
        if (mInfoWindow == null)
            return;
        int[] offset = infoWindowOffset();
        mInfoWindow.mTouchedPosition = getPosition();
        mInfoWindow.open(this, getPosition(), offset[0], offset[1]);
    }

    /** Opens the info window at a touched point, shifted by the given pixels. */
    public void showInfoWindow(myGeoPoint position, int offsetX, int offsetY) {
        if (mInfoWindow == null)
            return;
        mInfoWindow.mTouchedPosition = position;
        mInfoWindow.open(this, position, offsetX, offsetY);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown())
            mInfoWindow.close();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null && mInfoWindow.isOpen() && mInfoWindow.getRelatedObject() == this;
    }

    public void removeFromLayer() {
        if (mLayer != null)
            mLayer.deleteAnnotation(this);
    }

    /** Redraws the annotation on its layer with its current values. */
    public void update() {
        if (mLayer != null)
            mLayer.updateAnnotation(this);
    }
}
