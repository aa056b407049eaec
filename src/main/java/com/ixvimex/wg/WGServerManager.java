package com.ixvimex.wg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.FileDownloader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Process-wide link to the Waterway Guide server. It downloads the 12 JSON files into dirWGData
 * (GET MobileAppConstants.SERVER + "/WG/&lt;file&gt;") and runs WGJSONParser over them: the general
 * files, then the reviews. Without usable data this is a fresh import (importing(): every record
 * inserted with counter ids into a new database); with data it is an update (updatingDB(): records
 * matched by their server id). Pref wg_time keeps the time of the last complete run (seconds).
 * Reviews go up with POST "/WG/SendReview.php" (reply {"error":"0"}).
 */
public class WGServerManager {

    private static final String TAG = "WGServerManager";
    private static final String[] FILES = {"marinas.json", "freeDocks.json", "anchorages.json", "bridges.json", "locks.json", "navalerts.json",
            "marinaReviews.json", "freeDockReviews.json", "anchorageReviews.json", "bridgeComments.json", "lockComments.json", "navAlertComments.json"};

    /** Row counter of the running parse, for progress. */
    public static int processedObject = 0;
    /** True while the review files are parsed. */
    public static boolean processingReviews = false;

    private static WGServerManager sManager;
    /** Where WGDatabaseHelper keeps its database. */
    private static final File DB_FILE = new File(MobileAppConstants.mobileAssetDir + "/WGData/waterwayguide");

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private volatile boolean mRunning, mImporting, mUpdatingDB, mDataReady;

    private WGServerManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mDataReady = checkData();
    }

    public static synchronized WGServerManager get() {
        if (sManager == null) {
            sManager = new WGServerManager(ApplicationContextProvider.getContext());
        }
        return sManager;
    }

    /** The database exists and holds a full data set (WGDatabaseHelper.isFine). */
    private boolean checkData() {
        return DB_FILE.exists()
                && WGDatabaseHelper.get(mContext).isFine();
    }

    /** Usable data is stored (it stays usable while an update runs). */
    public boolean dataReady() {
        return mDataReady;
    }

    /** Usable data is stored and no download or parse is running. */
    public boolean completed() {
        return !mRunning && mDataReady;
    }

    /** A run is in progress (download or parse). */
    public boolean running() {
        return mRunning;
    }

    /** A fresh import is being parsed: records are inserted without lookup. */
    public boolean importing() {
        return mImporting;
    }

    /** An update is being parsed: records are matched with the stored ones. */
    public boolean updatingDB() {
        return mUpdatingDB;
    }

    /** Starts a download and import, or update, on a worker thread unless one runs. */
    public synchronized void updateWaterwayGuide() {
        if (mRunning) return;
        mRunning = true;
        processedObject = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runUpdate();
            }
        }, "WGUpdate").start();
    }

    private void runUpdate() {
        boolean ok = false;
        try {
            for (String name : FILES) {
                File target = new File(MobileAppConstants.dirWGData, name);
                if (!new FileDownloader(MobileAppConstants.SERVER + "/WG/" + name, target, (String) null).downloadFile() || !target.exists()) {
                    Log.e(TAG, "WG download failed: " + name);
                    return;
                }
            }
            boolean fresh = !mDataReady;
            if (fresh) {
                WGDatabaseHelper.reset(mContext);
                DB_FILE.getParentFile().mkdirs();
                mImporting = true;
            } else {
                mUpdatingDB = true;
            }
            WGJSONParser.generalWaterwayGuideJsonParser();
            WGJSONParser.generalWaterwayGuideReviewsJsonParser();
            mDataReady = checkData();
            ok = mDataReady;
            if (ok) mPrefs.edit().putLong("wg_time", System.currentTimeMillis() / 1000).apply();
        } catch (Exception e) {
            Log.e(TAG, "WG update failed", e);
        } finally {
            mImporting = false;
            mUpdatingDB = false;
            mRunning = false;
            processingReviews = false;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Gec_Event_WGChanged"));
        }
    }

    /** Deletes the database and the downloaded files; the next run imports everything again. */
    public synchronized void deleteWaterwayGuide() {
        if (mRunning) return;
        WGDatabaseHelper.reset(mContext);
        for (String name : FILES) new File(MobileAppConstants.dirWGData, name).delete();
        mDataReady = false;
        mPrefs.edit().putLong("wg_time", 0).apply();
    }

    /** Blocking upload of a new or edited review. True when the server accepted it. */
    public boolean sendUpdatedReview(WGReviewData review) {
        HttpURLConnection conn = null;
        try {
            String body = new Uri.Builder()
                    .appendQueryParameter("id", String.valueOf(review.getRevId()))
                    .appendQueryParameter("markerid", String.valueOf(review.getRefId()))
                    .appendQueryParameter("type", String.valueOf(review.getType()))
                    .appendQueryParameter("title", review.getTitle() == null ? "" : review.getTitle())
                    .appendQueryParameter("review", review.getReview() == null ? "" : review.getReview())
                    .appendQueryParameter("stars", String.valueOf(review.getStars()))
                    .appendQueryParameter("captain", review.getCaptainText() == null ? "" : review.getCaptainText())
                    .build().getEncodedQuery();
            conn = (HttpURLConnection) new URL(MobileAppConstants.SERVER + "/WG/SendReview.php").openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            }
            return "0".equals(new JSONObject(bytes.toString("UTF-8")).optString("error"));
        } catch (Exception e) {
            Log.e(TAG, "WG review upload failed", e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
