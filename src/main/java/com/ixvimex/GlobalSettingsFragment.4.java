package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.NMEA.AISSettingsFragment;
import com.ixvimex.NMEA.WiFiSettingsFragment;
import com.ixvimex.anchoralarm.AnchorSettingsFragment;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.csb.CsbSettingsFragment;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.livesharing.ExternalFilesFragment;
import com.ixvimex.livesharing.LiveSharingSettingsFragment;
import com.ixvimex.routeexplorer.RouteExplorerSettingsFragment;
import com.ixvimex.smartrouting.SmartRoutingSettingsFragment;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.weather.WeatherSettingsFragment;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class GlobalSettingsFragment extends Fragment {
	private SharedPreferences mPrefs;
	private InAppManager mInAppManager;	
	private Switch mSwitchScreen;
	private Switch mSwitchRasters;

	/**
	 * The preference is written before the broadcast. apply() updates the in-memory value at once,
	 * so receivers that read the preference see the new state.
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

	private void openACLibWarning(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.ac_lib_expired)
		.setTitle("ActiveCaptain");
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();			
		alert.show();
	}

	private boolean isACLibExpired(){
		//Compare the fixed library expiry date with the current date
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// With a ParsePosition, parse reports failure by returning null instead of throwing. No
		// zone is set, so the date is read in the device's default time zone.
		Date expDate = df.parse("2028-05-23 08:00", new ParsePosition(0));
		Calendar currentDate =  Calendar.getInstance();
		Calendar expirydate =  Calendar.getInstance();
		expirydate.setTime(expDate);
		// Expired only when the expiry is strictly before now. The current time carries seconds,
		// so at 08:00:30 on the expiry day this is already true, while at exactly 08:00:00.000 it
		// is not.
		boolean isExpired = expirydate.compareTo(currentDate)<0;
		return isExpired;
	}

	public void refreshSwitch(){
		// A missing preference leaves the switch off.
		boolean save_bat = mPrefs.getBoolean("screen_timeout", false);
		mSwitchScreen.setChecked(save_bat);
	}

	//Downloadable Store
	public void startChartStore(){
		//Check Network first
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			//Check Master Version
			if (getResources().getString(getResources().getIdentifier("app_name","string",getActivity().getPackageName())).equals("Aqua Map Marine")){
				FragmentManager fm = getActivity().getSupportFragmentManager();
				StoreOptionsSettingsFragment fragment = new StoreOptionsSettingsFragment();
				fm.beginTransaction()
				.add(R.id.fragmentContainer, fragment)
				.addToBackStack("StoreOptions")
				.commit();		        
				
			} else {
				//Check purchase to make sure current billing status
				if (mInAppManager.isInAppManagerReady()) {
					String InAppSkus=TilesDatabaseHelper.getDatabase().listOfAllInApps();
					if(!InAppSkus.equals("")){   
						// The purchase query is started before the selection screen is pushed, and
						// both get the same product list string.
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
			// The OK handler is empty, so the button only dismisses the dialog.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();			
			alert.show();	
		}
	}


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
	 * Like the other start methods, this adds the screen on top of the settings fragment rather
	 * than replacing it. The back stack entry lets Back return here.
	 */
	private void startMyBoatSettings(View view){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		MyBoatSettingsFragment fragment = new MyBoatSettingsFragment();
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("MyBoatSettings")
		.commit();	
	}

	/**
	 * Removes this fragment first. With closemain the whole activity finishes and no menu-closed
	 * event is sent. Otherwise the back stack is popped only when UserDataListFragment.mEditCaller
	 * is false.
	 */
	private void closeMyFragment(boolean closemain) {
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if (closemain) getActivity().finish();
		else {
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
		// Only an Italian default locale gets the Italian help page. Every other language falls
		// back to the generic path.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
			// getIdentifier returns 0 when no string has this name, and getString(0) then throws
			// Resources.NotFoundException.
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
		// With no feature extra, no warning is shown and the advanced tools purchase opens
		// straight away.
		if (showWarningString!=null) {
			int showWarningMessage = R.string.warning_no_master;
			int showWarningTitle = R.string.unlock_pro_features;
			boolean masterOnly = false;
			// These checks are separate ifs, not else-ifs, but the keys differ, so at most one
			// matches. An unknown key keeps the generic pro-features message and title, with
			// masterOnly false.
			if (showWarningString.equals("usace")) {
				showWarningMessage = R.string.warning_usace_no_master;
				showWarningTitle = R.string.unlock_local_data;
				// Only "usace" and "uscg" switch the title to local data and restrict the offer to
				// local-data products; every other key offers the advanced tools list.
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
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
			builder.setMessage(showWarningMessage)
			.setTitle(showWarningTitle)
			.setIcon(R.drawable.icon);
			// masterOnly is reassigned above, so the anonymous listener cannot capture it; this
			// final copy freezes the value chosen for the dialog.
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
			startMasterPurchase(callingActivity,false);
		}	
	}

	/**
	 * Does nothing if billing is not ready or the chosen list is empty, so the caller gets no
	 * feedback in those cases.
	 */
	private static void startMasterPurchase(FragmentActivity callingActivity, boolean localDataOnly) {
		//Check purchase to make sure current billing status
		if (InAppManager.get().isInAppManagerReady()) {
			String SKUs=InAppManager.get().listOfAvailableAdvancedToolsSkus();
			// The local-data list replaces the advanced tools list rather than adding to it.
			if (localDataOnly) SKUs=InAppManager.get().listOfAvailableLocalDatsSkus();

			if(!SKUs.equals("")){   
				InAppManager.get().tryPurchase(SKUs);
				Bundle data = new Bundle();
				// Same argument key as in startChartStore, so both paths hand the product list to
				// InAppSelectProductFragment the same way.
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
		// The login page needs a network connection. Without one, only an information dialog is
		// shown and nothing is pushed.
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			//proceed
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Bundle mBundle = new Bundle();
			String gec_web_address = MobileAppConstants.LOGINURLFULL;
			mBundle.putString("WebAddress", gec_web_address);
			// The login screen reads this marker as a sign that it was opened from global
			// settings.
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
        // The flag marks global settings as the caller of the routing settings screen.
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

	public void startBobPublicFolder() {
		//Show external files of a fixed user folder
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle mBundle = new Bundle();
		// The folder name is fixed, so this always opens the same folder.
		mBundle.putString("UserFolderName", "user0001");
		Fragment fragment = new ExternalFilesFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("ExternalFiles")
		.commit();	
	}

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
		// Like the help path, this page address is looked up by resource name and must exist in
		// the build.
		mBundle.putString("WebAddress", getResources().getString(getResources().getIdentifier("app_acknowledge_path","string",getActivity().getPackageName()))); //$NON-NLS-1$
		Fragment fragment = new SettingsShowWebSiteFragment();
		fragment.setArguments(mBundle);
		fm.beginTransaction()
		.add(R.id.fragmentContainer, fragment)
		.addToBackStack("SettingsTerms")
		.commit();	
	}

	
}
