/*
 * Looks up OSM routes in a prebuilt SQLite file and turns each result row into a route record with
 * a readable one-line description. initializeDatabase creates one shared helper that opens the
 * file read-only. After that, get() returns it for queryOSMRoutesByName, which builds a
 * word-by-word LIKE filter. The returned OSMRouteInfoCursor maps the current row into an
 * OSMRouteInfo and builds its description with appendAttrString, using string resources from the
 * stored Context. Queries are serialized through one fair semaphore, and every failure is reported
 * as a null result rather than an exception.
 */
package com.ixvimex.support;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.text.WordUtils;

public class OSMRoutesDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = new String("/osmroutes.sqlite");
    private static final int VERSION = 1;
    private final String TABLE_NAME = "osmroutes";

    private final String COLUMN_ID = "OGC_FID";
    private final String COLUMN_OSMID = "osm_id";
    private final String COLUMN_NAME = "name";
    private final String COLUMN_ROUTETYPE = "route";
    private final String COLUMN_ASCENT = "ascent";
    private final String COLUMN_SAC_SCALE = "sac_scale";
    private final String COLUMN_DESCENT = "descent";
    private final String COLUMN_DISTANCE = "distance";
    private final String COLUMN_REF = "ref";
    private final String COLUMN_SYMBOL = "symbol";
    private final String COLUMN_CAI_SCALE = "cai_scale";
    private final String COLUMN_ROUTEFROM = "routefrom";
    private final String COLUMN_ROUTETO = "routeto";
    private final String COLUMN_DURATION = "duration";
    /**
     * x1 and y1 hold the route's point; the cursor reads x1 as longitude and y1 as latitude.
     */
    private final String COLUMN_LONG = "x1";
    private final String COLUMN_LAT = "y1";

    private static OSMRoutesDatabaseHelper sOSMRoutesHelper = null;
    private SQLiteDatabase mDB = null;
    private Context mContext;

    private File mPath = null;

    /**
     * Only the first call opens the database; later calls just swap in the new Context, which the
     * description labels read from. The path is stored here after construction because the
     * constructor resets mPath to null.
     */
    public static void initializeDatabase(Context context, File path) {
        if (sOSMRoutesHelper == null) {
            sOSMRoutesHelper = new OSMRoutesDatabaseHelper(context, path);
            sOSMRoutesHelper.setPath(path);
            sOSMRoutesHelper.mContext = context;
            SQLiteDatabase db = sOSMRoutesHelper.mDB;
        } else {
            sOSMRoutesHelper.mContext = context;
        }
    }

    /**
     * Returns null until initializeDatabase has run once.
     */
    public static OSMRoutesDatabaseHelper get() {
        return sOSMRoutesHelper;
    }


    public File getPath() {
        return mPath;
    }

    public void setPath(File path) {
        mPath = path;
    }

    private OSMRoutesDatabaseHelper(Context context, File path) {
        // The database file is the given directory's absolute path plus "/osmroutes.sqlite".
        super(context, path.getAbsolutePath() + DB_NAME, null, VERSION);

        mDB = null;
        mPath = null;


        // A file that cannot be opened leaves mDB null; later queries then fail inside their try
        // block and return null instead of crashing.
        try {
            mDB = getReadableDatabase();
        } catch (SQLiteException ex) {
            if (mDB != null) {
                mDB.close();
            }
            mDB = null;
        }
    }

    /**
     * No schema is created or migrated here. Queries rely on the osmroutes table already existing
     * in the file; if it is absent, rawQuery throws and the query returns null.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // Do nothing
    }

    /**
     * One permit with fair ordering, so queries on this helper run one at a time, in arrival
     * order.
     */
    protected Semaphore dbLock = new Semaphore(1, true);


    public OSMRouteInfoCursor queryOSMRoutesByName(String name, myGeoPoint loc) {
        name.toLowerCase();
        name = name.trim();

        try {
            // If the wait for the permit is interrupted, the search returns null without touching
            // the database.
            dbLock.acquire();
        } catch (Exception ex) {
            return null;
        }

        Cursor cur = null;

        try {
            String stmt =
                    "SELECT osm_id, x1, y1, name, route, distance, ref, symbol, cai_scale, routefrom, routeto, duration " +
                            "FROM osmroutes";
            // search words are bound as arguments, one group of four per word
            List<String> args = new ArrayList<>();

            // Each space-separated word adds one parenthesised group, and the groups are joined
            // with AND. For "monte rosa" the filter becomes WHERE (…) AND (…) with 8 bound
            // arguments: for each word, name may contain it anywhere, while ref, routefrom and
            // routeto must start with it. An empty name returns every row.
            if (name.length() > 0) {
                // Splitting on a single space means consecutive spaces produce empty words, whose
                // patterns match any non-null value.
                String[] parts = name.split(" ");
                String params = "";
                for (String s : parts) {
                    if (params.length() > 0) {
                        params += " AND (name LIKE ? OR ref LIKE ? OR routefrom LIKE ? OR routeto LIKE ?)";
                    } else {
                        params = " WHERE (name LIKE ? OR ref LIKE ? OR routefrom LIKE ? OR routeto LIKE ?)";
                    }
                    args.add("%%" + s + "%%");
                    args.add(s + "%%");
                    args.add(s + "%%");
                    args.add(s + "%%");
                }
                if (params.length() > 0)
                    stmt = "SELECT osm_id, x1, y1, name, route, distance, ref, symbol, cai_scale, routefrom, routeto, duration " +
                            "FROM osmroutes" + params;
            }

            // Passing null rather than an empty array when there are no words keeps the unfiltered
            // statement free of placeholders.
            cur = mDB.rawQuery(stmt,
                    args.isEmpty() ? null : args.toArray(new String[0]));

        } catch (Exception ex) {
            cur = null;
        }

        // Reached on both success and failure, because the exception is caught above, so the
        // permit is always returned.
        dbLock.release();

        if (cur == null)
            return null;

        return new OSMRouteInfoCursor(cur);
    }


    /**
     * The wrapper is an inner class so that its conversion can use the helper's column names and
     * its Context for the description labels.
     */
    public class OSMRouteInfoCursor extends CursorWrapper {
        public OSMRouteInfoCursor(Cursor c) {
            super(c);
        }

        /**
         * Reads the row the cursor is positioned on and returns null if it is before the first row
         * or after the last. NULL columns leave the record's default empty strings, so later
         * length checks never see null.
         */
        public OSMRouteInfo getOSMRouteInfo() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            double lon;
            double lat;

            OSMRouteInfo info = new OSMRouteInfo();

            lat = this.getDouble(this.getColumnIndex(COLUMN_LAT));
            lon = this.getDouble(this.getColumnIndex(COLUMN_LONG));
            info.setLatitude(lat);
            info.setLongitude(lon);

            String osm_id = this.getString(this.getColumnIndex(COLUMN_OSMID));
            if (osm_id != null)
                info.setOsm_id(osm_id);

            String name = this.getString(this.getColumnIndex(COLUMN_NAME));
            if (name != null)
                info.setName(name);

            String routetype = this.getString(this.getColumnIndex(COLUMN_ROUTETYPE));
            if (routetype != null)
                info.setRouteType(routetype);

            String distt = this.getString(this.getColumnIndex(COLUMN_DISTANCE));
            if (distt != null)
                info.setDistance(distt);

            String ref = this.getString(this.getColumnIndex(COLUMN_REF));
            if (ref != null)
                info.setRef(ref);

            String symbol = this.getString(this.getColumnIndex(COLUMN_SYMBOL));
            if (symbol != null)
                info.setSymbol(symbol);

            String cai_scale = this.getString(this.getColumnIndex(COLUMN_CAI_SCALE));
            if (cai_scale != null)
                info.setCai_scale(cai_scale);

            String routefrom = this.getString(this.getColumnIndex(COLUMN_ROUTEFROM));
            if (routefrom != null)
                info.setRoutefrom(routefrom);

            String routeto = this.getString(this.getColumnIndex(COLUMN_ROUTETO));
            if (routeto != null)
                info.setRouteto(routeto);

            String duration = this.getString(this.getColumnIndex(COLUMN_DURATION));
            if (duration != null)
                info.setDuration(duration);

            // A non-empty ref is put in front of the name. For example, ref "E1" and name
            // "Sentiero" give "E1; Sentiero".
            if (info.getRef().length() > 0)
                info.setName(info.getRef() + "; " + info.getName());

            String descript = getFeatureDescriptionForOSM(info);
            info.setDescription(descript);

            return info;
        }
    }

    /**
     * Plain holder for one route. Every text field starts as "" and the coordinates start at -1
     * until the cursor fills them.
     */
    public class OSMRouteInfo {
        String mName = new String("");
        String mDescription = new String("");
        String mOsm_id = new String("");
        String mRouteType = new String("");
        String mAscent = new String("");
        String mSac_scale = new String("");
        String mDescent = new String("");
        String mDistance = new String("");
        String mRef = new String("");
        String mSymbol = new String("");
        String mCai_scale = new String("");
        String mRoutefrom = new String("");
        String mRouteto = new String("");
        String mDuration = new String("");

        double mX = -1;
        double mY = -1;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            this.mDescription = description;
        }

        public String getOsm_id() {
            return mOsm_id;
        }

        public void setOsm_id(String osm_id) {
            this.mOsm_id = osm_id;
        }

        public String getRouteType() {
            return mRouteType;
        }

        public void setRouteType(String routetype) {
            this.mRouteType = routetype;
        }

        public String getAscent() {
            return mAscent;
        }

        public void setAscent(String ascent) {
            this.mAscent = ascent;
        }

        public String getSac_scale() {
            return mSac_scale;
        }

        public void setSac_scale(String sac_scale) {
            this.mSac_scale = sac_scale;
        }

        public String getDescent() {
            return mDescent;
        }

        public void setDescent(String descent) {
            this.mDescent = descent;
        }

        public String getDistance() {
            return mDistance;
        }

        public void setDistance(String distance) {
            this.mDistance = distance;
        }

        public String getRef() {
            return mRef;
        }

        public void setRef(String ref) {
            this.mRef = ref;
        }

        public String getSymbol() {
            return mSymbol;
        }

        public void setSymbol(String symbol) {
            this.mSymbol = symbol;
        }

        public String getCai_scale() {
            return mCai_scale;
        }

        public void setCai_scale(String cai_scale) {
            this.mCai_scale = cai_scale;
        }

        public String getRoutefrom() {
            return mRoutefrom;
        }

        public void setRoutefrom(String routefrom) {
            this.mRoutefrom = routefrom;
        }

        public String getRouteto() {
            return mRouteto;
        }

        public void setRouteto(String routeto) {
            this.mRouteto = routeto;
        }

        public String getDuration() {
            return mDuration;
        }

        public void setDuration(String duration) {
            this.mDuration = duration;
        }

        public double getLongitude() {
            Double tmp = mX;
            return tmp.doubleValue();
        }

        public void setLongitude(double longitude) {
            this.mX = longitude;
        }

        public double getLatitude() {
            return mY;
        }

        public void setLatitude(double latitude) {
            this.mY = latitude;
        }
    }

    /**
     * Returns true when Double.parseDouble accepts the text, which includes surrounding
     * whitespace, "NaN" and "Infinity". It returns false for null or unparseable input.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException | NullPointerException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Builds the description in a fixed order: route type with no label, then CAI scale, from, to,
     * distance and symbol, each with its label. Empty fields are skipped. The parts are joined
     * with "; ", so route "hiking" with from "rifugio" gives "Hiking; <from label>: Rifugio". This
     * needs mContext to have been set by initializeDatabase.
     */
    private String getFeatureDescriptionForOSM(OSMRouteInfo info) {
        String description = "";

        if (info.getRouteType().length() > 0)
            description = appendAttrString(info.getRouteType(), null, null, true, false, false);

        if (info.getCai_scale().length() > 0)
            description = appendAttrString(info.getCai_scale(), mContext.getResources().getString(R.string.osmatrr_caiscale) + ": ", description, false, false, false);

        if (info.getRoutefrom().length() > 0)
            description = appendAttrString(info.getRoutefrom(), mContext.getResources().getString(R.string.osmatrr_from) + ": ", description, true, false, false);

        if (info.getRouteto().length() > 0)
            description = appendAttrString(info.getRouteto(), mContext.getResources().getString(R.string.osmatrr_to) + ": ", description, true, false, false);

        if (info.getDistance().length() > 0)
            description = appendAttrString(info.getDistance(), mContext.getResources().getString(R.string.distance) + ": ", description, false, false, false);

        if (info.getSymbol().length() > 0)
            description = appendAttrString(info.getSymbol(), mContext.getResources().getString(R.string.osmatrr_symbol) + ": ", description, false, false, false);

        return description;
    }

    /**
     * Formats val and appends it to oldString. A non-empty oldString is followed by "; ", or by a
     * newline when commaOnly is set, and then by the label and the value. If val is empty,
     * oldString is returned unchanged, which may be null. With onlyVal set, just the formatted
     * value comes back. val must not be null, because new String(val) would throw.
     */
    private String appendAttrString(String val, String label, String oldString, boolean capitalize, boolean commaOnly, boolean onlyVal) {
        String res = new String(val);

        if (res.length() > 0) {
            res.toUpperCase();
            // capitalize uppercases the first letter of every word and lowercases the rest, so
            // "passo del tonale" becomes "Passo Del Tonale". Otherwise only the first character is
            // uppercased and the rest lowercased, so "EE" becomes "Ee".
            if (capitalize) {
                res = WordUtils.capitalizeFully(res);
            } else {
                res = res.substring(0, 1).toUpperCase() + res.substring(1).toLowerCase();
            }
        }

        if (onlyVal)
            return res;

        if (res != null && res.length() > 0) {
            String sep = "";

            if (oldString != null && oldString.length() > 0) {
                if (commaOnly) {
                    sep = oldString + "\n";
                } else {
                    sep = oldString + "; ";
                }
            }

            if (label != null && label.length() > 0)
                res = sep + label + res;
            else
                res = sep + res;
        } else
            res = oldString;

        return res;
    }

}
