/*
 * Gives shared, serialized access to a ready-made SQLite file of app and subscription records,
 * since onCreate and onUpgrade do nothing. initializeDatabase must run once before get(), which
 * returns null until then, and construction opens the file under the given directory. Every query
 * and the file swap in updateDBApplist first take the single permit of dbLock, so a lookup never
 * runs while the file is being closed and replaced. Lookups filter by bundle identifier and by a
 * TYPE pattern chosen from the app type, and subscription versions fall back to "12".
 */
package com.ixvimex.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvimex.constants.MobileAppConstants;

import java.io.File;
import java.util.concurrent.Semaphore;

public class AppsListDatabaseHelper extends SQLiteOpenHelper {
	// singleton design pattern
	private static AppsListDatabaseHelper singleton = null;
	// File location
	private File mPath;
	// DB object to be opened
	private SQLiteDatabase mDB;

    private static final int VERSION = 1;
	private static final String DB_NAME = "/AppsList.GEC";
    // Context
    private Context mContext;
    /**
     * Fair, so threads waiting for the single permit receive it in arrival order.
     */
    protected Semaphore dbLock;// DB is shared between threads so 1 permit is required

    /**
     * Fields start as empty strings and are overwritten only by non-NULL column values, so a found
     * row never yields null fields.
     */
    public class AppInfo{

        String mAppName = new String("");
        String mAreaName = new String("");
        String mLinkAndroid = new String("");

        public String getAreaName() {
            return mAreaName;
        }

        public void setAreaName(String AreaName) {
            this.mAreaName = AreaName;
        }

        public String getLinkAndroid() {
            return mLinkAndroid;
        }

        public void setLinkAndroid(String mLinkAndroid) {
            this.mLinkAndroid = mLinkAndroid;
        }

        public String getAppName() {
            return mAppName;
        }

        public void setAppName(String mAppName) {
            this.mAppName = mAppName;
        }//end setAppName

    }// end AppInfo

	// DATABASE DEFINITIONS

    private final String TABLE_NAME = "AppInfo";
    private final String COLUMN_APP_NAME = "APP_NAME";
    private final String COLUMN_BUNDLE_IDENTIFIER = "BUNDLE_IDENTIFIER";
    private final String COLUMN_LINK_IOS = "LINK_IOS";
    private final String COLUMN_LINK_IPAD = "LINK_IPAD";
    private final String COLUMN_LINK_ANDROID = "LINK_ANDROID";
    private final String COLUMN_AREA_NAME = "AREA_NAME";
    private final String COLUMN_TYPE = "TYPE";

    /**
     * This table may be missing from a given file; getSubscriptionVersion checks sqlite_master
     * before querying it.
     */
    private final String SUBSCRIPTIONS_TABLE = "android_subscriptions";
    private final String COLUMN_SUBS_BUNDLEID = "bundle_id";
    private final String COLUMN_SUBS_INAPPID = "inapp_id";
    private final String COLUMN_SUBS_LASTVERSION = "lastversion";

	/**
	 * The absolute directory path plus DB_NAME becomes the database name, which SQLiteOpenHelper
	 * treats as a full file path. Opening is forced here, and if it throws SQLiteException, mDB
	 * stays null.
	 */
	private AppsListDatabaseHelper(Context context, File path){
		super(context, path.getAbsolutePath() + DB_NAME, null, VERSION);
		mDB = null;
		mPath = null;
		dbLock = new Semaphore(1, true);
		// Let's force creating or open database at this point
		try{
			mDB = getReadableDatabase();
		} catch (SQLiteException e){
			if (mDB != null) {
				mDB.close();}
			mDB = null;
		}
	}

	/**
	 * Only the first call builds the helper and records the path; later calls just replace the
	 * stored context, so a different path passed later has no effect.
	 */
	public static void initializeDatabase(Context context, File path) {
		if (null == singleton){
			singleton = new AppsListDatabaseHelper(context, path);
			singleton.setPath(path);
			singleton.mContext=context;
			SQLiteDatabase db = singleton.mDB;
		}
		else {
			singleton.mContext=context;
		}
	}

	public static AppsListDatabaseHelper get(){
		return singleton;
	}

	public File getPath(){
		return mPath;
	}
	public void setPath(File path){
		mPath = path;
	}
    @Override
    public void onCreate(SQLiteDatabase db) {
        return;
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
	}

	/**
	 * TYPE is matched with LIKE: TerraMap looks for a T anywhere in it, AquaMap looks for R when
	 * APPMAPSTYPE is "Raster" and M otherwise, and LakeMap looks for L. For a TYPE of "TR",
	 * TerraMap and Raster AquaMap match but LakeMap does not. Any other app type keeps the empty
	 * pattern, which matches only an empty TYPE.
	 */
	public AppInfo getInfoForArea(String areaBundleIndetifier){
		String typePattern=new String("");
		AppInfo workingApp=new AppInfo();
		// Check on defined Application Type
		switch(MobileAppConstants.APPTYPE){
			case "TerraMap":typePattern="%T%";break;
			case "AquaMap":
                // select Raster or Vector Aquamap versions
                if (MobileAppConstants.APPMAPSTYPE.equals("Raster")){
                    typePattern="%R%";
                } else {typePattern="%M%";}
                break;
			case "LakeMap":typePattern="%L%";break;
			default:break;
		}
		// The limit argument "1" asks for at most one row; with no match, the method releases the
		// permit and returns null.
		try {
            dbLock.acquire();
			//get
			Cursor cursor = mDB.query(TABLE_NAME,
                        new String[]{COLUMN_APP_NAME, COLUMN_AREA_NAME, COLUMN_LINK_ANDROID},
                        COLUMN_BUNDLE_IDENTIFIER + " = ? AND " + COLUMN_TYPE + " LIKE ?",
                        new String[]{areaBundleIndetifier,typePattern},
                        null, null, null,"1");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// getColumnIndex resolves names against the three projected columns, so they must
				// stay in the projection above.
				if (cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)) != null) {
					workingApp.setAppName(cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)));
				}
				if (cursor.getString(cursor.getColumnIndex(COLUMN_AREA_NAME)) != null) {
					workingApp.setAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_AREA_NAME)));
				}
				if (cursor.getString(cursor.getColumnIndex(COLUMN_LINK_ANDROID)) != null) {
					workingApp.setLinkAndroid(cursor.getString(cursor.getColumnIndex(COLUMN_LINK_ANDROID)));
				}
				//close cursor and release
				cursor.close();
                // On a match, the permit is released here before returning; every other path that
                // holds it releases it after the try, or in the catch when the query fails.
                dbLock.release();
                // returns info
				return workingApp;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (InterruptedException e) { // no permit was taken
            return null;
        } catch (RuntimeException e) { //release mutex in case of error
            dbLock.release();
            throw e;
        }
        dbLock.release();
        return null;
	}
	// get all areas
    public AppInfo getAllInfoForArea(String areaBundleIdentifier){

        // Uses the same filter as getInfoForArea but with no row limit; still, only the first row
        // of the cursor is copied into the result.
        String typePattern=new String("");
        AppInfo workingApp=new AppInfo();
        // Check on define Application Type
        switch(MobileAppConstants.APPTYPE){
            case "TerraMap":typePattern="%T%";break;
            case "AquaMap":
                // select Raster or Vector Aquamap versions
                if (MobileAppConstants.APPMAPSTYPE.equals("Raster")){
                    typePattern="%R%";
                } else {typePattern="%M%";}
                break;
            case "LakeMap":typePattern="%L%";break;
            default:break;
        }
        try {
            dbLock.acquire();
            //get
            Cursor cursor = mDB.query(TABLE_NAME,
                    new String[]{COLUMN_APP_NAME, COLUMN_AREA_NAME, COLUMN_LINK_ANDROID},
                    COLUMN_BUNDLE_IDENTIFIER + " = ? AND " + COLUMN_TYPE + " LIKE ?",
                    new String[]{areaBundleIdentifier,typePattern},
                    null, null, null,null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)) != null) {
                    workingApp.setAppName(cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)));
                }
                if (cursor.getString(cursor.getColumnIndex(COLUMN_AREA_NAME)) != null) {
                    workingApp.setAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_AREA_NAME)));
                }
                if (cursor.getString(cursor.getColumnIndex(COLUMN_LINK_ANDROID)) != null) {
                    workingApp.setLinkAndroid(cursor.getString(cursor.getColumnIndex(COLUMN_LINK_ANDROID)));
                }
                //close cursor and release
                cursor.close();
                dbLock.release();
                // returns info
                return workingApp;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (InterruptedException e) { // no permit was taken
            return null;
        } catch (RuntimeException e) { //release mutex in case of error
            dbLock.release();
            throw e;
        }
        dbLock.release();
        return null;
    }


	// replace the current database with the downloaded one

    public void updateDBApplist( File newdbpath) {
        // Holding the permit for the whole swap keeps lookups from querying a closed or
        // half-replaced database.
        try {
            dbLock.acquire();
            // The open handle is closed before its file is deleted and renamed over;
            // getReadableDatabase then opens whatever file now sits at the helper's path.
            if (mDB != null) mDB.close();
            // delete older file
            File oldFile = new File(MobileAppConstants.mobileAssetDir+ DB_NAME);

            oldFile.delete();
            // move new file over it
            newdbpath.renameTo(oldFile);
            mDB = getReadableDatabase();
            dbLock.release();
        } catch (InterruptedException e) { // no permit was taken
            return;
        } catch (RuntimeException e) { //release mutex in case of error
            dbLock.release();
            throw e;
        }
    }


    // try to get a version for accessor
    public String getSubscriptionVersion(String productReference) {
        // Built as gec.<lowercased bundleID>.<productReference>; for bundleID "Abc" and reference
        // "pro" it is gec.abc.pro.
        String fullsubsdscrid;
        String returnValue = "12";
        // default is 12 when no version is found in the database
 		Boolean tableExists = false;
        // get full subscrid identifier
        fullsubsdscrid="gec." + MobileAppConstants.bundleID.toLowerCase() +"." + productReference ;
        //check if table exists
        try {
            // The table check and the version query take the permit separately, and the finally
            // block releases it between them.
            dbLock.acquire();
        } catch (InterruptedException e) { // no permit was taken
            return returnValue;
        }
        Cursor cursor;
        try {
            // sqlite_master lists every table of the open file, so any returned row means the
            // subscription table exists.
            cursor = mDB.rawQuery("select tbl_name from sqlite_master where tbl_name = '" + SUBSCRIPTIONS_TABLE + "'", null);
            //check if count > 0
            if (cursor != null){
                if(cursor.getCount() > 0) {
                    cursor.close();
                    tableExists = true;
                }
                cursor.close();
            }
        } finally {
            dbLock.release();
        }

        if (tableExists) {
            try {
                // Only reached when the table was found; otherwise the default is returned without
                // a second query.
                dbLock.acquire();
                // get
                cursor = mDB.query(SUBSCRIPTIONS_TABLE,
                        new String[]{COLUMN_SUBS_LASTVERSION},
                        COLUMN_SUBS_INAPPID + " = ?" ,
                        new String[]{fullsubsdscrid},
                        null, null, null, null);
                // When several rows share the in-app id, the first is used; a NULL version or no
                // row leaves the default.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (cursor.getString(cursor.getColumnIndex(COLUMN_SUBS_LASTVERSION)) != null) {
                        returnValue=cursor.getString(cursor.getColumnIndex(COLUMN_SUBS_LASTVERSION));
                    }
                    //close cursor
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (InterruptedException e) { // no permit was taken
                return returnValue;
            } catch (RuntimeException e) { //release mutex in case of error
                dbLock.release();
                throw e;
            }
            dbLock.release();
        }
        return returnValue;
    }
}
