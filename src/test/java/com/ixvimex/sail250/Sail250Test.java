/*
 * Builds a small event database in SQLite, zips it into the served data folder, and checks that
 * the download helper fetches it, that the point manager and its searches read it, and that the
 * map draws its point and line. serveEventDb writes the tables with hand-made SpatiaLite geometry
 * blobs from point and line, so it runs before the helper is reset and started. A second test
 * depends on the clock being past a fixed instant and follows the map's off-boarding screen to the
 * store. A third feeds a hand-built JSON feature collection to the tall-ship parser.
 */
package com.ixvimex.sail250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.GECServer;
import com.ixvimex.wg.WaterwayGuideTest;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sail4th 250: event database download and search, the event's date gates, the tall-ships feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class Sail250Test {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        app = RuntimeEnvironment.getApplication();
        // The app's preference file, named by hand; the Sail250 switches and the stored database
        // date are written and read through it.
        prefs = app.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /** A SpatiaLite point blob, the GEOMETRY format of the event tables. */
    private static byte[] point(double lon, double lat) {
        // 60 bytes: a 6-byte header (two bytes and the int 4326), a 32-byte bounding box, a 1-byte
        // mark, the 4-byte type, 16 bytes for the point and a final byte.
        ByteBuffer b = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 1).putInt(4326);
        // A point's bounding box has both corners at the point itself, so lon and lat are written
        // twice before the geometry.
        b.putDouble(lon).putDouble(lat).putDouble(lon).putDouble(lat);
        b.put((byte) 0x7C).putInt(1).putDouble(lon).putDouble(lat).put((byte) 0xFE);
        return b.array();
    }

    /** A SpatiaLite line blob from (lon, lat) pairs. */
    private static byte[] line(double... lonLat) {
        // 48 fixed bytes (header 6, box 32, mark 1, type 4, pair count 4, end 1) plus 8 per value;
        // the parade line below, with four values, takes 48 + 8 * 4 = 80 bytes.
        ByteBuffer b = ByteBuffer.allocate(48 + 8 * lonLat.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 1).putInt(4326);
        // The box corners come from the first and last pair as given; for the parade line from
        // (-74.05, 40.60) to (-74.05, 40.70) these are also its extremes.
        b.putDouble(lonLat[0]).putDouble(lonLat[1]).putDouble(lonLat[lonLat.length - 2]).putDouble(lonLat[lonLat.length - 1]);
        // Type 2 is followed by the number of pairs, for example 2 for four values.
        b.put((byte) 0x7C).putInt(2).putInt(lonLat.length / 2);
        for (double v : lonLat)
            b.putDouble(v);
        b.put((byte) 0xFE);
        return b.array();
    }

    /** Other/Sail4th250.zip on the stand-in server: one tall ship (no beam) and one hidden row, padded past 100 kB. */
    private void serveEventDb() throws Exception {
        // The database is rebuilt from nothing on each call, so rows from an earlier run cannot
        // add to the counts checked later.
        File db = new File(app.getCacheDir(), "Sail4th250.sqlite");
        db.delete();
        SQLiteDatabase s = SQLiteDatabase.openOrCreateDatabase(db, null);
        // All three tables share one column set; only the point and line tables get rows, and the
        // third stays empty.
        for (String t : new String[]{"sail4th250_p", "sail4th250_l", "sail4th250_a"})
            s.execSQL("CREATE TABLE " + t + " (OGC_FID INTEGER PRIMARY KEY, GEOMETRY BLOB, ship TEXT, name TEXT, id TEXT, type INTEGER,"
                    + " colour INTEGER, shiptype INTEGER, nation TEXT, agency TEXT, length REAL, beam REAL, draft REAL, radius REAL,"
                    + " depth REAL, seabed TEXT, coursetrue REAL, speed REAL, landmark TEXT, date TEXT, distance REAL, totaltime TEXT,"
                    + " descriptio TEXT, notes TEXT, notes1 TEXT, notes2 TEXT, notes3 TEXT, notes4 TEXT, image TEXT, decimal_lo TEXT,"
                    + " decimal_la TEXT, visibility INTEGER, mmsi INTEGER)");
        // The one visible ship: visibility 1, length 295 and no beam, which the description checks
        // rely on; its mmsi is looked up later.
        s.execSQL("INSERT INTO sail4th250_p (OGC_FID, GEOMETRY, ship, name, type, shiptype, nation, length, descriptio, decimal_lo,"
                + " decimal_la, visibility, mmsi) VALUES (1, ?, 'Eagle', 'Eagle', 2, 2, 'USA', 295, 'Coast Guard barque', '-74.0', '40.7', 1,"
                + " 369970000)", new Object[]{point(-74.0, 40.7)});
        // Visibility 0 marks the row that must not become a feature.
        s.execSQL("INSERT INTO sail4th250_p (OGC_FID, GEOMETRY, name, type, visibility) VALUES (2, ?, 'Hidden Eagle', 2, 0)",
                new Object[]{point(-74.1, 40.6)});
        s.execSQL("INSERT INTO sail4th250_l (OGC_FID, GEOMETRY, name, type, visibility) VALUES (1, ?, 'Parade', 13, 1)",
                new Object[]{line(-74.05, 40.60, -74.05, 40.70)});
        s.execSQL("CREATE TABLE pad (b BLOB)");
        // A 120000-byte blob makes the database file larger than 100 kB.
        s.execSQL("INSERT INTO pad VALUES (?)", new Object[]{new byte[120000]});
        s.close();
        File zip = new File(TestApp.serverData(), "Other/Sail4th250.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Sail4th250.sqlite"));
            out.write(Files.readAllBytes(db.toPath()));
            out.closeEntry();
        }
    }

    /** Jobs 8, 9, 10: with Sail250 enabled and no database, the helper downloads it; its layer and search read it. */
    @Test
    public void eventDatabaseDownloadedAndSearched() throws Exception {
        // Removing Sail250dbDate makes the stored date read as 0, so the wait below can tell when
        // a download has been stored.
        serveEventDb();
        prefs.edit().putBoolean("Sail250Enabled", true).putBoolean("Sail250Display", true).putBoolean("Sail250DisplayData", true)
                .remove("Sail250dbDate").apply();
        // The same two display switches are set in the separate preferences that displaySwitches
        // returns, committed at once; the end of the test removes them again.
        com.ixvimex.CGLocal.CoastGuardJobsTest.displaySwitches().edit().putBoolean("Sail250Display", true).putBoolean("Sail250DisplayData", true).commit();
        // a fresh start of the app: the helper is built by its first get(context)
        java.lang.reflect.Field helper = Sail250DatabaseHelper.class.getDeclaredField("sDBHelper");
        // Clearing the static sDBHelper field makes the next get(app) build a new helper, as on a
        // fresh start.
        helper.setAccessible(true);
        helper.set(null, null);
        // With the local file deleted, the new helper has no database and has to download one.
        new File(com.ixvimex.constants.MobileAppConstants.mobileAssetDir + "/USCGData/Sail4th250.sqlite").delete();

        Sail250DatabaseHelper.get(app);
        // Sail250dbDate turns positive once the download is stored, which ends the wait on the
        // background work.
        WaterwayGuideTest.waitFor(() -> prefs.getLong("Sail250dbDate", 0) > 0);
        // Each lock taken by getAndLockCG_DB here is released by unlockCG_DB right after.
        assertNotNull(Sail250DatabaseHelper.get().getAndLockCG_DB());
        Sail250DatabaseHelper.get().unlockCG_DB();

        Sail250DataManager points = LocalDataManager.getLDManagerForPoint(Sail250DataManager.class);
        List<Feature> features = points.getAllFeatures().features();
        // Of the two point rows, only the visible one becomes a feature; its longitude -74.0
        // identifies it.
        assertEquals("the hidden row is not drawn", 1, features.size());
        assertEquals(-74.0, ((com.mapbox.geojson.Point) features.get(0).geometry()).longitude(), 1e-9);

        // "barque coast" finds the row although its words come in another order and case than
        // "Coast Guard barque".
        ArrayList<LocalDataManager.CGDataInfo> found = points.getCGDataByName(app, "barque coast");
        assertEquals(1, found.size());
        String descr = found.get(0).description;
        assertTrue(descr, descr.contains("USA"));
        // The length 295 is shown in feet after the app's length title.
        assertTrue("the length in ft: " + descr, descr.contains(app.getString(R.string.length_title) + ": 295 ft"));
        // A row with no beam gets no beam line at all.
        assertFalse("no beam line for a missing beam: " + descr, descr.contains(app.getString(R.string.myboat_beam)));
        // "barque usa" finds nothing, so the nation USA, which the description does show, is not
        // among the searched text.
        assertEquals(0, points.getCGDataByName(app, "barque usa").size());
        // Lookup by MMSI returns the row for its number and null for an unknown one.
        assertNotNull(points.getCGDataByMMSI(app, 369970000));
        assertNull(points.getCGDataByMMSI(app, 1));

        // the next update asks with the stored ETag: unchanged, the database stays in use
        prefs.edit().remove("Sail250dbDate").apply();
        // With the date cleared, updateSail250(true) asks the server again; once isDownloadingDB
        // is false, the search must still find the one Eagle row.
        Sail250DatabaseHelper.get().updateSail250(true);
        WaterwayGuideTest.waitFor(() -> !Sail250DatabaseHelper.get().isDownloadingDB());
        assertEquals(1, points.getCGDataByName(app, "Eagle").size());

        // the map draws the event layer where its data lies: the ship, and the parade along its line
        myMapView map = TestApp.map(TestApp.startMap());
        // myGeoPoint takes the latitude first; 40.65, -74.05 is the midpoint of the parade line,
        // and at zoom 9 the ship is expected to be in view too.
        map.setMapCenterAndZoom(new myGeoPoint(40.65, -74.05), 9, false);
        // Runs the queued main-thread work so the layers are drawn before they are queried.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The ship's own coordinates must hit a point feature, and the parade's midpoint a line.
        List<Feature> ship = drawnAt(map, 40.7, -74.0);
        assertEquals(1, ship.size());
        assertTrue(ship.get(0).geometry() instanceof com.mapbox.geojson.Point);
        List<Feature> parade = drawnAt(map, 40.65, -74.05);
        assertEquals(1, parade.size());
        assertTrue(parade.get(0).geometry() instanceof LineString);
        // Clears the display switches from the other preferences so later tests do not inherit
        // them.
        com.ixvimex.CGLocal.CoastGuardJobsTest.displaySwitches().edit().remove("Sail250Display").remove("Sail250DisplayData").commit();
    }

    private static List<Feature> drawnAt(myMapView map, double lat, double lon) {
        // Projects the coordinate to screen pixels and queries a 10-pixel box around it, so only
        // features drawn within 5 pixels either way count.
        PointF at = map.getMapBoxMap().getProjection().toScreenLocation(new LatLng(lat, lon));
        return map.getMapBoxMap().queryRenderedFeatures(new RectF(at.x - 5, at.y - 5, at.x + 5, at.y + 5));
    }

    /** The event's date gates: after the event the tall ships stay off and the map shows the off-boarding screen, which leads to the store. */
    @Test
    public void afterTheEventOffBoardingLeadsToTheStore() throws Exception {
        // The test depends on the clock being past this fixed instant and fails here before it.
        assertTrue(System.currentTimeMillis() > 1784293200000L);
        // Past that instant the server reports the feature as not enableable; the rest of the test
        // checks what follows from that gate.
        assertFalse(GECServer.get().isSail250Enableble());
        // These preferences describe a user who had the feature on, with the off-boarding flag
        // unset; under them the map is expected to start the off-boarding screen.
        prefs.edit().putBoolean("Sail250EnabledOnce", true).putBoolean("Sail250Display", true).putBoolean("Sail250ShipDisplay", true)
                .remove("Sail250ShowOffBoarding").apply();

        MapActivity map = WaterwayGuideTest.startMap();
        assertFalse("no tall ships after the event", Sail250TallShipsManager.get().getIsActive());
        Intent offboard = null;
        // Every started intent is drained and the last one for Sail250OnBoardingActivity is kept,
        // since the map can start other screens before it.
        for (Intent i; (i = shadowOf(map).getNextStartedActivity()) != null; )
            if (Sail250OnBoardingActivity.class.getName().equals(i.getComponent().getClassName()))
                offboard = i;
        assertNotNull("off-boarding screen started", offboard);
        // The MapFragment extra OFFBOARD selects the off-boarding content of the activity that
        // also does on-boarding.
        assertEquals("OFFBOARD", offboard.getStringExtra("MapFragment"));

        Sail250OnBoardingActivity screen = Robolectric.buildActivity(Sail250OnBoardingActivity.class, offboard).setup().get();
        // The activate button must open the settings with ForceSettingsStore and clear
        // Sail250ShowOffBoarding, so the screen is not shown again.
        screen.findViewById(R.id.bt_sail250_activate).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(GlobalSettingsActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("ForceSettingsStore", store.getStringExtra("ForceAction"));
        assertFalse("not shown again", prefs.getBoolean("Sail250ShowOffBoarding", true));
    }

    /** The tall-ship feed: ships are read up to the first feature that lacks a field. */
    @Test
    public void tallShipFeedParsedUpToTheFirstBadFeature() throws Exception {
        WaterwayGuideTest.startMap();
        // The third feature lacks mmsi, so parsing stops there: Eagle and Bounty are kept, and
        // Late is dropped although it is complete.
        JSONArray features = new JSONArray()
                .put(ship("Eagle", 369970000L, -74.0, 40.7))
                .put(ship("Bounty", 111L, -73.0, 40.0))
                .put(ship("NoMmsi", null, -72.0, 40.0))
                .put(ship("Late", 222L, -71.0, 40.0));
        JSONObject feed = new JSONObject().put("error", "0")
                .put("Objects", new JSONObject().put("type", "FeatureCollection").put("features", features));
        // The parser takes the whole response, with error "0" and the feature collection under
        // Objects.
        ArrayList<Sail250TallShip> ships = Sail250TallShipsManager.get().parseTallShips(feed);
        assertEquals(2, ships.size());
        assertEquals("Bounty", ships.get(1).getBoatName());
        assertEquals(111, ships.get(1).getMmsi());
        // The latitude comes from the second coordinate, 40.0 for Bounty, since GeoJSON lists the
        // longitude first.
        assertEquals(40.0, ships.get(1).getLatitude(), 1e-9);
    }

    /**
     * Builds one GeoJSON Feature; a null mmsi leaves that property out, which is how the bad
     * feature is made.
     */
    private static JSONObject ship(String name, Long mmsi, double lon, double lat) throws Exception {
        JSONObject p = new JSONObject().put("name", name).put("course", 90).put("speed", 5.5).put("date", "2026-07-04 12:00:00 UTC");
        if (mmsi != null)
            p.put("mmsi", mmsi);
        return new JSONObject().put("type", "Feature").put("properties", p)
                .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)));
    }
}
