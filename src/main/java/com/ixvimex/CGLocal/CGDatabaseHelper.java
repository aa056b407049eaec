package com.ixvimex.CGLocal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ZipManager;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.FileDownloader;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class CGDatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String DB_NAME = MobileAppConstants.mobileAssetDir+"/USCGData/USCGLNM.sqlite";
    public static final String FILE_NAME_GEOJSON = MobileAppConstants.mobileAssetDir+"/USCGData/USCGLNM.geojson";
    /**
     * Read through the app-wide context when the class loads, the same prefs file the
     * context-based lookups use.
     */
    private static final SharedPreferences mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    private AtomicBoolean alreadyDownloadingDB=new AtomicBoolean(false);
    private SQLiteDatabase mDB = null;
    private static CGDatabaseHelper sDBHelper=null;
    private File mPath = null;
    private Context mContext = null;
    protected Semaphore dbLock= new Semaphore(1,true);
    Boolean mSavingDBToJson =false;
// **********************************************************************
    // ********  CONSTRUCTOR:                                    ********
    // **********************************************************************
    private CGDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        try {
            File lnm=new File(DB_NAME);
            SharedPreferences prefs=context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            if(prefs.getBoolean("USCGEnabled", false)){
                // Usable DB file should be over about 1Mb
                if(lnm.exists() && lnm.length()>1000000){
                    mDB = getReadableDatabase();
                }
            }else{
                // When the feature is disabled the DB is removed to free disk space.
                if(lnm.exists()){
                    lnm.delete();
                }
            }
            // Check if the directory path, where the project files will be saved, exists or if not then create it.
            File directory = new File(MobileAppConstants.mobileAssetDir+"/USCGData");
            if(!directory.exists()) {
                directory.mkdirs();
                // Runs after mkdirs so the target directory exists for the copy.
                Utility.checkAndCopyFile(MobileAppConstants.mobileAssetDir+"/USCGLNM.geojson",FILE_NAME_GEOJSON);
            } else {
                Utility.checkAndCopyFile(MobileAppConstants.mobileAssetDir+"/USCGLNM.geojson",FILE_NAME_GEOJSON);
            }
        } catch (SQLiteException e) {
            // Closes a DB opened before the failure so mDB stays null and get() starts a download.
            if (mDB!=null) {
                mDB.close();
            }
            mDB=null;
        }
    } // end constructor
    // **********************************************************************
    // ********  Method:  get                                       ********
    // **********************************************************************
    public static CGDatabaseHelper get(Context context) {
        if(sDBHelper==null){
            sDBHelper=new CGDatabaseHelper(context);
            // The context must be stored before updateUSCGLNM runs, because that method reads
            // mContext and the constructor never sets it.
            sDBHelper.mContext=context;
            // A null DB means the file was missing, under about 1 MB, disabled, or failed to open,
            // so a first-time download is forced.
            if(sDBHelper.mDB==null){
                sDBHelper.updateUSCGLNM(true);
            }
        }
        return sDBHelper;
    } // end method
    // **********************************************************************
    // ********  Method:  get      (overloaded)                     ********
    // **********************************************************************
    public static CGDatabaseHelper get() {
        if(sDBHelper==null){
            // Returns null until get(Context) has built the helper.
            android.util.Log.e("USCG LNM DB Helper", "Error the DB has not been created yet");
        }
        return sDBHelper;
    } // end method
	// **********************************************************************
    // ********  Method:  iconZoomFactor                            ********
    // **********************************************************************
    public static float iconZoomFactor(Context context){
        SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int mSliderVal = prefs.getInt("CGIcon", 30);

        // Set the 'Scaling' factor of the zoom - based on the icon size slider set by the user
        return Math.round((mSliderVal + 70) / 10.0f) / 10.0f;
    } // end method
    // **********************************************************************
    // ********  Method:  getUscgGeoJsonPath                        ********
    // **********************************************************************
    public static String getUscgGeoJsonPath(){
        return FILE_NAME_GEOJSON;
    } // end method
    // **********************************************************************
    // ********  Method:  onCreate                                  ********
    // **********************************************************************
    @Override
	public void onCreate(SQLiteDatabase db) {} // end method
	// **********************************************************************
	// ********  Method:  onUpgrade                                 ********
	// **********************************************************************
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {} // end method

    // **********************************************************************
    // ********  Method:  getAndLockCG_DB                           ********
    // **********************************************************************
    public SQLiteDatabase getAndLockCG_DB(){
        if(mDB!=null){
            try {
                dbLock.acquire();
                SQLiteDatabase db=mDB;
                if(db==null){
                    dbLock.release();
                }
                return db;
            } catch (InterruptedException e) {
                // Returns null when the wait is interrupted, the same as when no DB is open.
                return null;
            }
        }else{
            return null;
        }
    } // end method
    // **********************************************************************
    // ********  Method:  unlockCG_DB                               ********
    // **********************************************************************
    public void unlockCG_DB(){
        dbLock.release();
    } // end method
    // **********************************************************************
    // ********  Method:  isDownloadingDB                           ********
    // **********************************************************************
    public boolean isDownloadingDB(){
        return alreadyDownloadingDB.get();
    } // end method

	// **********************************************************************
	// ********  Method:  updateUSCGLNM                             ********
	// **********************************************************************
	public void updateUSCGLNM(boolean firstTime){
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        File lnm=new File(DB_NAME);
        if(prefs.getBoolean("USCGEnabled", false)){
            Long dbDate=prefs.getLong("USCGdbDate",0);
            Long now= Calendar.getInstance().getTimeInMillis();
            // A stored date of 0 means no download yet, so either network test passes at once. 4
            // hours is 14,400,000 ms and 24 hours is 86,400,000 ms, both within int range.
            if(firstTime ||
                    (now>dbDate+(1000*60*60*4) && NetworkStatusReceiver.isWifiAvailable(mContext)) ||
                    (now>dbDate+(1000*60*60*24) && NetworkStatusReceiver.is3GAvailable(mContext)) ||
                    !lnm.exists()){ // isUpdating=false and its TimeToUpdate
                // compareAndSet lets only one DownloadTask run at a time; onPostExecute clears the
                // flag whether or not the download succeeded.
                if(alreadyDownloadingDB.compareAndSet(false, true)){
                    new DownloadTask().execute();
                }
            }
        }else{
            // Check if the file exists if it does remove it. it will just reduce the available disk space.
            if(lnm.exists()) {
                // Layers are told to reset after the file is gone, since their source data no
                // longer exists.
                lnm.delete();
                //notify the layer Manager to reset
                Intent intent = new Intent("Gec_Event_USCGDownload");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
	} // end method
	// **********************************************************************
	// ********  Inner Sub Class DownloadTask                       ********
	// **********************************************************************
	private class DownloadTask extends AsyncTask<Void,Void,Boolean>{
        // **********************************************************************
        // ********  CONSTRUCTOR                                        ********
        // **********************************************************************
        public DownloadTask(){
        } // end constructor
        // **********************************************************************
        // ********  Method: doInBackground                             ********
        // **********************************************************************
        protected Boolean doInBackground(Void... v){
            // Download a new SQlite DB from server:
            File dir=new File(MobileAppConstants.mobileAppTmpDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String dbZipFile_name = MobileAppConstants.mobileAppTmpDir+"/USCGLNM.zip";
            File dbZipFile=new File(dbZipFile_name);

            FileDownloader downloader=new FileDownloader(com.ixvimex.constants.ServerBase.MAPSERVER + "/GetMyLNM.php",
                    dbZipFile,
                    new String(MobileAppConstants.encodedAuthMapServer), null);
            if(downloader.downloadFile()&& dbZipFile.exists()){
                File sqlite_db=new File(dir, "USCGLNM.sqlite");
                ZipManager zipMgr=new ZipManager(dbZipFile,dir);
                zipMgr.unzip();
                // The zip is deleted right after unzipping, so only the extracted sqlite file
                // stays in the temp directory.
                dbZipFile.delete();
                if (sqlite_db.exists()){
                    try{
                        dbLock.acquire();
                    }catch (InterruptedException e){ // no permit was taken
                        mDB=null;
                        return false;
                    }
                    try{
                        // The new file must not replace the open one, so the current DB is closed
                        // under dbLock before the old file is deleted and the new one renamed in.
                        if(mDB!=null){ // Trying to minimize overlap by closing the current DB for a bit while we move our new file in
                            mDB.close();
                            mDB=null;
                        }
                        File newLNMDB=new File(DB_NAME);
                        if(newLNMDB.exists())newLNMDB.delete();
                        if(sqlite_db.renameTo(newLNMDB)){
                            // Reopening goes through SQLiteOpenHelper, which opens the file at
                            // DB_NAME.
                            mDB=getReadableDatabase();
                        }
                        return mDB!=null;
                    }catch (SQLiteException e){
                        mDB=null;
                    }finally {
                        dbLock.release();
                    }
                }
            }
            // Reached when the download, unzip or interrupted wait fails; onPostExecute then skips
            // the date update, so the next check retries.
            return false;
        } // end method
        // **********************************************************************
        // ********  Method: onPostExecute                              ********
        // **********************************************************************
        protected void onPostExecute(Boolean validDB){
            // notify that the DB has been downloaded and it is good to go.
            if(validDB){
                // save the point features from the DB as GeoJSON
                saveGeoJsonFromDB();
                // we downloaded a corrected version of the DB so lets store a date
                SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
                // Storing the download time throttles the next update to the 4 and 24 hour windows
                // in updateUSCGLNM.
                Long now=Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor prefs_editor = prefs.edit();
                prefs_editor.putLong("USCGdbDate", now);
                prefs_editor.apply();
                //notify the layer Manager to reset
                Intent intent = new Intent("Gec_Event_USCGDownload");
                // Sent only after a good download so layers reload from the new DB.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            // Finally update our flag that we're finished downloading.
            alreadyDownloadingDB.set(false);
        } // end method
    }

    // **********************************************************************
    // ********  Method: saveGeoJsonFromDB                          ********
    // **********************************************************************
    public void saveGeoJsonFromDB(){
        // Keeps a second export from starting while one is still running; the thread clears the
        // flag when it ends.
        if(mSavingDBToJson)return;
        mSavingDBToJson=true;
        new Thread(() -> {
            List<Feature> mPointFeatureList = new ArrayList<>(80000);
            // This local mDB hides the field; the query runs on a worker thread.
            SQLiteDatabase mDB = CGDatabaseHelper.get().getAndLockCG_DB();
            if (mDB != null) {
                android.util.Log.d("USCG","GetFeatures - Navaids");
                Cursor cursor=null;
                try{
                    // Query navaid geometries, skipping status icons 2 and 3 and fog or light symbol types
                    String sql = "SELECT GEOMETRY FROM lnmnavaids WHERE statusicon != ? AND statusicon != ? AND symbtype NOT LIKE ? AND symbtype not LIKE ?";
                    // The LIKE patterns match any symbtype that starts with FOG or LIGHT.
                    String[] selectArgs = new String[]{"2", "3", "FOG%", "LIGHT%"}; // Need '%' wildcard

                    // Query the db and assign a cursor to it
                    cursor = mDB.rawQuery(sql, selectArgs);
                    while (cursor.moveToNext()) {
                        // Build a Point feature from the first position of each navaid
                        byte[] blob = cursor.getBlob(0);
                        if (blob != null && blob.length > 0) {
                            // Get the geometry from LNM
                            List<List<myGeoPoint>> locList= myGeometryMath.getGeometryFromBlob(blob);
                            if(locList!=null && !locList.isEmpty()){
                                // Only the first point of the first part is kept, so each navaid
                                // becomes a single Point feature.
                                myGeoPoint mloc=locList.get(0).get(0);
                                if(mloc!=null){
                                    mPointFeatureList.add(Feature.fromGeometry(Point.fromLngLat(mloc.getLongitude(), mloc.getLatitude())));
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(cursor!=null)cursor.close();
                    CGDatabaseHelper.get().unlockCG_DB();
                }
                // An empty result leaves the existing GeoJSON file untouched instead of writing an
                // empty collection.
                if(!mPointFeatureList.isEmpty()){
                    FeatureCollection mGeoJson = FeatureCollection.fromFeatures(mPointFeatureList);
                    String collection = mGeoJson.toJson();
                    FileWriter file = null;
                    try {
                        File mFile = new File(CGDatabaseHelper.getUscgGeoJsonPath());
                        file = new FileWriter(mFile);
                        file.write(collection);
                        file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(file!=null){
                            try { file.close(); } catch (IOException ignored) { }
                        }
                    }
                }
            }
            File mFile = new File(CGDatabaseHelper.getUscgGeoJsonPath());
            // Falls back to the GeoJSON bundled in the app assets when no file exists yet, e.g.
            // when the DB could not be opened.
            if(!mFile.exists()){
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = mContext.getAssets().open("USCGLNM.geojson");
                    os = new FileOutputStream(mFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    is.close();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(is!=null){
                        try { is.close(); } catch (IOException ignored) { }
                    }
                    if(os!=null){
                        try { os.close(); } catch (IOException ignored) { }
                    }
                }
            }
            // Cleared last so a new export can start only after both the write and the asset copy
            // are done.
            mSavingDBToJson=false;
        }).start();
    }

    // **********************************************************************
    // ********  Method: setUSCGEnabled                             ********
    // **********************************************************************
    public void setUSCGEnabled(boolean isEnabled){
        SharedPreferences prefs = mPrefs;
        if (isEnabled != prefs.getBoolean("USCGEnabled", false)){
            // Set the new preference for the setting and save it to the prefs file
            prefs.edit().putBoolean("USCGEnabled", isEnabled).apply();
            // If buoys or NOAA buoys are being used then we need to reset routing
            if(prefs.getBoolean("USCGBuoy", true) || prefs.getInt("USCGNoaa",0)==2){
                // SmartRoutingManager may not exist yet; without it there is no routing to reset.
                if(SmartRoutingManager.get()!=null){
                    // Since were changing the dynamically detected conditions, send a null cluster
                    SmartRoutingManager.get().resetSmartRouting(null);
                }
            }
        }
    } // end method
    // **********************************************************************
    // ********  Method:  setUSCGDisplayBuoy                        ********
    // **********************************************************************
    public void setUSCGDisplayBuoy(boolean show_buoys){
        SharedPreferences prefs = mPrefs;
        // getBoolean defaults to true, so a missing key with show_buoys true would look unchanged;
        // the contains check makes sure the value is stored anyway.
        if (show_buoys != prefs.getBoolean("USCGBuoy", true) || !prefs.contains("USCGBuoy")){
            // Set the new preference for the setting and save it to the prefs file
            prefs.edit().putBoolean("USCGBuoy", show_buoys).apply();
            if(SmartRoutingManager.get()!=null){
                // Since were changing the dynamically detected conditions, send a null cluster
                SmartRoutingManager.get().resetSmartRouting(null);
            }
        }
    } // end method
    // **********************************************************************
    // ********  Method:  setDisplayNOAABuoy                        ********
    // **********************************************************************
    public void setDisplayNOAABuoy(int newSetting){
        SharedPreferences prefs = mPrefs;
        int noaaSetting=prefs.getInt("USCGNoaa",0);
        if (newSetting != noaaSetting){
            // save the new NOAA display setting
            prefs.edit().putInt("USCGNoaa", newSetting).apply();
            // If the noaa buoys are removed from routing or added to routing then lets reset the smart GPS
            if(newSetting==2 || noaaSetting==2){
                if(SmartRoutingManager.get()!=null){
                    // Since were changing the dynamically detected conditions, send a null cluster
                    SmartRoutingManager.get().resetSmartRouting(null);
                }
            }
        }
    } // end method
} // end class
