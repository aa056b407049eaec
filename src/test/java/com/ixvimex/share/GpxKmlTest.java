/*
 * Writes markers, tracks and routes to GPX and KMZ with GpxManager and KmlManager and imports the
 * result, comparing names, coordinates, colours, times and stop kinds with what was stored.
 * Helpers make the inputs: marker builds an unsaved marker, storeTrack and storeRoute insert rows
 * through UserDatabaseHelper, and write puts hand-made foreign text in the KMZ temp folder. Two
 * tests feed foreign GPX and KML to the readers to pin down which parts they keep, drop or
 * recolour. The route tests start the map first so RouteManager can find the stored route, and the
 * last test imports a file through the map's open-with path.
 */
package com.ixvimex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.RouteJobsTest;
import com.ixvimex.GCRoute;
import com.ixvimex.MapActivity;
import com.ixvimex.MapFragment;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.TestApp;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.GECAccountFolderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

/** GPX / KML / KMZ written by the app and read back, and the readers' rules on foreign files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class GpxKmlTest {

    private final Context ctx = ApplicationContextProvider.getContext();

    /**
     * Every field gets a fixed value so the round trips can compare them exactly; only the name
     * and colour vary per test.
     */
    private static GCMarkerData marker(String name, int color) {
        GCMarkerData m = new GCMarkerData();
        m.setName(name);
        m.setDescription("note");
        m.setLatitude(45.123456);
        m.setLongitude(-12.654321);
        m.setAltitude(7);
        m.setColor(color);
        // 1700000000000 ms is the start time that each reader is checked against.
        m.setStartDate(new Timestamp(1700000000000L));
        return m;
    }

    /** A stored track of three points, one minute apart. */
    private long storeTrack(String name, int color) {
        Track t = new Track();
        t.setName(name);
        t.setDescription("a trip");
        t.setColor(color);
        t.setStartDate(new Timestamp(1700000000000L));
        t.setEndDate(new Timestamp(1700000120000L));
        // The total distance 2500 is stored as given, not worked out from the points; the KMZ
        // round trip expects it back.
        t.setTotalDistance(2500f);
        UserDatabaseHelper db = UserDatabaseHelper.get(ctx);
        // The track row is inserted first, and its id ties each point to it.
        long id = db.insertTrack(t);
        // The points step by 0.01 degree and 60000 ms: point 1 is at 44.01, 9.01 at start plus
        // 60000, and point 2 at 44.02, 9.02 at start plus 120000.
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(44.0 + i * 0.01);
            l.setLongitude(9.0 + i * 0.01);
            l.setAltitude(10 + i);
            l.setTime(1700000000000L + i * 60000L);
            db.insertTrackPoint(id, new TrackPoint(l));
        }
        return id;
    }

    private static File write(String name, String text) throws Exception {
        // Files go into dirKMZTEMP, with the folder created if needed; a reused name overwrites
        // the earlier file.
        File f = new File(MobileAppConstants.dirKMZTEMP, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void gpxExportOfMarkerAndTrackReadsBackTheSame() throws Exception {
        GpxManager gpx = new GpxManager(ctx);
        String path = gpx.createGPXforMarker(marker("Bay <B> #1", 8));
        // The file is named after the marker in dirSHARING, "#" turned into "_" and the angle
        // brackets kept, while the name read back below is the original.
        assertEquals(MobileAppConstants.dirSHARING + "/Bay <B> _1.gpx", path);
        // The import returns lists under the keys "marker", "track" and "route".
        Map<String, ArrayList> back = gpx.importDataFromGpx(path, "");
        GCMarkerData m = (GCMarkerData) back.get("marker").get(0);
        assertEquals("Bay <B> #1", m.getName());
        assertEquals(45.123456, m.getLatitude(), 1e-9);
        assertEquals(-12.654321, m.getLongitude(), 1e-9);
        assertEquals("black marker stays black", 8, m.getColor());
        assertEquals(1700000000000L, m.getStartDate().getTime());

        // nanoTime keeps the track name unique among tracks left by earlier runs.
        long trackId = storeTrack("Trip #" + System.nanoTime(), 12);
        path = gpx.createGPXforTrack(trackId);
        assertNotNull(path);
        back = gpx.importDataFromGpx(path, "");
        Track t = (Track) back.get("track").get(0);
        assertEquals("cyan track stays cyan", 12, t.getColor());
        assertEquals(3, t.getImportedTrackPoints().size());
        assertEquals(1700000000000L, t.getStartDate().getTime());
        // The second point's time is the start plus 60000 ms.
        assertEquals(1700000060000L, t.getImportedTrackPoints().get(1).getTime());
        assertEquals(44.02, t.getImportedTrackPoints().get(2).getLatitude(), 1e-9);
        UserDatabaseHelper.get(ctx).deleteTrack(trackId);
    }

    @Test
    public void gpxReaderKeepsGoodPartsOfForeignFiles() throws Exception {
        // Each track point gets its own latitude and time; the longitude and elevation are fixed.
        String pt = "<trkpt lat=\"%s\" lon=\"10\"><ele>3</ele><time>%s</time></trkpt>";
        String gpx = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\">"
                // two points only: dropped
                + "<trk><name>short</name><trkseg>" + String.format(pt, "40", "2020-01-01T00:00:00Z")
                + String.format(pt, "40.1", "2020-01-01T00:01:00Z") + "</trkseg></trk>"
                // one bad latitude (95) skipped; times with and without milliseconds
                + "<trk><name>long</name><cmt>oraID</cmt><trkseg>" + String.format(pt, "41", "2020-01-01T00:00:00.250Z")
                + String.format(pt, "95", "2020-01-01T00:01:00Z") + String.format(pt, "41.1", "2020-01-01T00:02:00Z")
                + String.format(pt, "41.2", "2020-01-01T00:03:00Z") + "</trkseg></trk>"
                // an unreadable latitude drops its whole track
                + "<trk><name>broken</name><trkseg>" + String.format(pt, "x", "") + String.format(pt, "42", "")
                + String.format(pt, "42.1", "") + String.format(pt, "42.2", "") + "</trkseg></trk>"
                + "<wpt lat=\"43\" lon=\"11\"><name>epoch</name><time>12.5</time><cmt>redSID</cmt></wpt>"
                + "<wpt lat=\"-91\" lon=\"11\"><name>off</name></wpt>"
                + "<rte><name>R</name><rtept lat=\"1\" lon=\"2\"><dgpsid>1</dgpsid><sat>2</sat></rtept>"
                + "<rtept lat=\"1.5\" lon=\"2.5\"/></rte>"
                + "<rte><name>Seg route</name><cmt>blaID</cmt><rteseg><rtept lat=\"3\" lon=\"4\"/><rtept lat=\"3.5\" lon=\"4\"/>"
                + "<rtept lat=\"4\" lon=\"4\"/></rteseg></rte></gpx>";
        Map<String, ArrayList> d = new GpxManager(ctx).importDataFromGpx(write("foreign.gpx", gpx).getPath(), "");

        // Of the three tracks only "long" is kept: "short" has two points, too few, and "broken"
        // is dropped whole for its unreadable first latitude.
        assertEquals(1, d.get("track").size());
        Track t = (Track) d.get("track").get(0);
        assertEquals("long", t.getName());
        // The track's cmt value leads to colour 17.
        assertEquals(17, t.getColor());
        // Four points, minus the one at latitude 95, leave three.
        assertEquals(3, t.getImportedTrackPoints().size());
        // The start keeps the .250 s of the first time, hence the trailing 250 ms.
        assertEquals(1577836800250L, t.getStartDate().getTime());

        // The waypoint at latitude -91 is out of range and dropped, leaving only "epoch".
        assertEquals(1, d.get("marker").size());
        GCMarkerData m = (GCMarkerData) d.get("marker").get(0);
        // A time given as the number 12.5 is read as seconds: 12.5 * 1000 = 12500 ms.
        assertEquals("epoch seconds", 12500L, m.getStartDate().getTime());
        // The waypoint's cmt value leads to colour 9.
        assertEquals(9, m.getColor());

        assertEquals(2, d.get("route").size());
        RouteData r = (RouteData) d.get("route").get(0);
        // The route named "R" is still imported, but its one-letter name is not used.
        assertNotEquals("a one-letter route name is ignored", "R", r.getName());
        RouteTrackPoint p = r.getImportedRoutePoints().get(0);
        // On a route point, dgpsid 1 and sat 2 come back as its node type and connector type.
        assertEquals(1, p.getNodeType());
        assertEquals(2, p.getNodeConnType());
        // A route whose points sit in an rteseg is read with all three points, its name, and
        // colour 8 from its cmt.
        RouteData seg = (RouteData) d.get("route").get(1);
        assertEquals("Seg route", seg.getName());
        assertEquals(8, seg.getColor());
        assertEquals(3, seg.getImportedRoutePoints().size());

        // Text that is not well-formed XML makes the import return null, not an empty map.
        assertNull("not XML", new GpxManager(ctx).importDataFromGpx(write("bad.gpx", "<gpx><trk>").getPath(), ""));
    }

    @Test
    public void kmzExportOfMarkerAndTrackReadsBackTheSame() throws Exception {
        KmlManager kml = new KmlManager(ctx);
        String path = kml.createKMZforMarker(marker("Anchorage 2", 14), false);
        assertTrue(path, new File(path).isFile());
        Map<String, ArrayList> back = kml.importDataFromKmz(path, "in.kmz");
        GCMarkerData m = (GCMarkerData) back.get("marker").get(0);
        assertEquals("Anchorage 2", m.getName());
        // Coordinates from the KMZ are compared to within 1e-6.
        assertEquals(45.123456, m.getLatitude(), 1e-6);
        assertEquals(-12.654321, m.getLongitude(), 1e-6);
        assertEquals(14, m.getColor());
        assertEquals(1700000000000L, m.getStartDate().getTime());

        // Each of the colours 4, 7 and 12 goes through its own stored track, and each must come
        // back unchanged.
        for (int color : new int[]{4, 7, 12}) {
            long trackId = storeTrack("Kmz track " + color, color);
            path = kml.createKMZforTrack(trackId, false);
            assertNotNull(path);
            back = kml.importDataFromKmz(path, "in.kmz");
            assertEquals(1, back.get("track").size());
            Track t = (Track) back.get("track").get(0);
            assertEquals("Kmz track " + color, t.getName());
            assertEquals("track colour " + color, color, t.getColor());
            assertEquals(2500f, t.getTotalDistance(), 0.01f);
            assertEquals(1700000000000L, t.getStartDate().getTime());
            assertEquals(3, t.getImportedTrackPoints().size());
            UserDatabaseHelper.get(ctx).deleteTrack(trackId);
        }
    }

    @Test
    public void kmlReaderTakesFolderPlacemarksAndSkipsFakeOnes() throws Exception {
        // The Placemark outside any Folder is not imported; the line and the pin inside the Folder
        // are, and their styleUrl values set colours 3 and 18.
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>outside</name><Point><coordinates>1,2,0</coordinates></Point></Placemark>"
                + "<Folder><Placemark><name>Line</name><styleUrl>#greID</styleUrl><LineString><coordinates>"
                + "\n      9.0,44.0,1\n      9.1,44.1,2\n      9.2,44.2,3\n    </coordinates></LineString></Placemark>"
                + "<Placemark><name>Pin</name><Snippet>my pin</Snippet><styleUrl>#purID</styleUrl>"
                + "<Point><coordinates>12.5,41.9,0</coordinates></Point></Placemark></Folder></Document></kml>";
        File f = write("plain.kml", kml);
        Map<String, ArrayList> d = new KmlManager(ctx).importDataFromKml(f.getPath(), "plain.kml");
        assertEquals(1, d.get("marker").size());
        GCMarkerData m = (GCMarkerData) d.get("marker").get(0);
        assertEquals("Pin", m.getName());
        // The pin's Snippet becomes its description.
        assertEquals("my pin", m.getDescription());
        assertEquals(41.9, m.getLatitude(), 1e-9);
        // KML coordinates list the longitude first, so "12.5,41.9,0" gives longitude 12.5 and
        // latitude 41.9.
        assertEquals(12.5, m.getLongitude(), 1e-9);
        assertEquals(18, m.getColor());
        assertEquals(1, d.get("track").size());
        Track t = (Track) d.get("track").get(0);
        assertEquals(3, t.getImportedTrackPoints().size());
        assertEquals(44.2, t.getImportedTrackPoints().get(2).getLatitude(), 1e-9);
        assertEquals(3, t.getColor());
        Files.deleteIfExists(f.toPath());
    }

    /** A stored route of two stops, the second a system point reached by a calculated path. */
    private static long storeRoute(Context ctx, String name, int color) {
        RouteData r = new RouteData();
        r.setName(name);
        r.setDescription("a route");
        r.setColor(color);
        r.setStartDate(new Timestamp(1700000000000L));
        r.setEditingDate(new Timestamp(1700000500000L));
        UserDatabaseHelper db = UserDatabaseHelper.get(ctx);
        // The route row is inserted first; its id goes into each stop's belongTo list, which ties
        // the stops to the route.
        long id = db.insertRouteData(r);
        for (int i = 0; i < 2; i++) {
            GCMarkerData stop = marker(name + " stop " + i, 1);
            // The stops lie at latitudes 43.0 and 43.1.
            stop.setLatitude(43.0 + i * 0.1);
            stop.setIsStandalone(false);
            stop.setBelongTo(new ArrayList<>(java.util.Collections.singletonList(id)));
            // Only stop 1 becomes a system point with a calculated-path connector, so the checks
            // look at index 1.
            if (i == 1) {
                stop.setEditType(GCRouteStop.PointEditType.PointEditType_System);
                stop.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath);
            }
            db.insertMarker(stop);
        }
        return id;
    }

    @Test
    public void routesExportedAsGpxOrKmzKeepColourAndStopKinds() throws Exception {
        // The map is started first so RouteManager is there to find the stored routes.
        TestApp.startMap();
        for (int color : new int[]{5, 6, 8, 12}) {
            GCRoute route = RouteManager.get().findRouteByID(storeRoute(ctx, "Croute " + color, color));
            // The GPX path returned by the writer is passed straight to the reader.
            Map<String, ArrayList> gpx = new GpxManager(ctx).importDataFromGpx(new GpxManager(ctx).createGPXforRoute(route), "");
            KmlManager kml = new KmlManager(ctx);
            Map<String, ArrayList> kmz = kml.importDataFromKmz(kml.createKMZforRoute(route), "in.kmz");
            for (Map<String, ArrayList> back : java.util.Arrays.asList(gpx, kmz)) {
                RouteData r = (RouteData) back.get("route").get(0);
                assertEquals("Croute " + color, r.getName());
                assertEquals("route colour " + color, color, r.getColor());
                ArrayList<RouteTrackPoint> pts = r.getImportedRoutePoints();
                assertEquals(2, pts.size());
                assertEquals(43.1, pts.get(1).getLatitude(), 1e-6);
                // Stop kinds come back as enum ordinals, so both formats must give the ordinals of
                // PointEditType_System and ConnectorLineType_CalcPath at stop 1.
                assertEquals(GCRouteStop.PointEditType.PointEditType_System.ordinal(), pts.get(1).getNodeType());
                assertEquals(GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath.ordinal(), pts.get(1).getNodeConnType());
            }
            RouteManager.get().deleteRouteById(route.getRouteData().getId());
        }
    }

    /** A route shared as KMZ from a phone in Arabic, whose digits and decimal sign are its own, is read back at its place. */
    @Test
    @Config(qualifiers = "ar")
    public void routeExportedAsKmzOnAPhoneInArabicKeepsItsPlace() throws Exception {
        // This test runs under the "ar" locale, whose number formatting differs; the check is that
        // stop 1 still reads back at latitude 43.1.
        TestApp.startMap();
        GCRoute route = RouteManager.get().findRouteByID(storeRoute(ctx, "Croute ar", 5));
        KmlManager kml = new KmlManager(ctx);
        RouteData r = (RouteData) kml.importDataFromKmz(kml.createKMZforRoute(route), "in.kmz").get("route").get(0);
        assertEquals(43.1, r.getImportedRoutePoints().get(1).getLatitude(), 1e-6);
        RouteManager.get().deleteRouteById(route.getRouteData().getId());
    }

    @Test
    public void aRouteOfUnnamedPointsOpenedWithTheAppIsStoredAndDrawnAgainOnTheNextStart() throws Exception {
        MapActivity map = TestApp.startMap();
        // Stored routes are cleared first, so the import starts from an empty route list.
        RouteJobsTest.clearRoutes();
        String name = "Cunnamed" + System.nanoTime();
        // A GPX 1.1 file whose route points carry no names, written to the map's cache folder
        // under a name unique to this run.
        File gpx = new File(map.getCacheDir(), name + ".gpx");
        Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><rte><name>" + name
                + "</name><rtept lat=\"44.1\" lon=\"9.1\"/><rtept lat=\"44.2\" lon=\"9.2\"/></rte></gpx>").getBytes(StandardCharsets.UTF_8));
        // the file opened with the app: MapActivity.onNewIntent hands it to the map
        ((MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_container))
                .checkImportRequired(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        // Runs the queued work so the import's dialog is shown before its positive button is
        // clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UserDatabaseHelper.RouteDataCursor c = UserDatabaseHelper.get(ctx).queryRouteDataByName(name);
        // The cursor is queried again on each poll until the route row exists and the account
        // folder manager is no longer busy.
        TestApp.waitFor(() -> { c.requery(); return c.getCount() > 0 && !GECAccountFolderManager.get().isBusy(); });
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);   // the import's last progress step centres the map
        c.moveToFirst();
        // The id is kept so the route can be found after the restart and deleted at the end.
        long id = c.getRouteData().getId();
        c.close();

        TestApp.startMap();                                       // the stored route is drawn on the next start
        GCRoute route = RouteManager.get().findRouteByID(id);
        // The restart must rebuild the route from the database with both points as stops.
        assertEquals(2, route.getRouteStops().size());
        assertEquals("a point without a name has the empty name", "", route.getRouteStops().get(0).getMarkerData().getName());
        RouteManager.get().deleteRouteById(id);
    }
}
