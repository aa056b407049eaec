package com.ixvimex.tileprovider;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The chart-tile download queue. Each queued tile is fetched with FileDownloader (GET
 * MobileAppConstants.SERVER + "/Tiles/" + kind + "/" + file name, kind = base, overlay,
 * optoverlay, shading, sl3d or extra/&lt;type&gt;; MB tiles add "?pres=" and the presentation) into a
 * ".part" file that replaces the tile file when complete. The ".part" file lies in the app's cache
 * folder, not beside the tile, as every file in a tile folder counts as a downloaded tile; it is named
 * after the tile's full path ("/" as "_"), as tiles of different kinds share file names in different
 * folders. Tiles started without force are background updates and are counted when they finish.
 * Every start and end is broadcast as "Gec_Event_TileToDownload".
 */
public class TileToDownload {

    private static final String TAG = "TileToDownload";
    private static final ArrayList<TileToDownload> sTiles = new ArrayList<>();
    private static ExecutorService sExecutor;
    private static int sDownloadedInBackground = 0;

    private final MapTileGEC mTile;
    private final boolean mForce;
    private final FileDownloader mDownloader;
    private Future<?> mJob;
    private volatile boolean mStopped;

    private TileToDownload(MapTileGEC tile, boolean force) {
        mTile = tile;
        mForce = force;
        mDownloader = new FileDownloader(urlFor(tile), new File(ApplicationContextProvider.getContext().getCacheDir(), tile.toFullPath().replace('/', '_') + ".part"), new String(MobileAppConstants.encodedAuthMapServer), null);
    }

    private static String urlFor(MapTileGEC tile) {
        String kind;
        if (tile.isOverlay()) kind = "overlay";
        else if (tile.isOptionalOverlay()) kind = "optoverlay";
        else if (tile.isShading()) kind = "shading";
        else if (tile.isExtraRaster()) kind = "sl3d";
        else if (tile.isExtra()) kind = "extra" + tile.extraDir();
        else kind = "base";
        String url = MobileAppConstants.SERVER + "/Tiles/" + kind + "/" + tile.toFilename();
        if (tile.getMapZoomLevel() == MobileAppConstants.MBTILEZOOMLEVEL) url += "?pres=" + tile.presentation();
        return url;
    }

    /** Queues the tile unless it is queued already. force = asked for by the user (not a background update). */
    public static void startDownload(MapTileGEC tile, boolean force) {
        if (tile.toFullPath().isEmpty()) return;
        synchronized (sTiles) {
            if (containsTile(tile) != null) return;
            final TileToDownload t = new TileToDownload(tile, force);
            sTiles.add(t);
            if (sExecutor == null) sExecutor = Executors.newFixedThreadPool(2);
            t.mJob = sExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    t.download();
                }
            });
        }
        sendChanged();
    }

    private void download() {
        boolean ok = false;
        File part = mDownloader.getDownloadedFile();
        try {
            ok = !mStopped && mDownloader.startDownloadFile() && mDownloader.downloadFile() && !mStopped && part.exists() && part.length() > 0;
            if (ok) {
                File target = new File(mTile.toFullPath());
                if (target.exists() && GECTileManager.get() != null) {
                    GECTileManager.get().replaceDownloadedTile(target, part);
                } else {
                    target.delete();
                    ok = part.renameTo(target);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tile download failed: " + mTile, e);
            ok = false;
        } finally {
            if (!ok) part.delete();
            synchronized (sTiles) {
                sTiles.remove(this);
                if (ok && !mForce) sDownloadedInBackground++;
                if (sTiles.isEmpty() && sExecutor != null) {
                    sExecutor.shutdown();
                    sExecutor = null;
                }
            }
            sendChanged();
        }
    }

    private static void sendChanged() {
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(new Intent("Gec_Event_TileToDownload"));
    }

    /** The queued entry for exactly this tile (same cell and kind), or null. */
    public static TileToDownload containsTile(MapTileGEC tile) {
        synchronized (sTiles) {
            for (TileToDownload t : sTiles) {
                if (t.mTile.equals(tile)) return t;
            }
        }
        return null;
    }

    /** A queued entry for any kind of tile of the same cell (zoom, x, y), or null. */
    public static TileToDownload containsTileCell(MapTileGEC tile) {
        synchronized (sTiles) {
            for (TileToDownload t : sTiles) {
                if (t.mTile.getMapZoomLevel() == tile.getMapZoomLevel() && t.mTile.getX() == tile.getX() && t.mTile.getY() == tile.getY()) return t;
            }
        }
        return null;
    }

    /** The queue itself (running and waiting tiles); callers clone it to iterate. */
    public static ArrayList<TileToDownload> listOfTilesInDownload() {
        return sTiles;
    }

    /** The executor while downloads are queued, null when none are. */
    public static ExecutorService getJobExecuter() {
        return sExecutor;
    }

    public static int numberOfTilesDownloadedInBackground() {
        synchronized (sTiles) {
            return sDownloadedInBackground;
        }
    }

    public static void resetTilesDownloadedInBackground() {
        synchronized (sTiles) {
            sDownloadedInBackground = 0;
        }
    }

    /** Stops every queued tile; with shutdownJob the executor is dropped at once as well. */
    public static void stopAllDownloads(boolean shutdownJob) {
        ArrayList<TileToDownload> copy;
        synchronized (sTiles) {
            copy = new ArrayList<>(sTiles);
        }
        for (TileToDownload t : copy) t.stopDownload();
        if (shutdownJob) {
            synchronized (sTiles) {
                sTiles.clear();
                if (sExecutor != null) sExecutor.shutdownNow();
                sExecutor = null;
            }
            sendChanged();
        }
    }

    /** Stops this tile; a partial file is deleted and the tile leaves the queue. */
    public void stopDownload() {
        mStopped = true;
        mDownloader.stopAndCleanFileDownload();
        if (mJob != null && mJob.cancel(true)) {
            // a tile still waiting never runs download(), so it leaves the queue here
            synchronized (sTiles) {
                sTiles.remove(this);
                if (sTiles.isEmpty() && sExecutor != null) {
                    sExecutor.shutdown();
                    sExecutor = null;
                }
            }
            sendChanged();
        }
    }

    /** Size of the tile file as the server announced it (0 before the transfer starts). */
    public long getTileSize() {
        return Math.max(0, mDownloader.getFileSize());
    }

    /** Bytes still to come. */
    public long getTileSizeToDownload() {
        return getTileSize() - Math.min(getTileSize(), mDownloader.getDownloadedSize());
    }

    /** Share already received, 0..1. */
    public double getPercentage() {
        long size = getTileSize();
        return size == 0 ? 0 : Math.min(1.0, (double) mDownloader.getDownloadedSize() / size);
    }
}
