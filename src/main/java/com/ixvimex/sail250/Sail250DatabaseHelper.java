/*
 * Keeps one shared read-only connection to a Sail 250 SQLite file and replaces that file in the
 * background from a zipped copy on the server. get(Context) builds the single instance and, when
 * no connection could be opened, calls updateSail250(true). That method decides whether a
 * DownloadTask should run, going by the enabled flag, the time since the last success, the network
 * type and whether the file exists. The task downloads with the last stored ETag, unzips into the
 * temp dir and, while holding dbLock, closes the connection, swaps the file and reopens it.
 * Readers pair getAndLockCG_DB with unlockCG_DB so the swap never happens under them.
 */
package com.ixvimex.sail250;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ZipManager;
import com.ixvimex.support.FileDownloader;
import com.ixvimex.support.NetworkStatusReceiver;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * gestisce il download, scompattamento e aggiornamento
 * collegamento ai dati sul database sqlLight
 *
 */

public class Sail250DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "Sail250DatabaseHelper";
    private static final int VERSION = 1;
    /**
     * Absolute path under the asset dir; the constructor and the download task both treat it as
     * the live database file.
     */
    private static final String DB_NAME_SAIL250 = MobileAppConstants.mobileAssetDir + "/USCGData/Sail4th250.sqlite";
    /**
     * Read when the class loads, so ApplicationContextProvider must already hold a context by
     * then.
     */
    private static final SharedPreferences  mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

    private static Sail250DatabaseHelper sDBHelper = null;

    private Context mContext;
    /**
     * True from the moment updateSail250 starts a DownloadTask until onPostExecute, so at most one
     * download runs at a time.
     */
    private AtomicBoolean alreadyDownloadingDB = new AtomicBoolean(false);
   
    //semaforo per accedere al db
    protected Semaphore dbLock = new Semaphore(1, true);

    private File mPath = null;
    private SQLiteDatabase mDB = null;

    public static Sail250DatabaseHelper get(Context context) {
        if (sDBHelper == null) {
            sDBHelper = new Sail250DatabaseHelper(context);
            // mContext is set only after the constructor returns and before updateSail250 runs,
            // because updateSail250 reads it.
            sDBHelper.mContext = context;
            // Only a first creation reaches here; a forced update starts when the constructor left
            // no connection open, as with the feature disabled or the file missing or too small.
            if (sDBHelper.mDB == null )
                sDBHelper.updateSail250(true);
        }
        return sDBHelper;
    }

    /**
     * Logs and returns null when get(Context) has not run yet, so callers must check the result.
     */
    public static Sail250DatabaseHelper get() {
        if (sDBHelper == null) {
            Log.e("Sail 250 DB Helper", "Error the DB has not been created yet");
        }
        return sDBHelper;
    }

    /**
     * Maps the stored size setting (default 30) to a scale in tenths: (value + 70) / 10, rounded,
     * then / 10. Default 30 gives 100, 10, 10, 1.0; 45 gives 115, 11.5, 12, 1.2; 0 gives 0.7.
     */
    static public float iconZoomFactor(Context context) {
        float zoomFactor = 1;
        zoomFactor = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getInt("Sail250IconSize", 30);
        zoomFactor = zoomFactor + 70;
        zoomFactor = zoomFactor / 10;
        zoomFactor = Math.round(zoomFactor);
        zoomFactor = zoomFactor / 10;
        return zoomFactor;
    }


    /**
     * Opens the file only when the feature is enabled and the file exists and exceeds 100000
     * bytes; when disabled the file is deleted. Either way the USCGData directory is created so a
     * later rename into it has a target, and a SQLiteException leaves mDB null.
     */
    private Sail250DatabaseHelper(Context context) {
        super(context, DB_NAME_SAIL250, null, VERSION);
        File dbFile = null;
        try {
            dbFile = new File(DB_NAME_SAIL250);
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            if (sharedPrefs.getBoolean("Sail250Enabled",false)) {

                if (dbFile.exists() && dbFile.length() > 100000) {
                   mDB = getReadableDatabase();
                }
            } else {
                    if  (dbFile.exists() ) dbFile.delete();
            }
            File dirFile = new File(MobileAppConstants.mobileAssetDir + "/USCGData");
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }catch(SQLiteException e){
            if (mDB != null)
                mDB.close();
            mDB = null;
        }
    }

    /**
     * Returns null when no database is open or the wait for the lock is interrupted. Otherwise the
     * lock stays held until unlockCG_DB.
     */
    public SQLiteDatabase getAndLockCG_DB() {
        if (mDB != null) {
            try {
                dbLock.acquire();
                SQLiteDatabase db = mDB;
                // Read again after acquiring, because DownloadTask may have closed and nulled mDB
                // while this thread waited; the permit is given back at once, so a null result
                // never needs unlocking.
                if (db == null) {
                    dbLock.release();
                }
                return db;
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Call only after a non-null getAndLockCG_DB; each extra release adds a permit and lets two
     * holders in.
     */
    public void unlockCG_DB() {
        dbLock.release();
    }


    public boolean isDownloadingDB() {
        return alreadyDownloadingDB.get();
    }

    public void updateSail250(boolean overrideTimeUpdate) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        File dbFile = new File(DB_NAME_SAIL250);
        if (sharedPrefs.getBoolean("Sail250Enabled", false)) {
            Long dbUpdateDateMillis = sharedPrefs.getLong("Sail250dbDate", 0);
            Long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            // Starts a download when forced, after 30 minutes on Wi-Fi, after 60 minutes on mobile
            // data, or when the file is missing. With no stored date (0), any timed check passes
            // on a connected network. compareAndSet is evaluated last, so the flag is claimed only
            // when a download really starts.
            if ((overrideTimeUpdate ||
                    (currentTimeMillis > (dbUpdateDateMillis + (30 * 60 * 1000)) && NetworkStatusReceiver.isWifiAvailable(mContext)) ||
                    (currentTimeMillis > (dbUpdateDateMillis + (60 * 60 * 1000)) && NetworkStatusReceiver.is3GAvailable(mContext)) || !dbFile.exists())
                    && alreadyDownloadingDB.compareAndSet(false, true)) {
                (new DownloadTask()).execute();
            }
        } else {
            // When disabled, clears the stored ETag so the next download starts without one,
            // deletes the file and sends the same broadcast a finished download sends.
            mPrefs.edit().remove("Sail250EtagLastDBDownload").apply();
            if (dbFile.exists()) {
                dbFile.delete();
                Intent broadIntent = new Intent("Gec_Event_Sail250Download");

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadIntent);
            }
        }
    }

    /**
     * Writes the enabled flag only when it changes and records the first enabling. When enabling
     * with neither display preference set, it turns on data display and activates
     * Sail250TallShipsManager; no download is started here.
     */
    public void setSail250Enabled(boolean b_sail250Enabled) {

        SharedPreferences sharedPrefs = mPrefs;
        Boolean hasDb = sharedPrefs.getBoolean("Sail250Enabled",false);
        if (b_sail250Enabled != hasDb)
            sharedPrefs.edit().putBoolean("Sail250Enabled", b_sail250Enabled).apply();
        //se si abilita vedo che e la prima volta
        if (b_sail250Enabled && !sharedPrefs.getBoolean("Sail250EnabledOnce",false))
            sharedPrefs.edit().putBoolean("Sail250EnabledOnce", b_sail250Enabled).apply();

        if (b_sail250Enabled && !sharedPrefs.getBoolean("Sail250DisplayData",false) && !sharedPrefs.getBoolean("Sail250ShipDisplay",false)) {
            sharedPrefs.edit().putBoolean("Sail250DisplayData", b_sail250Enabled).apply();
            Sail250TallShipsManager.get().setIsActive(b_sail250Enabled);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            File mobileAppFileDir = new File(MobileAppConstants.mobileAppTmpDir);
            if (!mobileAppFileDir.exists()) {
                mobileAppFileDir.mkdirs();
            }
            String saveDBFilePath = MobileAppConstants.mobileAppTmpDir + "/Sail4th250.zip";


            String lastEtag = mPrefs.getString("Sail250EtagLastDBDownload", null);
            boolean ret = false;
            File saveDBFile = new File(saveDBFilePath);
            boolean tres = true;

            if (lastEtag != null)
                Log.d(TAG,"ETAG richiesto download con etag " + lastEtag);
            else
                Log.d(TAG,"ETAG richiesto download con etag null");

            FileDownloader fdAM = new FileDownloader(com.ixvimex.constants.ServerBase.MAPS + "/Other/Sail4th250.zip",
                    saveDBFile,
                    new String(MobileAppConstants.encodedAuthMapServer), lastEtag);
            tres = fdAM.downloadFile();
            // If the downloader succeeds but writes no zip, ret stays true, so onPostExecute still
            // stamps the date and broadcasts.
            ret = tres;
            // The new ETag is stored only when the downloader reports success, the zip exists
            // on disk and the unpacked file has been renamed into place.
            if (tres && saveDBFile.exists()) {
                ret = false;
                String etag = fdAM.getLastETag();
                 //aggiorno l'etag
                if (etag != null) {
                    Log.d(TAG, "ETAG nuovo " + etag);
                } else {
                    Log.d(TAG, "ETAG è nullo ");
                }
                // The zip is expected to hold Sail4th250.sqlite at its top level, which unzips
                // into the temp dir.
                File nuovoFile = new File(mobileAppFileDir,"Sail4th250.sqlite");
                   //travasa il contenuto nel db cioe' unzippa..

                ZipManager zman = new ZipManager(saveDBFile,mobileAppFileDir);
                zman.unzip();
                // The zip is deleted right after unpacking, whether or not the database file came
                // out.
                saveDBFile.delete();

                if (nuovoFile.exists()){

                        try {
                            // Holding the only permit means no reader has the old connection while
                            // it is closed, the file is replaced and a new connection is opened;
                            // this blocks until the current reader unlocks.
                            dbLock.acquire();
                            if (mDB != null) {
                                mDB.close();
                                mDB = null;
                            }
                            //prova rinominando e riconnettendo il db
                            File vecchioFile = new File(DB_NAME_SAIL250);
                            if (vecchioFile.exists())
                                vecchioFile.delete();
                            else
                                Log.d(TAG, " dbfile not existing");

                            // If the rename fails, the old file is already gone, mDB stays null
                            // and ret stays false.
                            if (nuovoFile.renameTo(vecchioFile)) {
                                mDB = getReadableDatabase();
                                if (etag != null)
                                    mPrefs.edit().putString("Sail250EtagLastDBDownload", etag).apply();
                                ret = true;
                            }
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Exception downloading file " + e.getMessage());

                            mDB = null;
                        }finally {
                            dbLock.release();
                        }
                }else{
                    Log.d(TAG, " tmpdbfile not existing");
                }
            }
                return ret;
        }

        @Override
        protected void onPostExecute(Boolean bres) {
            // Runs on the main thread; a failed result leaves the date unchanged, so the timed
            // checks in updateSail250 keep retrying.
            if (bres) {
                //aggiorna il timestamp
                SharedPreferences sharedPrefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
                Long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("Sail250dbDate", currentTimeMillis);
                editor.apply();
                Intent mIntent = new Intent("Gec_Event_Sail250Download");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
            }
            // Reset in every case so a later updateSail250 can start another download.
            alreadyDownloadingDB.set(false);
        }

    }

    /**
     * Empty because the schema arrives inside the downloaded file; nothing is created or migrated
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
