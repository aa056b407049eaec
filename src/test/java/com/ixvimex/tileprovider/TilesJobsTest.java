/*
 * Checks the tiles database helper and the tile manager against rows written straight into the
 * asset-folder tiles list, and the grid download against files placed in the test server's data
 * folder. Each test creates its tiles through tile(), which records the tile in mTiles and its
 * encoded row name in mRows, so tearDown can delete the tile files and rows afterwards; tearDown
 * also empties both in-app lists and removes the preference keys the tests set. tilesDb() opens
 * the list and creates the tiles table when it is missing, and every caller closes what it opened.
 * The download test installs a process-wide ResponseCache to hold a tile's body mid-transfer, and
 * restores the default in its finally block.
 */
package com.ixvimex.tileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.constants.MobileAppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.os.Looper;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The chart-tile grid, its download queue and the tiles database rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class TilesJobsTest {

    /**
     * Tiles made by tile(); tearDown deletes each one's file on the device side.
     */
    private final List<MapTileGEC> mTiles = new ArrayList<>();
    /**
     * Row names in their stored, encoded form, so tearDown's DELETE matches the rows that tile()
     * inserted.
     */
    private final List<String> mRows = new ArrayList<>();
    /**
     * The app's preferences file; tearDown removes the keys the tests put into it.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        TestApp.server(); // the server setting first: the constants read it once
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk before any test starts the map.
        mPrefs.edit().putBoolean("Tutorial_running", false).commit();
        // Opening once and closing makes sure the asset-folder database and its tiles table exist
        // before a test touches the helper.
        tilesDb().close();
    }

    @After
    public void tearDown() throws Exception {
        // A tile whose file was never written is passed over: File.delete just returns false.
        for (MapTileGEC t : mTiles)
            new File(t.toFullPath()).delete();
        // The tiles table is already there, since setUp created it.
        SQLiteDatabase db = tilesDb();
        for (String name : mRows)
            db.execSQL("DELETE FROM tiles WHERE name = ?", new Object[]{name});
        db.close();
        // Both in-app lists go back to empty, so a purchase made in one test cannot open a gate in
        // the next.
        TestApp.inApps("in_app_purchased", "");
        TestApp.inApps("in_app_fromaccount", "");
        mPrefs.edit().remove("usaceDownloadOn")
                .remove("tiles_candidateptobecancelled").commit();
    }

    /** TilesDB.GECE in the asset folder, as the tiles-list download leaves it. */
    private static SQLiteDatabase tilesDb() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(MobileAppConstants.mobileAssetDir + TilesDatabaseHelper.DB_NAME), null);
        // The column order here is the one that tile()'s positional INSERT relies on: name, inapp,
        // version, additional, usacever, raster, vector, mandatory, sl3d, sl3dver.
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles(name TEXT, inapp TEXT, version INTEGER, additional TEXT, usacever INTEGER,"
                + " raster INTEGER, vector INTEGER, mandatory INTEGER, sl3d INTEGER, sl3dver INTEGER)");
        return db;
    }

    /** A row of TilesDB.GECE, its name and in-app list stored through the helper's own encoding. */
    private MapTileGEC tile(int x, int y, String inApp, long version, long usaceVersion) throws Exception {
        // The tile is recorded before its row is written, so tearDown removes its file even if a
        // later step throws.
        MapTileGEC t = MapTileGEC.createVectorTile(x, y);
        mTiles.add(t);
        TilesDatabaseHelper h = TilesDatabaseHelper.getDatabase();
        // rotName and rotInApp are private, so they are reached by reflection; both are called
        // with true as their last argument when a row is written.
        Method rotName = TilesDatabaseHelper.class.getDeclaredMethod("rotName", String.class, boolean.class);
        Method rotInApp = TilesDatabaseHelper.class.getDeclaredMethod("rotInApp", String.class, String.class, boolean.class);
        rotName.setAccessible(true);
        rotInApp.setAccessible(true);
        String name = (String) rotName.invoke(h, t.toString(), true);
        // The encoded name is kept, because that is the form stored in the table.
        mRows.add(name);
        SQLiteDatabase db = tilesDb();
        // Deleting first replaces any row with the same name (from an earlier run, or the same
        // coordinates used twice) instead of adding a duplicate.
        db.execSQL("DELETE FROM tiles WHERE name = ?", new Object[]{name});
        // For example, tile(31, 40, "Italy", now, 0) stores the encoded name, "Italy" encoded with
        // that name, version now, an empty additional, usacever 0, raster 0, vector 1, and 0 for
        // mandatory, sl3d and sl3dver.
        db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, '', ?, 0, 1, 0, 0, 0)",
                new Object[]{name, rotInApp.invoke(h, inApp, name, true), version, usaceVersion});
        db.close();
        return t;
    }

    /**
     * Writes a small fixed text body as the tile file, creating its folders, and dates it mtimeSec
     * seconds after the epoch; setLastModified takes milliseconds, hence the factor of 1000.
     */
    private static File write(String path, long mtimeSec) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("GBE1 8 0 0 1\n5\n".getBytes(StandardCharsets.UTF_8));
        }
        f.setLastModified(mtimeSec * 1000);
        return f;
    }

    /**
     * Collects every local broadcast of the given action; the list is synchronized because it can
     * be read while intents are being added.
     */
    private static List<Intent> listen(String action) {
        List<Intent> got = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** Jobs 2 and 4: the map-size gate stays closed, so a tile counts as not present, paid or not. */
    @Test
    public void tileStatusStaysBehindTheMapSizeGate() throws Exception {
        TestApp.startMap();
        TilesDatabaseHelper db = TilesDatabaseHelper.getDatabase();
        long now = System.currentTimeMillis() / 1000;
        // The row's version is the current time in seconds, while the file written below is 1000
        // seconds older.
        MapTileGEC italy = tile(31, 40, "Italy", now, 0);
        write(italy.toFullPath(), now - 1000);
        // The file is on disk, yet the status is not present.
        assertEquals(GECTile.Status.IS_NOT_PRESENT, db.tileStatus(italy));
        TestApp.inApps("in_app_purchased", "Italy");
        assertEquals(GECTile.Status.IS_NOT_PRESENT, db.tileStatus(italy));
    }

    /** Jobs 3 and 4: unpaid tiles are marked first and deleted after 14 days; region tests read the in-apps of downloaded tiles. */
    @Test
    public void unpaidTilesGoAfterFourteenDaysAndRegionsAreFound() throws Exception {
        TestApp.startMap();
        long now = System.currentTimeMillis() / 1000;
        // Four Italy tiles, all with files dated now; only the first two get marks below.
        MapTileGEC stale = tile(50, 60, "Italy", now, 0);
        MapTileGEC recent = tile(51, 60, "Italy", now, 0);
        MapTileGEC fresh = tile(52, 60, "Italy", now, 0);
        MapTileGEC fourth = tile(53, 60, "Italy", now, 0);
        for (MapTileGEC t : new MapTileGEC[]{stale, recent, fresh, fourth})
            write(t.toFullPath(), now);
        assertTrue(GECTileManager.hasItalyTile());
        // The area is given as "ITALY" while the rows hold "Italy", and the assertion expects the
        // match to succeed; Florida has no tile in these rows.
        assertTrue(GECTileManager.thereIsADownloadedTileForArea("ITALY"));
        assertFalse(GECTileManager.thereIsADownloadedTileForArea("Florida"));

        Set<String> marks = new HashSet<>();
        // Each mark is a JSON string of the tile's file name and the time it was marked, in
        // seconds. stale was marked 15 × 86400 = 1,296,000 seconds ago, which is past 14 days
        // (1,209,600 seconds); recent was marked 86400 seconds ago.
        marks.add("{\"name\":\"" + stale.toFilename() + "\",\"time\":\"" + (now - 15 * 86400) + "\"}");
        marks.add("{\"name\":\"" + recent.toFilename() + "\",\"time\":\"" + (now - 86400) + "\"}");
        mPrefs.edit().putStringSet("tiles_candidateptobecancelled", marks).commit();
        GECTileManager.get().deleteDownlaodedTileNotPurchased();
        // Runs the work that the deletion posted to the main looper before the files are checked.
        ShadowLooper.idleMainLooper();

        assertFalse("marked 15 days ago", new File(stale.toFullPath()).exists());
        assertTrue(new File(recent.toFullPath()).exists());
        assertTrue(new File(fresh.toFullPath()).exists());
        Set<String> now2 = mPrefs.getStringSet("tiles_candidateptobecancelled", new HashSet<>());
        // fresh was unmarked before this pass and now carries a mark, while the stale tile's mark
        // has gone together with its file.
        assertTrue(now2.toString().contains(fresh.toFilename()));
        assertFalse(now2.toString().contains(stale.toFilename()));

        // The purchase is given in lower case while the rows hold "Italy".
        TestApp.inApps("in_app_purchased", "italy");
        GECTileManager.get().deleteDownlaodedTileNotPurchased();
        assertFalse("a purchase clears the marks", mPrefs.getStringSet("tiles_candidateptobecancelled", new HashSet<>()).toString().contains(fresh.toFilename()));
    }

    /** The in-app catalogue lists every in-app of the tiles list once, sorted, without the app's own bundle. */
    @Test
    public void catalogueListsTheInAppsOfTheTilesList() throws Exception {
        TestApp.startMap();
        // An in-app list holds several names separated by commas; this one also contains the app's
        // own bundle ID, which the catalogue must leave out.
        tile(70, 80, "Italy," + MobileAppConstants.bundleID, 1000, 0);
        tile(71, 80, "Florida", 1000, 0);
        tile(72, 80, "Italy", 1000, 0);
        String all = TilesDatabaseHelper.getDatabase().listOfAllInApps();
        // The pattern allows other in-apps around the pair but requires "Florida,Italy" together,
        // so Italy appears once and after Florida; for example, "Florida,Italy" and
        // "A,Florida,Italy,Z" both match.
        assertTrue(all, all.matches("(.*,)?Florida,Italy(,.*)?"));
        assertFalse(all, all.contains(MobileAppConstants.bundleID));
    }

    /**
     * Three tiles tapped on the grid and started come from the server. A response cache holds the tiles'
     * bodies as they come in, so the download timer refreshes the grid button while a tile's partial file is
     * being written (that refresh threw NumberFormatException on the partial file in the tiles folder).
     */
    @Test
    public void tilesTappedOnTheGridArriveAndTheGridRefreshesMeanwhile() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        TestApp.inApps("in_app_purchased", "Italy");
        long now = System.currentTimeMillis() / 1000;
        // held opens when the first body byte of a tile reaches the cache; go is opened by the
        // test to let the download go on.
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        // the connection hands each body read of a tile to the cache, after the partial file is opened: held there
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Returning null means no request is answered from the cache, so every tile comes
                // from the server.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Only tile bodies under /Tiles/base/ are held; for any other URI, null means the
                // response is not cached.
                return !uri.getPath().startsWith("/Tiles/base/") ? null : new CacheRequest() {
                    @Override
                    public OutputStream getBody() {
                        return new OutputStream() {
                            @Override
                            public void write(int b) throws IOException {
                                // Every written byte waits on go, so the download thread stops at
                                // its first byte; once go is open, await returns at once for the
                                // rest.
                                held.countDown();
                                try {
                                    go.await();
                                } catch (InterruptedException e) {
                                    // write may only throw IOException, so an interrupt is turned
                                    // into InterruptedIOException.
                                    throw new InterruptedIOException();
                                }
                            }
                        };
                    }

                    @Override
                    public void abort() {
                    }
                };
            }
        });
        // The current value is kept so that finally can restore it.
        int gate = myMapView.size;
        myMapView.size = 1024;                                  // the map-size gate, opened in test code only
        try {
            // The tile under the map centre, at the vector zoom level, is the first of the three.
            myMapTile centre = myMapTile.latlongToTile(map.getMapCenter(), MobileAppConstants.VECTORTILEZOOMLEVEL);
            for (int i = 0; i < 3; i++)
                write(new File(TestApp.serverData(), "Tiles/base/" + tile(centre.getX() + i, centre.getY(), "Italy", now, 0).toFilename()).getPath(), now);
            activity.findViewById(R.id.buttonGrid).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (MapTileGEC t : mTiles) {
                // Each tile is tapped at the screen pixel of its centre, with a down and an up 50
                // ms apart, then the looper runs for half a second.
                Point p = map.toPixels(t.tileToLatLongCenter(), null);
                long down = SystemClock.uptimeMillis();
                map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
                map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            activity.findViewById(R.id.inizia_download).performClick();
            // Waits on a real thread for up to 60 seconds; the download thread is now stopped
            // inside the cache write.
            assertTrue("a tile's body is coming in", held.await(60, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));  // the broadcasts' and the timer's refresh
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
            go.countDown();
            // Polls until the download queue is empty after the held body is released.
            TestApp.waitFor(() -> TileToDownload.listOfTilesInDownload().isEmpty());
            // Each downloaded file must be byte-for-byte the server's copy.
            for (MapTileGEC t : mTiles)
                assertArrayEquals(Files.readAllBytes(new File(TestApp.serverData(), "Tiles/base/" + t.toFilename()).toPath()),
                        Files.readAllBytes(new File(t.toFullPath()).toPath()));
        } finally {
            // Opened again so that a failed assertion never leaves the download thread blocked;
            // counting down a latch already at zero does nothing.
            go.countDown();
            // ResponseCache.setDefault is process-wide, so it is cleared for the other tests.
            ResponseCache.setDefault(null);
            myMapView.size = gate;
            for (MapTileGEC t : mTiles)
                new File(TestApp.serverData(), "Tiles/base/" + t.toFilename()).delete();
        }
    }
}
