/*
 * Reads notice records from one of three tables in a local SQLite database, chosen by the
 * inherited dataType (points, lines or areas), and turns them into map features or list entries.
 * getAllFeatures and getFeaturesForObject run a query, wrap the cursor in CGInfoCursor and collect
 * one Feature per row through getCGFeature. getCGDataByName goes through queryDataByName, a
 * keyword search, and collects CGDataInfo rows. Once CGDatabaseHelper hands out the database with
 * getAndLockCG_DB, unlockCG_DB is called as soon as rawQuery returns or throws, so rows are read
 * after the lock is released. The symbol, icon and title methods interpret the symbol numbers the
 * cursor assigns.
 */
package com.ixvimex.CGLocal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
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

/**
 * Every table choice depends on the inherited dataType; any other value makes the feature methods
 * return empty collections, while queryDataByName falls back to the points table.
 */
public class FRCGDataManager extends LocalDataManager {
    private static final String TAG = "FRCGDataManager";

    @Override
    public boolean displayData() {
        // Reads the inherited mPrefs, so the layer stays hidden until "FRCGDisplay" has been
        // stored as true.
        SharedPreferences prefs = mPrefs;
        return prefs.getBoolean("FRCGDisplay", false);
    }

    @Override
    public String getPrefix() {
        return "FRLNMCG";
    }

    @Override
    public float iconZoomFactor(Context context) {
        // Reads the named preferences file from the given context, not the inherited mPrefs that
        // displayData uses.
        SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The default of 30 yields a factor of exactly 1.0.
        int userScale = prefs.getInt("CGIcon", 30 /* normal size */);
        userScale += 70; // 0 -> .7,  30 -> 1,  70 -> 1.4
        // Rounding at tenths gives one decimal place: a stored 35 becomes 105, 10.5 rounds to 11,
        // and the factor is 1.1.
        return (Math.round(userScale / 10.f)) / 10.0f;
    }

    @Override
    public String titleForSymbol(Context context, int symbol) {
        String symbolTitle;
        // Symbol 1 maps to warning, 0 to notice and 2 to regulation; any other value gives an
        // empty text, so the result ends in a bare space after the title.
        if (symbol == 1)
            symbolTitle = context.getString(R.string.navnotices_warning);
        else if (symbol == 0)
            symbolTitle = context.getString(R.string.navnotices_notice);
        else if (symbol == 2)
            symbolTitle = context.getString(R.string.navnotices_regulation);
        else
            symbolTitle = "";

        return title() + " " + symbolTitle;
    }

    private String title() { return "PING"; }

    @Override
    public Drawable imageForSymbol(Context context, int symbol) {
        // Only symbol 1 gets the danger icon; 0, 2 and any other value share the info icon.
        if (symbol == 1)
            return context.getDrawable(R.drawable.uscg_danger);
        else
            return context.getDrawable(R.drawable.uscg_info);
    }

    @Override
    public Drawable imageForPattern(Context context, int symbol) {
        // The same pattern drawable is returned whatever the symbol.
        return context.getDrawable(R.drawable.uscg_pattern);
    }

    public String getTableName() {
        // Returns null for any unsupported dataType, and callers must check for it before building
        // SQL.
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            return "frlnm_p";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            return "frlnm_l";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            return "frlnm_a";
        else
            return null;
    }

    @Override
    public FeatureCollection getFeaturesForObject(MapObject object) {
        List<Feature> featureList = new ArrayList<Feature>();
        String tableName = getTableName();
        // The identifier comes from the object's "identifier" entry and is null when that entry is
        // absent.
        JsonElement je = object.getAdditionalInfo().get("identifier");
        String identifier = (je != null) ? object.getAdditionalInfo().get("identifier").getAsString() : null;
        // An unsupported dataType yields an empty collection without touching the database.
        if (tableName == null)
            return FeatureCollection.fromFeatures(featureList);
        
        Cursor cursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // The identifier is passed as a bound argument matched against OGC_FID rather than
                // being concatenated into the SQL.
                String query = "SELECT OGC_FID,GEOMETRY,publicationdate, category, information, area, type FROM "
                        + tableName + " WHERE OGC_FID = ?";
                cursor = db.rawQuery(query, new String[]{ identifier });
                // The lock is released right after the query, and the catch releases it too, so a
                // failing query never keeps it held.
                CGDatabaseHelper.get().unlockCG_DB();
            }
            catch (Exception ignored) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        if (cursor != null) {
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            try {
                // Rows whose getCGFeature returns null, such as those with no geometry blob, are
                // skipped.
                for (infoCursor.moveToFirst(); !infoCursor.isAfterLast(); infoCursor.moveToNext()) {
                    Feature feature = infoCursor.getCGFeature();
                    if (feature != null)
                        featureList.add(feature);
                }
                infoCursor.close();
            }
            catch (Exception ex) {
                Log.d(TAG, "Exception while reading features FRCG " + ex.getMessage());
                infoCursor.close();
            }
        }
        return FeatureCollection.fromFeatures(featureList);
    }

    @Override
    public FeatureCollection getAllFeatures() {

        List<Feature> featureList = new ArrayList<Feature>();
        String tableName;
        // Same mapping as getTableName, but an unsupported type returns an empty collection
        // directly.
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            tableName = "frlnm_p";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            tableName = "frlnm_l";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            tableName = "frlnm_a";
        else
            return FeatureCollection.fromFeatures(featureList);
        String tableIndex = "idx_" + tableName + "_GEOMETRY";

        Cursor cursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // No WHERE clause, so every row of the selected table becomes a candidate feature.
                String query = "SELECT OGC_FID,GEOMETRY, publicationdate, category, information, area, type FROM " + tableName;
                cursor = db.rawQuery(query, null);
                CGDatabaseHelper.get().unlockCG_DB();
            }
            catch (Exception ignored) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        if (cursor != null) {
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            try {
                for (infoCursor.moveToFirst(); !infoCursor.isAfterLast(); infoCursor.moveToNext()) {
                    Feature feature = infoCursor.getCGFeature();
                    if (feature != null)
                        featureList.add(feature);
                }
                infoCursor.close();
            }
            catch (Exception ex) {
                // A failure while reading silently ends the loop, and the partial list is
                // returned.
                infoCursor.close();
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    /**
     * Returns an open cursor that the caller must close, or null when no database is available or
     * the query throws.
     */
    public CGInfoCursor queryDataByName(Context context, String name) {
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db == null)
            return null;

        // Points is the default, so any dataType other than areas or lines searches the points
        // table.
        String tableName = "frlnm_p";
        if (dataType == DataSupportedType.DataSupportedTypeAreas)
            tableName = "frlnm_a";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            tableName = "frlnm_l";

        // With no name, every row is returned.
        String query = "SELECT OGC_FID, decimal_lo,decimal_la, publicationdate, category, information, area, type FROM ".concat(tableName);
        // A name made only of spaces keeps the unfiltered query.
        if (name != null && name.replace(" ", "").length() > 0) {
            query = "SELECT OGC_FID, decimal_lo,decimal_la, publicationdate, category, information, area, type ".concat(" FROM ").concat(tableName);
            query += " WHERE (";

            String filterString = "";
            // Splitting on single spaces makes consecutive spaces produce empty pieces, which the
            // loop skips.
            String[] split = name.split(" ");
            for (String s : split) {
                if (s.length() != 0) {
                    if (filterString.length() == 0)
                        filterString = "category LIKE '%%%@%%'";
                    else
                        filterString = filterString.concat(" AND category LIKE '%%%@%%'");
                    // literal replacement with quotes escaped for the SQL string literal
                    filterString = filterString.replace("%@", s.replace("'", "''"));
                }
            }

            // The words are joined with AND inside each column group and the two groups with OR.
            // For "red buoy" this gives WHERE ((category LIKE '%%red%%' AND category LIKE
            // '%%buoy%%') OR (information LIKE '%%red%%' AND information LIKE '%%buoy%%')), so a
            // row matches when every word appears in one of the two columns.
            query += "(";
            query += (filterString + ")");

            query += " OR (";

            filterString = "";
            for (String s : split) {
                if (s.length() != 0) {
                    if (filterString.length() == 0)
                        filterString = "information LIKE '%%%@%%'";
                    else
                        filterString = filterString.concat(" AND information LIKE '%%%@%%'");
                    filterString = filterString.replace("%@", s.replace("'", "''"));
                }
            }
            query += (filterString + "))");
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            CGDatabaseHelper.get().unlockCG_DB();
        }
        catch (Exception ignored) {
            // On failure any cursor is closed, the lock is released and null is returned.
            if (cursor != null)
                cursor.close();

            CGDatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }

        if (cursor != null)
            return new CGInfoCursor(cursor);
        else
            return null;
    }

    /**
     * Returns an empty list when queryDataByName yields no cursor.
     */
    public ArrayList<CGDataInfo>getCGDataByName(Context context, String name) {
        ArrayList<CGDataInfo> dataList = new ArrayList<CGDataInfo>();
        CGInfoCursor cursor = queryDataByName(context, name);
        if (cursor != null) {
            try {
                // The cursor advances inside the body because the skip branch must move on before
                // it continues.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                    CGDataInfo info = cursor.getCGDataInfo();
                    // Rows that CGDataInfo reports as invalid are left out of the result.
                    if  (!info.getIsValid()) {
                        cursor.moveToNext();
                        continue;
                    }
                    dataList.add(info);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            catch(Exception ex) {
                // After a failure the entries gathered so far are still returned.
                ex.printStackTrace();
            }
        }
        return dataList;
    }

    /**
     * Inner class, so it reads the enclosing manager's dataType and table name; each getter
     * converts only the row the cursor currently points at.
     */
    public class CGInfoCursor extends CursorWrapper {

        public CGInfoCursor(Cursor cursor) {
            super(cursor);
        }

        public Feature getCGFeature() {
            // Returns null unless the cursor sits on an actual row.
            if (isBeforeFirst() || isAfterLast())
                return null;

            // GEOMETRY is read without a -1 check, so the cursor must come from a query that
            // selects it, as getAllFeatures and getFeaturesForObject do and queryDataByName does
            // not.
            int columnIndex = getColumnIndex("GEOMETRY");
            byte[] blob = getBlob(columnIndex);
            if (blob == null)
                return null;

            JsonObject jsonForProperties = new JsonObject();
            columnIndex = getColumnIndex("OGC_FID");
            String identifier = getString(columnIndex);
            int publicationDateIdx = getColumnIndex("publicationdate");
            // Each optional column follows the same rule: a missing column (index -1) or an SQL
            // NULL is treated as absent.
            String publicationDate = (publicationDateIdx != -1 && !isNull(publicationDateIdx)) ?
                    getString(publicationDateIdx) : null;
            if (publicationDate != null) {
                long sinceEpoch = Utility.iso8601Epoch(publicationDate);
                // A parsed epoch of zero or less adds no start_date property.
                if (sinceEpoch > 0) {
                    jsonForProperties.addProperty("start_date", sinceEpoch);
                }
            }
            int categoryIdx = getColumnIndex("category");
            String category = (categoryIdx != -1 && !isNull(categoryIdx)) ? getString(categoryIdx) : null;
            jsonForProperties.addProperty("title", category != null ? category : "");

            int typeIdx = getColumnIndex("type");
            String type = (typeIdx != -1 && !isNull(typeIdx)) ? getString(typeIdx) : null;
            // The type is lowercased first, so any type containing _notice_ in any letter case
            // becomes symbol 1, and everything else, including an empty or absent type, becomes 0.
            if (type != null && type.length() > 0) {
                type = type.toLowerCase();
                if (type.contains("_notice_"))
                    jsonForProperties.addProperty("symbol", 1);     // danger
                else
                    jsonForProperties.addProperty("symbol", 0);     // info
            }
            else
                jsonForProperties.addProperty("symbol", 0);         // info

            int descriptionIdx = getColumnIndex("information");
            String description = (descriptionIdx != -1 && !isNull(descriptionIdx)) ?
                    getString(descriptionIdx) : null;
            jsonForProperties.addProperty("description", description != null ? description : "");

            int areaIdx = getColumnIndex("area");
            // A missing area becomes -1; only a positive area is stored, and it sets high_zoom to
            // YES only when it exceeds the inherited MaxAreaSize.
            int area = (areaIdx != -1 && !isNull(areaIdx)) ? getInt(areaIdx) : -1;
            if (area > 0) {
                jsonForProperties.addProperty("area", area);
                if (area > MaxAreaSize)
                    jsonForProperties.addProperty("high_zoom", "YES");
                else
                    jsonForProperties.addProperty("high_zoom", "NO");
            }
            else
                jsonForProperties.addProperty("high_zoom", "NO");

            // data_style is 0, 1 or 2 for points, lines or areas; an unsupported type adds no
            // data_style at all.
            if (dataType == DataSupportedType.DataSupportedTypePoints)
                jsonForProperties.addProperty("data_style", 0);
            else if (dataType == DataSupportedType.DataSupportedTypeLines)
                jsonForProperties.addProperty("data_style", 1);
            else if (dataType == DataSupportedType.DataSupportedTypeAreas)
                jsonForProperties.addProperty("data_style", 2);

            jsonForProperties.addProperty("identifier", identifier);
            jsonForProperties.addProperty("table_name", getTableName());

            // The geometry blob, identifier and collected properties are passed to the inherited
            // createFeatureFromData, which builds the returned Feature.
            return createFeatureFromData(blob, identifier, jsonForProperties);
        }

        public CGDataInfo getCGDataInfo() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            CGDataInfo info = new CGDataInfo();
            int columnIndex = getColumnIndex("OGC_FID");
            info.identifier = getString(columnIndex);
            info.table_name = FRCGDataManager.this.getTableName();
            if (dataType == DataSupportedType.DataSupportedTypePoints)
                info.data_style = 0;
            else if (dataType == DataSupportedType.DataSupportedTypeLines)
                info.data_style = 1;
            else if (dataType == DataSupportedType.DataSupportedTypeAreas)
                info.data_style = 2;

            String description;
            String category;
            // -1 marks a missing date, so the description then gets no date prefix.
            long publicationDate = -1;

            int publicationDateIdx = getColumnIndex("publicationdate");
            String dateString = (publicationDateIdx != -1 && !isNull(publicationDateIdx)) ?
                    getString(publicationDateIdx) : null;
            if (dateString != null)
                publicationDate = Utility.iso8601Epoch(dateString);

            int categoryIdx = getColumnIndex("category");
            category = (categoryIdx != -1 && !isNull(categoryIdx)) ? getString(categoryIdx) : null;
            info.title = category != null ? category : "";

            int typeIdx = getColumnIndex("type");
            String type = (typeIdx != -1 && !isNull(typeIdx)) ? getString(typeIdx) : null;
            if (type != null && type.length() > 0) {
                type = type.toLowerCase();
                if (type.contains("_notice_"))
                    info.symbol = 1;     // danger
                else
                    info.symbol = 0;     // info
            }
            else
                info.symbol = 0;         // info

            int informationIdx = getColumnIndex("information");
            description = (informationIdx != -1 && !isNull(informationIdx)) ?
                    getString(informationIdx) : null;
            info.description = description != null ? description : "";

            String dateAndText = "";
            // The epoch is treated as seconds and multiplied by 1000 into milliseconds; the
            // multiplication is done in long, since publicationDate is a long.
            if (publicationDate > 0) {
                // The no-argument SimpleDateFormat uses the default pattern and locale, so the
                // date text depends on the device settings.
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                Date date = new Date();
                date.setTime(1000 * publicationDate);
                dateAndText = dateFormat.format(date);
            }
            // With a date and text the result is "date\ntext"; with no text it is the date alone;
            // with text but no date it becomes "\ntext".
            info.description = info.description.length() > 0 ? dateAndText + "\n" + info.description : dateAndText;

            String longitude;
            int longitudeIdx = getColumnIndex("decimal_lo");
            longitude = (longitudeIdx != -1 && !isNull(longitudeIdx)) ? getString(longitudeIdx) : null;
            if (longitude != null && longitude.length() > 0) {
                // -1 serves as the unset marker, so a value that parses to exactly -1.0 is left
                // unset, just like an unparsable one.
                double dLongitude = -1;
                try {
                    dLongitude = Double.parseDouble(longitude);
                }
                catch (NumberFormatException nfe) {
                    longitude = null;
                }
                if (longitude != null && dLongitude != -1)
                    info.longitude = dLongitude;
            }

            String latitude;
            int latitudeIdx = getColumnIndex("decimal_la");
            latitude = (latitudeIdx != -1 && !isNull(latitudeIdx)) ? getString(latitudeIdx) : null;
            // Latitude follows the same parsing and -1 marker rule as longitude.
            if (latitude != null && latitude.length() > 0) {
                double dLatitude = -1;
                try {
                    dLatitude = Double.parseDouble(latitude);
                }
                catch (NumberFormatException nfe) {
                    latitude = null;
                }
                if (latitude != null && dLatitude != -1)
                    info.latitude = dLatitude;
            }
            return info;
        }
    }
}
