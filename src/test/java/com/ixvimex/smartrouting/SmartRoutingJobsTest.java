/*
 * Robolectric tests that drive MapActivity through smart routing. One test saves a route over deep
 * water and rewrites the depth tile with a shoal before editing the route. Another builds the
 * black/white cache for the tile under a simulated GPS position and checks it is not rebuilt.
 * Others check the route editor fragment, the planner settings activity, and how GCRoutingLib's
 * minimum depth follows boat draft and margin. Depth tiles are 16-by-16 grids written with
 * NavigationSupport.writeTile and deleted in finally, and closeMap stops the map after each test.
 */
package com.ixvimex.smartrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.RouteJobsTest;
import com.ixvimex.NavigationSupport;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCRoute;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.UserDataListFragment;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.ixvimex.livesharing.Friend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Smart-routing jobs: route quality, the black/white cache, the route editor and the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class SmartRoutingJobsTest {

    /**
     * JUnit runs this after every test, passed or failed, so a map opened by RouteJobsTest.start
     * does not outlive its test.
     */
    @After
    public void closeMap() {
        NavigationSupport.stopMap();
    }

    /**
     * Every cell gets the same depth, so sea(10f) is uniform 10 m water; callers change single
     * cells afterwards, as the shoal below does.
     */
    static float[][] sea(float depth) {
        float[][] d = new float[16][16];
        for (float[] row : d)
            Arrays.fill(row, depth);
        return d;
    }

    @Test
    public void editingAStoredRouteMarksTheShallowLegAsAHazard() throws Exception {
        MapActivity activity = RouteJobsTest.start();
        int x = NavigationSupport.tileX(11.3), y = NavigationSupport.tileY(42.3);
        File tile = NavigationSupport.writeTile(x, y, sea(10f));
        try {
            // The route is saved while the tile is still uniform 10 m water, so its quality can
            // only change when editing re-checks the rewritten tile.
            GCRoute route = RouteJobsTest.saveRoute(activity, NavigationSupport.cell(x, y, 8, 2), NavigationSupport.cell(x, y, 8, 13));
            float[][] shoal = sea(10f);
            // Columns 7 and 8 are set in all 16 rows, so any leg crossing those columns meets the
            // shoal whatever row it runs along.
            for (int r = 0; r < 16; r++)
                shoal[r][7] = shoal[r][8] = 0.2f;              // a shoal across the leg, under the 0.5 m margin
            NavigationSupport.writeTile(x, y, shoal);

            RouteManager.get().startEditing(route);
            // Quality is computed asynchronously after startEditing, so the hazard count is only
            // read once the route reports it.
            NavigationSupport.waitFor(route::hasQuality);
            NavigationSupport.settle(100);                              // the stops are redrawn 50 ms later
            assertTrue(RouteManager.get().numberHazards(route) >= 1);
            boolean draftHazard = false;
            // The hazard count alone could be met by another issue type; this scan requires a stop
            // carrying a DraftIssue at CriticalIssueLevel.
            for (GCRouteStop s : route.getRouteStopsRaw())
                draftHazard |= s.getIssueType() == GCRouteStop.StopIssueType.DraftIssue
                        && s.getIssueLevel() == GCRouteStop.StopIssueLevel.CriticalIssueLevel;
            assertTrue("a critical draft hazard on the shoal", draftHazard);
            RouteManager.get().stopEditing();
        } finally {
            tile.delete();
        }
    }

    @Test
    public void blackAndWhiteCacheIsBuiltForTheTileOfTheGpsPosition() throws Exception {
        // The permission is granted before the activity starts, because the position below reaches
        // the app through the LocationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = RouteJobsTest.start();
        int x = NavigationSupport.tileX(12.3), y = NavigationSupport.tileY(41.3);
        File tile = NavigationSupport.writeTile(x, y, NavigationSupport.walledSea());
        // The expected cache file name is built from the tile x and y; deleting it first means any
        // file found later was written by this test.
        File bw = new File(MobileAppConstants.dirARBlackWhiteBD, "8-" + x + ".0-" + y + ".0.bw");
        bw.delete();
        try {
            myGeoPoint here = NavigationSupport.cell(x, y, 14, 2);
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(NavigationSupport.fix(here.getLatitude(), here.getLongitude(), System.currentTimeMillis()));
            // Idling the main looper for a second delivers the simulated position to the listeners
            // before the sync reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // The sync only starts the build, so the file is polled until its low-resolution
            // header line appears.
            assertTrue(BlackAndWhiteCreator.get().synchronizeTilesDB(TestApp.map(activity), true));
            NavigationSupport.waitFor(() -> bw.isFile() && readLines(bw).contains("SR_LOW_RES 128"));
            List<String> lines = readLines(bw);
            // indexOf gives -1 when the high-resolution header is missing, which fails the check.
            int hi = lines.indexOf("SR_HIGH_RES 256");
            assertTrue("both resolutions", hi > 0);
            String row = lines.get(hi + 1);                      // northern row: land in GBE column 8
            // The indices step 16 characters per grid column: 7*16 = 112 is the start of column 7,
            // 8*16+8 = 136 the middle of column 8, and 9*16 = 144 the start of column 9.
            assertEquals('1', row.charAt(7 * 16));
            assertEquals('0', row.charAt(8 * 16 + 8));
            assertEquals('1', row.charAt(9 * 16));

            // The worker threads must end before the timestamp is changed, or a late write would
            // move it again.
            joinCacheWork();                                     // the status of both resolutions is saved
            // 3600000 ms is one hour; a second sync that rewrote the file would move lastModified
            // past built, so equality shows nothing was rebuilt.
            long built = bw.lastModified() - 3600000;
            bw.setLastModified(built);                           // an hour old
            assertTrue(BlackAndWhiteCreator.get().synchronizeTilesDB(TestApp.map(activity), true));
            joinCacheWork();
            assertEquals("a second sync builds nothing again", built, bw.lastModified());
        } finally {
            tile.delete();
            bw.delete();
        }
    }

    /** Waits for the cache's worker threads (named after BlackAndWhiteCreator) to end. */
    private static void joinCacheWork() throws InterruptedException {
        // Threads are matched by name and joined one by one; only threads alive at the moment of
        // the scan are waited for.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("BlackAndWhiteCreator".equals(t.getName()))
                t.join();
    }

    /**
     * Any read error, such as the file not existing yet, yields an empty list, so a waitFor
     * predicate stays false instead of throwing.
     */
    private static List<String> readLines(File f) {
        try {
            return Files.readAllLines(f.toPath());
        } catch (Exception e) {
            return List.of();
        }
    }

    @Test
    public void routeEditorListsTheStopsBeingEdited() throws Exception {
        MapActivity activity = RouteJobsTest.start();
        RouteManager rm = RouteManager.get();
        SharedPreferences prefs = activity.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before editing starts.
        prefs.edit().putBoolean("routemanager_enable", false).commit();   // smart routing off, as the planner's switch writes it
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        rm.startEditing(new myGeoPoint(43.0, 10.0));
        // The popup shown once editing starts has to be answered before a second point can be
        // added.
        NavigationSupport.answerPopup(activity, 14);
        rm.addPointToRouteAfterCheck(new myGeoPoint(43.1, 10.1));
        // Two stops are the start point and the added point.
        NavigationSupport.waitFor(() -> rm.getCurrentRoute().getRouteStops().size() == 2);

        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.leftContainer);
        assertTrue("editor beside the map: " + editor, editor instanceof EditingRouteFragment);
        RecyclerView list = editor.getView().findViewById(R.id.rv_wp_elements);
        assertEquals(2, list.getAdapter().getItemCount());
        // not calculating, smart routing off: neither the progress with its Cancel nor the hazards and their page button
        View page = editor.getView();
        // Each failure message is the view's resource entry name, so a visible view is reported by
        // name.
        for (int id : new int[] {R.id.tv_progress, R.id.progressBar1, R.id.tv_cancel_calc, R.id.tv_hazards, R.id.ib_qualitypage})
            assertFalse(page.getResources().getResourceEntryName(id), page.findViewById(id).isShown());
        assertTrue(page.findViewById(R.id.ll_addDestination).isShown());
        // "Add a destination" opens the destination list beside the map
        page.findViewById(R.id.ib_addDestination).performClick();
        ShadowLooper.idleMainLooper();
        Fragment destinations = activity.getSupportFragmentManager().findFragmentById(R.id.fm_search);
        assertTrue("the destination list: " + destinations, destinations instanceof UserDataListFragment && destinations.getView().isShown());
        // Editing is stopped and the preference removed so later tests see the default
        // smart-routing state.
        rm.stopEditing();
        ShadowLooper.idleMainLooper();
        prefs.edit().remove("routemanager_enable").commit();
    }

    @Test
    public void plannerSettingsOpenFromTheRouteEditorAndSwitchSmartRoutingOff() throws Exception {
        MapActivity activity = RouteJobsTest.start();
        // The action string must match the one the app registers character for character, or no
        // settings activity starts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("open_route_planner_serttings"));
        ShadowLooper.idleMainLooper();
        // The started intent is taken from the shadow because Robolectric records the start
        // instead of launching the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartRoutingSettingsActivity.class.getName(), intent.getComponent().getClassName());

        SmartRoutingSettingsActivity settings = NavigationSupport.open(SmartRoutingSettingsActivity.class, intent);
        ((CompoundButton) settings.findViewById(R.id.sw_visibleTracks)).setChecked(true);
        assertTrue("visible tracks and routes guide the search", SmartRoutingManager.get().useTracksRoutes());
        ((CompoundButton) settings.findViewById(R.id.mainSwitch)).setChecked(false);
        assertFalse(SmartRoutingManager.get().isEnabled());
        ((CompoundButton) settings.findViewById(R.id.mainSwitch)).setChecked(true);
        assertTrue(SmartRoutingManager.get().isEnabled());
    }

    /** Tapping the draft margin field and leaving it without typing keeps the stored margin. */
    @Test
    public void leavingTheDraftMarginFieldUntypedKeepsTheMargin() throws Exception {
        MapActivity activity = RouteJobsTest.start();
        // 0.7 is set before the settings open, so the field shows it and any focus change that
        // rewrote it would show up.
        SmartRoutingManager.get().setDepthMargin(0.7f);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("open_route_planner_serttings"));
        ShadowLooper.idleMainLooper();
        SmartRoutingSettingsActivity settings = NavigationSupport.open(SmartRoutingSettingsActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(settings.findViewById(R.id.et_draftMargin).requestFocus());
        // Moving focus to the height field makes the draft field lose focus with no text typed.
        assertTrue(settings.findViewById(R.id.et_heightMargin).requestFocus());
        // The 1e-6 tolerance covers the float 0.7f compared with the double 0.7.
        assertEquals(0.7, SmartRoutingManager.get().getDepthMargin(), 1e-6);
    }

    @Test
    public void minimumDepthIsTheBoatsDraftPlusMarginUnlessTheSettingIsOff() throws Exception {
        MapActivity activity = RouteJobsTest.start();
        int x = NavigationSupport.tileX(13.3), y = NavigationSupport.tileY(40.8);
        // 1.8 m lies between the two thresholds tested below: shallower than 2.0 m, deeper than
        // 0.5 m.
        File tile = NavigationSupport.writeTile(x, y, sea(1.8f));
        myGeoPoint p = NavigationSupport.cell(x, y, 8, 8);
        SmartRoutingManager srm = SmartRoutingManager.get();
        try {
            Friend.mySelf(activity).setBoatDraft(1.5f);
            srm.openSession();
            // SmartRoutingMinDepthBoat is a static field set when the session opens.
            assertEquals(2.0, GCRoutingLib.SmartRoutingMinDepthBoat, 1e-6);       // 1.5 m draft + 0.5 m margin
            assertFalse("1.8 m is too shallow", GCRoutingLib.get().checkPointQualityAstar(p.getLatitude(), p.getLongitude()));
            srm.closeSession(false);
            // Closing runs asynchronously; opening again before it ends would overlap the two
            // sessions.
            NavigationSupport.waitFor(() -> !srm.isSessionOpen() && !srm.isClosing());

            srm.setSRUseBoatDraftHeight(false);                // the planner setting "use boat draft" off
            SmartRoutingManager.get(activity, TestApp.map(activity));   // as adding a route point does
            srm.openSession();
            assertEquals(0.5, GCRoutingLib.SmartRoutingMinDepthBoat, 1e-6);       // the margin alone
            assertTrue(GCRoutingLib.get().checkPointQualityAstar(p.getLatitude(), p.getLongitude()));
        } finally {
            // Session, setting and draft are put back to true and 0 even after a failure, so later
            // tests start from the defaults.
            srm.closeSession(false);
            NavigationSupport.waitFor(() -> !srm.isSessionOpen() && !srm.isClosing());
            srm.setSRUseBoatDraftHeight(true);
            Friend.mySelf(activity).setBoatDraft(0f);
            tile.delete();
        }
    }
}
