/*
 * Draws a pattern repeated along the screen lines of a line layer. For the "TrackArrow" pattern it
 * walks each segment of the pixel line and puts chevrons at a fixed spacing, carrying the spacing
 * over from one segment into the next; any other pattern draws nothing here.
 */
package com.ixvimex.GCInterface;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

/**
 * A line layer that repeats a pattern along its lines. The "TrackArrow" pattern draws chevrons
 * pointing along the line every 80 dp.
 */
public class myLinePatternAnnotationLayer extends myAnnotationLayer {
    private final String mPattern;

    myLinePatternAnnotationLayer(myMapView mapView, int priority, String pattern) {
        super(mapView, priority);
        mPattern = pattern;
    }

    @Override
    void drawPattern(Canvas canvas, List<PointF> line, float lineWidth, Paint paint) {
        if (!"TrackArrow".equals(mPattern))
            return;
        float density = mMapView.getResources().getDisplayMetrics().density;
        float spacing = 80 * density, size = Math.max(3 * density, lineWidth * 1.5f);
        // The first chevron sits half a spacing from the line's start; carried is how far into the
        // next segment the next chevron falls.
        float carried = spacing / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, lineWidth / 2));
        for (int i = 0; i + 1 < line.size(); i++) {
            PointF a = line.get(i), b = line.get(i + 1);
            float len = (float) Math.hypot(b.x - a.x, b.y - a.y);
            if (len == 0)
                continue;
            float ux = (b.x - a.x) / len, uy = (b.y - a.y) / len;
            float d = carried;
            for (; d < len; d += spacing) {
                float x = a.x + ux * d, y = a.y + uy * d;
                Path chevron = new Path();
                // The tip is at (x, y) and each arm goes back by size along the line and out by
                // size to one side, so the chevron points in the direction of travel.
                chevron.moveTo(x - ux * size - uy * size, y - uy * size + ux * size);
                chevron.lineTo(x, y);
                chevron.lineTo(x - ux * size + uy * size, y - uy * size - ux * size);
                canvas.drawPath(chevron, paint);
            }
            // Example: spacing 80, carried 40, segment length 100: a chevron at 40, then d becomes
            // 120, so the next segment starts its chevrons 20 in.
            carried = d - len;
        }
    }
}
