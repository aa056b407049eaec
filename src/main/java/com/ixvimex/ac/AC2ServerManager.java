package com.ixvimex.ac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Process-wide link to the ActiveCaptain community server and owner of the local store of its
 * points of interest (SQLite file ACData/activecaptain.sqlite under mobileAssetDir, table ACMARKER).
 *
 * Server calls (base MobileAppConstants.SERVER + "/AC/"; replies are one JSON object, "error":"0" = ok):
 * - Token.php (POST serviceUrl, ticket) -> token, captain: the SSO ticket ACLoginFragment hands over
 *   becomes the sign-in token (pref ac_token), the captain name is shown (pref ac_code).
 * - CheckToken.php (POST token).
 * - Markers.php?since=&lt;s&gt; (GET) -> time, markers [{id, type, name, lat, lon, description, diesel,
 *   gas, show}], deleted [ids]: since 0 gives every point (import), otherwise the changes (update).
 * - CreateMarker.php (POST token, lat, lon, name, type) -> marker {...}.
 * - UserSettings.php (POST token, distunit, depthunit, coordinates).
 * Prefs: ac_code, ac_token, ac_time (server time of the last complete sync, seconds).
 */
public class AC2ServerManager {

    private static final String TAG = "AC2ServerManager";
    private static AC2ServerManager sManager;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final File mDBFile;
    private SQLiteDatabase mDB;
    private volatile boolean mHasData;

    private volatile Thread mWorker;
    private volatile boolean mStop;
    private volatile boolean mDownloading, mImporting, mUpdating;
    private volatile int mPercDownload, mPercImport, mPercUpdate;

    private AC2ServerManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mDBFile = new File(MobileAppConstants.mobileAssetDir + "/ACData/activecaptain.sqlite");
        openStore();
    }

    public static synchronized AC2ServerManager get() {
        if (sManager == null) {
            sManager = new AC2ServerManager(ApplicationContextProvider.getContext());
        }
        return sManager;
    }

    private static String base() {
        return MobileAppConstants.SERVER + "/AC/";
    }

    // ------------------------------------------------------------------ state

    /** Signed in: a captain name and a token are stored (signing out clears ac_code). */
    public boolean connected() {
        return mPrefs.getString("ac_code", "").length() > 0 && mPrefs.getString("ac_token", "").length() > 0;
    }

    /** The local store holds points, so they can be drawn and searched (also during an update). */
    public boolean dataReady() {
        return mHasData;
    }

    /** A complete data set is stored and no download, import or update is running. */
    public boolean completed() {
        return !running() && dataReady() && mPrefs.getLong("ac_time", 0) > 0;
    }

    public boolean running() {
        return mWorker != null;
    }

    public boolean downloading() {
        return mDownloading;
    }

    public boolean importing() {
        return mImporting;
    }

    public boolean updating() {
        return mUpdating;
    }

    public int percDownload() {
        return mPercDownload;
    }

    public int percImport() {
        return mPercImport;
    }

    public int percUpdate() {
        return mPercUpdate;
    }

    // ------------------------------------------------------------------ local store

    /** The open store, or null when no data has been imported. */
    synchronized SQLiteDatabase database() {
        return mHasData ? mDB : null;
    }

    private synchronized void openStore() {
        if (mDB == null && mDBFile.exists()) {
            try {
                mDB = SQLiteDatabase.openDatabase(mDBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                Log.e(TAG, "AC store unreadable", e);
                mDB = null;
            }
        }
        mHasData = mDB != null && DatabaseUtils.queryNumEntries(mDB, "ACMARKER") > 0;
    }

    private synchronized void closeStore() {
        if (mDB != null) mDB.close();
        mDB = null;
        mHasData = false;
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ACMARKER (ID INTEGER PRIMARY KEY, TYPE INTEGER, NAME TEXT, LAT REAL, LON REAL, DESCRIPTION TEXT, DIESEL REAL, GAS REAL, SHOW INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ACMARKER_LAT ON ACMARKER (LAT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ACMARKER_LON ON ACMARKER (LON)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ACMARKER_NAME ON ACMARKER (NAME)");
    }

    private static void storeMarker(SQLiteDatabase db, JSONObject m) {
        db.execSQL("INSERT OR REPLACE INTO ACMARKER (" + AC2MarkerData.COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[]{m.optLong("id"), m.optInt("type"), m.optString("name"), m.optDouble("lat"), m.optDouble("lon"),
                        m.optString("description", ""), m.optDouble("diesel", 0), m.optDouble("gas", 0), m.optInt("show", 1)});
    }

    // ------------------------------------------------------------------ sign-in

    /** Blocking: turns the SSO ticket into the sign-in token. True when the server accepted it. */
    public boolean requestDBActiveCaptainToken(String serviceUrl, String ticket) {
        JSONObject reply = post("Token.php", new String[]{"serviceUrl", serviceUrl, "ticket", ticket});
        if (reply == null || reply.optString("token").isEmpty()) return false;
        mPrefs.edit().putString("ac_token", reply.optString("token"))
                .putString("ac_code", reply.optString("captain", " ")).apply();
        return true;
    }

    /** Blocking: true while the server still accepts the stored token; a refused token is dropped. */
    public boolean checkAccessToken() {
        if (!connected()) return false;
        JSONObject reply = request("CheckToken.php", new String[]{"token", mPrefs.getString("ac_token", "")});
        if (reply == null) return false;
        if (!"0".equals(reply.optString("error"))) {
            mPrefs.edit().remove("ac_token").apply();
            return false;
        }
        return true;
    }

    /** Pushes the user's unit and coordinate settings to the server, off the calling thread, when signed in. */
    public void refreshUserSettings() {
        if (!connected()) return;
        final String[] form = {"token", mPrefs.getString("ac_token", ""),
                "distunit", String.valueOf(mPrefs.getInt("distUnit", 0)),
                "depthunit", String.valueOf(mPrefs.getInt("depthUnit", 0)),
                "coordinates", mPrefs.getString("Seconds", "Minute")};
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("UserSettings.php", form);
            }
        }).start();
    }

    /** Blocking: creates a point on the server and stores the returned point; its id, or -1. */
    long createMarker(myGeoPoint p, String name, int type) {
        if (!connected()) return -1;
        JSONObject reply = post("CreateMarker.php", new String[]{"token", mPrefs.getString("ac_token", ""),
                "lat", String.valueOf(p.getLatitude()), "lon", String.valueOf(p.getLongitude()),
                "name", name == null ? "" : name, "type", String.valueOf(type)});
        JSONObject marker = reply == null ? null : reply.optJSONObject("marker");
        if (marker == null) return -1;
        synchronized (this) {
            if (mDB == null) return -1;
            storeMarker(mDB, marker);
            mHasData = true;
        }
        return marker.optLong("id");
    }

    // ------------------------------------------------------------------ download / import / update

    /** Starts a download and import (no data yet) or update (data stored) on a worker thread. */
    public synchronized void AsyncStartActiveCaptain() {
        if (mWorker != null) return;
        mStop = false;
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, "ACSync");
        mWorker.start();
    }

    /** Blocking form of AsyncStartActiveCaptain; returns when the sync ends (or at once if one runs). */
    public void syncStartActiveCaptain() {
        synchronized (this) {
            if (mWorker != null) return;
            mStop = false;
            mWorker = Thread.currentThread();
        }
        sync();
    }

    /** Stops a running sync; an interrupted first import leaves no data. */
    public void stopActiveCaptain() {
        mStop = true;
        Thread worker = mWorker;
        if (worker != null && worker != Thread.currentThread()) worker.interrupt();
    }

    /** Stops any sync and deletes the local store; the next start downloads everything again. */
    public void deleteActiveCaptain() {
        stopActiveCaptain();
        Thread worker = mWorker;
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeStore();
        SQLiteDatabase.deleteDatabase(mDBFile);
        mPrefs.edit().putLong("ac_time", 0).apply();
        sendChanged();
    }

    private void sync() {
        File tmp = new File(MobileAppConstants.mobileAppTmpDir, "ACMarkers.json");
        boolean ok = false;
        try {
            long since = dataReady() ? mPrefs.getLong("ac_time", 0) : 0;
            mPercDownload = 0;
            mDownloading = true;
            boolean downloaded = download(base() + "Markers.php?since=" + since, tmp);
            mDownloading = false;
            if (!downloaded || mStop) return;
            JSONObject reply = new JSONObject(readFile(tmp));
            if (!"0".equals(reply.optString("error", "0"))) return;
            ok = since == 0 ? importAll(reply) : update(reply);
            if (ok) mPrefs.edit().putLong("ac_time", reply.optLong("time", System.currentTimeMillis() / 1000)).apply();
        } catch (Exception e) {
            Log.e(TAG, "AC sync failed", e);
        } finally {
            mDownloading = false;
            mImporting = false;
            mUpdating = false;
            tmp.delete();
            mWorker = null;
            if (ok) sendChanged();
        }
    }

    private boolean importAll(JSONObject reply) {
        mImporting = true;
        mPercImport = 0;
        closeStore();
        File newFile = new File(mDBFile.getAbsolutePath() + ".new");
        newFile.getParentFile().mkdirs();
        SQLiteDatabase.deleteDatabase(newFile);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(newFile, null);
        JSONArray markers = reply.optJSONArray("markers");
        int n = markers == null ? 0 : markers.length();
        boolean done = false;
        db.beginTransaction();
        try {
            createTable(db);
            for (int i = 0; i < n && !mStop; i++) {
                storeMarker(db, markers.getJSONObject(i));
                mPercImport = (int) (100L * (i + 1) / n);
            }
            if (!mStop) {
                db.setTransactionSuccessful();
                done = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "AC import failed", e);
        } finally {
            db.endTransaction();
            db.close();
        }
        if (done) {
            SQLiteDatabase.deleteDatabase(mDBFile);
            done = newFile.renameTo(mDBFile);
        } else {
            SQLiteDatabase.deleteDatabase(newFile);
        }
        openStore();
        return done && dataReady();
    }

    private boolean update(JSONObject reply) {
        mUpdating = true;
        mPercUpdate = 0;
        JSONArray markers = reply.optJSONArray("markers");
        JSONArray deleted = reply.optJSONArray("deleted");
        int n = (markers == null ? 0 : markers.length()) + (deleted == null ? 0 : deleted.length());
        synchronized (this) {
            if (mDB == null) return false;
            mDB.beginTransaction();
            try {
                int done = 0;
                for (int i = 0; markers != null && i < markers.length() && !mStop; i++, done++) {
                    storeMarker(mDB, markers.getJSONObject(i));
                    mPercUpdate = (int) (100L * (done + 1) / n);
                }
                for (int i = 0; deleted != null && i < deleted.length() && !mStop; i++, done++) {
                    mDB.execSQL("DELETE FROM ACMARKER WHERE ID = ?", new Object[]{deleted.getLong(i)});
                    mPercUpdate = (int) (100L * (done + 1) / n);
                }
                if (mStop) return false;
                mDB.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "AC update failed", e);
                return false;
            } finally {
                mDB.endTransaction();
            }
            mHasData = DatabaseUtils.queryNumEntries(mDB, "ACMARKER") > 0;
        }
        return true;
    }

    private void sendChanged() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Gec_Event_ACChanged"));
    }

    // ------------------------------------------------------------------ HTTP

    /** GET into a file, with percDownload from the announced length. False on any failure or stop. */
    private boolean download(String address, File target) {
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            long total = conn.getContentLengthLong();
            long read = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (mStop) return false;
                    out.write(buffer, 0, count);
                    read += count;
                    if (total > 0) mPercDownload = (int) (100 * read / total);
                }
            }
            mPercDownload = 100;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "AC download failed: " + address, e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Form POST; the reply object when its "error" is "0", else null. */
    private JSONObject post(String script, String[] form) {
        JSONObject reply = request(script, form);
        return reply != null && "0".equals(reply.optString("error")) ? reply : null;
    }

    /** Form POST; the reply object, or null when no valid reply arrived. */
    private JSONObject request(String script, String[] form) {
        HttpURLConnection conn = null;
        try {
            Uri.Builder body = new Uri.Builder();
            for (int i = 0; i < form.length; i += 2) body.appendQueryParameter(form[i], form[i + 1]);
            conn = (HttpURLConnection) new URL(base() + script).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.build().getEncodedQuery().getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            JSONObject reply;
            try (InputStream in = conn.getInputStream()) {
                reply = new JSONObject(readStream(in));
            }
            return reply;
        } catch (Exception e) {
            Log.e(TAG, "AC request failed: " + script, e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readFile(File f) throws java.io.IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readStream(in);
        }
    }

    private static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        return bytes.toString("UTF-8");
    }
}
