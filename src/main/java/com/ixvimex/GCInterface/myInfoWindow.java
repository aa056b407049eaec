package com.ixvimex.GCInterface;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup view opened over the map at a position: its bottom centre sits on the position, moved by
 * the given pixel offset, and it follows the map when the camera moves. It is a child view of the
 * map view while open.
 */
public abstract class myInfoWindow {
    protected View mView;
    protected myMapView mMapView;
    private boolean mIsVisible;
    private Object mRelatedObject;
    private myGeoPoint mPosition;
    private int mOffsetX;
    private int mOffsetY;

    public myInfoWindow(int layoutResId, myMapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
        mView.setTag(this);
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();

    public View getView() {
        return mView;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    public boolean isOpen() {
        return mIsVisible;
    }

    /** Closes the window if open, fills it for item and shows it at position. */
    public void open(Object item, myGeoPoint position, int offsetX, int offsetY) {
        close();
        mRelatedObject = item;
        mPosition = position;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        onOpen(item);
        if (mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        FrameLayout.LayoutParams lp = mView.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) mView.getLayoutParams()
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        mMapView.addView(mView, lp);
        mIsVisible = true;
        place();
        // Again once laid out, with the window's real size.
        mView.post(this::place);
    }

    /** Puts the window back over its position for the current camera. */
    void place() {
        if (!mIsVisible || mPosition == null)
            return;
        int w = mView.getWidth(), h = mView.getHeight();
        if (w == 0 || h == 0) {
            mView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(mMapView.getWidth(), 1), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(Math.max(mMapView.getHeight(), 1), View.MeasureSpec.AT_MOST));
            w = mView.getMeasuredWidth();
            h = mView.getMeasuredHeight();
        }
        Point p = mMapView.toPixels(mPosition, null);
        mView.setTranslationX(p.x + mOffsetX - w / 2f);
        mView.setTranslationY(p.y + mOffsetY - h);
    }

    public void close() {
        if (!mIsVisible)
            return;
        mIsVisible = false;
        if (mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        onClose();
    }

    /** The info windows open on the map view. */
    public static List<myInfoWindow> getOpenedInfoWindowsOn(myMapView mapView) {
        List<myInfoWindow> open = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            if (tag instanceof myInfoWindow && ((myInfoWindow) tag).isOpen())
                open.add((myInfoWindow) tag);
        }
        return open;
    }

    public static void closeAllInfoWindowsOn(myMapView mapView) {
        for (myInfoWindow w : getOpenedInfoWindowsOn(mapView))
            w.close();
    }

    /** Moves every open window of the map view to its position for the current camera. */
    public static void refreshInfoWindows(myMapView mapView) {
        for (myInfoWindow w : getOpenedInfoWindowsOn(mapView))
            w.place();
    }
}
