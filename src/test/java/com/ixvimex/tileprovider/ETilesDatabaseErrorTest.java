package com.ixvimex.tileprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import com.ixvimex.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** A tiles list that cannot be queried: every lookup answers its default and none of them keeps the lock. */
@RunWith(RobolectricTestRunner.class)
public class ETilesDatabaseErrorTest {

    @Test
    public void lookupsOnABrokenTilesListNeverHang() throws Exception {
        TestApp.server();
        File dir = Files.createTempDirectory("tiles").toFile();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, TilesDatabaseHelper.DB_NAME.substring(1)), null).close(); // no tiles table
        Field singleton = TilesDatabaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Object kept = singleton.get(null);
        singleton.set(null, null);
        try {
            TilesDatabaseHelper.initializeDatabase(RuntimeEnvironment.getApplication(), dir);
            MapTileGEC tile = MapTileGEC.createVectorTile(136, 95);
            String[] answers = new String[3];
            Thread lookups = new Thread(() -> {
                for (int i = 0; i < answers.length; i++)
                    answers[i] = TilesDatabaseHelper.getDatabase().tileInApps(tile);
            });
            lookups.start();
            lookups.join(60000); // ends as soon as the lookups do; long for a slow machine
            assertFalse("a lookup after the error waits for the lock for ever", lookups.isAlive());
            assertEquals(answers[0], answers[2]);
        } finally {
            singleton.set(null, kept);
        }
    }
}
