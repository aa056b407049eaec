package com.ixvimex.lib_gcrouting;

import com.ixvimex.constants.MobileAppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart data of the routing engine: Web-Mercator tile math at VECTORTILEZOOMLEVEL (XYZ scheme, y grows
 * southwards), the depth grid of a vector tile (dirTILES/&lt;z&gt;-&lt;x&gt;.0-&lt;y&gt;.0.GBE) and the
 * black-and-white navigable grid cached as &lt;z&gt;-&lt;x&gt;.0-&lt;y&gt;.0.bw.
 *
 * GBE: text, header line "GBE1 z x y n", then n*n depths in metres separated by white space, row by
 * row from the north edge, each row from west to east; rows are equal steps of the tile's Mercator y.
 * A negative depth (drying height) or NaN is land.
 *
 * BW: text, header line "BW1 z x y minDepth", then one section per resolution: a line "&lt;RES&gt; N"
 * (RES = SR_HIGH_RES or SR_LOW_RES) and N lines of N characters, '1' navigable at minDepth, '0' not.
 */
final class ChartTiles {

    static final int BW_VERSION = 1;

    private ChartTiles() {
    }

    static int zoom() {
        return MobileAppConstants.VECTORTILEZOOMLEVEL;
    }

    /** Cells per tile side of the navigable grid. */
    static int cellsPerTile(GCRoutingLib.SR_ResolutionType res) {
        return res == GCRoutingLib.SR_ResolutionType.SR_HIGH_RES ? 256 : 128;
    }

    static String tileName(int x, int y) {
        return zoom() + "-" + x + ".0-" + y + ".0";
    }

    /** Longitude to fractional tile x. */
    static double lonToTileX(double lon) {
        return (lon + 180.0) / 360.0 * (1 << zoom());
    }

    /** Latitude to fractional tile y. */
    static double latToTileY(double lat) {
        double l = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        return (1.0 - Math.log(Math.tan(l) + 1.0 / Math.cos(l)) / Math.PI) / 2.0 * (1 << zoom());
    }

    static double tileXToLon(double tx) {
        return tx / (1 << zoom()) * 360.0 - 180.0;
    }

    static double tileYToLat(double ty) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * ty / (1 << zoom())))));
    }

    /** Depth grid of one vector tile. */
    static final class Depths {
        final int n;
        final float[] depth;

        Depths(int n, float[] depth) {
            this.n = n;
            this.depth = depth;
        }

        /** Depth at fractional position (fx, fy) inside the tile, 0..1 from the north-west corner. */
        float at(double fx, double fy) {
            int c = Math.min(n - 1, Math.max(0, (int) (fx * n)));
            int r = Math.min(n - 1, Math.max(0, (int) (fy * n)));
            return depth[r * n + c];
        }
    }

    /** Reads the .GBE of tile x, y; null when it is missing or not in the GBE1 form. */
    static Depths readDepths(int x, int y) {
        File f = new File(MobileAppConstants.dirTILES + "/" + tileName(x, y) + ".GBE");
        if (!f.isFile())
            return null;
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String[] head = in.readLine().trim().split("\\s+");
            if (head.length != 5 || !head[0].equals("GBE1"))
                return null;
            int n = Integer.parseInt(head[4]);
            float[] depth = new float[n * n];
            int i = 0;
            String line;
            while (i < depth.length && (line = in.readLine()) != null) {
                for (String tok : line.trim().split("\\s+")) {
                    if (!tok.isEmpty() && i < depth.length)
                        depth[i++] = Float.parseFloat(tok);
                }
            }
            return i == depth.length ? new Depths(n, depth) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Navigable grid (1/0) of N*N cells: a cell is navigable when every depth value it covers is at
     * least minDepth.
     */
    static byte[] buildNavigable(Depths d, int cells, double minDepth) {
        byte[] nav = new byte[cells * cells];
        for (int r = 0; r < cells; r++) {
            int r0 = r * d.n / cells, r1 = Math.max(r0 + 1, ((r + 1) * d.n + cells - 1) / cells);
            for (int c = 0; c < cells; c++) {
                int c0 = c * d.n / cells, c1 = Math.max(c0 + 1, ((c + 1) * d.n + cells - 1) / cells);
                boolean ok = true;
                for (int sr = r0; sr < r1 && ok; sr++)
                    for (int sc = c0; sc < c1 && ok; sc++) {
                        float v = d.depth[sr * d.n + sc];
                        ok = !Float.isNaN(v) && v >= 0 && v >= minDepth;
                    }
                nav[r * cells + c] = (byte) (ok ? 1 : 0);
            }
        }
        return nav;
    }

    static File bwFile(String cacheDir, int x, int y) {
        return new File(cacheDir, tileName(x, y) + ".bw");
    }

    /** Reads one resolution section of the .bw cache; null when absent or made for another depth. */
    static byte[] readNavigable(String cacheDir, int x, int y, GCRoutingLib.SR_ResolutionType res, double minDepth) {
        if (cacheDir == null)
            return null;
        synchronized (ChartTiles.class) {
            List<String> lines = readLines(bwFile(cacheDir, x, y));
            if (!headerMatches(lines, x, y, minDepth))
                return null;
            int cells = cellsPerTile(res);
            for (int i = 1; i < lines.size(); i++) {
                if (lines.get(i).equals(res.name() + " " + cells) && i + cells < lines.size()) {
                    byte[] nav = new byte[cells * cells];
                    for (int r = 0; r < cells; r++) {
                        String row = lines.get(i + 1 + r);
                        if (row.length() != cells)
                            return null;
                        for (int c = 0; c < cells; c++)
                            nav[r * cells + c] = (byte) (row.charAt(c) == '1' ? 1 : 0);
                    }
                    return nav;
                }
            }
            return null;
        }
    }

    /**
     * Writes the section for res into the tile's .bw, keeping the other resolution's section when the
     * file was made for the same depth. Written to a temporary file first, then renamed.
     */
    static boolean writeNavigable(String cacheDir, int x, int y, GCRoutingLib.SR_ResolutionType res, double minDepth, byte[] nav) {
        synchronized (ChartTiles.class) {
            File f = bwFile(cacheDir, x, y);
            List<String> old = readLines(f);
            int cells = cellsPerTile(res);
            File tmp = new File(cacheDir, f.getName() + ".tmp");
            try (Writer w = new FileWriter(tmp)) {
                w.write("BW1 " + zoom() + " " + x + " " + y + " " + minDepth + "\n");
                if (headerMatches(old, x, y, minDepth)) {
                    for (GCRoutingLib.SR_ResolutionType other : GCRoutingLib.SR_ResolutionType.values()) {
                        int oc = cellsPerTile(other);
                        int at = old.indexOf(other.name() + " " + oc);
                        if (other != res && at > 0 && at + oc < old.size()) {
                            for (int i = at; i <= at + oc; i++)
                                w.write(old.get(i) + "\n");
                        }
                    }
                }
                w.write(res.name() + " " + cells + "\n");
                char[] row = new char[cells];
                for (int r = 0; r < cells; r++) {
                    for (int c = 0; c < cells; c++)
                        row[c] = nav[r * cells + c] == 1 ? '1' : '0';
                    w.write(row);
                    w.write('\n');
                }
            } catch (IOException e) {
                tmp.delete();
                return false;
            }
            return tmp.renameTo(f);
        }
    }

    private static boolean headerMatches(List<String> lines, int x, int y, double minDepth) {
        if (lines.isEmpty())
            return false;
        String[] h = lines.get(0).split(" ");
        try {
            return h.length == 5 && h[0].equals("BW1") && Integer.parseInt(h[1]) == zoom()
                    && Integer.parseInt(h[2]) == x && Integer.parseInt(h[3]) == y
                    && Math.abs(Double.parseDouble(h[4]) - minDepth) < 1e-6;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static List<String> readLines(File f) {
        List<String> lines = new ArrayList<>();
        if (f.isFile()) {
            try (BufferedReader in = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = in.readLine()) != null)
                    lines.add(line);
            } catch (IOException e) {
                lines.clear();
            }
        }
        return lines;
    }
}
