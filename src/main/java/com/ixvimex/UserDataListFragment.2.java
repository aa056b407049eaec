package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGServerManager;
import java.util.ArrayList;
import org.json.JSONException;

/**
 * Lists user objects, worldwide search results and itineraries under tabs. The chosen tabs, sort
 * orders, search text and filter switches are kept in the "com.ixvimex.mobileApp.prefs" preferences
 * and restored when the view is created.
 */
public class UserDataListFragment extends Fragment implements MobileAppConstants {
	private LinearLayout multiObjectLayout;
	private TextView mMessageNoObjects_tv;
	private ImageButton mLatLongSearch;
	private FrameLayout mFramePage;
	private ImageButton m_Back_ib, mEditButton;
	private ImageButton m_bacKEdit, mPreferencesFiltersButton;
	private LinearLayout ll_title_princiapl, ll_title_secondary;

	/**
	 * Variabile utilizzata per aprire la sezione relativa ai Routes specifici per l'Italia previa scelta del tile Italia.
	 */
	private LinearLayout mRoutesOptions_ll;
	private TabHost mRoutesOptions_th;

	myGeoPoint mMapCenter;
	/**
	 * This is static, so it is shared by every instance. It must be set before the view is
	 * created: it forces the Worldwide tab and replaces the tab bar, the object bar and the main
	 * title with the reduced edit layout.
	 */
	public static boolean mEditCaller = false;
	private String mCaller;
	private LinearLayout mTablayout;
	private TextView mTitle;
	private RecyclerView mDataList_rv;
	private RecyclerView.Adapter mDataListAdapter;
	private RecyclerView.LayoutManager mDataList_lm;
	private ProgressBar mProgBar;
	private LinearLayout progressLayout;
	private LinearLayout recyclerLayout;
	private LinearLayout switchContainer;
	private boolean editMode = false;
	private boolean allTurn = true;
	private boolean showTurn = true;
	private boolean mSort = false;
	/**
	 * The ids of the objects checked in edit mode. This list is cleared whenever edit mode is
	 * left.
	 */
	private ArrayList<Long> selectList = new ArrayList<Long>();
	private ArrayList<Long> onviewList = new ArrayList<Long>();
	private SharedPreferences mPrefs;
	private TableLayout tl;
	private TabHost tabs, data, dataOrder, poisOrder;
	private Switch mWGfilter, mOnlineLocfilter, mLakeFilter, mTCfilter, mACfilter;
	private Switch mMileMarkerFilter, mLNMFilter_sw, mWeatherBuoysFilter_sw;
	private TextView mLNMFilter_tv, mWeatherBuoys_tv;
	private String showLabel, hideLabel;
	private String selectAllLabel, unselectAllLabel;
	private TextView search, edit, select, show;
	private Button showFilterButton;
	private ImageView mGecShare;
	private ImageButton mSortButton, ib_ImportGecAccount;
	private String mInProgressSearchedText;

	/**
	 * Layout per l'importazione dal proprio account esterno.
	 */
	private LinearLayout gecImportLayout;
	private LinearLayout noObjectLayout;
	private TextView tv_results;
	private LinearLayout worldWideAdvice;
	private LinearLayout objectBar;
	private LinearLayout showFilterButtonLayout;
	private boolean mOSMRoutesStatus;
	private Drawable checked, unchecked;
	private TextView acFilterText, wgFilterText, onlineFilterText, tideFilterText, lakeFilterText, mmFilterText;
	private View mNoResultAlert;

	private int mColorTextResID, mColorButtonsResID;

	private ArrayList<QuickSearch> mDataList = new ArrayList<QuickSearch>();

	/**
	 * Views are looked up first, then the tab hosts are set up and restored, then the layout is
	 * applied for the restored tab, and finally the filter states and the caller-specific layout
	 * are set. Later steps override earlier ones.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.userdata_list_new, container, false);
		// Mode 0 is Context.MODE_PRIVATE.
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);

		mTitle = (TextView) v.findViewById(R.id.tv_title);
		mFramePage = (FrameLayout) v.findViewById(R.id.fm_coordinate);
		m_Back_ib = (ImageButton) v.findViewById(R.id.ib_userdata_back);
		m_bacKEdit = (ImageButton) v.findViewById(R.id.ib_back_edit);
		mLatLongSearch = (ImageButton) v.findViewById(R.id.ib_latlongsearch);

		ll_title_princiapl = (LinearLayout) v.findViewById(R.id.ll_title_principal);
		ll_title_secondary = (LinearLayout) v.findViewById(R.id.ll_title_secondary);
		
		mLatLongSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				launchMarkerCoordinates();			
			}
		});
		
		m_bacKEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeEditSearchView();
			}
		});
		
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

		mProgBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.MULTIPLY);

		mDataList_rv = (RecyclerView) v.findViewById(R.id.rv_dataList);
		mDataList_lm = new LinearLayoutManager(getActivity());
		mDataList_rv.setLayoutManager(mDataList_lm);
		mDataListAdapter = new DataListAdapter(mDataList);
		mDataList_rv.setAdapter(mDataListAdapter);

		ib_ImportGecAccount = v.findViewById(R.id.ib_importGecAccount);
		gecImportLayout = (LinearLayout) v.findViewById(R.id.GecLoadLayout);
		mGecShare = v.findViewById(R.id.imageViewGecAccount);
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

		// The user-data sub-tab is stored by name under "all" and turned into an index here.
		// objectTabToInt and objectTabToString at the tab listener below must agree with the order
		// of the tabs added later: All, Markers, Tracks, Routes.
		int currentTabInt;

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
		mWGfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only presses by the user are saved. The forced setChecked calls near the end of
				// this method also reach this listener, but isPressed is false for them, so the
				// stored choice survives. A press is saved only while "wg_show" is set.
				if(buttonView.isPressed()) {
					if(mPrefs.getBoolean("wg_show", false))
						mPrefs.edit().putBoolean("searchwg", mWGfilter.isChecked()).apply();
				}
			}
		});

		mACfilter = v.findViewById(R.id.ACfilter);
		mACfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mACfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

		mACfilter.setChecked(mPrefs.getBoolean("searchac", true));
		mACfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Like the WG switch, this saves only presses by the user, and only while
				// "ac_show" is set. The forced unchecking below leaves the stored value untouched.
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
		// This listener has no isPressed guard, so every change is stored, including values forced
		// by setChecked near the end of this method.
		mOnlineLocfilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("searchonloc", mOnlineLocfilter.isChecked()).apply();
			}
		});

		mTCfilter = v.findViewById(R.id.TCfilter);
		mTCfilter.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night, null));
		mTCfilter.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night, null));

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

		// WeatherManager.get() may return null here. In that case, and while the buoys overlay is
		// inactive, the switch is shown off and disabled, and no listener saves it.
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

		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// allTurn picks between selecting and clearing every visible object. onResume is
				// called directly so the list redraws with the new selection.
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

		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label always names the next action: after showing, it reads "hide", and the
				// reverse.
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

		mSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pressing the button flips mSort and lets refreshDataOrderTab update the sort row
				// for the current tab.
				mSort = !mSort;

				refreshDataOrderTab();

				Log.v("user", "sort boolean2: " + mSort);
			}
		});

		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Edit mode is available only for user data, or for the SDI routes tab in the app
				// type that always adds the Itinerari tab when the Italy tile is present. On other
				// tabs a press does nothing.
				if (data.getCurrentTabTag().equals("UserData") || (APPTYPE.equalsIgnoreCase("TerraMap") && data.getCurrentTabTag().equals("Itinerari") && GECTileManager.hasItalyTile() && mRoutesOptions_th.getCurrentTabTag().equalsIgnoreCase("SDI"))) {
					if (!editMode) {
						editMode = true;
						mEditButton.setImageResource(R.drawable.selected);
						multiObjectLayout.setVisibility(View.VISIBLE);
					} else {
						// Leaving edit mode drops every selection, so entering it again always
						// starts with nothing selected.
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

		// This asks for the soft keyboard on the search field as soon as the view is built.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
		showFilterButton = v.findViewById(R.id.showFilter);

		showFilterButton.setText(R.string.searchFilters);

		// The preferences icon and the filter button run the same toggle and must be kept in step.
		// Closing the filter panel runs the search again with the new switch states.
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

		showFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This is the same toggle as on the preferences icon. Either control can close a
				// panel the other one opened.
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
		// A chat caller sees only user data, so the data tabs are hidden. The tab itself is forced
		// to UserData further down.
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

		// Importing needs a network connection. Without one, an alert is shown whose OK button
		// only dismisses it.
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

		// Tapping the text does the same as the import button next to it, network check included.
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

		sentieriDiItalia.setVisibility(View.GONE);
		worldWideAdvice.setVisibility(View.GONE);

		// This is read once per view. The listeners below capture it, so a change in the tile
		// after the view is built is seen only when the view is built again.
		boolean hasItalyTile = GECTileManager.hasItalyTile();

		search.setText(mPrefs.getString("", ""));
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The search text is stored on every change and restored above, so it survives the
				// view being recreated and is shared by all the data tabs.
				mPrefs.edit().putString("", search.getText().toString()).apply();

				// User objects and SDI itineraries are filtered locally on every keystroke.
				// Worldwide and OSM route searches run only on the Done action below.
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

				// Only the Done action starts a query. Returning false leaves the event
				// unconsumed, so the default handling for Done still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (mEditCaller) {
						try {
							setPois();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// A worldwide search is centred on the current map centre, read again each
						// time Done is pressed.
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
							// A search through setPois runs only where the list comes from
							// setPois: OSM routes, no Italy tile, or the other app type. The SDI
							// list is already filtered as the user types.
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
				return false;
			}
		});
		
		ImageButton clearTextButton = (ImageButton) v.findViewById(R.id.clearTextButton);
		ImageButton deleteButton = (ImageButton) v.findViewById(R.id.deleteObject);
		ImageButton exportButton = (ImageButton) v.findViewById(R.id.exportObject);
		clearTextButton.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
		clearTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search.setText("");		
			}
		});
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
		
		poisOrder.setup();
		
		TabHost.TabSpec spec = poisOrder.newTabSpec("distancePois");
		spec.setContent(R.id.poisDistance);
		spec.setIndicator(getString(R.string.order_distance));
		poisOrder.addTab(spec);

		spec = poisOrder.newTabSpec("namePois");
		spec.setContent(R.id.poisName);
		spec.setIndicator(getString(R.string.order_name));
		poisOrder.addTab(spec);

		// The preference key equals the default tag, so the first launch selects ordering by
		// distance.
		poisOrder.setCurrentTabByTag(mPrefs.getString("distancePois", "distancePois"));

		// Every tab gets the base style first. The current one is then drawn in white below. The
		// listener repeats only the colour part on each change.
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
			@Override
			public void onTabChanged(String tabId) {
				int currentTab = poisOrder.getCurrentTab();
				// commit writes synchronously, unlike the apply used for the other tab
				// preferences.
				mPrefs.edit().putString("distancePois", poisOrder.getCurrentTabTag()).commit();

				for(int i=0; i<poisOrder.getTabWidget().getChildCount(); i++) {
					poisOrder.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					TextView tv = (TextView) poisOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(UserDataListFragment.this.getResources().getColor(mColorTextResID, null));
				}
				poisOrder.getTabWidget().getChildAt(poisOrder.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));

				TextView tv = (TextView) poisOrder.getTabWidget().getChildAt(currentTab).findViewById(android.R.id.title);
				tv.setTextColor(color_text);

				// mDataList is reordered in place by the selected tag, "distancePois" or
				// "namePois".
				orderPoisList(mDataList, poisOrder.getCurrentTabTag());
				mDataList_rv.removeAllViews();
			}
		});
		
		dataOrder.setup();
		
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

		// The first launch orders by distance. The stored value is one of "distanceData",
		// "nameData" or "dateData".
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
			}
		});

		data.setup();
		spec1 = data.newTabSpec("UserData");
		spec1.setContent(R.id.UserData);
		spec1.setIndicator(getString(R.string.tab_userdata_name));
		data.addTab(spec1);

		spec1 = data.newTabSpec("Worldwide");
		spec1.setContent(R.id.Worldwide);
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

		// In the other app type the Itinerari tab exists only while Sail250 is both enabled and
		// displayed. It reuses the same tag, so every "Itinerari" check in this fragment covers
		// both labels.
		if(!APPTYPE.equalsIgnoreCase("TerraMap")) {
			if (mPrefs.getBoolean("Sail250Enabled", false) && mPrefs.getBoolean("Sail250Display", false)) {
				spec1 = data.newTabSpec("Itinerari");
				spec1.setContent(R.id.Itinerari);
				spec1.setIndicator(getString(R.string.tab_search_sail250_name));
				data.addTab(spec1);
			}
		}

		// If the stored tag is not among the added tabs, for example "Itinerari" when that tab was
		// not added, setCurrentTabByTag changes nothing and the first tab, UserData, stays
		// selected.
		String currentTabTag = mPrefs.getString("userdata", "UserData");

		// A chat caller always sees user data. The search text is cleared when the previous tab
		// was another one, so an old worldwide or route query does not filter the user objects.
		if (mCaller != null && mCaller.equalsIgnoreCase("ChatActivity")) {
			if(!currentTabTag.equalsIgnoreCase("UserData"))
				search.setText("");
			currentTabTag = "UserData";
		}
		// This runs after the chat override, so an edit caller always opens on Worldwide, even
		// when the chat caller is set too.
		if(mEditCaller){
			currentTabTag = "Worldwide";
		}

		// The data tab listener is attached only further down, so selecting the restored tab here
		// fires no listener. The per-tab layout for this first selection is therefore applied
		// separately after all tabs are built.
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

		// The selected data tab is stored under "userdata" and restored when the view is next
		// created. Each branch sets the visibility of every shared panel, because the previous tab
		// may have left any of them visible.
		data.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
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

				// The progress and empty-list views are reset on every tab change, so a state left
				// over from the previous tab is not shown.
				progressLayout.setVisibility(View.GONE);
				noObjectLayout.setVisibility(View.GONE);

				Log.v("user", "sort boolean: "+mSort);

				if (selectedTabTag.equals("UserData")) {
					mEditButton.setVisibility(View.VISIBLE);
					mSortButton.setVisibility(View.VISIBLE);
					search.setTextColor(mColorTextResID);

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

					if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						showFilterButtonLayout.setVisibility(View.VISIBLE);
					}else{
						showFilterButtonLayout.setVisibility(View.GONE);
					}

					dataOrder.setVisibility(View.GONE);
					
					if(mSort)
						poisOrder.setVisibility(View.VISIBLE);

					search.setTextColor(mColorTextResID);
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
				}else if(selectedTabTag.equals("Itinerari")){
					if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						search.setTextColor(mColorTextResID);
						objectBar.setVisibility(View.GONE);
						switchContainer.setVisibility(View.GONE);
						worldWideAdvice.setVisibility(View.GONE);
						gecImportLayout.setVisibility(View.GONE);
						showFilterButtonLayout.setVisibility(View.GONE);

						// With the Italy tile, the current routes tab decides the content.
						// OSMRoutes uses the distance or name ordering and setPois, while SDI uses
						// the date-capable ordering and filters locally.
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

								setRowItinerary(tl, search.getText().toString());
							}
						}else{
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
						mEditButton.setVisibility(View.GONE);
						showFilterButtonLayout.setVisibility(View.GONE);


						dataOrder.setVisibility(View.GONE);

						if (mSort)
							poisOrder.setVisibility(View.VISIBLE);

						search.setTextColor(mColorTextResID);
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
				refreshDataOrderTab();
			}
		});

		/**
		 * Viene definito lo stile di base per i tab relativi all' "Itinerario" e successivamente viene definito
		 * il tab di corrente utilizzo impostando sia il background che il colore di riferimento
         */
		mRoutesOptions_th.setup();
		// Both route tabs are always added, even when they are not styled or shown, so
		// getCurrentTabTag on this host is never null elsewhere in the fragment. Without the setup
		// below, SDI, the first tab added, stays current.
		TabHost.TabSpec sdiRoutes = mRoutesOptions_th.newTabSpec("SDI");
		sdiRoutes.setContent(R.id.ll_search_sentieridi);
		sdiRoutes.setIndicator(getString(R.string.sentieriditalia));
		mRoutesOptions_th.addTab(sdiRoutes);

		TabHost.TabSpec osmRoutes = mRoutesOptions_th.newTabSpec("OSMRoutes");
		osmRoutes.setContent(R.id.ll_search_osmroutes);
		osmRoutes.setIndicator(getString(R.string.osmroute));
		mRoutesOptions_th.addTab(osmRoutes);

		// The stored routes tab is restored, and its listener attached, only in the app type that
		// always adds the Itinerari tab and only with the Italy tile. The default is OSMRoutes.
		if(APPTYPE.equalsIgnoreCase("TerraMap") && hasItalyTile) {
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

					// This keeps the same split as in the data tab listener. The two must stay in
					// step.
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

		// The order in which these tabs are added defines the indices that are stored and restored
		// as names. Adding or reordering a tab means updating objectTabToInt and objectTabToString
		// to match.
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
		
        // currentTabInt was taken from the "all" preference before the tabs existed.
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
			@Override
			public void onTabChanged(String arg0) {
				int currentTab = tabs.getCurrentTab();
				// The tab is stored by name rather than index, through objectTabToString.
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

		// This repeats what the data tab listener does for each tab, because that listener was not
		// attached when the tab was first selected. A layout change made in one place must also be
		// made in the other.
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
			// The worldwide advice is shown only when offline, because online results replace it.
			if (NetworkStatusReceiver.isNetworkAvailable()) {
				worldWideAdvice.setVisibility(View.GONE);
			} else {
				worldWideAdvice.setVisibility(View.VISIBLE);
			}
		}else if(data.getCurrentTabTag().equals("Itinerari")){
			gecImportLayout.setVisibility(View.GONE);
			recyclerLayout.setVisibility(View.VISIBLE);
			search.setTextColor(mColorTextResID);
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

		// In the app type that always adds the Itinerari tab, only the place-name filter is on and
		// all other filters are forced off, whatever the stored preferences say. Switches whose
		// listeners lack an isPressed guard write these forced values back to the preferences.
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
			// The AC filter stays unchecked and disabled until the server manager reports
			// completed() and the AC overlay is shown. The thumb alpha of 100 out of 255 dims it
			// to about 39% opacity.
			if (!AC2ServerManager.get().completed() || !mPrefs.getBoolean("ac_show", false)) {
				mACfilter.setChecked(false);
				mACfilter.setEnabled(false);
				mACfilter.getThumbDrawable().setAlpha(100);
			}
			// The same rule applies to the WG filter, using the WG server manager and "wg_show".
			if (!WGServerManager.get().completed() || !mPrefs.getBoolean("wg_show", false)) {
				mWGfilter.setChecked(false);
				mWGfilter.setEnabled(false);
				mWGfilter.getThumbDrawable().setAlpha(100);
			}
		}

		// An edit caller searches only when text is already present. Otherwise the empty-list
		// message tells the user to type at least three characters, or that a search of three or
		// more characters found nothing.
		if (data.getCurrentTabTag().equals("Worldwide")){
			try {
				if (mEditCaller) {
					if (search.getText().length() > 0) {
						setPois();
					}else{
						recyclerLayout.setVisibility(View.GONE);
						noObjectLayout.setVisibility(View.VISIBLE);
						tv_results.setVisibility(View.GONE);
						// Three characters is the threshold at which the "no results" message
						// replaces the prompt to type more.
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

		// This runs after the current data tab and the edit-caller state are settled, so the sort
		// row matches them.
		refreshDataOrderTab();

		// An edit caller gets its own back button and secondary title. The tab bar and object bar
		// stay hidden whatever the current tab is.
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
}
