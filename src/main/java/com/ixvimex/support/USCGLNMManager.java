/*
 * Reads navaid and LNM notice rows from the SQLite database reached through CGDatabaseHelper and
 * shapes them for a map: point features for visible bounds, per-category notice JSON for a tapped
 * coordinate, and a cursor for text search. One shared instance is created by get(Context), which
 * also starts CGDatabaseHelper; get() returns that instance only once it exists. Each query runs
 * rawQuery between getAndLockCG_DB and unlockCG_DB, then walks the returned cursor after the lock
 * is released. The symbolMap field ties each symbol code to a drawable name, icon offset and
 * minimum zoom, and is shared by allSymbols and the feature builder. The nested cursor wrappers
 * turn one row at a time into a Feature or a USCGLNMInfo.
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class USCGLNMManager implements GeometryTileProvider {
    /**
     * The only instance, set by get(Context); it stays null until then.
     */
    private static USCGLNMManager sManager;

    // Gets the Singleton instance of USCGLNMManager
    public static USCGLNMManager get() {
        // Callers reaching this before get(Context) get null back after the error log, so
        // get(Context) must run first.
        if (sManager == null) {
            Log.e("CGDatabaseHelper", "Error the DB has not been created yet");
        }

        return sManager;
    }   // get

    /**
     * Creates the instance on the first call and makes sure CGDatabaseHelper exists, since every
     * query method reaches the database through CGDatabaseHelper.get(); later calls return the
     * same instance and ignore the context.
     */
    public static USCGLNMManager get(Context context) {
        if (sManager == null) {
            sManager = new USCGLNMManager();

            // Make sure the DB helper has started
            if (CGDatabaseHelper.get() == null) {
                CGDatabaseHelper.get(context);
            }
        }

        return sManager;
    }   // get

    /**
     * Turns the "CGIcon" preference (default 30) into a scale with one decimal: (pref + 70) / 10
     * is rounded to a whole number and divided by 10 again. The default gives (30 + 70) / 10 = 10,
     * so 1.0; a value of 45 gives 11.5, rounded to 12, so 1.2.
     */
    public static float iconZoomFactor(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int ctIconPref = settings.getInt("CGIcon", 30);
        return Math.round(((float)ctIconPref + 70) / 10f) / 10f;
    }   // iconZoomFactor

    /**
     * Maps each symbol code from the symbtype column, and the status codes "1" to "5", to a
     * drawable name (NAME), an icon offset (OX, OY, stored as Float) and a minimum zoom (MINZ,
     * stored as Integer). getNavaidFeature casts these values back, so new entries must keep those
     * types. Several codes share one drawable, such as lnm_tower1 or lnm_mooring1.
     */
    private final HashMap<String, HashMap<String, Object>> symbolMap = new HashMap<String, HashMap<String, Object>>() {{
        // Lateral Beacons
        put("BCNLATR", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnlatr1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        put("BCNLATG", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnlatg1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        put("BCNSPPB", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnsppb1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        // Buoys
        put("BOYLATR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatr1");
            put("OX", 0f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("BOYLATG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatg1");
            put("OX", 0f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("BOYLATRG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatrg1");
            put("OX", 0f);
            put("OY", -13f);
            put("MINZ", 10);
        }});
        put("BOYLATGR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatgr1");
            put("OX", 0f);
            put("OY", -13f);
            put("MINZ", 10);
        }});
        put("BOYSPPY", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysppy1");
            put("OX", 1.5f);
            put("OY", -27f);
            put("MINZ", 11);
        }});
        put("BOYSPPB", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysppb1");
            put("OX", 0f);
            put("OY", -25f);
            put("MINZ", 12);
        }});
        put("BOYISD", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyisd1");
            put("OX", 4f);
            put("OY", -39f);
            put("MINZ", 9);
        }});
        put("BOYSAW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysaw1");
            put("OX", 1f);
            put("OY", -24f);
            put("MINZ", 9);
        }});
        // Other Markers
        put("PILPNT", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", 0f);
            put("OY", 0f);
            put("MINZ", 12);
        }});
        put("MORFAC", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 11);
        }});
        put("TOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 11);
        }});
        put("SPINDLE", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 11);
        }});
        put("DOLPHIN", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", 0f);
            put("OY", 0f);
            put("MINZ", 13);
        }});
        put("PYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        // Lights
        put("LIGHTSR", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsr1");
            put("OX", 29f);
            put("OY", 14f);
            put("MINZ", 12);
        }});
        put("LIGHTSG", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsg1");
            put("OX", 24f);
            put("OY", 25f);
            put("MINZ", 12);
        }});
        put("LIGHTSW", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsw1");
            put("OX", 28f);
            put("OY", 20f);
            put("MINZ", 10);
        }});
        put("LIGHTSY", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsy1");
            put("OX", 28f);
            put("OY", 20f);
            put("MINZ", 10);
        }});
        put("FOGSIG", new HashMap<String, Object>() {{
            put("NAME", "lnm_bell1");
            put("OX", -8f);
            put("OY", 11f);
            put("MINZ", 13);
        }});
        // Generic
        put("GENERIC", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", 0f);
            put("OY", 0f);
            put("MINZ", 13);
        }});
        // Combination Symbols
        put("BUOY", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("BUOYCAN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("BUOYNUN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("BUOYTOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 11);
        }});
        put("CAN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("CANTOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        put("NUN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", -1.5f);
            put("OY", -13f);
            put("MINZ", 12);
        }});
        put("SPINDLEPYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 11);
        }});
        put("TOWERDOLPHIN", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 12);
        }});
        // AIS symbols
        put("AIS", new HashMap<String, Object>() {{
            put("NAME", "lnm_ais_aton_real");
            put("OX", 0f);
            put("OY", 0f);
            put("MINZ", 12);
        }});
        put("VAIS", new HashMap<String, Object>() {{
            put("NAME", "lnm_ais_aton_virtual");
            put("OX", 0f);
            put("OY", 0f);
            put("MINZ", 12);
        }});

        put("TOWERPYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 11);
        }});
        put("TOWERSPINDLE", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", 0f);
            put("OY", -18f);
            put("MINZ", 11);
        }});
        // Status icons
        put("1", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon1");
            put("OX", -38f);
            put("OY", 58f);
            put("MINZ", 9);
        }});
        put("2", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon2");
            put("OX", -38f);
            put("OY", 58f);
            put("MINZ", 9);
        }});
        put("3", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon3");
            put("OX", -38f);
            put("OY", 58f);
            put("MINZ", 9);
        }});
        put("4", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon4");
            put("OX", -38f);
            put("OY", 58f);
            put("MINZ", 9);
        }});
        put("5", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon5");
            put("OX", -38f);
            put("OY", 58f);
            put("MINZ", 9);
        }});
    }};


    // Loads the bitmap of every symbol drawable, keyed by drawable name
    public HashMap<String, Bitmap> allSymbols() {
        // The capacity is only a sizing hint; the map grows past 15 entries as needed.
        HashMap<String, Bitmap> symbolImgs = new HashMap<>(15);
        // Codes sharing a drawable write to the same key, so the result holds one bitmap per
        // distinct drawable name, a later decode replacing an earlier one.
        for (HashMap<String, Object> entryMap: symbolMap.values()) {
            int resID = ApplicationContextProvider.getContext().getResources().getIdentifier((String) entryMap.get("NAME"), "drawable", ApplicationContextProvider.getContext().getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), resID);
            // A name that yields no bitmap is left out of the result.
            if(bitmap != null) {
                symbolImgs.put((String)entryMap.get("NAME"), bitmap);
            }
        }

        return symbolImgs;
    }

    @Override
    public FeatureCollection getFeaturesForTile(int x, int y, int tileSize) {
        return null;
    }

    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds latLngBounds, int tileSize) {
        // Stays empty when the database is unavailable or the query finds nothing, so an empty
        // collection is returned rather than null.
        List<Feature> featureList = new ArrayList<>();

        Cursor navCursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // Selects navaids whose spatial-index box overlaps the requested bounds: a box
                // overlaps when its east edge is at or past the west bound and its west edge at or
                // before the east bound, and likewise for north and south. The bounds are
                // concatenated into the SQL as numbers.
                navCursor = db.rawQuery("SELECT OGC_FID,GEOMETRY,londd,latdd,navname,range,structure,remarks,statusstr,symbtype,district,llnr,statusicon,buoynum FROM lnmnavaids WHERE OGC_FID IN (SELECT pkid FROM idx_lnmnavaids_GEOMETRY WHERE xmax>= " + latLngBounds.getLonWest() + " AND xmin<= " + latLngBounds.getLonEast() + " AND ymax>= " + latLngBounds.getLatSouth() + " AND ymin<= " + latLngBounds.getLatNorth() + ")", null);
            } finally {
                // The lock is released in finally so a failing query cannot leave the database
                // locked; the cursor is read afterwards, outside the lock.
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }
        NavaidsInfoCursor navaidsCursor;
        if (navCursor != null) {
            navaidsCursor = new NavaidsInfoCursor(navCursor);
            try {
                navaidsCursor.moveToFirst();
                while (!navaidsCursor.isAfterLast()) {
                    Feature navaidFeat = null;
                    // A row that throws while being turned into a feature, for example one with an
                    // unknown statusicon value, is logged and skipped, and the loop goes on.
                    try {
                        navaidFeat = navaidsCursor.getNavaidFeature();
                    } catch (Exception e) {
                        Log.e("USCGLNMManager", "Unable to read navaid row", e);
                    }
                    if (navaidFeat != null) {
                        featureList.add(navaidFeat);
                    }
                    navaidsCursor.moveToNext();
                }
                navaidsCursor.close();
            } catch (Exception ignored) {
                navaidsCursor.close();
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    @Override
    public int getFeatureType() {
        return 0;
    }


    public String getJsonAtCoord(myGeoPoint shapeFileCoordinate) {
        // Stays null unless at least one valid notice is found.
        String lnmJson = null;

        // Starting text for each category; a category with no matching notice keeps the empty
        // string in the result.
        String general = "";
        String advancednotice = "";
        String shoaling = "";
        String dredging = "";
        String events = "";
        boolean isValid = false;

        // Seeds all five category keys so json.getString finds a key for any type a valid
        // USCGLNMInfo produces; getString throws on a missing key.
        JSONObject json = new JSONObject();
        try {
            json.put("general", general);
            json.put("advancednotice", advancednotice);
            json.put("shoaling", shoaling);
            json.put("dredging", dredging);
            json.put("events", events);
        }
        catch (JSONException e) {
            return null;
        }

        LNMInfoCursor lnmCursor = null;
        Cursor xmlCursor = null;
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if (db != null) {
            try {
                // Finds charts whose index box overlaps a square reaching 1e-4 degrees on each
                // side of the point, then joins them through lnm2chart to their notices; DISTINCT
                // drops a notice repeated across several matching charts. These rows carry no
                // centlat or centlon, so the resulting USCGLNMInfo objects have no position.
                xmlCursor = db.rawQuery("SELECT DISTINCT lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc FROM charts, lnm2chart, lnm WHERE charts.OGC_FID IN (SELECT pkid FROM idx_charts_GEOMETRY WHERE xmax>= " + (shapeFileCoordinate.getLongitude() - 1e-4) + " AND xmin<= " + (shapeFileCoordinate.getLongitude() + 1e-4) + " AND ymax>= " + (shapeFileCoordinate.getLatitude() - 1e-4) + " AND ymin<= " + (shapeFileCoordinate.getLatitude() + 1e-4) + ") AND charts.chart = lnm2chart.chartid AND lnm2chart.lnmid = lnm.lnmid", null);
            } finally {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if (xmlCursor != null) {
            lnmCursor = new LNMInfoCursor(xmlCursor);
            try {
                lnmCursor.moveToFirst();
                while(!lnmCursor.isAfterLast()) {
                    USCGLNMInfo usLNMInfor = lnmCursor.getUSCGLNMInfo();
                    // Notices of one category are chained: the first sets the category text and
                    // later ones are appended after "<br/><br/><br/> ". Two general notices A and
                    // B give "general": "titleA <br/> descA<br/><br/><br/> titleB <br/> descB".
                    if (usLNMInfor != null && usLNMInfor.getIsValid()) {
                        isValid = true;
                        String lastP = json.getString(usLNMInfor.getType());
                        // Reparses the one-key JSON built by USCGLNMInfo to get back the "title
                        // <br/> description" text for its category.
                        JSONObject jsonReadObj = new JSONObject(usLNMInfor.getJson());
                        if (lastP.length() > 0) {
                            String lastTotal = lastP + "<br/><br/><br/> " + jsonReadObj.getString(usLNMInfor.getType());
                            json.put(usLNMInfor.getType(), lastTotal);
                        }
                        else {
                            String lastTotal = jsonReadObj.getString(usLNMInfor.getType());
                            json.put(usLNMInfor.getType(), lastTotal);
                        }
                    }
                    lnmCursor.moveToNext();
                }
                lnmCursor.close();
            }
            catch (Exception ignored) {
                lnmCursor.close();
            }
        }

        if (isValid) {
            lnmJson = json.toString();
        }

        return lnmJson;
    }

    /**
     * Builds a notice search where every space-separated word must appear in lnm.lnmdesc; a null
     * or empty input lists every notice linked to a chart. Rows are not deduplicated, so a notice
     * linked to several charts appears once per chart, each with that chart's centre. Nothing here
     * closes the returned cursor, so the caller must.
     */
    public LNMInfoCursor queryUSCGLNMListByName(String searchStrInput) {
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        // Returns null when the database is unavailable.
        if (db == null) {
            return null;
        }

        String earlySQL = "";
        String finalSQL = "";
        String lastSQL = "";
        List<String> likeArgs = new ArrayList<>();
        if (searchStrInput != null && searchStrInput.length() > 0) {
            earlySQL = "SELECT charts.centlat, charts.centlon, lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc FROM charts, lnm2chart, lnm WHERE (";
            // Splitting on single spaces leaves empty tokens where spaces repeat; these are
            // skipped. Input of only spaces adds no LIKE clause and so matches the same rows as an
            // empty search.
            String[] searchStr = searchStrInput.split(" ");
            for (String eachSearch: searchStr) {
                if (eachSearch.length() != 0) {
                    // Each clause ends with AND, which the join conditions appended next complete.
                    // "red buoy" gives WHERE ( lnm.lnmdesc LIKE ? AND lnm.lnmdesc LIKE ? AND
                    // charts.chart = ... ) with arguments "%red%" and "%buoy%".
                    String throughSQL = " lnm.lnmdesc LIKE ? AND";
                    earlySQL = earlySQL + throughSQL;
                    likeArgs.add("%" + eachSearch + "%");
                }
            }
            lastSQL = " charts.chart = lnm2chart.chartid AND lnm2chart.lnmid = lnm.lnmid)";
            finalSQL = earlySQL + lastSQL;
        }
        else {
            finalSQL = "SELECT charts.centlat, charts.centlon, lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc FROM charts, lnm2chart, lnm WHERE charts.chart = lnm2chart.chartid AND lnm2chart.lnmid = lnm.lnmid";
        }
        Cursor cursor;
        try {
            // Words are bound as arguments rather than concatenated into the SQL; with no
            // placeholders, null is passed instead of an empty array.
            cursor = db.rawQuery(finalSQL, likeArgs.isEmpty() ? null : likeArgs.toArray(new String[0]));
        } finally {
            CGDatabaseHelper.get().unlockCG_DB();
        }

        return new LNMInfoCursor(cursor);
    }   // queryUSCGLNMListByName

    /**
     * Wraps a lnmnavaids query cursor and turns its current row into a map feature.
     */
    public class NavaidsInfoCursor extends CursorWrapper {
        public NavaidsInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Off-row positions give null. Otherwise builds a Point at (londd, latdd), longitude first
         * as Point.fromLngLat expects, with properties for styling and popups and an id made from
         * district and OGC_FID.
         */
        public Feature getNavaidFeature() {
            // Check for an ideal condition to read from
            if (isBeforeFirst() || isAfterLast())
                return null;

            // Get the navaid values from the Cursor
            double londd = getDouble(getColumnIndex("londd"));
            double latdd = getDouble(getColumnIndex("latdd"));
            String structure = null;
            String remarks = null;
            String symbtype = null;
            String navname = null;
            String range = null;
            String status = null;
            String district = null;

            byte[] geoBlob = getBlob(getColumnIndex("GEOMETRY"));
            if (geoBlob != null) {
                // The parsed geometry is not used
                myGeometryMath.getMyGeometryFromBlob(geoBlob);
                Log.d("TestBob", "Found Geometry");
            }

            HashMap<String, Object> symbolShape = null;
            float offsetX = 0;
            float offsetY = 0;
            String name = "";
            String statusicon = "";
            String llnr = "";
            String buoynum = "";

            JsonObject properties = new JsonObject();

            // The feature id is the district, then "_" and OGC_FID when present: district "7" with
            // OGC_FID "123" gives "7_123", and a null district with "123" gives "_123".
            String tempId = getString(getColumnIndex("district"));
            if (tempId != null) {
                district = tempId;
            }
            else {
                district = "";
            }
            String ogcid = getString(getColumnIndex("OGC_FID"));
            if (ogcid != null && ogcid.length() > 0) {
                district = district + "_" + ogcid;
            }

            String llnrTemp = getString(getColumnIndex("llnr"));
            // llnr is added only when non-empty, so that property can be missing from a feature.
            if (llnrTemp != null && llnrTemp.length() > 0) {
                llnr = llnrTemp;
                properties.addProperty("llnr", llnr);
            }

            String navnameTemp = getString(getColumnIndex("navname"));
            if (navnameTemp != null) {
                navname = navnameTemp;
                properties.addProperty("objnam", navname);
            }
            else {
                navname = "";
                properties.addProperty("objnam", navname);
            }

            String rangeTemp = getString(getColumnIndex("range"));
            if (rangeTemp != null) {
                range = rangeTemp;
                // A range of a single space is stored as JSON null rather than as the string; a
                // null column value becomes "".
                if (range.equals(" ")) {
                    range = null;
                }
                properties.addProperty("valnmr", range);
            }
            else {
                range = "";
                properties.addProperty("valnmr", range);
            }

            String structureTemp = getString(getColumnIndex("structure"));
            if (structureTemp != null) {
                structure = structureTemp;
            }
            else {
                structure = "";
            }
            // One trailing period is removed: "Pile." becomes "Pile".
            if (structure.length() > 0 && structure.endsWith(".")) {
                structure = structure.substring(0, structure.length() - 1);
            }
            properties.addProperty("structureLNM", structure);

            String remarksTemp = getString(getColumnIndex("remarks"));
            if (remarksTemp != null) {
                remarks = remarksTemp;
                properties.addProperty("remarksLNM", remarks);
            }
            else {
                remarks = "";
                properties.addProperty("remarksLNM", remarks);
            }

            String statusTemp = getString(getColumnIndex("statusstr"));
            if (statusTemp != null) {
                status = statusTemp;
            }
            else {
                status = "";
            }

            // A single trailing slash is dropped, then every remaining slash becomes ", ": "A/B/"
            // becomes "A, B".
            if (status.length() > 0) {
                if (status.endsWith("/")) {
                    status = status.substring(0, status.length() - 1);
                }
                status = status.replaceAll("/", ", ");
            }

            properties.addProperty("statusLNM", status);

            String symbTypeTemp = getString(getColumnIndex("symbtype"));
            if (symbTypeTemp != null && symbTypeTemp.length() > 0) {
                symbtype = symbTypeTemp;
                symbolShape = symbolMap.get(symbtype);
            }

            // An empty, null or unknown symbtype falls back to the PILPNT entry, so symbolShape is
            // not null below.
            if (symbolShape == null) {
                symbolShape = symbolMap.get("PILPNT");
            }

            name = (String) symbolShape.get("NAME");
            // The symbtype property carries the drawable name, not the code, so it matches the
            // keys returned by allSymbols.
            properties.addProperty("symbtype", name);
            // These casts rely on OX and OY being stored as Float and MINZ as Integer in
            // symbolMap.
            offsetX = (float)symbolShape.get("OX");
            offsetY = (float)symbolShape.get("OY");
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(offsetX);
            jsonArray.add(offsetY);
            properties.add("offset", jsonArray);

            int minZoom = (int)symbolShape.get("MINZ");
            properties.addProperty("minzoom", minZoom);

            JsonArray jsonArrayText = new JsonArray();
            // Codes starting with BCNLAT get a number label offset of [0.4, -1]; all others,
            // including codes that fell back to PILPNT, get [0.6, -1].
            if (symbtype != null && symbtype.startsWith("BCNLAT")) {
                jsonArrayText.add(0.4);
                jsonArrayText.add(-1);
            }
            else {
                jsonArrayText.add(0.6);
                jsonArrayText.add(-1);
            }

            properties.add("offsetNumber", jsonArrayText);

            // "status" holds the lowercased code and "statusIcon" its drawable name from
            // symbolMap. A value that is not a key there leaves statusHash null and the get call
            // throws, which getFeaturesForBounds catches, dropping the row. Without a value,
            // "status" is "-1" and "statusIcon" is empty.
            String statusIconTemp = getString(getColumnIndex("statusicon"));
            if (statusIconTemp != null && statusIconTemp.length() > 0) {
                statusicon = statusIconTemp;
                properties.addProperty("status", statusicon.toLowerCase());

                HashMap<String, Object> statusHash = symbolMap.get(statusIconTemp);
                properties.addProperty("statusIcon", (String)statusHash.get("NAME"));
            }
            else {
                statusicon = "";
                properties.addProperty("status", "-1");
                properties.addProperty("statusIcon", "");
            }

            String buoynumTemp = getString(getColumnIndex("buoynum"));
            if (buoynumTemp != null) {
                buoynum = buoynumTemp;
            }
            else {
                buoynum = "";
            }
            properties.addProperty("buoynum", buoynum);
            return Feature.fromGeometry(Point.fromLngLat(londd, latdd), properties, district);
        }
    }

    /**
     * Wraps a notice query cursor; it serves both notice queries because the position columns are
     * optional.
     */
    public class LNMInfoCursor extends CursorWrapper {
        public LNMInfoCursor(Cursor cursor) {
            super(cursor);
        }

        public USCGLNMInfo getUSCGLNMInfo() {
            // Check for an ideal condition to read from
            if (isBeforeFirst() || isAfterLast())
                return null;

            // Get the LNM properties from the Cursor
            String lnmtype = getString(getColumnIndex("lnmtype"));
            String lnmtitle = getString(getColumnIndex("lnmtitle"));
            String lnmdesc = getString(getColumnIndex("lnmdesc"));
            String lnmLon = null;
            String lnmLat = null;
            // getColumnIndex returns -1 when the column was not selected, as in getJsonAtCoord,
            // and the position then stays null.
            int columnLon = getColumnIndex("centlon");
            if (columnLon > -1) {
                lnmLon = getString(columnLon);
            }
            int columnLat = getColumnIndex("centlat");
            if (columnLat > -1) {
                lnmLat = getString(columnLat);
            }

            return new USCGLNMInfo(lnmtitle, lnmdesc, lnmtype, lnmLat, lnmLon);
        }
    }

    /**
     * Holds one notice with its category key, the one-key JSON merged by getJsonAtCoord and, for
     * search rows, the chart centre as strings.
     */
    public class USCGLNMInfo {
        String mTitle;
        String mDescription;
        String mType;
        String mJson;
        String mLat;
        String mLon;

        boolean isValid;

        public USCGLNMInfo(String title, String desc, String type, String latString, String lonString) {
            mTitle = title;
            mDescription = desc;
            String typeText = "";

            // Maps the numeric lnmtype to one of the five category keys seeded in getJsonAtCoord
            // and to a label for the description; any other value leaves mType empty and the
            // notice invalid. A null type throws here.
            if (type.equalsIgnoreCase("1")) {
                mType = "advancednotice";
                typeText = "Adv. Notice";
            } else  if (type.equalsIgnoreCase("2")) {
                mType = "general";
                typeText = "General";
            } else  if (type.equalsIgnoreCase("3")) {
                mType = "shoaling";
                typeText = "Shoaling";
            } else  if (type.equalsIgnoreCase("4")) {
                mType = "dredging";
                typeText = "Dredging";
            } else  if (type.equalsIgnoreCase("5")) {
                mType = "events";
                typeText = "Events";
            }
            else {
                mType = "";
            }

            // A notice is valid only with a non-empty title, a non-empty description and a
            // recognised type; getJsonAtCoord ignores the rest.
            if (mTitle != null && mTitle.length() > 0 && mDescription != null && mDescription.length() > 0 && mType.length() > 0) {
                isValid = true;
            }
            else {
                isValid = false;
            }

            if (isValid) {
                String lnmDescription = mTitle + " <br/> " + mDescription;

                // mJson is built from the title before its markup is stripped below, so the popup
                // text keeps the bold tags while getTitle returns the plain title.
                JSONObject json = new JSONObject();
                try {
                    json.put(mType, lnmDescription);
                    mJson = json.toString();
                }
                catch (JSONException e) {
                    mJson = null;
                    isValid = false;
                }

                // Strips bold tags and every run of four asterisks from the title.
                mTitle = mTitle.replaceAll("<b>", "");
                mTitle = mTitle.replaceAll("</b>", "");
                mTitle = mTitle.replaceAll("\\*\\*\\*\\*", "");

                // The description is replaced by a short label such as "LNM - Shoaling"; the full
                // text survives only in mJson.
                mDescription = "LNM - " + typeText;
                // Position is kept only for valid notices; for invalid ones, and for rows from
                // getJsonAtCoord, it stays null.
                mLat = latString;
                mLon = lonString;
            }


        }

        public String getDescription() {
            return mDescription;
        }

        public boolean getIsValid() {
            return isValid;
        }

        public String getJson() {
            return mJson;
        }

        /**
         * Parses the stored string on each call; with no stored latitude Double.valueOf throws, so
         * call it only on valid rows from queryUSCGLNMListByName.
         */
        public double getLatitude() {
            return Double.valueOf(mLat);
        }

        /**
         * Like getLatitude, this throws when no longitude was stored.
         */
        public double getLongitude() {
            return Double.valueOf(mLon);
        }

        public String getTitle() {
            return mTitle;
        }

        public String getType() {
            return mType;
        }
    }

}
