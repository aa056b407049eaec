/*
 * Drives MapActivity under Robolectric the way a user and the system would: each test starts the
 * map through TestApp.startMap, then acts through view clicks, MotionEvents, local broadcasts,
 * simulated GPS fixes and activity results. Results are checked on the manager singletons, the
 * app's preference file, the marker database and the intents the activity started. State outlives
 * a single test: the purchase string in GECServer's preferences is reset to "" before and after
 * every test, and markers, tracks and settings a test creates are deleted or turned off by that
 * test itself. The private helpers advance the main looper's clock, aim touches at geographic
 * points, find drawn markers and drain the queue of started activities.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.support.MapObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The map screen's jobs, driven through its own buttons, taps and broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class MapJobsTest {

    /**
     * Opens the app's own settings file by name in private mode (0). Tests read the camera keys
     * from it and write switches such as firstRun, routemanager_enable and usaceIsOn before the
     * map reacts to them.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);
    }

    /**
     * Records purchases as the app keeps them ("" for none), written by the test alone into the
     * settings GECServer reads (Robolectric keeps that singleton from the first test of the JVM).
     */
    private static void purchased(String skus) throws Exception {
        // The field is private, so it is read by reflection. The value then goes into the very
        // SharedPreferences object GECServer holds, rather than a file that the singleton might
        // never re-read. commit() writes synchronously, so the new purchases are in place before
        // the next statement runs.
        java.lang.reflect.Field f = com.ixvimex.support.GECServer.class.getDeclaredField("mPrefs");
        // Lifts the private access check; without it the get below throws IllegalAccessException.
        f.setAccessible(true);
        ((SharedPreferences) f.get(com.ixvimex.support.GECServer.get())).edit().putString("in_app_purchased", skus).commit();
    }

    /**
     * Every test starts unpaid. Tests that need a purchase call purchased themselves after this
     * has run.
     */
    @org.junit.Before
    public void unpaid() throws Exception {
        purchased("");
    }

    /**
     * Clears again after each test, so a purchase made in one test never reaches the next test
     * through the shared GECServer instance.
     */
    @org.junit.After
    public void purchasesCleared() throws Exception {
        purchased("");
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span,
     * including delayed posts. ShadowLooper.idleMainLooper, used elsewhere, only runs what is
     * already due.
     */
    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger tap on the map view at the position, as the user makes it. */
    private static void tap(myMapView map, myGeoPoint at) {
        // Converts the geographic point to the map view's pixel coordinates, so the touch lands
        // exactly where that point is drawn.
        Point p = map.toPixels(at, null);
        // Both events share the down time t. The up follows 50 ms later, well inside a long-press
        // delay, so the pair reads as a tap. Meta state is 0.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0);
        // Sent straight to the map view, not through the activity, so only the map's own touch
        // handling sees the tap.
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
        // Gives work the tap schedules for later, such as opening an info window, half a second of
        // looper time before the caller checks.
        idle(500);
    }

    /**
     * Fails the test unless exactly one window is open, whether none or several. Otherwise it
     * returns that one.
     */
    private static myInfoWindow openWindow(myMapView map) {
        List<myInfoWindow> open = myInfoWindow.getOpenedInfoWindowsOn(map);
        assertEquals("one info window open", 1, open.size());
        return open.get(0);
    }

    /**
     * Keeps only objects of type GCMarker, so other annotations near the point are not counted.
     * Returns an empty list when no marker is drawn there. The 10 is passed through as the query's
     * search size.
     */
    private static List<MapObject> markersAt(myMapView map, myGeoPoint at) {
        List<MapObject> found = new ArrayList<>();
        for (MapObject o : map.queryMapAnnotationAt(at, 10))
            if (o.type == MapObject.MapObjectType.GCMarker)
                found.add(o);
        return found;
    }

    /**
     * LocalBroadcastManager delivers through a handler on the main looper, not inside
     * sendBroadcast. Running the looper makes the receivers act before the caller asserts.
     */
    private static void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pops started intents in the order they were started and returns the first whose component
     * class matches. Implicit intents with no component are skipped. Every intent popped on the
     * way is consumed, so a later call cannot see it. Returns null once the queue is empty.
     */
    private static Intent nextStartedOf(MapActivity activity, Class<?> cls) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        return null;
    }

    @Test
    public void cameraIsKeptInPrefsAndRestoredOnNextStart() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        // below zoom 10, so the tile grid does not open by itself and change the camera
        map.setMapCenterAndZoom(new myGeoPoint(43.7, 7.25), 9, false);
        // Runs what the camera change posted to the main looper before the stored values are read.
        ShadowLooper.idleMainLooper();
        // Coordinates are stored as whole micro-degrees. For example, 43.7 × 1,000,000 gives
        // 43700000, and 7.25 gives 7250000.
        assertEquals(43700000, prefs().getInt("centerLat", 0));
        assertEquals(7250000, prefs().getInt("centerLon", 0));
        assertEquals(9, prefs().getInt("zoomLevel", 0));

        // A fresh start reads those keys back. The centre must match to 1e-4 degrees and the zoom
        // exactly.
        myMapView again = TestApp.map(TestApp.startMap());
        assertEquals(43.7, again.getMapCenter().getLatitude(), 1e-4);
        assertEquals(7.25, again.getMapCenter().getLongitude(), 1e-4);
        assertEquals(9, again.getMapZoomLevel());
    }

    @Test
    public void tapOnOpenSeaOffersAMarkerThatIsSavedAndDrawn() throws Exception {
        purchased("proversion"); // no free-version marker limit here
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        myGeoPoint sea = map.getMapCenter();
        // Counts before the tap, so the check below holds whatever markers the database already
        // has.
        int before = MarkerManager.get().getMarkersCount();

        tap(map, sea);
        myInfoWindow window = openWindow(map);
        assertTrue(window instanceof GCMapInfoAnnotationWindow);
        // the window names the tapped point: its coordinates as title and as coordinate line
        TextView title = window.getView().findViewById(R.id.textViewQuickInfoMapObjectName);
        // The title shows the coordinate pair joined by " , ". On failure the message prints the
        // actual title.
        assertTrue(title.getText().toString(), title.getText().toString().contains(" , "));
        TextView coordinates = window.getView().findViewById(R.id.textViewQuickInfoMapObjectCoordinates);
        assertFalse(coordinates.getText().toString().isEmpty());
        // The list button in this window is what stores the tapped point as a marker.
        window.getView().findViewById(R.id.imageButtonQuickInfoMapObjectList).performClick();
        idle(200);

        // Exactly one more stored marker, and exactly one drawn at the tapped point.
        assertEquals(before + 1, MarkerManager.get().getMarkersCount());
        List<MapObject> drawn = markersAt(map, sea);
        assertEquals(1, drawn.size());
        // Deletes through the manager by the drawn object's id. The check after the looper runs
        // shows the drawing is removed as well.
        MarkerManager.get().deleteMarkerById(drawn.get(0).object_id);
        ShadowLooper.idleMainLooper();
        assertTrue(markersAt(map, sea).isEmpty());
    }

    @Test
    public void tapOnMarkerShowsItsQuickInfoAndOpensMarkerInfo() throws Exception {
        purchased("proversion"); // no free-version marker limit here
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        myGeoPoint at = map.getMapCenter();
        MarkerManager.get().addNewMarker(at, false);
        // The id comes from the drawn map object. get(0) throws if the new marker was not drawn at
        // that point.
        long id = markersAt(map, at).get(0).object_id;
        String name = MarkerManager.get().getMarkerData(id).getName();

        tap(map, at);
        myInfoWindow window = openWindow(map);
        assertTrue(window instanceof GCMarkerInfoWindow);
        assertEquals(name, ((TextView) window.getView().findViewById(R.id.textViewQuickInfoMarkerName)).getText().toString());

        // As the assertions below show, the button with this id starts MarkerInfoActivity for the
        // marker and closes the quick window.
        window.getView().findViewById(R.id.imageButtonQuickInfoMarkerDelete).performClick();
        Intent info = nextStartedOf(activity, MarkerInfoActivity.class);
        assertNotNull("marker info screen started", info);
        // A default of -1 makes a missing extra fail the comparison with the real id.
        assertEquals(id, info.getLongExtra("com.ixvimex.TrackInfo.marker_id", -1));
        assertTrue(myInfoWindow.getOpenedInfoWindowsOn(map).isEmpty());
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void unpaidUserGetsThreeMarkersThenTheProOffer() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        final List<String> limits = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                limits.add(i.getStringExtra("Gec_Message_proLimitExceeded"));
            }
        };
        // Each limit broadcast's message extra is collected, so both the number of broadcasts and
        // their content can be checked.
        LocalBroadcastManager.getInstance(activity).registerReceiver(r, new IntentFilter("Gec_Event_ProlimitsExceeded"));
        map.setMapZoom(9, false);
        List<Long> made = new ArrayList<>();
        // Adds markers until three are stored, each 0.05° north of the previous one. With an empty
        // database, i = 0, 1, 2 gives the centre, +0.05° and +0.10°. If three or more markers
        // already exist, the loop adds none.
        for (int i = 0; MarkerManager.get().getMarkersCount() < 3; i++) {
            myGeoPoint p = new myGeoPoint(map.getMapCenter().getLatitude() + 0.05 * i, map.getMapCenter().getLongitude());
            MarkerManager.get().addNewMarker(p, false);
            // get(0) throws unless each new marker is drawn, so the loop also checks the drawing.
            made.add(markersAt(map, p).get(0).object_id);
        }
        assertTrue(limits.isEmpty());
        int stored = MarkerManager.get().getMarkersCount();
        // 0.05° south of the centre, a spot none of the earlier markers used. An empty result
        // there cannot come from one of them.
        myGeoPoint fourth = new myGeoPoint(map.getMapCenter().getLatitude() - 0.05, map.getMapCenter().getLongitude());
        MarkerManager.get().addNewMarker(fourth, false);
        ShadowLooper.idleMainLooper();
        // The refused fourth marker is neither stored nor drawn. Exactly one limit broadcast with
        // the user-data message is sent instead.
        assertEquals(stored, MarkerManager.get().getMarkersCount());
        assertTrue(markersAt(map, fourth).isEmpty());
        assertEquals(1, limits.size());
        assertEquals("Gec_Message_exceededUserdata", limits.get(0));
        // The offer screen starts only after this half second of looper time, not at once.
        idle(500);
        assertNotNull("the Pro offer opens", nextStartedOf(activity, GCOfferProActivity.class));
        // Unregisters, so the receiver does not outlive the test in the shared
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(r);
        for (long id : made)
            MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void scaleShowsItsDistanceFromTheStart() throws Exception {
        MapActivity activity = TestApp.startMap();
        TextView scale = activity.findViewById(R.id.scritta_scale);
        // The scale text must already be filled at start, before any camera move could have set
        // it.
        assertFalse("the scale has a value before the first move", scale.getText().toString().isEmpty());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() throws Exception {
        MapActivity activity = TestApp.startMap();
        activity.findViewById(R.id.global_settings_imagebutton).performClick();
        // Takes the very next started intent, not a search through the queue, so the settings
        // screen must be the next one queued.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GlobalSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void scaleTapTogglesTheDistanceRuler() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        View scale = activity.findViewById(R.id.layout_scale);
        // Tapping the scale turns the ruler on. A second tap turns it off again.
        scale.performClick();
        assertTrue(DistanceTool.get().isEnabled());
        // the ruler line and its dashed copy
        assertEquals(1, DistanceTool.get().getLineAnnotationLayer().getAnnotations().size());
        assertEquals(1, DistanceTool.get().getDashedLineAnnotationLayer().getAnnotations().size());
        List<com.ixvimex.GCInterface.myGeoPoint> ends = ((com.ixvimex.GCInterface.myPolyline)
                DistanceTool.get().getLineAnnotationLayer().getAnnotations().get(0)).getPoints();
        // The ruler has two ends, and the second lies about due east of the first (bearing 90°,
        // within 1°).
        assertEquals(2, ends.size());
        assertEquals(90.0, ends.get(0).bearingTo(ends.get(1)), 1.0);
        // Pixel positions of both ends before the drag, the baseline for the checks afterwards.
        Point end1 = map.toPixels(ends.get(0), null), end2 = map.toPixels(ends.get(1), null);

        // dragging the labelled end 100 px to the east lengthens the ruler
        com.ixvimex.GCInterface.myAnnotation handle = null;
        // The handle is found among all draggable annotations by its GEC id. If several match, the
        // last one wins.
        for (com.ixvimex.GCInterface.myAnnotation a : com.ixvimex.GCInterface.myAnnotationLayerFactory.get().getDraggableAnnotationLayer().getAnnotations())
            if ("DistanceMarker2".equals(a.getGECId()))
                handle = a;
        assertNotNull(handle);
        Point from = map.toPixels(((com.ixvimex.GCInterface.myMarker) handle).getPosition(), null);
        long t = SystemClock.uptimeMillis();
        // The finger goes down 5 px above the handle's anchor point, inside the drawn handle.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y - 5, 0));
        // Moves in 20 px steps (20, 40, 60, 80, 100), each event timed dx ms after the down, then
        // lifts at +100 px.
        for (int dx = 20; dx <= 100; dx += 20)
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, from.x + dx, from.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from.x + 100, from.y - 5, 0));
        idle(300);
        ends = ((com.ixvimex.GCInterface.myPolyline) DistanceTool.get().getLineAnnotationLayer().getAnnotations().get(0)).getPoints();
        // The first end stays put and the dragged end moves 100 px east, each within 2 px.
        assertEquals(end1.x, map.toPixels(ends.get(0), null).x, 2);
        assertEquals(end2.x + 100, map.toPixels(ends.get(1), null).x, 2);
        scale.performClick();
        assertFalse(DistanceTool.get().isEnabled());
        // Once the ruler is off, both the solid and the dashed layers are empty.
        assertEquals(0, DistanceTool.get().getLineAnnotationLayer().getAnnotations().size()
                + DistanceTool.get().getDashedLineAnnotationLayer().getAnnotations().size());
    }

    @Test
    public void geoSearchResultCentresTheMap() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        Intent found = new Intent("Gec_Event_GeoSearch");
        found.putExtra("Gec_Message_GeoInfo", "Porto Cervo");
        // The cast picks the Serializable overload of putExtra, so the receiver gets the point
        // object itself.
        found.putExtra("Gec_Message_GeoInfo_Coordinates", (java.io.Serializable) new myGeoPoint(41.135, 9.535));
        sendLocal(found);
        assertEquals(41.135, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(9.535, map.getMapCenter().getLongitude(), 1e-4);
        // the place is named in a quick window whose title opens the object list
        myInfoWindow window = openWindow(map);
        TextView title = window.getView().findViewById(R.id.textViewQuickInfoMapObjectName);
        assertEquals("Porto Cervo", title.getText().toString());
        // Tapping the title starts MapObjectListActivity and closes the quick window.
        title.performClick();
        assertNotNull(nextStartedOf(activity, MapObjectListActivity.class));
        assertTrue(myInfoWindow.getOpenedInfoWindowsOn(map).isEmpty());
    }

    @Test
    public void settingsBroadcastsReachTheMap() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        // commit() stores the switch synchronously before the broadcast, because the map reads the
        // setting when the event arrives. The same sequence with false turns the layer off.
        prefs().edit().putBoolean("usaceIsOn", true).commit();
        sendLocal(new Intent("Gec_Event_UsaceChanged"));
        assertTrue(map.getMapUsaceActive());
        prefs().edit().putBoolean("usaceIsOn", false).commit();
        sendLocal(new Intent("Gec_Event_UsaceChanged"));
        assertFalse(map.getMapUsaceActive());
    }

    @Test
    public void supportMailRequestOpensTheMailApp() throws Exception {
        MapActivity activity = TestApp.startMap();
        Intent ask = new Intent("Gec_Event_SendEmailSupport");
        ask.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailConnectionLogSupport");
        sendLocal(ask);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        // The mail intent may be sent directly or wrapped in a chooser. In the chooser case it is
        // taken from EXTRA_INTENT.
        Intent mail = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        // Accepts both SEND and SEND_MULTIPLE.
        assertTrue(mail.getAction().startsWith("android.intent.action.SEND"));
        String[] to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
        assertNotNull(to);
        assertEquals(activity.getString(R.string.support_mail_address), to[0]);
    }

    private static void grant(String... permissions) {
        // Grants are made before the map starts, so the start's own permission checks already see
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void fix(double lat, double lon) {
        // A GPS fix with 5 m accuracy, 3 m/s speed and a 45° course. The centre-button test
        // compares that course with the map's rotation.
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(3);
        l.setBearing(45);
        // Wall-clock time and elapsed-realtime nanos are both set to now, so the fix is current in
        // both of Android's time bases.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the LocationManager. The looper run
        // lets their callbacks act.
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void centreButtonMakesTheMapFollowTheGpsFix() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        // First tap: the map follows the fix, north up. The direction stays 0 even though the
        // fix's course is 45°.
        activity.findViewById(R.id.Center_imageButton).performClick();
        ShadowLooper.idleMainLooper();
        fix(38.5, -28.6);
        assertEquals(38.5, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-28.6, map.getMapCenter().getLongitude(), 1e-4);
        // Two seconds of looper time pass before the next fix.
        idle(2000);
        fix(38.6, -28.5);
        assertEquals(38.6, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(0f, map.getMapDirection(), 0.01f);

        // second tap: the map turns with the course (GPS rotation)
        activity.findViewById(R.id.Center_imageButton).performClick();
        // After the second tap on the centre button, this view picks GPS rotation. The map
        // direction then equals the fix course of 45°.
        activity.findViewById(R.id.tv_rotgps).performClick();
        idle(2000);
        fix(38.7, -28.4);
        assertEquals(45f, map.getMapDirection(), 0.01f);
        assertEquals(38.7, map.getMapCenter().getLatitude(), 1e-4);
        // third tap: back to north up
        activity.findViewById(R.id.Center_imageButton).performClick();
        idle(500);
        assertEquals(0f, map.getMapDirection(), 0.01f);
    }

    @Test
    public void recButtonRecordsATrackAndItsPopupSavesIt() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MapActivity activity = TestApp.startMap();
        View rec = activity.findViewById(R.id.imageButtonTrackRecording);
        rec.performClick();
        ShadowLooper.idleMainLooper();
        // Recording status 1 means recording, and a current track id other than -1 exists.
        assertEquals(1, TrackManager.get().mTrackRecordingStatus);
        long id = TrackManager.get().currentTrackingTrackId();
        assertTrue(id != -1);
        // Two fixes 0.001° apart give the recording points to store.
        fix(41.0, 9.0);
        fix(41.001, 9.001);

        rec.performClick();
        ShadowLooper.idleMainLooper();
        // The second tap does not stop at once. It shows a popup fragment tagged "popup" in the
        // framework FragmentManager.
        DialogPopup popup = (DialogPopup) activity.getFragmentManager().findFragmentByTag("popup");
        assertNotNull("the recording popup opens", popup);
        popup.getView().findViewById(R.id.salva_traccia_rec).performClick();
        ShadowLooper.idleMainLooper();
        // After saving, the status is 0, there is no current id (-1), and the track is still found
        // under its id.
        assertEquals(0, TrackManager.get().mTrackRecordingStatus);
        assertEquals(-1, TrackManager.get().currentTrackingTrackId());
        assertNotNull("the track is saved", TrackManager.get().getTrack(id));
        TrackManager.get().deleteTrackById(id);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraButtonTakesAPhotoThatBecomesAPhotoMarker() throws Exception {
        purchased("proversion"); // no free-version marker limit here
        grant(Manifest.permission.CAMERA);
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The device reports a camera feature and one camera, and an activity answers the capture
        // intent. Without that resolver, the capture intent would find no app to handle it.
        shadowOf(pm).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        // FileProvider keeps the folders of the first test of the JVM; this test's folders apply
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        MapActivity activity = TestApp.startMap();
        int before = MarkerManager.get().getMarkersCount();
        activity.findViewById(R.id.camera_button).performClick();
        // The request is recorded by the shadow, not run. The checks require a capture action with
        // an EXTRA_OUTPUT target.
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera app is asked for a photo", shot);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertNotNull(shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));

        // the camera app writes the photo, then answers OK
        android.net.Uri out = shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The photo file is looked for under external Pictures first, then under files/Pictures.
        // The last path segment of the output URI is its name.
        java.io.File photo = new java.io.File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        if (!photo.exists())
            photo = new java.io.File(new java.io.File(activity.getFilesDir(), android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        assertTrue("the photo file is made ready", photo.exists());
        // Writes a real 8 × 8 JPEG with the desktop ImageIO, so the file holds a decodable image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Answers OK with no data intent, so the app has only the output location it chose to find
        // the photo.
        shadowOf(activity).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, MarkerManager.get().getMarkersCount());
        // The photo is copied, under the same name, into the marker images folder.
        java.io.File copy = new java.io.File(com.ixvimex.constants.MobileAppConstants.dirMarkersImages, out.getLastPathSegment());
        assertTrue("the photo is kept with the markers", copy.exists());
        long photoMarker = -1;
        com.ixvimex.data.UserDatabaseHelper.MarkerCursor c = com.ixvimex.data.UserDatabaseHelper.get(activity).queryMarkers();
        // Scans all stored markers for the one whose image name matches. If several match, the
        // last one wins.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            if (out.getLastPathSegment().equals(c.getMarker().getImageName()))
                photoMarker = c.getMarker().getId();
        c.close();
        assertTrue("the marker keeps the photo's name", photoMarker != -1);
        MarkerManager.get().deleteMarkerById(photoMarker);
        // Deleting the photo marker brings the count back to where it started.
        assertEquals(before, MarkerManager.get().getMarkersCount());
    }

    /** A finger held on the map at its centre, as the activity receives it, until the ring closes. */
    private static void holdOnMapCentre(MapActivity activity, myMapView map) {
        int[] at = new int[2];
        // Screen position of the map plus half its size gives the centre in screen coordinates.
        // That is what the activity expects, because the events go through its dispatchTouchEvent.
        map.getLocationOnScreen(at);
        float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down 300 ms longer than the long-press timeout. The up keeps the
        // original down time t and takes the later time u as its event time.
        idle(android.view.ViewConfiguration.getLongPressTimeout() + 300);
        long u = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void longPressRingStartsARouteOnlyWhereRoutingMayRun() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        // smart routing on, and no chart tile downloaded there: no route, a warning instead
        holdOnMapCentre(activity, map);
        assertFalse(RouteManager.get().isEditing());
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With routemanager_enable false, the same hold starts route editing. stopEditing then
        // ends it so no edit outlives the test.
        prefs().edit().putBoolean("routemanager_enable", false).commit();
        holdOnMapCentre(activity, map);
        assertTrue("route editing starts at the pressed point", RouteManager.get().isEditing());
        RouteManager.get().stopEditing();
        ShadowLooper.idleMainLooper();
    }

    /** The chart-list button stands only in the tiles grid, where it opens the product screen. */
    @Test
    public void chartListButtonOpensTheProductScreen() throws Exception {
        MapActivity activity = TestApp.startMap();
        idle(500);
        View charts = activity.findViewById(R.id.list_charts_button);
        assertFalse("not on a fresh map", charts.isShown());
        // myMapView.size is static, so the old value is kept and restored in finally even if an
        // assertion in between fails.
        int gate = myMapView.size;
        myMapView.size = 1024;                                  // the map-size gate, opened in test code only
        try {
            // The grid button opens the tiles grid, the only place the chart-list button is shown.
            activity.findViewById(R.id.buttonGrid).performClick();
            idle(500);
            assertTrue("shown in the tiles grid", charts.isShown());
            charts.performClick();
        } finally {
            myMapView.size = gate;
        }
        Intent shop = nextStartedOf(activity, com.ixvimex.iabilling.InAppSelectProductActivity.class);
        assertNotNull("the product list opens", shop);
        assertNotNull(shop.getStringExtra("com.ixvimex.iabbilling.products_list_string"));
        // the first system Back closes it; only the settings' store steps back (PurchaseJobsTest)
        android.app.Activity store = Robolectric.buildActivity(com.ixvimex.iabilling.InAppSelectProductActivity.class, shop).setup().get();
        store.onBackPressed();
        assertTrue("closed, not the continent list", store.isFinishing());
    }

    @Test
    public void onboardingOpensOnTheFirstRunOnly() throws Exception {
        // With the start preferences, the map starts onboarding with the caller extra shown.
        MapActivity first = TestApp.startMap();
        Intent onboarding = nextStartedOf(first, com.ixvimex.onBoarding.OnBoardingActivity.class);
        assertNotNull(onboarding);
        assertEquals("com.ixvimex.MapFragment.caller", onboarding.getStringExtra("MapFragment"));

        // Once firstRun is false, a new start queues no onboarding intent.
        prefs().edit().putBoolean("firstRun", false).commit();
        MapActivity later = TestApp.startMap();
        assertEquals(null, nextStartedOf(later, com.ixvimex.onBoarding.OnBoardingActivity.class));
    }

    @Test
    public void weatherOverlayNeedsMasterOrExpert() throws Exception {
        MapActivity activity = TestApp.startMap();
        com.ixvimex.weather.WeatherManager weather = com.ixvimex.weather.WeatherManager.get();
        // Opens the weather panel, then picks winds.
        activity.findViewById(R.id.ll_weather_button).performClick();
        activity.findViewById(R.id.ib_weathertypewinds).performClick();
        idle(100);
        // Unpaid, the overlay stays off and an alert with the no-master warning text appears.
        assertFalse("unpaid: no overlay", weather.isDisplayActive());
        android.app.AlertDialog warn = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warn);
        assertEquals(activity.getString(R.string.warning_weather_no_master),
                shadowOf(warn).getMessage().toString());
        warn.dismiss();

        // With the premium purchase, the same winds button turns the overlay on with the winds
        // type.
        purchased("premium");
        activity.findViewById(R.id.ib_weathertypewinds).performClick();
        idle(100);
        assertTrue(weather.isDisplayActive());
        assertEquals(com.ixvimex.weather.WeatherManager.WeatherType.WeatherWinds, weather.getWeatherType());
        // Turns the display off again so the overlay does not stay on.
        weather.setDisplayActive(false);
    }

    @Test
    public void tideSimulationPanelStepsByDays() throws Exception {
        MapActivity activity = TestApp.startMap();
        sendLocal(new Intent("Gec_Event_TCStartSimulation"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_tide_simulation).getVisibility());
        // Long date style in the default locale, the same format the panel's date label is
        // compared against.
        java.text.DateFormat day = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
        TextView date = activity.findViewById(R.id.tv_tidesim_date);
        long now = System.currentTimeMillis();
        assertEquals(day.format(now), date.getText().toString());
        activity.findViewById(R.id.ib_tidesim_1dforward).performClick();
        // One day forward is 24 × 3600 × 1000 = 86,400,000 ms later. Cancel hides the panel with
        // GONE.
        assertEquals(day.format(now + 24 * 3600 * 1000L), date.getText().toString());
        activity.findViewById(R.id.bt_tidesim_cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_tide_simulation).getVisibility());
    }

    private static long markerNamed(String name) {
        // Scans every stored marker for an exact name match and stops at the first one. Returns -1
        // when none matches. The cursor is closed in either case.
        com.ixvimex.data.UserDatabaseHelper.MarkerCursor c =
                com.ixvimex.data.UserDatabaseHelper.get(RuntimeEnvironment.getApplication()).queryMarkers();
        long found = -1;
        for (c.moveToFirst(); !c.isAfterLast() && found == -1; c.moveToNext())
            if (name.equals(c.getMarker().getName()))
                found = c.getMarker().getId();
        c.close();
        return found;
    }

    /** A GPX file with one waypoint, and the intent that opens it with the app. */
    private static Intent openGpx(String name) throws java.io.IOException {
        // Writes a GPX 1.1 file into the cache directory with one waypoint at 43.5, 10.3. The name
        // is placed in the XML unescaped, so it must contain no XML special characters; callers
        // use "AWpt" plus digits.
        java.io.File gpx = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".gpx");
        java.nio.file.Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"43.5\" lon=\"10.3\"><name>" + name + "</name></wpt>\n</gpx>\n").getBytes("UTF-8"));
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(gpx));
    }

    /** Answers the import questions until the waypoint is stored (up to 3000 rounds, over 60 s, of 100 ms of the main looper); its id or -1. */
    private static long awaitImported(String name) throws InterruptedException {
        // Each round runs 100 ms of looper time, then presses the positive button of every
        // AlertDialog showing. Stops as soon as the marker exists.
        for (int i = 0; i < 3000 && markerNamed(name) == -1; i++) {
            idle(100);
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d instanceof android.app.AlertDialog && d.isShowing() && ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE) != null)
                    ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Real sleep. The looper clock is simulated, so work on other threads gets wall-clock
            // time only here.
            Thread.sleep(20);
        }
        return markerNamed(name);
    }

    @Test
    public void gpxOpenedWithTheAppIsImported() throws Exception {
        // into the running map
        MapActivity activity = TestApp.startMap();
        // nanoTime makes each name unique, so a marker left by an earlier import cannot match.
        String name = "AWpt" + System.nanoTime();
        activity.onNewIntent(openGpx(name));
        long id = awaitImported(name);
        assertTrue("the waypoint became a marker", id != -1);
        MarkerManager.get().deleteMarkerById(id);

        // and when the file starts the app
        String other = "AWpt" + System.nanoTime();
        // setClass makes the launch intent explicit for MapActivity. setup() then creates, starts
        // and resumes a second activity with it.
        Intent launch = openGpx(other).setClass(RuntimeEnvironment.getApplication(), MapActivity.class);
        org.robolectric.android.controller.ActivityController<MapActivity> launched =
                org.robolectric.Robolectric.buildActivity(MapActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        id = awaitImported(other);
        assertTrue("the waypoint became a marker", id != -1);
        MarkerManager.get().deleteMarkerById(id);

        // handed over by another app as content:// (Open with, then Share); the provider's paths are
        // kept in a static cache, which a device never sees change: this test's folders replace an earlier test's
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // Registers FileProvider under the app's authority with its manifest meta-data, so
        // getUriForFile finds the configured paths and content URIs can be opened.
        org.robolectric.Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.ixvimex.com.ixvimex.mobileapp.provider", android.content.pm.PackageManager.GET_META_DATA));
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            String shared = "AWpt" + System.nanoTime();
            java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), shared + ".gpx");
            // The file moves from the cache directory into the files directory. getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured roots.
            java.nio.file.Files.move(new java.io.File(openGpx(shared).getData().getPath()).toPath(), file.toPath());
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                    "com.ixvimex.com.ixvimex.mobileapp.provider", file);
            Intent handed = new Intent(action);
            // VIEW carries the URI as data, while SEND carries it in EXTRA_STREAM. Each form must
            // end in a stored marker.
            if (Intent.ACTION_VIEW.equals(action))
                handed.setData(uri);
            else
                handed.putExtra(Intent.EXTRA_STREAM, uri);
            activity.onNewIntent(handed);
            id = awaitImported(shared);
            assertTrue(action + ": the waypoint became a marker", id != -1);
            MarkerManager.get().deleteMarkerById(id);
        }
        launched.pause().stop().destroy();   // so that its receivers do not outlive the test
    }

    @Test
    public void duplicatedMarkerIsABlackCopyOnTheMap() throws Exception {
        purchased("proversion"); // no free-version marker limit here
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        map.setMapZoom(9, false);
        myGeoPoint at = map.getMapCenter();
        MarkerManager.get().addNewMarker(at, false);
        long id = markersAt(map, at).get(0).object_id;
        String name = MarkerManager.get().getMarkerData(id).getName();
        int count = MarkerManager.get().getMarkersCount();

        // The copy is stored and drawn at the same point. Two markers are found there afterwards.
        MarkerManager.get().duplicateMarker(id);
        assertEquals(count + 1, MarkerManager.get().getMarkersCount());
        List<MapObject> both = markersAt(map, at);
        assertEquals(2, both.size());
        // Of the two drawn markers, the copy is the one whose id is not the original's.
        long copy = both.get(0).object_id == id ? both.get(1).object_id : both.get(0).object_id;
        com.ixvimex.data.GCMarkerData data = MarkerManager.get().getMarkerData(copy);
        // The copy's name is the original's, an underscore, then the copy label string. Its colour
        // is black.
        assertEquals(name + "_" + activity.getString(R.string.route_copylabel), data.getName());
        assertEquals(com.ixvimex.data.GCMarkerData.MARKER_COLOR_BLACK, data.getColor());
        MarkerManager.get().deleteMarkerById(copy);
        MarkerManager.get().deleteMarkerById(id);
        ShadowLooper.idleMainLooper();
        assertTrue(markersAt(map, at).isEmpty());
    }

    /** A marker whose photo file is gone (removed outside the app) is still drawn, with its pin. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)  // decodes files as Android does
    public void markerWhosePhotoIsGoneIsStillDrawn() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        map.setMapZoom(9, false);
        myGeoPoint at = map.getMapCenter();
        // The marker row is built by hand and inserted straight into the database, bypassing
        // MarkerManager. Its image name points to a file that was never written.
        com.ixvimex.data.GCMarkerData data = new com.ixvimex.data.GCMarkerData();
        data.setName("Agone " + System.nanoTime());
        data.setLatitude(at.getLatitude());
        data.setLongitude(at.getLongitude());
        data.setStartDate(new java.sql.Timestamp(System.currentTimeMillis()));
        data.setIsShow(1);
        data.setImageName("gone" + System.nanoTime() + ".jpg");
        long id = com.ixvimex.data.UserDatabaseHelper.get(activity).insertMarker(data);

        // Redraws from storage, which includes the hand-inserted row.
        MarkerManager.get().drawAllMarkers();
        ShadowLooper.idleMainLooper();
        assertEquals(1, markersAt(map, at).size());
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void dataPanelsOpenTheirScreens() throws Exception {
        MapActivity activity = TestApp.startMap();
        activity.findViewById(R.id.fl_ais_data).performClick();
        assertNotNull(nextStartedOf(activity, com.ixvimex.NMEA.AISTargetListActivity.class));
        activity.findViewById(R.id.fl_wind_data).performClick();
        assertNotNull(nextStartedOf(activity, com.ixvimex.NMEA.WiFiSettingsActivity.class));
        activity.findViewById(R.id.anchor_alarm_info).performClick();
        Intent anchor = nextStartedOf(activity, GlobalSettingsActivity.class);
        assertNotNull(anchor);
        assertEquals("CallForAnchorSettings", anchor.getStringExtra("com.ixvimex.GlobalSettings.caller"));
    }

    @Test
    public void anchorPanelShowsWhileTheAlarmIsOnAndTheAlarmScreenOpens() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // the battery state a device always has (the alarm watches it)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        com.ixvimex.anchoralarm.AnchorAlarmManager anchor = com.ixvimex.anchoralarm.AnchorAlarmManager.get();
        View panel = activity.findViewById(R.id.anchor_alarm_info);
        try {
            anchor.setAnchor(new myGeoPoint(39.2, 9.1));
            anchor.setAnchorActive(true);
            ShadowLooper.idleMainLooper();
            // After activation, a second of looper time passes. By then the panel must be visible
            // and the map centred on the anchor within 1e-3 degrees.
            idle(1000);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(39.2, map.getMapCenter().getLatitude(), 1e-3);
            assertEquals(9.1, map.getMapCenter().getLongitude(), 1e-3);

            // The alarm event starts the alarm screen, ShowAnchorAlertDialog.
            sendLocal(new Intent("Gec_Event_AAStartAlarm"));
            assertNotNull("the alarm screen opens",
                    nextStartedOf(activity, com.ixvimex.anchoralarm.ShowAnchorAlertDialog.class));
        } finally {
            // Switched off in finally, so the alarm never stays active past the test, even after a
            // failed assertion. The panel then turns INVISIBLE, not GONE.
            anchor.setAnchorActive(false);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void markersAwayFromTheViewAreDrawnOnceTheMapGetsThere() throws Exception {
        purchased("proversion"); // no free-version marker limit here
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        map.setMapCenterAndZoom(new myGeoPoint(40.0, 10.0), 9, false);
        ShadowLooper.idleMainLooper();
        // 4° south and 5° east of the view centre. At zoom 9 the marker is stored but not drawn
        // there.
        myGeoPoint away = new myGeoPoint(36.0, 15.0);
        MarkerManager.get().addNewMarker(away, false);
        assertTrue("stored but not drawn", markersAt(map, away).isEmpty());

        // Moving the centre onto the marker draws it. Moving back away removes the drawing again,
        // while the stored marker stays until the delete below.
        map.setMapCenter(away, false);
        ShadowLooper.idleMainLooper();
        List<MapObject> drawn = markersAt(map, away);
        assertEquals(1, drawn.size());
        map.setMapCenter(new myGeoPoint(40.0, 10.0), false);
        ShadowLooper.idleMainLooper();
        assertTrue("left behind when the map moves off", markersAt(map, away).isEmpty());
        MarkerManager.get().deleteMarkerById(drawn.get(0).object_id);
    }
}
