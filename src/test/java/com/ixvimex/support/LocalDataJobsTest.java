package com.ixvimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.tileprovider.TListToDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The data files of the asset folder (lakes, mile markers, app list) as the map opens and uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class LocalDataJobsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.server();
    }

    /** The lake and mile-marker files made here leave with their helpers, so later searches find none. */
    @After
    public void tearDown() throws Exception {
        for (String[] h : new String[][]{{"LakesMapsDatabaseHelper", "sLakesMapsHelper", "LakesList.sqlite"},
                {"MileMarkerDatabaseHelper", "sMileMarkerHelper", "mmrivers.sqlite"}}) {
            Field f = Class.forName("com.ixvimex.support." + h[0]).getDeclaredField(h[1]);
            f.setAccessible(true);
            f.set(null, null);
            asset(h[2]);
        }
    }

    private static File asset(String name) {
        File f = new File(MobileAppConstants.mobileAssetDir, name);
        f.delete();
        return f;
    }

    /** A SpatiaLite line blob, as the mile-marker file stores GEOMETRY. */
    private static byte[] line(double[][] lonLat) {
        ByteBuffer b = ByteBuffer.allocate(48 + 16 * lonLat.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 1).putInt(4326).putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        b.put((byte) 0x7C).putInt(2).putInt(lonLat.length);
        for (double[] p : lonLat)
            b.putDouble(p[0]).putDouble(p[1]);
        b.put((byte) 0xFE);
        return b.array();
    }

    /** The map opens the lake list of the asset folder; the search drops "lake" before or after the name. */
    @Test
    public void lakeSearchFindsLakesByNameWithOrWithoutTheWordLake() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(asset("LakesList.sqlite"), null);
        db.execSQL("CREATE TABLE lakescentroids (name TEXT, county TEXT, state TEXT, x REAL, y REAL)");
        db.execSQL("INSERT INTO lakescentroids VALUES ('Tahoe', 'Placer', 'CA', -120.04, 39.09)");
        db.execSQL("INSERT INTO lakescentroids VALUES ('Erie', 'Erie', 'PA', -81.2, 42.2)");
        db.execSQL("INSERT INTO lakescentroids VALUES ('Blake Reservoir', 'Polk', 'FL', -81.5, 28.5)");
        db.close();
        TestApp.startMap();
        LakesMapsDatabaseHelper lakes = LakesMapsDatabaseHelper.get();
        assertNotNull("opened by the map", lakes);
        assertEquals(List.of("Tahoe"), lakeNames(lakes.queryLakeListByName("Lake Tahoe")));
        assertEquals(List.of("Erie"), lakeNames(lakes.queryLakeListByName("Erie Lake")));
        assertEquals(List.of("Tahoe"), lakeNames(lakes.queryLakeListByName("Plac")));
        // a word that only ends in "lake" keeps its letters
        assertEquals(List.of("Blake Reservoir"), lakeNames(lakes.queryLakeListByName("Blake Reservoir")));
    }

    /** A lake file without the lakes table fails the search, and the next search still gets the file. */
    @Test
    public void failedLakeSearchLeavesTheListFreeForTheNext() throws Exception {
        File empty = asset("LakesList.sqlite");
        empty.getParentFile().mkdirs();
        assertTrue(empty.createNewFile());
        TestApp.startMap();
        LakesMapsDatabaseHelper lakes = LakesMapsDatabaseHelper.get();
        try {
            lakes.queryLakeListByName("Tahoe");
        } catch (RuntimeException e) {
            // no such table
        }
        assertTrue("the next search gets the file", lakes.dbLock.tryAcquire());
        lakes.dbLock.release();
    }

    /** On a fresh install the search finds a lake and a mile marker in the files the app ships. */
    @Test
    public void shippedFilesGiveALakeAndAMileMarkerOnAFreshInstall() throws Exception {
        TestApp.startMap();
        assertEquals(List.of("Erie"), lakeNames(LakesMapsDatabaseHelper.get().queryLakeListByName("Lake Erie")));
        MileMarkerDatabaseHelper.MileMarkerInfoCursor c = MileMarkerDatabaseHelper.get()
                .queryMileMarkerListByNameNew("Ohio", new com.ixvimex.GCInterface.myGeoPoint(39.0, -84.5), -1.0);
        assertTrue(c.moveToNext());
        String name = c.getMileMarkerInfo().getName();
        c.close();
        assertEquals("MM 470 - 472 : Cincinnati", name);
    }

    private static List<String> lakeNames(LakesMapsDatabaseHelper.LakeMapInfoCursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext())
            names.add(c.getLakeMapInfo().getName());
        c.close();
        return names;
    }

    /** Near a river line, a GPS fix shows the interpolated mile marker in the GPS panel. */
    @Test
    public void gpsFixNearARiverShowsItsMileMarker() throws Exception {
        // a 2 km line due north; the first point holds the highest value (12), the last 10
        double lat0 = 38.62, lat1 = 38.62 - 2000 / 111195.0, lon = -90.18;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(asset("mmrivers.sqlite"), null);
        db.execSQL("CREATE TABLE mmrivers (OGC_FID INTEGER PRIMARY KEY, GEOMETRY BLOB, name TEXT, rivername TEXT, mmvaluenum TEXT, length REAL)");
        db.execSQL("CREATE TABLE idx_mmrivers_GEOMETRY (pkid INTEGER, xmin REAL, xmax REAL, ymin REAL, ymax REAL)");
        db.execSQL("INSERT INTO mmrivers VALUES (1, ?, 'Upper Mississippi', 'Mississippi River', '12,10', 2000)",
                new Object[]{line(new double[][]{{lon, lat0}, {lon, lat1}})});
        db.execSQL("INSERT INTO idx_mmrivers_GEOMETRY VALUES (1, ?, ?, ?, ?)", new Object[]{lon, lon, lat1, lat0});
        // in the same box, a line that holds no points: passed over
        db.execSQL("INSERT INTO mmrivers VALUES (2, ?, 'Upper Mississippi', 'Mississippi River', '12,10', 2000)",
                new Object[]{line(new double[0][])});
        db.execSQL("INSERT INTO idx_mmrivers_GEOMETRY VALUES (2, ?, ?, ?, ?)", new Object[]{lon, lon, lat1, lat0});
        db.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity activity = TestApp.startMap();
        // a quarter of the way down the line, 50 m east of it: mile 11.5
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat0 - 500 / 111195.0);
        l.setLongitude(lon + 50 / (111195.0 * Math.cos(Math.toRadians(38.61))));
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        TextView value = activity.findViewById(R.id.textGPSAltitude);
        TestApp.waitFor(() -> "11.5".equals(value.getText().toString()));
        assertEquals("11.5", value.getText().toString());
    }

    /** The tiles-list download brings the app list too, which then names the app of an area. */
    @Test
    public void tilesListDownloadBringsTheAppList() throws Exception {
        File dir = Files.createTempDirectory("tdb").toFile();
        File tiles = new File(dir, "TilesDB.GECE");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tiles, null);
        db.execSQL("CREATE TABLE tiles(name TEXT, inapp TEXT, version INTEGER, additional TEXT, usacever INTEGER,"
                + " raster INTEGER, vector INTEGER, mandatory INTEGER, sl3d INTEGER, sl3dver INTEGER)");
        db.close();
        File apps = new File(dir, "AppsList.GEC");
        db = SQLiteDatabase.openOrCreateDatabase(apps, null);
        db.execSQL("CREATE TABLE AppInfo (APP_NAME TEXT, BUNDLE_IDENTIFIER TEXT, LINK_IOS TEXT, LINK_IPAD TEXT, LINK_ANDROID TEXT, AREA_NAME TEXT, TYPE TEXT)");
        db.execSQL("INSERT INTO AppInfo VALUES ('AquaMap Florida', 'Florida', '', '', 'market://florida', 'Florida', 'MR')");
        db.execSQL("INSERT INTO AppInfo VALUES ('TerraMap Florida', 'Florida', '', '', '', 'Florida', 'T')");
        db.close();
        File zip = new File(TestApp.serverData(), "Tiles/TilesDB.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : new File[]{tiles, apps}) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        asset("AppsList.GEC");
        TestApp.startMap();
        // asked again until it runs: a check started earlier (an earlier map's start) may still hold the one run allowed
        TestApp.waitFor(() -> {
            boolean done = AppsListDatabaseHelper.get() != null && AppsListDatabaseHelper.get().getInfoForArea("Florida") != null;
            if (!done)
                TListToDownload.checkAndUpdateDbTiles(false);
            return done;
        });
        zip.delete();
        AppsListDatabaseHelper.AppInfo info = AppsListDatabaseHelper.get().getInfoForArea("Florida");
        assertNotNull(info);
        assertEquals("the vector AquaMap row", "AquaMap Florida", info.getAppName());
        assertEquals("market://florida", info.getLinkAndroid());
    }
}
