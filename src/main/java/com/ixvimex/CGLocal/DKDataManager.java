/*
 * Reads navigation notices from a local SQLite database (one table each for points, lines and
 * areas, picked by the inherited dataType) and turns their rows into map features or list entries.
 * Map layers go through getAllFeatures or getFeaturesForObject: both run a query under
 * CGDatabaseHelper's lock, wrap the result in CGInfoCursor and collect getCGFeature results into a
 * FeatureCollection. Text search goes through queryDataByName, which builds a LIKE query from the
 * filter words, and getCGDataByName, which turns each row into a CGDataInfo through getCGDataInfo.
 * The symbol chosen per row drives titleForSymbol and imageForSymbol.
 */
package com.ixvimex.CGLocal;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class DKDataManager extends LocalDataManager {

    private final static String TAG = "DKDataManager";

    /**
     * The layer is hidden unless the DKCGDisplay preference has been set to true.
     */
    @Override
    public boolean displayData() {
        return mPrefs.getBoolean("DKCGDisplay",false);
    }

    @Override
    public String getPrefix() {
        return "DKCG";
    }



    @Override
    public float iconZoomFactor(Context context) {
        // The slider value comes from a separate preferences file, not mPrefs, and defaults to 30.
        float iconZoom = (float)(context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getInt("CGIcon",30));
        // Maps the slider value to a scale in tenths: the default 30 gives (30+70)/10 = 10, so
        // 1.0; a value of 45 gives 11.5, which rounds to 12, so 1.2.
        float decodedIcon = Math.round((iconZoom + 70)/10.0);
        return (float)(decodedIcon/10.0);
    }



    /**
     * Symbol 1 is a warning, 0 a notice and 2 a regulation; any other value leaves typeName empty,
     * giving "DMA " with a trailing space.
     */
    @Override
    public String titleForSymbol(Context context, int symbol) {
        String typeName ="";
        if (symbol == 1)
            typeName = context.getString(R.string.navnotices_warning);
        else if (symbol == 0)
            typeName = context.getString(R.string.navnotices_notice);
        else if (symbol == 2)
            typeName =  context.getString(R.string.navnotices_regulation);
        String titleString;
        titleString = title() + " " + typeName;
        return titleString;
    }

    private String title() {
        return "DMA";
    }


    @Override
    public Drawable imageForSymbol(Context context, int symbol) {
        Drawable image;
        if (symbol == 1)
            image = context.getDrawable(R.drawable.ccg_danger);
        else
            image = context.getDrawable(R.drawable.ccg_info);
        return image;
    }

    @Override
    public Drawable imageForPattern(Context context, int symbol) {
        return context.getDrawable(R.drawable.ccg_pattern);
    }

    /**
     * Returns null when dataType is none of the three supported kinds; callers must check for it.
     */
    public String getTableName() {
        String tableName = null;
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            tableName = "dknmnw_p";
        } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
            tableName = "dknmnw_l";
        } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
            tableName = "dknmnw_a";
        }
        return tableName;
    }

    /**
     * Looks up the single row whose OGC_FID matches the identifier that getCGFeature stored in the
     * object's additional info, and returns it as a collection of at most one feature.
     */
    @Override
    public FeatureCollection getFeaturesForObject(MapObject inObject) {
        String tableName = getTableName();
        String identifier = null;
        // A missing identifier stays null and is still bound as the query argument.
        JsonElement idElement = inObject.getAdditionalInfo().get("identifier");
        if (idElement != null) {
            identifier = inObject.getAdditionalInfo().get("identifier").getAsString();
        }
        List<Feature> featureList = new ArrayList<>();
        // An unsupported data type yields an empty collection rather than null.
        if (tableName == null) {
            return FeatureCollection.fromFeatures(featureList);
        }
        String query =  "SELECT OGC_FID,GEOMETRY,date,title,type" +
                ",description,area FROM " + tableName + " WHERE OGC_FID = ?";

        Cursor cursor = null;
        // The database lock is held only around rawQuery and is released on both the success and
        // the failure path; rows are read after the lock is gone.
        SQLiteDatabase sqLiteDatabase = CGDatabaseHelper.get().getAndLockCG_DB();
        if (sqLiteDatabase != null) {
            try {
                cursor = sqLiteDatabase.rawQuery(query, new String[]{identifier});
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        // A failed query leaves cursor null, so the caller simply gets an empty collection.
        if (cursor != null) {
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            try {
                infoCursor.moveToFirst();
                // Rows without a geometry blob make getCGFeature return null and are skipped
                // instead of ending the loop.
                while (!infoCursor.isAfterLast()) {
                    Feature infoFeature = infoCursor.getCGFeature();
                    if (infoFeature != null) {
                        featureList.add(infoFeature);
                    }
                    infoCursor.moveToNext();
                }
                infoCursor.close();
            } catch (Exception e) {
                // Any error while reading stops the loop, but features read so far are still
                // returned.
                Log.d(TAG, "Exception while reading features DKCG "+ e.getMessage());
                infoCursor.close();
            }
        }
        return FeatureCollection.fromFeatures(featureList);
    }

    @Override
    public FeatureCollection getAllFeatures() {

        String tableName;
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            tableName = "dknmnw_p";
        } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
            tableName = "dknmnw_l";
        } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
            tableName = "dknmnw_a";
        } else {
            return FeatureCollection.fromFeatures(new ArrayList<Feature>());
        }
        String indexName = "idx_" + tableName + "_GEOMETRY";

        // Selects the same columns as the single-object query so getCGFeature can read either
        // result.
        String query =  "SELECT OGC_FID,GEOMETRY,date,title,type" +
                ",description,area FROM " + tableName;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = CGDatabaseHelper.get().getAndLockCG_DB();
        if (sqLiteDatabase != null) {
            try {
                cursor = sqLiteDatabase.rawQuery(query, null);
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        List<Feature> idFeatures = new ArrayList<>();
        if (cursor != null) {
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            try {
                infoCursor.moveToFirst();
                while (!infoCursor.isAfterLast()) {
                    Feature infoFeature = infoCursor.getCGFeature();
                    if (infoFeature != null) {
                        idFeatures.add(infoFeature);
                    }
                    infoCursor.moveToNext();
                }
                infoCursor.close();
            } catch (Exception e) {
                infoCursor.close();
            }
        }

        return FeatureCollection.fromFeatures(idFeatures);
    }

    /**
     * Returns a cursor of rows whose title contains every filter word, or whose description
     * contains every filter word; the caller owns the returned cursor and must close it.
     */
    public CGInfoCursor queryDataByName(Context aContext, String filter) {
        SQLiteDatabase sqLiteDatabase = CGDatabaseHelper.get().getAndLockCG_DB();
        // Nothing is locked when no database is available, so there is nothing to release here.
        if (sqLiteDatabase == null) return null;
        // Defaults to the point table if dataType matches none of the three kinds.
        String tableName = "dknmnw_p";
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            tableName = "dknmnw_p";
        } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
            tableName = "dknmnw_a";
        } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
            tableName = "dknmnw_l";
        }
        String query;
        // A filter of only spaces counts as empty and falls through to the unfiltered query.
        if (filter != null && filter.replace(" ", "").length() > 0) {
            // This query reads decimal_lo and decimal_la instead of GEOMETRY, so its rows suit
            // getCGDataInfo rather than getCGFeature.
            String firstPart = "SELECT OGC_FID, decimal_lo,decimal_la,date,title,type,description,area  FROM " + tableName + " WHERE ((";
            // Splitting on single spaces gives empty strings for repeated spaces; the loops below
            // skip them.
            String[] filters = filter.split(" ");
            String criteria1 = "";
            for (String fil : filters) {
                if (fil.length() == 0) continue;
               // Each word adds a placeholder clause; replaceAll then fills the only "%@" still
               // present, for example "oil spill" gives "title LIKE '%%oil%%' AND title LIKE
               // '%%spill%%'".
               if (criteria1.length() == 0) {
                   criteria1 = "title LIKE '%%%@%%'";
               } else {
                   criteria1 = criteria1 + " AND title LIKE '%%%@%%'";
               }
                // Escape quotes for the SQL literal and keep '$' / '\' literal in the replacement
                criteria1 = criteria1.replaceAll("%@",Matcher.quoteReplacement(fil.replace("'", "''")));
            }
            // Built the same way as criteria1 but against the description column.
            String criteria2 = "";
            for (String fil : filters) {
                if (fil.length() == 0) continue;
                if (criteria2.length() == 0) {
                    criteria2 = "description LIKE '%%%@%%'";
                } else {
                    criteria2 = criteria2 + " AND description LIKE '%%%@%%'";
                }
                criteria2 = criteria2.replaceAll("%@",Matcher.quoteReplacement(fil.replace("'", "''")));
            }
            // With the example above the WHERE clause reads ((title clauses) OR (description
            // clauses)), so a match needs all words in one of the two columns.
            query = firstPart + criteria1 + ") OR (" + criteria2 + "))";
        } else {
            // Without a filter, every row of the table is returned.
            query = "SELECT OGC_FID, decimal_lo,decimal_la,date,title,type,description,area FROM " + tableName ;
        }
        Cursor cursor = null;
        // The lock taken at the start is released here on both paths, because it stays held while
        // the query string is built.
        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            CGDatabaseHelper.get().unlockCG_DB();
        } catch (Exception e) {
            // On failure a null cursor is returned, which getCGDataByName treats as no results.
            if (cursor != null) cursor.close();
            CGDatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }
        if (cursor != null) {
            return new CGInfoCursor(cursor);
        } else {
            return null;
        }

    }

    /**
     * Builds list entries for the search screen from queryDataByName; an empty list means no match
     * or a failed query, never null.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context aContext, String filter) {
        ArrayList<CGDataInfo> foundData = new ArrayList<>();
        CGInfoCursor infoCursor = queryDataByName(aContext, filter);
        if (infoCursor != null) {
            try {
                infoCursor.moveToFirst();
                while (!infoCursor.isAfterLast()) {
                    CGDataInfo actualData = infoCursor.getCGDataInfo();
                    // Entries for which getIsValid returns false are dropped, and the cursor still
                    // has to advance before continuing.
                    if (!actualData.getIsValid()) {
                        infoCursor.moveToNext();
                        continue;
                    }

                    foundData.add(actualData);
                    infoCursor.moveToNext();
                }
                infoCursor.close();
            } catch (Exception e) {
                // On an exception the entries gathered so far are returned.
                e.printStackTrace();
            }
        }

        return foundData;
    }

    /**
     * Inner class, so it reads the outer dataType and getTableName to tag each row with its table
     * and drawing style.
     */
    public class CGInfoCursor extends CursorWrapper {

        public CGInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Turns the current row into a feature whose properties are the keys the map layer reads;
         * returns null off the row range or when the geometry blob is missing.
         */
        public Feature getCGFeature() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            byte[] geometryBlob = getBlob(getColumnIndex("GEOMETRY"));
            if (geometryBlob == null) {
                return null;
            }
            JsonObject additionalinfo = new JsonObject();
            String identifier = getString(getColumnIndex("OGC_FID"));
            int index = getColumnIndex("date");
            String startDate;
            // A missing column (index -1) and an SQL NULL are both treated as no value.
            if (index == -1 || isNull(index)) {
                startDate = null;
            } else {
                startDate = getString(index);
            }
            long dateTime = -1;
            // The literal text "[null]" is treated as empty, and an unparsable date is dropped
            // rather than failing the row.
            if (startDate != null && startDate.length() > 0 && !startDate.equals("[null]")) {
                try {
                    dateTime = Long.parseLong(startDate);
                } catch (NumberFormatException e) {
                    startDate = null;
                }
            }
            // The stored date is in milliseconds and is written in seconds, for example 5000
            // becomes 5; zero or negative values are left out.
            if (startDate != null && dateTime > 0) {
                additionalinfo.addProperty("start_date", dateTime / 1000);
            }
            String title;
            index = getColumnIndex("title");
            if (index == -1 || isNull(index)) {
                title = null;
            } else {
                title = getString(index);
            }
            if (title != null && title.length() > 0 && !title.equals("[null]")) {
                additionalinfo.addProperty("title", title);
            }
            int itemImage;
            String type;
            index = getColumnIndex("type");
            if (index == -1 || isNull(index)) {
                type = null;
            } else {
                type = getString(index);
            }
            // Only a type of "nw", in any letter case, becomes a warning (1); everything else,
            // empty included, is information (0), so this cursor never yields symbol 2.
            if (type == null || type.length() == 0) {
                itemImage = 0; // information
            } else {
                if (type.toLowerCase().equals("nw")) {
                    itemImage = 1; // warning
                } else {
                    itemImage = 0; // information
                }
            }
            additionalinfo.addProperty("symbol", itemImage);
            String description;
            index = getColumnIndex("description");
            if (index == -1 || isNull(index)) {
                description = null;
            } else {
                description = getString(index);
            }
            // HTML in the description is reduced to plain text; a null description becomes an
            // empty string so the property is always present.
            if (description == null) {
                description = "";
            } else {
                description = Html.fromHtml(description,Html.FROM_HTML_MODE_LEGACY).toString();
            }
            additionalinfo.addProperty("description", description);
            // A NULL area reads as 0 here, which falls into the branch that sets high_zoom to NO.
            int area  = getInt(getColumnIndex("area"));
            if (area > 0) {
                additionalinfo.addProperty("area", getInt(getColumnIndex("area")));
                // Areas above MaxAreaSize are flagged for high zoom; an area exactly equal to it
                // is not.
                if (area > MaxAreaSize) {
                    additionalinfo.addProperty("high_zoom", "YES");
                } else {
                    additionalinfo.addProperty("high_zoom", "NO");
                }
            } else {
                additionalinfo.addProperty("high_zoom", "NO");
            }

            // The style number follows the table in use: 0 for points, 1 for lines, 2 for areas.
            if (dataType == DataSupportedType.DataSupportedTypePoints) {
                additionalinfo.addProperty("data_style", 0);
            } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                additionalinfo.addProperty("data_style", 1);
            } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                additionalinfo.addProperty("data_style", 2);
            }
            additionalinfo.addProperty("identifier", identifier);
            // The identifier and table name let getFeaturesForObject find this row again later.
            additionalinfo.addProperty("table_name", getTableName());

            return createFeatureFromData(geometryBlob, identifier, additionalinfo);
        }

        /**
         * Builds a search-list entry from the current row, including a formatted date and
         * coordinates; returns null off the row range.
         */
        public CGDataInfo getCGDataInfo() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            CGDataInfo mapObjectData = new CGDataInfo();

            // Get the identifier
            int index = getColumnIndex("OGC_FID");
            mapObjectData.identifier = getString(index);
            mapObjectData.table_name = getTableName();
            if (dataType == DataSupportedType.DataSupportedTypePoints) {
                mapObjectData.data_style = 0;
            } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                mapObjectData.data_style = 1;
            } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                mapObjectData.data_style = 2;
            }
            // Get start date
            String startDate;
            index = getColumnIndex("date");
            if (index == -1 || isNull(index)) {
                startDate = null;
            } else {
                startDate = getString(index);
            }
            long dateTime = -1;
            if (startDate != null && startDate.length() > 0 && !startDate.equals("[null]")) {
                try {
                    dateTime = Long.parseLong(startDate);
                } catch (NumberFormatException e) {
                    startDate = null;
                }

            }
            // Dividing by 1000 and multiplying back drops the milliseconds before formatting with
            // the default locale pattern.
            if (startDate != null && dateTime > 0) {
                dateTime /= 1000;
                if (dateTime > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    Date cdate = new Date();
                    cdate.setTime(dateTime * 1000);
                    mapObjectData.start_date = sdf.format(cdate);
                }
            }

            // Title
            String title;
            index = getColumnIndex("title");
            if (index == -1 || isNull(index)) {
                title = null;
            } else {
                title = getString(index);
            }
            // Unlike getCGFeature, the title is never left out here; a missing title becomes an
            // empty string.
            mapObjectData.title = title == null ? "" : title;
            // Symbol
            String type;
            index = getColumnIndex("type");
            if (index == -1 || isNull(index)) {
                type = null;
            } else {
                type = getString(index);
            }
            if (type == null || type.length() == 0) {
                mapObjectData.symbol = 0; // information
            } else {
                if (type.toLowerCase().equals("nw")) {
                    mapObjectData.symbol = 1; // warning
                } else {
                    mapObjectData.symbol = 0; // information
                }
            }
            // Description
            String description;
            index = getColumnIndex("description");
            if (index == -1 || isNull(index)) {
                description = null;
            } else {
                description = getString(index);
            }
            if (description == null) {
                description = "";
            } else {
                description = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString();
            }
            String tempDesc;

            // A formatted date longer than two characters becomes the first line of the
            // description.
            if (mapObjectData.start_date != null && mapObjectData.start_date.length() > 2) {
                tempDesc = mapObjectData.start_date;
            } else {
                tempDesc ="";
            }

            // Description is never null at this point, so the result is always date, newline,
            // text; with no date it starts with a newline.
            mapObjectData.description = description != null ? tempDesc + "\n" + description : tempDesc;

            // Get longitude
            String lon;
            index = getColumnIndex("decimal_lo");
            if (index == -1 || isNull(index)) {
                lon = null;
            } else {
                lon = getString(index);
            }
            // An unparsable longitude clears lon, so the field keeps its default value.
            if (lon != null && lon.length() > 0) {
                double lcoordinate = -1;
                try {
                    lcoordinate = Double.parseDouble(lon);
                } catch (NumberFormatException e) {
                    lon = null;
                }
                // Since -1 marks a failed parse, a stored coordinate of exactly -1 is also left
                // unset.
                if (lon != null && lcoordinate != -1) {
                    mapObjectData.longitude = lcoordinate;
                }
            }
            // Get latitude
            String lat;
            index = getColumnIndex("decimal_la");
            if (index == -1 || isNull(index)) {
                lat = null;
            } else {
                lat = getString(index);
            }
            if (lat != null && lat.length() > 0) {
                double lcoordinate = -1;
                try {
                    lcoordinate = Double.parseDouble(lat);
                } catch (NumberFormatException e) {
                    lat = null;
                }
                // Same rule as the longitude: unparsable values and exactly -1 leave latitude
                // unset.
                if (lat != null && lcoordinate != -1) {
                    mapObjectData.latitude = lcoordinate;
                }
            }

            return mapObjectData;
        }

    }
}
