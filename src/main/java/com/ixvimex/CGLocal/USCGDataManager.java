/*
 * Serves locally stored notice records from an SQLite database as map features and as searchable
 * list entries, for the geometry kind chosen by the inherited dataType (points, lines or areas),
 * each kind having its own table. Every query takes the shared database through CGDatabaseHelper's
 * getAndLockCG_DB, runs rawQuery and then calls unlockCG_DB. Rows are read through the inner
 * CGInfoCursor, which turns the current row into either a Feature with JSON properties or a
 * CGDataInfo record. The remaining overrides supply the display switch, icon scaling, titles and
 * drawables keyed by the symbol codes that the cursor writes.
 */
package com.ixvimex.CGLocal;

import static com.ixvimex.CGLocal.LocalDataManager.DataSupportedType.DataSupportedTypeAreas;
import static com.ixvimex.CGLocal.LocalDataManager.DataSupportedType.DataSupportedTypeLines;
import static com.ixvimex.CGLocal.LocalDataManager.DataSupportedType.DataSupportedTypePoints;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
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

public class USCGDataManager extends LocalDataManager {

    private static final String TAG = "USCGDataManager";

    @Override
    public boolean displayData()
    {
        // Data is shown only when the "USCGLnmDisplay" preference is true, and an unset preference
        // counts as false.
        return mPrefs.getBoolean("USCGLnmDisplay",false);
    }

    @Override
    public String getPrefix() {
        return "USCG";
    }
    @Override
    public float iconZoomFactor(Context ctx)
    {
        float val = (float)ctx.getSharedPreferences("com.ixvimex.mobileApp.prefs",Context.MODE_PRIVATE).getInt("CGIcon",30);
        // Maps the stored icon setting to a scale rounded to one decimal: the default 30 gives
        // (70+30)/10 = 10, then 10/10 = 1.0; 0 gives 7 and 0.7; 55 gives 12.5, which rounds to 13
        // and yields 1.3.
        val = (float)Math.round((70+val)/10.0f)/10.0f;
        return val;
    }
    @Override
    public String titleForSymbol(Context ctx, int symbol)
    {
        // Symbol codes match those written by getCGFeature: 1 when sub_category contains "hazard",
        // 0 for any other sub_category, and 2 for regulation text. Any other code leaves idiom
        // empty, so the result is the fixed title followed by a single space.
        String idiom = "";
        if (symbol == 1)
            idiom = " " + ctx.getString(R.string.ac_hazard);
        else if (symbol == 0)
            idiom = " " + ctx.getString(R.string.info);
        else if (symbol == 2)
            idiom = ctx.getString(R.string.navnotices_regulation);
        return title() + " " + idiom;
    }
    private String title()
    {
        return "USCG LNM";
    }
    @Override
    public Drawable imageForSymbol(Context ctx, int symbol)
    {
        // Only code 1 gets the danger icon; every other code, including 2, falls back to the info
        // icon.
        if (symbol == 1)
            return ctx.getDrawable(R.drawable.uscg_danger);
        return ctx.getDrawable(R.drawable.uscg_info);
    }

    @Override
    public Drawable imageForPattern(Context ctx, int category)
    {

        // The category is ignored, so every category gets the same pattern drawable.
        return ctx.getDrawable(R.drawable.uscg_pattern);
    }

    public String getTableName()
    {
        // Returns null when dataType is none of the three kinds; getFeaturesForObject checks for
        // this before touching the database.
        String tableName = null;
        if (dataType == DataSupportedTypePoints)
            tableName = "uscglnm_p";
        else if (dataType == DataSupportedTypeLines)
            tableName = "uscglnm_l";
        else if (dataType == DataSupportedTypeAreas)
            tableName = "uscglnm_a";
        return tableName;
    }

    @Override
    public FeatureCollection getFeaturesForObject(MapObject object)
    {
        // Looks up the single row whose OGC_FID equals the object's "identifier" property, which
        // getCGFeature stores from that same column. If the property is missing, identifier stays
        // null.
        List<Feature> features = new ArrayList<>();
        String tableName = getTableName();
        String identifier = null;
        JsonElement ele = object.getAdditionalInfo().get("identifier");
        if (ele != null)
            identifier = object.getAdditionalInfo().get("identifier").getAsString();
        Cursor cursor = null;
        // With no matching table, an empty collection is returned and the database is never
        // opened.
        if (tableName == null)
            return FeatureCollection.fromFeatures(features);
        // When the helper returns null, the query is skipped and an empty collection is returned.
        // Otherwise unlockCG_DB is called in both the normal and the exception branch.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                String sql = "SELECT OGC_FID,GEOMETRY,title,waterway_name,description,sub_category,type,begin_date,end_date,area FROM " + tableName + " WHERE OGC_FID = ?";
                // The identifier is passed as a bound argument rather than joined into the SQL
                // text.
                cursor = db.rawQuery(sql, new String[]{identifier});
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception xcp) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        if (cursor != null) {
            // Each row is turned into a Feature. Rows without geometry come back null and are
            // skipped. If reading fails part way, the features gathered so far are still returned
            // and the cursor is closed on both paths.
            CGInfoCursor cgInfoCursor = new CGInfoCursor(cursor);
            try {
                cgInfoCursor.moveToFirst();
                Log.d(TAG,"DBGLOCAL cursor has "+cgInfoCursor.getCount());
                while (!cgInfoCursor.isAfterLast()) {
                    Feature feature = cgInfoCursor.getCGFeature();
                    if (feature != null)
                        features.add(feature);
                    cgInfoCursor.moveToNext();
                }
                cgInfoCursor.close();
            } catch (Exception xcp) {
                Log.d(TAG,"Exception while reading features USCG "+xcp.getMessage());
                cgInfoCursor.close();
            }
        }
        return FeatureCollection.fromFeatures(features);
    }

    @Override
    public FeatureCollection getAllFeatures()
    {
        // Chooses the table the same way getTableName does, but returns an empty collection at
        // once for an unknown type.
        String tableName = null;
        List<Feature> features = new ArrayList<>();
        if (dataType == DataSupportedTypePoints)
            tableName = "uscglnm_p";
        else if (dataType == DataSupportedTypeLines)
            tableName = "uscglnm_l";
        else if (dataType == DataSupportedTypeAreas)
            tableName = "uscglnm_a";
        else
            return FeatureCollection.fromFeatures(features);
        String index = "idx_"+tableName+"_GEOMETRY";
        
        Cursor cursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // Uses the same column list as getFeaturesForObject, so getCGFeature finds
                // GEOMETRY and area in both cases.
                String sql = "SELECT OGC_FID,GEOMETRY,title,waterway_name,description,sub_category,type,begin_date,end_date,area FROM " + tableName;
                cursor = db.rawQuery(sql, null);
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception xcp) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
            if (cursor != null) {
                CGInfoCursor cgInfoCursor = new CGInfoCursor(cursor);
                try {
                    // Any exception while stepping through rows keeps the partial list and still
                    // closes the cursor.
                    cgInfoCursor.moveToFirst();
                    while (!cgInfoCursor.isAfterLast()) {
                        Feature feature = cgInfoCursor.getCGFeature();
                        if (feature != null)
                            features.add(feature);
                        cgInfoCursor.moveToNext();
                    }
                    cgInfoCursor.close();
                } catch (Exception xcp) {
                    cgInfoCursor.close();
                }
            }
        }
        return FeatureCollection.fromFeatures(features);
    }
    /**
     * Returns an open CGInfoCursor that the caller must close, or null when the database is
     * unavailable or the query throws. Unlike the feature queries, it selects decimal_lo and
     * decimal_la instead of GEOMETRY and area, which is what getCGDataInfo reads. An unknown
     * dataType falls back to the points table.
     */
    public CGInfoCursor queryDataByName(Context ctx, String name)
    {
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db == null)
            return null;
        String tableName = "uscglnm_p";
        if (dataType == DataSupportedTypePoints)
            tableName = "uscglnm_p";
        else if (dataType == DataSupportedTypeLines)
            tableName = "uscglnm_l";
        else if (dataType == DataSupportedTypeAreas)
            tableName = "uscglnm_a";
        Cursor cursor = null;
        String sql;
        // A name made only of spaces counts as empty and selects every row of the table.
        if (name != null && name.replace(" ", "").length() > 0) {
            sql = "SELECT OGC_FID, decimal_lo,decimal_la,title,waterway_name,description,sub_category,type,begin_date,end_date FROM " + tableName + " WHERE ((";
            // Splitting on single spaces yields empty strings where spaces repeat; the loops skip
            // these.
            String[] names = name.split(" ");
            String nSql = "";
            // search words are quoted for use inside SQL string literals
            for (String nm : names) {
                if (nm.length() == 0)
                    continue;
                // Each word replaces the %@ marker, so "%%%@%%" becomes "%%word%%", which LIKE
                // treats like "%word%". For the name "red buoy" the clause is ((description LIKE
                // '%%red%%' AND description LIKE '%%buoy%%') OR (title LIKE '%%red%%' AND title
                // LIKE '%%buoy%%')), so every word must appear in the same column.
                if (nSql.length() == 0)
                    nSql = "description LIKE '%%%@%%'".replace("%@", nm.replace("'", "''"));
                else
                    nSql = (nSql + " AND description LIKE '%%%@%%'").replace("%@", nm.replace("'", "''"));
            }
            sql += nSql;
            sql += ") OR (";
            String tSql = "";
            for (String nm : names) {
                if (nm.length() == 0)
                    continue;
                if (tSql.length() == 0)
                    tSql = "title LIKE '%%%@%%'".replace("%@", nm.replace("'", "''"));
                else
                    tSql = (tSql + " AND title LIKE '%%%@%%'").replace("%@", nm.replace("'", "''"));
            }
            sql += tSql;
            sql += "))";
        }
        else
            sql = "SELECT OGC_FID, decimal_lo,decimal_la,title,waterway_name,description,sub_category,type,begin_date,end_date FROM " + tableName;
        try {
            // The lock is released once rawQuery returns. If it throws, any cursor is closed and
            // the method falls through to return null.
            cursor = db.rawQuery(sql, null);
            CGDatabaseHelper.get().unlockCG_DB();
        } catch (Exception xcp) {
            if (cursor != null)
                cursor.close();
            CGDatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }
        if (cursor != null) {
            // Ownership of the wrapped cursor passes to the caller.
            return new CGInfoCursor(cursor);
        }
        return null;
    }

    /**
     * Collects a CGDataInfo for each row of the name search, skipping rows whose getIsValid() is
     * false. It returns an empty list when the search yields no cursor. An exception during
     * reading prints the stack trace and returns the records gathered so far.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context ctx, String name)
    {
        ArrayList<CGDataInfo> data = new ArrayList<>();
        CGInfoCursor cursor = queryDataByName(ctx,name);
        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    CGDataInfo inf = cursor.getCGDataInfo();
                    if (!inf.getIsValid())
                    {
                        cursor.moveToNext();
                        continue;
                    }
                    data.add(inf);
                    cursor.moveToNext();
                }
                cursor.close();
                return data;
            }
            catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Declared as an inner class so it can read the outer dataType and getTableName when tagging
     * each row. Its two readers expect the column sets of the two kinds of query: getCGFeature
     * needs GEOMETRY and area, and getCGDataInfo needs decimal_lo and decimal_la.
     */
    public class CGInfoCursor extends CursorWrapper
    {

        /**
         * Creates a cursor wrapper.
         *
         * @param cursor The underlying cursor to wrap.
         */
        public CGInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null when the cursor is not on a row or the GEOMETRY blob is null. Otherwise it
         * passes the raw geometry bytes, the OGC_FID and the built property object to
         * createFeatureFromData.
         */
        public Feature getCGFeature()
        {
            if (isBeforeFirst() || isAfterLast())
                return null;
            
            int geoIdx =  getColumnIndex("GEOMETRY");
            byte[] geo = getBlob(geoIdx);
            if (geo == null)
                return null;
            JsonObject element = new JsonObject();
            String identifier = getString(getColumnIndex("OGC_FID"));


            
            String nm = null;
            int idx = getColumnIndex("title");
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            Log.d("TAG","DEBUGDESC title "+nm);
            // posInfo is the part of title before the first " - ", joined to waterway_name. For
            // example, title "Sector North - Buoy 12 missing" with waterway "Main Channel" gives
            // "Sector North - Main Channel". A title with no " - ", or with one at position 0,
            // contributes nothing, leaving just the waterway name.
            String poInfo = "";
            if (nm != null && nm.length() > 0)
            {
                int dash = nm.indexOf(" - ");
                if (dash > 0)
                    poInfo = nm.substring(0,dash);
            }
            Log.d("TAG","DEBUGDESC poInfo "+poInfo);
            idx = getColumnIndex("waterway_name");
            String waterName = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    waterName = getString(idx);
            }
            Log.d("TAG","DEBUGDESC waterwayname "+waterName);
            if (waterName != null && waterName.length() > 0)
            {
                if (poInfo.length() > 0)
                    poInfo = poInfo + " - "+waterName;
                else
                    poInfo = waterName;
            }
            Log.d("TAG","DEBUGDESC poInfo "+poInfo);
            element.addProperty("posInfo",poInfo);

            idx = getColumnIndex("description");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            if (nm == null)
                nm = "";
            element.addProperty("description",nm);

            idx = getColumnIndex("sub_category");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            // The symbol property is added only when sub_category is non-empty. The title joins
            // sub_category and type: "Hazard to Navigation" and "Debris" give "Hazard to
            // Navigation - Debris" with symbol 1, because the lowercased text contains "hazard".
            String title = "";
            if (nm != null && nm.length() > 0)
            {
                if (nm.toLowerCase().contains("hazard"))
                    element.addProperty("symbol",1);
                else
                    element.addProperty("symbol",0);
                title = nm;
            }
            idx = getColumnIndex("type");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            if (nm != null && nm.length() > 0)
            {
                if (title.length() > 0)
                    title += " - "+nm;
                else
                    title = nm;
            }
            element.addProperty("title",title);

            // Dates are read as decimal text and divided by 1000, turning milliseconds into
            // seconds; "86400000" becomes start_date 86400. Text that is empty, non-numeric or not
            // positive adds no property.
            long sD = -1;
            long eD = -1;
            String ds = null;
            idx = getColumnIndex("begin_date");
            if (idx != -1)
            {
                if (!isNull(idx))
                    ds = getString(idx);
            }
            if (ds != null && ds.length() > 0)
            {
                try {
                    sD = Long.parseLong(ds);
                } catch (NumberFormatException e) {
                    ds = null;
                }
                if (ds != null && sD > 0)
                    element.addProperty("start_date",sD/1000);
            }
            ds = null;
            idx = getColumnIndex("end_date");
            if (idx != -1)
            {
                if (!isNull(idx))
                    ds = getString(idx);
            }
            if (ds != null && ds.length() > 0)
            {
                try {
                    eD = Long.parseLong(ds);
                } catch (NumberFormatException e) {
                    ds = null;
                }
                if (ds != null && eD > 0)
                    element.addProperty("end_date",(int)(eD/1000));
            }
            
            
            // The area column is read by name, so the query must select it, as both feature
            // queries do. high_zoom is "YES" only when area exceeds MaxAreaSize; any area of 0 or
            // less gives "NO" and no area property.
            int size = getInt(getColumnIndex("area"));
            if (size > 0) {
                element.addProperty("area", getInt(getColumnIndex("area")));
                if (size > MaxAreaSize)
                    element.addProperty("high_zoom", "YES");
                else
                    element.addProperty("high_zoom", "NO");
            }
            else
                element.addProperty("high_zoom","NO");
            // data_style is 0, 1 or 2 for points, lines or areas; an unknown type leaves it out.
            if (dataType == DataSupportedTypePoints)
                element.addProperty("data_style",0);
            else if (dataType == DataSupportedTypeLines)
                element.addProperty("data_style",1);
            else if (dataType == DataSupportedTypeAreas)
                element.addProperty("data_style",2);
            // identifier and table_name let getFeaturesForObject find this row again when the
            // feature is later passed back as a MapObject.
            element.addProperty("identifier",identifier);
            element.addProperty("table_name",getTableName());
            return createFeatureFromData(geo,identifier,element);
        }

        /**
         * Builds a list entry from a name-search row. It returns null when the cursor is off a
         * row, and needs no GEOMETRY.
         */
        public CGDataInfo getCGDataInfo()
        {
            if (isBeforeFirst() || isAfterLast())
                return null;
            //OGC_FID,title,waterway_name,description,sub_category,type,begin_date,end_date
            CGDataInfo cgData = new CGDataInfo();
            cgData.identifier = getString(getColumnIndex("OGC_FID"));
            cgData.table_name = getTableName();
            if (dataType == DataSupportedTypePoints)
                cgData.data_style = 0;
            else if (dataType == DataSupportedTypeLines)
                cgData.data_style = 1;
            else if (dataType == DataSupportedTypeAreas)
                cgData.data_style = 2;
            String nm = null;
            int idx = getColumnIndex("title");
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            String poInfo = "";
            if (nm != null && nm.length() > 0)
            {
                int dash = nm.indexOf(" - ");
                if (dash > 0)
                    poInfo = nm.substring(0,dash);
            }
            idx = getColumnIndex("waterway_name");
            String waterName = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    waterName = getString(idx);
            }
            if (waterName != null && waterName.length() > 0)
            {
                if (poInfo.length() > 0)
                    poInfo = poInfo + " - "+waterName;
                else
                    poInfo = waterName;
            }
            // This position-only title is replaced further down by the combined title.
            cgData.title = poInfo;
            idx = getColumnIndex("description");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            cgData.description = (nm == null) ? "" : nm;

            idx = getColumnIndex("sub_category");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            String title = "";
            if (nm != null && nm.length() > 0)
            {
                if (nm.toLowerCase().contains("hazard"))
                    cgData.symbol = 1;
                else
                    cgData.symbol = 0;
                title = nm;
            }
            idx = getColumnIndex("type");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            if (nm != null && nm.length() > 0)
            {
                if (title.length() > 0)
                    title += " - "+nm;
                else
                    title = nm;
            }
            if (title == null)
                title = "";
            // The final title is "sub_category - type; posInfo", for example "Hazard - Debris;
            // Sector North - Main Channel". With no sub_category or type it starts with "; ".
            if (poInfo != null && poInfo.length() > 0)
                title += "; "+poInfo;
            cgData.title = title;//should now be hazard type and position info
                
            long sD = -1;
            long eD = -1;
            String ds = null;
            idx = getColumnIndex("begin_date");
            String date = "";
            if (idx != -1)
            {
                if (!isNull(idx))
                    ds = getString(idx);
            }
            if (ds != null && ds.length() > 0)
            {
                try {
                    sD = Long.parseLong(ds);
                } catch (NumberFormatException e) {
                    ds = null;
                }
                if (ds != null && sD > 0)
                    sD = sD/1000;
                else
                    sD = -1;
            }
            // The start is kept in seconds and multiplied back to milliseconds for Date. It is
            // formatted with SimpleDateFormat's default pattern for the default locale.
            if (sD != -1)
            {
                SimpleDateFormat sdf = new SimpleDateFormat();
                Date d = new Date();
                d.setTime(sD*1000);
                date = sdf.format(d);
            }
            ds = null;
            idx = getColumnIndex("end_date");
            if (idx != -1)
            {
                if (!isNull(idx))
                    ds = getString(idx);
            }
            if (ds != null && ds.length() > 0)
            {
                try {
                    eD = Long.parseLong(ds);
                } catch (NumberFormatException e) {
                    ds = null;
                }
                if (ds != null && eD > 0)
                    eD = (int)(eD/1000);
                else
                    eD = -1;
            }
            if (eD != -1)
            {
                SimpleDateFormat sdf = new SimpleDateFormat();
                Date d = new Date();
                d.setTime(eD*1000);
                // With both dates the prefix is "start to end" plus a newline. With only a start,
                // the date runs straight into the description with no separator. With only an end,
                // the prefix begins with a space.
                date = date + " "+ApplicationContextProvider.getContext().getString(R.string.to)+" "+sdf.format(d)+"\n";
            }
            // The description always ends with a newline and is "" plus that newline when the
            // column is empty.
            cgData.description = date+""+cgData.description + "\n";

            idx = getColumnIndex("decimal_lo");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            // Longitude is set only when the text parses and is not exactly -1; otherwise the
            // CGDataInfo field keeps its initial value. Latitude below follows the same rule.
            if (nm != null && nm.length() > 0)
            {
                double lon = -1;
                try {
                    lon = Double.parseDouble(nm);
                } catch (NumberFormatException e) {
                    nm = null;
                }
                if (nm != null && lon != -1)
                    cgData.longitude = lon;
            }
            idx = getColumnIndex("decimal_la");
            nm = null;
            if (idx != -1)
            {
                if (!isNull(idx))
                    nm = getString(idx);
            }
            if (nm != null && nm.length() > 0)
            {
                double lat = -1;
                try {
                    lat = Double.parseDouble(nm);
                } catch (NumberFormatException e) {
                    nm = null;
                }
                if (nm != null && lat != -1)
                    cgData.latitude = lat;
            }
            return cgData;
        }
    }
}
