/*
 * Turns rows of a local SQLite database into map data for one layer: each row of one of three
 * tables (points, lines or areas, picked by the inherited dataType) becomes a GeoJSON Feature or a
 * CGDataInfo record with a symbol code, title, description and image URL. The map side asks for
 * icon, line, colour and pattern styles keyed by symbol code, and the row readers in CGInfoCursor
 * produce the symbol values those keys must match. Each query gets the database from
 * Sail250DatabaseHelper's getAndLockCG_DB and, once a database was returned, calls unlockCG_DB
 * right after rawQuery returns or throws, before any row is read. Search helpers run a name or
 * MMSI query and hand back either a wrapped cursor or a list built from it. Whether anything is
 * shown, and at what icon size, comes from shared preferences.
 */
package com.ixvimex.sail250;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sail250DataManager extends LocalDataManager {

    private static final String TAG = "Sail250DataManager";

    /**
     * Symbol codes. A row's type column gives the symbol directly. On top of that, a buoy row (11)
     * with a positive colour is remapped to 13 plus the colour, which lands in 14 to 25 for
     * colours 1 to 12, and a ship row (2) whose ship type is 2 becomes 26. The style, colour and
     * label switches below are all keyed on these numbers, so a changed value has to be changed in
     * every switch.
     */
    public static final int S250_DATA_TYPE_DEFAULT = 0;
    public static final int S250_DATA_TYPE_SPECTATOR = 1;
    public static final int S250_DATA_TYPE_SHIP = 2;
    public static final int S250_DATA_TYPE_STAGING = 3;
    public static final int S250_DATA_TYPE_AID = 4;
    public static final int S250_DATA_TYPE_MIL_SECUR = 5;
    public static final int S250_DATA_TYPE_MIL_VESSEL = 6;
    public static final int S250_DATA_TYPE_NOTICES = 7;
    public static final int S250_DATA_TYPE_WEATHER = 8;
    public static final int S250_DATA_TYPE_HELP = 9;
    public static final int S250_DATA_TYPE_LANDING = 10;
    public static final int S250_DATA_TYPE_BUOY = 11;
    public static final int S250_DATA_TYPE_WAYPOINT = 12;
    public static final int S250_DATA_TYPE_ROUTE = 13;
    public static final int S250_DATA_TYPE_BUOY_RED = 14;
    public static final int S250_DATA_TYPE_BUOY_BLUE = 15;
    public static final int S250_DATA_TYPE_BUOY_WHITE = 16;
    public static final int S250_DATA_TYPE_BUOY_PINK = 17;
    public static final int S250_DATA_TYPE_BUOY_YELLOW = 18;
    public static final int S250_DATA_TYPE_BUOY_GREEN = 19;
    public static final int S250_DATA_TYPE_BUOY_RED_BLUE = 20;
    public static final int S250_DATA_TYPE_BUOY_GREEN_WHITE = 21;
    public static final int S250_DATA_TYPE_BUOY_ORANGE = 22;
    public static final int S250_DATA_TYPE_BUOY_BLACK_WHITE = 23;
    public static final int S250_DATA_TYPE_BUOY_BLUE_WHITE = 24;
    public static final int S250_DATA_TYPE_BUOY_RED_WHITE = 25;
    public static final int S250_DATA_TYPE_TALLSHIP = 26;
    public static final int S250_DATA_TYPE_SECURITY_ZONE = 27;

    /**
     * Exclusive upper bound for the loops in iconMapping and colorMapping; a code at or above it
     * gets neither an icon entry nor a colour entry, so a new code must sit below it.
     */
    public static final int S250_DATA_TYPE_NOTUSED = 28;


    @Override
    public String getPrefix () {
        // Prefix of the style keys built in iconMapping and lineMapping, so symbol 14 gets the
        // icon key "S250_14_I" and symbol 13 the line key "S250_13_P".
        return "S250_";
    }

    @Override
    public float iconZoomFactor(Context context) {
        // Reads the app's private preference file through the given context; the stored icon size
        // defaults to 30 when never set.
        SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int iconSize = prefs.getInt("Sail250IconSize", 30);
        // Turns the size into a scale with one decimal: (70 + size) / 10 is rounded to a whole
        // number and divided by 10. The default 30 gives round(10.0) / 10 = 1.0, size 45 gives
        // round(11.5) = 12 and so 1.2, and size 0 gives 0.7.
        float value = Math.round((70 + iconSize) / 10.0f) / 10.0f;
        return value;
    }

    @Override
    public boolean displayData() {

        // Data is shown only when both the layer switch and its data switch are on; both default
        // to false, so with neither key stored nothing is shown.
        boolean display = mPrefs.getBoolean("Sail250Display", false);
        if (!display)
            return false;
        boolean displayData = mPrefs.getBoolean("Sail250DisplayData", false);
        if (!displayData)
            return false;
        return true;
    }

    @Override
    public String titleForSymbol (Context context, int symbol) {
        String type = "";
        if (symbol == S250_DATA_TYPE_SPECTATOR)
            type = context.getString(R.string.ac_hazard);
        if (symbol == S250_DATA_TYPE_DEFAULT)
            type = context.getString(R.string.info);
        if (symbol == S250_DATA_TYPE_SHIP)
            type = context.getString(R.string.navnotices_regulation);
        // Whatever symbol is passed, the result is the fixed layer title from title().
        return title();
    }

    private String title() {
        return "Sail4th 250";
    }

    @Override
    public Map<String, String> iconMapping(Context context) {
        // An entry is made only for codes whose imageForSymbol drawable is non-null, which with
        // that switch are 0, 1, 2, 4, 12 and 14 to 27; codes such as 3, 10 or 13 get none. Each
        // drawable is loaded here just to test it for null. The LinkedHashMap keeps the codes in
        // ascending order, and each value has the form "S250_<code>_I".
        Map<String, String> styleMap = new LinkedHashMap<String, String>();
        for (int i = 0; i < S250_DATA_TYPE_NOTUSED; i++) {
            Drawable drawable = imageForSymbol(context, i);
            if (drawable != null) {
                String key = String.valueOf(i);
                String value = getPrefix() + String.valueOf(i) + "_I";
                styleMap.put(key, value);
            }
        }
        return styleMap;
    }

    @Override
    public Map<String, String> lineMapping(Context context) {
        // Only spectator (1) and route (13) get a line style: "1" maps to "S250_1_P" and "13" to
        // "S250_13_P", and every other code has no entry.
        Map<String, String> stileMap = new LinkedHashMap<String, String>();
        stileMap.put(String.valueOf(S250_DATA_TYPE_SPECTATOR), getPrefix() + String.valueOf(S250_DATA_TYPE_SPECTATOR) + "_P");
        stileMap.put(String.valueOf(S250_DATA_TYPE_ROUTE), getPrefix() + String.valueOf(S250_DATA_TYPE_ROUTE) + "_P");
        return stileMap;
    }

    @Override
    public Map<String, Integer> colorMapping(Context context) {
        // Unlike iconMapping, every code from 0 to 27 gets an entry, because getColorForSymbol
        // falls back to grey for codes it does not list.
        Map<String, Integer> colorMap = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < S250_DATA_TYPE_NOTUSED; i++) {
            int color = getColorForSymbol(i);
            String key = String.valueOf(i);
            colorMap.put(key, color);
        }
        return colorMap;
    }

    @Override
    public Drawable imageForSymbol(Context context, int symbol) {
        Drawable image = null;
        // Codes without a case (3, 5 to 11, 13, and any value outside the constants) return null,
        // and iconMapping relies on that null to leave them out. Spectator and ship share the
        // anchor drawable, and the default and security zone codes share the empty square.
        switch (symbol) {
            case S250_DATA_TYPE_WAYPOINT:
                image = context.getDrawable(R.drawable.wp250);
                break;
            case S250_DATA_TYPE_BUOY_RED:
                image = context.getDrawable(R.drawable.b250_1);
                break;
            case S250_DATA_TYPE_BUOY_BLUE:
                image = context.getDrawable(R.drawable.b250_2);
                break;
            case S250_DATA_TYPE_BUOY_WHITE:
                image = context.getDrawable(R.drawable.b250_3);
                break;
            case S250_DATA_TYPE_BUOY_PINK:
                image = context.getDrawable(R.drawable.b250_4);
                break;
            case S250_DATA_TYPE_BUOY_YELLOW:
                image = context.getDrawable(R.drawable.b250_5);
                break;
            case S250_DATA_TYPE_BUOY_GREEN:
                image = context.getDrawable(R.drawable.b250_6);
                break;
            case S250_DATA_TYPE_BUOY_RED_BLUE:
                image = context.getDrawable(R.drawable.b250_7);
                break;
            case S250_DATA_TYPE_BUOY_GREEN_WHITE:
                image = context.getDrawable(R.drawable.b250_8);
                break;
            case S250_DATA_TYPE_BUOY_ORANGE:
                image = context.getDrawable(R.drawable.b250_9);
                break;
            case S250_DATA_TYPE_BUOY_BLACK_WHITE:
                image = context.getDrawable(R.drawable.b250_10);
                break;
            case S250_DATA_TYPE_BUOY_BLUE_WHITE:
                image = context.getDrawable(R.drawable.b250_11);
                break;
            case S250_DATA_TYPE_BUOY_RED_WHITE:
                image = context.getDrawable(R.drawable.b250_12);
                break;
            case S250_DATA_TYPE_AID:
                image = context.getDrawable(R.drawable.sail250_emergency);
                break;
            case S250_DATA_TYPE_SPECTATOR:
            case S250_DATA_TYPE_SHIP:
                image = context.getDrawable(R.drawable.sail250_anchor);
                break;
            case S250_DATA_TYPE_TALLSHIP:
                image = context.getDrawable(R.drawable.tallship);
                break;
            case S250_DATA_TYPE_DEFAULT:
                image = context.getDrawable(R.drawable.square_empty);
                break;
            case S250_DATA_TYPE_SECURITY_ZONE:
                image = context.getDrawable(R.drawable.square_empty);
                break;
        }
        return image;
    }

    @Override
    public int getColorForSymbol(int symbol) {
        // All colours are fully opaque. Only staging, landing, spectator, ship, military security
        // and security zone have their own colour; every other code, including each buoy code,
        // route and tall ship, gets mid grey (128, 128, 128).
        switch (symbol) {
            case S250_DATA_TYPE_STAGING:
                return Color.argb(255, 17, 88, 243);
            case S250_DATA_TYPE_LANDING:
                return Color.argb(255, 243, 243, 17);
            case S250_DATA_TYPE_SPECTATOR:
                return Color.argb(255, 73, 184, 8);
            case S250_DATA_TYPE_SHIP:
                return Color.argb(255, 140, 0, 140);
            case S250_DATA_TYPE_MIL_SECUR:
                return Color.argb(255, 243, 8, 60);
            case S250_DATA_TYPE_SECURITY_ZONE:
                return Color.argb(255, 255, 180, 0);
            default:
                return Color.argb(255, 128, 128, 128);
        }
    }

    @Override
    public Drawable imageForPattern(Context context, int symbol) {
        // Route lines get the second pattern and every other code, unknown ones included, the
        // first, so a pattern is handed out for any code.
        Drawable pattern;
        if (symbol == S250_DATA_TYPE_ROUTE)
            pattern = context.getDrawable(R.drawable.sail250_pattern_2);
        else
            pattern = context.getDrawable(R.drawable.sail250_pattern_1);
        return pattern;
    }

    @Override
    public boolean isAreaVisible () {
        // Uses the application-wide context rather than a passed one, and treats a never-stored
        // key as visible.
        SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("Sail250Icon", true);
    }


    // Point, Lines or Polygons
    public String getTableName() {
        // Depends on the inherited dataType; for any other value the result is null, and the
        // feature methods then return an empty collection before touching the database.
        String tableName = null;
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            tableName = "sail4th250_p";
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            tableName  =  "sail4th250_l";
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            tableName  =  "sail4th250_a";
        return  tableName;
    }


    @Override
    public FeatureCollection getFeaturesForObject (MapObject object) {
        // Looks up the one row whose OGC_FID equals the object's "identifier" value and converts
        // it with CGInfoCursor.getCGFeature; the result holds at most the features built from the
        // matching rows.
        List<Feature> features = new ArrayList<Feature>();
        String tableName = getTableName();
        String identifier = null;
        // When the object carries no identifier the value stays null and is still passed on as the
        // query argument.
        JsonElement obj = object.getAdditionalInfo().get("identifier");
        if (obj != null)
            identifier = object.getAdditionalInfo().get("identifier").getAsString();
        // This check runs before the lock is taken, so returning here needs no unlock.
        if ( tableName == null )
            return FeatureCollection.fromFeatures(features);

        // getAndLockCG_DB takes the lock; when it returned a database, the try below releases it
        // on success right after rawQuery and on failure in the catch.
        SQLiteDatabase db = Sail250DatabaseHelper.get().getAndLockCG_DB();
        Cursor cursor = null;
        if (db != null)
        {
            try {
                // The identifier is bound as a query parameter instead of being concatenated into
                // the SQL text.
                String q = "SELECT OGC_FID,GEOMETRY, ship, name, id, " +
                                "type, colour, shiptype, nation, agency, " +
                                "length, beam, draft, radius, depth, " +
                                "seabed, coursetrue, speed, landmark, date, " +
                                "distance, totaltime, descriptio, notes, notes1, " +
                        "notes2, notes3, notes4, image, decimal_lo, " +
                        "decimal_la " +
                        "FROM " + tableName + " WHERE OGC_FID = ?";
                cursor = db.rawQuery(q,new String[]{identifier});
                // The lock is released as soon as the cursor exists, so the rows below are read
                // without holding it.
                Sail250DatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                Log.d("Sail250DataManager", "Exception while querying features Sail250 " + e.getMessage());
                Sail250DatabaseHelper.get().unlockCG_DB();
            }
        }
        // A null cursor, from no database or a failed query, falls straight through to an empty
        // collection.
        if (cursor != null) {
                //convert cursor to cgInfoCursor
                 CGInfoCursor infoCursor = new CGInfoCursor(cursor);
                  try {
                        // Walks each returned row; rows that getCGFeature rejects (no geometry, no
                        // type, negative type) are skipped rather than ending the loop. The cursor
                        // is closed both after the last row and when reading throws.
                        infoCursor.moveToFirst();
                        Log.d("Sail250DataManager", "DBGLOCAL cursor has " + infoCursor.getCount());
                        while (!infoCursor.isAfterLast()) {
                            Feature f = infoCursor.getCGFeature();
                            if (f != null)
                                features.add(f);
                            infoCursor.moveToNext();
                        }
                        infoCursor.close();
                    } catch (Exception e) {
                        Log.d("Sail250DataManager", "Exception while reading features Sail250 " + e.getMessage());
                        infoCursor.close();
                    }
                }
        return FeatureCollection.fromFeatures(features);
    }

    @Override
    public FeatureCollection getAllFeatures () {
        // Returns every visible row of the current table, each built the same way as in
        // getFeaturesForObject, with the same lock and cursor handling.
        List<Feature> features = new ArrayList<Feature>();
        String tableName = getTableName();
        if ( tableName == null )
            return FeatureCollection.fromFeatures(features);
        String indexName = "idx_" + tableName + "_GEOMETRY";

        SQLiteDatabase db = Sail250DatabaseHelper.get().getAndLockCG_DB();
        Cursor cursor = null;
        if (db != null)
            try {
                // Rows with a NULL visibility are left out as well, since an SQL comparison with
                // NULL is never true.
                String q = "SELECT OGC_FID,GEOMETRY, ship, name, id, " +
                        "type, colour, shiptype, nation, agency, " +
                        "length, beam, draft, radius, depth, " +
                        "seabed, coursetrue, speed, landmark, date, " +
                        "distance, totaltime, descriptio, notes, notes1, " +
                        "notes2, notes3, notes4, image, decimal_lo, " +
                        "decimal_la, visibility " +
                        "FROM " + tableName + " WHERE visibility != 0";
                cursor = db.rawQuery(q,null);
                Sail250DatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                 // A failed query still releases the lock and leaves the cursor null, so the
                 // result is an empty collection and nothing is logged.
                 Sail250DatabaseHelper.get().unlockCG_DB();
            }
        if (cursor != null) {
                //convert cursor to cgInfoCursor
                CGInfoCursor infoCursor = new CGInfoCursor(cursor);
                try {
                    infoCursor.moveToFirst();
                    while (!infoCursor.isAfterLast()) {
                        Feature f = infoCursor.getCGFeature();
                            if (f != null)
                                features.add(f);
                        infoCursor.moveToNext();
                    }
                    infoCursor.close();
                } catch (Exception e) {
                    infoCursor.close();
                }
            }
        return FeatureCollection.fromFeatures(features);
    }


    /**
     * Non-static inner class, so each instance reads the outer manager's dataType, table name and
     * type labels when shaping rows; build it from the manager that ran the query. Both row
     * readers work only on the current row, leave the position alone, and return null when the
     * cursor is before the first or after the last row.
     */
    public class CGInfoCursor extends CursorWrapper
    {

        public CGInfoCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Builds a GeoJSON Feature from the current row: the GEOMETRY blob supplies the shape and
         * a JsonObject collects the properties that createFeatureFromData attaches. Each optional
         * column is found by name and read only when present and non-NULL, so a table lacking,
         * say, a radius column just omits that line of the description.
         */
        public Feature getCGFeature() {
            if (isBeforeFirst() || isAfterLast())
                return null;
            Context context = ApplicationContextProvider.getContext();
            byte[] geometry = getBlob(getColumnIndex("GEOMETRY"));
            // A row without geometry cannot be drawn, so it yields no feature at all.
            if (geometry == null)
                return  null;
            JsonObject obj = new JsonObject();
            String identifier = getString(getColumnIndex("OGC_FID")) ;
            String shipName = null;
            int sNameIdx = getColumnIndex("ship");
            if (sNameIdx != -1 && !isNull(sNameIdx)) {
                shipName = getString(sNameIdx);
            }
            String ship = null;
            // ship keeps only a real ship name for the description, while shipName becomes the
            // title text and may be replaced by the item name below.
            if (shipName == null || shipName.isEmpty())
                shipName = "";
            else
                ship = shipName;
            String itemName = null;
            int nameIdx = getColumnIndex("name");
            if (nameIdx != -1 && !isNull(nameIdx)) {
                itemName = getString(nameIdx);
            }
            // fall back to the item name for the title when there is no ship name
            if (itemName != null && !itemName.isEmpty())
                if ( shipName.isEmpty())
                    shipName = itemName;
            int itemType = -1;
            int itemTypeIdx = getColumnIndex("type");
            // The type column is required: a missing column or a NULL value drops the whole row.
            if (itemTypeIdx != -1 && !isNull(itemTypeIdx)) {
                itemType = getInt(itemTypeIdx);
            }
            else
                return null;
            int colourType = -1;
            int colourIdx = getColumnIndex("colour");
            if (colourIdx != -1 && !isNull(colourIdx))
                colourType = getInt(colourIdx);
            int shipType = -1;
            int shipIdx = getColumnIndex("shiptype");
            if (shipIdx != -1 && !isNull(shipIdx))
               shipType = getInt(shipIdx);

            int symbol = itemType;
            if (symbol < 0)
                return null;
            // A buoy with a positive colour gets a colour code: colour 1 gives 1 + 13 = 14 (red)
            // and colour 12 gives 25 (red and white), while colour 0 or NULL keeps the generic
            // code 11. Colours above 12 run into later codes, e.g. 13 gives 26. A ship with ship
            // type 2 becomes the tall ship code 26; any other ship type stays 2.
            if ( symbol == S250_DATA_TYPE_BUOY && colourType > 0 ) {
                symbol = colourType + 13 ;
            }
            else if ( symbol == S250_DATA_TYPE_SHIP  &&  shipType == 2)
                symbol = S250_DATA_TYPE_TALLSHIP;


            // The title is the name, " - ", then the type text; a ship "Eagle" with code 26 gives
            // "Eagle - " followed by the tall ship label. With no name the title is the type text
            // alone, which is empty for codes typeDescrForSymbol does not list, such as 0 or 11.
            String type = typeDescrForSymbol(symbol);
            if (shipName.length() > 0)
                type = shipName + " - " + type;

            // The description is built as "Label: value" lines, each followed by a blank line, in
            // a fixed order; each line is added only when its value is non-empty, or positive for
            // the measured values.
            String descr = "";

            if (ship != null && !ship.isEmpty())
                descr += context.getString(R.string.S250_SHIP) + ": " + ship + "\n\n";

            // An empty nation is set back to null after the check below, so the flag image
            // fallback further down only runs for a real nation.
            String nation = null;
            int nationIdx = getColumnIndex("nation");
            if (nationIdx != -1 && !isNull(nationIdx)) {
                nation = getString(nationIdx);
            }
            //add to description field if is not empty
            if (nation != null && !nation.isEmpty())
                descr += context.getString(R.string.S250_NATION) + ": " + nation + "\n\n";
            else
                nation = null;

            String agency = null;
            int agencyIdx = getColumnIndex("agency");
            if (agencyIdx != -1 && !isNull(agencyIdx)) {
                agency = getString(agencyIdx);
            }
            //add to description field if is not empty
            if (agency != null && !agency.isEmpty())
                descr += context.getString(R.string.S250_AGENCY) + ": " + agency + "\n\n";

            // Length, beam, draft and radius start at -1 and are shown only when positive, so 0 or
            // NULL leaves them out. The stored number is multiplied by the feet-to-metre factor
            // before Utility.distanceString formats it; a stored 100 becomes about 30.48.
            double lengthValue = -1.0;
            int lengthIdx = getColumnIndex("length");
            if (lengthIdx != -1 && !isNull(lengthIdx)) {
                lengthValue = getDouble(lengthIdx);
            }
            //add to description field if is not empty
            if (lengthValue > 0)
                descr += context.getString(R.string.length_title) + ": " + Utility.distanceString(lengthValue*0.3048000000012192, false) + "\n\n";

            double beamValue = -1.0;
            int beamIdx = getColumnIndex("beam");
            if (beamIdx != -1 && !isNull(beamIdx)) {
                beamValue = getDouble(beamIdx);
            }
            //add to description field if is not empty
            if (beamValue > 0)
                descr += context.getString(R.string.myboat_beam) + ": " + Utility.distanceString(beamValue*0.3048000000012192, false) + "\n\n";

            double draftValue = -1.0;
            int draftIdx = getColumnIndex("draft");
            if (draftIdx != -1 && !isNull(draftIdx)) {
                draftValue = getDouble(draftIdx);
            }
            //add to description field if is not empty
            if (draftValue > 0)
                descr += context.getString(R.string.myboat_draft) + ": " + Utility.distanceString(draftValue*0.3048000000012192, false) + "\n\n";

            double radiusValue = -1.0;
            int radiusIdx = getColumnIndex("radius");
            if (radiusIdx != -1 && !isNull(radiusIdx)) {
                radiusValue = getDouble(radiusIdx);
            }
            //add to description field if is not empty
            if (radiusValue > 0) {
                Log.d("Sail250DataManager","DEBUGDESC radius " + agency);
                descr += context.getString(R.string.S250_RADIUS) + ": " + Utility.distanceString(radiusValue*0.3048000000012192, false) + "\n\n";
            }

            String depth = null;
            int depthIdx = getColumnIndex("depth");
            if (depthIdx != -1 && !isNull(depthIdx)) {
                depth = getString(depthIdx);
            }
            //add to description field if is not empty
            if (depth != null && !depth.isEmpty())
                descr += context.getString(R.string.depth_value) + ": " + depth + "\n\n";

            String seabed = null;
            int seabedIdx = getColumnIndex("seabed");
            if (seabedIdx != -1 && !isNull(seabedIdx)) {
                seabed = getString(seabedIdx);
            }
            //add to description field if is not empty
            if (seabed != null && !seabed.isEmpty()) {
                Log.d("Sail250DataManager","DEBUGDESC seabed " + seabed);
                descr += context.getString(R.string.S250_SEABED) + ": " + seabed + "\n\n";
            }

            String course = null;
            int courseIdx = getColumnIndex("coursetrue");
            if (courseIdx != -1 && !isNull(courseIdx)) {
                course = getString(courseIdx);
            }
            //add to description field if is not empty
            if (course != null && !course.isEmpty())
                descr += context.getString(R.string.S250_COURSETRUE) + ": " + course+ "\n\n";

            // Speed goes through the speed_value format string with the raw text as its argument,
            // instead of a "Label: value" pair.
            String speed = null;
            int speedIdx = getColumnIndex("speed");
            if (speedIdx != -1 && !isNull(speedIdx)) {
                speed = getString(speedIdx);
            }
            //add to description field if is not empty
            if (speed != null && !speed.isEmpty())
                descr += String.format(context.getString(R.string.speed_value), speed) + "\n\n";

            String landmark = null;
            int landmarkIdx = getColumnIndex("landmark");
            if (landmarkIdx != -1 && !isNull(landmarkIdx)) {
                landmark = getString(landmarkIdx);
            }
            //add to description field if is not empty
            if (landmark != null && !landmark.isEmpty())
                descr += context.getString(R.string.landmark) + ": " + landmark + "\n\n";

            String date = null;
            int dateIdx = getColumnIndex("date");
            if (dateIdx != -1 && !isNull(dateIdx)) {
                date = getString(dateIdx);
            }
            //add to description field if is not empty
            if (date != null && !date.isEmpty())
                descr += context.getString(R.string.order_date) + ": " + date + "\n\n";

            String distance = null;
            int distanceIdx = getColumnIndex("distance");
            if (distanceIdx != -1 && !isNull(distanceIdx)) {
                distance = getString(distanceIdx);
            }
            //add to description field if is not empty
            if (distance != null && !distance.isEmpty())
                descr += context.getString(R.string.distanza_tot) + ": " + distance + "\n\n";

            String totaltime = null;
            int totaltimeIdx = getColumnIndex("totaltime");
            if (totaltimeIdx != -1 && !isNull(totaltimeIdx)) {
                totaltime = getString(totaltimeIdx);
            }
            //add to description field if is not empty
            if (totaltime != null && !totaltime.isEmpty())
                descr += context.getString(R.string.tempo_totale) + ": " + totaltime + "\n\n";

            // This separator is always added, so descr is never empty from here on and the
            // description property is always set below; the free text and the notes follow after
            // these blank lines.
            descr += "\n\n";

            // The free text ends with a single newline, and the five notes columns that follow are
            // appended back to back without any separator between them.
            String description = "";
            int descrIdx = getColumnIndex("descriptio");
            if (descrIdx != -1 && !isNull(descrIdx)) {
                description = getString(descrIdx);
            }
            //add to description field if is not empty
            if (description != null && !description.isEmpty())
                descr += description + "\n";

            String notes = null;
            int notesIdx = getColumnIndex("notes");
            if (notesIdx != -1 && !isNull(notesIdx)) {
                notes = getString(notesIdx);
            }

            if (notes != null && !notes.isEmpty())
                descr += notes ;

            notes = null;
            notesIdx = getColumnIndex("notes1");
            if (notesIdx != -1 && !isNull(notesIdx)) {
                notes = getString(notesIdx);
            }

            if (notes != null && !notes.isEmpty())
                descr += notes ;

            notes = null;
            notesIdx = getColumnIndex("notes2");
            if (notesIdx != -1 && !isNull(notesIdx)) {
                notes = getString(notesIdx);
            }

            if (notes != null && !notes.isEmpty())
                descr += notes ;

            notes = null;
            notesIdx = getColumnIndex("notes3");
            if (notesIdx != -1 && !isNull(notesIdx)) {
                notes = getString(notesIdx);
            }

            if (notes != null && !notes.isEmpty())
                descr += notes ;

            notes = null;
            notesIdx = getColumnIndex("notes4");
            if (notesIdx != -1 && !isNull(notesIdx)) {
                notes = getString(notesIdx);
            }

            if (notes != null && !notes.isEmpty())
                descr += notes ;


            // A non-empty image column wins; otherwise a non-null nation builds a flag URL, so
            // nation "USA" gives ServerBase.FLAGS + "/Other/Flags/USA.png". With neither, no
            // image_url property is set.
            String imageUrl = null;
            int imageIdx = getColumnIndex("image");
            if (imageIdx != -1 && !isNull(imageIdx)) {
                imageUrl = getString(imageIdx);
            }

            if (imageUrl != null && !imageUrl.isEmpty() ) {
                obj.addProperty("image_url", imageUrl);
            } else if (nation != null) {
                String defaultimageUrl = com.ixvimex.constants.ServerBase.FLAGS + "/Other/Flags/"  + nation + ".png";
                obj.addProperty("image_url", defaultimageUrl);
            }

            obj.addProperty("title", type);
            // Only area features carry titleonmap, which is the bare name without the type text.
            if ( dataType == DataSupportedType.DataSupportedTypeAreas) {
                obj.addProperty("titleonmap", shipName);
            }
            obj.addProperty("symbol", symbol);
            if ( descr.length() > 0)
                obj.addProperty("description", descr);
            obj.addProperty("high_zoom", "NO");

            // data_style follows the same dataType choice as getTableName: 0 for points, 1 for
            // lines, 2 for areas.
            if (dataType == DataSupportedType.DataSupportedTypePoints)
                obj.addProperty("data_style", 0);
            else if (dataType == DataSupportedType.DataSupportedTypeLines)
                obj.addProperty("data_style", 1);
            else if (dataType == DataSupportedType.DataSupportedTypeAreas)
                obj.addProperty("data_style", 2);


            // identifier is the OGC_FID text, the same value that getFeaturesForObject binds
            // against OGC_FID when a single row is looked up again.
            obj.addProperty("identifier", identifier);
            obj.addProperty("table_name", getTableName());
            return createFeatureFromData(geometry, identifier, obj);
        }

    /**
     * Applies the same name, symbol, title, description and image rules as getCGFeature, so a
     * change to one must be copied to the other, but fills a CGDataInfo for list results and adds
     * coordinates from decimal_lo and decimal_la. GEOMETRY is not read, so a row without a shape
     * still produces a record; a missing or negative type still returns null.
     */
    public CGDataInfo getCGDataInfo() {
        if (isBeforeFirst() || isAfterLast())
            return null;
        Context context = ApplicationContextProvider.getContext();
        CGDataInfo info = new CGDataInfo();
        info.identifier = getString(getColumnIndex("OGC_FID"));
        info.table_name = getTableName();
        if (dataType == DataSupportedType.DataSupportedTypePoints)
            info.data_style = 0;
        else if (dataType == DataSupportedType.DataSupportedTypeLines)
            info.data_style = 1;
        else if (dataType == DataSupportedType.DataSupportedTypeAreas)
            info.data_style = 2;

        String shipName = null;
        int sNameIdx = getColumnIndex("ship");
        if (sNameIdx != -1 && !isNull(sNameIdx)) {
            shipName = getString(sNameIdx);
        }
        String ship = null;
        if (shipName == null || shipName.isEmpty())
            shipName = "";
        else
            ship = shipName;
        String itemName = null;
        int nameIdx = getColumnIndex("name");
        if (nameIdx != -1 && !isNull(nameIdx)) {
            itemName = getString(nameIdx);
        }

        // fall back to the item name for the title when there is no ship name
        if (itemName != null && !itemName.isEmpty())
            if ( shipName.isEmpty())
                shipName = itemName;
        int itemType = -1;
        int itemTypeIdx = getColumnIndex("type");
        if (itemTypeIdx != -1 && !isNull(itemTypeIdx)) {
            itemType = getInt(itemTypeIdx);
        }
        else
            return null;
        int colourType = -1;
        int colourIdx = getColumnIndex("colour");
        if (colourIdx != -1 && !isNull(colourIdx))
            colourType = getInt(colourIdx);
        int shipType = -1;
        int shipIdx = getColumnIndex("shiptype");
        if (shipIdx != -1 && !isNull(shipIdx))
            shipType = getInt(shipIdx);

        int symbol = itemType;
        if (symbol < 0)
            return null;
        if ( symbol == S250_DATA_TYPE_BUOY && colourType > 0 ) {
            symbol = colourType + 13 ;
        }
        else if ( symbol == S250_DATA_TYPE_SHIP  &&  shipType == 2)
            symbol = S250_DATA_TYPE_TALLSHIP;


        String type = typeDescrForSymbol(symbol);
        if (shipName.length() > 0)
            type = shipName + " - " + type;

        String descr = "";

        if (ship != null && !ship.isEmpty())
            descr += context.getString(R.string.S250_SHIP) + ": " + ship + "\n\n";

        String nation = null;
        int nationIdx = getColumnIndex("nation");
        if (nationIdx != -1 && !isNull(nationIdx)) {
            nation = getString(nationIdx);
        }
        //add to description field if is not empty
        if (nation != null && !nation.isEmpty())
            descr += context.getString(R.string.S250_NATION) + ": " + nation + "\n\n";
        else
            nation = null;

        String agency = null;
        int agencyIdx = getColumnIndex("agency");
        if (agencyIdx != -1 && !isNull(agencyIdx)) {
            agency = getString(agencyIdx);
        }
        //add to description field if is not empty
        if (agency != null && !agency.isEmpty())
            descr += context.getString(R.string.S250_AGENCY) + ": " + agency + "\n\n";

        double lengthValue = -1.0;
        int lengthIdx = getColumnIndex("length");
        if (lengthIdx != -1 && !isNull(lengthIdx)) {
            lengthValue = getDouble(lengthIdx);
        }
        //add to description field if is not empty
        if (lengthValue > 0)
            descr += context.getString(R.string.length_title) + ": " + Utility.distanceString(lengthValue*0.3048000000012192, false) + "\n\n";

        double beamValue = -1.0;
        int beamIdx = getColumnIndex("beam");
        if (beamIdx != -1 && !isNull(beamIdx)) {
            beamValue = getDouble(beamIdx);
        }
        //add to description field if is not empty
        if (beamValue > 0)
            descr += context.getString(R.string.myboat_beam) + ": " + Utility.distanceString(beamValue*0.3048000000012192, false) + "\n\n";

        double draftValue = -1.0;
        int draftIdx = getColumnIndex("draft");
        if (draftIdx != -1 && !isNull(draftIdx)) {
            draftValue = getDouble(draftIdx);
        }
        //add to description field if is not empty
        if (draftValue > 0)
            descr += context.getString(R.string.myboat_draft) + ": " + Utility.distanceString(draftValue*0.3048000000012192, false) + "\n\n";

        double radiusValue = -1.0;
        int radiusIdx = getColumnIndex("radius");
        if (radiusIdx != -1 && !isNull(radiusIdx)) {
            radiusValue = getDouble(radiusIdx);
        }
        //add to description field if is not empty
        if (radiusValue > 0)
            descr += context.getString(R.string.S250_RADIUS) + ": " + Utility.distanceString(radiusValue*0.3048000000012192, false) + "\n\n";

        String depth = null;
        int depthIdx = getColumnIndex("depth");
        if (depthIdx != -1 && !isNull(depthIdx)) {
            depth = getString(depthIdx);
        }
        //add to description field if is not empty
        if (depth != null && !depth.isEmpty())
            descr += context.getString(R.string.depth_value) + ": " + depth + "\n\n";

        String seabed = null;
        int seabedIdx = getColumnIndex("seabed");
        if (seabedIdx != -1 && !isNull(seabedIdx)) {
            seabed = getString(seabedIdx);
        }
        //add to description field if is not empty
        if (seabed != null && !seabed.isEmpty())
            descr += context.getString(R.string.S250_SEABED) + ": " + seabed + "\n\n";

        String course = null;
        int courseIdx = getColumnIndex("coursetrue");
        if (courseIdx != -1 && !isNull(courseIdx)) {
            course = getString(courseIdx);
        }
        //add to description field if is not empty
        if (course != null && !course.isEmpty())
            descr += context.getString(R.string.S250_COURSETRUE) + ": " + course+ "\n\n";

        String speed = null;
        int speedIdx = getColumnIndex("speed");
        if (speedIdx != -1 && !isNull(speedIdx)) {
            speed = getString(speedIdx);
        }
        //add to description field if is not empty
        if (speed != null && !speed.isEmpty())
            descr += String.format(context.getString(R.string.speed_value), speed) + "\n\n";

        String landmark = null;
        int landmarkIdx = getColumnIndex("landmark");
        if (landmarkIdx != -1 && !isNull(landmarkIdx)) {
            landmark = getString(landmarkIdx);
        }
        //add to description field if is not empty
        if (landmark != null && !landmark.isEmpty())
            descr += context.getString(R.string.landmark) + ": " + landmark + "\n\n";

        String date = null;
        int dateIdx = getColumnIndex("date");
        if (dateIdx != -1 && !isNull(dateIdx)) {
            date = getString(dateIdx);
        }
        //add to description field if is not empty
        if (date != null && !date.isEmpty())
            descr += context.getString(R.string.order_date) + ": " + date + "\n\n";

        String distance = null;
        int distanceIdx = getColumnIndex("distance");
        if (distanceIdx != -1 && !isNull(distanceIdx)) {
            distance = getString(distanceIdx);
        }
        //add to description field if is not empty
        if (distance != null && !distance.isEmpty())
            descr += context.getString(R.string.distanza_tot) + ": " + distance + "\n\n";

        String totaltime = null;
        int totaltimeIdx = getColumnIndex("totaltime");
        if (totaltimeIdx != -1 && !isNull(totaltimeIdx)) {
            totaltime = getString(totaltimeIdx);
        }
        //add to description field if is not empty
        if (totaltime != null && !totaltime.isEmpty())
            descr += context.getString(R.string.tempo_totale) + ": " + totaltime + "\n\n";

        descr += "\n\n";

        String description = "";
        int descrIdx = getColumnIndex("descriptio");
        if (descrIdx != -1 && !isNull(descrIdx)) {
            description = getString(descrIdx);
        }
        //add to description field if is not empty
        if (description != null && !description.isEmpty())
            descr += description + "\n";

        String notes = null;
        int notesIdx = getColumnIndex("notes");
        if (notesIdx != -1 && !isNull(notesIdx)) {
            notes = getString(notesIdx);
        }

        if (notes != null && !notes.isEmpty())
            descr += notes ;

        notes = null;
        notesIdx = getColumnIndex("notes1");
        if (notesIdx != -1 && !isNull(notesIdx)) {
            notes = getString(notesIdx);
        }

        if (notes != null && !notes.isEmpty())
            descr += notes ;

        notes = null;
        notesIdx = getColumnIndex("notes2");
        if (notesIdx != -1 && !isNull(notesIdx)) {
            notes = getString(notesIdx);
        }

        if (notes != null && !notes.isEmpty())
            descr += notes ;

        notes = null;
        notesIdx = getColumnIndex("notes3");
        if (notesIdx != -1 && !isNull(notesIdx)) {
            notes = getString(notesIdx);
        }

        if (notes != null && !notes.isEmpty())
            descr += notes ;

        notes = null;
        notesIdx = getColumnIndex("notes4");
        if (notesIdx != -1 && !isNull(notesIdx)) {
            notes = getString(notesIdx);
        }

        if (notes != null && !notes.isEmpty())
            descr += notes ;


        String imageUrl = null;
        int imageIdx = getColumnIndex("image");
        if (imageIdx != -1 && !isNull(imageIdx)) {
            imageUrl = getString(imageIdx);
        }

        if (imageUrl != null && !imageUrl.isEmpty() ) {
            info.image_url = imageUrl;
        } else if (nation != null) {
            String defaultimageUrl = com.ixvimex.constants.ServerBase.FLAGS + "/Other/Flags/"  + nation + ".png";
            info.image_url = defaultimageUrl;
        }

        info.title = type;
        if (dataType == DataSupportedType.DataSupportedTypeAreas)
            info.titleonmap = shipName;
        info.symbol = symbol;
        if (descr.length() > 0)
            info.description = descr;

        // Coordinates are stored as text. A value that fails to parse, or parses to exactly -1.0,
        // leaves the field unset: "12.5" sets the longitude to 12.5, while "abc" is logged and
        // ignored.
        String lonString = null;
        int lonIdx = getColumnIndex("decimal_lo");
        if (lonIdx != -1 && !isNull(lonIdx)) {
            lonString = getString(lonIdx);
        } else {
            Log.d("Sail250DataManager","EVTEST decimal lon not found ");
        }
        if ( lonString  != null && lonString .length() > 0 ) {
            double lonValue;
            try {
                lonValue = Double.parseDouble(lonString);
            } catch (NumberFormatException e) {
                Log.d("Sail250DataManager","EVTEST conversion error reaing lon " +lonString );
                lonString  = null;
                lonValue = -1.0;
            }
            if (lonString != null && lonValue != -1.0)
                info.longitude =lonValue;
        }

        // Latitude follows the same rules as longitude, except that a missing or NULL column is
        // not logged.
        String laString = null;
        int laIdx = getColumnIndex("decimal_la");
        if (laIdx != -1 && !isNull(laIdx)) {
            laString =  getString(laIdx);
        }
        if ( laString  != null && laString .length() > 0) {
            double laValue;
            try {
                laValue = Double.parseDouble(laString);
            } catch (NumberFormatException e) {
                Log.d("Sail250DataManager","EVTEST conversion error reaing lat " + laString);
                laString  = null;
                laValue = -1.0;
            }
            if (laString != null && laValue != -1.0)
                info.latitude =laValue;
        }
        return info;
    }
}

    /**
     * Returns a CGInfoCursor over visible rows that match every word of the term in at least one
     * of description, name, ship or nation, or over all visible rows when the term has no
     * non-space character. The cursor is positioned before the first row and belongs to the
     * caller, who must close it; null means no database or a failed query.
     */
    public CGInfoCursor queryDataByName (Context context, String term)  {

        // Lock taken here; each path that reaches rawQuery releases it right after the query
        // returns or throws.
        SQLiteDatabase db = Sail250DatabaseHelper.get().getAndLockCG_DB();
        if (db == null)
            return null;
        String tableName = getTableName();
        String queryString = "SELECT OGC_FID, GEOMETRY, ship, name, id, " +
                "type, colour, shiptype, nation, agency, " +
                "length, beam, draft, radius, depth, " +
                "seabed, coursetrue, speed, landmark, date, " +
                "distance, totaltime, descriptio, notes, notes1, " +
                "notes2, notes3, notes4, image, decimal_lo, " +
                "decimal_la, visibility " +
                "FROM " + tableName +
                " WHERE visibility != 0";
        // With a null, empty or all-space term the default query above stands, and every visible
        // row is returned.
        if (tableName != null && term != null && term.replace(" ", "").length() > 0) {
            queryString = "SELECT OGC_FID,GEOMETRY, ship, name, id, " +
                    "type, colour, shiptype, nation, agency, " +
                    "length, beam, draft, radius, depth, " +
                    "seabed, coursetrue, speed, landmark, date, " +
                    "distance, totaltime, descriptio, notes, notes1, " +
                    "notes2, notes3, notes4, image, decimal_lo, " +
                    "decimal_la, visibility " +
                    "FROM " + tableName + " WHERE (((";
            // quotes are doubled so the search terms stay inside the SQL string literals
            String[] queryArray = term.replace("'", "''").split(" ");
            // Each column gets an AND of one LIKE per token, and the four column groups are ORed.
            // For "red buoy" the clause reads WHERE (((descriptio LIKE '%%red%%' AND descriptio
            // LIKE '%%buoy%%') OR (name ...) OR (ship ...) OR (nation ...)) AND visibility != 0).
            // A doubled % is still a wildcard, so each LIKE is a contains match, case-insensitive
            // for ASCII letters under SQLite's default LIKE.
            String whereClause = "";
            for (String str : queryArray) {
                if ( str.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "descriptio LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND descriptio LIKE '%%%@%%'";
                    }
                    // The %@ marker is replaced after each append; earlier tokens are already
                    // substituted, so only the newly added clause changes.
                    whereClause = whereClause.replace("%@", str);
                }
            }
            queryString += whereClause + ") OR (";

            whereClause = "";
            for (String str : queryArray) {
                if ( str.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "name LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND name LIKE '%%%@%%'";
                    }
                    whereClause = whereClause.replace("%@", str);
                }
            }
            queryString += whereClause + ") OR (";

            whereClause = "";
            for (String str : queryArray) {
                if ( str.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "ship LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND ship LIKE '%%%@%%'";
                    }
                    whereClause = whereClause.replace("%@", str);
                }
            }
            queryString += whereClause + ") OR (";

            whereClause = "";
            for (String str : queryArray) {
                if ( str.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "nation LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND nation LIKE '%%%@%%'";
                    }
                    whereClause = whereClause.replace("%@", str);
                }
            }
            // Closes the nation group and the outer parentheses, then limits the whole match to
            // visible rows.
            if (queryArray.length == 0)
                queryString += whereClause + " visibility != 0)))";
            else
                queryString += whereClause + ")) AND visibility != 0)";
        }

        Cursor cursor = null;
        try {
            Log.d("Sail250DataManager","Sail250 executing query " + queryString);
            cursor = db.rawQuery(queryString, null);
            // Unlocked as soon as the query returns; the caller reads the cursor later without the
            // lock.
            Sail250DatabaseHelper.get().unlockCG_DB();
        } catch (Exception e) {
            Log.d("Sail250DataManager","Sail250 error executing query " + e.getMessage() );
            if (cursor != null)
                cursor.close();
            Sail250DatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }

         // The wrapper lets callers use getCGDataInfo and getCGFeature on each row.
         if (cursor != null) {
            //convert cursor to cgInfoCursor
            CGInfoCursor infoCursor = new CGInfoCursor(cursor);
            return infoCursor;
        }
        return null;
    }

    /**
     * Runs queryDataByName and copies every row that getCGDataInfo accepts into a list, closing
     * the cursor after the last row. No database, a failed query or no matches all give an empty
     * list rather than null.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context context, String queryString) {
        ArrayList<LocalDataManager.CGDataInfo> toRet = new ArrayList<CGDataInfo>();
        CGInfoCursor cursor = queryDataByName(context, queryString);
        if (cursor != null) {
            try {
                // Both branches advance the cursor, so a rejected row is skipped instead of being
                // read again forever.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CGDataInfo  info = cursor.getCGDataInfo();
                    if (info != null) {
                        toRet.add(info);
                        cursor.moveToNext();
                    } else {
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                Log.d("Sail250DataManager","Sail250 error reading cursor " + ex.getMessage() );
                ex.printStackTrace();
            }
        }
        return  toRet;
    }

    /**
     * Returns the first accepted record for the MMSI, or null when there is none; every matching
     * row is still read and converted. mmsi must be non-null, as it is unboxed to int for
     * queryDataByMMSI.
     */
    public CGDataInfo getCGDataByMMSI(Context context, Integer mmsi) {
        ArrayList<LocalDataManager.CGDataInfo> toRet = new ArrayList<CGDataInfo>();
        CGInfoCursor cursor = queryDataByMMSI(context, mmsi);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CGDataInfo  info = cursor.getCGDataInfo();
                    if (info != null) {
                        toRet.add(info);
                        cursor.moveToNext();
                    } else {
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                Log.d("Sail250DataManager","Sail250 error reading cursor " + ex.getMessage() );
                ex.printStackTrace();
            }
        }
        if (toRet.isEmpty())
            return null;
        return  toRet.get(0);
    }

    /**
     * The MMSI is an int concatenated straight into the SQL, so it needs no quoting. A value of -1
     * or a null table name means no lookup: the lock is released and null returned. This query has
     * no visibility filter, so hidden rows match too.
     */
    public CGInfoCursor queryDataByMMSI(Context context, int mmsi)  {
        SQLiteDatabase db = Sail250DatabaseHelper.get().getAndLockCG_DB();
        if (db == null)
            return null;
        String tableName = getTableName();
        if (tableName != null && mmsi != -1) {
            String queryString = "SELECT OGC_FID,GEOMETRY, ship, name, id, " +
                    "type, colour, shiptype, nation, agency, " +
                    "length, beam, draft, radius, depth, " +
                    "seabed, coursetrue, speed, landmark, date, " +
                    "distance, totaltime, descriptio, notes, notes1, " +
                    "notes2, notes3, notes4, image, mmsi, " +
                    "decimal_lo, " +
                    "decimal_la " +
                    "FROM " + tableName + " WHERE mmsi == " + mmsi ;
            Cursor cursor = null;
            try {
                Log.d("Sail250DataManager","Sail250 executing query " + queryString);
                cursor = db.rawQuery(queryString, null);
                // Same lock order as in queryDataByName: released right after rawQuery, before the
                // caller reads any row.
                Sail250DatabaseHelper.get().unlockCG_DB();
            } catch (Exception e) {
                Log.d("Sail250DataManager","Sail250 error executing query " + e.getMessage() );
                if (cursor != null)
                    cursor.close();
                Sail250DatabaseHelper.get().unlockCG_DB();
                cursor = null;
            }
            if (cursor != null) {
                //convert cursor to cgInfoCursor
                return new CGInfoCursor(cursor);
            }
        } else {
            Sail250DatabaseHelper.get().unlockCG_DB();
        }
        return null;
    }



    /**
     * Localised type label taken from the application context; codes without a case, such as 0, 10
     * or 11, return an empty string, which leaves a row's title as just its name.
     */
    private String typeDescrForSymbol(int typeId) {
        Context context = ApplicationContextProvider.getContext();
        switch (typeId) {
            case S250_DATA_TYPE_SPECTATOR:
                return context.getString(R.string.S250_TYPESPECTATOR);
            case S250_DATA_TYPE_WAYPOINT:
                return context.getString(R.string.S250_TYPEWAYPOINT);
            case S250_DATA_TYPE_ROUTE:
                return context.getString(R.string.S250_TYPEROUTE);
            case S250_DATA_TYPE_SHIP:
                return context.getString(R.string.S250_TYPESHIP);
            case S250_DATA_TYPE_STAGING:
                return context.getString(R.string.S250_TYPESTAGING);
            case S250_DATA_TYPE_AID:
                return context.getString(R.string.S250_TYPEAID);
            case S250_DATA_TYPE_BUOY_RED:
                return context.getString(R.string.S250_TYPEBUOY_RED);
            case S250_DATA_TYPE_BUOY_BLUE:
                return context.getString(R.string.S250_TYPEBUOY_BLUE);
            case S250_DATA_TYPE_BUOY_WHITE:
                return context.getString(R.string.S250_TYPEBUOY_WHITE);
            case S250_DATA_TYPE_BUOY_PINK:
                return context.getString(R.string.S250_TYPEBUOY_PINK);
            case S250_DATA_TYPE_BUOY_YELLOW:
                return context.getString(R.string.S250_TYPEBUOY_YELLOW);
            case S250_DATA_TYPE_BUOY_GREEN:
                return context.getString(R.string.S250_TYPEBUOY_GREEN);
            case S250_DATA_TYPE_BUOY_RED_BLUE:
                return context.getString(R.string.S250_TYPEBUOY_RED_BLUE);
            case S250_DATA_TYPE_BUOY_GREEN_WHITE:
                return context.getString(R.string.S250_TYPEBUOY_GREEN_WHITE);
            case S250_DATA_TYPE_BUOY_ORANGE:
                return context.getString(R.string.S250_TYPEBUOY_ORANGE);
            case S250_DATA_TYPE_BUOY_BLACK_WHITE:
                return context.getString(R.string.S250_TYPEBUOY_BLACK_WHITE);
            case S250_DATA_TYPE_BUOY_BLUE_WHITE:
                return context.getString(R.string.S250_TYPEBUOY_BLUE_WHITE);
            case S250_DATA_TYPE_BUOY_RED_WHITE:
                return context.getString(R.string.S250_TYPEBUOY_RED_WHITE);
            case S250_DATA_TYPE_TALLSHIP:
                return context.getString(R.string.S250_TYPETALLSHIP);
            case S250_DATA_TYPE_SECURITY_ZONE:
                return context.getString(R.string.S250_SECURITY_ZONE);

        }
        return "";
    }


}
