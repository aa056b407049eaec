package com.ixvimex.GCInterface;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

/**
 * A line layer whose lines are dashed; dash and gap are given in multiples of the line width.
 */
public class myDashedAnnotationLayer extends myAnnotationLayer {
    private final Float[] mDashArray;

    myDashedAnnotationLayer(myMapView mapView, int priority, Float[] dashArray) {
        super(mapView, priority);
        mDashArray = dashArray;
    }

    @Override
    PathEffect pathEffect(float lineWidth) {
        if (mDashArray == null || mDashArray.length < 2)
            return null;
        float[] intervals = new float[mDashArray.length - mDashArray.length % 2];
        for (int i = 0; i < intervals.length; i++)
            intervals[i] = Math.max(0.1f, mDashArray[i] * lineWidth);
        return new DashPathEffect(intervals, 0);
    }
}
