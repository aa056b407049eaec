/*
 * Draws a progress ring as an arc that starts at the top and sweeps clockwise by the angle given
 * to setSweepAngle, which triggers a redraw. The stroke thickens with the angle, and the colour
 * comes from the app's "active_color" resource.
 */
package com.ixvimex.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CircleProgressView extends View {
    private Paint paint;
    private float sweepAngle = 0;
    private float strokeWidth = 6;
    private float centerX = -1;
    private float centerY = -1;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();

        // Load the color by name from the app resources
        Context context = getContext();
        // The colour is looked up by name at runtime, so a resource with that name must exist in
        // the app package for getColor to succeed.
        int colorResID = context.getResources().getIdentifier("active_color", "color", context.getPackageName());

        paint.setColor(getResources().getColor(colorResID));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    public void setSweepAngle(float angle) {
        this.sweepAngle = angle;
        invalidate();
    }

    public void setStrokeWidthAnimated(float midPointX){
        // The value is truncated to int before PictureUtility.dp2px converts it.
        strokeWidth=PictureUtility.dp2px(this.getContext(), (int) midPointX);
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // stroke grows from 6 to 60 as the sweep angle goes from 0 to 360
        int prevstrokeWidth = 6;
        int strokeWidthAnimated = 60;
        int gaplines = strokeWidthAnimated - prevstrokeWidth;
        // At 180 degrees this gives 54 * 0.5 = 27, so the stroke is 33; the min below caps angles
        // above 360 at 60.
        float increaseBasedon360 = gaplines * (sweepAngle / 360.0f);
        float currentStrokeWidth = Math.min(increaseBasedon360 + prevstrokeWidth, 60);
        paint.setStrokeWidth(currentStrokeWidth);


        // Half the stroke is subtracted so the stroke stays inside the view: a 200x100 view at
        // stroke 33 gets radius 50 - 16.5 = 33.5.
        float radius = Math.min(getWidth(), getHeight()) / 2f - (currentStrokeWidth / 2);
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawArc(oval, -90, sweepAngle, false, paint);
    }
}
