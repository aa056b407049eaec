package com.ixvimex.tileprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ixvimex.TestApp;
import com.ixvimex.constants.MobileAppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** A tiles list that cannot be queried or opened: every lookup answers its default and none of them keeps the lock. */
@RunWith(RobolectricTestRunner.class)
public class TilesDatabaseErrorTest {

    private Field singleton;
    private Object kept;

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        singleton = TilesDatabaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        kept = singleton.get(null);
    }

    @After
    public void tearDown() throws Exception {
        singleton.set(null, kept);
    }

    /** The helper of a tiles list in its own folder, in place of the app's. */
    private TilesDatabaseHelper helperOn(File dir) throws Exception {
        singleton.set(null, null);
        TilesDatabaseHelper.initializeDatabase(RuntimeEnvironment.getApplication(), dir);
        return TilesDatabaseHelper.getDatabase();
    }

    /** Three lookups on another thread all end, with one answer, which is returned. */
    private static String lookupsEnd(TilesDatabaseHelper db) throws Exception {
        MapTileGEC tile = MapTileGEC.createVectorTile(136, 95);
        String[] answers = new String[3];
        Thread lookups = new Thread(() -> {
            for (int i = 0; i < answers.length; i++) {
                try {
                    answers[i] = db.tileInApps(tile);
                } catch (RuntimeException e) {
                    answers[i] = e.toString();
                }
            }
        });
        lookups.setDaemon(true);
        lookups.start();
        lookups.join(60000); // ends as soon as the lookups do; long for a slow machine
        assertFalse("a lookup after the error waits for the lock for ever", lookups.isAlive());
        assertEquals(answers[0], answers[2]);
        return answers[0];
    }

    /** A tiles list written by a later app version: this one cannot open it. */
    private static File laterList(File dir) {
        File file = new File(dir, TilesDatabaseHelper.DB_NAME.substring(1));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(2);
        db.close();
        return file;
    }

    @Test
    public void lookupsOnABrokenTilesListNeverHang() throws Exception {
        File dir = Files.createTempDirectory("tiles").toFile();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, TilesDatabaseHelper.DB_NAME.substring(1)), null).close(); // no tiles table
        lookupsEnd(helperOn(dir));
    }

    @Test
    public void lookupsOnATilesListThatCannotOpenAnswerTheirDefault() throws Exception {
        File dir = Files.createTempDirectory("tiles").toFile();
        laterList(dir);
        assertEquals("", lookupsEnd(helperOn(dir)));
    }

    /** A new tiles list that cannot be opened is not taken, the lookups go on, and the earlier list can come back. */
    @Test
    public void aNewTilesListThatCannotOpenLeavesTheLookupsFree() throws Exception {
        File asset = new File(MobileAppConstants.mobileAssetDir + TilesDatabaseHelper.DB_NAME);
        TilesDatabaseHelper.initializeDatabase(RuntimeEnvironment.getApplication(), asset.getParentFile()); // the app's helper
        TilesDatabaseHelper db = TilesDatabaseHelper.getDatabase();
        File dir = Files.createTempDirectory("tiles").toFile();
        File earlier = new File(dir, "earlier.GECE");
        Files.copy(asset.toPath(), earlier.toPath());
        File noApps = new File(dir, "AppsList.GEC");
        assertFalse(db.changeDB(laterList(dir), noApps));
        assertEquals("", lookupsEnd(db));
        assertTrue(db.changeDB(earlier, noApps));
    }
}
