/*
 * Keeps a local SQLite database of Coast Guard local notices and aids to navigation, downloads
 * fresh copies of it and turns its rows into map features and notice text. A single shared
 * instance, made by get(Context), opens the database file only when the feature is enabled in
 * shared preferences, and otherwise starts a download. A background task downloads a zip, unpacks
 * it and swaps the new file in while holding dbLock. The map queries, the coordinate lookup and
 * the name search take the same lock, so the database cannot be closed while they run their
 * queries.
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ZipManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Serves navaid features to the map by bounding box and answers notice lookups by coordinate or
 * text; mDB and dbLock are shared by the query methods and the download task, which runs on a
 * worker thread.
 */
public class USCGLNMDatabaseHelper extends SQLiteOpenHelper implements GeometryTileProvider{

  /**
   * Wraps a cursor over notice rows from either notice query and builds one USCGLNMInfo from the
   * current row.
   */
  public class LNMInfoCursor extends CursorWrapper {

    public LNMInfoCursor(Cursor c) {
      super(c);
    }

    /**
     * Returns null when the cursor is not on a row. The coordinate columns are read only when the
     * query selected them: the coordinate lookup does not select centlat or centlon, so there both
     * stay null, while the name search fills them.
     */
    public USCGLNMInfo getUSCGLNMInfo() {
      if (isBeforeFirst() || isAfterLast()) {
        return null;
      }

      int posLNMType = getColumnIndex("lnmtype");
      String lnmtype = getString(posLNMType);
      int posLNMTitle = getColumnIndex("lnmtitle");
      String lnmtitle = getString(posLNMTitle);
      int posLNMDesc = getColumnIndex("lnmdesc");
      String lnmdesc = getString(posLNMDesc);
      String lon = null;
      String lat = null;
      int posLon = getColumnIndex("centlon");
      if (posLon>-1) {
        lon = getString(posLon);
      }
      int posLat = getColumnIndex("centlat");
      if (posLat>-1) {
        lat = getString(posLat);
      }
      return new USCGLNMInfo(lnmtitle, lnmdesc, lnmtype, lat, lon);
    }

  }

  public class NavaidsInfoCursor extends CursorWrapper {

    public NavaidsInfoCursor(Cursor c) {
      super(c);
    }

    /**
     * Builds one point feature from the current row of the navaid bounding box query, or returns
     * null when the cursor is off a row. Text columns that come back null are read as empty
     * strings, and the symbol type picks the icon, offset and minimum zoom from symbolMap.
     */
    public Feature getNavaidFeature() {
      if (isBeforeFirst() || isAfterLast()) {
        return null;
      }
      int posLon = getColumnIndex("londd");
      Double lon = getDouble(posLon);
      int posLat = getColumnIndex("latdd");
      Double lat = getDouble(posLat);

      JsonObject properties = new JsonObject();

      int distLNR = getColumnIndex("district");
      String district = getString(distLNR);
      if (district == null) {
        district = "";
      }

      // The feature id is the district plus the row id when the id is non-empty: district "5" with
      // OGC_FID "123" gives "5_123"; an empty id leaves just "5".
      int posLNR = getColumnIndex("OGC_FID");
      String llnr = getString(posLNR);
      if (llnr == null) {
        llnr = "";
      }
      if (llnr.length()>0) {
        district += "_" + llnr;
      }
      posLNR = getColumnIndex("llnr");
      llnr = getString(posLNR);
      if (llnr == null) {
        llnr = "";
      }
      if (llnr.length()>0) {
        properties.addProperty("llnr", llnr);
      }

      int posTitle = getColumnIndex("navname");
      String lnmtitle = getString(posTitle);
      if (lnmtitle == null) {
        lnmtitle = "";
      }
      properties.addProperty("objnam",lnmtitle);

      int posrange = getColumnIndex("range");
      String lnmrange = getString(posrange);
      if (lnmrange == null) {
        lnmrange = "";
      }
      // A range of one space counts as having no range, so the property is given a null value
      // instead of the blank string.
      if (lnmrange.equals(" ")) {
        lnmrange = null;
      }
      properties.addProperty("valnmr",lnmrange);

      int posStructureLNM = getColumnIndex("structure");
      String structureLNM = getString(posStructureLNM);
      if (structureLNM == null) {
        structureLNM = "";
      }
      if (structureLNM.length()>0) {
        // A trailing period is dropped, so "Pile." becomes "Pile".
        if (structureLNM.endsWith(".")) {
          structureLNM = structureLNM.substring(0, structureLNM.length()-1);
        }
      }
      properties.addProperty("structureLNM",structureLNM);

      int posremarks = getColumnIndex("remarks");
      String remarks = getString(posremarks);
      if (remarks == null) {
        remarks = "";
      }
      properties.addProperty("remarksLNM",remarks);

      int posstatusstr = getColumnIndex("statusstr");
      String statusstr = getString(posstatusstr);
      if (statusstr == null) {
        statusstr = "";
      }
      if (statusstr.length()>0) {
        // One trailing slash is removed and the remaining slashes become comma separators: "A/B/"
        // gives "A/B" and then "A, B".
        if (statusstr.endsWith("/")) {
          statusstr = statusstr.substring(0, statusstr.length()-1);
        }
        statusstr = statusstr.replaceAll("/",", ");
      }
      properties.addProperty("statusLNM",statusstr);

      posstatusstr = getColumnIndex("symbtype");
      statusstr = getString(posstatusstr);
      HashMap<String, Object> element = null;
      if (statusstr != null && statusstr.length()>0) {
        element = symbolMap.get(statusstr);
      }
      // An unknown, null or empty symbol type falls back to the PILPNT entry, so the casts below
      // always have a map to read.
      if (element == null) {
        element = symbolMap.get("PILPNT");
      }
      // The casts rely on symbolMap storing NAME as a String, OX and OY as Float and MINZ as
      // Integer.
      properties.addProperty("symbtype",(String)element.get("NAME"));
      JsonArray offsetArray = new JsonArray();
      offsetArray.add((Float)element.get("OX"));
      offsetArray.add((Float)element.get("OY"));
      properties.add("offset",offsetArray);
      properties.addProperty("minzoom",(Integer)element.get("MINZ"));
      JsonArray offsetFeaturesArray = new JsonArray();
      // Symbol types that start with BCNLAT, such as BCNLATR and BCNLATG, get a smaller horizontal
      // number offset than all the others.
      if (statusstr != null && statusstr.startsWith("BCNLAT")) {
        offsetFeaturesArray.add(0.4);
        offsetFeaturesArray.add(-1);
      } else {
        offsetFeaturesArray.add(0.6);
        offsetFeaturesArray.add(-1);
      }
      properties.add("offsetNumber",offsetFeaturesArray);

      String status;
      posstatusstr = getColumnIndex("statusicon");
      status = getString(posstatusstr);
      // The status icon is looked up by the raw column value, and the lowercase copy goes into the
      // status property; with no status the property is "-1" and the icon name is empty.
      if (status != null && status.length() > 0) {
        properties.addProperty("status", status.toLowerCase());
        element = symbolMap.get(status);
        properties.addProperty("statusIcon", (String)element.get("NAME"));
      } else {
        properties.addProperty("status", "-1");
        properties.addProperty("statusIcon", "");
      }

      String buoynum;
      posstatusstr = getColumnIndex("buoynum");
      buoynum = getString(posstatusstr);
      if (buoynum == null) {
        buoynum = "";
      }
      properties.addProperty("buoynum", buoynum.toLowerCase());

      return Feature.fromGeometry(Point.fromLngLat(lon, lat),properties, district);
    }

  }

  /**
   * Holds one notice after the constructor has checked it and reshaped it for display.
   */
  public class USCGLNMInfo {

    String mTitle = "";
    String mDescription = "";
    String mType = "";
    String mLon;
    String mLat;
    String mJson;
    boolean isValid;

    /**
     * Maps type codes "1" to "5" to a JSON key and a display label; any other code leaves both
     * empty. The notice is valid only with a non-empty title, a non-empty description and a known
     * type. The JSON is built from the title and description as they were before they change: for
     * example, type "3" gives {"shoaling":"title <br/> description"}. After that the title loses
     * its bold tags and "****", and the description is replaced by a label such as "LNM -
     * Shoaling". Latitude and longitude are stored only on the valid path.
     */
    public USCGLNMInfo(String title, String description, String type, String lat, String lon) {
      isValid = false;
      mTitle = title;
      mDescription = description;
      if (type.equalsIgnoreCase("1")) {
        mType = "advancednotice";
        type = "Adv. Notice";
      } else if (type.equalsIgnoreCase("2")) {
        mType = "general";
        type = "General";
      } else if (type.equalsIgnoreCase("3")) {
        mType = "shoaling";
        type = "Shoaling";
      } else if (type.equalsIgnoreCase("4")) {
        mType = "dredging";
        type = "Dredging";
      } else if (type.equalsIgnoreCase("5")) {
        mType = "events";
        type = "Events";
      } else {
        mType = "";
        type = "";
      }

      if (mTitle == null || mTitle.length() ==0) {
        return;
      }
      if (mDescription == null || mDescription.length() ==0) {
        return;
      }
      if (mType == null || mType.length() ==0) {
        return;
      }
      isValid = true;

      String json = mTitle +" <br/> " + mDescription;
      JSONObject comment = new JSONObject();

      try {
        comment.put(mType, json);
        mJson = comment.toString();
      } catch (JSONException e) {
        isValid = false;
        mJson = null;
      }

      mTitle = mTitle.replaceAll("<b>","");
      mTitle = mTitle.replaceAll("</b>","");
      mTitle = mTitle.replaceAll("\\*\\*\\*\\*","");
      mDescription = "LNM - " + type;
      mLat = lat;
      mLon = lon;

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
     * Parses the stored latitude text, which is set only for valid notices read from a query that
     * selected centlat.
     */
    public double getLatitude() {
      return Double.valueOf(mLat);
    }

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

  /**
   * Replaces the database file with a freshly downloaded copy on a worker thread, and then records
   * and broadcasts the result on the main thread.
   */
  private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void[] params) {
      Boolean success = false;

      File tmpPath = new File(MobileAppConstants.mobileAppTmpDir);
      if (!tmpPath.exists())
        tmpPath.mkdirs();
      String filePath = MobileAppConstants.mobileAppTmpDir + "/USCGLNM.zip";
      File downloadFile = new File(filePath);
      FileDownloader downloader = new FileDownloader(com.ixvimex.constants.ServerBase.LNM + "/GetMyLNM.php", downloadFile, new String(MobileAppConstants.encodedAuthMapServer));
      if (downloader.downloadFile()) {
        if (downloadFile.exists()) {
          // The zip is expected to contain USCGLNM.sqlite, which is unpacked into the temp
          // directory next to the archive.
          File dbNewFile = new File(tmpPath, "USCGLNM.sqlite");
          ZipManager unzipper = new ZipManager(downloadFile, tmpPath);
          unzipper.unzip();
          downloadFile.delete();
          if (dbNewFile.exists()) {
            try {
              // While the permit is held, no query can be running on the old connection, so it can
              // be closed and its file deleted and replaced.
              dbLock.acquire();
              if (mDB != null) {
                mDB.close();
                mDB = null;
              }
              File dbFile = new File(DB_NAME);
              if (dbFile.exists()) {
                dbFile.delete();
              }
              // mDB is reopened only when the rename succeeds; otherwise it stays null and the
              // queries return nothing until the next download.
              if (dbNewFile.renameTo(dbFile)) {
                mDB = getReadableDatabase();
              }

              dbLock.release();
              success = true;
            } catch (InterruptedException e) { // no permit was taken
              mDB = null;
            }

          }
        }
      }

      return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        Long date = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("USCGdbDate", date);
        editor.apply();
        Intent intent = new Intent("Gec_Event_USCGDownload");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
      }
      alreadyDownloadingDB.set(false);
    }
  }

  /**
   * The helper opens this absolute path, and the download task and updateUSCGLNM delete and
   * replace the file at the same path.
   */
  private static final String DB_NAME = MobileAppConstants.mobileAssetDir + "/USCGData/USCGLNM.sqlite";
  private static final int VERSION = 1;
  // a reference to the database used by this application
  private SQLiteDatabase mDB = null;
  // set to true to avoid concurrence of multiple downloads
  private AtomicBoolean alreadyDownloadingDB = new AtomicBoolean(false);
  // Context
  private Context mContext;
  private File mPath = null;
  /**
   * One permit, granted in arrival order, guards mDB across the query methods and the database
   * swap.
   */
  protected Semaphore dbLock = new Semaphore(1, true);

  /**
   * Set once by get(Context) and returned by both get methods.
   */
  private static USCGLNMDatabaseHelper sDBHelper;

  /**
   * Maps a symbol type, or a status icon code "1" to "5", to a drawable name (NAME), a Float icon
   * offset (OX, OY) and an Integer minimum zoom (MINZ). Several keys share one drawable, for
   * example TOWER, SPINDLE and PYRAMID all use lnm_tower1.
   */
  private final HashMap<String, HashMap<String, Object>> symbolMap = new HashMap<String, HashMap<String, Object>>() {{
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
    put("GENERIC", new HashMap<String, Object>() {{
      put("NAME", "lnm_piles1");
      put("OX", 0f);
      put("OY", 0f);
      put("MINZ", 13);
    }});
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

  /**
   * Loads the sqliteX native library before any database is opened. When the feature is disabled,
   * any existing file is deleted. When it is enabled, the file is opened read-only only if it is
   * larger than 1,000,000 bytes; a smaller or missing file leaves mDB null, which makes
   * get(Context) start a download. The USCGData folder is created so that a later rename into it
   * has a target.
   */
  private USCGLNMDatabaseHelper(Context context) {
    super(context, DB_NAME, null, VERSION);
    System.loadLibrary("sqliteX");
    try {
      File dbFile = new File(DB_NAME);

      SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
      boolean enabled = prefs.getBoolean("USCGEnabled", false);
      if (!enabled) {
        if (dbFile.exists()) {
          dbFile.delete();
        }
      }
      else if (dbFile.exists() && dbFile.length() > 1000000) {
        // read-only
        mDB = getReadableDatabase();
      }
      dbFile = new File(MobileAppConstants.mobileAssetDir + "/USCGData");
      if (!dbFile.exists()) {
        dbFile.mkdirs();
      }
    } catch (SQLiteException e) {
      if (mDB != null) {
        mDB.close();
      }
      mDB = null;
    }


  }

  /**
   * Returns null, after logging an error, until get(Context) has run once.
   */
  public static USCGLNMDatabaseHelper get() {
    if (sDBHelper == null) {
      Log.e("USCG LNM DB Helper", "Error the DB has not been created yet");
    }
    return sDBHelper;
  }

  /**
   * mContext must be set before updateUSCGLNM runs, because the update reads preferences and
   * broadcasts through it.
   */
  public static USCGLNMDatabaseHelper get(Context appContext) {
    if (sDBHelper == null) {
      sDBHelper = new USCGLNMDatabaseHelper(appContext);
      sDBHelper.mContext = appContext;
      if (sDBHelper.mDB == null) {
        sDBHelper.updateUSCGLNM(true);
      }
    }

    return sDBHelper;
  }
  /**
   * Turns the CGIcon preference (default 30) into a scale with one decimal place: 30 gives
   * (30+70)/10 = 10, rounded to 10, then 1.0; 45 gives 11.5, rounded to 12, then 1.2.
   */
  public static float iconZoomFactor(Context context){

    SharedPreferences prefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    int factor = prefs.getInt("CGIcon", 30);
    factor = factor + 70;
    return (float)Math.round((float)factor/10f)/10f;
  }

  // load the bitmap of every symbol that might come out of the queries, keyed by symbol name
  public HashMap<String, Bitmap> allSymbols() {
    HashMap<String, Bitmap> result = new HashMap<String, Bitmap>(15);

    for (HashMap<String, Object> hashMap : symbolMap.values()) {
      String name = (String)hashMap.get("NAME");
      int resource = ApplicationContextProvider.getContext().getResources().getIdentifier(name, "drawable", ApplicationContextProvider.getContext().getPackageName());
      Bitmap icon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), resource);
      if (icon != null) {
        result.put((String) hashMap.get("NAME"), icon);
      }
    }
    return result;
  }

  @Override
  public int getFeatureType() {
    return 0;
  }

  @Override
  public FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoom) {
    List<Feature> features = new ArrayList<Feature>();
    Cursor c = null;
    boolean locked = false;
    try {
      if (mDB != null) {
        try {
          // The lock covers the query and the reading of its rows.
          dbLock.acquire();
          locked = true;
          String sqlString = "SELECT OGC_FID,GEOMETRY,londd,latdd,navname,range,structure,remarks,statusstr,symbtype,district,llnr,statusicon,buoynum FROM lnmnavaids WHERE OGC_FID IN (SELECT pkid FROM idx_lnmnavaids_GEOMETRY WHERE xmax>= " +
                  bounds.getLonWest() + " AND xmin<= " + bounds.getLonEast() + " AND ymax>= " + bounds.getLatSouth() + " AND ymin<= " + bounds.getLatNorth() + ")";
          if (mDB != null) {
            c = mDB.rawQuery(sqlString, null);
          }
        } catch (InterruptedException e) {
          // no permit was taken, so nothing is read
        }
      }
      // A failure while reading rows closes the cursor and keeps the features built so far.
      if (c != null) {
        NavaidsInfoCursor lnmInfoCursor = new NavaidsInfoCursor(c);
        try {
          lnmInfoCursor.moveToFirst();
          while (!lnmInfoCursor.isAfterLast()) {
            Feature feature = lnmInfoCursor.getNavaidFeature();
            if (feature !=  null) {
              features.add(feature);
            }
            lnmInfoCursor.moveToNext();
          }
          lnmInfoCursor.close();
        } catch (Exception e) {
          lnmInfoCursor.close();
        }
      }
    } finally {
      if (locked) {
        dbLock.release();
      }
    }
    return FeatureCollection.fromFeatures(features);
  }

  @Override
  public FeatureCollection getFeaturesForTile(int x, int y, int zoom) {
    return null;
  }

  /**
   * Returns a JSON object with one key for each of the five notice types. Each key holds the
   * notices of charts whose index box lies within 0.0001 degrees of the point, joined with three
   * line breaks. The result is null when no valid notice matches or when the database is not open.
   */
  public String getJsonAtCoord(myGeoPoint coord) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("general","");
      jsonObject.put("advancednotice","");
      jsonObject.put("shoaling","");
      jsonObject.put("dredging","");
      jsonObject.put("events","");
    } catch (JSONException e) {
      return null;
    }

    Cursor c = null;
    boolean noData = true;
    boolean locked = false;
    if (mDB != null) {
      try {
        dbLock.acquire();
        locked = true;
        // DISTINCT drops the duplicate rows produced when one notice is linked to several charts
        // that cover the point.
        String sqlString = "SELECT DISTINCT lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc" +
                          " FROM charts, lnm2chart, lnm" +
                          " WHERE charts.OGC_FID IN (SELECT pkid " +
                          "FROM idx_charts_GEOMETRY WHERE xmax>= " + (coord.getLongitude() - 0.0001) + " AND xmin<= " + (coord.getLongitude() + 0.0001) + " AND ymax>= " + (coord.getLatitude() - 0.0001) + " AND ymin<= " + (coord.getLatitude() + 0.0001) +
                          ")" +
                          " AND charts.chart = lnm2chart.chartid" +
                          " AND lnm2chart.lnmid = lnm.lnmid";
        if (mDB != null)
          c = mDB.rawQuery(sqlString, null);
      } catch (InterruptedException e) {
        // no permit was taken, so there is nothing to release
      } catch (RuntimeException e) {
        // A query that throws releases the permit before the exception propagates.
        dbLock.release();
        throw e;
      }
    }
    if (c != null) {
      LNMInfoCursor lnmInfoCursor = new LNMInfoCursor(c);
      try {
        lnmInfoCursor.moveToFirst();
        while (!lnmInfoCursor.isAfterLast()) {
          USCGLNMInfo lnmInfo = lnmInfoCursor.getUSCGLNMInfo();
          if (lnmInfo != null && lnmInfo.getIsValid()) {
            noData = false;
            // The key is always one of the five seeded at the start, because only valid notices
            // with a known type reach here.
            String updateMsgs = jsonObject.getString(lnmInfo.getType());
            JSONObject jsonEntry = new JSONObject(lnmInfo.getJson());

            if (updateMsgs.length() > 0) {
              updateMsgs += "<br/><br/><br/> " + jsonEntry.getString(lnmInfo.getType());
            } else {
              updateMsgs = jsonEntry.getString(lnmInfo.getType());
            }
            jsonObject.put(lnmInfo.getType(),updateMsgs);
          }
          lnmInfoCursor.moveToNext();
        }
        lnmInfoCursor.close();
      } catch (Exception e) {
        lnmInfoCursor.close();
      }
    }
    // The lock covers the reading of the rows too, so a swap cannot close the database under them.
    if (locked) {
      dbLock.release();
    }

    if (!noData) {
      return jsonObject.toString();
    }

    return null;
  }

  public boolean isDownloadingDB() {
    return alreadyDownloadingDB.get();
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

  }

  /**
   * Searches notice descriptions for every word of the query; a null or empty query lists all
   * notices with their chart centres. The caller owns the returned cursor and must close it. The
   * result is null when the database is not open or the wait is interrupted.
   */
  public LNMInfoCursor queryUSCGLNMListByName(String nameSearch) {
    if (mDB == null)
      return null;
    Cursor c = null;
    try {
      dbLock.acquire();
      String sqlString = "";
      List<String> args = new ArrayList<String>();
      if (nameSearch != null && nameSearch.length() > 0) {
        sqlString = "SELECT charts.centlat, charts.centlon, lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc FROM charts, lnm2chart, lnm WHERE (";
        // Splitting on single spaces leaves empty tokens for repeated spaces, and those are
        // skipped. "shoal channel" adds two LIKE clauses, bound to %shoal% and %channel%, so every
        // word must appear.
        String[] queries = nameSearch.split(" ");
        for (String query : queries) {
          if (query.length() == 0)
            continue;
          sqlString += " lnm.lnmdesc LIKE ? AND";
          args.add("%" + query + "%");
        }
        sqlString += " charts.chart = lnm2chart.chartid AND lnm2chart.lnmid = lnm.lnmid)";
      } else {
        sqlString = "SELECT charts.centlat, charts.centlon, lnm.lnmtype, lnm.lnmtitle, lnm.lnmdesc FROM charts, lnm2chart, lnm WHERE charts.chart = lnm2chart.chartid" +
                " AND lnm2chart.lnmid = lnm.lnmid";
      }
      c = mDB.rawQuery(sqlString, args.toArray(new String[0]));
    } catch (InterruptedException e) {
      return null;
    } catch (RuntimeException e) {
      dbLock.release();
      throw e;
    }
    // The permit is released as soon as rawQuery returns, before the caller reads the rows.
    dbLock.release();
    return new LNMInfoCursor(c);
  }

  /**
   * Starts a download when bForce is set, when the file is missing, when more than 28,800,000 ms
   * (8 hours) have passed and Wi-Fi is available, or when more than 172,800,000 ms (48 hours) have
   * passed and a cellular link is available. compareAndSet lets only one download task run at a
   * time.
   */
  public void updateUSCGLNM(boolean bForce) {
    SharedPreferences prefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    File dbFile = new File(DB_NAME);

    if (prefs.getBoolean("USCGEnabled", false)) {
      Long now = Calendar.getInstance().getTimeInMillis();
      Long dbdate = prefs.getLong("USCGdbDate", 0l);
      if (bForce || (now > dbdate + 28800000 && NetworkStatusReceiver.isWifiAvailable(mContext)) ||
              (now > dbdate + 172800000 && NetworkStatusReceiver.is3GAvailable(mContext)) ||
              (!dbFile.exists())) {
        if (alreadyDownloadingDB.compareAndSet(false, true)) {
          new DownloadTask().execute();
        }
      }
    } else {
      // When the feature is disabled, the file is deleted and the same download event is broadcast
      // so that listeners can refresh.
      if (dbFile.exists()) {
        dbFile.delete();
        Intent intent = new Intent("Gec_Event_USCGDownload");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
      }
    }
  }

}
