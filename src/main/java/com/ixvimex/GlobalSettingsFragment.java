/*
 * Shows and edits the app's global settings: map look, units, optional data layers, the account,
 * purchases and legal pages. Most controls write a SharedPreferences key or a manager singleton
 * and then post a local broadcast naming the change. One receiver, registered in onCreate and
 * removed in onDestroy, listens for those same actions and re-syncs the switches, so this
 * fragment's own broadcasts come back to it too. Sub-screens are added on top of it in
 * R.id.fragmentContainer with a back-stack entry. Rows that need a purchase lead to
 * startMasterInfo or startMasterPurchase. onCreateView must run before any listener or receiver
 * case, because it sets mPrefs. onPause sends the changes whose broadcast was put off through
 * toggle flags.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.NMEA.AISSettingsFragment;
import com.ixvimex.NMEA.WiFiSettingsFragment;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.anchoralarm.AnchorSettingsFragment;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.csb.CsbSettingsFragment;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.livesharing.ExternalFilesFragment;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.livesharing.LiveSharingSettingsFragment;
import com.ixvimex.routeexplorer.RouteExplorerSettingsFragment;
import com.ixvimex.sail250.Sail250SettingsFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.smartrouting.SmartRoutingSettingsFragment;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECBundleHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.tutorial.TutorialOptionsFragment;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.weather.WeatherSettingsFragment;
import com.ixvimex.wg.WGServerManager;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Settings screen fragment. It keeps its switches in step with local broadcasts sent while it is
 * open.
 *
 * Global settings screen, built in one pass by onViewCreated. Each row reads its initial state
 * from mPrefs, Utility or a manager singleton, then writes back through its own listener. Which
 * rows exist depends on MobileAppConstants.APPTYPE ("TerraMap", "LakeMap", "AquaMap"),
 * APPMAPSTYPE, the HAS_* flags and the purchase state reported by GECServer.
 *
 * Shows app settings in "Conf" tab of ActionBarActivity.
 *
 * Global settings screen. Each data-layer row is shown, enabled and wired according to the Master
 * or Expert purchase state. Switch positions are stored in SharedPreferences.
 */
@SuppressWarnings("deprecation")
public class GlobalSettingsFragment extends Fragment {
    private static final String TAG = "GlobalSettingsFragment";
	/**
	 * Key under which onCreate reads mCaller from the arguments or from the activity intent.
	 * openLoginSite passes the same text as a value, and autoRoutingSettings uses it as a boolean
	 * key for the fragment it opens.
	 */
	public static final String EXTRA_CALLER =
			"com.ixvimex.GlobalSettings.caller";
	/**
	 * Result holder for requestServicePermission. The dialog buttons and the direct-request branch
	 * assign it, and it keeps its value between calls.
	 */
	boolean value=false;
	private ImageButton mBack_ib;
	/**
	 * Assigned in onCreateView from the private "com.ixvimex.mobileApp.prefs" file. Every listener
	 * and receiver case reads through it, so all of them need onCreateView to have run first.
	 */
	private SharedPreferences mPrefs;
	private Switch mSatSwitch, mSwitchScreen, mSwitchShading, mSwitchTC, mSwitchEE, mSwitchRasters, mUscg_sw,mUsace_sw,
			mBob_sw,mWiFi_sw,mAC_sw, mWeatherBuoys_sw, mLS_sw, mAA_sw,mWeather_sw,mWG_sw, mAIS_sw, mSail250_sw;
	private Switch mAutoRouting_sw;
	private Switch mRoutexplorer_sw;
	private Switch mSwitchElevation;

    private TabHost mMapAppearance, mOffset_th, mLand, mDepthColour, mDepthUnit,mMeasureUnit, mFuelUnit, mCoordinate, mStyleMap, mPerspectiveViewMode;
	private TabHost mTemperatureUnit_th;
	private TabHost mCompass_th;
	private TextView tv_weather, tv_ac,tv_usace, tv_perspectiveView, tv_coordinate, tv_disclaimer, tv_start_tutorial,
			mMasterSettings_tv, mGeneralsection,mUisection,mMapCustomizationsection;
	private TextView mMisureUnitSection, mOverlayTitle;
	private LinearLayout ll_GecAccount, ll_units_settings, ll_footer, ll_generalUi,
			ll_layout_blu, ll_mapView_visibility;
	private LinearLayout mBobTracks_ll;
	private LinearLayout mHeadLine_ll;
	private LinearLayout mMasterSettings_ll,mMyBoat_ll;
	private ImageView mMasterSettings_iv;
    private LinearLayout ll_terzo;
	private SeekBar mWidthLines_SB, mHeadLine_sb;
	private TextView mWidthLines_tv;
	private TextView mHideText, mRestorePurchases, mLoginOrImportText, mTileSizeField,mTv_contactUs,
			mCopyrightField,mListOfCharts,mCommunitiesSection;
	/**
	 * mSafetyDepth is created only when APPTYPE is neither TerraMap nor LakeMap and APPMAPSTYPE is
	 * not Raster. Every use of it is wrapped in that same test, because in the other cases it
	 * stays null.
	 */
	private EditText mRouteSpeed, mRouteFuelConsumption, mSafetyDepth;
	private Button mTileResetButton,mUpgradeToPro;
	String mCaller;
	String mMsg;
	private ImageButton mChartsButton,mEmailButton,mMyBoat_ib;
	private Switch mHideButtons_sw;
    private float mInitialSafetyMeters;
    private RouteManager mRouteManager;
    private TCManager mTCManger;
    private TextView tv_AddiotionalRaster,mMasterSectionTitle,mRouteSpeedUnit,mRouteFuelConsumptionUnit;
    private InAppManager mInAppManager;

	/**
	 * Resolved by name with getIdentifier in onCreate, so the unselected tab text takes whatever
	 * "text_color" color resource the running package has. getIdentifier returns 0 when no such
	 * resource exists, and getColor(0) then throws Resources.NotFoundException.
	 */
	private int mColorTextResID;

	private int mColorButtonsResID;
	private SeekBar mWidthMarker;
	private Switch m_sw_MarkersNames;
    private ImageView mSep_vert1, mSep_vert2, mSep_vert3,  mSep_vert6;
    private ImageView mSep_vert7, mSep_vert4, mSep_vert5;
	/**
	 * Set in onCreateView with a default of true. The Tutorial_start_settings case reads the same
	 * key again with a default of false, so a missing key starts the tutorial only through the
	 * first path.
	 */
	private boolean mFirstRunapp;
	/**
	 * Each *Changed flag is inverted on every call of its switch listener, so true means the
	 * switch has changed an odd number of times since it was wired. onPause applies the change
	 * only then. Example: on, off, on gives true; on, off gives false and sends nothing.
	 * sendedMapStyle lets sendSetMapStyleAction post at most once per fragment instance.
	 */
	private boolean mFirstRunSettings = true,

			sendedMapStyle=false,
			shadowChanged = false,
			eleContourChanged = false,
			satBackgroundChanged = false,
			mapStyleChanged = false,
			measureUnitChanged = false,
			specialChartsChanged = false;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment. onDestroy clears all of its pending messages.
	 */
	private final Handler mTimerHandler = new Handler();
	/**
	 * A single receiver handles every action registered in onCreate. LocalBroadcastManager
	 * delivers on the main looper after sendBroadcast returns, so switches set here are updated
	 * after the sending listener has finished.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions registered in onCreate that have no case here, Gec_Event_USCGChanged and
			// Tutorial_settings_page_open, leave the switch with no effect.
			switch (intent.getAction()) {
				case "Gec_Event_POISSearch":
						if (getActivity() != null)
							break;
					// with no activity the AIS switch is refreshed as well
				case "Gec_Event_AISSwichChanged":
					// The AIS switch shows checked only when AIS is on and the overlay is on. The
					// overlay defaults to true, so with gec_ais_ison true and no overlay key the
					// switch is checked.
					Log.d(TAG, "Status ais " + mPrefs.getBoolean("gec_ais_ison", false) + mPrefs.getBoolean("gec_ais_overlay", true));
					mAIS_sw.setChecked((mPrefs.getBoolean("gec_ais_ison", false)
							&& mPrefs.getBoolean("gec_ais_overlay", true)) ? true : false);
					break;
                case "Gec_Event_UnitDepthChanged":
					// Same test that decides whether onViewCreated creates mSafetyDepth. It keeps
					// this case from touching the null field in TerraMap, LakeMap and raster
					// builds.
					if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") || MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap") || MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
						break;
					} else {
						// The stored value is always in meters. depthStringNumber and
						// depthStringUnit show it again in the unit that has just changed.
						mSafetyDepth.setText(Utility.depthStringNumber(mPrefs.getFloat("safety", 18.0F)) + " " + Utility.depthStringUnit());
					}
					break;
				case "Gec_Event_UsaceChanged":
					// Shows usaceIsOn alone. onViewCreated and refreshMasterSettings also require
					// usaceDownloadOn when they set the initial state.
					mUsace_sw.setChecked(mPrefs.getBoolean("usaceIsOn", false));
					break;
				case "Gec_Event_ACChanged":
					mAC_sw.setChecked(mPrefs.getBoolean("ac_show", false));
					break;
	
				case "Gec_Event_WeatherSwichChanged":
					// Reads WeatherManager's live display state rather than the WeatherDisplay
					// preference that the switch listener writes.
					mWeather_sw.setChecked(WeatherManager.get().isDisplayActive());
					break;
	
				case "Gec_Event_WGChanged":
					mWG_sw.setChecked(mPrefs.getBoolean("wg_show", false));
				break;
				case "routemanager_enable_toogle2":
				// Reads the manager's state, not the routemanager_enable preference used for the
				// initial check. Because the auto-routing listener has no isPressed guard, a state
				// change here runs that listener as well.
				mAutoRouting_sw.setChecked(SmartRoutingManager.get().isEnabled());
				break;
				case "Gec_Event_Sail250Changed":
					mSail250_sw.setChecked(mPrefs.getBoolean("Sail250Display", false));
					break;
				case "Gec_Event_pf_userdatachanged":
					// Folder "trackshare01" is the same fixed user folder that the Bob switch and
					// startBobPublicFolder use.
					mBob_sw.setChecked(GECAccountFolderManager.get().isUserEnabled("trackshare01"));
					break;

				case "Gec_Event_ExtraChanged":
					// Checked when either the extraIsOn or the slhdIsOn flag is set.
					// switchEEAction writes these flags and then sends this same action, so a user
					// toggle ends here as well.
					mSwitchEE.setChecked((mPrefs.getBoolean("extraIsOn", false) ||
							mPrefs.getBoolean("slhdIsOn", false)) ? true : false);
					break;
	
				case "Gec_Event_RouteExplorerSwichChanged":
					mRoutexplorer_sw.setChecked(mPrefs.getBoolean("RouteExplorer_enabled", false));
					break;
	
				case "Gec_Event_LSStatusChanged":
					// Checked only when live sharing is active and its drawing status is something
					// other than FriendsNone. This is the same rule used for the initial state in
					// onViewCreated.
					if (FriendsManager.get().getIsActive()) {
						if (FriendsManager.get().getDrawingStatus()
								.equals(Friend.FriendType.FriendsNone)) {
							mLS_sw.setChecked(false);
						} else {
							mLS_sw.setChecked(true);
						}
					} else {
						mLS_sw.setChecked(false);
					}
					break;
	
				case "Gec_Event_AAStatusChanged":
					mAA_sw.setChecked(AnchorAlarmManager.get().anchorActive());
					break;

					case "Gec_Event_LoginStatusChanged":
						// mMasterSettings_tv and the master-gated switches exist only outside
						// TerraMap, so the refresh is limited to those app types.
						if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
							refreshMasterSettings(getView());
						// Shown each time this action arrives while the user is logged in. A
						// logout event shows no dialog.
						if (GECServer.get().isUserLoggedIn()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.login_access)
									.setTitle("GEC Account")
									.setIcon(R.drawable.icon)
									.setPositiveButton("ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
	
				case "Gec_Event_sw":
					// Checks the WiFi switch only when the vocal-alarm preference is set, but
					// writes wifiConnectionsOn true in every case. If the switch changes, its
					// listener then writes the same key and posts the external-connections
					// broadcast.
					if (mPrefs.getBoolean("Gec_switch_vocalAlarm", false))
						mWiFi_sw.setChecked(true);
					mPrefs.edit().putBoolean("wifiConnectionsOn", true).apply();
					break;
					case "Tutorial_settings_sequence_end":
					// Passing false keeps the activity open: the fragment removes itself, may pop
					// the back stack, and announces that the main menu closed.
					closeMyFragment(false);
					break;
					case "Tutorial_start_settings":
					// Runs only when first_run_settings is still true and the TutorialManager
					// sequence is "Tutorial_settings_status". After the break the flag is false,
					// so the settings tutorial starts only once until something sets the key
					// again.
					mFirstRunSettings = mPrefs.getBoolean("first_run_settings", false);
					if (mFirstRunSettings) {
						if(TutorialManager.get()!=null)
						if("Tutorial_settings_status".equals(TutorialManager.get().getStatusSequence())){
							mFirstRunSettings = false;
							mPrefs.edit().putBoolean("first_run_settings", mFirstRunSettings).apply();
							// The sequence index is reset to 0 before sequenceSettings starts.
							// navigationSequenceBar then reads back the 0 that was just written.
							mPrefs.edit().putInt("Tutorial_id_sequence", 0).apply();
							TutorialManager.get().sequenceSettings(getActivity(), getView());
							TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence", 0));
							break;
						}
					}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fragment arguments take priority. Without them the hosting activity's intent extras are
		// used, so the same keys work whether the screen is opened as a fragment or through an
		// activity intent.
		Bundle args = getArguments();
		if(args==null)
			args= getActivity().getIntent().getExtras();
		if (args != null) {
			// mCaller and mMsg are set only here. onResume checks them on every resume.
			mCaller = args.getString(EXTRA_CALLER);
			mMsg = args.getString("ForceAction");
		}
		// Singletons are cached once for the life of the fragment: mTCManger for switchTCAction,
		// mInAppManager for startChartStore.
		mRouteManager = RouteManager.get();
		mTCManger = TCManager.get();
		mInAppManager = InAppManager.get();
		mColorTextResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());

		// getInstance returns the application-wide manager, so the repeated calls below get the
		// same object. Each registerReceiver adds one filter for one action, 20 in all, and the
		// single unregisterReceiver in onDestroy removes all of them.
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter("Gec_Event_UsaceChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_USCGChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_ACChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_WGChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_ExtraChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_LoginStatusChanged");
		bManager.registerReceiver(mMessageReceiver, filter);

		// AAEVENTS
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_AAStatusChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_POISSearch");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_RouteExplorerSwichChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_LSStatusChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_WeatherSwichChanged");
		bManager.registerReceiver(mMessageReceiver, filter);

		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_AISSwichChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_UnitDepthChanged");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_sw");
		bManager.registerReceiver(mMessageReceiver, filter);
		// Events for tutorial //
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Tutorial_settings_sequence_end");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Tutorial_settings_page_open");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_pf_userdatachanged");
		bManager.registerReceiver(mMessageReceiver, filter);
				bManager = LocalBroadcastManager.getInstance(getActivity());
				filter = new IntentFilter("Tutorial_start_settings");
				bManager.registerReceiver(mMessageReceiver, filter);
				bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("routemanager_enable_toogle2");
		bManager.registerReceiver(mMessageReceiver, filter);
		bManager = LocalBroadcastManager.getInstance(getActivity());
		filter = new IntentFilter("Gec_Event_Sail250Changed");
		bManager.registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {
		// Must come before anything that reads mPrefs. onViewCreated, every listener and the
		// receiver use this instance.
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs",
				Context.MODE_PRIVATE);
		mFirstRunSettings = mPrefs.getBoolean("first_run_settings", true);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.global_settings, parent, false);

		return v;
	}

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // In raster builds the elevation, shading and land controls are never created. The
        // matching fields stay null, and onPause skips them in the same case.
        boolean swRasters = MobileAppConstants.APPMAPSTYPE.equals("Raster");

        // These views are looked up once. Some are used only by setAccessibilitySectorSettings or
        // by refreshMasterSettings later on.
        tv_AddiotionalRaster = (TextView) v.findViewById(R.id.tv_additionalRaster);
        tv_weather = (TextView) v.findViewById(R.id.tv_weather);
        tv_ac = (TextView) v.findViewById(R.id.tv_ac);
        tv_perspectiveView = (TextView) v.findViewById(R.id.tv_perspectiveView);
        tv_coordinate = (TextView) v.findViewById(R.id.tv_coordinateText);
        ll_layout_blu = (LinearLayout) v.findViewById(R.id.ll_first);
        ll_terzo = (LinearLayout) v.findViewById(R.id.ll_data_layer);
        ll_GecAccount = (LinearLayout) v.findViewById(R.id.ll_account_layer);
        ll_mapView_visibility = (LinearLayout) v.findViewById(R.id.ll_map_layer);
        ll_units_settings = (LinearLayout) v.findViewById(R.id.ll_unit_layer);
        mHideText = (TextView) v.findViewById(R.id.tv_settings_hidebuttons);
        ll_generalUi = (LinearLayout) v.findViewById(R.id.ll_buttons_layer);
        ll_footer = (LinearLayout) v.findViewById(R.id.ll_footer);
        tv_disclaimer = (TextView) v.findViewById(R.id.tv_settings_disclaimer);

        // The back arrow closes only this fragment. closeMyFragment(false) never calls finish on
        // the activity.
        mBack_ib = (ImageButton) v.findViewById(R.id.ib_settings_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // The help label and the help icon both open the localized help page.
        v.findViewById(R.id.tv_settings_gotohelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushAiutoSito();
            }
        });
        v.findViewById(R.id.ib_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushAiutoSito();
            }
        });

        // The label and the icon both start the tutorial flow through startTutorial.
        tv_start_tutorial = (TextView)v.findViewById(R.id.tv_start_tutorial);
        tv_start_tutorial.setClickable(true);
        tv_start_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTutorial();
            }
        });
        v.findViewById(R.id.ib_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTutorial();
            }
        });
        mSep_vert1 = (ImageView) v.findViewById(R.id.iv_sep_vert1);
        mSep_vert2 = (ImageView) v.findViewById(R.id.iv_sep_vert2);
        mSep_vert3 = (ImageView) v.findViewById(R.id.iv_sep_vert3);
        mSep_vert4 = (ImageView) v.findViewById(R.id.iv_sep_vert4);
        mSep_vert5 = (ImageView) v.findViewById(R.id.iv_sep_vert5);
        mSep_vert6 = (ImageView) v.findViewById(R.id.iv_sep_vert6);

        mOverlayTitle = (TextView)v.findViewById(R.id.tv_overlay_title);
        mMasterSectionTitle = (TextView)v.findViewById(R.id.tv_master_title_section);
        mCommunitiesSection = (TextView)v.findViewById(R.id.tv_communities_title_section);
        mMapCustomizationsection = (TextView)v.findViewById(R.id.tv_map_customization_title_section);
        mMisureUnitSection = (TextView)v.findViewById(R.id.tv_misure_title_section);
        tv_usace= (TextView)v.findViewById(R.id.tv_usace);

        // Two satellite rows exist in the layout. TerraMap uses sat_switch and hides the other
        // row, other apps use sat_switch_adv and hide the first, so mSatSwitch always refers to
        // the visible one.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mSatSwitch = v.findViewById(R.id.sat_switch);
            v.findViewById(R.id.satbackground_layout_adv).setVisibility(View.GONE);
            v.findViewById(R.id.sat_separator_adv).setVisibility(View.GONE);
        }
        else {
            mSatSwitch = v.findViewById(R.id.sat_switch_adv);
            v.findViewById(R.id.satbackground_layout).setVisibility(View.GONE);
            v.findViewById(R.id.sat_separator).setVisibility(View.GONE);
        }

        mSatSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        mSatSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        // The initial check comes from the stored backMap value and is set before any listener is
        // attached, so it writes nothing and sends nothing.
        mSatSwitch.setChecked(mPrefs.getInt("backMap", 0) != 0);
        // TerraMap gates satellites on the pro version. Other apps gate them on the Master or
        // Expert purchase in the branches below.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (!GECServer.get().isProVersion()) {
                // Without pro, backMap is reset to 0 every time the view is built. The switch was
                // already set from the old value on the line above.
                mPrefs.edit().putInt("backMap", 0).apply();
                mSatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Returns early when the change did not come from a touch, so setChecked
                        // calls made by code do not start the pro prompt.
                        if (!buttonView.isPressed())
                            return;
                        mSatSwitch.setChecked(false);
                        sendProLimitsExceeded();
                    }
                });
            } else {
                // With pro, every change is stored as 1 or 0 and announced, including changes made
                // by code, because this listener has no pressed check.
                mSatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mPrefs.edit().putInt("backMap", 1).apply();
                            sendSetBackgroundMapAction();
                            Log.i("GlobalSettingsFragment", "Changed Backround :1");
                        } else {
                            mPrefs.edit().putInt("backMap", 0).apply();
                            sendSetBackgroundMapAction();
                            Log.i("GlobalSettingsFragment", "Changed Backround :0");
                        }
                    }
                });
            }
        }

        else if (!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased()) {
            // Without Master or Expert the stored background is reset to 0, and a touch puts the
            // switch back and shows the satellites purchase alert.
            mPrefs.edit().putInt("backMap",0).apply();
            mSatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!buttonView.isPressed())
                        return;
                    mSatSwitch.setChecked(false);

                    // showSatellitesNoMasterAlert tags the activity intent with "satellites" so
                    // that startMasterInfo shows the satellites message.
                    showSatellitesNoMasterAlert();
                }
            });
        }
        else {
            // With Master or Expert the switch stores 1 or 0 in backMap and posts
            // Gec_Event_SetBackgroundMap right away, with no deferral.
            mSatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPrefs.edit().putInt("backMap", 1).apply();
                        sendSetBackgroundMapAction();
                        Log.i("GlobalSettingsFragment", "Changed Backround :1");
                    } else {
                        mPrefs.edit().putInt("backMap", 0).apply();
                        sendSetBackgroundMapAction();
                        Log.i("GlobalSettingsFragment", "Changed Backround :0");
                    }
                }
            });
        }

        // Elevation, shading and land controls are built only for vector maps.
        if(! swRasters) {
            mSwitchElevation = v.findViewById(R.id.elevation_switch);
            mSwitchElevation.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mSwitchElevation.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

            // Contours default to on when the drawcont key is missing. The check is set before the
            // listener, so it does not flip eleContourChanged.
            mSwitchElevation.setChecked(mPrefs.getBoolean("drawcont", true));
            // Only records that a change is pending. switchEleAction writes drawcont and
            // broadcasts from onPause when the flag shows an odd number of flips.
            mSwitchElevation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (eleContourChanged) {
                        eleContourChanged =false;
                        return;
                    }else {
                        eleContourChanged =true;
                    }
                }
            });

            mSwitchShading = v.findViewById(R.id.shadow_switch);
            mSwitchShading.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mSwitchShading.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

            // Shading defaults to on. Like elevation, the preference is written only at onPause by
            // switchShadowAction.
            mSwitchShading.setChecked(mPrefs.getBoolean("drawshad", true));
            mSwitchShading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (shadowChanged) {
                        shadowChanged=false;
                        return;
                    }else {
                        shadowChanged=true;
                    }
                }
            });

            // TabHost.setup must run before addTab when the host is not inside a TabActivity. Tabs
            // are added in index order: 0 Full, 1 Faded, 2 Hidden.
            mLand = v.findViewById(R.id.landData);
            mLand.setup();

            //Full
            TabHost.TabSpec tabFull = mLand.newTabSpec("Full");
            tabFull.setContent(R.id.Full);
            tabFull.setIndicator(this.getString(R.string.full_label));
            mLand.addTab(tabFull);

            //Faded
            TabHost.TabSpec tabFaded = mLand.newTabSpec("Faded");
            tabFaded.setContent(R.id.Faded);
            tabFaded.setIndicator(this.getString(R.string.faded_label));
            mLand.addTab(tabFaded);

            //Hidden
            TabHost.TabSpec tabHidden = mLand.newTabSpec("Hidden");
            tabHidden.setContent(R.id.Hidden);
            tabHidden.setIndicator(this.getString(R.string.hidden_label));
            mLand.addTab(tabHidden);

            // The default differs by app type: "full" for TerraMap and "hidden" for the others.
            // Any stored text other than "full" or "faded" selects tab 2.
            String full;
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                full = mPrefs.getString("full", "full");
            else
                full = mPrefs.getString("full", "hidden");
            if(full.equals("full")) mLand.setCurrentTab(0);
            else if(full.equals("faded")) mLand.setCurrentTab(1);
            else mLand.setCurrentTab(2);
            // Every tab indicator gets the selector background, no padding and the unselected text
            // style. The current tab is then made white below.
            for (int i=0;i<mLand.getTabWidget().getChildCount();i++)
            {
                mLand.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                mLand.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

                TextView tv = (TextView) mLand.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#1586F3"));
                tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                tv.setTextSize(12);
                tv.setAllCaps(false);
                tv.setMaxLines(1);

            }
            // Picks out the tab selected from the stored value. This runs before the listener is
            // attached, so it writes nothing.
            mLand.getTabWidget().getChildAt(mLand.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tv2 = (TextView) mLand.getTabWidget().getChildAt(mLand.getCurrentTab()).findViewById(android.R.id.title);
            tv2.setTextColor(Color.WHITE);
            tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv2.setTextSize(12);
            tv2.setAllCaps(false);
            tv2.setMaxLines(1);

            // Called after TabHost has already switched tabs, so getCurrentTab returns the new
            // tab. oldTab therefore holds the newly selected index, which is the one made white.
            mLand.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String arg0) {
                    int oldTab=mLand.getCurrentTab();
                    for (int i=0;i<mLand.getTabWidget().getChildCount();i++)
                    {
                        mLand.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                        TextView tv = (TextView) mLand.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        tv.setTextColor(Color.parseColor("#1586F3"));
                    }
                    mLand.getTabWidget().getChildAt(mLand.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv2 = (TextView) mLand.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    tv2.setTextColor(Color.WHITE);

                    // commit writes to disk synchronously, so the value is stored before the
                    // broadcast below goes out. Tab 0 is "full", 1 is "faded" and 2 is "hidden".
                    if(mLand.getCurrentTab() == 0)      mPrefs.edit().putString("full", "full").commit();
                    else if(mLand.getCurrentTab() == 1) mPrefs.edit().putString("full", "faded").commit();
                    else if(mLand.getCurrentTab() == 2) mPrefs.edit().putString("full", "hidden").commit();

                    Intent intent = new Intent("Gec_Event_LandChanged");
                    LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

                }
            });
        }

        // Found with a null check. When the special-charts row stays hidden, the switch has no
        // listener and its state is left as the layout sets it.
        mSwitchEE = v.findViewById(R.id.ee_switch);
        if(mSwitchEE!= null) {
            mSwitchEE.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mSwitchEE.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

            // The row appears only when HAS_EXTRA is "True" and the user has a relevant tile or
            // product or is located in one of the covered areas. Otherwise its visibility stays as
            // the layout sets it.
            if (MobileAppConstants.HAS_EXTRA.equals("True") && (GECTileManager.hasItalyTile() || GECServer.get().listOfActiveInAppsContainsFishing() || LocationUpdatesService.gpsIsInItalyArea()
                    || GECServer.get().listOfActiveInAppsContainsUS()|| GECTileManager.hasUSTile() || LocationUpdatesService.gpsIsInUSArea())) {
                v.findViewById(R.id.eeselection_layout).setVisibility(View.VISIBLE);
                // The switch is enabled only if a fishing, SLHB or SL3D product is active.
                // Otherwise it is shown but disabled and gets no listener.
                if (GECServer.get().listOfActiveInAppsContainsFishing() || GECServer.get().listOfActiveInAppsContains("SLHB") || GECServer.get().listOfActiveInAppsContains("SL3D")) {
                    // Checked when any of the three product flags is set, so one owned and enabled
                    // product is enough.
                    mSwitchEE.setChecked(mPrefs.getBoolean("extraIsOn", false) || mPrefs.getBoolean("slhdIsOn", false )|| mPrefs.getBoolean("sl3DIsOn", false));
                    mSwitchEE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The flag is inverted on every change, including changes made by
                            // code, before the pressed check. onPause calls switchEEAction again
                            // when the count of changes is odd.
                            if (specialChartsChanged) {
                                specialChartsChanged = false;
                            } else {
                                specialChartsChanged = true;
                            }
                            if (!buttonView.isPressed()) {
                                return;
                            }
                            // A touch applies the change at once. switchEEAction may put the
                            // switch back if no matching product is owned.
                            switchEEAction();
                        }
                    });
                    mSwitchEE.setEnabled(true);
                } else {
                    mSwitchEE.setEnabled(false);
                }
            }

        }
        // The label and the gear both open the special-charts list, whatever the switch state.
        v.findViewById(R.id.tv_specialcharts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExtraSettings();
            }
        });
        v.findViewById(R.id.ib_settings_ee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExtraSettings();
            }
        });
        mChartsButton = (ImageButton) v.findViewById(R.id.buttonChartsStore);

        // The master title and the store button both go through startChartStore, which checks the
        // network first.
        v.findViewById(R.id.tv_master_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChartStore();
            }
        });
        mChartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChartStore();
            }
        });

        // Both targets open MyBoatSettingsFragment. The view argument is not used by
        // startMyBoatSettings.
        mMyBoat_ib = (ImageButton) v.findViewById(R.id.ib_myboat);
        v.findViewById(R.id.my_boat_layer_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyBoatSettings(v);
            }
        });
        mMyBoat_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyBoatSettings(v);
            }
        });
        // TerraMap has no app-store row.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.ll_app_store).setVisibility(View.GONE);
        }

        // Day is tag index 0 and Night index 1. Auto is added only on Android 10 and later.
        mMapAppearance = (TabHost) v.findViewById(R.id.map_daynight_th);
        mMapAppearance.setup();

        TabHost.TabSpec tab1Store = mMapAppearance.newTabSpec("Day");
        tab1Store.setContent(R.id.mapday);
        tab1Store.setIndicator(this.getString(R.string.map_mode_day));
        mMapAppearance.addTab(tab1Store);

        TabHost.TabSpec tab2Store = mMapAppearance.newTabSpec("Night");
        tab2Store.setContent(R.id.mapnight);
        tab2Store.setIndicator(this.getString(R.string.map_mode_night));
        mMapAppearance.addTab(tab2Store);

        TabHost.TabSpec tab3Store = mMapAppearance.newTabSpec("Auto");
        tab3Store.setContent(R.id.daynight_auto);
        tab3Store.setIndicator(this.getString(R.string.map_mode_auto));
        // On older releases no Auto tab exists. setCurrentTabByTag("Auto") then matches nothing
        // and leaves the current tab unchanged, while the stored map_appearance stays 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mMapAppearance.addTab(tab3Store);

        // map_appearance values: 0 is Day, 1 is Night, anything else is Auto. The default is 2.
        if(mPrefs.getInt("map_appearance", 2) == 0)
            mMapAppearance.setCurrentTabByTag("Day");
        else if(mPrefs.getInt("map_appearance", 2) == 1)
            mMapAppearance.setCurrentTabByTag("Night");
        else
            mMapAppearance.setCurrentTabByTag("Auto");
        // Unselected tabs use the text color found in onCreate. The current tab is set to white
        // just below.
        for (int i=0;i<mMapAppearance.getTabWidget().getChildCount();i++)
        {
            mMapAppearance.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mMapAppearance.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView) mMapAppearance.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mMapAppearance.getTabWidget().getChildAt(mMapAppearance.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        final TextView  tv_appearance = (TextView) mMapAppearance.getTabWidget().getChildAt(mMapAppearance.getCurrentTab()).findViewById(android.R.id.title);
        tv_appearance.setTextColor(Color.WHITE);
        tv_appearance.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv_appearance.setTextSize(12);
        tv_appearance.setAllCaps(false);
        tv_appearance.setMaxLines(1);

        // Same order as the land listener: all tabs are restyled, the new current tab is made
        // white, and then the choice is stored as 0, 1 or 2 and broadcast.
        mMapAppearance.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mMapAppearance.getCurrentTab();
                for (int i=0;i<mMapAppearance.getTabWidget().getChildCount();i++)
                {
                    mMapAppearance.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mMapAppearance.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                }
                mMapAppearance.getTabWidget().getChildAt(mMapAppearance.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView) mMapAppearance.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);

                if(mMapAppearance.getCurrentTabTag().equals("Day"))
                    mPrefs.edit().putInt("map_appearance", 0 ).apply();
                else if(mMapAppearance.getCurrentTabTag().equals("Night"))
                    mPrefs.edit().putInt("map_appearance", 1 ).apply();
                else
                    mPrefs.edit().putInt("map_appearance", 2 ).apply();

                // Posts Gec_Event_MapAppearanceChanged after the apply call, so receivers reading
                // map_appearance see the new value in memory.
                switchMapAppearanceAction();
            }
        });


        // The three perspective tabs exist on every release. Never is 0, Manual 1 and Auto 2, and
        // a missing key selects Auto.
        mPerspectiveViewMode = (TabHost) v.findViewById(R.id.perspectivemode_th);
        mPerspectiveViewMode.setup();

        TabHost.TabSpec surfaceStore = mPerspectiveViewMode.newTabSpec("Never");
        surfaceStore.setContent(R.id.perspective_never);
        surfaceStore.setIndicator(this.getString(R.string.never));
        mPerspectiveViewMode.addTab(surfaceStore);

        TabHost.TabSpec objectStore = mPerspectiveViewMode.newTabSpec("Manual");
        objectStore.setContent(R.id.perspective_manual);
        objectStore.setIndicator(this.getString(R.string.perspective_view_manual));
        mPerspectiveViewMode.addTab(objectStore);

        TabHost.TabSpec volumeStore = mPerspectiveViewMode.newTabSpec("Auto");
        volumeStore.setContent(R.id.perspective_auto);
        volumeStore.setIndicator(this.getString(R.string.map_mode_auto));
        mPerspectiveViewMode.addTab(volumeStore);

        if(mPrefs.getInt("perspectiveview_mode", 2) == 0)
            mPerspectiveViewMode.setCurrentTabByTag("Never");
        else if(mPrefs.getInt("perspectiveview_mode", 2) == 1)
            mPerspectiveViewMode.setCurrentTabByTag("Manual");
        else
            mPerspectiveViewMode.setCurrentTabByTag("Auto");
        for (int i=0;i<mPerspectiveViewMode.getTabWidget().getChildCount();i++)
        {
            mPerspectiveViewMode.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mPerspectiveViewMode.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView) mPerspectiveViewMode.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mPerspectiveViewMode.getTabWidget().getChildAt(mPerspectiveViewMode.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        final TextView  tv_pers = (TextView) mPerspectiveViewMode.getTabWidget().getChildAt(mPerspectiveViewMode.getCurrentTab()).findViewById(android.R.id.title);
        tv_pers.setTextColor(Color.WHITE);
        tv_pers.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv_pers.setTextSize(12);
        tv_pers.setAllCaps(false);
        tv_pers.setMaxLines(1);

        // Stores perspectiveview_mode from the selected tag and then sends
        // Gec_Event_PerspectiveViewChanged.
        mPerspectiveViewMode.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mPerspectiveViewMode.getCurrentTab();
                for (int i=0;i<mPerspectiveViewMode.getTabWidget().getChildCount();i++)
                {
                    mPerspectiveViewMode.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mPerspectiveViewMode.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));


                }
                mPerspectiveViewMode.getTabWidget().getChildAt(mPerspectiveViewMode.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView) mPerspectiveViewMode.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);


                if(mPerspectiveViewMode.getCurrentTabTag().equals("Never"))
                    mPrefs.edit().putInt("perspectiveview_mode", 0 ).apply();
                else if(mPerspectiveViewMode.getCurrentTabTag().equals("Manual"))
                    mPrefs.edit().putInt("perspectiveview_mode", 1 ).apply();
                else
                    mPrefs.edit().putInt("perspectiveview_mode", 2 ).apply();

                Intent intent = new Intent("Gec_Event_PerspectiveViewChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });

        v.findViewById(R.id.ll_mapvisibility_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMapVisibilitySettings();
            }
        });

        v.findViewById(R.id.ll_mapvisibility_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMapVisibilitySettings();
            }
        });
        // The map-visibility row, icon and label all open MapVisibilitySettingsFragment.
        v.findViewById(R.id.ib_mapvisibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMapVisibilitySettings();
            }
        });
        v.findViewById(R.id.tv_mapVisibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMapVisibilitySettings();
            }
        });

        // mDepthUnit is looked up here but set up only in the branch below that excludes TerraMap.
        mMeasureUnit = (TabHost)v.findViewById(R.id.measureUnit);
        mDepthUnit = (TabHost)v.findViewById(R.id.measureDepthUnit);

        mMeasureUnit.setup();
        // Nautical-mile tabs exist only outside TerraMap. In TerraMap a stored Nm or Nmmt unit
        // matches no tag, and the current tab is left where addTab put it.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            TabHost.TabSpec tabNM = mMeasureUnit.newTabSpec("NM");
            tabNM.setContent(R.id.NM);
            tabNM.setIndicator(this.getString(R.string.NMf));
            mMeasureUnit.addTab(tabNM);

            TabHost.TabSpec tabNMm = mMeasureUnit.newTabSpec("NMm");
            tabNMm.setContent(R.id.NMm);
            tabNMm.setIndicator(this.getString(R.string.NMm));
            mMeasureUnit.addTab(tabNMm);
        }
        TabHost.TabSpec tab1km = mMeasureUnit.newTabSpec("km");
        tab1km.setContent(R.id.km);
        tab1km.setIndicator(this.getString(R.string.kilometri));
        mMeasureUnit.addTab(tab1km);

        TabHost.TabSpec tab1mi = mMeasureUnit.newTabSpec("mi");
        tab1mi.setContent(R.id.mi);
        tab1mi.setIndicator(this.getString(R.string.miglia));
        mMeasureUnit.addTab(tab1mi);


        // The tab comes from Utility's current distance unit, not from a preference key read here.
        // Any unit other than km, Nm or Nmmt selects "mi".
        if(Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm)
            mMeasureUnit.setCurrentTabByTag("km");
        else if(Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNm)
            mMeasureUnit.setCurrentTabByTag("NM");
        else if(Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt)
            mMeasureUnit.setCurrentTabByTag("NMm");
        else
            mMeasureUnit.setCurrentTabByTag("mi");
        for (int i=0;i<mMeasureUnit.getTabWidget().getChildCount();i++)
        {
            mMeasureUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mMeasureUnit.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView) mMeasureUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mMeasureUnit.getTabWidget().getChildAt(mMeasureUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tvm = (TextView) mMeasureUnit.getTabWidget().getChildAt(mMeasureUnit.getCurrentTab()).findViewById(android.R.id.title);
        tvm.setTextColor(Color.WHITE);
        tvm.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tvm.setTextSize(12);
        tvm.setAllCaps(false);
        tvm.setMaxLines(1);
        // The new tag is mapped back to Utility's enum. The safety-depth text is then shown again
        // in the same app types where it exists.
        mMeasureUnit.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mMeasureUnit.getCurrentTab();
                for (int i=0;i<mMeasureUnit.getTabWidget().getChildCount();i++)
                {
                    mMeasureUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mMeasureUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                }
                mMeasureUnit.getTabWidget().getChildAt(mMeasureUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView) mMeasureUnit.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);
                tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                if(mMeasureUnit.getCurrentTabTag().equals("km"))
                    Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitKm);
                else if(mMeasureUnit.getCurrentTabTag().equals("NM"))
                    Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitNm);
                else if(mMeasureUnit.getCurrentTabTag().equals("NMm"))
                    Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitNmmt);
                else
                    Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitMi);
                // Same guard as the creation of mSafetyDepth, so this line never touches the null
                // field.
                if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") &&  !MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap")){
                    if (!MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
                       mSafetyDepth.setText(Utility.depthStringNumber(mPrefs.getFloat("safety", 18f)) + " " + Utility.depthStringUnit());
                    }
                }

            }
        });
        // Depth colouring exists only outside TerraMap. Tab 0 "standard" stores 0 and tab 1
        // "natural" stores 1.
        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.depthColouringLayout).setVisibility(View.VISIBLE);
            mDepthColour = (TabHost) v.findViewById(R.id.depthColourView);
            mDepthColour.setup();
            TabHost.TabSpec tab1Standard = mDepthColour.newTabSpec("standard");
            tab1Standard.setContent(R.id.standard);
            tab1Standard.setIndicator(this.getString(R.string.standard_colouring));
            mDepthColour.addTab(tab1Standard);
            TabHost.TabSpec tab2Standard = mDepthColour.newTabSpec("natural");
            tab2Standard.setContent(R.id.natural);
            tab2Standard.setIndicator(this.getString(R.string.natural_coloring));
            mDepthColour.addTab(tab2Standard);
            // Any value other than 0 selects "natural".
            if (mPrefs.getInt("gec.map.depthcolours", 0) == 0) {
                mDepthColour.setCurrentTabByTag("standard");
            } else {
                mDepthColour.setCurrentTabByTag("natural");
            }
            for (int i = 0; i < mDepthColour.getTabWidget().getChildCount(); i++) {
                mDepthColour.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                mDepthColour.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

                TextView tv = (TextView) mDepthColour.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#1586F3"));
                tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                tv.setTextSize(12);
                tv.setAllCaps(false);
                tv.setMaxLines(1);

            }
            mDepthColour.getTabWidget().getChildAt(mDepthColour.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tv2 = (TextView) mDepthColour.getTabWidget().getChildAt(mDepthColour.getCurrentTab()).findViewById(android.R.id.title);
            tv2.setTextColor(Color.WHITE);
            tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv2.setTextSize(12);
            tv2.setAllCaps(false);
            tv2.setMaxLines(1);
            // After storing the choice with apply, Gec_Event_MapAppearanceDepthColourChanged tells
            // the map to reload its colours.
            mDepthColour.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String arg0) {
                    int oldTab = mDepthColour.getCurrentTab();
                    for (int i = 0; i < mDepthColour.getTabWidget().getChildCount(); i++) {
                        mDepthColour.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                        TextView tv = (TextView) mDepthColour.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        tv.setTextColor(Color.parseColor("#FF0080FF"));
                    }
                    mDepthColour.getTabWidget().getChildAt(mDepthColour.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv2 = (TextView) mDepthColour.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    tv2.setTextColor(Color.WHITE);

                    if (mDepthColour.getCurrentTabTag().equals("standard")) {
                        mPrefs.edit().putInt("gec.map.depthcolours", 0).apply();
                    } else {
                        mPrefs.edit().putInt("gec.map.depthcolours", 1).apply();
                    }

                    Intent intent = new Intent("Gec_Event_MapAppearanceDepthColourChanged");
                    LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

                }
            });
        } else{
            v.findViewById(R.id.depthColouringLayout).setVisibility(View.GONE);
        }

        // The row, icon and label all open AutomaticUpdatesSettingsFragment.
        v.findViewById(R.id.ll_autoupdate_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutomaticUpdatesSettings();
            }
        });
        v.findViewById(R.id.ib_autoupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutomaticUpdatesSettings();
            }
        });
        v.findViewById(R.id.tv_automaticUpdates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutomaticUpdatesSettings();
            }
        });
        // The depth-unit tabs are labelled with fixed "ft" and "m" text, not string resources. The
        // tag, "feet" or "meter", is passed directly to Utility.setMapDepthUnit.
        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.depthUnitLayout).setVisibility(View.VISIBLE);

            mDepthUnit.setup();
            TabHost.TabSpec tab1dUnit = mDepthUnit.newTabSpec("feet");
            tab1dUnit.setContent(R.id.feet);
            tab1dUnit.setIndicator("ft");
            mDepthUnit.addTab(tab1dUnit);
            TabHost.TabSpec tab2dUnit = mDepthUnit.newTabSpec("meter");
            tab2dUnit.setContent(R.id.meter);
            tab2dUnit.setIndicator("m");
            mDepthUnit.addTab(tab2dUnit);

            // Any depth unit other than feet selects the meter tab.
            if (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)
                mDepthUnit.setCurrentTabByTag("feet");
            else
                mDepthUnit.setCurrentTabByTag("meter");
            for (int i = 0; i < mDepthUnit.getTabWidget().getChildCount(); i++) {
                mDepthUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                mDepthUnit.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

                TextView tv = (TextView) mDepthUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(mColorTextResID, null));
                tv.setTextSize(12);
                tv.setAllCaps(false);
                tv.setMaxLines(1);

            }

            mDepthUnit.getTabWidget().getChildAt(mDepthUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tv2 = (TextView) mDepthUnit.getTabWidget().getChildAt(mDepthUnit.getCurrentTab()).findViewById(android.R.id.title);
            tv2.setTextColor(Color.WHITE);
            tv2.setTextSize(12);
            tv2.setAllCaps(false);
            tv2.setMaxLines(1);
            mDepthUnit.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String arg0) {
                    int oldTab = mDepthUnit.getCurrentTab();
                    for (int i = 0; i < mDepthUnit.getTabWidget().getChildCount(); i++) {
                        mDepthUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                        TextView tv = (TextView) mDepthUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    }
                    mDepthUnit.getTabWidget().getChildAt(mDepthUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv2 = (TextView) mDepthUnit.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    tv2.setTextColor(Color.WHITE);
                    // Utility receives the tag string itself, so renaming the tags would change
                    // what it is given.
                    Utility.setMapDepthUnit(mDepthUnit.getCurrentTabTag());
                }
            });
        } else {
            v.findViewById(R.id.depthUnitLayout).setVisibility(View.GONE);
        }
        v.findViewById(R.id.ll_autoupdate_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutomaticUpdatesSettings();
            }
        });
        v.findViewById(R.id.ib_autoupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutomaticUpdatesSettings();
            }
        });


        mCopyrightField = (TextView) v.findViewById(R.id.textViewGlobalSettingsCopyright);
        String versionName = "";
        // If the package lookup fails the version becomes a single space, so the label still reads
        // as the app name followed by " V ".
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = " ";
        }
        String appName = "";

        // The app name comes from the "app_name" string found by name, and R.string.info_setting
        // formats it as its only argument.
        appName += getResources().getString(getResources().getIdentifier("app_name", "string", getActivity().getPackageName()));
        appName += " V" + versionName;
        String infotext = String.format(getResources().getString(R.string.info_setting), appName);
        mCopyrightField.setText(infotext);

        // Shown in every app type. Tab 0 is Fahrenheit and tab 1 Celsius.
        v.findViewById(R.id.temperatureunit_layout).setVisibility(View.VISIBLE);
        mTemperatureUnit_th = (TabHost)v.findViewById(R.id.temperatureUnit);

        // Firstly - Setup TabSpecs
        mTemperatureUnit_th.setup();

        // setup first tab and add it
        TabHost.TabSpec tab1TUnit = mTemperatureUnit_th.newTabSpec("Fahrenheit");
        tab1TUnit.setContent(R.id.fahrenheit);
        tab1TUnit.setIndicator(this.getString(R.string.fahrenheit_short));
        mTemperatureUnit_th.addTab(tab1TUnit);

        TabHost.TabSpec tab2TUnit = mTemperatureUnit_th.newTabSpec("Celsius");
        tab2TUnit.setContent(R.id.celsius);
        tab2TUnit.setIndicator(this.getString(R.string.celsius_short));
        mTemperatureUnit_th.addTab(tab2TUnit);

        if(Utility.getTemperatureUnit() == Utility.temperatureUnitEnum.FahrenheitTempUnit)
            mTemperatureUnit_th.setCurrentTab(0);
        else
            mTemperatureUnit_th.setCurrentTab(1);
        for (int i=0;i<mTemperatureUnit_th.getTabWidget().getChildCount();i++)
        {
            mTemperatureUnit_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mTemperatureUnit_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView) mTemperatureUnit_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }

        mTemperatureUnit_th.getTabWidget().getChildAt(mTemperatureUnit_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tvTemp = (TextView)mTemperatureUnit_th.getTabWidget().getChildAt(mTemperatureUnit_th.getCurrentTab()).findViewById(android.R.id.title);
        tvTemp.setTextColor(Color.WHITE);
        tvTemp.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tvTemp.setTextSize(12);
        tvTemp.setAllCaps(false);
        tvTemp.setMaxLines(1);
        mTemperatureUnit_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mTemperatureUnit_th.getCurrentTab();
                for (int i=0;i<mTemperatureUnit_th.getTabWidget().getChildCount();i++)
                {
                    mTemperatureUnit_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mTemperatureUnit_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                }
                mTemperatureUnit_th.getTabWidget().getChildAt(mTemperatureUnit_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView)mTemperatureUnit_th.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);
                tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                // oldTab holds the newly selected index, so 0 sets Fahrenheit and 1 sets Celsius.
                if(oldTab == 0)
                    Utility.setTemperatureUnit(Utility.temperatureUnitEnum.FahrenheitTempUnit);
                else
                    Utility.setTemperatureUnit(Utility.temperatureUnitEnum.CelsiusTempUnit);
            }
        });

        // Everything up to the matching else is built only outside TerraMap: safety depth, master
        // label, the data-layer switches and the fuel unit.
        if (!MobileAppConstants.APPTYPE.equals("TerraMap"))
        {
            v.findViewById(R.id.elevation_layout).setVisibility(View.GONE);
            v.findViewById(R.id.shadow_layout).setVisibility(View.GONE);
            v.findViewById(R.id.mlsOffset_layout).setVisibility(View.GONE);
            v.findViewById(R.id.separator_msl).setVisibility(View.GONE);
            // LakeMap and raster builds also hide safety depth and land, so mSafetyDepth stays
            // null for them.
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap")  ||  swRasters){
                v.findViewById(R.id.safety_layout).setVisibility(View.GONE);
                v.findViewById(R.id.elevation_layout).setVisibility(View.GONE);
                v.findViewById(R.id.shadow_layout).setVisibility(View.GONE);
                v.findViewById(R.id.land_layout).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.safety_layout).setVisibility(View.VISIBLE);
                mSafetyDepth = (EditText) v.findViewById(R.id.etGlobalSettingsSafetyDepth);
                mSafetyDepth.clearFocus();
                // A stored 0 is shown as an empty field, any other value as the number and unit.
                // The default 18 is in meters, like every stored value.
                float safe = mPrefs.getFloat("safety", 18f);
                String valueDisplay = "";
                if (safe != 0.0f) {
                    valueDisplay = Utility.depthStringNumber(mPrefs.getFloat("safety", 18f)) + " " + Utility.depthStringUnit();
                    mSafetyDepth.setText(Utility.spannableStringForUnits(valueDisplay, getContext()));
                } else {
                    mSafetyDepth.setText(null);
                }
                mInitialSafetyMeters = mPrefs.getFloat("safety", 18f);

                // Parses the text when focus leaves. The value is clamped, written back formatted,
                // stored in meters and announced.
                mSafetyDepth.setOnFocusChangeListener((view, focused) -> {
                    if (!focused) {
                        Float number = 0.0f;
                        if (mSafetyDepth.getText().toString().length() > 0) {
                            // Drops everything from the first space, which removes the unit suffix
                            // written by this code. Example: "12.5 ft" becomes "12.5".
                            String parsed = mSafetyDepth.getText().toString().replaceAll(" .*", "");

                            try {
                                // String.format uses the default locale and may write a decimal
                                // comma, so commas are turned into dots before parsing. Example:
                                // "2,5" becomes 2.5.
                                parsed = parsed.replace(",", ".");
                                number = Float.parseFloat(parsed);
                            } catch (Exception e) {
                                // On a parse failure the toast is shown and number stays 0, so 0
                                // is formatted, stored and announced.
                                Toast.makeText(getActivity(), R.string.not_a_number, Toast.LENGTH_LONG).show();
                            }
                            if (number == 0f)
                                number = 0.0f;
                            // Values between 0 and 1 are raised to 1. The upper limit is 18 in
                            // meters or 59 in feet. Example in meters: 25.5 becomes 18.0 and is
                            // shown as "18.0 m".
                            if (number < 1f && number > 0f)
                                number = 1.0f;
                            if (number > 18f && Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)
                                number = 18.0f;
                            if (number > 59f && Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)
                                number = 59.0f;
                            String valueDisplay2 = String.format("%.1f", number) + " " + Utility.depthStringUnit();
                            mSafetyDepth.setText(Utility.spannableStringForUnits(valueDisplay2, getContext()));
                            // number is in the display unit. Utility.depthMeter converts it, so
                            // the preference always holds meters.
                            mPrefs.edit().putFloat("safety", Utility.depthMeter(number)).apply();
                            changedSafetyDepthAction();

                        } else {
                            // An empty field is not stored. The previous value is shown again, or
                            // the field stays empty when that value is 0.
                            if (mPrefs.getFloat("safety", 18f) != 0.0f) {
                                mSafetyDepth.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(mPrefs.getFloat("safety", 18f)) + " " + Utility.depthStringUnit(), getContext()));
                            } else {
                                mSafetyDepth.setText(null);
                            }
                        }
                    }
                });
                // Handles Done, Next and Go the same way as focus loss, with one difference: a
                // result of 0 clears the field instead of showing "0.0".
                mSafetyDepth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                            Float number = 0.0f;
                            if (mSafetyDepth.getText().toString().length() > 0) {
                                String parsed = mSafetyDepth.getText().toString().replaceAll(" .*", "");

                                try {
                                    parsed = parsed.replace(",", ".");
                                    number = Float.parseFloat(parsed);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.not_a_number, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // With empty text the stored value is shown again and the action
                                // is consumed by returning true, so nothing is written.
                                mSafetyDepth.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(mPrefs.getFloat("safety", 18f)) + " " + Utility.depthStringUnit(), getContext()));
                                return true;
                            }
                            if (number == 0f)
                                number = 0.0f;
                            if (number < 1f && number > 0f)
                                number = 1.0f;
                            if (number > 18f && Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)
                                number = 18.0f;
                            if (number > 59f && Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)
                                number = 59.0f;
                            String valueDisplay2 = "";
                            if (number > 0.0f) {
                                valueDisplay2 = String.format("%.1f", number) + " " + Utility.depthStringUnit();
                                mSafetyDepth.setText(Utility.spannableStringForUnits(valueDisplay2, getContext()));
                            } else {
                                mSafetyDepth.setText(null);
                            }
                            mPrefs.edit().putFloat("safety", Utility.depthMeter(number)).apply();
                            changedSafetyDepthAction();
                        }
                        // Returning false lets the keyboard's default handling of the action go on
                        // after the value has been stored.
                        return false;
                    }
                });
            }
            Resources res = getResources();
            String mPackageName = getActivity().getPackageName();
            v.findViewById(R.id.ll_data_layer).setVisibility(View.VISIBLE);
            mMasterSettings_tv = (TextView)v.findViewById(R.id.tv_master_settings);
            res.getIdentifier("master_icon","drawable",mPackageName);
            // The Master label opens the purchase flow in both states. Only its text and color
            // show whether Master or Expert is active.
            if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                mMasterSettings_tv.setVisibility(View.VISIBLE);
                mMasterSettings_tv.setEnabled(true);
                mMasterSettings_tv.setText(R.string.master_active);
                mMasterSettings_tv.setTextColor(getResources().getColor(R.color.green_fluo));
                mMasterSettings_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMasterPurchase(getActivity(), false);
                    }
                });
            } else {
                mMasterSettings_tv.setText(R.string.master_purchase);
                mMasterSettings_tv.setEnabled(true);
                mMasterSettings_tv.setTextColor(getResources().getColor(R.color.blu_light));
                mMasterSettings_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMasterPurchase(getActivity(), false);
                    }
                });
            }




            // USACE-style rows appear only when HAS_EXTRA is "True" and a local product can be
            // bought. The switch is enabled only with Master, not with Expert.
            mUsace_sw = (Switch) v.findViewById(R.id.sw_usace);
            mUsace_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mUsace_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            if(mUsace_sw!= null) {
                if (MobileAppConstants.HAS_EXTRA.equals("True") && GECServer.get().isLocalProductPurchasable()) {
                    v.findViewById(R.id.ll_usace_selection).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ll_UsaceSettings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUsaceSettings();
                        }
                    });
                    v.findViewById(R.id.ib_UsaceSettings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUsaceSettings();
                        }
                    });
                    if (GECServer.get().isMasterPurchased()) {

                        // Shows checked only if the data was downloaded and the layer is on, so a
                        // layer that is on but not downloaded shows unchecked.
                        mUsace_sw.setChecked(mPrefs.getBoolean("usaceDownloadOn", false) && mPrefs.getBoolean("usaceIsOn", false));

                        mUsace_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Turning on before a download opens the settings and puts the
                                // switch back. That setChecked(false) comes back here with
                                // isChecked false, which stores usaceIsOn false and broadcasts.
                                if (isChecked && !mPrefs.getBoolean("usaceDownloadOn", false)) {
                                    startUsaceSettings();
                                    mUsace_sw.setChecked(false);
                                } else {
                                    mPrefs.edit().putBoolean("usaceIsOn", isChecked).apply();
                                    switchUsaceAction();
                                }
                            }
                        });
                        mUsace_sw.setEnabled(true);
                    } else {
                        mUsace_sw.setEnabled(false);
                    }
                } else {
                    // When local products are unavailable, the USACE row, the US-only row and the
                    // US data-layer block are all hidden.
                    v.findViewById(R.id.ll_usace_selection).setVisibility(View.GONE);
                    v.findViewById(R.id.ll_usonly_selection).setVisibility(View.GONE);
                    v.findViewById(R.id.ll_usa_data_layer).setVisibility(View.GONE);
                }
            }
            mSail250_sw = (Switch) v.findViewById(R.id.sw_sail250);
            mSail250_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mSail250_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            // The Sail250 row is shown only when GECServer allows it. Its switch reflects
            // Sail250Display only when Sail250Enabled is set, and is off otherwise.
            if(GECServer.get().isSail250Enableble()){
                v.findViewById(R.id.ll_sail250_layer).setVisibility(View.VISIBLE);
                v.findViewById(R.id.sail250_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSail250Settings();
                    }
                });
                v.findViewById(R.id.ib_sail250).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSail250Settings();
                    }
                });
                if(mPrefs.getBoolean("Sail250Enabled",false)){
                    mSail250_sw.setChecked(mPrefs.getBoolean("Sail250Display",false));
                } else {
                    mSail250_sw.setChecked(false);
                }
                mSail250_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes made by code, such as the receiver's refresh, return here
                        // without writing or broadcasting.
                        if (!buttonView.isPressed())
                            return;
                        // A touch that turns it on before Sail250 is enabled opens the settings
                        // instead and puts the switch back.
                        if (isChecked && !mPrefs.getBoolean("Sail250Enabled", false)) {
                            startSail250Settings();
                            mSail250_sw.setChecked(false);
                        } else {
                            mPrefs.edit().putBoolean("Sail250Display", isChecked).apply();
                            // Stores the display flag and posts Gec_Event_Sail250Changed with
                            // ADDRESS "CG_ENABLE_DISPLAY". The receiver then sets the switch from
                            // the same key.
                            switchSail250Action("CG_ENABLE_DISPLAY");
                        }

                    }
                });
            } else {
                v.findViewById(R.id.ll_sail250_layer).setVisibility(View.GONE);
            }
            // Same visibility and Master-only gate as the USACE row. The display state is stored
            // in CGData_on_off.
            mUscg_sw = (Switch) v.findViewById(R.id.sw_uscg);
            mUscg_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mUscg_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            if(mUscg_sw!= null){
                if (MobileAppConstants.HAS_EXTRA.equals("True") && GECServer.get().isLocalProductPurchasable()) {
                    v.findViewById(R.id.ll_uscg_selection).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ll_UscgSettings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUscgSettings();
                        }
                    });
                    v.findViewById(R.id.ib_UscgSettings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUscgSettings();
                        }
                    });
                    if (GECServer.get().isMasterPurchased()) {

                        mUscg_sw.setChecked(mPrefs.getBoolean("CGData_on_off", false));

                        mUscg_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Turning on requires USCGEnabled. Without it the settings open
                                // and the switch is put back.
                                if (isChecked && !mPrefs.getBoolean("USCGEnabled", false)) {
                                    startUscgSettings();
                                    mUscg_sw.setChecked(false);
                                } else {
                                    mPrefs.edit().putBoolean("CGData_on_off", isChecked).apply();
                                    // The preference is written on any change, but the broadcast
                                    // is sent only for a touch, so changes made by code update
                                    // storage without notifying.
                                    if (mUscg_sw.isPressed()) {
                                        switchUscgAction("CG_ENABLE_DISPLAY");
                                    }
                                }
                            }
                        });
                        mUscg_sw.setEnabled(true);
                    } else {
                        mUscg_sw.setEnabled(false);
                    }
                }  else {
                    v.findViewById(R.id.ll_uscg_selection).setVisibility(View.GONE);
                }
            }
            // The weather row is always visible here. Only the switch needs Master or Expert, and
            // the settings links work without it.
            mWeather_sw = (Switch) v.findViewById(R.id.sw_weather);
            mWeather_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mWeather_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            if(mWeather_sw!= null){
                v.findViewById(R.id.ll_weather_selection).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_WeatherSettings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWeatherSettings();
                    }
                });
                v.findViewById(R.id.ib_WeatherSettings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWeatherSettings();
                    }
                });
                tv_weather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWeatherSettings();
                    }
                });
                if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                    mWeather_sw.setChecked(mPrefs.getBoolean("WeatherDisplay", false));
                    mWeather_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning on while WeatherDisplay is false opens the weather settings
                            // and puts the switch back. The reverting call comes back here with
                            // isChecked false and stores false.
                            if (isChecked && !mPrefs.getBoolean("WeatherDisplay", false)) {
                                startWeatherSettings();
                                mWeather_sw.setChecked(false);
                            } else {
                                mPrefs.edit().putBoolean("WeatherDisplay", isChecked).apply();
                                switchWeatherAction();
                            }
                        }
                    });
                    mWeather_sw.setEnabled(true);

                } else {
                    mWeather_sw.setEnabled(false);
                }
            }
            // Weather buoys: with Master or Expert each change is stored and announced. Without
            // them a touch puts the switch back and shows the buoys purchase alert.
            mWeatherBuoys_sw = v.findViewById(R.id.sw_weatherbuoys);
            mWeatherBuoys_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mWeatherBuoys_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            if(mWeatherBuoys_sw!= null){
                v.findViewById(R.id.ll_weatherbuoys_selection).setVisibility(View.VISIBLE);

                if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                    mWeatherBuoys_sw.setChecked(mPrefs.getBoolean("WeatherBuoysDisplay", false));
                    mWeatherBuoys_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mPrefs.edit().putBoolean("WeatherBuoysDisplay", isChecked).apply();
                            switchWeatherBuoysAction();
                        }
                    });
                    mWeatherBuoys_sw.setEnabled(true);


                } else {
                     // Without a purchase, changes made by code are ignored, so only a touch leads
                     // to the alert.
                     mWeatherBuoys_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!buttonView.isPressed())
                                return;
                            mWeatherBuoys_sw.setChecked(false);
                            showWeatherBuoysNoMasterAlert();
                        }
                    });
                }
            }
            mRoutexplorer_sw = (Switch) v.findViewById(R.id.sw_routeexpl);
            mRoutexplorer_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mRoutexplorer_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            // The route-explorer settings links are bound whatever the purchase state. The switch
            // itself needs Master or Expert.
            v.findViewById(R.id.ib_routeexplSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRouteExplorerSettings();
                }
            });
            v.findViewById(R.id.tv_routeExplorer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRouteExplorerSettings();
                }
            });

            v.findViewById(R.id.ll_routeexplSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRouteExplorerSettings();
                }
            });
            if(mRoutexplorer_sw!= null){
                v.findViewById(R.id.ll_routeexpl_selection).setVisibility(View.VISIBLE);

                if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                    // Any change, whether touched or set by code, is stored and posts
                    // Gec_Event_RouteExplorerSwichChanged. The receiver then re-reads the same
                    // key.
                    mRoutexplorer_sw.setChecked(mPrefs.getBoolean("RouteExplorer_enabled", false));
                    mRoutexplorer_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mPrefs.edit().putBoolean("RouteExplorer_enabled", isChecked).apply();
                            switchRouteExplorerAction();
                        }
                    });
                    mRoutexplorer_sw.setEnabled(true);


                } else {
                    mRoutexplorer_sw.setEnabled(false);
                }
            } else {
                v.findViewById(R.id.ll_routeexpl_selection).setVisibility(View.GONE);

            }
            // The AIS links work without a purchase. The switch is enabled only with Master or
            // Expert.
            mAIS_sw = (Switch) v.findViewById(R.id.sw_ais);
            mAIS_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mAIS_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            if(mAIS_sw!= null){
                v.findViewById(R.id.ll_ais).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_ais_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAISSettings();
                    }
                });
                v.findViewById(R.id.ib_ais_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAISSettings();
                    }
                });
                v.findViewById(R.id.tv_ais).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAISSettings();
                    }
                });
                if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                    Log.d("GlobalSettingsFragment", "Status ais " + mPrefs.getBoolean("gec_ais_ison",false)+mPrefs.getBoolean("gec_ais_overlay",true));
                    mAIS_sw.setChecked(mPrefs.getBoolean("gec_ais_ison",false) && mPrefs.getBoolean("gec_ais_overlay", true));
                    mAIS_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning the overlay on requires AIS itself to be on (gec_ais_ison).
                            // Otherwise the AIS settings open and the switch is put back.
                            if (isChecked && !mPrefs.getBoolean("gec_ais_ison", false)) {
                                startAISSettings();
                                mAIS_sw.setChecked(false);
                            } else {
                                // Only the overlay flag is written here. gec_ais_ison is changed
                                // elsewhere, through the AIS settings.
                                mPrefs.edit().putBoolean("gec_ais_overlay", isChecked).apply();
                                switchAISAction();
                            }
                        }
                    });
                    mAIS_sw.setEnabled(true);


                } else {
                    mAIS_sw.setEnabled(false);
                }

            } else {
                v.findViewById(R.id.ll_ais).setVisibility(View.GONE);

            }
            // Three targets open the WiFi settings. The switch needs Master or Expert.
            mWiFi_sw = (Switch) v.findViewById(R.id.sw_wifi_connections);
            mWiFi_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mWiFi_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

            if (mWiFi_sw != null) {
                v.findViewById(R.id.ll_wifi_connection).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_wifi_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWiFiSettings();
                    }
                });
                v.findViewById(R.id.layer_wifi_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWiFiSettings();
                    }
                });
                v.findViewById(R.id.ib_wifi_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWiFiSettings();
                    }
                });
                if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
                    mWiFi_sw.setChecked(mPrefs.getBoolean("wifiConnectionsOn",false));
                    mWiFi_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Both branches store isChecked, and every change, touched or set by
                            // code, posts Gec_Event_ExternalConnectionsSettingsChanged.
                            if(isChecked){
                                mPrefs.edit().putBoolean("wifiConnectionsOn", isChecked).apply();
                            } else {
                                mPrefs.edit().putBoolean("wifiConnectionsOn", isChecked).apply();
                            }
                            switchWifiAction();
                        }
                    });
                    mWiFi_sw.setEnabled(true);

                } else {
                    mWiFi_sw.setEnabled(false);
                }
            } else {
                v.findViewById(R.id.ll_wifi_connection).setVisibility(View.GONE);
            }
            // Fuel unit exists only outside TerraMap. Tab 0 is gallons and tab 1 litres, and any
            // unit other than gallon selects litres.
            v.findViewById(R.id.fuelunit_layout).setVisibility(View.VISIBLE);
            mFuelUnit = (TabHost)v.findViewById(R.id.fuelUnit);

            // Firstly - Setup TabSpecs
            mFuelUnit.setup();

            // setup first tab and add it
            TabHost.TabSpec tab1Fuel = mFuelUnit.newTabSpec("Gallon");
            tab1Fuel.setContent(R.id.gallon);
            tab1Fuel.setIndicator(this.getString(R.string.gallon));
            mFuelUnit.addTab(tab1Fuel);

            TabHost.TabSpec tab2Fuel = mFuelUnit.newTabSpec("Litre");
            tab2Fuel.setContent(R.id.litre);
            tab2Fuel.setIndicator(this.getString(R.string.litre));
            mFuelUnit.addTab(tab2Fuel);

            if(Utility.getFuelUnit() == Utility.fuelUnitEnum.fuelUnitGallon)
                mFuelUnit.setCurrentTab(0);
            else
                mFuelUnit.setCurrentTab(1);
            for (int i=0;i<mFuelUnit.getTabWidget().getChildCount();i++)
            {
                mFuelUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                mFuelUnit.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

                TextView tv = (TextView) mFuelUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(mColorTextResID, null));
                tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                tv.setTextSize(12);
                tv.setAllCaps(false);
                tv.setMaxLines(1);

            }

            mFuelUnit.getTabWidget().getChildAt(mFuelUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tv2 = (TextView)mFuelUnit.getTabWidget().getChildAt(mFuelUnit.getCurrentTab()).findViewById(android.R.id.title);
            tv2.setTextColor(Color.WHITE);
            tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv2.setTextSize(12);
            tv2.setAllCaps(false);
            tv2.setMaxLines(1);

            mFuelUnit.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String arg0) {
                    int oldTab=mFuelUnit.getCurrentTab();
                    for (int i=0;i<mFuelUnit.getTabWidget().getChildCount();i++)
                    {
                        mFuelUnit.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                        TextView tv = (TextView) mFuelUnit.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        tv.setTextColor(getResources().getColor(mColorTextResID, null));
                        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                    }
                    mFuelUnit.getTabWidget().getChildAt(mFuelUnit.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv2 = (TextView)mFuelUnit.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    tv2.setTextColor(Color.WHITE);
                    tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                    // oldTab is the newly selected index, so 0 stores gallons.
                    if(oldTab == 0)
                        Utility.setFuelUnit(Utility.fuelUnitEnum.fuelUnitGallon);
                    else
                        Utility.setFuelUnit(Utility.fuelUnitEnum.fuelUnitLiters);
                }
            });
        } else {
            // The TerraMap branch hides the data layers, fuel, safety and land, and gives the boat
            // row its TerraMap title.
            v.findViewById(R.id.ll_data_layer).setVisibility(View.GONE);
            v.findViewById(R.id.ll_usace_selection).setVisibility(View.GONE);
            v.findViewById(R.id.ll_usa_data_layer).setVisibility(View.GONE);
            v.findViewById(R.id.ll_usonly_selection).setVisibility(View.GONE);
            v.findViewById(R.id.fuelunit_layout).setVisibility(View.GONE);
            v.findViewById(R.id.safety_layout).setVisibility(View.GONE);
            v.findViewById(R.id.land_layout).setVisibility(View.GONE);
            TextView mtitle = (TextView)v.findViewById(R.id.tv_globalsettings_myboattitle);
            mtitle.setText(this.getString(R.string.myboat_label_terra));
        }

        // Tab 0 "Second" and tab 1 "Minute". The stored preference holds the tag text itself, with
        // "Second" as the default.
        mCoordinate = (TabHost)v.findViewById(R.id.coordinate_tab);

        mCoordinate.setup();

        // setup first tab and add it
        TabHost.TabSpec tab1Coord = mCoordinate.newTabSpec("Second");
        tab1Coord.setContent(R.id.secondTab);
        tab1Coord.setIndicator(this.getString(R.string.coordinates_second));
        mCoordinate.addTab(tab1Coord);

        TabHost.TabSpec tab2Coord = mCoordinate.newTabSpec("Minute");
        tab2Coord.setContent(R.id.minuteTab);
        tab2Coord.setIndicator(this.getString(R.string.coordinates_minute));
        mCoordinate.addTab(tab2Coord);

        mCoordinate.setCurrentTabByTag(mPrefs.getString("Seconds", "Second"));
        for (int i=0;i<mCoordinate.getTabWidget().getChildCount();i++)
        {
            mCoordinate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mCoordinate.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView  tv = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tvCoord = (TextView)mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).findViewById(android.R.id.title);
        tvCoord.setTextColor(Color.WHITE);
        tvCoord.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tvCoord.setTextSize(12);
        tvCoord.setAllCaps(false);
        tvCoord.setMaxLines(1);
        mCoordinate.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mCoordinate.getCurrentTab();
                for (int i=0;i<mCoordinate.getTabWidget().getChildCount();i++)
                {
                    mCoordinate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                }
                mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView)mCoordinate.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);
                tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                // oldTab is the newly selected index. The tab tag is written back under the
                // "Seconds" key.
                if(oldTab == 0)
                   mPrefs.edit().putString("Seconds", "Second").apply();
                else
                   mPrefs.edit().putString("Seconds", "Minute").apply();

                // Only AquaMap asks AC2ServerManager to refresh its user settings after the
                // coordinate format changes, and only if the manager exists.
                if ((MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap"))) {
                    if (AC2ServerManager.get() != null) AC2ServerManager.get().refreshUserSettings();
                }
            }
        });

        // gec_compass_type 1 selects Magnetic. Any other value, including a missing key, selects
        // True.
        mCompass_th = (TabHost)v.findViewById(R.id.compasstype_tab);

        // Firstly - Setup TabSpecs
        mCompass_th.setup();

        // setup first tab and add it
        TabHost.TabSpec tab1Compass = mCompass_th.newTabSpec("True");
        tab1Compass.setContent(R.id.trueCompassTab);
        tab1Compass.setIndicator(this.getString(R.string.vera));
        mCompass_th.addTab(tab1Compass);

        TabHost.TabSpec tab2Compass = mCompass_th.newTabSpec("Magnetic");
        tab2Compass.setContent(R.id.magneticCompassTab);
        tab2Compass.setIndicator(this.getString(R.string.magn));
        mCompass_th.addTab(tab2Compass);

        String vers = mPrefs.getInt("gec_compass_type",0) == 1 ? "Magnetic" : "True";
        mCompass_th.setCurrentTabByTag(vers);
        for (int i=0;i<mCompass_th.getTabWidget().getChildCount();i++)
        {
            mCompass_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mCompass_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView)mCompass_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mCompass_th.getTabWidget().getChildAt(mCompass_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tvCompass = (TextView)mCompass_th.getTabWidget().getChildAt(mCompass_th.getCurrentTab()).findViewById(android.R.id.title);
        tvCompass.setTextColor(Color.WHITE);
        tvCompass.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tvCompass.setTextSize(12);
        tvCompass.setAllCaps(false);
        tvCompass.setMaxLines(1);
        mCompass_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab=mCompass_th.getCurrentTab();
                for (int i=0;i<mCompass_th.getTabWidget().getChildCount();i++)
                {
                    mCompass_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView)mCompass_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

                }
                mCompass_th.getTabWidget().getChildAt(mCompass_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView)mCompass_th.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);
                tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                if(oldTab == 0)
                    mPrefs.edit().putInt("gec_compass_type",0).apply();
                else
                    mPrefs.edit().putInt("gec_compass_type",1).apply();
                // Posted after every compass change so listeners re-read gec_compass_type.
                Intent intent = new Intent("gec_change_compass_type");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });


        // msl_offsetaltitude 1 selects "On" and anything else "Off". The listener maps tab 0 to 1
        // and tab 1 to 0.
        mOffset_th = (TabHost)v.findViewById(R.id.offsetType_tab);

        // Setup TabSpecs
        mOffset_th.setup();

        // setup first tab and add it
        TabHost.TabSpec tab1Offset = mOffset_th.newTabSpec("On");
        tab1Offset.setContent(R.id.trueOffsetTab);
        tab1Offset.setIndicator(getResources().getString(R.string.on));
        mOffset_th.addTab(tab1Offset);

        TabHost.TabSpec tab2Offset = mOffset_th.newTabSpec("Off");
        tab2Offset.setContent(R.id.falseOffsetTab);
        tab2Offset.setIndicator(getResources().getString(R.string.off));
        mOffset_th.addTab(tab2Offset);

        String offset = mPrefs.getInt("msl_offsetaltitude",0) == 1 ? "On" : "Off";
        mOffset_th.setCurrentTabByTag(offset);
        for (int i=0;i<mOffset_th.getTabWidget().getChildCount();i++)
        {
            mOffset_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mOffset_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

            TextView tv = (TextView)mOffset_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID, null));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));

            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);

        }
        mOffset_th.getTabWidget().getChildAt(mOffset_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tvOffset = (TextView)mOffset_th.getTabWidget().getChildAt(mOffset_th.getCurrentTab()).findViewById(android.R.id.title);
        tvOffset.setTextColor(Color.WHITE);
        tvOffset.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tvOffset.setTextSize(12);
        tvOffset.setAllCaps(false);
        tvOffset.setMaxLines(1);
        mOffset_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                int oldTab = mOffset_th.getCurrentTab();
                for (int i=0;i<mOffset_th.getTabWidget().getChildCount();i++)
                {
                    mOffset_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView)mOffset_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(mColorTextResID, null));
                    tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                }
                mOffset_th.getTabWidget().getChildAt(mOffset_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv2 = (TextView)mOffset_th.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                tv2.setTextColor(Color.WHITE);
                tv2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
                if(oldTab == 0)
                    mPrefs.edit().putInt("msl_offsetaltitude",1).apply();
                else
                    mPrefs.edit().putInt("msl_offsetaltitude",0).apply();
            }
        });

        // The text reflects the login state when the view is built. The login receiver does not
        // change it.
        mLoginOrImportText = (TextView) v.findViewById(R.id.textViewLoginOrImport);
        if(!GECServer.get().isUserLoggedIn())
            mLoginOrImportText.setText(getString(R.string.gec_account_login));
        else
            mLoginOrImportText.setText(getString(R.string.gec_account_access));

        // The row, button and label all open the login page, which needs a network connection.
        v.findViewById(R.id.ll_gecaccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginSite();
            }
        });

        v.findViewById(R.id.buttonLoginOrImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginSite();
            }
        });
        v.findViewById(R.id.tv_gecAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginSite();
            }
        });

        mTileSizeField = (TextView) v.findViewById(R.id.textViewGlobalSettingsTileSize);
        // The size is read once when the view is built. The reset button starts enabled only if it
        // is above zero.
        long size = GECTileManager.calculateTilesSize();
        String sizestr = Utility.formatMemorySize(size);
        mTileSizeField.setText(sizestr);

        mTileResetButton = (Button) v.findViewById(R.id.buttonGlobalSettingsTileReset);
        if(size > 0){
            mTileResetButton.setEnabled(true);
        } else
            mTileResetButton.setEnabled(false);
        mTileResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.map_delete_all_quest).setTitle(R.string.mappe_scaricate);
                builder.setPositiveButton(R.string.map_delete_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes all downloaded tiles, resets smart routing with no argument and
                        // broadcasts Gec_Event_ResetTiles, then shows "0" and disables the button
                        // until the view is rebuilt.
                        GECTileManager.get().deleteAllDownloadedTiles();
                        SmartRoutingManager.get().resetSmartRouting(null);
                        sendMessage();
                        mTileSizeField.setText("0");
                        mTileResetButton.setEnabled(false);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Bundled builds hide the downloaded-maps block, so the reset control is not shown.
        if(GECBundleHelper.getInstance().IsBundle()){
            v.findViewById(R.id.downloaded_map_layout).setVisibility(View.GONE);
        }

        // The label and the envelope button both post the support-mail broadcast.
        mTv_contactUs= (TextView)v.findViewById(R.id.tv_contact_us);
        mTv_contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailAction();
            }
        });
        mEmailButton = (ImageButton) v.findViewById(R.id.imageButtonGlobalSettingsEmail);
        mEmailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendEmailAction();
            }
        });

        mRestorePurchases = (TextView) v.findViewById(R.id.tv_settings_restorepurchases);
        // The restore link is hidden only when both ISINAPP and INAPP_PRO are not "True". With
        // INAPP_PRO the block below may hide it again.
        if(!MobileAppConstants.ISINAPP.equalsIgnoreCase("True") && ! MobileAppConstants.INAPP_PRO.equals("True")) {
            mRestorePurchases.setVisibility(View.GONE);
        } else {
            mRestorePurchases.setVisibility(View.VISIBLE);
            mRestorePurchases.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restorePurchases();
                }
            });
        }
        if(MobileAppConstants.INAPP_PRO.equals("True")) {
            v.findViewById(R.id.inapppro_layout).setVisibility(View.VISIBLE);
            mUpgradeToPro = (Button) v.findViewById(R.id.buttonGlobalSettingsUpdradeToPro);
            // When pro is already owned, the button shows the done text and the restore link and
            // its row are hidden.
            if(GECServer.get().isProVersion()) {
                mUpgradeToPro.setText(R.string.proversion_done);
                mRestorePurchases.setVisibility(View.GONE);
                v.findViewById(R.id.ll_restorePurchase).setVisibility(View.GONE);
            } else {
                mUpgradeToPro.setText(R.string.proversion_button);
                mRestorePurchases.setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_restorePurchase).setVisibility(View.VISIBLE);
            }
            mUpgradeToPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upgrade button does something only when pro is missing, and then sends
                    // the pro-limits broadcast.
                    if (!GECServer.get().isProVersion()) {
                        sendProLimitsExceeded();
                    }
                }
            });
        }

        // The anchor alarm, auto-routing, AC, WG, Bob and CSB rows are built only outside
        // TerraMap. TerraMap hides the anchor and routing layers again further down.
        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.ll_anchor_layer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.anchor_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.anchor_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAnchorSettings();
                }
            });

            v.findViewById(R.id.buttonAnchorSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAnchorSettings();
                }
            });
            mAA_sw = (Switch) v.findViewById(R.id.sw_anchoral);
            // The anchor switch is wired only when the view exists and AnchorAlarmManager is
            // available. Otherwise it keeps the layout's state.
            if(mAA_sw != null && AnchorAlarmManager.get() != null) {
                mAA_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
                mAA_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
                boolean isActive = AnchorAlarmManager.get().anchorActive();
                mAA_sw.setChecked(isActive);
                mAA_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {

                            // On Android 13 and later, notification permission is needed before
                            // arming. If requestServicePermission returns true, the switch is put
                            // back and the user must try again after answering.
                            if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                if(requestServicePermission()){
                                        mAA_sw.setChecked(false);
                                    return;
                                }
                            }

                            // Arming without a stored anchor position opens the anchor settings.
                            // The reverting setChecked(false) comes back here and calls
                            // setAnchorActive(false).
                            if (AnchorAlarmManager.get().anchorPos() == null) {
                                startAnchorSettings();
                                mAA_sw.setChecked(false);
                                return;
                            }
                            AnchorAlarmManager.get().setAnchorActive(isChecked);
                        } else {
                            AnchorAlarmManager.get().setAnchorActive(isChecked);
                        }
                    }
                });
            }
            mAutoRouting_sw = (Switch) v.findViewById(R.id.sw_autorouting);
            mAutoRouting_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mAutoRouting_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            // Defaults to on when routemanager_enable is missing.
            mAutoRouting_sw.setChecked(mPrefs.getBoolean("routemanager_enable", true));
            // No isPressed guard, so setChecked from the receiver also runs this listener when the
            // state really changes. Turning on sets auto edit mode, and turning off closes the
            // route planner.
            mAutoRouting_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(SmartRoutingManager.get() != null) {
                    if (isChecked) {
                        SmartRoutingManager.get().setEnableSmartrouting(true);
                        RouteManager.get().setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);
                    } else {
                        SmartRoutingManager.get().setEnableSmartrouting(false);
                        sendCloseRoutePlanner();
                    }

                    // The route stops are recomputed and the toggle broadcast is sent after either
                    // branch, even when SmartRoutingManager is missing.
                    RouteManager.get().setCurrentRouteListStops();
                }
                sendEnableSmartRoutingFunction();
            });


            // The button, label and layer row all open smart-routing settings flagged as called
            // from here.
            v.findViewById(R.id.buttonRoutingSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoRoutingSettings();
                }
            });
            v.findViewById(R.id.tv_routeplanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoRoutingSettings();
                }
            });
            v.findViewById(R.id.autorouting_layer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoRoutingSettings();
                }
            });

            v.findViewById(R.id.ac_layout).setVisibility(View.VISIBLE);
            mAC_sw = (Switch) v.findViewById(R.id.sw_ac);
            if (mAC_sw!= null) {
                mAC_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
                mAC_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

                v.findViewById(R.id.ll_SettingsAC).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startACSettings();
                    }
                });
                v.findViewById(R.id.buttonACSettings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startACSettings();
                    }
                });
                v.findViewById(R.id.tv_ac).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startACSettings();
                    }
                });

                // Shows the stored ac_show flag. Only a touch reaches the logic below.
                mAC_sw.setChecked(mPrefs.getBoolean("ac_show", false));
                mAC_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!buttonView.isPressed())
                            return;
                        // Turning on is stored only when AC2 data is ready. Otherwise the AC
                        // settings open and the switch is put back without a write.
                        if (isChecked) {
                            if(!AC2ServerManager.get().dataReady()) {
                                startACSettings();
                                mAC_sw.setChecked(false);
                            } else
                                mPrefs.edit().putBoolean("ac_show", isChecked).apply();
                        } else
                            mPrefs.edit().putBoolean("ac_show", isChecked).apply();
                        // Broadcasts after every touch, including a reverted one. The receiver
                        // then sets the switch from ac_show.
                        switchACAction();
                    }
                });
            }

            // Same pattern as AC: only a touch is handled, turning on needs WGServerManager data,
            // and Gec_Event_WGChanged is posted either way.
            v.findViewById(R.id.wg_layout).setVisibility(View.VISIBLE);
            mWG_sw = (Switch) v.findViewById(R.id.sw_wwg);
            if(mWG_sw!= null) {
                mWG_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
                mWG_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));

                v.findViewById(R.id.ll_SettingsWG).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWGSettings();
                    }
                });
                v.findViewById(R.id.buttonWGSettings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWGSettings();
                    }
                });
                v.findViewById(R.id.tv_waterwayguide).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWGSettings();
                    }
                });


                mWG_sw.setChecked(mPrefs.getBoolean("wg_show", false));
                mWG_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!buttonView.isPressed())
                            return;
                        if (isChecked) {
                            if(!WGServerManager.get().dataReady()) {
                                startWGSettings();
                                mWG_sw.setChecked(false);
                            } else
                                mPrefs.edit().putBoolean("wg_show", isChecked).apply();
                        } else
                            mPrefs.edit().putBoolean("wg_show", isChecked).apply();
                        switchWGAction();
                    }
                });
            }

            // The Bob row depends on isUsacePurchasable. When it is false the row and its
            // separator are hidden, and mBob_sw stays null.
            if(GECServer.get() != null && GECServer.get().isUsacePurchasable()) {
                mBobTracks_ll = (LinearLayout) v.findViewById(R.id.ll_bob);
                mBobTracks_ll.setVisibility(View.VISIBLE);
                mBobTracks_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the folder from the row needs a login. The separate settings
                        // button below opens it without that check.
                        if(!GECServer.get().isUserLoggedIn()) {
                            sendAlertLoginRequired();
                            return;
                        }
                        startBobPublicFolder();
                    }
                });
                v.findViewById(R.id.ll_bob_settings_separator).setVisibility(View.VISIBLE);

                v.findViewById(R.id.btn_bob_settingss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBobPublicFolder();
                    }
                });




                mBob_sw = (Switch) v.findViewById(R.id.sw_bob_settings);
                mBob_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
                mBob_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
                // Checked when the fixed folder "trackshare01" is enabled for the user.
                mBob_sw.setChecked(GECAccountFolderManager.get(getActivity()).isUserEnabled("trackshare01"));
                mBob_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(!buttonView.isPressed())
                            return;
                        if(isChecked) {
                            // Enabling needs a login and at least one external data file in the
                            // folder. If one is missing, the alert or the folder list opens and
                            // the switch is put back.
                            if(!GECServer.get().isUserLoggedIn()) {
                                sendAlertLoginRequired();
                                mBob_sw.setChecked(false);
                                return;
                            }
                            if(UserDatabaseHelper.get(GlobalSettingsFragment.this.getActivity()).findExternalUserDataFileByUser("trackshare01").size() == 0) {
                                startBobPublicFolder();
                                mBob_sw.setChecked(false);
                                return;
                            }
                            // Only the folder manager is updated here, with no broadcast.
                            GECAccountFolderManager.get(GlobalSettingsFragment.this.getActivity()).setUserEnabled("trackshare01", true);
                        } else
                            GECAccountFolderManager.get(GlobalSettingsFragment.this.getActivity()).setUserEnabled("trackshare01", false);

                    }
                });
            } else {
                v.findViewById(R.id.ll_bob).setVisibility(View.GONE);
                v.findViewById(R.id.ll_bob_settings_separator).setVisibility(View.GONE);
            }

            // Four targets open CSB settings.
            v.findViewById(R.id.csb_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ll_settings_csb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCsbSettings();
                }
            });
            v.findViewById(R.id.tv_settings_csb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCsbSettings();
                }
            });
            v.findViewById(R.id.ib_settings_csb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCsbSettings();
                }
            });
            v.findViewById(R.id.tv_csb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCsbSettings();
                }
            });
        }

        // The tides row exists only when HAS_TIDES is "True". Otherwise it is hidden and mSwitchTC
        // stays null.
        if(MobileAppConstants.HAS_TIDES.equals("True")) {
            v.findViewById(R.id.tc_layout).setVisibility(View.VISIBLE);
            mSwitchTC = (Switch) v.findViewById(R.id.tc_switch);
            mSwitchTC.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mSwitchTC.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            mSwitchTC.setChecked(mPrefs.getBoolean("tc_show", false));
            mSwitchTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every change, touched or set by code, goes to switchTCAction. Turning off
                    // also clears the tide markers.
                    switchTCAction();
                }
            });
        }
        else v.findViewById(R.id.tc_layout).setVisibility(View.GONE);


        v.findViewById(R.id.rastersOptional_layout);
        // TerraMap hides the optional-rasters row but still wires its switch below, since the
        // switch is looked up whatever the app type.
        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.rastersOptional_layout).setVisibility(View.GONE);
            v.findViewById(R.id.ll_anchor_layer).setVisibility(View.GONE);
            v.findViewById(R.id.ll_autorouting_layer).setVisibility(View.GONE);

        }
        mSwitchRasters = (Switch) v.findViewById(R.id.rastersOptional_switch);
        mSwitchRasters.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        mSwitchRasters.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        // Each change writes gec.map.optionalrasters and posts Gec_Event_RastersOptionalDrawing
        // right away.
        mSwitchRasters.setChecked(mPrefs.getBoolean("gec.map.optionalrasters", false));
        mSwitchRasters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchRastersOptionAction();
            }
        });


        // Found with a null check. When present, every change writes settings_hidebuttons and
        // posts Gec_HideButtons_changed.
        mHideButtons_sw = (Switch) v.findViewById(R.id.sw_settings_hidebuttons);
        if(mHideButtons_sw != null) {
            mHideButtons_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mHideButtons_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            mHideButtons_sw.setChecked(mPrefs.getBoolean("settings_hidebuttons", false));
            mHideButtons_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchHideButtons();
                }
            });
        }
        // Every change writes screen_timeout and posts Gec_Screen_Timeout. refreshSwitch can set
        // it back from storage.
        mSwitchScreen = (Switch) v.findViewById(R.id.screen_switch);
        mSwitchScreen.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        mSwitchScreen.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        mSwitchScreen.setChecked(mPrefs.getBoolean("screen_timeout", false));
        mSwitchScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchScreenTimeout();
            }
        });

        // Live sharing is available in all app types. Its three links ask for notification
        // permission before opening the settings.
        mLS_sw = (Switch) v.findViewById(R.id.sw_livesharing);
        if(mLS_sw != null) {
            mLS_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
            mLS_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
            v.findViewById(R.id.ll_settings_ls).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without notification permission the settings screen is not opened. The
                    // switch is unchecked when requestServicePermission returns true.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            if(requestServicePermission()){
                                mLS_sw.setChecked(false);
                            }
                            return;
                        }
                        startLSSettings();
                    } else
                        startLSSettings();

                }
            });
            v.findViewById(R.id.ib_settings_livesharing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            if(requestServicePermission()){
                                mLS_sw.setChecked(false);
                            }
                            return;
                        }
                        startLSSettings();
                    } else
                        startLSSettings();

                }
            });
            v.findViewById(R.id.tv_livesharing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            if(requestServicePermission()){
                                mLS_sw.setChecked(false);
                            }
                            return;
                        }
                        startLSSettings();
                    } else
                        startLSSettings();

                }
            });

            // The initial state uses the same rule as the receiver, with an extra null check on
            // FriendsManager.
            if (FriendsManager.get()!=null && FriendsManager.get().getIsActive()) {
                if (FriendsManager.get().getDrawingStatus().equals(Friend.FriendType.FriendsNone))
                    mLS_sw.setChecked(false);
                else
                    mLS_sw.setChecked(true);
            } else {
                mLS_sw.setChecked(false);
            }
            mLS_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes made by code, such as the receiver's refresh, stop here and do not
                    // send Gec_Event_LiveSharing_changed.
                    if (!buttonView.isPressed())
                        return;
                    if (isChecked) {
                        // requestServicePermission is called only when the release is Android 13
                        // or later and permission is missing, because && stops at the first false.
                        if (Build.VERSION.SDK_INT >= 33
                                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                                && requestServicePermission()) {
                            mLS_sw.setChecked(false);
                            return;
                        }
                        // When live sharing is inactive the settings open and the switch is put
                        // back. When active, the last drawing status is restored.
                        if (!FriendsManager.get().getIsActive()) {
                            startLSSettings();
                            mLS_sw.setChecked(false);
                        } else
                            FriendsManager.get().setDrawingStatus(FriendsManager.get().getLastDrawingStatus());
                    } else {
                        FriendsManager.get().setDrawingStatus(Friend.FriendType.FriendsNone);
                    }

                    // Sent after every touch, including one that was put back.
                    switchLSAction();
                }
            });
        }

        // The disclaimer and EULA pages open in SettingsShowWebSiteFragment. Terms and privacy
        // open in an external viewer.
        v.findViewById(R.id.tv_settings_disclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTerminiUso();
            }
        });
        v.findViewById(R.id.tv_settings_eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushEula();
            }
        });
        // TerraMap hides the EULA link and its row.
        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.tv_settings_eula).setVisibility(View.GONE);
            v.findViewById(R.id.ll_settings_eula).setVisibility(View.GONE);
        }
        v.findViewById(R.id.tv_settings_termsandconditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTermsConditions();
            }
        });
        v.findViewById(R.id.tv_settings_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushPrivacy();
            }
        });



        // Called last, after every view has been wired. getView works here because onCreateView
        // has already returned.
        setAccessibilitySectorSettings();
    }

    /**
     * Gives the section anchors a transition name and a content description from string resources.
     * TerraMap swaps its own strings in for the help and boat rows.
     */
    private void setAccessibilitySectorSettings() {

        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            getView().findViewById(R.id.tv_settings_gotohelp).setTransitionName(getString(R.string.tutorial_help_section));
            getView().findViewById(R.id.tv_settings_gotohelp).setContentDescription(getString(R.string.Tutorial_help_title));
        } else {
            getView().findViewById(R.id.tv_settings_gotohelp).setTransitionName(getString(R.string.tutorial_help_section_terra));
            getView().findViewById(R.id.tv_settings_gotohelp).setContentDescription(getString(R.string.tutorial_help_title_terra));
        }

        getView().findViewById(R.id.iv_store).setTransitionName(getString(R.string.tutorial_store_section));
        getView().findViewById(R.id.iv_store).setContentDescription(getString(R.string.charts_store));
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            getView().findViewById(R.id.iv_myBoat).setTransitionName(getString(R.string.tutorial_boat_section));
            getView().findViewById(R.id.iv_myBoat).setContentDescription(getString(R.string.myboat_label));
        } else {
            getView().findViewById(R.id.iv_myBoat).setTransitionName(getString(R.string.tutorial_profil_section));
            getView().findViewById(R.id.iv_myBoat).setContentDescription(getString(R.string.myboat_label_terra));
        }
        getView().findViewById(R.id.iv_anchorAlarm).setTransitionName(getString(R.string.tutorial_anchor_alarm_section));
        getView().findViewById(R.id.iv_anchorAlarm).setContentDescription(getString(R.string.anchor_label));
        getView().findViewById(R.id.iv_overlay).setTransitionName(getString(R.string.tutorial_overlay_section));
        getView().findViewById(R.id.iv_overlay).setContentDescription(getString(R.string.tutorial_overlay_title));

        getView().findViewById(R.id.iv_mastet_title).setTransitionName(getString(R.string.tutorial_master_section));
        getView().findViewById(R.id.iv_mastet_title).setContentDescription(getString(R.string.tutorial_master_title));
        getView().findViewById(R.id.iv_community_title).setTransitionName(getString(R.string.tutorial_communities_section));
        getView().findViewById(R.id.iv_community_title).setContentDescription(getString(R.string.tutorial_communities_title));
        getView().findViewById(R.id.iv_map_customization).setTransitionName(getString(R.string.tutorial_map_customization_section));
        getView().findViewById(R.id.iv_map_customization).setContentDescription(getString(R.string.tutorial_map_customization_title));
        getView().findViewById(R.id.iv_unit_title).setTransitionName(getString(R.string.tutorial_units_section));
        getView().findViewById(R.id.iv_unit_title).setContentDescription(getString(R.string.tutorial_units_title));
        getView().findViewById(R.id.iv_general_section).setTransitionName(getString(R.string.tutorial_general_section));
        getView().findViewById(R.id.iv_general_section).setContentDescription(getString(R.string.tutorial_general_title));
        mHideText.setTransitionName(getString(R.string.tutorial_ui_settings_section));
        mHideText.setContentDescription(getString(R.string.tutorial_ui_settings_title));
        tv_disclaimer.setTransitionName(getString(R.string.tutorial_setting_disclaimer));
        tv_disclaimer.setContentDescription(getString(R.string.settaggi));

    }

    /**
     * Stores draw_markernames from m_sw_MarkersNames and posts Gec_Event_ChangeDrawMarkerNames.
     */
    private void DrawMarkerNamesAction() {

        if (m_sw_MarkersNames.isChecked()) {
            mPrefs.edit().putBoolean("draw_markernames", true).apply();
        } else {
            mPrefs.edit().putBoolean("draw_markernames", false).apply();
        }

        Intent intent = new Intent("Gec_Event_ChangeDrawMarkerNames");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

    }

    /**
     * Posts routemanager_enable_toogle. The receiver listens for the separate
     * routemanager_enable_toogle2 action.
     */
    private void sendEnableSmartRoutingFunction() {

        Intent intent = new Intent("routemanager_enable_toogle");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

    }

    /**
     * Called from onPause when eleContourChanged is true. It stores the switch's final state and
     * broadcasts once, whatever the number of flips.
     */
    private void switchEleAction() {

        if (mSwitchElevation.isChecked()) {
            mPrefs.edit().putBoolean("drawcont", true).apply();
        } else {
            mPrefs.edit().putBoolean("drawcont", false).apply();
        }

        Intent intent = new Intent("Gec_Event_ELEVATIONChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * The shading counterpart of switchEleAction, driven by shadowChanged from onPause.
     */
    private void switchShadowAction() {

        if (mSwitchShading.isChecked()) {
            mPrefs.edit().putBoolean("drawshad", true).apply();
        } else {
            mPrefs.edit().putBoolean("drawshad", false).apply();
        }

        Intent intent = new Intent("Gec_Event_SHADOWChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Stores settings_hidebuttons from the switch and posts Gec_HideButtons_changed.
     */
    private void switchHideButtons() {

        if (mHideButtons_sw.isChecked()) {
            mPrefs.edit().putBoolean("settings_hidebuttons", true).apply();
        } else {
            mPrefs.edit().putBoolean("settings_hidebuttons", false).apply();
        }

        Intent intent = new Intent("Gec_HideButtons_changed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Stores screen_timeout from the switch and posts Gec_Screen_Timeout.
     */
    private void switchScreenTimeout() {

        if (mSwitchScreen.isChecked()) {
            mPrefs.edit().putBoolean("screen_timeout", true).apply();
        } else {
            mPrefs.edit().putBoolean("screen_timeout", false).apply();
        }

        Intent intent = new Intent("Gec_Screen_Timeout");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {

        super.onResume();

        // ForceSettingsLogin opens the login page in R.id.fragmentContainer, or shows a no-network
        // alert. mMsg is never cleared, so this runs on each resume while it is set.
        if (mMsg != null && mMsg.equals("ForceSettingsLogin")) {
            if (!NetworkStatusReceiver.isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.warning_account_no_internet)
                        .setTitle(R.string.network_alert_title);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("WebAddress", MobileAppConstants.LOGINURLFULL);
                Fragment gcAccountLoginFragment = new GCAccountLoginFragment();
                gcAccountLoginFragment.setArguments(bundle);
                fm.beginTransaction().add(R.id.fragmentContainer, gcAccountLoginFragment).addToBackStack("LoginOrImport").commit();
            }
        }

        // ForceSettingsHV adds HVSettingsFragment with no network check.
        if (mMsg != null && mMsg.equals("ForceSettingsHV")) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            HVSettingsFragment HVSettingsFragment = new HVSettingsFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, HVSettingsFragment).addToBackStack("HVSettings").commit();
        }

        if (mMsg != null && mMsg.equals("ForceSettingsStore")) {
            startChartStore();
        }

        // A caller of "CallForAnchorSettings" opens the anchor settings on top of this screen.
        if (mCaller != null && mCaller.equals("CallForAnchorSettings")) {
            startAnchorSettings();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Sends the map style when mapStyleChanged is set. Tab 0 of mStyleMap is stored as 1 and
        // any other tab as 0.
        if (!MobileAppConstants.APPMAPSTYPE.equals("Raster") && mapStyleChanged) {
            if (mStyleMap.getCurrentTab() == 0) {
                mPrefs.edit().putInt("styleMap", 1).apply();
                sendSetMapStyleAction();
                Log.i("GlobalSettingsFragment", "Changed MapStyle :1");
            } else {
                mPrefs.edit().putInt("styleMap", 0).apply();
                sendSetMapStyleAction();
                Log.i("GlobalSettingsFragment", "Changed MapStyle :0");
            }
        }

        // Applies a pending special-charts change. An even number of flips since wiring leaves the
        // flag false and skips this.
        if (specialChartsChanged) {
            switchEEAction();
        }

        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap") && !MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
            float safety = mPrefs.getFloat("safety", 18.0f);
        }

        // Elevation and shading exist only in non-raster builds, so their deferred writes are
        // limited to that case.
        if (!MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
            if (shadowChanged) {
                switchShadowAction();
            }

            if (eleContourChanged) {
                switchEleAction();
            }
        }
    }

    /**
     * Posts Gec_Event_ChangeLinesWidth with a fixed "message" extra. It uses getActivity, so the
     * fragment must still be attached.
     */
    private void sendSetLinesWidthAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeLinesWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Same as the line-width sender, for Gec_Event_ChangeMarkerWidth.
     */
    private void sendSetMarkerWidthAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeMarkerWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Pairs with the registrations in onCreate. Local broadcasts stop reaching this fragment once
     * it is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        //Clear all runnables on timer handler
        mTimerHandler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Posts Gec_Event_ResetTiles after the tile reset in the dialog.
     */
    private void sendMessage() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ResetTiles");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts Gec_Event_SetBackgroundMap after backMap has been stored.
     */
    private void sendSetBackgroundMapAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SetBackgroundMap");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendSetMapStyleAction() {

        // sendedMapStyle is never reset, so at most one Gec_Event_SetMapStyle is posted per
        // fragment instance. It goes out 100 ms later on the calling thread's looper.
        if (!sendedMapStyle) {
            sendedMapStyle = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Log.d("sender", "Broadcasting message");
                    Intent intent = new Intent("Gec_Event_SetMapStyle");
                    // You can also include some extra data.
                    intent.putExtra("message", "This is my message!");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }, 100);
        }
    }

    /**
     * The extra tells the receiver which kind of support mail to write.
     */
    private void sendEmailAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SendEmailSupport");
        intent.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailGenericSupport");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts Gec_Event_ProlimitsExceeded. Used when a pro-only control is touched without pro.
     */
    private void sendProLimitsExceeded() {
        Log.d("GlobalSettingsFragment", "DBGSAT Sending pro limit exceeded");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Online, a one-shot listener is installed before the restore starts. It shows the result and
     * then removes itself. Offline, a network alert is shown instead.
     */
    public void restorePurchases() {
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            if (InAppManager.get() != null) {
                InAppManager.get().setRestorePurchasesListener(new InAppManager.RestorePurchasesListener() {

                    @Override
                    public void OnPurchasesRestored(boolean purchasesTobeRestored) {
                        openRestoreMessage(purchasesTobeRestored);
                        InAppManager.get().setRestorePurchasesListener(null);
                    }
                });
            }
            InAppManager.get().restorePurchases();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * runOnUiThread makes sure the dialog is created and shown on the main thread, whatever thread
     * the restore callback arrives on. Only the changed case broadcasts, after the user presses
     * OK.
     */
    private void openRestoreMessage(final boolean purchasesRestored) {
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity());
        if (purchasesRestored) {
            builder.setMessage(R.string.in_app_restore_purchases_changed)
                    .setTitle(R.string.in_app_restore_purchases_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                    sendRestorePurchaseMessage(purchasesRestored);
                }
            });
        } else {
            builder.setMessage(R.string.in_app_restore_purchases_unchanged)
                    .setTitle(R.string.in_app_restore_purchases_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                }
            });
        }
        final AlertDialog.Builder finalBuilder = builder;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = finalBuilder.create();
                dialog.show();
            }
        });

    }

    /**
     * Tags Gec_Event_RestorePurchases with a changed or unchanged marker. openRestoreMessage
     * always passes true.
     */
    private void sendRestorePurchaseMessage(boolean restoredPurchases) {
        Intent intent = new Intent("Gec_Event_RestorePurchases");
        if (restoredPurchases) {
            intent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreChandedProducts");
        } else {
            intent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreUnchandedProducts");
        }

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Writes only the flags of products the user owns when on, and clears all three when off. Then
     * it posts Gec_Event_ExtraChanged, which the receiver uses to set the switch again.
     */
    private void switchEEAction() {

        // Checked with no fishing, SLHB or SL3D product: the switch is put back and nothing is
        // written, but the broadcast below still goes out.
        if (mSwitchEE.isChecked() && !GECServer.get().listOfActiveInAppsContainsFishing()
                && !GECServer.get().listOfActiveInAppsContains("SLHB") && !GECServer.get().listOfActiveInAppsContains("SL3D")) {
            mSwitchEE.setChecked(false);
        } else if (mSwitchEE.isChecked()) {

            if (GECServer.get().listOfActiveInAppsContainsFishing()) {
                // These flags are written to the "com.ixvimex.mobileApp.prefs" file directly, not
                // through mPrefs.
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("extraIsOn", mSwitchEE.isChecked()).apply();
            }

            if (GECServer.get().listOfActiveInAppsContains("SLHB")) {
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("slhdIsOn", mSwitchEE.isChecked()).apply();
            }

            if (GECServer.get().listOfActiveInAppsContains("SL3D")) {
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("sl3DIsOn", mSwitchEE.isChecked()).apply();
            }

        } else {
            // Turning off clears all three flags, so a flag for a product that has lapsed is
            // cleared too.
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("extraIsOn", mSwitchEE.isChecked()).apply();
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("slhdIsOn", mSwitchEE.isChecked()).apply();
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("sl3DIsOn", mSwitchEE.isChecked()).apply();
        }

        Intent intent = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts Gec_Event_UsaceChanged. The receiver then sets the switch from usaceIsOn.
     */
    private void switchUsaceAction() {
        Intent intent = new Intent("Gec_Event_UsaceChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The ADDRESS extra carries the source tag. Callers in this class pass "CG_ENABLE_DISPLAY".
     */
    private void switchUscgAction(String from) {
        Intent intent = new Intent("Gec_Event_USCGChanged");
        intent.putExtra("ADDRESS", from);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts Gec_Event_ExternalConnectionsSettingsChanged after wifiConnectionsOn has been written.
     */
    private void switchWifiAction() {
        Intent intent = new Intent("Gec_Event_ExternalConnectionsSettingsChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Posts Gec_Event_AISSettingsChanged after gec_ais_overlay has been written.
     */
    private void switchAISAction() {
        Intent intent = new Intent("Gec_Event_AISSettingsChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Turning off also removes the tide markers already drawn. Turning on only stores the flag and
     * broadcasts.
     */
    private void switchTCAction() {
        if (mSwitchTC.isChecked()) {
            mPrefs.edit().putBoolean("tc_show", true).apply();
        } else {
            mPrefs.edit().putBoolean("tc_show", false).apply();
            mTCManger.cleanTCMarkers();
        }
        Intent intent = new Intent("Gec_Event_TCChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

	/**
	 * Stores the optional-rasters flag from the switch and posts Gec_Event_RastersOptionalDrawing.
	 */
	private void switchRastersOptionAction() {
		if (mSwitchRasters.isChecked()) {	        	
			mPrefs.edit()  
			.putBoolean("gec.map.optionalrasters", true)
			.apply();  
		} else {
			mPrefs.edit()  
			.putBoolean("gec.map.optionalrasters", false)
			.apply();  
		}
		Intent msgIntent = new Intent("Gec_Event_RastersOptionalDrawing");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	private void switchMapAppearanceAction() {
		Intent msgIntent = new Intent("Gec_Event_MapAppearanceChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	/**
	 * Posted after the safety value has been stored in meters.
	 */
	private void changedSafetyDepthAction() {
		Intent msgIntent = new Intent("Gec_Event_SafetyChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	private void switchACAction() {
		Intent msgIntent = new Intent("Gec_Event_ACChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	private void switchLSAction() {
		Intent msgIntent = new Intent("Gec_Event_LiveSharing_changed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	private void switchWGAction() {
		Intent msgIntent = new Intent("Gec_Event_WGChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	private void switchPFAction() {
		Intent msgIntent = new Intent("Gec_Event_pf_userdatachanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	/**
	 * A plain alert with an OK button and no follow-up action.
	 */
	private void openACLibWarning(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.ac_lib_expired)
		.setTitle("ActiveCaptain");
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();			
		alert.show();
	}

	/**
	 * Uses the device's default time zone for the parse. Returns true once the current time is
	 * past the parsed moment.
	 */
	private boolean isACLibExpired(){
		//Compare the fixed library expiry date with the current date
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date expDate = df.parse("2028-05-23 08:00", new ParsePosition(0));
		Calendar currentDate =  Calendar.getInstance();
		Calendar expirydate =  Calendar.getInstance();
		expirydate.setTime(expDate);
		boolean isExpired = expirydate.compareTo(currentDate)<0;
		return isExpired;
	}

	/**
	 * setChecked runs the screen switch listener when the stored value differs from the switch,
	 * which writes the same key again and broadcasts.
	 */
	public void refreshSwitch(){
		boolean save_bat = mPrefs.getBoolean("screen_timeout", false);
		mSwitchScreen.setChecked(save_bat);
	}

	//Downloadable Store
	public void startChartStore(){
		//Check Network first
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			//Check Master Version
			if (getResources().getString(getResources().getIdentifier("app_name","string",getActivity().getPackageName())).equals("Aqua Map Marine")){
				// Taken only when the "app_name" resource equals one fixed name. That name goes to
				// the store options screen instead of a direct product list.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				StoreOptionsSettingsFragment fragment = new StoreOptionsSettingsFragment();
				fm.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("StoreOptions")
				.commit();		        
				
			} else {
				//Check purchase to make sure current billing status
				if (mInAppManager.isInAppManagerReady()) {
					// The SKUs come from the tiles database. With an empty list, or billing not
					// ready, nothing opens and no message is shown.
					String InAppSkus=TilesDatabaseHelper.getDatabase().listOfAllInApps();
					if(!InAppSkus.equals("")){   
						// tryPurchase is called before the product picker opens, and the same SKU
						// string is passed to the picker in its arguments.
						mInAppManager.tryPurchase(InAppSkus);
						
						Bundle data = new Bundle();
						data.putString("com.ixvimex.iabbilling.products_list_string", InAppSkus);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						Fragment fragment = new InAppSelectProductFragment();
						fragment.setArguments(data);
						fm.beginTransaction()
						.add(R.id.fragmentContainer, fragment)
						.addToBackStack("InAppSelectProduct")
						.commit();
					}
				}
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.network_alert_message)
			.setTitle(R.string.network_alert_title)
			.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();			
			alert.show();	
		}
	}


	/**
	 * Posts Gec_Event_RouteExplorerSwichChanged, which this fragment also listens for.
	 */
	private void switchRouteExplorerAction() {
		Intent msgIntent = new Intent("Gec_Event_RouteExplorerSwichChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);		
	}

	private void switchWeatherAction() {
		Intent msgIntent = new Intent("gec_event_weather_display_changed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}
	
	private void switchWeatherBuoysAction() {
		Intent msgIntent = new Intent("gec_event_weatherbuoys_display_changed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}
	
	/**
	 * Like the other start* helpers, this adds the fragment on top, so this screen stays below it
	 * in the back stack.
	 */
	private void startMyBoatSettings(View view){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		MyBoatSettingsFragment fragment = new MyBoatSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("MyBoatSettings")
		.commit();	
	}

	private void closeMyFragment(boolean closemain) {
		// Removes this fragment first. finish is called only when closemain is true.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if (closemain) getActivity().finish();
		else {
			// The back stack is popped unless UserDataListFragment.mEditCaller is set. The
			// menu-closed broadcast is sent in both cases.
			if (!UserDataListFragment.mEditCaller)
				getActivity().getSupportFragmentManager().popBackStack();
			sendMainMenuClosedAction();
		}
	}	

	private void sendMainMenuClosedAction() {
		Intent msgIntent = new Intent("Gec_Event_Mainmenuclosed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(msgIntent);
	}

	//Show Web Site
	public void pushAiutoSito() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle mBundle = new Bundle();
		String title = getResources().getString(R.string.showhelplabel);
		// An Italian locale gets app_help_path_it. Every other language gets app_help_path.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
			mBundle.putString("WebAddress", getResources().getString(getResources().getIdentifier("app_help_path_it","string",getActivity().getPackageName()))); //$NON-NLS-1$
		} else {
			mBundle.putString("WebAddress", getResources().getString(getResources().getIdentifier("app_help_path","string",getActivity().getPackageName()))); //$NON-NLS-1$
		}
		mBundle.putString("Title", title);
		Fragment fragment = new SettingsShowWebSiteFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("SettingsHelp")																
		.commit();	
	}

	//Other pro features available if user is subscribed purchase
	public static void startMasterInfo(final FragmentActivity callingActivity) {
		//Check warnings
		String showWarningString = callingActivity.getIntent().getStringExtra("com.ixvimex.MasterInfo.feature");
		// The feature extra on the activity intent chooses the message. usace and uscg also change
		// the title and limit the purchase to local-data SKUs.
		if (showWarningString!=null) {
			int showWarningMessage = R.string.warning_no_master;
			int showWarningTitle = R.string.unlock_pro_features;
			boolean masterOnly = false;
			// These checks are separate ifs rather than else-if, but one string can equal at most
			// one literal, so at most one branch applies.
			if (showWarningString.equals("usace")) {
				showWarningMessage = R.string.warning_usace_no_master;
				showWarningTitle = R.string.unlock_local_data;
				masterOnly = true;
			} if (showWarningString.equals("uscg")) {
				showWarningMessage = R.string.warning_uscg_no_master;
				showWarningTitle = R.string.unlock_local_data;
				masterOnly = true;
			} if (showWarningString.equals("nmea")) {
				showWarningMessage = R.string.warning_nmea_no_master;
			} if (showWarningString.equals("ais")) {
				showWarningMessage = R.string.warning_ais_no_master;
			} if (showWarningString.equals("routeexplorer")) {
				showWarningMessage = R.string.warning_routeexplorer_no_master;
			} if (showWarningString.equals("weather")) {
				showWarningMessage = R.string.warning_weather_no_master;
			} if (showWarningString.equals("weatherbuoys")) {
				showWarningMessage = R.string.warning_weatherbuoys_no_master;
			} if (showWarningString.equals("anchorlink")) {
				showWarningMessage = R.string.warning_anchorlink_no_master;
			} if (showWarningString.equals("satellites")) {
				showWarningMessage = R.string.warning_satellites_no_master;
			}
			// "Learn more" opens the product picker. "Maybe later" just closes the dialog. The
			// extra stays on the intent after this call.
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
			builder.setMessage(showWarningMessage)
			.setTitle(showWarningTitle)
			.setIcon(R.drawable.icon);
			final boolean masterOnly1 = masterOnly;
			builder.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startMasterPurchase(callingActivity,masterOnly1);
				}
			});
			builder.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();			
			alert.show();
		} else {
			// With no feature extra the purchase flow starts directly, with the full
			// advanced-tools SKU list.
			startMasterPurchase(callingActivity,false);
		}	
	}

	/**
	 * Static so startMasterInfo can call it with any FragmentActivity. It does nothing unless
	 * billing is ready and the chosen SKU list is non-empty.
	 */
	private static void startMasterPurchase(FragmentActivity callingActivity, boolean localDataOnly) {
		//Check purchase to make sure current billing status
		if (InAppManager.get().isInAppManagerReady()) {
			String SKUs=InAppManager.get().listOfAvailableAdvancedToolsSkus();
			// Local-data mode replaces the advanced-tools list with the local-data SKUs.
			if (localDataOnly) SKUs=InAppManager.get().listOfAvailableLocalDatsSkus();

			if(!SKUs.equals("")){   
				InAppManager.get().tryPurchase(SKUs);
				Bundle data = new Bundle();
				data.putString("com.ixvimex.iabbilling.products_list_string", SKUs);
				FragmentManager fm = callingActivity.getSupportFragmentManager();
				Fragment fragment = new InAppSelectProductFragment();
				fragment.setArguments(data);
				fm.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("InAppSelectProduct")
				.commit();
			}
		}
	}

	/**
	 * The start*Settings helpers all add a new fragment to R.id.fragmentContainer with its own
	 * back-stack name, so back returns here.
	 */
	public void startWeatherSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		WeatherSettingsFragment fragment = new WeatherSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("WeatherSettings")
		.commit();	
	}

	public void startRouteExplorerSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		RouteExplorerSettingsFragment fragment = new RouteExplorerSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("RouteExplorerSettings")
		.commit();	
	}

	public void startAISSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AISSettingsFragment fragment = new AISSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("AISSettings")
		.commit();	
	}
	

	public void startWiFiSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		WiFiSettingsFragment fragment = new WiFiSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("WiFiSettings")
		.commit();	
	}
	
	public void startUsaceSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		UsaceSettingsFragment fragment = new UsaceSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("UsaceSettings")
		.commit();	
	}

	public void startUscgSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		UscgSettingsFragment fragment = new UscgSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("UscgSettings")
		.commit();	
	}

	/**
	 * sTitle is read from resources but is not passed to the fragment.
	 */
	public void startAnchorSettings(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String sTitle = getResources().getString(R.string.anchor_settings);
		AnchorSettingsFragment fragment = new AnchorSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("AnchorSettings")
		.commit();	
	}

	//Open the account login page
	public void openLoginSite() {
		// Offline, a no-internet alert is shown and nothing else happens.
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			//proceed
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Bundle mBundle = new Bundle();
			String gec_web_address = MobileAppConstants.LOGINURLFULL;
			mBundle.putString("WebAddress", gec_web_address);
			// Tells GCAccountLoginFragment it was opened from the global settings.
			mBundle.putString("Globalsettings", "com.ixvimex.GlobalSettings.caller");
			
			Fragment fragment = new  GCAccountLoginFragment();	
			fragment.setArguments(mBundle);
			fm.beginTransaction()
			.add(R.id.fragmentContainer, fragment)
			.addToBackStack("LoginOrImport")
			.commit();	
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.warning_account_no_internet)
			.setTitle(R.string.network_alert_title);
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog alert = builder.create();			
			alert.show();
		}	
	}

	public void startLSSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = new LiveSharingSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("LSSettings")
		.commit();	
	}

	public void startExtraSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = new SpecialChartsListSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("ExtraSettings")
		.commit();	
	}

	public void startACSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String sTitle = getResources().getString(R.string.active_captain);		
		ACSettingsFragment fragment = new ACSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("ACSettings")
		.commit();	
	}
	
	public void autoRoutingSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle mBundle = new Bundle();
        // The boolean key reuses EXTRA_CALLER's text to mark that the routing settings came from
        // here.
        mBundle.putBoolean("com.ixvimex.GlobalSettings.caller", true);
		Fragment fragment = new SmartRoutingSettingsFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("AutoRouting")
		.commit();	
	}

	public void startWGSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String sTitle = getResources().getString(R.string.waterway_guide);		
		WGSettingsFragment fragment = new WGSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("WGSettings")
		.commit();	
	}
	
	public void startCsbSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String sTitle = getResources().getString(R.string.csb_label);		
		CsbSettingsFragment fragment = new CsbSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("CsbSettings")
		.commit();	}

	/**
	 * The folder name passed on matches the "trackshare01" used by the Bob switch.
	 */
	public void startBobPublicFolder() {
		//Show external files of a fixed user folder
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle mBundle = new Bundle();
		mBundle.putString("UserFolderName", "trackshare01");
		Fragment fragment = new ExternalFilesFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("ExternalFiles")
		.commit();	
	}

	/**
	 * The row, the icon and the label all call this.
	 */
	public void startMapVisibilitySettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		MapVisibilitySettingsFragment fragment = new MapVisibilitySettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("MapVisibilitySettings")
		.commit();	
	}

	public void startAutomaticUpdatesSettings() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AutomaticUpdatesSettingsFragment fragment = new AutomaticUpdatesSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("AutomaticUpdatesSettings")
		.commit();	
	}


	//Show Web Site
	public void pushTerminiUso() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle mBundle = new Bundle();
		mBundle.putString("Title", getResources().getString(R.string.showtermslabel));;
		mBundle.putString("WebAddress", getResources().getString(getResources().getIdentifier("app_acknowledge_path","string",getActivity().getPackageName()))); //$NON-NLS-1$
		Fragment fragment = new SettingsShowWebSiteFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("SettingsTerms")
		.commit();	
	}

	public void pushEula() {

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putString("Title",
				getResources().getString(R.string.eula_title));
		String value;
		int res = getResources().getIdentifier("app_eula_path", "string",
				getActivity().getPackageName());
		value = getResources().getString(res);
		args.putString("WebAddress", value);

		Fragment fragment = new SettingsShowWebSiteFragment();
		fragment.setArguments(args);

		fragmentManager.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("SettingsTerms").commit();
	}

	public void pushPrivacy() {
		// The privacy page (a path on the app's server) opens in an external viewer. startActivity
		// throws ActivityNotFoundException if no app handles ACTION_VIEW for the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MobileAppConstants.SERVER + getResources()
				.getString(
						getResources().getIdentifier("app_privacy_path",
								"string", getActivity().getPackageName()))));

		startActivity(intent);
	}

	/**
	 * The URL is MobileAppConstants.SERVER followed by the path in the "app_terms_conditions_path"
	 * string resource.
	 */
	public void pushTermsConditions() {

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(MobileAppConstants.SERVER + getResources()
						.getString(
								getResources().getIdentifier(
										"app_terms_conditions_path", "string",
										getActivity().getPackageName()))));

		startActivity(intent);
	}

	private void startTutorial() {

		// The broadcast is sent before TutorialOptionsFragment is added, so listeners learn that
		// the tutorial was started from help.
		Intent intent = new Intent("Tutorial_start_from_help");

		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		TutorialOptionsFragment fragment = new TutorialOptionsFragment();
		fragmentManager.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("TutorialFragment").commit();
	}

	/**
	 * Tags the activity intent so that startMasterInfo shows the weather-buoys message.
	 */
	public void showWeatherBuoysNoMasterAlert(){
		getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature",
				"weatherbuoys");
		startMasterInfo(getActivity());
	}

	/**
	 * Tags the activity intent so that startMasterInfo shows the satellites message.
	 */
	public void showSatellitesNoMasterAlert(){
		getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature",
				"satellites");
		startMasterInfo(getActivity());
	}

	/**
	 * Called on login changes to apply the new purchase state to the Master label and the gated
	 * switches. It repeats the wiring done in onViewCreated and replaces each listener.
	 */
	public void refreshMasterSettings(View v) {

		View noncopyrightFrame = v
				.findViewById(R.id.ll_data_layer);

		noncopyrightFrame.setVisibility(View.VISIBLE);

		if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

			mMasterSettings_tv.setVisibility(View.VISIBLE);
			mMasterSettings_tv
					.setText(R.string.master_active);
			mMasterSettings_tv.setTextColor(getResources().getColor(
					R.color.green_fluo));

			mMasterSettings_tv.setEnabled(true);
			mMasterSettings_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					startMasterPurchase(getActivity(),false);
				}
			});


		} else {

			mMasterSettings_tv.setText(R.string.master_purchase);
			mMasterSettings_tv.setEnabled(true);
			mMasterSettings_tv.setTextColor(getResources().getColor(
					R.color.blu_light));
			mMasterSettings_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startMasterPurchase(getActivity(),false);
				}
			});

		}

		// A null check is enough because these switches are created whenever this runs outside
		// TerraMap.
		if (mUsace_sw != null) {

			if( (MobileAppConstants.HAS_EXTRA.equals("True") &&
					GECServer.get().isLocalProductPurchasable()
					)
					)
			{
				View usaceFrame = v
						.findViewById(R.id.ll_usace_selection);
				usaceFrame.setVisibility(View.VISIBLE);

				View setting_usace = v
						.findViewById(R.id.ll_UsaceSettings);
				setting_usace.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startUsaceSettings();
					}
				});

				View usaceSettings = v
						.findViewById(R.id.ib_UsaceSettings);
				usaceSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startUsaceSettings();
					}
				});

				tv_usace.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startUsaceSettings();

					}
				});

				if (GECServer.get().isMasterPurchased()) {

					// setChecked runs before the new listener is attached, so any state change
					// here runs the listener installed earlier by onViewCreated.
					mUsace_sw.setChecked( mPrefs.getBoolean("usaceDownloadOn", false) && mPrefs.getBoolean("usaceIsOn", false));
					mUsace_sw
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {

									if (isChecked == true && mPrefs.getBoolean("usaceDownloadOn", false) == false) {
										startUsaceSettings();
										mUsace_sw.setChecked(false);
									} else {
										mPrefs.edit()
												.putBoolean("usaceIsOn", isChecked).apply();
										switchUsaceAction();
									}
								}

							});

					mUsace_sw.setEnabled(true);

				} else {
					mUsace_sw.setEnabled(false);
				}
			}else {
				View usaceFrame = v
						.findViewById(R.id.ll_usace_selection);
				usaceFrame.setVisibility(View.GONE);
			}
		}

		if (mUscg_sw != null) {
			if( (MobileAppConstants.HAS_EXTRA.equals("True") &&
					GECServer.get().isLocalProductPurchasable()
			)
					)
			{

				View uscgFrame = v
						.findViewById(R.id.ll_uscg_selection);
				uscgFrame.setVisibility(View.VISIBLE);

				View setting_uscg = v
						.findViewById(R.id.ll_UscgSettings);
				setting_uscg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startUscgSettings();
					}
				});

				View uscgSettings = v
						.findViewById(R.id.ib_UscgSettings);
				uscgSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startUscgSettings();
					}
				});

				if (GECServer.get().isMasterPurchased()) {

					mUscg_sw.setChecked(mPrefs.getBoolean("CGData_on_off",
							false));
					mUscg_sw.setOnCheckedChangeListener(
							new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {

									if (isChecked == true
											&& mPrefs.getBoolean(
										            "USCGEnabled", false) == false) {
										startUscgSettings();
										mUscg_sw.setChecked(false);
									} else {
										mPrefs.edit()
												.putBoolean("CGData_on_off",
														isChecked).apply();
										if (mUscg_sw.isPressed()) {
											switchUscgAction("CG_ENABLE_DISPLAY");
										}
									}
								}

							});

					mUscg_sw.setEnabled(true);

				} else {
					mUscg_sw.setEnabled(false);
					// Unlike onViewCreated, losing Master here also unchecks the switch. The
					// listener attached earlier still handles that change.
					mUscg_sw.setChecked(false);
				}

			}else {
				View usaceFrame = v
						.findViewById(R.id.ll_uscg_selection);
				usaceFrame.setVisibility(View.GONE);
			}
		}

		if (mWeather_sw != null) {

			View weatherFrame = v
					.findViewById(R.id.ll_weather_selection);
			weatherFrame.setVisibility(View.VISIBLE);

			View settings_weather = v
					.findViewById(R.id.ll_WeatherSettings);
			settings_weather.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startWeatherSettings();
				}
			});

			View weatherSettings = v
					.findViewById(R.id.ib_WeatherSettings);
			weatherSettings.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startWeatherSettings();
				}
			});

			if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

				mWeather_sw.setChecked(mPrefs.getBoolean(
						"WeatherDisplay", false));
				mWeather_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								if (isChecked == true
										&& mPrefs
												.getBoolean(
														"WeatherDisplay",
														false) == false) {
									startWeatherSettings();
									mWeather_sw.setChecked(false);
								} else {
									mPrefs.edit()
											.putBoolean(
													"WeatherDisplay",
													isChecked).apply();
									switchWeatherAction();
								}
							}

						});

				mWeather_sw.setEnabled(true);



			} else {
				mWeather_sw.setEnabled(false);
			}

		}

		if (mWeatherBuoys_sw != null) {

			View weatherbuoysFrame = v
					.findViewById(R.id.ll_weatherbuoys_selection);
			weatherbuoysFrame.setVisibility(View.VISIBLE);

			if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

				mWeatherBuoys_sw.setChecked(mPrefs.getBoolean(
						"WeatherBuoysDisplay", false));
				mWeatherBuoys_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								mPrefs.edit()
										.putBoolean(
												"WeatherBuoysDisplay",
												isChecked).apply();

								switchWeatherBuoysAction();
							}

						});

				mWeatherBuoys_sw.setEnabled(true);

			} else {
				mWeatherBuoys_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								if ((buttonView.isPressed())) {

									mWeatherBuoys_sw.setChecked(false);
									// Without a purchase, a touch also turns off WeatherManager's
									// display before the alert is shown.
									if (WeatherManager.get() != null) {
										WeatherManager.get().setDisplayActive(
												false);
									}
									showWeatherBuoysNoMasterAlert();
								}

							}

						});
			}



		}
		// These links are rebound whatever the purchase state, the same as in onViewCreated.
		View routeExplSettings = v
				.findViewById(R.id.ib_routeexplSettings);
		routeExplSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startRouteExplorerSettings();
			}
		});

		View setting_routeexpl = v
				.findViewById(R.id.ll_routeexplSettings);
		setting_routeexpl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRouteExplorerSettings();
			}
		});

		if (mRoutexplorer_sw != null) {

			View routeexplFrame = v
					.findViewById(R.id.ll_routeexpl_selection);
			routeexplFrame.setVisibility(View.VISIBLE);

			if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

				mRoutexplorer_sw.setChecked(mPrefs.getBoolean(
						"RouteExplorer_enabled",
						false));
				mRoutexplorer_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								mPrefs.edit()
										.putBoolean(
												"RouteExplorer_enabled",
												isChecked).apply();

								switchRouteExplorerAction();
							}

						});

				mRoutexplorer_sw.setEnabled(true);

			} else {
				mRoutexplorer_sw.setEnabled(false);
			}

		} else {
			View routeexplFrame = v
					.findViewById(R.id.ll_routeexpl_selection);
			routeexplFrame.setVisibility(View.GONE);
		}

		if (mAIS_sw != null) {

			View aisFrame = v
					.findViewById(R.id.ll_ais);
			aisFrame.setVisibility(View.VISIBLE);

			View aisSettings = v
					.findViewById(R.id.ib_ais_settings);
			aisSettings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startAISSettings();
				}
			});

			View setting_ais = v
					.findViewById(R.id.ll_ais_settings);
			setting_ais.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startAISSettings();
				}
			});

			if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

				Log.d("GlobalSettingsFragment","Status ais "+mPrefs.getBoolean("gec_ais_ison",false)+ mPrefs.getBoolean("gec_ais_overlay", true));
				mAIS_sw.setChecked(
						mPrefs.getBoolean("gec_ais_ison",false)
						&&
						mPrefs.getBoolean("gec_ais_overlay", true)
				);

				mAIS_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								if (isChecked == true
										&& mPrefs
										.getBoolean(
												"gec_ais_ison",
												false) == false) {
									startAISSettings();
									mAIS_sw.setChecked(false);
								} else {
									mPrefs.edit()
											.putBoolean(
													"gec_ais_overlay",
													isChecked).apply();

									switchAISAction();
								}
							}

						});

				mAIS_sw.setEnabled(true);

			} else {
				mAIS_sw.setEnabled(false);
			}

		} else {
			View aisFrame = v
					.findViewById(R.id.ll_ais);
			aisFrame.setVisibility(View.GONE);
		}

		if (mWiFi_sw != null) {

			View wifiFrame = v
					.findViewById(R.id.ll_wifi_connection);
			wifiFrame.setVisibility(View.VISIBLE);

			View wifiSettings = v
					.findViewById(R.id.ib_wifi_settings);
			wifiSettings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startWiFiSettings();
				}
			});

			View setting_wifi = v
					.findViewById(R.id.ll_wifi_settings);
			setting_wifi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startWiFiSettings();
				}
			});

			if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {

				mWiFi_sw.setChecked(mPrefs.getBoolean(
						"wifiConnectionsOn",
						false));

				mWiFi_sw
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked) {
									mPrefs.edit()
											.putBoolean(
													"wifiConnectionsOn",
													isChecked).apply();
								} else {
									mPrefs.edit()
											.putBoolean(
													"wifiConnectionsOn",
													isChecked).apply();
								}
								switchWifiAction();
							}

						});

				mWiFi_sw.setEnabled(true);

			} else {
				mWiFi_sw.setEnabled(false);
			}

		} else {
			View wifiFrame = v
					.findViewById(R.id.ll_wifi_connection);
			wifiFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the notification permission, showing a rationale dialog when needed
	 */
	private boolean requestServicePermission() {

		// Logged on every call, even when permission is already held. Callers check first.
		Log.i("GlobalSettingsFragment", "Service permission has NOT been granted. Requesting permission.");

		// When a rationale is due the dialog is not modal for this method: it returns the current
		// value before the user answers, and the buttons only change it for later calls.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				android.Manifest.permission.POST_NOTIFICATIONS)) {

			// Display a dialog with rationale.

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Permissions of using the notification is required for the correct use of the app")
					.setTitle(R.string.app_permissions)
					.setIcon(R.drawable.icon);
			// Add the buttons
			builder.setPositiveButton(R.string.permissions_allow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button

							requestPermissions(
									new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
									MapFragment.REQUEST_SERVICE);
							// Set after the request starts. The real grant arrives later in the
							// permission callback.
							value = true;
						}
					});
			builder.setNegativeButton(R.string.permissions_deny,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							value = false;
						}
					});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();

			dialog.show();

		} else {
			// No rationale needed, so request it directly

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// This check repeats the API-level test every caller has already made.
				requestPermissions(
						new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
						MapFragment.REQUEST_SERVICE);
			}
			// The direct path always reports true, so callers revert their switch and wait for the
			// user's answer.
			value = true;
		}

		return value;
	}

	/**
	 * Shows an alert telling the user a login is required
	 */
	private void sendAlertLoginRequired() {

		// The OK button only closes the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.need_login_gec_alert).setTitle(
				R.string.gec_account_label);

		// Add the buttons
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * Posts Gec_Event_EditActionMap when smart routing is turned off.
	 */
	private void sendCloseRoutePlanner() {
		Intent intent = new Intent("Gec_Event_EditActionMap");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	public void updateLoginStatus() {

	}

	/**
	 * Adds Sail250SettingsFragment under the back-stack name "UscgSettings".
	 */
	public void startSail250Settings() {

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		Sail250SettingsFragment fragment = new Sail250SettingsFragment();
		fragmentManager.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("UscgSettings").commit();
	}

	private void switchSail250Action(String status) {
		/*
		 * Broadcast the Sail250 change event
		 */
		Intent intent = new Intent("Gec_Event_Sail250Changed");
		// Callers in this class pass "CG_ENABLE_DISPLAY" as the ADDRESS extra.
		intent.putExtra("ADDRESS", status);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}


}
