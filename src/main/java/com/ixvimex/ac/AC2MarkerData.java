package com.ixvimex.ac;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCExternalObject;

import java.util.ArrayList;

/**
 * One ActiveCaptain community point of interest, as kept in the local store of AC2ServerManager
 * (table ACMARKER). getType() is the ACMarkerType ordinal.
 */
public class AC2MarkerData implements GCExternalObject {

    /**
     * Point kinds. The ordinal is stored, sent to the server and handed around as int (DialogPopup
     * returns it for a new point; 0 is never offered for creation).
     */
    public enum ACMarkerType {
        ACNUnknown, ACNAnchorage, ACNHazard, ACNMarina, ACNBoatRamp, ACNBusiness, ACNInlet, ACNBridge, ACNLock, ACNDam, ACNFerry
    }

    static final String COLUMNS = "ID, TYPE, NAME, LAT, LON, DESCRIPTION, DIESEL, GAS, SHOW";

    private long mId;
    private int mType;
    private String mName;
    private double mLat, mLon;
    private String mDescription;
    private float mDiesel, mGas;
    private boolean mShow;

    /** Reads the row under the cursor, whose columns are COLUMNS in that order. */
    AC2MarkerData(Cursor c) {
        mId = c.getLong(0);
        mType = c.getInt(1);
        mName = c.getString(2);
        mLat = c.getDouble(3);
        mLon = c.getDouble(4);
        mDescription = c.getString(5);
        mDiesel = c.isNull(6) ? 0 : c.getFloat(6);
        mGas = c.isNull(7) ? 0 : c.getFloat(7);
        mShow = c.getInt(8) != 0;
    }

    /** The point with that id, or null when the store has none (or no store exists). */
    public static AC2MarkerData getACMarkerData(long id) {
        SQLiteDatabase db = AC2ServerManager.get().database();
        if (db == null) return null;
        Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM ACMARKER WHERE ID = ?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? new AC2MarkerData(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Points inside the box (null = anywhere) whose name contains the search text (empty = any),
     * of the given types (null = any type). A fuel type other than "NONE" also admits points of
     * any type that sell that fuel ("DIESEL" or "GAS").
     */
    public static ArrayList<AC2MarkerData> getACMarkersData(myBoundingBox box, String search, ArrayList<ACMarkerType> types, String fuelType) {
        ArrayList<AC2MarkerData> result = new ArrayList<>();
        SQLiteDatabase db = AC2ServerManager.get().database();
        if (db == null) return result;
        StringBuilder where = new StringBuilder("1");
        ArrayList<String> args = new ArrayList<>();
        if (box != null) {
            where.append(" AND LAT <= ? AND LAT >= ?");
            args.add(String.valueOf(box.getLatNorth()));
            args.add(String.valueOf(box.getLatSouth()));
            if (box.getLonWest() <= box.getLonEast()) {
                where.append(" AND LON >= ? AND LON <= ?");
            } else {
                where.append(" AND (LON >= ? OR LON <= ?)");
            }
            args.add(String.valueOf(box.getLonWest()));
            args.add(String.valueOf(box.getLonEast()));
        }
        if (search != null && search.length() > 0) {
            where.append(" AND NAME LIKE ?");
            args.add("%" + search + "%");
        }
        if (types != null) {
            StringBuilder typeClause = new StringBuilder("TYPE IN (");
            for (int i = 0; i < types.size(); i++) {
                typeClause.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(types.get(i).ordinal()));
            }
            typeClause.append(")");
            if ("DIESEL".equals(fuelType)) typeClause.append(" OR DIESEL > 0");
            else if ("GAS".equals(fuelType)) typeClause.append(" OR GAS > 0");
            where.append(" AND (").append(typeClause).append(")");
        }
        Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM ACMARKER WHERE " + where + " ORDER BY NAME", args.toArray(new String[0]));
        try {
            while (c.moveToNext()) result.add(new AC2MarkerData(c));
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Sends a new point to the ActiveCaptain server (blocking; needs the sign-in token) and keeps
     * the point the server returns in the local store. Null on any failure.
     */
    public static AC2MarkerData createNewACMarker(myGeoPoint position, String name, ACMarkerType type) {
        long id = AC2ServerManager.get().createMarker(position, name, type.ordinal());
        return id < 0 ? null : getACMarkerData(id);
    }

    public boolean getIsShow() {
        return mShow;
    }

    @Override
    public long getId_() {
        return mId;
    }

    @Override
    public myGeoPoint getPosition() {
        return new myGeoPoint(mLat, mLon);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getType() {
        return mType;
    }

    /** The full text the community wrote for the point (may be empty). */
    public String getDescription() {
        return mDescription == null ? "" : mDescription;
    }

    /**
     * Icon of the category the settings screen shows and hides together (marina, anchorage, local,
     * hazard, other), scaled by the pref acIconSize like the WG icons: factor (70 + size) / 100.
     */
    @Override
    public Drawable getMarkerIcon() {
        Context ctx = ApplicationContextProvider.getContext();
        Drawable icon = ctx.getResources().getDrawable(iconRes(), null);
        int size = iconSize();
        if (size == MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) return icon;
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        float scale = (70 + size) / 100f;
        return new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap,
                Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true));
    }

    String getMarkerIconName() {
        return ApplicationContextProvider.getContext().getResources().getResourceEntryName(iconRes()) + "_P_" + iconSize();
    }

    private static int iconSize() {
        return ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                .getInt("acIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
    }

    private int iconRes() {
        if (mType == ACMarkerType.ACNMarina.ordinal()) return R.drawable.acmarina_new;
        if (mType == ACMarkerType.ACNAnchorage.ordinal()) return R.drawable.acanchorage_new;
        if (mType == ACMarkerType.ACNHazard.ordinal()) return R.drawable.achazard_new;
        if (mType == ACMarkerType.ACNBusiness.ordinal()) return R.drawable.aclocal_new;
        return R.drawable.acother_new;
    }

    /** The pref that shows or hides this point's category on the map (all default to shown). */
    String categoryPref() {
        if (mType == ACMarkerType.ACNMarina.ordinal()) return "marinashow";
        if (mType == ACMarkerType.ACNAnchorage.ordinal()) return "anchorageshow";
        if (mType == ACMarkerType.ACNHazard.ordinal()) return "hazardshow";
        if (mType == ACMarkerType.ACNBusiness.ordinal()) return "localshow";
        return "acothershow";
    }

    /** Kind of the point, and the fuel prices when it sells fuel. */
    @Override
    public String getMarkerDescription() {
        Context ctx = ApplicationContextProvider.getContext();
        int[] labels = {0, R.string.ac_anchorage, R.string.ac_hazard, R.string.ac_marina, R.string.ac_boatramp, R.string.ac_business,
                R.string.ac_inlet, R.string.ac_bridge, R.string.ac_lock, R.string.ac_dam, R.string.ac_ferry};
        String text = (mType > 0 && mType < labels.length) ? ctx.getString(labels[mType]) : "ActiveCaptain";
        if (mDiesel > 0) text += String.format(" | Diesel %.2f", mDiesel);
        if (mGas > 0) text += String.format(" | Gas %.2f", mGas);
        return text;
    }

    /** True when the point sells the fuel chosen for route exploration (pref routeexplorer_routeselectedfuel). */
    @Override
    public boolean hasFuel() {
        return fuelPrice() > 0;
    }

    @Override
    public float fuelPrice() {
        SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return prefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equals("DIESEL") ? mDiesel : mGas;
    }
}
