/*
 * Wraps a GCTargetObject as a map marker. The constructor copies position, icon, title and label
 * visibility from the target and attaches an info window that every target marker shares. When the
 * target asks for flashing, it starts an endlessly repeating animator that fades the icon, and the
 * heading line once getHeadingLine has built it. Color, title and description are read from the
 * target on each call rather than cached. The animator repeats without end and is cancelled only
 * by stopAnimation.
 */
package com.ixvimex.data;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myLocationOverlay;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.R;

public class GCTargetMarker extends myMarker {

    private static final String TAG = "TargetMarker";
    /**
     * Only the first marker creates this window. Each later marker rebinds it to its own map view,
     * so it holds the map view of the most recently built marker.
     */
    private static GCTargetAnnotationInfoWindow gTargetInfoWindow ;
    private GCTargetObject mTarget;
    private myPolyline mHeadingLine;
    private ValueAnimator mFlashingOpacityAnimator;

    public GCTargetMarker(myMapView mapView, GCTargetObject target) {
        super(target.objectKey(),target.markerType());
        mTarget = target;
        ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs",0);
        setPosition(mTarget.getPosition());
        Drawable icon = mTarget.realIcon();
        // With no real icon the marker keeps whatever icon the base class gives it, and the event
        // is only logged.
        if (icon != null)
            setIcon(icon,mTarget.realIconName());
        else
            Log.d(TAG,"EVTEST GCTargetMArker has null icon");

        setShowTitle(mTarget.needLabel(), mTarget.zoomLevelForNames());
        setTitle(target.labelString());

        if (gTargetInfoWindow == null)
        {
            gTargetInfoWindow = new GCTargetAnnotationInfoWindow(R.layout.quick_info_tide, mapView);
        }
        else
            gTargetInfoWindow.setMapView(mapView);

        setInfoWindow(gTargetInfoWindow);

        if (mTarget.needFlashing()) {
            // Opacity runs from 1 to 0.2 over 500 ms and then back in REVERSE mode, so one
            // fade-out-and-in cycle takes one second. FloatEvaluator yields a Float, which the
            // listener casts.
            mFlashingOpacityAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 1, 0.2);
            mFlashingOpacityAnimator.setDuration(500);
            mFlashingOpacityAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mFlashingOpacityAnimator.setRepeatMode(ValueAnimator.REVERSE);

            mFlashingOpacityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // The graphic can be null before the marker is drawn. update() follows each
                    // opacity change so the map redraws.
                    if (getGraphic() != null) {
                        getGraphic().setIconOpacity(((Float) animation.getAnimatedValue()));
                        update();
                    }
                    if (mHeadingLine != null && mHeadingLine.getGraphic() != null) {
                        mHeadingLine.getGraphic().setLineOpacity(((Float) animation.getAnimatedValue()));
                        update();
                    }
                }
            });
            mFlashingOpacityAnimator.start();
        }
        else {
            if (mFlashingOpacityAnimator!= null && mFlashingOpacityAnimator.isStarted()) {
                mFlashingOpacityAnimator.cancel();
            }
        }
    }

    @Override
    public boolean showTitle() {
        // When the target needs no label, the title stays hidden whatever the base class setting
        // is.
        return mTarget.needLabel()? super.showTitle() : false;
    }

    @Override
    public int getColor() {
        // The target's RGB is kept and its alpha is replaced by iconOpacity. For example,
        // 0xFF00FF00 with opacity 128 gives 0x8000FF00.
        int color = mTarget.targetColor();
        return Color.argb(mTarget.iconOpacity(), Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public String getTitle()
    {
        return mTarget.labelString();
    }

    @Override
    public String getDescription(){
        return mTarget.getDescriptionMarker();
    }

    public myPolyline getHeadingLine(myMapView theMap) {
        // Returns null when the target shows no heading line, so callers must check for it.
        if (mTarget.showHeadingLine()) {
            double heading = mTarget.getCourse();
            // A course of -1 means no course, so the heading is used instead.
            if (heading== -1)
                heading = mTarget.getHeading();

            //this color is synchronized with the target marker
            int color = getColor();
            int color_line;
            // The line uses the marker's RGB at a fixed alpha of 168, so red gives argb(168, 255,
            // 0, 0).
            color_line = Color.argb(168, Color.red(color), Color.green(color), Color.blue(color));

            //calculate heading line
            mHeadingLine = myLocationOverlay.calculateHeadingLine(getPosition(), (float) heading, mTarget.getSpeed(), theMap, mHeadingLine, getGECId(), color_line, mTarget.lineWidth(), true);

            return mHeadingLine;
        } else
            return null;
    }

    public GCTargetObject getTarget() {
        return mTarget;
    }

    public void stopAnimation() {
        // Cancels only a running animator, so calling it on a non-flashing marker or calling it
        // twice does nothing.
        if (mFlashingOpacityAnimator!= null && mFlashingOpacityAnimator.isStarted()) {
            Log.i(TAG, "AIS Stopping animation : MSSI " + mTarget.objectKey());
            mFlashingOpacityAnimator.cancel();
        }
    }
}
