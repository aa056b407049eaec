package com.ixvimex;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.LakesMapsDatabaseHelper;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.OSMRoutesDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGMarkerData;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class UserDataListFragment extends Fragment implements MobileAppConstants {

  private boolean mmStatus;
  private boolean placeNameStatus;
  private boolean tidesStatus;
  private boolean lakesStatus;
  private boolean uscgStatus;
  private boolean acFilterStatus, wgFilterStatus;
  private boolean mOSMRoutesStatus;
  private boolean mWeatherBuoysStatus;
  private boolean mSail250Status = false;

  myGeoPoint mMapCenter;
  public static boolean mEditCaller = false;

  private ArrayList<QuickSearch> mDataList = new ArrayList<>();
  private RecyclerView mDataList_rv;
  private TextView tv_results;
  private TextView search;

  private LinearLayout progressLayout;
  private LinearLayout recyclerLayout;
  private LinearLayout noObjectLayout;
  private TextView mMessageNoObjects_tv;

  private String mInProgressSearchedText;
  private TabHost data;
  private TabHost poisOrder;

  /**
   * Builds loaders from the fragment's current filter flags, search text, map centre and order
   * tab, so these fields must be set before the loader is started or restarted.
   */
  public class PoisLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<QuickSearch>> {

    @Override
    public Loader<ArrayList<QuickSearch>> onCreateLoader(int id, Bundle args) {

      return new PoisLoader(getActivity().getApplicationContext(), mInProgressSearchedText, poisOrder.getCurrentTabTag(), mMapCenter, acFilterStatus, wgFilterStatus,
          placeNameStatus, tidesStatus, lakesStatus, mmStatus, uscgStatus, mOSMRoutesStatus, mWeatherBuoysStatus, mSail250Status);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<QuickSearch>> loader, ArrayList<QuickSearch> data) {

      mDataList = data;

      // The edit row is added only when the edit caller flag is set and the search box is not
      // empty.
      if (mEditCaller && search.getText().length() > 0) {
        setEditQueryRow();
      }

      progressLayout.setVisibility(View.GONE);

      if (mDataList.size() == 0) {
        tv_results.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.VISIBLE);

        // For an empty result, queries of three or more characters report no match. Shorter or
        // empty ones ask for three characters.
        if (mInProgressSearchedText != null && !mInProgressSearchedText.equalsIgnoreCase("") && mInProgressSearchedText.length() >= 3) {
          mMessageNoObjects_tv.setText(R.string.no_object_search);
        } else {
          mMessageNoObjects_tv.setText(R.string.insert_three_character);
        }

      } else {
        tv_results.setVisibility(View.VISIBLE);
        recyclerLayout.setVisibility(View.VISIBLE);
        noObjectLayout.setVisibility(View.GONE);
      }

      mDataList_rv.removeAllViews();

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<QuickSearch>> loader) {
    }
  }

  public static class PoisLoader extends DataLoader<ArrayList<QuickSearch>> {

    static String search;
    static String TabTag;
    static myGeoPoint MapCen;
    static boolean acStatus, wgStatus, placeStatus, tcStatus, lakeStatus, mmStatus, uscgStatus, OSMRoutesStatus, weatherbuoysStatus;
    static boolean sail250Status;

    public PoisLoader(Context context, String input_search, String nowTab, myGeoPoint mapCenter, boolean acFilterStatus, boolean wgFilterStatus,
                      boolean placeNameStatus, boolean tidesStatus, boolean lakesStatus, boolean mmStatus, boolean uscgStatus, boolean OSMRoutesStatus,
                      boolean weatherbuoysStatus, boolean sail250Status) {
      super(context);

      acStatus = acFilterStatus;
      wgStatus = wgFilterStatus;
      placeStatus = placeNameStatus;
      tcStatus = tidesStatus;
      lakeStatus = lakesStatus;
      PoisLoader.mmStatus = mmStatus;
      PoisLoader.uscgStatus = uscgStatus;

      MapCen = mapCenter;

      // The static fields below are shared by every PoisLoader, so each new loader overwrites the
      // values an earlier one will read in loadInBackground. input_search must not be null; single
      // quotes are stripped before the text reaches any query.
      search = input_search.replaceAll("'", "");

      TabTag = nowTab;
      PoisLoader.OSMRoutesStatus = OSMRoutesStatus;
      PoisLoader.weatherbuoysStatus = weatherbuoysStatus;
      PoisLoader.sail250Status = sail250Status;
    }

    @Override
    public ArrayList<QuickSearch> loadInBackground() {

      ArrayList<QuickSearch> poisList = new ArrayList<>();

      poisList.clear();

      boolean terraApp = false;

      if (MobileAppConstants.APPTYPE.contains("Terra")) {
        terraApp = true;
      }

      // && binds tighter than ||, so this reads as acStatus || (mEditCaller && !terraApp). The
      // same holds for the WG block below.
      if (acStatus || mEditCaller && !terraApp) {
        // Needs at least three characters, unless none of the other listed filters is on. In that
        // case a short or empty query lists every marker from this source.
        if (search.length() >= 3 || (!tcStatus && !wgStatus && !placeStatus && !lakeStatus && !mmStatus && !uscgStatus && !weatherbuoysStatus)) {
          ArrayList<AC2MarkerData> allAcFilterQuickSearch = AC2MarkerData.getACMarkersData(null, search, null,
              "NONE");
          if (allAcFilterQuickSearch != null) {
            long a = System.currentTimeMillis();
            // Reserves room for every returned marker, including those later skipped because
            // getIsShow() is false.
            poisList.ensureCapacity(allAcFilterQuickSearch.size());
            Log.e("Search", "START");
            for (AC2MarkerData ac2MarkerData : allAcFilterQuickSearch) {
              if (ac2MarkerData != null && ac2MarkerData.getIsShow()) {
                QuickSearch acMarkerData = new QuickSearch();
                acMarkerData.setName(ac2MarkerData.getName());
                acMarkerData.setDistance(MapCen.distanceTo(ac2MarkerData.getPosition()));
                acMarkerData.setCoordinate(ac2MarkerData.getPosition());
                acMarkerData.setDescription(Utility.distanceString(acMarkerData.getDistance(), false) + " | " + ac2MarkerData.getMarkerDescription());
                acMarkerData.setIcon(ac2MarkerData.getMarkerIcon());
                // Object type 4 tags rows built from AC2MarkerData. WG rows use 5.
                acMarkerData.setObjectType(4);
                acMarkerData.setColor(ac2MarkerData.getType());
                acMarkerData.setID(ac2MarkerData.getId_());
                poisList.add(acMarkerData);
              }
            }
            Log.e("Search", "End: " + (System.currentTimeMillis() - a));
          }
        }
      }

      if (wgStatus || mEditCaller && !terraApp) {
        if (search.length() >= 3 || (!tcStatus && !acStatus && !placeStatus && !lakeStatus && !mmStatus && !uscgStatus && !weatherbuoysStatus)) {
          WGDatabaseHelper.WGMarkerDataCursor wgCursor = null;
          // An empty search reads all WG markers rather than matching by name.
          if (search != null && search.length() > 0) {
            wgCursor = WGDatabaseHelper.get(ApplicationContextProvider.getContext()).querySimplifiedWGMarkerDataByName(search);
          } else {
            wgCursor = WGDatabaseHelper.get(ApplicationContextProvider.getContext()).querySimplifiedWGMarkerDataAll();
          }
          if (wgCursor != null) {
            long a;
            try {
              poisList.ensureCapacity(wgCursor.getCount());
              a = System.currentTimeMillis();
              Log.e("Search", "START");
              while (wgCursor.moveToNext()) {
                WGMarkerData wg = wgCursor.getSimplifiedWGMarkerData();
                if (wg != null) {
                  QuickSearch wgMarkerData = new QuickSearch();
                  wgMarkerData.setName(wg.getName());
                  wgMarkerData.setDistance(MapCen.distanceTo(new myGeoPoint(wg.getDisplayLat(), wg.getDisplayLon())));
                  wgMarkerData.setCoordinate(new myGeoPoint(wg.getDisplayLat(), wg.getDisplayLon()));
                  wgMarkerData.setDescription(Utility.distanceString(wgMarkerData.getDistance(), false) + " | " +
                      wg.getStringForField(WGMarkerData.WGMarkerField.type));
                  // Only marinas get an icon here. If both checks pass, the marina-field icon
                  // replaces the first one.
                  if (wg.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal()) {
                    if (wg.getMcuEndDate() != null && wg.getMcuEndDate().after(new Date())) {
                      wgMarkerData.setIcon(getContext().getResources().getDrawable(R.drawable.wg_fmarina));
                    }
                    if (wg.hasMarinaIcon()) {
                      wgMarkerData.setIcon(getContext().getResources().getDrawable(R.drawable.wg_marina_icon_field));
                    }
                  }
                  wgMarkerData.setObjectType(5);
                  wgMarkerData.setColor(wg.getType());
                  wgMarkerData.setID(wg.getId_());
                  poisList.add(wgMarkerData);
                }
              }
            } finally {
              // The cursor is closed even if building a row throws.
              wgCursor.close();
            }
            Log.e("Search", "End: " + (System.currentTimeMillis() - a));
          }
        }
      }

      // Place search needs three characters, is off while OSM routes are on, and runs only with a
      // network. Its exceptions are printed and swallowed, so the other sources still return
      // results.
      if (placeStatus && search.length() >= 3 && (!OSMRoutesStatus)) {
        String geoData = "";
        if (NetworkStatusReceiver.isNetworkAvailable()) {
          try {
            geoData = worldwideSearch(search);
            if (geoData != "") {
              geoDataResult(geoData, MapCen, poisList);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      if (tcStatus && (search.length() >= 3 || (!acStatus && !wgStatus && !placeStatus && !lakeStatus && !mmStatus && !uscgStatus && !weatherbuoysStatus))) {
        tideAndCurrentDataResult(search, poisList, MapCen);
      }

      if (lakeStatus && (LakesMapsDatabaseHelper.get() != null) && (search.length() >= 3 || (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus
          && !uscgStatus && !weatherbuoysStatus))) {
        lakeDataResult(LakesMapsDatabaseHelper.get().queryLakeListByName(search), poisList, MapCen);
      }

      if (mmStatus && (MileMarkerDatabaseHelper.get() != null) && (search.length() >= 3 || (!acStatus && !wgStatus && !placeStatus && !lakeStatus && !tcStatus
          && !uscgStatus && !weatherbuoysStatus))) {
        mileMarkerResult(MileMarkerDatabaseHelper.get().queryMileMarkerListByNameNew(search, MapCen, -1.0), poisList, MapCen);
      }

      // US CG, Sail 250 and weather buoys follow one rule. A query shorter than three characters
      // runs only when the listed filters are all off; three or more characters always runs.
      if (uscgStatus) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !tcStatus && !weatherbuoysStatus) {
            cgDataResult(getContext(), search, poisList, MapCen);
          }
        } else {
          cgDataResult(getContext(), search, poisList, MapCen);
        }
      }

      if (sail250Status) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !tcStatus && !weatherbuoysStatus) {
            sail250DataResult(getContext(), search, poisList, MapCen);
          }
        } else {
          sail250DataResult(getContext(), search, poisList, MapCen);
        }
      }

      if (weatherbuoysStatus && (WeatherManager.get() != null)) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !tcStatus && !uscgStatus) {
            weatherBuoysDataResult(WeatherManager.get().queryWeatherBuoysByName(search), poisList, MapCen);
          }
        } else {
          weatherBuoysDataResult(WeatherManager.get().queryWeatherBuoysByName(search), poisList, MapCen);
        }
      }

      // OSM routes never run for a query shorter than three characters.
      if (OSMRoutesStatus && (OSMRoutesDatabaseHelper.get() != null) && (search.length() >= 3)) {
        OSMRoutesResult(OSMRoutesDatabaseHelper.get().queryOSMRoutesByName(search, MapCen), poisList, MapCen);
      }

      // The current order tab's tag decides the final sort of the combined list.
      orderPoisList(poisList, TabTag);

      return poisList;
    }
  }

  /**
   * Null names sort before all non-null names, and two nulls are equal. Comparison ignores case.
   */
  public static class NameStaticComparator implements Comparator<QuickSearch> {
    @Override
    public int compare(QuickSearch o1, QuickSearch o2) {

      if (o1.getName() == null && o2.getName() == null) {
        return 0;
      }
      if (o1.getName() == null) {
        return -1;
      }
      if (o2.getName() == null) {
        return 1;
      }
      return o1.getName().compareToIgnoreCase(o2.getName());

    }
  }

  /**
   * Ascending distance. A NaN distance compares equal to every value.
   */
  public static class DistanceStaticComparator implements Comparator<QuickSearch> {
    @Override
    public int compare(QuickSearch o1, QuickSearch o2) {
      if (o1.getDistance() < o2.getDistance()) {
        return -1;
      } else if (o1.getDistance() > o2.getDistance()) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Expects both names to be non-null.
   */
  public class NameComparator implements Comparator<QuickSearch> {
    @Override
    public int compare(QuickSearch o1, QuickSearch o2) {
      return o1.getName().compareToIgnoreCase(o2.getName());
    }
  }

  public class DistanceComparator implements Comparator<QuickSearch> {
    @Override
    public int compare(QuickSearch o1, QuickSearch o2) {
      if (o1.getDistance() < o2.getDistance()) {
        return -1;
      } else if (o1.getDistance() > o2.getDistance()) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Arguments are swapped, so the newest date sorts first. Both dates must be non-null.
   */
  public class DateComparator implements Comparator<QuickSearch> {
    @Override
    public int compare(QuickSearch o1, QuickSearch o2) {

      return o2.getDate().compareTo(o1.getDate());

    }
  }

  /**
   * Fetches the URL in strings[0] and returns the body only for HTTP 200. On any other code or an
   * IO error it returns null.
   */
  public static class GetGeoInfo extends AsyncTask<String, Void, String> {
    String server_response;

    @Override
    protected String doInBackground(String... strings) {
      URL url;
      HttpURLConnection urlConnection = null;

      try {
        url = new URL(strings[0]);
        urlConnection = (HttpURLConnection) url.openConnection();

        int responseCode = urlConnection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
          server_response = readStream(urlConnection.getInputStream());
          Log.v("jsonFROMgeoSERVER", server_response);
        }

      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return server_response;
    }

    @Override
    protected void onPostExecute(String input_json) {
      super.onPostExecute(input_json);
      Log.e("Response", "" + server_response);
    }
  }

  public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

    /**
     * The adapter shares the fragment's list rather than holding its own, so onLoadFinished
     * replacing mDataList changes what this adapter sees.
     */
    public DataListAdapter(ArrayList<QuickSearch> dataList) {
      mDataList = dataList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
      public View cellaView;

      public MyViewHolder(View v) {
        super(v);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.cella_userdata, null, false);
        cellaView = v;
      }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater layoutInflater = LayoutInflater.from(getContext());
      // attachToRoot is false because RecyclerView attaches the cell itself. The parent is still
      // passed so layout params come from it.
      View cella = layoutInflater.inflate(R.layout.cella_userdata, parent, false);
      return new MyViewHolder(cella);
    }

  }
}
