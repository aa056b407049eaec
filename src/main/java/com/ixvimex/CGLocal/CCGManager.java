/*
 * Serves navigation warnings from a local SQLite database, both as map features and as searchable
 * list entries, using the table that matches the inherited dataType (points, lines or areas).
 * getFeaturesForObject and getAllFeatures lock the shared database through CGDatabaseHelper, run a
 * query, release the lock, and then read the cursor through CGInfoCursor. For each row,
 * getCGFeature builds a Feature from the GEOMETRY blob and a JSON property set. queryDataByName
 * builds a word search over title, areas, aids and description, and getCGDataByName turns that
 * cursor into CGDataInfo objects via getCGDataInfo. Visibility, icon scale, titles and icons come
 * from preferences and app resources.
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
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CCGManager extends LocalDataManager {
    private static final String TAG                 = "CCGMAnager";

    @Override
    public boolean displayData() {
        // The layer stays hidden unless the "CCGData" preference has been switched on, because the
        // default is false.
        return mPrefs.getBoolean("CCGData", false);
    }

    @Override
    public String getPrefix() {
        return "CCG";
    }

    @Override
    public float iconZoomFactor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The stored slider value (default 0x1e) is offset by 0x46 and then reduced to one decimal
        // place. For example, the default 30 gives 100, which becomes 10 and then 1.0. A stored 45
        // gives 115, and Math.round(11.5) gives 12, so the result is 1.2.
        int mul_fac = prefs.getInt("CGIcon",0x1e) + 0x46;
        return (float)Math.round(mul_fac/10.0) / 10.0f;
    }

    @Override
    public String titleForSymbol(Context context, int symbol) {
        // Codes 0, 1 and 2 select notice, warning and regulation. Any other code leaves an empty
        // suffix, so the title becomes "NAVWARN " with a trailing space.
        String add_title = symbol == 1 ? context.getString(R.string.navnotices_warning) : symbol == 0 ? context.getString(R.string.navnotices_notice) : symbol == 2 ? context.getString(R.string.navnotices_regulation):"";
        return title() + " " + add_title;
    }

    private String title() {
        return "NAVWARN";
    }

    @Override
    public Drawable imageForSymbol(Context context, int symbol) {
        // Only symbol 1 gets the danger icon; every other code, including 2, falls through to the
        // info icon. getCGFeature sets 1 for titles mentioning a hazard or an obstruction.
        if (symbol == 1)
            return context.getDrawable(R.drawable.ccg_danger);

        return context.getDrawable(R.drawable.ccg_info);
    }

    @Override
    public Drawable imageForPattern(Context context, int pattern) {
        // The pattern argument is ignored, so every pattern shares the same drawable.
        return context.getDrawable(R.drawable.ccg_pattern);
    }

    /**
     * Maps the current dataType to its table and returns null for any other type. The feature
     * readers check for null before building a query, and both cursor readers store the returned
     * name on each entry.
     */
    public String getTableName() {
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            return "navwarns_p";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            return "navwarns_l";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            return "navwarns_a";
        return null;
    }
    // Features
    @Override
    public FeatureCollection getFeaturesForObject(MapObject obj) {
        List<Feature> geoms = new ArrayList<Feature>();

        String table_name = getTableName();
        // getCGFeature writes the row's OGC_FID under "identifier", which is what lets a tapped
        // feature be looked up again by primary key.
        String identifier = obj.getAdditionalInfo().get("identifier") != null ? obj.getAdditionalInfo().get("identifier").getAsString() : null;

        if (table_name == null)
            return FeatureCollection.fromFeatures(geoms);


        Cursor cursor = null;
        // The database may be unavailable, which leaves cursor null and yields an empty
        // collection. The lock is released whether rawQuery succeeds or throws, so a failed query
        // cannot keep other callers waiting. Rows are stepped through only after the lock is
        // released.
        SQLiteDatabase _database = CGDatabaseHelper.get().getAndLockCG_DB();
        if (_database != null) {
            try {
                String queryString = "SELECT OGC_FID,GEOMETRY,date,title,areas,description,aids,name,area FROM " + table_name + " WHERE OGC_FID = ?";
                cursor = _database.rawQuery(queryString, new String[] {identifier});
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if (cursor == null)
            return FeatureCollection.fromFeatures(geoms);

        // Rows that getCGFeature rejects (no geometry, or a cursor not positioned on a row) are
        // skipped rather than ending the loop.
        CGInfoCursor infoCursor = new CGInfoCursor(cursor);
        try {
            infoCursor.moveToFirst();
            while (!infoCursor.isAfterLast()) {
                Feature _geom = infoCursor.getCGFeature();
                if (_geom != null)
                    geoms.add(_geom);
                infoCursor.moveToNext();
            }
            infoCursor.close();
        } catch (Exception e) {
            // When a row throws, the features read so far are still returned, and the cursor is
            // closed on this path as well.
            Log.d(TAG, "Exception while reading features " + getPrefix() + "Data " + e.getMessage());
            infoCursor.close();
        }

        return FeatureCollection.fromFeatures(geoms);
    }

    @Override
    public FeatureCollection getAllFeatures() {
        List<Feature> geoms = new ArrayList<Feature>();

        Cursor cursor;
        String table_name;
        // This repeats getTableName's mapping, so both must change together. Any unsupported type
        // returns an empty collection without touching the database.
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            table_name = "navwarns_p";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            table_name = "navwarns_l";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            table_name = "navwarns_a";
        else
            return FeatureCollection.fromFeatures(geoms);

        String idx_name;
        idx_name = "idx_" + table_name + "_" + "GEOMETRY";

        cursor = null;
        SQLiteDatabase _database = CGDatabaseHelper.get().getAndLockCG_DB();
        if (_database != null) {
            try {
                // There is no spatial or id filter, so every row in the table becomes a candidate
                // feature.
                String queryString = "SELECT OGC_FID,GEOMETRY,date,title,areas,description,aids,name,area FROM " + table_name;
                cursor = _database.rawQuery(queryString, null);
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if (cursor != null) {
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            try {
                infoCursor.moveToFirst();
                while (!infoCursor.isAfterLast()) {
                    Feature _geom = infoCursor.getCGFeature();
                    if (_geom != null)
                        geoms.add(_geom);
                    infoCursor.moveToNext();
                }
                infoCursor.close();
            } catch (Exception e) {
                // Errors while reading are swallowed here. The caller gets whatever features were
                // collected before the failure.
                infoCursor.close();
            }
        }

        return FeatureCollection.fromFeatures(geoms);
    }

    /**
     * Returns an open CGInfoCursor that the caller must close, or null when the database is
     * missing or the query throws. The selected columns include decimal_lo and decimal_la but not
     * GEOMETRY, so these rows are shaped for getCGDataInfo rather than getCGFeature.
     */
    public CGInfoCursor queryDataByName(Context context, String name) {
        Cursor cursor;
        SQLiteDatabase _database = CGDatabaseHelper.get().getAndLockCG_DB();

        if (_database == null)
            return null;

        String table_name;
        // Unlike getTableName, an unrecognised dataType falls back to the points table instead of
        // giving up.
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            table_name = "navwarns_p";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            table_name = "navwarns_a";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            table_name = "navwarns_l";
        else
            table_name = "navwarns_p";

        String queryString;

        // The name is not empty, divide it by spaces and search for the words inside
        if (name != null && name.replace(" ", "").length() > 0) {
            // "%@" is replaced by each search word, giving for example "title LIKE '%%reef%%'".
            // Consecutive % signs behave as a single LIKE wildcard, so this is a plain substring
            // match.
            String title_str = "title LIKE '%%%@%%'";
            String place_str = "areas LIKE '%%%@%%'";
            String info_str = "aids LIKE '%%%@%%'";
            String desc_str = "description LIKE '%%%@%%'";
            String nm_str = "";
            String nc_str_plc = "";
            String nc_str_info = "";
            String nc_str_desc = "";
            queryString = "SELECT OGC_FID, decimal_lo,decimal_la,date,title,areas,description,aids,name,area  FROM " + table_name +
                    " WHERE ((";

            // Within one column every word must match (AND), and the four column groups are
            // alternatives (OR). For "red buoy" the clause reads ((title LIKE '%%red%%' AND title
            // LIKE '%%buoy%%') OR (areas ... AND ...) OR (aids ...) OR (description ...)). Empty
            // tokens from repeated spaces are skipped, and the guard above ensures at least one
            // word remains, so no group is left empty.
            String[] splits = name.split(" ");
            for (String names : splits) {
                if (names.length() == 0)
                    continue;

                // Escape quotes so the word stays inside the SQL string literal
                String term = names.replace("'", "''");

                if (nm_str.length() == 0)
                    nm_str = title_str.replace("%@", term);
                else
                    nm_str += " AND " + title_str.replace("%@", term);

                if (nc_str_plc.length() == 0)
                    nc_str_plc = place_str.replace("%@", term);
                else
                    nc_str_plc += " AND " + place_str.replace("%@", term);

                if (nc_str_info.length() == 0)
                    nc_str_info = info_str.replace("%@", term);
                else
                    nc_str_info += " AND " + info_str.replace("%@", term);

                if (nc_str_desc.length() == 0)
                    nc_str_desc = desc_str.replace("%@", term);
                else
                    nc_str_desc += " AND " + desc_str.replace("%@", term);
            }

            // Closes the title group, joins the other three groups with OR, and closes the outer
            // parenthesis opened after WHERE.
            queryString += nm_str + ") OR (" + nc_str_plc + ") OR (" + nc_str_info + ") OR (" + nc_str_desc + "))";
        } else {
            queryString = "SELECT OGC_FID,decimal_lo,decimal_la,date,title,areas,description,aids,name,area FROM " + table_name ;
        }


        cursor = null;

        try {
            // The words are already inlined into the SQL, so no bind arguments are passed.
            cursor = _database.rawQuery(queryString, null);
            // The lock is released on both the success and the failure paths, in the same order as
            // the feature queries.
            CGDatabaseHelper.get().unlockCG_DB();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            CGDatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }

        if (cursor != null)
            return new CGInfoCursor(cursor);

        return null;

    }

    /**
     * Returns an empty list when no cursor could be obtained. Entries whose getIsValid reports
     * false are skipped, and an exception keeps whatever was gathered before it.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context context, String name) {
        ArrayList<CGDataInfo> list = new ArrayList<>();

        CGInfoCursor cursor = queryDataByName(context, name);
        if (cursor == null)
            return list;

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CGDataInfo cgDataInfo = cursor.getCGDataInfo();
                if (!cgDataInfo.getIsValid()) {
                    cursor.moveToNext();
                    continue;
                }
                list.add(cgDataInfo);
                cursor.moveToNext();
            }

            // The cursor is closed only when the loop finishes normally.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * As an inner class, this wrapper reads the enclosing manager's dataType, getTableName,
     * MaxAreaSize and createFeatureFromData, so each row is shaped for the manager that created
     * the cursor.
     */
    public class CGInfoCursor extends CursorWrapper {
        public CGInfoCursor(Cursor cursor) {
            super(cursor);
        }

        public Feature getCGFeature() {
            // Returns null when the cursor is not on a row, and callers treat null as "skip this
            // row".
            if (isBeforeFirst() || isAfterLast())
                return null;

            int index = getColumnIndex("GEOMETRY");
            // The raw GEOMETRY blob is handed to createFeatureFromData as is. A NULL geometry
            // drops the row.
            byte[] _pointData = getBlob(index);
            if (_pointData == null)
                return null;

            JsonObject additional = new JsonObject();
            // Add identifier
            String identifier = getString(getColumnIndex("OGC_FID"));
            String dateStr = null;
            index = getColumnIndex("date");
            if (index != -1 && !isNull(index))
                dateStr =  getString(index);
            long eptStart = -1;
            if (dateStr != null) {
                // The ISO 8601 date is turned into epoch seconds, and only a positive result is
                // stored as start_date. An unparsable or missing date simply leaves the property
                // out.
                eptStart = Utility.iso8601Epoch(dateStr);
                if (eptStart > 0)
                    additional.addProperty("start_date", eptStart);
            }

            String title_name = null;
            index = getColumnIndex("title");
            if (index != -1 && !isNull(index))
                title_name = getString(index);

            if (title_name == null)
                title_name = "";

            // The title is always present, as an empty string when the column is NULL. The symbol
            // is 1 when the lower-cased title contains "hazard" or "obstruction", so "Hazard to
            // navigation" gets 1 and a plain notice gets 0. This method never produces symbol 2.
            additional.addProperty("title", title_name);
            if (title_name != null && title_name.length()>0) {
                if (title_name.toLowerCase().contains("hazard") || title_name.toLowerCase().contains("obstruction")){
                    additional.addProperty("symbol", 1);
                } else {
                    additional.addProperty("symbol", 0);
                }
            } else {
                additional.addProperty("symbol", 0);
            }

            String loca_name = null;
            index = getColumnIndex("areas");
            if (index != -1 && !isNull(index))
                loca_name = getString(index);

            if (loca_name == null)
                loca_name = "";

            String desc = null;
            index = getColumnIndex("description");
            if (index != -1 && !isNull(index))
                desc = getString(index);

            if (desc == null)
                desc = "";

            String aids = null;
            index = getColumnIndex("aids");
            if (index != -1 && !isNull(index))
                aids = getString(index);

            // Aids are placed before the description, ignoring the literal text "[null]". For
            // example, aids "Buoy 4" and description "Off station" give "Buoy 4; Off station".
            // With an empty description the result is "Buoy 4; ".
            if (aids != null && aids.length()>0 && !aids.equals("[null]"))
                desc = aids + "; " + desc;

            // The description property is added only when some text remains, so consumers must
            // allow it to be missing.
            if (desc.length()> 0)
                additional.addProperty("description", desc);


            String area_name = null;
            index = getColumnIndex("name");
            if (index != -1 && !isNull(index))
                area_name = getString(index);

            // The name column is appended to the areas text, as in "Gulf; Sector 3". When areas is
            // empty, this gives "; Sector 3".
            if (area_name != null && area_name.length()>0 && !area_name.equals("[null]"))
                loca_name = loca_name + "; " + area_name;

            if (loca_name.length()> 0)
                additional.addProperty("posInfo", loca_name);


            int area = -1;
            index = getColumnIndex("area");
            if (index != -1 && !isNull(index))
                area = getInt(index);

            // A positive area is stored, and high_zoom becomes "YES" only when the area exceeds
            // MaxAreaSize. A NULL, zero or negative area gives "NO".
            if (area > 0) {
                additional.addProperty("area", area);
                if (area > MaxAreaSize)
                    additional.addProperty("high_zoom", "YES");
                else
                    additional.addProperty("high_zoom", "NO");
            } else
                additional.addProperty("high_zoom", "NO");

            // Set display style
            if (dataType == DataSupportedType.DataSupportedTypePoints) {
                additional.addProperty("data_style", 0);
            } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                additional.addProperty("data_style", 1);
            } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                additional.addProperty("data_style", 2);
            }

            // identifier and table_name are the keys getFeaturesForObject reads back to re-query
            // the same row.
            additional.addProperty("identifier", identifier);
            additional.addProperty("table_name", getTableName());

            return createFeatureFromData(_pointData, identifier, additional);
        }

        public CGDataInfo getCGDataInfo() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            // Fills a list entry from the search columns. eptStart starts at 0, so a missing date
            // produces no date line.
            CGDataInfo cgDataInfo = new CGDataInfo();
            cgDataInfo.identifier = getString(getColumnIndex("OGC_FID"));
            cgDataInfo.table_name = getTableName();

            if (dataType == DataSupportedType.DataSupportedTypePoints) {
                cgDataInfo.data_style = 0;
            } else if (dataType == DataSupportedType.DataSupportedTypeLines) {
                cgDataInfo.data_style = 1;
            } else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                cgDataInfo.data_style = 2;
            }

            String dateStr = null;
            long eptStart = 0;
            int index = getColumnIndex("date");
            if (index != -1 && !isNull(index))
                dateStr =  getString(index);
            if (dateStr != null) {
                eptStart = Utility.iso8601Epoch(dateStr);
            }

            String title_name = null;
            index = getColumnIndex("title");
            if (index != -1 && !isNull(index))
                title_name = getString(index);

            if (title_name == null)
                title_name = "";

            cgDataInfo.title = title_name;
            if (title_name != null && title_name.length()>0) {
                if (title_name.toLowerCase().contains("hazard") || title_name.toLowerCase().contains("obstruction")){
                    cgDataInfo.symbol = 1 ;
                } else {
                    cgDataInfo.symbol = 0;
                }
            } else {
                cgDataInfo.symbol = 0;
            }

            String loca_name = null;
            index = getColumnIndex("areas");
            if (index != -1 && !isNull(index))
                loca_name = getString(index);

            if (loca_name == null)
                loca_name = "";

            String desc = null;
            index = getColumnIndex("description");
            if (index != -1 && !isNull(index))
                desc = getString(index);

            if (desc == null)
                desc = "";

            String aids = null;
            index = getColumnIndex("aids");
            if (index != -1 && !isNull(index))
                aids = getString(index);

            if (aids != null && aids.length()>0 && !aids.equals("[null]"))
                desc = aids + "; " + desc;


            String area_name = null;
            index = getColumnIndex("name");
            if (index != -1 && !isNull(index))
                area_name = getString(index);

            if (area_name != null && area_name.length()>0 && !area_name.equals("[null]"))
                loca_name = loca_name + "; " + area_name;


            getInt(getColumnIndex("area"));



            String decimal_lo = null;
            index = getColumnIndex("decimal_lo");
            if (index != -1 && !isNull(index))
                decimal_lo = getString(index);

            // Longitude is parsed from text. An unparsable value or exactly -1.0 leaves the field
            // at its CGDataInfo default, so a real coordinate of -1.0 is treated as missing.
            if (decimal_lo != null && decimal_lo.length()> 0) {
                double lon = -1.0;
                try {
                    lon = Double.parseDouble(decimal_lo);
                } catch (NumberFormatException e) {
                    decimal_lo = null;
                }
                if (decimal_lo != null && lon != -1.0)
                    cgDataInfo.longitude = lon;
            }

            String decimal_la = null;
            index = getColumnIndex("decimal_la");
            if (index != -1 && !isNull(index))
                decimal_la = getString(index);

            // Latitude follows the same rule as longitude, including treating -1.0 as missing.
            if (decimal_la != null && decimal_la.length()> 0) {
                double lat = -1.0;
                try {
                    lat = Double.parseDouble(decimal_la);
                } catch (NumberFormatException e) {
                    decimal_la = null;
                }
                if (decimal_la != null && lat != -1.0)
                    cgDataInfo.latitude = lat;
            }

            // The location is joined onto the title, as in "Hazard; Gulf; Sector 3", and is left
            // off when empty.
            cgDataInfo.title = loca_name.length()> 0 ? cgDataInfo.title  + "; " + loca_name : cgDataInfo.title ;
            cgDataInfo.description = "";
            if (eptStart > 0) {
                // epoch seconds are multiplied by 1000 because Date expects milliseconds. The
                // default-locale SimpleDateFormat pattern decides the text.
                SimpleDateFormat format = new SimpleDateFormat();
                Date _date = new Date();
                _date.setTime(eptStart * 1000);
                cgDataInfo.description = format.format(_date);
            }
            // The description is the date line, a newline, and then the text. With no date it
            // begins with "\n", for example "\nBuoy 4; Off station".
            cgDataInfo.description = desc.length()> 0 ? cgDataInfo.description + "\n" +desc : cgDataInfo.description;
            return cgDataInfo;
        }
    }
}
