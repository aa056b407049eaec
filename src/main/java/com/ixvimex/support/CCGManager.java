/*
 * Serves Coast Guard navigation-warning records from a shared SQLite database, either as map
 * features for a viewport or as display records for a text search. One instance is created lazily
 * per geometry kind (points, lines, areas). Its dataType picks the table (navwarns_p, navwarns_l
 * or navwarns_a) and the geometry that gets built. getPoints, getLines or getAreas must run before
 * get(dtype) can return anything. Each query locks the database through the helper, runs rawQuery,
 * unlocks, and wraps the result in CGInfoCursor, which turns rows into a Feature or a ccgDataInfo.
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.support.sf.Point;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

//this singleton class is used as manager for the CG points / lines / areas info DB

public class CCGManager implements GeometryTileProvider {
    /**
     * One instance per data type; each stays null until its getter that takes a Context runs, and
     * nothing here clears it again.
     */
    private static CCGManager sManagerPoints = null;
    private static CCGManager sManagerLines = null;
    private static CCGManager sManagerAreas = null;
    /**
     * Set once at creation; every query and CGInfoCursor read it to choose the table and the
     * geometry shape.
     */
    private DataSupportedType dataType;

    /**
     * Lookup without a Context: returns the instance for dtype only if its getter already created
     * it, otherwise logs an error and returns null, so callers must check.
     */
    public static CCGManager get(DataSupportedType dtype)
    {
        if(dtype == DataSupportedType.DataSupportedTypePoints && sManagerPoints != null)
            return sManagerPoints;

        if(dtype == DataSupportedType.DataSupportedTypeLines && sManagerLines != null)
            return sManagerLines;

        if(dtype == DataSupportedType.DataSupportedTypeAreas && sManagerAreas != null)
            return sManagerAreas;

        Log.e("CCGManager", "Error the DB has not been created yet");
        return null;
    }

    /**
     * Creates the area instance on first call and, if no database helper exists yet, builds it
     * with CGDatabaseHelper.get(c), which forces a download when no database is open; later calls
     * ignore c, as do getLines and getPoints.
     */
    public static CCGManager getAreas(Context c){
        if(sManagerAreas == null){
            sManagerAreas = new CCGManager();
            sManagerAreas.dataType = DataSupportedType.DataSupportedTypeAreas;

            if(CGDatabaseHelper.get() == null)
                CGDatabaseHelper.get(c);
        }

        return sManagerAreas;
    }
    
    public static CCGManager getLines(Context c){
        if(sManagerLines == null){
            sManagerLines = new CCGManager();
            sManagerLines.dataType = DataSupportedType.DataSupportedTypeLines;

            if(CGDatabaseHelper.get() == null)
                CGDatabaseHelper.get(c);
        }

        return sManagerLines;
    }

    public static CCGManager getPoints(Context c){
        if(sManagerPoints == null){
            sManagerPoints = new CCGManager();
            sManagerPoints.dataType = DataSupportedType.DataSupportedTypePoints;
            
            if(CGDatabaseHelper.get() == null)
                CGDatabaseHelper.get(c);
        }
        
        return sManagerPoints;
    }
    
    /**
     * Turns the CGIcon preference into a scale with one decimal: 70 + level, divided by 10,
     * rounded, divided by 10 again; the default 30 gives 100, 10, 1.0, and level 45 gives 115,
     * 11.5, 12, 1.2.
     */
    public static float iconZoomFactor(Context c){
        SharedPreferences prefs = c.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int iconLevel = prefs.getInt("CGIcon", 30);
        
        int value = 70 + iconLevel;
        
        float factor = Math.round(value / 10f) / 10f;

        return factor;
    }

    /**
     * Reads cgarea through the application context, so no caller Context is needed; an unset
     * preference counts as visible.
     */
    public static boolean isAreaVisible(){
        SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("cgarea", true);
    }

    public static enum DataSupportedType{
        DataSupportedTypePoints,
        DataSupportedTypeLines,
        DataSupportedTypeAreas
    }

    //data container for the Coast guard Geodatabase
    public class ccgDataInfo {
        /**
         * -1.0 marks an unset coordinate, so getIsValid treats either coordinate still at -1.0 as
         * missing.
         */
        public double longitude = -1.0;
        public double latitude = -1.0;
        public String title = "";
        public int symbol = 0;
        public String description = "";
        public String areas = "";
        public String aids = "";
        public String name = "";
        public int area = -1;
        public String date = "";
        
        public boolean getIsValid() {return this.latitude != -1.0 && this.longitude != -1.0;}
    }

    /**
     * getCGFeature reads OGC_FID and GEOMETRY, which only getFeaturesForBounds selects, while
     * getCGDataInfo reads areas, decimal_lo and decimal_la, which only queryCCGDataByName selects,
     * so each reader belongs to one of those queries.
     */
    public class CGInfoCursor extends CursorWrapper {
        public CGInfoCursor(Cursor c) {super(c);}

        /**
         * Returns null when the cursor is off the rows, the GEOMETRY blob is null or the decoded
         * geometry has no vertices; otherwise the feature's id is the row's OGC_FID.
         */
        public Feature getCGFeature(){
            if( isBeforeFirst() || isAfterLast())
                return null;

            byte[] geometryBuf = getBlob(getColumnIndex("GEOMETRY"));

            if (geometryBuf != null) {
                List<Point> geomPoints = myGeometryMath.getGeometryFromBlob(geometryBuf);
                if (geomPoints.size() == 0) return null;

                JsonObject props = new JsonObject();
                String id = getString(getColumnIndex("OGC_FID"));

                String currentDataString = getString(getColumnIndex("date"));
                if (currentDataString != null)
                    props.addProperty("date", currentDataString);

                String tmp = getString( getColumnIndex("title") );
                if( tmp==null )
                    tmp = "";
                props.addProperty("title", tmp);
                // symbol is 1 when the title contains hazard or obstruction in any letter case, so
                // Obstruction reported gives 1; any other title, including an empty one, gives 0.
                if( tmp!=null && tmp.length() > 0 ) {
                    if( tmp.toLowerCase().contains("hazard") || tmp.toLowerCase().contains("obstruction"))
                        props.addProperty("symbol", 1);
                    else
                        props.addProperty("symbol", 0);
                }
                else
                {
                    props.addProperty("symbol", 0);
                }

                tmp = getString( getColumnIndex("description") );
                if( tmp==null )
                    tmp = "";
                props.addProperty("description", tmp );

                tmp = getString( getColumnIndex("aids") );
                // aids is added only when non-empty, while description and cgname are always
                // present, as empty strings for NULL columns.
                if( tmp!=null && tmp.length() > 0 )
                    props.addProperty("aids", tmp );

                tmp = getString( getColumnIndex("name") );
                if( tmp==null )
                    tmp = "";
                props.addProperty("cgname", tmp );

                props.addProperty("area", getInt( getColumnIndex("area")) );

                Feature f = null;

                // A point feature keeps only the first decoded vertex; lines use every vertex in
                // order, and areas use them as one outer ring with no holes.
                if(dataType == DataSupportedType.DataSupportedTypePoints)
                    f = Feature.fromGeometry(com.mapbox.geojson.Point.fromLngLat(geomPoints.get(0).getX(), geomPoints.get(0).getY()), props, id);
                else{
                    List<com.mapbox.geojson.Point> features = new ArrayList<>(geomPoints.size());
                    for(Point coord : geomPoints)
                        features.add(com.mapbox.geojson.Point.fromLngLat(coord.getX(), coord.getY()));

                    if(dataType == DataSupportedType.DataSupportedTypeLines)
                        f = Feature.fromGeometry(LineString.fromLngLats(features), props, id);
                    else if(dataType == DataSupportedType.DataSupportedTypeAreas)
                        f = Feature.fromGeometry(Polygon.fromOuterInner(LineString.fromLngLats(features)), props, id);
                }

                return f;
            }

            return null;
        }

        /**
         * Builds a display record from the current row, or returns null when the cursor is off the
         * rows; NULL text columns become empty strings.
         */
        public ccgDataInfo getCGDataInfo() {
            ccgDataInfo ci = null;
            String tmp;
            if( isBeforeFirst() == true|| isAfterLast() == true)
            {
                return null;
            }
            ci = new ccgDataInfo();

            String currentDataString = getString(getColumnIndex("date"));
            if (currentDataString !=null)
                ci.date = currentDataString;

            tmp = getString( getColumnIndex("title") );
            if( tmp==null )
                tmp = "";
            ci.title = tmp;
            if( tmp!=null && tmp.length() > 0 ) {
                if( tmp.toLowerCase().contains("hazard") || tmp.toLowerCase().contains("obstruction"))
                    ci.symbol = 1;
                else
                    ci.symbol = 0;
            }
            else
            {
                ci.symbol = 0;
            }


            tmp = getString( getColumnIndex("areas") );
            if( tmp==null )
                tmp = "";
            ci.areas = tmp;

            tmp = getString( getColumnIndex("description") );
            if( tmp==null )
                tmp = "";
            ci.description = tmp;

            tmp = getString( getColumnIndex("aids") );
            if( tmp!=null && tmp.length() > 0 )
                ci.aids = tmp;


            tmp = getString( getColumnIndex("name") );
            if( tmp==null )
                tmp = "";
            ci.name = tmp;

            ci.area = getInt( getColumnIndex("area"));


            tmp = getString( getColumnIndex("decimal_lo") );
            if( tmp==null )
            {
                double td = getDouble(getColumnIndex("decimal_lo") );
            }
            
            double d = -1.0;
            // The coordinate is stored as text; text that fails to parse, or parses to exactly
            // -1.0, leaves the -1.0 sentinel, and latitude below follows the same rules.
            if( tmp!=null && tmp.length()>0) {
                try {
                    d = Double.parseDouble(tmp);
                }
                catch(NumberFormatException nfe){
                    tmp = null;
                }

                if( tmp != null && d != -1.0) {
                    ci.longitude = d;
                }
            }
            
            tmp = getString( getColumnIndex("decimal_la") );
            d = -1.0;
            if( tmp!=null && tmp.length()>0) {
                try {
                    d = Double.parseDouble(tmp);
                }
                catch(NumberFormatException nfe){
                    tmp = null;
                }

                if( tmp != null && d != -1.0) {
                    ci.latitude = d;
                }
            }

            // Title becomes title, areas and name joined by "; ", skipping empty parts: title Buoy
            // adrift, areas Area 5 and no name give Buoy adrift; Area 5, and an empty title makes
            // the result start with the separator.
            tmp = "";
            if( ci.title.length() > 0 )
                tmp = ci.title;
            if( ci.areas.length() > 0 ) {
                tmp += "; " + ci.areas;
            }
            if( ci.name.length() > 0 ) {
                tmp += "; " + ci.name;
            }
            ci.title = tmp;

            // Description becomes "; " plus date, then a newline plus aids, then "; " plus the
            // original text, each only when non-empty, so date D, aids A and text S give ; D
            // followed by A; S on the next line.
            tmp = "";
            if( ci.date.length() > 0 ) {
                tmp = "; " + ci.date;
            }
            if( ci.aids.length() > 0 ) {
                tmp += "\n" + ci.aids;
            }
            if( ci.description.length() > 0 ) {
                tmp += "; " + ci.description;
            }

            ci.description = tmp;

            return ci;
        }
    }

    /**
     * Text search over this instance's table: strName is split on spaces, and a row matches when
     * every word occurs in title, or every word in areas, or in aids, or in description. Null or
     * empty strName selects the whole table, and a closed database or a failing query gives null.
     */
    public CGInfoCursor queryCCGDataByName(Context c, String strName) {
        CGInfoCursor wrapped = null;
        // getAndLockCG_DB holds the lock only when it returns a database, so the early return
        // needs no unlock.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if( db == null )
            return null;

        String sql = "SELECT decimal_lo,decimal_la,date,title,areas,description,aids,name,area FROM ";
        String group = "navwarns_p";

        if(dataType != DataSupportedType.DataSupportedTypePoints)
        {
            if(dataType == DataSupportedType.DataSupportedTypeAreas)
                group = "navwarns_a";
            else if(dataType == DataSupportedType.DataSupportedTypeLines)
                group = "navwarns_l";
        }

        if (strName != null && strName.length() > 0) {
            sql = sql + group +" WHERE ((";
            String separtor = " AND ";
            String latCond = "";
            // quotes are doubled so the search words stay inside the SQL string literals
            String[] names = strName.replace("'", "''").split(" ");
            for (String name : names) {

                if (name.length() != 0) {
                    // Each word adds a LIKE clause with wildcards on both sides, so it matches
                    // anywhere in the column: reef buoy builds title LIKE '%%reef%%' AND title
                    // LIKE '%%buoy%%', and empty pieces from repeated spaces are skipped.
                    latCond = latCond.length() == 0 ?"title LIKE '%%%@%%'":(latCond + separtor + "title LIKE '%%%@%%'");

                    latCond=latCond.replace("%@", name);
                }
            }
            sql += latCond + ") OR (";

            latCond="";
            for (String name : names) {

                if (name.length() != 0) {
                    latCond = latCond.length() == 0 ?"areas LIKE '%%%@%%'":(latCond + separtor + "areas LIKE '%%%@%%'");

                    latCond=latCond.replace("%@", name);
                }
            }
            sql += latCond + ") OR (";

            latCond="";
            for (String name : names) {

                if (name.length() != 0) {
                    latCond = latCond.length() == 0 ?"aids LIKE '%%%@%%'":(latCond + separtor + "aids LIKE '%%%@%%'");

                    latCond=latCond.replace("%@", name);
                }
            }
            sql += latCond + ") OR (";

            latCond="";
            for (String name : names) {

                if (name.length() != 0) {
                    latCond = latCond.length() == 0 ?"description LIKE '%%%@%%'":(latCond + separtor + "description LIKE '%%%@%%'");

                    latCond=latCond.replace("%@", name);
                }
            }
            sql += latCond + "))";

        }
        else
        {
            sql = sql.concat(group);
        }
        Cursor res = null;

        try {
            res = db.rawQuery(sql, null);
            // The lock is released as soon as rawQuery returns or throws; rows are read later
            // through the returned cursor, which the caller then owns.
            CGDatabaseHelper.get().unlockCG_DB();
        }
        catch(Exception e)
        {
            if(res != null)
              res.close();
            res = null;
            CGDatabaseHelper.get().unlockCG_DB();

        }
        if( res != null ) {
            wrapped = new CGInfoCursor(res);
        }
        return wrapped;
    }

    //This function is used to query the DB  for info around a specific location
    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds viewingBox, int zoom) {
        // Picks rows whose stored bounding box overlaps the viewport, using the table's spatial
        // index idx_<table>_GEOMETRY. Overlap needs xmax ≥ west, xmin ≤ east, ymax ≥ south and
        // ymin ≤ north, so a feature spanning longitude −71 to −69 is kept for a viewport from −70
        // to −68. When the database is closed or the query fails, the collection comes back empty
        // rather than null.
        String group = "navwarns_p";

        List<Feature> cgPointsList = new ArrayList<>();

        if(dataType == DataSupportedType.DataSupportedTypePoints)
            group = "navwarns_p";
        else if(dataType == DataSupportedType.DataSupportedTypeLines)
            group = "navwarns_l";
        else if(dataType == DataSupportedType.DataSupportedTypeAreas)
            group = "navwarns_a";
        else
            return FeatureCollection.fromFeatures(cgPointsList);

        String indexName="idx_"+group+"_GEOMETRY";
        String afieldslist = "OGC_FID,GEOMETRY,date,title,description,aids,name,area";
        String sql = "SELECT " + afieldslist + " FROM " + group
                + " WHERE OGC_FID IN (SELECT pkid FROM "+ indexName
                + " WHERE xmax>= "+viewingBox.getLonWest()+" AND xmin<= "+viewingBox.getLonEast()
                + " AND ymax>= "+viewingBox.getLatSouth()+" AND ymin<= "+viewingBox.getLatNorth() + ")";

        SQLiteDatabase db = null; Cursor res = null;

        db = CGDatabaseHelper.get().getAndLockCG_DB();

        if( db != null )
        {
            try {
                res = db.rawQuery(sql, null);
                CGDatabaseHelper.get().unlockCG_DB();
            }
            catch (Exception e){
                CGDatabaseHelper.get().unlockCG_DB();
            }

        }

        if(res != null) {
            CGInfoCursor cursor = new CGInfoCursor(res);

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Feature feature = cursor.getCGFeature();
                    // Rows without usable geometry are skipped and features whose area exceeds
                    // 5000 are dropped, so area 5000 is kept and 5001 left out.
                    if (feature != null && feature.hasProperty("area") && feature.getNumberProperty("area").intValue() <= 5000)
                        cgPointsList.add(feature);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            catch(Exception e)
            {
                // After a read error, the features collected so far are still returned.
                cursor.close();
                cursor = null;
            }
        }

        FeatureCollection featColl = FeatureCollection.fromFeatures(cgPointsList);
        return featColl;

    }

    @Override
    public int getFeatureType() {
        return 0;
    }

    /**
     * Returns null for every tile; this class supplies its features through getFeaturesForBounds.
     */
    @Override
    public FeatureCollection getFeaturesForTile(int x, int y, int z){
        return null;
    }


}
