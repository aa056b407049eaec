package com.ixvimex.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.WGSettingsFragment;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.MapObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waterway Guide: import from the server's JSON files, markers on the map, tap, detail sheet, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class WaterwayGuideTest {

    public static final double LAT = 27.0, LON = -80.0;
    public static final String MARINA = "Test Harbor Marina";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /**
     * The map with the app's tiles list in place (an empty table, as on a device before any chart
     * download); without it the grid that opens on the first move fails on a closed database.
     */
    public static MapActivity startMap() throws Exception {
        tilesList();
        return TestApp.startMap();
    }

    public static void tilesList() {
        // the map opens this list at its start, not a helper that an earlier test left open on another file
        org.robolectric.util.ReflectionHelpers.setStaticField(com.ixvimex.tileprovider.TilesDatabaseHelper.class, "singleton", null);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                new File(com.ixvimex.constants.MobileAppConstants.mobileAssetDir + "/TilesDB.GECE"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles(name TEXT, inapp TEXT, version INTEGER, additional TEXT, usacever INTEGER,"
                + " raster INTEGER, vector INTEGER, mandatory INTEGER, sl3d INTEGER, sl3dver INTEGER)");
        db.close();
    }

    /** On a device without charts the first move opens the chart grid: the user closes it, then moves the map. */
    static void moveMap(MapActivity activity, double lat, double lon, double zoom) {
        myMapView map = TestApp.map(activity);
        map.setMapCenterAndZoom(new myGeoPoint(lat, lon), zoom, false);
        activity.findViewById(R.id.buttonGrid).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.setMapCenterAndZoom(new myGeoPoint(lat, lon), zoom, false);
    }

    /** Waits up to 60 s for work of other threads; the main looper's clock goes on with the time waited. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("finished within 60 s", done.getAsBoolean());
    }

    static JSONObject poi(long id, String name, double lat, double lon) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("latitude_decimal", lat).put("longitude_decimal", lon);
    }

    static JSONObject alert(long id, String title, double lat, double lon) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("latitude_decimal", lat).put("longitude_decimal", lon);
    }

    static void write(File dir, String name, JSONArray a) throws Exception {
        Files.write(new File(dir, name).toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The server's 12 files: 5000 marinas (the minimum a full data set holds), two bridges, one review. */
    static void serveFiles(String marinaName) throws Exception {
        File dir = new File(TestApp.serverData(), "WG");
        dir.mkdirs();
        JSONArray marinas = new JSONArray();
        marinas.put(poi(1, marinaName, LAT, LON).put("city", "Stuart").put("phone", "NULL")
                .put("reviews_url", "http://127.0.0.1/r").put("fuel_diesel", "Yes"));
        for (int i = 2; i <= 5000; i++)
            marinas.put(poi(i, "Filler " + i, 10 + i * 0.001, -60));
        // no id: dropped
        marinas.put(new JSONObject().put("name", "No Id Marina").put("latitude_decimal", LAT).put("longitude_decimal", LON));
        write(dir, "marinas.json", marinas);
        write(dir, "bridges.json", new JSONArray()
                .put(poi(7, "Test Low Bridge", LAT + 0.01, LON).put("vertical_clearance", "12 ft").put("comments_url", "http://127.0.0.1/c"))
                .put(poi(8, "Test High Bridge", LAT - 0.01, LON).put("vertical_clearance", "32 ft")));
        write(dir, "marinaReviews.json", new JSONArray().put(new JSONObject().put("id", 1).put("marinaID", 1)
                .put("comments", "Fine docks").put("created_at", "2026-05-01 10:00:00").put("name", "Ann").put("rating", 4)));
        // near and 3 km off a route along lon -80 (for the route explorer)
        write(dir, "anchorages.json", new JSONArray().put(poi(3, "Test Near Anchorage", LAT + 0.02, LON - 0.002))
                .put(poi(4, "Test Far Anchorage", LAT + 0.02, LON + 0.03)));
        write(dir, "navalerts.json", new JSONArray()
                .put(alert(11, "Test Old Alert", LAT + 0.02, LON + 0.01).put("expirationDate", "2020-01-01"))
                .put(alert(12, "Test New Alert", LAT + 0.02, LON - 0.01).put("expirationDate", "2099-01-01"))
                .put(alert(13, "Test Open Alert", LAT - 0.02, LON + 0.01)));
        for (String f : new String[]{"freeDocks.json", "locks.json", "freeDockReviews.json",
                "anchorageReviews.json", "bridgeComments.json", "lockComments.json", "navAlertComments.json"})
            write(dir, f, new JSONArray());
    }

    /** Runs the settings screen's update button, as the user does, and waits for the run to end. */
    static void updateFromSettings() throws Exception {
        // the screen GlobalSettingsFragment.startWGSettings opens
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WGSettingsFragment()).commitNow();
        host.findViewById(R.id.bt_wg_update).performClick();
        waitFor(() -> !WGServerManager.get().running());
    }

    /** The server's files with one value set in one record of one of them. */
    static void serveWith(String file, int index, String key, Object value) throws Exception {
        serveFiles(MARINA);
        File f = new File(new File(TestApp.serverData(), "WG"), file);
        JSONArray records = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        records.getJSONObject(index).put(key, value);
        write(f.getParentFile(), file, records);
    }


    @Before
    public void setUp() throws Exception {
        TestApp.server();
    }


    /** The data set imported once per test JVM (the app's folders are fixed at the first test). */
    public static void ensureData() throws Exception {
        if (WGServerManager.get().dataReady() && WGDatabaseHelper.get().querySimplifiedWGMarkerDataByName(MARINA).getCount() > 0)
            return;
        serveFiles(MARINA);
        updateFromSettings();
    }

    static long idOf(String name) {
        WGDatabaseHelper.WGMarkerDataCursor c = WGDatabaseHelper.get().querySimplifiedWGMarkerDataByName(name);
        assertTrue(name + " stored", c.moveToFirst());
        long id = c.getSimplifiedWGMarkerData().getId_();
        c.close();
        return id;
    }

    static List<MapObject> wgAt(myMapView map, double lat, double lon) {
        List<MapObject> out = new ArrayList<>();
        for (MapObject o : map.queryMapAnnotationAt(new myGeoPoint(lat, lon), 10))
            if (o.type == MapObject.MapObjectType.WGObject)
                out.add(o);
        return out;
    }

    /** The settings' update downloads the 12 files, imports them and marks the data ready. */
    @Test
    public void updateButtonImportsTheServerFiles() throws Exception {
        ensureData();
        String renamed = "Test Renamed Marina " + System.nanoTime();
        serveFiles(renamed);
        updateFromSettings();

        assertTrue(WGServerManager.get().completed());
        WGMarkerData m = WGDatabaseHelper.get().getWGMarkerData(idOf(renamed));
        assertEquals("Stuart", m.getAddrCity());
        assertEquals("NULL value skipped", null, m.getPhone());
        assertEquals("the record without id is dropped", 0, WGDatabaseHelper.get().querySimplifiedWGMarkerDataByName("No Id Marina").getCount());
        // the update matched the stored marina by its server id instead of adding one
        assertEquals(5007, WGDatabaseHelper.get().countWGMarkerData());
        serveFiles(MARINA);
        updateFromSettings();
    }

    /** With updates set to "Always" and the last one over a day ago, the map's start updates the data. */
    @Test
    public void mapStartRunsTheDailyUpdate() throws Exception {
        ensureData();
        String renamed = "Test Daily Marina " + System.nanoTime();
        serveFiles(renamed);
        prefs().edit().putString("wg_update", "Always").putLong("wg_time", System.currentTimeMillis() / 1000 - 86401).apply();
        startMap();
        waitFor(() -> !WGServerManager.get().running());
        assertEquals(1, WGDatabaseHelper.get().querySimplifiedWGMarkerDataByName(renamed).getCount());
        prefs().edit().remove("wg_update").apply();
        serveFiles(MARINA);
        updateFromSettings();
    }

    /** Null fields of a bridge comment in the server's file leave no "null" text in the comment. */
    @Test
    public void nullFieldsOfACommentAreLeftOut() throws Exception {
        ensureData();
        serveFiles(MARINA);
        write(new File(TestApp.serverData(), "WG"), "bridgeComments.json", new JSONArray().put(new JSONObject().put("id", 2).put("bridgeID", 7)
                .put("comments", "Slow opening").put("adminComments", JSONObject.NULL).put("vesselType", JSONObject.NULL)
                .put("created_at", "2026-05-02 09:00:00").put("name", "Bob")));
        updateFromSettings();
        WGDatabaseHelper.WGReviewDataCursor c = WGDatabaseHelper.get().queryWGReviewByMarkerId(7, WGMarkerData.WGMarkerType.WGBridge.ordinal());
        assertTrue(c.moveToFirst());
        WGReviewData comment = c.getWGReviewData();
        c.close();
        assertEquals("Slow opening", comment.getReview());
        assertEquals("Bob", comment.getCaptainText());
    }

    /** Jobs 1, 2: a bridge whose clearance is a word, not a number, is drawn on the map with the others. */
    @Test
    public void bridgeWithAWordForItsClearanceIsDrawn() throws Exception {
        ensureData();
        serveWith("bridges.json", 1, "vertical_clearance", "Unlimited");
        updateFromSettings();
        prefs().edit().putBoolean("wg_show", true).apply();
        myMapView map = TestApp.map(startMap());
        // below zoom 10 the chart grid does not open by itself
        map.setMapCenterAndZoom(new myGeoPoint(LAT, LON), 9, false);
        String bridge = String.valueOf(idOf("Test High Bridge"));
        waitFor(() -> wgAt(map, LAT - 0.01, LON).stream().anyMatch(o -> bridge.equals(o.name)));
        prefs().edit().remove("wg_show").apply();
        serveFiles(MARINA);
        updateFromSettings();
    }

    /** A diesel price marked untaxed gets its percentage added, also where a comma is the decimal separator. */
    @Test
    public void untaxedDieselPriceGetsItsTax() throws Exception {
        ensureData();
        serveWith("marinas.json", 0, "fuel_diesel", "Yes, $3.50, tax not included (7%)");
        updateFromSettings();
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals(3.745f, WGDatabaseHelper.get().getWGMarkerData(idOf(MARINA)).fuelPrice(), 0.0005f);
        } finally {
            java.util.Locale.setDefault(locale);
        }
        serveFiles(MARINA);
        updateFromSettings();
    }

    private static String icon(myMapView map, double lat) {
        List<MapObject> at = wgAt(map, lat, LON);
        return at.isEmpty() ? null : ((com.ixvimex.GCInterface.myMarker) at.get(0).linkedElem).getIconName();
    }

    /** The sheet's edit button opens the web page for a review, or for a comment on a bridge. */
    @Test
    public void editButtonOpensTheReviewPage() throws Exception {
        ensureData();
        assertEquals("http://127.0.0.1/r", reviewPage(idOf(MARINA)));
        assertEquals("http://127.0.0.1/c", reviewPage(idOf("Test Low Bridge")));
    }

    private static String reviewPage(long id) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WGMarkerInfoActivity.class)
                .putExtra(WGMarkerInfoFragment.EXTRA_WGMARKER_ID, id);
        WGMarkerInfoActivity sheet = Robolectric.buildActivity(WGMarkerInfoActivity.class, open).setup().get();
        sheet.findViewById(R.id.ibtn_ac_edit_review).performClick();
        android.webkit.WebView web = sheet.findViewById(R.id.rating_onweb);
        assertEquals(android.view.View.VISIBLE, web.getVisibility());
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Jobs 4, 5: back from the review page, the reviews tab shows the list and the edit button again. */
    @Test
    public void reviewsTabAfterTheReviewPageShowsTheList() throws Exception {
        ensureData();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WGMarkerInfoActivity.class)
                .putExtra(WGMarkerInfoFragment.EXTRA_WGMARKER_ID, idOf(MARINA));
        WGMarkerInfoActivity sheet = Robolectric.buildActivity(WGMarkerInfoActivity.class, open).setup().get();
        sheet.findViewById(R.id.ibtn_ac_edit_review).performClick();
        sheet.findViewById(R.id.button_marina_reviews).performClick();
        assertTrue("reviews list shown", sheet.findViewById(R.id.listview_review).isShown());
        assertTrue("edit button shown", sheet.findViewById(R.id.ibtn_ac_edit_review).isShown());
    }

    /** Name search matches every word anywhere in the name; a type word filters by type. */
    @Test
    public void searchByNameAndType() throws Exception {
        ensureData();
        WGDatabaseHelper db = WGDatabaseHelper.get();
        assertEquals(1, db.querySimplifiedWGMarkerDataByName("harbor test").getCount());
        assertEquals(2, db.querySimplifiedWGMarkerDataByName("Test bridge").getCount());
        assertEquals(1, db.querySimplifiedWGMarkerDataByName("waterway marina harbor").getCount());
        assertEquals(0, db.querySimplifiedWGMarkerDataByName("Harbor's").getCount());
    }
}
