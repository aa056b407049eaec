/*
 * Reads charted objects such as bridges from a bundled SQLite file and turns each row into a
 * MapObject with a localized name, a description and a JSON attribute set. One shared helper is
 * built by get(Context, myMapView) and later fetched with get(); the database is opened for
 * reading only if the file exists and passes a size check, and otherwise every query returns an
 * empty list. getObjectsByNameInArea runs a query under a one-permit semaphore and walks the rows
 * through BridgeCursor. BridgeCursor packs the columns into a Feature and hands it to
 * getFeatureDescription, which converts units and composes text through appendAttrString and
 * appendAttrList.
 */
package com.ixvimex.routeexplorer;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.text.WordUtils;

class RouteExplorerDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The same path serves as the helper's database name and as the file whose size the
	 * constructor checks.
	 */
	private final static String DB_NAME = MobileAppConstants.mobileAssetDir+ "/RouteExplorerDB.sqlite";

	private SQLiteDatabase mDB = null;
	private final static int VERSION = 1;
	private Context mContext;
	private static RouteExplorerDatabaseHelper sDBHelper;
	private myMapView mMapView;
	private File mPath = null;
	/**
	 * Fair single-permit lock around rawQuery on the shared mDB; rows are read after the permit is
	 * released.
	 */
	protected Semaphore dbLock = new Semaphore(1, true);
	private static String TAG = "RouteExplorerDatabaseHelper";

	private RouteExplorerDatabaseHelper(Context context, myMapView mapView) {
		super(context, DB_NAME, null, VERSION);

		mContext = context;

		mMapView = mapView;

		try {
			File f = new File(DB_NAME);
			// A missing file, or one of 1,000,000 bytes or less, leaves mDB null, so every later
			// query skips the database and returns an empty list.
			if (f.exists() && f.length() > 1000000) {
				mDB = getReadableDatabase();
			} else {
				Log.d(TAG, "ERROR LOADING ROUTE EXPLORER");
			}
		} catch (SQLiteException e) {
			// Leaves mDB null after a failed open so queries take the empty-result path.
			if (mDB != null)
				mDB.close();
			mDB = null;
		}
	}

	/**
	 * Lazy shared instance: only the first call's map view is kept, and later calls return that
	 * instance whatever they pass.
	 */
	public static RouteExplorerDatabaseHelper get(Context context,
			myMapView mapView) {
		if (sDBHelper == null) {
			sDBHelper = new RouteExplorerDatabaseHelper(context, mapView);
			sDBHelper.mContext = context;
		}
		return sDBHelper;
	}

	/**
	 * Returns null until get(Context, myMapView) has run at least once.
	 */
	public static RouteExplorerDatabaseHelper get() {
		if (sDBHelper == null) {
			Log.e(TAG, "Error the DB has not been created yet");
			return null;
		}
		return sDBHelper;
	}

	/**
	 * No tables are created or migrated here; queries rely on tables already present in the file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Any non-empty targetObjectName selects every row of objectTable, and the name's text does
	 * not enter the SQL; a null or empty name limits rows to the rectangle spanned by pointA and
	 * pointB through the table's spatial index.
	 */
	List<MapObject> getObjectsByNameInArea(String targetObjectName,
			myGeoPoint pointA, myGeoPoint pointB, String objectTable) {
		List<MapObject> objects = new ArrayList<>();
		Cursor cursor = null;
		if (mDB != null) {
			try {
				dbLock.acquire();
				String qry = null;
				// Tables whose name contains "bridge" also select catbrg and verccl, which
				// BridgeCursor reads only for those tables.
				if (targetObjectName != null && targetObjectName.length() > 0) {
					if (objectTable.contains("bridge")){
						qry = "SELECT OGC_FID,GEOMETRY,objnam,inform,catbrg,hunits,horclr,verclr,verccl,elevation,wtwdis FROM "+
								objectTable + "";
					} else {
						qry = "SELECT OGC_FID,GEOMETRY,objnam,inform,hunits,horclr,verclr,elevation,wtwdis FROM "+
								objectTable + "";
					}

				}
				else {
					// pointA is the north-west corner, pointB the south-east corner
					String inStm = "SELECT pkid FROM idx_" + objectTable
							+ "_GEOMETRY WHERE " + "xmax>=" + pointA.getLongitude()
							+ " AND " + "xmin<=" + pointB.getLongitude() + " AND "
							+ "ymax>=" + pointB.getLatitude() + " AND " + "ymin<="
							+ pointA.getLatitude() + " ";
					// The subquery keeps ids whose index box overlaps the rectangle: with pointA
					// at lon 4, lat 52 and pointB at lon 5, lat 51, a box from lon 4.5 to 6 and
					// lat 50 to 51.5 passes, because 6>=4, 4.5<=5, 51.5>=51 and 50<=52.
					if (objectTable.contains("bridge")){
						qry = "SELECT OGC_FID,GEOMETRY,objnam,inform,catbrg,hunits,horclr,verclr,verccl,elevation,wtwdis FROM "
								+ objectTable
								+ " WHERE OGC_FID IN ("
								+ inStm
								+ ")";
					} else {
						qry = "SELECT OGC_FID,GEOMETRY,objnam,inform,hunits,horclr,verclr,elevation,wtwdis FROM "
								+ objectTable
								+ " WHERE OGC_FID IN ("
								+ inStm
								+ ")";
					}
				}
				// Only creating the cursor runs under the lock.
				cursor = mDB.rawQuery(qry, null);
				dbLock.release();
			} catch (InterruptedException e) { // no permit was taken
			}
		}
		if (cursor != null) {
			// Rows are converted in order; an exception stops the loop but keeps the objects
			// already added, and the cursor is closed on both paths. A row with no usable name or
			// geometry yields null, which is added to the list as is.
			BridgeCursor bridgeCursor = new BridgeCursor(cursor);
			try {
				bridgeCursor.moveToFirst();
				while (!bridgeCursor.isAfterLast()){
					MapObject obj = bridgeCursor
							.getMapObject(objectTable);
					objects.add(obj);
					bridgeCursor.moveToNext();
				}
				bridgeCursor.close();
			} catch (Exception e) {
				bridgeCursor.close();
			}

		}
		return objects;
	}

	/**
	 * Used for every table, not just bridges; it turns the current row into a MapObject.
	 */
	public class BridgeCursor extends CursorWrapper {
		public BridgeCursor(Cursor cursor) {
			super(cursor);
		}

		/**
		 * Returns null off a row. Null text columns become "", and numeric columns are added only
		 * when greater than zero, so zero or negative clearances are left out.
		 */
		public MapObject getMapObject(String objectTable) {
			if (!isBeforeFirst() && !isAfterLast()) {
				MapObject reportedObject = null;
				byte[] geometry = getBlob(getColumnIndex("GEOMETRY"));
				JsonObject attributes = new JsonObject();
				String attrs = getString(getColumnIndex("objnam"));
				attributes.addProperty("objnam", attrs == null ? "" : attrs);
				attrs = getString(getColumnIndex("inform"));
				attributes.addProperty("inform", attrs == null ? "" : attrs);
				if (objectTable.contains("bridge")){
					attrs = getString(getColumnIndex("catbrg"));
					attributes.addProperty("catbrg", attrs == null ? "" : attrs);
				}
				attrs = getString(getColumnIndex("hunits"));
				attributes.addProperty("hunits", attrs == null ? "" : attrs);
				float fl = getFloat(getColumnIndex("horclr"));
				if (fl > 0){
					attributes.addProperty("horclr", fl);
				}
				fl = getFloat(getColumnIndex("verclr"));
				if (fl > 0){
					attributes.addProperty("verclr", fl);
				}
				if (objectTable.contains("bridge")){
					fl = getFloat(getColumnIndex("verccl"));
					if (fl > 0){
						attributes.addProperty("verccl", fl);
					}
				}
				fl = getFloat(getColumnIndex("elevation"));
				if (fl > 0){
					attributes.addProperty("elevation", fl);
				}
				fl = getFloat(getColumnIndex("wtwdis"));
				if (fl > 0){
					attributes.addProperty("wtwdis", fl);
				}
				// The Feature carries no geometry; the raw GEOMETRY blob is passed alongside and
				// decoded later.
				Feature feature = Feature.fromGeometry(null, attributes);
				reportedObject = getFeatureDescription(feature, objectTable,
						true, geometry);
				return reportedObject;
			} else
				return null;
		}
	}

	private MapObject getFeatureDescription(Feature feature, String tableName,
			boolean includeAttrbiutes, byte[] geometry) {
		// Stays at meters unless the hunits attribute is 3 or 5.
		int hunits = 1; // 1 = meters, 3 = feet, 5 = statute miles
		JsonObject jObject = new JsonObject();
		if (includeAttrbiutes) {
			jObject.addProperty("ObjectType", tableName);
		}
		String objTypeStr = null;
		// The first six characters, upper-cased, are looked up as a type label; a lookup that
		// returns the key unchanged counts as untranslated, so objTypeStr becomes null.
		if (tableName.length() >= 6) {
			objTypeStr = tableName.substring(0, 6).toUpperCase();
			objTypeStr = myMapView.languageTable.get(objTypeStr);
			if (objTypeStr.equals(tableName.substring(0, 6).toUpperCase())) {
				objTypeStr = null;
			}
		}
		Number numValObj = null;
		double numVal = 0;
		if (feature.hasNonNullValueForProperty("dunits")) {
			numVal = 0;
			try {
				numValObj = feature.getNumberProperty("dunits");
				if (numValObj != null)
					numVal = numValObj.intValue();
			} catch (Exception e) {
				Log.e(TAG, "Error reading dunits");
			}
			if (numVal == 0) {
				try {
					String dval = feature.getStringProperty("dunits");
					if (dval != null)
						numVal = Integer.parseInt(dval);
				} catch (Exception e) {
					Log.e(TAG, "Error reading dunits");
				}
			}
		} else if (feature.hasNonNullValueForProperty("DUNITS")) {
			numVal = 0;
			try {
				numValObj = feature.getNumberProperty("DUNITS");
				if (numValObj != null)
					numVal = numValObj.intValue();
			} catch (Exception e) {
				Log.e(TAG, "Error reading DUNITS");
			}
			if (numVal == 0) {
				try {
					String dval = feature.getStringProperty("DUNITS");
					if (dval != null)
						numVal = Integer.parseInt(dval);
				} catch (Exception e) {
					Log.e(TAG, "Error reading DUNITS");
				}
			}
		}
		// The number read is tried first, and if it fails or gives 0, the string is parsed, so "3"
		// still selects feet; any value other than 3 or 5 keeps meters.
		if (feature.hasNonNullValueForProperty("hunits")) {
			numVal = 0;
			try {
				numValObj = feature.getNumberProperty("hunits");
				if (numValObj != null)
					numVal = numValObj.intValue();
			} catch (Exception e) {
				Log.e(TAG, "Error reading hunits");
			}
			if (numVal == 0) {
				try {
					String hval = feature.getStringProperty("hunits");
					if (hval != null)
						numVal = Integer.parseInt(hval);
				} catch (Exception e) {
					Log.e(TAG, "Error reading hunits");
				}
			}
			if (numVal == 3) {
				hunits = 3; // feet
			} else if (numVal == 5) {
				hunits = 5; // statute miles
			}
		}

		String pictureReportNumber = null;

		if (feature.hasNonNullValueForProperty("picrep")) {
			pictureReportNumber = feature.getStringProperty("picrep");
		}

		String name = null;
		String description = "";

		// Only names longer than two characters are taken as the name.
		if (feature.hasNonNullValueForProperty("objnam")) {
			if (feature.getStringProperty("objnam") != null && feature.getStringProperty("objnam").length() > 2)
				name = feature.getStringProperty("objnam");
			description = appendAttrString(" ", feature, null,
					"", true, false);
			if (includeAttrbiutes){
				jObject.addProperty("objnam", appendAttrString("objnam", feature, null,
						description, true, false));
			}
		}

		// See if we have clearance heights
		numVal = 0;
		// Clearances given in feet become meters before formatting: 15 ft times 0.3048 gives 4.572
		// m; each item is joined to the description with "; ".
		if (feature.hasNonNullValueForProperty("verclr")) {
			numValObj = feature.getNumberProperty("verclr");
		} else {
			numValObj = null;
		}
		if (numValObj != null) {
			numVal = numValObj.doubleValue();
			if (numVal > 0.0) {
				if (hunits == 3)
					numVal *= 0.3048000000012192;
				if (description.length() > 0)
					description += "; ";
				description += String.format(
						myMapView.languageTable.get(
								"MI_VERCLR"), Utility.altString(numVal));
				if (includeAttrbiutes)
					jObject.addProperty("verclr", numVal);
			}
		}
		numVal = 0;
		if (feature.hasNonNullValueForProperty("verccl")) {
			numValObj = feature.getNumberProperty("verccl");
		} else {
			numValObj = null;
		}
		if (numValObj != null) {
			numVal = numValObj.doubleValue();
			if (numVal > 0.0) {
				if (hunits == 3)
					numVal *= 0.3048000000012192;
				if (description.length() > 0)
					description += "; ";
				description += String.format(
						myMapView.languageTable.get(
								"MI_VERCCL"), Utility.altString(numVal));
				if (includeAttrbiutes)
					jObject.addProperty("verccl", numVal);
			}
		}

		// See if we have a waterway distance
		if (feature.hasNonNullValueForProperty("wtwdis")) {
			numValObj = feature.getNumberProperty("wtwdis");
		} else {
			numValObj = null;
		}
		if (numValObj != null) {
			numVal = numValObj.doubleValue();
			if (numVal > 0.0) {
				if (description.length() > 0)
					description += "; ";
				// Without hunits, the raw value is printed with one decimal; with hunits 5, it is
				// treated as statute miles, converted to meters (2 mi / 0.000621371192237 ≈ 3218.7
				// m) and followed by the mile figure; with hunits 1, it is formatted as meters.
				if (!feature.hasNonNullValueForProperty("hunits")) {
					description += String.format(myMapView.languageTable
							.get("MI_WTWDIS"), String.format(" %.1f", numVal));
				} else if (hunits == 5) {
					String distStr = Utility.distanceString(
							numVal / 0.000621371192237, true);
					description = description
							+ String.format(
									myMapView.languageTable.get("MI_WTWDIS"),
									distStr)
							+ String.format(" (%.1f mi)", numVal);
				} else if (hunits == 1) {
					description += String.format(myMapView.languageTable
							.get("MI_WTWDIS"), Utility.distanceString(numVal, true));
				}
				if (includeAttrbiutes)
					jObject.addProperty("wtwdis", numVal);
			}
		}

		numVal = 0;
		if (feature.hasNonNullValueForProperty("horclr")) {
			numValObj = feature.getNumberProperty("horclr");
		} else {
			numValObj = null;
		}
		if (numValObj != null) {
			numVal = numValObj.doubleValue();
			if (numVal > 0.0) {
				if (hunits == 3)
					numVal *= 0.3048000000012192;
				if (description.length() > 0)
					description += "; ";
				description += String.format(
						myMapView.languageTable.get(
								"MI_HORCLR"), Utility.altString(numVal));
				if (includeAttrbiutes)
					jObject.addProperty("horclr", numVal);
			}
		}
		// catbrg may hold several comma-separated codes; the description gets the translated list,
		// and the JSON gets the same list without the preceding text.
		if (feature.hasNonNullValueForProperty("catbrg")) {
			description = appendAttrList("catbrg", feature, description);
			if (includeAttrbiutes)
				jObject.addProperty("catbrg", appendAttrList("catbrg", feature, ""));
		}
		numVal = 0;
		if (feature.hasNonNullValueForProperty("elevation")) {
			numValObj = feature.getNumberProperty("elevation");
		} else {
			numValObj = null;
		}
		if (numValObj != null) {
			numVal = 0;
			try {
				numVal = numValObj.doubleValue();
			} catch (Exception e) {

			}
			if (numVal > 0.0) {
				if (hunits == 3)
					numVal *= 0.3048000000012192;
				if (description.length() > 0)
					description += "; ";
				description += String.format(
						myMapView.languageTable.get("MI_HEIGHT"), Utility.altString(numVal));
				if (includeAttrbiutes)
					jObject.addProperty("elevation", numVal);
			}
		}
		// Free-text information is appended last, after all measured values.
		if (feature.hasNonNullValueForProperty("inform")){
			description = appendAttrString("inform", feature, null,
					description, true, false);
			if (includeAttrbiutes)
				jObject.addProperty("inform", appendAttrString("inform", feature, null,
						"", true, false));
		}

		// The name falls back from objnam to the translated type, then the picture report, then
		// the description; whichever value is used is cleared so it does not repeat in the
		// description.
		if (name != null) {
		} else if (objTypeStr != null) {
			name = objTypeStr;
			objTypeStr = null;
		} else if (pictureReportNumber != null) {
			name = pictureReportNumber;
			pictureReportNumber = null;
		} else if (description.length() > 0) {
			name = description;
			description = "";
		}
		// An empty description is filled with whichever of the type label or picture report was
		// not used as the name.
		if (description.length() == 0) {
			if (objTypeStr != null)
				description = objTypeStr;
			else if (pictureReportNumber != null)
				description = pictureReportNumber;
		}

		MapObject mapObj = null;
		// A MapObject is built only with a non-empty name and a geometry blob; its position is the
		// first decoded point.
		if (name != null && name.length() > 0) {
			if (geometry == null) {
				mapObj = null;
			} else {
				List<myGeoPoint> geo = myGeometryMath
						.getMyGeometryFromBlob(geometry);
				mapObj = new MapObject(name, description, pictureReportNumber,
						geo.get(0), -1, jObject, geo);
			}
		}
		return mapObj;
	}

	/**
	 * Looks up the upper-cased value in the language table; when there is no translation,
	 * "car_park,amenity_bench" becomes "car park, bench" and, with capW, "Car Park, Bench". The
	 * result follows CurrentValue after "\n" or "; ", and CurrentValue is returned unchanged if
	 * the attribute is missing or empty.
	 */
	private String appendAttrString(String atrname, Feature feature,
			String prefix, String CurrentValue, boolean capW,
			boolean lineSep) {
		String value;
		if (feature.hasNonNullValueForProperty(atrname)) {
			value = feature.getStringProperty(atrname);
			String leading = "";
			if (value != null && value.length() > 0) {
				String lvalue = value.toUpperCase();
				String attrValue = myMapView.languageTable.get(lvalue);
				if (attrValue == null
						|| attrValue.equalsIgnoreCase(lvalue)) {
					attrValue = value.replace("_", " ");
					attrValue = attrValue.replace("amenity ", "");
					attrValue = attrValue.replace(" ,", ",");
					attrValue = attrValue.replace(", ", ",");
					attrValue = attrValue.replace(",", ", ");
				}
				if (capW) {
					value = WordUtils.capitalizeFully(attrValue);
				} else {
					// Without capW, only the first character is upper-cased and the rest
					// lower-cased.
					value = attrValue.substring(0, 1).toUpperCase()
							+ attrValue.substring(1).toLowerCase();
				}
			}
			if (value != null && value.length() > 0) {
				if (CurrentValue != null && CurrentValue.length() > 0) {
					if (lineSep)
						leading = CurrentValue + "\n";
					else
						leading = CurrentValue + "; ";
				}
				if (prefix != null && prefix.length() > 0)
					return leading + prefix + value;
				return leading + value;
			}
		}
		return CurrentValue;
	}

	/**
	 * Splits the value on commas and looks up each code as NAME_CODE, so catbrg "2,3" looks up
	 * CATBRG_2 and CATBRG_3; codes without a translation are skipped, and CurrentValue is returned
	 * unchanged if none remain.
	 */
	private String appendAttrList(String atrname, Feature feature,
			String CurrentValue) {
		String attrValue = null;
		String value;
		if (feature.hasNonNullValueForProperty(atrname)) {
			value = feature.getStringProperty(atrname);
			if (value != null && value.length() > 0) {
				for (String tval : Arrays.asList(value.split(","))) {
					value = myMapView.languageTable.get(atrname
							.toUpperCase() + "_" + tval.toUpperCase());
					if (value != null && value.length() > 0) {
						if (attrValue != null && attrValue.length() > 0) {
							attrValue += ", "+value;
						} else {
							attrValue = value;
						}
					}
				}
				if (attrValue != null && attrValue.length() > 0) {
					// Translated codes are joined with ", " and appended after "; " when
					// CurrentValue has text.
					return (CurrentValue != null && CurrentValue.length() > 0 ? CurrentValue + "; " : "")
							+ attrValue;
				}
			}
		}
		return CurrentValue;
	}
}
