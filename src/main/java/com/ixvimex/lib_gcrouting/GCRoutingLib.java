package com.ixvimex.lib_gcrouting;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The smart-routing engine (a native library in the original, here plain Java). One implicit route
 * search session (A* between a start and an end over the navigable cells of the vector chart tiles,
 * route quality, point check) and any number of black-and-white cache builders addressed by handle.
 * Coordinates are WGS84 degrees, depths and heights metres. Point arrays are laid out
 * [lat0, lon0, lat1, lon1, ...] (myGeometryMath.convertGeoPointsToDoubleArray).
 */
public class GCRoutingLib {

    /** Ordinals are stored in the preferences (sr_mapresolution). */
    public enum SR_ResolutionType {SR_LOW_RES, SR_HIGH_RES}

    /** Ordinals are stored in the preferences (sr_mapsafety). */
    public enum SR_SafetyType {AR_WEAK_SAFETY, AR_STRONG_SAFETY}

    /** Ordinals are stored in the preferences (sr_trackroutepriority). */
    public enum SR_TrackRoutePriority {SR_TrackRoutePriority_Normal, SR_TrackRoutePriority_Strong}

    public enum TypeOfIssue {UNKNOWN_ISSUE, DRAFT_ISSUE, CLEARANCE_ISSUE}

    public enum QualityOfNode {SAFE_QUALITY, WARNING_QUALITY, DANGEROUS_QUALITY, CRITICAL_QUALITY, IMPOSSIBLE_QUALITY}

    public enum OriginOfWaypoint {ORIGINAL_WAYPOINT, ADDED_WAYPOINT}

    /** Inputs set by SmartRoutingManager before a session is created. */
    public static String SmartRoutingUscgJsonPath;
    public static boolean SmartRoutingUseUsace;
    public static double SmartRoutingUsaceDate;
    public static double SmartRoutingMinDepthBoat;
    public static double SmartRoutingMinHeightBoat;

    private static GCRoutingLib sInstance;

    private volatile AStarSession mSession;
    private final Map<Long, Builder> mBuilders = new ConcurrentHashMap<>();
    private final AtomicLong mNextHandle = new AtomicLong(1);

    public GCRoutingLib() {
    }

    public static synchronized GCRoutingLib get() {
        if (sInstance == null)
            sInstance = new GCRoutingLib();
        return sInstance;
    }

    public String stringFromJNI() {
        return "GCRoutingLib (Java) tiles version " + getDBTilesVersion();
    }

    /** The Java engine needs no native set-up; kept for the callers' start-up sequence. */
    public void init(Context context) {
    }

    /** The Java engine has no JNI environment to attach. */
    public void initJavaEnv(Activity activity) {
    }

    /** Version of the .bw cache format; a change makes BlackAndWhiteCreator wipe the cache. */
    public int getDBTilesVersion() {
        return ChartTiles.BW_VERSION;
    }

    // ---------------- route search session ----------------

    public boolean existsAstarInstance() {
        return mSession != null;
    }

    /**
     * Opens the session. The chart tiles give depths only, so the USACE, USCG/NOAA and clearance
     * inputs do not change the grid.
     */
    public void createAstarInstance(int resolution, int safety, boolean useUsace, double usaceDate, boolean uscgNoaaOn,
                                    boolean uscgNoaaVisible, double minDepth, double minHeight, String bwCacheDir) {
        mSession = new AStarSession(SR_ResolutionType.values()[resolution],
                safety == SR_SafetyType.AR_STRONG_SAFETY.ordinal(), minDepth, bwCacheDir);
    }

    public void setTrackRoutePriority(int priority) {
        AStarSession s = mSession;
        if (s != null)
            s.setStrongPriority(priority == SR_TrackRoutePriority.SR_TrackRoutePriority_Strong.ordinal());
    }

    /** true: cells under the preferred tracks and routes count as navigable whatever the chart says. */
    public void setCheckOnTracks(boolean skipSafetyCheckOnTracks) {
        AStarSession s = mSession;
        if (s != null)
            s.setSkipCheckOnTracks(skipSafetyCheckOnTracks);
    }

    public void setAstarStart(double lat, double lon) {
        AStarSession s = mSession;
        if (s != null)
            s.setStart(lat, lon);
    }

    public void setAstarEnd(double lat, double lon) {
        AStarSession s = mSession;
        if (s != null)
            s.setEnd(lat, lon);
    }

    public void addTrackAstar(double[] points) {
        AStarSession s = mSession;
        if (s != null)
            s.addPreferred(points);
    }

    public void addRouteAstar(double[] points) {
        AStarSession s = mSession;
        if (s != null)
            s.addPreferred(points);
    }

    /** Blocking; false when there is no path (or no session, or cancelled). */
    public boolean calculateAstar() {
        AStarSession s = mSession;
        return s != null && s.calculate();
    }

    /** Start, turning points and destination of the last path; each point's quality is its outgoing leg's. */
    public ArrayList<AStarFinalPoint> getResultAstarWithQuality() {
        AStarSession s = mSession;
        return s != null ? s.getResult() : new ArrayList<>();
    }

    public ArrayList<AStarFinalPoint> calculateQualityAstar(double[] waypoints) {
        AStarSession s = mSession;
        return s != null ? s.quality(waypoints) : new ArrayList<>();
    }

    /** true when a navigable cell lies at (or next to) the point. */
    public boolean checkPointQualityAstar(double lat, double lon) {
        AStarSession s = mSession;
        return s != null && s.checkPoint(lat, lon);
    }

    /** 0..1 */
    public float percentageCalculationAstar() {
        AStarSession s = mSession;
        return s != null ? s.mProgress : 0f;
    }

    public boolean isBusyAstar() {
        AStarSession s = mSession;
        return s != null && s.mBusy;
    }

    public void cancelSearchAstar() {
        AStarSession s = mSession;
        if (s != null)
            s.mCancel = true;
    }

    /** With saveTiles, grids built from .GBE tiles during the session go into the .bw cache. */
    public void prepareForDestroyAstar(boolean saveTiles) {
        AStarSession s = mSession;
        if (s != null && saveTiles)
            s.saveBuiltTiles();
    }

    public void deleteAstar() {
        mSession = null;
    }

    /** Milliseconds the session spent reading tiles. */
    public long getTotalTimeWaitingSnapshot() {
        AStarSession s = mSession;
        return s != null ? s.mLoadMillis : 0;
    }

    /** Milliseconds the session spent turning depths into navigable grids. */
    public long getTotalTimeOpenCVProcessing() {
        AStarSession s = mSession;
        return s != null ? s.mBuildMillis : 0;
    }

    // ---------------- black-and-white cache builder ----------------

    private static final class Builder {
        final SR_ResolutionType res;
        final double minDepth;
        final String cacheDir;
        volatile boolean cancel;

        Builder(SR_ResolutionType res, double minDepth, String cacheDir) {
            this.res = res;
            this.minDepth = minDepth;
            this.cacheDir = cacheDir;
        }
    }

    /** Returns the builder's handle. Same inputs as createAstarInstance. */
    public long createAstarInstance1(int resolution, int safety, boolean useUsace, double usaceDate, boolean uscgNoaaOn,
                                     boolean uscgNoaaVisible, double minDepth, double minHeight, String bwCacheDir) {
        long handle = mNextHandle.getAndIncrement();
        mBuilders.put(handle, new Builder(SR_ResolutionType.values()[resolution], minDepth, bwCacheDir));
        return handle;
    }

    /**
     * Builds the navigable grid of vector tile x, y (dirTILES/&lt;z&gt;-&lt;x&gt;.0-&lt;y&gt;.0.GBE) at the
     * builder's resolution and depth and writes it to &lt;z&gt;-&lt;x&gt;.0-&lt;y&gt;.0.bw in the cache dir.
     * 0 = done, 1 = cancelled, -1 = unknown handle, -2 = tile missing or unreadable, -3 = write failed.
     */
    public int createAstarImageDBForTile(long handle, int x, int y) {
        Builder b = mBuilders.get(handle);
        if (b == null)
            return -1;
        if (b.cancel)
            return 1;
        ChartTiles.Depths d = ChartTiles.readDepths(x, y);
        if (d == null)
            return -2;
        byte[] nav = ChartTiles.buildNavigable(d, ChartTiles.cellsPerTile(b.res), b.minDepth);
        if (b.cancel)
            return 1;
        new File(b.cacheDir).mkdirs();
        return ChartTiles.writeNavigable(b.cacheDir, x, y, b.res, b.minDepth, nav) ? 0 : -3;
    }

    public void cancelAstarSearch(long handle) {
        Builder b = mBuilders.get(handle);
        if (b != null)
            b.cancel = true;
    }

    /** Each tile is written when it is built, so nothing is left to flush or discard. */
    public void prepareForDestroy(long handle, boolean save) {
    }

    public void deleteAstarInstance(long handle) {
        mBuilders.remove(handle);
    }
}
