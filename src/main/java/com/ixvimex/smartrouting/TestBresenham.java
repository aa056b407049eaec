/*
 * Lists the integer pixel coordinates on a straight segment from (x0,y0) to (x1,y1), both ends
 * included, using Bresenham's error-term stepping.
 */
package com.ixvimex.smartrouting;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class TestBresenham {

    public List<TestAutorouting.PointIndex> findLine(Bitmap bitmap, int x0, int y0, int x1, int y1) {
        List<TestAutorouting.PointIndex> pointIndexList = new ArrayList<>();

        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;

        // For (1,1) to (10,20): dx=9, dy=19 and err starts at -10; on the first pass e2=-20 moves
        // only y, giving (1,2).
        int err = dx-dy;
        int e2;

        while (true) {
            pointIndexList.add(TestAutorouting.get().new PointIndex(x0,y0));
            if (x0 == x1 && y0 == y1) {
                break;
            }
            e2 = 2*err;
            if (e2 > -dy) {
                err = err - dy;
                x0  = x0 + sx;
            }
            if (e2 < dx) {
                err = err + dx;
                y0  = y0 + sy;
            }
        }
        return pointIndexList;
    }
}
