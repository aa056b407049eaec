package com.ixvimex;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.CGLocal.AUSCGDataManager;
import com.ixvimex.CGLocal.CCGManager;
import com.ixvimex.CGLocal.DKDataManager;
import com.ixvimex.CGLocal.FRCGDataManager;
import com.ixvimex.CGLocal.FRRegDataManager;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.CGLocal.USCGDataManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherManager;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserDataListFragment extends Fragment implements MobileAppConstants{
    private TabHost dataOrder;

    private RecyclerView mDataList_rv;
    private RecyclerView.Adapter mDataListAdapter;

    private ArrayList<Long> selectList = new ArrayList<>();
    private ArrayList<Long> onviewList = new ArrayList<>();
    private UserDatabaseHelper.UserDataCursor mCursor;
    private ArrayList<QuickSearch> mDataList = new ArrayList<>();
    private LinearLayout progressLayout, recyclerLayout, noObjectLayout;

    private TextView mMessageNoObjects_tv, search;
    /**
     * Static, so the edit-mode flag is shared by every instance of this fragment.
     */
    public static boolean mEditCaller = false;
    private TextView tv_results;

    /**
     * Newest first: rhs is compared to lhs, so later dates sort earlier.
     */
    public class DateComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    }

    /**
     * Ascending by distance; equal distances compare as 0, and Collections.sort keeps their
     * relative order.
     */
    public class DistanceComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            if (lhs.getDistance() < rhs.getDistance())
                return -1;
            else if (lhs.getDistance() > rhs.getDistance())
                return 1;
            return 0;
        }
    }

    /**
     * Case-insensitive name order with no null handling, so a null name on the left side throws.
     */
    public class NameComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Static copies of the comparators are needed because the static orderPoisList has no
     * enclosing instance with which to create the inner classes.
     */
    public static class DistanceStaticComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            if (lhs.getDistance() < rhs.getDistance())
                return -1;
            else if (lhs.getDistance() > rhs.getDistance())
                return 1;
            return 0;
        }
    }

    /**
     * Null names sort before all others, and two nulls compare equal; other names compare
     * case-insensitively.
     */
    public static class NameStaticComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            if(lhs.getName()==null && rhs.getName()==null)
                return 0;
            else if(lhs.getName()==null)
                return -1;
            else if(rhs.getName()==null)
                return 1;
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Each data source is queried only while its displayData() is true, and for every source the
     * point, line and area managers are all searched. Each source tags its results with its own
     * objectType from 17 to 22. All results go into the shared poisList, where loadCGData merges
     * equal results.
     */
    private static void cgDataResult(Context context, String poi, ArrayList<QuickSearch> poisList, myGeoPoint coordinate){
        if(LocalDataManager.getLDManagerForPoint(USCGDataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(USCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 17);
            list = LocalDataManager.getLDManagerForLines(USCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 17);
            list = LocalDataManager.getLDManagerForAreas(USCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 17);
        }
        if(LocalDataManager.getLDManagerForPoint(CCGManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(CCGManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 18);
            list = LocalDataManager.getLDManagerForLines(CCGManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 18);
            list = LocalDataManager.getLDManagerForAreas(CCGManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 18);
        }
        if(LocalDataManager.getLDManagerForPoint(FRCGDataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(FRCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 19);
            list = LocalDataManager.getLDManagerForLines(FRCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 19);
            list = LocalDataManager.getLDManagerForAreas(FRCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 19);
        }
        if(LocalDataManager.getLDManagerForPoint(FRRegDataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(FRRegDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 20);
            list = LocalDataManager.getLDManagerForLines(FRRegDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 20);
            list = LocalDataManager.getLDManagerForAreas(FRRegDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 20);
        }
        if(LocalDataManager.getLDManagerForPoint(DKDataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(DKDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 21);
            list = LocalDataManager.getLDManagerForLines(DKDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 21);
            list = LocalDataManager.getLDManagerForAreas(DKDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 21);
        }
        if(LocalDataManager.getLDManagerForPoint(AUSCGDataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(AUSCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 22);
            list = LocalDataManager.getLDManagerForLines(AUSCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 22);
            list = LocalDataManager.getLDManagerForAreas(AUSCGDataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 22);
        }
    }

    /**
     * Same pattern as cgDataResult for the Sail250 source, tagged with objectType 23.
     */
    private static void sail250DataResult(Context context, String poi, ArrayList<QuickSearch> poisList, myGeoPoint coordinate){
        if(LocalDataManager.getLDManagerForPoint(Sail250DataManager.class).displayData()) {
            ArrayList<LocalDataManager.CGDataInfo> list = LocalDataManager.getLDManagerForPoint(Sail250DataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 23);
            list = LocalDataManager.getLDManagerForLines(Sail250DataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 23);
            list = LocalDataManager.getLDManagerForAreas(Sail250DataManager.class).getCGDataByName(context, poi);
            loadCGData(list, poisList, coordinate, 23);
        }
    }

    /**
     * Converts coast-guard style entries into QuickSearch results tagged with objectType and
     * appends them to poisList. Entries with getIsValid() false are skipped, and distance is
     * measured from coordinate.
     */
    private static void loadCGData(ArrayList<LocalDataManager.CGDataInfo> data, ArrayList<QuickSearch> poisList, myGeoPoint coordinate, int objectType){
        for(LocalDataManager.CGDataInfo info : data){
            if(!info.getIsValid())
                continue;

            myGeoPoint coord = new myGeoPoint(info.latitude,info.longitude);
            QuickSearch search = new QuickSearch();
            search.setName(info.title);
            search.setDistance(coordinate.distanceTo(coord));
            search.setDescription(info.description);
            search.setColor(info.symbol);
            search.setID(-1L);
            search.setObjectType(objectType);
            search.setCoordinate(coord);
            JsonObject json = null;

            // Extra lookup data is attached only when the entry has an identifier; otherwise
            // additionalInfo is left unset.
            if(info.identifier != null) {
                json = new JsonObject();
                json.addProperty("identifier", info.identifier);
                json.addProperty("symbol", info.symbol);
                json.addProperty("data_style", info.data_style);
                json.addProperty("table_name", info.table_name);
                json.addProperty("image_url", info.image_url);
                search.setAdditionalInfo(json);
            }

            // keep only the nearest entry among equal results
            int idx = poisList.indexOf(search);
            if(idx == -1){
                poisList.add(search);
            } else {
                QuickSearch search2 = poisList.get(idx);
                if(search2.getDistance() > search.getDistance()){
                    poisList.set(idx,search);
                }
            }
        }

    }

    /**
     * A null or empty feature list adds nothing. A feature is used only if it has a non-empty
     * string "id"; a failed read skips the feature instead of aborting the whole list.
     */
    private static void weatherBuoysDataResult(List<Feature> f, ArrayList<QuickSearch> poisList, myGeoPoint coordinate){
        Log.d("WeatherBuoys", "Received :"+(f != null ? f.size() : 0));
        if(f!=null && f.size()>0){
            for(Feature fp : f){
                int buoyIcon=-1, buoyType=-1;
                String id="",buoyName="",buoyNote="";
                if(!fp.hasNonNullValueForProperty("id")){
                    continue;
                }
                try{
                    id=fp.getStringProperty("id");
                    if(id==null || id.length()<=0)
                        continue;
                }
                catch (Exception e){
                    continue;
                }
                // icontype and type stay -1 when they are absent or not readable as numbers; only
                // type is used below, to pick the icon.
                if(fp.hasNonNullValueForProperty("icontype")){
                    try{
                        Number iconType = fp.getNumberProperty("icontype");
                        if(iconType!=null)
                            buoyIcon=iconType.intValue();
                    }
                    catch (Exception e){
                        Log.e("UserDAtaList", "Error reading buoys icontype");
                    }
                }
                if(fp.hasNonNullValueForProperty("type")){
                    try{
                        Number type = fp.getNumberProperty("type");
                        if(type!=null)
                            buoyType=type.intValue();
                    }
                    catch (Exception e){
                        Log.e("UserDAtaList", "Error reading buoys type");
                    }
                }
                if(fp.hasNonNullValueForProperty("name")){
                    try{
                        buoyName= fp.getStringProperty("name");
                    }
                    catch (Exception e){
                        buoyName="";
                    }
                }
                // The name and note fall back to "" so the result never carries a null name or
                // description.
                if(buoyName==null)
                    buoyName="";
                if(fp.hasNonNullValueForProperty("note")){
                    try{
                        buoyNote= fp.getStringProperty("note");
                    }
                    catch (Exception e){
                        buoyNote="";
                    }
                }
                if(buoyNote==null)
                    buoyNote="";
                Geometry geom = fp.geometry();
                myGeoPoint coord = null;
                if(geom.type().equalsIgnoreCase("Point")){
                    Point point = (Point) geom;
                    coord = new myGeoPoint(point.latitude(),point.longitude());
                }
                QuickSearch search = new QuickSearch();
                search.setName(buoyName);
                search.setDistance(coordinate.distanceTo(coord));
                search.setDescription(buoyNote);
                search.setIcon(WeatherManager.get().getWeatherBuoysIcon(buoyType));
                search.setColor(0);
                search.setID(-1L);
                // The buoy id is kept in the JSON field with a "NBuoy: " prefix, and results are
                // merged by the same nearest-wins rule as loadCGData.
                search.setJson("NBuoy: "+id);
                search.setObjectType(16);
                search.setCoordinate(coord);
                int idx = poisList.indexOf(search);
                if(idx == -1){
                    poisList.add(search);
                } else {
                    QuickSearch search2 = poisList.get(idx);
                    if(search2.getDistance() > search.getDistance()){
                        poisList.set(idx,search);
                    }
                }

            }
        }
    }

    /**
     * Unlike setRow, this does not clear mDataList or onviewList first, so matches are added to
     * the rows already listed. Only entity type 1 gets an object type (0, or 1 when the marker has
     * an image); every other entry keeps -1.
     */
    public void setEditQueryRow() {
        mDataListAdapter.notifyDataSetChanged();
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.GONE);

        progressLayout.setVisibility(View.VISIBLE);

        String nameD, descriptionD, filenameD;

        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {

            GCUserData mMark = mCursor.getUserData();
            filenameD = "";

            nameD = mMark.getName().toLowerCase();
            descriptionD = mMark.getDescription().toLowerCase();
            if (mMark.getExternalFile() != null) {
                filenameD = (mMark.getExternalFile().getFileName()).toLowerCase() + " "
                        + (mMark.getExternalFile().getUser()).toLowerCase();
            }


            // Case-insensitive substring match on the name, the description, or "file-name user"
            // of an external file. An empty search text matches every row.
            if (nameD.contains(search.getText().toString().toLowerCase())
                    || descriptionD.contains(search.getText().toString().toLowerCase())
                    || filenameD.contains(search.getText().toString().toLowerCase())) {

                if (isTabSelectedForObjectType(1, mMark.getEntityType())) {
                    QuickSearch data = new QuickSearch();
                    data.setObjectType(-1);
                    data.setName(mMark.getName());
                    data.setDistance(metersDistanceToUserData(mMark));
                    data.setDescription(Utility.distanceString(data.getDistance(), false) + " | " +
                            mMark.getDescription());
                    data.setColor(mMark.getColor());
                    data.setID(mMark.getId());
                    data.setDate(mMark.getStartDate());
                    data.setShowed(mMark.isVisible());
                    if (mMark.getExternalFile() != null) {
                        data.setExternalFile(mMark.getExternalFile());
                    }

                    if (mMark.getEntityType() == 1) {
                        GCMarkerData marker = MarkerManager.get().getMarkerData(mMark.getId());
                        data.setCoordinate(new myGeoPoint(marker.getLatitude(), marker.getLongitude()));
                        data.setObjectType(0);
                        if (marker.getImageName() != null) {
                            data.setObjectType(1);
                        }
                    }

                    // Only entries whose type is non-negative are shown, and their ids are
                    // recorded in onviewList alongside them.
                    if (data.getType() >= 0) {
                        mDataList.add(data);
                        onviewList.add(mMark.getId());
                    }
                }
            }
            mCursor.moveToNext();
        }

        orderDataList();

        mDataList_rv.removeAllViews();

        if (mDataList.size() == 0) {
            progressLayout.setVisibility(View.GONE);
            recyclerLayout.setVisibility(View.GONE);
            noObjectLayout.setVisibility(View.VISIBLE);
            mMessageNoObjects_tv.setText(R.string.no_object_search);
        } else {
            progressLayout.setVisibility(View.GONE);
            recyclerLayout.setVisibility(View.VISIBLE);
            noObjectLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Rebuilds the list from the cursor for the given filter. objectType 0 accepts entity types 1,
     * 2 and 3, while 1, 2 or 3 limit it to that entity type. The progress layout stays visible
     * while the rows are built.
     */
    public void setRow(TableLayout tl, int objectType, String filter) {
        onviewList.clear();
        mDataList.clear();
        mDataListAdapter.notifyDataSetChanged();
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.GONE);


        progressLayout.setVisibility(View.VISIBLE);

        String nameD, descriptionD, filenameD;

        // The cursor is rewound and walked exactly getCount() rows, so every row is visited once
        // per call.
        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {

            GCUserData mMark = mCursor.getUserData();
            filenameD = "";

            nameD = mMark.getName().toLowerCase();
            descriptionD = mMark.getDescription().toLowerCase();
            if (mMark.getExternalFile() != null) {
                filenameD = (mMark.getExternalFile().getFileName()).toLowerCase() + " "
                        + (mMark.getExternalFile().getUser()).toLowerCase();

            }


            if (nameD.contains(filter.toLowerCase())
                    || descriptionD.contains(filter.toLowerCase())
                    || filenameD.contains(filter.toLowerCase())) {

                if (isTabSelectedForObjectType(objectType, mMark.getEntityType())) {
                    QuickSearch data = new QuickSearch();
                    data.setObjectType(-1);
                    data.setName(mMark.getName());
                    data.setDistance(metersDistanceToUserData(mMark));
                    data.setDescription(Utility.distanceString(data.getDistance(), false) + " | " +
                            mMark.getDescription());
                    data.setColor(mMark.getColor());
                    data.setID(mMark.getId());
                    data.setDate(mMark.getStartDate());
                    data.setShowed(mMark.isVisible());
                    if (mMark.getExternalFile() != null) {
                        data.setExternalFile(mMark.getExternalFile());
                    }

                    // Markers become type 0, or type 1 when they have an image name, and only
                    // markers get a coordinate here.
                    if (mMark.getEntityType() == 1
                            && (objectType == 0 || objectType == 1)) {
                        GCMarkerData marker = MarkerManager.get().getMarkerData(mMark.getId());
                        data.setCoordinate(new myGeoPoint(marker.getLatitude(), marker.getLongitude()));
                        data.setObjectType(0);
                        if (marker.getImageName() != null) {
                            data.setObjectType(1);
                        }

                    } else {
                        if (mMark.getEntityType() == 2
                                && (objectType == 0 || objectType == 2)) {
                            // Tracks flagged as tours (getIsTour() == 1) keep type -1 and are
                            // dropped; setRowItinerary lists them instead.
                            if (TrackManager.get().getTrack(mMark.getId()).getIsTour() != 1) {
                                data.setObjectType(2);
                            }
                        } else {
                            if (mMark.getEntityType() == 3 && (objectType == 0 || objectType == 3)) {
                                data.setObjectType(3);
                            }
                        }
                    }

                    if (data.getType() >= 0) {
                        mDataList.add(data);
                        onviewList.add(mMark.getId());

                    }
                }
            }
            mCursor.moveToNext();
        }

        orderDataList();

        // The child views are removed before the layouts switch, so no rows from the previous list
        // stay on screen.
        mDataList_rv.removeAllViews();
        // The results header is shown only when at least one row matched.
        if (mDataList.size() == 0) {
            tv_results.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            recyclerLayout.setVisibility(View.GONE);
            noObjectLayout.setVisibility(View.VISIBLE);
            mMessageNoObjects_tv.setText(R.string.no_object_search);
        } else {
            tv_results.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            recyclerLayout.setVisibility(View.VISIBLE);
            noObjectLayout.setVisibility(View.GONE);

        }
    }


    /**
     * The "dateData" tab sorts by date only outside edit mode; in edit mode, and for any tag other
     * than "nameData", the list is sorted by distance.
     */
    private void orderDataList() {
        if (dataOrder.getCurrentTabTag().equals("dateData") && !mEditCaller) {
            DateComparator comparator = new DateComparator();
            Collections.sort(mDataList, comparator);

        } else if (dataOrder.getCurrentTabTag().equals("nameData")) {
            NameComparator comparator = new NameComparator();
            Collections.sort(mDataList, comparator);

        } else {
            DistanceComparator comparator = new DistanceComparator();
            Collections.sort(mDataList, comparator);

        }

    }

    private boolean checkIfSelected(long id) {
        return selectList.contains(id);
    }

    /**
     * Toggles the id in selectList: present ids are removed, absent ones added, so the list never
     * holds the same id twice. The multi-object command state is refreshed after every toggle.
     */
    private void changeObjectStatus(long id) {
        if (selectList.contains(id)) {
            // The Long.valueOf wrapper makes this call ArrayList.remove(Object); passing the
            // primitive long id would not compile against remove(int index).
            selectList.remove(Long.valueOf(id));
        } else {
            selectList.add(id);
        }
        multiObjectCommandManager();
    }

    /**
     * "distancePois" sorts nearest first; every other tag sorts by name with null names first.
     */
    private static void orderPoisList(ArrayList<QuickSearch> poisList, String tab){
        if (tab.equals("distancePois")) {
            DistanceStaticComparator comparator = new DistanceStaticComparator();
            Collections.sort(poisList, comparator);
        } else {
            NameStaticComparator comparator = new NameStaticComparator();
            Collections.sort(poisList, comparator);
        }
    }

    /**
     * Lists only tracks (entity type 2) that are tours, as objectType 11, matching the name
     * case-insensitively. Unlike setRow, it leaves the progress layout and empty-result message
     * unchanged.
     */
    public void setRowItinerary(TableLayout tl, String name) {
        onviewList.clear();
        mDataList.clear();

        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {

            GCUserData mMark = mCursor.getUserData();

            if (mMark.getName().toLowerCase().contains(name.toLowerCase())) {

                if (mMark.getEntityType() == 2) {
                    if (TrackManager.get().getTrack(mMark.getId()).getIsTour() == 1) {

                        QuickSearch data = new QuickSearch();
                        data.setObjectType(11);
                        data.setName(mMark.getName());
                        data.setDistance(metersDistanceToUserData(mMark));
                        data.setDescription(Utility.distanceString(data.getDistance(), false) + " | " +
                                mMark.getDescription());
                        data.setColor(mMark.getColor());
                        data.setID(mMark.getId());
                        data.setDate(mMark.getStartDate());
                        data.setShowed(mMark.isVisible());

                        mDataList.add(data);
                        onviewList.add(mMark.getId());
                    }
                }
            }

            mCursor.moveToNext();
        }

        // Sorting follows the same tab rules as the other lists, including the edit-mode exception
        // for date order.
        orderDataList();

        mDataList_rv.removeAllViews();
        if (mDataList.size() == 0) {
            recyclerLayout.setVisibility(View.GONE);
            noObjectLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerLayout.setVisibility(View.VISIBLE);
            noObjectLayout.setVisibility(View.GONE);

        }
    }
}
