/*
 * Tests that marker rows written through UserDatabaseHelper come back with their values, which
 * rows the main list shows, and how ZipManager unpacks an archive. marker builds a fully set row,
 * read fetches one by id, and listed walks the main list cursor. Names carry System.nanoTime so
 * rows from other runs never match, and the test deletes its rows at the end.
 */
package com.ixvimex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvimex.ApplicationContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** userdata.sqlite rows written and read back, the main list's filter, and unzipping of downloaded databases. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class UserDatabaseTest {

    private final Context ctx = ApplicationContextProvider.getContext();

    /**
     * Seven decimals and a timestamp ending in 123 ms, so that rounding to six decimals or
     * truncation to whole seconds fails the 1e-9 and millisecond checks.
     */
    private static GCMarkerData marker(String name) {
        GCMarkerData m = new GCMarkerData();
        m.setName(name);
        m.setDescription("d");
        m.setLatitude(45.1234567);
        m.setLongitude(-123.7654321);
        m.setAltitude(12.25);
        m.setColor(11);
        m.setStartDate(new Timestamp(1600000000123L));
        return m;
    }

    /**
     * The cursor is closed in finally, also when the loop returns early.
     */
    private static boolean listed(UserDatabaseHelper db, long id) {
        UserDatabaseHelper.UserDataCursor c = db.queryUserDatas();
        try {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and
            // false is returned.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                if (c.getUserData().getId() == id)
                    return true;
            return false;
        } finally {
            c.close();
        }
    }

    private static GCMarkerData read(UserDatabaseHelper db, long id) {
        UserDatabaseHelper.MarkerCursor c = db.queryMarker(id);
        // The id must exist; the result of moveToFirst is not checked.
        c.moveToFirst();
        GCMarkerData m = c.getMarker();
        c.close();
        return m;
    }

    @Test
    public void markerRowsKeepTheirValuesAndTheMainListShowsOnlyStandaloneEnabledOnes() {
        UserDatabaseHelper db = UserDatabaseHelper.get(ctx);
        GCMarkerData m = marker("C db " + System.nanoTime());
        m.setEditType(GCRouteStop.PointEditType.PointEditType_Fake);
        m.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath);
        long id = db.insertMarker(m);
        GCMarkerData back = read(db, id);
        assertEquals(m.getName(), back.getName());
        assertEquals("6 decimals shown to the user", 45.1234567, back.getLatitude(), 1e-9);
        assertEquals(-123.7654321, back.getLongitude(), 1e-9);
        assertEquals(12.25, back.getAltitude(), 1e-9);
        assertEquals(11, back.getColor());
        assertEquals(1600000000123L, back.getStartDate().getTime());
        assertEquals(GCRouteStop.PointEditType.PointEditType_Fake, back.getEditType());
        assertEquals(GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath, back.getConnEditType());
        assertTrue(listed(db, id));

        back.setName(m.getName() + " moved");
        back.setLatitude(-33.5);
        db.updateMarker(back);
        assertEquals(m.getName() + " moved", read(db, id).getName());
        assertEquals(-33.5, read(db, id).getLatitude(), 1e-9);

        // a route stop (not standalone), a disabled marker and a nameless one stay out of the list
        GCMarkerData stop = marker("C stop " + System.nanoTime());
        stop.setIsStandalone(false);
        long stopId = db.insertMarker(stop);
        // Links the stop under the marker, which is why getListOfItems(id) then holds one item.
        db.insertBelongTo(stopId, id);
        assertEquals(1, db.getListOfItems(id).size());
        assertFalse(listed(db, stopId));
        // Setting the enable value to 1 is enough to drop the row from the main list.
        db.updateUserDataEnableById(id, 1);
        assertFalse(listed(db, id));
        long nameless = db.insertMarker(marker(""));
        assertFalse(listed(db, nameless));

        // Deleting the stop also removes its link, so the marker's list goes back to zero.
        db.deleteMarker(stopId);
        assertEquals(0, db.getListOfItems(id).size());
        db.deleteMarker(id);
        db.deleteMarker(nameless);
        // After deletion the query returns an empty cursor rather than null.
        UserDatabaseHelper.MarkerCursor c = db.queryMarker(id);
        assertEquals(0, c.getCount());
        c.close();
    }

    /**
     * Names ending in "/" become directory entries with no data; the others hold "data of <name>"
     * so the extracted content can be compared. Each call overwrites db.zip in dir.
     */
    private static File zip(File dir, String... entries) throws Exception {
        File z = new File(dir, "db.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                if (!e.endsWith("/"))
                    out.write(("data of " + e).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return z;
    }

    @Test
    public void unzipWritesEntriesInsideTheTargetAndRefusesOnesThatClimbOut() throws Exception {
        File dir = Files.createTempDirectory("czip").toFile();
        File target = new File(dir, "out");
        target.mkdirs();
        // Files and the subfolder are extracted, while the __MACOSX entry is skipped.
        assertTrue(new ZipManager(zip(dir, "cg.sqlite", "sub/", "sub/lnm.sqlite", "__MACOSX/x"), target).unzip());
        assertEquals("data of cg.sqlite", new String(Files.readAllBytes(new File(target, "cg.sqlite").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "sub/lnm.sqlite").isFile());
        assertFalse(new File(target, "__MACOSX").exists());

        // "../evil.sqlite" resolves to dir/evil.sqlite, outside the target; unzip returns false
        // and writes nothing there.
        assertFalse(new ZipManager(zip(dir, "../evil.sqlite"), target).unzip());
        assertFalse(new File(dir, "evil.sqlite").exists());
    }
}
