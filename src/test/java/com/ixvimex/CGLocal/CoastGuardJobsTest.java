package com.ixvimex.CGLocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.LNMInfoActivity;
import com.ixvimex.MapActivity;
import com.ixvimex.MapObjectListActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import org.robolectric.Robolectric;
import com.ixvimex.constants.MobileAppConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The coast-guard notices database (download, navaid GeoJSON, search) and its lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class CoastGuardJobsTest {

    private SharedPreferences mPrefs;
    private final AtomicInteger mDownloads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestApp.server(); // the server setting first: the constants read it once
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // the USCG notices need the "usace" in-app: paid here by the test alone
        TestApp.inApps("in_app_purchased", "usace");
        // as the USCG settings' enable switch leaves them: notices on, and the settings' main notices switch on
        mPrefs.edit().putBoolean("USCGEnabled", true).putBoolean("CGData_on_off", true).commit();
        // a helper made by an earlier test keeps that test's context: start from none, as the app does
        Field f = CGDatabaseHelper.class.getDeclaredField("sDBHelper");
        f.setAccessible(true);
        f.set(null, null);
        new File(MobileAppConstants.mobileAssetDir + "/USCGData/USCGLNM.sqlite").delete();
        new File(CGDatabaseHelper.FILE_NAME_GEOJSON).delete();
        serveNoticesZip();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mDownloads.incrementAndGet();
            }
        }, new IntentFilter("Gec_Event_USCGDownload"));
    }

    @After
    public void tearDown() throws Exception {
        myMapView.size = 0;
        TestApp.inApps("in_app_purchased", "");
        mPrefs.edit().remove("USCGEnabled").remove("CGData_on_off").commit();
        displaySwitches().edit().remove("USCGLnmDisplay").commit();
        new File(TestApp.serverData(), "LNM/USCGLNM.zip").delete();
    }

    /** The settings the notice managers read their display switch from (those of the app that first loaded them). */
    public static SharedPreferences displaySwitches() throws Exception {
        Field f = LocalDataManager.class.getDeclaredField("mPrefs");
        f.setAccessible(true);
        return (SharedPreferences) f.get(null);
    }

    /** A SpatiaLite point blob, as the notices database stores GEOMETRY. */
    private static byte[] point(double lon, double lat) {
        ByteBuffer b = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 1).putInt(4326).putDouble(lon).putDouble(lat).putDouble(lon).putDouble(lat);
        b.put((byte) 0x7C).putInt(1).putDouble(lon).putDouble(lat).put((byte) 0xFE);
        return b.array();
    }

    /** LNM/USCGLNM.zip on the stand-in server: two notices and three navaids (one a light, left out of routing). */
    private static void serveNoticesZip() throws Exception {
        File dir = Files.createTempDirectory("lnm").toFile();
        File sqlite = new File(dir, "USCGLNM.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
        db.execSQL("CREATE TABLE uscglnm_p (OGC_FID INTEGER PRIMARY KEY, GEOMETRY BLOB, decimal_lo REAL, decimal_la REAL, title TEXT,"
                + " waterway_name TEXT, description TEXT, sub_category TEXT, type TEXT, begin_date INTEGER, end_date INTEGER, area REAL)");
        db.execSQL("INSERT INTO uscglnm_p VALUES (1, ?, -70.61, 41.74, 'Shoaling - Cape Cod Canal', 'Cape Cod Canal', 'Shoaling reported near buoy 5',"
                + " 'Hazard', 'Shoaling', 1760000000000, 1790000000000, 0)", new Object[]{point(-70.61, 41.74)});
        db.execSQL("INSERT INTO uscglnm_p VALUES (2, ?, -71.05, 42.35, 'Dredging - Boston Harbor', 'Boston Harbor', 'Dredging operations',"
                + " 'Info', 'Dredging', 1760000000000, 1790000000000, 0)", new Object[]{point(-71.05, 42.35)});
        db.execSQL("CREATE TABLE lnmnavaids (OGC_FID INTEGER PRIMARY KEY, GEOMETRY BLOB, statusicon INTEGER, symbtype TEXT)");
        db.execSQL("INSERT INTO lnmnavaids VALUES (1, ?, 1, 'BOYCAN')", new Object[]{point(-70.5, 41.5)});
        db.execSQL("INSERT INTO lnmnavaids VALUES (2, ?, 1, 'BOYNUN')", new Object[]{point(-70.25, 41.25)});
        db.execSQL("INSERT INTO lnmnavaids VALUES (3, ?, 1, 'LIGHTMINOR')", new Object[]{point(-70.75, 41.75)});
        db.close();
        File zip = new File(TestApp.serverData(), "LNM/USCGLNM.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("USCGLNM.sqlite"));
            out.write(Files.readAllBytes(sqlite.toPath()));
            out.closeEntry();
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Jobs 7, 8 and 9: the map fetches the notices database, exports the routing navaids as GeoJSON, and the search finds notices. */
    @Test
    public void noticesAreDownloadedExportedAndSearched() throws Exception {
        displaySwitches().edit().putBoolean("USCGLnmDisplay", true).commit();
        myMapView map = TestApp.map(TestApp.startMap());
        File geojson = new File(CGDatabaseHelper.getUscgGeoJsonPath());
        TestApp.waitFor(() -> mDownloads.get() > 0 && read(geojson).contains("-70.25"));
        assertEquals(1, mDownloads.get());
        assertTrue(new File(MobileAppConstants.mobileAssetDir + "/USCGData/USCGLNM.sqlite").exists());
        String json = read(geojson);
        assertTrue(json, json.contains("[-70.5,41.5]") && json.contains("[-70.25,41.25]"));
        assertTrue("lights are not routing navaids", !json.contains("-70.75"));

        USCGDataManager points = LocalDataManager.getLDManagerForPoint(USCGDataManager.class);
        Context ctx = RuntimeEnvironment.getApplication();
        List<LocalDataManager.CGDataInfo> found = points.getCGDataByName(ctx, "buoy shoaling");
        assertEquals(1, found.size());
        assertEquals(41.74, found.get(0).latitude, 1e-9);
        assertEquals(2, points.getCGDataByName(ctx, "").size());

        // with the notices shown, the map draws each where it lies
        map.setMapCenterAndZoom(new myGeoPoint(41.74, -70.61), 9, false);
        ShadowLooper.idleMainLooper();
        List<Feature> drawn = drawnAt(map, 41.74, -70.61);
        assertEquals(1, drawn.size());
        assertEquals("1", drawn.get(0).getStringProperty(LocalDataManager.CG_DATA_IDENTIFIER));
    }

    /** The search asks the Transport WA lines too, which have no table; the notices database is free again after it. */
    @Test
    public void searchOfTransportWaLinesFreesTheDatabase() throws Exception {
        TestApp.startMap();
        File geojson = new File(CGDatabaseHelper.getUscgGeoJsonPath());
        TestApp.waitFor(() -> mDownloads.get() > 0 && read(geojson).contains("-70.25"));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0, LocalDataManager.getLDManagerForLines(AUSCGDataManager.class).getCGDataByName(ctx, "buoy").size());
        assertTrue("the next reader gets the database", CGDatabaseHelper.get().dbLock.tryAcquire());
        CGDatabaseHelper.get().unlockCG_DB();
    }

    /**
     * A downloaded notice is listed on a map tap and drawn once its display switch in the USCG settings is on;
     * the settings' main notices switch off takes it off both.
     */
    @Test
    public void displaySwitchListsTheNoticesOnAMapTap() throws Exception {
        // the managers keep, in a final static, the preferences of the application that first loaded them: this test's
        Class.forName(LocalDataManager.class.getName(), true, LocalDataManager.class.getClassLoader());
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field prefs = LocalDataManager.class.getDeclaredField("mPrefs");
        unsafe.putObject(unsafe.staticFieldBase(prefs), unsafe.staticFieldOffset(prefs), mPrefs);
        // the settings show their notices row to a user with a local area: French charts here, paid by the test alone
        TestApp.inApps("in_app_purchased", "usace,franceall");
        MapActivity map = TestApp.startMap();
        TestApp.waitFor(() -> mDownloads.get() > 0);
        map.findViewById(R.id.global_settings_imagebutton).performClick();
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        ((GlobalSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).startUscgSettings();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.sw_uscg_show_uscg).performClick();
        myMapView view = TestApp.map(map);
        view.setMapCenterAndZoom(new myGeoPoint(41.74, -70.61), 9, false);
        ShadowLooper.idleMainLooper();
        assertTrue(tapNames(map).toString(), tapNames(map).contains("Hazard - Shoaling"));
        assertEquals(1, drawnAt(view, 41.74, -70.61).size());
        openedNoticeHasNoSectionBar(map, view);

        // back in the settings, the main notices switch turned off by a finger
        settings.findViewById(R.id.ib_uscg_back).performClick();
        ShadowLooper.idleMainLooper();
        Switch main = settings.findViewById(R.id.sw_uscg);
        main.setPressed(true);
        main.performClick();
        main.setPressed(false);
        ShadowLooper.idleMainLooper();
        assertFalse(tapNames(map).toString(), tapNames(map).contains("Hazard - Shoaling"));
        assertEquals(0, drawnAt(view, 41.74, -70.61).size());
    }

    /** A tap on the notice, its name in the window, its row in the objects list: a local notice shows one list, without section buttons. */
    private static void openedNoticeHasNoSectionBar(MapActivity map, myMapView view) throws Exception {
        myMapView.size = 1024;      // the map's integrity gate, passed in test code only: taps close the screen below it
        view.getMapListener().handleSingleTap(new myGeoPoint(41.74, -70.61));
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.textViewQuickInfoMapObjectName).performClick();
        MapObjectListActivity list = Robolectric.buildActivity(MapObjectListActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(android.R.id.list);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1000, 4000);
        View notice = null;
        for (int r = 0; r < lv.getChildCount(); r++) {
            TextView name = lv.getChildAt(r).findViewById(R.id.textViewUserDataName);
            if (name != null && name.getText().toString().contains("Shoaling"))
                notice = name;
        }
        assertTrue("the notice is listed", notice != null);
        notice.performClick();
        LNMInfoActivity info = Robolectric.buildActivity(LNMInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(info.findViewById(R.id.listview_general).isShown());
        for (int id : new int[]{R.id.btn_lnm_general, R.id.btn_lnm_notice, R.id.btn_lnm_shoaling, R.id.btn_lnm_dredging, R.id.btn_lnm_events,
                R.id.tv_lnm_general, R.id.tv_lnm_notice, R.id.tv_lnm_shoaling, R.id.tv_lnm_dredging, R.id.tv_lnm_events})
            assertFalse(info.getResources().getResourceEntryName(id) + " hidden", info.findViewById(id).isShown());
    }

    /** The names a map tap at the first notice lists. */
    private static List<String> tapNames(MapActivity map) {
        MapObjectsListHelper tap = MapObjectsListHelper.get(map, TestApp.map(map));
        tap.createObjectList(new myGeoPoint(41.74, -70.61), TestApp.map(map));
        List<String> names = new ArrayList<>();
        for (MapObject o : tap.getMapObjectlist())
            names.add(o.name);
        return names;
    }

    private static List<Feature> drawnAt(myMapView map, double lat, double lon) {
        PointF at = map.getMapBoxMap().getProjection().toScreenLocation(new LatLng(lat, lon));
        return map.getMapBoxMap().queryRenderedFeatures(new RectF(at.x - 5, at.y - 5, at.x + 5, at.y + 5));
    }

    /** A reader holding the notices database keeps it open while a new download waits to swap the file. */
    @Test
    public void downloadWaitsForReaderHoldingTheDatabase() throws Exception {
        TestApp.startMap();
        TestApp.waitFor(() -> mDownloads.get() > 0);
        CGDatabaseHelper helper = CGDatabaseHelper.get();
        io.requery.android.database.sqlite.SQLiteDatabase db = helper.getAndLockCG_DB();
        List<String> titles = new ArrayList<>();
        helper.updateUSCGLNM(true);
        File unzipped = new File(MobileAppConstants.mobileAppTmpDir, "USCGLNM.sqlite");
        TestApp.waitFor(() -> unzipped.exists() || mDownloads.get() > 1);
        Thread.sleep(300);
        // read while holding the lock: the swap must not have closed this handle
        android.database.Cursor c = db.rawQuery("SELECT title FROM uscglnm_p", null);
        while (c.moveToNext())
            titles.add(c.getString(0));
        c.close();
        helper.unlockCG_DB();
        TestApp.waitFor(() -> mDownloads.get() > 1);
        assertEquals(2, titles.size());
        assertEquals(2, mDownloads.get());
        assertTrue(!unzipped.exists());
    }
}
