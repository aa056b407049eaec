/*
 * Shows the user's markers, tracks and routes, worldwide search results from many point sources,
 * and an itinerary list, all in one searchable screen with tabs, sort bars, filter switches and an
 * edit mode for bulk show, delete and share. onCreateView builds the TabHosts and switches from
 * the saved preferences, and their listeners save each change and rebuild the rows through setRow,
 * setRowItinerary or setPois. setRow and setRowItinerary fill mDataList and onviewList from the
 * user-data cursor mCursor. setPois snapshots the switches and restarts a loader whose PoisLoader
 * collects rows, tags them with a numeric type, sorts them and hands them back to replace
 * mDataList. DataListAdapter binds each row by that numeric type, wiring taps to map broadcasts,
 * info screens, visibility toggles or selection, and in route-editing mode (mEditCaller) each row
 * gets an add button that passes the item to the route manager and returns control to the editing
 * fragment through a fragment result.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import andxtidelib.Station;
import andxtidelib.StationType;
import com.google.gson.JsonObject;
import com.ixvimex.CGLocal.AUSCGDataManager;
import com.ixvimex.CGLocal.CCGManager;
import com.ixvimex.CGLocal.DKDataManager;
import com.ixvimex.CGLocal.FRCGDataManager;
import com.ixvimex.CGLocal.FRRegDataManager;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.CGLocal.USCGDataManager;
import com.ixvimex.CGLocal.USCGLNMManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.LakesMapsDatabaseHelper;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.OSMRoutesDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tide.TCStationMarker;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.weather.WeatherInfoFragment;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;
import com.ixvimex.wg.WGServerManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's saved data with filters, sorting, selection and edit mode, and reacts to local
 * broadcasts and coordinate results.
 *
 * Lists user objects, worldwide search results and itineraries under tabs. The chosen tabs, sort
 * orders, search text and filter switches are kept in the "com.ixvimex.mobileApp.prefs" preferences
 * and restored when the view is created.
 *
 * Fragment showing a list of QuickSearch results and user objects. Each row's icon, colours and
 * tap actions depend on the item's numeric type.
 */
public class UserDataListFragment extends Fragment implements MobileAppConstants {
	/**
	 * Log tag used for the caller-state trace written in onCreate.
	 */
	private static final String TAG = "UserDataListFragment";
	/**
	 * Intent extra read from the hosting activity, not from the fragment arguments. The value
	 * "ChatActivity" turns the screen into a picker: it hides the data tabs, forces the UserData
	 * tab and makes every row tap export that object for sharing.
	 */
	public static final String EXTRA_CALLER_USERDATA = "com.ixvimex.userdatalist.caller";
	/**
	 * Argument key that onCreate reads into the static mEditCaller. closeEditSearchView uses the
	 * same string as the fragment result key it sends back to the route editor.
	 */
	public static final String EXTRA_EDIT_CALLER = "com.ixvimex.EditFragment";
	/**
	 * Result extras that returnExportedDataToCaller fills with the exported file's name and path
	 * before it finishes the activity in chat mode.
	 */
	public static final String EXTRA_FILETOSHARE_PATH = "com.ixvimex.userdatalist.filetosharepath";
	public static final String EXTRA_FILETOSHARE_NAME = "com.ixvimex.userdatalist.filetosharename";
    /**
     * The recycler shows mDataList through DataListAdapter. Every list rebuild below clears or
     * replaces that list and then notifies the adapter.
     */
    private RecyclerView mDataList_rv;
    private RecyclerView.LayoutManager mDataList_lm;
    private RecyclerView.Adapter mDataListAdapter;
    private Button showFilterButton;
	/**
	 * Object-kind tabs All, Markers, Tracks and Routes. The current index, 0 to 3, is passed to
	 * setRow as its objectType and saved under the preference key "all" through objectTabToString.
	 */
	private TabHost tabs;
	/**
	 * Sort order for loader results, tagged "distancePois" or "namePois". It is saved under the
	 * key "distancePois" and its current tag is read whenever a PoisLoader is created.
	 */
	private TabHost poisOrder;
	/**
	 * dataOrder sorts user-data and itinerary rows by distance, name or date through
	 * orderDataList. mRoutesOptions_th switches the itinerary tab between the local SDI list of
	 * tour tracks and the OSMRoutes loader search.
	 */
	private TabHost dataOrder, mRoutesOptions_th;
	/**
	 * Reference point for every distance in the list. onCreate sets it from the "Coordinate"
	 * argument or the map centre, and it is re-read from the map before each worldwide search
	 * started from the keyboard, and after a coordinate result that carries no point.
	 */
	myGeoPoint mMapCenter;
	private SharedPreferences mPrefs;

	private LinearLayout worldWideAdvice, gecImportLayout, objectBar; 
	private ImageButton ib_ImportGecAccount;
	private ImageView mGecShare;
	private TextView acFilterText, onlineFilterText, mmFilterText, tideFilterText, wgFilterText, lakeFilterText, mWeatherBuoys_tv, mLNMFilter_tv;
	private Switch mACfilter, mOnlineLocfilter, mMileMarkerFilter, mTCfilter, mWGfilter, mLakeFilter, mWeatherBuoysFilter_sw, mLNMFilter_sw;
	/**
	 * Frame that hosts the coordinate search fragment. launchMarkerCoordinates makes it visible;
	 * it is hidden again when that fragment returns a result or is no longer found in the frame
	 * after a back-stack change.
	 */
	private FrameLayout mFramePage;
    /**
     * Colour resource ids resolved by name in onCreate. getIdentifier yields 0 when the name is
     * not found.
     */
    private int mColorButtonsResID;
	private int mColorTextResID;
	/**
	 * Checkbox images for selected and unselected rows in edit mode.
	 */
	private Drawable checked;
	private Drawable unchecked;
	/**
	 * Snapshot of the filter switches that setPois takes after applying the app-type overrides.
	 * PoisLoaderCallbacks.onCreateLoader hands these values to the PoisLoader, so they must be set
	 * before the loader is started or restarted.
	 */
	private boolean acFilterStatus, mmStatus, lakesStatus, placeNameStatus, mSail250Status, mWeatherBuoysStatus, wgFilterStatus, uscgStatus, tidesStatus, mOSMRoutesStatus;
	/**
	 * Matches the loader id 0 that setPois uses with the LoaderManager.
	 */
	static final int POIS_LOADER_TASK = 0;
	/**
	 * Static, so the static PoisLoader can read it on its worker thread. It stays set across
	 * fragment instances until closeEditSearchView clears it. While it is true, searches on
	 * non-Terra app types also pull in the AC and WG sources, and rows show an add-to-route
	 * button.
	 */
	public static boolean mEditCaller = false;
	private ProgressBar mProgBar;
	/**
	 * Optional latitude and longitude pair, in that order, from the "Coordinate" argument. When
	 * present it fixes mMapCenter instead of the live map centre.
	 */
	private double coordinate[];
	/**
	 * Lower-cased search text captured by setPois. The loader receives it, and the empty-result
	 * message checks whether it had at least three characters.
	 */
	private String mInProgressSearchedText;

    /**
     * Caller name from the activity intent. Several places compare it with "ChatActivity" to
     * switch to share-picker behaviour.
     */
    private String mCaller;
	/**
	 * Rows currently shown. setRow, setRowItinerary and setEditQueryRow fill it in place, and
	 * onLoadFinished replaces it with the loader's list. The adapter always reads this field
	 * rather than a copy, so either way it sees the current rows.
	 */
	private ArrayList<QuickSearch> mDataList = new ArrayList<QuickSearch>();
	/**
	 * mItemLayout is overwritten on every bind with that row's layout and used at once for the
	 * navigation highlight. mTablayout is the bar hidden in route-editing mode.
	 */
	private LinearLayout mTablayout, mItemLayout, mObjectLayout, ll_title_princiapl, ll_title_secondary,
	mRoutesOptions_ll;
	private TableLayout tl;
	private ImageButton m_Back_ib, m_bacKEdit, mEditButton, mSortButton, mPreferencesFiltersButton, mLatLongSearch;
	private TextView mTitle, mMessageNoObjects_tv, tv_results;

	private LinearLayout  multiObjectLayout, noObjectLayout, progressLayout, recyclerLayout;
	private View mNoResultAlert;
	private TextView edit, select, search, show;
	private LinearLayout showFilterButtonLayout, switchContainer;

	private String hideLabel, selectAllLabel, unselectAllLabel, showLabel;

	/**
	 * editMode turns rows into selectable checkboxes. allTurn and showTurn record what the next
	 * press of the select and show buttons will do: true means select all and show.
	 */
	private boolean editMode = false;
	private boolean allTurn = true;
	private boolean showTurn = true;

	/**
	 * Whether a sort bar is visible. The sort button toggles it, it is not saved in preferences,
	 * and refreshDataOrderTab applies it.
	 */
	private boolean mSort = false;

	/**
	 * Ids of user objects ticked in edit mode; delete, show and share act on this list. onviewList
	 * holds the ids of the user-data rows currently listed, which select-all and unselect-all use
	 * as their scope.
	 */
	private ArrayList<Long> selectList = new ArrayList<Long>();
	private ArrayList<Long> onviewList = new ArrayList<Long>();
	private ArrayList<Long> idExternalFiles = new ArrayList<Long>();
	private ArrayList<ExternalUserDataFile> mExternalFiles;

	private TabHost data;

	/**
	 * Cursor over all user data. It is opened in onCreate, closed and reopened by onResume and
	 * updateDataShow, and closed in onDestroy. Every method that walks it starts with moveToFirst,
	 * because other methods leave it at different positions.
	 */
	private UserDatabaseHelper.UserDataCursor mCursor;
	private String mExportedFilePath;
	private String mExportedFileName;
	/**
	 * Static and boxed. Once it is true, later instances keep it, because onCreate only overwrites
	 * a false value. It chooses the container in openEditFragment and decides whether the
	 * point-added flag goes into the result bundle.
	 */
	public static Boolean mEditCallActivity = false;

	/**
	 * Set by addPoint before it closes the view, so the result bundle reports that a point was
	 * added.
	 */
	private boolean pointAdded = false;
	/**
	 * Kept so onDestroy can remove exactly this listener from the activity's fragment manager.
	 */
	private FragmentManager.OnBackStackChangedListener mBackStackListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional. Without them the fragment opens in normal mode, centred on the
		// map.
		Bundle args = this.getArguments();
		// Inflated without a parent. onCreateView gives it a click listener that clears the search
		// field.
		mNoResultAlert =  LayoutInflater.from(this.getContext()).inflate(R.layout.cella_no_result_alert, null, false);
		// The cursor must exist before any row builder or id lookup runs. onResume replaces it
		// with a fresh query each time the fragment resumes.
		mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
		// Resolves the button colour resource by name at runtime. It is used for the spinner, the
		// thumb tints, the clear icon and the edit label colour.
		mColorButtonsResID = getActivity()
				.getResources().getIdentifier("blu_bottoni",
				"color", getActivity().getPackageName());
		mColorButtonsResID = getActivity()
				.getResources().getIdentifier("blu_bottoni",
						"color", getActivity().getPackageName());
		// Text colour resource resolved the same way; it is used for unselected tab titles and the
		// search field.
		mColorTextResID = getActivity().getResources().getIdentifier("text_color",
				"color", getActivity().getPackageName());
		if (args != null){
			mEditCaller = args.getBoolean(UserDataListFragment.EXTRA_EDIT_CALLER, false);
			coordinate = args.getDoubleArray("Coordinate");
			// The null check guards the unboxing. Only a false value is replaced, so a true left
			// by an earlier instance survives arguments that lack "CallActivity".
			if (mEditCallActivity != null && !mEditCallActivity){
				mEditCallActivity = args.getBoolean("CallActivity", false);
			}
		}
		// coordinate[0] is the latitude and coordinate[1] the longitude, matching the myGeoPoint
		// constructor used for stations and markers below.
		if (coordinate != null){
			mMapCenter = new myGeoPoint(coordinate[0], coordinate[1]);
		} else {
			mMapCenter = MapFragment.takeMapCenterLocation();
		}

		Log.v(TAG, "mEditcaller: " + mEditCaller + " CallActivity: " + mEditCallActivity);
		// Read from the activity's intent, so every fragment in that activity sees the same
		// caller.
		mCaller = getActivity().getIntent().getStringExtra(UserDataListFragment.EXTRA_CALLER_USERDATA);
		// One receiver handles four local actions, and onDestroy unregisters it once for all of
		// them.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_FinishSearch"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MarkerDeleted"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ItinenaryImported"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditActionMap"));

		FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
		// After any back-stack change, the frame is hidden if no fragment sits in the coordinate
		// frame any more, so it no longer covers the list.
		fragmentManager.addOnBackStackChangedListener(mBackStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				Fragment coordinateFragment = fragmentManager.findFragmentById(R.id.fm_coordinate);
				if (coordinateFragment == null){
					mFramePage.setVisibility(View.GONE);
				}
			}
		});

		// Result from the coordinate fragment. A touched point is added to the route being edited.
		// Without a point, the list re-reads the map centre and reruns the worldwide search.
		getParentFragmentManager().setFragmentResultListener("Coordinate", this, new FragmentResultListener() {
			@Override
			public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
				mFramePage.setVisibility(View.GONE);
				// The point arrives as a Serializable MapObject; addPoint then takes its coord
				// field.
				if (result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint") != null){
					MapObject markerFromCoordinate = (MapObject) result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint");
					Log.v("markeredit", "marke pass qua2");
					addPoint(markerFromCoordinate);
				} else {
					// Runs on the main thread after a 500 ms delay. A JSONException from setPois
					// is rethrown there as an unchecked exception.
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							        try {
										mMapCenter = MapFragment.takeMapCenterLocation();
										setPois();
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
						}
					}, 500);

				}
			}
		});
	}

	// Handles messages that come from the other classes using the LocalBroadcastManager class
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// The finish action closes the host activity. Deleted markers and imported itineraries
		// rebuild the list through onResume. An edit action from the map closes this view only
		// while the map's editing view is open.
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "Gec_Event_FinishSearch":
					// Only acts while the fragment is attached; a detached fragment ignores the
					// event.
					if (getActivity() != null) {
						getActivity().finish();
						break;
					}
					break;
				case "Gec_Event_MarkerDeleted":
				case "Gec_Event_ItinenaryImported":
					// Calls the lifecycle method directly to reopen the cursor and rebuild the
					// rows of the current tab. On the Worldwide tab onResume returns early, so
					// search results stay as they were.
					UserDataListFragment.this.onResume();
					break;
				case "Gec_Event_EditActionMap":
					if (MapFragment.mEditingviewOpen) {
						closeEditSearchView();
					}
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.userdata_list_new, container, false);
		// Mode 0 is Context.MODE_PRIVATE. Tab choices, sort tags, search text and filter switches
		// are all read from and written back to this one preferences file.
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);

		mTitle = (TextView) v.findViewById(R.id.tv_title);
		mFramePage = (FrameLayout) v.findViewById(R.id.fm_coordinate);
		m_Back_ib = (ImageButton) v.findViewById(R.id.ib_userdata_back);
		m_bacKEdit = (ImageButton) v.findViewById(R.id.ib_back_edit);
		mLatLongSearch = (ImageButton) v.findViewById(R.id.ib_latlongsearch);

		ll_title_princiapl = (LinearLayout) v.findViewById(R.id.ll_title_principal);
		ll_title_secondary = (LinearLayout) v.findViewById(R.id.ll_title_secondary);
		
		// Opens the coordinate search in mFramePage. Its result comes back through the fragment
		// result listener set in onCreate.
		mLatLongSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				launchMarkerCoordinates();			
			}
		});
		
		// Leaves route-editing mode: it sends the result to the editor and reopens the editing
		// fragment.
		m_bacKEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeEditSearchView();
			}
		});
		
		// Removes this fragment, pops the back stack unless in route-editing mode, and broadcasts
		// that the menu closed.
		m_Back_ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeMyFragment(false);
				
			}
		});
		
		multiObjectLayout = (LinearLayout) v.findViewById(R.id.multiObjectLayout);
		noObjectLayout = (LinearLayout) v.findViewById(R.id.noObjectLayout);

		mMessageNoObjects_tv = v.findViewById(R.id.tv_message_noobjects);
		tv_results = v.findViewById(R.id.tv_results);

		switchContainer = v.findViewById(R.id.switchContainer);
		showFilterButtonLayout = v.findViewById(R.id.showFilterButtonLayout);
		mPreferencesFiltersButton = v.findViewById(R.id.ib_preferencesFilter);

		mTablayout = (LinearLayout) v.findViewById(R.id.SearchLayout);
		progressLayout = (LinearLayout) v.findViewById(R.id.progressLayout);
		recyclerLayout = (LinearLayout) v.findViewById(R.id.recyclerLayout);
		mProgBar = (ProgressBar) v.findViewById(R.id.progressBarMap);

		mOSMRoutesStatus = false;
		mRoutesOptions_ll = v.findViewById(R.id.ll_search_routesoption);
		mRoutesOptions_th = v.findViewById(R.id.th_search_routesoption);

		// Tints the spinner with the button colour. MULTIPLY keeps the drawable's own shading.
		mProgBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.MULTIPLY);

		mDataList_rv = (RecyclerView) v.findViewById(R.id.rv_dataList);
		mDataList_lm = new LinearLayoutManager(getActivity());
		mDataList_rv.setLayoutManager(mDataList_lm);
		// The adapter constructor assigns its argument back to mDataList, so both names refer to
		// the same list.
		mDataListAdapter = new DataListAdapter(mDataList);
		mDataList_rv.setAdapter(mDataListAdapter);

		ib_ImportGecAccount = v.findViewById(R.id.ib_importGecAccount);
		gecImportLayout = (LinearLayout) v.findViewById(R.id.GecLoadLayout);
		mGecShare = v.findViewById(R.id.imageViewGecAccount);
		// The account import icon depends on APPTYPE. equalsIgnoreCase also accepts other casings
		// of "TerraMap".
		if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
			mGecShare.setImageResource(R.drawable.gec_share_terra);
		else
			mGecShare.setImageResource(R.drawable.gec_share);

		worldWideAdvice = (LinearLayout) v.findViewById(R.id.adviceLayout);
		objectBar = v.findViewById(R.id.ObjectLayout);

		int color_text = Color.WHITE;

		checked = this.getResources().getDrawable(R.drawable.checked);
		unchecked = this.getResources().getDrawable(R.drawable.uncheck);
		showLabel = getContext().getString(R.string.show);
		hideLabel = getContext().getString(R.string.hide);
		selectAllLabel = getContext().getString(R.string.select_all);
		unselectAllLabel = getContext().getString(R.string.unselect_all);

		int currentTabInt;

		// The saved object tab is a string. objectTabToInt maps it back to 0 to 3, and any unknown
		// string gives 3.
		String currentTabStr = mPrefs.getString("all", "all");
		currentTabInt = objectTabToInt(currentTabStr);

		tl = (TableLayout) v.findViewById(R.id.userdata_table);
		search = (TextView) v.findViewById(R.id.searchText);
		edit = (TextView) v.findViewById(R.id.editText);
		mEditButton = v.findViewById(R.id.ib_edit);
		mSortButton = v.findViewById(R.id.ib_sort_tab);
		select = (TextView) v.findViewById(R.id.selectAll);

		acFilterText = v.findViewById(R.id.ACtext);
		wgFilterText = v.findViewById(R.id.WGtext);
		onlineFilterText = v.findViewById(R.id.OnlineLoctext);
		tideFilterText = v.findViewById(R.id.TCtext);
		lakeFilterText = v.findViewById(R.id.Laketext);
		mmFilterText = v.findViewById(R.id.MileMarkertext);

		mLNMFilter_tv = v.findViewById(R.id.tv_lnm_filtername);
		mWeatherBuoys_tv = v.findViewById(R.id.tv_weatherbuoys_filtername);

		acFilterText.setText(R.string.switch_activeCaptain);
		wgFilterText.setText(R.string.switch_waterwayGuide);
		onlineFilterText.setText(R.string.switch_placeNames);
		tideFilterText.setText(R.string.switch_tideCurrents);
		lakeFilterText.setText(R.string.switch_lakesChart);
		mmFilterText.setText(R.string.switch_distanceMarkers);
		mLNMFilter_tv.setText(R.string.lnm_filter_name);
		mWeatherBuoys_tv.setText(R.string.weather_buoy_description);

		//Filters
		mWGfilter = v.findViewById(R.id.WGfilter);
		mWGfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mWGfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		mWGfilter.setChecked(mPrefs.getBoolean("searchwg", true));
		// isPressed is true only while the user is touching the switch, so programmatic setChecked
		// calls, such as the forced values at the end of this method, never overwrite the saved
		// choice. A user change is saved only while the "wg_show" preference is on.
		mWGfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isPressed()) {
					if(mPrefs.getBoolean("wg_show", false))
						mPrefs.edit().putBoolean("searchwg", mWGfilter.isChecked()).apply();
				}
			}
		});

		mACfilter = v.findViewById(R.id.ACfilter);
		mACfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mACfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		// Starts from the saved value, which defaults to on. It may be forced off later in this
		// method when AC data is not ready.
		mACfilter.setChecked(mPrefs.getBoolean("searchac", true));
		// Same rule as the WG switch: only user touches are saved, and only while the "ac_show"
		// preference is on.
		mACfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isPressed()) {
					if(mPrefs.getBoolean("ac_show", false))
						mPrefs.edit().putBoolean("searchac", mACfilter.isChecked()).apply();
				}
			}
		});

		mOnlineLocfilter = v.findViewById(R.id.OnlineLocfilter);
		mOnlineLocfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mOnlineLocfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		mOnlineLocfilter.setChecked(mPrefs.getBoolean("searchonloc", true));
		// Saves every change, including programmatic ones, because setChecked fires this listener
		// whenever the state actually changes. The values forced at the end of this method for the
		// TerraMap app type are therefore written back too.
		mOnlineLocfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("searchonloc", mOnlineLocfilter.isChecked()).apply();
			}
		});

		mTCfilter = v.findViewById(R.id.TCfilter);
		mTCfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mTCfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		// Defaults to on. Like the place-name switch it saves every state change, as do the lake
		// and mile-marker switches below.
		mTCfilter.setChecked(mPrefs.getBoolean("searchtc", true));
		mTCfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("searchtc", mTCfilter.isChecked()).apply();
			}
		});

		mLakeFilter = v.findViewById(R.id.LakeFilter);
		mLakeFilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mLakeFilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		mLakeFilter.setChecked(mPrefs.getBoolean("searchlakes", true));
		mLakeFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("searchlakes", mLakeFilter.isChecked()).apply();
			}
		});

		mMileMarkerFilter = v.findViewById(R.id.MileMarkerfilter);
		mMileMarkerFilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mMileMarkerFilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		mMileMarkerFilter.setChecked(mPrefs.getBoolean("searchmilemarker", true));
		mMileMarkerFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("searchmilemarker", mMileMarkerFilter.isChecked()).apply();
			}
		});

		mLNMFilter_sw = v.findViewById(R.id.sw_lnm_filter);
		mLNMFilter_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mLNMFilter_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		/*Se la sezione del filtro non è abilitata o è abilitata ma non è Acquistata, non aggiungo le preferenze e disabilito il filtro*/
		if (!mPrefs.getBoolean("USCGEnabled", false) || !GECServer.get().isMasterPurchased()) {
			mLNMFilter_sw.setChecked(false);
			mLNMFilter_sw.setEnabled(false);
		} else {
			mLNMFilter_sw.setChecked(mPrefs.getBoolean("com.ixvimex.searchlnmfilter", true));
			// This listener is attached only in the enabled branch, so a disabled switch never
			// writes its preference. Each change also tints the thumb with the button colour.
			mLNMFilter_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mLNMFilter_sw.getThumbDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
					mPrefs.edit().putBoolean("com.ixvimex.searchlnmfilter", mLNMFilter_sw.isChecked()).apply();
				}
			});
		}

		mWeatherBuoysFilter_sw = v.findViewById(R.id.sw_weatherbuoys_filter);
		mWeatherBuoysFilter_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mWeatherBuoysFilter_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		// The buoy filter needs a WeatherManager whose buoy overlay is active. Otherwise the
		// switch is forced off, disabled and left without a listener.
		if(WeatherManager.get() != null) {
			if (!WeatherManager.get().isWeatherBuoysOverlayActive()) {
				mWeatherBuoysFilter_sw.setChecked(false);
				mWeatherBuoysFilter_sw.setEnabled(false);
			} else {
				mWeatherBuoysFilter_sw.setChecked(mPrefs.getBoolean("com.ixvimex.searchweatherbuoysfilter", true));
				mWeatherBuoysFilter_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mPrefs.edit().putBoolean("com.ixvimex.searchweatherbuoysfilter", mWeatherBuoysFilter_sw.isChecked()).apply();
					}
				});
			}
		}else{
			mWeatherBuoysFilter_sw.setChecked(false);
			mWeatherBuoysFilter_sw.setEnabled(false);
		}

		// Chooses the action from allTurn, refreshes both button labels from the new selection,
		// then rebuilds the rows through onResume so the checkboxes redraw.
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allTurn){
					selectAllOnView();
				}else{
					unselectAllOnView();
				}					
				multiObjectCommandManager();
				UserDataListFragment.this.onResume();
			}
		});
		
		show = (TextView) v.findViewById(R.id.show);

		// Applies the chosen visibility to every selected object, flips the label, and rebuilds
		// through onResume, which requeries the cursor so the eye switches show the new state.
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showTurn){				
					showAllSelected(true);
					showTurn = false;
					show.setText(hideLabel);
				}else{
					showAllSelected(false);
					showTurn = true;
					show.setText(showLabel);
				}				
				UserDataListFragment.this.onResume();
			}
		});

		// Flips mSort. refreshDataOrderTab then shows the sort bar that fits the current tab, or
		// hides both.
		mSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSort = !mSort;

				refreshDataOrderTab();

				Log.v("user", "sort boolean2: " + mSort);
			}
		});

		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Edit mode exists only for user data, or for the SDI itinerary list when APPTYPE
				// is "TerraMap" and the Italy tile is present. On any other tab the button does
				// nothing.
				if (data.getCurrentTabTag().equals("UserData") || (APPTYPE.equalsIgnoreCase("TerraMap") && data.getCurrentTabTag().equals("Itinerari") && GECTileManager.hasItalyTile() && mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("SDI"))) {
					if (!editMode) {
						editMode = true;
						mEditButton.setImageResource(R.drawable.selected);
						multiObjectLayout.setVisibility(View.VISIBLE);
					} else {
						// Leaving edit mode drops both the selection and the on-view ids, so a
						// later edit session starts empty.
						editMode = false;
						mEditButton.setImageResource(R.drawable.unchecked);
						selectList.clear();
						onviewList.clear();
						multiObjectLayout.setVisibility(View.GONE);
					}
					mDataListAdapter.notifyDataSetChanged();
				}
			}
		});

		// Requests the keyboard for the search field. onResume later sets the window's soft input
		// state to hidden.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
		showFilterButton = v.findViewById(R.id.showFilter);

		showFilterButton.setText(R.string.searchFilters);

		// Both filter buttons toggle the same panel. Closing it restores the list and reruns the
		// search with the new switch states; opening it sets the text shown when a search finds
		// nothing.
		mPreferencesFiltersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (switchContainer.getVisibility() == View.VISIBLE) {
					mPreferencesFiltersButton.setImageResource(R.drawable.icon_open_preferences);

					switchContainer.setVisibility(View.GONE);
					recyclerLayout.setVisibility(View.VISIBLE);
					showFilterButton.setText(R.string.searchFilters);
					try {
						setPois();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				} else {
					mPreferencesFiltersButton.setImageResource(R.drawable.icon_close_preferences);

					switchContainer.setVisibility(View.VISIBLE);
					showFilterButton.setText(R.string.done);
					mMessageNoObjects_tv.setText(R.string.disabled_items_searchfilter);
				}
			}
		});

		// Same behaviour as the preferences button above, so either control opens and closes the
		// filter panel.
		showFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (switchContainer.getVisibility() == View.VISIBLE) {
					mPreferencesFiltersButton.setImageResource(R.drawable.icon_open_preferences);

					switchContainer.setVisibility(View.GONE);
					recyclerLayout.setVisibility(View.VISIBLE);
					showFilterButton.setText(R.string.searchFilters);
					try {
						setPois();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				} else {
					mPreferencesFiltersButton.setImageResource(R.drawable.icon_close_preferences);

					switchContainer.setVisibility(View.VISIBLE);
					showFilterButton.setText(R.string.done);
					mMessageNoObjects_tv.setText(R.string.disabled_items_searchfilter);
				}
			}
		});

		data = (TabHost) v.findViewById(R.id.TabData);
		// In chat mode only the user-data list is offered, so the data tabs are hidden.
		if (mCaller != null && mCaller.equalsIgnoreCase("ChatActivity")) {
			data.setVisibility(View.GONE);
		}else{
			data.setVisibility(View.VISIBLE);
		}
		tabs = (TabHost) v.findViewById(R.id.TabSearch);
		dataOrder = (TabHost) v.findViewById(R.id.dataOrder);
		poisOrder = (TabHost) v.findViewById(R.id.poisOrder);
		LinearLayout sentieriDiItalia = v.findViewById(R.id.sentieriLayout);
		TextView sdiTextLayout = sentieriDiItalia.findViewById(R.id.SDItext);
		ImageButton ib_ImportFromSdI = v.findViewById(R.id.ib_importFromSentieri);

		// The import needs a network. Without one a notice dialog is shown instead, and its OK
		// button only dismisses it.
		ib_ImportFromSdI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkStatusReceiver.isNetworkAvailable()) {
					sentieriWebLaunch();
				}else{
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getContext().getString(R.string.avviso_internet))
							.setTitle(getContext().getString(R.string.attenzione));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		// Tapping the label behaves exactly like the import button.
		sdiTextLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkStatusReceiver.isNetworkAvailable()) {
					sentieriWebLaunch();
				}else{
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getContext().getString(R.string.avviso_internet))
							.setTitle(getContext().getString(R.string.attenzione));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		// Both panels start hidden; the tab setup below shows whichever fits the starting tab.
		sentieriDiItalia.setVisibility(View.GONE);
		worldWideAdvice.setVisibility(View.GONE);

		// Captured once. The listeners created here use this value, while the edit button,
		// onResume and setPois ask the tile manager again.
		boolean hasItalyTile = GECTileManager.hasItalyTile();

		// Restores the last search text, and the watcher below saves every change to it.
		search.setText(mPrefs.getString("", ""));
		search.addTextChangedListener(new TextWatcher() {
			
			// Typing filters locally at once on UserData and on the SDI itinerary list. Searches
			// that go through the loader wait for the keyboard's done action instead.
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				mPrefs.edit().putString("", search.getText().toString()).apply();

				if (data.getCurrentTabTag().equals("UserData")) {
					setRow(tl, tabs.getCurrentTab(),
							search.getText().toString());
				}else if(data.getCurrentTabTag().equals("Itinerari") && APPTYPE.equalsIgnoreCase("TerraMap") && hasItalyTile && mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("SDI")){
					setRowItinerary(tl, search.getText().toString());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the done action starts a search. In route-editing mode any tab searches.
				// Otherwise Worldwide searches after re-reading the map centre, and Itinerari
				// searches only in OSM route mode, without the Italy tile, or for the AquaMap app
				// type.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (mEditCaller) {
						try {
							setPois();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						if (data.getCurrentTabTag().equals("Worldwide")) {
							showFilterButton.setText(R.string.searchFilters);
							try {
								mMapCenter = MapFragment.takeMapCenterLocation();
								setPois();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else if(data.getCurrentTabTag().equalsIgnoreCase("Itinerari")) {
							if(!hasItalyTile || mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes") || MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
								try {
									setPois();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Returning false lets the TextView also run its default handling for the action.
				return false;
			}
		});
		
		ImageButton clearTextButton = (ImageButton) v.findViewById(R.id.clearTextButton);
		ImageButton deleteButton = (ImageButton) v.findViewById(R.id.deleteObject);
		ImageButton exportButton = (ImageButton) v.findViewById(R.id.exportObject);
		// Tints the clear icon with the button colour. Clearing the text fires the watcher, which
		// saves the empty text and refilters.
		clearTextButton.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
		clearTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search.setText("");		
			}
		});
		// Delete and export both act on selectList and do nothing when it is empty.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteSelectedObject();
			}
		});
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareMultipleObject();
			}
		});

		/**
		 * Rimozione testo inserito in searchView quando non ci sono risultati trovati
         */
		mNoResultAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search.setText("");
			}
		});
		
		// Sort bar for loader results. PoisLoader and orderPoisList compare its tags, so renaming
		// a tag changes which sort is used.
		poisOrder.setup();
		
		TabHost.TabSpec spec = poisOrder.newTabSpec("distancePois");
		spec.setContent(R.id.poisDistance);
		spec.setIndicator(getString(R.string.order_distance));
		poisOrder.addTab(spec);

		spec = poisOrder.newTabSpec("namePois");
		spec.setContent(R.id.poisName);
		spec.setIndicator(getString(R.string.order_name));
		poisOrder.addTab(spec);

		// Restores the saved tag and defaults to distance order.
		poisOrder.setCurrentTabByTag(mPrefs.getString("distancePois", "distancePois"));

		// Every tab first gets the plain text colour, then the current one is repainted white. The
		// change listener repeats this so only the selected tab stands out.
		for(int i=0; i<poisOrder.getTabWidget().getChildCount(); i++) {
			poisOrder.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			poisOrder.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
			TextView tv = (TextView) poisOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColor(mColorTextResID, null));
			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}

		poisOrder.getTabWidget().getChildAt(poisOrder.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
		TextView tv1 = (TextView) poisOrder.getTabWidget().getChildAt(poisOrder.getCurrentTab()).findViewById(android.R.id.title);
		tv1.setTextColor(color_text);
		tv1.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
		tv1.setTextSize(14);
		tv1.setAllCaps(false);
		tv1.setMaxLines(1);

		poisOrder.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Saves the tag synchronously with commit and re-sorts the rows already in mDataList.
			// No new search is run.
			@Override
			public void onTabChanged(String tabId) {
				int currentTab = poisOrder.getCurrentTab();
				mPrefs.edit().putString("distancePois", poisOrder.getCurrentTabTag()).commit();

				for(int i=0; i<poisOrder.getTabWidget().getChildCount(); i++) {
					poisOrder.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					TextView tv = (TextView) poisOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(UserDataListFragment.this.getResources().getColor(mColorTextResID, null));
				}
				poisOrder.getTabWidget().getChildAt(poisOrder.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));

				TextView tv = (TextView) poisOrder.getTabWidget().getChildAt(currentTab).findViewById(android.R.id.title);
				tv.setTextColor(color_text);

				orderPoisList(mDataList, poisOrder.getCurrentTabTag());
				// Clears the recycler's child views, then notifies the adapter so the rows bind
				// again in the new order.
				mDataList_rv.removeAllViews();
				mDataListAdapter.notifyDataSetChanged();
			}
		});
		
		dataOrder.setup();
		
		// Tags are distanceData, nameData and dateData. orderDataList falls back to distance for
		// any tag other than date or name.
		TabHost.TabSpec spec1 = dataOrder.newTabSpec("distanceData");
		spec1.setContent(R.id.distance);
		spec1.setIndicator(getString(R.string.order_distance));
		dataOrder.addTab(spec1);

		spec1 = dataOrder.newTabSpec("nameData");
		spec1.setContent(R.id.name);
		spec1.setIndicator(getString(R.string.order_name));
		dataOrder.addTab(spec1);

		spec1 = dataOrder.newTabSpec("dateData");
		spec1.setContent(R.id.date);
		spec1.setIndicator(getString(R.string.order_date));
		dataOrder.addTab(spec1);

		// Restores the saved user-data order and defaults to distance.
		dataOrder.setCurrentTabByTag(mPrefs.getString("distanceData", "distanceData"));

		for (int i = 0; i<dataOrder.getTabWidget().getChildCount(); i++) {
			dataOrder.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			dataOrder.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
			TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.background_help));
			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}

		dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
		TextView tv2 = (TextView) dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).findViewById(android.R.id.title);
		tv2.setTextColor(color_text);
		tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
		tv2.setTextSize(14);
		tv2.setAllCaps(false);
		tv2.setMaxLines(1);

		dataOrder.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Saves the tag and re-sorts the current rows with orderDataList, without requerying
			// the database.
			@Override
			public void onTabChanged(String arg0) {
				int currentTab = dataOrder.getCurrentTab();
				mPrefs.edit().putString("distanceData", dataOrder.getCurrentTabTag()).commit();

				for (int i = 0; i<dataOrder.getTabWidget().getChildCount(); i++) {
					dataOrder.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(UserDataListFragment.this.getResources().getColor(R.color.background_help));
				}
				dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
				TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(currentTab).findViewById(android.R.id.title);
				tv.setTextColor(color_text);

				orderDataList();

				mDataList_rv.removeAllViews();
				mDataListAdapter.notifyDataSetChanged();
			}
		});

		// The data tabs are UserData and Worldwide always, plus Itinerari for the TerraMap app
		// type or, on other app types, only while both Sail250 preferences are on. Both cases use
		// the same tag, so code keyed on "Itinerari" serves either list.
		data.setup();
		spec1 = data.newTabSpec("UserData");
		spec1.setContent(R.id.UserData);
		spec1.setIndicator(getString(R.string.tab_userdata_name));
		data.addTab(spec1);

		spec1 = data.newTabSpec("Worldwide");
		spec1.setContent(R.id.Worldwide);
		// The Worldwide tab label depends on APPTYPE.
		if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
			spec1.setIndicator(getString(R.string.tab_worldwide_name));
		else
			spec1.setIndicator(getString(R.string.tab_worldwide_name_aqua));
		data.addTab(spec1);

		if(APPTYPE.equalsIgnoreCase("TerraMap")){
			spec1 = data.newTabSpec("Itinerari");
			spec1.setContent(R.id.Itinerari);
			spec1.setIndicator(getString(R.string.tab_itineraries_name));
			data.addTab(spec1);
		}

		if(!APPTYPE.equalsIgnoreCase("TerraMap")) {
			if (mPrefs.getBoolean("Sail250Enabled", false) && mPrefs.getBoolean("Sail250Display", false)) {
				spec1 = data.newTabSpec("Itinerari");
				spec1.setContent(R.id.Itinerari);
				spec1.setIndicator(getString(R.string.tab_search_sail250_name));
				data.addTab(spec1);
			}
		}

		// The restore order matters: first the saved tag, then the chat caller forcing UserData,
		// then route-editing forcing Worldwide, so edit mode wins. A chat caller coming from
		// another tab also starts with an empty search.
		String currentTabTag = mPrefs.getString("userdata", "UserData");

		if (mCaller != null && mCaller.equalsIgnoreCase("ChatActivity")) {
			if(!currentTabTag.equalsIgnoreCase("UserData"))
				search.setText("");
			currentTabTag = "UserData";
		}
		if(mEditCaller){
			currentTabTag = "Worldwide";
		}

		data.setCurrentTabByTag(currentTabTag);

		if (data.getCurrentTabTag() == "Worldwide"){
			mEditButton.setVisibility(View.GONE);
		}

		for (int i = 0; i<data.getTabWidget().getChildCount(); i++) {
			data.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			data.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
			TextView tv = (TextView) data.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(mColorTextResID, null));
			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(18);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}

		data.getTabWidget().getChildAt(data.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
		TextView tv3 = (TextView) data.getTabWidget().getChildAt(data.getCurrentTab()).findViewById(android.R.id.title);
		tv3.setTextColor(color_text);
		tv3.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
		tv3.setTextSize(18);
		tv3.setAllCaps(false);
		tv3.setMaxLines(1);

		data.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Saves the tag, restyles the tab bar and reconfigures the panels for the new tab.
			// UserData and SDI itineraries rebuild locally; Worldwide and the other itinerary
			// cases start a loader search.
			@Override
			public void onTabChanged(String arg0) {
				String selectedTabTag = data.getCurrentTabTag();
				mPrefs.edit().putString("userdata", selectedTabTag).apply();

				for (int i = 0; i<data.getTabWidget().getChildCount(); i++) {
					data.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					TextView tv = (TextView) data.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(UserDataListFragment.this.getResources().getColor(mColorTextResID, null));
				}
				data.getTabWidget().getChildAt(data.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
				TextView tv = (TextView) data.getTabWidget().getChildAt(data.getCurrentTab()).findViewById(android.R.id.title);
				tv.setTextColor(color_text);

				// Clears the spinner and empty message left by the previous tab; each branch below
				// sets its own state.
				progressLayout.setVisibility(View.GONE);
				noObjectLayout.setVisibility(View.GONE);

				Log.v("user", "sort boolean: "+mSort);

				if (selectedTabTag.equals("UserData")) {
					mEditButton.setVisibility(View.VISIBLE);
					mSortButton.setVisibility(View.VISIBLE);
					search.setTextColor(getResources().getColor(mColorTextResID, null));

					// The date, name and distance bar appears only while sorting is on.
					if(mSort)
						dataOrder.setVisibility(View.VISIBLE);

					gecImportLayout.setVisibility(View.VISIBLE);
					poisOrder.setVisibility(View.GONE);
					sentieriDiItalia.setVisibility(View.GONE);
					worldWideAdvice.setVisibility(View.GONE);
					showFilterButtonLayout.setVisibility(View.GONE);
					switchContainer.setVisibility(View.GONE);
					recyclerLayout.setVisibility(View.VISIBLE);
					objectBar.setVisibility(View.VISIBLE);

					// Rebuilds user-data rows for the current object tab and search text.
					setRow(tl, tabs.getCurrentTab(),
							search.getText().toString());

					/**
					 * Solo nel caso in cui l'editMode fosse attivato sarà possibile visualizzare il layout
					 * con i pulsanti relativi alla multiselezione (Seleziona tutti, mostra, cancella, esporta).
					 */
					if(editMode)
						multiObjectLayout.setVisibility(View.VISIBLE);
					else
						multiObjectLayout.setVisibility(View.GONE);

					mRoutesOptions_ll.setVisibility(View.GONE);
				}else if(selectedTabTag.equals("Worldwide")){
					mEditButton.setVisibility(View.GONE);

					// The filter panel is offered only for app types other than "TerraMap"; there
					// the searchable sources are fixed.
					if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						showFilterButtonLayout.setVisibility(View.VISIBLE);
					}else{
						showFilterButtonLayout.setVisibility(View.GONE);
					}

					dataOrder.setVisibility(View.GONE);
					
					if(mSort)
						poisOrder.setVisibility(View.VISIBLE);

					search.setTextColor(getResources().getColor(mColorTextResID, null));
					objectBar.setVisibility(View.GONE);
					switchContainer.setVisibility(View.GONE);
					sentieriDiItalia.setVisibility(View.GONE);
					worldWideAdvice.setVisibility(View.GONE);
					gecImportLayout.setVisibility(View.GONE);
					multiObjectLayout.setVisibility(View.GONE);
					mRoutesOptions_ll.setVisibility(View.GONE);

					// Starts a loader search with the current text and switch states.
					try {
						setPois();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(selectedTabTag.equals("Itinerari")){
					if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						search.setTextColor(getResources().getColor(mColorTextResID, null));
						objectBar.setVisibility(View.GONE);
						switchContainer.setVisibility(View.GONE);
						worldWideAdvice.setVisibility(View.GONE);
						gecImportLayout.setVisibility(View.GONE);
						showFilterButtonLayout.setVisibility(View.GONE);

						// With the Italy tile, the sub-tab decides between OSM route search and
						// the local SDI list. The same split appears in the sub-tab listener and
						// in the initial setup.
						if(hasItalyTile) {
							mRoutesOptions_ll.setVisibility(View.VISIBLE);
							/**
							 * viene verificata l'istanza a cui si deve accedere (OSM o SDI) e in base a ciò viene attivata la stessa.
							 */
							if(mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes")) {
								edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
								sentieriDiItalia.setVisibility(View.GONE);
								multiObjectLayout.setVisibility(View.GONE);
								dataOrder.setVisibility(View.GONE);
								poisOrder.setVisibility(View.VISIBLE);
								try {
									setPois();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								edit.setTextColor(getResources().getColor(mColorButtonsResID));
								dataOrder.setVisibility(View.VISIBLE);
								poisOrder.setVisibility(View.GONE);
								sentieriDiItalia.setVisibility(View.VISIBLE);

								if(editMode)
									multiObjectLayout.setVisibility(View.VISIBLE);
								else
									multiObjectLayout.setVisibility(View.GONE);

								// The local itinerary list is filtered by name as the user types.
								setRowItinerary(tl, search.getText().toString());
							}
						}else{
							// Without the tile only OSM route search exists, so the sub-tab bar,
							// the edit button and the sort button are hidden.
							mRoutesOptions_ll.setVisibility(View.GONE);
							multiObjectLayout.setVisibility(View.GONE);
							mEditButton.setVisibility(View.GONE);
							mSortButton.setVisibility(View.GONE);

							edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
							sentieriDiItalia.setVisibility(View.GONE);
							dataOrder.setVisibility(View.GONE);
							poisOrder.setVisibility(View.VISIBLE);
							try {
								setPois();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else {
						// For the AquaMap app type setPois limits this tab to Sail250 data and
						// turns every other source off.
						mEditButton.setVisibility(View.GONE);
						showFilterButtonLayout.setVisibility(View.GONE);


						dataOrder.setVisibility(View.GONE);

						if (mSort)
							poisOrder.setVisibility(View.VISIBLE);

						search.setTextColor(getResources().getColor(mColorTextResID, null));
						objectBar.setVisibility(View.GONE);
						switchContainer.setVisibility(View.GONE);
						sentieriDiItalia.setVisibility(View.GONE);
						worldWideAdvice.setVisibility(View.GONE);
						gecImportLayout.setVisibility(View.GONE);
						multiObjectLayout.setVisibility(View.GONE);
						mRoutesOptions_ll.setVisibility(View.GONE);

						try {
							setPois();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs last, so the sort button state overrides the sort-bar visibility chosen
				// above. With sorting off, both bars end up hidden.
				refreshDataOrderTab();
			}
		});

		/**
		 * Viene definito lo stile di base per i tab relativi all' "Itinerario" e successivamente viene definito
		 * il tab di corrente utilizzo impostando sia il background che il colore di riferimento
         */
		mRoutesOptions_th.setup();
		// SDI is added first, so it is the default sub-tab unless a saved tag is restored below.
		TabHost.TabSpec sdiRoutes = mRoutesOptions_th.newTabSpec("SDI");
		sdiRoutes.setContent(R.id.ll_search_sentieridi);
		sdiRoutes.setIndicator(getString(R.string.sentieriditalia));
		mRoutesOptions_th.addTab(sdiRoutes);

		TabHost.TabSpec osmRoutes = mRoutesOptions_th.newTabSpec("OSMRoutes");
		osmRoutes.setContent(R.id.ll_search_osmroutes);
		osmRoutes.setIndicator(getString(R.string.osmroute));
		mRoutesOptions_th.addTab(osmRoutes);

		// The sub-tab is restored, styled and listened to only for the TerraMap app type with the
		// Italy tile. Every reader of its tag also checks those conditions first.
		if(APPTYPE.equalsIgnoreCase("TerraMap") && hasItalyTile) {
			// Defaults to OSM route search when nothing is saved.
			String currentRoutesTabTag = mPrefs.getString("prefs_osmroute_tab", "OSMRoutes");

			mRoutesOptions_th.setCurrentTabByTag(currentRoutesTabTag);

			for (int i = 0; i < mRoutesOptions_th.getTabWidget().getChildCount(); i++) {
				mRoutesOptions_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
				mRoutesOptions_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
				TextView tv = (TextView) mRoutesOptions_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
				tv.setTextColor(getResources().getColor(mColorTextResID, null));
				tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
				tv.setTextSize(14);
				tv.setAllCaps(false);
				tv.setMaxLines(1);
			}

			mRoutesOptions_th.getTabWidget().getChildAt(mRoutesOptions_th.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			TextView tv = (TextView) mRoutesOptions_th.getTabWidget().getChildAt(mRoutesOptions_th.getCurrentTab()).findViewById(android.R.id.title);
			tv.setTextColor(color_text);
			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);

			/**
			 * Viene definito il comportamento della sezione dei routes specifici del Tile Italia.
			 */
			mRoutesOptions_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				// Saves the sub-tab, then either starts an OSM route search or lists the SDI tour
				// tracks locally.
				@Override
				public void onTabChanged(String tabName) {
					String currentRoutesTab = mRoutesOptions_th.getCurrentTabTag();

					mPrefs.edit().putString("prefs_osmroute_tab", currentRoutesTab).apply();

					for (int i = 0; i < mRoutesOptions_th.getTabWidget().getChildCount(); i++) {
						mRoutesOptions_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
						TextView tv = (TextView) mRoutesOptions_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
						tv.setTextColor(UserDataListFragment.this.getResources().getColor(mColorTextResID, null));
					}
					mRoutesOptions_th.getTabWidget().getChildAt(mRoutesOptions_th.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));

					TextView tv = (TextView) mRoutesOptions_th.getTabWidget().getChildAt(mRoutesOptions_th.getCurrentTab()).findViewById(android.R.id.title);
					tv.setTextColor(color_text);

					if(mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes")) {
						edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
						sentieriDiItalia.setVisibility(View.GONE);
						multiObjectLayout.setVisibility(View.GONE);
						dataOrder.setVisibility(View.GONE);
						poisOrder.setVisibility(View.VISIBLE);
						try {
							setPois();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						edit.setTextColor(getResources().getColor(mColorButtonsResID));
						dataOrder.setVisibility(View.VISIBLE);
						poisOrder.setVisibility(View.GONE);
						sentieriDiItalia.setVisibility(View.VISIBLE);

						if(editMode)
							multiObjectLayout.setVisibility(View.VISIBLE);
						else
							multiObjectLayout.setVisibility(View.GONE);

						setRowItinerary(tl, search.getText().toString());
					}
				}
			});

			/**
			 * La LinearLayout che contiene i due pulsanti per passare tra OSM e SDI viene visualizzata in base alla sezione in cui viene effettuato l'accesso.
			 */
			if(data.getCurrentTabTag().equalsIgnoreCase("Itinerari"))
				mRoutesOptions_ll.setVisibility(View.VISIBLE);
			else
				mRoutesOptions_ll.setVisibility(View.GONE);
		}

		// Object-kind tabs. Their indices 0 to 3 must stay in the order that objectTabToString and
		// isTabSelectedForObjectType expect.
		tabs.setup();
        spec = tabs.newTabSpec("All");
		spec.setContent(R.id.All);
		spec.setIndicator(getString(R.string.tab_all_name));
        tabs.addTab(spec);       

        spec = tabs.newTabSpec("Markers");
		spec.setContent(R.id.Markers);
		spec.setIndicator(getString(R.string.tab_markers_name));
		tabs.addTab(spec);
       
        spec = tabs.newTabSpec("Tracks");
		spec.setContent(R.id.Tracks);
		spec.setIndicator(getString(R.string.tab_tracks_name));
		tabs.addTab(spec);

        spec = tabs.newTabSpec("Routes");
		spec.setContent(R.id.Routes);
		spec.setIndicator(getString(R.string.tab_routes_name));
		tabs.addTab(spec);
		
        // Restores the index decoded from the saved string.
        tabs.setCurrentTab(currentTabInt);
        
		for(int i=0;i<tabs.getTabWidget().getChildCount();i++) {
			tabs.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			tabs.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(mColorTextResID, null));
			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}

		tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
		TextView tv4 = (TextView) tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).findViewById(android.R.id.title);
		tv4.setTextColor(color_text);
		tv4.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
		tv4.setAllCaps(false);
		tv4.setMaxLines(1);

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Saves the tab name with commit and rebuilds the user-data rows for the new kind.
			@Override
			public void onTabChanged(String arg0) {
				int currentTab = tabs.getCurrentTab();
				mPrefs.edit().putString("all", objectTabToString(currentTab)).commit();

				for(int i=0;i<tabs.getTabWidget().getChildCount();i++) {
					tabs.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(UserDataListFragment.this.getResources().getColor(mColorTextResID, null));
				}
				tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));

				TextView tv = (TextView) tabs.getTabWidget().getChildAt(currentTab).findViewById(android.R.id.title);
				tv.setTextColor(color_text);
				
				setRow(tl, tabs.getCurrentTab(),
						search.getText().toString());
			}
		});

		// The data tab listener was attached after the saved tab was selected, so it never fired
		// for the starting tab; this block sets the panels for it. UserData rows are filled by
		// onResume, which runs after the view is created.
		if (data.getCurrentTabTag().equals("UserData")) {
			gecImportLayout.setVisibility(View.VISIBLE);
			sentieriDiItalia.setVisibility(View.GONE);
			worldWideAdvice.setVisibility(View.GONE);
			objectBar.setVisibility(View.VISIBLE);
			showFilterButtonLayout.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
			if(mSort)
				dataOrder.setVisibility(View.VISIBLE);
			poisOrder.setVisibility(View.GONE);
			recyclerLayout.setVisibility(View.VISIBLE);
			edit.setTextColor(getResources().getColor(mColorButtonsResID));
		}else if(data.getCurrentTabTag().equals("Worldwide")){
			gecImportLayout.setVisibility(View.GONE);
			objectBar.setVisibility(View.GONE);
			sentieriDiItalia.setVisibility(View.GONE);

			if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
				showFilterButtonLayout.setVisibility(View.VISIBLE);
			}else{
				showFilterButtonLayout.setVisibility(View.GONE);
			}

			dataOrder.setVisibility(View.GONE);
			if(mSort)
				poisOrder.setVisibility(View.VISIBLE);
			edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
			switchContainer.setVisibility(View.GONE);
			recyclerLayout.setVisibility(View.VISIBLE);
			// The offline notice is shown only when the screen opens on Worldwide without a
			// network.
			if (NetworkStatusReceiver.isNetworkAvailable()) {
				worldWideAdvice.setVisibility(View.GONE);
			} else {
				worldWideAdvice.setVisibility(View.VISIBLE);
			}
		}else if(data.getCurrentTabTag().equals("Itinerari")){
			gecImportLayout.setVisibility(View.GONE);
			recyclerLayout.setVisibility(View.VISIBLE);
			search.setTextColor(getResources().getColor(mColorTextResID, null));
			objectBar.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
			worldWideAdvice.setVisibility(View.GONE);
			showFilterButtonLayout.setVisibility(View.GONE);

			if(hasItalyTile && APPTYPE.equalsIgnoreCase("TerraMap")) {
				mRoutesOptions_ll.setVisibility(View.VISIBLE);
				if(mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes")) {
					edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
					sentieriDiItalia.setVisibility(View.GONE);
					multiObjectLayout.setVisibility(View.GONE);
					dataOrder.setVisibility(View.GONE);
					poisOrder.setVisibility(View.VISIBLE);
					try {
						setPois();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					edit.setTextColor(getResources().getColor(mColorButtonsResID));
					dataOrder.setVisibility(View.VISIBLE);
					poisOrder.setVisibility(View.GONE);
					sentieriDiItalia.setVisibility(View.VISIBLE);
					if(editMode)
						multiObjectLayout.setVisibility(View.VISIBLE);
					else
						multiObjectLayout.setVisibility(View.GONE);

					setRowItinerary(tl, search.getText().toString());
				}
			}else{
				mRoutesOptions_ll.setVisibility(View.GONE);
				multiObjectLayout.setVisibility(View.GONE);

				edit.setTextColor(getResources().getColor(R.color.grigio_info_settaggi));
				sentieriDiItalia.setVisibility(View.GONE);
				dataOrder.setVisibility(View.GONE);
				poisOrder.setVisibility(View.VISIBLE);
				try {
					setPois();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// For the TerraMap app type only place-name search is on. These setChecked calls fire the
		// listeners, so the switches whose listeners save on every change store these forced
		// values.
		if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
			mWGfilter.setChecked(false);
			mACfilter.setChecked(false);
			mOnlineLocfilter.setChecked(true);
			mTCfilter.setChecked(false);
			mLakeFilter.setChecked(false);
			mMileMarkerFilter.setChecked(false);
			mLNMFilter_sw.setChecked(false);
			mWeatherBuoysFilter_sw.setChecked(false);
		}else {
			// AC and WG filters are usable only once their server data is complete and their show
			// preference is on. Otherwise they are turned off, disabled and dimmed with alpha 100
			// of 255.
			if (!AC2ServerManager.get().completed() || !mPrefs.getBoolean("ac_show", false)) {
				mACfilter.setChecked(false);
				mACfilter.setEnabled(false);
				mACfilter.getThumbDrawable().setAlpha(100);
			}
			if (!WGServerManager.get().completed() || !mPrefs.getBoolean("wg_show", false)) {
				mWGfilter.setChecked(false);
				mWGfilter.setEnabled(false);
				mWGfilter.getThumbDrawable().setAlpha(100);
			}
		}

		// Opening on Worldwide starts a search at once. In route-editing mode with no text, the
		// prompt is shown instead; mInProgressSearchedText is still null then, so the
		// insert_three_character message appears.
		if (data.getCurrentTabTag().equals("Worldwide")){
			try {
				if (mEditCaller) {
					if (search.getText().length() > 0) {
						setPois();
					}else{
						recyclerLayout.setVisibility(View.GONE);
						noObjectLayout.setVisibility(View.VISIBLE);
						tv_results.setVisibility(View.GONE);
						if (mInProgressSearchedText != null && !mInProgressSearchedText.equalsIgnoreCase("") && mInProgressSearchedText.length() >= 3) {
							mMessageNoObjects_tv.setText(R.string.no_object_search);
						}else {
							mMessageNoObjects_tv.setText(R.string.insert_three_character);
						}
					}
				}else {
					setPois();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Applies the sort-bar state once all the tab setup above is done.
		refreshDataOrderTab();

		// Route-editing mode hides the tab bars, import and filter controls, and swaps the back
		// button and title for the editing variants.
		if (mEditCaller){
			mTablayout.setVisibility(View.GONE);
			objectBar.setVisibility(View.GONE);
			gecImportLayout.setVisibility(View.GONE);
			showFilterButtonLayout.setVisibility(View.GONE);

			m_Back_ib.setVisibility(View.GONE);
			m_bacKEdit.setVisibility(View.VISIBLE);

			ll_title_secondary.setVisibility(View.VISIBLE);
			ll_title_princiapl.setVisibility(View.GONE);
		}else{
			// mSort starts false, but keeps its value when the view is recreated for the same
			// fragment instance.
			if (mSort)
				mTablayout.setVisibility(View.VISIBLE);
			if(data.getCurrentTabTag().equals("UserData"))
				objectBar.setVisibility(View.VISIBLE);
			m_Back_ib.setVisibility(View.VISIBLE);
			m_bacKEdit.setVisibility(View.GONE);

			ll_title_secondary.setVisibility(View.GONE);
			ll_title_princiapl.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

/**
 * OVERRIDE METHODS
**/
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Hides the keyboard, replaces the cursor so changes made elsewhere are seen, and rebuilds the
     * current tab. Worldwide returns without searching, which keeps the loader results, and
     * itineraries rebuild only on the SDI list.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        search.setTextColor(getResources().getColor(mColorTextResID, null));
        mCursor.getCount();

        // Closes the previous cursor before the fresh query replaces it.
        if(mCursor != null && !mCursor.isClosed()){
            mCursor.close();
        }
        mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();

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

        // Worldwide and the AquaMap itinerary list hold loader results, so they use the search
        // sort bar. Every other tab uses the user-data sort bar.
        if (mSort) {
            mSortButton.setImageResource(R.drawable.sort);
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
     * Accepts either a list row or a MapObject from the coordinate search, and passes the object
     * itself to the route manager. Nothing happens without a route manager or a coordinate.
     * Otherwise the point-added flag is set before closeEditSearchView sends its result, and then
     * the map is told through a broadcast.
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

            closeEditSearchView();

            Intent intentmapdirect = new Intent("Gec_Event_edit_addPoint");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intentmapdirect);

        }
    }


    /**
     * Toggles the favourite route. Tapping the highlighted route sends a single space as the new
     * id; any other route becomes highlighted. The row's icon and background change at once,
     * before the list rebinds.
     */
    private void setHighlightedOSMRoute(String highlightedOSMRoute, ImageView favorite_sxv, LinearLayout layout) {
        if (highlightedOSMRoute == null)
            return;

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


    /**
     * Broadcasts the new highlight id, then rebinds the list after one second. Rows compare their
     * stored id with myMapView.highlightedOSMRoute() when they bind. The Handler uses the calling
     * thread's looper, which here is the main thread.
     */
    public void changeHihlightedRoute(String hightlightRouteID) {
        Intent intentmapdirect = new Intent("Gec_Event_highlight_osmroute_change");
        intentmapdirect.putExtra("extra_osmrouteid", hightlightRouteID);
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intentmapdirect);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mDataListAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Does nothing with an empty selection. If any selected object comes from an external file,
     * the dialog offers deleting everything: file-backed objects are removed through the account
     * folder manager by file path, the rest by entity type, and the other button only dismisses.
     * Otherwise a plain confirmation deletes by entity type. Either way the selection is cleared
     * and onResume rebuilds the list.
     */
    private void deleteSelectedObject() {
        if (selectList.size() > 0) {
            if (hasExternalFiles(selectList)) {
                AlertDialog.Builder message = new AlertDialog.Builder(getActivity());
                message.setMessage(deleteString()).setTitle(getString(R.string.attenzione)).setMessage(getString(R.string.delete_synched_files));
                message.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < selectList.size(); i++) {
                            GCUserData data = userdataFromId(selectList.get(i));
                            if(data.getExternalFile() != null) {
                                GECAccountFolderManager.get().deleteExtFileAndUserData(data.getExternalFile().getPath());
                            } else {
                                if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) {
                                    MarkerManager.get().deleteMarkerById(data.getId());
                                } else if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK) {
                                    TrackManager.get().deleteTrackById(data.getId());
                                } else if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_ROUTE) {
                                    RouteManager.get().deleteRouteById(data.getId());
                                }
                            }
                        }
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
                            if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) {
                                MarkerManager.get().deleteMarkerById(data.getId());
                            } else if ( data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK) {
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
     * Scans the whole selection. Each lookup walks the cursor, so the cost grows with selection
     * size times row count.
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

    /**
     * Builds a question from the delete word, the count, the object noun and a question mark. One
     * selected object takes the singular noun; any other count takes the plural.
     */
    private String deleteString() {
        String mString;
        if (selectList.size() == 1) {
            mString = getContext().getString(R.string.capitol_delete) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_single_object) + "?";
        } else {
            mString = getContext().getString(R.string.capitol_delete) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_multi_object) + "?";
        }

        return mString;
    }

    /**
     * Sets visibility through each manager and saves it. The on-screen switches change only after
     * the list is rebuilt.
     */
    private void showAllSelected(boolean visibility) {
        if (selectList.size() > 0) {
            for (int i = 0; i < selectList.size(); i++) {
                GCUserData data = userdataFromId(selectList.get(i));
                if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) {
                    GCMarkerData marker = MarkerManager.get().getMarkerData(data.getId());
                    marker.setIsVisible(visibility);
                    MarkerManager.get().updateMarker(marker);
                } else if (data.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK) {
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
     * Linear scan from the first row that compares ids. It returns that row's data, or null when
     * no row matches, and leaves the cursor on its first row either way.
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

    /**
     * Adds each listed id that is not yet selected, so selecting twice creates no duplicates.
     */
    private void selectAllOnView() {
        for (int i = 0; i < onviewList.size(); i++) {
            if (!selectList.contains(onviewList.get(i))) {
                selectList.add(onviewList.get(i));
            }
        }
    }

    /**
     * onviewList.get returns a Long, so remove takes the object overload and removes by value, not
     * by index.
     */
    private void unselectAllOnView() {
        for (int i = 0; i < onviewList.size(); i++) {
            if (selectList.contains(onviewList.get(i))) {
                selectList.remove(onviewList.get(i));
            }
        }
    }

    /**
     * Clears the static edit flag, then sends the result under the EXTRA_EDIT_CALLER key. The
     * point-added flag is included only when the screen was opened from the activity path. The
     * editing fragment then replaces this view.
     */
    private void closeEditSearchView() {
        mEditCaller = false;
        Bundle result = new Bundle();
        result.putBoolean("com.ixvimex.userdatalist.caller", true);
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

        // Clears the rows and on-view ids and shows the spinner before anything else, so stale
        // results never stay visible during the search.
        onviewList.clear();
        mDataList.clear();
        mDataListAdapter.notifyDataSetChanged();

        // Snapshot for the loader; PoisLoader later removes apostrophes from it.
        mInProgressSearchedText = search.getText().toString().toLowerCase();
        switchContainer.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // Switch states are copied now, so changes to a switch after this call do not affect the
        // search being started.
        acFilterStatus = mACfilter.isChecked();
        wgFilterStatus = mWGfilter.isChecked();
        placeNameStatus = mOnlineLocfilter.isChecked();
        tidesStatus = mTCfilter.isChecked();
        lakesStatus = mLakeFilter.isChecked();
        mmStatus = mMileMarkerFilter.isChecked();
        uscgStatus = mLNMFilter_sw.isChecked();
        mWeatherBuoysStatus = mWeatherBuoysFilter_sw.isChecked();
        mSail250Status = false;

        // Any app type whose name contains "Terra" searches only place names, plus OSM routes
        // where the flag below allows.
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

        // On the AquaMap itinerary tab only Sail250 data is searched, and only while the
        // Sail250Display preference is on.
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

        // OSM routes are searched only on the TerraMap itinerary tab, when there is no Italy tile
        // or the OSMRoutes sub-tab is chosen. With this flag set, PoisLoader skips place-name
        // search.
        mOSMRoutesStatus = (APPTYPE.equalsIgnoreCase("TerraMap") && data.getCurrentTabTag().equals("Itinerari")
            && (!GECTileManager.hasItalyTile() || mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("OSMRoutes")));


        LoaderManager lm = getLoaderManager();
        Loader loader = lm.getLoader(0);
        // The first search creates the loader; later searches restart it, which discards the
        // running load so only the newest search delivers rows. New callbacks read the fields set
        // above.
        if (loader == null) {
            lm.initLoader(0, null, new PoisLoaderCallbacks());
        } else {
            lm.restartLoader(0, null, new PoisLoaderCallbacks());
        }


    }

    // Adds every tide/current station (or those matching the text) to the result list
    private static void tideAndCurrentDataResult(String searchText, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        // With no tide manager nothing is added. A name filter is used only for non-empty text.
        // Each station becomes a type 7 row with its distance from myPosition; the adapter fills
        // in its description and icon later.
        try {
            List<Station> stations;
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
                qsearch.setObjectType(7);
                resultList.add(qsearch);
            }
        } catch (RemoteException e) {
            // Stations added before the exception stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Walks the cursor from its first row, skips null rows, and adds type 10 rows whose
     * description starts with the formatted distance. Duplicates by name and description, or by
     * position, are dropped. A null cursor or any other failure is only logged.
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
     * Same walk as for the mile markers, producing type 15 rows. The OSM id goes into the row's
     * JSON field, which the adapter compares with the highlighted route id.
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
        // Coordinates are compared with exact double equality, and names and descriptions must not
        // be null. Each check scans the whole list, so building n rows costs about n squared
        // comparisons.
        for (QuickSearch item : resultList) {
            if (item.getName().equals(qsearch.getName()) && item.getDescription().equals(qsearch.getDescription())) {
                return true;
            }
            if (item.getCoordinate().getLatitude() == qsearch.getCoordinate().getLatitude()
                    && item.getCoordinate().getLongitude() == qsearch.getCoordinate().getLongitude()) {
                return true;
            }
        }
        return false;
    }

    // Equal entries keep the one with the smaller distance
    private static void uscgDataResult(USCGLNMManager.LNMInfoCursor cursor, ArrayList<QuickSearch> resultList, myGeoPoint myPosition) {
        // A null cursor adds nothing. Invalid entries advance the cursor before continue; without
        // that the loop would read the same row forever. What counts as an equal entry for indexOf
        // is whatever QuickSearch.equals defines.
        if (cursor == null)
            return;

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                USCGLNMManager.USCGLNMInfo lnmInfo = cursor.getUSCGLNMInfo();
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

    /**
     * Newest first: rhs is compared with lhs, which reverses the natural date order.
     */
    public class DateComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    }

    /**
     * Ascending distance. Rows whose distance lookup failed carry -1 and sort first.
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
     * Case-insensitive, and needs non-null names, unlike NameStaticComparator.
     */
    public class NameComparator implements Comparator<QuickSearch> {

        @Override
        public int compare(QuickSearch lhs, QuickSearch rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Static twin of DistanceComparator, so the static orderPoisList can use it from the loader
     * thread without a fragment instance.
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
     * Null names sort before all others, and two null names compare equal.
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
     * For each local data manager whose point layer is displayed, queries its point, line and area
     * layers by name and adds valid entries with a fixed type per manager: USCGDataManager 17,
     * CCGManager 18, FRCGDataManager 19, FRRegDataManager 20, DKDataManager 21, AUSCGDataManager
     * 22. The adapter, showMapFromGeoSearch and showCCGInfo map these numbers back to the same
     * managers.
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
     * Same three-layer query for Sail250DataManager, giving type 23 rows.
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

    private static void loadCGData(ArrayList<LocalDataManager.CGDataInfo> data, ArrayList<QuickSearch> poisList, myGeoPoint coordinate, int objectType){
        // The entry's symbol is stored in the row's colour field; the adapter later passes it to
        // the manager for the icon, title and colour.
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

            // The extra JSON is attached only when the entry has an identifier. The adapter reads
            // its data_style and uses 0 when that is absent.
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

    private static void weatherBuoysDataResult(List<Feature> f, ArrayList<QuickSearch> poisList, myGeoPoint coordinate){
        // A null or empty list adds nothing. Features without a non-null, non-empty id are
        // skipped; name and note default to empty text; the buoy type picks the icon. Only Point
        // geometries yield a coordinate. Rows are type 16 and, among equal entries, the nearest is
        // kept.
        Log.d("WeatherBuoys", "Received :"+(f != null ? f.size() : 0));
        if(f!=null && f.size()>0){
            for(Feature fp : f){
                int buoyIcon=-1, buoyType=-1;
                String id="",buoyName="",buoyNote="";
                if(!fp.hasNonNullValueForProperty("id")){
                    continue;
                }
                // Reading an id that is not a string throws, and such a feature is skipped.
                try{
                    id=fp.getStringProperty("id");
                    if(id==null || id.length()<=0)
                        continue;
                }
                catch (Exception e){
                    continue;
                }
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
                // The id is carried in the JSON field with a fixed prefix. showWeatherBuoysInfo
                // puts that field into the MapObject it builds.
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
     * Appends the user's markers that match the search text to the loader results in route-editing
     * mode, without clearing the lists first. A row passes the kind check only when its entity
     * type value equals 1, and only the marker branch gives it a non-negative type, so only
     * markers are added. orderDataList then sorts the rows and skips date order while mEditCaller
     * is set.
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

                    if (mMark.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) {
                        GCMarkerData marker = MarkerManager.get().getMarkerData(mMark.getId());
                        data.setCoordinate(new myGeoPoint(marker.getLatitude(), marker.getLongitude()));
                        data.setObjectType(0);
                        if (marker.getImageName() != null) {
                            data.setObjectType(1);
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
     * Rebuilds the user-data rows for object tab objectType (0 All, 1 Markers, 2 Tracks, 3 Routes)
     * and a filter matched case-insensitively against the name, the description, and the external
     * file name plus user; an empty filter matches every row. A row passes when the tab is 0 or
     * when the tab index equals its entity type value.
     */
    public void setRow(TableLayout tl, int objectType, String filter) {
        onviewList.clear();
        mDataList.clear();
        mDataListAdapter.notifyDataSetChanged();
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.GONE);


        progressLayout.setVisibility(View.VISIBLE);

        String nameD, descriptionD, filenameD;

        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {

            GCUserData mMark = mCursor.getUserData();
            // Names and descriptions are lower-cased directly, so every row needs non-null values
            // for both.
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
                    // Starts at -1. Only the branches below set a real type, and rows left at -1
                    // are skipped.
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

                    // Markers get type 0 for a colour icon, or 1 when the marker has an image.
                    // Only markers get a coordinate here.
                    if (mMark.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER
                            && (objectType == 0 || objectType == 1)) {
                        GCMarkerData marker = MarkerManager.get().getMarkerData(mMark.getId());
                        data.setCoordinate(new myGeoPoint(marker.getLatitude(), marker.getLongitude()));
                        data.setObjectType(0);
                        if (marker.getImageName() != null) {
                            data.setObjectType(1);
                        }

                    } else {
                        if (mMark.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK
                                && (objectType == 0 || objectType == 2)) {
                            // Tour tracks stay at -1 and are left out; they appear as type 11 in
                            // setRowItinerary. For example, on the Tracks tab a non-tour track
                            // becomes type 2 while a tour with the same name is skipped.
                            if (TrackManager.get().getTrack(mMark.getId()).getIsTour() != 1) {
                                data.setObjectType(2);
                            }
                        } else {
                            if (mMark.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_ROUTE && (objectType == 0 || objectType == 3)) {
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

        // Sorts by the user-data sort tab, then clears the recycler's children and notifies the
        // adapter.
        orderDataList();

        mDataList_rv.removeAllViews();
        mDataListAdapter.notifyDataSetChanged();
        // Empty results show the no_object_search message and hide the results label.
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


    private void orderDataList() {
        // Date order is ignored in route-editing mode. Any tag other than date or name sorts by
        // distance.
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
        // The long is boxed to a Long for contains.
        return selectList.contains(id);
    }

    private void changeObjectStatus(long id) {
        if (selectList.contains(id)) {
            // Long.valueOf selects remove(Object); a bare long would be taken as an index. The
            // button labels are then refreshed.
            selectList.remove(Long.valueOf(id));
        } else {
            selectList.add(id);
        }
        multiObjectCommandManager();
    }

    private static void orderPoisList(ArrayList<QuickSearch> poisList, String tab){
        // Any tag other than "distancePois" sorts by name. The method is static so the loader
        // thread can call it.
        if (tab.equals("distancePois")) {
            DistanceStaticComparator comparator = new DistanceStaticComparator();
            Collections.sort(poisList, comparator);
        } else {
            NameStaticComparator comparator = new NameStaticComparator();
            Collections.sort(poisList, comparator);
        }
    }

    /**
     * Lists only tracks marked as tours, where getIsTour equals 1, whose name contains the text,
     * ignoring case; descriptions are not searched. Rows get type 11 and the same distance
     * description as other user data. Unlike setRow it shows no spinner and leaves the results
     * label alone.
     */
    public void setRowItinerary(TableLayout tl, String name) {
        onviewList.clear();
        mDataList.clear();

        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {

            GCUserData mMark = mCursor.getUserData();

            if (mMark.getName().toLowerCase().contains(name.toLowerCase())) {

                if (mMark.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK) {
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

        orderDataList();

        mDataList_rv.removeAllViews();
        mDataListAdapter.notifyDataSetChanged();
        if (mDataList.size() == 0) {
            recyclerLayout.setVisibility(View.GONE);
            noObjectLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerLayout.setVisibility(View.VISIBLE);
            noObjectLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Undoes the registrations made in onCreate and closes the cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

    }

    /**
     * Builds arguments for the coordinate screen, shows its frame, and adds the fragment over the
     * list with a back-stack entry, so back removes it and the back-stack listener hides the
     * frame.
     */
    private void launchMarkerCoordinates() {
        //Launch fragment for searching by coordinates
        Bundle args = new Bundle();

        args.putInt("title", R.string.search_coordinate);
        args.putBoolean("name", false);

        mFramePage.setVisibility(View.VISIBLE);
        FragmentManager fm = getActivity()
                .getSupportFragmentManager();
        Fragment fragment = new MarkerCoordinatesFragment();
        fragment.setArguments(args);
        fm.beginTransaction().add(R.id.fm_coordinate, fragment)
                .addToBackStack("Coordinates").commit();
    }

    /**
     * Fetches a URL's body as text on a background thread. The error stream of a non-200 reply is
     * read and discarded, and any failure leaves server_response null, which is then what
     * doInBackground returns.
     */
    public static class GetGeoInfo extends AsyncTask<String, Void, String> {
        String server_response;

        @Override
        protected String doInBackground(String... params) {

            URL url;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    server_response = readStream(urlConnection.getInputStream());
                    Log.v("jsonFROMgeoSERVER", server_response);

                } else {
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        readStream(errorStream);
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released on every path, including failures.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return server_response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Response", "" + server_response);

        }
    }

    /**
     * Reads the "geonames" array; each entry must have toponymName, adminName1, countryName, lat
     * and lng. Rows are type 8, with a description of distance, region and country. A missing key
     * throws, and the catch keeps the rows added before it.
     */
    public static void geoDataResult(String string, myGeoPoint source, ArrayList<QuickSearch> quickArray) throws JSONException {
        try {
            JSONObject rootJSON = new JSONObject(string);
            JSONArray ja = rootJSON.getJSONArray("geonames");

            int len = ja.length();
            for (int i=0;i<len;i++){
                QuickSearch tmpQS = new QuickSearch();
                JSONObject jobj = ja.getJSONObject(i);

                String name = jobj.getString("toponymName");
                String adminName = jobj.getString("adminName1");
                String country = jobj.getString("countryName");
                myGeoPoint markerCoord = new myGeoPoint(jobj.getDouble("lat"),jobj.getDouble("lng"));

                tmpQS.setObjectType(-1);
                tmpQS.setName(name);
                tmpQS.setDistance(source.distanceTo(markerCoord));
                tmpQS.setDescription(Utility.distanceString(tmpQS.getDistance(),false)+" | "+adminName + " - "+country);
                tmpQS.setColor(0);
                tmpQS.setID(-1L);
                tmpQS.setObjectType(8);
                tmpQS.setCoordinate(markerCoord);
                quickArray.add(tmpQS);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Each lake becomes a type 9 row. The description suffix is county and state joined by " - ",
     * whichever of them exists alone, or empty. There is no duplicate check. The cursor is closed
     * after the walk, and a failure is only logged.
     */
    public static void lakeDataResult(LakesMapsDatabaseHelper.LakeMapInfoCursor cur, ArrayList<QuickSearch> quickArray, myGeoPoint source) {
        try {

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                LakesMapsDatabaseHelper.LakeMapInfo lakeMapInfo = cur.getLakeMapInfo();

                String name = lakeMapInfo.getName();
                String adminName = lakeMapInfo.getCounty();
                String stateName = lakeMapInfo.getState();

                StringBuilder sb = new StringBuilder();

                if (adminName != null) {
                    sb.append(adminName);

                    if (stateName != null) {
                        sb.append(" - ");
                        sb.append(stateName);
                    }
                } else if (stateName != null) {
                    sb.append(stateName);
                } else
                    sb.append("");

                myGeoPoint markerCoord = new myGeoPoint(lakeMapInfo.getLatitude(), lakeMapInfo.getLongitude());

                QuickSearch tmpQS = new QuickSearch();
                tmpQS.setName(name);
                tmpQS.setDistance(source.distanceTo(markerCoord));
                tmpQS.setCoordinate(markerCoord);
                tmpQS.setDescription(Utility.distanceString(tmpQS.getDistance(), false) + " | " + sb.toString());
                tmpQS.setColor(0);
                tmpQS.setID(-1L);
                tmpQS.setObjectType(9);
                quickArray.add(tmpQS);

                cur.moveToNext();
            }
            cur.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the map on the item, then broadcasts its name and coordinate. For local data types
     * 17 to 23, a MapObject with the matching type, the symbol as text and the extra JSON is
     * attached to the broadcast. A last broadcast reports that the map was centred.
     */
    public void showMapFromGeoSearch (QuickSearch mQuickSearchItem){
        //show geolocated item on the map
        MarkerManager.get(getActivity(),null).centerGeo(mQuickSearchItem.getCoordinate());

        //update markers on the map
        myGeoPoint mSearchPoint=mQuickSearchItem.getCoordinate();
        Intent i = new Intent("Gec_Event_GeoSearch");
        i.putExtra("Gec_Message_GeoInfo",mQuickSearchItem.getName());
        i.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) mSearchPoint);
        if (mQuickSearchItem.getType()==17||mQuickSearchItem.getType()==19||mQuickSearchItem.getType()==21||mQuickSearchItem.getType()==18||mQuickSearchItem.getType()==20||mQuickSearchItem.getType()==22||mQuickSearchItem.getType()==23) {
            MapObject taskMapLNM = new MapObject(mQuickSearchItem.getName(), mQuickSearchItem.getDescription(), null, null, 0.0);
            if (mQuickSearchItem.getType()==17) {
                taskMapLNM.type = MapObject.MapObjectType.USCGLNM;
            }else if (mQuickSearchItem.getType()==18) {
                taskMapLNM.type = MapObject.MapObjectType.CCGwarning;
            }else if (mQuickSearchItem.getType()==19) {
                taskMapLNM.type = MapObject.MapObjectType.FRCGLocal;
            }else if (mQuickSearchItem.getType()==20) {
                taskMapLNM.type = MapObject.MapObjectType.FRRegLocal;
            }else if (mQuickSearchItem.getType()==21) {
                taskMapLNM.type = MapObject.MapObjectType.DKCGLocal;
            }else if (mQuickSearchItem.getType()==22) {
                taskMapLNM.type = MapObject.MapObjectType.AUSCGLocal;
            }else if (mQuickSearchItem.getType()==23) {
                taskMapLNM.type = MapObject.MapObjectType.Sail250Local;
            }

            taskMapLNM.additional=String.valueOf(mQuickSearchItem.getColor());
            taskMapLNM.setAdditionalInfo(mQuickSearchItem.getAdditionalInfo());
            i.putExtra("Gec_Message_GeoInfo_MapObject", taskMapLNM);}

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        sendActionMapCentered();
    }

    /**
     * The broadcast carries only the row's type and id.
     */
    public void showPOISonMap (QuickSearch mQuickSearchItem){
        //show the selected POI on the map
        Intent i = new Intent("Gec_Event_POISSearch");
        i.putExtra(String.valueOf("Gec_Message_PoisType"),mQuickSearchItem.getType());
        i.putExtra(String.valueOf("Gec_Message_PoisID"), mQuickSearchItem.getID());

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        sendActionMapCentered();
    }

    public void showOnMapUserDataInfo (long id) {
        //center object (marker/track/route) on the map
        int type;
        // Looks up the entity type from the cursor and asks the matching manager to centre on the
        // object. Other entity types do nothing.
        GCUserData mData = userdataFromId(id);

        type = mData.getEntityType();
        switch (type) {
            case UserDatabaseHelper.ENTITY_TYPE_MARKER:
                MarkerManager.get().centerMarkerById(mData.getId());
                sendActionMapCentered();
                break;
            case UserDatabaseHelper.ENTITY_TYPE_TRACK:
                TrackManager.get().centerTrackById(mData.getId());
                sendActionMapCentered();

                break;
            case UserDatabaseHelper.ENTITY_TYPE_ROUTE:
                RouteManager.get().centerRouteById(mData.getId());
                sendActionMapCentered();
                break;
        }
    }

    /**
     * Local broadcast telling listeners that the map is now centred on the chosen object.
     */
    public void sendActionMapCentered(){
        Intent i = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);


    }

    /**
     * Hides the icon when the object is not visible. Unknown ids leave the icon as it is.
     */
    public void updateIcon(long userDataId,ImageView img){
        GCUserData mData = userdataFromId(userDataId);

        if (mData != null) {
            if (mData.isVisible()){
                img.setVisibility(View.VISIBLE);
            }else img.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Outside edit mode, flips the object's visibility and saves it through the matching manager,
     * skipping objects the manager cannot find. The row's showed flag is flipped in every case,
     * and the cursor is reopened so later lookups see the new state.
     */
    public void updateDataShow(long userDataId, int position) {
        //toggle show the object (marker/track/route) into the map

        GCUserData mData = userdataFromId(userDataId);
        if (mData != null) {
            if (!editMode) {
                if (mData.isVisible()) {
                    mData.setIsVisible(false);
                } else mData.setIsVisible(true);
                if (mData.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) {
                    GCMarkerData marker = MarkerManager.get().getMarkerData(mData.getId());
                    if (marker != null) {
                        marker.setIsVisible(mData.isVisible());
                        MarkerManager.get().updateMarker(marker);
                    }

                }else if (mData.getEntityType() ==UserDatabaseHelper.ENTITY_TYPE_TRACK) {
                    Track track = TrackManager.get().getTrack(mData.getId());
                    if (track != null) {
                        track.setIsVisible(mData.isVisible());
                        TrackManager.get().updateTrack(track);
                    }
                }else if (mData.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_ROUTE) {
                        GCRoute mRoute=RouteManager.get().findRouteByID(mData.getId());
                        RouteData route=null;
                        if(mRoute!=null) route=mRoute.getRouteData();
                    if (route != null) {
                        route.setIsVisible(mData.isVisible());
                        RouteManager.get().updateRouteData(route);
                    }
                    }
                }
            }
        // position indexes mDataList as it was when the row was bound.
        QuickSearch mQs=mDataList.get(position);
        mQs.setShowed(!mQs.getShowed());
        //refresh the checked/unchecked

        mCursor.close();

        mCursor = UserDatabaseHelper.get(getContext())
                .queryUserDatas();
        }
    /**
     * Tour tracks open the itinerary view and other tracks the track info; markers and routes open
     * their own info screens. Unknown ids do nothing.
     */
    public void launchUserDataInfo (long id) {
        GCUserData mData = userdataFromId(id);

        if (mData!=null) {
            int type = mData.getEntityType();
            switch (type) {
                case UserDatabaseHelper.ENTITY_TYPE_MARKER:
                    MarkerManager.get().showMarkerInfoById(mData.getId(), true);
                    break;
                case UserDatabaseHelper.ENTITY_TYPE_TRACK:
                    Track my_track = TrackManager.get().getTrack(mData.getId());
                    if (my_track.getIsTour()==1) {
                        TrackManager.get().ShowTrackItineraryById(mData.getId(), null, true);

                    } else {
                        TrackManager.get().ShowTrackInfoById(mData.getId(), null, true);
                    }
                    break;

                case UserDatabaseHelper.ENTITY_TYPE_ROUTE:
                    RouteManager.get().showRouteInfoById(mData.getId(), null, true);
                    break;

            }
        }
    }

    public static String worldwideSearch(String address) throws ExecutionException, InterruptedException {
        // Fills the URL template with the encoded name, turns any spaces left in the URL into %20,
        // and inserts the device language code. The call blocks on get() until the request
        // finishes; here it runs on the loader's background thread. For example, "Port Royal" is
        // encoded as "Port+Royal".
        String urLs = com.ixvimex.constants.ServerBase.GEONAMES + "/searchJSON?name=NOMECERCATO&maxRows=100&lang=LINGUARICERCA&searchLang=LINGUARICERCA&isNameRequired=true&style=FULL&username=YOUR_GEONAMES_USERNAME";

        // the searched name is encoded so that it cannot add query parameters
        String encodedAddress;
        try {
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedAddress = address;
        }
        urLs = urLs.replace("NOMECERCATO", encodedAddress);
        urLs = urLs.replace(" ", "%20");
        urLs = urLs.replace("LINGUARICERCA", Locale.getDefault().getLanguage());
        GetGeoInfo get_geo_data = new UserDataListFragment.GetGeoInfo();
        get_geo_data.execute(urLs);
        return get_geo_data.get();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // If any of the three info screens reports that it centred the map on its object, the
         // whole list activity finishes so the map is shown.
         if (data != null) {
             boolean trackIsCentered = data.getBooleanExtra("com.ixvimex.TrackInfo.trackIsCentered", false);

             if (!trackIsCentered) {
                 trackIsCentered = data.getBooleanExtra("com.ixvimex.MarkerInfo.MarkerIsCentered", false);
             }
             if (!trackIsCentered) {
                 trackIsCentered = data.getBooleanExtra("com.ixvimex.RouteInfo.RouteIsCentered", false);
             }

             if (trackIsCentered) {
                 getActivity().finish();
             }
         }
    }

    /**
     * Counts the tracks marked as tours in the user data and passes that count when starting the
     * itinerary web import.
     */
    public void sentieriWebLaunch() {
        //finding itineraries
        int i, cnt = 0;

        mCursor.moveToFirst();
        for (i = 0; i < mCursor.getCount(); i++) {
            GCUserData mData = mCursor.getUserData();
            int type = mData.getEntityType();
            if (type == UserDatabaseHelper.ENTITY_TYPE_TRACK) {
                Track my_track = TrackManager.get().getTrack(mData.getId());
                if (my_track.getIsTour() == 1)
                    cnt++;
            }

            mCursor.moveToNext();
        }
        TrackManager.get().SentieriWebLaunch(cnt);
    }

    public String dataTabToString(int i) {
       //converts data tab ids to strings for bundle use
        if (i == 0)
            return "around";
        // Indices other than 0 to 3 map to "userdata"; dataTabToInt maps any unknown string to 3.
        if (i == 1)
            return "userdata";
        if (i == 2)
            return "worldwide";
        if (i == 3)
            return "itineraries";
        return "userdata";

    }

    public int dataTabToInt(String s) {
        //converts data tab strings  to int for bundle use
        if (s.equals("around"))
            return 0;
        if (s.equals("userdata"))
            return 1;
        if (s.equals("worldwide"))
            return 2;
        return 3;
    }

    /**
     * Indices outside 0 to 2 give "routes". objectTabToInt reverses the mapping, so the saved
     * string round-trips, for example "tracks" to 2 and back.
     */
    public String objectTabToString(int i) {
        //convert object tab id to string for bundle use
        if (i == 0)
            return "all";
        if (i == 1)
            return "markers";
        if (i == 2)
            return "tracks";
        return "routes";

    }

    public int objectTabToInt(String s) {
       //convert object tab string to integer for bundle use
        if (s.equals("all"))
            return 0;
        if (s.equals("markers"))
            return 1;
        if (s.equals("tracks"))
            return 2;
        return 3;

    }

    /**
     * Concatenates the lines without their line breaks. On a read error it returns whatever was
     * read so far, and the reader is closed in every case.
     */
    private static String readStream(InputStream is) {

        StringBuffer buffer = new StringBuffer();
        BufferedReader d = null;
        try {
            d=new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = d.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (d != null) {
                try {
                    d.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Lets the chat caller share one object. Markers and routes offer packaged KMZ or GPX. A
     * non-tour track with points and an item list offers GPX or KMZ, and KMZ asks whether to
     * include photos when the item list is not empty. A tour track is exported as KML at once,
     * without buttons. Every export ends in returnExportedDataToCaller.
     */
    private void exportForSharing(long userDataId, int position) {
        final GCUserData userdata =userdataFromId(userDataId);
        mExportedFileName = userdata.getName();
        mExportedFilePath="";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setMessage(getResources().getString(R.string.share_format_alert))
                .setTitle(getResources().getString(R.string.share)+" "+mExportedFileName);
        if (userdata.getEntityType()!=UserDatabaseHelper.ENTITY_TYPE_TRACK)
        {

            builder.setPositiveButton("KMZ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mExportedFilePath = exportObjectFile(userdata,"kml",true);
                    returnExportedDataToCaller();
                }
            });
            builder.setNeutralButton("GPX", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mExportedFilePath=exportObjectFile(userdata,"gpx",true);
                    returnExportedDataToCaller();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
        } else {
            final Track track=TrackManager.get().getTrack(userdata.getId());
            List<myGeoPoint> trackPoints = TrackManager.get().getPointsForTrack(track);
        if (trackPoints != null && trackPoints.size() > 0 && track.getListOfItems()!=null   ) {
            if (track.getIsTour()==0)   {
                builder.setPositiveButton(getContext().getString(R.string.share_format_GPX), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mExportedFilePath = exportObjectFile(userdata, "gpx", false);
                        returnExportedDataToCaller();
                    }
                });
                builder.setNeutralButton(getActivity().getString(R.string.share_format_KMZ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (track.getListOfItems().size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getActivity().getString(R.string.share_photo_alert))
                                    .setTitle(getActivity().getString(R.string.share_photo_alert_title));
                            builder.setPositiveButton(getActivity().getString(R.string.share_photo_alert_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mExportedFilePath = exportObjectFile(userdata, "kml", true);

                                    returnExportedDataToCaller();
                                }
                            });
                            builder.setNegativeButton(getContext().getString(R.string.share_photo_alert_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mExportedFilePath = exportObjectFile(userdata, "kml", false);

                                    returnExportedDataToCaller();
                                }
                            });

                            AlertDialog photoDialog = builder.create();
                            photoDialog.show();
                        } else {
                            mExportedFilePath = exportObjectFile(userdata, "kml", false);
                            returnExportedDataToCaller();
                        }

                    }
                });
                builder.setNegativeButton(getContext().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
            } else {
                mExportedFilePath = exportObjectFile(userdata, "kml", false);
                returnExportedDataToCaller();
            }
        }
        }
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dispatches on format and entity type and returns the manager's file name. An unknown format
     * or entity type gives an empty string, which returnExportedDataToCaller treats as nothing
     * exported. createPackage affects KMZ markers and tracks only.
     */
    private String exportObjectFile(GCUserData gcUserData, String fileType, boolean createPackage) {

        String exportedFileName="";

        if(fileType.equals("gpx")) {

            GpxManager gpxManager = new GpxManager(getContext());

            int entityType = gcUserData.getEntityType();

            if (entityType == UserDatabaseHelper.ENTITY_TYPE_MARKER) {

                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(gcUserData.getId());

                exportedFileName = gpxManager.createGPXforMarker(gcMarkerData);

                Log.d("USERDATA","Exported file: " + exportedFileName);

            } else if (entityType == UserDatabaseHelper.ENTITY_TYPE_TRACK) {

                exportedFileName = gpxManager.createGPXforTrack(gcUserData.getId());

            } else if (entityType == UserDatabaseHelper.ENTITY_TYPE_ROUTE) {

                GCRoute route = RouteManager.get().findRouteByID(gcUserData.getId());

                exportedFileName = gpxManager.createGPXforRoute(route);

            }
        }else if(fileType.equals("kml")) {

            KmlManager kmlManager = new KmlManager(getContext());

            int entityType = gcUserData.getEntityType();

            if (entityType == UserDatabaseHelper.ENTITY_TYPE_MARKER) {

                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(gcUserData.getId());

                exportedFileName = kmlManager.createKMZforMarker(gcMarkerData,createPackage);

                Log.d("USERDATA","Exported file: " + exportedFileName);

            } else if (entityType == UserDatabaseHelper.ENTITY_TYPE_TRACK) {

                exportedFileName = kmlManager.createKMZforTrack(gcUserData.getId(),createPackage);

            } else if (entityType == UserDatabaseHelper.ENTITY_TYPE_ROUTE) {

                GCRoute route = RouteManager.get().findRouteByID(gcUserData.getId());

                exportedFileName = kmlManager.createKMZforRoute(route);

            }

        }

        return exportedFileName;
    }

    private void returnExportedDataToCaller() {

        // Acts only in chat mode. A non-empty path is returned as an OK result with name and path,
        // and the activity finishes in either case.
        if(mCaller != null && mCaller.equalsIgnoreCase(("ChatActivity"))) {

            if(!mExportedFilePath.equalsIgnoreCase("")) {

                Intent resultIntent = new Intent();

                resultIntent.putExtra("com.ixvimex.userdatalist.filetosharename", mExportedFileName);

                resultIntent.putExtra("com.ixvimex.userdatalist.filetosharepath", mExportedFilePath);

                getActivity().setResult(Activity.RESULT_OK, resultIntent);

            }

            getActivity().finish();

        }
    }

    private void shareMultipleObject() {



        // More than 3000 selected objects shows a limit notice, and an empty selection does
        // nothing.
        if(selectList.size()>3000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.attenzione)
                    .setTitle(R.string.export_number_limit);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();

            return;
        } else if (selectList.size()>0 && selectList.size()<=3000) {
            // The archive name is fixed before the dialog opens, so both formats use the same
            // name.
            final String archiveName = generateArchiveName();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(sharingString())
                    .setTitle(getResources().getString(R.string.share) + " " + archiveName);
            builder.setPositiveButton("KMZ", new DialogInterface.OnClickListener(){
                // in cazo di condiviosne sotto forma di file esportato come kmz
                public void onClick(DialogInterface dialog, int id) {

                    KmlManager kmlManager = new KmlManager(getContext());

                    try {
                        // The archive is written from the selected ids using the cursor. A false
                        // result or an exception stops before anything is shared.
                        if (!kmlManager.createKMZfromArray(selectList, mCursor, archiveName)) return;
                    }
                    catch (Exception e) {
                        Log.e("PROVA", "KMZ archive export failed", e);
                        return;
                    }

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();


                    // The path is rebuilt from archiveName, so it must stay in step with the name
                    // passed to createKMZfromArray. A failed export above returns before anything
                    // is shared.
                    String exportedFileName = dirKMZTEMP+"/"+archiveName+".kmz";


                    // FileProvider needs an authority that matches the manifest; here it is the
                    // package name plus a fixed suffix.
                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext()
                                    .getPackageName() + ".com.ixvimex.mobileapp.provider", new File(exportedFileName));


                    fileUris.add(uri);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "my archive");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "sharing my archive");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUris);

                    sendIntent.setType("text/plain");
                    // The chooser gets the app's own send-to-account screen as an extra option,
                    // carrying the same file URIs.
                    Intent genIntent = sendIntent.createChooser(sendIntent,getContext().getString(R.string.send_to));

                    Intent sendToGeCMenuIntent = new Intent(getContext(), SendToGECAccountActivity.class);
                    sendToGeCMenuIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUris);
                    List<Intent> initialIntents = new ArrayList<Intent>();
                    initialIntents.add(sendToGeCMenuIntent);
                    genIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,initialIntents.toArray(new Parcelable[initialIntents.size()]));

                    getContext().startActivity(genIntent);

                }
            });
            builder.setNeutralButton("GPX", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    GpxManager gpxManager = new GpxManager(getContext());

                    try {
                        if (!gpxManager.createGPXfromArray(selectList, mCursor, archiveName)) return;
                    } catch (Exception e) {
                        Log.e("PROVA", "GPX archive export failed", e);
                        return;
                    }

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();


                    // The GPX archive path uses the same archive name with a .gpx ending.
                    String exportedFileName = dirKMZTEMP + "/" + archiveName + ".gpx";


                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext()
                                    .getPackageName() + ".com.ixvimex.mobileapp.provider", new File(exportedFileName));


                    fileUris.add(uri);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "my archive");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "sharing my archive");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

                    sendIntent.setType("text/plain");
                    Intent genIntent = sendIntent.createChooser(sendIntent, getContext().getString(R.string.send_to));

                    Intent sendToGeCMenuIntent = new Intent(getContext(), SendToGECAccountActivity.class);
                    sendToGeCMenuIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    List<Intent> initialIntents = new ArrayList<Intent>();
                    initialIntents.add(sendToGeCMenuIntent);
                    genIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[initialIntents.size()]));


                    getContext().startActivity(genIntent);
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    private String generateArchiveName() {


        // Formats the current local time as day_month_year_hours:minutes:seconds after "Archive_",
        // every field with two digits. Subtracting 2000 gives a two-digit year for years 2000 to
        // 2099.
        Date now = new Date();


        int year=0,month=0,day=0,hour=0,minute=0,second=0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        year=calendar.get(Calendar.YEAR);
        month=(calendar.get(Calendar.MONTH)+1);
        day=calendar.get(Calendar.DAY_OF_MONTH);
        hour=calendar.get(Calendar.HOUR_OF_DAY);
        minute=calendar.get(Calendar.MINUTE);
        second=calendar.get(Calendar.SECOND);



        return String.format("Archive_%02d_%02d_%02d_%02d:%02d:%02d",day,month,year-2000,hour,minute,second);

    }
    private String sharingString() {

        // Same wording rule as deleteString, with the share word in place of delete.
        String result="";

        if(selectList.size()==1) {
            result = getContext().getString(R.string.share) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_single_object) + "?";
        } else {

            result = getContext().getString(R.string.share) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_multi_object) + "?";

        }

        return result;

    }

    private void multiObjectCommandManager(){

        // With no rows listed, both labels keep their current text. Select shows unselect-all when
        // every listed id is selected; show shows hide when every selected object is visible.
        if(onviewList.size()>0) {

            if (allOnViewAreSelected()) {
                allTurn = false;
                select.setText(unselectAllLabel);
            } else {
                allTurn = true;
                select.setText(selectAllLabel);
            }
        }

        if(onviewList.size()>0) {
            if (allOnViewAreShowed()) {
                showTurn = false;
                show.setText(hideLabel);
            } else {
                showTurn = true;
                show.setText(showLabel);
            }
        }
    }

    private boolean allOnViewAreSelected(){

        // Returns true for an empty list.
        for (int i=0;i<onviewList.size();i++){
            if(!selectList.contains(onviewList.get(i))){
                return false;
            }
        }
        return true;
    }

    private boolean allOnViewAreShowed() {
        // Checks the selection, not the listed rows, and returns true when nothing is selected.
        if(selectList !=null ) {
            Iterator<Long> iter = selectList.iterator();
            while (iter.hasNext()) {
                if (!userdataFromId(iter.next()).isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }


    private void showACMarkerInfoById(long id) {
        AC2Manager.get().showACMarkerInfoById(id, true);
    }

    /**
     * Distance from mMapCenter. Markers: straight distance truncated to whole units, or -1 when
     * the marker cannot be read. Tracks: minimum over sampled points, also truncated. Routes:
     * nearest stop or route segment, not truncated. Any other entity type returns -1.
     */
    private double metersDistanceToUserData(GCUserData userData){

        if(userData.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_MARKER){

            double mDistance;
            try {
                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(userData.getId());
                myGeoPoint position = new myGeoPoint(gcMarkerData.getLatitude(), gcMarkerData.getLongitude());
                mDistance =  position.distanceTo(mMapCenter);
            }
            catch (Exception e) {
                Log.v("UserDataListFragment", "markerData null");
                mDistance = -1;
            }
            return (long)mDistance;
        } else if(userData.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_TRACK){

            int step=1;

            Track track = TrackManager.get().getTrack(userData.getId());

            UserDatabaseHelper.TrackPointCursor trackPointCursor = TrackManager.get().getPointsCursorForTrack(track);

            // Sampling step: fewer than 10 points samples every point, 10 to 20 points every
            // fifth, over 20 a quarter of the count. For example, 100 points gives step 25 and
            // samples 0, 25, 50 and 75, while 15 points samples 0, 5 and 10.
            if(trackPointCursor.getCount() <10){
                step=1;
            } else if(trackPointCursor.getCount()>20){
                step = trackPointCursor.getCount()/4;
            } else {
                step =5;
            }

            // A track with no points keeps Double.MAX_VALUE, which the long cast turns into
            // Long.MAX_VALUE, so it sorts after every finite distance.
            double distance = Double.MAX_VALUE;

            TrackPoint trackPoint;


            for(int i = 0; i < trackPointCursor.getCount(); i+=step) {

                if (i < trackPointCursor.getCount()) {
                    trackPointCursor.moveToPosition(i);
                } else {
                    trackPointCursor.moveToLast();
                }

                trackPoint = trackPointCursor.getTrackPoint();

                myGeoPoint point = new myGeoPoint(trackPoint.getLatitude(), trackPoint.getLongitude());

                double pointDistance = point.distanceTo(mMapCenter);

                if(pointDistance<distance){
                    distance=pointDistance;
                }


            }

            trackPointCursor.close();
            return (long)distance;

        } else if(userData.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_ROUTE){

            GCRoute route = RouteManager.get().findRouteByID(userData.getId());

            int numStops = route.getRouteStops().size();
            // A single stop uses the direct distance; otherwise the result is the minimum distance
            // to any segment between consecutive stops. With no stops the loop never runs and the
            // result is 0.
            if(numStops ==1) {
                GCRouteStop stop = route.getRouteStops().get(0);

                return mMapCenter.distanceTo(stop.getToMeasurePosition());
            }else {
                double distance=0;
                for (int i = 0; i< (numStops -1); i++) {
                    GCRouteStop aStop = route.getRouteStops().get(i);
                    GCRouteStop bStop = route.getRouteStops().get(i + 1);
                    if(i==0){
                        distance =  Utility.distancePointToSegment(mMapCenter,aStop.getToMeasurePosition(),bStop.getToMeasurePosition());
                    }else {
                        double segmentDistance =  Utility.distancePointToSegment(mMapCenter,aStop.getToMeasurePosition(),bStop.getToMeasurePosition());
                        if(segmentDistance<distance){
                            distance=segmentDistance;
                        }
                    }
                }
                return distance;
            }
        }
        return -1;
    }



    /**
     * Opens the tide info for the station id stored in the row.
     */
    private void showTideInfo(long id) {
        TCManager.get().showTideInfoById(id, true);
    }


    private void showWGMarkerInfoById(long id) {
        WGManager.get().showWGMarkerInfoById(id, true);
    }

    /**
     * Passes the row's JSON string as the info text and starts the LNM screen through the map
     * activity that MarkerManager holds.
     */
    public void showLNMInfo(String title) {

          Bundle args = new Bundle();
        args.putString("com.ixvimex.LNMInfo.info", title);
        MapActivity mapActivity = (MapActivity)MarkerManager.get().getMapActivity();
        mapActivity.startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, true, args,false);
    }

    /**
     * Builds an HTML body with the bold name and the description, and a MapObject typed from the
     * row's number 17 to 23 that carries the symbol and the extra JSON. The map is told to
     * highlight the object before the info screen opens.
     */
    public void showCCGInfo(QuickSearch q) {

        Bundle args = new Bundle();
       String body = "<br><b> " + q.getName() + " </b><br><br>"
                + q.getDescription()
                + "<br><br>";
        args.putString("com.ixvimex.LNMInfo.info", body);

        MapObject mapObject = new MapObject(q.getName(),q.getDescription(),null,null,0);

        if (q.getType()==17) mapObject.type = MapObject.MapObjectType.USCGLNM;
        else if (q.getType()==18) mapObject.type = MapObject.MapObjectType.CCGwarning;
        else if (q.getType()==19) mapObject.type = MapObject.MapObjectType.FRCGLocal;
        else if (q.getType()==20) mapObject.type = MapObject.MapObjectType.FRRegLocal;
        else if (q.getType()==21) mapObject.type = MapObject.MapObjectType.DKCGLocal;
        else if (q.getType()==22) mapObject.type = MapObject.MapObjectType.AUSCGLocal;
        else if (q.getType()==23) mapObject.type = MapObject.MapObjectType.Sail250Local;

        mapObject.additional=String.valueOf(q.getColor());


        mapObject.setAdditionalInfo(q.getAdditionalInfo());

        sendHighlightedObjectEvent(mapObject);
        args.putSerializable("com.ixvimex.LNMInfo.mapObject", mapObject);

        MapActivity mapActivity = (MapActivity)MarkerManager.get().getMapActivity();
        mapActivity.startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, false, args,false);


    }

    /**
     * Local broadcast carrying the MapObject under the same key that the info screen's arguments
     * use.
     */
    private void sendHighlightedObjectEvent(MapObject mapObject) {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("cgobject_higlighted");
        // You can also include some extra data.
        intent.putExtra("com.ixvimex.LNMInfo.mapObject", mapObject);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }


    /**
     * Wraps the buoy row in a MapObject and opens WeatherInfoFragment in the activity's main
     * container on the back stack, passing the buoy id taken from that object.
     */
    public void showWeatherBuoysInfo(QuickSearch q) {


        // create MapObject

        MapObject mapObject = new MapObject(q.getName(),q.getDescription(),q.getJson()
                ,q.getCoordinate(),q.getDistance());

        mapObject.type = MapObject.MapObjectType.WeatherBuoy;


        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment weatherInfoFragment = new WeatherInfoFragment();

        String weatherBuoyID = mapObject.getWeatherBuoyID();
        Bundle args = new Bundle();
        args.putString("WEATHERBUOYID", weatherBuoyID);
        args.putSerializable("WEATHERBUOY", mapObject);
        weatherInfoFragment.setArguments(args);
        fm.beginTransaction()
                 .add(R.id.fragmentContainer, weatherInfoFragment)
                .addToBackStack("WeatherInfo").commit();

    }



   /**
    * Replaces a container with a new route-editing fragment on the back stack: fragmentContainer
    * when opened from the activity path, leftContainer otherwise. MapFragment.mEditingviewOpen
    * changes only the log message.
    */
   private void openEditFragment() {

            if (!MapFragment.mEditingviewOpen) {
                Log.v("AA","passo qui: "+mEditCallActivity);
                if (mEditCallActivity) {
                    FragmentManager editfm = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    editfm.beginTransaction()
                            .replace(R.id.fragmentContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.leftContainer, editFragment)
                            .addToBackStack("EditFragment").commit();
                }
            } else if (MapFragment.mEditingviewOpen) {
                Log.v("AA","passo qui2: "+mEditCallActivity);
                if (mEditCallActivity) {
                    FragmentManager editfm = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    editfm.beginTransaction()
                            .replace(R.id.fragmentContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.leftContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                }

            }


    }

    /**
     * Removes this fragment. mainMenuMode finishes the activity; otherwise the back stack is
     * popped unless in route-editing mode, and the menu-closed broadcast is sent.
     */
    private void closeMyFragment(boolean mainMenuMode){

        // should remove the fragment
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .remove(this)
                .commit();

        if (mainMenuMode) {

            getActivity().finish();

        } else {

            if (!mEditCaller) {
                fm.popBackStack();
            }
            sendMainMenuClosedAction();
        }

    }

    /**
     * Local broadcast that the menu screen was closed.
     */
    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Callers pass the tab index as objType and the row's entity type value as tab. A tab of 0
     * accepts everything, and 1 to 3 accept only an equal value; for example (2, 2) is true and
     * (2, 1) is false.
     */
    private boolean isTabSelectedForObjectType(int objType, int tab) {

        return objType == 0 ||
                objType == 1 && tab == 1 ||
                objType == 2 && tab == 2 ||
                objType == 3 && tab == 3;

    }

  public class PoisLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<QuickSearch>> {

    /**
     * Reads the fields set by setPois when the loader is created, so a restart picks up the latest
     * text, switches and map centre. The sort tag is the search sort tab's current tag.
     */
    @Override
    public Loader<ArrayList<QuickSearch>> onCreateLoader(int id, Bundle args) {

      return new PoisLoader(getActivity().getApplicationContext(), mInProgressSearchedText, poisOrder.getCurrentTabTag(), mMapCenter, acFilterStatus, wgFilterStatus,
          placeNameStatus, tidesStatus, lakesStatus, mmStatus, uscgStatus, mOSMRoutesStatus, mWeatherBuoysStatus, mSail250Status);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<QuickSearch>> loader, ArrayList<QuickSearch> data) {

      // The loader's list becomes the shown list. The adapter reads mDataList, so no copy is
      // needed.
      mDataList = data;

      // In route-editing mode with text, the user's matching markers are appended to the results.
      if (mEditCaller && search.getText().length() > 0) {
        setEditQueryRow();
      }

      progressLayout.setVisibility(View.GONE);

      if (mDataList.size() == 0) {
        tv_results.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.GONE);
        noObjectLayout.setVisibility(View.VISIBLE);

        // For empty results, text of three or more characters gets the no_object_search message
        // and shorter text gets the prompt. For example, "ab" gets the prompt and "abc" the
        // not-found message.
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

  /**
   * Parameters are stored in static fields shared by every PoisLoader. The newest constructor call
   * wins, and loadInBackground reads whatever is there when it runs.
   */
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

      // Apostrophes are removed, so "O'Hara" becomes "OHara"; input_search must not be null.
      search = input_search.replaceAll("'", "");

      TabTag = nowTab;
      PoisLoader.OSMRoutesStatus = OSMRoutesStatus;
      PoisLoader.weatherbuoysStatus = weatherbuoysStatus;
      PoisLoader.sail250Status = sail250Status;
    }

    @Override
    public ArrayList<QuickSearch> loadInBackground() {

      // Collects rows from each enabled source into one list, then sorts them by the captured tag.
      // A source usually needs at least three characters, but it also runs with shorter or empty
      // text when none of the other sources it checks is enabled, and then it lists everything it
      // holds. For example, tides alone with empty text lists every station, while tides and lakes
      // with "ab" lists nothing.
      ArrayList<QuickSearch> poisList = new ArrayList<>();

      poisList.clear();

      boolean terraApp = false;

      // Uses contains, so any app type with "Terra" in its name counts.
      if (MobileAppConstants.APPTYPE.contains("Terra")) {
        terraApp = true;
      }

      // && binds tighter than ||, so the AC source runs when its switch is on, or in route-editing
      // mode on non-Terra app types whatever the switch says.
      if (acStatus || mEditCaller && !terraApp) {
        if (search.length() >= 3 || (!tcStatus && !wgStatus && !placeStatus && !lakeStatus && !mmStatus && !uscgStatus && !weatherbuoysStatus)) {
          ArrayList<AC2MarkerData> allAcFilterQuickSearch = AC2MarkerData.getACMarkersData(null, search, null,
              "NONE");
          if (allAcFilterQuickSearch != null) {
            long a = System.currentTimeMillis();
            poisList.ensureCapacity(allAcFilterQuickSearch.size());
            Log.e("Search", "START");
            for (AC2MarkerData ac2MarkerData : allAcFilterQuickSearch) {
              // Only markers flagged to show become rows. They are type 4, with the AC type in the
              // colour field.
              if (ac2MarkerData != null && ac2MarkerData.getIsShow()) {
                QuickSearch acMarkerData = new QuickSearch();
                acMarkerData.setName(ac2MarkerData.getName());
                acMarkerData.setDistance(MapCen.distanceTo(ac2MarkerData.getPosition()));
                acMarkerData.setCoordinate(ac2MarkerData.getPosition());
                acMarkerData.setDescription(Utility.distanceString(acMarkerData.getDistance(), false) + " | " + ac2MarkerData.getMarkerDescription());
                acMarkerData.setIcon(ac2MarkerData.getMarkerIcon());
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

      // Same rule as AC: the source runs when its switch is on, or in route-editing mode on
      // non-Terra app types.
      if (wgStatus || mEditCaller && !terraApp) {
        if (search.length() >= 3 || (!tcStatus && !acStatus && !placeStatus && !lakeStatus && !mmStatus && !uscgStatus && !weatherbuoysStatus)) {
          WGDatabaseHelper.WGMarkerDataCursor wgCursor = null;
          // Non-empty text queries by name; empty text loads every simplified WG marker.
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
              // moveToNext from before the first row visits each row once, and the finally block
              // closes the cursor even if a row fails.
              while (wgCursor.moveToNext()) {
                WGMarkerData wg = wgCursor.getSimplifiedWGMarkerData();
                if (wg != null) {
                  QuickSearch wgMarkerData = new QuickSearch();
                  wgMarkerData.setName(wg.getName());
                  wgMarkerData.setDistance(MapCen.distanceTo(new myGeoPoint(wg.getDisplayLat(), wg.getDisplayLon())));
                  wgMarkerData.setCoordinate(new myGeoPoint(wg.getDisplayLat(), wg.getDisplayLon()));
                  wgMarkerData.setDescription(Utility.distanceString(wgMarkerData.getDistance(), false) + " | " +
                      wg.getStringForField(WGMarkerData.WGMarkerField.type));
                  // Marinas whose end date lies in the future get one icon, and the marina icon
                  // field replaces it when present. Other rows get an icon from their type in the
                  // adapter.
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
              wgCursor.close();
            }
            Log.e("Search", "End: " + (System.currentTimeMillis() - a));
          }
        }
      }

      // Place names need at least three characters, a network and no OSM route mode. The request
      // blocks this background thread until it returns.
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

      // Lakes, and mile markers below, also need their database helper; without it the source is
      // skipped.
      if (lakeStatus && (LakesMapsDatabaseHelper.get() != null) && (search.length() >= 3 || (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus
          && !uscgStatus && !weatherbuoysStatus))) {
        lakeDataResult(LakesMapsDatabaseHelper.get().queryLakeListByName(search), poisList, MapCen);
      }

      if (mmStatus && (MileMarkerDatabaseHelper.get() != null) && (search.length() >= 3 || (!acStatus && !wgStatus && !placeStatus && !lakeStatus && !tcStatus
          && !uscgStatus && !weatherbuoysStatus))) {
        mileMarkerResult(MileMarkerDatabaseHelper.get().queryMileMarkerListByNameNew(search, MapCen, -1.0), poisList, MapCen);
      }

      // The LNM switch searches the local coast guard layers through cgDataResult, where each
      // manager's own display setting also applies.
      if (uscgStatus) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !lakeStatus && !weatherbuoysStatus) {
            cgDataResult(getContext(), search, poisList, MapCen);
          }
        } else {
          cgDataResult(getContext(), search, poisList, MapCen);
        }
      }

      if (sail250Status) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !lakeStatus && !weatherbuoysStatus) {
            sail250DataResult(getContext(), search, poisList, MapCen);
          }
        } else {
          sail250DataResult(getContext(), search, poisList, MapCen);
        }
      }

      // Weather buoys need a WeatherManager; its name query result goes straight to
      // weatherBuoysDataResult.
      if (weatherbuoysStatus && (WeatherManager.get() != null)) {
        if (search.length() < 3) {
          if (!acStatus && !wgStatus && !placeStatus && !tcStatus && !mmStatus && !lakeStatus && !uscgStatus) {
            weatherBuoysDataResult(WeatherManager.get().queryWeatherBuoysByName(search), poisList, MapCen);
          }
        } else {
          weatherBuoysDataResult(WeatherManager.get().queryWeatherBuoysByName(search), poisList, MapCen);
        }
      }

      // OSM routes have no short-text fallback and need at least three characters.
      if (OSMRoutesStatus && (OSMRoutesDatabaseHelper.get() != null) && (search.length() >= 3)) {
        OSMRoutesResult(OSMRoutesDatabaseHelper.get().queryOSMRoutesByName(search, MapCen), poisList, MapCen);
      }

      // Sorts by the tag captured when the loader was created, not by the tab's state at the time
      // the load finishes.
      orderPoisList(poisList, TabTag);

      return poisList;
    }
  }

    public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder>
    {
        /**
         * Assigns the given list to the fragment's mDataList, and every method here then reads
         * that field.
         */
        public DataListAdapter(ArrayList<QuickSearch> dataList) {
          mDataList = dataList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each row inflates the same cell layout; the view type is not used.
            View cella = LayoutInflater.from(getContext()).inflate(R.layout.cella_userdata, parent, false);
            return new MyViewHolder(cella);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            // Every bind resets listeners and icons for the row's current type, because recycled
            // views keep what the previous item set. The row's object type picks the branch: 0 to
            // 3 and 11 are user data, and the rest come from searches.
            QuickSearch quickObject = mDataList.get(position);
            mItemLayout = holder.itemView.findViewById(R.id.tr_wp_elem);
            TextView title_tv = holder.itemView.findViewById(R.id.textViewUserDataName);
            title_tv.setText(quickObject.getName());
            TextView  descr_tv = holder.itemView.findViewById(R.id.textViewUserDataDescription);
            LinearLayout cellaLayout_ll = holder.itemView.findViewById(R.id.ll_userdatacell);
            LinearLayout titleDescr_ll = holder.itemView.findViewById(R.id.ll_titleanddescr);
            LinearLayout info_ll = holder.itemView.findViewById(R.id.infoLayout);
            LinearLayout plus_ll = holder.itemView.findViewById(R.id.selectController);
            ImageView icon_iv = holder.itemView.findViewById(R.id.imageButtonUserDataIcon);
            ImageButton plus_ib = holder.itemView.findViewById(R.id.ib_addDestination);
            icon_iv.setPadding(0,0,0,0);
            ImageButton unselect_ib = holder.itemView.findViewById(R.id.imageButtonSelectIcon);
            final ImageButton info_ib = holder.itemView.findViewById(R.id.imageButtonUserDataInfo);
            LinearLayout showController_ll = holder.itemView.findViewById(R.id.showControllerBis);
            LinearLayout unselectTrigger = holder.itemView.findViewById(R.id.showController);
            Switch eyeSwitch = holder.itemView.findViewById(R.id.sw_hide);
            eyeSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
            eyeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
            eyeSwitch.setChecked(quickObject.getShowed());
            // Marks the row of the object currently being navigated, which is highlighted below.
            boolean isNavObjectActive = NavManager.get().isCurrentNavObjectID(quickObject.getID());
            // User-data rows get the visibility switch, the show toggles and the info actions; all
            // other types are handled in the else branch.
            if ((quickObject.getType() >= 0 && quickObject.getType() <=3) || (quickObject.getType() == 11))
            {
                eyeSwitch.setVisibility(View.VISIBLE);
                if (quickObject.getType() == 0)
                {
                    icon_iv.setImageDrawable(getContext().getResources().getDrawable(GCMarker.getIconResourceFromColor(quickObject.getColor())));
                    icon_iv.setBackgroundColor(Color.TRANSPARENT);
                }
                else if (quickObject.getType() == 1)
                {
                    icon_iv.setImageDrawable(GCMarker.getMarkerIcon(MarkerManager.get().getMarkerData(quickObject.getID())));
                    icon_iv.setBackgroundColor(Color.TRANSPARENT);
                }
                else if (quickObject.getType() == 2 || quickObject.getType() == 11)
                {
                    int color = quickObject.getColor();
                    icon_iv.setImageResource(
                        getResources().getIdentifier("trackforlist_new", "drawable", getActivity().getPackageName()));
                    // Track colours 1 to 7 use basic colours and 11 to 19 use resources; any other
                    // value paints red. For example, 4 is blue for a track.
                    switch (color)
                    {
                        case 1:
                            icon_iv.setBackgroundColor(Color.RED);
                            break;
                        case 2:
                            icon_iv.setBackgroundColor(Color.YELLOW);
                            break;
                        case 3:
                            icon_iv.setBackgroundColor(Color.GREEN);
                            break;
                        case 4:
                            icon_iv.setBackgroundColor(Color.BLUE);
                            break;
                        case 5:
                            icon_iv.setBackgroundColor(Color.MAGENTA);
                            break;
                        case 6:
                            icon_iv.setBackgroundColor(Color.WHITE);
                            break;
                        case 7:
                            icon_iv.setBackgroundColor(Color.BLACK);
                            break;
                        case 18:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                            break;
                        case 13:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                            break;
                        case 14:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                            break;
                        case 19:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                            break;
                        case 15:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                            break;
                        case 16:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                            break;
                        case 12:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                            break;
                        case 17:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                            break;
                        case 11:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                            break;
                        default:
                            icon_iv.setBackgroundColor(Color.RED);

                    }
                }
                else if (mDataList.get(position).getType() == 3)
                {
                    int color = mDataList.get(position).getColor();
                    icon_iv.setImageResource(getResources().getIdentifier("routeforlist_new", "drawable", getActivity().getPackageName()));
                    // Route colours use a different numbering: 5 is blue and 8 black, there is no
                    // 4, and values without a case leave the background unchanged.
                    switch (color)
                    {
                        case 1:
                            icon_iv.setBackgroundColor(Color.RED);
                            break;
                        case 2:
                            icon_iv.setBackgroundColor(Color.YELLOW);
                            break;
                        case 3:
                            icon_iv.setBackgroundColor(Color.GREEN);
                            break;
                        case 5:
                            icon_iv.setBackgroundColor(Color.BLUE);
                            break;
                        case 6:
                            icon_iv.setBackgroundColor(Color.MAGENTA);
                            break;
                        case 7:
                            icon_iv.setBackgroundColor(Color.WHITE);
                            break;
                        case 8:
                            icon_iv.setBackgroundColor(Color.BLACK);
                            break;
                        case 18:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                            break;
                        case 13:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                            break;
                        case 14:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                            break;
                        case 19:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                            break;
                        case 15:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                            break;
                        case 16:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                            break;
                        case 12:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                            break;
                        case 17:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                            break;
                        case 11:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                            break;
                    }
                }
                // Flips visibility outside edit mode and rebinds only this row.
                eyeSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (!editMode)
                        {
                            updateDataShow(quickObject.getID(), position);
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    }
                });
                info_ll.setVisibility(View.VISIBLE);
                if (quickObject.getShowed())
                {
                    icon_iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    icon_iv.setVisibility(View.INVISIBLE);
                }

                // In normal mode the icon areas toggle visibility, the info button opens details,
                // and the texts centre the map.
                if (!editMode)
                {
                    unselectTrigger.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    showController_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    icon_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    info_ll.setVisibility(View.VISIBLE);
                    plus_ll.setVisibility(View.GONE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            launchUserDataInfo(quickObject.getID());
                        }
                    });

                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showOnMapUserDataInfo(quickObject.getID());
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showOnMapUserDataInfo(quickObject.getID());
                        }
                    });
                    // In chat mode every tap exports this object for sharing instead, and the info
                    // button is hidden.
                    if (mCaller != null && mCaller.equalsIgnoreCase("ChatActivity"))
                    {
                        info_ll.setVisibility(View.GONE);
                        unselectTrigger.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        showController_ll.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        icon_iv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        title_tv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        descr_tv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                    }
                    if (quickObject.getExternalFile() != null)
                    {
                        cellaLayout_ll.setBackground(getResources().getDrawable(R.drawable.externalfile_layer_shape, null));
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        unselectTrigger.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ib.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        // Rewrites the stored description with the file name and owner; the
                        // setText at the end of this method shows it.
                        quickObject.setDescription(Utility.distanceString(quickObject.getDistance(), true) + " | "
                                + String.format(getString(R.string.file_by_user), quickObject.getExternalFile().getFileName(), quickObject.getExternalFile().getUser()));
                    }
                    else
                    {
                        if (isNavObjectActive)
                        {
                            mItemLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_navobject));
                        }
                    }
                }
                else
                {
                    //edit mode
                    info_ll.setVisibility(View.GONE);
                    // Edit mode: the checkbox and both texts toggle the selection and rebind the
                    // row, and the active navigation object loses its checkbox.
                    plus_ll.setVisibility(View.VISIBLE);
                    if (checkIfSelected(quickObject.getID()))
                    {
                        unselect_ib.setImageDrawable(checked);
                    }
                    else
                    {
                        unselect_ib.setImageDrawable(unchecked);
                    }
                    unselect_ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    if (quickObject.getExternalFile() != null)
                    {
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        unselectTrigger.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ib.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        quickObject.setDescription(Utility.distanceString(quickObject.getDistance(), true) + " | "
                            + String.format(getString(R.string.file_by_user), quickObject.getExternalFile().getFileName(), quickObject.getExternalFile().getUser()));
                    }
                    else
                    {
                        if (isNavObjectActive)
                        {
                            mItemLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_navobject));
                            unselect_ib.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {   if (quickObject.getType() == 4)
                {
                    // Type 4: the icon comes from the loader, info opens the AC marker, and the
                    // texts show the POI on the map.
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    if (quickObject.getIcon() != null)
                    {
                        icon_iv.setImageDrawable(quickObject.getIcon());
                    }
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showACMarkerInfoById(quickObject.getID());
                        }
                    });
                }
                else if (quickObject.getType() == 5)
                {
                    // Type 5: the icon is derived lazily from the WG type kept in the colour field
                    // and cached on the row.
                    icon_iv.setBackgroundColor(Color.WHITE);
                    eyeSwitch.setVisibility(View.GONE);
                    if (quickObject.getIcon() == null)
                    {
                        quickObject.setIcon(WGMarkerData.getWGMarkerIconFromType(quickObject.getColor()));
                    }
                    if (quickObject.getIcon() != null)
                    {
                        icon_iv.setImageDrawable(quickObject.getIcon());
                    }
                    icon_iv.setPadding(6,6,6,6);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showWGMarkerInfoById(quickObject.getID());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 7)
                {
                    eyeSwitch.setVisibility(View.GONE);
                    // The first bind of a tide row reads the station, writes the tide text into
                    // the description and caches the icon; later binds reuse both.
                    if (quickObject.getIcon() == null)
                {
                    TCStationData stationData = TCManager.get().findTCStationDataByID(quickObject.getID());
                    quickObject.setDescription(Utility.distanceString(quickObject.getDistance(),
                        false) + " | " + TCManager.get().getTideString(stationData.getStationData().prediction));
                    quickObject.setIcon(TCStationMarker.getTCMarkerIcon(stationData, true));

                }
                    icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(quickObject.getIcon());
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showTideInfo(quickObject.getID());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 8)
                {
                    // Types 8, 9 and 10 have fixed icons and no info button, and the texts centre
                    // the map on the point.
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.location_icon));
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 9)
                {   icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.lake_icon));
                    eyeSwitch.setVisibility(View.GONE);
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 10)
                {   icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.dismar_fake1));
                    eyeSwitch.setVisibility(View.GONE);
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 14)
                {   icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.uscg_icon));
                    // Type 14: info passes the row's JSON text to the LNM screen.
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showLNMInfo(quickObject.getJson());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 15)
                { icon_iv.setBackgroundColor(Color.WHITE);
                    // Type 15: the star shows whether this OSM id is the highlighted route, and
                    // tapping it toggles the highlight.
                    String id = quickObject.getJson();
                    eyeSwitch.setVisibility(View.GONE);
                    if (id != null && id.equalsIgnoreCase(myMapView.highlightedOSMRoute()))
                     {
                        icon_iv.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                        icon_iv.setImageResource(R.drawable.favorite_yes);
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                     }
                    else
                    {
                        icon_iv.setBackgroundColor(Color.WHITE);
                        icon_iv.setImageResource(R.drawable.favorite_no);
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.white, null));
                    }
                    icon_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setHighlightedOSMRoute(id, icon_iv, titleDescr_ll);
                        }
                    });
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 16)
                {   Drawable icon = quickObject.getIcon();
                    // Type 16 falls back to a default buoy icon, and its description line starts
                    // with the distance here.
                    icon_iv.setImageDrawable(icon != null ? icon : getResources().getDrawable(R.drawable.noaabuoy0));
                    eyeSwitch.setVisibility(View.GONE);
                    if (quickObject.getDescription() != null && quickObject.getDescription().length() > 0)
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false) + " | " + quickObject.getDescription());
                    }
                    else
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false));
                    }
                    icon_iv.setBackgroundColor(Color.WHITE);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showWeatherBuoysInfo(quickObject);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 17 || quickObject.getType() == 19 || quickObject.getType() == 21
                    || quickObject.getType() == 18 || quickObject.getType() == 20 || quickObject.getType() == 22
                    || quickObject.getType() == 23)
                {

                    // Types 17 to 23 find their manager from the number. The symbol in the colour
                    // field gives the icon, with a transparent fallback, and a title used as a
                    // prefix for the name.
                    Drawable icon = getResources().getDrawable(R.drawable.uscg_info);
                    LocalDataManager manager;
                    if (quickObject.getType() == 17)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(USCGDataManager.class);
                    }
                    else if (quickObject.getType() == 18)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(CCGManager.class);
                    }
                    else if (quickObject.getType() == 19)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(FRCGDataManager.class);
                    }
                    else if (quickObject.getType() == 20)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(FRRegDataManager.class);
                    }
                    else if (quickObject.getType() == 21)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(DKDataManager.class);
                    }  //AUS CG
                    else if (quickObject.getType() == 22)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(AUSCGDataManager.class);
                    } else if (quickObject.getType() == 23)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(Sail250DataManager.class);
                    }
                    else
                    {
                        manager = null;
                    }
                    String title = null;
                    int background_color = Color.WHITE;

                    if (manager != null)
                    {   int dataStyle = 0;
                        JsonObject ob = quickObject.getAdditionalInfo();
                        if (ob != null && !ob.isJsonNull() && ob.has("data_style"))
                        {
                            dataStyle = ob.get("data_style").getAsInt();
                        }
                        icon = manager.imageForSymbol(getContext(), quickObject.getColor());
                        if (icon == null)
                        {
                            icon = getResources().getDrawable(R.drawable.mapbox_popup_window_transparent, null);
                        }
                        title = manager.titleForSymbol(getContext(), quickObject.getColor());
                        // Data style 2 tints the background with the symbol's colour at alpha 128
                        // of 255; for example, a pure red symbol gives argb(128, 255, 0, 0). A
                        // white result stays opaque white.
                        if (dataStyle == 2)
                        {
                            background_color = manager.getColorForSymbol(quickObject.getColor());
                        }
                    }
                    if (title != null)
                    {
                        title_tv.setText(title + ": " + quickObject.getName());
                    }
                    icon_iv.setImageDrawable(icon);
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(background_color != Color.WHITE ?
                           Color.argb(128, Color.red(background_color), Color.green(background_color), Color.blue(background_color)) : background_color);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showCCGInfo(quickObject);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    if (quickObject.getDescription() != null && quickObject.getDescription().length() > 0)
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false) + " | " + quickObject.getDescription());
                    }
                    else
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false));
                    }
                }

            }

            // Route-editing mode shows the add button on every row and hides the info button and
            // the visibility switch.
            if (mEditCaller)
            {
                plus_ib.setVisibility(View.VISIBLE);
                info_ib.setVisibility(View.GONE);
                eyeSwitch.setVisibility(View.GONE);
            }
            // Hands the row to addPoint, which acts only when the row has a coordinate.
            plus_ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    quickObject.getCoordinate();
                    addPoint(quickObject);
                }
            });
            // Types 16 to 23 keep the distance-prefixed text built above. Every other type ends
            // with the plain stored description, which replaces any earlier text.
            if (quickObject.getType() < 16 || quickObject.getType() > 23)
            {
                descr_tv.setText(quickObject.getDescription());
            }
        }
        @Override
        public int getItemCount()
        {
            // Reads the fragment's current list, so a replaced list is counted correctly.
            return mDataList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            public View cellaView;

            public MyViewHolder(View itemView)
            {
                super(itemView);
                LayoutInflater.from(getContext()).inflate(R.layout.cella_userdata, null, false);
                this.cellaView = itemView;
            }
        }
    }

}
