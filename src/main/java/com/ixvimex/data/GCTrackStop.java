/*
 * Represents one numbered stop of a Track as a map marker. The track constructor builds an id from
 * the track id and the stop index and takes the TrackManager's track-points layer. show() adds the
 * stop to that layer and hide() removes it. initialize() stores the index and then builds the
 * icon. It picks a drawable for the passed, active or normal state, stamps the index number on a
 * mutable copy, and records a cache name that encodes the resource, label and text color. Callers
 * set bearing and distance from the previous stop directly, and stopIndexComparator orders stops
 * by index.
 */
package com.ixvimex.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.TrackManager;
import com.ixvimex.support.MapObject;

import java.util.Comparator;

public class GCTrackStop extends myMarker
{
    private double mBearingFromPrevious;
    private double mDistanceFromPrevious;
    private int mIndexinRoute;
    /**
     * When the (id, type) constructor is used, mTrack and mPointLayer stay null. Building icons
     * and calling show() dereference them, so those need the track constructor.
     */
    private Track mTrack;
    private Boolean mIsActiveStop;
    private myAnnotationLayer mPointLayer = null;
    private String mIconName;
    boolean mIsHighligted;

    public GCTrackStop(String id, MapObject.MapObjectType type)
    {
        super(id,type);

    }

    public GCTrackStop(Track track, myGeoPoint position, int stopIndex)
    {
        // For example, track id 7 and stop 3 give the id "TWP7_3".
        this("TWP" + String.valueOf(track.getId()) + "_" + String.valueOf(stopIndex),MapObject.MapObjectType.TrackPointObject);
        setPosition(position);
        mTrack=track;
        mIndexinRoute = stopIndex;
        mBearingFromPrevious = 0;
        mDistanceFromPrevious = 0;
        // New stops start inactive, so setAsActiveStop must run before initialize() for the active
        // icon to be chosen.
        mIsActiveStop = false;
        mPointLayer = TrackManager.get().getTrackPointsLayer();

    }

    public void setAsActiveStop(boolean active){
        mIsActiveStop=active;
    }

    /**
     * Reports the active-stop flag set by setAsActiveStop.
     */
    public boolean isTarget()
    {
        return mIsActiveStop;
    }


    public double getBearingFromPrevious()
    {
        return mBearingFromPrevious;
    }


    public double getDistanceFromPrevious()
    {
        return mDistanceFromPrevious;
    }

    public void setBearingFromPrevious(double bearing){
        mBearingFromPrevious = bearing;
    }

    public void setDistanceFromPrevious(double distance){
        mDistanceFromPrevious = distance;
    }

    public int getIndexinRoute() {
        return mIndexinRoute;
    }

    public void setIndexinRoute(int index){
        mIndexinRoute=index;
    }

    public boolean isHighligthed() {return mIsHighligted;}
    public void setHiglighted(boolean highlight) {mIsHighligted = highlight;}

    public void hide() {
        removeFromLayer();
    }

    public void show(myGeoPoint position) {
        setPosition(position);
        // Restores full opacity and centers the icon on the point before it is added to the layer.
        setAlpha(255);
        setIconAnchor("center");
        mPointLayer.addAnnotation(this, false);
    }


    private Track getTrack(){
        return mTrack;
    }

    public myGeoPoint getToMeasurePosition() {
        return getPosition();
    }

    /**
     * The index is stored first because the icon reads it. Arguments are evaluated left to right,
     * so getMarkerIcon sets mIconName before it is passed to setIcon.
     */
    public void initialize(Track track, int stopIndex) {
        mIndexinRoute = stopIndex;
        setIcon(getMarkerIcon(stopIndex),mIconName);

    }

    public Drawable getMarkerIcon(int index)
    {
        Context context = ApplicationContextProvider.getContext();
        int iconResource = getIconResourceFromColor();
        return writeOnRouteStop(iconResource, String.format("%d",index));
    }

    public int getIconResourceFromColor()
    {
        Context context = ApplicationContextProvider.getContext();

        // Passed takes priority over active. With the active stop at 4, stop 2 gets the "done"
        // icon even if it is flagged active.
        String iconName = (isTarget())? "track_navigating_active" : "track_navigating_normal";
        iconName = (isPassed())? "track_navigating_done" : iconName;
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    private boolean isPassed() {
        // A stop is passed when its index is below the track's active stop index. With the active
        // stop at 3, stops 0 to 2 count as passed.
        return mIndexinRoute < mTrack.getActiveStop();
    }

    public BitmapDrawable writeOnRouteStop(int resourceId, String label){

        Context context = ApplicationContextProvider.getContext();
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        // A bitmap decoded from a resource is not mutable, so a mutable ARGB_8888 copy is needed
        // for Canvas to draw on it.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The name encodes the resource, label and text color, for example
        // "TrackStop_<resId>_3_B", so icons that differ only in color get different names.
        mIconName = "TrackStop_" + String.valueOf(resourceId) + "_" + label ;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        // route mode 1: white text on the active stop
        if (mIsActiveStop && (getTrack().getRouteMode()==1)) {
            paint.setColor(Color.WHITE);
            mIconName += "_W" ;
        }
        else {
            paint.setColor(Color.BLACK);
            mIconName += "_B";
        }

        // The text is 10 scaled pixels, so a scaledDensity of 2 gives 20 px.
        int textSize = (int)(context.getResources().getDisplayMetrics().scaledDensity * 10);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);

        Canvas canvas = new Canvas(bitmap);
        int x = bitmap.getWidth()/2 ;
        // The label is centered horizontally with its baseline at two-thirds of the height, so a
        // 48 px bitmap puts it at y = 32.
        int y = (int) (bitmap.getHeight()/1.5) ;
        canvas.drawText(label, x, y, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Comparator<GCTrackStop> stopIndexComparator = new Comparator<GCTrackStop>()
    {
        @Override
        public int compare(GCTrackStop o1, GCTrackStop o2) {
            // Gives ascending order by route index.
            return o1.getIndexinRoute()-o2.getIndexinRoute();
        }
    };


}
