package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import andxtidelib.Station;
import andxtidelib.StationType;
import com.ixvimex.CGLocal.USCGLNMManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.OSMRoutesDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTileManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONException;

public class UserDataListFragment extends Fragment implements MobileAppConstants {

    public static Boolean mEditCallActivity = false;

    private boolean mSort = false;

    private TabHost tabs;
    private TabHost data;
    private TabHost dataOrder;
    private TabHost mRoutesOptions_th;

    private TextView show;

    private ArrayList<Long> selectList = new ArrayList<Long>();
    private ArrayList<Long> onviewList = new ArrayList<Long>();
    private ArrayList<QuickSearch> mDataList = new ArrayList<QuickSearch>();
    private RecyclerView.Adapter mDataListAdapter;
    private int mColorTextResID;

    private ImageButton mSortButton;
    private Switch mACfilter;
    private Switch mWGfilter;

    private boolean acFilterStatus;
    private boolean  wgFilterStatus;

    private String mInProgressSearchedText;

    private LinearLayout progressLayout, noObjectLayout, recyclerLayout;
    private LinearLayout switchContainer;

    private boolean pointAdded = false;
    public static boolean mEditCaller = false;

    private UserDatabaseHelper.UserDataCursor mCursor;

    private Switch mOnlineLocfilter;
    private boolean placeNameStatus;
    private Switch mTCfilter;
    private boolean tidesStatus;
    private Switch mLakeFilter;
    private boolean lakesStatus;
    private Switch mMileMarkerFilter;
    private boolean mmStatus;
    private Switch mWeatherBuoysFilter_sw;
    private boolean mWeatherBuoysStatus;
    private Switch mLNMFilter_sw;
    private boolean uscgStatus;
    private boolean mOSMRoutesStatus;
    private boolean mSail250Status = false;
    private TabHost poisOrder;

    private SharedPreferences mPrefs;

    private TableLayout tl;
    private TextView search;


/**
 * OVERRIDE METHODS
**/
    @Override
    public void onStop() {
        super.onStop();
        // Local broadcasts stop reaching this fragment once it is stopped.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The soft keyboard stays hidden when the list comes back into view.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        search.setTextColor(mColorTextResID);
        mCursor.getCount();

        if(mCursor != null && !mCursor.isClosed()){
            mCursor.close();
        }
        // The cursor is reopened on every resume so lookups and rows reflect additions and
        // deletions. The old cursor is closed first so it does not stay open.
        mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();

        // Only the UserData tab and the TerraMap SDI itinerary list are redrawn here. Worldwide
        // results come from the loader started in setPois and are left as they are.
        if (data.getCurrentTabTag().equals("UserData")) {
            setRow(tl, tabs.getCurrentTab(), search.getText().toString());
            return;
        }

        if (data.getCurrentTabTag().equals("Worldwide")) {
            return;
        }
        if (data.getCurrentTabTag().equals("Itinerari") && APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (GECTileManager.hasItalyTile() && mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("SDI"))
                setRowItinerary(tl, search.getText().toString());
        }
    }


/**
* UI METHODS
 * */

    private void refreshDataOrderTab() {

        if (mSort) {
            mSortButton.setImageResource(R.drawable.sort);
            // The POI order bar is shown for Worldwide and for AquaMap itineraries; every other
            // tab uses the data order bar.
            if(data.getCurrentTabTag() == "Worldwide" || (data.getCurrentTabTag() == "Itinerari" && APPTYPE.equalsIgnoreCase("AquaMap"))) {
                poisOrder.setVisibility(View.VISIBLE);
                dataOrder.setVisibility(View.GONE);
            } else {
                dataOrder.setVisibility(View.VISIBLE);
                poisOrder.setVisibility(View.GONE);
            }

        } else {
            mSortButton.setImageResource(R.drawable.unsort);
            dataOrder.setVisibility(View.GONE);
            poisOrder.setVisibility(View.GONE);
        }

    }

    /**
     * Only QuickSearch and MapObject items with a coordinate are added, and only while a
     * RouteManager exists; anything else is ignored.
     */
    private void addPoint(Object obj) {
        myGeoPoint point = null;
        if (obj instanceof QuickSearch) {
            QuickSearch q = (QuickSearch) obj;
            point = q.getCoordinate();
            Log.v("user", "name point: " + q.getName());
        } else if (obj instanceof MapObject) {
            point = ((MapObject) obj).coord;
        }
        if (RouteManager.get() != null && point != null) {
            RouteManager.get().addPointToRouteAfterCheck(obj);
            pointAdded = true;

            // pointAdded must be set before this call, because closeEditSearchView copies it into
            // the fragment result.
            closeEditSearchView();

            Intent intentmapdirect = new Intent("Gec_Event_edit_addPoint");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intentmapdirect);

        }
    }


    private void setHighlightedOSMRoute(String highlightedOSMRoute, ImageView favorite_sxv, LinearLayout layout) {
        if (highlightedOSMRoute == null)
            return;

        // This toggles the highlight. Tapping the already highlighted route clears it by sending a
        // single space as the route id; any other route becomes the highlighted one. A null id
        // changes nothing.
        if (highlightedOSMRoute.equalsIgnoreCase(myMapView.highlightedOSMRoute())) {
            favorite_sxv.setImageResource(R.drawable.favorite_no);
            layout.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
            changeHihlightedRoute(" ");
        } else {
            favorite_sxv.setImageResource(R.drawable.favorite_yes);
            layout.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
            changeHihlightedRoute(highlightedOSMRoute);

        }
    }


    public void changeHihlightedRoute(String hightlightRouteID) {
        Intent intentmapdirect = new Intent("Gec_Event_highlight_osmroute_change");
        intentmapdirect.putExtra("extra_osmrouteid", hightlightRouteID);
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intentmapdirect);

        // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so the list is
        // redrawn one second after the broadcast rather than at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mDataListAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Entity types are 1 for a marker, 2 for a track and 3 for a route. If any selected item has
     * an external file, the dialog deletes such items by file path and the rest by type, and types
     * outside 1 to 3 are skipped. Otherwise, any type other than 1 or 2 is deleted as a route. An
     * empty selection shows no dialog.
     */
    private void deleteSelectedObject() {
        if (selectList.size() > 0) {
            if (hasExternalFiles(selectList)) {
                AlertDialog.Builder message = new AlertDialog.Builder(getActivity());
                message.setMessage(deleteString()).setTitle(getString(R.string.attenzione)).setMessage(getString(R.string.delete_synched_files));
                message.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each lookup walks mCursor, so this loop runs against the cursor opened
                        // by the last onResume. The cursor is replaced only after the loop, by the
                        // onResume call below.
                        for (int i = 0; i < selectList.size(); i++) {
                            GCUserData data = userdataFromId(selectList.get(i));
                            if(data.getExternalFile() != null) {
                                GECAccountFolderManager.get().deleteExtFileAndUserData(data.getExternalFile().getPath());
                            } else {
                                if (data.getEntityType() == 1) {
                                    MarkerManager.get().deleteMarkerById(data.getId());
                                } else if (data.getEntityType() == 2) {
                                    TrackManager.get().deleteTrackById(data.getId());
                                } else if (data.getEntityType() == 3) {
                                    RouteManager.get().deleteRouteById(data.getId());
                                }
                            }
                        }
                        // After deleting, the selection is cleared and onResume reopens the cursor
                        // and redraws the rows.
                        selectList.clear();
                        onResume();
                    }
                });
                message.setNegativeButton(R.string.skip_synced, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = message.create();
                alert.show();
            } else {
                AlertDialog.Builder message = new AlertDialog.Builder(getActivity());
                message.setMessage(deleteString()).setTitle(R.string.attenzione);
                message.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < selectList.size(); i++) {
                            GCUserData data = userdataFromId(selectList.get(i));
                            if (data.getEntityType() == 1) {
                                MarkerManager.get().deleteMarkerById(data.getId());
                            } else if ( data.getEntityType() == 2) {
                                TrackManager.get().deleteTrackById(data.getId());
                            } else {
                                RouteManager.get().deleteRouteById(data.getId());
                            }
                        }
                        selectList.clear();
                        onResume();
                    }
                });
                message.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = message.create();
                alert.show();
            }
        }
    }

    /**
     * Returns true if at least one selected item has an external file. The scan covers the whole
     * list.
     */
    private boolean hasExternalFiles(ArrayList<Long> selectList) {
        boolean has = false;
        for (int i = 0; i < selectList.size(); i++) {
            GCUserData mData = userdataFromId(selectList.get(i));
            if (mData.getExternalFile() != null) {
                has = true;
            }
        }
        return has;
    }

    private String deleteString() {
        String mString;
        // The singular string is used only for exactly one item. For example, 3 selected items
        // give the delete word, "3", the multi-object string and "?".
        if (selectList.size() == 1) {
            mString = getContext().getString(R.string.capitol_delete) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_single_object) + "?";
        } else {
            mString = getContext().getString(R.string.capitol_delete) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_multi_object) + "?";
        }

        return mString;
    }

    /**
     * Sets visibility by entity type; any type other than 1 or 2 is handled as a route. Does
     * nothing when nothing is selected.
     */
    private void showAllSelected(boolean visibility) {
        if (selectList.size() > 0) {
            for (int i = 0; i < selectList.size(); i++) {
                GCUserData data = userdataFromId(selectList.get(i));
                if (data.getEntityType() == 1) {
                    GCMarkerData marker = MarkerManager.get().getMarkerData(data.getId());
                    marker.setIsVisible(visibility);
                    MarkerManager.get().updateMarker(marker);
                } else if (data.getEntityType() == 2) {
                    Track mTrack = TrackManager.get().getTrack(data.getId());
                    mTrack.setIsVisible(visibility);
                    TrackManager.get().updateTrack(mTrack);
                } else {
                    RouteData mRoute = RouteManager.get().getRouteData(data.getId());
                    mRoute.setIsVisible(visibility);
                    RouteManager.get().updateRouteData(mRoute);
                }
            }
        }
    }

    /**
     * This is a linear scan of the shared cursor that always leaves it on the first row. It
     * returns null when the id is not in the current cursor, and callers dereference the result,
     * so every selected id must exist in mCursor.
     */
    private GCUserData userdataFromId(Long id) {
        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {
            GCUserData udata = mCursor.getUserData();
            if (udata.getId() == id) {
                mCursor.moveToFirst();
                return udata;
            }
            mCursor.moveToNext();
        }
        mCursor.moveToFirst();
        return null;
    }

    private void selectAllOnView() {
        // Adds only the ids not yet selected, so selectList holds no duplicates.
        for (int i = 0; i < onviewList.size(); i++) {
            if (!selectList.contains(onviewList.get(i))) {
                selectList.add(onviewList.get(i));
            }
        }
    }

    private void unselectAllOnView() {
        for (int i = 0; i < onviewList.size(); i++) {
            if (selectList.contains(onviewList.get(i))) {
                // The Long from onviewList selects remove(Object), so this removes by value; an
                // int argument would remove by index instead.
                selectList.remove(onviewList.get(i));
            }
        }
    }

    private void closeEditSearchView() {
        mEditCaller = false;
        Bundle result = new Bundle();
        result.putBoolean("com.ixvimex.userdatalist.caller", true);
        // The point-added flag is reported only when mEditCallActivity is set; the caller flag is
        // always included.
        if(mEditCallActivity){
            result.putBoolean("Gec_Event_point_added", pointAdded);
        }

        getParentFragmentManager().setFragmentResult("com.ixvimex.EditFragment", result);
        openEditFragment();
    }


/**
 * DATA METHODS
 * */


    public void setPois() throws JSONException {

        // Old results are cleared and the progress layout is shown until the loader delivers new
        // results.
        onviewList.clear();
        mDataList.clear();
        mDataListAdapter.notifyDataSetChanged();

        // The search text is lowercased once here for the loader to match against.
        mInProgressSearchedText = search.getText().toString().toLowerCase();
        switchContainer.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // The switch states are copied into fields so the loader reads one fixed set of values for
        // this search.
        acFilterStatus = mACfilter.isChecked();
        wgFilterStatus = mWGfilter.isChecked();
        placeNameStatus = mOnlineLocfilter.isChecked();
        tidesStatus = mTCfilter.isChecked();
        lakesStatus = mLakeFilter.isChecked();
        mmStatus = mMileMarkerFilter.isChecked();
        uscgStatus = mLNMFilter_sw.isChecked();
        mWeatherBuoysStatus = mWeatherBuoysFilter_sw.isChecked();
        mSail250Status = false;

        // Terra builds keep only the place-name filter; every other source is forced off.
        if (APPTYPE.contains("Terra")) {
            acFilterStatus = false;
            wgFilterStatus = false;
            tidesStatus = false;
            lakesStatus = false;
            mmStatus = false;
            uscgStatus = false;
            mWeatherBuoysStatus = false;
            mSail250Status = false;
        }

        // On the AquaMap Itinerari tab, only the Sail250 source can be active, and its state comes
        // from preferences rather than from a switch.
        if (APPTYPE.equalsIgnoreCase("AquaMap") && data.getCurrentTabTag().equals("Itinerari")) {
            acFilterStatus = false;
            wgFilterStatus = false;
            placeNameStatus = false;
            tidesStatus = false;
            lakesStatus = false;
            mmStatus = false;
            uscgStatus = false;
            mWeatherBuoysStatus = false;
            mSail250Status = mPrefs.getBoolean("Sail250Display", false);

        }

        // OSM routes are searched only on the TerraMap Itinerari tab, either when no Italy tile
        // exists or when the OSMRoutes option tab is selected.
        mOSMRoutesStatus = (APPTYPE.equalsIgnoreCase("TerraMap") && data.getCurrentTabTag().equals("Itinerari")
            && (!GECTileManager.hasItalyTile() || mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes")));


        // Loader id 0 is shared by every search. The first search creates it, and later ones
        // restart it with new callbacks so the filter values captured above take effect.
        LoaderManager lm = getLoaderManager();
        Loader loader = lm.getLoader(0);
        if (loader == null) {
            lm.initLoader(0, null, new PoisLoaderCallbacks());
        } else {
            lm.restartLoader(0, null, new PoisLoaderCallbacks());
        }


    }

    // Adds every tide/current station (or those matching the text) to the result list
    private static void tideAndCurrentDataResult(String searchText, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        try {
            List<Station> stations;
            // Without a TCManager no stations are added. A null or empty search text lists every
            // station of every type.
            if (TCManager.get() == null) {
                stations = new ArrayList<Station>();
            } else if (searchText != null && searchText.length() > 0) {
                stations = TCManager.get().getStationsByName(StationType.STATION_TYPE_ALL, searchText);
            } else {
                stations = TCManager.get().getStations(StationType.STATION_TYPE_ALL);
            }
            for (Station station : stations) {
                long now = Calendar.getInstance().getTime().getTime() / 1000L;
                myGeoPoint stationPoint = new myGeoPoint(station.getPosition().getLatitude(), station.getPosition().getLongitude());
                QuickSearch qsearch = new QuickSearch();
                qsearch.setName(station.getName());
                qsearch.setDistance(myPosition.distanceTo(stationPoint));
                qsearch.setColor(0);
                qsearch.setCoordinate(stationPoint);
                qsearch.setID(station.getId());
                // Tide and current stations use object type 7 and keep the station's own id. Mile
                // markers use 10, OSM routes 15 and notices 14, and all of those use id -1.
                qsearch.setObjectType(7);
                resultList.add(qsearch);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows with no marker info are skipped, and entries already present by isQsearchContained are
     * not added. The method closes the cursor after reading it.
     */
    private static void mileMarkerResult(MileMarkerDatabaseHelper.MileMarkerInfoCursor cursor, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MileMarkerDatabaseHelper.MileMarkerInfo mmInfo = cursor.getMileMarkerInfo();
                if (mmInfo != null) {
                    myGeoPoint mmPoint = new myGeoPoint(mmInfo.getLatitude(), mmInfo.getLongitude());
                    QuickSearch qsearch = new QuickSearch();
                    qsearch.setName(mmInfo.getName());
                    qsearch.setDistance(myPosition.distanceTo(mmPoint));
                    qsearch.setDescription(Utility.distanceString(qsearch.getDistance(), false) + " | " + mmInfo.getDescription());
                    qsearch.setColor(0);
                    qsearch.setID(-1L);
                    qsearch.setObjectType(10);
                    qsearch.setCoordinate(mmPoint);
                    if (!isQsearchContained(resultList, qsearch)) {
                        resultList.add(qsearch);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like mileMarkerResult, and also closes the cursor after reading it.
     */
    private static void OSMRoutesResult(OSMRoutesDatabaseHelper.OSMRouteInfoCursor cursor, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OSMRoutesDatabaseHelper.OSMRouteInfo routeInfo = cursor.getOSMRouteInfo();
                if (routeInfo != null) {
                    myGeoPoint routePoint = new myGeoPoint(routeInfo.getLatitude(), routeInfo.getLongitude());
                    QuickSearch qsearch = new QuickSearch();
                    qsearch.setName(routeInfo.getName());
                    qsearch.setDistance(myPosition.distanceTo(routePoint));
                    qsearch.setDescription(Utility.distanceString(qsearch.getDistance(), false) + " | " + routeInfo.getDescription());
                    qsearch.setColor(0);
                    qsearch.setID(-1L);
                    qsearch.setObjectType(15);
                    qsearch.setCoordinate(routePoint);
                    // The OSM route id travels in the json field of the result.
                    qsearch.setJson(routeInfo.getOsm_id());
                    if (!isQsearchContained(resultList, qsearch)) {
                        resultList.add(qsearch);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // An item counts as already present if name and description match, or if it has the same coordinate
    private static boolean isQsearchContained(ArrayList<QuickSearch> resultList, QuickSearch qsearch) {
        for (QuickSearch item : resultList) {
            if (item.getName().equals(qsearch.getName()) && item.getDescription().equals(qsearch.getDescription())) {
                return true;
            }
            // Coordinates must match exactly as doubles; nearby points count as distinct.
            if (item.getCoordinate().getLatitude() == qsearch.getCoordinate().getLatitude()
                    && item.getCoordinate().getLongitude() == qsearch.getCoordinate().getLongitude()) {
                return true;
            }
        }
        return false;
    }

    // Equal entries keep the one with the smaller distance
    private static void uscgDataResult(USCGLNMManager.LNMInfoCursor cursor, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        // A null cursor adds nothing.
        if (cursor == null)
            return;

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                USCGLNMManager.USCGLNMInfo lnmInfo = cursor.getUSCGLNMInfo();
                // The cursor is advanced before continue; without it, an invalid row would be read
                // forever.
                if (!lnmInfo.getIsValid()) {
                    cursor.moveToNext();
                    continue;
                }
                myGeoPoint lnmPoint = new myGeoPoint(lnmInfo.getLatitude(), lnmInfo.getLongitude());
                QuickSearch qsearch = new QuickSearch();
                qsearch.setName(lnmInfo.getTitle());
                qsearch.setDistance(myPosition.distanceTo(lnmPoint));
                qsearch.setDescription(Utility.distanceString(qsearch.getDistance(), false) + " | " + lnmInfo.getDescription());
                qsearch.setColor(0);
                qsearch.setID(-1L);
                qsearch.setJson(lnmInfo.getJson());
                qsearch.setObjectType(14);
                qsearch.setCoordinate(lnmPoint);
                // Duplicates here are found with QuickSearch.equals through indexOf, not with
                // isQsearchContained.
                int index = resultList.indexOf(qsearch);
                if (index != -1) {
                    if (resultList.get(index).getDistance() > qsearch.getDistance()) {
                        resultList.set(index, qsearch);
                    }
                } else {
                    resultList.add(qsearch);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
