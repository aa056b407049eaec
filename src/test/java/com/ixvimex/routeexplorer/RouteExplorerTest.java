package com.ixvimex.routeexplorer;

import static com.ixvimex.wg.WaterwayGuideTest.LAT;
import static com.ixvimex.wg.WaterwayGuideTest.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.NavigationSupport;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCRoute;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.RouteInfoActivity;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.wg.WaterwayGuideTest;
import com.ixvimex.wg.WGMarkerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Route Explorer: Waterway Guide places along a route, the distance thresholds, and the purchase gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class RouteExplorerTest {

    private SharedPreferences prefs;
    private GCRoute mRoute;

    @Before
    public void setUp() throws Exception {
        com.ixvimex.TestApp.server();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // the routes stay in the app's database, and the Lite build allows three
        if (mRoute != null)
            RouteManager.get().deleteRouteById(mRoute.getRouteData().getId());
        NavigationSupport.stopMap();
        // the editing mode route() chose stays in the manager, which outlives the test
        if (RouteManager.get() != null)
            RouteManager.get().setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
        gecPrefs().edit().remove("in_app_purchased").commit();
        prefs.edit().remove("wg_show").remove("RouteExplorer_enabled").remove("routeexplorer_minimumdistancetoanchorage").apply();
    }

    /** A route saved through the map's edit flow (manual mode), north along lon -80 past the WG places. */
    private GCRoute route(MapActivity activity) throws Exception {
        return mRoute = com.ixvimex.RouteJobsTest.saveRoute(activity, new myGeoPoint(LAT - 0.05, LON), new myGeoPoint(LAT + 0.05, LON));
    }

    private static List<String> names(RouteExplorerManager re) throws Exception {
        // the body of the search thread that searchRouteExplorerObjects starts, run here to its end
        re.searchRouteExplorerObjectsAsync();
        List<String> out = new ArrayList<>();
        ArrayList<RouteExplorerObject> found = re.sortedSelectedREObjects();
        if (found != null)
            for (RouteExplorerObject o : found)
                if (o.mMapObject.linkedElem instanceof WGMarkerData)
                    out.add(((WGMarkerData) o.mMapObject.linkedElem).getName());
        return out;
    }

    /** Jobs 16, 17: the marina and anchorage beside the route are found, the far one only within a wider anchorage distance. */
    @Test
    public void wgPlacesAlongTheRouteWithinTheThresholds() throws Exception {
        WaterwayGuideTest.ensureData();
        prefs.edit().putBoolean("wg_show", true).apply();
        WaterwayGuideTest.tilesList();
        MapActivity activity = NavigationSupport.startMap();
        GCRoute route = route(activity);

        List<String> found = names(route.getRouteExplorerManager());
        assertTrue(found.toString(), found.contains(WaterwayGuideTest.MARINA));
        assertTrue(found.toString(), found.contains("Test Near Anchorage"));
        assertFalse("3 km off, beyond the 1852 m default", found.contains("Test Far Anchorage"));
        assertFalse("bridges come from the chart data, not WG", found.contains("Test Low Bridge"));
        assertTrue(route.getRouteExplorerManager().atLeastOneREObject());

        prefs.edit().putFloat("routeexplorer_minimumdistancetoanchorage", 4000).apply();
        found = names(route.getRouteExplorerManager());
        assertTrue(found.toString(), found.contains("Test Far Anchorage"));

        // navigating from the start, the next marina ahead (before the anchorages) is the one NavManager shows
        prefs.edit().putBoolean("RouteExplorer_enabled", true).apply();
        RouteManager.get().startNavigation(route, false);
        com.ixvimex.NavManager.get().onLocationChanged(NavigationSupport.fix(LAT - 0.05, LON, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
        RouteExplorerObject next = route.getRouteExplorerManager().nextMarina();
        assertEquals(WaterwayGuideTest.MARINA, ((WGMarkerData) next.mMapObject.linkedElem).getName());
        assertTrue("ahead of the boat", route.getRouteExplorerManager().distanceToREObject(next) > 5000);
        com.ixvimex.NavManager.get().stopNavigation(route);
    }

    /** The route's screen, opened from the map with the Waterway Guide shown, once the explorer's search has ended. */
    private org.robolectric.android.controller.ActivityController<RouteInfoActivity> routeScreen() throws Exception {
        WaterwayGuideTest.ensureData();
        prefs.edit().putBoolean("wg_show", true).apply();
        WaterwayGuideTest.tilesList();
        MapActivity activity = NavigationSupport.startMap();
        GCRoute route = route(activity);
        RouteManager.get().showRouteInfoById(route.getRouteData().getId(), null, false);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteInfoActivity.class.getName(), info.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<RouteInfoActivity> controller =
                Robolectric.buildActivity(RouteInfoActivity.class, info).setup();
        // the summary row takes the place of "Calculating..." once the explorer's search has ended
        WaterwayGuideTest.waitFor(() -> controller.get().findViewById(R.id.ll_re_line_data).isShown());
        return controller;
    }

    /** Jobs 17, 18: the route's screen sums up the explorer (one diesel marina ahead); its list needs the Master or Expert purchase. */
    @Test
    public void routeScreenSummaryAndTheListsPurchaseGate() throws Exception {
        org.robolectric.android.controller.ActivityController<RouteInfoActivity> controller = routeScreen();
        RouteInfoActivity screen = controller.get();
        TextView fuel = screen.findViewById(R.id.tv_re_fuelprice);
        assertTrue(fuel.getText().toString(), fuel.getText().toString().startsWith("1"));

        screen.findViewById(R.id.ib_re_details).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("purchase offer shown", offer);
        assertEquals(screen.getString(R.string.warning_routeexplorer_no_master), shadowOf(offer).getMessage().toString());
        assertNull("no explorer list", findExplorer(screen));
        offer.dismiss();

        // with the Expert purchase the list opens, each kind's tab contents in its own TabHost
        gecPrefs().edit().putString("in_app_purchased", "expertversion").commit();   // test-only "paid"
        screen.findViewById(R.id.ib_re_details).performClick();
        ShadowLooper.idleMainLooper();
        RouteExplorerFragment list = (RouteExplorerFragment) findExplorer(screen);
        assertNotNull("explorer list", list);
        assertNotNull(list.getView().findViewById(R.id.rv_re_elements));
        // each row shows its own kind only: a stop (icon, legs from the previous stop and from the start) or a place
        RecyclerView rows = list.getView().findViewById(R.id.rv_re_elements);
        int stops = 0, places = 0;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (row.findViewById(R.id.tr_wp_elem) == null)
                continue;                                   // a weather row
            boolean stop = row.findViewById(R.id.tr_wp_elem).isShown();
            assertTrue("row " + i + " shows one kind", stop != row.findViewById(R.id.tr_re_elem).isShown());
            for (int id : new int[] {R.id.ib_wp_elem_icon, R.id.tv_re_elem_DistanceFromPrevious, R.id.tv_re_elem_FuelFromPrevious})
                assertEquals("row " + i, stop, row.findViewById(id).isShown());
            for (int id : new int[] {R.id.ib_re_elem_icon, R.id.tv_re_elem_name, R.id.tv_re_elem_distance})
                assertEquals("row " + i, !stop, row.findViewById(id).isShown());
            // the row's tap area holds what the row shows
            assertTrue("row " + i + " tap area", row.findViewById(stop ? R.id.ll_re_elem_sessioninfo : R.id.ll_re_elem_infoobjects).getHeight() > 0);
            if (stop && stops++ == 0)
                assertFalse("the first stop has nothing from the start", row.findViewById(R.id.tv_re_elem_DistanceFromStart).isShown());
            else if (stop)
                assertTrue(row.findViewById(R.id.tv_re_elem_DistanceFromStart).isShown());
            else
                places++;
        }
        assertTrue("stops " + stops + ", places " + places, stops >= 2 && places >= 1);
        controller.pause().stop().destroy();
    }

    /** A row of the explorer list dragged to the left stands open on its highlight button, also after another row. */
    @Test
    public void listRowsOpenByADragOneAfterAnother() throws Exception {
        org.robolectric.android.controller.ActivityController<RouteInfoActivity> controller = routeScreen();
        RouteInfoActivity screen = controller.get();
        gecPrefs().edit().putString("in_app_purchased", "expertversion").commit();   // test-only "paid"
        screen.findViewById(R.id.ib_re_details).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = ((RouteExplorerFragment) findExplorer(screen)).getView().findViewById(R.id.rv_re_elements);
        for (View v = rows; v != null; v = (View) v.getParent())
            if (v instanceof ScrollView) {
                v.scrollTo(0, rows.getBottom());
                break;
            }
        ShadowLooper.idleMainLooper();
        float open = -90 * rows.getResources().getDisplayMetrics().density;     // one button, 90 dp

        drag(rows, 0, 0.7f);
        assertEquals(open, rows.findViewHolderForAdapterPosition(0).itemView.getTranslationX(), 1f);
        drag(rows, 1, 0.4f);
        assertEquals(open, rows.findViewHolderForAdapterPosition(1).itemView.getTranslationX(), 1f);
        controller.pause().stop().destroy();
    }

    /** A finger drags the row leftwards by a fraction of the list's width, rests, and lifts; the list is drawn after each step. */
    private static void drag(RecyclerView rows, int pos, float fraction) {
        View root = rows.getRootView(), row = rows.findViewHolderForAdapterPosition(pos).itemView;
        int[] at = new int[2];
        rows.getLocationInWindow(at);
        float x0 = at[0] + rows.getWidth() - 10, x1 = x0 - fraction * rows.getWidth(), y = at[1] + row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
            rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x1, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, x1, y, 0));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Without the purchase the settings' switch stays off. */
    @Test
    public void settingsSwitchNeedsThePurchase() throws Exception {
        // the screen GlobalSettingsFragment.startRouteExplorerSettings opens
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RouteExplorerSettingsFragment()).commitNow();
        Switch on = host.findViewById(R.id.sw_resetting_display);
        on.performClick();
        assertFalse(on.isChecked());
        assertFalse(prefs.getBoolean("RouteExplorer_enabled", true));
    }

    /** The hazard distance with its number deleted, only the unit left, shows the stored distance again. */
    @Test
    public void hazardDistanceLeftWithOnlyItsUnitShowsTheStoredDistance() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RouteExplorerSettingsFragment()).commitNow();
        TextView hazard = host.findViewById(R.id.et_resetting_distanceh);
        String shown = hazard.getText().toString();
        hazard.setText(shown.substring(shown.indexOf(' ')));
        hazard.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(shown, hazard.getText().toString());
    }

    /** The settings the purchase checks read (GECServer keeps the first test's). */
    private static SharedPreferences gecPrefs() {
        return org.robolectric.util.ReflectionHelpers.getField(com.ixvimex.support.GECServer.get(), "mPrefs");
    }

    private static Object findExplorer(FragmentActivity a) {
        for (Object f : a.getSupportFragmentManager().getFragments())
            if (f instanceof RouteExplorerFragment)
                return f;
        return null;
    }
}
