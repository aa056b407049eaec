/*
 * Turns navigation notices stored in the local SQLite table watntm_p into map features and search
 * results. getFeaturesForObject and getAllFeatures lock the shared database through
 * CGDatabaseHelper, run a query, unlock, and then walk the rows with CGInfoCursor.getCGFeature.
 * getCGFeature builds a JSON property bag and passes it, with the geometry blob, to
 * createFeatureFromData. queryDataByName builds a word search over title or description and
 * returns a wrapped cursor, which getCGDataByName turns into a list of CGDataInfo objects. Only
 * the points data type maps to a table, so the other types yield empty collections or null.
 */
package com.ixvimex.CGLocal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//
//  AUSCGDataManager.java
//
//  Handles data coming from the AUSCG data provider.
//  Extends LocalDataManager
//

public class AUSCGDataManager extends LocalDataManager {
    /**
     * Log tag shared by every message in this class and its cursor.
     */
    private static String TAG = "AUSCG_Manager";


    @Override
    public boolean displayData() {
        // The display switch defaults to off, so notices stay hidden until the preference is set.
        return mPrefs.getBoolean("AUSCGDisplay", false);
    }

    @Override
    public String getPrefix() {
        return "AUSCG";
    }

    @Override
    public float iconZoomFactor(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.ixvimex.mobileApp.prefs", ctx.MODE_PRIVATE);
        int iconZ = prefs.getInt("CGIcon", 30);
        // Maps the stored slider value to a scale with one decimal place: the default 30 gives
        // (30+70)/10 = 10, rounded to 10, then divided by 10 to give 1.0; 45 gives 11.5, rounded
        // to 12, giving 1.2; 0 gives 0.7.
        return (float)(Math.round((iconZ + 70) / 10.0f)) / 10.0f;
    }

    @Override
    public String titleForSymbol(Context ctx , int symbol) {
        String symbol_string = "";
        // Symbol codes follow getCGFeature: 1 is a warning and 0 a notice. Any unmatched code
        // leaves the suffix empty, so the result is the title followed by a trailing space.
        if (symbol == 1)
            symbol_string = ctx.getString(R.string.navnotices_warning);
        else if (symbol == 0)
            symbol_string = ctx.getString(R.string.navnotices_notice);
        else if (symbol == 2)
            symbol_string = ctx.getString(R.string.navnotices_regulation);
        return title() + " " + symbol_string;
    }

    private String title() {
        return "Transport WA";
    }

    @Override
    public Drawable imageForSymbol(Context ctx , int symbol) {
        // Only symbol 1 gets the danger icon; 0, 2 and any other value share the info icon.
        if (symbol == 1) {
            return ctx.getDrawable(R.drawable.uscg_danger);
        } else {
            return ctx.getDrawable(R.drawable.uscg_info);
        }
    }

    @Override
    public Drawable imageForPattern(Context ctx, int symbol) {
        // The symbol argument is ignored, so every pattern uses the same drawable.
        return ctx.getDrawable(R.drawable.uscg_pattern);
    }

    // Table name
    public String getTableName() {
        // Lines and areas have no table here. A null result makes getFeaturesForObject return an
        // empty collection, and it also ends up as the table_name value in features and
        // CGDataInfo.
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            return "watntm_p";
        }
        return null;
    }


    // Returns the features for a given object
    @Override
    public FeatureCollection getFeaturesForObject(MapObject mapObject) {

        List<Feature> features = new ArrayList<Feature>();

        String table_name = getTableName();
        // The identifier comes from the object's additional info and is used as the OGC_FID to
        // match; if it is absent, ident stays null.
        JsonElement identifier_element = mapObject.getAdditionalInfo().get("identifier");
        String ident = null;
        if (identifier_element != null) {
            ident = mapObject.getAdditionalInfo().get("identifier").getAsString();
        }
        // This check runs before the database lock is taken, so unsupported types never touch the
        // database.
        if (table_name == null) {
            return FeatureCollection.fromFeatures(features);
        }
        String q = "SELECT OGC_FID,GEOMETRY, startdate, enddate, issueddate, title, type, description, area  FROM "+table_name+" WHERE OGC_FID = ?";
        Cursor local_res = null;
        // The lock is released right after rawQuery on both the success and failure paths, so the
        // rows are read from the cursor after unlocking.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // The identifier is bound as a query argument rather than pasted into the SQL
                // text.
                local_res = db.rawQuery(q, new String[] {ident});
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if (local_res != null) {
            // Rows whose geometry is missing or fails to convert come back as null and are
            // skipped.
            CGInfoCursor cgc = new CGInfoCursor(local_res);
            try {
                cgc.moveToFirst();
                while (!cgc.isAfterLast()) {
                    Feature current_feature = cgc.getCGFeature();
                    if (current_feature != null) {
                        features.add(current_feature);
                    }
                    cgc.moveToNext();
                }
                // The cursor is closed on both the normal path and the exception path.
                cgc.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception while reading features AUSCG "+e.getMessage());
                cgc.close();
            }
        }
        return FeatureCollection.fromFeatures(features);
    }

    //
    // Returns all features for a given table
    //
    @Override
    public FeatureCollection getAllFeatures() {

        List<Feature> features = new ArrayList<Feature>();
        // Uses the same table and columns as getFeaturesForObject, but without a WHERE clause, so
        // every stored notice is loaded.
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            String q = "SELECT OGC_FID,GEOMETRY, startdate, enddate, issueddate, title, type, description, area FROM watntm_p";
            Cursor local_res = null;
            SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
            if (db != null) {
                try {
                    local_res = db.rawQuery(q, null);
                    // Unlocking happens before the rows are read, as in getFeaturesForObject.
                    CGDatabaseHelper.get().unlockCG_DB();
                } catch (Exception e) {
                    CGDatabaseHelper.get().unlockCG_DB();
                    Log.d(TAG, "Error "+e.getMessage());
                }
            }
            if (local_res != null) {
                // getCount reports how many rows the query matched, which also counts rows later
                // skipped for lacking geometry.
                Log.d(TAG, "Found features " +local_res.getCount());
                CGInfoCursor cgc = new CGInfoCursor(local_res);
                try {
                    cgc.moveToFirst();
                    while (!cgc.isAfterLast()) {
                        Feature current_feature = cgc.getCGFeature();
                        if (current_feature != null) {
                            features.add(current_feature);
                        }
                        cgc.moveToNext();
                    }
                    cgc.close();
                } catch (Exception  e) {
                    cgc.close();
                    Log.d(TAG, "Errore " + e.getMessage());
                }
            }
            return FeatureCollection.fromFeatures(features);
        }
        // Types other than points return an empty collection without taking the lock.
        return FeatureCollection.fromFeatures(features);
    }

    /// AUSCGDataManager specific
    public CGInfoCursor queryDataByName(Context ctx, String name) {

        // The lock is taken before the type check, so every later path must release it: after the
        // query, in the catch block, and in the else branch for other types.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db == null)
            return null;

        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            // This query is used unchanged when the search text is null or blank, returning every
            // row. It selects decimal_lo and decimal_la instead of GEOMETRY, because getCGDataInfo
            // reads plain coordinates.
            String full_q = "SELECT OGC_FID, decimal_lo,decimal_la, startdate, enddate, issueddate, title, type, description FROM watntm_p";
            // Search words are bound as query arguments
            List<String> args = new ArrayList<String>();
            if (name != null && name.trim().length() > 0) {
                // Splitting on single spaces yields empty tokens for repeated spaces, and these
                // are skipped. For example, "red  buoy" gives "red", "" and "buoy", which becomes
                // "title LIKE ? AND title LIKE ?" with the arguments %red% and %buoy%.
                String[] splitQ = name.split(" ");
                String first_term= "";
                for (String value : splitQ) {
                    if (value.length() == 0) {
                        continue;
                    }
                    if (first_term.length() == 0) {
                        first_term = "title LIKE ?";
                    } else {
                        first_term = first_term+" AND title LIKE ?";
                    }
                    args.add("%" + value + "%");
                }
                // A row matches when every word appears in the title, or when every word appears
                // in the description. Title arguments are added first and description arguments
                // second, matching the order of the placeholders.
                full_q = "SELECT OGC_FID, decimal_lo,decimal_la, startdate, enddate, issueddate, title, type, description  FROM watntm_p WHERE ((" + first_term + ") OR (";
                String second_term = "";
                // This loop must skip exactly the same tokens as the title loop, so the
                // description placeholders and their arguments stay equal in number.
                for (String word : splitQ) {
                    if (word.length() == 0) {
                        continue;
                    }
                    if (second_term.length() == 0) {
                        second_term = "description LIKE ?";
                    } else {
                        second_term = second_term+" AND description LIKE ?";
                    }
                    args.add("%" + word + "%");
                }
                full_q = full_q + second_term + "))";
            }

            Cursor local_res = null;
            try {
                // With no search words the SQL has no placeholders, so null is passed instead of
                // an empty array.
                local_res = db.rawQuery(full_q, args.isEmpty() ? null : args.toArray(new String[0]));
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                Log.d(TAG,"Error reading data "+e.getMessage());
                if (local_res != null) {
                    local_res.close();
                }
                CGDatabaseHelper.get().unlockCG_DB();
                local_res = null;
            }
            // The caller owns the returned cursor and must close it, as getCGDataByName does.
            if (local_res != null) {
                return new CGInfoCursor(local_res);
            }
        } else {
            // Other data types release the lock taken above and return null.
            CGDatabaseHelper.get().unlockCG_DB();
        }
        return null;
    }

    /**
     * Returns an empty list when the search yields no cursor, so callers never receive null.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context ctx, String name) {

        ArrayList<CGDataInfo> return_result = new ArrayList<CGDataInfo>();
        AUSCGDataManager.CGInfoCursor cgc = queryDataByName(ctx,name);
        if (cgc != null) {
            Log.d(TAG, "found objects "+ cgc.getCount());
            try {
                cgc.moveToFirst();
                while (!cgc.isAfterLast()) {
                    CGDataInfo obj = cgc.getCGDataInfo();
                    // Rows whose info object reports itself invalid are left out of the result.
                    if (obj.getIsValid()) {
                        return_result.add(obj);
                    }
                    cgc.moveToNext();
                }
                cgc.close();
            } catch (Exception e) {
                Log.d(TAG,"Error searching objects "+e.getMessage());
                e.printStackTrace();
            }
        }
        return return_result;
    }

        /**
         * An inner class, so it reads the outer manager's dataType, MaxAreaSize, getTableName and
         * createFeatureFromData. It can be used only through an instance of the manager.
         */
        public class CGInfoCursor extends CursorWrapper {
            public CGInfoCursor(Cursor cursor) {
                super(cursor);
            }

            public Feature getCGFeature() {
                // Returns null when the cursor is not on a row, which lets callers skip such
                // positions like any other unusable row.
                if (isBeforeFirst() || isAfterLast()) {
                    return null;
                }
                try {
                    // The geometry blob is required; a row without it produces no feature. Any
                    // exception while reading a row is logged, and null is returned.
                    byte[] location_data = getBlob(getColumnIndex("GEOMETRY"));
                    if (location_data == null) {
                        return null;
                    }
                    JsonObject extra_info = new JsonObject();

                    String identifier = getString(getColumnIndex("OGC_FID"));

                    String value = null;
                    String startDate = null;
                    boolean set_start_date = false;
                    int newIdx = getColumnIndex("startdate");
                    if (newIdx != -1 && !isNull(newIdx)) {
                        value = getString(newIdx);
                    }
                    if (value != null && value.length() > 0) {
                        startDate = value;
                        // Dates are kept as epoch values from Utility.iso8601Epoch; only positive
                        // results are stored, so a value that fails to parse or is zero is
                        // dropped.
                        long epoch = Utility.iso8601Epoch(startDate);
                        if (epoch > 0) {
                            extra_info.addProperty("start_date", epoch);
                            set_start_date = true;
                        }
                    }

                    value = null;
                    int expire_id = getColumnIndex("enddate");
                    if (expire_id != -1 && !isNull(expire_id)) {
                        value = getString(expire_id);
                    }
                    if (value != null && value.length() > 0) {
                        long epoch = Utility.iso8601Epoch(value);
                        if (epoch > 0) {
                            extra_info.addProperty("end_date", epoch);
                        }
                    }
                    // The issued date is a fallback: it fills start_date only when startdate was
                    // missing, empty or gave no positive epoch.
                    if (!set_start_date) {
                        int issuedate = getColumnIndex("issueddate");
                        value = null;
                        if (issuedate != -1 && !isNull(issuedate)) {
                            value = getString(issuedate);
                        }
                        if (value != null && value.length() > 0) {
                            long epoch = Utility.iso8601Epoch(value);
                            if (epoch > 0) {
                                extra_info.addProperty("start_date", epoch);
                            }
                        }
                    }
                    int title_id = getColumnIndex("title");
                    value = null;
                    if (title_id != -1 && !isNull(title_id)) {
                        value = getString(title_id);
                    }
                    // The literal text "[null]" is treated as no title, so the property is
                    // omitted.
                    if (value != null && value.length() > 0 && !value.equals("[null]")) {
                        extra_info.addProperty("title", value);
                    }

                    int type_id = getColumnIndex("type");
                    value = null;
                    if (type_id != -1 && !isNull(type_id)) {
                        value = getString(type_id);
                    }
                    if (value != null && value.length() > 0) {
                        // The type is compared case-insensitively, so "Warning" and "WARNING" both
                        // become symbol 1. Every other type, and a missing type, becomes 0, which
                        // means symbol 2 is never produced here.
                        if (value.toLowerCase().equals("warning")) {
                            extra_info.addProperty("symbol", 1);
                        } else {
                            extra_info.addProperty("symbol", 0);
                        }
                    } else {
                        extra_info.addProperty("symbol", 0);
                    }

                    int desc_id = getColumnIndex("description");
                    value = null;
                    if (desc_id != -1 && !isNull(desc_id)) {
                        value = getString(desc_id);
                    }
                    if (value != null) {
                        // HTML markup in the description is reduced to plain text; a missing
                        // description becomes an empty string, so the key is always present.
                        extra_info.addProperty("description", Html.fromHtml(value,Html.FROM_HTML_MODE_LEGACY).toString());
                    } else {
                        extra_info.addProperty("description", "");
                    }

                    int area_id = getColumnIndex("area");
                    // The area starts at -1, so a missing, zero or negative area adds no area
                    // property and sets high_zoom to NO. Only an area above MaxAreaSize sets it to
                    // YES.
                    int area = -1;
                    if (area_id != -1 && !isNull(area_id)) {
                        area = getInt(area_id);
                    }

                    if (area > 0) {
                        extra_info.addProperty("area", area);
                        if (area > MaxAreaSize) {
                            extra_info.addProperty("high_zoom", "YES");
                        } else {
                            extra_info.addProperty("high_zoom", "NO");
                        }
                    } else {
                        extra_info.addProperty("high_zoom", "NO");
                    }

                    // The style code is 0 for points, 1 for lines and 2 for areas; any other type
                    // adds no data_style property.
                    if (dataType == DataSupportedType.DataSupportedTypePoints) {
                        extra_info.addProperty("data_style",0);
                    } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                        extra_info.addProperty("data_style",1);
                    } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                        extra_info.addProperty("data_style",2);
                    }

                    extra_info.addProperty("identifier", identifier);
                    extra_info.addProperty("table_name", getTableName());

                    // Geometry decoding and feature assembly happen in createFeatureFromData, with
                    // the identifier and the property bag built above.
                    return createFeatureFromData(location_data, identifier, extra_info);
                } catch (Exception e) {
                    Log.d(TAG, "Error in getFeature "+e.getMessage());
                }
                return null;
            }

            public CGDataInfo getCGDataInfo() {
                if (isBeforeFirst() || isAfterLast()) {
                    return null;
                }

                // Mirrors getCGFeature but fills a CGDataInfo for list display. Dates become
                // formatted strings, the position comes from decimal_lo and decimal_la, and the
                // geometry is not read.
                CGDataInfo obj_info = new CGDataInfo();

                String str_value = null;

                obj_info.identifier = getString(getColumnIndex("OGC_FID"));
                obj_info.table_name = getTableName();

                // Data style
                if (dataType == DataSupportedType.DataSupportedTypePoints) {
                    obj_info.data_style = 0;
                } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                    obj_info.data_style = 1;
                } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                    obj_info.data_style = 2;
                }

                // Start date
                str_value = null;
                String startDate = null;
                int col_idx = getColumnIndex("startdate");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                boolean date_set = false;
                if (str_value != null && str_value.length() > 0) {
                    startDate = str_value;
                    long epoch = Utility.iso8601Epoch(startDate);
                    if (epoch > 0) {
                        date_set = true;
                        // The epoch is in seconds and is multiplied by 1000 for Date, which
                        // expects milliseconds; for example, 1000 becomes 1,000,000 ms.
                        // SimpleDateFormat with no pattern uses the device's default style and
                        // locale.
                        SimpleDateFormat df = new SimpleDateFormat();
                        Date tempDate = new Date();
                        tempDate.setTime(epoch * 1000);
                        obj_info.start_date = df.format(tempDate);
                    }
                }

                // End date
                str_value = null;
                col_idx = getColumnIndex("enddate");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                if (str_value != null && str_value.length() > 0) {
                    long epoch = Utility.iso8601Epoch(str_value);
                    if (epoch > 0) {
                        SimpleDateFormat df = new SimpleDateFormat();
                        Date tempDate = new Date();
                        tempDate.setTime(epoch * 1000);
                        obj_info.end_date = df.format(tempDate);
                    }
                }

                // Issue date
                if (!date_set) {
                    str_value = null;
                    col_idx = getColumnIndex("issueddate");
                    if (col_idx != -1 && !isNull(col_idx)) {
                        str_value = getString(col_idx);
                    }
                    if (str_value != null && str_value.length() > 0) {
                        long epoch = Utility.iso8601Epoch(str_value);
                        if (epoch > 0) {
                            SimpleDateFormat df = new SimpleDateFormat();
                            Date tempDate = new Date();
                            tempDate.setTime(epoch * 1000);
                            obj_info.start_date = df.format(tempDate);
                        }
                    }
                }

                // Title
                col_idx = getColumnIndex("title");
                str_value = null;
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                // Unlike getCGFeature, a literal "[null]" title is kept here, and only a missing
                // title becomes an empty string.
                obj_info.title = (str_value != null)? str_value : "";

                // Type
                str_value = null;
                col_idx = getColumnIndex("type");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                if (str_value != null && str_value.length() > 0) {
                    if (str_value.toLowerCase().equals("warning")) {
                        obj_info.symbol = 1;
                    } else {
                        obj_info.symbol = 0;
                    }
                } else {
                    obj_info.symbol = 0;
                }

                // Description
                str_value = null;
                col_idx = getColumnIndex("description");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                // The missing-description case is replaced by an empty string before HTML
                // stripping, so description is never null.
                str_value = Html.fromHtml((str_value != null)? str_value : "",Html.FROM_HTML_MODE_LEGACY).toString();
                obj_info.description = str_value;

                // Longitude
                str_value = null;
                // -1 marks "not parsed". A stored value of exactly -1 is therefore treated as
                // absent, and the field is left at its default. A parse failure clears str_value,
                // so nothing is assigned.
                double longitude = -1;
                col_idx = getColumnIndex("decimal_lo");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                if (str_value != null && str_value.length() > 0) {
                    try {
                        longitude = Double.parseDouble(str_value);
                    } catch (NumberFormatException e) {
                        str_value = null;
                    }
                    if (str_value != null && longitude != -1) {
                        obj_info.longitude = longitude;
                    }
                }

                // Latitude
                str_value = null;
                // Latitude follows the same rules as longitude, including treating a stored -1 as
                // absent.
                double latitude = -1;
                col_idx = getColumnIndex("decimal_la");
                if (col_idx != -1 && !isNull(col_idx)) {
                    str_value = getString(col_idx);
                }
                if (str_value != null && str_value.length() > 0) {
                    try {
                        latitude = Double.parseDouble(str_value);
                    } catch (NumberFormatException e) {
                        str_value = null;
                    }
                    if (str_value != null && latitude != -1) {
                        obj_info.latitude = latitude;
                    }
                }
                return obj_info;
            }
        }
}
