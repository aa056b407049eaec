/*
 * Opens a lake list database file stored under a directory the caller supplies, and searches its
 * lakescentroids table by the words of a lake or county name. initializeDatabase must run first to
 * create the single shared helper; until then get returns null. A one-permit semaphore serializes
 * queries. Each query returns a cursor wrapper that turns the current row into a LakeMapInfo
 * holding the name, state, county and coordinates as strings.
 */
package com.ixvimex.support;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class LakesMapsDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Appended to the directory path, so the file is LakesList.sqlite inside that directory.
	 */
	private static final String DB_NAME = "/LakesList.sqlite";
	private static final int VERSION = 1;
	private final String TABLE_NAME = "lakescentroids";
	private final String COLUMN_LAKENAME = "name";
	private final String COLUMN_LONG = "x";
	private final String COLUMN_LAT  = "y";
	private final String COLUMN_STATE = "state";
	private final String COLUMN_COUNTY = "county";
	private SQLiteDatabase mDB = null;
	private static LakesMapsDatabaseHelper sLakesMapsHelper;
	@SuppressWarnings("unused")
	private Context mContext;
	private File mPath = null;
	/**
	 * A fair one-permit semaphore, so only one query is built and run at a time.
	 */
	protected Semaphore dbLock = new Semaphore(1, true);
	public LakeMapInfoCursor queryLakeListByName(String name){
		// The word lake is removed case-insensitively as a leading or trailing word, e.g. "Lake
		// Mary" becomes "Mary" and "Cedar Lake" becomes "Cedar".
		String lowerName = name.toLowerCase();
		String searchName = name;
		if(lowerName.contains("lake "))
			searchName = name.replaceAll("(?i)\\blake ","");
		if(lowerName.contains(" lake"))
			searchName = searchName.replaceAll(" (?i)lake\\b", "");	
			
		searchName = searchName.trim();
		Cursor cursor = null;
		String sqlquery = "";
		String selectionClause = "";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		try {
			dbLock.acquire();
		}
		catch (InterruptedException e) { // no permit was taken
			return null;
		}
		try {
			if(searchName.length() > 0){
				sqlquery = "SELECT " + COLUMN_LAKENAME + ", " + COLUMN_COUNTY + ", " + COLUMN_STATE + ", " + COLUMN_LONG + ", " + COLUMN_LAT + " FROM "+TABLE_NAME + " WHERE ";
				// Each space-separated word adds an ANDed clause, so every word must appear
				// somewhere in the name or start the county. For "big mary" the arguments are
				// %big%, big%, %mary% and mary%.
				String[] searchWords = searchName.split(" ");
				selectionClause = "";
				for(String searchWord:searchWords){
					if(selectionClause.length() > 0)
						selectionClause = selectionClause + " AND (" + COLUMN_LAKENAME + " LIKE ? OR " + COLUMN_COUNTY + " LIKE ?)";
					else
						selectionClause = "(" + COLUMN_LAKENAME + " LIKE ? OR " + COLUMN_COUNTY + " LIKE ?)";
					// name contains the word, county starts with it
					selectionArgs.add("%" + searchWord + "%");
					selectionArgs.add(searchWord + "%");
				}
				if(selectionClause.length() > 0)
					sqlquery += selectionClause;
			}else sqlquery = "SELECT " + COLUMN_LAKENAME + ", " + COLUMN_COUNTY + ", " + COLUMN_STATE + ", " + COLUMN_LONG + ", " + COLUMN_LAT + " FROM "+TABLE_NAME + " WHERE NOT " + COLUMN_LAKENAME + " = ''";
			// The cursor is created while the permit is held but is read by callers after it is
			// released.
			cursor = mDB.rawQuery(sqlquery, selectionArgs.toArray(new String[0]));
		}
		finally {
			// Released once for the single permit taken above, even if the query throws.
			dbLock.release();
		}
		return new LakeMapInfoCursor(cursor);
	}
	// Construction
	private LakesMapsDatabaseHelper(Context context, File path){
		super(context,path.getAbsolutePath() + DB_NAME, null, VERSION);
		// A failed open leaves mDB null instead of throwing out of the constructor.
		try {
			mDB = getReadableDatabase();
		}
		catch (SQLiteException ex) {
			if (mDB != null) {
				mDB.close();
				mDB = null;
			}
		}
	}
	public static LakesMapsDatabaseHelper get() {
		if(sLakesMapsHelper == null)return null;
		return sLakesMapsHelper;
	}
	// Create database
	public static void initializeDatabase(Context context, File path) {
		// Only the first call creates the helper and sets its path; later calls only replace the
		// stored context, whatever path they pass.
		if(sLakesMapsHelper == null){
			sLakesMapsHelper = new LakesMapsDatabaseHelper(context, path);
			sLakesMapsHelper.setPath(path);
			sLakesMapsHelper.mContext = context;
			SQLiteDatabase lakesMapsHelperDbase = sLakesMapsHelper.mDB;
		}else sLakesMapsHelper.mContext = context;
	}
	
	public File getPath() {
		return mPath;
	}

	public void setPath(File path) {
		this.mPath = path;
	}

    public class LakeMapInfoCursor extends CursorWrapper{

        public LakeMapInfoCursor(Cursor cursor) {
            super(cursor);
        }
        /**
         * Returns null when the cursor is not on a row, so callers must move it first. Columns are
         * looked up by name on every call.
         */
        public LakeMapInfo getLakeMapInfo(){
            if(isBeforeFirst() || isAfterLast())
                return null;            
            LakeMapInfo lakeinfo = new LakeMapInfo();
            lakeinfo.setName(getString(getColumnIndex(COLUMN_LAKENAME)));
            lakeinfo.setState(getString(getColumnIndex(COLUMN_STATE)));
            lakeinfo.setCounty(getString(getColumnIndex(COLUMN_COUNTY)));
            lakeinfo.setLongitude(getString(getColumnIndex(COLUMN_LONG)));
            lakeinfo.setLatitude(getString(getColumnIndex(COLUMN_LAT)));
            return lakeinfo;
        }
    }
    public class LakeMapInfo {
    	String mLakeName = new String("");
    	String mState = new String("");
    	String mCounty = new String("");
    	String mX = new String("");
    	String mY = new String("");
    	public String getCounty() {
    		return mCounty;
    	}
    	/**
    	 * Coordinates are stored as text and parsed on each call, so an empty or non-numeric value
    	 * throws NumberFormatException.
    	 */
    	public double getLatitude() {
    		return Double.valueOf(mY);
    	}
    	public double getLongitude() {
    		return Double.valueOf(mX);
    	}
    	public String getName() {
    		return mLakeName;
    	}
    	public String getState() {
    		return mState;
    	}
    	public void setCounty(String County) {
    		mCounty = County;
    	}
    	public void setLatitude(String Latitude) {
    		this.mY = Latitude;
    	}
    	public void setLongitude(String Longitude) {
    		this.mX = Longitude;
    	}
    	public void setName(String Name) {
    		this.mLakeName = Name;
    	}
    	public void setState(String State) {
    		this.mState = State;
    	}
    }
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
