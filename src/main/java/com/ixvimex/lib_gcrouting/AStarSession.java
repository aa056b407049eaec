/*
 * Finds a sea route between two positions with A* over a grid of navigable cells, and grades depth
 * along legs. The setters store the start, the end, preferred polylines and options. calculate
 * snaps both ends to navigable cells, runs search, thins the cell path with simplify and turns it
 * into points through buildResult, which grades each leg with worstOnLeg. Navigable grids load
 * lazily per tile through tileNav and stay in memory for the session; saveBuiltTiles writes back
 * the grids built from depths. The entry points are synchronized, while mCancel, mBusy and
 * mProgress are volatile so another thread can watch and cancel a running search.
 */
package com.ixvimex.lib_gcrouting;

import com.ixvimex.lib_gcrouting.GCRoutingLib.OriginOfWaypoint;
import com.ixvimex.lib_gcrouting.GCRoutingLib.QualityOfNode;
import com.ixvimex.lib_gcrouting.GCRoutingLib.SR_ResolutionType;
import com.ixvimex.lib_gcrouting.GCRoutingLib.TypeOfIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One route search session: A* over the navigable cells of the vector tiles (cells of
 * ChartTiles.cellsPerTile at the session's resolution), with preferred tracks and routes, and leg
 * quality from the tiles' depths. Cells are addressed by global indices at VECTORTILEZOOMLEVEL:
 * gx = tileX * cells + column, gy = tileY * cells + row.
 */
final class AStarSession {
    /**
     * Indices 0 to 3 are straight moves and 4 to 7 diagonals; search, simplify and the corner
     * check all rely on d >= 4 meaning diagonal.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DY = {0, 0, 1, -1, 1, -1, 1, -1};
    /**
     * Radius of the search window in snap, giving a 5 by 5 block of cells around the point.
     */
    private static final int SNAP_CELLS = 2;
    /**
     * Cap on heap pops in search, stale entries included; past it search gives up and returns
     * null.
     */
    private static final int MAX_EXPANDED = 4_000_000;

    private final SR_ResolutionType mRes;
    private final boolean mStrongSafety;
    private final double mMinDepth;
    private final String mCacheDir;
    private final int mCells;
    /**
     * Cells per world side, 2^zoom times mCells; valid global indices run from 0 to mWorldCells -
     * 1.
     */
    private final long mWorldCells;

    private boolean mStrongPriority = true;
    /**
     * When set, track cells count as navigable in navigable and as SAFE in classify, even over
     * land.
     */
    private boolean mSkipCheckOnTracks = false;
    private double[] mStart, mEnd;
    /** Cells under the tracks and routes, and the 3-cell-wide corridor along them that costs less. */
    private final HashSet<Long> mTrackCells = new HashSet<>();
    private final HashSet<Long> mPreferredCells = new HashSet<>();

    /**
     * Grid per tile key; an empty array marks a tile with neither cache nor depths, so it is
     * treated as blocked and never read again.
     */
    private final HashMap<Long, byte[]> mNav = new HashMap<>();
    /**
     * Missing tiles are stored as null so that depths does not reread them.
     */
    private final HashMap<Long, ChartTiles.Depths> mDepths = new HashMap<>();
    /**
     * Tile coordinates whose grid was built from depths in this session, for saveBuiltTiles to
     * cache.
     */
    private final List<long[]> mBuiltTiles = new ArrayList<>();
    /**
     * One-entry shortcut before the map lookup; Long.MIN_VALUE is negative and so never equals the
     * key of a tile with non-negative coordinates.
     */
    private long mLastTile = Long.MIN_VALUE;
    private byte[] mLastNav;

    volatile boolean mCancel, mBusy;
    volatile float mProgress;
    long mLoadMillis, mBuildMillis;
    /**
     * Replaced at the start of each calculate, so a failed run leaves it empty.
     */
    private ArrayList<AStarFinalPoint> mResult = new ArrayList<>();

    AStarSession(SR_ResolutionType res, boolean strongSafety, double minDepth, String cacheDir) {
        mRes = res;
        mStrongSafety = strongSafety;
        mMinDepth = minDepth;
        mCacheDir = cacheDir;
        mCells = ChartTiles.cellsPerTile(res);
        // The shift is done in int and the product in long, so the multiplication by mCells cannot
        // overflow int.
        mWorldCells = (long) (1 << ChartTiles.zoom()) * mCells;
    }

    synchronized void setStrongPriority(boolean strong) {
        mStrongPriority = strong;
    }

    synchronized void setSkipCheckOnTracks(boolean skip) {
        mSkipCheckOnTracks = skip;
    }

    synchronized void setStart(double lat, double lon) {
        mStart = new double[]{lat, lon};
    }

    synchronized void setEnd(double lat, double lon) {
        mEnd = new double[]{lat, lon};
    }

    /** Marks the cells under a polyline [lat0, lon0, lat1, lon1, ...] as preferred. */
    synchronized void addPreferred(double[] pts) {
        // Each pair is one vertex; for the first vertex x0 and y0 equal x1 and y1, so only its own
        // cell is marked.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            double x1 = ChartTiles.lonToTileX(pts[i + 1]) * mCells, y1 = ChartTiles.latToTileY(pts[i]) * mCells;
            double x0 = i >= 2 ? ChartTiles.lonToTileX(pts[i - 1]) * mCells : x1;
            double y0 = i >= 2 ? ChartTiles.latToTileY(pts[i - 2]) * mCells : y1;
            // Twice the larger cell span plus one keeps samples at most half a cell apart; a span
            // of 3.2 cells gives ceil(6.4) + 1 = 8 steps.
            int steps = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2) + 1;
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                long x = (long) Math.floor(x0 + (x1 - x0) * t), y = (long) Math.floor(y0 + (y1 - y0) * t);
                mTrackCells.add(key(x, y));
                // The eight neighbours and the centre form the 3 by 3 block around each sampled
                // track cell.
                for (int d = 0; d < 8; d++)
                    mPreferredCells.add(key(x + DX[d], y + DY[d]));
                mPreferredCells.add(key(x, y));
            }
        }
    }

    synchronized ArrayList<AStarFinalPoint> getResult() {
        // A copy, so callers cannot change the session's result.
        return new ArrayList<>(mResult);
    }

    private static long key(long gx, long gy) {
        // gx fills the low 32 bits and gy the high ones; key(5, 3) is 3 * 2^32 + 5, and callers
        // decode it with & 0xffffffffL and >>> 32.
        return (gy << 32) | gx;
    }

    /**
     * Looks the tile up in order: the last-tile shortcut, mNav, the .bw cache, a grid built from
     * the tile's depths, and finally an empty array.
     */
    private byte[] tileNav(long tx, long ty) {
        long tk = key(tx, ty);
        if (tk == mLastTile)
            return mLastNav;
        byte[] nav = mNav.get(tk);
        if (nav == null) {
            long t0 = System.currentTimeMillis();
            nav = ChartTiles.readNavigable(mCacheDir, (int) tx, (int) ty, mRes, mMinDepth);
            long t1 = System.currentTimeMillis();
            mLoadMillis += t1 - t0;
            if (nav == null) {
                ChartTiles.Depths d = depths(tx, ty);
                if (d != null) {
                    nav = ChartTiles.buildNavigable(d, mCells, mMinDepth);
                    mBuiltTiles.add(new long[]{tx, ty});
                } else {
                    nav = new byte[0];
                }
                mBuildMillis += System.currentTimeMillis() - t1;
            }
            mNav.put(tk, nav);
        }
        mLastTile = tk;
        mLastNav = nav;
        return nav;
    }

    /**
     * Uses containsKey rather than a null check, so a tile whose read returned null is not read
     * again.
     */
    private ChartTiles.Depths depths(long tx, long ty) {
        long tk = key(tx, ty);
        if (!mDepths.containsKey(tk)) {
            long t0 = System.currentTimeMillis();
            mDepths.put(tk, ChartTiles.readDepths((int) tx, (int) ty));
            mLoadMillis += System.currentTimeMillis() - t0;
        }
        return mDepths.get(tk);
    }

    private boolean navigable(long gx, long gy) {
        if (gx < 0 || gy < 0 || gx >= mWorldCells || gy >= mWorldCells)
            return false;
        // The local index is the row within the tile times mCells plus the column.
        byte[] nav = tileNav(gx / mCells, gy / mCells);
        if (nav.length > 0 && nav[(int) ((gy % mCells) * mCells + gx % mCells)] == 1)
            return true;
        return mSkipCheckOnTracks && mTrackCells.contains(key(gx, gy));
    }

    /** Cost factor for entering a navigable cell. */
    private double factor(long gx, long gy) {
        // Example: a preferred cell beside a blocked one, with strong priority and strong safety,
        // costs 1.0 * 0.4 * 3.0 = 1.2.
        double f = 1.0;
        if (mPreferredCells.contains(key(gx, gy)))
            f *= mStrongPriority ? 0.4 : 0.7;
        if (mStrongSafety) {
            for (int d = 0; d < 8; d++) {
                if (!navigable(gx + DX[d], gy + DY[d])) {
                    f *= 3.0;
                    // The penalty applies once, however many neighbours are blocked.
                    break;
                }
            }
        }
        return f;
    }

    /** Nearest navigable cell within SNAP_CELLS of the point, or -1. */
    private long snap(double lat, double lon) {
        double fx = ChartTiles.lonToTileX(lon) * mCells, fy = ChartTiles.latToTileY(lat) * mCells;
        long cx = (long) Math.floor(fx), cy = (long) Math.floor(fy);
        // The cell that contains the point wins outright when it is navigable.
        if (navigable(cx, cy))
            return key(cx, cy);
        long best = -1;
        double bestD = Double.MAX_VALUE;
        for (long y = cy - SNAP_CELLS; y <= cy + SNAP_CELLS; y++)
            for (long x = cx - SNAP_CELLS; x <= cx + SNAP_CELLS; x++) {
                // Squared distance from the point to the cell centre; testing d first means
                // navigable, and any tile load, runs only for closer candidates.
                double d = Math.pow(x + 0.5 - fx, 2) + Math.pow(y + 0.5 - fy, 2);
                if (d < bestD && navigable(x, y)) {
                    bestD = d;
                    best = key(x, y);
                }
            }
        return best;
    }

    synchronized boolean checkPoint(double lat, double lon) {
        // True when the point's cell, or one within SNAP_CELLS of it, is navigable.
        return snap(lat, lon) >= 0;
    }

    private static double octile(long dx, long dy) {
        long ax = Math.abs(dx), ay = Math.abs(dy);
        // Straight steps cost 1 and diagonals sqrt(2): dx 3, dy 1 gives 3 + 0.414 = 3.414, which
        // is two straight steps plus one diagonal.
        return Math.max(ax, ay) + (Math.sqrt(2) - 1) * Math.min(ax, ay);
    }

    /** Per-tile search state: best cost, the move that reached the cell, closed flag. */
    private final class SearchTile {
        /**
         * Indexed by index(k); float keeps the per-tile arrays small.
         */
        final float[] g = new float[mCells * mCells];
        final byte[] dir = new byte[mCells * mCells];
        final boolean[] closed = new boolean[mCells * mCells];

        SearchTile() {
            // Infinity marks a cell not yet reached, so any first path to it counts as an
            // improvement.
            Arrays.fill(g, Float.POSITIVE_INFINITY);
        }
    }

    /** Runs A* from start to end; false when there is no path, the search is cancelled or too large. */
    synchronized boolean calculate() {
        mBusy = true;
        mCancel = false;
        mProgress = 0f;
        mResult = new ArrayList<>();
        try {
            if (mStart == null || mEnd == null)
                return false;
            // Either end may move to a nearby cell here; buildResult later restores the exact
            // positions.
            long s = snap(mStart[0], mStart[1]), e = snap(mEnd[0], mEnd[1]);
            if (s < 0 || e < 0)
                return false;
            List<Long> path = search(s, e);
            if (path == null)
                return false;
            mResult = buildResult(simplify(path));
            mProgress = 1f;
            return true;
        } finally {
            mBusy = false;
        }
    }

    private List<Long> search(long s, long e) {
        long ex = e & 0xffffffffL, ey = e >>> 32;
        // Every step costs at least its length times the smallest factor, 0.4 or 0.7 when
        // preferred cells exist, so scaling the heuristic by it keeps it from overestimating; the
        // safety penalty only raises costs.
        double minFactor = mPreferredCells.isEmpty() ? 1.0 : (mStrongPriority ? 0.4 : 0.7);
        // At least 1, so the progress division below never divides by zero when start and end
        // share a cell.
        double h0 = Math.max(1.0, octile((s & 0xffffffffL) - ex, (s >>> 32) - ey));
        HashMap<Long, SearchTile> states = new HashMap<>();
        Heap open = new Heap();
        state(states, s).g[index(s)] = 0f;
        open.push(h0 * minFactor, s);
        int expanded = 0;
        while (open.size > 0) {
            // Every pop counts, so the cap also bounds time spent on stale entries.
            if (mCancel || ++expanded > MAX_EXPANDED)
                return null;
            long cur = open.pop();
            SearchTile st = state(states, cur);
            int ci = index(cur);
            // The heap has no decrease-key, so a cell can be queued several times; later copies
            // are skipped once it is closed.
            if (st.closed[ci])
                continue;
            st.closed[ci] = true;
            long cx = cur & 0xffffffffL, cy = cur >>> 32;
            // Share of the start's heuristic distance already covered, scaled to 0.99 and never
            // decreasing; h0 100 with 25 left gives 0.7425.
            mProgress = Math.max(mProgress, (float) (1.0 - octile(cx - ex, cy - ey) / h0) * 0.99f);
            // The goal is tested when popped, not when pushed, so its cost is final.
            if (cur == e)
                return reconstruct(states, s, e);
            for (int d = 0; d < 8; d++) {
                long nx = cx + DX[d], ny = cy + DY[d];
                if (!navigable(nx, ny))
                    continue;
                // no corner cutting between two blocked cells
                if (d >= 4 && (!navigable(cx + DX[d], cy) || !navigable(cx, cy + DY[d])))
                    continue;
                long nk = key(nx, ny);
                SearchTile nt = state(states, nk);
                int ni = index(nk);
                if (nt.closed[ni])
                    continue;
                // Step length, 1 or sqrt(2), times the factor of the cell being entered.
                float g = (float) (st.g[ci] + (d >= 4 ? Math.sqrt(2) : 1.0) * factor(nx, ny));
                if (g < nt.g[ni]) {
                    nt.g[ni] = g;
                    // The move that reached the cell, which reconstruct undoes to walk back.
                    nt.dir[ni] = (byte) d;
                    open.push(g + octile(nx - ex, ny - ey) * minFactor, nk);
                }
            }
        }
        return null;
    }

    private int index(long k) {
        // Position inside the cell's tile, matching the layout of SearchTile arrays and of the
        // navigable grids.
        return (int) (((k >>> 32) % mCells) * mCells + (k & 0xffffffffL) % mCells);
    }

    private SearchTile state(HashMap<Long, SearchTile> states, long k) {
        // SearchTile arrays are allocated only for tiles the search touches, keyed by tile
        // coordinates.
        long tk = key((k & 0xffffffffL) / mCells, (k >>> 32) / mCells);
        SearchTile st = states.get(tk);
        if (st == null) {
            st = new SearchTile();
            states.put(tk, st);
        }
        return st;
    }

    private List<Long> reconstruct(HashMap<Long, SearchTile> states, long s, long e) {
        List<Long> path = new ArrayList<>();
        long cur = e;
        path.add(cur);
        // The start has no stored move, but the loop stops on reaching it.
        while (cur != s) {
            int d = state(states, cur).dir[index(cur)];
            // Subtracting the stored move gives the cell it was made from.
            cur = key((cur & 0xffffffffL) - DX[d], (cur >>> 32) - DY[d]);
            path.add(cur);
        }
        // Collected from end to start, so it is reversed into travel order.
        Collections.reverse(path);
        return path;
    }

    /**
     * Keeps the cells where the path must turn: from each kept cell, the farthest later cell reached by a
     * straight line over navigable cells that costs at most 15% more than the path between them.
     */
    private List<Long> simplify(List<Long> path) {
        double[] pc = new double[path.size()];
        // pc[i] is the path cost from the first cell to cell i, using the same step lengths and
        // factors as search.
        for (int i = 1; i < path.size(); i++) {
            long a = path.get(i - 1), b = path.get(i);
            boolean diag = (a & 0xffffffffL) != (b & 0xffffffffL) && (a >>> 32) != (b >>> 32);
            pc[i] = pc[i - 1] + (diag ? Math.sqrt(2) : 1.0) * factor(b & 0xffffffffL, b >>> 32);
        }
        List<Long> kept = new ArrayList<>();
        kept.add(path.get(0));
        int a = 0;
        while (a < path.size() - 1) {
            int k = a + 1;
            // With a path cost of 10 between a and k + 1, a straight line of up to 12.0 is
            // accepted. k starts at a + 1, so each pass keeps at least one cell, ends the loop,
            // and finally keeps the last cell.
            while (k + 1 < path.size() && straightCost(path.get(a), path.get(k + 1)) <= (pc[k + 1] - pc[a]) * 1.15 + 0.5)
                k++;
            kept.add(path.get(k));
            a = k;
        }
        return kept;
    }

    /** Cost of the straight line between two cell centres; infinite when it crosses a blocked cell. */
    private double straightCost(long a, long b) {
        double x0 = (a & 0xffffffffL) + 0.5, y0 = (a >>> 32) + 0.5;
        double x1 = (b & 0xffffffffL) + 0.5, y1 = (b >>> 32) + 0.5;
        double len = Math.hypot(x1 - x0, y1 - y0);
        int steps = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 4);
        double cost = 0;
        // The previous sample starts at a's cell, so the first step also gets the corner check.
        long px = (long) Math.floor(x0), py = (long) Math.floor(y0);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            long x = (long) Math.floor(x0 + (x1 - x0) * t), y = (long) Math.floor(y0 + (y1 - y0) * t);
            if (!navigable(x, y))
                return Double.POSITIVE_INFINITY;
            // a diagonal step between samples passes by both side cells
            if (x != px && y != py && (!navigable(px, y) || !navigable(x, py)))
                return Double.POSITIVE_INFINITY;
            px = x;
            py = y;
            // Each sample carries an equal share of the length times the factor of the cell it
            // lies in.
            cost += len / steps * factor(x, y);
        }
        return cost;
    }

    private double[] cellCentre(long k) {
        // Adding 0.5 gives the centre of the cell; the result is {lat, lon}, the order used for
        // mStart and mEnd.
        double tx = ((k & 0xffffffffL) + 0.5) / mCells, ty = ((k >>> 32) + 0.5) / mCells;
        return new double[]{ChartTiles.tileYToLat(ty), ChartTiles.tileXToLon(tx)};
    }

    private long cellOf(double lat, double lon) {
        return key((long) Math.floor(ChartTiles.lonToTileX(lon) * mCells), (long) Math.floor(ChartTiles.latToTileY(lat) * mCells));
    }

    /**
     * Start, the turning cells and the destination, each with the quality of the leg leaving it. A
     * snapped start or end cell is kept as a point so no leg cuts over land.
     */
    private ArrayList<AStarFinalPoint> buildResult(List<Long> cells) {
        List<double[]> pts = new ArrayList<>();
        // The exact start and end positions are used rather than the centres of their cells.
        pts.add(mStart);
        for (int i = 0; i < cells.size(); i++) {
            long c = cells.get(i);
            // The first or last cell is dropped only when the exact start or end lies inside it; a
            // snapped cell stays as a point between the exact position and the rest of the path.
            if ((i == 0 && c == cellOf(mStart[0], mStart[1])) || (i == cells.size() - 1 && c == cellOf(mEnd[0], mEnd[1])))
                continue;
            pts.add(cellCentre(c));
        }
        pts.add(mEnd);
        ArrayList<AStarFinalPoint> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            // The last point has no outgoing leg and so gets SAFE.
            Q q = i + 1 < pts.size() ? worstOnLeg(pts.get(i), pts.get(i + 1)) : SAFE;
            out.add(q.point(pts.get(i)[0], pts.get(i)[1], OriginOfWaypoint.ORIGINAL_WAYPOINT));
        }
        return out;
    }

    /** Issue and quality of a position or leg. */
    private static final class Q {
        final TypeOfIssue issue;
        final QualityOfNode quality;

        Q(TypeOfIssue issue, QualityOfNode quality) {
            this.issue = issue;
            this.quality = quality;
        }

        AStarFinalPoint point(double lat, double lon, OriginOfWaypoint origin) {
            return new AStarFinalPoint(lat, lon, issue, quality, origin);
        }
    }

    /**
     * Shared instance, so callers must not rely on object identity to tell results apart.
     */
    private static final Q SAFE = new Q(TypeOfIssue.UNKNOWN_ISSUE, QualityOfNode.SAFE_QUALITY);

    /** Issue and quality at one position given in fractional tile coordinates. */
    private Q classify(double tx, double ty) {
        // The integer part of the tile coordinates selects the tile and the fractional part the
        // position inside it.
        if (mSkipCheckOnTracks && mTrackCells.contains(key((long) Math.floor(tx * mCells), (long) Math.floor(ty * mCells))))
            return SAFE;
        ChartTiles.Depths d = depths((long) Math.floor(tx), (long) Math.floor(ty));
        if (d == null)
            return new Q(TypeOfIssue.UNKNOWN_ISSUE, QualityOfNode.WARNING_QUALITY);
        float v = d.at(tx - Math.floor(tx), ty - Math.floor(ty));
        QualityOfNode q;
        // With minDepth 3: 2.8 is a warning, 2.2 dangerous and 2.0 critical; land or NaN is
        // impossible.
        if (Float.isNaN(v) || v < 0)
            q = QualityOfNode.IMPOSSIBLE_QUALITY;
        else if (v >= mMinDepth)
            return SAFE;
        else if (v >= 0.9 * mMinDepth)
            q = QualityOfNode.WARNING_QUALITY;
        else if (v >= 0.7 * mMinDepth)
            q = QualityOfNode.DANGEROUS_QUALITY;
        else
            q = QualityOfNode.CRITICAL_QUALITY;
        return new Q(TypeOfIssue.DRAFT_ISSUE, q);
    }

    /** Samples a leg (straight on the Mercator map) every half cell: {tx, ty} for each sample. */
    private List<double[]> samples(double[] a, double[] b) {
        double x0 = ChartTiles.lonToTileX(a[1]), y0 = ChartTiles.latToTileY(a[0]);
        double x1 = ChartTiles.lonToTileX(b[1]), y1 = ChartTiles.latToTileY(b[0]);
        // Two samples per cell of the larger span, and at least one step, so even a zero-length
        // leg yields its two end samples.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * mCells * 2));
        List<double[]> out = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            out.add(new double[]{x0 + (x1 - x0) * t, y0 + (y1 - y0) * t});
        }
        return out;
    }

    private Q worstOnLeg(double[] a, double[] b) {
        Q worst = SAFE;
        for (double[] p : samples(a, b)) {
            Q q = classify(p[0], p[1]);
            // Only a higher ordinal replaces the current worst, so on ties the earliest sample's
            // issue is kept.
            if (q.quality.ordinal() > worst.quality.ordinal())
                worst = q;
        }
        return worst;
    }

    /**
     * Quality of a route [lat0, lon0, lat1, lon1, ...]: one ORIGINAL_WAYPOINT per point with the quality
     * where its outgoing leg starts, plus an ADDED_WAYPOINT wherever issue or quality changes along a
     * leg. Empty when cancelled.
     */
    synchronized ArrayList<AStarFinalPoint> quality(double[] wp) {
        mBusy = true;
        mCancel = false;
        ArrayList<AStarFinalPoint> out = new ArrayList<>();
        try {
            // An odd trailing value in wp is ignored; an empty array yields an empty list.
            int n = wp.length / 2;
            for (int i = 0; i < n; i++) {
                double[] a = {wp[2 * i], wp[2 * i + 1]};
                if (i == n - 1) {
                    // A lone point is classified at its position; the last point of a longer route
                    // has no outgoing leg and gets SAFE.
                    Q q = n == 1 ? classify(ChartTiles.lonToTileX(a[1]), ChartTiles.latToTileY(a[0])) : SAFE;
                    out.add(q.point(a[0], a[1], OriginOfWaypoint.ORIGINAL_WAYPOINT));
                    break;
                }
                Q cur = null;
                for (double[] p : samples(a, new double[]{wp[2 * i + 2], wp[2 * i + 3]})) {
                    if (mCancel)
                        return new ArrayList<>();
                    Q q = classify(p[0], p[1]);
                    if (cur == null) {
                        // The first sample lies at the leg's start, so its class belongs to the
                        // original waypoint.
                        out.add(q.point(a[0], a[1], OriginOfWaypoint.ORIGINAL_WAYPOINT));
                    } else if (q.issue != cur.issue || q.quality != cur.quality) {
                        // The added point sits at the first sample with the new class, converted
                        // back to latitude and longitude.
                        out.add(q.point(ChartTiles.tileYToLat(p[1]), ChartTiles.tileXToLon(p[0]), OriginOfWaypoint.ADDED_WAYPOINT));
                    }
                    cur = q;
                }
                // Progress advances once per finished leg.
                mProgress = (float) (i + 1) / n;
            }
            return out;
        } finally {
            mBusy = false;
        }
    }

    /** Writes the navigable grids built from .GBE tiles during this session into the .bw cache. */
    synchronized void saveBuiltTiles() {
        // Nothing is written without a cache directory or newly built tiles.
        if (mCacheDir == null || mBuiltTiles.isEmpty())
            return;
        new File(mCacheDir).mkdirs();
        for (long[] t : mBuiltTiles)
            ChartTiles.writeNavigable(mCacheDir, (int) t[0], (int) t[1], mRes, mMinDepth, mNav.get(key(t[0], t[1])));
        // Clearing the list stops a later call from writing the same tiles again.
        mBuiltTiles.clear();
    }

    /** Binary min-heap of (priority, cell key). */
    private static final class Heap {
        /**
         * Parallel arrays of priorities and keys, doubled when full; the parent of i is (i - 1) /
         * 2 and its children are 2i + 1 and 2i + 2.
         */
        double[] pr = new double[1024];
        long[] k = new long[1024];
        int size;

        void push(double p, long key) {
            if (size == pr.length) {
                pr = Arrays.copyOf(pr, size * 2);
                k = Arrays.copyOf(k, size * 2);
            }
            int i = size++;
            // Sift up: parents with a larger priority move down until the new entry's slot is
            // found.
            while (i > 0 && pr[(i - 1) / 2] > p) {
                pr[i] = pr[(i - 1) / 2];
                k[i] = k[(i - 1) / 2];
                i = (i - 1) / 2;
            }
            pr[i] = p;
            k[i] = key;
        }

        /**
         * Callers pop only when size is above zero; the last entry takes the root's place and
         * sifts down.
         */
        long pop() {
            long top = k[0];
            double p = pr[--size];
            long key = k[size];
            int i = 0;
            while (2 * i + 1 < size) {
                int c = 2 * i + 1;
                if (c + 1 < size && pr[c + 1] < pr[c])
                    c++;
                // Stops once the smaller child is not below the moved entry, which restores heap
                // order.
                if (pr[c] >= p)
                    break;
                pr[i] = pr[c];
                k[i] = k[c];
                i = c;
            }
            pr[i] = p;
            k[i] = key;
            return top;
        }
    }
}
