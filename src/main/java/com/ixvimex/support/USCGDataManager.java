/*
 * Serves notice records from a local SQLite database to a name search and to the Mapbox map as
 * GeoJSON features. There is one manager per geometry kind (points, lines, areas), kept in static
 * fields, and the kind picks which of three tables is read. Each query takes the database from
 * CGDatabaseHelper with getAndLockCG_DB, runs its SQL and unlocks before the rows are read. The
 * cursor is then wrapped in CGInfoCursor, which turns the current row into a UscgDataInfo for
 * display or a Feature for the map. Two static helpers read display settings from the app's shared
 * preferences.
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.support.sf.Point;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Implementing GeometryTileProvider lets a Mapbox custom geometry source pull features from this
 * manager through getFeaturesForBounds.
 */
public class USCGDataManager implements GeometryTileProvider {
    public enum DataSupportedType {
        DataSupportedTypePoints,
        DataSupportedTypeLines,
        DataSupportedTypeAreas
    }

    /**
     * Process-wide instances, one per geometry kind; each stays null until its getPoints, getLines
     * or getAreas factory runs.
     */
    private static USCGDataManager sManagerPoints = null;
    private static USCGDataManager sManagerLines = null;
    private static USCGDataManager sManagerAreas = null;

    private DataSupportedType dataType;
    /**
     * Set only by queryUSCGLNMDataByName; getCGDataInfo reads its string resources, so rows must
     * come from a cursor that method returned.
     */
    Context mContext;


    /**
     * Lookup only: it never creates an instance, so it returns null and logs an error until the
     * matching factory has run once.
     */
    public static USCGDataManager get(DataSupportedType aType) {
        if (aType == DataSupportedType.DataSupportedTypePoints) {
            if (sManagerPoints != null) {
                return sManagerPoints;
            }
        }

        if (aType == DataSupportedType.DataSupportedTypeLines) {
            if (sManagerLines != null) {
                return sManagerLines;
            }
        }

        if (aType == DataSupportedType.DataSupportedTypeAreas) {
            if (sManagerAreas != null) {
                return sManagerAreas;
            }
        }

        Log.e("CCGManager", "Error the DB has not been created yet");
        return null;
    }

    /**
     * Creates the areas instance on first call and makes sure the database helper exists by
     * calling CGDatabaseHelper.get(aContext) when the no-argument get() still returns null; later
     * calls return the same instance and ignore aContext.
     */
    public static USCGDataManager getAreas(Context aContext) {
        if (sManagerAreas == null) {
            sManagerAreas = new USCGDataManager();
            sManagerAreas.dataType = DataSupportedType.DataSupportedTypeAreas;

            CGDatabaseHelper dbHelper = CGDatabaseHelper.get();
            if (dbHelper == null) {
                CGDatabaseHelper.get(aContext);
            }
        }
        return sManagerAreas;
    }

    public static USCGDataManager getLines(Context aContext) {
        if (sManagerLines == null) {
            sManagerLines = new USCGDataManager();
            sManagerLines.dataType = DataSupportedType.DataSupportedTypeLines;

            CGDatabaseHelper dbHelper = CGDatabaseHelper.get();
            if (dbHelper == null) {
                CGDatabaseHelper.get(aContext);
            }
        }
        return sManagerLines;
    }

    public static USCGDataManager getPoints(Context aContext) {
        if (sManagerPoints == null) {
            sManagerPoints = new USCGDataManager();
            sManagerPoints.dataType = DataSupportedType.DataSupportedTypePoints;

            CGDatabaseHelper dbHelper = CGDatabaseHelper.get();
            if (dbHelper == null) {
                CGDatabaseHelper.get(aContext);
            }
        }
        return sManagerPoints;
    }

    /**
     * Maps the stored icon size setting to a scale with one decimal: the default 30 gives
     * (70+30)/10 = 10, rounded 10, then 1.0; a setting of 45 gives 11.5, rounded to 12, then 1.2.
     */
    public static float iconZoomFactor(Context aContext) {
        SharedPreferences preferences = aContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int prefInt = preferences.getInt("CGIcon", 30);
        float ret = (float) Math.round((70.0f + prefInt)/10.0f)/10.0f;
        return ret;
    }

    /**
     * Area display is on unless the setting has been stored as false.
     */
    public static boolean isAreaVisible() {
        SharedPreferences preferences = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return preferences.getBoolean("cgarea", true);
    }

    /**
     * Builds a search over the table of this manager's kind; a row matches when every word appears
     * in its description, or every word appears in its title. Returns null if the database is
     * unavailable or the query fails.
     */
    public CGInfoCursor queryUSCGLNMDataByName(Context aContext, String aName) {
        mContext= aContext;

        String table_name = "uscglnm_p";
        // Every path that gets a database from here unlocks it again before returning.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db == null) {
            return null;
        }

        SQLiteDatabase database = db;
        // Points use the default table; only lines and areas replace it.
        if (dataType != DataSupportedType.DataSupportedTypePoints) {
            if (dataType == DataSupportedType.DataSupportedTypeLines) {
                table_name = "uscglnm_l";
            }
            else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                table_name = "uscglnm_a";
            }
        }

        // Search words are bound as arguments instead of being pasted into the SQL
        List<String> args = new ArrayList<String>();
        String where = "SELECT decimal_lo,decimal_la,title,waterway_name,description,sub_category,type,begin_date,end_date FROM "+table_name+" WHERE ";
        // A null name, an empty name or a name of only spaces selects every row of the table.
        if (aName != null && aName.replace(" ", "").length() > 0) {
            where = where + "((";

            // Splitting on single spaces turns runs of spaces into empty words, which the checks
            // below skip so no empty LIKE pattern is added.
            String[] arrName = aName.split(" ");
            String wherePart = "";
            for (String name : arrName) {
                if (name.length() != 0) {
                    String queryTemplate;
                    if (wherePart.length() == 0) {
                        queryTemplate = "description LIKE ?";
                    }
                    else {
                        queryTemplate = wherePart + " AND description LIKE ?";
                    }
                    wherePart = queryTemplate;
                    // Each ? is matched to args by position, so words are added in the same order
                    // as their placeholders: all description words first, then all title words.
                    // For "red buoy" the clause is ((description LIKE ? AND description LIKE ?) OR
                    // (title LIKE ? AND title LIKE ?)) with args %red%, %buoy%, %red%, %buoy%.
                    args.add("%" + name + "%");
                }
            }

            where = where + wherePart;

            where = where + ") OR (";

            // Reset so the title group starts fresh and repeats the same words against the title
            // column.
            wherePart = "";
            for (String name : arrName) {
                if (name.length() != 0) {
                    String queryTemplate;
                    if (wherePart.length() == 0) {
                        queryTemplate = "title LIKE ?";
                    }
                    else {
                        queryTemplate = wherePart + " AND title LIKE ?";
                    }
                    wherePart = queryTemplate;
                    args.add("%" + name + "%");
                }
            }

            where = where + wherePart;

            where=where+"))";
        }
        else {
            where = "SELECT decimal_lo,decimal_la,title,waterway_name,description,sub_category,type,begin_date,end_date FROM " + table_name;
        }


        Cursor cursor = null;
        try {
            // When no words were given, args is empty and the plain SELECT runs with no bindings.
            cursor = database.rawQuery(where, args.toArray(new String[0]));
            CGDatabaseHelper.get().unlockCG_DB();
        } catch (Exception e) {
            // On any failure the cursor is closed if it exists, the lock is released and null is
            // returned.
            if (cursor != null)
                cursor.close();
            cursor = null;
            CGDatabaseHelper.get().unlockCG_DB();
        }

        if(cursor!=null)
            return new CGInfoCursor(cursor);

        return null;
    }

    public int getFeatureType() {
        return 0;
    }

    public FeatureCollection getFeaturesForTile(int x, int y, int z) {
        return null;
    }

    /**
     * Collects every row of this kind whose bounding box overlaps the requested bounds and
     * converts each to a Feature. The zoom argument plays no part in the query. The result is
     * empty if the kind is not recognised or the database is unavailable.
     */
    public FeatureCollection getFeaturesForBounds(LatLngBounds latLngBounds, int zoom) {

        List<Feature> geoFeatures = new ArrayList<Feature>();
        String tablename;
        if (dataType == DataSupportedType.DataSupportedTypePoints) {
            tablename = "uscglnm_p";
        }
        else {
            if (dataType == DataSupportedType.DataSupportedTypeLines) {
                tablename = "uscglnm_l";
            }
            else if (dataType == DataSupportedType.DataSupportedTypeAreas) {
                tablename = "uscglnm_a";
            }
            else {
                return FeatureCollection.fromFeatures(geoFeatures);
            }
        }
        // Names the spatial index table for the chosen table, for example idx_uscglnm_l_GEOMETRY
        // for lines; its rows hold pkid and the xmin, xmax, ymin, ymax box of each geometry.
        String name = "idx_"+tablename+"_GEOMETRY";

        Cursor cursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // Two boxes overlap when each one's maximum is at least the other's minimum on
                // both axes. For example, a box spanning x 10 to 12 passes for bounds with west 11
                // and east 20, because 12 >= 11 and 10 <= 20.
                String sql = "SELECT OGC_FID,GEOMETRY,title,waterway_name,description,sub_category,type,begin_date,end_date FROM "+tablename+" WHERE OGC_FID IN (SELECT pkid FROM " + name + " WHERE xmax>= "+latLngBounds.getLonWest()+" AND xmin<= " + latLngBounds.getLonEast() +" AND ymax>= " + latLngBounds.getLatSouth()+" AND ymin<= " + latLngBounds.getLatNorth()+")";
                cursor = db.rawQuery(sql, null);
                CGDatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        if(cursor!=null) {
            CGInfoCursor cgInfoCursor = new CGInfoCursor(cursor);
            try {
                // Rows whose geometry blob is missing or decodes to no points come back as null
                // and are left out.
                cgInfoCursor.moveToFirst();
                while (!cgInfoCursor.isAfterLast()) {
                    Feature feature = cgInfoCursor.getCGFeature();
                    if (feature != null)
                        geoFeatures.add(feature);
                    cgInfoCursor.moveToNext();
                }
                cgInfoCursor.close();
            }
            catch (Exception e1) {
                // If reading fails partway, the cursor is closed and the features gathered so far
                // are still returned.
                cgInfoCursor.close();
            }
        }

        return FeatureCollection.fromFeatures(geoFeatures);
    }

    /**
     * Display values for one row. The value -1 in the coordinate and date fields means the column
     * was missing, empty or unparsable.
     */
    public class UscgDataInfo {
        public double longitude = -1.0;
        public double latitude = -1.0;
        public String title = "";
        public String description = "";
        public String type = "";
        public int symbol = 0;
        /**
         * Dates are held in seconds, converted from the milliseconds stored in the table.
         */
        public long beginDate = -1;
        public long endDate = -1;

        /**
         * True only when both coordinates were set; a coordinate of exactly -1.0 counts as unset.
         */
        public boolean getIsValid() {
            if (longitude != -1.0 && latitude != -1.0)
                return true;
            else
                return false;
        }
    }

    /**
     * Wraps a query cursor and converts its current row. getCGDataInfo reads decimal_lo and
     * decimal_la, which only queryUSCGLNMDataByName selects; getCGFeature reads OGC_FID and
     * GEOMETRY, which only getFeaturesForBounds selects.
     */
    public class CGInfoCursor extends CursorWrapper {
        public CGInfoCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row. Otherwise the title, type, dates and
         * coordinates are built from the row's text columns, and the type and date text are folded
         * into title and description for display.
         */
        public UscgDataInfo getCGDataInfo() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            UscgDataInfo info = new UscgDataInfo();

            String  str = null;
            int ind = 0;

            // Title: part of the title before " - ", followed by the waterway name
            {
                String title = "";
                {
                    str = getString(getColumnIndex("title"));
                    if (str != null && str.length() > 0) {
                        // Only a " - " after at least one character keeps a prefix. "Buoy 5 -
                        // Moved" with waterway "Main River" gives "Buoy 5 - Main River"; a title
                        // without the separator contributes nothing, leaving just the waterway
                        // name.
                        ind = str.indexOf(" - ");
                        if (ind > 0) {
                            title = str.substring(0, ind);
                        }
                    }
                }
                {
                    str = getString(getColumnIndex("waterway_name"));
                    if (str != null && str.length() > 0) {
                        if (title.length() > 0) {
                            title += " - " + str;
                        } else {
                            title = str;
                        }
                    }
                }
                info.title = title;

                {
                    str = getString(getColumnIndex("description"));
                    if (str == null) {
                        str = "";
                    }
                }
                info.description = str;
            }

            // Type
            {
                String type = "";
                {
                    str = getString(getColumnIndex("sub_category"));
                    if (str != null && str.length() > 0) {
                        // Any sub_category containing "hazard", in any case, selects symbol 1;
                        // every other non-empty value selects 0.
                        if (str.toLowerCase().contains("hazard")) info.symbol = 1; else info.symbol = 0;
                        type = str;
                    }
                }
                {
                    str = getString(getColumnIndex("type"));
                    if (str != null && str.length() > 0) {
                        if (type.length() > 0) {
                            type += " - " + str;
                        } else {
                            type = str;
                        }
                    }
                }
                info.type = type;
            }

            {
                String title = "";
                title = info.title;
                // info.type is always a string here, so the result has the form type; title; and
                // starts with "; " when the type is empty.
                if(info.type!=null)
                    title =  info.type+"; "+ title + "; ";
                else
                    title = title + "; ";
                info.title = title;
            }

            // Date
            String beginDateString = "";
            {
                str = getString(getColumnIndex("begin_date"));
                if (str != null && str.length() > 0) {
                    long value = -1;
                    try {
                        value = Long.parseLong(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    // Only positive whole numbers count; zero, negatives and non-numeric text
                    // leave the date at -1 and add no date text.
                    if (str != null && value > 0) {
                        info.beginDate = value/1000;
                    }
                    if (info.beginDate != -1)
                    {
                        // Formats with the default pattern and locale, after converting the stored
                        // seconds back to milliseconds.
                        SimpleDateFormat df = new SimpleDateFormat();
                        Date date = new Date();
                        date.setTime(info.beginDate * 1000);
                        beginDateString = mContext.getString(R.string.from) + " " + df.format(date);
                    }
                }

                str = getString(getColumnIndex("end_date"));
                if (str != null && str.length() > 0) {
                    long value = -1;
                    try {
                        value = Long.parseLong(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    if (str != null && value > 0) {
                        // When there is no usable begin date, the text starts with the "to" part
                        // alone.
                        info.endDate = (int)(value/1000);
                    }
                    if (info.endDate != -1)
                    {
                        SimpleDateFormat df = new SimpleDateFormat();
                        Date date = new Date();
                        date.setTime(info.endDate * 1000);
                        beginDateString = beginDateString + " "+mContext.getString(R.string.to)+" " +df.format(date)+"\n";
                    }
                }

                // The description becomes the date range line, then the stored description, then a
                // trailing newline, even when both dates are missing.
                info.description = beginDateString+info.description+"\n";
            }


            // longitude
            {
                str = getString(getColumnIndex("decimal_lo"));
                if (str != null && str.length() > 0) {
                    double value = -1;
                    try {
                        value = Double.parseDouble(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    // A parsed value of -1 is treated the same as a missing one and leaves the
                    // field at its default.
                    if (str != null && value != -1) {
                        info.longitude = value;
                    }
                }
            }

            // latitude
            {
                str = getString(getColumnIndex("decimal_la"));
                if (str != null && str.length()>0) {
                    double value = -1;
                    try {
                        value = Double.parseDouble(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    if (str != null && value != -1) {
                        info.latitude = value;
                    }
                }
            }

            return info;
        }

        /**
         * Builds a GeoJSON Feature from the current row, using OGC_FID as its id. Returns null
         * when the cursor is not on a row, the GEOMETRY blob is null or it decodes to no points.
         * The properties mirror getCGDataInfo, but the dates stay as numbers and no type or date
         * text is added to the title.
         */
        public Feature getCGFeature() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            byte[] blob = getBlob(getColumnIndex("GEOMETRY"));
            if (blob == null) {
                return null;
            }

            // myGeometryMath.getGeometryFromBlob decodes the stored blob into the point list used
            // for every geometry kind below.
            List<Point> polygon = myGeometryMath.getGeometryFromBlob(blob);
            if (polygon.size() == 0) {
                return null;
            }

            JsonObject properties = new JsonObject();
            String  str = null;

            String ogcfid1 = getString(getColumnIndex("OGC_FID"));

            // Title: part of the title before " - ", followed by the waterway name
            {
                String title = "";
                {
                    str = getString(getColumnIndex("title"));
                    Log.d("TAG", "DEBUGDESC title "+str);
                    if (str != null && str.length() > 0) {
                        int ind = str.indexOf(" - ");
                        if (ind > 0) {
                            title = str.substring(0, ind);
                        }
                    }
                }


                Log.d("TAG", "DEBUGDESC poInfo "+title);
                {
                    str = getString(getColumnIndex("waterway_name"));
                    Log.d("TAG", "DEBUGDESC waterwayname "+str);
                    if (str != null && str.length() > 0) {
                        if (title.length() > 0) {
                            title += " - " + str;
                        } else {
                            title = str;
                        }
                    }
                }
                Log.d("TAG", "DEBUGDESC poInfo " + title);
                // Stored under posInfo, without the type prefix and semicolons that getCGDataInfo
                // adds to its title.
                properties.addProperty("posInfo", title);

                {
                    str = getString(getColumnIndex("description"));
                    if (str == null) {
                        str = "";
                    }
                }
                properties.addProperty("description", str);
            }

            // Type
            {
                String type = "";
                String subCategory = getString(getColumnIndex("sub_category"));
                // The symbol property is added only when sub_category is non-empty; otherwise the
                // feature has no symbol key at all.
                if (subCategory != null && subCategory.length() > 0) {
                    if (subCategory.toLowerCase().contains("hazard")) {
                        properties.addProperty("symbol", 1);
                    }
                    else {
                        properties.addProperty("symbol", 0);
                    }
                    type = subCategory;
                }

                String cgType = getString(getColumnIndex("type"));
                if (cgType != null && cgType.length() > 0) {
                    if (type.length() > 0) {
                        type = type + " - " + cgType;
                    } else {
                        type = cgType;
                    }
                }

                properties.addProperty("type", type);
            }


            // Date
            {
                str = getString(getColumnIndex("begin_date"));
                if (str != null && str.length() > 0) {
                    long value = -1;
                    try {
                        value = Long.parseLong(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    if (str != null && value > 0) {
                        // Stored as seconds, for example 1500000000000 milliseconds becomes
                        // 1500000000; an absent or non-positive date leaves the key out.
                        properties.addProperty("begin_date", value/1000);
                    }
                }

                str = getString(getColumnIndex("end_date"));
                if (str != null && str.length() > 0) {
                    long value = -1;
                    try {
                        value = Long.parseLong(str);
                    } catch (NumberFormatException nfe) {
                        str = null;
                    }

                    if (str != null && value > 0) {
                        properties.addProperty("end_date", (int)(value/1000));
                    }
                }
            }

            Feature feature = null;
            // Points keep only the first decoded coordinate, lines use every point in order, and
            // areas use every point as the outer ring of a polygon with no holes.
            if(USCGDataManager.this.dataType == DataSupportedType.DataSupportedTypePoints)
            {
                com.mapbox.geojson.Point point = com.mapbox.geojson.Point.fromLngLat(polygon.get(0).getX(), polygon.get(0).getY());
                feature = Feature.fromGeometry(point, properties, ogcfid1);
            }
            else
            {
                List<com.mapbox.geojson.Point> points = new ArrayList<>(polygon.size());
                for (com.ixvimex.support.sf.Point p : polygon) {
                    com.mapbox.geojson.Point point = com.mapbox.geojson.Point.fromLngLat(p.getX(), p.getY());
                    points.add(point);
                }
                if (USCGDataManager.this.dataType == DataSupportedType.DataSupportedTypeLines) {
                    feature = Feature.fromGeometry(LineString.fromLngLats(points), properties, ogcfid1);
                } else if (USCGDataManager.this.dataType == DataSupportedType.DataSupportedTypeAreas) {
                    feature = Feature.fromGeometry(Polygon.fromOuterInner(LineString.fromLngLats(points)), properties, ogcfid1);
                }
            }
            return feature;
        }
    }
}
