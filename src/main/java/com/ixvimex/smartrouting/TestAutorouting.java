/*
 * Keeps one shared instance that prepares a map snapshotter and checks whether a pixel line in a
 * bitmap passes only over fully white pixels. get(Context) creates the instance and stores the
 * context. It must run before init, which hands that context to the MapSnapshotter, and before
 * testLineCrossing, because TestBresenham builds each PointIndex through the no-argument get().
 * testLineCrossing asks TestBresenham for the pixels between two fixed points and reads the colour
 * of each one.
 */
package com.ixvimex.smartrouting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

import java.util.Calendar;
import java.util.List;

public class TestAutorouting {

    private static final String TAG = "TestAutorouting";

    private static Context mAppContext;

    private static TestAutorouting sTestAutorouting;

    private MapSnapshotter.Options mMapSnapshotOptions;
    private MapSnapshotter mMapSnapshotter;

    /**
     * Non-static inner class, so every PointIndex needs an enclosing TestAutorouting, and code
     * outside this class creates one through an existing instance.
     */
    public class PointIndex {
        int mx, my;

        PointIndex(int x, int y) {
            this.mx = x;
            this.my = y;
        }

        public int getX() {
            return this.mx;
        }

        public int getY() {
            return this.my;
        }
    }


    /**
     * Every call overwrites the stored context, even when the instance already exists; only the
     * first call constructs it.
     */
    public static TestAutorouting get(Context ctx) {
        mAppContext = ctx;
        if (sTestAutorouting ==null) {
            sTestAutorouting = new TestAutorouting();
        }

        return sTestAutorouting;
    }


    /**
     * Returns null, with a log line, until get(Context) has run once.
     */
    public static TestAutorouting get() {
        if (sTestAutorouting == null) {
            Log.d(TAG, "Get called before init");
            return null;
        }
        return sTestAutorouting;
    }


    public void init() {
        mMapSnapshotOptions = new MapSnapshotter.Options(512, 512)
                .withStyle("asset://GECBox/style_autorouting.json")
                .withPixelRatio(1)
                .withLogo(false);

        // The camera target below is read back from this region, so the region has to be set
        // before the camera is built.
        mMapSnapshotOptions.withRegion(new LatLngBounds.Builder()
                    .include(new LatLng(44.21405, -68.63177))
                    .include(new LatLng(44.26208, -68.53229))
                    .build()
        );

        CameraPosition position = new CameraPosition.Builder()
                .target(mMapSnapshotOptions.getRegion().getCenter())
                .zoom(6.0)
                .tilt(0)
                .bearing(0)
                .padding(1,1,1,1)
                .build();

        mMapSnapshotOptions.withCameraPosition(position);

        mMapSnapshotter = new MapSnapshotter(mAppContext, mMapSnapshotOptions);
    }

    public void test() {
        long currentTimeSec = Calendar.getInstance().getTimeInMillis() / 1000;
    }

    private void testClib() {
        GCRoutingLib gcLib = new GCRoutingLib();
        Log.d(TAG, gcLib.stringFromJNI());
    }

    private void testLineCrossing(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Log.d(TAG, "Image size: " + width + " X " + height);

        TestBresenham bresenham = new TestBresenham();

        // The fixed endpoints (1,1) and (10,20) yield 20 points, one per step along the longer y
        // span, so the bitmap must be at least 11 by 21 pixels for the colour reads to stay in
        // bounds.
        List<PointIndex> line = bresenham.findLine(bitmap, 1, 1, 10, 20);
        
        boolean outsideSafeZoneDetected = false;

        for (int i = 0; i < line.size(); i++) {
            Color c;
            // Bitmap.getColor exists only from Android Q; on older versions a newly constructed
            // Color is used and no pixel is read.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                c = bitmap.getColor(line.get(i).getX(), line.get(i).getY());
            } else {
                c = new Color();
            }

            Log.d(TAG, "The line contains the point of indexes x = "
                    +line.get(i).getX()+" y = "
                    +line.get(i).getY()+" Color RGB = "
                    +c.red()+" "
                    +c.green()+" "
                    +c.blue());

            // Channel values are floats from 0 to 1, so any channel below 1.0 means the pixel is
            // not pure white, and one such pixel flags the whole line.
            if (c.red() < 1.0 || c.green() < 1.0 || c.blue() < 1.0) {
                outsideSafeZoneDetected = true;
            }
        }

        if (outsideSafeZoneDetected) {
            Log.d(TAG, "Attention the line crosses a forbidden pixel");
        } else {
            Log.d(TAG, "The line is safe");
        }
    }

    private void testOpenCV(Bitmap bitmap) {
    }


}
