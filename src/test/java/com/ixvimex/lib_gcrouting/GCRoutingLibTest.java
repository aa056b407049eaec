/*
 * Tests the routing library against depth grids written as chart tiles for one fixed tile, and
 * each test deletes its tile in a finally block. Most tests open a session through a helper that
 * fixes resolution and safety and varies only the minimum depth. They then either set a start and
 * an end or pass a flat point list, run the search, and check the returned points against the
 * grid. The cache test works through a numeric handle instead, and its calls must keep their
 * order: build, cancel, build, delete, build.
 */
package com.ixvimex.lib_gcrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvimex.NavigationSupport;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.lib_gcrouting.GCRoutingLib.OriginOfWaypoint;
import com.ixvimex.lib_gcrouting.GCRoutingLib.QualityOfNode;
import com.ixvimex.lib_gcrouting.GCRoutingLib.TypeOfIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the routing engine the smart routing rests on: chart tiles, A*, leg quality, the b/w cache. */
@RunWith(RobolectricTestRunner.class)
public class GCRoutingLibTest {

    /**
     * The tile that holds longitude 14.3, latitude 40.3. Every test writes its depth grid there,
     * and X + 1 in the cache test is a tile that has no file.
     */
    private static final int X = NavigationSupport.tileX(14.3), Y = NavigationSupport.tileY(40.3);

    /**
     * Each call builds a new library object with low resolution, weak safety and a null last
     * argument; only the minimum depth changes between sessions.
     */
    private static GCRoutingLib session(double minDepth) {
        GCRoutingLib lib = new GCRoutingLib();
        lib.createAstarInstance(GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal(), GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY.ordinal(),
                false, 0, false, false, minDepth, 0, null);
        return lib;
    }

    /**
     * Flattens the points into interleaved latitude and longitude pairs, so two points give four
     * values: lat0, lon0, lat1, lon1.
     */
    private static double[] points(myGeoPoint... p) {
        double[] d = new double[p.length * 2];
        for (int i = 0; i < p.length; i++) {
            d[2 * i] = p[i].getLatitude();
            d[2 * i + 1] = p[i].getLongitude();
        }
        return d;
    }

    @Test
    public void searchFindsNoPathIntoAnEnclosedBasinAndChecksPointsAgainstLand() throws Exception {
        float[][] d = NavigationSupport.walledSea();
        for (int r = 10; r <= 14; r++)                      // a ring of land round the cell (12, 12)
            for (int c = 10; c <= 14; c++)
                if (r == 10 || r == 14 || c == 10 || c == 14)
                    d[r][c] = -1f;
        File tile = NavigationSupport.writeTile(X, Y, d);
        try {
            GCRoutingLib lib = session(0.5);
            myGeoPoint west = NavigationSupport.cell(X, Y, 4, 3), east = NavigationSupport.cell(X, Y, 4, 13);
            lib.setAstarStart(west.getLatitude(), west.getLongitude());
            lib.setAstarEnd(east.getLatitude(), east.getLongitude());
            assertTrue(lib.calculateAstar());
            ArrayList<AStarFinalPoint> path = lib.getResultAstarWithQuality();
            // The path begins and ends exactly on the requested coordinates, not on the centres of
            // their grid cells.
            assertEquals(west.getLatitude(), path.get(0).getLatitude(), 1e-9);
            assertEquals(east.getLongitude(), path.get(path.size() - 1).getLongitude(), 1e-9);

            // The centre of the ring marked above, so land blocks every route into it.
            myGeoPoint basin = NavigationSupport.cell(X, Y, 12, 12);
            lib.setAstarEnd(basin.getLatitude(), basin.getLongitude());
            // A failed search returns false, and the result read afterwards is empty, so the
            // earlier west-east path is not kept.
            assertFalse("no way into the basin", lib.calculateAstar());
            assertTrue(lib.getResultAstarWithQuality().isEmpty());

            assertTrue(lib.checkPointQualityAstar(west.getLatitude(), west.getLongitude()));
            myGeoPoint land = NavigationSupport.cell(X, Y, 2, 8);
            assertFalse("a point inside land", lib.checkPointQualityAstar(land.getLatitude(), land.getLongitude()));
            // Flipping the sign of both coordinates puts the point in a tile for which no file was
            // written.
            myGeoPoint offTheCharts = new myGeoPoint(-40.3, -14.3);
            assertFalse("no chart tile", lib.checkPointQualityAstar(offTheCharts.getLatitude(), offTheCharts.getLongitude()));
            lib.deleteAstar();
        } finally {
            tile.delete();
        }
    }

    /** A straight leg of the found path does not clip the corner of a land block it passes close by. */
    @Test
    public void pathLegsKeepOffTheCornerOfALandBlock() throws Exception {
        float[][] d = new float[16][16];
        for (float[] row : d)
            Arrays.fill(row, 10f);
        d[7][7] = -1f;                                      // land: grid cells 56..63 of the 128 x 128 low-res grid
        File tile = NavigationSupport.writeTile(X, Y, d);
        try {
            GCRoutingLib lib = session(0.5);
            // Each coordinate is the tile number plus a fraction of its 128 grid cells, and the .5
            // puts the point at a cell centre: the start is at grid (36.5, 43.5) and the end at
            // (78.5, 71.5). The direct line has slope 28/42 = 2/3, so at x = 56 it reaches y =
            // 56.5, inside the land block, and the search has to bend around it.
            lib.setAstarStart(ChartTiles.tileYToLat(Y + 43.5 / 128), ChartTiles.tileXToLon(X + 36.5 / 128));
            lib.setAstarEnd(ChartTiles.tileYToLat(Y + 71.5 / 128), ChartTiles.tileXToLon(X + 78.5 / 128));
            assertTrue(lib.calculateAstar());
            ArrayList<AStarFinalPoint> path = lib.getResultAstarWithQuality();
            for (int i = 0; i + 1 < path.size(); i++) {
                // Converts both ends of a leg back into grid units of the 128 x 128 grid, measured
                // from the tile's corner.
                double x0 = (ChartTiles.lonToTileX(path.get(i).getLongitude()) - X) * 128, y0 = (ChartTiles.latToTileY(path.get(i).getLatitude()) - Y) * 128;
                double x1 = (ChartTiles.lonToTileX(path.get(i + 1).getLongitude()) - X) * 128, y1 = (ChartTiles.latToTileY(path.get(i + 1).getLatitude()) - Y) * 128;
                // Samples 10001 evenly spaced points per leg, both ends included, and fails if any
                // of them falls in the half-open square [56, 64) on both axes.
                for (int k = 0; k <= 10000; k++) {
                    double gx = x0 + (x1 - x0) * k / 10000, gy = y0 + (y1 - y0) * k / 10000;
                    assertFalse("leg " + i + " crosses land at " + gx + ", " + gy, gx >= 56 && gx < 64 && gy >= 56 && gy < 64);
                }
            }
            lib.deleteAstar();
        } finally {
            tile.delete();
        }
    }

    @Test
    public void legQualityFollowsTheDepthAgainstTheBoatsMinimum() throws Exception {
        float[][] d = new float[16][16];
        for (float[] row : d)
            Arrays.fill(row, 10f);
        float[] band = {0.48f, 0.40f, 0.20f, -1f};            // 96 %, 80 %, 40 % of 0.5 m, then land
        // Each band value fills one data column (4, 6, 8 or 10) over all 16 rows, with deep water
        // between the bands, so a route from column 1 to column 14 crosses all four.
        for (int i = 0; i < band.length; i++)
            for (int r = 0; r < 16; r++)
                d[r][4 + 2 * i] = band[i];
        File tile = NavigationSupport.writeTile(X, Y, d);
        try {
            GCRoutingLib lib = session(0.5);
            myGeoPoint a = NavigationSupport.cell(X, Y, 8, 1), b = NavigationSupport.cell(X, Y, 8, 14);
            List<AStarFinalPoint> q = lib.calculateQualityAstar(points(a, b));
            List<QualityOfNode> added = new ArrayList<>();
            for (AStarFinalPoint p : q) {
                // Only inserted waypoints with a level other than safe are collected, so the list
                // follows the bands from west to east, and each one must be flagged as a draft
                // issue.
                if (p.getOrigin() == OriginOfWaypoint.ADDED_WAYPOINT && p.getQualityLevel() != QualityOfNode.SAFE_QUALITY) {
                    added.add(p.getQualityLevel());
                    assertEquals(TypeOfIssue.DRAFT_ISSUE, p.getTypeOfissue());
                }
            }
            // A depth of 0.48 m gives a warning, 0.40 m dangerous, 0.20 m critical, and land
            // impossible.
            assertEquals(Arrays.asList(QualityOfNode.WARNING_QUALITY, QualityOfNode.DANGEROUS_QUALITY,
                    QualityOfNode.CRITICAL_QUALITY, QualityOfNode.IMPOSSIBLE_QUALITY), added);
            // Both ends keep their original origin, and the start counts as safe even though the
            // route after it is not.
            assertEquals(OriginOfWaypoint.ORIGINAL_WAYPOINT, q.get(0).getOrigin());
            assertEquals(QualityOfNode.SAFE_QUALITY, q.get(0).getQualityLevel());
            AStarFinalPoint last = q.get(q.size() - 1);
            assertEquals(OriginOfWaypoint.ORIGINAL_WAYPOINT, last.getOrigin());
            assertEquals(b.getLongitude(), last.getLongitude(), 1e-9);

            // a shallower boat passes the same band as safe
            assertTrue(session(0.1).calculateQualityAstar(points(a, NavigationSupport.cell(X, Y, 8, 9))).stream()
                    .allMatch(p -> p.getQualityLevel() == QualityOfNode.SAFE_QUALITY));
        } finally {
            tile.delete();
        }
    }

    @Test
    public void cacheBuilderWritesTheNavigableGridAndReportsAMissingTile() throws Exception {
        float[][] d = NavigationSupport.walledSea();
        d[15][0] = 0.3f;                                    // shallower than 0.5 m: not navigable
        File tile = NavigationSupport.writeTile(X, Y, d);
        File dir = Files.createTempDirectory("bw").toFile();
        try {
            GCRoutingLib lib = new GCRoutingLib();
            // The handle-based instance takes the directory the cache files are written to as its
            // last argument, and its second argument is passed as a plain 0.
            long h = lib.createAstarInstance1(GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal(), 0, false, 0, false, false, 0.5, 0, dir.getPath());
            assertEquals(0, lib.createAstarImageDBForTile(h, X, Y));
            assertEquals(-2, lib.createAstarImageDBForTile(h, X + 1, Y));      // no .GBE for it
            // The file name is built from the zoom constant and the tile numbers written as
            // doubles, in the form zoom-X.0-Y.0.bw.
            List<String> lines = Files.readAllLines(new File(dir, MobileAppConstants.VECTORTILEZOOMLEVEL + "-" + X + ".0-" + Y + ".0.bw").toPath());
            assertTrue(lines.get(0).startsWith("BW1 8 " + X + " " + Y + " 0.5"));
            assertEquals("SR_LOW_RES 128", lines.get(1));
            // Two header lines plus 128 grid rows, one for each low-res row, with lines.get(2) the
            // northernmost row and lines.get(129) the southernmost.
            assertEquals(129 + 1, lines.size());
            String north = lines.get(2), south = lines.get(129);
            // Each data cell spans 8 characters of a row, so characters 64 to 71 are data column 8
            // and characters 0 to 7 are data column 0; 1 marks a navigable cell and 0 a blocked
            // one.
            assertEquals("0".repeat(8), north.substring(64, 72));                  // land column
            assertEquals("1".repeat(8), south.substring(64, 72));                  // open below the wall
            assertEquals("0".repeat(8), south.substring(0, 8));                    // the shallow corner

            // After cancelling, building the same tile answers 1 instead of 0, and after the
            // handle is deleted it answers -1, so these calls must stay in this order.
            lib.cancelAstarSearch(h);
            assertEquals("cancelled", 1, lib.createAstarImageDBForTile(h, X, Y));
            lib.deleteAstarInstance(h);
            assertEquals(-1, lib.createAstarImageDBForTile(h, X, Y));
        } finally {
            tile.delete();
            // Empties the temporary directory first, because File.delete does not remove a
            // directory that still holds files.
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
        }
    }
}
