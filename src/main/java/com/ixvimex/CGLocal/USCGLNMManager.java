/*
 * Turns rows of a local SQLite database into map data: navigation aids become GeoJSON point
 * features, and notices become HTML text or list rows. getFeaturesForBounds finds navaid rows
 * whose spatial-index box overlaps the visible bounds. NavaidsInfoCursor then turns each row into
 * a Feature, using symbolMap for icon name, offset, minimum zoom and status icon. getJsonAtCoord
 * and queryUSCGLNMListByName join charts, lnm2chart and lnm, and LNMInfoCursor wraps each joined
 * row in a USCGLNMInfo. Each query takes the shared database lock from CGDatabaseHelper and
 * releases it in a finally block right after rawQuery, so the cursor is stepped through after the
 * lock is released. get(Context) must run before get().
 */
package com.ixvimex.CGLocal;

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

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class USCGLNMManager implements GeometryTileProvider {
    private static String TAG = "USCGLNMManager";

    /**
     * Single shared instance, created on the first call to get(Context) and returned by both get
     * methods afterwards.
     */
    private static USCGLNMManager sManager;

    /**
     * On the first call, creates the manager and also makes sure CGDatabaseHelper exists, built
     * from this context. Later calls return the same instance and ignore the context.
     */
    public static USCGLNMManager get(Context context) {
        if (sManager == null) {
            sManager = new USCGLNMManager();
            if (CGDatabaseHelper.get() == null)
                CGDatabaseHelper.get(context);
        }

        return sManager;
    }

    /**
     * Returns null, and only logs an error, when get(Context) has not run yet, so callers of this
     * overload must handle null.
     */
    public static USCGLNMManager get() {
        if (sManager == null) {
            Log.e("CGDatabaseHelper", "Error the DB has not been created yet");
        }
        return sManager;
    }

    /**
     * Turns the stored "CGIcon" setting into a scale rounded to one decimal: (setting + 70) / 10
     * is rounded to a whole number, then divided by 10. Examples: the default 30 gives 100, which
     * rounds to 10 and returns 1.0; a setting of 45 gives 115, where 11.5 rounds to 12 and returns
     * 1.2; a setting of 0 returns 0.7.
     */
    public static float iconZoomFactor(Context context) {
        final String prefsName = "com.ixvimex.mobileApp.prefs";

        SharedPreferences settings =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);


        // The default of 30 is the setting that gives a scale of exactly 1.0.
        int defaultValue = 30;
        int value = settings.getInt("CGIcon", defaultValue) + 70;

        return (float) Math.round(value / 10f) / 10;
    }

    /**
     * Keys are the symbtype codes stored in the navaid rows, plus the status codes "1" to "5" read
     * from the statusicon column. Each value holds NAME (a drawable resource name), OX and OY (an
     * icon offset, as Float) and MINZ (a minimum zoom, as Integer). getNavaidFeature casts to
     * exactly these types, so new entries must use them. Several keys share one NAME.
     */
    private final HashMap<String, HashMap<String, Object>> symbolMap = new HashMap<String, HashMap<String, Object>>() {{
        put("BCNLATR", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnlatr1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BCNLATG", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnlatg1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BCNSPPB", new HashMap<String, Object>() {{
            put("NAME", "lnm_bcnsppb1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYLATR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatr1");
            put("OX", new Float(0.0));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("BOYLATG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatg1");
            put("OX", new Float(0.0));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("BOYLATRG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatrg1");
            put("OX", new Float(0.0));
            put("OY", new Float(-13.0));
            put("MINZ", 10);
        }});
        put("BOYLATGR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boylatgr1");
            put("OX", new Float(0.0));
            put("OY", new Float(-13.0));
            put("MINZ", 10);
        }});
        put("BOYSPPY", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysppy1");
            put("OX", new Float(1.5));
            put("OY", new Float(-27.0));
            put("MINZ", 11);
        }});
        put("BOYSPPB", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysppb1");
            put("OX", new Float(0.0));
            put("OY", new Float(-25.0));
            put("MINZ", 12);
        }});
        put("BOYISD", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyisd1");
            put("OX", new Float(4.0));
            put("OY", new Float(-39.0));
            put("MINZ", 9);
        }});
        put("BOYSAW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boysaw1");
            put("OX", new Float(1.0));
            put("OY", new Float(-24.0));
            put("MINZ", 9);
        }});
        put("PILPNT", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", new Float(0.0));
            put("OY", new Float(0.0));
            put("MINZ", 12);
        }});
        put("MORFAC", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 11);
        }});
        put("TOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 11);
        }});
        put("SPINDLE", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 11);
        }});
        put("DOLPHIN", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", new Float(0.0));
            put("OY", new Float(0.0));
            put("MINZ", 13);
        }});
        put("PYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("LIGHTSR", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsr1");
            put("OX", new Float(29.0));
            put("OY", new Float(14.0));
            put("MINZ", 12);
        }});
        put("LIGHTSG", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsg1");
            put("OX", new Float(24.0));
            put("OY", new Float(25.0));
            put("MINZ", 12);
        }});
        put("LIGHTSW", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsw1");
            put("OX", new Float(28.0));
            put("OY", new Float(20.0));
            put("MINZ", 10);
        }});
        put("LIGHTSY", new HashMap<String, Object>() {{
            put("NAME", "lnm_lightsy1");
            put("OX", new Float(28.0));
            put("OY", new Float(20.0));
            put("MINZ", 10);
        }});
        put("FOGSIG", new HashMap<String, Object>() {{
            put("NAME", "lnm_bell1");
            put("OX", new Float(-8.0));
            put("OY", new Float(11.0));
            put("MINZ", 13);
        }});
        put("GENERIC", new HashMap<String, Object>() {{
            put("NAME", "lnm_piles1");
            put("OX", new Float(0.0));
            put("OY", new Float(0.0));
            put("MINZ", 13);
        }});
        put("BUOY", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("BUOYCAN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("BUOYNUN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("BUOYTOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 11);
        }});
        put("CAN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("CANTOWER", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("NUN", new HashMap<String, Object>() {{
            put("NAME", "lnm_mooring1");
            put("OX", new Float(-1.5));
            put("OY", new Float(-13.0));
            put("MINZ", 12);
        }});
        put("SPINDLEPYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 11);
        }});
        put("TOWERDOLPHIN", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("AIS", new HashMap<String, Object>() {{
            put("NAME", "lnm_ais_aton_real");
            put("OX", new Float(0.0));
            put("OY", new Float(0.0));
            put("MINZ", 12);
        }});
        put("VAIS", new HashMap<String, Object>() {{
            put("NAME", "lnm_ais_aton_virtual");
            put("OX", new Float(0.0));
            put("OY", new Float(0.0));
            put("MINZ", 12);
        }});
        put("TOWERPYRAMID", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 11);
        }});
        put("TOWERSPINDLE", new HashMap<String, Object>() {{
            put("NAME", "lnm_tower1");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 11);
        }});
        // Icon showing status
        put("1", new HashMap<String, Object>() {{
            // These entries are looked up by the statusicon column, not by symbtype, and only
            // their NAME is read for that purpose.
            put("NAME", "lnm_icon1");
            put("OX", new Float(-38.0));
            put("OY", new Float(58.0));
            put("MINZ", 9);
        }});
        put("2", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon2");
            put("OX", new Float(-38.0));
            put("OY", new Float(58.0));
            put("MINZ", 9);
        }});
        put("3", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon3");
            put("OX", new Float(-38.0));
            put("OY", new Float(58.0));
            put("MINZ", 9);
        }});
        put("4", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon4");
            put("OX", new Float(-38.0));
            put("OY", new Float(58.0));
            put("MINZ", 9);
        }});
        put("5", new HashMap<String, Object>() {{
            put("NAME", "lnm_icon5");
            put("OX", new Float(-38.0));
            put("OY", new Float(58.0));
            put("MINZ", 9);
        }});
        put("BOYWBW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywbw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYWGW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywgw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYWRW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywrw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYWYW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywyw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYYBY", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyyby");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYRWR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyrwr");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYRGR", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyrgr");
            put("OX", new Float(0.0));
            put("OY", new Float(-12.0));
            put("MINZ", 10);
        }});
        put("BOYGRG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boygrg");
            put("OX", new Float(0.0));
            put("OY", new Float(-12.0));
            put("MINZ", 10);
        }});
        put("BOYGBG", new HashMap<String, Object>() {{
            put("NAME", "lnm_boygbg");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYGW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boygw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYBW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boybw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYYB", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyyb");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYRW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyrw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYW", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyw");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYWO", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywo");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYGRAY", new HashMap<String, Object>() {{
            put("NAME", "lnm_boygray");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYB", new HashMap<String, Object>() {{
            put("NAME", "lnm_boyb");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYBWS", new HashMap<String, Object>() {{
            put("NAME", "lnm_boybws");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
        put("BOYWBU", new HashMap<String, Object>() {{
            put("NAME", "lnm_boywbu");
            put("OX", new Float(0.0));
            put("OY", new Float(-18.0));
            put("MINZ", 12);
        }});
    }};

    /**
     * Wraps the cursor from getFeaturesForBounds, and reads columns by the names selected in that
     * query.
     */
    public class NavaidsInfoCursor extends CursorWrapper {
        public NavaidsInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null when the cursor is not on a row. Otherwise it reads the current row and
         * builds one point Feature from it, with its properties and an id. The map position comes
         * from the londd and latdd columns.
         */
        public Feature getNavaidFeature() {

            if (this.isBeforeFirst() || this.isAfterLast())
                return null;

            double lng = this.getDouble(this.getColumnIndex("londd"));
            double lat = this.getDouble(this.getColumnIndex("latdd"));

            byte[] geometryData = this.getBlob(this.getColumnIndex("GEOMETRY"));

            if (geometryData != null) {
                myGeometryMath.getMyGeometryFromBlob(geometryData);

                Log.d("TestBob", "Found Geometry");
            }

            JsonObject properties = new JsonObject();

            // The feature id is the district, plus "_" and OGC_FID when that id is non-empty.
            // Example: district "5" and OGC_FID "123" give "5_123"; a null district with id "7"
            // gives "_7".
            String featureId = this.getString(this.getColumnIndex("district"));
            featureId = (featureId == null) ? "" : featureId;
            String ogcId = this.getString(this.getColumnIndex("OGC_FID"));

            if (ogcId != null && ogcId.length() > 0)
                featureId += "_" + ogcId;

            // llnr is added only when non-empty, so readers of the feature must allow it to be
            // absent.
            String llnr = this.getString(this.getColumnIndex("llnr"));
            if (llnr != null && llnr.length() > 0)
                properties.addProperty("llnr", llnr);
            
            String navname = this.getString(this.getColumnIndex("navname"));
            navname = (navname == null) ? "" : navname;
            properties.addProperty("objnam", navname);

            // The range column becomes valnmr: null turns into an empty string, and a value of
            // exactly one space is stored as JSON null.
            String vnmr = this.getString(this.getColumnIndex("range"));
            vnmr = (vnmr == null) ? "" : vnmr;
            properties.addProperty("valnmr", vnmr.equals(" ") ? null : vnmr);

            String structure = this.getString(this.getColumnIndex("structure"));
            structure = (structure == null) ? "" : structure;
            // One trailing period is dropped, so "Tower." becomes "Tower".
            if (structure.length() > 0 && structure.endsWith(".")) {
                structure = structure.substring(0, structure.length() - 1);
            }
            properties.addProperty("structureLNM", structure);

            String remarks = this.getString(this.getColumnIndex("remarks"));
            remarks = remarks == null ? "" : remarks;
            properties.addProperty("remarksLNM", remarks);

            String status = this.getString(this.getColumnIndex("statusstr"));
            status = status == null ? "" : status;

            // The slash-separated status list is made readable. A trailing slash is removed first,
            // then the other slashes become ", ", so "Off station/Damaged/" becomes "Off station,
            // Damaged".
            if (status.length() > 0) {
                if (status.endsWith("/")) {
                    status = status.substring(0, status.length() - 1);
                }

                status = status.replaceAll("/", ", ");
            }
            properties.addProperty("statusLNM", status);

            HashMap<String, Object> symbolInfo = null;

            String symbolType = this.getString(this.getColumnIndex("symbtype"));

            // A null, empty or unknown symbtype leaves symbolInfo null, so the code falls back to
            // the PILPNT entry below.
            if (symbolType != null && symbolType.length() > 0) {
                Log.d(TAG, "found value " + symbolType);
                symbolInfo = symbolMap.get(symbolType);
            }

            if (symbolInfo == null) {

                Log.d(TAG, "symbolinfo null symbol ");

                if (symbolMap == null)
                    Log.d(TAG, "symbolMap null ");


                symbolInfo = symbolMap.get("PILPNT");
            }

            // The symbtype property holds the drawable name (for example "lnm_piles1" in the
            // fallback case), not the raw database code.
            String icon = (String) symbolInfo.get("NAME");
            properties.addProperty("symbtype", icon);

            // Stores offset as [OX, OY] and minzoom as MINZ from the chosen entry. Example: BOYISD
            // gives [4.0, -39.0] and minzoom 9.
            JsonArray offset = new JsonArray();
            offset.add((Float) symbolInfo.get("OX"));
            offset.add((Float) symbolInfo.get("OY"));
            properties.add("offset", offset);
            properties.addProperty("minzoom", (Integer) symbolInfo.get("MINZ"));

            JsonArray offsetNumber = new JsonArray();

            // Codes starting with "BCNLAT" get a number offset of [0.4, -1], and every other code,
            // including null, gets [0.6, -1].
            if (symbolType != null && symbolType.startsWith("BCNLAT")) {
                offsetNumber.add(0.4);
                offsetNumber.add(-1);
            } else {
                offsetNumber.add(0.6);
                offsetNumber.add(-1);
            }

            properties.add("offsetNumber", offsetNumber);
            
            // A non-empty statusicon must be a key of symbolMap. If it is not, the lookup returns
            // null, the NAME read throws, and getFeaturesForBounds logs and skips that row. An
            // empty or null statusicon gives status "-1" and an empty statusIcon.
            String statusIcon = this.getString(this.getColumnIndex("statusicon"));
            Log.d(TAG, "Status icon");
            if (statusIcon != null && statusIcon.length() > 0) {
                Log.d(TAG, "found value " + statusIcon);
                properties.addProperty("status", statusIcon.toLowerCase());
                properties.addProperty("statusIcon", (String) symbolMap.get(statusIcon).get("NAME"));
            } else {
                properties.addProperty("status", "-1");
                properties.addProperty("statusIcon", "");}

            String buoynum = this.getString(this.getColumnIndex("buoynum"));
            buoynum = buoynum != null ? buoynum : "";
            properties.addProperty("buoynum", buoynum);

            // Point.fromLngLat takes longitude first, matching the londd and latdd order above.
            return Feature.fromGeometry(Point.fromLngLat(lng, lat), properties, featureId);
        }

    }

    /**
     * Wraps cursors over the lnm joins. centlat and centlon are optional: when the query did not
     * select them, getColumnIndex returns -1 and both values stay null.
     */
    public class LNMInfoCursor extends CursorWrapper {
        public LNMInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null when not on a row. Otherwise it passes the raw text columns to USCGLNMInfo.
         * A null lnmtype makes that constructor throw, because it calls equalsIgnoreCase on the
         * type.
         */
        public USCGLNMInfo getUSCGLNMInfo() {
            if (this.isBeforeFirst() || this.isAfterLast())
                return null;

            String type = this.getString(this.getColumnIndex("lnmtype"));
            String title = this.getString(this.getColumnIndex("lnmtitle"));
            String description = this.getString(this.getColumnIndex("lnmdesc"));
            int longitudeIdx = this.getColumnIndex("centlon");
            String longitude = (longitudeIdx > -1) ? this.getString(longitudeIdx) : null;
            int latitudeIdx = this.getColumnIndex("centlat");
            String latitute = (latitudeIdx > -1) ? this.getString(latitudeIdx) : null;

            // Latitude is passed before longitude, matching the constructor's mLat, mLon order.
            return new USCGLNMInfo(title, description, type, latitute, longitude);
        }

    }

    /**
     * One notice. Its type code is mapped to the category name that getJsonAtCoord uses as a JSON
     * key. Its display fields are rewritten only when the notice is valid.
     */
    public class USCGLNMInfo {
        String mTitle;
        String mDescription;
        String mType;
        boolean isValid;
        String mJson;
        String mLat;
        String mLon;

        public USCGLNMInfo(String title, String description, String type, String mLat, String mLon) {
            mTitle = title;
            mDescription = description;
            String sortDescription = "";

            // Codes "1" to "5" map to the five categories. Any other code leaves mType empty,
            // which marks the notice as invalid below.
            if (type.equalsIgnoreCase("1")) {
                mType = "advancednotice";
                sortDescription = "Adv. Notice";
            } else if (type.equalsIgnoreCase("2")) {
                mType = "general";
                sortDescription = "General";
            } else if (type.equalsIgnoreCase("3")) {
                mType = "shoaling";
                sortDescription = "Shoaling";
            } else if (type.equalsIgnoreCase("4")) {
                mType = "dredging";
                sortDescription = "Dredging";
            } else if (type.equalsIgnoreCase("5")) {
                mType = "events";
                sortDescription = "Events";
            } else {
                mType = "";
            }

            // Valid only when title, description and category are all non-empty. mJson is built
            // from the raw title, before the bold tags are stripped. Example: type "3", title
            // "<b>Shoal</b>", description "Depth 4ft" give mJson {"shoaling":"<b>Shoal</b> <br/>
            // Depth 4ft"}, mTitle "Shoal" and mDescription "LNM - Shoaling".
            if (mTitle != null && mTitle.length() > 0 && mDescription != null && mDescription.length() > 0 && mType.length() > 0) {
                isValid = true;
                String desc = mTitle + " <br/> " + mDescription;
                JSONObject json = new JSONObject();
                try {
                    json.put(mType, desc);
                    mJson = json.toString();
                } catch (JSONException e) {
                    isValid = false;
                    mJson = null;
                }

                // Only the title shown in lists is cleaned. The asterisks are escaped because
                // replaceAll takes a regex, so each run of four asterisks is removed.
                mTitle = mTitle.replaceAll("<b>", "");
                mTitle = mTitle.replaceAll("</b>", "");
                mTitle = mTitle.replaceAll("\\*\\*\\*\\*", "");

                // The full description text now lives only in mJson; this field is replaced with a
                // short category label.
                mDescription = "LNM - " + sortDescription;
                // Coordinates are kept only for valid notices, so invalid ones leave mLat and mLon
                // null.
                this.mLat = mLat;
                this.mLon = mLon;

            } else
                isValid = false;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getType() {
            return mType;
        }

        public String getJson() {
            return mJson;
        }

        public boolean getIsValid() {
            return isValid;
        }

        /**
         * Double.valueOf throws on a null or non-numeric string, so call this only for valid
         * notices from a query that selected centlon (and centlat for getLatitude).
         */
        public double getLongitude() {
            return Double.valueOf(mLon);
        }

        public double getLatitude() {
            return Double.valueOf(mLat);
        }

    }

    /**
     * Returns the navaids whose index box overlaps the bounds. A box overlaps when xmax >= west,
     * xmin <= east, ymax >= south and ymin <= north. The result is an empty collection when the
     * database is unavailable or the cursor fails at once.
     */
    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel) {

        Log.d(TAG, "Called getFeturesForBound");
        List<Feature> features = new ArrayList<>();
        Feature feature;

        Cursor cursor;
        // The finally block releases the lock even if rawQuery throws; in that case the exception
        // leaves this method.
        SQLiteDatabase cgdb = CGDatabaseHelper.get().getAndLockCG_DB();

        if (cgdb != null) {
            // query the navaids whose geometry index intersects the bounds
            try {
                // The bound values are written into the SQL as decimal text. Rows are matched
                // through the index table's pkid, which is compared with OGC_FID.
                cursor = cgdb.rawQuery("SELECT OGC_FID" +
                        ",GEOMETRY" +
                        ",londd" +
                        ",latdd" +
                        ",navname" +
                        ",range" +
                        ",structure" +
                        ",remarks" +
                        ",statusstr" +
                        ",symbtype" +
                        ",district" +
                        ",llnr" +
                        ",statusicon" +
                        ",buoynum" +
                        " FROM lnmnavaids WHERE OGC_FID IN (SELECT pkid FROM idx_lnmnavaids_GEOMETRY WHERE xmax>= " + bounds.getLonWest() +
                        " AND xmin<= " + bounds.getLonEast() +
                        " AND ymax>= " + bounds.getLatSouth() +
                        " AND ymin<= " + bounds.getLatNorth() + ")", null);
            } finally {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        } else {
            cursor = null;
        }

        if (cursor != null) {

            NavaidsInfoCursor navaidCursor = new NavaidsInfoCursor(cursor);

            try {
                Log.d(TAG, "Cursor count " + cursor.getCount());
                // On an empty cursor, moveToFirst leaves the position after the last row, so the
                // loop does not run.
                navaidCursor.moveToFirst();
                while (!navaidCursor.isAfterLast()) {

                    feature = null;
                    // An error on one row is logged and only that row is dropped. The outer catch
                    // handles errors while moving the cursor, closes it, and keeps the features
                    // gathered so far.
                    try {
                        feature = navaidCursor.getNavaidFeature();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to read navaid row", e);
                    }
                    if (feature != null) {
                        features.add(feature);
                    }
                    navaidCursor.moveToNext();
                }
                navaidCursor.close();
            } catch (Exception e) {
                Log.d(TAG, "Error while selecting navaid " + e.getMessage());
                navaidCursor.close();
            }
        } else {
            Log.d(TAG,"Cursor Navaid null");
        }

        return FeatureCollection.fromFeatures(features);
    }

    @Override
    public FeatureCollection getFeaturesForTile(int x, int y, int z) {
        return null;
    }

    @Override
    public int getFeatureType() {
        return 0;
    }

    /**
     * Each word of strPart, split on single spaces, adds one "lnm.lnmdesc LIKE ?" condition with
     * the argument "%word%". Empty pieces from repeated spaces are skipped. Example: "ice  bridge"
     * gives two conditions with the arguments "%ice%" and "%bridge%". A null or empty strPart
     * leaves only the join, which matches every linked notice. Returns null when the database is
     * unavailable; otherwise the caller owns the cursor and must close it.
     */
    public LNMInfoCursor queryUSCGLNMListByName(String strPart) {
        Cursor cursor;
        SQLiteDatabase cgdb = CGDatabaseHelper.get().getAndLockCG_DB();
        if (cgdb == null)
            return null;
        String query = "SELECT charts.centlat, " +
                "charts.centlon, " +
                "lnm.lnmtype, " +
                "lnm.lnmtitle, " +
                "lnm.lnmdesc" +
                " FROM charts, " +
                "lnm2chart, " +
                "lnm" +
                " WHERE (";
        List<String> args = new ArrayList<>();
        if (strPart != null && strPart.length() > 0) {

            String[] strArray = strPart.split(" ");

            for (String item : strArray) {
                if (item.length() != 0) {
                    // each word must appear in the description
                    query += " lnm.lnmdesc LIKE ? AND";
                    args.add("%" + item + "%");
                }
            }
        }

        // There is no DISTINCT, so a notice linked to several charts comes back once per chart,
        // each time with that chart's centlat and centlon.
        query += " charts.chart = lnm2chart.chartid AND lnm2chart.lnmid = lnm.lnmid)";

        try {
            cursor = cgdb.rawQuery(query, args.toArray(new String[0]));
        } finally {
            CGDatabaseHelper.get().unlockCG_DB();
        }
        // These rows include centlat and centlon, so valid notices from this cursor can use
        // getLatitude and getLongitude.
        return new LNMInfoCursor(cursor);
    }

    /**
     * Collects every valid notice linked to a chart near the point. Each notice's "title <br/>
     * description" is appended under its category, with entries in one category separated by
     * "<br/><br/><br/> ". Example: two shoaling notices A and B give "shoaling":"A<br/><br/><br/>
     * B", and the other four keys stay "". Returns null when the database is unavailable or no
     * valid notice is found.
     */
    public String getJsonAtCoord(myGeoPoint pt) {

        JSONObject result = new JSONObject();
        try {
            // Adding all five category keys first means the getString below always finds the key
            // of a valid notice's type.
            result.put("general", "");
            result.put("advancednotice", "");
            result.put("shoaling", "");
            result.put("dredging", "");
            result.put("events", "");
        } catch (JSONException e) {
            return null;
        }

        boolean noDataOfCoord = true;

        Cursor cursor = null;
        SQLiteDatabase cgdb = CGDatabaseHelper.get().getAndLockCG_DB();


        if (cgdb != null) {
            // The search box is the point ± 0.0001 degrees on each axis, so charts whose index box
            // touches that small square match.
            final double howFarFromCoord = 0.0001;

            // make a query to the chart for the one selected coords of passed point
            try {
                // DISTINCT merges notices reached through several charts when their type, title
                // and description are all equal.
                cursor = cgdb.rawQuery("SELECT DISTINCT lnm.lnmtype, " +
                        "lnm.lnmtitle, " +
                        "lnm.lnmdesc" +
                        " FROM charts, " +
                        "lnm2chart, " +
                        "lnm" +
                        " WHERE charts.OGC_FID IN (SELECT pkid FROM idx_charts_GEOMETRY WHERE xmax>= " + (pt.getLongitude() - howFarFromCoord) +
                        " AND xmin<= " + (pt.getLongitude() + howFarFromCoord) +
                        " AND ymax>= " + (pt.getLatitude() - howFarFromCoord) +
                        " AND ymin<= " + (pt.getLatitude() + howFarFromCoord) + ")" +
                        " AND charts.chart = " +
                        "lnm2chart.chartid AND " +
                        "lnm2chart.lnmid = " +
                        "lnm.lnmid", null);
            } finally {
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if (cursor != null) {
            LNMInfoCursor notmCursor = new LNMInfoCursor(cursor);

            try {
                notmCursor.moveToFirst();
                while (!notmCursor.isAfterLast()) {

                    USCGLNMInfo info = notmCursor.getUSCGLNMInfo();
                    if (info != null && info.getIsValid()) {
                        noDataOfCoord = false;

                        // getString is safe here because a valid notice's type is always one of
                        // the five keys added above.
                        String str = result.getString(info.getType());

                        // mJson is parsed again to get back the "title <br/> description" text
                        // stored under the category key.
                        JSONObject json = new JSONObject(info.getJson());

                        String value = str.length() > 0 ? str + "<br/><br/><br/> " : "";
                        value += json.getString(info.getType());
                        result.put(info.getType(), value);
                    }

                    notmCursor.moveToNext();
                }
                notmCursor.close();

            } catch (Exception e) {

                // A failure, such as a null lnmtype, stops the loop. The text gathered so far is
                // still returned if at least one notice was already valid.
                notmCursor.close();
            }
        }

        return noDataOfCoord ? null : result.toString();
    }

    /**
     * Looks up each symbolMap NAME as a drawable in the app package and decodes it, keying the
     * result by NAME. Entries that share a NAME are decoded again but stored once. A bitmap that
     * decodes to null is left out of the result.
     */
    public HashMap<String, Bitmap> allSymbols() {
        Iterator iter = symbolMap.values().iterator();
        Bitmap bmpIcon;
        // The capacity of 15 only sizes the map at the start; it grows as needed.
        HashMap<String, Bitmap> gRet = new HashMap<>(15);


        while (iter.hasNext()) {

            HashMap<String, Object> item = (HashMap<String, Object>) iter.next();

            int resId = ApplicationContextProvider.getContext().getResources().getIdentifier((String) item.get("NAME"),
                    "drawable",
                    ApplicationContextProvider.getContext().getPackageName());
            bmpIcon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),
                    resId);
            if (bmpIcon != null)
                gRet.put((String) item.get("NAME"), bmpIcon);

        }

        return gRet;
    }

}
