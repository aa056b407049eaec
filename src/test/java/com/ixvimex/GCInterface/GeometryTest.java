/*
 * Checks the geodesy helpers against hand-computed values: great-circle distance, bearing and
 * destination on myGeoPoint, boxes that may wrap over 180° in myBoundingBox, tile numbers in
 * myMapTile, and segment, validity and UTM math in myGeometryMath. Each test builds its inputs
 * from literals and shares no state, so the tests run in any order. The last test feeds byte
 * arrays built by blob to the blob decoders, which store longitude first but return points as
 * latitude, longitude.
 */
package com.ixvimex.GCInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** The geodesy rules the map, routes, ruler and tile grid rest on. */
public class GeometryTest {

    @Test
    public void distanceBearingAndDestinationAgree() {
        myGeoPoint equator = new myGeoPoint(0.0, 0.0);
        // one degree of a great circle on the mean Earth radius
        assertEquals(111195.08, equator.distanceTo(new myGeoPoint(1.0, 0.0)), 0.5);
        // Bearings are degrees clockwise from north in the range 0 to 360, so due west is 270, not
        // -90.
        assertEquals(0.0, equator.bearingTo(new myGeoPoint(1.0, 0.0)), 1e-9);
        assertEquals(90.0, equator.bearingTo(new myGeoPoint(0.0, 1.0)), 1e-9);
        assertEquals(270.0, equator.bearingTo(new myGeoPoint(0.0, -1.0)), 1e-9);
        assertEquals(180.0, new myGeoPoint(1.0, 0.0).bearingTo(equator), 1e-9);

        myGeoPoint start = new myGeoPoint(45.0, 10.0);
        // destinationPoint takes metres and a bearing and must invert distanceTo and bearingTo: 10
        // km at 60° from (45, 10) measures back as 10 km at 60°.
        myGeoPoint end = start.destinationPoint(10000, 60);
        assertEquals(10000, start.distanceTo(end), 0.01);
        assertEquals(60, start.bearingTo(end), 0.01);

        // across the antimeridian the longitude wraps to the west side
        myGeoPoint east = new myGeoPoint(0.0, 179.9).destinationPoint(50000, 90);
        // 50 km is about 50000 / 111195 = 0.45° of longitude at the equator, so 179.9 + 0.45 =
        // 180.35, reported as 180.35 - 360 = -179.65.
        assertEquals(-179.65, east.getLongitude(), 0.01);
        assertEquals(50000, new myGeoPoint(0.0, 179.9).distanceTo(east), 0.01);

        // 45.1234567 × 1e6 = 45123456.7, so the E6 value is rounded to 45123457, not truncated.
        assertEquals(45123457, new myGeoPoint(45.1234567, 0.0).getLatitudeE6());
        assertEquals(new myGeoPoint(45.5, -3.25), new myGeoPoint(45500000, -3250000));
    }

    @Test
    public void boundingBoxAcrossTheAntimeridian() {
        // Arguments are north, east, south, west, as fromGeoPoints below confirms; a west edge of
        // 170 lying east of an east edge of -170 marks a box that wraps over 180.
        myBoundingBox pacific = new myBoundingBox(10, -170, -10, 170);
        assertTrue(pacific.contains(new myGeoPoint(0.0, 175.0)));
        assertTrue(pacific.contains(new myGeoPoint(0.0, -175.0)));
        assertFalse(pacific.contains(new myGeoPoint(0.0, 0.0)));
        assertFalse(pacific.contains(new myGeoPoint(11.0, 175.0)));
        // The integer overload takes E6 values: 5° N and 179° W.
        assertTrue(pacific.contains(5000000, -179000000));
        // The span runs east from 170 to 190 (that is, -170), giving 20°, not the 340° of the raw
        // difference.
        assertEquals(20.0, pacific.getLongitudeSpan(), 1e-9);
        assertEquals(180.0, Math.abs(pacific.getCenter().getLongitude()), 1e-9);

        // Splitting at 180 gives one unwrapped box per side, each with west not greater than east.
        List<myBoundingBox> halves = pacific.getAntimeridianBBoxes();
        assertEquals(2, halves.size());
        for (myBoundingBox half : halves)
            assertTrue(half.getLonWest() <= half.getLonEast());

        // This box spans -175 to -160 and overlaps the pacific box's part from -175 to -170.
        assertTrue(myGeometryMath.locationRectIntersectLocationRect(pacific, new myBoundingBox(5, -160, -5, -175)));
        assertFalse(myGeometryMath.locationRectIntersectLocationRect(pacific, new myBoundingBox(5, 10, -5, 0)));
        assertTrue(pacific.contains(new myBoundingBox(5, -175, -5, 175)));
        assertFalse(new myBoundingBox(10, 20, -10, 0).contains(pacific));

        // The box takes the extremes over all points: north 4 and west -1 from (4, -1), south -3
        // and east 5 from (-3, 5).
        myBoundingBox box = myBoundingBox.fromGeoPoints(java.util.Arrays.asList(
                new myGeoPoint(1.0, 2.0), new myGeoPoint(-3.0, 5.0), new myGeoPoint(4.0, -1.0)));
        assertEquals(4, box.getLatNorth(), 0);
        assertEquals(5, box.getLonEast(), 0);
        assertEquals(-3, box.getLatSouth(), 0);
        assertEquals(-1, box.getLonWest(), 0);
        assertNull(myBoundingBox.fromGeoPoints(java.util.Collections.<myGeoPoint>emptyList()));
    }

    @Test
    public void tilesCoverTheirPoints() {
        myMapTile t = myMapTile.latlongToTile(new myGeoPoint(0.1, 0.1), 1);
        assertEquals(1, t.getX());
        assertEquals(0, t.getY());
        myGeoPoint zurich = new myGeoPoint(47.3769, 8.5417);
        myMapTile tile = myMapTile.latlongToTile(zurich, 14);
        // x = floor((8.5417 + 180) / 360 × 2^14) = floor(0.52373 × 16384) = floor(8580.7) = 8580.
        assertEquals(8580, tile.getX());
        assertEquals(5737, tile.getY());
        assertEquals("14-8580.0-5737.0", tile.getTileid());
        assertTrue(tile.tileToLatLongBounds().contains(zurich));
        assertTrue(tile.tileToLatLongBounds().contains(tile.tileToLatLongCenter()));
        // clamped at the poles and the date line
        myMapTile corner = myMapTile.latlongToTile(new myGeoPoint(89.9, 180.0), 3);
        // At zoom 3, longitude 180 would give column 8 of 0..7, so it is held at 7; latitude 89.9
        // lies past the Mercator limit and is held in row 0.
        assertEquals(7, corner.getX());
        assertEquals(0, corner.getY());
        assertEquals(new myMapTile(14, 8580, 5737), tile);
    }

    @Test
    public void distanceToSegmentAndFoot() {
        myGeoPoint a = new myGeoPoint(0.0, 0.0), b = new myGeoPoint(0.0, 1.0);
        // foot and on are output parameters: foot receives the nearest point of the segment, and
        // on[0] tells whether that point lies between the ends.
        myGeoPoint foot = new myGeoPoint();
        Boolean[] on = new Boolean[1];
        // The point lies 0.01° north of the midpoint of a 1° equatorial segment: 0.01 × 111195 ≈
        // 1112 m, with its foot at (0, 0.5).
        double d = myGeometryMath.linearDistancePointToSegment(new myGeoPoint(0.01, 0.5), a, b, foot, on);
        assertEquals(1111.95, d, 1.0);
        assertTrue(on[0]);
        assertEquals(0.5, foot.getLongitude(), 1e-6);
        assertEquals(0.0, foot.getLatitude(), 1e-6);

        // past b: the nearest point is b itself
        d = myGeometryMath.linearDistancePointToSegment(new myGeoPoint(0.0, 1.1), a, b, foot, on);
        assertFalse(on[0]);
        assertEquals(11119.5, d, 20);
        assertEquals(1.0, foot.getLongitude(), 1e-9);

        // a leg across the date line is short, not around the world
        d = myGeometryMath.linearDistancePointToSegment(new myGeoPoint(0.01, 180.0), new myGeoPoint(0.0, 179.5),
                new myGeoPoint(0.0, -179.5), null, null);
        // The leg from 179.5 to -179.5 is taken as the 1° step over 180; null outputs are allowed
        // when only the distance is needed.
        assertEquals(1111.95, d, 2.0);

        // (0.3, 0.5) projects onto the midpoint, half of 1°, about 55597 m from a.
        assertEquals(55597.5, myGeometryMath.distanceProjectionOnSegmentFromStarting(new myGeoPoint(0.3, 0.5), a, b), 100);
        assertTrue(myGeometryMath.linearDistanceToNormal(new myGeoPoint(0.0, 0.5), a, b) > 0);
        assertTrue(myGeometryMath.linearDistanceToNormal(new myGeoPoint(0.0, 1.5), a, b) < 0);
        assertFalse(myGeometryMath.areValidCoordinates(91, 0));
        assertFalse(myGeometryMath.areValidCoordinates(Double.NaN, 0));
        assertTrue(myGeometryMath.areValidCoordinates(-90, 180));
    }

    @Test
    public void utmOfKnownPositions() {
        // Zone = floor((3 + 180) / 6) + 1 = 31, whose central meridian is 3°, so the easting is
        // the 500000 m false easting.
        myGeometryMath.Deg2UTM c = new myGeometryMath.Deg2UTM(0, 3);
        assertEquals(31, c.Zone);
        assertEquals('N', c.Letter);
        assertEquals(500000.0, c.Easting, 0.01);
        assertEquals(0.0, c.Northing, 0.01);
        // on the central meridian the northing is the scaled meridian arc (4 984 944.38 m at 45°)
        myGeometryMath.Deg2UTM s = new myGeometryMath.Deg2UTM(-45, 3);
        assertEquals('G', s.Letter);
        assertEquals(10000000.0 - 0.9996 * 4984944.38, s.Northing, 1.0);
        myGeometryMath.Deg2UTM w = new myGeometryMath.Deg2UTM(10, -177);
        // Longitude -177 is the central meridian of zone 1, which covers -180 to -174.
        assertEquals(1, w.Zone);
        assertEquals(500000.0, w.Easting, 0.01);
    }

    /** A SpatiaLite blob: 0x00, byte order, SRID, MBR, 0x7C, class, body, 0xFE. */
    private static byte[] blob(int classType, double[][] points) {
        // 48 bytes cover a line's fixed parts: 1 + 1 + 4 + 32 before the marker, 1 + 4 for the
        // marker and class, 4 for the count and 1 end byte; each point adds two 8-byte doubles.
        ByteBuffer b = ByteBuffer.allocate(48 + points.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        // Byte order 0x01 means little-endian, matching the buffer's order.
        b.put((byte) 0x00).put((byte) 0x01).putInt(4326);
        for (int i = 0; i < 4; i++)
            b.putDouble(0);
        b.put((byte) 0x7C).putInt(classType);
        // Only class 2 (a line) carries a point count; class 1 (a point) goes straight to its
        // coordinates.
        if (classType == 2)
            b.putInt(points.length);
        for (double[] p : points)
            b.putDouble(p[0]).putDouble(p[1]);
        b.put((byte) 0xFE);
        return b.array();
    }

    @Test
    public void geometryBlobsDecodeLonLat() {
        List<myGeoPoint> line = myGeometryMath.getMyGeometryFromBlob(blob(2, new double[][]{{12.5, 41.9}, {13.0, 42.1}}));
        assertEquals(2, line.size());
        assertEquals(41.9, line.get(0).getLatitude(), 1e-12);
        assertEquals(12.5, line.get(0).getLongitude(), 1e-12);
        assertEquals(42.1, line.get(1).getLatitude(), 1e-12);

        List<List<myGeoPoint>> point = myGeometryMath.getGeometryFromBlob(blob(1, new double[][]{{-70.5, 18.25}}));
        assertEquals(1, point.size());
        assertEquals(18.25, point.get(0).get(0).getLatitude(), 1e-12);

        byte[] bad = blob(2, new double[][]{{1, 2}});
        // Offset 38 = 1 + 1 + 4 + 32 is the 0x7C marker after the MBR; zeroing it makes the
        // decoder return null rather than throw.
        bad[38] = 0;
        assertNull(myGeometryMath.getGeometryFromBlob(bad));
        assertNull(myGeometryMath.getGeometryFromBlob(blob(99, new double[][]{{1, 2}})));
    }
}
