/*
 * Drives the map screen through whole route jobs under Robolectric and checks the results in the
 * route database, the map's GeoJSON source, the opened screens and the navigation manager. Each
 * test opens the map with start(), which also empties the route table, and the @After method
 * closes it again, so every test begins without routes. saveRoute and openInfoScreen chain the
 * same editing and tapping steps the user would take, and press sends raw touches straight to the
 * map view. Because the main looper is paused, each step that posts work is followed by an idle or
 * a NavigationSupport.waitFor before its effect is asserted.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorJobsTest;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.UserDatabaseHelper;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Route jobs through the map: create, edit (split, delete a stop) and save a route, smart routing
 * around land, the route limit, drawing, route info, sharing as GPX, navigation and its resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class RouteJobsTest {

    /** Deletes every stored route (the database outlives a test in this JVM) and reloads the counter. */
    public static void clearRoutes() {
        // Works on the application's shared helper instance, so rows left by an earlier test in
        // the same JVM are seen here.
        UserDatabaseHelper db = UserDatabaseHelper.get(RuntimeEnvironment.getApplication());
        // Every id is collected first and the cursor is closed before any row is deleted, so the
        // cursor never walks over rows that are being removed.
        List<Long> ids = new ArrayList<>();
        UserDatabaseHelper.RouteDataCursor c = db.queryRoutes();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            ids.add(c.getRouteData().getId());
        c.close();
        for (long id : ids)
            db.deleteRouteData(id);
        // The manager reloads from the now-empty table; without this it would still hold and draw
        // the deleted routes.
        RouteManager.get().drawAllRoutes();
    }

    public static MapActivity start() throws IOException, InterruptedException {
        // The map is opened before the routes are cleared, because clearRoutes redraws through the
        // RouteManager that the running map uses.
        MapActivity activity = NavigationSupport.startMap();
        clearRoutes();
        return activity;
    }

    /** Creates and saves a route through the edit flow of the map in manual mode. */
    public static GCRoute saveRoute(MapActivity activity, myGeoPoint... points) throws InterruptedException {
        // Manual mode adds each tapped point as a plain stop, so the stop count grows by exactly
        // one for each point.
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        rm.startEditing(points[0]);
        // Answers the popup that startEditing opens; without the answer the first point is not
        // taken as the route's start.
        NavigationSupport.answerPopup(activity, 14);
        for (int i = 1; i < points.length; i++) {
            // The expected count is i + 1 because points[0] is already stop 0; with three points
            // the loop waits for 2 stops and then 3.
            final int n = i + 1;
            rm.addPointToRouteAfterCheck(points[i]);
            // Waiting for smart routing to go idle too keeps the next point or the save from
            // running while a leg is still being worked out.
            NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == n && NavigationSupport.smartRoutingIdle());
        }
        // The save button of the edit bar opens a confirmation popup, and the save only takes
        // effect once it is answered.
        activity.findViewById(R.id.route_edit_info).findViewById(R.id.ib_save).performClick();
        NavigationSupport.answerPopup(activity, 14);
        // The route that has just been saved stays the current route, so callers can read its
        // stored id from it.
        return rm.getCurrentRoute();
    }

    @After
    public void closeMap() {
        // Closes the map so that the next test's startMap builds fresh activities and managers.
        NavigationSupport.stopMap();
    }

    @Test
    public void longPressStartsARouteThatIsSavedWithItsStops() throws Exception {
        MapActivity activity = start();
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);

        rm.startEditing(new myGeoPoint(43.0, 10.0));          // MapFragment's long press
        assertTrue(rm.isEditing());
        NavigationSupport.answerPopup(activity, 14);                            // "start from this point"
        rm.addPointToRouteAfterCheck(new myGeoPoint(43.1, 10.1));
        // Only the stop count is waited for here, because the edit bar's fuel figure is read from
        // the two-stop route.
        NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == 2);
        // edit bar: 13.77 km at the default 3 m/s take 4590 s; at 20 l/h that is 25.5 l
        View bar = activity.findViewById(R.id.route_edit_info);
        assertEquals("25.5 l", ((TextView) bar.findViewById(R.id.tv_fuel)).getText().toString());

        bar.findViewById(R.id.ib_save).performClick();
        NavigationSupport.answerPopup(activity, 14);                            // "save"
        assertFalse(rm.isEditing());

        // The id is assigned when the row is written, so it is read only after the save has been
        // confirmed.
        long id = rm.getCurrentRoute().getRouteData().getId();
        RouteData stored = rm.getRouteData(id);
        assertNotNull("route row written", stored);
        assertEquals(2, stored.getListOfItems().size());
        // The 300 m tolerance absorbs differences in how the distance between the two points is
        // computed.
        assertEquals(13770, stored.getDistanceTotal(), 300);   // 43.0,10.0 -> 43.1,10.1

        // drawn on the map: the route line in the routes source
        rm.drawAllRoutes();
        // The routes are drawn as features of the single GeoJSON source named by
        // RouteManager.SOURCE_ID in the loaded map style.
        GeoJsonSource source = (GeoJsonSource) TestApp.map(activity).getMapBoxMap().getStyle().getSource(RouteManager.SOURCE_ID);
        boolean line = false;
        // Every feature is scanned because the source holds all routes' features; the line is
        // found by its "id" property "route_feature_" plus the row id, e.g. "route_feature_5".
        for (Feature f : source.getFeatures())
            line |= ("route_feature_" + id).equals(f.getStringProperty("id"));
        assertTrue("route line drawn", line);
    }

    @Test
    public void autoModeRoutesAroundLandOfTheChartTile() throws Exception {
        MapActivity activity = start();
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
        // x and y are the tile numbers that contain 43.3, 10.3; the tile written there is the
        // chart that the auto routing reads.
        int x = NavigationSupport.tileX(10.3), y = NavigationSupport.tileY(43.3);
        File tile = NavigationSupport.writeTile(x, y, NavigationSupport.walledSea());
        try {
            // Both ends are cells of that tile, in the same column 4 and in rows 3 and 13, so the
            // direct line between them crosses the wall that walledSea places.
            myGeoPoint from = NavigationSupport.cell(x, y, 4, 3), to = NavigationSupport.cell(x, y, 4, 13);
            rm.startEditing(from);
            NavigationSupport.answerPopup(activity, 14);
            rm.addPointToRouteAfterCheck(to);
            // Routing is done once auto stops have been inserted (more than two raw stops) and the
            // last raw stop is the user's destination again, which is not marked auto.
            NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStopsRaw().size() > 2
                    && !rm.getCurrentRoute().getRouteStopsRaw().get(rm.getCurrentRoute().getRouteStopsRaw().size() - 1).isAuto());

            List<GCRouteStop> stops = rm.getCurrentRoute().getRouteStopsRaw();
            // The latitude twelve sixteenths of the way down the tile; a stop south of it shows
            // the path went around the wall's end and not through it.
            double wallEnd = NavigationSupport.tileLat(y + 12.0 / 16.0);
            boolean passesSouthOfWall = false;
            for (GCRouteStop s : stops)
                passesSouthOfWall |= s.getPosition().getLatitude() < wallEnd;
            assertTrue("the path turns south of the land", passesSouthOfWall);
            GCRouteStop last = stops.get(stops.size() - 1);
            // The destination must come through unchanged at the end of the path, to within 1e-6
            // degrees.
            assertEquals(to.getLatitude(), last.getPosition().getLatitude(), 1e-6);
            assertEquals(to.getLongitude(), last.getPosition().getLongitude(), 1e-6);
        } finally {
            rm.stopEditing();
            // The tile file is removed in finally so that a failing assertion doesn't leave land
            // behind for later tests.
            tile.delete();
        }
    }

    @Test
    public void aFourthRouteIsRefusedWithoutPurchase() throws Exception {
        start();
        UserDatabaseHelper db = UserDatabaseHelper.get(RuntimeEnvironment.getApplication());
        // Three routes are written straight into the database, which bypasses the limit check;
        // startEditing then meets the limit when it tries to begin a fourth.
        for (int i = 0; i < 3; i++) {
            RouteData rd = new RouteData();
            rd.setName("BLimit" + i);
            db.insertRouteData(rd);
        }
        RouteManager rm = RouteManager.get();
        // The manager reloads so that it counts the three new rows.
        rm.drawAllRoutes();
        // A one-element array lets the anonymous receiver set a flag that the test method can read
        // afterwards.
        final boolean[] exceeded = {false};
        Application app = RuntimeEnvironment.getApplication();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exceeded[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("Gec_Event_ProlimitsExceeded"));
        try {
            rm.startEditing(new myGeoPoint(43.0, 10.0));
            // LocalBroadcastManager hands broadcasts to receivers through a main-thread handler,
            // so the looper must run before the flag can be set.
            ShadowLooper.idleMainLooper();
            assertTrue("limit event sent", exceeded[0]);
            assertFalse("no new route", rm.isEditing());
        } finally {
            // The receiver is unregistered and the three rows are removed even when an assertion
            // fails, so no later test starts at the limit.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
            clearRoutes();
        }
    }

    @Test
    public void routeInfoScreenShowsTheTotalDistance() throws Exception {
        MapActivity activity = start();
        GCRoute route = saveRoute(activity, new myGeoPoint(43.0, 10.0), new myGeoPoint(43.1, 10.1));
        RouteInfoActivity info = openInfoScreen(activity, route);
        String shown = ((TextView) info.findViewById(R.id.textViewRouteInfoTotalDistance)).getText().toString();
        // 13.77 km divided by 1852 m per nautical mile gives 7.44 NM, which is why only the
        // leading "7.4" is checked.
        assertTrue(shown, shown.startsWith("7.4") && shown.contains("NM"));     // 13.77 km
        // no file banner without a file; the explorer shows its results or its status ("Calculating...", none found), not both
        assertFalse(info.findViewById(R.id.tv_external_file_path).isShown());
        // Whether the explorer shows results at this moment depends on its calculation, so the
        // checks tie the views to each other and not to a fixed state.
        boolean results = info.findViewById(R.id.tv_re_fueltype).isShown();
        assertEquals(results, info.findViewById(R.id.iv_re_bridge).isShown());
        assertEquals(!results, info.findViewById(R.id.tv_re_status).isShown());
        assertFalse(results && info.findViewById(R.id.pb_route_re_calculating).isShown());

        // explorer details need the Master or Expert purchase: the purchase info opens instead
        info.findViewById(R.id.ib_re_details).performClick();
        ShadowLooper.idleMainLooper();
        // The purchase info is checked through the extra that the click sets on the info screen's
        // own intent.
        assertEquals("routeexplorer", info.getIntent().getStringExtra("com.ixvimex.MasterInfo.feature"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // the delete button asks to confirm with the red "Delete route" alone, without "Discard changes"
        info.findViewById(R.id.imageButtonRouteInfoDelete).performClick();
        // The confirmation is a DialogFragment; pending transactions are run so that the fragment
        // tagged "popup" and its dialog exist before they are looked up.
        info.getFragmentManager().executePendingTransactions();
        android.app.Dialog confirm = ((DialogPopup) info.getFragmentManager().findFragmentByTag("popup")).getDialog();
        assertFalse(confirm.findViewById(R.id.delete_routechanges_button).isShown());
        TextView delete = confirm.findViewById(R.id.save_routchanges_button);
        assertTrue(delete.isShown());
        delete.performClick();
        ShadowLooper.idleMainLooper();
        // The row is gone from the manager after the confirmation and a looper pass.
        assertNull("route deleted", RouteManager.get().getRouteData(route.getRouteData().getId()));
    }

    @Test
    public void aHiddenRouteIsDeletedFromTheList() throws Exception {
        start();
        UserDatabaseHelper db = UserDatabaseHelper.get(RuntimeEnvironment.getApplication());
        RouteData rd = new RouteData();
        rd.setName("BHidden");
        rd.setIsVisible(false);
        // The helper returns the new row's id, which is the only handle on a route that the map
        // never loads.
        long id = db.insertRouteData(rd);
        RouteManager.get().drawAllRoutes();                      // the map loads the visible routes only
        RouteManager.get().deleteRouteById(id);                  // the user data list's delete
        ShadowLooper.idleMainLooper();
        // The row must be deleted even though the manager did not load it as a drawn route.
        assertNull("route deleted", RouteManager.get().getRouteData(id));
    }

    /** The info screen of a saved route, opened as the map does: a tap on its second stop, then its window's info button. */
    private static RouteInfoActivity openInfoScreen(MapActivity activity, GCRoute route) {
        // Index 1 is the second stop; the tap on it has to open the saved route's window on the
        // map.
        GCRouteStop stop = route.getRouteStops().get(1);
        assertTrue(RouteManager.get().onRouteStopClicked(stop.getPosition(), stop.getGECId()));   // the map's tap on a stop
        // The first window opened on the map is the stop's window, so get(0) is used.
        View window = myInfoWindow.getOpenedInfoWindowsOn(TestApp.map(activity)).get(0).getView();
        window.findViewById(R.id.imageButtonQuickInfoMarkerDelete).performClick();               // the saved route's info button
        // Robolectric records the started intent but does not create the activity, so it is
        // checked and then created through NavigationSupport.open.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteInfoActivity.class.getName(), intent.getComponent().getClassName());
        RouteInfoActivity info = NavigationSupport.open(RouteInfoActivity.class, intent);
        // Lets the newly created screen finish the work it posts while starting, before its views
        // are read.
        ShadowLooper.idleMainLooper();
        return info;
    }

    @Test
    public void anAverageSpeedTypedInTheRouteSettingsSetsTheInfoScreensTime() throws Exception {
        MapActivity activity = start();
        GCRoute route = saveRoute(activity, new myGeoPoint(43.0, 10.0), new myGeoPoint(43.1, 10.1));
        RouteInfoActivity info = openInfoScreen(activity, route);
        TextView time = info.findViewById(R.id.textViewRouteInfoTotalTime);
        assertEquals("1h 16m", time.getText().toString());                    // 13772 m at the default 3 m/s: 4590 s

        info.findViewById(R.id.imageButtonRouteInfoGoSettings).performClick();      // the settings open over the info
        ShadowLooper.idleMainLooper();                                        // laid out: the fuel field lies under the speed
        // The settings are a fragment in the info screen's own fragment container, so the screen
        // still holds the time view that was read before.
        Fragment settings = info.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(settings), settings instanceof RouteSettingsFragment);
        TextView speed = settings.getView().findViewById(R.id.editTextRouteSettingsSpeed);
        assertEquals("5.8 kn", speed.getText().toString());                   // 3 m/s
        // Typing "8" into the knots field gives 8.0 kn, which the store keeps in metres per
        // second.
        AnchorJobsTest.type(speed, "8");
        assertEquals("8.0 kn", speed.getText().toString());

        // Going back closes the settings fragment; the idle then lets the new speed reach the
        // stored route and the info screen.
        info.onBackPressed();
        ShadowLooper.idleMainLooper();
        // 8 kn is 8 × 1852 / 3600 = 4.1156 m/s, checked to 1e-4.
        assertEquals(8 * 1852 / 3600.0, RouteManager.get().getRouteData(route.getRouteData().getId()).getAverageSpeed(), 1e-4);
        // The same TextView object is checked again, so the info screen must update it in place
        // when the settings close.
        assertEquals("55m 46s", time.getText().toString());                   // 13772 m at 8 kn (4.1156 m/s): 3346 s
    }

    @Test
    public void routeIsSharedAsGpxThroughTheChooser() throws Exception {
        MapActivity activity = start();
        GCRoute route = saveRoute(activity, new myGeoPoint(43.0, 10.0), new myGeoPoint(43.1, 10.1));
        View anchor = activity.findViewById(R.id.route_edit_info);
        // Prepares the sharing folder for the GPX file that is read back below.
        NavigationSupport.shareRootAtAppFolder();
        // The first call uses the last argument 0 and opens a popup whose answer chooses the
        // format.
        RouteManager.get().downloadRouteForSharing(anchor, activity, route.getRouteData().getId(), 0);
        NavigationSupport.answerPopup(activity, 13);                                            // GPX
        // The chooser is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared Uri's last path segment is the file name inside
        // MobileAppConstants.dirSHARING, so the file is read back from there directly.
        Uri uri = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        String gpx = new String(Files.readAllBytes(new File(MobileAppConstants.dirSHARING, uri.getLastPathSegment()).toPath()),
                StandardCharsets.UTF_8);
        // A GPX route element with the second stop's coordinates shows that the route and not only
        // an empty file was written.
        assertTrue(gpx, gpx.contains("<rte") && gpx.contains("43.1") && gpx.contains("10.1"));

        // sending to the GEC account needs a signed-in user: a warning and nothing started
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) ;   // drop earlier starts
        // The same call with the last argument 2, with no user signed in.
        RouteManager.get().downloadRouteForSharing(anchor, activity, route.getRouteData().getId(), 2);
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void navigationAdvancesWithGpsAndEndsWhenTheRouteIsDeleted() throws Exception {
        MapActivity activity = start();
        // The stops lie 0.02° of latitude apart, about 2.2 km, along one meridian.
        myGeoPoint a = new myGeoPoint(43.0, 10.0), b = new myGeoPoint(43.02, 10.0), c = new myGeoPoint(43.04, 10.0);
        GCRoute route = saveRoute(activity, a, b, c);
        // Saving a second route makes it the current route, so navigation has to use the route
        // object passed to it and not the one edited last.
        saveRoute(activity, new myGeoPoint(42.0, 9.0), new myGeoPoint(42.1, 9.1));   // the route edited last is another
        RouteManager.get().startNavigation(route, false);
        ShadowLooper.idleMainLooper();
        NavManager nav = NavManager.get();
        assertTrue(nav.isNavigating());
        assertEquals(0, route.getActiveStop());

        // Fixes are sent straight to the manager; each is stamped with the current time.
        nav.onLocationChanged(NavigationSupport.fix(43.0, 10.0, System.currentTimeMillis()));                   // at the start
        // After the fix half way along the first leg, the active stop has moved on to 1.
        nav.onLocationChanged(NavigationSupport.fix(43.01, 10.0, System.currentTimeMillis()));                  // half way on the first leg
        assertEquals(1, route.getActiveStop());
        nav.onLocationChanged(NavigationSupport.fix(43.02, 10.0, System.currentTimeMillis()));                  // at the second stop
        assertEquals(2, route.getActiveStop());

        // Deleting the route that is being navigated must also end the navigation.
        RouteManager.get().deleteRouteById(route.getRouteData().getId());
        ShadowLooper.idleMainLooper();
        assertFalse("navigation of a deleted route ends", nav.isNavigating());
    }

    @Test
    public void navigationAndEditingResumeAfterTheAppRestarts() throws Exception {
        MapActivity activity = start();
        GCRoute route = saveRoute(activity, new myGeoPoint(43.0, 10.0), new myGeoPoint(43.02, 10.0), new myGeoPoint(43.04, 10.0));
        // The id is kept so that the resumed navigation object, a new instance after the restart,
        // can be matched to this route.
        long id = route.getRouteData().getId();
        RouteManager.get().startNavigation(route, false);
        NavManager.get().onLocationChanged(NavigationSupport.fix(43.0, 10.0, System.currentTimeMillis()));
        NavManager.get().onLocationChanged(NavigationSupport.fix(43.01, 10.0, System.currentTimeMillis()));
        assertEquals(1, route.getActiveStop());

        // Closing and reopening the map makes NavManager.get() and RouteManager.get() return new
        // managers, so the state checked next comes back from what was saved.
        NavigationSupport.stopMap();                                  // the app goes away ...
        NavigationSupport.startMap();                                 // ... and comes back with new managers
        NavManager nav = NavManager.get();
        assertTrue("navigation resumed", nav.isNavigating());
        // Exactly one child shows that resuming added the panel once and not twice.
        assertEquals("one navigation panel", 1, ((ViewGroup) NavigationSupport.currentMap().findViewById(R.id.ll_route_nav_small)).getChildCount());
        assertEquals(id, nav.getCurrentNavObject().getId());
        assertEquals(1, nav.getCurrentNavObject().getActiveStop());
        // Navigation is stopped before the editing part so that the second restart resumes only
        // the editing.
        nav.stopNavigation(nav.getCurrentNavObject());

        // a route being edited comes back with its stops
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        // The map opened after the restart is a new activity, and the popup is answered on it.
        MapActivity again = NavigationSupport.currentMap();
        rm.startEditing(new myGeoPoint(42.5, 9.5));
        NavigationSupport.answerPopup(again, 14);
        rm.addPointToRouteAfterCheck(new myGeoPoint(42.6, 9.6));
        NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == 2);
        NavigationSupport.stopMap();
        NavigationSupport.startMap();
        // Read after the second restart, so the route and its stops come from what was saved
        // during editing.
        GCRoute edited = RouteManager.get().getCurrentRoute();
        assertTrue("editing resumed", RouteManager.get().isEditing());
        assertEquals(2, edited.getRouteStops().size());
        assertEquals(42.6, edited.getRouteStops().get(1).getPosition().getLatitude(), 1e-9);
        RouteManager.get().stopEditing();
    }

    @Test
    public void whileARouteIsEditedATapOnAStopBesideTheEditorReachesTheMap() throws Exception {
        MapActivity activity = start();
        com.ixvimex.GCInterface.myMapView map = TestApp.map(activity);
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        // The second stop is placed three quarters across the map, right of the centre where the
        // route starts.
        myGeoPoint b = map.fromPixels(map.getWidth() * 3 / 4, map.getHeight() / 2);
        rm.startEditing(map.fromPixels(map.getWidth() / 2, map.getHeight() / 2));
        NavigationSupport.answerPopup(activity, 14);
        rm.addPointToRouteAfterCheck(b);
        NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == 2);
        assertEquals("the editor panel is open", View.VISIBLE, activity.findViewById(R.id.leftContainer).getVisibility());

        // a finger tap on the second stop, right of the map's centre, beside the editor panel, through the window
        android.graphics.Point p = map.toPixels(b, null);
        // Adding the map's position in the window turns those pixels into window coordinates,
        // which the activity's dispatchTouchEvent expects.
        int[] at = new int[2];
        map.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + p.x, at[1] + p.y, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at[0] + p.x, at[1] + p.y, 0));
        // Half a second of looper time lets the tap be recognised and its window opened.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("the stop's window opens", 1, com.ixvimex.GCInterface.myInfoWindow.getOpenedInfoWindowsOn(map).size());
        // The window is closed before editing stops, so it does not stay open over the map.
        com.ixvimex.GCInterface.myInfoWindow.closeAllInfoWindowsOn(map);
        rm.stopEditing();
    }

    @Test
    public void aLegIsSplitByALongPressAndTheNewStopDeletedAgain() throws Exception {
        MapActivity activity = start();
        RouteManager rm = RouteManager.get();
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        myGeoPoint a = new myGeoPoint(43.0, 10.0), b = new myGeoPoint(43.0, 10.2), m = new myGeoPoint(43.0, 10.1);
        // A 16 × 16 grid filled with 10f; the existing comment marks it as charted water, so the
        // leg's check finds no issue.
        float[][] sea = new float[16][16];
        for (float[] row : sea)
            java.util.Arrays.fill(row, 10f);
        File tile = NavigationSupport.writeTile(NavigationSupport.tileX(10.1), NavigationSupport.tileY(43.0), sea);     // charted water: the leg has no issue
        rm.startEditing(a);
        NavigationSupport.answerPopup(activity, 14);
        rm.addPointToRouteAfterCheck(b);
        NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == 2 && NavigationSupport.smartRoutingIdle());
        GCRoute route = rm.getCurrentRoute();
        // The saved distance must equal the straight distance between a and b to within 2 m, which
        // shows no detour was inserted.
        double straight = a.distanceTo(b);
        assertEquals(straight, route.getRouteData().getDistanceTotal(), 2);

        // a finger held on the leg, then "split" in the tooltip
        myMapView map = TestApp.map(activity);
        // Centring on m at zoom 9 puts the leg's midpoint in view where the press lands.
        map.setMapCenterAndZoom(m, 9, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the map screen has placed its map
        // The finger is held 300 ms past the platform's long-press timeout, so the long press
        // fires for sure before the release.
        press(map, m, android.view.ViewConfiguration.getLongPressTimeout() + 300);
        // The tooltip of the long press is the latest popup window, and its button splits the leg.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tooltip_button).performClick();
        assertEquals(3, route.getRouteStops().size());
        // The new middle stop must sit at m's longitude to within 1e-3°.
        assertEquals(m.getLongitude(), route.getRouteStops().get(1).getPosition().getLongitude(), 1e-3);
        // After the split the total is the sum of both new legs, a to m plus m to b.
        assertEquals(a.distanceTo(m) + m.distanceTo(b), route.getRouteData().getDistanceTotal(), 2);

        route.deleteRouteStop(route.getRouteStops().get(1));          // the stop window's delete button
        ShadowLooper.idleMainLooper();
        assertEquals(2, route.getRouteStops().size());
        // Removing the middle stop must bring the total back to the straight a-to-b distance.
        assertEquals(straight, route.getRouteData().getDistanceTotal(), 2);
        rm.stopEditing();
        tile.delete();
    }

    /** A finger on the map view at the position for ms milliseconds. */
    private static void press(myMapView map, myGeoPoint at, long ms) {
        // Pixels relative to the map view, which is where the events are sent, so no window offset
        // is added.
        Point p = map.toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The looper is run for the whole hold so that delayed callbacks such as the long-press
        // check fire while the finger is down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        // The up event carries the down time t and the event time t + ms, so the gesture lasts as
        // long as the looper was run.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Another half second after the release lets tap handling and any window opening finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void aTapOnASavedRouteLineOpensItsWindow() throws Exception {
        MapActivity activity = start();
        saveRoute(activity, new myGeoPoint(43.0, 10.0), new myGeoPoint(43.0, 10.2));
        myMapView map = TestApp.map(activity);
        // Centring on the line's midpoint at zoom 9 brings the whole line into the map view.
        map.setMapCenterAndZoom(new myGeoPoint(43.0, 10.1), 9, false);
        // Lets the map move to the new centre before pixel positions are taken from it.
        ShadowLooper.idleMainLooper();
        press(map, new myGeoPoint(43.0, 10.003), 50);        // on the line, a few pixels from its first stop
        // A short press of 50 ms is a tap, which opens exactly one window on the map for the
        // route.
        assertEquals("the route's window opens", 1, myInfoWindow.getOpenedInfoWindowsOn(map).size());
    }
}
