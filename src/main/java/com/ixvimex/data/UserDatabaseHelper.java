/*
 * Stores the app's user data in one SQLite database: markers, tracks with their recorded points,
 * routes, parent/child links between items, and imported external files. Callers reach it through
 * the single shared helper returned by get(). Each item first gets a row in the userdata table,
 * and that row's _id becomes the key of a matching row in the marker, track or route table.
 * Inserts therefore write the userdata row first, and deletes remove it last. Query methods return
 * cursor wrappers whose getters rebuild model objects from the current row, and several of those
 * getters run more queries on this helper for links, track points and external files. onCreate
 * builds schema version 10 directly, onUpgrade brings each older version to the same columns, and
 * both end by calling createIndex.
 */
package com.ixvimex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.ixvimex.GCInterface.myGeoPoint;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * SQLiteOpenHelper opens the database lazily: the first getReadableDatabase or getWritableDatabase
 * call runs onCreate for a new file or onUpgrade for an older version, and every method here
 * reaches the database through those two calls.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Schema version given to SQLiteOpenHelper. Every onUpgrade branch requires newVersion to be
	 * exactly 10, so raising this number without adding branches would let an existing file be
	 * stamped with the new version while none of its tables change.
	 */
	private static final int VERSION = 10;
	private static final String DB_NAME = "userdata.sqlite";
	/**
	 * The one instance handed out by get(). It is created on the first call and then reused,
	 * together with the Context passed on that call.
	 */
	private static UserDatabaseHelper sUserDatabaseHelper;
	
	/**
	 * Values written to the enttype column to record which detail table (marker, track or route)
	 * holds the rest of a userdata row. The list and count queries filter on them, and
	 * UserDataCursor copies the stored value into the model.
	 */
	public static final int ENTITY_TYPE_MARKER = 1;
	public static final int ENTITY_TYPE_TRACK = 2;
	public static final int ENTITY_TYPE_ROUTE = 3;
	
	/**
	 * Common parent table for markers, tracks and routes. Its autoincrement _id is the key that
	 * the marker, track, route, track point, belonging_to and ef_userdata tables store in their
	 * own id columns.
	 */
	private static final String TABLE_USERDATA = "userdata";
	private static final String COLUMN_USERDATA_ID = "_id";
	private static final String COLUMN_USERDATA_ENTITY_TYPE = "enttype";
	private static final String COLUMN_USERDATA_NAME = "name";
	private static final String COLUMN_USERDATA_DESCRIPTION = "description";
	/**
	 * Holds the start date as epoch milliseconds, from Timestamp.getTime() on insert and wrapped
	 * in a new Timestamp on read. queryUserDatas orders by it with the newest first.
	 */
	private static final String COLUMN_USERDATA_START_DATE = "created";
	private static final String COLUMN_USERDATA_COLOR = "color";
	private static final String COLUMN_USERDATA_ISUSER = "isuser";
	/**
	 * Items with 1 are listed on their own: queryMarkers, queryVisibleMarkers,
	 * totalNumberOfMarkers and queryUserDatas return only such rows. The upgrades fill it from the
	 * name, using 1 for a non-empty name and 0 for an empty one.
	 */
	private static final String COLUMN_USERDATA_ISSTANDALONE = "is_standalone";
	/**
	 * updateUserDataEnableById writes 0 or 1 here, and queryUserDatas leaves out rows holding 1.
	 */
	private static final String COLUMN_USERDATA_ISDISABLED = "is_disabled";
	/**
	 * The visible-only queries for markers, tracks and routes require this to be 1.
	 */
	private static final String COLUMN_USERDATA_SHOW = "show";

	/**
	 * One row per marker. It has no key of its own: marker_id holds the _id of the marker's
	 * userdata row, and the query methods join the two tables on that column.
	 */
	private static final String TABLE_MARKER = "marker";
	private static final String COLUMN_MARKER_ID = "marker_id";
	private static final String COLUMN_MARKER_LATITUDE = "latitude";
	private static final String COLUMN_MARKER_LONGITUDE = "longitude";
	private static final String COLUMN_MARKER_ALTITUDE = "altitude";
	private static final String COLUMN_MARKER_ISDESTINATION = "isdestination";
	private static final String COLUMN_MARKER_ISPRIORITY = "ispriority";
	private static final String COLUMN_MARKER_IMAGE = "image" ;
	/**
	 * Holds four enum ordinals joined by commas, written by encodeSmartRouteInfo and split again
	 * by MarkerCursor.decodeSmartRouteInfo, in the order edit type, connector edit type, issue
	 * type, issue level.
	 */
	private static final String COLUMN_MARKER_SMARTROUTEINFO = "smartrouteinfo" ;
	
	/**
	 * One row per track holding its computed statistics, keyed by track_id, which equals the
	 * track's userdata _id. The recorded points live in the track_point table.
	 */
	private static final String TABLE_TRACK = "track";
	private static final String COLUMN_TRACK_ID = "track_id";
	private static final String COLUMN_TRACK_TOTALDISTANCE = "totaldistance";
	private static final String COLUMN_TRACK_MAXSPEED = "maxspeed";
	private static final String COLUMN_TRACK_AVGSPEED = "avgspeed";
	private static final String COLUMN_TRACK_MINSPEED = "minspeed";
	private static final String COLUMN_TRACK_ALTITUDEMAX = "altitudemax";
	private static final String COLUMN_TRACK_ALTITUDEMIN = "altitudemin";
	private static final String COLUMN_TRACK_ALTITUDESTART = "altitudestart";
	private static final String COLUMN_TRACK_ALTITUDESTOP = "altitudestop";
	private static final String COLUMN_TRACK_AVGKMPACE = "averagekmpace";
	private static final String COLUMN_TRACK_AVGMIPACE = "averagemipace";
	private static final String COLUMN_TRACK_DISTANCETOTALDOWN = "distancetotaldown";
	private static final String COLUMN_TRACK_DISTANCETOTALUP = "distancetotalup";
	private static final String COLUMN_TRACK_DOWNTOTAL = "downtotal";
	private static final String COLUMN_TRACK_ENDDATE = "enddate";
	private static final String COLUMN_TRACK_LASTKMPACE = "lastkmpace";
	private static final String COLUMN_TRACK_LASTMIPACE = "lastmipace";
	private static final String COLUMN_TRACK_MAXKMPACE = "maxkmpace";
	private static final String COLUMN_TRACK_MAXMIPACE = "maxmipace";
	private static final String COLUMN_TRACK_TIMEMOVING = "timemoving";
	private static final String COLUMN_TRACK_TIMEMOVINGDOWN = "timemovingdown";
	private static final String COLUMN_TRACK_TIMEMOVINGUP = "timemovingup";
	private static final String COLUMN_TRACK_UPTOTAL = "uptotal";
	/**
	 * Stored and read back as a plain string; nothing here parses it.
	 */
	private static final String COLUMN_TRACK_JSONSTRING = "jsonstring";
	private static final String COLUMN_TRACK_ISTOUR = "istour";
	private static final String COLUMN_TRACK_HIGHLIGHTED_OBJECTS = "highlightedobjects"; 
	/**
	 * Written as 1 or 0 from isReversed(). TrackCursor.getTrack treats any stored value above 0 as
	 * reversed.
	 */
	private static final String COLUMN_TRACK_USINGREVERSED = "usingreversed";
	
	
	/**
	 * Many rows per track, one for each recorded point. The table declares no key, so rows are
	 * found only through track_id.
	 */
	private static final String TABLE_TRACKPOINT = "track_point";
	private static final String COLUMN_TRACKPOINT_ALTITUDE = "altitude";
	private static final String COLUMN_TRACKPOINT_LONGITUDE = "longitude";
	private static final String COLUMN_TRACKPOINT_LATITUDE = "latitude";
	private static final String COLUMN_TRACKPOINT_TIMESTAMP = "timestamp";
	private static final String COLUMN_TRACKPOINT_PROVIDER = "provider";
	/**
	 * Same column name as the track table's key, but here many rows share one value. deleteTrack
	 * and deleteTrackPoints delete by it, and trackpoint_id_index covers those lookups.
	 */
	private static final String COLUMN_TRACKPOINT_TRACK_ID = "track_id";
	private static final String COLUMN_TRACKPOINT_STARTPOINT = "startingpoint";
	private static final String COLUMN_TRACKPOINT_SPEEDMOD = "speedmod";
	private static final String COLUMN_TRACKPOINT_SPEED = "speed";
	private static final String COLUMN_TRACKPOINT_DISTMOD = "distmod";
	
	/**
	 * One row per route holding its summary values, keyed by route_id, which equals the route's
	 * userdata _id.
	 */
	private static final String TABLE_ROUTE = "route";
	private static final String COLUMN_ROUTE_ID = "route_id";
	private static final String COLUMN_ROUTE_ACTIVESTOP = "activestop";
	private static final String COLUMN_ROUTE_AVGFUEL = "avgfuel";
	private static final String COLUMN_ROUTE_AVGSPEED = "avgspeed";
	private static final String COLUMN_ROUTE_DISTANCETOTAL = "distancetotal";
	private static final String COLUMN_ROUTE_EDITINGDATE = "editingdate";
	private static final String COLUMN_ROUTE_FROMNAME = "fromname";
	private static final String COLUMN_ROUTE_ISACTIVE = "isactive";
	private static final String COLUMN_ROUTE_TIMESTAMPAC = "timestampac";
	private static final String COLUMN_ROUTE_TIMETOTAL = "timetotal";
	private static final String COLUMN_ROUTE_TONAME = "toname";
	private static final String COLUMN_ROUTE_USINGREVERSED = "usingreversed";
	private static final String COLUMN_ROUTE_HASQUALITY = "hasquality";
	private static final String COLUMN_ROUTE_HIGHLIGHTED_OBJECTS = "highlightedobjects"; 
	
	/**
	 * Link table between userdata rows, with one row per parent/child pair. insertMarker stores
	 * the marker as listofitems_id and each owner as belongingto_id, and queryMarkersForRoute
	 * reads the children of a route from listofitems_id where belongingto_id is the route.
	 */
	private static final String TABLE_BELONGINGTO = "belonging_to";
	/**
	 * The parent side of a link. getListOfItems(parent) collects the child ids stored next to it.
	 */
	private static final String COLUMN_BELONGINGTO_ID = "belongingto_id";
	/**
	 * The child side of a link. getBelongTo(child) collects the parent ids stored next to it.
	 */
	private static final String COLUMN_LISTOFITEM_ID = "listofitems_id";
	
	/**
	 * Describes an imported or exported file. Unlike the detail tables it has its own
	 * autoincrement key, ef_id, which the ef_userdata table points to.
	 */
	private static final String TABLE_EXTERNALFILE = "externalfile";
	private static final String COLUMN_EXTERNALFILE_ID = "ef_id";
	private static final String COLUMN_EXTERNALFILE_PATH = "path";
	private static final String COLUMN_EXTERNALFILE_DATE = "date";
	/**
	 * An integer flag kept with the file. updateExternalFileStatusValuesByPath rewrites it
	 * together with the date.
	 */
	private static final String COLUMN_EXTERNALFILE_TOUPDATE = "toupdate";
	/**
	 * User name saved with the file; findExternalUserDataFileByUser selects rows by exact match on
	 * it.
	 */
	private static final String COLUMN_EXTERNALFILE_USER = "user";
	
	/**
	 * Many-to-many link between userdata rows and external files. Deleting a file removes its rows
	 * here but leaves the userdata rows in place.
	 */
	private static final String TABLE_RELUSERDATAEXTERNALFILE = "ef_userdata";
	private static final String COLUMN_RELUSERDATAEXTERNALFILE_UDID = "userdata_id";
	private static final String COLUMN_RELUSERDATAEXTERNALFILE_EFID = "externalfile_id";
	
	/**
	 * Private so that instances come only from get(). SQLiteOpenHelper does not open the file in
	 * its constructor, so no schema work happens here.
	 */
	private UserDatabaseHelper(Context context)
	{
		super(context,DB_NAME,null,VERSION);
	}
	
	/**
	 * Returns the shared helper and creates it on the first call. The Context from that first call
	 * is the one kept, and the arguments of later calls are ignored.
	 */
	public static UserDatabaseHelper get(Context c)
	{
		if (sUserDatabaseHelper == null)
		{
			sUserDatabaseHelper = new UserDatabaseHelper(c);
		}
		return sUserDatabaseHelper;
	}

	/**
	 * Runs once, when the database file does not exist yet, and builds the full version-10 schema
	 * in one pass, so none of the onUpgrade branches apply to a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps SQLite from reusing an _id after its row is deleted, so stale ids
		// held in link tables cannot point at a newer item.
		db.execSQL("create table " + TABLE_USERDATA + " ("
				+ "_id integer primary key autoincrement, "
				+ COLUMN_USERDATA_ENTITY_TYPE + " int, "
				+ COLUMN_USERDATA_NAME + " varchar,"
				+ COLUMN_USERDATA_DESCRIPTION + " varchar, "
				+ COLUMN_USERDATA_START_DATE + " timestamp, "
				+ COLUMN_USERDATA_COLOR + " varchar, "
				+ COLUMN_USERDATA_ISUSER + " integer, "
				+ COLUMN_USERDATA_ISSTANDALONE + " integer,"
				+ COLUMN_USERDATA_SHOW + " integer, "
				+ COLUMN_USERDATA_ISDISABLED + " integer" 
				+ ")");
		
		// The track table declares no key. Its rows are tied to userdata only through track_id,
		// and insertTrack writes that value from the new userdata id.
		db.execSQL("create table " + TABLE_TRACK + " ("
				+ COLUMN_TRACK_TOTALDISTANCE + " real, "
				+ COLUMN_TRACK_MAXSPEED + " real, "
				+ COLUMN_TRACK_AVGSPEED + " real, "
				+ COLUMN_TRACK_MINSPEED + " real,"
				+ COLUMN_TRACK_ALTITUDEMAX + " real, "
				+ COLUMN_TRACK_ALTITUDEMIN + " real, "
				+ COLUMN_TRACK_ALTITUDESTART + " real, "
				+ COLUMN_TRACK_ALTITUDESTOP + " real, "
				+ COLUMN_TRACK_AVGKMPACE + " real,"
				+ COLUMN_TRACK_AVGMIPACE + " real, "
				+ COLUMN_TRACK_DISTANCETOTALDOWN + " real, "
				+ COLUMN_TRACK_DISTANCETOTALUP + " real, "
				+ COLUMN_TRACK_DOWNTOTAL + " real, "
				+ COLUMN_TRACK_ENDDATE + " timestamp,"
				+ COLUMN_TRACK_LASTKMPACE + " real, "
				+ COLUMN_TRACK_LASTMIPACE + " real, "
				+ COLUMN_TRACK_MAXKMPACE + " real, "
				+ COLUMN_TRACK_MAXMIPACE + " real, "
				+ COLUMN_TRACK_TIMEMOVING + " real, "
				+ COLUMN_TRACK_TIMEMOVINGDOWN+ " real,"
				+ COLUMN_TRACK_TIMEMOVINGUP + " real, "
				+ COLUMN_TRACK_UPTOTAL + " real, "
				+ COLUMN_TRACK_JSONSTRING + " varchar, "
				+ COLUMN_TRACK_ISTOUR + " int, "
				+ COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar, "
				+ COLUMN_TRACK_USINGREVERSED + " integer, "
				+ COLUMN_TRACK_ID + " integer references " + TABLE_USERDATA + "(_id)" 
				+ ")");
		
		// Marker details, tied to userdata by marker_id. In a fresh schema ispriority and
		// isdestination are int columns that hold the flags from GCMarkerData.
		db.execSQL("create table " + TABLE_MARKER + " ("
				+ COLUMN_MARKER_LATITUDE + " real, "
				+ COLUMN_MARKER_LONGITUDE + " real, "
				+ COLUMN_MARKER_ALTITUDE + " real, "
				+ COLUMN_MARKER_ISDESTINATION + " int, "
				+ COLUMN_MARKER_ISPRIORITY + " int,"
				+ COLUMN_MARKER_IMAGE + " varchar, "
				+ COLUMN_MARKER_SMARTROUTEINFO + " varchar, "
				+ COLUMN_MARKER_ID + " integer references " + TABLE_USERDATA + "(_id)" 
				+ ")");		

		// The timestamp holds epoch milliseconds from Location.getTime() or TrackPoint.getTime().
		// queryLocationsForTrack and queryLastLocationForTrack sort on it to order points.
		db.execSQL("create table " + TABLE_TRACKPOINT + " ( "
				+ COLUMN_TRACKPOINT_TIMESTAMP + " integer, "
				+ COLUMN_TRACKPOINT_LATITUDE + " real, "
				+ COLUMN_TRACKPOINT_LONGITUDE + " real, "
				+ COLUMN_TRACKPOINT_ALTITUDE + " real, "
				+ COLUMN_TRACKPOINT_STARTPOINT + " integer, "
				+ COLUMN_TRACKPOINT_SPEEDMOD + " real, "
				+ COLUMN_TRACKPOINT_SPEED + " real, "
				+ COLUMN_TRACKPOINT_DISTMOD + " real, "
				+ COLUMN_TRACKPOINT_PROVIDER + " varchar(100), "
				+ COLUMN_TRACKPOINT_TRACK_ID + " integer references " + TABLE_USERDATA + "(_id)" 
				+ ")");
		
		// Both columns reference userdata _id, one for the child and one for the parent of a link,
		// so a single table serves links between any kinds of item.
		db.execSQL("create table " + TABLE_BELONGINGTO + " ( "
				+ COLUMN_LISTOFITEM_ID + " integer references " + TABLE_USERDATA + "(_id), "
				+ COLUMN_BELONGINGTO_ID + " integer references " + TABLE_USERDATA + "(_id)" 
				+ ")");	
		
		// Route details, tied to userdata by route_id. editingdate and timestampac are left NULL
		// when the model has no date at insert time.
		db.execSQL("create table " + TABLE_ROUTE + " ("
				+ COLUMN_ROUTE_ACTIVESTOP + " integer, "
				+ COLUMN_ROUTE_AVGFUEL + " real, "
				+ COLUMN_ROUTE_AVGSPEED + " real, "
				+ COLUMN_ROUTE_DISTANCETOTAL + " real,"
				+ COLUMN_ROUTE_EDITINGDATE + " timestamp, " 
				+ COLUMN_ROUTE_FROMNAME + " varchar, "
				+ COLUMN_ROUTE_ISACTIVE + " integer, "
				+ COLUMN_ROUTE_TIMESTAMPAC + " timestamp, "
				+ COLUMN_ROUTE_TIMETOTAL + " real,"
				+ COLUMN_ROUTE_TONAME + " varchar, "
				+ COLUMN_ROUTE_USINGREVERSED + " integer, " 
				+ COLUMN_ROUTE_HASQUALITY + " integer, " 
				+ COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar, "
				+ COLUMN_ROUTE_ID + " integer references " + TABLE_USERDATA + "(_id)" 
				+ ")");	
		
		// The file table is created before ef_userdata, whose second column references ef_id.
		db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
				+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
				+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
				+ COLUMN_EXTERNALFILE_PATH + " varchar, "
				+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
				+ COLUMN_EXTERNALFILE_USER + " varchar" 
				+ ")");
		
		// Relation rows pairing a userdata _id with an external file ef_id; a file can list many
		// items.
		db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
				+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
				+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
				+ ")");	
		 
		// Indexes are added after all tables exist, because each CREATE INDEX names a table and
		// column created above.
		createIndex(db);
	}

	/**
	 * Adds an index on every id column used in WHERE clauses, plus one on the userdata name used
	 * by the name lookups. IF NOT EXISTS lets every upgrade branch call this again without failing
	 * on indexes that already exist.
	 */
	public synchronized void createIndex(SQLiteDatabase db)
	{
		db.execSQL("CREATE INDEX IF NOT EXISTS userdata_id_index ON " + TABLE_USERDATA + " (" + COLUMN_USERDATA_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS userdata_name_index ON " + TABLE_USERDATA + " (" + COLUMN_USERDATA_NAME + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS marker_id_index ON " + TABLE_MARKER + " (" + COLUMN_MARKER_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS route_id_index ON " + TABLE_ROUTE + " (" + COLUMN_ROUTE_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS track_id_index ON " + TABLE_TRACK + " (" + COLUMN_TRACK_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS trackpoint_id_index ON " + TABLE_TRACKPOINT + " (" + COLUMN_TRACKPOINT_TRACK_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS belonging_belongid_index ON " + TABLE_BELONGINGTO + " (" + COLUMN_BELONGINGTO_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS belonging_itemid_index ON " + TABLE_BELONGINGTO + " (" + COLUMN_LISTOFITEM_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS externalfile_id_index ON " + TABLE_EXTERNALFILE + " (" + COLUMN_EXTERNALFILE_ID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ef_userdata_ud_index ON " + TABLE_RELUSERDATAEXTERNALFILE + " (" + COLUMN_RELUSERDATAEXTERNALFILE_UDID + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ef_userdata_ef_index ON " + TABLE_RELUSERDATAEXTERNALFILE + " (" + COLUMN_RELUSERDATAEXTERNALFILE_EFID + ")");
	}
	
	/**
	 * Each branch matches one exact old version and carries the schema straight to version 10, so
	 * a single upgrade runs one branch only. The branches are not chained: each repeats every
	 * later change on its own, and any newVersion other than 10 matches none of them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version-1 database lacks belonging_to and route as well as every later column and
		// table, so this branch creates both tables before altering the others.
		if (oldVersion == 1 && newVersion == 10)
		{
			// Same definition as in onCreate, so links work the same on upgraded and fresh
			// databases.
			db.execSQL("create table " + TABLE_BELONGINGTO + " ( "
					+ COLUMN_LISTOFITEM_ID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_BELONGINGTO_ID + " integer references " + TABLE_USERDATA + "(_id)" 
					+ ")");	
			// The route table is created here without hasquality and highlightedobjects; the ALTER
			// statements further down add both, so the final columns match onCreate.
			db.execSQL("create table " + TABLE_ROUTE + " ("
					+ COLUMN_ROUTE_ACTIVESTOP + " integer, "
					+ COLUMN_ROUTE_AVGFUEL + " real, "
					+ COLUMN_ROUTE_AVGSPEED + " real, "
					+ COLUMN_ROUTE_DISTANCETOTAL + " real,"
					+ COLUMN_ROUTE_EDITINGDATE + " timestamp, " 
					+ COLUMN_ROUTE_FROMNAME + " varchar, "
					+ COLUMN_ROUTE_ISACTIVE + " integer, "
					+ COLUMN_ROUTE_TIMESTAMPAC + " timestamp, "
					+ COLUMN_ROUTE_TIMETOTAL + " real,"
					+ COLUMN_ROUTE_TONAME + " varchar, "
					+ COLUMN_ROUTE_USINGREVERSED + " integer, " 
					+ COLUMN_ROUTE_ID + " integer references " + TABLE_USERDATA + "(_id)" 
					+ ")");	
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_JSONSTRING + " varchar");
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_ISTOUR + " integer");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISSTANDALONE + " integer");
			// Fills the new flag for existing rows: 1 for named rows, 0 for rows whose name is the
			// empty string. A row whose name is NULL matches neither WHERE clause and keeps NULL.
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 1 WHERE " + 
					COLUMN_USERDATA_NAME + " !=''");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 0 WHERE " + 
					COLUMN_USERDATA_NAME + " =''");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			// Every existing item starts enabled, so queryUserDatas, which skips rows holding 1,
			// keeps listing them after the upgrade.
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_ISPRIORITY + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    // The external file table and its relation table first appear in this step of the
		    // upgrade, created with the same definitions onCreate uses.
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");	
		    // The marker rows that already exist get NULL here; MarkerCursor reads a NULL
		    // smartrouteinfo as the default edit and issue types.
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			// The indexes of a fresh install are added here, since upgraded files never pass
			// through onCreate.
			createIndex(db);
		}
		// Version 2 already has belonging_to but still lacks the route table and every later
		// column and table.
		if (oldVersion == 2 && newVersion == 10)
		{
			db.execSQL("create table " + TABLE_ROUTE + " ("
					+ COLUMN_ROUTE_ACTIVESTOP + " integer, "
					+ COLUMN_ROUTE_AVGFUEL + " real, "
					+ COLUMN_ROUTE_AVGSPEED + " real, "
					+ COLUMN_ROUTE_DISTANCETOTAL + " real,"
					+ COLUMN_ROUTE_EDITINGDATE + " timestamp, " 
					+ COLUMN_ROUTE_FROMNAME + " varchar, "
					+ COLUMN_ROUTE_ISACTIVE + " integer, "
					+ COLUMN_ROUTE_TIMESTAMPAC + " timestamp, "
					+ COLUMN_ROUTE_TIMETOTAL + " real,"
					+ COLUMN_ROUTE_TONAME + " varchar, "
					+ COLUMN_ROUTE_USINGREVERSED + " integer, " 
					+ COLUMN_ROUTE_ID + " integer references " + TABLE_USERDATA + "(_id)" 
					+ ")");	
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_JSONSTRING + " varchar");
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_ISTOUR + " integer");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISSTANDALONE + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 1 WHERE " + 
					COLUMN_USERDATA_NAME + " !=''");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 0 WHERE " + 
					COLUMN_USERDATA_NAME + " =''");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_ISPRIORITY + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");	
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		
		}
		// Version 3 already has route and belonging_to; the remaining steps match the version-2
		// branch from the track JSON column on.
		if (oldVersion == 3 && newVersion == 10)
		{
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_JSONSTRING + " varchar");
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_ISTOUR + " integer");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISSTANDALONE + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 1 WHERE " + 
					COLUMN_USERDATA_NAME + " !=''");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 0 WHERE " + 
					COLUMN_USERDATA_NAME + " =''");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_ISPRIORITY + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 4 already has the track JSON and tour columns, so this branch starts with the
		// standalone flag.
		if (oldVersion == 4 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISSTANDALONE + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 1 WHERE " + 
					COLUMN_USERDATA_NAME + " !=''");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISSTANDALONE + " = 0 WHERE " + 
					COLUMN_USERDATA_NAME + " =''");
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_ISPRIORITY + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 5 already has is_standalone, so this branch starts with is_disabled and does not
		// fill the standalone flag again.
		if (oldVersion == 5 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
			db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HIGHLIGHTED_OBJECTS + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_ISPRIORITY + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 6 already has the highlighted-objects and ispriority columns; it still lacks
		// is_disabled, the track usingreversed column, the file tables and the last two columns.
		if (oldVersion == 6 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("ALTER TABLE " + TABLE_TRACK + " ADD " + COLUMN_TRACK_USINGREVERSED + " integer");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 7 adds is_disabled, the two file tables, smartrouteinfo and hasquality.
		if (oldVersion == 7 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("create table " + TABLE_EXTERNALFILE + " ("
					+ COLUMN_EXTERNALFILE_ID + " integer primary key autoincrement, "
					+ COLUMN_EXTERNALFILE_DATE + " timestamp, "
					+ COLUMN_EXTERNALFILE_PATH + " varchar, "
					+ COLUMN_EXTERNALFILE_TOUPDATE + " integer,"
					+ COLUMN_EXTERNALFILE_USER + " varchar" 
					+ ")");
		    db.execSQL("create table " + TABLE_RELUSERDATAEXTERNALFILE + " ( "
					+ COLUMN_RELUSERDATAEXTERNALFILE_UDID + " integer references " + TABLE_USERDATA + "(_id), "
					+ COLUMN_RELUSERDATAEXTERNALFILE_EFID + " integer references " + TABLE_EXTERNALFILE + "(" + COLUMN_EXTERNALFILE_ID + ")" 
					+ ")");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 8 already has the file tables, so only is_disabled and the two newest columns
		// are added.
		if (oldVersion == 8 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_USERDATA + " ADD " + COLUMN_USERDATA_ISDISABLED + " integer");
			db.execSQL("UPDATE " + TABLE_USERDATA + " SET " + COLUMN_USERDATA_ISDISABLED + " = 0");
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
		// Version 9 differs from version 10 only by marker smartrouteinfo and route hasquality.
		if (oldVersion == 9 && newVersion == 10)
		{
		    db.execSQL("ALTER TABLE " + TABLE_MARKER + " ADD " + COLUMN_MARKER_SMARTROUTEINFO + " varchar");
		    db.execSQL("ALTER TABLE " + TABLE_ROUTE + " ADD " + COLUMN_ROUTE_HASQUALITY + " integer");		    
		    
			createIndex(db);		 
		}
	}

	
	/**
	 * Inserts a marker to the database
	 * 
	 * @param data
	 * @return the userdata id of the new marker, or -1 on failure
	 */
	public long insertMarker(GCMarkerData data)
	{
		// One ContentValues is used for both inserts and cleared in between, so no userdata
		// columns reach the marker insert.
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_MARKER);
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		// getStartDate() must be non-null because getTime() is called on it; the date is stored as
		// epoch milliseconds.
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		// SQLiteDatabase.insert returns the new _id, or -1 if the row could not be written.
		long userdata_id =  getWritableDatabase().insert(TABLE_USERDATA, null, cv);
		
		// The marker row is written only when the userdata insert succeeded, since its key is the
		// new _id.
		if (userdata_id != -1)
		{		
			cv.clear();
			
			// The marker row takes the userdata _id as its key, which is how queryMarker and the
			// other marker queries join the two tables.
			cv.put(COLUMN_MARKER_ID, userdata_id);
			cv.put(COLUMN_MARKER_LATITUDE, data.getLatitude());
			cv.put(COLUMN_MARKER_LONGITUDE, data.getLongitude());
			cv.put(COLUMN_MARKER_ALTITUDE, data.getAltitude());
			cv.put(COLUMN_MARKER_ISDESTINATION, data.getIsDestination());
			cv.put(COLUMN_MARKER_ISPRIORITY, data.getIsPriority());
			cv.put(COLUMN_MARKER_IMAGE, data.getImageName());
			// Packs the four enum ordinals into one string; for ordinals 2, 0, 1 and 3 the column
			// receives "2,0,1,3".
			cv.put(COLUMN_MARKER_SMARTROUTEINFO, encodeSmartRouteInfo(data.getEditType().ordinal(), data.getConnEditType().ordinal(),data.getIssueType().ordinal(),data.getIssueLevel().ordinal()));
			
			getWritableDatabase().insert(TABLE_MARKER, null, cv);
		}
		// Each id in getBelongTo() becomes a parent of the new marker, with the marker on the
		// listofitems_id side. insertMissingBelongTo checks each pair first, so a duplicated id in
		// the list produces only one link row.
		if (data.getBelongTo()!=null)
		{
			for (long lotId : data.getBelongTo())
			{
				insertMissingBelongTo(userdata_id, lotId);
			}
		}
		// Returns the userdata _id that callers pass to updateMarker, deleteMarker and
		// queryMarker, or -1 when the userdata insert failed.
		return userdata_id;
	}

	/**
	 * Joins the four ordinals with commas in the fixed order edit type, connector edit type, issue
	 * type, issue level. MarkerCursor.decodeSmartRouteInfo reads the values back by position, so
	 * the order must stay the same in both.
	 */
	private String encodeSmartRouteInfo(int randEditType,
			int connEditType, int issueType, int issueLevel) {
		// String.valueOf on an int never yields a comma, so each value maps to exactly one field
		// when split; for example (2, 0, 1, 3) gives "2,0,1,3".
		return String.valueOf(randEditType)+","+String.valueOf(connEditType)+","+String.valueOf(issueType)+","+String.valueOf(issueLevel);
	}

	/**
	 * Inserts a track to the database 
	 * 
	 * @param data
	 * @return the userdata id of the new track, or -1 on failure
	 */
	public long insertTrack(Track data)
	{
		// Writes a userdata row and then a track details row, using the same two-step pattern as
		// insertMarker; no track points are written here.
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_TRACK);
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		// getStartDate() must be non-null; the value is stored as epoch milliseconds.
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		// insert returns -1 on failure; in that case the details row is skipped and -1 is
		// returned.
		long trackid =  getWritableDatabase().insert(TABLE_USERDATA, null, cv);
		if (trackid != -1)
		{		
			cv.clear();
			// Uses the new userdata _id as the track key so queryTrack, deleteTrack and the track
			// point rows can find this track.
			cv.put(COLUMN_TRACK_ID, trackid);
			cv.put(COLUMN_TRACK_TOTALDISTANCE, data.getTotalDistance());
			cv.put(COLUMN_TRACK_MAXSPEED, data.getMaxSpeed());
			cv.put(COLUMN_TRACK_AVGSPEED, data.getAverageSpeedTotal());
			cv.put(COLUMN_TRACK_MINSPEED, data.getMinSpeed());
			cv.put(COLUMN_TRACK_ALTITUDEMAX, data.getAltitudeMax());
			cv.put(COLUMN_TRACK_ALTITUDEMIN, data.getAltitudeMin());
			cv.put(COLUMN_TRACK_ALTITUDESTART, data.getAltitudeStart());
			cv.put(COLUMN_TRACK_ALTITUDESTOP, data.getAltitudeStop());
			cv.put(COLUMN_TRACK_AVGKMPACE, data.getAverageKmPace());
			cv.put(COLUMN_TRACK_AVGMIPACE, data.getAverageMiPace());
			cv.put(COLUMN_TRACK_DISTANCETOTALDOWN, data.getDistanceTotalDown());
			cv.put(COLUMN_TRACK_DISTANCETOTALUP, data.getDistanceTotalUp());
			cv.put(COLUMN_TRACK_DOWNTOTAL, data.getDownTotal());
			// getEndDate() must also be non-null here, because getTime() is called on it
			// unconditionally.
			cv.put(COLUMN_TRACK_ENDDATE, data.getEndDate().getTime());
			cv.put(COLUMN_TRACK_LASTKMPACE, data.getLastKmPace());
			cv.put(COLUMN_TRACK_LASTMIPACE, data.getLastMiPace());
			cv.put(COLUMN_TRACK_MAXKMPACE, data.getMaxKmPace());
			cv.put(COLUMN_TRACK_MAXMIPACE, data.getMaxMiPace());
			cv.put(COLUMN_TRACK_TIMEMOVING, data.getTimeMoving());
			cv.put(COLUMN_TRACK_TIMEMOVINGDOWN, data.getTimeMovingDown());
			cv.put(COLUMN_TRACK_TIMEMOVINGUP, data.getTimeMovingUp());
			cv.put(COLUMN_TRACK_UPTOTAL, data.getUpTotal());
			cv.put(COLUMN_TRACK_JSONSTRING, data.getJsonstring());
			cv.put(COLUMN_TRACK_ISTOUR, data.getIsTour());
			cv.put(COLUMN_TRACK_HIGHLIGHTED_OBJECTS, data.getHighlightedObjects());
			// The boolean becomes 1 or 0, which getTrack turns back into true or false by testing
			// for a value above 0.
			cv.put(COLUMN_TRACK_USINGREVERSED, data.isReversed()?1:0);
			
			getWritableDatabase().insert(TABLE_TRACK, null, cv);
		}
		
		// Callers pass this id to insertTrackPoint or insertLocation so the points are stored
		// under the same track_id.
		return trackid;
	}
	
	/**
	 * Inserts a route data to the database 
	 * 
	 * @param data
	 * @return the userdata id of the new route, or -1 on failure
	 */
	public long insertRouteData(RouteData data)
	{
		// Writes a userdata row and then a route details row keyed by the new _id, like
		// insertMarker and insertTrack.
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_ROUTE);
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		// getStartDate() must be non-null; the two route dates below are optional.
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		// -1 means the userdata row was not written and no route row follows.
		long routeDataid =  getWritableDatabase().insert(TABLE_USERDATA, null, cv);
		if (routeDataid != -1)
		{		
			cv.clear();
			cv.put(COLUMN_ROUTE_ID, routeDataid);
			cv.put(COLUMN_ROUTE_ACTIVESTOP, data.getActiveStop());
			cv.put(COLUMN_ROUTE_AVGFUEL, data.mAverageFuel);
			cv.put(COLUMN_ROUTE_AVGSPEED, data.mAverageSpeed);
			cv.put(COLUMN_ROUTE_DISTANCETOTAL, data.getDistanceTotal());
			// A null editing date leaves the column out, so the row stores NULL.
			if (data.getEditingDate()!= null)
			{
				cv.put(COLUMN_ROUTE_EDITINGDATE, data.getEditingDate().getTime());
			}
			cv.put(COLUMN_ROUTE_FROMNAME, data.getFromName());
			cv.put(COLUMN_ROUTE_ISACTIVE, data.getIsActive());
			// A null AC timestamp is likewise left out of the row.
			if (data.getACTimestamp()!= null)
			{
				cv.put(COLUMN_ROUTE_TIMESTAMPAC, data.getACTimestamp().getTime());
			}
			cv.put(COLUMN_ROUTE_TIMETOTAL, data.getTimeTotal());
			cv.put(COLUMN_ROUTE_TONAME, data.getToName());
			cv.put(COLUMN_ROUTE_USINGREVERSED, data.getUsingReversed());
			cv.put(COLUMN_ROUTE_HIGHLIGHTED_OBJECTS, data.getHighlightedObjects());
			cv.put(COLUMN_ROUTE_HASQUALITY, data.getHasQuality());
			
			getWritableDatabase().insert(TABLE_ROUTE, null, cv);
		}
		
		// Returns the userdata _id of the new route, or -1 on failure.
		return routeDataid;
	}
	
	/**
	 * Inserts a link only if queryBelongTo finds no row for the exact pair, so calling it twice
	 * with the same pair leaves one row. The check and the insert are two separate statements.
	 */
	public void insertMissingBelongTo(long listOfItem, long belongTo)
	{
		// Looks up the exact (child, parent) pair; any count above zero means the link already
		// exists.
		BelongToCursor cursor =  this.queryBelongTo(listOfItem,belongTo);
		
		if (cursor.getCount() == 0)
		{
			insertBelongTo(listOfItem,belongTo);
		}
		
		// The cursor is closed on both paths, after the optional insert.
		cursor.close();
	}
	
	/**
	 * Writes one link row with no check for an existing pair, so repeated calls store duplicate
	 * rows. insertMissingBelongTo is the variant that checks first.
	 */
	public void insertBelongTo(long listOfItem, long belongTo)
	{
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_LISTOFITEM_ID, listOfItem);
		cv.put(COLUMN_BELONGINGTO_ID, belongTo);

		getWritableDatabase().insert(TABLE_BELONGINGTO, null, cv);
	}
	
	/**
	 * Returns the parent ids of an item, one entry per link row, so a duplicated link row gives a
	 * duplicated id. An item with no links gives an empty list.
	 */
	public ArrayList<Long> getBelongTo(long listOfItem)
	{
		ArrayList<Long> belongTo = new ArrayList<Long>();
		
		BelongToCursor cursor =  this.queryUserDataBelongTo(listOfItem);
		
		// moveToFirst on an empty result leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			BelongToItem mBelongToItem = cursor.getBelongToItem();
			belongTo.add(mBelongToItem.getBelongTo());
			cursor.moveToNext();
		}
		cursor.close();		
		return belongTo;
	}	
	
	/**
	 * Returns the child ids linked under a parent, in the order the query returns them;
	 * TrackCursor and RouteDataCursor store this on the model.
	 */
	public ArrayList<Long> getListOfItems(long belongTo)
	{
		ArrayList<Long> listOfItem = new ArrayList<Long>();
		
		BelongToCursor cursor =  this.queryUserDataListOfItem(belongTo);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			BelongToItem mBelongToItem = cursor.getBelongToItem();
			listOfItem.add(mBelongToItem.getListOfItem());
			cursor.moveToNext();
		}
		cursor.close();		
		return listOfItem;
	}		
	
	
	/**
	 * Loads every point of a track in ascending timestamp order, because queryLocationsForTrack
	 * sorts that way, and wraps each TrackPoint in a myGeoPoint.
	 */
	public  ArrayList<myGeoPoint> getListOfTrackPoints(long id)
	{
		ArrayList<myGeoPoint> mPoints = new ArrayList<myGeoPoint>();
		
		// id is the track's userdata _id, the value stored in track_point.track_id.
		TrackPointCursor cursor =  this.queryLocationsForTrack(id);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			TrackPoint mTrackPoint = cursor.getTrackPoint();
			myGeoPoint newPt = new  myGeoPoint(mTrackPoint);
			
			mPoints.add(newPt);
			cursor.moveToNext();
		}
		// The cursor is closed before returning, so the list holds no database resources.
		cursor.close();		
		return mPoints;
	}	
		

	/**
	 * Writes the file row, then one relation row for each id in getUserDataIdsList(). That list
	 * must be non-null, since size() is called on it whenever the insert succeeds.
	 */
	public long insertExternalFile(ExternalUserDataFile externalFile)
	{
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_EXTERNALFILE_PATH, externalFile.getPath());
		cv.put(COLUMN_EXTERNALFILE_USER, externalFile.getUser());
		cv.put(COLUMN_EXTERNALFILE_TOUPDATE, externalFile.getToUpdate());

		// A null date leaves the column NULL; ExternalUserDataFileCursor later reads that column
		// with getLong.
		if (externalFile.getDate() != null)
		{
			cv.put(COLUMN_EXTERNALFILE_DATE, externalFile.getDate().getTime());
		}
		
		// The return value is the new ef_id from AUTOINCREMENT, or -1 on failure.
		long external_id =  getWritableDatabase().insert(TABLE_EXTERNALFILE, null, cv);
		
		if ( external_id != -1)
		{		
			// Relation rows are written only when the file row exists, since they store the new
			// ef_id.
			if (externalFile.getUserDataIdsList().size() > 0)
			{
				for (Long userDataId: externalFile.getUserDataIdsList())
				{
					insertUserDatatoExternalFile(userDataId,external_id);
				}
			}
		}
		return external_id;
	}
	/**
	 * Links one userdata row to one file. There is no check for an existing pair, so repeated
	 * calls add duplicate relation rows.
	 */
	public void insertUserDatatoExternalFile(long userdata_id, long external_id)
	{
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_RELUSERDATAEXTERNALFILE_UDID, userdata_id);
		cv.put(COLUMN_RELUSERDATAEXTERNALFILE_EFID, external_id);

		getWritableDatabase().insert(TABLE_RELUSERDATAEXTERNALFILE, null, cv);
	}

	/**
	 * Returns every userdata id linked to the file, one per relation row; a file with no links
	 * gives an empty list. ExternalUserDataFileCursor calls this to fill each file's id list.
	 */
	public ArrayList<Long> getUserDataInExternalFile(long external_id)
	{
		ArrayList<Long>  userdata = new ArrayList<Long>();
		String where =  COLUMN_RELUSERDATAEXTERNALFILE_EFID + "= ?";
		String[] whereArgs = {String.valueOf(external_id)};
		
		// Passing null columns selects all columns of ef_userdata, and the where argument binds
		// the file id.
		Cursor pointCursor = getReadableDatabase().query(TABLE_RELUSERDATAEXTERNALFILE,null,where, whereArgs, null, null, null,null);
		
		pointCursor.moveToFirst();
		while (!pointCursor.isAfterLast())
		{
			int index = pointCursor.getColumnIndex(COLUMN_RELUSERDATAEXTERNALFILE_UDID);
			// getColumnIndex returns -1 for an unknown name, so a missing column skips the row
			// instead of failing.
			if (index>=0)
			{
				long currentUserDataId = pointCursor.getLong(index);
				userdata.add(currentUserDataId);
			}
			pointCursor.moveToNext();
		}		
		pointCursor.close();
		return userdata;
	}	
	
	/**
	 * Returns the file id linked to a userdata row, or -1 when none is linked. If several relation
	 * rows match, the loop keeps overwriting efId, so the id from the last row returned wins.
	 */
	public Long getExternalFileIdForUserDataId(long userdata_id)
	{
		// -1 is the "no file" value; queryExternalUserDataFileByUserDataId treats any value at or
		// below 0 as no link, and ef_id values from AUTOINCREMENT start at 1.
		Long efId = Long.valueOf(-1);
		String where =  COLUMN_RELUSERDATAEXTERNALFILE_UDID + "= ?";
		String[] whereArgs = {String.valueOf(userdata_id)};
		
		Cursor pointCursor = getReadableDatabase().query(TABLE_RELUSERDATAEXTERNALFILE,null,where, whereArgs, null, null, null,null);
		
		pointCursor.moveToFirst();
		while (!pointCursor.isAfterLast())
		{
			int index = pointCursor.getColumnIndex(COLUMN_RELUSERDATAEXTERNALFILE_EFID);
			if (index>=0)
			{
				efId = pointCursor.getLong(index);
			}
			pointCursor.moveToNext();
		}		
		pointCursor.close();
		return efId;
	}		
	
		
	/**
	 * Deletes a marker from the database
	 * 
	 * @param id id of the marker to be deleted
	 * @return number of rows removed from the database
	 */
	public int deleteMarker(long id)
	{
		// Deletes the marker row first, then its links, then the userdata row. The links step
		// removes every link where the id is child or parent.
		String trackWhere = COLUMN_MARKER_ID + "= ?";
		String args[] = {String.valueOf(id)};
		
		int rowsDeleted = getWritableDatabase().delete(TABLE_MARKER, trackWhere, args);
		Log.i("Database helper","Removed " +rowsDeleted + " rows from track details database");
		
		//Remove from belonging to
		deleteBelongingTo(id);
		
		// Returns the count from the userdata table only. Since _id is the primary key the result
		// is 0 or 1, whatever was removed before.
		return getWritableDatabase().delete(TABLE_USERDATA, COLUMN_USERDATA_ID + "= ?", args);	
	}	
	
	/**
	 * Deletes a track from the database
	 * 
	 * @param id id of the track to be deleted
	 * @return number of rows removed from the database
	 */
	public int deleteTrack(long id)
	{
		// Removes the details row, then all recorded points, then links, then the userdata row;
		// every step matches on the same id.
		String trackWhere =  COLUMN_TRACK_ID + "= ?";
		String pointswhere =  COLUMN_TRACKPOINT_TRACK_ID + "= ?";
		String args[] = {String.valueOf(id)};
		
		int rowsDeleted = getWritableDatabase().delete(TABLE_TRACK, trackWhere, args);
		Log.i("Database helper","Removed " +rowsDeleted + " rows from track details database");
		
		// Points are removed by track_id, so every recorded point of the track is deleted in this
		// one call.
		int points = getWritableDatabase().delete(TABLE_TRACKPOINT, pointswhere, args);
		Log.i("Database helper","Removed " +points + " rows from track points database");
		
		//Remove from belonging to
		deleteBelongingTo(id);

		// As with markers, the result counts only the userdata row, 0 or 1.
		return getWritableDatabase().delete(TABLE_USERDATA, COLUMN_USERDATA_ID + "= ?", args);
	}
	
	/**
	 * Deletes a route data from the database
	 * 
	 * @param id id of the route to be deleted
	 * @return number of rows removed from the database
	 */
	public int deleteRouteData(long id)
	{
		// Removes the route details row, then its links, then the userdata row.
		String routeDataWhere =  COLUMN_ROUTE_ID + "= ?";
		String args[] = {String.valueOf(id)};
	
		//TODO.. the route could have stops.. should you delete them?
		
		int rowsDeleted = getWritableDatabase().delete(TABLE_ROUTE, routeDataWhere, args);
		Log.i("Database helper","Removed " +rowsDeleted + " rows from track details database");
		
		//Remove from belonging to
		deleteBelongingTo(id);
		
		// Returns 0 or 1 from the userdata delete. The marker rows linked under the route are not
		// deleted; only their link rows go.
		return getWritableDatabase().delete(TABLE_USERDATA, COLUMN_USERDATA_ID + "= ?", args);
	}	
	
	/**
	 * Deletes an external file
	 * 
	 * @param id  id of the external file to be deleted
	 * @return  number of rows removed from the database
	 */
	public int deleteExternalUserDataFile(long id)
	{	
		// Deletes the file row, then its relation rows through deleteUserDataBelongingToFile.
		String args[] = {String.valueOf(id)};
		int externalFileRowsDeleted = getWritableDatabase().delete(TABLE_EXTERNALFILE, COLUMN_EXTERNALFILE_ID + "= ?", args);
		Log.i("Database helper","Removed " +externalFileRowsDeleted + " rows from external data file database");

		deleteUserDataBelongingToFile(id);
		
		// Only the count from the file table is returned; the relation count is logged inside
		// deleteUserDataBelongingToFile.
		return externalFileRowsDeleted;
	}	
	/**
	 * Deletes userdata file belonging to an external file
	 * 
	 * Data can't be deleted from the userdata table because it could exist in other files if the 
	 * userdata file was imported.
	 * 
	 * 
	 * @param fileid external file id
	 * @return number of rows removed from the database
	 */
	public int deleteUserDataBelongingToFile(long fileid)
	{
		// Matches on externalfile_id, so every link to this file goes, whichever userdata rows
		// they name.
		int userDataRelRowsDeleted = getWritableDatabase().delete(TABLE_RELUSERDATAEXTERNALFILE, COLUMN_RELUSERDATAEXTERNALFILE_EFID + "= ?", 
				new String[] { String.valueOf(fileid) } );
		Log.i("Database helper","Removed " +userDataRelRowsDeleted + " rows from userdata/externalfile relationship");
		
		return userDataRelRowsDeleted;
	}
	
	/**
	 * Deletes from the belonging to table without deleting userdata
	 * 
	 * @param id id of the userdata that is garbage collected
	 * @return number of rows removed from the database
	 */
	public int deleteBelongingTo(long id)
	{
		// Removes every link in which the id appears, first as the child and then as the parent.
		// For id 7 this deletes both (7, x) and (x, 7) rows.
		String args[] = {String.valueOf(id)};
		
		//Remove from belonging to
		int rowsDeleted = getWritableDatabase().delete(TABLE_BELONGINGTO, COLUMN_LISTOFITEM_ID + "= ?", args);
		Log.i("Database helper","Removed " +rowsDeleted + " rows from gelonging to database");
		
		// The returned count covers only the rows where the id was the parent; the child-side
		// count is only logged.
		return getWritableDatabase().delete(TABLE_BELONGINGTO, COLUMN_BELONGINGTO_ID + "= ?", args);
	}
	
	/**
	 * Removes one specific link, with id as the child and id2 as the parent. Duplicated rows for
	 * the pair are all removed.
	 */
	public int deleteBelongingTo(long id, long id2)
	{
		String where = COLUMN_LISTOFITEM_ID + "= ? AND "+COLUMN_BELONGINGTO_ID +"= ?";
		String args[] = {String.valueOf(id),String.valueOf(id2)};
		
		return getWritableDatabase().delete(TABLE_BELONGINGTO, where, args);
	}

	/**
	 * Enable user data items which are in current list
	 * @param currentUserdataList containing all the items which are in current list
	 * @param enable
	 */
	public void enableUserDataList(ArrayList<Long> currentUserdataList,
			boolean enable) {

		// Inverts the flag: enable true writes is_disabled 0, enable false writes 1.
		int isDisabledFlag = enable ? 0 : 1;
		// Each id becomes its own UPDATE statement; an empty list changes nothing.
		for (Long userDataIdObj : currentUserdataList)
		{
			long userDataId = userDataIdObj;
			updateUserDataEnableById(userDataId,isDisabledFlag);
		}
		
	}
	
	/**
	 * Sets is_disabled for one userdata row and returns the number of rows changed, 0 or 1 since
	 * _id is the primary key.
	 */
	public long updateUserDataEnableById(long userdataId, int isDisabled)
	{
		ContentValues cv  = new ContentValues();
		cv.put(COLUMN_USERDATA_ISDISABLED, isDisabled);
		
		String args[] = {String.valueOf(userdataId)};
		return getWritableDatabase().update(TABLE_USERDATA,cv, COLUMN_USERDATA_ID+"= ?", args);
	}
	
	/**
	 * Updates the values of a marker in the database
	 * 
	 * @param data
	 * @return number of rows updated
	 */
	public long updateMarker(GCMarkerData data)
	{
		// Rewrites every userdata and marker column from the model, keyed by data.getId().
		ContentValues cv = new ContentValues();
		
		long markerid = data.getId();
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		// getStartDate() must be non-null here, as in insertMarker.
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_MARKER);
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		String args[] = {String.valueOf(markerid)};
		long rowsUpdated = getWritableDatabase().update(TABLE_USERDATA, cv,
				COLUMN_USERDATA_ID+"= ?", args);
		
		// The marker row is updated only if a userdata row with that id exists; otherwise 0 is
		// returned and the marker table is not touched.
		if (rowsUpdated > 0)
		{		
			cv.clear();
			
			cv.put(COLUMN_MARKER_LATITUDE, data.getLatitude());
			cv.put(COLUMN_MARKER_LONGITUDE, data.getLongitude());
			cv.put(COLUMN_MARKER_ALTITUDE, data.getAltitude());

			cv.put(COLUMN_MARKER_ISDESTINATION, data.getIsDestination());
			cv.put(COLUMN_MARKER_ISPRIORITY, data.getIsPriority());
			cv.put(COLUMN_MARKER_IMAGE, data.getImageName());
			// Same encoding as insertMarker, so the stored string keeps the ordinal order that
			// MarkerCursor expects.
			cv.put(COLUMN_MARKER_SMARTROUTEINFO, encodeSmartRouteInfo(data.getEditType().ordinal(), data.getConnEditType().ordinal(), data.getIssueType().ordinal(), data.getIssueLevel().ordinal()));
			// When this second update runs, its row count replaces the userdata count as the
			// return value.
			rowsUpdated =  getWritableDatabase().update(TABLE_MARKER, cv, COLUMN_MARKER_ID + "= ?", args);
		}

		return rowsUpdated;
	}	
	
	/**
	 * Updates the values of a track in the database
	 * 
	 * @param data
	 * @return number of rows updated
	 */
	public long updateTrack(Track data)
	{
		// Updates only the shared userdata columns of a track. The statistics in the track table
		// are written separately by updateTrackDetails, so callers that change both must call
		// both.
		ContentValues cv = new ContentValues();
		
		long markerid = data.getId();
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_TRACK);
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		String args[] = {String.valueOf(markerid)};
		long rowsUpdated = getWritableDatabase().update(TABLE_USERDATA, cv,
				COLUMN_USERDATA_ID+"= ?", args);
		
		// The count refers to the userdata table: 0 if no row has that id, otherwise 1.
		return rowsUpdated;
	}	
	
	/**
	 * Updates the values of a route data in the database
	 * 
	 * @param data route data
	 * @return number of rows updated
	 */
	public long updateRouteData(RouteData data)
	{
		// Rewrites the userdata columns and then the route details for data.getId(), keyed on the
		// same id in both tables.
		ContentValues cv = new ContentValues();
		
		long routeid = data.getId();
		cv.put(COLUMN_USERDATA_NAME, data.getName());
		cv.put(COLUMN_USERDATA_DESCRIPTION, data.getDescription());
		cv.put(COLUMN_USERDATA_START_DATE, data.getStartDate().getTime());
		cv.put(COLUMN_USERDATA_ENTITY_TYPE, UserDatabaseHelper.ENTITY_TYPE_ROUTE);
		cv.put(COLUMN_USERDATA_COLOR, data.getColor());
		cv.put(COLUMN_USERDATA_ISUSER, data.getIsUser());
		cv.put(COLUMN_USERDATA_SHOW, data.getIsShow());
		cv.put(COLUMN_USERDATA_ISSTANDALONE, data.getIsStandalone());
		cv.put(COLUMN_USERDATA_ISDISABLED, data.getIsDisabled());
		
		String args[] = {String.valueOf(routeid)};
		long rowsUpdated = getWritableDatabase().update(TABLE_USERDATA, cv,
				COLUMN_USERDATA_ID+"= ?", args);

		if (rowsUpdated != -1)
		{
			cv.clear();
			
			cv.put(COLUMN_ROUTE_ACTIVESTOP, data.getActiveStop());
			cv.put(COLUMN_ROUTE_AVGFUEL, data.mAverageFuel);
			cv.put(COLUMN_ROUTE_AVGSPEED, data.mAverageSpeed);
			cv.put(COLUMN_ROUTE_DISTANCETOTAL, data.getDistanceTotal());
			// A null editing date leaves the column out of the update, so the stored value is
			// kept.
			if (data.getEditingDate()!= null)
			{
				cv.put(COLUMN_ROUTE_EDITINGDATE, data.getEditingDate().getTime());
			}
			cv.put(COLUMN_ROUTE_FROMNAME, data.getFromName());
			cv.put(COLUMN_ROUTE_ISACTIVE, data.getIsActive());
			// Likewise, a null AC timestamp keeps whatever value is already stored.
			if (data.getACTimestamp()!= null)
			{
				cv.put(COLUMN_ROUTE_TIMESTAMPAC, data.getACTimestamp().getTime());
			}
			cv.put(COLUMN_ROUTE_TIMETOTAL, data.getTimeTotal());
			cv.put(COLUMN_ROUTE_TONAME, data.getToName());
			cv.put(COLUMN_ROUTE_USINGREVERSED, data.getUsingReversed());
			cv.put(COLUMN_ROUTE_HIGHLIGHTED_OBJECTS, data.getHighlightedObjects());
			cv.put(COLUMN_ROUTE_HASQUALITY, data.getHasQuality());
			
			// This count, from the route table, becomes the return value in place of the userdata
			// count.
			rowsUpdated = getWritableDatabase().update(TABLE_ROUTE, cv,
					COLUMN_ROUTE_ID+"= ?", args);
		}
		return rowsUpdated;
	}		
	
	/**
	 * Updates the quality information of a route in the database
	 * 
	 * @param data
	 */
	public void updateRouteDataQualityInfo(RouteData data)
	{
		// Touches only the AC timestamp and quality columns of the route row, leaving every other
		// route and userdata column as stored.
		ContentValues cv = new ContentValues();
		
		long markerid = data.getId();			
		// With no AC timestamp only hasquality is written, and the stored timestamp stays.
		if (data.getACTimestamp()!= null)
		{
			cv.put(COLUMN_ROUTE_TIMESTAMPAC, data.getACTimestamp().getTime());
		}
		cv.put(COLUMN_ROUTE_HASQUALITY, data.getHasQuality());
		
		String args[] = {String.valueOf(markerid)};
		getWritableDatabase().update(TABLE_ROUTE, cv,
				COLUMN_ROUTE_ID+"= ?", args);
	}		
	
	/**
	 * Updates the details of a track in the database
	 * 
	 * @param data track whose details are stored
	 * @return number of rows updated
	 */
	//TODO now I over right all -- need to keep it like this?
	public long updateTrackDetails(Track data)
	{
		// Overwrites every statistics column of the track row keyed by data.getId(), leaving the
		// userdata columns and the recorded points unchanged.
		ContentValues cv = new ContentValues();
		
		long markerid = data.getId();
		cv.put(COLUMN_TRACK_TOTALDISTANCE, data.getTotalDistance());
		cv.put(COLUMN_TRACK_MAXSPEED, data.getMaxSpeed());
		cv.put(COLUMN_TRACK_AVGSPEED, data.getAvgSpeed());
		cv.put(COLUMN_TRACK_MINSPEED, data.getMinSpeed());
		cv.put(COLUMN_TRACK_ALTITUDEMAX, data.getAltitudeMax());
		cv.put(COLUMN_TRACK_ALTITUDEMIN, data.getAltitudeMin());
		cv.put(COLUMN_TRACK_ALTITUDESTART, data.getAltitudeStart());
		cv.put(COLUMN_TRACK_ALTITUDESTOP, data.getAltitudeStop());
		cv.put(COLUMN_TRACK_AVGKMPACE, data.getAverageKmPace());
		cv.put(COLUMN_TRACK_AVGMIPACE, data.getAverageMiPace());
		cv.put(COLUMN_TRACK_DISTANCETOTALDOWN, data.getDistanceTotalDown());
		cv.put(COLUMN_TRACK_DISTANCETOTALUP, data.getDistanceTotalUp());
		cv.put(COLUMN_TRACK_DOWNTOTAL, data.getDownTotal());
		// getEndDate() must be non-null because getTime() is called on it.
		cv.put(COLUMN_TRACK_ENDDATE, data.getEndDate().getTime());
		cv.put(COLUMN_TRACK_LASTKMPACE, data.getLastKmPace());
		cv.put(COLUMN_TRACK_LASTMIPACE, data.getLastMiPace());
		cv.put(COLUMN_TRACK_MAXKMPACE, data.getMaxKmPace());
		cv.put(COLUMN_TRACK_MAXMIPACE, data.getMaxMiPace());
		cv.put(COLUMN_TRACK_TIMEMOVING, data.getTimeMoving());
		cv.put(COLUMN_TRACK_TIMEMOVINGDOWN, data.getTimeMovingDown());
		cv.put(COLUMN_TRACK_TIMEMOVINGUP, data.getTimeMovingUp());
		cv.put(COLUMN_TRACK_UPTOTAL, data.getUpTotal());
		cv.put(COLUMN_TRACK_JSONSTRING, data.getJsonstring());
		cv.put(COLUMN_TRACK_ISTOUR, data.getIsTour());
		cv.put(COLUMN_TRACK_HIGHLIGHTED_OBJECTS, data.getHighlightedObjects());
		// Stored as 1 or 0, the same encoding insertTrack uses.
		cv.put(COLUMN_TRACK_USINGREVERSED, data.isReversed()?1:0);
		
		String args[] = {String.valueOf(markerid)};
		// Returns 0 if no track row carries this id, for example when the details insert in
		// insertTrack failed.
		long rowsUpdated = getWritableDatabase().update(TABLE_TRACK, cv,
				COLUMN_TRACK_ID+"= ?", args);
		
		return rowsUpdated;
	}	
	
	/**
	 * Updates the values of external user data file by path
	 * 
	 *  @param externalFile
	 *  @return number of rows updated
	 */
	public long updateExternalFileStatusValuesByPath(ExternalUserDataFile externalFile)
	{
		// Finds the file by its path rather than its id, so every row sharing that path is updated
		// and the count can exceed 1. getDate() must be non-null.
		ContentValues cv = new ContentValues();
		
		String path = externalFile.getPath();
		cv.put(COLUMN_EXTERNALFILE_TOUPDATE, externalFile.getToUpdate());
		cv.put(COLUMN_EXTERNALFILE_DATE, externalFile.getDate().getTime());

		// The path is bound as a query argument, so characters in it are not read as SQL.
		String args[] = {path};
		long rowsUpdated = getWritableDatabase().update(TABLE_EXTERNALFILE, cv,
				COLUMN_EXTERNALFILE_PATH+"= ?", args);
		
		return rowsUpdated;
	}	
	
	/**
	 * Inserts a location to the database with the associated track
	 * 
	 * @param trackId id of the track that this location will associated with
	 * @param loc Location object that will be inserted into the database
	 * @return the id of the current location in the database
	 */
	public long insertLocation(long trackId,Location loc)
	{
		// Stores a raw Location as a track point with only position, time and provider. The
		// starting point, speed and distance columns are left NULL; use insertTrackPoint to fill
		// them.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TRACKPOINT_LATITUDE, loc.getLatitude());
		cv.put(COLUMN_TRACKPOINT_LONGITUDE, loc.getLongitude());
		cv.put(COLUMN_TRACKPOINT_ALTITUDE, loc.getAltitude());
		// Location.getTime() gives epoch milliseconds, the same unit the ordering queries sort on.
		cv.put(COLUMN_TRACKPOINT_TIMESTAMP, loc.getTime());
		cv.put(COLUMN_TRACKPOINT_PROVIDER, loc.getProvider());
		cv.put(COLUMN_TRACKPOINT_TRACK_ID, trackId);

		// Returns the SQLite rowid of the new point, or -1 on failure.
		return getWritableDatabase().insert(TABLE_TRACKPOINT, null, cv);
	}
	
	/**
	 * Inserts a track point to the database with the associated track
	 * 
	 * @param trackId id of the track that this location will associated with
	 * @return the id of the current track point in the database
	 */
	public long insertTrackPoint(long trackId,TrackPoint trkPoint)
	{
		// Stores a point with all ten columns, including the derived speed and distance values and
		// the starting-point flag.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TRACKPOINT_LATITUDE, trkPoint.getLatitude());
		cv.put(COLUMN_TRACKPOINT_LONGITUDE, trkPoint.getLongitude());
		cv.put(COLUMN_TRACKPOINT_ALTITUDE, trkPoint.getAltitude());
		cv.put(COLUMN_TRACKPOINT_TIMESTAMP, trkPoint.getTime());
		cv.put(COLUMN_TRACKPOINT_PROVIDER, trkPoint.getProvider());
		cv.put(COLUMN_TRACKPOINT_TRACK_ID, trackId);
		cv.put(COLUMN_TRACKPOINT_STARTPOINT, trkPoint.getStartingPoint());
		cv.put(COLUMN_TRACKPOINT_SPEEDMOD, trkPoint.getSpeedMod());
		cv.put(COLUMN_TRACKPOINT_SPEED, trkPoint.getSpeed());
		cv.put(COLUMN_TRACKPOINT_DISTMOD, trkPoint.getDistMod());
		
		// The return value is the rowid, or -1 if the insert failed.
		return getWritableDatabase().insert(TABLE_TRACKPOINT, null, cv);		
		
	}	
	
	/**
	 * Deletes the track points of a track from the database
	 * 
	 * 
	 * @param trackId the id of the track whose points we want deleted
	 * @return number of points deleted
	 */
	public int deleteTrackPoints(long trackId)
	{
		// Removes all points of a track but keeps its userdata and details rows, so the track can
		// be refilled with insertTrackPoint.
		String where = COLUMN_TRACKPOINT_TRACK_ID + "= ?";
		
		int rowsDeleted = getWritableDatabase().delete(TABLE_TRACKPOINT, where, new String[] { String.valueOf(trackId) } );
		Log.i("Database helper","Removed " +rowsDeleted + " rows from track details database");
		
		return rowsDeleted;
	}

	/**
	 * Queries for all the markers stored in the database.
	 * 
	 * @return a MarkerCursor object that will move through the data entries
	 * returned by this query
	 */
	public MarkerCursor queryMarkers()
	{
		// Joins userdata with marker on _id = marker_id and keeps standalone markers only. Markers
		// that exist only as route stops, with is_standalone 0, are left out.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_MARKER+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_MARKER + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_MARKER + ".marker_id AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_MARKER + " AND " +
				COLUMN_USERDATA_ISSTANDALONE + " = 1 ",
				null);

		// The caller owns the returned cursor and must close it.
		return new MarkerCursor(wrapped);
	}

	/**
	 * Counts standalone marker rows in userdata alone, without the marker join, so a userdata row
	 * whose marker insert failed is still counted.
	 */
	public int totalNumberOfMarkers()
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".* FROM "
				+ TABLE_USERDATA + " WHERE " + 
				COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_MARKER + " AND " +
				COLUMN_USERDATA_ISSTANDALONE + " = 1 ",
				null);

		// getCount walks the full result to count it; the cursor is closed right after.
		int count = wrapped.getCount();
		wrapped.close();
		return count;
	}		
	
	/**
	 * Queries for the visible markers stored in the database.
	 * 
	 * @return a MarkerCursor object that will move through the data entries
	 * returned by this query
	 */
	public MarkerCursor queryVisibleMarkers()
	{
		// Same join as queryMarkers, with show = 1 added.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_MARKER+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_MARKER + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_MARKER + ".marker_id AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_MARKER + " AND " +
				COLUMN_USERDATA_SHOW + " = 1 AND " + COLUMN_USERDATA_ISSTANDALONE + " = 1 ",
				null);

		return new MarkerCursor(wrapped);
	}	
		
	
	/**
	 * Queries for all the tracks stored in the database.
	 * 
	 * @return a TrackCursor object that will move through the data entries
	 * returned by this query
	 */

	public TrackCursor queryTracks()
	{
		// Tracks are filtered by a non-empty name rather than by is_standalone, unlike the marker
		// queries; unnamed track rows are left out.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_TRACK+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_TRACK + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_TRACK + "." + COLUMN_TRACK_ID + " AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_TRACK + " AND " +
				COLUMN_USERDATA_NAME + " !=''",
				null);

		return new TrackCursor(wrapped);
	}	
	
	/**
	 * Counts named track rows in userdata without joining the track table, so it can differ from
	 * the number of rows queryTracks returns.
	 */
	public int totalNumberOfTracks()
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".* FROM "
				+ TABLE_USERDATA  + " WHERE " + 
				COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_TRACK + " AND " +
				COLUMN_USERDATA_NAME + " !=''",
				null);

		int count = wrapped.getCount();
		wrapped.close();
		return count;
	}
	
	/**
	 * Queries for the visible tracks stored in the database.
	 * 
	 * @return a TrackCursor object that will move through the data entries
	 * returned by this query
	 */
	public TrackCursor queryVisibleTracks()
	{
		// queryTracks plus the condition show = 1.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_TRACK+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_TRACK + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_TRACK + "." + COLUMN_TRACK_ID + " AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_TRACK + " AND " +
				COLUMN_USERDATA_SHOW + " = 1 AND " + COLUMN_USERDATA_NAME + " !=''",
				null);

		return new TrackCursor(wrapped);
	}	
	
	/**
	 * Queries for the all the routes stored in the database.
	 * 
	 * @return a RouteDataCursor object that will move through the data entries
	 * returned by this query
	 */
	public RouteDataCursor queryRoutes()
	{
		// Routes use the same non-empty-name filter as tracks.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_ROUTE+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_ROUTE + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_ROUTE + "." + COLUMN_ROUTE_ID + " AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_ROUTE + " AND " +
				COLUMN_USERDATA_NAME + " !=''",
				null);

		return new RouteDataCursor(wrapped);
	}	

	/**
	 * Counts named route rows in userdata alone, without the route join.
	 */
	public int totalNumberOfRoutes()
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".* FROM "
				+ TABLE_USERDATA + " WHERE " + 
				COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_ROUTE + " AND " +
				COLUMN_USERDATA_NAME + " !=''",
				null);

		int count = wrapped.getCount();
		wrapped.close();
		return count;
	}
	
	/**
	 * Queries for the visible routes stored in the database.
	 * 
	 * @return a RouteDataCursor object that will move through the data entries
	 * returned by this query
	 */
	public RouteDataCursor queryVisibleRoutes()
	{
		// queryRoutes plus show = 1.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " + TABLE_USERDATA +".*,"+TABLE_ROUTE+".* FROM "
				+ TABLE_USERDATA +"," + TABLE_ROUTE + " WHERE " + TABLE_USERDATA +"." + COLUMN_USERDATA_ID +"=" + 
				TABLE_ROUTE + "." + COLUMN_ROUTE_ID + " AND " + COLUMN_USERDATA_ENTITY_TYPE + " = " + UserDatabaseHelper.ENTITY_TYPE_ROUTE + " AND " +
				COLUMN_USERDATA_SHOW + " = 1 AND " + COLUMN_USERDATA_NAME + " !=''",
				null);

		return new RouteDataCursor(wrapped);
	}		
	
	/**
	 * Queries for a user data stored in the database. 
	 *   
	 * @param id
	 * @return a UserDataCursor object that will move through the data entries
	 * returned by the query
	 */
	public UserDataCursor queryUserData(long id)
	{
		// Returns at most one row, since _id is the primary key; the id is bound as an argument.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM "
				+ TABLE_USERDATA + " WHERE " + COLUMN_USERDATA_ID +"=?",
				new String[] {String.valueOf(id)});
		
		return new UserDataCursor(wrapped);
	}
	
	/**
	 * Returns the item for one userdata id, or null when there is none. Because
	 * UserDataCursor.getUserData builds a GCMarkerData for any entity type, only the shared
	 * userdata fields are set, even for tracks and routes.
	 */
	public GCUserData findUserData(long userdataId)
	{
		UserDataCursor cursor = this.queryUserData(userdataId);
		
		GCUserData userData = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			// With a primary-key match the loop runs at most once; on an empty result userData
			// stays null.
			userData = cursor.getUserData();
			cursor.moveToNext();
		}	
		cursor.close();
		
		return userData;
	}
	
	/**
	 * Queres for all user data stored in the database. Only top-level user data
	 * 
	 * @return a UserDataCursor object that will move through the data entries
	 * returned by the query
	 */	
	public UserDataCursor queryUserDatas()
	{
		// Lists top-level items: standalone, not disabled and named, newest start date first. The
		// three-argument rawQuery passes null for the bind arguments and null for the cancellation
		// signal.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " + 
				TABLE_USERDATA + " WHERE " + COLUMN_USERDATA_ISSTANDALONE + " = 1 AND " + 
				COLUMN_USERDATA_ISDISABLED + " != 1 AND " + 
				COLUMN_USERDATA_NAME +" !='' ORDER BY " + 
				COLUMN_USERDATA_START_DATE + " desc",
				null,
				null);
		
		return new UserDataCursor(wrapped);
	}	
		
	/**
	 * Queries for a marker stored in the database. 
	 * 
	 * @param id
	 * @return a MarkerCursor object that will move through the data entries
	 * returned by the query
	 */
	public MarkerCursor queryMarker(long id)
	{
		// Looks up one marker by userdata id with the same join as queryMarkers, but without the
		// standalone filter, so route-stop markers are found too.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_MARKER + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_MARKER + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + "=? AND " +
				TABLE_MARKER + "." + COLUMN_MARKER_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(id)});
		return new MarkerCursor(wrapped);
	}
	
	/**
	 * Queries for all markers of a route stored in the database. 
	 * 
	 * @param id
	 * @return a MarkerCursor object that will move through all the marker entries
	 * returned by the query
	 */
	public MarkerCursor queryMarkersForRoute(long id)
	{
		// Returns the markers whose ids sit on the child side of links whose parent is the route
		// id. For route 5 with links (12, 5) and (13, 5), the markers with _id 12 and 13 are
		// returned, in no guaranteed order.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_MARKER + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_MARKER + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + " IN " + "(SELECT " + TABLE_BELONGINGTO + "." +
				COLUMN_LISTOFITEM_ID + " FROM " + TABLE_BELONGINGTO + " WHERE " + TABLE_BELONGINGTO + "." + COLUMN_BELONGINGTO_ID+ " =? ) AND " +
				TABLE_MARKER + "." + COLUMN_MARKER_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(id)});
		return new MarkerCursor(wrapped);
	}
	
	/**
	 * Queries for a route data stored in the database. 
	 * 
	 * @param id userdata id
	 * @return a RouteDataCursor object that will move through the data entries
	 * returned by the query
	 */
	public RouteDataCursor queryRouteData(long id)
	{
		// One route by userdata id, with the same join as queryRoutes but without the name filter.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_ROUTE + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_ROUTE + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + "=? AND " +
				TABLE_ROUTE + "." + COLUMN_ROUTE_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(id)});
		return new RouteDataCursor(wrapped);
	}	
	
	/**
	 * Queries for a route data stored in the database given its name 
	 * 
	 * @param routeName route data name
	 * @return a RouteDataCursor object that will move through the data entries
	 * returned by the query
	 */
	public RouteDataCursor queryRouteDataByName(String routeName)
	{
		// Matches the name exactly. Names are not unique in the schema, so several rows can come
		// back.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_ROUTE + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_ROUTE + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_NAME + "=? AND " +
				TABLE_ROUTE + "." + COLUMN_ROUTE_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(routeName)});
		return new RouteDataCursor(wrapped);
	}		
	
	/**
	 * Queries for a marker stored in the database given its name
	 * 
	 * @param markerName marker name
	 * @return a MarkerCursor object that will move through the data entries
	 * returned by the query
	 */
	public MarkerCursor queryMarkerByName(String markerName)
	{
		// Exact-name lookup for markers; it can also return several rows.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_MARKER + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_MARKER + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_NAME + "=? AND " +
				TABLE_MARKER + "." + COLUMN_MARKER_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(markerName)});
		return new MarkerCursor(wrapped);
	}
	
	/**
	 * Queries for a track stored in the database. 
	 * 
	 * @param id
	 * @return a TrackCursor object that will move through the data entries
	 * returned by the query
	 */
	public TrackCursor queryTrack(long id)
	{
		// One track by userdata id. Building a Track from this cursor also loads the points and
		// links through getTrack.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_TRACK + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_TRACK + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + "=? AND " +
				TABLE_TRACK + "." + COLUMN_TRACK_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(id)});
		return new TrackCursor(wrapped);
	}		
	
	/**
	 * Exact-name lookup for tracks; callers get a TrackCursor that may hold more than one row.
	 */
	public TrackCursor queryTrackByName(String trackName)
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".*," + TABLE_TRACK + ".* FROM " +
				TABLE_USERDATA + "," + TABLE_TRACK + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_NAME + "=? AND " +
				TABLE_TRACK + "." + COLUMN_TRACK_ID + "=" + 
				TABLE_USERDATA + "." + COLUMN_USERDATA_ID + ")",
				new String[] {String.valueOf(trackName)});
		return new TrackCursor(wrapped);		
	}
	
	/**
	 * Finds the most recent location for a given track by track id
	 * 
	 * @param trackId
	 * @return a TrackPointCursor object that will move through the data entries
	 * returned by the query
	 */
	public TrackPointCursor queryLastLocationForTrack(long trackId)
	{
		// Sorts the track's points by timestamp descending and limits the result to 1, so the
		// cursor holds the newest point or no row at all.
		Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
				null, // Select all columns
				COLUMN_TRACKPOINT_TRACK_ID + "= ?",
				new String[] { String.valueOf(trackId) },
				null, // groupBy
				null, // having
				COLUMN_TRACKPOINT_TIMESTAMP + " desc", // orderBy most recent
				// first
				"1"); // limit 1 result
		return new TrackPointCursor(wrapped);
	}

	/**
	 * Finds all the locations of for a given track id
	 * 
	 * @param trackId
	 * @return a TrackPointCursor object that will move through the data entries
	 * returned by the query
	 */
	public TrackPointCursor queryLocationsForTrack(long trackId)
	{
		// All points of a track in ascending time order; getListOfTrackPoints depends on this
		// ordering.
		Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
				null,	// Select all columns
				COLUMN_TRACKPOINT_TRACK_ID + "= ?",
				new String[] { String.valueOf(trackId) },
				null, null, 
				COLUMN_TRACKPOINT_TIMESTAMP + " asc",	// order by timestamp ascending
				null);
		return new TrackPointCursor(wrapped);
	}

	/**
	 * Finds all the data of for a given track id in the details table
	 * 
	 * @param trackId
	 * @return a Cursor object that will move through the data entries
	 * returned by the query
	 */	
	private Cursor queryTrackDetails(long trackId)
	{
		// Raw cursor over the track statistics row for one id, without the userdata join; the
		// caller must close it.
		Cursor wrapped = getReadableDatabase().query(TABLE_TRACK,
				null,	// Select all columns
				COLUMN_TRACK_ID + "= ?",
				new String[] { String.valueOf(trackId) },
				null, null, null,null);
		return wrapped;
	}	
	
	/**
	 * Selects link rows for one exact (child, parent) pair. insertMissingBelongTo uses the row
	 * count to skip existing links.
	 */
	private BelongToCursor queryBelongTo(long lotId, long bitId)
	{
		Cursor wrapped = getReadableDatabase().query(TABLE_BELONGINGTO,
				null,	// Select all columns
				 COLUMN_LISTOFITEM_ID + "= ? AND " + COLUMN_BELONGINGTO_ID + "= ?",
				new String[] { String.valueOf(lotId),String.valueOf(bitId)},
				null, null, null,null);
		
		return new BelongToCursor(wrapped);
	}		
	
	/**
	 * Link rows where the id is the child, used by getBelongTo to collect its parents.
	 */
	private BelongToCursor queryUserDataBelongTo(long lotId)
	{
		Cursor wrapped = getReadableDatabase().query(TABLE_BELONGINGTO,
				null,	// Select all columns
				 COLUMN_LISTOFITEM_ID + "= ?",
				new String[] { String.valueOf(lotId)},
				null, null, null,null);
		
		return new BelongToCursor(wrapped);
	}	
	
	/**
	 * Link rows where the id is the parent, used by getListOfItems to collect its children.
	 */
	private BelongToCursor queryUserDataListOfItem(long bitId)
	{
		Cursor wrapped = getReadableDatabase().query(TABLE_BELONGINGTO,
				null,	// Select all columns
				 COLUMN_BELONGINGTO_ID + "= ?",
				new String[] { String.valueOf(bitId)},
				null, null, null,null);
		
		return new BelongToCursor(wrapped);
	}		


	/**
	 * Finds a name no userdata row uses by trying the name, then name#1, name#2 and so on. If
	 * "Walk" and "Walk#1" exist but "Walk#2" does not, the third probe finds no row and "Walk#2"
	 * is returned.
	 */
	public String getUniqueNameForUserData(String theName)
	{
		UserDataCursor cursor = null;
		String uniqueName = theName;
		
		// Probes at most 999 names. If every probe finds a row, the loop ends holding theName#999,
		// which was never queried.
		for (int i = 1; i < 1000; ++i)
		{
			// Closes the cursor from the previous probe before opening the next, so only one
			// cursor is open at a time.
			if (cursor != null) { cursor.close(); }
			// queryUserDataByName does not filter by entity type, so a marker, track or route with
			// the same name counts as taken.
			cursor = this.queryUserDataByName(uniqueName);
			if (cursor.getCount() <= 0)
			{
				break;
			}
			uniqueName = theName + "#" + i;
		}
		
		// Closes the cursor from the last probe, both after the early break and after the full
		// loop.
		if (cursor != null) { cursor.close(); }
		
		return uniqueName;
	}	
	/**
	 * Queries for one userdata in the database.
	 *   
	 * @param name
	 * @return a UserDataCursor object that will move through the data entries
	 * returned by the query
	 */
	public UserDataCursor queryUserDataByName(String name)
	{
		// Exact match on name across every entity type; getUniqueNameForUserData relies on that
		// breadth.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT " +
				TABLE_USERDATA + ".* FROM " +
				TABLE_USERDATA + " WHERE (" +
				TABLE_USERDATA + "." + COLUMN_USERDATA_NAME + "=? )",
				new String[] {String.valueOf(name)});


		return new UserDataCursor(wrapped);
	}	
	
	/**
	 * Queries for the external userdata files of a user
	 *  
	 * @param userName
	 * @return a ExternalUserDataFileCursor object that will move through the data entries
	 * returned by the query
	 */
	private ExternalUserDataFileCursor queryExternalUserDataFileByUser(String userName)
	{
		// Selects every file row whose user column matches exactly; a null userName becomes the
		// string "null" through String.valueOf.
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " +
				TABLE_EXTERNALFILE + " WHERE " + COLUMN_EXTERNALFILE_USER + "=? ",
				new String[] {String.valueOf(userName)});
		
		return new ExternalUserDataFileCursor(wrapped);
	}
	
	/**
	 * Collects the user's files into a list and closes the cursor. Each file also carries its
	 * linked userdata ids, fetched by one more query per row.
	 */
	public ArrayList<ExternalUserDataFile> findExternalUserDataFileByUser(String user)
	{
		ArrayList<ExternalUserDataFile> externalFiles = new ArrayList<ExternalUserDataFile>();
		
		ExternalUserDataFileCursor cursor = this.queryExternalUserDataFileByUser(user);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ExternalUserDataFile externalFile = cursor.getExternalFile();
			if (externalFile != null)
			{
				externalFiles.add(externalFile);
			}
			cursor.moveToNext();
		}	
		cursor.close();		
		
		return externalFiles;
	}	
	
	/**
	 * At most one row, since ef_id is the table's primary key.
	 */
	private ExternalUserDataFileCursor queryExternalUserDataFileById(Long id)
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " +
				TABLE_EXTERNALFILE + " WHERE " + COLUMN_EXTERNALFILE_ID + "=? ",
				new String[] {String.valueOf(id)});
		
		return new ExternalUserDataFileCursor(wrapped);
	}
	
	/**
	 * Every file row with no filter. The null arguments fill the bind-argument and
	 * cancellation-signal slots of rawQuery.
	 */
	private ExternalUserDataFileCursor queryAllExternalUserDataFiles()
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " +
				TABLE_EXTERNALFILE + " ",
				null,null);
		
		return new ExternalUserDataFileCursor(wrapped);
	}	
	
	/**
	 * Returns every stored file with its linked userdata ids, in table order; an empty table gives
	 * an empty list.
	 */
	public ArrayList<ExternalUserDataFile> findAllExternalUserDataFiles()
	{
		ArrayList<ExternalUserDataFile> externalFiles = new ArrayList<ExternalUserDataFile>();
		
		ExternalUserDataFileCursor cursor = this.queryAllExternalUserDataFiles();

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ExternalUserDataFile externalFile = cursor.getExternalFile();
			if (externalFile != null)
			{
				externalFiles.add(externalFile);
			}
			cursor.moveToNext();
		}	
		cursor.close();		
		
		return externalFiles;
	}	
	
	/**
	 * Exact match on path; several rows may share a path.
	 */
	private ExternalUserDataFileCursor queryExternalUserDataFileByPath(String path)
	{
		Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " +
				TABLE_EXTERNALFILE + " WHERE " + COLUMN_EXTERNALFILE_PATH + "=? ",
				new String[] {String.valueOf(path)});
		
		return new ExternalUserDataFileCursor(wrapped);
	}	
	
	/**
	 * Returns the file stored under this path, or null. If several rows share the path, the last
	 * one returned wins.
	 */
	public ExternalUserDataFile findExternalUserDataFileByPath(String path)
	{
		ExternalUserDataFile externalFile = null;
		
		ExternalUserDataFileCursor cursor = this.queryExternalUserDataFileByPath(path);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			externalFile = cursor.getExternalFile();
			cursor.moveToNext();
		}	
		cursor.close();		
		
		return externalFile;
	}	
	
	/**
	 * Resolves a userdata id to its linked file in two steps: the relation lookup gives an ef_id,
	 * then the file row is read. Returns null when no file is linked.
	 */
	public ExternalUserDataFile findExternalFileForUserDataId(Long userDataId)
	{
		ExternalUserDataFileCursor cursor = queryExternalUserDataFileByUserDataId(userDataId);
		
		ExternalUserDataFile externalFile = null;
		
		// A null cursor means the relation lookup found no file id, so nothing is queried.
		if (cursor != null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				externalFile = cursor.getExternalFile();
				cursor.moveToNext();
			}	
			cursor.close();		
		}
		
		return externalFile;
	}
	
	/**
	 * Returns null instead of an empty cursor when the userdata row has no linked file;
	 * findExternalFileForUserDataId checks for that.
	 */
	private ExternalUserDataFileCursor queryExternalUserDataFileByUserDataId(Long userDataId)
	{
		Long efId = this.getExternalFileIdForUserDataId(userDataId);
		// getExternalFileIdForUserDataId returns -1 for "no link", and real ef_id values start at
		// 1, so the test separates the two.
		if (efId > 0)
		{
			return this.queryExternalUserDataFileById(efId);
		}
		else
		{
			return null;
		}
	}	
	
	/**
	 * A cursor wrapper class to iterate over the track table
	 */
	public class TrackCursor extends CursorWrapper
	{
		/**
		 * Wraps a cursor from one of the userdata-track join queries. getTrack reads columns from
		 * both tables, so a cursor over the track table alone cannot be used here.
		 */
		public TrackCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns a track object built from the data in the database
		 * 
		 * @return a track instance based on the data in the current row
		 */
		public Track getTrack()
		{
			// Returns null when the cursor is not on a row, for example an empty result after
			// moveToFirst.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			Track mTrack = new Track();
			
			// getColumnIndex looks columns up by name, which works because the joined tables share
			// no column names except those selected by the star lists.
			long trackId = getLong(getColumnIndex(COLUMN_USERDATA_ID));
			mTrack.setId(trackId);
			
			// Start dates are stored as epoch milliseconds and turned back into a Timestamp here.
			long start_date_milis = getLong(getColumnIndex(COLUMN_USERDATA_START_DATE));
			Timestamp startTime = new Timestamp(start_date_milis);
			
			mTrack.setStartDate(startTime);
			mTrack.setIsUser(getInt(getColumnIndex(COLUMN_USERDATA_ISUSER)));
			mTrack.setIsShow(getInt(getColumnIndex(COLUMN_USERDATA_SHOW)));
			mTrack.setIsDisabled(getInt(getColumnIndex(COLUMN_USERDATA_ISDISABLED)));
			mTrack.setColor(getInt(getColumnIndex(COLUMN_USERDATA_COLOR)));
			mTrack.setName(getString(getColumnIndex(COLUMN_USERDATA_NAME)));
			mTrack.setDescription(getString(getColumnIndex(COLUMN_USERDATA_DESCRIPTION)));
			mTrack.setIsStandalone(getInt(getColumnIndex(COLUMN_USERDATA_ISSTANDALONE)));
			
			// Reads avgspeed into setAvgSpeed; insertTrack wrote that column from
			// getAverageSpeedTotal(), and updateTrackDetails from getAvgSpeed().
			mTrack.setAvgSpeed(getFloat(getColumnIndex(COLUMN_TRACK_AVGSPEED)));
			mTrack.setTotalDistance(getFloat(getColumnIndex(COLUMN_TRACK_TOTALDISTANCE)));
			mTrack.setMinSpeed(getFloat(getColumnIndex(COLUMN_TRACK_MINSPEED)));
			mTrack.setMaxSpeed(getFloat(getColumnIndex(COLUMN_TRACK_MAXSPEED)));
			mTrack.setAltitudeMax(getFloat(getColumnIndex(COLUMN_TRACK_ALTITUDEMAX)));
			mTrack.setAltitudeMin(getFloat(getColumnIndex(COLUMN_TRACK_ALTITUDEMIN)));
			mTrack.setAltitudeStart(getFloat(getColumnIndex(COLUMN_TRACK_ALTITUDESTART)));
			mTrack.setAltitudeStop(getFloat(getColumnIndex(COLUMN_TRACK_ALTITUDESTOP)));
			mTrack.setAverageKmPace(getFloat(getColumnIndex(COLUMN_TRACK_AVGKMPACE)));
			mTrack.setAverageMiPace(getFloat(getColumnIndex(COLUMN_TRACK_AVGMIPACE)));
			mTrack.setDistanceTotalDown(getFloat(getColumnIndex(COLUMN_TRACK_DISTANCETOTALDOWN)));
			mTrack.setDistanceTotalUp(getFloat(getColumnIndex(COLUMN_TRACK_DISTANCETOTALUP)));
			mTrack.setDownTotal(getFloat(getColumnIndex(COLUMN_TRACK_DOWNTOTAL)));
			long endTime_milis = getLong(getColumnIndex(COLUMN_TRACK_ENDDATE));
			Timestamp endDates= new Timestamp(endTime_milis);
			mTrack.setEndDate(endDates);
			mTrack.setLastKmPace(getFloat(getColumnIndex(COLUMN_TRACK_LASTKMPACE)));
			mTrack.setLastMiPace(getFloat(getColumnIndex(COLUMN_TRACK_LASTMIPACE)));
			mTrack.setMaxKmPace(getFloat(getColumnIndex(COLUMN_TRACK_MAXKMPACE)));
			mTrack.setMaxMiPace(getFloat(getColumnIndex(COLUMN_TRACK_MAXMIPACE)));
			// The moving times are read as longs even though the columns are declared real.
			mTrack.setTimeMoving(getLong(getColumnIndex(COLUMN_TRACK_TIMEMOVING)));
			mTrack.setTimeMovingDown(getLong(getColumnIndex(COLUMN_TRACK_TIMEMOVINGDOWN)));
			mTrack.setTimeMovingUp(getLong(getColumnIndex(COLUMN_TRACK_TIMEMOVINGUP)));
			mTrack.setUpTotal(getFloat(getColumnIndex(COLUMN_TRACK_UPTOTAL)));
			mTrack.setJsonstring(getString(getColumnIndex(COLUMN_TRACK_JSONSTRING)));
			mTrack.setIsTour(getInt(getColumnIndex(COLUMN_TRACK_ISTOUR)));
			mTrack.setHighlightedObjects(getString(getColumnIndex(COLUMN_TRACK_HIGHLIGHTED_OBJECTS)));
			// Each call runs further queries on this helper: both link directions, all track
			// points and the external file lookup. Iterating many tracks therefore costs several
			// queries per row.
			mTrack.setBelongTo(getBelongTo(trackId));
			mTrack.setListOfItems(getListOfItems(trackId));
			mTrack.setTrackPointList(getListOfTrackPoints(trackId));
			// Any stored value above 0 means reversed; 0 or a negative value means not reversed.
			int isrev = getInt(getColumnIndex(COLUMN_TRACK_USINGREVERSED));
			if (isrev > 0)
			{
				mTrack.setIsReversed(true);
			}
			else
			{
				mTrack.setIsReversed(false);
			}
			
			// Takes two more queries, one for the relation and one for the file row; the external
			// file stays unset when none is linked.
			ExternalUserDataFile externalFile = findExternalFileForUserDataId(trackId);
			if (externalFile != null)
			{
				mTrack.setExternalFile(externalFile);
			}
			
			return mTrack;
		}
	}		
	
	/**
	 * A cursor wrapper class to iterate over the Route Data table
	 */
	public class RouteDataCursor extends CursorWrapper
	{
		/**
		 * Wraps a cursor from one of the userdata-route join queries; getRouteData reads columns
		 * from both tables.
		 */
		public RouteDataCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns a route data object built from the data in the database
		 * 
		 * @return a route data instance based on the data in the current row
		 */
		public RouteData getRouteData()
		{
			// Null when the cursor is not positioned on a row.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			RouteData mRouteData = new RouteData();
			
			long routeDataId = getLong(getColumnIndex(COLUMN_USERDATA_ID));
			mRouteData.setId(routeDataId);
			
			long start_date_milis = getLong(getColumnIndex(COLUMN_USERDATA_START_DATE));
			Timestamp startTime = new Timestamp(start_date_milis);
			
			mRouteData.setStartDate(startTime);
			mRouteData.setIsUser(getInt(getColumnIndex(COLUMN_USERDATA_ISUSER)));
			mRouteData.setIsShow(getInt(getColumnIndex(COLUMN_USERDATA_SHOW)));
			mRouteData.setIsDisabled(getInt(getColumnIndex(COLUMN_USERDATA_ISDISABLED)));
			mRouteData.setColor(getInt(getColumnIndex(COLUMN_USERDATA_COLOR)));
			mRouteData.setName(getString(getColumnIndex(COLUMN_USERDATA_NAME)));
			mRouteData.setDescription(getString(getColumnIndex(COLUMN_USERDATA_DESCRIPTION)));
			mRouteData.setIsStandalone(getInt(getColumnIndex(COLUMN_USERDATA_ISSTANDALONE)));
			
			mRouteData.setActiveStop(getInt(getColumnIndex(COLUMN_ROUTE_ACTIVESTOP)));
			mRouteData.setAverageFuel(getFloat(getColumnIndex(COLUMN_ROUTE_AVGFUEL)));
			mRouteData.setAverageSpeed(getFloat(getColumnIndex(COLUMN_ROUTE_AVGSPEED)));
			mRouteData.setDistanceTotal(getLong(getColumnIndex(COLUMN_ROUTE_DISTANCETOTAL)));
			// Builds a Timestamp from whatever the editing date column holds, including rows where
			// insertRouteData left it unset.
			long editDate_milis = getLong(getColumnIndex(COLUMN_ROUTE_EDITINGDATE));
			Timestamp editDate = new Timestamp(editDate_milis);
			mRouteData.setEditingDate(editDate);
			mRouteData.setFromName(getString(getColumnIndex(COLUMN_ROUTE_FROMNAME)));
			mRouteData.setIsActive(getInt(getColumnIndex(COLUMN_ROUTE_ISACTIVE)));
			long timestampAc_milis = getLong(getColumnIndex(COLUMN_ROUTE_TIMESTAMPAC));
			Timestamp acTimestamp = new Timestamp(timestampAc_milis);
			mRouteData.setACTimestamp(acTimestamp);
			mRouteData.setTimeTotal(getLong(getColumnIndex(COLUMN_ROUTE_TIMETOTAL)));
			mRouteData.setToName(getString(getColumnIndex(COLUMN_ROUTE_TONAME)));
			mRouteData.setUsingReversed(getInt(getColumnIndex(COLUMN_ROUTE_USINGREVERSED)));
			mRouteData.setHighlightedObjects(getString(getColumnIndex(COLUMN_ROUTE_HIGHLIGHTED_OBJECTS)));
			mRouteData.setHasQuality(getInt(getColumnIndex(COLUMN_ROUTE_HASQUALITY)));
			// Loads both link directions with two more queries; for a route, the list of items
			// holds the child ids, such as its stop markers.
			mRouteData.setBelongTo(getBelongTo(routeDataId));
			mRouteData.setListOfItems(getListOfItems(routeDataId));
			
			// Attaches the linked external file if one exists; this adds two queries per row.
			ExternalUserDataFile externalFile = findExternalFileForUserDataId(routeDataId);
			if (externalFile != null)
			{
				mRouteData.setExternalFile(externalFile);
			}
			
			return mRouteData;
		}
	}	
	
	/**
	 * Plain holder for one link row, carrying the parent id and the child id. It is private and
	 * only built by BelongToCursor.
	 */
	private class BelongToItem {
		
		private long mBelongTo;
		private long mListOfItem;
		
		public void setBelongTo(long belongId)
		{
			mBelongTo = belongId;
		}
		
		public void setListOfItem(long listId)
		{
			mListOfItem = listId;
		}
		
		public  long getBelongTo()
		{
			return mBelongTo;
		}
		
		public long getListOfItem()
		{
			return mListOfItem;
		}
	}
	
	/**
	 * Wraps a cursor over belonging_to. getBelongToItem copies both columns of the current row
	 * into a BelongToItem.
	 */
	public class BelongToCursor extends CursorWrapper
	{
		public BelongToCursor(Cursor c)
		{
			super(c);
		}

		public BelongToItem getBelongToItem()
		{
			// Null when the cursor is not on a row; getBelongTo and getListOfItems only call this
			// inside their loops, when it is on a row.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			BelongToItem mBelongToItem = new BelongToItem();
			
			long belongToId = getLong(getColumnIndex(COLUMN_BELONGINGTO_ID));
			mBelongToItem.setBelongTo(belongToId);
			
			long listId = getLong(getColumnIndex(COLUMN_LISTOFITEM_ID));
			mBelongToItem.setListOfItem(listId);
			
			return mBelongToItem;
		}
	}
		
	

	/**
	 * A cursor wrapper class to iterate over the track points table
	 */
	public static class TrackPointCursor extends CursorWrapper
	{
		/**
		 * Static, unlike the other cursor wrappers, because building a point needs no other helper
		 * method or query.
		 */
		public TrackPointCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns a TrackPoint object built from the data in the database
		 * 
		 * @return a TrackPoint instance based on the data in the current row
		 */
		public TrackPoint getTrackPoint()
		{
			// Null when the cursor is not on a row.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			// The stored provider name is used to construct the Location that TrackPoint wraps;
			// every other field is then set from its column.
			String provider = getString(getColumnIndex(COLUMN_TRACKPOINT_PROVIDER));
			Location loc = new Location(provider);
			TrackPoint trkPoint = new TrackPoint(loc);
			trkPoint.setLongitude(getDouble(getColumnIndex(COLUMN_TRACKPOINT_LONGITUDE)));
			trkPoint.setLatitude(getDouble(getColumnIndex(COLUMN_TRACKPOINT_LATITUDE)));
			trkPoint.setAltitude(getDouble(getColumnIndex(COLUMN_TRACKPOINT_ALTITUDE)));
			// The timestamp is the same epoch-millisecond value the ordering queries sort on.
			trkPoint.setTime(getLong(getColumnIndex(COLUMN_TRACKPOINT_TIMESTAMP)));
			trkPoint.setStartingPoint(getInt(getColumnIndex(COLUMN_TRACKPOINT_STARTPOINT)));
			trkPoint.setSpeedMod(getDouble(getColumnIndex(COLUMN_TRACKPOINT_SPEEDMOD)));
			trkPoint.setSpeed(getFloat(getColumnIndex(COLUMN_TRACKPOINT_SPEED)));
			trkPoint.setDistMod(getDouble(getColumnIndex(COLUMN_TRACKPOINT_DISTMOD)));
			
			return trkPoint;
		}
	}
	
	/**
	 * A cursor wrapper class to iterate over the markers table
	 */
	public class MarkerCursor extends CursorWrapper
	{
		/**
		 * Wraps a cursor from one of the userdata-marker join queries. Use getMarker for a full
		 * marker or getSimplifiedMarker to avoid the external file lookup.
		 */
		public MarkerCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns a marker data object built from the data in the database
		 * 
		 * @return a marker data instance based on the data in the current row
		 */
		public GCMarkerData getMarker()
		{
			// Null when the cursor is not on a row.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			GCMarkerData mMarker = new GCMarkerData();
			long markerId = getLong(getColumnIndex(COLUMN_USERDATA_ID));
			mMarker.setId(markerId);
			
			long start_date_milis = getLong(getColumnIndex(COLUMN_USERDATA_START_DATE));
			Timestamp startTime = new Timestamp(start_date_milis);
			
			mMarker.setStartDate(startTime);
			mMarker.setIsUser(getInt(getColumnIndex(COLUMN_USERDATA_ISUSER)));
			mMarker.setIsShow(getInt(getColumnIndex(COLUMN_USERDATA_SHOW)));
			mMarker.setIsDisabled(getInt(getColumnIndex(COLUMN_USERDATA_ISDISABLED)));
			mMarker.setColor(getInt(getColumnIndex(COLUMN_USERDATA_COLOR)));
			mMarker.setName(getString(getColumnIndex(COLUMN_USERDATA_NAME)));
			mMarker.setDescription(getString(getColumnIndex(COLUMN_USERDATA_DESCRIPTION)));
			
			mMarker.setLatitude(getDouble(getColumnIndex(COLUMN_MARKER_LATITUDE)));
			mMarker.setLongitude(getDouble(getColumnIndex(COLUMN_MARKER_LONGITUDE)));
			// Altitude is read as a float, while latitude and longitude are read as doubles.
			mMarker.setAltitude(getFloat(getColumnIndex(COLUMN_MARKER_ALTITUDE)));
			mMarker.setIsDestination(getInt(getColumnIndex(COLUMN_MARKER_ISDESTINATION)));
			mMarker.setIsPriority(getInt(getColumnIndex(COLUMN_MARKER_ISPRIORITY)));

			mMarker.setImageName(getString(getColumnIndex(COLUMN_MARKER_IMAGE)));
			//SMARTROUTE Info is also encoded in the marker entry
			String smartRouteInfo = getString(getColumnIndex(COLUMN_MARKER_SMARTROUTEINFO));
			
			// Strings of four characters or fewer, or NULL, fall to the default branch. "2,0,1,3"
			// has seven characters and is decoded, while a NULL left by an upgrade gets the
			// defaults.
			if (smartRouteInfo!= null && smartRouteInfo.length()>4)
			{
				ArrayList<Integer> rotueSmartInfoVals = decodeSmartRouteInfo(smartRouteInfo);
				
				// The four setters run only when at least four values were decoded; for a longer
				// string with fewer values, such as "10,20", none of them runs.
				if (rotueSmartInfoVals.size()>3)
				{
					// Each value is used as an index into the enum's values(), turning the stored
					// ordinal back into a constant; position 0 is the edit type, as written by
					// encodeSmartRouteInfo.
					mMarker.setEditType(GCRouteStop.PointEditType.values()[rotueSmartInfoVals.get(0)]);
					mMarker.setConnEditType(GCRouteStop.ConnectorEditType.values()[rotueSmartInfoVals.get(1)]);
					mMarker.setIssueType(GCRouteStop.StopIssueType.values()[rotueSmartInfoVals.get(2)]);
					mMarker.setIssueLevel(GCRouteStop.StopIssueLevel.values()[rotueSmartInfoVals.get(3)]);	
				}
			}
			else
			{
				// Defaults for markers with no stored route info: user edit and connector types,
				// an unknown issue type and no issue level.
				mMarker.setEditType(GCRouteStop.PointEditType.PointEditType_User);
				mMarker.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
				mMarker.setIssueType(GCRouteStop.StopIssueType.UnknownIssue);
				mMarker.setIssueLevel(GCRouteStop.StopIssueLevel.NoIssueLevel);
			}
			
			mMarker.setIsStandalone(getInt(getColumnIndex(COLUMN_USERDATA_ISSTANDALONE)));
			
			// Attaches the linked file, if any, with two more queries. Belong-to links are not
			// loaded here.
			ExternalUserDataFile externalFile = findExternalFileForUserDataId(markerId);
			if (externalFile != null)
			{
				mMarker.setExternalFile(externalFile);
			}
			
			return mMarker;
		}

		/**
		 * Splits on commas and parses each part as an integer, so "2,0,1,3" becomes [2, 0, 1, 3].
		 * Strings of two characters or fewer, or null, give an empty list.
		 */
		private ArrayList<Integer> decodeSmartRouteInfo(String smartRouteInfo) {
			
			ArrayList<Integer> res = new ArrayList<Integer>();
			if (smartRouteInfo!= null && smartRouteInfo.length()>2)
			{
				String[] separated = smartRouteInfo.split(",");
				for (int i=0; i<separated.length; i++)
				{
					// Integer.valueOf throws NumberFormatException for a part that is not a plain
					// integer.
					res.add(Integer.valueOf(separated[i]));
				}
			}
			
			
			return res;
		}

		/**
		 * Returns simplified marker data object built from the data in the database
		 * Does not include belonging relations or the external file
		 * 
		 * @return a marker data instance based on the data in the current row
		 */
		public GCMarkerData getSimplifiedMarker()
		{
			// Builds the same marker fields as getMarker but skips the external file lookup, so it
			// runs no extra query per row, and sets both link lists to null explicitly.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			GCMarkerData mMarker = new GCMarkerData();
			long markerId = getLong(getColumnIndex(COLUMN_USERDATA_ID));
			
			mMarker.setId(markerId);

			long start_date_milis = getLong(getColumnIndex(COLUMN_USERDATA_START_DATE));
			Timestamp startTime = new Timestamp(start_date_milis);
			mMarker.setStartDate(startTime);

			mMarker.setIsUser(getInt(getColumnIndex(COLUMN_USERDATA_ISUSER)));
			mMarker.setIsShow(getInt(getColumnIndex(COLUMN_USERDATA_SHOW)));
			mMarker.setIsDisabled(getInt(getColumnIndex(COLUMN_USERDATA_ISDISABLED)));
			mMarker.setColor(getInt(getColumnIndex(COLUMN_USERDATA_COLOR)));
			mMarker.setName(getString(getColumnIndex(COLUMN_USERDATA_NAME)));
			mMarker.setDescription(getString(getColumnIndex(COLUMN_USERDATA_DESCRIPTION)));
			
			mMarker.setLatitude(getDouble(getColumnIndex(COLUMN_MARKER_LATITUDE)));
			mMarker.setLongitude(getDouble(getColumnIndex(COLUMN_MARKER_LONGITUDE)));
			mMarker.setAltitude(getFloat(getColumnIndex(COLUMN_MARKER_ALTITUDE)));			
			mMarker.setIsDestination(getInt(getColumnIndex(COLUMN_MARKER_ISDESTINATION)));
			mMarker.setIsPriority(getInt(getColumnIndex(COLUMN_MARKER_ISPRIORITY)));

			mMarker.setImageName(getString(getColumnIndex(COLUMN_MARKER_IMAGE)));
			//SMARTROUTE Info is also encoded in the marker entry
			String smartRouteInfo = getString(getColumnIndex(COLUMN_MARKER_SMARTROUTEINFO));
			
			// Same decoding and defaults as getMarker; both readers must change together if the
			// stored format changes.
			if (smartRouteInfo!= null && smartRouteInfo.length()>4)
			{
				ArrayList<Integer> rotueSmartInfoVals = decodeSmartRouteInfo(smartRouteInfo);
				
				if (rotueSmartInfoVals.size() > 3)
				{
					mMarker.setEditType(GCRouteStop.PointEditType.values()[rotueSmartInfoVals.get(0)]);
					mMarker.setConnEditType(GCRouteStop.ConnectorEditType.values()[rotueSmartInfoVals.get(1)]);
					mMarker.setIssueType(GCRouteStop.StopIssueType.values()[rotueSmartInfoVals.get(2)]);
					mMarker.setIssueLevel(GCRouteStop.StopIssueLevel.values()[rotueSmartInfoVals.get(3)]);
				}
			}
			else
			{
				mMarker.setEditType(GCRouteStop.PointEditType.PointEditType_User);
				mMarker.setConnEditType(GCRouteStop.ConnectorEditType.ConnectorLineType_User);
				mMarker.setIssueType(GCRouteStop.StopIssueType.UnknownIssue);
				mMarker.setIssueLevel(GCRouteStop.StopIssueLevel.NoIssueLevel);
			}
			
			
			// Explicit nulls tell callers the links were not loaded here, unlike getTrack and
			// getRouteData, which load them.
			mMarker.setBelongTo(null);
			mMarker.setListOfItems(null);
			mMarker.setIsStandalone(getInt(getColumnIndex(COLUMN_USERDATA_ISSTANDALONE)));
			 
						
			return mMarker;
		}
		
	}	
	
	/**
	 * Wraps a cursor over the userdata table alone, so getUserData can read only the shared
	 * columns and none of the detail tables.
	 */
	public class UserDataCursor extends CursorWrapper
	{
		public UserDataCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns a user data object built from the data in the database
		 * 
		 * @return a user data instance based on the data in the current row
		 */
		public GCUserData getUserData()
		{
			// Null when the cursor is not on a row; findUserData depends on this only through its
			// loop test.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			// A GCMarkerData is built for every entity type. The stored enttype is copied onto it,
			// so callers tell markers, tracks and routes apart by that value rather than by class.
			GCMarkerData mUserData = new GCMarkerData();
			long userdataId = getLong(getColumnIndex(COLUMN_USERDATA_ID));
			mUserData.setId(userdataId);
			mUserData.setEntityType(getInt(getColumnIndex(COLUMN_USERDATA_ENTITY_TYPE)));
			long start_date_milis = getLong(getColumnIndex(COLUMN_USERDATA_START_DATE));
			Timestamp startTime = new Timestamp(start_date_milis);
			
			mUserData.setStartDate(startTime);
			mUserData.setIsUser(getInt(getColumnIndex(COLUMN_USERDATA_ISUSER)));
			mUserData.setIsShow(getInt(getColumnIndex(COLUMN_USERDATA_SHOW)));
			mUserData.setIsDisabled(getInt(getColumnIndex(COLUMN_USERDATA_ISDISABLED)));
			mUserData.setColor(getInt(getColumnIndex(COLUMN_USERDATA_COLOR)));
			mUserData.setName(getString(getColumnIndex(COLUMN_USERDATA_NAME)));
			mUserData.setDescription(getString(getColumnIndex(COLUMN_USERDATA_DESCRIPTION)));
			mUserData.setIsStandalone(getInt(getColumnIndex(COLUMN_USERDATA_ISSTANDALONE)));
			
			// Attaches the linked file, if any, with two more queries per row.
			ExternalUserDataFile externalFile = findExternalFileForUserDataId(userdataId);
			if (externalFile != null)
			{
				mUserData.setExternalFile(externalFile);
			}
			
			return mUserData;
		}
	}	
	
	
	public class ExternalUserDataFileCursor extends CursorWrapper
	{
		/**
		 * Wraps a cursor over the externalfile table. getExternalFile also loads each file's
		 * linked userdata ids with one more query.
		 */
		public ExternalUserDataFileCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns an external data file object built from the data in the database
		 * 
		 * @return an external data file instance based on the data in the current row
		 */
		public ExternalUserDataFile getExternalFile()
		{
			// Null when the cursor is not on a row; the find methods skip null results.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			ExternalUserDataFile mExteralFile = new ExternalUserDataFile();
			long efileId = getLong(getColumnIndex(COLUMN_EXTERNALFILE_ID));
			mExteralFile.setId(efileId);
			// The date column holds epoch milliseconds and is wrapped in a Timestamp, as in the
			// other readers.
			long dateMilis = getLong(getColumnIndex(COLUMN_EXTERNALFILE_DATE));
			Timestamp dateTime = new Timestamp(dateMilis);
			
			mExteralFile.setDate(dateTime);
			mExteralFile.setToUpdate(getInt(getColumnIndex(COLUMN_EXTERNALFILE_TOUPDATE)));
			mExteralFile.setUser(getString(getColumnIndex(COLUMN_EXTERNALFILE_USER)));
			mExteralFile.setPath(getString(getColumnIndex(COLUMN_EXTERNALFILE_PATH)));
			// Fills the file's id list from ef_userdata, the same list insertExternalFile writes
			// relation rows from, so a file read here and inserted again keeps its links.
			mExteralFile.setUserDataIdsList(getUserDataInExternalFile(efileId));
			
			return mExteralFile;
		}
	}	
}
