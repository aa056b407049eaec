package com.ixvimex.tileprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.AppsListDatabaseHelper;
import com.ixvimex.support.FileDownloader;
import com.ixvimex.support.NetworkStatusReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the tiles list (TilesDB.GECE, with the app list AppsList.GEC) current. It fetches
 * MobileAppConstants.SERVER + "/Tiles/TilesDB.zip" (a zip holding both files) with the ETag of the
 * last copy (pref tdb_etag), and on a new copy hands both files to TilesDatabaseHelper.changeDB,
 * whose "Gec_Event_TDBChanged" makes the map start the automatic tile updates. A first copy (no
 * list open yet) is put in the asset folder and opened.
 */
public class TListToDownload {

    private static final String TAG = "TListToDownload";
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);

    /**
     * Checks for a new tiles list off the calling thread. An unusable or never downloaded list is
     * fetched whenever a network is up; otherwise only as the update mode (pref map_update: Never,
     * WiFi, Always) allows.
     */
    public static void checkAndUpdateDbTiles(final boolean dbUnusable) {
        final Context ctx = ApplicationContextProvider.getContext();
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        String mode = prefs.getString("map_update", "Never");
        boolean needed = dbUnusable || prefs.getString("tdb_etag", "").isEmpty();
        boolean allowed = needed ? NetworkStatusReceiver.isNetworkAvailable()
                : (mode.equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(ctx)) || (mode.equals("Always") && NetworkStatusReceiver.isNetworkAvailable());
        if (!allowed || !sRunning.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    update(prefs, dbUnusable);
                } catch (Exception e) {
                    Log.e(TAG, "tiles list update failed", e);
                } finally {
                    sRunning.set(false);
                }
            }
        }, "TListToDownload").start();
    }

    private static void update(SharedPreferences prefs, boolean dbUnusable) throws Exception {
        File tmpDir = new File(MobileAppConstants.mobileAppTmpDir);
        tmpDir.mkdirs();
        File zip = new File(tmpDir, "TilesDB.zip");
        String etag = dbUnusable ? null : prefs.getString("tdb_etag", null);
        FileDownloader downloader = new FileDownloader(MobileAppConstants.SERVER + "/Tiles/TilesDB.zip", zip,
                new String(MobileAppConstants.encodedAuthMapServer), etag == null || etag.isEmpty() ? null : etag);
        if (!downloader.downloadFile() || zip.length() == 0) {
            zip.delete();
            return; // failed, or unchanged (304)
        }
        File newTiles = new File(tmpDir, "TilesDB.GECE");
        File newApps = new File(tmpDir, "AppsList.GEC");
        newTiles.delete();
        newApps.delete();
        try (ZipFile zf = new ZipFile(zip)) {
            extract(zf, "TilesDB.GECE", newTiles);
            extract(zf, "AppsList.GEC", newApps);
        } finally {
            zip.delete();
        }
        if (!newTiles.exists()) return;
        TilesDatabaseHelper db = TilesDatabaseHelper.getDatabase();
        if (db == null) {
            File target = new File(MobileAppConstants.mobileAssetDir + TilesDatabaseHelper.DB_NAME);
            target.getParentFile().mkdirs();
            target.delete();
            newTiles.renameTo(target);
            TilesDatabaseHelper.initializeDatabase(ApplicationContextProvider.getContext(), target.getParentFile());
        } else if (!db.changeDB(newTiles, newApps)) {
            return;
        }
        if (newApps.exists()) { // the first app list: changeDB replaces only one already open
            File apps = new File(MobileAppConstants.mobileAssetDir + "/AppsList.GEC");
            apps.delete();
            if (newApps.renameTo(apps)) AppsListDatabaseHelper.initializeDatabase(ApplicationContextProvider.getContext(), apps.getParentFile());
        }
        prefs.edit().putString("tdb_etag", downloader.getLastETag() == null ? "none" : downloader.getLastETag()).apply();
    }

    private static void extract(ZipFile zf, String name, File target) throws java.io.IOException {
        ZipEntry entry = zf.getEntry(name);
        if (entry == null) return;
        try (InputStream in = zf.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
    }
}
