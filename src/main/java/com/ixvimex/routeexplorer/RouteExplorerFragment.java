/*
 * Shows one route or track as a scrolling list that mixes stop rows, weather forecast rows for
 * each stop and nearby points of interest. Tab selectors filter each category and save the choice
 * in shared preferences. onCreate finds the navigable object from the arguments, and onResume
 * fetches the sorted selected objects and creates the adapter, whose constructor builds the row
 * index list through initREindexList. Binding a stale weather row starts a loader, keyed by that
 * row's weather index, which fills the entry on a background thread and then rebinds the list. The
 * start time, the weather list and the icon cache are static, so every instance and the static
 * loader share them.
 */
package com.ixvimex.routeexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCRoute;
import com.ixvimex.MarkerManager;
import com.ixvimex.NavManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.TrackManager;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCTrackStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.SwipeHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RouteExplorerFragment extends Fragment {
    private static final String TAG = "RouteExplorerFragment";
    /**
     * Argument keys. The route id is read with getLong and no default, the track id with a default
     * of -1, and EXTRA_NAVOBJ_TYPE holds "Route" or "Track", compared ignoring case everywhere in
     * this class.
     */
    private static final String EXTRA_ROUTEID = "com.ixvimex.RouteInfo.route_id";
    private static final String EXTRA_TRACKID = "com.ixvimex.TrackInfo.track_id";
    public static final String EXTRA_NAVOBJ_TYPE = "com.ixvimex.RouteExplorer.navobjtype";

    private ImageButton mBack_ib, mDisclaimer_ib, mUpDown2_ib, mHelp_ib;
    private TabHost mPrefsMarinas_th, mPrefsAnchorage_th,mPrefsHazards_th, mPrefsBridges_th,
            mPrefsWaypoints_th, mPrefsTrackSpeed_th;
    private LinearLayout mPrefsOptions_ll, mPrefsTrackSpeed_ll;
    /**
     * Filter modes read from and saved to preferences: 0 all, 1 by selected fuel (marinas only), 2
     * highlighted only, 3 none. mTrackSpeed is 0 for the track's own speed tab and 1 for the
     * my-boat tab.
     */
    private int mShowMarinas, mShowAnchorages, mShowHazards, mShowBridges, mShowWaypoints,
            mTrackSpeed;
    /**
     * Counts consecutive stop rows that customizeforWaypoint hides. Every other branch there
     * resets it to 0, and onBindViewHolder shows the vertical box only when the waypoint filter is
     * 3 and this value is exactly 1, so the result depends on the order in which rows are bound.
     */
    private int mConta =0;
    private LinearLayout mStartDate_ll;
    private Switch mStartDate_sw;
    private TextView mStartDateTime_tv;
    private TimePicker mStartDateTime_tp;
    private TimePicker.OnTimeChangedListener mStartDate_tpListener;
    /**
     * Forecast start time in seconds since the epoch. It is static so the static WeatherLoader can
     * read it on its background thread, and every onCreate resets it to the current time; each
     * weather request asks for this value plus the stop's seconds from start.
     */
    private static long mStartDateInSec;
    /**
     * True while the start-time switch is on. Together with navigation it decides whether weather
     * rows are built and whether times show as clock times rather than durations.
     */
    private boolean mUseStartDate;
    //
    private final int WEATHER_LOADER_TASK = 0; // used for weather update
    private DateFormat mDflong = DateFormat.getDateInstance(DateFormat.LONG);
    private DateFormat mDfshorttime = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat mDfmedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Day and short month name in the default locale; paired with mDfshorttime to label the chosen
     * start time.
     */
    private SimpleDateFormat mDfMonDay = new SimpleDateFormat("dd MMM");
    /**
     * Scratch calendar shared by the start-time label click and the time picker listener; each
     * sets it from mStartDateInSec before reading fields.
     */
    Calendar mCalendar = Calendar.getInstance();
    //
    private ArrayList<RouteExplorerObject> mREListOfSelectedObjects;
    private String mNavObjType;
    private GCNavigableObject mRoute;
    private RouteData mRouteData; // only for Route
    /**
     * Flat row model for the RecyclerView. Each entry's type picks the source list and its index
     * points into it: route incremental data for stops, mWeatherDataList for weather and
     * mREListOfSelectedObjects for objects.
     */
    private ArrayList<re_list_item> mREList; // to manage wp and re obj in list
    /**
     * One list row. type is one of the three constants below and also serves as the RecyclerView
     * view type, index addresses the source list for that type, and pos records the row's position
     * when the list was built.
     */
    private class re_list_item {
        private int type;
        private int index;
        private int pos;
        private final static int typewaypoint = 0;
        private final static int typereobject = 1;
        private final static int typeweather  = 2;
        @Override
        public String toString() {
            return "Type: " + type + " Index: " + index;
        }
    }
    private REListAdapter mREListAdapter;
    private RecyclerView.LayoutManager mREList_lm;
    private RecyclerView mREList_rv;
    //
    private SharedPreferences mPrefs;
    private RouteManager mRouteManager;
    /**
     * Read once in onCreate. Fuel cells compare each marker by reference with this object's linked
     * element to choose the animated best-price icon.
     */
    private RouteExplorerObject mLowestPriceMarina;
    //
    private static final long OBSOLETEFORECASTINTERVALINSEC = 30 * 60; //30 minutes (in seconds)
    /**
     * Icon cache keyed by the file name after the last slash of the icon address. It is
     * synchronized because loaders write it on background threads while binding reads it on the UI
     * thread.
     */
    private static Map<String,Bitmap> mWeatherBitmaps = Collections.synchronizedMap(new HashMap<String,Bitmap>());
    /**
     * One entry per remaining stop, built by initWeatherList. Loaders read it by their id under
     * its lock, and clearing or removing entries takes the same lock.
     */
    private static ArrayList<WeatherData> mWeatherDataList;

    /**
     * Set only when onResume registers the listener, so onPause removes it only after a matching
     * registration.
     */
    private boolean mRouteChangeListenerAdded = false;
    /**
     * NavManager calls this when the navigated route changes; it recomputes stop data, rows and
     * weather entries and rebinds the list.
     */
    private NavManager.NavObjectChangeListener mRouteChangeListener = new NavManager.NavObjectChangeListener() {
        @Override
        public void onRouteChanged() {
            updateNavRelatedInfo();
        }
    };

    /**
     * Host hook with a single method for route updates.
     */
    public interface Callbacks {
        void onRouteUpdated();
    }

    /**
     * Finds mRoute from the arguments. For a route, the id selects the RouteData, and the
     * navigable object is then found by that data's id and marked visible in its explorer manager;
     * for a track, the track id is looked up directly. mRoute has to be set before the
     * lowest-price marina is read below. The forecast start time begins at the current second,
     * with the start-time switch off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mNavObjType = arguments.getString(EXTRA_NAVOBJ_TYPE);
        if (mNavObjType.equalsIgnoreCase("Route")) {
            long routeID = arguments.getLong(EXTRA_ROUTEID);
            mRouteManager = RouteManager.get();
            mRouteData = mRouteManager.getRouteData(routeID);
            mRoute = mRouteManager.findRouteByID(mRouteData.getId());
            mRoute.getRouteExplorerManager().setIsVisible(true);

        } else if (mNavObjType.equalsIgnoreCase("Track")) {
            long trackID = arguments.getLong(EXTRA_TRACKID, -1L);
            mRoute = TrackManager.get().getTrack(trackID);
        }
        // The same private preference file holds every filter choice read below and in the
        // adapter.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mLowestPriceMarina = mRoute.getRouteExplorerManager().lowestPriceMarina();
        Date now = new Date();
        // Dividing milliseconds by 1000 truncates to whole seconds, the unit every start-time
        // calculation here uses.
        mStartDateInSec = now.getTime()/1000;
        mUseStartDate = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the header buttons, one TabHost per filter category and the start-time controls.
        // The RecyclerView is left without an adapter until onResume.
        View v = inflater.inflate(R.layout.route_explorer_info, container, false);
        mPrefsOptions_ll = (LinearLayout)v.findViewById(R.id.ll_reinfo_table);
        //
        mREListOfSelectedObjects = new ArrayList<>();
        //
        mWeatherDataList = new ArrayList<>();
        // -- define buttons --
        mBack_ib = (ImageButton)v.findViewById(R.id.ib_reinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });
        mDisclaimer_ib = (ImageButton)v.findViewById(R.id.ib_reinfo_disclaimer);
        mDisclaimer_ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendDisclaimerAlert();
            }
        });

        mUpDown2_ib = (ImageButton)v.findViewById(R.id.ib_reinfo_updown2);
        mUpDown2_ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                changePrefsVisibility();
            }
        });
        mHelp_ib = (ImageButton)v.findViewById(R.id.ib_reinfo_help);
        mHelp_ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendHighlightAlert();
            }
        });

        // Selezione marinas
        mPrefsMarinas_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_marinas);
        // TabHost.setup() has to run before addTab when the host comes from a layout rather than a
        // TabActivity.
        mPrefsMarinas_th.setup();
        //
        TabHost.TabSpec tab1 = mPrefsMarinas_th.newTabSpec("All");
        tab1.setContent(R.id.ll_all_marinas);
        tab1.setIndicator(getString(R.string.re_all));
        mPrefsMarinas_th.addTab(tab1);
        //
        TabHost.TabSpec tab2 = mPrefsMarinas_th.newTabSpec("ByFuel");
        tab2.setContent(R.id.ll_byfuel_marinas);
        // Only the label of the fuel tab follows the saved fuel, which defaults to diesel; any
        // stored value other than DIESEL (ignoring case) shows the gas label.
        String selectedFuel = mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL");
        if (selectedFuel.equalsIgnoreCase("DIESEL")) {
            tab2.setIndicator(getString(R.string.re_fueltype_diesel));
        } else {
            tab2.setIndicator(getString(R.string.re_fueltype_gas));
        }
        mPrefsMarinas_th.addTab(tab2);
        //
        TabHost.TabSpec tab3 = mPrefsMarinas_th.newTabSpec("Highlighted");
        tab3.setContent(R.id.ll_highligthed_marinas);
        tab3.setIndicator(getString(R.string.re_highlighted));
        mPrefsMarinas_th.addTab(tab3);
        //
        TabHost.TabSpec tab4 = mPrefsMarinas_th.newTabSpec("None");
        tab4.setContent(R.id.ll_none_marinas);
        tab4.setIndicator(getString(R.string.re_none));
        mPrefsMarinas_th.addTab(tab4);
        //
        mShowMarinas = mPrefs.getInt("routeexplorer_showmarina", 0);
        switch (mShowMarinas) {
            case 0:
                mPrefsMarinas_th.setCurrentTabByTag("All");
                break;
            case 1:
                mPrefsMarinas_th.setCurrentTabByTag("ByFuel");
                break;
            case 2:
                mPrefsMarinas_th.setCurrentTabByTag("Highlighted");
                break;
            case 3:
                mPrefsMarinas_th.setCurrentTabByTag("None");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsMarinas_th.getTabWidget().getChildCount(); i++) {
            mPrefsMarinas_th.getTabWidget().getChildAt(i)
                    .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsMarinas_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView tv = (TextView)  mPrefsMarinas_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsMarinas_th
                .getTabWidget()
                .getChildAt(mPrefsMarinas_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        // The current tab's title gets the highlight color at 14sp, while the listener later uses
        // 12sp for it.
        TextView tv = (TextView) mPrefsMarinas_th
                .getTabWidget()
                .getChildAt(mPrefsMarinas_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setTextSize(14);
        ///////////////////////////////////
        mPrefsMarinas_th.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsMarinas_th.getCurrentTab();
                String currentTag = mPrefsMarinas_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsMarinas_th.getTabWidget().getChildCount(); i++) {
                    mPrefsMarinas_th.getTabWidget()
                            .getChildAt(i)
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsMarinas_th.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                }
                mPrefsMarinas_th
                        .getTabWidget()
                        .getChildAt(mPrefsMarinas_th.getCurrentTab())
                        .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsMarinas_th.getTabWidget().getChildAt(current)
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                tv.setTextSize(12);

                ////////////////////
                if (currentTag.equals("All")) {
                    mShowMarinas = 0;
                } else if (currentTag.equals("ByFuel")) {
                    mShowMarinas = 1;
                } else if (currentTag.equals("Highlighted")){
                    mShowMarinas = 2;
                } else if (currentTag.equals("None")){
                    mShowMarinas = 3;
                }
                mPrefs.edit().putInt("routeexplorer_showmarina", mShowMarinas).apply();

                // updateObjectist rebuilds mREList only when the adapter and the list already
                // exist, which holds once onResume has run.
                updateObjectist();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        // Selezione anchorages
        mPrefsAnchorage_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_anchorages);
        mPrefsAnchorage_th.setup();
        //
        tab1 = mPrefsAnchorage_th.newTabSpec("All");
        tab1.setContent(R.id.ll_all_anchorages);
        tab1.setIndicator(getString(R.string.re_all));
        mPrefsAnchorage_th.addTab(tab1);
        //
        tab3 = mPrefsAnchorage_th.newTabSpec("Highlighted");
        tab3.setContent(R.id.ll_highligthed_anchorages);
        tab3.setIndicator(getString(R.string.re_highlighted));
        mPrefsAnchorage_th.addTab(tab3);
        //
        tab4 = mPrefsAnchorage_th.newTabSpec("None");
        tab4.setContent(R.id.ll_none_anchorages);
        tab4.setIndicator(getString(R.string.re_none));
        mPrefsAnchorage_th.addTab(tab4);
        //
        mShowAnchorages = mPrefs.getInt("routeexplorer_showanchorage", 0);
        switch (mShowAnchorages) {
            case 0:
                mPrefsAnchorage_th.setCurrentTabByTag("All");
                break;
            case 2:
                mPrefsAnchorage_th.setCurrentTabByTag("Highlighted");
                break;
            case 3:
                mPrefsAnchorage_th.setCurrentTabByTag("None");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsAnchorage_th.getTabWidget().getChildCount(); i++) {
            mPrefsAnchorage_th.getTabWidget().getChildAt(i)
                    .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsAnchorage_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            tv = (TextView)  mPrefsAnchorage_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsAnchorage_th
                .getTabWidget()
                .getChildAt(mPrefsAnchorage_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        tv = (TextView) mPrefsAnchorage_th
                .getTabWidget()
                .getChildAt(mPrefsAnchorage_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setTextSize(12);
        ///////////////////////////////////
        mPrefsAnchorage_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsAnchorage_th.getCurrentTab();
                String currentTag = mPrefsAnchorage_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsAnchorage_th.getTabWidget().getChildCount(); i++) {
                    mPrefsAnchorage_th.getTabWidget()
                            .getChildAt(i)
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsAnchorage_th.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                    tv.setTextSize(12);
                }
                mPrefsAnchorage_th
                        .getTabWidget()
                        .getChildAt(mPrefsAnchorage_th.getCurrentTab())
                        .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsAnchorage_th.getTabWidget().getChildAt(current)
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                tv.setTextSize(12);

                ////////////////////
                if (currentTag.equals("All")) {
                    mShowAnchorages = 0;
                } else if (currentTag.equals("Highlighted")){
                    mShowAnchorages = 2;
                } else if (currentTag.equals("None")){
                    mShowAnchorages = 3;
                }
                mPrefs.edit().putInt("routeexplorer_showanchorage", mShowAnchorages).apply();

                updateObjectist();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        // Selezione hazards
        mPrefsHazards_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_hazards);
        mPrefsHazards_th.setup();
        //
        tab1 = mPrefsHazards_th.newTabSpec("All");
        tab1.setContent(R.id.ll_all_hazards);
        tab1.setIndicator(getString(R.string.re_all));
        mPrefsHazards_th.addTab(tab1);
        //
        tab3 = mPrefsHazards_th.newTabSpec("Highlighted");
        tab3.setContent(R.id.ll_highligthed_hazards);
        tab3.setIndicator(getString(R.string.re_highlighted));
        mPrefsHazards_th.addTab(tab3);
        //
        tab4 = mPrefsHazards_th.newTabSpec("None");
        tab4.setContent(R.id.ll_none_hazards);
        tab4.setIndicator(getString(R.string.re_none));
        mPrefsHazards_th.addTab(tab4);
        //
        mShowHazards = mPrefs.getInt("routeexplorer_showhazard", 0);
        switch (mShowHazards) {
            case 0:
                mPrefsHazards_th.setCurrentTabByTag("All");
                break;
            case 2:
                mPrefsHazards_th.setCurrentTabByTag("Highlighted");
                break;
            case 3:
                mPrefsHazards_th.setCurrentTabByTag("None");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsHazards_th.getTabWidget().getChildCount(); i++) {
            mPrefsHazards_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsHazards_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            tv = (TextView) mPrefsHazards_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsHazards_th
                .getTabWidget()
                .getChildAt(mPrefsHazards_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        tv = (TextView) mPrefsHazards_th
                .getTabWidget()
                .getChildAt(mPrefsHazards_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setMaxLines(1);
        tv.setTextSize(12);
        ///////////////////////////////////
        mPrefsHazards_th.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsHazards_th.getCurrentTab();
                String currentTag = mPrefsHazards_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsHazards_th.getTabWidget().getChildCount(); i++) {
                    mPrefsHazards_th.getTabWidget()
                            .getChildAt(i)
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsHazards_th.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                }
                mPrefsHazards_th
                        .getTabWidget()
                        .getChildAt(mPrefsHazards_th.getCurrentTab())
                        .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsHazards_th.getTabWidget().getChildAt(current)
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                ////////////////////
                if (currentTag.equals("All")) {
                    mShowHazards = 0;
                } else if (currentTag.equals("Highlighted")){
                    mShowHazards = 2;
                } else if (currentTag.equals("None")){
                    mShowHazards = 3;
                }
                mPrefs.edit().putInt("routeexplorer_showhazard", mShowHazards).apply();

                updateObjectist();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        // Selezione bridge
        mPrefsBridges_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_bridges);
        mPrefsBridges_th.setup();
        //
        tab1 = mPrefsBridges_th.newTabSpec("All");
        tab1.setContent(R.id.ll_all_bridges);
        tab1.setIndicator(getString(R.string.re_all));
        mPrefsBridges_th.addTab(tab1);
        //
        tab3 = mPrefsBridges_th.newTabSpec("Highlighted");
        tab3.setContent(R.id.ll_highligthed_bridges);
        tab3.setIndicator(getString(R.string.re_highlighted));
        mPrefsBridges_th.addTab(tab3);
        //
        tab4 = mPrefsBridges_th.newTabSpec("None");
        tab4.setContent(R.id.ll_none_bridges);
        tab4.setIndicator(getString(R.string.re_none));
        mPrefsBridges_th.addTab(tab4);
        //
        mShowBridges = mPrefs.getInt("routeexplorer_showbridge", 0);
        switch (mShowBridges) {
            case 0:
                mPrefsBridges_th.setCurrentTabByTag("All");
                break;
            case 2:
                mPrefsBridges_th.setCurrentTabByTag("Highlighted");
                break;
            case 3:
                mPrefsBridges_th.setCurrentTabByTag("None");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsBridges_th.getTabWidget().getChildCount(); i++) {
            mPrefsBridges_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsBridges_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            tv = (TextView) mPrefsBridges_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsBridges_th
                .getTabWidget()
                .getChildAt(mPrefsBridges_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        tv = (TextView) mPrefsBridges_th
                .getTabWidget()
                .getChildAt(mPrefsBridges_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setMaxLines(1);
        tv.setTextSize(12);
        ///////////////////////////////////
        mPrefsBridges_th.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsBridges_th.getCurrentTab();
                String currentTag = mPrefsBridges_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsBridges_th.getTabWidget().getChildCount(); i++) {
                    mPrefsBridges_th.getTabWidget()
                            .getChildAt(i)
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsBridges_th.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                }
                mPrefsBridges_th
                        .getTabWidget()
                        .getChildAt(mPrefsBridges_th.getCurrentTab())
                        .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsBridges_th.getTabWidget().getChildAt(current)
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                ////////////////////
                if (currentTag.equals("All")) {
                    mShowBridges = 0;
                } else if (currentTag.equals("Highlighted")){
                    mShowBridges = 2;
                } else if (currentTag.equals("None")){
                    mShowBridges = 3;
                }
                mPrefs.edit().putInt("routeexplorer_showbridge", mShowBridges).apply();

                updateObjectist();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        // Selezione waypoints
        mPrefsWaypoints_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_waypoints);
        mPrefsWaypoints_th.setup();
        //
        tab1 = mPrefsWaypoints_th.newTabSpec("All");
        tab1.setContent(R.id.ll_all_waypoints);
        tab1.setIndicator(getString(R.string.re_all));
        mPrefsWaypoints_th.addTab(tab1);
        //
        tab3 = mPrefsWaypoints_th.newTabSpec("Highlighted");
        tab3.setContent(R.id.ll_highligthed_waypoints);
        tab3.setIndicator(getString(R.string.re_highlighted));
        mPrefsWaypoints_th.addTab(tab3);
        //
        tab4 = mPrefsWaypoints_th.newTabSpec("None");
        tab4.setContent(R.id.ll_none_waypoints);
        tab4.setIndicator(getString(R.string.re_none));
        mPrefsWaypoints_th.addTab(tab4);
        //
        mShowWaypoints = mPrefs.getInt("routeexplorer_showwaypoint", 0);
        switch (mShowWaypoints) {
            case 0:
                mPrefsWaypoints_th.setCurrentTabByTag("All");
                break;
            case 2:
                mPrefsWaypoints_th.setCurrentTabByTag("Highlighted");
                break;
            case 3:
                mPrefsWaypoints_th.setCurrentTabByTag("None");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsWaypoints_th.getTabWidget().getChildCount(); i++) {
            mPrefsWaypoints_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsWaypoints_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            tv = (TextView) mPrefsWaypoints_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsWaypoints_th
                .getTabWidget()
                .getChildAt(mPrefsWaypoints_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        tv = (TextView) mPrefsWaypoints_th
                .getTabWidget()
                .getChildAt(mPrefsWaypoints_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setMaxLines(1);
        tv.setTextSize(12);
        ///////////////////////////////////
        mPrefsWaypoints_th.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsWaypoints_th.getCurrentTab();
                String currentTag = mPrefsWaypoints_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsWaypoints_th.getTabWidget().getChildCount(); i++) {
                    mPrefsWaypoints_th.getTabWidget()
                            .getChildAt(i)
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsWaypoints_th.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                }
                mPrefsWaypoints_th
                        .getTabWidget()
                        .getChildAt(mPrefsWaypoints_th.getCurrentTab())
                        .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsWaypoints_th.getTabWidget().getChildAt(current)
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                ////////////////////
                if (currentTag.equals("All")) {
                    mShowWaypoints = 0;
                } else if (currentTag.equals("Highlighted")){
                    mShowWaypoints = 2;
                } else if (currentTag.equals("None")){
                    mShowWaypoints = 3;
                }
                // apply updates the in-memory preferences at once, so the rebuild that follows
                // already reads the new waypoint mode.
                mPrefs.edit().putInt("routeexplorer_showwaypoint", mShowWaypoints).apply();

                updateObjectist();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        //speedTrack
        mPrefsTrackSpeed_ll = (LinearLayout)v.findViewById(R.id.ll_reinfo_prefs_trackspeed);
        // The speed choice is offered only for a track that is not being navigated.
        if (!mRoute.isNavigating() && mNavObjType.equalsIgnoreCase("Track")) {
            mPrefsTrackSpeed_ll.setVisibility(View.VISIBLE);
        } else {
            mPrefsTrackSpeed_ll.setVisibility(View.GONE);
        }
        //
        mPrefsTrackSpeed_th = (TabHost)v.findViewById(R.id.th_reinfo_selector_trackspeed);
        mPrefsTrackSpeed_th.setup();
        //
        TabHost.TabSpec tab11 = mPrefsTrackSpeed_th.newTabSpec("Track");
        tab11.setContent(R.id.ll_trackspeed_track);
        tab11.setIndicator(getString(R.string.track));
        mPrefsTrackSpeed_th.addTab(tab11);
        //
        TabHost.TabSpec tab22 = mPrefsTrackSpeed_th.newTabSpec("MyBoat");
        tab22.setContent(R.id.ll_trackspeed_myboat);
        tab22.setIndicator(getString(R.string.myboat_label));
        mPrefsTrackSpeed_th.addTab(tab22);
        //
        mTrackSpeed = mPrefs.getInt("routeexplorer_trackspeed", 0);
        switch (mTrackSpeed) {
            case 0:
                mPrefsTrackSpeed_th.setCurrentTabByTag("Track");
                break;
            case 1:
                mPrefsTrackSpeed_th.setCurrentTabByTag("MyBoat");
                break;
        }
        //improve tabhost//////////////////
        for (int i = 0; i < mPrefsTrackSpeed_th.getTabWidget().getChildCount(); i++) {
            mPrefsTrackSpeed_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
            mPrefsTrackSpeed_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            tv = (TextView) mPrefsTrackSpeed_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white,null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setMaxLines(1);
            tv.setTextSize(12);
        }
        // Selected tab
        mPrefsTrackSpeed_th
                .getTabWidget()
                .getChildAt(mPrefsTrackSpeed_th.getCurrentTab())
                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
        tv = (TextView) mPrefsTrackSpeed_th
                .getTabWidget()
                .getChildAt(mPrefsTrackSpeed_th.getCurrentTab())
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.background_help,null));
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setMaxLines(1);
        tv.setTextSize(12);
        ///////////////////////////////////
        mPrefsTrackSpeed_th.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                int current = mPrefsTrackSpeed_th.getCurrentTab();
                String currentTag = mPrefsTrackSpeed_th.getCurrentTabTag();
                //improve tabhost/////
                for (int i = 0; i < mPrefsTrackSpeed_th.getTabWidget().getChildCount(); i++) {
                    mPrefsTrackSpeed_th.getTabWidget()
                                .getChildAt(i)
                                .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));
                    TextView tv = (TextView) mPrefsTrackSpeed_th.getTabWidget().getChildAt(i)
                                .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.white,null));
                }
                mPrefsTrackSpeed_th
                            .getTabWidget()
                            .getChildAt(mPrefsTrackSpeed_th.getCurrentTab())
                            .setBackground(getResources().getDrawable(R.drawable.tab_bg_selector_night));

                TextView tv = (TextView) mPrefsTrackSpeed_th.getTabWidget().getChildAt(current)
                            .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.background_help,null));
                ////////////////////
                if (currentTag.equals("Track")) {
                    mTrackSpeed = 0;
                } else if (currentTag.equals("MyBoat")){
                    mTrackSpeed = 1;
                }
                mPrefs.edit().putInt("routeexplorer_trackspeed", mTrackSpeed).apply();
                // Stop timings are recomputed after the choice is saved. mREList is not rebuilt
                // here; only the per-stop figures change before the rebind.
                mRoute.initRouteIncrementalDatas();
                mREListAdapter.notifyDataSetChanged();
            }
        });

        // Selezione orario partenza previsioni (meteo e altro)
        mStartDate_ll = (LinearLayout)v.findViewById(R.id.ll_reinfo_prefs_startdate);
        // The start time can be chosen only when not navigating; while navigating, times are
        // counted from now instead.
        if (!mRoute.isNavigating()) {
            mStartDate_ll.setVisibility(View.VISIBLE);
        } else {
            mStartDate_ll.setVisibility(View.GONE);
        }
        //
        mStartDate_sw = (Switch)v.findViewById(R.id.sw_reinfo_startdate);
        mStartDate_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night,null));
        mStartDate_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night,null));
        // It is unchecked before the listener is attached, so the initial state fires no callback,
        // and mUseStartDate starts false to match.
        mStartDate_sw.setChecked(false);
        mStartDate_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on shows the label with the current start time and enables
                // weather rows; turning it off restores the prompt text and hides the picker. The
                // rows and the weather list are then rebuilt, since both depend on mUseStartDate.
                if (isChecked) {
                    mStartDateTime_tv.setVisibility(View.VISIBLE);
                    mUseStartDate = true;
                    mStartDateTime_tv.setText(mDfMonDay.format(mStartDateInSec * 1000) + ", " + mDfshorttime.format(mStartDateInSec * 1000));
                } else {
                    mStartDateTime_tv.setText(R.string.re_enable_weather);
                    mUseStartDate = false;
                    mStartDateTime_tp.setVisibility(View.GONE);
                }
                updateObjectist();
                initWeatherList();
                mREListAdapter.notifyDataSetChanged();
            }
        });
        //
        mStartDateTime_tv = (TextView)v.findViewById(R.id.tv_reinfo_datetime);
        mStartDateTime_tv.setText(R.string.re_enable_weather);
        mStartDateTime_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the picker. On opening, the picker is set from the current start time
                // and gets its listener then, after mStartDate_tpListener has been assigned
                // further down. Both branches read HOUR_OF_DAY because setHour takes 0 to 23 in
                // either display mode.
                if (mStartDateTime_tp.getVisibility() == View.VISIBLE) {
                    mStartDateTime_tp.setVisibility(View.GONE);
                } else {
                    mCalendar.setTime(new Date(mStartDateInSec * 1000));
                    int hour = 0;
                    int minute = 0;
                    if ( android.text.format.DateFormat.is24HourFormat(getActivity()) ) {
                        // 24 hour formatter
                        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                    }
                    else
                    {
                        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                    }
                    minute = mCalendar.get(Calendar.MINUTE);
                    mStartDateTime_tp.setHour(hour);
                    mStartDateTime_tp.setMinute(minute);
                    mStartDateTime_tp.setOnTimeChangedListener(mStartDate_tpListener);
                    mStartDateTime_tp.setVisibility(View.VISIBLE);
                }
            }
        });
        // timepicker
        mStartDateTime_tp = (TimePicker)v.findViewById(R.id.tp_reinfo_time);
        mStartDateTime_tp.setVisibility(View.GONE);
        // Follows the device's 12 or 24 hour setting, for display only.
        if ( android.text.format.DateFormat.is24HourFormat(getActivity()) ) {
            // 24 hour formatter
            mStartDateTime_tp.setIs24HourView(true);
        } else {
            // pre-defined format
            mStartDateTime_tp.setIs24HourView(false);
        }
        // listener: keeps the start time within the next 24 hours
        mStartDate_tpListener =  new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                mCalendar.setTime(new Date(mStartDateInSec * 1000));
                int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                // Keeps the start day and replaces the hour and minute, with seconds at 0; any
                // leftover milliseconds disappear in the division by 1000 below.
                mCalendar.set(year, month, dayOfMonth, hour, minute, 0);
                long modifiedTimeInSec = mCalendar.getTimeInMillis() / 1000;
                long nowInSec = new Date().getTime()/1000;
                // At most one day is added or removed. For example, with now at 22:00 and the
                // start set to now, picking 06:00 gives 06:00 today, 16 hours past, so it moves to
                // 06:00 tomorrow. Picking 23:00 afterwards gives 23:00 tomorrow, 25 hours ahead,
                // so it moves back to 23:00 today.
                if ((modifiedTimeInSec - nowInSec) < 0) {
                    modifiedTimeInSec += (60*60*24);
                } else if (modifiedTimeInSec > (nowInSec + (60*60*24))) {
                    modifiedTimeInSec -= (60*60*24);
                }
                mStartDateInSec = modifiedTimeInSec;
                mStartDateTime_tv.setText(mDfMonDay.format(mStartDateInSec * 1000) + ", " + mDfshorttime.format(mStartDateInSec * 1000));
                // Only a rebind is needed. On the rebind, each weather row compares its forecast
                // time with the new requested time in isWeatherValid and reloads when they differ
                // by 30 minutes or more.
                mREListAdapter.notifyDataSetChanged();
            }
        };

        //
        mREList_rv = (RecyclerView)v.findViewById(R.id.rv_re_elements);
        // The adapter is attached in onResume, after the object list has been fetched.
        mREList_lm = new LinearLayoutManager(getActivity());
        mREList_rv.setLayoutManager(mREList_lm);
        //
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the weather list once the view exists; it has to be ready before onResume builds
        // the adapter, whose weather rows index into it.
        initWeatherList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume mREListAdapter is still null, so this only fetches the object list,
        // and the new adapter below builds mREList from it.
        updateObjectist();
        // The change listener is registered only when the current navigation object has route mode
        // 1. onPause removes it whenever it was added here.
        if (NavManager.get().getCurrentNavObject() != null &&
                (NavManager.get().getCurrentNavObject().getRouteMode() == 1) ) {
            NavManager.get().addNavObjectChangeListener(mRouteChangeListener);
            mRouteChangeListenerAdded = true;
        }
        // A new adapter on every resume. Its constructor rebuilds mREList, so the rows reflect any
        // change made while paused.
        mREListAdapter = new REListAdapter(mREListOfSelectedObjects);
        mREList_rv.setAdapter(mREListAdapter);
        // The swipe buttons read mREList and the object list from the fields when a row is swiped,
        // so they follow later rebuilds.
        initializeSwipe();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes only a listener that onResume registered, using NavManager's route-change
        // removal method.
        if ((NavManager.get() != null) &&
                mRouteChangeListenerAdded &&
                mRouteChangeListener != null) {
            NavManager.get().removeRouteChangeListener(mRouteChangeListener);
            mRouteChangeListenerAdded = false;
        }
    }

    // OBJECTLIST
    // used for routes and tracks
    private void updateObjectist() {
        // Fetches the sorted selected objects again. mREList is rebuilt only when both the adapter
        // and the list exist; before the first onResume the adapter constructor builds it, and the
        // rebind is left to the caller.
        mREListOfSelectedObjects = mRoute.getRouteExplorerManager().sortedSelectedREObjects();
        if (mREListAdapter != null) {
            if (mREList != null) {
                mREList = initREindexList(mREListOfSelectedObjects);
            }
        }
    }

    private void updateNavRelatedInfo() {
        // Stop data is recomputed first, since both the row index and the weather list read it.
        // initWeatherList then replaces every entry with a fresh one whose forecast time is 0, so
        // each weather row reloads at its next bind.
        mRoute.initRouteIncrementalDatas();
        updateObjectist();
        initWeatherList();
        // While navigating, drops entries for stops behind the active stop.
        updateWeatherList();
        mREListAdapter.notifyDataSetChanged();
    }

    private void updateWeatherList() {
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // during a for-each loop throws ConcurrentModificationException.
        ArrayList<WeatherData> optItemsToRemove = new ArrayList<>();
        for (WeatherData item:mWeatherDataList) {
            if (mRoute.isNavigating() && (item.mStopnumber < mRoute.getActiveStop())) {
                optItemsToRemove.add(item);
            }
        }
        if (optItemsToRemove.size() > 0) {
            synchronized (mWeatherDataList) {
                mWeatherDataList.removeAll(optItemsToRemove);
            }
        }
    }

    private void changePrefsVisibility() {
        // Shows or hides the filter panel and swaps the header icon to match.
        if (mPrefsOptions_ll.getVisibility() == View.VISIBLE) {
            mPrefsOptions_ll.setVisibility(View.GONE);
            mUpDown2_ib.setImageDrawable(getActivity().getDrawable(R.drawable.icon_open_preferences));
        } else {
            mPrefsOptions_ll.setVisibility(View.VISIBLE);
            mUpDown2_ib.setImageDrawable(getActivity().getDrawable(R.drawable.icon_close_preferences));
        }
    }

    private void closeMyFragment(boolean finished) {
        // Removes this fragment, then either finishes the host activity or pops the back stack;
        // the back button passes false.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        if (finished) {
            getActivity().finish();
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    // ---------------------------- RouteExplorer --------------------------------------

    // gives an index order to waypoints, weather cells and route explorer objects
    public ArrayList<re_list_item> initREindexList(ArrayList<RouteExplorerObject> mREListOfSelectedObjects) {
        // Walks the stop data in order. For each stop it appends the stop row, then its weather
        // row, then every selected object whose section equals that stop, in object-list order.
        // Stop rows are added whatever the waypoint filter says, and hiding them is left to bind
        // time.
        ArrayList<re_list_item> myList = new ArrayList<>();
        int rowCont = 0;
        int myWeatherIndex = 0;
        for(int i = 0; i < mRoute.getRouteIncrementalSize(); i++) {
            GCNavigableObject.RouteIncrementalData ri = mRoute.getRouteIncrementalData(i);
            int stop = ri.mStopnumber;
            // With active stop A above 0 while navigating, only stops from A-1 on pass, and stop
            // A-1 contributes only its objects. For example, with A at 3, stops 0 and 1 add
            // nothing, stop 2 adds its objects, and stops 3 onward add all three kinds. With A at
            // 0 every stop passes.
            if  (!mRoute.isNavigating() ||
                    ((stop >= mRoute.getActiveStop() || mRoute.getActiveStop() != 0) &&
                    stop >= (mRoute.getActiveStop() - 1))) {
                //WP
                if(!mRoute.isNavigating() || (mRoute.isNavigating() && stop >= mRoute.getActiveStop())) {
                    re_list_item item = new re_list_item();
                    item.index = i;
                    item.type = re_list_item.typewaypoint;
                    item.pos = rowCont;
                    myList.add(item);
                    rowCont++;
                }
                //
                if(mRoute.isNavigating() || mUseStartDate) {
                    // Weather rows need navigation or a start time. They appear when the waypoint
                    // filter is 0, or when it is 2 and the stop is highlighted; with filter 3 none
                    // are listed.
                    if ((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 0) ||
                            ((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 2) &&
                                    mRoute.isStopHilighted(ri.mStopnumber))) {
                        if (!mRoute.isNavigating() || (mRoute.isNavigating() && stop >= mRoute.getActiveStop())) {
                            re_list_item item = new re_list_item();
                            // The weather row index counts every stop that has an entry in
                            // mWeatherDataList, shown or not, and not list rows. It is
                            // used as the index into mWeatherDataList and as the loader id in
                            // customizeforWeather, so it has to follow the order in which
                            // initWeatherList adds entries.
                            item.index = myWeatherIndex;
                            item.type = re_list_item.typeweather;
                            item.pos = rowCont;
                            myList.add(item);
                            rowCont++;
                        }
                    }
                    if (!mRoute.isNavigating() || stop >= mRoute.getActiveStop()) {
                        myWeatherIndex++;
                    }
                }
                //re
                if (mREListOfSelectedObjects != null && mREListOfSelectedObjects.size() > 0) {
                    for (int j = 0; j < mREListOfSelectedObjects.size(); j++) {
                        if (mREListOfSelectedObjects.get(j).mRelativeSection == stop) {
                            re_list_item item = new re_list_item();
                            item.pos = rowCont;
                            item.index = j;
                            item.type = re_list_item.typereobject;
                            myList.add(item);
                            rowCont++;
                        }
                    }
                }

            }
        }

        return myList;
    }

    private boolean isWeatherValid(WeatherData weaDesc, int index) {
        // Valid only when a forecast has arrived (time not 0) and its time lies within 1800
        // seconds of the start plus the stop's offset. For example, a start of 1000 with an offset
        // of 3600 requests 4600, and a forecast stamped 4600 is valid. After the start moves an
        // hour later the request becomes 8200, which is 3600 seconds off, so the row reloads.
        long dataInSec = (mStartDateInSec + weaDesc.mTimeFromStart);
        if ((mWeatherDataList.get(index).mForecastTime != 0) &&
                (Math.abs(dataInSec - mWeatherDataList.get(index).mForecastTime) < OBSOLETEFORECASTINTERVALINSEC)) {
            return true;
        } else {
            return false;
        }
    }

    //
    public void showPOISonMap(GCExternalObject selectedObject) {
        // The type becomes 5 for WGMarkerData and 4 for any other marker before the check, so only
        // an id of -1 stops the broadcast.
        int poisType = -1;
        long poisID = -1;
        if (selectedObject instanceof WGMarkerData) {
            poisType = 5;
        } else {
            poisType = 4;
        }
        poisID = selectedObject.getId_();
        if ((poisType != -1) && (poisID != -1)) {
            Intent calc = new Intent("Gec_Event_POISSearch");
            calc.putExtra(String.valueOf("Gec_Message_PoisType"), poisType);
            calc.putExtra(String.valueOf("Gec_Message_PoisID"), poisID);
            // Local broadcasts reach only receivers in this app's process; the map-centered event
            // follows the search request.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(calc);
            sendActionMapCentered();
        }
    }

    //INFO
    private void showInfo(GCExternalObject obj) {
        // Dispatches by marker class to the manager that opens its info screen; any marker that is
        // not WGMarkerData goes to AC2Manager.
        if (obj instanceof WGMarkerData) {
            // try to open weatherinfo
            showWGMarkerInfoById(obj.getId_());
        } else {
            // try to open aisinfo
            showACMarkerInfoById(obj.getId_());
        }
    }

    //
    private void showACMarkerInfoById(long id_) {
        AC2Manager.get().showACMarkerInfoById(id_, true);
    }

    //
    private void showWGMarkerInfoById(long id_) {
        WGManager.get().showWGMarkerInfoById(id_, true);
    }

    //
    public void showMapFromGeoSearch(RouteExplorerObject selectedObject) {
        // Centers the map on the object, then broadcasts its name and coordinates as a geo search
        // result. The cast requires the coordinate object to be Serializable at run time, or it
        // throws ClassCastException.
        MarkerManager.get(getActivity(), null).centerGeo(selectedObject.mMapObject.coord);
        Intent iGeoSearch = new Intent("Gec_Event_GeoSearch");
        iGeoSearch.putExtra("Gec_Message_GeoInfo", selectedObject.getName());
        iGeoSearch.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) selectedObject.mMapObject.coord);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(iGeoSearch);
        sendActionMapCentered();
    }

    //
    private void showMapFromWP(myGeoPoint wpToMeasure) {
        // Stop rows have no search result to broadcast, so only centering and the centered event
        // are sent.
        MarkerManager.get(getActivity(), null).centerGeo(wpToMeasure);
        sendActionMapCentered();
    }

    // send call to map to center the content...
    public void sendActionMapCentered() {
        Intent mcrIntent = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mcrIntent);
    }

    private void initializeSwipe() {
        // For each swiped row, object and stop rows get a highlight or remove-highlight button,
        // red when already highlighted. Weather rows leave the label null and get no button, and a
        // button click passes its row position to setHighlighted.
        new SwipeHelper(getActivity(), mREList_rv) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder,
                                                  List<UnderlayButton> underlayButtons) {
                // The adapter position indexes mREList, so it has to match the current row model.
                int myPosition = viewHolder.getAdapterPosition();
                //
                String txtH = null;
                int myBackground = (getResources().getColor(R.color.re_pref_selected, null));
                if (mREList.get(myPosition).type == re_list_item.typereobject) {
                    if (mREListOfSelectedObjects.get(mREList.get(myPosition).index).isHighligthed()) {
                        myBackground = getResources().getColor(R.color.red, null);
                        txtH = getString(R.string.re_reomovehighlight);
                    } else {
                        myBackground = getResources().getColor(R.color.re_pref_selected, null);
                        txtH = getString(R.string.re_highlight);
                    }
                } else if (mREList.get(myPosition).type == re_list_item.typewaypoint) {
                    GCNavigableObject.RouteIncrementalData ri =
                            mRoute.getRouteIncrementalData(mREList.get(myPosition).index);
                    if (mRoute.isStopHilighted(ri.mStopnumber)) {
                        myBackground = getResources().getColor(R.color.red, null);
                        txtH = getString(R.string.re_reomovehighlight);
                    } else {
                        myBackground = getResources().getColor(R.color.re_pref_selected, null);
                        txtH = getString(R.string.re_highlight);
                    }
                }
                Log.d(TAG, String.valueOf(mREList.get(myPosition).index));
                if (txtH != null) {
                    underlayButtons.add(new SwipeHelper.UnderlayButton(
                            txtH,
                            0,
                            myBackground,
                            new SwipeHelper.UnderlayButtonClickListener() {
                                @Override
                                public void onClick(int pos) {
                                    Log.d(TAG,"Button clicked at position: " + String.valueOf(pos));
                                    setHighlighted(pos);
                                }
                            }
                    ));
                    Log.d(TAG,"Added buttons");

                }
            }

        };
    }
    /**
     * Toggles the highlight of the waypoint or object at this list position. Weather rows are
     * ignored. The object list is then fetched again and the whole list is rebound.
     */
    private void setHighlighted(int pos) {
        // pos is a row index into mREList. For object rows the entry's index selects the object;
        // for stop rows it selects the stop data whose stop number carries the flag.
        re_list_item curObj = mREList.get(pos);
        if (curObj.type == re_list_item.typereobject) {
            RouteExplorerObject toHighlight = mREListOfSelectedObjects.get(curObj.index);
            if (toHighlight.isHighligthed()) {
                mRoute.getRouteExplorerManager().setHighlighted(toHighlight,false);
            } else {
                mRoute.getRouteExplorerManager().setHighlighted(toHighlight,true);
            }
        } else if (curObj.type == re_list_item.typewaypoint) {
            GCNavigableObject.RouteIncrementalData ri = mRoute.getRouteIncrementalData(curObj.index);
            if (mRoute.isStopHilighted(ri.mStopnumber)) {
                mRoute.setStopHighlighted(ri.mStopnumber,false);
            } else {
                mRoute.setStopHighlighted(ri.mStopnumber,true);
            }
        }

        // mREList is rebuilt because, with the waypoint filter at 2, a stop's highlight decides
        // whether its weather row exists.
        updateObjectist();
        mREListAdapter.notifyDataSetChanged();

    }

    /**
     * Binds rows from the outer mREList. The constructor builds mREList from the list it is given,
     * but binding reads the outer fields mREListOfSelectedObjects, mWeatherDataList and mREList
     * directly, so later replacements of those fields take effect without a new adapter.
     */
    private class REListAdapter extends RecyclerView.Adapter<REListAdapter.MyViewHolder> {
        public REListAdapter(ArrayList<RouteExplorerObject> mRouteExplorerList) {
            mREList = initREindexList(mRouteExplorerList);
        }
        // the item type selects the cell layout
        @Override
        public int getItemViewType(int position) {
            return mREList.get(position).type;
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = null;
            // Weather rows use their own layout. Stop and object rows share one layout holding
            // both row kinds, and each customize method shows one kind and hides the other.
            if (viewType == re_list_item.typeweather) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.re_cell_weather, viewGroup, false);
            } else { //for Waypoint and ReObject
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.re_cell_item, viewGroup, false);
            }
            Log.i(TAG, "Type " + viewType);
            return new MyViewHolder(itemView, this);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
            Log.v(TAG, "sizeListItem: " + mREList.size());
            re_list_item curObject = mREList.get(position);
            Log.v(TAG, "item type: " + curObject.type + "item index: " + curObject.index);

            if (curObject.type == re_list_item.typewaypoint) {
                customizeforWaypoint(myViewHolder.itemView, curObject, position);
            } else if (curObject.type == re_list_item.typereobject) {
                customizeforReObject(myViewHolder.itemView, curObject);
            } else {
                customizeforWeather(myViewHolder.itemView, curObject);
            }
            // Runs after the customize call, so it overrides the vertical box visibility set
            // there. The box shows only with the waypoint filter at 3 and mConta at exactly 1, as
            // left by the last stop row bound.
            if ((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 3) &&
                    mConta == 1) {
                    if (myViewHolder.itemView.findViewById(R.id.tr_wp_verticalbox) != null) {
                        myViewHolder.itemView.findViewById(R.id.tr_wp_verticalbox).setVisibility(View.VISIBLE);
                    }
            } else {
                if (myViewHolder.itemView.findViewById(R.id.tr_wp_verticalbox) != null) {
                    myViewHolder.itemView.findViewById(R.id.tr_wp_verticalbox).setVisibility(View.GONE);
                }
            }
        }

        private void customizeforReObject(View myCell, re_list_item curSelectableObject) {
            // The row's index addresses mREListOfSelectedObjects, so this list and mREList have to
            // come from the same fetch.
            RouteExplorerObject curObject = mREListOfSelectedObjects.get(curSelectableObject.index);
            myCell.findViewById(R.id.tr_re_elem).setVisibility(View.VISIBLE);
            myCell.findViewById(R.id.tr_wp_elem).setVisibility(View.GONE);
            TableRow tr = (TableRow)myCell.findViewById(R.id.tr_re_elem);
            ImageView myIcon = (ImageView)myCell.findViewById(R.id.ib_re_elem_icon);
            LinearLayout myIconBack = (LinearLayout)myCell.findViewById(R.id.ll_re_elem_iconback1);
            TextView myEta = (TextView)myCell.findViewById(R.id.tv_re_elem_eta);
            TextView distance = (TextView)myCell.findViewById(R.id.tv_re_elem_distance);
            TextView name = (TextView)myCell.findViewById(R.id.tv_re_elem_name);
            TextView desc = (TextView)myCell.findViewById(R.id.tv_re_elem_description);
            ImageButton goInfoBtn = (ImageButton)myCell.findViewById(R.id.ib_re_elem_goinfo);
            MapObject curMapObj = curObject.mMapObject;
            final LinearLayout infoObjects = (LinearLayout)myCell.findViewById(R.id.ll_re_elem_infoobjects);
            LinearLayout infoBtnLayout = (LinearLayout)myCell.findViewById(R.id.ll_re_elem_info);
            TableRow rowVB = (TableRow) myCell.findViewById(R.id.tr_wp_verticalbox);
            // Hidden here, though onBindViewHolder may show it again right after.
            rowVB.setVisibility(View.GONE);
            Drawable mapIcon;
            String eoDesc;
            if(curObject.isHighligthed()) {
                //cell background set
                tr.setBackground(getResources().getDrawable(R.drawable.layer_shap_highlighted));
            } else {
                tr.setBackgroundColor(getResources().getColor(R.color.white));
            }
            //eta
            double distanceToObject =
                    mRoute.getRouteExplorerManager().distanceToREObject(curObject);

            float curSpeed;
            // Live speed is used only while navigating and only when it is positive; otherwise the
            // route's planned speed applies.
            if(mRoute.isNavigating() && NavManager.get().getRealSpeed() > 0.0) {
                curSpeed = NavManager.get().getRealSpeed();
            } else {
                curSpeed = mRoute.getSpeed();
            }
            // Distance over speed gives the ETA in seconds, as the later multiplication by 1000
            // for a Date shows. For example, 3000 at 2 per second gives 1500. A speed of 0 makes
            // the quotient infinite, which the cast turns into Long.MAX_VALUE, and 0 over 0 gives
            // NaN, which casts to 0.
            long estimateTimeOfArrival = (long) (distanceToObject / curSpeed);

            // Objects linked to an external marker take their name, description and icon from the
            // marker; all others use the explorer object's own data.
            if ((curMapObj.linkedElem != null) && (curMapObj.linkedElem instanceof GCExternalObject)) {

                // Geo search results have no info screen, so their info button is hidden and a row
                // tap centers on their coordinates instead of showing the marker.
                if (curObject.mREObjectType == RouteExplorerObjectType.RouteQualityObject) { //A GEOSEARCH object
                    goInfoBtn.setVisibility(View.GONE);
                } else {
                    goInfoBtn.setVisibility(View.VISIBLE);
                }
                infoBtnLayout.setVisibility(View.VISIBLE);
                final GCExternalObject markerObject = (GCExternalObject) curMapObj.linkedElem;
                desc.setTextColor(getResources().getColor(android.R.color.black,null));
                eoDesc = markerObject.getMarkerDescription();
                mapIcon = markerObject.getMarkerIcon();
                //GO INFO ON ICON PRESSED
                goInfoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showInfo(markerObject);
                    }
                });
                infoObjects.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (curObject.mREObjectType == RouteExplorerObjectType.RouteQualityObject) {
                            showMapFromGeoSearch(curObject);
                        } else {
                            showPOISonMap(markerObject);
                        }
                    }
                });
                if (markerObject.hasFuel()) {
                    //changa icona e cambiano i colori delle celle
                    if ((mLowestPriceMarina != null) && (mLowestPriceMarina.mMapObject.linkedElem == markerObject)) {
                        myIconBack.setBackground(getResources().getDrawable(R.drawable.layer_shap_highlighted));
                        //
                        myIcon.setBackgroundResource(R.drawable.fuelbest_anim);
                        // The animation resource has to be set as the background before
                        // getBackground returns it as an AnimationDrawable. mapIcon is cleared
                        // below so the later icon step does not replace this background.
                        AnimationDrawable frameAnimation = (AnimationDrawable) myIcon.getBackground();
                        frameAnimation.start();
                        //

                        String baseDesc;
                        // The fuel preference is compared with GAS exactly here, so any other
                        // value, including the default, is treated as diesel.
                        if (mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL")
                                .equals("GAS")) {
                            baseDesc = eoDesc + getString(R.string.re_withlowestgas);
                        } else {
                            baseDesc = eoDesc + getString(R.string.re_withlowestdiesel);
                        }
                        // The price has three decimals in the default locale, for example 1.2
                        // printed as 1.200, after a dollar sign. The marina's price category, when
                        // present, comes before the closing parenthesis.
                        String priceDesc = baseDesc + "$" + String.format("%.3f", markerObject.fuelPrice());
                        if (markerObject instanceof WGMarkerData
                                && (markerObject.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal())) {
                            WGMarkerData marina = (WGMarkerData) markerObject;
                            String mStrLO = marina.getStringForField(WGMarkerData.WGMarkerField.lowestFuelPriceCategory);
                            if (mStrLO != null) {
                                priceDesc += " " + mStrLO;
                            }
                        }
                        priceDesc += ")";
                        eoDesc = priceDesc;
                        mapIcon = null;

                    } else {
                        myIconBack.setBackgroundColor(getResources().getColor(R.color.white,null));
                        //
                        String fuelType = mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL");
                        if (fuelType.equals("GAS")) {
                            eoDesc += getString(R.string.re_withgas);
                        } else {
                            eoDesc += getString(R.string.re_withdiesel);
                        }
                        //
                        float fuelPrice = markerObject.fuelPrice();
                        // Without a positive price only the fuel-type phrase is added, with no
                        // price or parenthesis.
                        if (fuelPrice > 0.0) {
                            eoDesc += " ($" + String.format("%.3f", (fuelPrice));
                            if (markerObject instanceof WGMarkerData
                                    && (markerObject.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal())) {
                                WGMarkerData marina = (WGMarkerData) markerObject;
                                String mStrLO = marina.getStringForField(WGMarkerData.WGMarkerField.lowestFuelPriceCategory);
                                if (mStrLO != null) {
                                    eoDesc += " " + mStrLO;
                                }
                            }
                            eoDesc += ")";
                        }
                    }
                }
                name.setText(markerObject.getName());
            } else {
                goInfoBtn.setVisibility(View.GONE);
                infoBtnLayout.setVisibility(View.GONE);
                infoObjects.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMapFromGeoSearch(curObject);
                    }
                });
                // Unlinked objects flagged as dangerous show a red-tinted bridge icon and a red
                // description instead of their own image.
                if (curObject.isDangerous()) {
                    Drawable dangerIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.bridge_plus_blu));
                    mapIcon = null;
                    DrawableCompat.setTint(dangerIcon, getResources().getColor(R.color.red,null));
                    myIcon.setBackground(dangerIcon);
                    desc.setTextColor(getResources().getColor(R.color.red,null));
                } else {
                    mapIcon = curObject.getImage();
                    desc.setTextColor(getResources().getColor(android.R.color.black,null));
                }
                name.setText(curObject.getName());
                eoDesc = curMapObj.description;
            }
            // This step runs only when an icon remains, so best-price fuel cells and dangerous
            // objects skip it. The icon frame is white on normal rows and transparent on
            // highlighted rows, so the highlight drawable shows through.
            if (mapIcon != null) {
                myIcon.setBackground(mapIcon);
                if (!curObject.isHighligthed()) {
                    myIconBack.setBackgroundColor(getResources().getColor(R.color.white,null));
                } else {
                    myIconBack.setBackgroundColor(getResources().getColor(R.color.full_transparent,null));
                }
            }

            desc.setText(eoDesc);
            distance.setText(Utility.spannableStringForUnits(Utility.distanceString(
                    distanceToObject,true),getContext()));
            // With no time base the ETA is a plain duration. While navigating it is a clock time
            // counted from now, and otherwise a clock time counted from the chosen start.
            if (!mRoute.isNavigating() && !mUseStartDate) {
                myEta.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(estimateTimeOfArrival),getContext()));
            } else {
                Date timeFromNow = new Date();
                if (mRoute.isNavigating()) {
                    timeFromNow = new Date(timeFromNow.getTime() + estimateTimeOfArrival * 1000);
                } else {
                    timeFromNow = new Date(mStartDateInSec * 1000 + estimateTimeOfArrival * 1000);
                }
                myEta.setText(Utility.clockTimeString(timeFromNow));
            }
        }


        private void customizeforWaypoint(View myCell, re_list_item curSelectableObject, int myPosition) {
            // Fills a stop row and picks its shape from the waypoint filter and the neighbouring
            // rows. The shape is a full row with leg and from-start figures, a 100-pixel row with
            // the figures hidden, or a hidden row inside a run of stop rows. It also sets mConta,
            // which onBindViewHolder reads right after.
            final GCNavigableObject.RouteIncrementalData ri = mRoute
                    .getRouteIncrementalData(curSelectableObject.index);
            myCell.findViewById(R.id.tr_re_elem).setVisibility(View.GONE);
            myCell.findViewById(R.id.tr_wp_elem).setVisibility(View.VISIBLE);
            //
            TableRow tr = (TableRow)myCell.findViewById(R.id.tr_wp_elem);
            TableRow rowVB = (TableRow) myCell.findViewById(R.id.tr_wp_verticalbox);

            if (mRoute.isStopHilighted(ri.mStopnumber)) {
                tr.setBackground(getResources().getDrawable(R.drawable.layer_shap_highlighted));
            } else {
                tr.setBackground(getResources().getDrawable(R.drawable.layer_shape_route_explorer));
            }
            //
            Drawable myIcon = null;
            myGeoPoint wpToMeasure = null;
            //
            ImageView myImgView = (ImageView)myCell.findViewById(R.id.ib_wp_elem_icon);
            //
            if (mNavObjType.equalsIgnoreCase("Route")) {
                GCRouteStop wp = ((GCRoute) mRoute).getRouteStops().get(ri.mStopnumber);
                myIcon = wp.getMarkerIcon(wp.getMarkerData(), ri.mStopnumber + 1);
                wpToMeasure = wp.getToMeasurePosition();
            } else {
                GCTrackStop wp = ((Track) mRoute).getRouteStops().get(ri.mStopnumber);
                myIcon = wp.getMarkerIcon(ri.mStopnumber + 1);
                wpToMeasure = wp.getToMeasurePosition();
            }
            //
            myImgView.setImageDrawable(myIcon);
            myImgView.setVisibility(View.VISIBLE);
            // A final copy for the click listener, since wpToMeasure is assigned more than once.
            final myGeoPoint wpCopy = wpToMeasure;
            LinearLayout info = (LinearLayout)myCell.findViewById(R.id.ll_re_elem_sessioninfo);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMapFromWP(wpCopy);
                }
            });

            //
            TextView dfp, bfp, tfp, ffp, dfs, tfs, ffs;
            LinearLayout fmInfo = (LinearLayout)myCell.findViewById(R.id.ll_re_elem_fromstartinfo); //from main start
            dfp = (TextView)myCell.findViewById(R.id.tv_re_elem_DistanceFromPrevious);
            bfp = (TextView)myCell.findViewById(R.id.tv_re_elem_BearingFromPrevious);
            tfp = (TextView)myCell.findViewById(R.id.tv_re_elem_TimeFromPrevious);
            ffp = (TextView)myCell.findViewById(R.id.tv_re_elem_FuelFromPrevious);
            dfs = (TextView)myCell.findViewById(R.id.tv_re_elem_DistanceFromStart);
            tfs = (TextView)myCell.findViewById(R.id.tv_re_elem_TimeFromStart);
            ffs = (TextView)myCell.findViewById(R.id.tv_re_elem_FuelFromStart);
            re_list_item previous = null;
            // previous is the row just above, taken only for a stop other than the first and below
            // the top row; the size test holds for any bound position.
            if  (ri.mStopnumber != 0 && myPosition > 0 &&
                    (mREList.size() > (myPosition-1))) {
                if(mREList.get(myPosition-1) != null){
                    previous = mREList.get(myPosition-1);
                }
            }
            // First case: with filter 3 and a row of another kind above, or with filter 2 and an
            // unhighlighted stop, the row stays visible at 100 pixels with every figure hidden.
            if (((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 3) && previous != null && previous.type != curSelectableObject.type)
                    || (mPrefs.getInt("routeexplorer_showwaypoint", 0) == 2
                    && !mRoute.isStopHilighted(ri.mStopnumber))) {
                tr.setVisibility(View.VISIBLE);
                //invisible
                rowVB.setVisibility(View.GONE);
                tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                //
                dfp.setVisibility(View.GONE);
                bfp.setVisibility(View.GONE);
                tfp.setVisibility(View.GONE);
                ffp.setVisibility(View.GONE);
                dfs.setVisibility(View.GONE);
                tfs.setVisibility(View.GONE);
                ffs.setVisibility(View.GONE);
                rowVB.setVisibility(View.GONE);
                mConta = 0;
            } else if(((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 3)
                    && (ri.mStopnumber == 0 || myPosition == (mREList.size()-1) || (myPosition != (mREList.size()-1) && (curSelectableObject.type != mREList.get(myPosition + 1).type))))
                    || ((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 2)
                    && !mRoute.isStopHilighted(ri.mStopnumber)) ) {
                //empty space with no wp description line
                //
                tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                // Second case, in effect reached only with filter 3: the first stop, the last row,
                // or a stop followed by a row of another kind also shrinks to 100 pixels with its
                // figures hidden.
                dfp.setVisibility(View.GONE);
                bfp.setVisibility(View.GONE);
                tfp.setVisibility(View.GONE);
                ffp.setVisibility(View.GONE);
                dfs.setVisibility(View.GONE);
                tfs.setVisibility(View.GONE);
                ffs.setVisibility(View.GONE);
                rowVB.setVisibility(View.GONE);
                mConta = 0;

              } else if (((mPrefs.getInt("routeexplorer_showwaypoint", 0) == 3)
                        && (curSelectableObject.type == mREList.get(myPosition + 1).type)
                        && (previous != null && previous.type == curSelectableObject.type))) {

                    // Third case: with filter 3, a stop between two stop rows is hidden and mConta
                    // counts the run. The next row exists here because the last row was handled by
                    // the case above.
                    tr.setVisibility(View.GONE);

                    rowVB.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                    rowVB.setVisibility(View.GONE);
                    mConta++;

              } else if(mPrefs.getInt("routeexplorer_showwaypoint", 0) == 2) {
                    // Reaching this with filter 2 means the stop is highlighted, so it shows full
                    // leg and from-start figures, with the time from start as a duration.
                    tr.setVisibility(View.VISIBLE);
                    tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mConta = 0;
                    dfp.setVisibility(View.VISIBLE);
                    bfp.setVisibility(View.VISIBLE);
                    tfp.setVisibility(View.VISIBLE);
                    ffp.setVisibility(View.VISIBLE);
                    dfs.setVisibility(View.VISIBLE);
                    tfs.setVisibility(View.VISIBLE);
                    ffs.setVisibility(View.VISIBLE);
                    fmInfo.setVisibility(View.VISIBLE);
                    dfp.setText(
                            Utility.spannableStringForUnits(Utility.distanceString(ri.mDistanceFromPrevious,true),getContext()));
                    // Compass type 1 shows a magnetic bearing, which is the true bearing minus the
                    // declination correction; any other value shows the true bearing.
                    if (mPrefs.getInt("gec_compass_type", 0) == 1) {
                        bfp.setText(Utility.spannableStringForUnits(Utility.directionString(ri.mBearingFromPrevious - Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit),getContext()));
                    } else {
                        bfp.setText(Utility.spannableStringForUnits(Utility.directionString(ri.mBearingFromPrevious, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit),getContext()));
                    }
                    tfp.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(ri.mTimeFromPrevious),getContext()));
                    ffp.setText(Utility.spannableStringForUnits(Utility.fuelTotString(ri.mFuelFromPrevious),getContext()));
                    dfs.setText(Utility.spannableStringForUnits(
                            Utility.distanceString(ri.mDistanceFromStart,true),getContext()));
                    tfs.setText(Utility.spannableStringForTimeString(
                            Utility.elapsedTimeString(ri.mTimeFromStart),getContext()));
                } else {
                    // Covers filter 0, and filter 3 rows not matched above. The first stop has no
                    // previous leg, so only the row shows and the from-start block is INVISIBLE,
                    // keeping its space.
                    if (ri.mStopnumber == 0) {
                        mConta = 0;
                        tr.setVisibility(View.VISIBLE);
                        rowVB.setVisibility(View.GONE);
                        tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        fmInfo.setVisibility(View.INVISIBLE);
                    } else {
                        mConta = 0;
                        tr.setVisibility(View.VISIBLE);
                        rowVB.setVisibility(View.GONE);
                        tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        dfp.setVisibility(View.VISIBLE);
                        bfp.setVisibility(View.VISIBLE);
                        tfp.setVisibility(View.VISIBLE);
                        ffp.setVisibility(View.VISIBLE);
                        dfs.setVisibility(View.VISIBLE);
                        tfs.setVisibility(View.VISIBLE);
                        ffs.setVisibility(View.VISIBLE);
                        fmInfo.setVisibility(View.VISIBLE);
                        dfp.setText(Utility.spannableStringForUnits(
                                Utility.distanceString(ri.mDistanceFromPrevious,true),getContext()));
                        if (mPrefs.getInt("gec_compass_type", 0) == 1) {
                            bfp.setText(Utility.spannableStringForUnits(
                                    Utility.directionString(ri.mBearingFromPrevious - Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit),getContext()));
                        } else {
                            bfp.setText(Utility.spannableStringForUnits(
                                    Utility.directionString(ri.mBearingFromPrevious, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit),getContext()));
                        }
                        tfp.setText(Utility.spannableStringForTimeString(
                                Utility.elapsedTimeString(ri.mTimeFromPrevious),getContext()));
                        ffp.setText(Utility.spannableStringForUnits(Utility.fuelTotString(ri.mFuelFromPrevious),getContext()));
                        dfs.setText(Utility.spannableStringForUnits(Utility.distanceString(
                                ri.mDistanceFromStart,true),getContext()));
                        tfs.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(ri.mTimeFromStart),getContext()));
                        // With a time base the from-start time becomes a clock time. For example,
                        // a start at 08:00 and 5400 seconds from start show 09:30; while
                        // navigating, the seconds are added to now.
                        if (mRoute.isNavigating() || mUseStartDate) {
                            Date timeFromNow = new Date();
                            if (mRoute.isNavigating()) {
                                timeFromNow = new Date(timeFromNow.getTime() + ri.mTimeFromStart * 1000);
                            } else {
                                timeFromNow = new Date(mStartDateInSec * 1000 + ri.mTimeFromStart * 1000);
                            }
                            tfs.setText(Utility.clockTimeString(timeFromNow));
                        }
                        ffs.setText(Utility.spannableStringForUnits(Utility.fuelTotString(ri.mFuelFromStart),getContext()));
                    }
                }
            Log.v(TAG, "vertical item is visible: " + rowVB.getVisibility() + " index: " + curSelectableObject.index + " type: " + curSelectableObject.type);
        }

        private void customizeforWeather(View myCell, re_list_item curSelectableObject) {
            // Fills a weather row from the entry at its weather index, first reloading that entry
            // when it is stale. Missing fields are marked by sentinels: null text, -9999
            // temperature, -1 wind speed, Float.MAX_VALUE direction and 0 forecast time.
            final WeatherData curWeatherData= mWeatherDataList.get(curSelectableObject.index);
            LinearLayout mTempLayout = (LinearLayout) myCell.findViewById(R.id.ll_re_weather_temerature);
            LinearLayout mWindLayout = (LinearLayout) myCell.findViewById(R.id.ll_re_weatherwind);
            LinearLayout mDescrLayout = (LinearLayout) myCell.findViewById(R.id.ll_re_weather_description);
            LinearLayout mWeatherLayout = (LinearLayout) myCell.findViewById(R.id.ll_weather);
            TableRow rowVB = (TableRow) myCell.findViewById(R.id.tr_wp_verticalbox);

            ImageView wcondImage = (ImageView)myCell
                    .findViewById(R.id.iv_re_weather_icon);
            ImageView wWindCondImage = (ImageView)myCell
                    .findViewById(R.id.iv_re_weather_wind);
            TextView wTemp = (TextView)myCell.findViewById(R.id.tv_re_weather_temperature);
            TextView wCondDesc = (TextView)myCell.findViewById(R.id.tv_re_weather_description1);
            TextView wWindDesc = (TextView)myCell.findViewById(R.id.tv_re_weather_description2);
            TextView windSpeed = (TextView)myCell.findViewById(R.id.tv_re_weather_wind);
            //
            ProgressBar wProbar = (ProgressBar)myCell.findViewById(R.id.pb_re_weatheronprogress);

            if (!isWeatherValid(curWeatherData, curSelectableObject.index)) {
                // Clearing the fields first makes the row show its loading state until the loader
                // fills them again.
                Log.i(TAG, "Recalling loader for cell " + curSelectableObject.index);
                // resetta...
                curWeatherData.mWeatherDescription = null;
                curWeatherData.mWeatherImage = null;
                curWeatherData.mTemperature = -9999.0;
                curWeatherData.mWindSpeed = -1.0;
                curWeatherData.mWindDirection = Float.MAX_VALUE;
                curWeatherData.mForecastTime = 0;
                // Without a network the else branch sets the forecast time to the requested time.
                // The entry then passes isWeatherValid, the row shows the error text rather than a
                // spinner, and no load is tried again until the requested time moves.
                if (NetworkStatusReceiver.isNetworkAvailable()) {
                    // The loader id is the weather index, the same number the loader uses to find
                    // its entry. restartLoader replaces a load already registered under that id,
                    // and initLoader creates the first one.
                    LoaderManager lm = getLoaderManager();
                    Loader loader = (Loader) lm.getLoader(curSelectableObject.index);
                    if (loader == null) {
                        lm.initLoader(curSelectableObject.index, null, new WeatherLoaderCallbacks());
                    } else {
                        lm.restartLoader(curSelectableObject.index, null, new WeatherLoaderCallbacks());
                    }
                } else {
                    // mostra solo l'ora forecast nel caso di no connessione
                    curWeatherData.mForecastTime = mStartDateInSec + curWeatherData.mTimeFromStart;
                }
            }
            // A missing description means either the load is still running (forecast time 0, empty
            // text) or it finished without one (error text over three lines).
            if (curWeatherData.mWeatherDescription != null) {
                wCondDesc.setText(curWeatherData.mWeatherDescription);
            } else {
                if (curWeatherData.mForecastTime != 0) {
                    //se è trascorso abb tempo imposta il messaggio
                    wCondDesc.setLines(3);
                    wCondDesc.setText(getString(R.string.error_weather));
                    mWeatherLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_weather));
                } else {
                    wCondDesc.setText("");
                }
            }
            if (curWeatherData.mWeatherImage != null) {
                // The entry stores only the cache key, and the bitmap comes from the shared static
                // cache.
                wcondImage.setImageBitmap(mWeatherBitmaps.get(curWeatherData.mWeatherImage));
                wcondImage.setVisibility(View.VISIBLE);
                wProbar.setVisibility(View.GONE);
                //change background
                String image = curWeatherData.mWeatherImage;
                String photo = "";
                if (image != null) {
                    // The single character just before the last dot of the icon file name picks
                    // the background. n selects the alternate layer and any other character the
                    // normal weather layer, with white text in both.
                    photo = image.substring(image.lastIndexOf(".") - 1, image.lastIndexOf("."));
                }
                if (photo.equalsIgnoreCase("n")) {
                    mWeatherLayout.setBackground(getResources().getDrawable(R.drawable.help_layer_shape));
                    wTemp.setTextColor(Color.WHITE);
                    windSpeed.setTextColor(Color.WHITE);
                    wCondDesc.setTextColor(Color.WHITE);
                    wWindDesc.setTextColor(Color.WHITE);
                } else {
                    mWeatherLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_weather));
                    //
                    wTemp.setTextColor(Color.WHITE);
                    windSpeed.setTextColor(Color.WHITE);
                    wCondDesc.setTextColor(Color.WHITE);
                    wWindDesc.setTextColor(Color.WHITE);
                }
            } else if (curWeatherData.mForecastTime != 0) {
                // Finished with no icon hides both the icon and the spinner; with forecast time 0
                // the spinner shows instead.
                wcondImage.setVisibility(View.INVISIBLE);
                wProbar.setVisibility(View.INVISIBLE);
            } else {
                wcondImage.setVisibility(View.INVISIBLE);
                wProbar.setVisibility(View.VISIBLE);
            }
            if (curWeatherData.mTemperature != -9999.0) {
                wTemp.setText(Utility.temperatureString(curWeatherData.mTemperature));
                wTemp.setVisibility(View.VISIBLE);
            } else {
                wTemp.setVisibility(View.INVISIBLE);
            }
            // Wind needs both speed and direction. The direction is stored as a double but
            // compared with the float maximum, which widens exactly, so the sentinel test holds.
            // The wind icon for that speed is rotated by the direction, and the cast requires the
            // icon to be a BitmapDrawable.
            if ((curWeatherData.mWindSpeed != -1.0) &&
                    (curWeatherData.mWindDirection != Float.MAX_VALUE)) {
                windSpeed.setText(Utility.speedString((float) curWeatherData.mWindSpeed));
                windSpeed.setVisibility(View.VISIBLE);
                Bitmap rotatedBitmap = PictureUtility.rotateBitmap(((BitmapDrawable) WeatherManager.get().getWeatherIcon(WeatherManager.WeatherType.WeatherWinds, curWeatherData.mWindSpeed)).getBitmap(), (float) curWeatherData.mWindDirection);
                wWindCondImage.setImageBitmap(rotatedBitmap);
                wWindCondImage.setVisibility(View.VISIBLE);
                wWindDesc.setText(WeatherManager.get().getWeatherDescription(WeatherManager.WeatherType.WeatherWinds, (float) curWeatherData.mWindSpeed));
                wWindDesc.setVisibility(View.VISIBLE);
            } else {
                windSpeed.setVisibility(View.GONE);
                wWindCondImage.setVisibility(View.INVISIBLE);
                wWindDesc.setText("");
                wWindDesc.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the index list's size, so the rebuilt mREList has to be in place
            // before notifyDataSetChanged.
            return mREList.size();
        }

        /**
         * Holds its adapter; the cell views are looked up by id on each bind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            final REListAdapter mAdapter;
            public MyViewHolder(View itemView, REListAdapter myAdapter) {
                super(itemView);
                mAdapter = myAdapter;
            }
        }
    }

    /**
     * Forecast state for one stop. The position and seconds from the route start form the request,
     * and the other fields are filled by WeatherLoader on a background thread and read when
     * binding. The constructor uses the same sentinels customizeforWeather resets to, so a new
     * entry is always stale.
     */
    private class WeatherData {
        public int mStopnumber;
        myGeoPoint mWeatherPos;
        public long mTimeFromStart;
        public String mWeatherImage;
        public String mWeatherDescription;
        public double mTemperature;
        public double mWindSpeed;
        public double mWindDirection;
        public long mForecastTime;
        public WeatherData(int stopNumber, myGeoPoint pos, long timeFromStart) {
            mStopnumber = stopNumber;
            mWeatherPos = pos;
            mTimeFromStart = timeFromStart;
            mWeatherImage = null;
            mWeatherDescription = null;
            mTemperature = -9999.0;
            mWindSpeed = -1.0;
            mWindDirection = Float.MAX_VALUE;
            mForecastTime = 0;
        }
    }

    /**
     * Creates one loader per weather index and rebinds the whole list when a load returns data.
     */
    private class WeatherLoaderCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The id is the weather index chosen in customizeforWeather.
            return new WeatherLoader(getContext(), id);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // A null result, from an index past the end of the list or from a null forecast,
            // triggers no rebind.
            if(data!=null) {
                mREListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It reaches the weather list, the start
     * time and the icon cache only through the static fields, and works on the entry at
     * mIndexLoaded.
     */
    private static class WeatherLoader extends DataLoader<JSONObject> {
        private HashSet<Integer> seletctedInterestsFilters;
        int mIndexLoaded;
        public WeatherLoader(Context context, int index) {
            super(context);
            mIndexLoaded = index;
        }
        @Override
        public JSONObject loadInBackground() {
            JSONObject myWData = new JSONObject();
            int locIndexLoaded = mIndexLoaded;
            // The list reference and index are copied once, so the whole load works on one list
            // even if the field is reassigned meanwhile.
            ArrayList<WeatherData> weatherList = mWeatherDataList;
            WeatherData weatherData;
            synchronized (weatherList) {
                // An index past the end means the list was rebuilt shorter after the load was
                // requested; returning null skips the rebind.
                if (locIndexLoaded >= weatherList.size()) {
                    return null;
                }
                weatherData = weatherList.get(locIndexLoaded);
            }
            Date myReqDate = new Date();
            // Request time in seconds, the start plus the stop's offset, converted to milliseconds
            // for the Date.
            long dataInSec = (mStartDateInSec + weatherData.mTimeFromStart);
            myReqDate.setTime(dataInSec * 1000);
            myWData = WeatherManager.get().getWeatherAtCoord(weatherData.mWeatherPos, 2, myReqDate);
            // The entry is checked again after the network call, because the list may have been
            // rebuilt while the forecast was being fetched.
            boolean stillListed;
            synchronized (weatherList) {
                stillListed = (locIndexLoaded < weatherList.size()) && (weatherList.get(locIndexLoaded) == weatherData);
            }
            if (stillListed) {
                // se la forecast è stata richiesta perchè "troppo vecchia"
                // la data della richiesta viene azzerata.
                // quando il weather ritorna la data della forecast prende il valore
                weatherData.mForecastTime = dataInSec;
                // Because the forecast time was set just above, an entry whose fetch returned null
                // counts as finished, so a later bind shows the error text and no spinner.
                if (myWData != null) {
                    // optString returns an empty string for a missing key, hence the empty checks
                    // below.
                    String weaDesc = myWData.optString("weadesc");
                    String iconSrc = myWData.optString("iconsrc");

                    if(!weaDesc.equals("")) {
                        weatherData.mWeatherDescription = weaDesc;
                        weatherData.mForecastTime = dataInSec;
                    }
                    if(!iconSrc.equals("")) {
                        try {
                            // The cache key is the text after the last slash, and a cached bitmap
                            // avoids downloading the same icon again.
                            String filename = iconSrc.substring(iconSrc.lastIndexOf("/")+1);
                            Bitmap myWBitmap = mWeatherBitmaps.get(filename);
                            if (myWBitmap == null) {
                                // try-with-resources closes the stream even when decoding fails.
                                // decodeStream returns null for data it cannot decode, and the
                                // image name then stays unset.
                                try (InputStream iconStream = new URL(iconSrc).openStream()) {
                                    myWBitmap = BitmapFactory.decodeStream(iconStream);
                                }
                            }
                            if (myWBitmap != null) {
                                mWeatherBitmaps.put(filename, myWBitmap);
                                //
                                weatherData.mWeatherImage = filename;
                            }

                        } catch (Exception e) {
                            // Any failure with the icon is logged and swallowed, so the
                            // temperature and wind below are still read.
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }

                    }
                    Log.d(TAG, weaDesc + iconSrc);
                    // The fallbacks equal the sentinels, so a missing or non-numeric field leaves
                    // the entry's sentinel in place.
                    Double temp = myWData.optDouble("temp", -9999.0);
                    // se c'è la temperatura
                    if(temp != -9999.0) {
                        weatherData.mTemperature = temp;
                    }

                    Double wind = myWData.optDouble("wspd", -1.0);
                    if(wind != -1.0) {
                        weatherData.mWindSpeed = wind;
                    }

                    // The direction fallback is the float maximum widened to double, the same
                    // value the row checks for.
                    Double windd = myWData.optDouble("wdir", Float.MAX_VALUE);
                    if(windd != Float.MAX_VALUE) {
                        weatherData.mWindDirection = windd;
                    }
                }
            }

            // The response, possibly null, goes to onLoadFinished.
            return myWData;
        }
    }

    private void sendDisclaimerAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.re_disclaimer_title));
        builder.setMessage(getResources().getString(R.string.re_disclaimer));
        // The OK listener does nothing, because AlertDialog dismisses itself when a button is
        // pressed.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(R.drawable.icon);
        builder.show();
    }
    //
    private void sendHighlightAlert() {
        // Same dialog pattern as the disclaimer, showing the highlighting help text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.re_highlight_help_title));
        builder.setMessage(getResources().getString(R.string.re_highlight_help));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(R.drawable.icon);
        builder.show();
    }

    /**
     * Rebuilds the list only when there is a time base; otherwise the old entries stay, and no
     * weather rows refer to them because initREindexList applies the same test. Under the list's
     * lock it adds one fresh entry per stop, from the active stop on while navigating, in the same
     * order myWeatherIndex counts in initREindexList.
     */
    private void initWeatherList() {
        //
        if (mRoute.isNavigating() || mUseStartDate) {
            synchronized (mWeatherDataList) {
            mWeatherDataList.clear();
            for (int i = 0; i < mRoute.getRouteIncrementalSize(); i++) {
                final GCNavigableObject.RouteIncrementalData ri = mRoute
                        .getRouteIncrementalData(i);
                int stopNumber = ri.mStopnumber;
                if (!mRoute.isNavigating() || (stopNumber >= mRoute.getActiveStop())) {
                    long timeFromStart = ri.mTimeFromStart;
                    myGeoPoint weatherPosition = null;
                    if (mNavObjType.equalsIgnoreCase("Route")) {
                        // Weather is requested at the stop's measuring position, taken by stop
                        // number from the route's or track's stop list.
                        weatherPosition = ((GCRoute) mRoute).getRouteStops().get(stopNumber).getToMeasurePosition();
                    } else {
                        weatherPosition = ((Track) mRoute).getRouteStops().get(stopNumber).getToMeasurePosition();
                    }
                    mWeatherDataList.add(new WeatherData(stopNumber, weatherPosition, timeFromStart));
                }
            }
            }
        }
    }
}
