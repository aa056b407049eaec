/*
 * Drives the myMapView of a started map activity under Robolectric, on a fixed 400×720 dp screen,
 * and checks that its projection, view box, fit-to-box, annotation hit tests and touch gestures
 * follow the geometry rules. Each test gets a fresh view from TestApp and moves it with
 * setMapCenterAndZoom or zoomToBoundingBox. It then idles the main looper, so that posted layout
 * work has run before anything is read. Gestures are fed in as synthetic MotionEvents built by
 * touch.
 */
package com.ixvimex.GCInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvimex.TestApp;
import com.ixvimex.support.MapObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** The chart view's projection rules that taps, markers, the grid and the ruler rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class MapViewTest {

    @Test
    public void viewBoxAndPixelsAgreeAcrossTheDateLine() throws Exception {
        myMapView map = TestApp.map(TestApp.startMap());
        map.setMapCenterAndZoom(new myGeoPoint(-17.5, 179.9), 6, false);
        // Idling runs the queued main-thread tasks, so the view box and pixel mapping reflect the
        // new centre and zoom.
        ShadowLooper.idleMainLooper();

        myBoundingBox box = map.getBoundingBox();
        assertTrue("the view box crosses the date line", box.getLonWest() > box.getLonEast());
        assertTrue(box.contains(new myGeoPoint(-17.5, 179.5)));
        // -179.8 lies east of the line but inside the wrapped box; 170 lies outside it.
        assertTrue(box.contains(new myGeoPoint(-17.5, -179.8)));
        assertFalse(box.contains(new myGeoPoint(-17.5, 170.0)));

        // a pixel and its position map back onto each other, on both sides of the line
        for (myGeoPoint p : new myGeoPoint[]{new myGeoPoint(-17.0, 179.7), new myGeoPoint(-18.0, -179.9)}) {
            Point px = map.toPixels(p, null);
            // Each point must land inside the view's width, and fromPixels must come back to
            // within 5 km of the position given to toPixels.
            assertTrue(px.x > 0 && px.x < map.getWidth());
            myGeoPoint back = map.fromPixels(px.x, px.y);
            assertTrue(p.distanceTo(back) < 5000);
        }
        Point west = map.toPixels(new myGeoPoint(-17.5, 179.7), null);
        Point east = map.toPixels(new myGeoPoint(-17.5, -179.9), null);
        // Screen x keeps growing eastward across the line, so -179.9 is drawn just right of 179.7,
        // not a world-width away.
        assertTrue("east of the line lies right of it on screen", east.x > west.x);

        // a margin grows the box
        myBoundingBox wider = map.getBoundingBox(100);
        // The argument widens the box on every side, so both latitude edges move out.
        assertTrue(wider.getLatNorth() > box.getLatNorth());
        assertTrue(wider.getLatSouth() < box.getLatSouth());
    }

    @Test
    public void zoomToBoxShowsAllOfItAndCloseUp() throws Exception {
        myMapView map = TestApp.map(TestApp.startMap());
        myBoundingBox gulf = new myBoundingBox(44.45, 9.95, 44.0, 9.2);
        map.zoomToBoundingBox(gulf);
        ShadowLooper.idleMainLooper();
        myBoundingBox shown = map.getBoundingBox();
        assertTrue("the whole box is in view", shown.contains(gulf));
        // The centre is the box centre to within 0.01°; the span check below then bounds the view:
        // the gulf spans 9.95 - 9.2 = 0.75° of longitude, so the shown span must stay under 2 × 2
        // × 0.75 = 3°.
        assertEquals(gulf.getCenter().getLatitude(), map.getMapCenter().getLatitude(), 0.01);
        assertEquals(gulf.getCenter().getLongitude(), map.getMapCenter().getLongitude(), 0.01);
        // and not much more: one zoom step further in would cut it
        assertTrue(shown.getLongitudeSpan() < 2 * 2 * gulf.getLongitudeSpan());

        // a box across the date line is centred on the line, not on the far side of the world
        myBoundingBox fiji = new myBoundingBox(-15.0, -178.0, -20.0, 177.0);
        // The box runs from 177 east over 180 to -178, 5° wide, so its centre is 177 + 2.5 =
        // 179.5.
        map.zoomToBoundingBox(fiji);
        ShadowLooper.idleMainLooper();
        assertEquals(179.5, map.getMapCenter().getLongitude(), 0.05);
        assertTrue(map.getBoundingBox().contains(fiji));
    }

    @Test
    public void tapHitsOnlyNearAnnotationsTopmostFirst() throws Exception {
        myMapView map = TestApp.map(TestApp.startMap());
        map.setMapCenterAndZoom(new myGeoPoint(40.0, 10.0), 9, false);
        ShadowLooper.idleMainLooper();
        // Both layers come from the factory for this map; lowPriority and highPriority set the
        // drawing order, which the hit list follows.
        myAnnotationLayer low = myAnnotationLayerFactory.get(map.getContext(), map)
                .createAnnotationLayer(map, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.lowPriority);
        myAnnotationLayer high = myAnnotationLayerFactory.get(map.getContext(), map)
                .createAnnotationLayer(map, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highPriority);
        // The string id "101" comes back as the numeric object_id 101.
        myMarker under = new myMarker("101", MapObject.MapObjectType.GCMarker);
        under.setPosition(new myGeoPoint(40.0, 10.0));
        myMarker over = new myMarker("202", MapObject.MapObjectType.TCObject);
        over.setPosition(new myGeoPoint(40.0, 10.0));
        // added low first, high last: the high layer is drawn on top whatever the order
        high.addAnnotation(over, true);
        low.addAnnotation(under, true);
        try {
            // queryMapAnnotationAt takes a position and a tap radius and returns every marker
            // within it, the topmost layer first.
            List<MapObject> hits = map.queryMapAnnotationAt(new myGeoPoint(40.0, 10.0), 10);
            assertEquals(2, hits.size());
            assertEquals(MapObject.MapObjectType.TCObject, hits.get(0).type);
            assertEquals(202, hits.get(0).object_id);
            assertEquals(101, hits.get(1).object_id);
            // 10 dp at zoom 9 is about 0.02 degrees: a tap 0.1 degrees off hits nothing
            assertTrue(map.queryMapAnnotationAt(new myGeoPoint(40.1, 10.0), 10).isEmpty());
        } finally {
            // Clearing in finally leaves no markers behind, even when an assertion fails.
            high.deleteAllAnnotations();
            low.deleteAllAnnotations();
        }
    }

    private static MotionEvent touch(long down, long at, int action, float[][] fingers) {
        // Each finger's pointer id equals its index, so a pointer index names the same finger in
        // every event of a gesture.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            xy[i] = new MotionEvent.PointerCoords();
            xy[i].x = fingers[i][0];
            xy[i].y = fingers[i][1];
        }
        // Meta and button state, device, edge flags, source and flags are 0 and both precisions 1;
        // only pointer ids and positions vary.
        return MotionEvent.obtain(down, at, action, fingers.length, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void doubleTapZoomsInAndTwoFingersTurnTheMap() throws Exception {
        myMapView map = TestApp.map(TestApp.startMap());
        map.setMapCenterAndZoom(new myGeoPoint(40.0, 10.0), 8, false);
        ShadowLooper.idleMainLooper();
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        float[][] one = {{cx, cy}};
        long t = SystemClock.uptimeMillis();
        // Two quick taps 150 ms apart on one spot make a double tap; each up follows its down by
        // 50 ms.
        map.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, one));
        map.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, one));
        map.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, one));
        map.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, one));
        // Idling a full second lets the zoom animation finish before the zoom is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a double tap zooms in one level", 9.0, map.getMapZoom(), 0.01);

        // two fingers 200 px apart turn 30 degrees clockwise about the centre: the map turns with them
        t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx - 100, cy}}));
        // POINTER_DOWN with index 1 shifted in reports the second finger going down while the
        // first stays down.
        map.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{cx - 100, cy}, {cx + 100, cy}}));
        float[][] turned = null;
        for (int step = 1; step <= 3; step++) {
            // Each step turns the pair 10° further about the centre; with screen y pointing down,
            // a positive angle turns clockwise, so step 3 puts the fingers ±(86.6, 50) px from the
            // centre.
            double a = Math.toRadians(10 * step);
            float dx = (float) (100 * Math.cos(a)), dy = (float) (100 * Math.sin(a));
            turned = new float[][]{{cx - dx, cy - dy}, {cx + dx, cy + dy}};
            map.dispatchTouchEvent(touch(t, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, turned));
        }
        // The second finger lifts first, then the first finger ends the gesture with ACTION_UP.
        map.dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), turned));
        map.dispatchTouchEvent(touch(t, t + 110, MotionEvent.ACTION_UP, new float[][]{turned[0]}));
        ShadowLooper.idleMainLooper();
        // A 30° clockwise turn of the fingers yields a map direction of 360 - 30 = 330.
        assertEquals(330.0, map.getMapDirection(), 1.0);
        // The fingers stay 200 px apart throughout, so there is no pinch and the zoom stays 9.
        assertEquals(9.0, map.getMapZoom(), 0.05);
    }
}
