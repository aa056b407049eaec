package com.ixvimex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.weather.WeatherManager;

/**
 * Settings screen fragment. It keeps its switches in step with local broadcasts sent while it is
 * open.
 */
public class GlobalSettingsFragment extends Fragment {
    private static final String TAG = "GlobalSettingsFragment";
	/**
	 * Argument or intent-extra key for the caller; it is read in onCreate into mCaller.
	 */
	public static final String EXTRA_CALLER =
			"com.ixvimex.GlobalSettings.caller";
	boolean value=false;
	private ImageButton mBack_ib;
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

	private int mColorTextResID;

	private int mColorButtonsResID;
	private SeekBar mWidthMarker;
	private Switch m_sw_MarkersNames;
    private ImageView mSep_vert1, mSep_vert2, mSep_vert3,  mSep_vert6;
    private ImageView mSep_vert7, mSep_vert4, mSep_vert5;
	private boolean mFirstRunapp;
	private boolean mFirstRunSettings = true,

			sendedMapStyle=false,
			shadowChanged = false,
			eleContourChanged = false,
			satBackgroundChanged = false,
			mapStyleChanged = false,
			measureUnitChanged = false,
			specialChartsChanged = false;

	private final Handler mTimerHandler = new Handler();
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				// If an activity is attached, this action does nothing; otherwise it falls through
				// into the AIS case below.
				case "Gec_Event_POISSearch":
						if (getActivity() != null)
							break;
					// with no activity the AIS switch is refreshed as well
				case "Gec_Event_AISSwichChanged":
					Log.d(TAG, "Status ais " + mPrefs.getBoolean("gec_ais_ison", false) + mPrefs.getBoolean("gec_ais_overlay", true));
					// The AIS switch shows on only when AIS is on (default false) and its overlay
					// is on (default true); with no stored keys it shows off.
					mAIS_sw.setChecked((mPrefs.getBoolean("gec_ais_ison", false)
							&& mPrefs.getBoolean("gec_ais_overlay", true)) ? true : false);
					break;
                case "Gec_Event_UnitDepthChanged":
					// TerraMap, LakeMap and raster builds skip the safety depth field; only the
					// other builds update it.
					if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") || MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap") || MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
						break;
					} else {
						// With no stored value the safety depth is 18.0, shown in the current
						// depth unit with the unit appended.
						mSafetyDepth.setText(Utility.depthStringNumber(mPrefs.getFloat("safety", 18.0F)) + " " + Utility.depthStringUnit());
					}
					break;
				case "Gec_Event_UsaceChanged":
					mUsace_sw.setChecked(mPrefs.getBoolean("usaceIsOn", false));
					break;
				case "Gec_Event_ACChanged":
					mAC_sw.setChecked(mPrefs.getBoolean("ac_show", false));
					break;
	
				case "Gec_Event_WeatherSwichChanged":
					mWeather_sw.setChecked(WeatherManager.get().isDisplayActive());
					break;
	
				case "Gec_Event_WGChanged":
					mWG_sw.setChecked(mPrefs.getBoolean("wg_show", false));
				break;
				case "routemanager_enable_toogle2":
				mAutoRouting_sw.setChecked(SmartRoutingManager.get().isEnabled());
				break;
				case "Gec_Event_Sail250Changed":
					mSail250_sw.setChecked(mPrefs.getBoolean("Sail250Display", false));
					break;
				case "Gec_Event_pf_userdatachanged":
					mBob_sw.setChecked(GECAccountFolderManager.get().isUserEnabled("bob423"));
					break;

				case "Gec_Event_ExtraChanged":
					// The extra switch shows on if either the extra layer or the slhd layer is on.
					mSwitchEE.setChecked((mPrefs.getBoolean("extraIsOn", false) ||
							mPrefs.getBoolean("slhdIsOn", false)) ? true : false);
					break;
	
				case "Gec_Event_RouteExplorerSwichChanged":
					mRoutexplorer_sw.setChecked(mPrefs.getBoolean("RouteExplorer_enabled", false));
					break;
	
				case "Gec_Event_LSStatusChanged":
					// Live sharing shows on only while the manager is active and drawing some
					// friend type other than FriendsNone.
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
						// TerraMap skips the master settings refresh. The login dialog below is
						// shown after the refresh and only for a logged-in user.
						if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
							refreshMasterSettings(getView());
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
					// The Wi-Fi switch is ticked only when the vocal alarm preference is on, but
					// wifiConnectionsOn is stored as true for every Gec_Event_sw broadcast.
					if (mPrefs.getBoolean("Gec_switch_vocalAlarm", false))
						mWiFi_sw.setChecked(true);
					mPrefs.edit().putBoolean("wifiConnectionsOn", true).apply();
					break;
					case "Tutorial_settings_sequence_end":
					closeMyFragment(false);
					break;
					case "Tutorial_start_settings":
					// Here a missing first_run_settings key reads as false, so the tutorial does
					// not start; onCreateView reads the same key with a default of true.
					mFirstRunSettings = mPrefs.getBoolean("first_run_settings", false);
					if (mFirstRunSettings) {
						if(TutorialManager.get()!=null)
						if(TutorialManager.get().getStatusSequence()
							== "Tutorial_settings_status"){
							// The flag is cleared and saved before the sequence starts, so the
							// settings tutorial runs only once.
							mFirstRunSettings = false;
							mPrefs.edit().putBoolean("first_run_settings", mFirstRunSettings).apply();
							// The sequence index is reset to 0 and read back at once, so the
							// navigation bar starts from the first step.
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

		// Fragment arguments take precedence; the hosting activity's intent extras are used only
		// when there are none. If both are missing, mCaller and mMsg stay null.
		Bundle args = getArguments();
		if(args==null)
			args= getActivity().getIntent().getExtras();
		if (args != null) {
			mCaller = args.getString(EXTRA_CALLER);
			mMsg = args.getString("ForceAction");
		}
		mRouteManager = RouteManager.get();
		mTCManger = TCManager.get();
		mInAppManager = InAppManager.get();
		// The colour is looked up by resource name at runtime; getIdentifier returns 0 when no
		// such colour exists.
		mColorTextResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());

		// Each action is registered with its own filter on the same receiver. A new event needs
		// both a filter here and a case in onReceive.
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
		// The receiver reads preferences through this field, so it holds the same private
		// preference file that the handlers read.
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs",
				Context.MODE_PRIVATE);
		// A missing key counts as true, so a fresh install treats the settings tutorial as not yet
		// shown.
		mFirstRunSettings = mPrefs.getBoolean("first_run_settings", true);
		View v = inflater.inflate(R.layout.global_settings, parent, false);

		return v;
	}


}
