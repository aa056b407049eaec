package com.ixvimex.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ZipManager;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

// Singleton helper that holds the USCG LNM database and keeps it up to date
public class CGDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Fixed path inside the app asset directory; the download task replaces this file.
	 */
	private static final String DB_NAME=MobileAppConstants.mobileAssetDir+"/USCGData/USCGLNM.sqlite";
	
	private static CGDatabaseHelper sDBHelper = null;
	private Context mContext;
	private final static int VERSION = 1;
	private AtomicBoolean alreadyDownloadingDB = new AtomicBoolean(false);
	
    private SQLiteDatabase mDB = null;

    private File mPath = null;
	   
    /**
     * Fair binary semaphore; DownloadTask holds it while closing and swapping mDB.
     */
    protected Semaphore dbLock = new Semaphore(1, true);

	public static CGDatabaseHelper get()
	{
        if(sDBHelper == null)
        	Log.e("USCG LNM DB Helper", "Error the DB has not been created yet");
        
		return sDBHelper;
	}
	
	/**
	 * The first call creates the singleton and, if no database could be opened, forces an update
	 * check, which downloads when the feature is enabled and removes the file otherwise.
	 */
	public static CGDatabaseHelper get(Context c)
	{
        if(sDBHelper == null){
        	sDBHelper = new CGDatabaseHelper(c);
        	sDBHelper.mContext = c;
        	
        	//check for available update
            if(sDBHelper.mDB == null)
            	sDBHelper.updateUSCGLNM(true);//init this DB for the first time or if it has not been opened
        }
        
		return sDBHelper;
	}
	
	
	public static float iconZoomFactor(Context c){
        SharedPreferences prefs = c.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int iconLevel = prefs.getInt("CGIcon", 30);
        
        int value = 70 + iconLevel;
        
        float factor = Math.round(value / 10f) / 10f;

        return factor;
    }
	
	private CGDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
    	
		// The native sqliteX library must be loaded before any database is opened through
		// org.sqlite.
		System.loadLibrary("sqliteX");

		try{
			File orgdb = new File(DB_NAME);
			SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
			
	        if(prefs.getBoolean("USCGEnabled", false)) //make sure to open the DB if it exists
			{
				// A file of 1,000,000 bytes or less is treated as unusable and is not opened.
				if(orgdb.exists() && orgdb.length() > 1000000)
			        mDB = getReadableDatabase();
			}
	        else //the feature is disabled, remove the stored DB
	        {
	        	// With the feature disabled, the stored database file is deleted on startup.
	        	if(orgdb.exists())
	        		orgdb.delete();
	        }
	        
	        File f = new File(MobileAppConstants.mobileAssetDir+"/USCGData");
            if(!f.exists())
                f.mkdirs();
            
        }
        catch(SQLiteException e){
            if(mDB != null)
                mDB.close();

            mDB = null;
        }
	}
	
	public boolean isDownloadingDB()
	{
		return this.alreadyDownloadingDB.get();
	}

	/**
	 * Returns the open database, or null when none is open or the wait is interrupted; callers
	 * then call unlockCG_DB once.
	 */
	public SQLiteDatabase getAndLockCG_DB(){
    	if(mDB != null){
    		try {
				dbLock.acquire();
				SQLiteDatabase db = mDB;
				if(db == null)
					dbLock.release();
				return db;
			} catch (InterruptedException e) {
				return null;
			}
    	}
    	
		return null;
    }
	 
    public void unlockCG_DB(){
    	dbLock.release(); //make sure to unlock		
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	
	
	//The DownloadTask downloads the zipped database, unpacks it and replaces the current DB with it
	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
        	// Download, unzip into the temp folder and remove the zip. Only an extracted
        	// USCGLNM.sqlite leads to the swap.
        	File tmpDir = new File(MobileAppConstants.mobileAppTmpDir);
            if(!tmpDir.exists())
                tmpDir.mkdirs();
        	
        	File dest = new File(MobileAppConstants.mobileAppTmpDir+"/USCGLNM.zip");
        	
            FileDownloader dwnldr = new FileDownloader(com.ixvimex.constants.ServerBase.MAPSERVER + "/GetMyLNM.php", dest, new String(MobileAppConstants.encodedAuthMapServer));
            boolean ret = dwnldr.downloadFile();
        	
        	if(ret){
        		if(dest.exists()){
        			File filedestdir = new File(tmpDir, "USCGLNM.sqlite");
        			ZipManager zipMan = new ZipManager(dest, tmpDir);
                	zipMan.unzip();
                	dest.delete();
                	
                	if(filedestdir.exists()){
                		try {
							// Closing, deleting, renaming and reopening happen under dbLock so
							// queries never see a half-replaced database. If the rename or the
							// reopen fails, this returns false with mDB null.
							dbLock.acquire();
							
	                		//delete the old DB and replace it with the new one, then reopen it
	                		if(mDB != null){  
	                			mDB.close();   //make sure to close it                     
	                 			mDB = null;
	                		}
	                		 
	                		File orgdb = new File(DB_NAME);
	                		if(orgdb.exists())
	                			orgdb.delete();
	
	                		if(filedestdir.renameTo(orgdb)){
	                			mDB = getReadableDatabase();
	                		}
	
	                		return mDB != null;
                		
						} catch (InterruptedException | SQLiteException e) {
							mDB = null;
						}
						finally
						{
							dbLock.release();
						}
                	}

                	return false;
        		}
        	}
        	
			return false;
        	
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	
        	// On success, records the download time used by the 4 h / 24 h check and broadcasts
        	// Gec_Event_USCGDownload. The downloading flag is cleared either way.
        	if(result != false)
        	{
	        	SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
	        	Long currCalendar = Calendar.getInstance().getTimeInMillis();
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putLong("USCGdbDate", currCalendar);
	        	editor.apply();
	
	        	Intent intent = new Intent("Gec_Event_USCGDownload");
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        	}
        	
        	alreadyDownloadingDB.set(false);
        }
    }
	
	public void updateUSCGLNM(boolean forcedUpdate){
		SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		boolean useUSCGLNM = prefs.getBoolean("USCGEnabled", false);
		
		File orgdb = new File(DB_NAME);
		
		if(useUSCGLNM == true)
		{
			Long lastDownloadDate = prefs.getLong("USCGdbDate", 0);
            Long currCalendar = Calendar.getInstance().getTimeInMillis();

            //download when forced, when the DB is missing, or when it is older than 4 hours on wifi / 24 hours on mobile data
            boolean updateExists = (forcedUpdate || ((currCalendar > lastDownloadDate + 4 * 60 * 60 * 1000) && NetworkStatusReceiver.isWifiAvailable(mContext))
            		|| ((currCalendar > lastDownloadDate + 24 * 60 * 60 * 1000) && NetworkStatusReceiver.is3GAvailable(mContext))
            		|| !orgdb.exists());
          
            // compareAndSet allows only one download at a time; a repeated call while one is
            // running does nothing.
            if(updateExists  && this.alreadyDownloadingDB.compareAndSet(false, true))
            {
            	DownloadTask downloadTask = new DownloadTask();
                downloadTask.execute();
            }
		}
		else
		{
			// With the feature off, the file is removed and the same event is sent so listeners
			// refresh.
			if(orgdb.exists())
				orgdb.delete();
			
			//notify that the USCG data has been removed
			Intent intent = new Intent("Gec_Event_USCGDownload");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
    }

}
