/*
 * A point annotation that keeps a geographic position and its look, can mirror them into a Symbol,
 * and draws itself onto a Canvas by its own projection. attachGraphic creates or drops the Symbol.
 * While one is attached, draw and hit-testing take the position and opacity from it, and fall back
 * to the fields when none is. anchor, iconWidth, iconHeight and iconRect give one screen rectangle
 * that draw, screenDistance and infoWindowOffset share, so the icon, title, tap area and info
 * window stay lined up.
 */
package com.ixvimex.GCInterface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ixvimex.support.MapObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

/**
 * A point annotation drawn as an icon (or a dot without one), with an optional title under it.
 * The icon is placed by its anchor: a named one ("bottom", "center", "top-left"...) when set, else
 * the fractions of setAnchor. Offsets are in dp; the text offset is in ems.
 */
public class myMarker extends myAnnotation {
    /**
     * setPosition stores the caller's object as given, so later changes to that object move the
     * marker on its next draw.
     */
    private myGeoPoint mPosition = new myGeoPoint();
    private Drawable mIcon;
    private String mIconName;
    /**
     * Kept as 0 to 255. It is divided by 255f wherever a 0 to 1 opacity is needed, so 128 becomes
     * about 0.502.
     */
    private int mAlpha = 255;
    /**
     * The default anchor is the icon's centre. These fractions apply only while mIconAnchor is
     * null.
     */
    private float mAnchorU = 0.5f;
    private float mAnchorV = 0.5f;
    private String mIconAnchor;
    /**
     * Used as {x, y} in dp only when it holds at least two entries. Each entry is multiplied by
     * the screen density in iconRect.
     */
    private Float[] mIconOffset;
    /**
     * Used as {x, y} in ems only when it holds at least two entries. Each entry is multiplied by
     * the title's text size in draw.
     */
    private Float[] mTextOffset;
    private int mColor = Color.BLACK;
    private boolean mShowTitle;
    /**
     * The lowest map zoom at which the title is drawn.
     */
    private int mShowTitleZoom;
    private boolean mIsOnScreen;
    private float mInfoWindowAnchorU = 0.5f;
    private float mInfoWindowAnchorV = 0.0f;
    private Symbol mGraphic;
    protected Point mPositionPixels;

    public myMarker(String gecId, MapObject.MapObjectType gecType) {
        super(gecId, gecType);
    }

    @Override
    public myGeoPoint getPosition() {
        return mPosition;
    }

    public void setPosition(myGeoPoint position) {
        mPosition = position;
    }

    @Override
    public Symbol getGraphic() {
        return mGraphic;
    }

    @Override
    void attachGraphic(boolean attach) {
        // The Symbol copies the position and opacity at this moment. Later moves reach it only
        // through syncGraphic.
        mGraphic = attach ? new Symbol(new LatLng(mPosition.getLatitude(), mPosition.getLongitude()), mAlpha / 255f) : null;
    }

    @Override
    void syncGraphic() {
        // Does nothing while detached.
        if (mGraphic != null)
            mGraphic.setLatLng(new LatLng(mPosition.getLatitude(), mPosition.getLongitude()));
    }

    public void setIcon(Drawable icon, String name) {
        // mutate() gives this marker its own drawable state, so the setBounds and setAlpha calls
        // in draw do not change other drawables loaded from the same resource.
        mIcon = icon == null ? null : icon.mutate();
        mIconName = name;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getIconName() {
        return mIconName;
    }

    /** A new picture under the same icon name, drawn at once. */
    public void resetIcon(Drawable icon) {
        // Keeps the current name, so a later delete with that name still drops the new picture.
        setIcon(icon, mIconName);
        update();
    }

    /** Takes the marker off the map; when name is its icon's name the icon is dropped too. */
    public void delete(String name) {
        removeFromLayer();
        // A null name, or a name that differs from the icon's, removes the marker but keeps its
        // icon.
        if (name != null && name.equals(mIconName)) {
            mIcon = null;
            mIconName = null;
        }
    }

    /** 0 transparent to 255 opaque. */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        // The Symbol's opacity is kept in step because draw reads it before mAlpha.
        if (mGraphic != null)
            mGraphic.setIconOpacity(alpha / 255f);
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setIconAnchor(String anchor) {
        mIconAnchor = anchor;
    }

    public void setIconOffset(Float[] offset) {
        mIconOffset = offset;
    }

    public void setTextOffset(Float[] offset) {
        mTextOffset = offset;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** The title is drawn from the given zoom level up. */
    public void setShowTitle(boolean show, int zoomLevel) {
        mShowTitle = show;
        mShowTitleZoom = zoomLevel;
    }

    public boolean showTitle() {
        return mShowTitle;
    }

    /** The title cut to 20 characters. */
    public String getShortTitle() {
        String title = getTitle();
        // Titles of up to 20 characters are returned whole. A 25-character title becomes its first
        // 17 characters plus "...", which is 20 in all.
        if (title == null || title.length() <= 20)
            return title;
        return title.substring(0, 17) + "...";
    }

    public void setIsOnScreen(boolean onScreen) {
        mIsOnScreen = onScreen;
    }

    public boolean isOnScreen() {
        return mIsOnScreen;
    }

    /** Where the info window points, as fractions of the icon from its top-left corner. */
    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        mInfoWindowAnchorU = anchorU;
        mInfoWindowAnchorV = anchorV;
    }

    private float[] anchor() {
        // Named anchors are matched by substring. "top-left" gives (0, 0), "bottom" gives (0.5,
        // 1), and "center" or any unknown word gives (0.5, 0.5). "left" is tested before "right",
        // and "top" before "bottom".
        if (mIconAnchor == null)
            return new float[]{mAnchorU, mAnchorV};
        float u = mIconAnchor.contains("left") ? 0f : (mIconAnchor.contains("right") ? 1f : 0.5f);
        float v = mIconAnchor.contains("top") ? 0f : (mIconAnchor.contains("bottom") ? 1f : 0.5f);
        return new float[]{u, v};
    }

    private int iconWidth() {
        // Without an icon the marker is a 12 px dot. An icon's intrinsic size is raised to at
        // least 1, since a drawable with no intrinsic size reports -1.
        return mIcon != null ? Math.max(mIcon.getIntrinsicWidth(), 1) : 12;
    }

    private int iconHeight() {
        return mIcon != null ? Math.max(mIcon.getIntrinsicHeight(), 1) : 12;
    }

    /** The icon's screen rectangle around the projected point. */
    private Rect iconRect(myMapView mapView, Point p) {
        float density = mapView.getResources().getDisplayMetrics().density;
        float[] a = anchor();
        int w = iconWidth(), h = iconHeight();
        // Take p = (100, 200), the anchor "bottom", a 24x32 icon, an offset of {2, -1} dp and
        // density 2. Then left = 100 - 12 + 4 = 92 and top = 200 - 32 - 2 = 166, which gives
        // Rect(92, 166, 116, 198).
        int left = Math.round(p.x - a[0] * w + (mIconOffset != null && mIconOffset.length > 1 ? mIconOffset[0] * density : 0));
        int top = Math.round(p.y - a[1] * h + (mIconOffset != null && mIconOffset.length > 1 ? mIconOffset[1] * density : 0));
        return new Rect(left, top, left + w, top + h);
    }

    private myGeoPoint drawnPosition() {
        // Prefers the Symbol's location, so drawing and hit-testing follow the Symbol when it has
        // been moved.
        if (mGraphic != null)
            return new myGeoPoint(mGraphic.getLatLng().getLatitude(), mGraphic.getLatLng().getLongitude());
        return mPosition;
    }

    @Override
    void draw(Canvas canvas, myMapView mapView, Paint paint, myAnnotationLayer layer) {
        Point p = mapView.toPixels(drawnPosition(), null);
        Rect r = iconRect(mapView, p);
        // The Symbol's opacity is used when it is attached and has one. The value is clamped to 0
        // to 1 and then scaled to a 0 to 255 alpha.
        float opacity = mGraphic != null && mGraphic.getIconOpacity() != null ? mGraphic.getIconOpacity() : mAlpha / 255f;
        int alpha = Math.round(255 * Math.max(0f, Math.min(1f, opacity)));
        if (mIcon != null) {
            mIcon.setBounds(r);
            mIcon.setAlpha(alpha);
            mIcon.draw(canvas);
        } else {
            // With no icon, draws a filled circle in the marker colour that fills the width of the
            // rectangle.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColor());
            paint.setAlpha(alpha);
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
        }
        String title = getShortTitle();
        // Needs the title switched on, a non-null title and a zoom at or above the threshold.
        if (showTitle() && title != null && mapView.getMapZoom() >= mShowTitleZoom) {
            // 12 sp, scaled by the map's text scale.
            float textSize = 12 * mapView.getResources().getDisplayMetrics().scaledDensity * mapView.textScale();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            float x = r.exactCenterX() + (mTextOffset != null && mTextOffset.length > 1 ? mTextOffset[0] * textSize : 0);
            // The baseline sits one text size below the icon's bottom edge, shifted by the offset
            // in ems.
            float y = r.bottom + textSize + (mTextOffset != null && mTextOffset.length > 1 ? mTextOffset[1] * textSize : 0);
            // The title is drawn twice: first as a thick white stroke that forms a halo, then
            // filled on top in the marker colour. The fill is fully opaque whatever the marker's
            // opacity.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(textSize / 6);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawText(title, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColor());
            paint.setAlpha(255);
            canvas.drawText(title, x, y, paint);
        }
    }

    @Override
    float screenDistance(myMapView mapView, float x, float y) {
        Rect r = iconRect(mapView, mapView.toPixels(drawnPosition(), null));
        // Gives the distance to the nearest point of the icon rectangle, and 0 inside it. For
        // Rect(92, 166, 116, 198) and a tap at (120, 160): dx = 4, dy = 6, distance about 7.2.
        float dx = Math.max(Math.max(r.left - x, 0), x - r.right);
        float dy = Math.max(Math.max(r.top - y, 0), y - r.bottom);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    int[] infoWindowOffset() {
        // Gives the pixel offset from the anchor point to the info-window anchor. With the
        // defaults (0.5, 0), the anchor "bottom" and a 24x32 icon, the result is (0, -32), which
        // is the icon's top centre.
        float[] a = anchor();
        return new int[]{Math.round((mInfoWindowAnchorU - a[0]) * iconWidth()),
                Math.round((mInfoWindowAnchorV - a[1]) * iconHeight())};
    }
}
