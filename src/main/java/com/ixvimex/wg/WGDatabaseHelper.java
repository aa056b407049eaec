/*
 * Stores Waterway Guide markers and their reviews in a local SQLite database through one shared
 * helper, and turns rows back into WGMarkerData and WGReviewData objects. Callers get the instance
 * with get(Context), then read through the query methods, which return cursor wrappers whose
 * getters build one object from the current row. Writes go through insert, update and delete
 * methods that fill one reused ContentValues field. When a caller brackets them with
 * startFirstInsert/endFirstInsert or startUpdate/endUpdate, the writes are grouped into
 * transactions of up to 1,000, and the position, id, name and type indexes are rebuilt at the end.
 * The bulk flag, the counters and the ContentValues are instance state shared by the synchronized
 * insert, update and delete methods.
 */
package com.ixvimex.wg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.constants.MobileAppConstants;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

/**
 * This class is used to manage a SQLite database and to access its data. The
 * database holds the Waterway Guide markers and their reviews.
 */
public class WGDatabaseHelper extends SQLiteOpenHelper {
	
	// variables
	public long insertedItems = 0;
	/**
	 * Writes made since the current bulk transaction began. A value of 0 means the next write in
	 * bulk mode begins a new transaction through checkStartTransaction, and stopBulkWG has no
	 * batch to commit.
	 */
	private long partialItems = 0;
	/**
	 * True between startBulkWG and stopBulkWG. While it is false, checkStartTransaction and
	 * checkStopTransaction do nothing, and each write runs in SQLite's own per-statement
	 * transaction.
	 */
	private boolean bulkInsert = false;
	/**
	 * A single ContentValues reused by every insert and update. Each fill method clears it first,
	 * so columns from the previous row are not carried over. Sharing it depends on the writers
	 * being synchronized on this helper.
	 */
	private ContentValues mCv = null;
	
	// constants
	private static final String DB_NAME = MobileAppConstants.mobileAssetDir + "/WGData/waterwayguide";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade, which leaves the
	 * schema unchanged.
	 */
	private static final int VERSION = 1;
	/**
	 * The number of writes committed per transaction in bulk mode. For example, 2,500 inserts are
	 * committed after the 1,000th and the 2,000th writes, and stopBulkWG commits the last 500.
	 */
	private static final int BULK_INSERT_ITEMS_NUMBER = 1000;
	
	// database entity type
	private static final int ENTITY_TYPE_WGMARKER = 7;
	/**
	 * Written into both Z_ENT and Z_OPT of every review row, in the same way that
	 * ENTITY_TYPE_WGMARKER is written for marker rows.
	 */
	private static final int ENTITY_TYPE_WGREVIEW = 8;
	
	// database entity name
	private static final String TABLE_WGMARKER = "ZWGMARKER";
	/**
	 * Z_PK is declared INTEGER PRIMARY KEY, so it is the SQLite rowid. fillContentWithMarker sets
	 * it to the same mId_ as ZID_, so the rowid returned by insert equals the marker id.
	 */
	private static final String COLUMN_WGMARKER_INTERNALID = "Z_PK";
	private static final String COLUMN_WGMARKER_ENTITY_TYPE = "Z_ENT";
	private static final String COLUMN_WGMARKER_OPTIONS = "Z_OPT";
	private static final String COLUMN_WGMARKER_WGID = "ZWGID";
	/**
	 * ZID_ is the column that every single-marker lookup, update and delete filters on, and
	 * createIndex gives it its own index.
	 */
	private static final String COLUMN_WGMARKER_ID = "ZID_";
	private static final String COLUMN_WGMARKER_TYPE = "ZTYPE";
	private static final String COLUMN_WGMARKER_DISPLAYLAT = "ZDISPLAYLAT";
	private static final String COLUMN_WGMARKER_DISPLAYLON = "ZDISPLAYLON";
	private static final String COLUMN_WGMARKER_ADDRCITY = "ZADDRCITY";
	private static final String COLUMN_WGMARKER_ADDRCOUNTRY = "ZADDRCOUNTRY";
	private static final String COLUMN_WGMARKER_ADDRSTATE = "ZADDRSTATE";
	private static final String COLUMN_WGMARKER_ADDRSTREET = "ZADDRSTREET";
	private static final String COLUMN_WGMARKER_ADDRZIP = "ZADDRZIP";
	private static final String COLUMN_WGMARKER_NAME = "ZNAME";
	private static final String COLUMN_WGMARKER_WGBODYOFWATER = "ZWGBODYOFWATER";
	private static final String COLUMN_WGMARKER_WGMILEMARKER = "ZWGMILEMARKER";
	private static final String COLUMN_WGMARKER_WGLOCATIONREFERENCE = "ZWGLOCATIONREFERENCE";
	private static final String COLUMN_WGMARKER_WGACTIVE = "ZWGACTIVE";
	private static final String COLUMN_WGMARKER_VHFWOR = "ZVHFWOR";
	private static final String COLUMN_WGMARKER_VHFMON = "ZVHFMON";
	private static final String COLUMN_WGMARKER_ADDRMAILING = "ZADDRMAILING";
	private static final String COLUMN_WGMARKER_FAX = "ZFAX";
	private static final String COLUMN_WGMARKER_VHFCHANNEL = "ZVHFCHANNEL";
	private static final String COLUMN_WGMARKER_PHONE = "ZPHONE";
	private static final String COLUMN_WGMARKER_PHONE2 = "ZPHONE2";
	private static final String COLUMN_WGMARKER_PHONEFUEL = "ZPHONEFUEL";
	private static final String COLUMN_WGMARKER_MILEMARKER = "ZMILEMARKER";
	private static final String COLUMN_WGMARKER_EMAIL = "ZEMAIL";
	private static final String COLUMN_WGMARKER_EMAILFUEL = "ZEMAILFUEL";
	private static final String COLUMN_WGMARKER_URL = "ZURL";
	private static final String COLUMN_WGMARKER_URL2 = "ZURL2";
	private static final String COLUMN_WGMARKER_EMAIL2 = "ZEMAIL2";
	private static final String COLUMN_WGMARKER_HOURS = "ZHOURS";
	private static final String COLUMN_WGMARKER_DOCKTYPE = "ZDOCKTYPE";
	private static final String COLUMN_WGMARKER_DEPTHAPPROACH = "ZDEPTHAPPROACH";
	private static final String COLUMN_WGMARKER_DEPTHDOCKSIDE = "ZDEPTHDOCKSIDE";
	private static final String COLUMN_WGMARKER_LARGESTVESSEL = "ZLARGESTVESSEL";
	private static final String COLUMN_WGMARKER_SLIPSTOTAL = "ZSLIPSTOTAL";
	private static final String COLUMN_WGMARKER_SLIPSTRANSIENT = "ZSLIPSTRANSIENT";
	private static final String COLUMN_WGMARKER_BULKHEADLENGTH = "ZBULKHEADLENGTH";
	private static final String COLUMN_WGMARKER_LIVEABOARDALLOWED = "ZLIVEABOARDALLOWED";
	private static final String COLUMN_WGMARKER_MOORINGSOFFERED = "ZMOORINGSOFFERED";
	private static final String COLUMN_WGMARKER_DOCKRATEDAILY = "ZDOCKRATEDAILY";
	private static final String COLUMN_WGMARKER_DOCKRATEWEEKLY = "ZDOCKRATEWEEKLY";
	private static final String COLUMN_WGMARKER_DOCKRATEMONTHLY = "ZDOCKRATEMONTHLY";
	private static final String COLUMN_WGMARKER_DOCKRATEANNUAL = "ZDOCKRATEANNUAL";
	private static final String COLUMN_WGMARKER_DOCKRATECOMMENTS = "ZDOCKRATECOMMENTS";
	private static final String COLUMN_WGMARKER_TIDERANGE = "ZTIDERANGE";
	private static final String COLUMN_WGMARKER_PAYMENTTYPES = "ZPAYMENTTYPES";
	/**
	 * The column text must match the name in the CREATE TABLE statement in onCreate exactly,
	 * whatever the constant name suggests.
	 */
	private static final String COLUMN_WGMARKER_MANAGEMENTCOMPANY = "ZMANEGEMENTCOMPANY";
	private static final String COLUMN_WGMARKER_POINTOFCONTACT = "ZPOINTOFCONTACT";
	private static final String COLUMN_WGMARKER_POINTOFCONTACT2 = "ZPOINTOFCONTACT2";
	private static final String COLUMN_WGMARKER_POINTOFCONTACTFUEL = "ZPOINTOFCONTACTFUEL";
	private static final String COLUMN_WGMARKER_DOCKSIDEPHONE = "ZDOCKSIDEPHONE";
	private static final String COLUMN_WGMARKER_DOCKSIDECABLE = "ZDOCKSIDECABLE";
	private static final String COLUMN_WGMARKER_DOCKSIDEWATER = "ZDOCKSIDEWATER";
	private static final String COLUMN_WGMARKER_DOCKSIDEWIFI = "ZDOCKSIDEWIFI";
	private static final String COLUMN_WGMARKER_AMPS15 = "ZAMPS15";
	private static final String COLUMN_WGMARKER_AMPS20 = "ZAMPS20";
	private static final String COLUMN_WGMARKER_AMPS30 = "ZAMPS30";
	private static final String COLUMN_WGMARKER_AMPS50 = "ZAMPS50";
	private static final String COLUMN_WGMARKER_AMPS100 = "ZAMPS100";
	private static final String COLUMN_WGMARKER_AMPS200 = "ZAMPS200";
	private static final String COLUMN_WGMARKER_VOLTS110 = "ZVOLTS110";
	private static final String COLUMN_WGMARKER_VOLTS220 = "ZVOLTS220";
	private static final String COLUMN_WGMARKER_VOLTS480 = "ZVOLTS480";
	private static final String COLUMN_WGMARKER_METEREDELECTRIC = "ZMETEREDELECTRIC";
	private static final String COLUMN_WGMARKER_AMENITIESRESTROOMS = "ZAMENITIESRESTROOMS";
	private static final String COLUMN_WGMARKER_AMENITIESSHOWERS = "ZAMENITIESSHOWERS";
	private static final String COLUMN_WGMARKER_AMENITIESLAUNDRY = "ZAMENITIESLAUNDRY";
	private static final String COLUMN_WGMARKER_AMENITIESPOMPOUT = "ZAMENITIESPOMPOUT";
	private static final String COLUMN_WGMARKER_AMENITIESLOUNGEINTERNET = "ZAMENITIESLOUNGEINTERNET";
	private static final String COLUMN_WGMARKER_AMENITIESICE = "ZAMENITIESICE";
	private static final String COLUMN_WGMARKER_AMENITIESSNACKS = "ZAMENITIESSNACKS";
	private static final String COLUMN_WGMARKER_AMENITIESSHOPPING = "ZAMENITIESSHOPPING";
	private static final String COLUMN_WGMARKER_AMENITIESPOOL = "ZAMENITIESPOOL";
	private static final String COLUMN_WGMARKER_AMENITIESGRILLS = "ZAMENITIESGRILLS";
	private static final String COLUMN_WGMARKER_AMENITIESSECURITY = "ZAMENITIESSECURITY";  
	private static final String COLUMN_WGMARKER_AMENITIESMEETINGFACILITIES = "ZAMENITIESMEETINGFACILITIES";
	private static final String COLUMN_WGMARKER_AMENITIESYACHTBROKERAGE = "ZAMENITIESYACHTBROKERAGE";
	private static final String COLUMN_WGMARKER_AMENITIESPETFRIENDLY = "ZAMENITIESPETFRIENDLY";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE87 = "ZFUELGASOCTANE87";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE89 = "ZFUELGASOCTANE89";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE90 = "ZFUELGASOCTANE90";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE91 = "ZFUELGASOCTANE91";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE92 = "ZFUELGASOCTANE92";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE93 = "ZFUELGASOCTANE93";
	private static final String COLUMN_WGMARKER_FUELGASOCTANE94 = "ZFUELGASOCTANE94";
	private static final String COLUMN_WGMARKER_FUELGASNONETHANOL = "ZFUELGASNONETHANOL";
	private static final String COLUMN_WGMARKER_FUELGASVALVTECT = "ZFUELGASVALVTECT";
	private static final String COLUMN_WGMARKER_FUELDIESEL = "ZFUELDIESEL";
	private static final String COLUMN_WGMARKER_FUELDIESELVALVTECT = "ZFUELDIESELVALVTECT";
	private static final String COLUMN_WGMARKER_DISCOUNTVOLUME = "ZDISCOUNTVOLUME";
	private static final String COLUMN_WGMARKER_DISCOUNTCRUISINGCLUB = "ZDISCOUNTCRUISINGCLUB";
	private static final String COLUMN_WGMARKER_DISCOUNTBOATUS = "ZDISCOUNTBOATUS";
	private static final String COLUMN_WGMARKER_DISCOUNTSEATOW = "ZDISCOUNTSEATOW";
	private static final String COLUMN_WGMARKER_DISCOUNTAGLCA = "ZDISCOUNTAGLCA";
	private static final String COLUMN_WGMARKER_DISCOUNTMTOA = "ZDISCOUNTMTOA";
	private static final String COLUMN_WGMARKER_DISCOUNTSSCA = "ZDISCOUNTSSCA";
	private static final String COLUMN_WGMARKER_DISCOUNTOTHER = "ZDISCOUNTOTHER";
	private static final String COLUMN_WGMARKER_FUELCOMMENTS = "ZFUELCOMMENTS";
	private static final String COLUMN_WGMARKER_FUELLASTPRICE = "ZFUELLASTPRICE";
	private static final String COLUMN_WGMARKER_REPAIRSHULL = "ZREPAIRSHULL";
	private static final String COLUMN_WGMARKER_REPAIRSENGINEINBOARD = "ZREPAIRSENGINEINBOARD";
	private static final String COLUMN_WGMARKER_REPAIRSENGINEOUTBOARD = "ZREPAIRSENGINEOUTBOARD";
	private static final String COLUMN_WGMARKER_REPAIRSPROPELLER = "ZREPAIRSPROPELLER";
	private static final String COLUMN_WGMARKER_DOITYOURSELF = "ZDOITYOURSELF";
	private static final String COLUMN_WGMARKER_LABORRATEHOURLY = "ZLABORRATEHOURLY";
	private static final String COLUMN_WGMARKER_HAULOUTPRICE = "ZHAULOUTPRICE";
	private static final String COLUMN_WGMARKER_PRESSUREWASHPRICE = "ZPRESSUREWASHPRICE";
	private static final String COLUMN_WGMARKER_BLOCKPRICE = "ZBLOCKPRICE";
	private static final String COLUMN_WGMARKER_LAYDAYS = "ZLAYDAYS";
	private static final String COLUMN_WGMARKER_TRAVELIFT = "ZTRAVELIFT";
	private static final String COLUMN_WGMARKER_TRAVELIFT2 = "ZTRAVELIFT2";
	private static final String COLUMN_WGMARKER_CRANE = "ZCRANE";
	private static final String COLUMN_WGMARKER_RAILWAY = "ZRAILWAY";
	private static final String COLUMN_WGMARKER_DRYSTORAGE = "ZDRYSTORAGE";
	private static final String COLUMN_WGMARKER_TRANSPORTATIONTYPES = "ZTRANSPORTATIONTYPES";
	private static final String COLUMN_WGMARKER_NEARBYGROCERY = "ZNEARBYGROCERY";
	private static final String COLUMN_WGMARKER_NEARBYREASTAURANT = "ZNEARBYREASTAURANT";
	private static final String COLUMN_WGMARKER_NEARBYMOTEL = "ZNEARBYMOTEL";
	private static final String COLUMN_WGMARKER_NEARBYATMBANK = "ZNEARBYATMBANK";
	private static final String COLUMN_WGMARKER_NEARBYPOSTOFFICE = "ZNEARBYPOSTOFFICE";
	private static final String COLUMN_WGMARKER_NEARBYBEACH = "ZNEARBYBEACH";
	private static final String COLUMN_WGMARKER_NEARBYLIQUORSTORE = "ZNEARBYLIQUORSTORE";
	private static final String COLUMN_WGMARKER_NEARBYPHARMACY = "ZNEARBYPHARMACY";
	private static final String COLUMN_WGMARKER_NEARBYFEDEXUPS = "ZNEARBYFEDEXUPS";
	private static final String COLUMN_WGMARKER_NEARBYAIRPORT = "ZNEARBYAIRPORT";
	private static final String COLUMN_WGMARKER_NEARBYCARRENTAL = "ZNEARBYCARRENTAL";
	private static final String COLUMN_WGMARKER_NEARBYTOWN = "ZNEARBYTOWN";
	private static final String COLUMN_WGMARKER_NEARBYMARINESUPPLIES = "ZNEARBYMARINESUPPLIES";
	private static final String COLUMN_WGMARKER_NEARBYPROPANE = "ZNEARBYPROPANE";
	private static final String COLUMN_WGMARKER_NEARBYGOLF = "ZNEARBYGOLF";
	private static final String COLUMN_WGMARKER_NEARBYTENNIS = "ZNEARBYTENNIS";
	private static final String COLUMN_WGMARKER_NEARBYHOSPITAL = "ZNEARBYHOSPITAL";
	private static final String COLUMN_WGMARKER_NEARBYHARDWARE = "ZNEARBYHARDWARE";
	private static final String COLUMN_WGMARKER_NEARBYDOCTOR = "ZNEARBYDOCTOR";
	private static final String COLUMN_WGMARKER_NEARBYDENTIST = "ZNEARBYDENTIST";
	private static final String COLUMN_WGMARKER_NEARBYVETERINARIAN = "ZNEARBYVETERINARIAN";
	private static final String COLUMN_WGMARKER_NEARBYDRYCLEANER = "ZNEARBYDRYCLEANER";
	private static final String COLUMN_WGMARKER_NEARBYLAUNDROMAT = "ZNEARBYLAUNDROMAT";
	private static final String COLUMN_WGMARKER_NEARBYSHOPPING = "ZNEARBYSHOPPING";
	private static final String COLUMN_WGMARKER_NEARBYFITNESSCENTER = "ZNEARBYFITNESSCENTER";
	private static final String COLUMN_WGMARKER_NOTEWORTHY = "ZNOTEWORTHY";
	private static final String COLUMN_WGMARKER_MCUEFFECTIVEDATE = "ZMCUEFFECTIVEDATE";
	private static final String COLUMN_WGMARKER_MCUENDDATE = "ZMCUENDDATE";
	private static final String COLUMN_WGMARKER_APPROACHANDDOCKING = "ZAPPROACHANDDOCKING";
	private static final String COLUMN_WGMARKER_FACILITIES = "ZFACILITIES";
	private static final String COLUMN_WGMARKER_STAFFCOMMENTS = "ZSTAFFCOMMENTS";
	private static final String COLUMN_WGMARKER_SPECIALS = "ZSPECIALS";
	private static final String COLUMN_WGMARKER_EVENTS = "ZEVENTS";
	private static final String COLUMN_WGMARKER_URLRESERVATIONS = "ZURLRESERVATIONS";
	private static final String COLUMN_WGMARKER_URLWEBCAM = "ZURLWEBCAM";
	private static final String COLUMN_WGMARKER_URLFACEBOOK = "ZURLFACEBOOK";
	private static final String COLUMN_WGMARKER_URLINSTAGRAM = "ZURLINSTAGRAM";
	private static final String COLUMN_WGMARKER_URLYOUTUBE = "ZURLYOUTUBE";
	private static final String COLUMN_WGMARKER_VIDEOEMBEDCODE = "ZVIDEOEMBEDCODE";
	private static final String COLUMN_WGMARKER_CRUISINGCLUBPARTNER = "ZCRUISINGCLUBPARTNER";
	private static final String COLUMN_WGMARKER_AGLCASPONSOR = "ZAGLCASPONSOR";
	private static final String COLUMN_WGMARKER_ABMSPONSOR = "ZABMSPONSOR";
	private static final String COLUMN_WGMARKER_ONSPOTSPONSOR = "ZONSPOTSPONSOR";
	private static final String COLUMN_WGMARKER_SNAGASLIPURL = "ZSNAGASLIPURL";
	private static final String COLUMN_WGMARKER_REVIEWSURL = "ZREVIEWSURL";
	private static final String COLUMN_WGMARKER_LISTINGURL = "ZLISTINGURL";
	private static final String COLUMN_WGMARKER_LOCATION = "ZLOCATION";
	private static final String COLUMN_WGMARKER_DEPTH = "ZDEPTH";
	private static final String COLUMN_WGMARKER_TIDE = "ZTIDE";
	private static final String COLUMN_WGMARKER_HOLDINGCOMMENTS = "ZHOLDINGCOMMENTS";
	private static final String COLUMN_WGMARKER_WINDPROTECTIONCOMMENTS = "ZWINDPROTECTIONCOMMENTS";
	private static final String COLUMN_WGMARKER_CURRENTFLOWCOMMENTS = "ZCURRENTFLOWCOMMENTS";
	private static final String COLUMN_WGMARKER_WAKEPROTECTIONCOMMENTS = "ZWAKEPROTECTIONCOMMENTS";
	private static final String COLUMN_WGMARKER_SCENICBEAUTYCOMMENTS = "ZSCENICBEAUTYCOMMENTS";
	private static final String COLUMN_WGMARKER_CONTENT = "ZCONTENT";
	private static final String COLUMN_WGMARKER_EASEOFSHOPPINGCOMMENTS = "ZEASEOFSHOPPINGCOMMENTS";
	private static final String COLUMN_WGMARKER_SHOREACCESSCOMMENTS = "ZSHOREACCESSCOMMENTS";
	private static final String COLUMN_WGMARKER_PETFRIENDLYCOMMENTS = "ZPETFRIENDLYCOMMENTS";
	private static final String COLUMN_WGMARKER_CELLSERVICECOMMENTS = "ZCELLSERVICECOMMENTS";
	private static final String COLUMN_WGMARKER_WIFICOMMENTS = "ZWIFICOMMENTS";
	private static final String COLUMN_WGMARKER_DESCRIPTION = "ZDESCRIPTION";
	private static final String COLUMN_WGMARKER_BRIDGETYPE = "ZBRIDGETYPE";
	private static final String COLUMN_WGMARKER_VERTICALCLEARANCE = "ZVERTICALCLEARANCE";
	private static final String COLUMN_WGMARKER_HORIZONTALCLEARANCE = "ZHORIZONTALCLEARANCE";
	private static final String COLUMN_WGMARKER_SCHEDULE = "ZSCHEDULE";
	private static final String COLUMN_WGMARKER_COMMENTS = "ZCOMMENTS";
	private static final String COLUMN_WGMARKER_COMMENTSURL = "ZCOMMENTSURL";
	private static final String COLUMN_WGMARKER_CHAMBERS = "ZCHAMBERS";
	private static final String COLUMN_WGMARKER_SIZE = "ZSIZE";
	private static final String COLUMN_WGMARKER_TIEOFF = "ZTIEOFF";
	private static final String COLUMN_WGMARKER_SOURCE = "ZSOURCE";
	private static final String COLUMN_WGMARKER_SOURCEURL = "ZSOURCEURL";
	private static final String COLUMN_WGMARKER_POSTDATE = "ZPOSTDATE";
	private static final String COLUMN_WGMARKER_EXPIRATIONDATE = "ZEXPIRATIONDATE";
	
	private static final String TABLE_WGREVIEW = "ZWGREVIEW";
	private static final String COLUMN_WGREVIEW_Z_PK = "Z_PK";
	private static final String COLUMN_WGREVIEW_Z_ENT = "Z_ENT";
	private static final String COLUMN_WGREVIEW_Z_OPT = "Z_OPT";
	private static final String COLUMN_WGREVIEW_ID_ = "ZID_";
	private static final String COLUMN_WGREVIEW_STARS = "ZSTARS";
	/**
	 * ZREVWGID holds mRevID and is the column that giveMarkerIDbyWGRevid searches on.
	 */
	private static final String COLUMN_WGREVIEW_REVID = "ZREVWGID";
	/**
	 * ZMARKERID holds mMarkerID. Review counts, star totals and deletion together with a marker
	 * all match on this column.
	 */
	private static final String COLUMN_WGREVIEW_MARKERID = "ZMARKERID";
	/**
	 * ZREFWGID holds mRefID. queryWGReviewByMarkerId compares its markerID argument with this
	 * column, together with ZREVTYPE.
	 */
	private static final String COLUMN_WGREVIEW_REFWGID = "ZREFWGID";
	private static final String COLUMN_WGREVIEW_TYPE = "ZREVTYPE";
	private static final String COLUMN_WGREVIEW_DATE = "ZDATE";
	private static final String COLUMN_WGREVIEW_DATEVISITED = "ZDATEVISITED";
	private static final String COLUMN_WGREVIEW_LASTUPDATE = "ZLASTUPDATE";
	private static final String COLUMN_WGREVIEW_CAPTAINTEXT = "ZCAPTAINTEXT";
	private static final String COLUMN_WGREVIEW_RESPONSE = "ZRESPONSE";
	private static final String COLUMN_WGREVIEW_REVIEW = "ZREVIEW";
	private static final String COLUMN_WGREVIEW_TITLE = "ZTITLE";
	private static final String COLUMN_WGREVIEW_VOTES = "ZVOTES";
	
	// database instance
	private static WGDatabaseHelper sWGDatabaseHelper;


	/**
	 * Class constructor taking only a context. Uses the database name and
	 * version. This class is constructed to manage the Waterway Guide database
	 * and is a singleton so only 1 connection instance is used.
	 * 
	 * @param context
	 *            : the context to use
	 */
	private WGDatabaseHelper(Context context) {
		// The file path and the version are fixed, and the null factory means the platform's
		// default cursors are used. The file is opened only at the first getReadableDatabase or
		// getWritableDatabase call.
		super(context, DB_NAME, null, VERSION);
		// The one ContentValues instance lives as long as the helper, and every write method
		// refills it.
		mCv = new ContentValues();
	}

	/**
	 * Initializes the singleton with an input context or return it existing
	 * instance.
	 * 
	 * @param context
	 *            : the context to initialize the class
	 * @return : the instance of the singleton
	 */
	public static synchronized WGDatabaseHelper get(Context context) {
		// Creates the one instance lazily on the first call. Later calls ignore their context and
		// return the same object until reset clears it.
		if (sWGDatabaseHelper == null) {
			sWGDatabaseHelper = new WGDatabaseHelper(context);
		}

		return sWGDatabaseHelper;
	}

	/**
	 * Initializes the singleton without a context or return it existing
	 * instance.
	 * 
	 * @return : the instance of the singleton
	 */
	public static synchronized WGDatabaseHelper get() {
		// Does not create the helper. Before get(Context) has run, or after reset, this method
		// logs and returns null, so callers must check the result.
		if (sWGDatabaseHelper == null) {
			Log.i("WG Database Helper", "Error the DB has not been created yet");
		}

		return sWGDatabaseHelper;
	}

	/**
	 * Resets the database by closing and deleting it.
	 * 
	 * @param context
	 *            : the context
	 */
	public static synchronized void reset(Context context) {

		// Closing first releases any open connection before the file is deleted. The null check
		// covers a reset that happens before the first get(Context).
		if (sWGDatabaseHelper != null)
			sWGDatabaseHelper.close();

		context.deleteDatabase(DB_NAME);
		// Clearing the instance makes the next get(Context) build a new helper. Its first open
		// finds no file and runs onCreate again.
		sWGDatabaseHelper = null;
	}

	/**
	 * Runs once, when SQLiteOpenHelper opens a database file that does not exist yet. It creates
	 * both tables but no indexes; createIndex adds those later.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {


		// The WGData directory is created if it is absent. A failed mkdirs is only logged, and
		// table creation continues.
		File file = new File(MobileAppConstants.dirWGData);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.i("WG database helper", "Unable to create WGData directory");
			}
		}

		// Columns are grouped by marker section, and the COLUMN_ constants must copy these names
		// exactly, including their spelling. Z_PK is declared first, and the lookup methods depend
		// on that when they read column 0 of a SELECT *.
		db.execSQL("CREATE TABLE ZWGMARKER ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, ZID_ INTEGER, Z_OPT INTEGER, ZTYPE INTEGER, ZDISPLAYLAT DOUBLE, ZDISPLAYLON DOUBLE, ZWGPOWER16 VARCHAR, ZWGPOWER30 VARCHAR, ZWGPOWER32 VARCHAR, ZWGPOWER50 VARCHAR, ZWGPOWER64 VARCHAR, ZWGPOWER100 VARCHAR, ZWGID INTEGER,"


							// ADDRESS
							+ "ZADDRMAILING VARCHAR, ZADDRCITY VARCHAR, ZADDRCOUNTRY VARCHAR, ZADDRSTATE VARCHAR, ZADDRSTREET VARCHAR, ZADDRZIP VARCHAR,"


							// CONTACT_INFO
							+ "ZNAME VARCHAR, ZPHONE VARCHAR, ZPHONE2 VARCHAR, ZMILEMARKER VARCHAR, ZEMAIL VARCHAR, ZFUELDIESEL VARCHAR, ZTIDE FLOAT, ZHOLDINGCOMMENTS VARCHAR, ZWINDPROTECTIONCOMMENTS VARCHAR, ZWGACTIVE INTEGER, ZWGBODYOFWATER VARCHAR, ZWGMILEMARKER VARCHAR, ZWGLOCATIONREFERENCE VARCHAR, ZPHONEFUEL VARCHAR, ZFAX VARCHAR, ZEMAIL2 VARCHAR, ZEMAILFUEL VARCHAR, ZURL VARCHAR, ZURL2 VARCHAR,"


							// MARINA_INFO
							+ "ZVHFMON INTEGER, ZVHFWOR INTEGER, ZVHFCHANNEL VARCHAR, ZPOINTOFCONTACT VARCHAR, ZPOINTOFCONTACT2 VARCHAR, ZPOINTOFCONTACTFUEL VARCHAR, ZMANEGEMENTCOMPANY VARCHAR, ZHOURS VARCHAR, ZDOCKTYPE VARCHAR, ZDEPTHAPPROACH FLOAT, ZDEPTHDOCKSIDE FLOAT, ZTIDERANGE VARCHAR, ZLARGESTVESSEL VARCHAR, ZSLIPSTOTAL VARCHAR, ZSLIPSTRANSIENT VARCHAR, ZBULKHEADLENGTH FLOAT, ZPAYMENTTYPES VARCAHR, ZDOCKRATEDAILY VARCHAR, ZDOCKRATEWEEKLY VARCHAR, ZDOCKRATEMONTHLY VARCHAR, ZDOCKRATEANNUAL VARCHAR, ZDOCKRATECOMMENTS VARCHAR, ZLIVEABOARDALLOWED VARCHAR, ZMOORINGSOFFERED VARCHAR, ZDOCKSIDEPHONE VARCHAR, ZDOCKSIDECABLE VARCHAR, ZDOCKSIDEWATER VARCHAR, ZDOCKSIDEWIFI VARCHAR,"

							// ELECTRICITY
							+ "ZAMPS15 VARCHAR, ZAMPS20 VARCHAR, ZAMPS30 VARCHAR, ZAMPS50 VARCHAR, ZAMPS100 VARCHAR, ZAMPS200 VARCHAR, ZVOLTS110 INTEGER, ZVOLTS220 INTEGER, ZVOLTS480 INTEGER, ZMETEREDELECTRIC INTEGER,"

							// AMENITIES
							+ "ZAMENITIESRESTROOMS INTEGER, ZAMENITIESSHOWERS INTEGER, ZAMENITIESPOMPOUT VARCHAR, ZAMENITIESLAUNDRY VARCHAR, ZAMENITIESLOUNGEINTERNET VARCHAR, ZAMENITIESICE INTEGER, ZAMENITIESSNACKS INTEGER, ZAMENITIESSHOPPING INTEGER, ZAMENITIESPOOL INTEGER, ZAMENITIESGRILLS INTEGER, ZAMENITIESSECURITY INTEGER, ZAMENITIESMEETINGFACILITIES INTEGER, ZAMENITIESYACHTBROKERAGE INTEGER, ZAMENITIESPETFRIENDLY INTEGER, "

							// FUEL
							+ "ZFUELGASOCTANE87 VARCHAR, ZFUELGASOCTANE89 VARCHAR, ZFUELGASOCTANE90 VARCHAR, ZFUELGASOCTANE91 VARCHAR, ZFUELGASOCTANE92 VARCHAR, ZFUELGASOCTANE93 VARCHAR, ZFUELGASOCTANE94 VARCHAR, ZFUELGASNONETHANOL INTEGER, ZFUELGASVALVTECT INTEGER, ZFUELDIESELVALVTECT INTEGER, ZDISCOUNTVOLUME VARCHAR, ZDISCOUNTCRUISINGCLUB VARCHAR, ZDISCOUNTBOATUS VARCHAR, ZDISCOUNTSEATOW VARCHAR, ZDISCOUNTAGLCA VARCHAR, ZDISCOUNTMTOA VARCHAR, ZDISCOUNTSSCA VARCHAR, ZDISCOUNTOTHER VARCHAR, ZFUELCOMMENTS VARCHAR, ZFUELLASTPRICE TIMESTAMP,"


								// MARINA_SERVICES_RATES_BOATYARD
								+ "ZREPAIRSHULL VARCHAR, ZREPAIRSENGINEINBOARD VARCHAR, ZREPAIRSENGINEOUTBOARD VARCHAR, ZREPAIRSPROPELLER VARCHAR, ZDOITYOURSELF VARCHAR, ZLABORRATEHOURLY VARCHAR, ZHAULOUTPRICE VARCHAR, ZPRESSUREWASHPRICE VARCHAR, ZBLOCKPRICE VARCHAR, ZLAYDAYS VARCHAR, ZTRAVELIFT VARCHAR, ZTRAVELIFT2 VARCHAR, ZCRANE VARCHAR, ZRAILWAY VARCHAR, ZDRYSTORAGE VARCHAR, ZTRANSPORTATIONTYPES VARCHAR,"


									// MARINA_NEARBY
									+ "ZNEARBYGROCERY VARCHAR, ZNEARBYREASTAURANT VARCHAR, ZNEARBYMOTEL VARCHAR, ZNEARBYATMBANK VARCHAR,ZNEARBYPOSTOFFICE VARCHAR, ZNEARBYBEACH VARCHAR, ZNEARBYLIQUORSTORE VARCHAR, ZNEARBYPHARMACY VARCHAR, ZNEARBYFEDEXUPS VARCHAR, ZNEARBYAIRPORT VARCHAR, ZNEARBYCARRENTAL VARCHAR, ZNEARBYTOWN VARCHAR, ZNEARBYMARINESUPPLIES VARCHAR, ZNEARBYPROPANE VARCHAR, ZNEARBYGOLF VATCHAR, ZNEARBYTENNIS VARCHAR, ZNEARBYHOSPITAL VARCHAR, ZNEARBYHARDWARE VARCHAR, ZNEARBYDOCTOR VARCHAR, ZNEARBYDENTIST VARCHAR, ZNEARBYVETERINARIAN VARCHAR, ZNEARBYDRYCLEANER VARCHAR, ZNEARBYLAUNDROMAT VARCHAR, ZNEARBYSHOPPING VARCHAR, ZNEARBYFITNESSCENTER VARCHAR,"

									// GENERAL
									+ "ZNOTEWORTHY VARCHAR, ZMCUEFFECTIVEDATE TIMESTAMP, ZMCUENDDATE TIMESTAMP, ZAPPROACHANDDOCKING VARCHAR, ZFACILITIES VARCHAR, ZSTAFFCOMMENTS VARCHAR, ZSPECIALS VARCHAR, ZEVENTS VARCHAR, ZURLRESERVATIONS VARCHAR, ZURLWEBCAM VARCHAR, ZURLFACEBOOK VARCHAR, ZURLINSTAGRAM VARCHAR, ZURLYOUTUBE VARCHAR, ZVIDEOEMBEDCODE VARCHAR, ZCRUISINGCLUBPARTNER VARCHAR, ZAGLCASPONSOR INTEGER, ZABMSPONSOR INTEGER, ZONSPOTSPONSOR INTEGER,"

									// LINKS
									+ "ZSNAGASLIPURL VARCHAR, ZREVIEWSURL VARCHAR, ZLISTINGURL VARCHAR,"

									// ANCHORAGE
									+ "ZLOCATION VARCHAR, ZDEPTH FLOAT, ZCURRENTFLOWCOMMENTS VARCHAR, ZWAKEPROTECTIONCOMMENTS VARCHAR, ZSCENICBEAUTYCOMMENTS VARCHAR, ZCONTENT VARCHAR, ZEASEOFSHOPPINGCOMMENTS VARCHAR, ZSHOREACCESSCOMMENTS VARCHAR, ZPETFRIENDLYCOMMENTS VARCHAR, ZCELLSERVICECOMMENTS VARCHAR, ZWIFICOMMENTS VARCHAR,"

									// BRIDGE
									+ "ZDESCRIPTION VARCHAR, ZBRIDGETYPE VARCHAR, ZVERTICALCLEARANCE FLOAT, ZHORIZONTALCLEARANCE FLOAT, ZSCHEDULE VARCHAR, ZCOMMENTS VARCHAR, ZCOMMENTSURL VARCHAR, ZCHAMBERS VARCHAR,"

									// DINGIE
									+ "ZSIZE VARCHAR, ZTIEOFF VARCHAR, ZSOURCE VARCHAR, ZSOURCEURL VARCHAR, ZPOSTDATE TIMESTAMP, ZEXPIRATIONDATE TIMESTAMP"

									+ " )");


		// Z_PK is again the first column, so giveMarkerIDbyWGRevid can read the review key as
		// column 0 of a SELECT *.
		db.execSQL("CREATE TABLE ZWGREVIEW ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZCURRENT INTEGER, ZHOLDING INTEGER, ZID_ INTEGER, ZREVWGID INTEGER, ZMARKERID INTEGER, ZREFWGID INTEGER, ZREVTYPE INTEGER, ZZSCENERY INTEGER, ZSHOPPING INTEGER, ZSTARS INTEGER, ZWAKE INTEGER, ZWIND INTEGER, ZDATE TIMESTAMP, ZDATEVISITED TIMESTAMP, ZLASTUPDATE TIMESTAMP, ZCAPTAINTEXT VARCHAR, ZRESPONSE VARCHAR, ZREVIEW VARCHAR, ZTITLE VARCHAR, ZVOTES INTEGER )");

	}


	// upgrades can be added here to support later database evolution
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


	/**
	 * Build an index to speed up the global position. Use it at the end of a
	 * data change (import for example).
	 */
	public synchronized void createIndex() {

		// Intended to run after a bulk load. Each statement rebuilds the whole index over the rows
		// already present.
		SQLiteDatabase writableDB = getWritableDatabase();

		// IF NOT EXISTS lets this run after every import or update without failing on indexes that
		// were kept. Names follow TABLE_COLUMN_INDEX, for example ZWGMARKER_ZDISPLAYLAT_INDEX, and
		// startUpdate drops indexes by the same names. Latitude and longitude serve the area
		// queries, ZID_ the single-marker lookups, ZNAME the name search and ZTYPE the type
		// filters.
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_DISPLAYLAT + "_INDEX ON "
				+ TABLE_WGMARKER + " (" + COLUMN_WGMARKER_DISPLAYLAT + ")");
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_DISPLAYLON + "_INDEX ON "
				+ TABLE_WGMARKER + " (" + COLUMN_WGMARKER_DISPLAYLON + ")");
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_ID + "_INDEX ON "
				+ TABLE_WGMARKER + " (" + COLUMN_WGMARKER_ID + ")");
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_NAME + "_INDEX ON "
				+ TABLE_WGMARKER + " (" + COLUMN_WGMARKER_NAME + ")");
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_TYPE + "_INDEX ON "
				+ TABLE_WGMARKER + " (" + COLUMN_WGMARKER_TYPE + ")");
		// On reviews, ZID_ serves update and delete by id, and ZMARKERID serves the counts, the
		// star totals and deletion by marker.
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGREVIEW + "_" + COLUMN_WGREVIEW_ID_ + "_INDEX ON "
				+ TABLE_WGREVIEW + " (" + COLUMN_WGREVIEW_ID_ + ")");
		writableDB.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_WGREVIEW + "_" + COLUMN_WGREVIEW_MARKERID + "_INDEX ON "
				+ TABLE_WGREVIEW + " (" + COLUMN_WGREVIEW_MARKERID + ")");

	}

	/**
	 * Prepare the database for the first insertion by starting a bulk
	 * insertion.
	 */
	public synchronized void startFirstInsert() {
		// Enters bulk mode without touching indexes. On a freshly created database there are none
		// yet, because onCreate builds none.
		startBulkWG();
	}

	/**
	 * Ends the first insertion.
	 */
	public synchronized void endFirstInsert() {
		// Commits the last partial batch before indexing, so the index build sees every inserted
		// row.
		stopBulkWG(true);
		createIndex();
	}

	/**
	 * Abort the first insertion.
	 */
	public synchronized void abortFirstInsert() {
		// Rolls back only the batch that is still open. Batches of 1,000 already committed by
		// checkStopTransaction stay in the table, and no indexes are built.
		stopBulkWG(false);
	}

	/**
	 * Provide the good method to start a data change without setting index.
	 */
	public synchronized void startUpdate() {
		// Drops the position, name, type and review-marker indexes before a bulk change, so each
		// write does not also update them. The two ZID_ indexes are kept, so the ZID_ lookups in
		// the update and delete methods can still use them.
		SQLiteDatabase writableDB = getWritableDatabase();
		writableDB.execSQL("DROP INDEX IF EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_DISPLAYLAT + "_INDEX");
		writableDB.execSQL("DROP INDEX IF EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_DISPLAYLON + "_INDEX");
		writableDB.execSQL("DROP INDEX IF EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_NAME + "_INDEX");
		writableDB.execSQL("DROP INDEX IF EXISTS " + TABLE_WGMARKER + "_" + COLUMN_WGMARKER_TYPE + "_INDEX");
		writableDB.execSQL("DROP INDEX IF EXISTS " + TABLE_WGREVIEW + "_" + COLUMN_WGREVIEW_MARKERID + "_INDEX");
		// Enters bulk mode after the indexes are gone. If bulk mode was already on, the pending
		// batch is committed first.
		startBulkWG();
	}

	/**
	 * Ends the data change and build index.
	 */
	public synchronized void endUpdate() {
		// Same sequence as endFirstInsert: commit the last partial batch, then recreate the
		// indexes that startUpdate dropped.
		stopBulkWG(true);
		createIndex();
	}

	/**
	 * Abort the data change and build index.
	 */
	public synchronized void abortUpdate() {
		// Rolls back the open batch only, then recreates the indexes that startUpdate dropped, so
		// the tables are indexed again whatever data was kept.
		stopBulkWG(false);
		createIndex();
	}

	/**
	 * Check if the database has a minimum number of markers.
	 * 
	 * @return true if valid
	 */
	public synchronized boolean isFine() {
		// Goes through the singleton rather than this instance and compares the marker row count
		// with a fixed floor. For example, 4,999 rows gives false, and 5,000 or more gives true.
		return (get(ApplicationContextProvider.getContext()).countWGMarkerData() >= 5000); // Expected
		// minimum
		// !!!
	}

	/**
	 * Info about the number of marker in the database.
	 * 
	 * @return : the number of markers.
	 */
	public synchronized long countWGMarkerData() {
		// Counts every ZWGMARKER row with a COUNT(*), whatever its type.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(),
				TABLE_WGMARKER);
	}

	/**
	 * Gets the data for a marker.
	 * 
	 * @param id_
	 *            : the unique id of the marker.
	 * @return : the data structure of the marker.
	 */
	public synchronized WGMarkerData getWGMarkerData(long id_) {
		// Use the cursor to do the read
		WGDatabaseHelper.WGMarkerDataCursor cursor = queryWGMarkerData(id_);
		// If several rows share the ZID_, only the first one is read.
		cursor.moveToFirst();
		WGMarkerData marker = null;
		// An empty result leaves the cursor after the last row, so an unknown id returns null.
		if (!cursor.isAfterLast())
			marker = cursor.getWGMarkerData();
		// The cursor is closed here because the returned WGMarkerData already holds the values
		// read from the row.
		cursor.close();

		return marker;
	}

	/**
	 * Info about the number of review in the database.
	 * 
	 * @return : the number of reviews.
	 */
	public synchronized long countWGReviewData() {
		// Counts every review row across all markers.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(),
				TABLE_WGREVIEW);
	}

	/**
	 * Info about the number of reviews for a given marker.
	 * 
	 * @param id
	 *            : the unique id of the marker.
	 * @return : the number of reviews.
	 */
	public synchronized long countReviewsDataForWGMarkerID(long id) {

		// The id is appended to the clause as a number instead of being bound as an argument.
		String whereClause = COLUMN_WGREVIEW_MARKERID + " = " + id;
		return DatabaseUtils.queryNumEntries(getReadableDatabase(),
				TABLE_WGREVIEW, whereClause);
	}

	/**
	 * Info about the number of stars for a given marker
	 */
	public synchronized long totalRatingForWGMarkerID(long id){

		// Sums the marker's ZSTARS values. An aggregate without GROUP BY always yields exactly one
		// row, so the count check below passes even when the marker has no reviews.
		Cursor mCursor_rating = getReadableDatabase().rawQuery("SELECT sum(ZSTARS) FROM ZWGREVIEW WHERE ("+COLUMN_WGREVIEW_MARKERID+"=?)", 
				new String[]{String.valueOf(id)});
	
		long totalRating = 0;
		// With the single aggregate row, getCount is 1 and the sum is read from column 0.
		if (mCursor_rating.getCount() > 0) {
			mCursor_rating.moveToFirst();
			totalRating = mCursor_rating.getLong(0);
		}
		mCursor_rating.close();
		
		return totalRating;
	}
	
	/**
	 * Gives the sqlite ID of a marker (not the WG id). Use when we know the WGID and the WGtype.
	 * @param id_ WG id of the marker
	 * @param type_ WG type of the marker
	 * @return the SQLite id_ of the marker
	 */
	public synchronized long giveMarkerIDbyWGid(long id_, int type_) {
		
		// query for marker 
		Cursor mCursor_rating = getReadableDatabase().rawQuery("SELECT * FROM ZWGMARKER WHERE ("+COLUMN_WGMARKER_WGID+"=? AND "+COLUMN_WGMARKER_TYPE+"=? )", 
				new String[]{String.valueOf(id_),String.valueOf(type_)});

		// retriev id (ZPK)
		long markerID = 0;
		// SELECT * puts Z_PK in column 0, following the CREATE TABLE order, so getLong(0) reads
		// the SQLite key. The result is 0 when no row has that ZWGID and ZTYPE, and only the first
		// row is read when several do.
		if (mCursor_rating.getCount() > 0) {
			mCursor_rating.moveToFirst();
			markerID = mCursor_rating.getLong(0);
		}
		mCursor_rating.close();
		// fillContentWithMarker stores mId_ in both Z_PK and ZID_, so the returned key is also the
		// id that queryWGMarkerData and getWGMarkerData expect.
		return markerID;
	}
	
	/**
	 * Gives the sqlite ID of a review. Use when we know the WG Review ID and the WG Review type.
	 * @param id_ WG id of the review
	 * @param type WG type of the review
	 * @return the SQLite id of the review
	 */
	public synchronized long giveMarkerIDbyWGRevid(long id_, int type) {
		
		// query for review 
		Cursor mCursor_rating = getReadableDatabase().rawQuery("SELECT * FROM ZWGREVIEW WHERE ("+COLUMN_WGREVIEW_REVID+"=? AND "+COLUMN_WGREVIEW_TYPE+"=? )", 
				new String[]{String.valueOf(id_),String.valueOf(type)});

		// retriev id (ZPK)
		long markerID = 0;
		// Same column-0 read for reviews, matched on ZREVWGID and ZREVTYPE. The result is 0 when
		// no review matches, and only the first row is read when several do.
		if (mCursor_rating.getCount() > 0) {
			mCursor_rating.moveToFirst();
			markerID = mCursor_rating.getLong(0);
		}
		mCursor_rating.close();
		return markerID;
	}

	/**
	 * Gives the last update date of the marker table
	 * @return a long containing the milliseconds value since 1st January 1970 
	 */
	public synchronized long lastUdateDateWGMarker() {
	
		Cursor mCursor = getReadableDatabase().rawQuery("SELECT max(ZLASTUPDATE) FROM ZWGMARKER", null);
		long dateUpdate = 0;
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			dateUpdate = mCursor.getLong(0);
		}
		
		return dateUpdate;
	}
	
	/**
	 * Gives the last update date of the review table
	 * @return a long containing the milliseconds value since 1st January 1970
	 */
	public synchronized long lastUdateDateWGReview(){
		
		// Reads the newest ZLASTUPDATE, which fillContentWithReview stores as Timestamp.getTime()
		// milliseconds.
		Cursor mCursor = getReadableDatabase().rawQuery("SELECT max("+COLUMN_WGREVIEW_LASTUPDATE+") FROM ZWGREVIEW", null);
		long dateUpdate = 0;
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			dateUpdate = mCursor.getLong(0);
		}
		// The aggregate always returns one row, so the count check passes and the value is read
		// from column 0.
		mCursor.close();
		
		return dateUpdate;
	}
	
	/**
	 * Gets a cursor to all data related to a marker id.
	 * 
	 * @param id
	 *            : unique id of the marker.
	 * @return Cursor to the data of the marker.
	 */
	public synchronized WGMarkerDataCursor queryWGMarkerData(long id) {
		// Returns every column, so both getWGMarkerData and getSimplifiedWGMarkerData can be used
		// on this cursor. The caller owns the cursor and must close it.
		Cursor wrapped = getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_WGMARKER + " WHERE ("
						+ COLUMN_WGMARKER_ID + "=?)",
						new String[] { String.valueOf(id) });

		return new WGMarkerDataCursor(wrapped);
	}

	/**
	 * Gets a cursor to all data related to ALL markers id.
	 * For speed concern we only retrieve a subset of the marker information
	 * (name, id, type, position, dates, fuel, video embed code and vertical clearance).
	 * 
	 * @return Cursor to the data of the markers.
	 */
	public synchronized WGMarkerDataCursor querySimplifiedWGMarkerDataAll()	{
		// Selects one row per marker with no WHERE clause, keeping only the 20 columns that
		// getSimplifiedWGMarkerData reads. getWGMarkerData would look up columns that this result
		// does not contain.
		Cursor wrapped = getReadableDatabase().rawQuery(
				"SELECT " + COLUMN_WGMARKER_NAME + " , "
						+ COLUMN_WGMARKER_ID + " , "
						+ COLUMN_WGMARKER_TYPE + " , "
						+ COLUMN_WGMARKER_DISPLAYLAT + " , "
						+ COLUMN_WGMARKER_DISPLAYLON 	+ " , "
						+ COLUMN_WGMARKER_MCUENDDATE 	+ " , "
						+ COLUMN_WGMARKER_EXPIRATIONDATE 	+ " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE87 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE89 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE90 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE91 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE92 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE93 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE94 + " , "
						+ COLUMN_WGMARKER_FUELGASNONETHANOL + " , "
						+ COLUMN_WGMARKER_FUELGASVALVTECT + " , "
						+ COLUMN_WGMARKER_FUELDIESEL + " , "
						+ COLUMN_WGMARKER_FUELDIESELVALVTECT + "," 
						+ COLUMN_WGMARKER_VIDEOEMBEDCODE + ","
						+ COLUMN_WGMARKER_VERTICALCLEARANCE + " FROM " + TABLE_WGMARKER
						, null);

		// The caller owns the returned cursor and must close it.
		return new WGMarkerDataCursor(wrapped);
	}

	/**
	 * Builds a query to search all marker with a given name. A marker matches
	 * the filter if its name contains all word of the name.
	 * 
	 * @param wordP
	 *            : the name to use for the search.
	 * @return : the corresponding SQLITE query condition.
	 */
	public static String queryForName(String wordP) {
		// The result is an SQL fragment that is pasted into queries. Input made only of spaces
		// yields a zero-length result, and callers check its length before using it.
		String result = "";
		// The %@ placeholder is replaced by each word. The doubled % on each side acts like a
		// single %, so the word can appear anywhere in the name. SQLite's LIKE ignores case for
		// ASCII letters by default, and a % or _ inside a word also acts as a wildcard.
		String singleClause = COLUMN_WGMARKER_NAME + " LIKE '%%%@%%'";
		// Splits on single spaces. For example, "St. John's  Bay" gives "St.", "John's", "" and
		// "Bay", which becomes (ZNAME LIKE '%%St.%%' AND ZNAME LIKE '%%John''s%%' AND ZNAME LIKE
		// '%%Bay%%'). A name matches only if it contains every word, in any order.
		String[] words = wordP.trim().split(" ");
		for (String wordTmp : words){
			// Two spaces in a row produce a zero-length token, which would otherwise become a LIKE
			// clause that matches any name.
			if (wordTmp.length() == 0)
				continue;
			else{
				// replace the %@ by the word, with its quotes escaped for SQL
				String clause = singleClause.replace("%@", wordTmp.replace("'", "''"));
				// The first clause opens the parenthesis, and each later clause is joined with
				// AND. The closing parenthesis is added once, after the loop.
				if (result.length() > 0)
					result = result + " AND " + clause;
				else
					result = "(" + clause;
			}
		}
		// The group is closed only when at least one clause was written, so input with no words
		// returns nothing rather than a lone parenthesis.
		if (result.length() > 0)
			result = result + ")";

		return result;
	}

	/**
	 * Gets a cursor to all data related to markers that matches a given name.
	 * For speed concern we only retrieve a subset of the marker information
	 * (name, id, type, position, dates, fuel, video embed code and vertical clearance).
	 * @param nameP
	 *            : the name to search.
	 * @return Cursor to the data of the markers.
	 */
	public synchronized WGMarkerDataCursor querySimplifiedWGMarkerDataByName(
			String nameP) {

		// Works in two stages: brand words are removed from the input, then type keywords add
		// per-type filters that are ORed with the plain name match. For example, "Waterway Guide
		// Smith Marina" becomes " Smith Marina", and the final clause is ((ZTYPE == marina ordinal
		// AND (ZNAME LIKE '%%Smith%%')) OR (ZNAME LIKE '%%Smith%%' AND ZNAME LIKE '%%Marina%%')).
		String name = nameP;
		// lowername is taken from the original input and is not refreshed during the brand
		// removal, so each check below tests what the user typed, not the partly stripped name.
		String lowername = nameP.toLowerCase();
		if (lowername.contains("waterway")) { // filter out the waterway text if present
			// The optional group removes "waterway guide" in one pass as well as a bare
			// "waterway", in any letter case and at every occurrence.
			name = name.replaceAll("(?i)waterway( guide)?", "");
		}
		if (lowername.contains("wwg")) { // filter out the 'wwg' text if present
			// Removes every case-insensitive occurrence of wwg, including one inside a longer
			// word.
			name = name.replaceAll("(?i)wwg", "");
		}
		if (lowername.contains("waterway guide")) { // filter out the 'waterway guide' text if present
			name = name.replaceAll("(?i)waterway guide", "");
		}
		if (lowername.contains("wg guide")) { // filter out the 'wg guide' text if present
			// Matches wg, one space, then guide, in any letter case.
			name = name.replaceAll("(?i)wg (?i)guide", "");
		}

		// check if searchTerm has type name to search by type
		String typeFilter = "(";
		// From here on, lowername follows the stripped name, so type keywords are looked for in
		// what remains after the brand words are removed.
		lowername = name.toLowerCase();
		// typeFilter starts as a lone "(", so a length of 1 means no type has been added yet.
		// Every length() > 1 test below depends on this.
		if (lowername.contains("marina")) { // check for marina type
			// The keyword is removed only for the per-type name match. It stays in name for the
			// general match built at the end.
			String typeName = name.replaceAll("(?i)marina", "");
			// ZTYPE is compared with the enum's ordinal, so the stored type values and the order
			// of WGMarkerType must agree. For example, "marina" alone gives ((ZTYPE == marina
			// ordinal) with no name part.
			typeFilter = typeFilter + "(" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGMarina.ordinal();
			String tempString = queryForName(typeName);
			// A length above 1 means queryForName found at least one word. A zero-length result
			// adds no name condition and leaves the bare type test.
			if (tempString.length() > 1)
				typeFilter = typeFilter + " AND " + tempString;
			// Closes this branch's group. The outer parenthesis from typeFilter's first character
			// stays open until the where clause is assembled.
			typeFilter = typeFilter + ")";
		}
		if (lowername.contains("bridge")) { // check for bridge type
			String typeName = name.replaceAll("(?i)bridge", "");
			// When an earlier keyword already added a type group, this one is joined to it with
			// OR. Otherwise it opens the first group inside the leading parenthesis.
			if (typeFilter.length() > 1)
				typeFilter = typeFilter + " OR (" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGBridge.ordinal();
			else // no previous type in filter
				typeFilter = typeFilter + "(" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGBridge.ordinal();
			// The remaining words narrow this branch to bridge markers whose name contains all of
			// them.
			String tempString = queryForName(typeName);
			if (tempString.length() > 1)
				typeFilter = typeFilter + " AND " + tempString;
			typeFilter = typeFilter + ")";
		}
		// The hazard keyword selects the WGNavalert type; the other branches use types named after
		// their keywords.
		if (lowername.contains("hazard")) { // check for hazard type
			String typeName = name.replaceAll("(?i)hazard", "");
			if (typeFilter.length() > 1)
				typeFilter = typeFilter + " OR (" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGNavalert.ordinal();
			else // no previous type in filter
				typeFilter = typeFilter + "(" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGNavalert.ordinal();
			String tempString = queryForName(typeName);
			if (tempString.length() > 1)
				typeFilter = typeFilter + " AND " + tempString;
			typeFilter = typeFilter + ")";
		}
		// Same pattern for anchorage, the last of the four keywords that are recognised.
		if (lowername.contains("anchorage")) { // check for anchorage type
			String typeName = name.replaceAll("(?i)anchorage", "");
			if (typeFilter.length() > 1)
				typeFilter = typeFilter + " OR (" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGAnchorage.ordinal();
			else // no previous type in filter
				typeFilter = typeFilter + "(" + COLUMN_WGMARKER_TYPE + " == " + WGMarkerData.WGMarkerType.WGAnchorage.ordinal();
			String tempString = queryForName(typeName);
			if (tempString.length() > 1)
				typeFilter = typeFilter + " AND " + tempString;
			typeFilter = typeFilter + ")";
		}
		
		String whereClause = "";
		// A name that is blank after stripping cannot form a LIKE clause, so the else branch
		// handles that case.
		if (name.trim().length() > 0){
			whereClause = queryForName(name);
			// The trailing ) closes the parenthesis that typeFilter opened with its first
			// character. Without a type keyword, the plain name clause is used on its own.
			if (typeFilter.length()>1)
				whereClause = typeFilter + " OR " + whereClause + ")";
		} else { // search for everything
			// Here name holds only whitespace or nothing. The condition keeps rows whose ZNAME is
			// non-null and differs from that text. Because of SQL's rule for NULL comparisons,
			// rows with a NULL name are left out.
			whereClause = "NOT (ZNAME == '" + name + "')"; // pseudo conditions that enable to find everything
		}
		
		// Uses the same 20-column list as querySimplifiedWGMarkerDataAll, so the rows suit
		// getSimplifiedWGMarkerData. The where clause is pasted in as text, with quotes inside
		// words already doubled by queryForName.
		Cursor wrapped = getReadableDatabase().rawQuery(
				"SELECT " + COLUMN_WGMARKER_NAME + " , "
						+ COLUMN_WGMARKER_ID + " , "
						+ COLUMN_WGMARKER_TYPE + " , "
						+ COLUMN_WGMARKER_DISPLAYLAT + " , "
						+ COLUMN_WGMARKER_DISPLAYLON + " , "
						+ COLUMN_WGMARKER_MCUENDDATE + " , "
						+ COLUMN_WGMARKER_EXPIRATIONDATE + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE87 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE89 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE90 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE91 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE92 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE93 + " , "
						+ COLUMN_WGMARKER_FUELGASOCTANE94 + " , "
						+ COLUMN_WGMARKER_FUELGASNONETHANOL + " , "
						+ COLUMN_WGMARKER_FUELGASVALVTECT + " , "
						+ COLUMN_WGMARKER_FUELDIESEL + " , "
						+ COLUMN_WGMARKER_FUELDIESELVALVTECT + " ,"
						+ COLUMN_WGMARKER_VIDEOEMBEDCODE + ","
						+ COLUMN_WGMARKER_VERTICALCLEARANCE + " FROM " + TABLE_WGMARKER + " WHERE "+ whereClause, 
						null);

		// The caller owns the returned cursor and must close it.
		return new WGMarkerDataCursor(wrapped);
	}


	/**
	 * Gets a cursor to all data related to markers with the position included
	 * in a given bounding box. For speed concern we only retrieve a subset of the marker information
	 * (name, id, type, position, dates, fuel, video embed code and vertical clearance).
	 * 
	 * @param boundingBox :
	 *            bounding box.
	 * @return Cursor to the data of the markers.
	 */
	public synchronized WGMarkerDataCursor querySimplifiedWGMarkerDataByArea(
			myBoundingBox boundingBox) {

		// getAntimeridianBBoxes returns the area as a list of boxes. Each box is queried on its
		// own, and the results are chained in list order, so a marker appears once for each box
		// that contains it.
		SQLiteDatabase db = getReadableDatabase();
		List<myBoundingBox> myBoundingBoxes = boundingBox.getAntimeridianBBoxes();
		// One cursor slot per box. i tracks the slot because the loop walks the list directly.
		Cursor cursors[] = new Cursor[myBoundingBoxes.size()];
		int i = 0;
		for (myBoundingBox mybb : myBoundingBoxes) {
			// The bounds are strict, so a marker exactly on an edge is excluded: with south 10.0
			// and north 20.0, a latitude of 20.0 is not returned. The string arguments are
			// compared numerically because the columns have REAL and INTEGER affinity. The last
			// argument drops rows whose ZTYPE is -1.
			cursors[i] = db.rawQuery(
					"SELECT " + COLUMN_WGMARKER_NAME + " , "
							+ COLUMN_WGMARKER_ID + " , "
							+ COLUMN_WGMARKER_TYPE + " , "
							+ COLUMN_WGMARKER_DISPLAYLAT + " , "
							+ COLUMN_WGMARKER_DISPLAYLON 	+ " , "
							+ COLUMN_WGMARKER_MCUENDDATE 	+ " , "
							+ COLUMN_WGMARKER_EXPIRATIONDATE 	+ " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE87 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE89 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE90 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE91 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE92 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE93 + " , "
							+ COLUMN_WGMARKER_FUELGASOCTANE94 + " , "
							+ COLUMN_WGMARKER_FUELGASNONETHANOL + " , "
							+ COLUMN_WGMARKER_FUELGASVALVTECT + " , "
							+ COLUMN_WGMARKER_FUELDIESEL + " , "
							+ COLUMN_WGMARKER_FUELDIESELVALVTECT + " ,"
							+ COLUMN_WGMARKER_VIDEOEMBEDCODE + ","
							+ COLUMN_WGMARKER_VERTICALCLEARANCE + " FROM " + TABLE_WGMARKER + " WHERE ("+ COLUMN_WGMARKER_DISPLAYLAT + " > ? AND " 
							+ COLUMN_WGMARKER_DISPLAYLAT + " < ? AND "
							+ COLUMN_WGMARKER_DISPLAYLON + " > ? AND "  
							+ COLUMN_WGMARKER_DISPLAYLON + " < ? AND "  
							+ COLUMN_WGMARKER_TYPE + " != ?)",
							new String[] { String.valueOf(mybb.getLatSouth()),
							String.valueOf(mybb.getLatNorth()),
							String.valueOf(mybb.getLonWest()),
							String.valueOf(mybb.getLonEast()),
							String.valueOf(-1) });
			// Advances to the next slot, so the array ends up holding exactly one cursor per box.
			i++;
		}
		// The MergeCursor presents the per-box results as one sequence, and closing the returned
		// wrapper closes each of them.
		MergeCursor cursor = new MergeCursor(cursors);

		return new WGMarkerDataCursor(cursor);
	}
	
	/**
	 * Gets a cursor to all ALL information on markers with the position included
	 * in a given bounding box.
	 * 
	 * @param boundingBox :
	 *            bounding box.
	 * @return Cursor to the data of the markers.
	 */
	public synchronized WGMarkerDataCursor queryWGMarkerDataByArea(
			myBoundingBox boundingBox) {

		// Same per-box query and merge as querySimplifiedWGMarkerDataByArea, but with SELECT *, so
		// getWGMarkerData can be used on the rows.
		SQLiteDatabase db = getReadableDatabase();
		List<myBoundingBox> myBoundingBoxes = boundingBox.getAntimeridianBBoxes();
		Cursor cursors[] = new Cursor[myBoundingBoxes.size()];
		int i = 0;
		for (myBoundingBox mybb : myBoundingBoxes) {
			// Same strict bounds and ZTYPE != -1 filter as the simplified area query. Markers
			// inserted with a latitude or longitude of exactly 0.0 have NULL there and never pass
			// these comparisons.
			cursors[i] = db.rawQuery(
					"SELECT * FROM " + TABLE_WGMARKER + " WHERE ("
							+ COLUMN_WGMARKER_DISPLAYLAT + " > ? AND "
							+ COLUMN_WGMARKER_DISPLAYLAT + " < ? AND "
							+ COLUMN_WGMARKER_DISPLAYLON + " > ? AND "
							+ COLUMN_WGMARKER_DISPLAYLON + " < ? AND "
							+ COLUMN_WGMARKER_TYPE + " != ?)",
							new String[] { String.valueOf(mybb.getLatSouth()),
							String.valueOf(mybb.getLatNorth()),
							String.valueOf(mybb.getLonWest()),
							String.valueOf(mybb.getLonEast()),
							String.valueOf(-1) });
			i++;
		}
		// The merged cursor closes every per-box cursor when the caller closes the returned
		// wrapper.
		MergeCursor cursor = new MergeCursor(cursors);

		return new WGMarkerDataCursor(cursor);
	}
	
	

	/**
	 * Matches on ZREFWGID and ZREVTYPE, so markerID must be the value stored from a review's
	 * mRefID, not from its mMarkerID. Every column is returned, as getWGReviewData needs.
	 */
	public synchronized WGReviewDataCursor queryWGReviewByMarkerId(long markerID, int type) {
		Cursor wrapped = getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_WGREVIEW + " WHERE ("
						+ COLUMN_WGREVIEW_REFWGID + " = ? AND " + COLUMN_WGREVIEW_TYPE + " = ?)",
						new String[] { String.valueOf(markerID), String.valueOf(type) });

		// The caller owns the returned cursor and must close it.
		return new WGReviewDataCursor(wrapped);
	}

	/**
	 * Writes only markers with a positive id. A null marker, or an id of 0 or below, returns -1
	 * without touching the database.
	 */
	public synchronized long insertWGMarkerData(WGMarkerData markerP) {
		if ((markerP != null) && (markerP.getId_() > 0)) {
			// In bulk mode, this opens a transaction only when no batch is open, that is, when
			// partialItems is 0.
			checkStartTransaction();

			// Fills the shared mCv, which the other synchronized write methods also fill. Holding
			// the helper's lock keeps them from refilling it before insert reads it.
			fillContentWithMarker(mCv, markerP);
			// SQLiteDatabase.insert returns the new rowid, which equals the marker id because Z_PK
			// is the rowid. It returns -1 when the insert fails, for example on a Z_PK that
			// already exists.
			long id_ = getWritableDatabase().insert(TABLE_WGMARKER, null, mCv);

			// Counts the write and, in bulk mode, commits when the batch reaches 1,000.
			checkStopTransaction();

			return id_;
		} else {
			return -1;
		}
	}

	/**
	 * Update-or-insert keyed on ZID_. The result is either the number of updated rows or the rowid
	 * of a fallback insert. For example, updating an existing marker returns 1, and updating a
	 * marker 42 that is not stored yet inserts it and returns 42.
	 */
	public synchronized long updateWGMarkerData(WGMarkerData markerP) {
		if ((markerP != null) && (markerP.getId_() > 0)) {
			checkStartTransaction();

			// fillContentWithMarker leaves out null fields, so an update keeps a column's old
			// value when the new marker has null there. For example, a stored ZFAX stays when mFax
			// is null.
			fillContentWithMarker(mCv, markerP);
			// The id is appended as a number rather than bound. Z_PK is also in mCv and is set to
			// the id the matched row already holds.
			long nb = getWritableDatabase().update(TABLE_WGMARKER, mCv, COLUMN_WGMARKER_ID + " = " + String.valueOf(markerP.mId_), null);
			// Zero updated rows means the marker is not stored yet, so the same values are
			// inserted instead.
			if (nb == 0)
				nb = getWritableDatabase().insert(TABLE_WGMARKER, null, mCv);

			checkStopTransaction();

			return nb;
		} else {
			return -1;
		}
	}

	/**
	 * Deletes by ZID_. With withTheReviews, the reviews whose ZMARKERID equals the same id are
	 * removed too, and the result is markers plus reviews: one marker with three reviews gives 4.
	 */
	public synchronized int deleteWGMarkerData(long id_, boolean withTheReviews) {
		// In bulk mode, the marker delete and the review delete share the open transaction and
		// count as a single write for batching.
		checkStartTransaction();

		int nbItem = getWritableDatabase().delete(TABLE_WGMARKER,
				COLUMN_WGMARKER_ID + "=" + String.valueOf(id_), null);
		if (withTheReviews)
			nbItem+= deleteWGReviewDataForMarker(id_);

		checkStopTransaction();

		return nbItem;
	}

	/**
	 * Same rule as for markers: null or non-positive ids return -1 and nothing is written.
	 */
	public synchronized long insertWGReviewData(WGReviewData reviewP) {
		if ((reviewP != null) && (reviewP.getId_() > 0)) {
			checkStartTransaction();

			// fillContentWithReview puts most fields even when they are null, so the inserted row
			// mirrors the review object.
			fillContentWithReview(mCv, reviewP);
			// Returns the new rowid, which equals mId_ because Z_PK is filled from it, or -1 when
			// the insert fails.
			long id_ = getWritableDatabase().insert(TABLE_WGREVIEW, null,
					mCv);

			checkStopTransaction();
			return id_;
		} else {
			return -1;
		}
	}

	/**
	 * Update-or-insert for reviews, keyed on ZID_. It returns the updated row count, or the rowid
	 * when it falls back to an insert.
	 */
	public synchronized long updateWGReviewData(WGReviewData reviewP) {
		if ((reviewP != null) && (reviewP.getId_() > 0)) {
			checkStartTransaction();

			// Unlike markers, the review text fields are always put, so an update writes NULL into
			// them when the new review has none.
			fillContentWithReview(mCv, reviewP);
			long nb = getWritableDatabase().update(TABLE_WGREVIEW, mCv,
					COLUMN_WGREVIEW_ID_ + "=" + String.valueOf(reviewP.mId_), null);
			// Zero updated rows means the review is not stored yet, so the same values are
			// inserted.
			if (nb == 0)
				nb = getWritableDatabase().insert(TABLE_WGREVIEW, null, mCv);

			checkStopTransaction();
			return nb;
		} else {
			return -1;
		}
	}

	public synchronized int deleteWGReviewData(long id_) {
		checkStartTransaction();

		// Returns the number of rows removed, which is 0 for an unknown id.
		int nbItem = getWritableDatabase().delete(TABLE_WGREVIEW,
				COLUMN_WGREVIEW_ID_ + "=" + String.valueOf(id_), null);

		checkStopTransaction();

		return nbItem;
	}

	/**
	 * Removes all review attach to a marker.
	 * 
	 * @param id_
	 *            : the id of the marker to update.
	 * @return the number of deleted reviews
	 */
	private int deleteWGReviewDataForMarker(long id_) {
		// Called only from deleteWGMarkerData, which already holds the lock and handles the bulk
		// transaction, so this method does no transaction handling of its own.
		int nbItem = getWritableDatabase().delete(TABLE_WGREVIEW,
				COLUMN_WGREVIEW_MARKERID + "=" + String.valueOf(id_), null);

		return nbItem;
	}

	/**
	 * Starts a transaction to speed up insertion of multiple elements.
	 */
	private void startBulkWG() {
		// Starting bulk mode while it is already on first commits the pending batch, so those
		// writes are not left in an open transaction.
		if (bulkInsert)
			stopBulkWG(true);

		bulkInsert = true;
		// The counters restart, so insertedItems counts only the writes of this bulk run.
		insertedItems = 0;
		partialItems = 0;
	}

	/**
	 * Stops the current bulk insertion by ending the transaction.
	 */
	private void stopBulkWG(boolean success) {
		// Bulk mode ends before the check below, so later writes go back to per-statement
		// transactions even when there is no batch to end.
		bulkInsert = false;
		// A count of 0 means the last batch was already committed at 1,000 writes, or nothing was
		// counted since bulk mode began, so there is nothing to commit here.
		if (partialItems > 0) {
			if (success) {
				Log.d("WGDatabase", "Added Markers : " + insertedItems);
				// Marking the transaction successful before endTransaction commits the batch. On
				// abort the mark is not set, and endTransaction rolls back the writes made since
				// the last 1,000-write commit.
				getWritableDatabase().setTransactionSuccessful();
			} else {
				Log.d("WGDatabase", "ABORT");
			}
			// Runs in both branches, so the transaction opened by checkStartTransaction is always
			// closed here once partialItems is above 0.
			getWritableDatabase().endTransaction();
			insertedItems = 0;
			partialItems = 0;
		}
	}

	/**
	 * Starts a transaction in a bulk insertion.
	 */
	private void checkStartTransaction() {
		// A transaction begins only at the start of a batch. Later writes in the same batch join
		// it.
		if ((partialItems == 0) && bulkInsert) {
			getWritableDatabase()
			.beginTransaction();
		}
	}

	/**
	 * Stops the transaction in a bulk insertion when the number of items is
	 * passed to a defined size.
	 */
	private void checkStopTransaction() {
		if (bulkInsert) {
			// partialItems counts the current batch and insertedItems counts the whole bulk run,
			// so only partialItems is reset after a commit.
			partialItems++;
			insertedItems++;
			// At 1,000 writes the batch is committed. The next write opens a new transaction
			// through checkStartTransaction.
			if (partialItems >= BULK_INSERT_ITEMS_NUMBER) {
				getWritableDatabase().setTransactionSuccessful();
				getWritableDatabase().endTransaction();
				Log.d("WGDatabase", "Added Items : " + insertedItems );
				partialItems = 0;
			}
		}
	}

	/**
	 * Maps a WGMarkerData onto columns. Most fields are put only when non-null, so a field that is
	 * not set becomes NULL on insert and leaves the old value untouched on update. The parameter
	 * has the same name as the field, and callers pass that field.
	 */
	private void fillContentWithMarker(ContentValues mCv, WGMarkerData marker) {
		// Clearing first keeps columns of the previous marker from leaking into this one.
		mCv.clear();

		// Z_PK and ZID_ get the same id. This makes insert's rowid equal the marker id and lets
		// column 0 of a SELECT * stand for either.
		mCv.put(COLUMN_WGMARKER_INTERNALID, marker.mId_);
		mCv.put(COLUMN_WGMARKER_ID, marker.mId_);
		// Both Z_ENT and Z_OPT get the marker entity constant on every write.
		mCv.put(COLUMN_WGMARKER_ENTITY_TYPE, ENTITY_TYPE_WGMARKER);
		mCv.put(COLUMN_WGMARKER_OPTIONS, ENTITY_TYPE_WGMARKER);
		// mType is always written, so an update replaces the stored type.
		mCv.put(COLUMN_WGMARKER_TYPE, marker.mType);
		if (marker.mName != null)
			mCv.put(COLUMN_WGMARKER_NAME, marker.mName);
		// A latitude or longitude of exactly 0.0 is treated as not set. It stays NULL on insert,
		// and such a marker then cannot match the strict bounds of the area queries.
		if (marker.mDisplayLat != 0.0)
			mCv.put(COLUMN_WGMARKER_DISPLAYLAT, marker.mDisplayLat);
		if (marker.mDisplayLon != 0.0)
			mCv.put(COLUMN_WGMARKER_DISPLAYLON, marker.mDisplayLon);
		// The WG id is written only when it is positive, so giveMarkerIDbyWGid cannot find markers
		// inserted without one.
		if (marker.mWgId > 0)
			mCv.put(COLUMN_WGMARKER_WGID, marker.mWgId);
		if (marker.mAddrCity != null)
			mCv.put(COLUMN_WGMARKER_ADDRCITY, marker.mAddrCity);
		if (marker.mAddrCountry != null)
			mCv.put(COLUMN_WGMARKER_ADDRCOUNTRY, marker.mAddrCountry);
		if (marker.mAddrState != null)
			mCv.put(COLUMN_WGMARKER_ADDRSTATE, marker.mAddrState);
		if (marker.mAddrStreet != null)
			mCv.put(COLUMN_WGMARKER_ADDRSTREET, marker.mAddrStreet);
		if (marker.mAddrZip != null)
			mCv.put(COLUMN_WGMARKER_ADDRZIP, marker.mAddrZip);
		if (marker.mBodyOfWaters != null)
			mCv.put(COLUMN_WGMARKER_WGBODYOFWATER, marker.mBodyOfWaters);
		// mMileMarker is written to ZWGMILEMARKER here and to ZMILEMARKER further down.
		// getWGMarkerData reads ZMILEMARKER last, so both columns hold one value and the round
		// trip keeps it.
		if (marker.mMileMarker != null)
			mCv.put(COLUMN_WGMARKER_WGMILEMARKER, marker.mMileMarker);
		if (marker.mLocationReferencePoint != null)
			mCv.put(COLUMN_WGMARKER_WGLOCATIONREFERENCE, marker.mLocationReferencePoint);
		if (marker.mVhfWorking != null)
			mCv.put(COLUMN_WGMARKER_VHFWOR, marker.mVhfWorking);
		if (marker.mVhfMonitored != null)
			mCv.put(COLUMN_WGMARKER_VHFMON, marker.mVhfMonitored);
		if (marker.mVhfChannel != null)
			mCv.put(COLUMN_WGMARKER_VHFCHANNEL, marker.mVhfChannel);
		if (marker.mAddrMailing != null)
			mCv.put(COLUMN_WGMARKER_ADDRMAILING, marker.mAddrMailing);
		if (marker.mPhone2 != null)
			mCv.put(COLUMN_WGMARKER_PHONE2, marker.mPhone2);
		if (marker.mPhone != null)
			mCv.put(COLUMN_WGMARKER_PHONE, marker.mPhone);
		if (marker.mPhoneFuel != null)
			mCv.put(COLUMN_WGMARKER_PHONEFUEL, marker.mPhoneFuel);
		if (marker.mMileMarker != null)
			mCv.put(COLUMN_WGMARKER_MILEMARKER, marker.mMileMarker);
		if (marker.mFax != null)
			mCv.put(COLUMN_WGMARKER_FAX, marker.mFax);
		if (marker.mEmail != null)
			mCv.put(COLUMN_WGMARKER_EMAIL, marker.mEmail);
		if (marker.mEmail2 != null)
			mCv.put(COLUMN_WGMARKER_EMAIL2, marker.mEmail2);
		if (marker.mEmailfuel != null)
			mCv.put(COLUMN_WGMARKER_EMAILFUEL, marker.mEmailfuel);
		if (marker.mUrl != null)
			mCv.put(COLUMN_WGMARKER_URL, marker.mUrl);
		if (marker.mUrl2 != null)
			mCv.put(COLUMN_WGMARKER_URL2, marker.mUrl2);
		if (marker.mPointOfContact != null)
			mCv.put(COLUMN_WGMARKER_POINTOFCONTACT, marker.mPointOfContact);
		if (marker.mPointOfContact2 != null)
			mCv.put(COLUMN_WGMARKER_POINTOFCONTACT2, marker.mPointOfContact2);
		if (marker.mPointOfContactFuel != null)
			mCv.put(COLUMN_WGMARKER_POINTOFCONTACTFUEL, marker.mPointOfContactFuel);
		if (marker.mManagementCompany != null)
			mCv.put(COLUMN_WGMARKER_MANAGEMENTCOMPANY, marker.mManagementCompany);
		if (marker.mHours != null)
			mCv.put(COLUMN_WGMARKER_HOURS, marker.mHours);
		if (marker.mDockType != null)
			mCv.put(COLUMN_WGMARKER_DOCKTYPE, marker.mDockType);
		// Depth values go into FLOAT columns. SQLite's type affinity stores numeric-looking text
		// as a number and other text unchanged.
		if (marker.mDepthApproach != null)
			mCv.put(COLUMN_WGMARKER_DEPTHAPPROACH, marker.mDepthApproach);
		if (marker.mDepthDockside != null)
			mCv.put(COLUMN_WGMARKER_DEPTHDOCKSIDE, marker.mDepthDockside);
		if (marker.mTideRange != null)
			mCv.put(COLUMN_WGMARKER_TIDERANGE, marker.mTideRange);
		if (marker.mLargestVessel != null)
			mCv.put(COLUMN_WGMARKER_LARGESTVESSEL, marker.mLargestVessel);
		if (marker.mSlipsTotal != null)
			mCv.put(COLUMN_WGMARKER_SLIPSTOTAL, marker.mSlipsTotal);
		if (marker.mSlipsTransient != null)
			mCv.put(COLUMN_WGMARKER_SLIPSTRANSIENT, marker.mSlipsTransient);
		if (marker.mBulkheadLength != null)
			mCv.put(COLUMN_WGMARKER_BULKHEADLENGTH, marker.mBulkheadLength);
		if (marker.mPaymentTypes != null)
			mCv.put(COLUMN_WGMARKER_PAYMENTTYPES, marker.mPaymentTypes);
		if (marker.mDockrateDaily != null)
			mCv.put(COLUMN_WGMARKER_DOCKRATEDAILY, marker.mDockrateDaily);
		if (marker.mDockrateWeekly != null)
			mCv.put(COLUMN_WGMARKER_DOCKRATEWEEKLY, marker.mDockrateWeekly);
		if (marker.mDockrateMonthly != null)
			mCv.put(COLUMN_WGMARKER_DOCKRATEMONTHLY, marker.mDockrateMonthly);
		if (marker.mDockrateAnnual != null)
			mCv.put(COLUMN_WGMARKER_DOCKRATEANNUAL, marker.mDockrateAnnual);
		if (marker.mDockrateComments != null)
			mCv.put(COLUMN_WGMARKER_DOCKRATECOMMENTS, marker.mDockrateComments);
		if (marker.mLiveaboardAllowed != null)
			mCv.put(COLUMN_WGMARKER_LIVEABOARDALLOWED, marker.mLiveaboardAllowed);
		if (marker.mMooringsOffered != null)
			mCv.put(COLUMN_WGMARKER_MOORINGSOFFERED, marker.mMooringsOffered);
		if (marker.mDocksidePhone != null)
			mCv.put(COLUMN_WGMARKER_DOCKSIDEPHONE, marker.mDocksidePhone);
		if (marker.mDocksideCable != null)
			mCv.put(COLUMN_WGMARKER_DOCKSIDECABLE, marker.mDocksideCable);
		if (marker.mDocksideWater != null)
			mCv.put(COLUMN_WGMARKER_DOCKSIDEWATER, marker.mDocksideWater);
		if (marker.mDocksideWifi != null)
			mCv.put(COLUMN_WGMARKER_DOCKSIDEWIFI, marker.mDocksideWifi);
		if (marker.mAmps15 != null)
			mCv.put(COLUMN_WGMARKER_AMPS15, marker.mAmps15);
		if (marker.mAmps20 != null)
			mCv.put(COLUMN_WGMARKER_AMPS20, marker.mAmps20);
		if (marker.mAmps30 != null)
			mCv.put(COLUMN_WGMARKER_AMPS30, marker.mAmps30);
		if (marker.mAmps50 != null)
			mCv.put(COLUMN_WGMARKER_AMPS50, marker.mAmps50);
		if (marker.mAmps100 != null)
			mCv.put(COLUMN_WGMARKER_AMPS100, marker.mAmps100);
		if (marker.mAmps200plus != null)
			mCv.put(COLUMN_WGMARKER_AMPS200, marker.mAmps200plus);
		if (marker.mVolts110 != null)
			mCv.put(COLUMN_WGMARKER_VOLTS110, marker.mVolts110);
		if (marker.mVolts220 != null)
			mCv.put(COLUMN_WGMARKER_VOLTS220, marker.mVolts220);
		if (marker.mVolts480 != null)
			mCv.put(COLUMN_WGMARKER_VOLTS480, marker.mVolts480);
		if (marker.mMeteredElectric != null)
			mCv.put(COLUMN_WGMARKER_METEREDELECTRIC, marker.mMeteredElectric);
		if (marker.mAmenitiesRestrooms != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESRESTROOMS, marker.mAmenitiesRestrooms);
		if (marker.mAmenitiesShowers != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESSHOWERS, marker.mAmenitiesShowers);
		if (marker.mMeteredElectric != null)
			mCv.put(COLUMN_WGMARKER_METEREDELECTRIC, marker.mMeteredElectric);
		if (marker.mAmenitiesPompout != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESPOMPOUT, marker.mAmenitiesPompout);
		if (marker.mAmenitiesLaundry != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESLAUNDRY, marker.mAmenitiesLaundry);
		if (marker.mAmenitiesLoungeInternet != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESLOUNGEINTERNET, marker.mAmenitiesLoungeInternet);
		if (marker.mAmenitiesIce != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESICE, marker.mAmenitiesIce);
		if (marker.mAmenitiesSnacks != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESSNACKS, marker.mAmenitiesSnacks);
		if (marker.mAmenitiesShopping != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESSHOPPING, marker.mAmenitiesShopping);
		if (marker.mAmenitiesPool != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESPOOL, marker.mAmenitiesPool);
		if (marker.mAmenitiesSecurity != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESSECURITY, marker.mAmenitiesSecurity);
		if (marker.mAmenitiesMeetingFacilities != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESMEETINGFACILITIES, marker.mAmenitiesMeetingFacilities);
		if (marker.mAmenitiesYachtBrokerage != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESYACHTBROKERAGE, marker.mAmenitiesYachtBrokerage);
		if (marker.mAmenitiesPetFriendly != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESPETFRIENDLY, marker.mAmenitiesPetFriendly);
		if (marker.mAmenitiesGrills != null)
			mCv.put(COLUMN_WGMARKER_AMENITIESGRILLS, marker.mAmenitiesGrills);
		if (marker.mFuelGasOctane87 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE87, marker.mFuelGasOctane87);
		if (marker.mFuelGasOctane89 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE89, marker.mFuelGasOctane89);
		if (marker.mFuelGasOctane90 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE90, marker.mFuelGasOctane90);
		if (marker.mFuelGasOctane91 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE91, marker.mFuelGasOctane91);
		if (marker.mFuelGasOctane92 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE92, marker.mFuelGasOctane92);
		if (marker.mFuelGasOctane93 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE93, marker.mFuelGasOctane93);
		if (marker.mFuelGasOctane94 != null)
			mCv.put(COLUMN_WGMARKER_FUELGASOCTANE94, marker.mFuelGasOctane94);
		if (marker.mFuelGasNonEthanol != null)
			mCv.put(COLUMN_WGMARKER_FUELGASNONETHANOL, marker.mFuelGasNonEthanol);
		if (marker.mFuelGasValvtect != null)
			mCv.put(COLUMN_WGMARKER_FUELGASVALVTECT, marker.mFuelGasValvtect);
		if (marker.mFuelDiesel != null)
			mCv.put(COLUMN_WGMARKER_FUELDIESEL, marker.mFuelDiesel);
		if (marker.mFuelDieselValvtect != null)
			mCv.put(COLUMN_WGMARKER_FUELDIESELVALVTECT, marker.mFuelDieselValvtect);
		if (marker.mDiscountVolume != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTVOLUME, marker.mDiscountVolume);
		if (marker.mDiscountCruisingClub != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTCRUISINGCLUB, marker.mDiscountCruisingClub);
		if (marker.mDiscountBoatus != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTBOATUS, marker.mDiscountBoatus);
		if (marker.mDiscountSeaTow != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTSEATOW, marker.mDiscountSeaTow);
		if (marker.mDiscountAglca != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTAGLCA, marker.mDiscountAglca);
		if (marker.mDiscountMtoa != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTMTOA, marker.mDiscountMtoa);
		if (marker.mDiscountSsca != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTSSCA, marker.mDiscountSsca);
		if (marker.mDiscountOther != null)
			mCv.put(COLUMN_WGMARKER_DISCOUNTOTHER, marker.mDiscountOther);
		if (marker.mFuelComments != null)
			mCv.put(COLUMN_WGMARKER_FUELCOMMENTS, marker.mFuelComments);
		if (marker.mFuelLastPrice != null)
			mCv.put(COLUMN_WGMARKER_FUELLASTPRICE, marker.mFuelLastPrice);
		if (marker.mRepairsHull != null)
			mCv.put(COLUMN_WGMARKER_REPAIRSHULL, marker.mRepairsHull);
		if (marker.mRepairsEngineInboard != null)
			mCv.put(COLUMN_WGMARKER_REPAIRSENGINEINBOARD, marker.mRepairsEngineInboard);
		if (marker.mRepairsEngineOutboard != null)
			mCv.put(COLUMN_WGMARKER_REPAIRSENGINEOUTBOARD, marker.mRepairsEngineOutboard);
		if (marker.mRepairsPropellers != null)
			mCv.put(COLUMN_WGMARKER_REPAIRSPROPELLER, marker.mRepairsPropellers);
		if (marker.mDoItYourself != null)
			mCv.put(COLUMN_WGMARKER_DOITYOURSELF, marker.mDoItYourself);
		if (marker.mLaborRateHourly != null)
			mCv.put(COLUMN_WGMARKER_LABORRATEHOURLY, marker.mLaborRateHourly);
		if (marker.mHauloutPrice != null)
			mCv.put(COLUMN_WGMARKER_HAULOUTPRICE, marker.mHauloutPrice);
		if (marker.mPressureWashPrice != null)
			mCv.put(COLUMN_WGMARKER_PRESSUREWASHPRICE, marker.mPressureWashPrice);
		if (marker.mBlockPrice != null)
			mCv.put(COLUMN_WGMARKER_BLOCKPRICE, marker.mBlockPrice);
		if (marker.mLayDays != null)
			mCv.put(COLUMN_WGMARKER_LAYDAYS, marker.mLayDays);
		if (marker.mTravelift != null)
			mCv.put(COLUMN_WGMARKER_TRAVELIFT, marker.mTravelift);
		if (marker.mTravelift2 != null)
			mCv.put(COLUMN_WGMARKER_TRAVELIFT2, marker.mTravelift2);
		if (marker.mCrane != null)
			mCv.put(COLUMN_WGMARKER_CRANE, marker.mCrane);
		if (marker.mRailway != null)
			mCv.put(COLUMN_WGMARKER_RAILWAY, marker.mRailway);
		if (marker.mDryStorage != null)
			mCv.put(COLUMN_WGMARKER_DRYSTORAGE, marker.mDryStorage);
		if (marker.mTransportationTypes != null)
			mCv.put(COLUMN_WGMARKER_TRANSPORTATIONTYPES, marker.mTransportationTypes);
		if (marker.mNearbyGrocery != null)
			mCv.put(COLUMN_WGMARKER_NEARBYGROCERY, marker.mNearbyGrocery);
		if (marker.mNearbyRestaurant != null)
			mCv.put(COLUMN_WGMARKER_NEARBYREASTAURANT, marker.mNearbyRestaurant);
		if (marker.mNearbyMotel != null)
			mCv.put(COLUMN_WGMARKER_NEARBYMOTEL, marker.mNearbyMotel);
		if (marker.mNearbyAtmBank != null)
			mCv.put(COLUMN_WGMARKER_NEARBYATMBANK, marker.mNearbyAtmBank);
		if (marker.mNearbyPostOffice != null)
			mCv.put(COLUMN_WGMARKER_NEARBYPOSTOFFICE, marker.mNearbyPostOffice);
		if (marker.mNearbyBeach != null)
			mCv.put(COLUMN_WGMARKER_NEARBYBEACH, marker.mNearbyBeach);
		if (marker.mNearbyGrocery != null)
			mCv.put(COLUMN_WGMARKER_NEARBYGROCERY, marker.mNearbyGrocery);
		if (marker.mNearbyLiquorStore != null)
			mCv.put(COLUMN_WGMARKER_NEARBYLIQUORSTORE, marker.mNearbyLiquorStore);
		if (marker.mNearbyPharmacy != null)
			mCv.put(COLUMN_WGMARKER_NEARBYPHARMACY, marker.mNearbyPharmacy);
		if (marker.mNearbyFedexUps != null)
			mCv.put(COLUMN_WGMARKER_NEARBYFEDEXUPS, marker.mNearbyFedexUps);
		if (marker.mNearbyAirport != null)
			mCv.put(COLUMN_WGMARKER_NEARBYAIRPORT, marker.mNearbyAirport);
		if (marker.mNearbyCarRental != null)
			mCv.put(COLUMN_WGMARKER_NEARBYCARRENTAL, marker.mNearbyCarRental);
		if (marker.mNearbyTown != null)
			mCv.put(COLUMN_WGMARKER_NEARBYTOWN, marker.mNearbyTown);
		if (marker.mNearbyMarineSupplies != null)
			mCv.put(COLUMN_WGMARKER_NEARBYMARINESUPPLIES, marker.mNearbyMarineSupplies);
		if (marker.mNearbyPropane != null)
			mCv.put(COLUMN_WGMARKER_NEARBYPROPANE, marker.mNearbyPropane);
		if (marker.mNearbyGolf != null)
			mCv.put(COLUMN_WGMARKER_NEARBYGOLF, marker.mNearbyGolf);
		if (marker.mNearbyTennis != null)
			mCv.put(COLUMN_WGMARKER_NEARBYTENNIS, marker.mNearbyTennis);
		if (marker.mNearbyHospital != null)
			mCv.put(COLUMN_WGMARKER_NEARBYHOSPITAL, marker.mNearbyHospital);
		if (marker.mNearbyHardware != null)
			mCv.put(COLUMN_WGMARKER_NEARBYHARDWARE, marker.mNearbyHardware);
		if (marker.mNearbyDoctor != null)
			mCv.put(COLUMN_WGMARKER_NEARBYDOCTOR, marker.mNearbyDoctor);
		if (marker.mNearbyDentist != null)
			mCv.put(COLUMN_WGMARKER_NEARBYDENTIST, marker.mNearbyDentist);
		if (marker.mNearbyVeterinarian != null)
			mCv.put(COLUMN_WGMARKER_NEARBYVETERINARIAN, marker.mNearbyVeterinarian);
		if (marker.mNearbyDryCleaner != null)
			mCv.put(COLUMN_WGMARKER_NEARBYDRYCLEANER, marker.mNearbyDryCleaner);
		if (marker.mNearbyLaundromat != null)
			mCv.put(COLUMN_WGMARKER_NEARBYLAUNDROMAT, marker.mNearbyLaundromat);
		if (marker.mNearbyShopping != null)
			mCv.put(COLUMN_WGMARKER_NEARBYSHOPPING, marker.mNearbyShopping);
		if (marker.mNearbyFitnessCenter != null)
			mCv.put(COLUMN_WGMARKER_NEARBYFITNESSCENTER, marker.mNearbyFitnessCenter);
		if (marker.mNoteworthy != null)
			mCv.put(COLUMN_WGMARKER_NOTEWORTHY, marker.mNoteworthy);
		// Dates are stored as getTime() milliseconds since 1970, and the cursor getters turn them
		// back into Timestamp objects.
		if (marker.mMcuEffectiveDate != null)
			mCv.put(COLUMN_WGMARKER_MCUEFFECTIVEDATE, marker.mMcuEffectiveDate.getTime());
		if (marker.mMcuEndDate != null)
			mCv.put(COLUMN_WGMARKER_MCUENDDATE, marker.mMcuEndDate.getTime());
		if (marker.mApproachAndDocking != null)
			mCv.put(COLUMN_WGMARKER_APPROACHANDDOCKING, marker.mApproachAndDocking);
		if (marker.mFacilities != null)
			mCv.put(COLUMN_WGMARKER_FACILITIES, marker.mFacilities);

		if (marker.mStaffComments != null)
			mCv.put(COLUMN_WGMARKER_STAFFCOMMENTS, marker.mStaffComments);
		if (marker.mSpecials != null)
			mCv.put(COLUMN_WGMARKER_SPECIALS, marker.mSpecials);
		if (marker.mEvents != null)
			mCv.put(COLUMN_WGMARKER_EVENTS, marker.mEvents);
		if (marker.mUrlReservations != null)
			mCv.put(COLUMN_WGMARKER_URLRESERVATIONS, marker.mUrlReservations);
		if (marker.mUrlWebcam != null)
			mCv.put(COLUMN_WGMARKER_URLWEBCAM, marker.mUrlWebcam);
		if (marker.mUrlFacebook != null)
			mCv.put(COLUMN_WGMARKER_URLFACEBOOK, marker.mUrlFacebook);
		if (marker.mUrlInstagram != null)
			mCv.put(COLUMN_WGMARKER_URLINSTAGRAM, marker.mUrlInstagram);
		if (marker.mUrlYoutube != null)
			mCv.put(COLUMN_WGMARKER_URLYOUTUBE, marker.mUrlYoutube);
		// mMooringsIcon is stored in the ZVIDEOEMBEDCODE column, and both cursor getters read it
		// back from there.
		if (marker.mMooringsIcon != null)
			mCv.put(COLUMN_WGMARKER_VIDEOEMBEDCODE, marker.mMooringsIcon);
		if (marker.mCruisingClubPartner != null)
			mCv.put(COLUMN_WGMARKER_CRUISINGCLUBPARTNER, marker.mCruisingClubPartner);
		if (marker.mAglcaSponsor != null)
			mCv.put(COLUMN_WGMARKER_AGLCASPONSOR, marker.mAglcaSponsor);
		if (marker.mAbmSponsor != null)
			mCv.put(COLUMN_WGMARKER_ABMSPONSOR, marker.mAbmSponsor);
		if (marker.mOnSpotSponsor != null)
			mCv.put(COLUMN_WGMARKER_ONSPOTSPONSOR, marker.mOnSpotSponsor);
		if (marker.mSnagAslipUrl != null)
			mCv.put(COLUMN_WGMARKER_SNAGASLIPURL, marker.mSnagAslipUrl);
		if (marker.mReviewsUrl != null)
			mCv.put(COLUMN_WGMARKER_REVIEWSURL, marker.mReviewsUrl);
		if (marker.mListingUrl != null)
			mCv.put(COLUMN_WGMARKER_LISTINGURL, marker.mListingUrl);

		if (marker.mLocation != null)
			mCv.put(COLUMN_WGMARKER_LOCATION, marker.mLocation);
		if (marker.mDepth != null)
			mCv.put(COLUMN_WGMARKER_DEPTH, marker.mDepth);
		if (marker.mTide != null)
			mCv.put(COLUMN_WGMARKER_TIDE, marker.mTide);
		if (marker.mHoldingComments != null)
			mCv.put(COLUMN_WGMARKER_HOLDINGCOMMENTS, marker.mHoldingComments);
		if (marker.mWindProtectionComments != null)
			mCv.put(COLUMN_WGMARKER_WINDPROTECTIONCOMMENTS, marker.mWindProtectionComments);
		if (marker.mCurrentFlowComments != null)
			mCv.put(COLUMN_WGMARKER_CURRENTFLOWCOMMENTS, marker.mCurrentFlowComments);
		if (marker.mWakeProtectionComments != null)
			mCv.put(COLUMN_WGMARKER_WAKEPROTECTIONCOMMENTS, marker.mWakeProtectionComments);
		if (marker.mScenicBeautyComments != null)
			mCv.put(COLUMN_WGMARKER_SCENICBEAUTYCOMMENTS, marker.mScenicBeautyComments);
		if (marker.mEaseOfShoppingComments != null)
			mCv.put(COLUMN_WGMARKER_EASEOFSHOPPINGCOMMENTS, marker.mEaseOfShoppingComments);
		if (marker.mShoreAccessComments != null)
			mCv.put(COLUMN_WGMARKER_SHOREACCESSCOMMENTS, marker.mShoreAccessComments);
		if (marker.mPetFriendlyComments != null)
			mCv.put(COLUMN_WGMARKER_PETFRIENDLYCOMMENTS, marker.mPetFriendlyComments);
		if (marker.mCellServiceComments != null)
			mCv.put(COLUMN_WGMARKER_CELLSERVICECOMMENTS, marker.mCellServiceComments);
		if (marker.mWifiComments != null)
			mCv.put(COLUMN_WGMARKER_WIFICOMMENTS, marker.mWifiComments);

		if (marker.mDescription != null)
			mCv.put(COLUMN_WGMARKER_DESCRIPTION, marker.mDescription);
		if (marker.mBridgeType != null)
			mCv.put(COLUMN_WGMARKER_BRIDGETYPE, marker.mBridgeType);
		if (marker.mVerticalClearance != null)
			mCv.put(COLUMN_WGMARKER_VERTICALCLEARANCE, marker.mVerticalClearance);
		if (marker.mHorizontalClearance != null)
			mCv.put(COLUMN_WGMARKER_HORIZONTALCLEARANCE, marker.mHorizontalClearance);
		if (marker.mSchedule != null)
			mCv.put(COLUMN_WGMARKER_SCHEDULE, marker.mSchedule);
		if (marker.mComments != null)
			mCv.put(COLUMN_WGMARKER_COMMENTS, marker.mComments);
		if (marker.mCommentsUrl != null)
			mCv.put(COLUMN_WGMARKER_COMMENTSURL, marker.mCommentsUrl);
		if (marker.mChambers != null)
			mCv.put(COLUMN_WGMARKER_CHAMBERS, marker.mChambers);
		if (marker.mSize != null)
			mCv.put(COLUMN_WGMARKER_SIZE, marker.mSize);
		if (marker.mTieOff != null)
			mCv.put(COLUMN_WGMARKER_TIEOFF, marker.mTieOff);
		if (marker.mSource != null)
			mCv.put(COLUMN_WGMARKER_SOURCE, marker.mSource);
		if (marker.mSourceUrl != null)
			mCv.put(COLUMN_WGMARKER_SOURCEURL, marker.mSourceUrl);
		if (marker.mContent != null)
			mCv.put(COLUMN_WGMARKER_CONTENT, marker.mContent);
		// Post and expiration dates are stored as milliseconds, like the other dates, and the
		// simplified getter reads the expiration back.
		if (marker.mPostDate != null)
			mCv.put(COLUMN_WGMARKER_POSTDATE, marker.mPostDate.getTime());
		if (marker.mExpirationDate != null)
			mCv.put(COLUMN_WGMARKER_EXPIRATIONDATE, marker.mExpirationDate.getTime());
		
	}

	/**
	 * Unlike fillContentWithMarker, this puts the ids, stars, type, votes and texts
	 * unconditionally. Only the three dates are skipped when they are null.
	 */
	private void fillContentWithReview(ContentValues mCv, WGReviewData review) {
		// Clearing first keeps columns of the previous row out of this review.
		mCv.clear();

		// Z_PK and ZID_ both take mId_, so insert's rowid is the review id and
		// giveMarkerIDbyWGRevid's column-0 read returns it.
		mCv.put(COLUMN_WGREVIEW_Z_PK, review.mId_);
		mCv.put(COLUMN_WGREVIEW_Z_ENT, ENTITY_TYPE_WGREVIEW);
		mCv.put(COLUMN_WGREVIEW_Z_OPT, ENTITY_TYPE_WGREVIEW);
		mCv.put(COLUMN_WGREVIEW_ID_, review.mId_);
		// ZMARKERID and ZREFWGID are filled from different fields. Counts, star totals and deletes
		// match on the first, and queryWGReviewByMarkerId matches on the second.
		mCv.put(COLUMN_WGREVIEW_MARKERID, review.mMarkerID);
		mCv.put(COLUMN_WGREVIEW_STARS, review.mStars);
		mCv.put(COLUMN_WGREVIEW_REVID, review.mRevID);
		mCv.put(COLUMN_WGREVIEW_REFWGID, review.mRefID);
		mCv.put(COLUMN_WGREVIEW_TYPE, review.mType);
		// Dates are stored as getTime() milliseconds, which lastUdateDateWGReview takes the
		// maximum of.
		if (review.mDate != null)
			mCv.put(COLUMN_WGREVIEW_DATE, review.mDate.getTime());
		if (review.mDateVisited != null)
			mCv.put(COLUMN_WGREVIEW_DATEVISITED, review.mDateVisited.getTime());
		if (review.mLastUpdate != null)
			mCv.put(COLUMN_WGREVIEW_LASTUPDATE, review.mLastUpdate.getTime());
		mCv.put(COLUMN_WGREVIEW_CAPTAINTEXT, review.mCaptainText);
		mCv.put(COLUMN_WGREVIEW_RESPONSE, review.mResponse);
		mCv.put(COLUMN_WGREVIEW_REVIEW, review.mReview);
		mCv.put(COLUMN_WGREVIEW_TITLE, review.mTitle);
		mCv.put(COLUMN_WGREVIEW_VOTES, review.mVotes);
		mCv.put(COLUMN_WGREVIEW_Z_PK, review.mId_);
		
	}
	
	public void updateAllCaptainReviews(long id_, String text){
		mCv.clear();
		mCv.put(COLUMN_WGREVIEW_CAPTAINTEXT, text);
	}


	/**
	 * Cursor wrapper whose getters turn the row at the current position into a new WGMarkerData on
	 * each call. Moving the cursor and closing it stay with the caller.
	 */
	public static class WGMarkerDataCursor extends CursorWrapper {
		public WGMarkerDataCursor(Cursor cursor) {
			super(cursor);
		}

		/**
		 * Reads only the 20 columns that every marker query in this class selects. Other fields
		 * keep whatever the new WGMarkerData sets them to.
		 */
		public WGMarkerData getSimplifiedWGMarkerData()	{
			// Returns null when the cursor is not on a row, for example before the first move or
			// after the last row.
			if (isBeforeFirst() || isAfterLast())	{
				return null;
			}
			WGMarkerData marineMarkerPart = new WGMarkerData();
			// Columns are found by name, so the order of the SELECT list does not matter.
			marineMarkerPart.mName = getString(getColumnIndex(COLUMN_WGMARKER_NAME));
			marineMarkerPart.mDisplayLat = getDouble(getColumnIndex(COLUMN_WGMARKER_DISPLAYLAT));
			marineMarkerPart.mDisplayLon = getDouble(getColumnIndex(COLUMN_WGMARKER_DISPLAYLON));
			marineMarkerPart.mType = getInt(getColumnIndex(COLUMN_WGMARKER_TYPE));
			marineMarkerPart.mId_ = getLong(getColumnIndex(COLUMN_WGMARKER_ID));
			marineMarkerPart.mFuelGasOctane87 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE87));
			marineMarkerPart.mFuelGasOctane89 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE89));
			marineMarkerPart.mFuelGasOctane90 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE90));
			marineMarkerPart.mFuelGasOctane91 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE91));
			marineMarkerPart.mFuelGasOctane92 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE92));
			marineMarkerPart.mFuelGasOctane93 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE93));
			marineMarkerPart.mFuelGasOctane94 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE94));
			marineMarkerPart.mFuelGasNonEthanol = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASNONETHANOL));
			marineMarkerPart.mFuelGasValvtect = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASVALVTECT));
			marineMarkerPart.mFuelDiesel = getString(getColumnIndex(COLUMN_WGMARKER_FUELDIESEL));
			marineMarkerPart.mFuelDieselValvtect = getString(getColumnIndex(COLUMN_WGMARKER_FUELDIESELVALVTECT));
			marineMarkerPart.mMooringsIcon = getString(getColumnIndex(COLUMN_WGMARKER_VIDEOEMBEDCODE));
			marineMarkerPart.mVerticalClearance = getString(getColumnIndex(COLUMN_WGMARKER_VERTICALCLEARANCE));
			// Dates come back as Timestamps built from the stored milliseconds.
			marineMarkerPart.mExpirationDate =  new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_EXPIRATIONDATE)));
			marineMarkerPart.mMcuEndDate =  new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_MCUENDDATE)));
			return marineMarkerPart;
		}

		/**
		 * Reads every marker column, so it needs a SELECT * cursor such as the one from
		 * queryWGMarkerData or queryWGMarkerDataByArea. The simplified cursors lack most of these
		 * columns.
		 */
		public WGMarkerData getWGMarkerData() {
			// Same guard as the simplified getter: it returns null when the cursor is not on a
			// row.
			if (isBeforeFirst() || isAfterLast()) {
				return null;
			}

			WGMarkerData marineMarkerPart = new WGMarkerData();
			marineMarkerPart.mName = getString(getColumnIndex(COLUMN_WGMARKER_NAME));
			marineMarkerPart.mId_ = getLong(getColumnIndex(COLUMN_WGMARKER_ID));
			// Reads ZWGID, the value that giveMarkerIDbyWGid searches on.
			marineMarkerPart.mWgId = getLong(getColumnIndex(COLUMN_WGMARKER_WGID));
			marineMarkerPart.mDisplayLat = getDouble(getColumnIndex(COLUMN_WGMARKER_DISPLAYLAT));
			marineMarkerPart.mDisplayLon = getDouble(getColumnIndex(COLUMN_WGMARKER_DISPLAYLON));
			marineMarkerPart.mType = getInt(getColumnIndex(COLUMN_WGMARKER_TYPE));
			marineMarkerPart.mVhfMonitored = getString(getColumnIndex(COLUMN_WGMARKER_VHFMON));
			marineMarkerPart.mVhfWorking = getString(getColumnIndex(COLUMN_WGMARKER_VHFWOR));
			marineMarkerPart.mVhfChannel = getString(getColumnIndex(COLUMN_WGMARKER_VHFCHANNEL));

			//ADDRESS
			marineMarkerPart.mAddrCity = getString(getColumnIndex(COLUMN_WGMARKER_ADDRCITY));
			marineMarkerPart.mAddrCountry = getString(getColumnIndex(COLUMN_WGMARKER_ADDRCOUNTRY));
			marineMarkerPart.mAddrState = getString(getColumnIndex(COLUMN_WGMARKER_ADDRSTATE));
			marineMarkerPart.mAddrStreet = getString(getColumnIndex(COLUMN_WGMARKER_ADDRSTREET));
			marineMarkerPart.mAddrZip = getString(getColumnIndex(COLUMN_WGMARKER_ADDRZIP));
			marineMarkerPart.mBodyOfWaters = getString(getColumnIndex(COLUMN_WGMARKER_WGBODYOFWATER));
			marineMarkerPart.mMileMarker = getString(getColumnIndex(COLUMN_WGMARKER_WGMILEMARKER));
			marineMarkerPart.mLocationReferencePoint = getString(getColumnIndex(COLUMN_WGMARKER_WGLOCATIONREFERENCE));
			marineMarkerPart.mAddrMailing = getString(getColumnIndex(COLUMN_WGMARKER_ADDRMAILING));

			//contact
			marineMarkerPart.mPhone = getString(getColumnIndex(COLUMN_WGMARKER_PHONE));
			marineMarkerPart.mPhone2 = getString(getColumnIndex(COLUMN_WGMARKER_PHONE2));
			// Overwrites the value just read from ZWGMILEMARKER. fillContentWithMarker stores the
			// same field in both columns, so they hold one value.
			marineMarkerPart.mMileMarker = getString(getColumnIndex(COLUMN_WGMARKER_MILEMARKER));
			marineMarkerPart.mPhoneFuel = getString(getColumnIndex(COLUMN_WGMARKER_PHONEFUEL));
			marineMarkerPart.mFax = getString(getColumnIndex(COLUMN_WGMARKER_FAX));
			marineMarkerPart.mEmail = getString(getColumnIndex(COLUMN_WGMARKER_EMAIL));
			marineMarkerPart.mEmail2 = getString(getColumnIndex(COLUMN_WGMARKER_EMAIL2));
			marineMarkerPart.mEmailfuel = getString(getColumnIndex(COLUMN_WGMARKER_EMAILFUEL));
			marineMarkerPart.mUrl = getString(getColumnIndex(COLUMN_WGMARKER_URL));
			marineMarkerPart.mUrl2 = getString(getColumnIndex(COLUMN_WGMARKER_URL2));
			marineMarkerPart.mPointOfContact = getString(getColumnIndex(COLUMN_WGMARKER_POINTOFCONTACT));
			marineMarkerPart.mPointOfContact2 = getString(getColumnIndex(COLUMN_WGMARKER_POINTOFCONTACT2));
			marineMarkerPart.mPointOfContactFuel = getString(getColumnIndex(COLUMN_WGMARKER_POINTOFCONTACTFUEL));
			marineMarkerPart.mManagementCompany = getString(getColumnIndex(COLUMN_WGMARKER_MANAGEMENTCOMPANY));

			//marina information
			marineMarkerPart.mHours = getString(getColumnIndex(COLUMN_WGMARKER_HOURS));
			marineMarkerPart.mDockType = getString(getColumnIndex(COLUMN_WGMARKER_DOCKTYPE));
			// FLOAT columns are read with getString, so the numeric value comes back in its text
			// form.
			marineMarkerPart.mDepthApproach = getString(getColumnIndex(COLUMN_WGMARKER_DEPTHAPPROACH));
			marineMarkerPart.mDepthDockside = getString(getColumnIndex(COLUMN_WGMARKER_DEPTHDOCKSIDE));
			marineMarkerPart.mTideRange = getString(getColumnIndex(COLUMN_WGMARKER_TIDERANGE));
			marineMarkerPart.mLargestVessel = getString(getColumnIndex(COLUMN_WGMARKER_LARGESTVESSEL));
			marineMarkerPart.mSlipsTotal = getString(getColumnIndex(COLUMN_WGMARKER_SLIPSTOTAL));
			marineMarkerPart.mSlipsTransient = getString(getColumnIndex(COLUMN_WGMARKER_SLIPSTRANSIENT));
			marineMarkerPart.mBulkheadLength = getString(getColumnIndex(COLUMN_WGMARKER_BULKHEADLENGTH));
			marineMarkerPart.mPaymentTypes = getString(getColumnIndex(COLUMN_WGMARKER_PAYMENTTYPES));
			marineMarkerPart.mDockrateDaily = getString(getColumnIndex(COLUMN_WGMARKER_DOCKRATEDAILY));
			marineMarkerPart.mDockrateWeekly = getString(getColumnIndex(COLUMN_WGMARKER_DOCKRATEWEEKLY));
			marineMarkerPart.mDockrateMonthly = getString(getColumnIndex(COLUMN_WGMARKER_DOCKRATEMONTHLY));
			marineMarkerPart.mDockrateAnnual = getString(getColumnIndex(COLUMN_WGMARKER_DOCKRATEANNUAL));
			marineMarkerPart.mDockrateComments = getString(getColumnIndex(COLUMN_WGMARKER_DOCKRATECOMMENTS));
			marineMarkerPart.mLiveaboardAllowed = getString(getColumnIndex(COLUMN_WGMARKER_LIVEABOARDALLOWED));
			marineMarkerPart.mMooringsOffered = getString(getColumnIndex(COLUMN_WGMARKER_MOORINGSOFFERED));
			marineMarkerPart.mDocksidePhone = getString(getColumnIndex(COLUMN_WGMARKER_DOCKSIDEPHONE));
			marineMarkerPart.mDocksideCable = getString(getColumnIndex(COLUMN_WGMARKER_DOCKSIDECABLE));
			marineMarkerPart.mDocksideWater = getString(getColumnIndex(COLUMN_WGMARKER_DOCKSIDEWATER));
			marineMarkerPart.mDocksideWifi = getString(getColumnIndex(COLUMN_WGMARKER_DOCKSIDEWIFI));

			//Electricity
			marineMarkerPart.mAmps15 = getString(getColumnIndex(COLUMN_WGMARKER_AMPS15));
			marineMarkerPart.mAmps20 = getString(getColumnIndex(COLUMN_WGMARKER_AMPS20));
			marineMarkerPart.mAmps30 = getString(getColumnIndex(COLUMN_WGMARKER_AMPS30));
			marineMarkerPart.mAmps50 = getString(getColumnIndex(COLUMN_WGMARKER_AMPS50));
			marineMarkerPart.mAmps100 = getString(getColumnIndex(COLUMN_WGMARKER_AMPS100));
			marineMarkerPart.mAmps200plus = getString(getColumnIndex(COLUMN_WGMARKER_AMPS200));
			marineMarkerPart.mVolts110 = getString(getColumnIndex(COLUMN_WGMARKER_VOLTS110));
			marineMarkerPart.mVolts220 = getString(getColumnIndex(COLUMN_WGMARKER_VOLTS220));
			marineMarkerPart.mVolts480 = getString(getColumnIndex(COLUMN_WGMARKER_VOLTS480));
			marineMarkerPart.mMeteredElectric = getString(getColumnIndex(COLUMN_WGMARKER_METEREDELECTRIC));

			// amenities
			marineMarkerPart.mAmenitiesRestrooms = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESRESTROOMS));
			marineMarkerPart.mAmenitiesShowers = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESSHOWERS));
			marineMarkerPart.mAmenitiesPompout = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESPOMPOUT));
			marineMarkerPart.mAmenitiesLaundry = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESLAUNDRY));
			marineMarkerPart.mAmenitiesLoungeInternet = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESLOUNGEINTERNET));
			marineMarkerPart.mAmenitiesIce = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESICE));
			marineMarkerPart.mAmenitiesSnacks = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESSNACKS));
			marineMarkerPart.mAmenitiesShopping = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESSHOPPING));
			marineMarkerPart.mAmenitiesPool = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESPOOL));
			marineMarkerPart.mAmenitiesGrills = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESGRILLS));
			marineMarkerPart.mAmenitiesSecurity = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESSECURITY));
			marineMarkerPart.mAmenitiesMeetingFacilities = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESMEETINGFACILITIES));
			marineMarkerPart.mAmenitiesYachtBrokerage = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESYACHTBROKERAGE));
			marineMarkerPart.mAmenitiesPetFriendly = getString(getColumnIndex(COLUMN_WGMARKER_AMENITIESPETFRIENDLY));

			// fuel
			marineMarkerPart.mFuelGasOctane87 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE87));
			marineMarkerPart.mFuelGasOctane89 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE89));
			marineMarkerPart.mFuelGasOctane90 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE90));
			marineMarkerPart.mFuelGasOctane91 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE91));
			marineMarkerPart.mFuelGasOctane92 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE92));
			marineMarkerPart.mFuelGasOctane93 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE93));
			marineMarkerPart.mFuelGasOctane94 = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASOCTANE94));
			marineMarkerPart.mFuelGasNonEthanol = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASNONETHANOL));
			marineMarkerPart.mFuelGasValvtect = getString(getColumnIndex(COLUMN_WGMARKER_FUELGASVALVTECT));
			marineMarkerPart.mFuelDiesel = getString(getColumnIndex(COLUMN_WGMARKER_FUELDIESEL));
			marineMarkerPart.mFuelDieselValvtect = getString(getColumnIndex(COLUMN_WGMARKER_FUELDIESELVALVTECT));
			marineMarkerPart.mDiscountVolume = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTVOLUME));
			marineMarkerPart.mDiscountCruisingClub = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTCRUISINGCLUB));
			marineMarkerPart.mDiscountBoatus = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTBOATUS));
			marineMarkerPart.mDiscountSeaTow = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTSEATOW));
			marineMarkerPart.mDiscountAglca = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTAGLCA));
			marineMarkerPart.mDiscountMtoa = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTMTOA));
			marineMarkerPart.mDiscountSsca = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTSSCA));
			marineMarkerPart.mDiscountOther = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTOTHER));
			marineMarkerPart.mFuelComments = getString(getColumnIndex(COLUMN_WGMARKER_FUELCOMMENTS));
			marineMarkerPart.mDiscountSsca = getString(getColumnIndex(COLUMN_WGMARKER_DISCOUNTSSCA));
			marineMarkerPart.mFuelLastPrice = getString(getColumnIndex(COLUMN_WGMARKER_FUELLASTPRICE));

			// marine services
			marineMarkerPart.mRepairsHull = getString(getColumnIndex(COLUMN_WGMARKER_REPAIRSHULL));
			marineMarkerPart.mRepairsEngineInboard = getString(getColumnIndex(COLUMN_WGMARKER_REPAIRSENGINEINBOARD));
			marineMarkerPart.mRepairsEngineOutboard = getString(getColumnIndex(COLUMN_WGMARKER_REPAIRSENGINEOUTBOARD));
			marineMarkerPart.mRepairsPropellers = getString(getColumnIndex(COLUMN_WGMARKER_REPAIRSPROPELLER));
			marineMarkerPart.mDoItYourself = getString(getColumnIndex(COLUMN_WGMARKER_DOITYOURSELF));
			marineMarkerPart.mLaborRateHourly = getString(getColumnIndex(COLUMN_WGMARKER_LABORRATEHOURLY));

			marineMarkerPart.mHauloutPrice = getString(getColumnIndex(COLUMN_WGMARKER_HAULOUTPRICE));
			marineMarkerPart.mPressureWashPrice = getString(getColumnIndex(COLUMN_WGMARKER_PRESSUREWASHPRICE));
			marineMarkerPart.mBlockPrice = getString(getColumnIndex(COLUMN_WGMARKER_BLOCKPRICE));
			marineMarkerPart.mLayDays = getString(getColumnIndex(COLUMN_WGMARKER_LAYDAYS));
			marineMarkerPart.mTravelift = getString(getColumnIndex(COLUMN_WGMARKER_TRAVELIFT));
			marineMarkerPart.mTravelift2 = getString(getColumnIndex(COLUMN_WGMARKER_TRAVELIFT2));
			marineMarkerPart.mCrane = getString(getColumnIndex(COLUMN_WGMARKER_CRANE));

			marineMarkerPart.mRailway = getString(getColumnIndex(COLUMN_WGMARKER_RAILWAY));
			marineMarkerPart.mDryStorage = getString(getColumnIndex(COLUMN_WGMARKER_DRYSTORAGE));
			marineMarkerPart.mTransportationTypes = getString(getColumnIndex(COLUMN_WGMARKER_TRANSPORTATIONTYPES));

			// nearby
			marineMarkerPart.mNearbyGrocery = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYGROCERY));
			marineMarkerPart.mNearbyRestaurant = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYREASTAURANT));
			marineMarkerPart.mNearbyMotel = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYMOTEL));
			marineMarkerPart.mNearbyAtmBank = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYATMBANK));
			marineMarkerPart.mNearbyPostOffice = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYPOSTOFFICE));
			marineMarkerPart.mNearbyBeach = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYBEACH));

			marineMarkerPart.mNearbyLiquorStore = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYLIQUORSTORE));
			marineMarkerPart.mNearbyPharmacy = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYPHARMACY));
			marineMarkerPart.mNearbyFedexUps = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYFEDEXUPS));

			marineMarkerPart.mNearbyAirport = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYAIRPORT));
			marineMarkerPart.mNearbyCarRental = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYCARRENTAL));
			marineMarkerPart.mNearbyTown = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYTOWN));

			marineMarkerPart.mNearbyMarineSupplies = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYMARINESUPPLIES));
			marineMarkerPart.mNearbyPropane = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYPROPANE));
			marineMarkerPart.mNearbyGolf = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYGOLF));

			marineMarkerPart.mNearbyTennis = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYTENNIS));
			marineMarkerPart.mNearbyHospital = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYHOSPITAL));
			marineMarkerPart.mNearbyHardware = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYHARDWARE));

			marineMarkerPart.mNearbyDoctor = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYDOCTOR));
			marineMarkerPart.mNearbyDentist = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYDENTIST));
			marineMarkerPart.mNearbyVeterinarian = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYVETERINARIAN));
			marineMarkerPart.mNearbyDryCleaner = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYDRYCLEANER));

			marineMarkerPart.mNearbyLaundromat = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYLAUNDROMAT));
			marineMarkerPart.mNearbyShopping = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYSHOPPING));
			marineMarkerPart.mNearbyFitnessCenter = getString(getColumnIndex(COLUMN_WGMARKER_NEARBYFITNESSCENTER));

			// General info
			marineMarkerPart.mNoteworthy = getString(getColumnIndex(COLUMN_WGMARKER_NOTEWORTHY));
			// Dates are rebuilt from the stored milliseconds, the reverse of getTime() in
			// fillContentWithMarker.
			marineMarkerPart.mMcuEffectiveDate =  new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_MCUEFFECTIVEDATE)));
			marineMarkerPart.mMcuEndDate =  new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_MCUENDDATE)));
			marineMarkerPart.mApproachAndDocking = getString(getColumnIndex(COLUMN_WGMARKER_APPROACHANDDOCKING));
			marineMarkerPart.mFacilities = getString(getColumnIndex(COLUMN_WGMARKER_FACILITIES));
			marineMarkerPart.mNoteworthy = getString(getColumnIndex(COLUMN_WGMARKER_NOTEWORTHY));
			marineMarkerPart.mStaffComments = getString(getColumnIndex(COLUMN_WGMARKER_STAFFCOMMENTS));
			marineMarkerPart.mSpecials = getString(getColumnIndex(COLUMN_WGMARKER_SPECIALS));
			marineMarkerPart.mEvents = getString(getColumnIndex(COLUMN_WGMARKER_EVENTS));
			marineMarkerPart.mUrlReservations = getString(getColumnIndex(COLUMN_WGMARKER_URLRESERVATIONS));
			marineMarkerPart.mUrlWebcam = getString(getColumnIndex(COLUMN_WGMARKER_URLWEBCAM));
			marineMarkerPart.mUrlFacebook = getString(getColumnIndex(COLUMN_WGMARKER_URLFACEBOOK));
			marineMarkerPart.mUrlInstagram = getString(getColumnIndex(COLUMN_WGMARKER_URLINSTAGRAM));
			marineMarkerPart.mUrlYoutube = getString(getColumnIndex(COLUMN_WGMARKER_URLYOUTUBE));
			marineMarkerPart.mMooringsIcon = getString(getColumnIndex(COLUMN_WGMARKER_VIDEOEMBEDCODE));
			marineMarkerPart.mCruisingClubPartner = getString(getColumnIndex(COLUMN_WGMARKER_CRUISINGCLUBPARTNER));
			marineMarkerPart.mAglcaSponsor = getString(getColumnIndex(COLUMN_WGMARKER_AGLCASPONSOR));
			marineMarkerPart.mAbmSponsor = getString(getColumnIndex(COLUMN_WGMARKER_ABMSPONSOR));
			marineMarkerPart.mOnSpotSponsor = getString(getColumnIndex(COLUMN_WGMARKER_ONSPOTSPONSOR));

			// links
			marineMarkerPart.mSnagAslipUrl = getString(getColumnIndex(COLUMN_WGMARKER_SNAGASLIPURL));
			marineMarkerPart.mReviewsUrl = getString(getColumnIndex(COLUMN_WGMARKER_REVIEWSURL));
			marineMarkerPart.mListingUrl = getString(getColumnIndex(COLUMN_WGMARKER_LISTINGURL));

			// anchorage
			marineMarkerPart.mLocation = getString(getColumnIndex(COLUMN_WGMARKER_LOCATION));
			marineMarkerPart.mDepth = getString(getColumnIndex(COLUMN_WGMARKER_DEPTH));
			marineMarkerPart.mTide = getString(getColumnIndex(COLUMN_WGMARKER_TIDE));
			marineMarkerPart.mHoldingComments = getString(getColumnIndex(COLUMN_WGMARKER_HOLDINGCOMMENTS));
			marineMarkerPart.mWindProtectionComments = getString(getColumnIndex(COLUMN_WGMARKER_WINDPROTECTIONCOMMENTS));
			marineMarkerPart.mCurrentFlowComments = getString(getColumnIndex(COLUMN_WGMARKER_CURRENTFLOWCOMMENTS));
			marineMarkerPart.mWakeProtectionComments = getString(getColumnIndex(COLUMN_WGMARKER_WAKEPROTECTIONCOMMENTS));
			marineMarkerPart.mScenicBeautyComments = getString(getColumnIndex(COLUMN_WGMARKER_SCENICBEAUTYCOMMENTS));
			marineMarkerPart.mEaseOfShoppingComments = getString(getColumnIndex(COLUMN_WGMARKER_EASEOFSHOPPINGCOMMENTS));
			marineMarkerPart.mShoreAccessComments = getString(getColumnIndex(COLUMN_WGMARKER_SHOREACCESSCOMMENTS));
			marineMarkerPart.mPetFriendlyComments = getString(getColumnIndex(COLUMN_WGMARKER_PETFRIENDLYCOMMENTS));
			marineMarkerPart.mCellServiceComments = getString(getColumnIndex(COLUMN_WGMARKER_CELLSERVICECOMMENTS));
			marineMarkerPart.mWifiComments = getString(getColumnIndex(COLUMN_WGMARKER_WIFICOMMENTS));

			// bridge
			marineMarkerPart.mDescription = getString(getColumnIndex(COLUMN_WGMARKER_DESCRIPTION));
			marineMarkerPart.mBridgeType = getString(getColumnIndex(COLUMN_WGMARKER_BRIDGETYPE));
			marineMarkerPart.mVerticalClearance = getString(getColumnIndex(COLUMN_WGMARKER_VERTICALCLEARANCE));
			marineMarkerPart.mHorizontalClearance = getString(getColumnIndex(COLUMN_WGMARKER_HORIZONTALCLEARANCE));
			marineMarkerPart.mSchedule = getString(getColumnIndex(COLUMN_WGMARKER_SCHEDULE));
			marineMarkerPart.mComments = getString(getColumnIndex(COLUMN_WGMARKER_COMMENTS));
			marineMarkerPart.mCommentsUrl = getString(getColumnIndex(COLUMN_WGMARKER_COMMENTSURL));
			marineMarkerPart.mChambers = getString(getColumnIndex(COLUMN_WGMARKER_CHAMBERS));

			// dingie
			marineMarkerPart.mSize = getString(getColumnIndex(COLUMN_WGMARKER_SIZE));
			marineMarkerPart.mTieOff = getString(getColumnIndex(COLUMN_WGMARKER_TIEOFF));
			marineMarkerPart.mSource = getString(getColumnIndex(COLUMN_WGMARKER_SOURCE));
			marineMarkerPart.mContent = getString(getColumnIndex(COLUMN_WGMARKER_CONTENT));
			marineMarkerPart.mSourceUrl = getString(getColumnIndex(COLUMN_WGMARKER_SOURCEURL));
			// Post and expiration dates are rebuilt from milliseconds in the same way.
			marineMarkerPart.mPostDate = new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_POSTDATE)));
			marineMarkerPart.mExpirationDate = new Timestamp(getLong(getColumnIndex(COLUMN_WGMARKER_EXPIRATIONDATE)));


			return marineMarkerPart;
		}

	}


	/**
	 * Same pattern for review rows. The caller positions the cursor, and getWGReviewData copies
	 * the current row into a new WGReviewData.
	 */
	public static class WGReviewDataCursor extends CursorWrapper {
		public WGReviewDataCursor(Cursor cursor) {
			super(cursor);
		}

		/**
		 * Looks columns up by name, and the SELECT * of queryWGReviewByMarkerId supplies all of
		 * them.
		 */
		public WGReviewData getWGReviewData() {
			// Returns null when the cursor is not on a row.
			if (isBeforeFirst() || isAfterLast()) {
				return null;
			}

			WGReviewData marineReviewPart = new WGReviewData();

			// Ids, stars and votes are read as longs and the type as an int, matching the INTEGER
			// columns declared in onCreate.
			marineReviewPart.mMarkerID = getLong(getColumnIndex(COLUMN_WGREVIEW_MARKERID));
			marineReviewPart.mRevID = getLong(getColumnIndex(COLUMN_WGREVIEW_REVID));
			marineReviewPart.mRefID = getLong(getColumnIndex(COLUMN_WGREVIEW_REFWGID));
			marineReviewPart.mStars = getLong(getColumnIndex(COLUMN_WGREVIEW_STARS));
			marineReviewPart.mType = getInt(getColumnIndex(COLUMN_WGREVIEW_TYPE));
			// Dates are rebuilt from the milliseconds that fillContentWithReview stored.
			marineReviewPart.mDate = new Timestamp(getLong(getColumnIndex(COLUMN_WGREVIEW_DATE)));
			marineReviewPart.mDateVisited = new Timestamp(getLong(getColumnIndex(COLUMN_WGREVIEW_DATEVISITED)));
			marineReviewPart.mLastUpdate = new Timestamp(getLong(getColumnIndex(COLUMN_WGREVIEW_LASTUPDATE)));
			marineReviewPart.mCaptainText = getString(getColumnIndex(COLUMN_WGREVIEW_CAPTAINTEXT));
			marineReviewPart.mResponse = getString(getColumnIndex(COLUMN_WGREVIEW_RESPONSE));
			marineReviewPart.mReview = getString(getColumnIndex(COLUMN_WGREVIEW_REVIEW));
			marineReviewPart.mTitle = getString(getColumnIndex(COLUMN_WGREVIEW_TITLE));
			marineReviewPart.mVotes = getLong(getColumnIndex(COLUMN_WGREVIEW_VOTES));

			return marineReviewPart;
		}
	}

}
