/*
 * Shows the anchor alarm settings screen. It loads every value from the AnchorAlarmManager
 * singleton and writes each user edit straight back to it, while local broadcasts about info,
 * mode, settings and Telegram changes reload the widgets through refreshUI. The main switch drives
 * two shared states. It picks activeSettings or disableSettings for the other controls, and on a
 * user tap it opens a popup whose return code leads to a position, live or coordinates sub-screen,
 * slave mode or a settings broadcast. Sub-screens are added on top of this fragment in the support
 * back stack. onBackPressed validates and clamps the radius, warning and delay texts, stores them,
 * and closes the screen only when nothing had to be corrected.
 */
package com.ixvimex.anchoralarm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DialogPopup;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.TelegramManager;
import com.ixvimex.support.Utility;

/**
 * Needs a host activity whose support fragment manager has a container with id fragmentContainer,
 * because every sub-screen opened from here is added into it.
 */
public class AnchorSettingsFragment extends Fragment {

	//region variables
	private static final String TAG = "AnchorSettingsFragment";

	private SharedPreferences mPrefs;
	
	private boolean mSettingsChanged = false;

	private Switch mMainSwitch;
	private Switch mTrackingSwitch;
	private Switch mDistanceAlarmSwitch;
	private Switch mBatteryAlarmSwitch;
	private Switch mBadGpsAlarmSwitch;
	private Switch mRemoteAnchoring_sw;
	private Switch mTelegram_sw;
	private Switch mEmail_sw;

	/**
	 * Alarm-stream volume slider. Its maximum is the device's maximum alarm volume, and
	 * volumeUP/volumeDOWN move it one step at a time.
	 */
	private SeekBar audioController=null;
	
	private TextView mCoordinate;

	private TextView mSettingsAnchorRadius;
	private TextView mSettingsWarning;
	private TextView mSettingsDelay;

	private EditText mEmailAddress_et;

	private ImageView mCoordinateArrow;
	private ImageView useGps;
	private ImageView iv_gps_icon;

	private ImageButton mBackButton;
	private ImageButton mEnableRemote_ib;
	private ImageButton mEnableTelegram_ib;

	private TextView mTitleParameters;
	private TextView mTitlePosition;
	private TextView mTitleRange;
	private TextView mTitleWarning;
	private TextView mTitleDelay;
	private TextView mTitleTrack;
	private TextView mTitleVolume;

	private TextView mTitleRangeAlarm;
	private TextView mTitleBatteryAlarm;
	private TextView mTitleGpsAlarm;

	private TextView mTitleActiveAlarms;
	private TextView mTitleAdvancedSettings;
	private TextView mTitleRemoteAnchoring;
	private TextView mTitleTelegram;

	private TextView mTitleEmail;

	private TextView mHelpRange;
	private TextView mHelpWarning;
	private TextView mHelpDelay;
	private TextView mHelpTracking;

	private TextView mHelpRangeAlarm;
	private TextView mHelpBatteryAlarm;
	private TextView mHelpGpsAlarm;

	private TextView mHelpRemoteAnchoring;
	private TextView mHelpTelegram;
	private TextView mHelpEmail;

	private Drawable grayArrow;
	private Drawable blackArrow;

	/**
	 * Set in onCreate, so it already exists when onCreateView reads the alarm stream limits and
	 * when the slider listener changes the volume.
	 */
	private AudioManager audioManager = null;
	/**
	 * Color id looked up by the name blu_bottoni at runtime rather than through R. getIdentifier
	 * gives 0 when no such color exists. It is used only to tint the volume slider thumb.
	 */
	private int mColorButtonsResID;
	
	/**
	 * Pin last read by refreshCoordinate, and null until a pin exists. The main switch handler
	 * measures the current fix against it to choose which popup to show.
	 */
	private myGeoPoint mAnchorPosition;
	//endregion

	public AnchorSettingsFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		audioManager= (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mColorButtonsResID=getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

		// One receiver is registered under four separate filters. The single unregisterReceiver in
		// onDestroy removes it for all of them.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("Gec_Event_AAInfoChanged"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("Gec_Event_AASettingsChanged"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("Gec_Event_AAModeChanged"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("Gec_Event_AASettingsTelegramChanged"));

		// Remote-anchoring checks run for the whole life of the fragment. onDestroy stops them
		// behind the same null check, so start and stop stay paired.
		if(AnchorAlarmManager.get()!=null)
			AnchorAlarmManager.get().startCheckRemoteAnchoring();
	}

	/**
	 * Manage anchor alarm broadcast messages
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(context != null && intent != null)
			{
				switch (intent.getAction())
				{
					case "Gec_Event_AAInfoChanged":
						// Info changes reload the widgets only while the manager is in slave mode.
						// In the other modes this action is ignored here.
						if(AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
							refreshUI();
						break;
					// Pushes the main switch state into the manager. This fragment sends this
					// action itself when the popup returns 13, so that path activates the alarm
					// through this receiver as long as the switch is checked.
					case "Gec_Event_AASettingsChanged":
					{
						boolean attiva_antifurto=false;

						attiva_antifurto=mMainSwitch.isChecked();

						AnchorAlarmManager.get().setAnchorActive(attiva_antifurto);
					}

					break;
					// Mode and Telegram changes always reload every widget, including the
					// switches, from the managers.
					case "Gec_Event_AAModeChanged":
						refreshUI();
						break;
					case "Gec_Event_AASettingsTelegramChanged":
						refreshUI();
						break;
				}

			}
		}
	};

	@Override
	public void onDestroy() {
		// After this no further broadcasts reach refreshUI. refreshUI also returns early when the
		// view is gone.
		LocalBroadcastManager.getInstance(getActivity()).
				unregisterReceiver(mMessageReceiver);

		if(AnchorAlarmManager.get()!=null)
			AnchorAlarmManager.get().stopCheckRemoteAnchoring();

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
		boolean meter=false;
		// Views are inflated and wired in a fixed order. Each switch gets its stored state before
		// its listener is attached, so filling in the screen does not call back into the manager.
		View v = inflater.inflate(R.layout.settings_anchor_alarm, parent, false);

		mCoordinate = (TextView) v.findViewById(R.id.coordinate_gps);

		// Tapping the coordinate text, or the arrow below, opens AnchorCoordinatesFragment.
		// disableSettings makes both views unclickable.
		mCoordinate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAnchorCoordinate();

			}
		});

		useGps = (ImageView) v.findViewById(R.id.useGpsPosition);
		iv_gps_icon = (ImageView) v.findViewById(R.id.iv_gps_icon);

		mTitleParameters = (TextView) v.findViewById(R.id.parametresTitle);
		mTitlePosition = (TextView) v.findViewById(R.id.anchorPosition);
		mTitleRange = (TextView) v.findViewById(R.id.rangeTitle);
		mTitleWarning = (TextView) v.findViewById(R.id.warningTitle);
		mTitleDelay = (TextView) v.findViewById(R.id.delayTitle);
		mTitleTrack = (TextView) v.findViewById(R.id.trackingTitle);
		mTitleVolume = (TextView) v.findViewById(R.id.audioTitle);

		mTitleRangeAlarm = (TextView) v.findViewById(R.id.rangeAlarmTitle);
		mTitleBatteryAlarm = (TextView) v.findViewById(R.id.batteryTitle);
		mTitleGpsAlarm = (TextView) v.findViewById(R.id.gpsTitle);

		mTitleActiveAlarms = (TextView) v.findViewById(R.id.AdviseLabel);
		mTitleAdvancedSettings = (TextView) v.findViewById(R.id.tv_aa_advsettings);
		mTitleRemoteAnchoring = (TextView) v.findViewById(R.id.tv_aa_enableremote);
		mTitleTelegram = (TextView) v.findViewById(R.id.tv_aa_enabletelegram);
		mTitleEmail = (TextView) v.findViewById(R.id.tv_aa_enableemail);

		mHelpRange = (TextView) v.findViewById(R.id.rangeHelp);
		mHelpWarning = (TextView) v.findViewById(R.id.warningHelp);
		mHelpDelay = (TextView) v.findViewById(R.id.delay_help);
		mHelpTracking = (TextView) v.findViewById(R.id.tracking_help);

		mHelpRangeAlarm = (TextView) v.findViewById(R.id.range_help);
		mHelpBatteryAlarm = (TextView) v.findViewById(R.id.battery_help);
		mHelpGpsAlarm = (TextView) v.findViewById(R.id.gps_help);

		mHelpRemoteAnchoring = (TextView) v.findViewById(R.id.tv_aa_enableremotehlp);
		mHelpTelegram = (TextView) v.findViewById(R.id.tv_aa_enabletelegramhlp);
		mHelpEmail = (TextView) v.findViewById(R.id.tv_aa_enableemailhlp);

		
		audioController=(SeekBar)v.findViewById(R.id.AlarmAudioBar);
		// The range comes from the alarm stream. The initial progress is set before the change
		// listener is attached, so showing the current level does not write the volume back.
		audioController.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		audioController.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
		audioController.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
		audioController.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
		// mutate() gives this thumb its own drawable state, so the color filter does not tint
		// other users of the same drawable resource.
		audioController.getThumb().mutate().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
		
		mCoordinateArrow = (ImageView) v.findViewById(R.id.coordinateArrow);
		mCoordinateArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAnchorCoordinate();
				
			}
		});
		
        // setta immagini frecce
        grayArrow = getResources().getDrawable(R.drawable.go_icon);
        blackArrow = getResources().getDrawable(R.drawable.go_icon);
		
		audioController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress calls from volumeUP/volumeDOWN alike.
				// Flag 0 changes the alarm volume without showing the system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
			
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

		});
		

		// Radii are shown and typed in meters when the unit is Km or Nmmt. For any other unit they
		// are shown and typed in feet and converted to and from meters.
		if ((Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitKm) || (Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitNmmt))
			meter=true;
		else
			meter=false;
		
		mBackButton = (ImageButton) v.findViewById(R.id.imageButtonAnchorBack);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The on-screen back button runs the same validation and close path as
				// onBackPressed.
				onBackPressed();
			}
		});

		mMainSwitch = (Switch) v.findViewById(R.id.mainSwitch);

		mMainSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mMainSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


		// Without a manager the switch starts off, which later leads to the disabled look.
		if(AnchorAlarmManager.get()!=null)
			mMainSwitch.setChecked(AnchorAlarmManager.get().anchorActive());
		else{
			mMainSwitch.setChecked(false);
		}

		mMainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

				// The listener also runs when refreshCoordinate or refreshUI call setChecked, and
				// those calls only change the enabled look. The popup and deactivation need
				// compoundButton.isPressed(), meaning a user tap. Without fine-location permission
				// even a check takes the else branch, which greys the controls.
				if(mMainSwitch.isChecked() && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					activeSettings();

					if (compoundButton.isPressed()) {
						FragmentTransaction fragmentTransaction;
						fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
						DialogPopup dialog = new DialogPopup();
						boolean gestito=false;

						// The popup kind depends on the stored pin. It is 26 when a pin exists and
						// the last fix is unknown or no more than 500 (in distanceTo units) from
						// it, and 25 otherwise. Example: pin set and fix 300 away gives 26; fix
						// 800 away, or no pin at all, gives 25.
						if (mAnchorPosition!=null) {
							myGeoPoint mypos = LocationUpdatesService.takeLastLocationGeoPoint();
							// posizione sconosciuta o entro 500 dal pin precedente
							if (mypos==null || !(mypos.distanceTo(mAnchorPosition)>500)) {
								dialog = DialogPopup.newInstanceRecPopup(26, v.getLeft(), v.getTop());
								gestito=true;
							}
						}

						if (!gestito)
							dialog = DialogPopup.newInstanceRecPopup(25, v.getLeft(), v.getTop());
						// Return code 14 opens the position screen and 15 the live screen. 13 logs
						// the pin and broadcasts settings-changed, which the receiver above turns
						// into setAnchorActive(mMainSwitch.isChecked()). 12 switches the manager
						// to slave mode and activates it.
						dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {

							@Override
							public void returnValue(int returnCode) {
								if (returnCode == 14) {
									startAnchorPosition();
									}

								if (returnCode == 15) {
									startLiveAnchoring();
								}

								if (returnCode == 13) {
									Log.v(TAG, "anchor position: " +
											mAnchorPosition.getLatitude() + "," +
											mAnchorPosition.getLongitude());
									sendNotificationAlarmSettingsChanged();
								}
								if (returnCode == 12) {
									startSlaveMode();
								}

							}
						});
						// The popup goes through the platform fragment manager, while the
						// sub-screens use the support manager.
						dialog.show(fragmentTransaction, "popup");
					}

				} else {
					disableSettings();

					// Only a user tap deactivates the alarm. Programmatic unchecks just grey the
					// controls.
					if ( compoundButton.isPressed()) {
						AnchorAlarmManager.get().setAnchorActive(false);
					}
				}
			}
		});


		mTrackingSwitch = (Switch) v.findViewById(R.id.trackingSwitch);
		mTrackingSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mTrackingSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


		if(AnchorAlarmManager.get()!=null)
			mTrackingSwitch.setChecked(AnchorAlarmManager.get().anchorTrackingActive());
		
		// Not gated by isPressed, so any setChecked on this switch goes through
		// switchTrackingStatus and may raise its dialog.
		mTrackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				switchTrackingStatus();
			}
		});

		mDistanceAlarmSwitch = (Switch) v.findViewById(R.id.distanceSwitch);
		mDistanceAlarmSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mDistanceAlarmSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


		if(AnchorAlarmManager.get()!=null)
			mDistanceAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmRadiusActive());

		// The distance, battery and bad-GPS switches write straight through to the manager. When
		// refreshUI changes their state, the listener stores back the value it just read.
		mDistanceAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				switchDistanceStatus();
			}
		});

		mBatteryAlarmSwitch = (Switch) v.findViewById(R.id.batterySwitch);
		mBatteryAlarmSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mBatteryAlarmSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


		if(AnchorAlarmManager.get()!=null)
			mBatteryAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmBatteryActive());

		mBatteryAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				switchBatteryStatus();
			}
		});

		mBadGpsAlarmSwitch = (Switch) v.findViewById(R.id.badGpsSwitch);
		mBadGpsAlarmSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mBadGpsAlarmSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


		if(AnchorAlarmManager.get()!=null)
			mBadGpsAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmGPSActive());

		mBadGpsAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				switchBadGpsStatus();
			}
		});


		mRemoteAnchoring_sw = (Switch) v.findViewById(R.id.sw_aa_enableremote);
		mRemoteAnchoring_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mRemoteAnchoring_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

		if(AnchorAlarmManager.get()!=null)
			mRemoteAnchoring_sw.setChecked(AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster);

		mRemoteAnchoring_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Gated on isPressed, so refreshUI syncing the switch to the manager's mode never
				// re-enters switchAnchorMode and its dialogs.
				if(compoundButton.isPressed())
					switchAnchorMode(checked);
			}
		});

		mEnableRemote_ib = (ImageButton) v.findViewById(R.id.ib_aa_enableremote);
		mEnableRemote_ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRemoteSettings();
			}
		});

		mEmailAddress_et = (EditText) v.findViewById(R.id.et_aa_emailaddress);
		mEmailAddress_et.clearFocus();
		if(AnchorAlarmManager.get()!=null)
			mEmailAddress_et.setText(AnchorAlarmManager.get().emailAddress());


		// Gaining focus shows the keyboard. Losing focus commits the typed address through
		// trySetEmailAddress, so leaving the field saves it without pressing Done.
		mEmailAddress_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
				if(!b)
					trySetEmailAddress(mEmailAddress_et.getText().toString());
			}
		});

		mEmailAddress_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done, Next and Go all commit the address. Returning true marks the action as
				// handled, so the editor's own handling of that action does not run.
				if ((actionId==EditorInfo.IME_ACTION_DONE) || (actionId==EditorInfo.IME_ACTION_NEXT) || (actionId==EditorInfo.IME_ACTION_GO)) {
					trySetEmailAddress(mEmailAddress_et.getText().toString());

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput flips the keyboard's visibility; since the keyboard is up
					// while typing, this hides it.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					//close keyboard

					return true;
				}



				return false;
			}
		});

		mTelegram_sw = (Switch) v.findViewById(R.id.sw_aa_enabletelegram);
		mTelegram_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mTelegram_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

		// Shows TelegramManager's own active flag.
		if(AnchorAlarmManager.get()!=null)
			mTelegram_sw.setChecked(TelegramManager.get().isActive());

		mTelegram_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Turning Telegram on needs a pairing and either a master or an expert purchase.
				// Otherwise the switch is pushed back off and the Telegram settings screen opens.
				// Turning it off is always passed through.
				if (compoundButton.isPressed()) {
					if (checked) {
						if (!TelegramManager.get().isPaired() ||
								(!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased())) {
							mTelegram_sw.setChecked(false);
							startTelegramSettings();
						}
						else
							TelegramManager.get().setIsActive(checked);
					}
					else
						TelegramManager.get().setIsActive(checked);
				}
			}
		});

		mEnableTelegram_ib = (ImageButton) v.findViewById(R.id.ib_aa_telegram);
		mEnableTelegram_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTelegramSettings();
			}
		});

		mEmail_sw = (Switch) v.findViewById(R.id.sw_aa_enableemail);
		mEmail_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
		mEmail_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

		// Shown on only when email alerts are active in the manager and a master or expert
		// purchase exists.
		if(AnchorAlarmManager.get()!=null) {
			mEmail_sw.setChecked(AnchorAlarmManager.get().emailIsActive() &&
					(GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()));
		}

		mEmail_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if(compoundButton.isPressed())
					trySetEmailActive(checked);
			}
		});


		mSettingsAnchorRadius = (TextView) v.findViewById(R.id.settingsAnchorRadiusText);
		
		// The range is stored in meters. The feet display multiplies by 3.280839895, so 30.48 m
		// shows as 100. The unit string is followed by a space.
		if(AnchorAlarmManager.get()!=null)
			if (meter)
				mSettingsAnchorRadius.setText(String.valueOf(Math.round(AnchorAlarmManager.get().alarmRange()))+" "+Utility.distanceStringUnit()+" ");
			else
				mSettingsAnchorRadius.setText(String.valueOf((int)Math.round(AnchorAlarmManager.get().alarmRange()*3.280839895))+" "+Utility.distanceStringUnit()+" ");

		// A final copy is needed because the anonymous listener below can only capture effectively
		// final locals.
		final boolean hasMeter=meter;
			
		// On Done the text before the first space is parsed. Feet are converted to meters
		// (×0.3048), clamped to 10..1000 m, stored, and shown again in the user's unit. Example in
		// feet: "20 ft" gives 6.096 m, which is clamped to 10 m and shown as "33 ft". Returning
		// false leaves the default Done handling in place.
		mSettingsAnchorRadius.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			float anchorRange=0f;;
			
	      if(actionId==EditorInfo.IME_ACTION_DONE)
	      {

	        
	    	  // Removes everything from the first space on, so "120 m " becomes "120". Empty text
	    	  // becomes "0", which the clamp below raises to 10 m.
	    	  String textual=mSettingsAnchorRadius.getText().toString().replaceAll(" .*","");
	    	  if (textual.equals(""))
	    		  textual="0";

	    	try
	    	{
	    		anchorRange=Float.parseFloat(textual);
	    	} 
	    	
	    	catch (Exception e)
	    	{
	            // A parse failure shows a toast and carries on with 0, so the stored radius ends
	            // up at the 10 m minimum.
	            Toast.makeText(getActivity(),R.string.not_a_number,Toast.LENGTH_LONG).show();
	            anchorRange=0;
	    	}	
	          
	          if (!hasMeter)
	        	  anchorRange=(float) (anchorRange*0.3048000000012192);
	         
	          if (anchorRange<10)
	        	  anchorRange=10;
	          
	          if (anchorRange>1000)
	        	  anchorRange=1000;
	          
	          if (AnchorAlarmManager.get() != null)
	        	  AnchorAlarmManager.get().setAlarmRange(anchorRange);
	        
	          float output=anchorRange;
	          
	          if (!hasMeter)
	        	  output=(float) (output*3.280839895);
	        	  
	          mSettingsAnchorRadius.setText(String.valueOf(Math.round(output))+" "+Utility.distanceStringUnit());
	          
	      }
	     return false;
		}
		});

		mSettingsWarning = (TextView) v.findViewById(R.id.settingsWarningText);
		
		if(AnchorAlarmManager.get()!=null)
			mSettingsWarning.setText(String.valueOf(Math.round(AnchorAlarmManager.get().warningFactor()*100))+" % ");

		mPrefs.getFloat("aa_warnf",0.8f);
		
		// The warning is typed as a percentage, capped at 100 and stored as a fraction. For
		// example "85 %" stores 0.85, and "150" is shown as "100 %" and stores 1.0.
		mSettingsWarning.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			float warningFactor=0f;;
			
	      if(actionId==EditorInfo.IME_ACTION_DONE)
	      {
	    	  String textual=mSettingsWarning.getText().toString().replaceAll(" .*","");
	    	  if (textual.equals(""))
	    		  textual="0";
	    	
	    	try
	    	{
	    		warningFactor=Float.parseFloat(textual);
	    	} 
	    	
	    	catch (Exception e)
	    	{
	            Toast.makeText(getActivity(),R.string.not_a_number,Toast.LENGTH_LONG).show();
	            warningFactor=0;
	    	}	
	          
	        	  
	          if (warningFactor>100)
	        	  warningFactor=100;
	        
	        	  
	          mSettingsWarning.setText(String.valueOf(Math.round(warningFactor))+" % ");
	          AnchorAlarmManager.get().setWarningFactor(warningFactor/100);
	          
	      }
	     return false;
		}
		});


		mSettingsDelay = (TextView) v.findViewById(R.id.settingsDelayText);
		
		if(AnchorAlarmManager.get()!=null)
			mSettingsDelay.setText(String.valueOf(AnchorAlarmManager.get().alarmDelay())+" s");
		
		// The delay is in seconds and capped at 180, so "200 s" is shown as "180 s". It is passed
		// to the manager as an int.
		mSettingsDelay.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				float delay=0f;;
				
		      if(actionId==EditorInfo.IME_ACTION_DONE)
		      {
		    	  String textual=mSettingsDelay.getText().toString().replaceAll(" .*","");
		    	  if (textual.equals(""))
		    		  textual="0";
		    	
		    	try
		    	{
		    		delay=Float.parseFloat(textual);
		    	} 
		    	
		    	catch (Exception e)
		    	{
		            Toast.makeText(getActivity(),R.string.not_a_number,Toast.LENGTH_LONG).show();
		            delay=0;
		    	}	
		          
		        	  
		          if (delay>180)
		        	  delay=180;
		        
		        	  
		          mSettingsDelay.setText(String.valueOf(Math.round(delay))+" s");
		          AnchorAlarmManager.get().setAlarmDelay((int) delay);
		          
		      }
				return false;
			}
			});

		// Controls start enabled only when the main switch is on and the manager is not in slave
		// mode. Slave mode always starts with them disabled.
		if (mMainSwitch.isChecked() &&
				(AnchorAlarmManager.get().anchorMode()!= AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave))
			activeSettings();
		else 
			disableSettings();
        
        return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// anchored is true only when the switch is on and the manager has a pin. Outside slave
		// mode refreshCoordinate sets the switch to that value, so a switch that is on with no pin
		// is turned off on resume.
		refreshCoordinate(mMainSwitch.isChecked() && AnchorAlarmManager.get().anchorPos()!=null);
	}

	/**
	 * Public, and safe to call before the view exists or after it is gone: the guard skips all
	 * work until the view and widgets have been created.
	 */
	public void refreshCoordinate(boolean anchored){

		if(getView() != null && mCoordinate != null && mMainSwitch != null) {


			// Cached here for the popup choice in the main switch handler. The coordinate text
			// shows "- - -" when there is no pin.
			mAnchorPosition=AnchorAlarmManager.get().anchorPos();
			if (mAnchorPosition!=null) {
				String coordinateString = Utility.preferencesCoordinateStamp(mAnchorPosition.getLatitude(), mAnchorPosition.getLongitude());
				mCoordinate.setText(coordinateString);
			} else {
				mCoordinate.setText("- - -");
			}

			// In slave mode the main switch keeps whatever state refreshUI gave it.
			if(AnchorAlarmManager.get().anchorMode()!= AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
				mMainSwitch.setChecked(anchored);
		}
    }

	/**
	 * Reloads every widget from the managers. The main switch is set first because
	 * refreshCoordinate derives anchored from its checked state. In slave mode it ends by forcing
	 * the disabled look.
	 */
	private void refreshUI(){

		if(AnchorAlarmManager.get() == null || getView() == null || mMainSwitch == null) {
			return;
		}

		// setChecked fires the main listener only when the state actually changes, and that
		// listener applies activeSettings or disableSettings. If the state is unchanged, the
		// current enabled look stays.
		mMainSwitch.setChecked(AnchorAlarmManager.get().anchorActive());

		refreshCoordinate(mMainSwitch.isChecked() && AnchorAlarmManager.get().anchorPos()!=null);

		boolean meter=false;

		if ((Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitKm) || (Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitNmmt))
			meter=true;
		else
			meter=false;

		mRemoteAnchoring_sw.setChecked(AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster);

		mDistanceAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmRadiusActive());
		mBatteryAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmBatteryActive());
		mBadGpsAlarmSwitch.setChecked(AnchorAlarmManager.get().alarmGPSActive());
		// Uses the same meter or feet conversion as onCreateView, but without the trailing space.
		if (meter)
			mSettingsAnchorRadius.setText(String.valueOf(Math.round(AnchorAlarmManager.get().alarmRange()))+" "+Utility.distanceStringUnit());
		else
			mSettingsAnchorRadius.setText(String.valueOf((int)Math.round(AnchorAlarmManager.get().alarmRange()*3.280839895))+" "+Utility.distanceStringUnit());

		mSettingsWarning.setText(String.valueOf(Math.round(AnchorAlarmManager.get().warningFactor()*100))+" % ");
		mSettingsDelay.setText(String.valueOf(AnchorAlarmManager.get().alarmDelay())+" s");

		mEmailAddress_et.setText(AnchorAlarmManager.get().emailAddress());

		mEmail_sw.setChecked(AnchorAlarmManager.get().emailIsActive());

		mTelegram_sw.setChecked(TelegramManager.get().isActive());

		if(AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
			disableSettings();
	}

    /**
     * Re-validates all three text fields the way their editor listeners do, and also accepts a
     * comma as the decimal mark. Every clamp or parse problem sets ask. The values are stored
     * either way. When ask is set, a warning is shown and the screen stays open, so the next back
     * press with the corrected text closes it.
     */
    public void onBackPressed()
	{
		boolean ask=false;
		float anchorRange=50;
		boolean meter=false;

		if ((Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitKm) || (Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitNmmt))
			meter=true;
		else
			meter=false;

		//controllo qui sul raggio: se < 10 o > 1000 lo setto a quello ed esco con una spiegazione
		String textual=mSettingsAnchorRadius.getText().toString().replaceAll(" .*","");
		if (textual.equals("")) {
			anchorRange = 0;
			textual = "0";
			ask = true;
		}

		if (textual.isEmpty()) {
			anchorRange = 0;
			textual = "0";
			ask = true;
		}

		// "12,5" becomes "12.5" before parsing.
		textual = textual.replace(',', '.');

		try
    	{
    		anchorRange=Float.parseFloat(textual);
    	}
    	
    	catch (NumberFormatException e)
    	{
    		ask = true;
    		e.printStackTrace();
    		anchorRange=0;
    	}
		
		// Feet are converted to meters before the range checks, because the limits are in meters.
		if (!meter)
			anchorRange=(float) (anchorRange*0.3048000000012192);
		
    	  if (anchorRange<10) {
    		  anchorRange=10;
    		  ask=true;
    	  }
    	  
    	  // Values just above 1000 m but below 1001 are clamped without a warning. For example
    	  // 3281 ft is 1000.05 m, which becomes 1000 m silently, while 1001 m and above also raise
    	  // the warning.
    	  if (anchorRange>1000 && anchorRange<1001) {
    		  anchorRange=1000;
    	  }

    	  if (anchorRange>=1001) {
    		  anchorRange=1000;
    		  ask=true;
    	  }

		  
	      AnchorAlarmManager.get().setAlarmRange(anchorRange);
	      
	      // Converts back for display, so a clamped 10 m shows as 32.8, rounded to 33 ft.
	      if (!meter)
	    	  anchorRange=(float) (anchorRange*3.280839895);
	    	  
	      mSettingsAnchorRadius.setText(String.valueOf(Math.round(anchorRange))+" "+Utility.distanceStringUnit());
	      
		  float anchorWarningFactor=0f;;
		  
		  textual=mSettingsWarning.getText().toString().replaceAll(" .*","");
		  if (textual.equals("")) {
			  textual="0";
			  ask=true;
		  }
	    	
		  textual = textual.replace(',', '.');
		  try {
			  anchorWarningFactor=Float.parseFloat(textual);
		  } catch (NumberFormatException e) {
			  anchorWarningFactor=0;
			  ask=true;
		  }
	          
	        	  
		  // Only the upper limit raises the warning. The value is then stored as a fraction, for
		  // example 100 % as 1.0.
		  if (anchorWarningFactor>100) {
			  anchorWarningFactor=100;
			  ask=true;
		  }

		  
		  
		  mSettingsWarning.setText(String.valueOf(Math.round(anchorWarningFactor))+" % ");
		  AnchorAlarmManager.get().setWarningFactor(anchorWarningFactor/100);

		  
		//ritardo
		  textual=mSettingsDelay.getText().toString().replaceAll(" .*","");
			if (textual.equals("")) {
			  textual="0";
				ask=true;

			  }
	    	
		  textual = textual.replace(',', '.');
		  float anchorDelay=0;
		  try {
			  anchorDelay=Float.parseFloat(textual);
		  } catch (NumberFormatException e) {
			  anchorDelay=0;
			  ask=true;
		  }
		  // Delays above 180 s are capped and flagged, for example 240 becomes 180 with a warning.
		  if (anchorDelay>180) {
			  anchorDelay=180;
			  ask=true;
		  }

		  
		  mSettingsDelay.setText(String.valueOf(Math.round(anchorDelay))+" s");
          AnchorAlarmManager.get().setAlarmDelay((int) anchorDelay);
		
          // The dialog's OK only dismisses it. closeMyFragment runs only on the path with no
          // corrections.
          if (ask) {
        	  
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

 			// Set the alert dialog title
        	builder.setMessage(getContext().getString(R.string.messaggio_parametri_gps))
        	        .setTitle(getContext().getString(R.string.attenzione));
        	        // Add a button
 			builder.setPositiveButton(R.string.ok ,new DialogInterface.OnClickListener() {
 				
 			    @Override
 			    public void onClick( DialogInterface actionDialog, int which ) {
 			    	return;
 			    } 
 			   } );
         

 		   AlertDialog alrt = builder.create();
 		   alrt.show();
           } else
        	   closeMyFragment();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void switchAnchorStatus() {
	}
	
	/**
	 * If a recorded track exists and tracking is being switched on, the user is asked whether to
	 * clear it. Yes resets the track and then enables tracking; No enables tracking and keeps the
	 * old track. Switching off, or having no track, writes the state straight through.
	 */
	private void switchTrackingStatus(){
		
		
		if(AnchorAlarmManager.get().isTrackPresent() && mTrackingSwitch.isChecked())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

// Set the alert dialog title
			builder.setMessage(R.string.messaggio_cancella_traccia_ancora)
					.setTitle(R.string.attenzione);

			builder.setPositiveButton(R.string.word_yes ,new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface actionDialog, int which ) {

					AnchorAlarmManager.get().resetTracking();
					AnchorAlarmManager.get().setAnchorTrackingActive(mTrackingSwitch.isChecked());
					return;
				}
			} );

			builder.setNegativeButton(R.string.word_no ,new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface actionDialog, int which ) {

					AnchorAlarmManager.get().setAnchorTrackingActive(mTrackingSwitch.isChecked());
					return;
				}
			} );


			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AnchorAlarmManager.get().setAnchorTrackingActive(mTrackingSwitch.isChecked());
		}
	}
	
	private void switchDistanceStatus(){
		AnchorAlarmManager.get().setAlarmRadiusActive(mDistanceAlarmSwitch.isChecked());
	}
	
	private void switchBatteryStatus(){
		AnchorAlarmManager.get().setAlarmBatteryActive(mBatteryAlarmSwitch.isChecked());
	}
	
	private void switchBadGpsStatus(){
		AnchorAlarmManager.get().setAlarmGPSActive(mBadGpsAlarmSwitch.isChecked());
	}
	
	
	/**
	 * Stores the main switch state, then pops the top support back-stack entry. In slave mode it
	 * also broadcasts that the main menu closed.
	 */
	private void closeMyFragment() {
		AnchorAlarmManager.get().setAnchorActive(mMainSwitch.isChecked());
		
    	FragmentManager fm = getActivity().getSupportFragmentManager();
    	fm.popBackStack();

    	// controllo se sono slave, in tal caso mando broadcast di chiusura menu
    	if(AnchorAlarmManager.get().anchorMode()== AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
    		sendNotificationMainMenuClosed();
	}
	
	private void sendAnchorChangedSettings(){

	    Log.d(TAG, "Broadcasting message");
	    Intent intent = new Intent("Gec_Event_HVSettingsChanged");
	    intent.putExtra("message", "This is my message!");
	    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	    
	}
	
	private void setHelpImage(){
		
	}
	
	/**
	 * setProgress keeps the value within 0..max, so at either end nothing changes. The slider's
	 * change listener applies the new alarm volume.
	 */
	public void volumeUP(){
		audioController.setProgress(audioController.getProgress()+1);
	}
	
	public void volumeDOWN(){
		audioController.setProgress(audioController.getProgress()-1);
	}
	
	/**
	 * Restores full opacity and enables every settings control. The GPS-position click listener is
	 * recreated on each call. Its popup is always kind 25 and reacts only to return codes 14 and
	 * 15.
	 */
	private void activeSettings()
	{
		mCoordinateArrow.setImageDrawable(blackArrow);

		mTrackingSwitch.getTrackDrawable().setAlpha(255);
		mDistanceAlarmSwitch.getTrackDrawable().setAlpha(255);
		mBatteryAlarmSwitch.getTrackDrawable().setAlpha(255);
		mBadGpsAlarmSwitch.getTrackDrawable().setAlpha(255);
		mRemoteAnchoring_sw.getTrackDrawable().setAlpha(255);
		mTelegram_sw.getTrackDrawable().setAlpha(255);
		mEmail_sw.getTrackDrawable().setAlpha(255);
		
		mCoordinateArrow.setClickable(true);
		
		mTrackingSwitch.setEnabled(true);
		mDistanceAlarmSwitch.setEnabled(true);
		mBatteryAlarmSwitch.setEnabled(true);
		mBadGpsAlarmSwitch.setEnabled(true);
		mRemoteAnchoring_sw.setEnabled(true);
		mTelegram_sw.setEnabled(true);
		mEmail_sw.setEnabled(true);
		
		mEnableRemote_ib.setAlpha(255);
		mEnableRemote_ib.setEnabled(true);
		mEnableTelegram_ib.setAlpha(255);
		mEnableTelegram_ib.setEnabled(true);

		audioController.setEnabled(true);
		mSettingsWarning.setTextColor(getResources().getColor(R.color.background_help));
		mSettingsDelay.setTextColor(getResources().getColor(R.color.background_help));
		mSettingsAnchorRadius.setTextColor(getResources().getColor(R.color.background_help));
		mSettingsDelay.setEnabled(true);
		mSettingsWarning.setEnabled(true);
		mSettingsAnchorRadius.setEnabled(true);
		mSettingsWarning.setClickable(true);
		mSettingsDelay.setClickable(true);
		mSettingsAnchorRadius.setClickable(true);
		
		mCoordinate.setTextColor(getResources().getColor(R.color.background_help));
		mCoordinate.setClickable(true);

		useGps.setClickable(true);
		// setOnClickListener also makes the view clickable again after disableSettings turned that
		// off.
		useGps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction;
				fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
				DialogPopup dialog = DialogPopup.newInstanceRecPopup(25, v.getLeft(), v.getTop());

				dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {

					@Override
					public void returnValue(int returnCode) {
						if (returnCode == 14) {
							startAnchorPosition();
						}

						if (returnCode == 15) {
							startLiveAnchoring();
						}
					}
				});
				dialog.show(fragmentTransaction, "popup");

			}
		});


		mTitleParameters.setTextColor(getResources().getColor(R.color.background_help));
		mTitlePosition.setTextColor(getResources().getColor(R.color.background_help));
		mTitlePosition.setClickable(true);
		mTitleRange.setTextColor(getResources().getColor(R.color.background_help));
		mTitleWarning.setTextColor(getResources().getColor(R.color.background_help));
		mTitleDelay.setTextColor(getResources().getColor(R.color.background_help));
		mTitleTrack.setTextColor(getResources().getColor(R.color.background_help));
		mTitleVolume.setTextColor(getResources().getColor(R.color.background_help));

		mTitleRangeAlarm.setTextColor(getResources().getColor(R.color.background_help));
		mTitleBatteryAlarm.setTextColor(getResources().getColor(R.color.background_help));
		mTitleGpsAlarm.setTextColor(getResources().getColor(R.color.background_help));

		mTitleActiveAlarms.setTextColor(getResources().getColor(R.color.background_help));
		mTitleAdvancedSettings.setTextColor(getResources().getColor(R.color.background_help));
		mTitleRemoteAnchoring.setTextColor(getResources().getColor(R.color.background_help));
		mTitleTelegram.setTextColor(getResources().getColor(R.color.background_help));
		mTitleEmail.setTextColor(getResources().getColor(R.color.background_help));

		mHelpRange.setTextColor(getResources().getColor(R.color.background_help));
		mHelpWarning.setTextColor(getResources().getColor(R.color.background_help));
		mHelpDelay.setTextColor(getResources().getColor(R.color.background_help));
		mHelpTracking.setTextColor(getResources().getColor(R.color.background_help));

		mHelpRangeAlarm.setTextColor(getResources().getColor(R.color.background_help));
		mHelpBatteryAlarm.setTextColor(getResources().getColor(R.color.background_help));
		mHelpGpsAlarm.setTextColor(getResources().getColor(R.color.background_help));

		mHelpRemoteAnchoring.setTextColor(getResources().getColor(R.color.background_help));
		mHelpTelegram.setTextColor(getResources().getColor(R.color.background_help));
		mHelpEmail.setTextColor(getResources().getColor(R.color.background_help));

	}
	
	/**
	 * Greys and disables the settings controls. The GPS-position listener is kept but made
	 * unclickable.
	 */
	private void disableSettings()
	{
		mTrackingSwitch.getTrackDrawable().setAlpha(100);
		mDistanceAlarmSwitch.getTrackDrawable().setAlpha(100);
		mBatteryAlarmSwitch.getTrackDrawable().setAlpha(100);
		mBadGpsAlarmSwitch.getTrackDrawable().setAlpha(100);
		mRemoteAnchoring_sw.getTrackDrawable().setAlpha(100);
		mTelegram_sw.getTrackDrawable().setAlpha(100);
		mEmail_sw.getTrackDrawable().setAlpha(100);

		
		mCoordinateArrow.setImageDrawable(grayArrow);
		mCoordinateArrow.setClickable(false);
		
		mTrackingSwitch.setEnabled(false);
		mDistanceAlarmSwitch.setEnabled(false);
		mBatteryAlarmSwitch.setEnabled(false);
		mBadGpsAlarmSwitch.setEnabled(false);
		mRemoteAnchoring_sw.setEnabled(false);
		mTelegram_sw.setEnabled(false);
		mEmail_sw.setEnabled(false);
		
		// In slave mode the alarm volume stays adjustable and its title stays black. Otherwise the
		// slider is disabled too.
		if(AnchorAlarmManager.get().anchorMode()== AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
			audioController.setEnabled(true);
			mTitleVolume.setTextColor(Color.BLACK);
		}
		else {
			audioController.setEnabled(false);
			mTitleVolume.setTextColor(Color.GRAY);
		}
		mSettingsDelay.setTextColor(getResources().getColor(R.color.lite_gray_transparent));
		mSettingsWarning.setTextColor(getResources().getColor(R.color.lite_gray_transparent));
		mSettingsAnchorRadius.setTextColor(getResources().getColor(R.color.lite_gray_transparent));
		mSettingsDelay.setEnabled(false);
		mSettingsWarning.setEnabled(false);
		mSettingsAnchorRadius.setEnabled(false);
		mSettingsWarning.setClickable(false);
		mSettingsDelay.setClickable(false);
		mSettingsAnchorRadius.setClickable(false);
		
		mCoordinate.setTextColor(Color.GRAY);
		mCoordinate.setClickable(false);
		useGps.setClickable(false);

		mTitleParameters.setTextColor(Color.GRAY);
		mTitlePosition.setTextColor(Color.GRAY);
		mTitlePosition.setClickable(false);
		mTitleRange.setTextColor(Color.GRAY);
		mTitleWarning.setTextColor(Color.GRAY);
		mTitleDelay.setTextColor(Color.GRAY);
		mTitleTrack.setTextColor(Color.GRAY);

		mTitleRangeAlarm.setTextColor(Color.GRAY);
		mTitleBatteryAlarm.setTextColor(Color.GRAY);
		mTitleGpsAlarm.setTextColor(Color.GRAY);

		mTitleActiveAlarms.setTextColor(Color.GRAY);
		mTitleAdvancedSettings.setTextColor(Color.GRAY);
		mTitleRemoteAnchoring.setTextColor(Color.GRAY);
		mTitleTelegram.setTextColor(Color.GRAY);
		mTitleEmail.setTextColor(Color.GRAY);

		mHelpRange.setTextColor(Color.GRAY);
		mHelpWarning.setTextColor(Color.GRAY);
		mHelpDelay.setTextColor(Color.GRAY);
		mHelpTracking.setTextColor(Color.GRAY);

		mHelpRangeAlarm.setTextColor(Color.GRAY);
		mHelpBatteryAlarm.setTextColor(Color.GRAY);
		mHelpGpsAlarm.setTextColor(Color.GRAY);

		mHelpRemoteAnchoring.setTextColor(Color.GRAY);
		mHelpTelegram.setTextColor(Color.GRAY);
		mHelpEmail.setTextColor(Color.GRAY);
	}

	/**
	 * Added rather than replaced, so this fragment stays underneath. Popping the "AnchorPosition"
	 * entry returns here.
	 */
	public void startAnchorPosition(){

		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Inizializza frammento
		String title = getResources().getString( R.string.anchor_settings );
		Fragment myFrag = new AnchorPositionSettingsFragment();

		fm.beginTransaction().add(R.id.fragmentContainer, myFrag).addToBackStack("AnchorPosition").commit();
	}

	public void startLiveAnchoring(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Inizializza frammento

		String title = getResources().getString( R.string.anchor_settings );
		Fragment myFrag = new AnchorLivePositionSettingsFragment();

		fm.beginTransaction().add(R.id.fragmentContainer, myFrag).addToBackStack("AnchorLive").commit();
	}

	/**
	 * The mode is set before activation, so the manager is already in slave mode when it is
	 * activated.
	 */
	private void startSlaveMode(){
		AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave);
		AnchorAlarmManager.get().setAnchorActive(true);
	}

	/**
	 * Also reached from the coordinate text and the arrow. It is added into the same container
	 * with its own back-stack name.
	 */
	public void startAnchorCoordinate(){


		FragmentManager fm = getActivity().getSupportFragmentManager();

		Fragment myFrag = new AnchorCoordinatesFragment();

		fm.beginTransaction().add(R.id.fragmentContainer, myFrag).addToBackStack("AnchorCoordinates").commit();
	}

	/**
	 * The purchase check runs for both directions of the switch. Without a master or expert
	 * purchase, OK on the dialog unchecks the switch. Turning master on also needs a logged-in
	 * account. Turning it off sets Normal mode.
	 */
	private void switchAnchorMode(boolean _isMaster){

		// controllo che sia stato acquistato master o expert

		if(!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased()){

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Set the alert dialog title
			builder.setMessage(R.string.warning_anchorlink_no_master)
					.setTitle(R.string.enable_master);
			// Add a button
			builder.setPositiveButton(R.string.ok ,new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface actionDialog, int which ) {

					mRemoteAnchoring_sw.setChecked(false);
					return;

				}
			} );

			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		if(_isMaster) {

			// controllo che l'account sia online

			if (GECServer.get().isUserLoggedIn()) {

				// Master mode is refused while another remote sender already exists; closing the
				// warning unchecks the switch.
				if(!AnchorAlarmManager.get().existsRemoteSender())
					AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					// Set the alert dialog title
					builder.setMessage(R.string.mirroring_warning_text)
							.setTitle(R.string.mirroring_warning_title);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mRemoteAnchoring_sw.setChecked(false);
						}
					});
					// Add a button
					builder.setPositiveButton(R.string.ok ,new DialogInterface.OnClickListener() {

						@Override
						public void onClick( DialogInterface actionDialog, int which ) {

							mRemoteAnchoring_sw.setChecked(false);
							return;

						}
					} );

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			else {
				// The switch is reverted before the login notice appears, so the screen never
				// shows master mode without a login.
				mRemoteAnchoring_sw.setChecked(false);
				showNotLoggedDialog();
			}
		}
		else
			AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeNormal);
	}

	/**
	 * Not cancelable, so only the Cancel button dismisses it.
	 */
	private void showNotLoggedDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getResources().getString(R.string.warning_no_logged))
				.setTitle(getActivity().getResources().getString(R.string.gec_account_label))
				.setIcon(R.drawable.icon);


		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});


		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Null, or two characters or fewer, counts as no address. The address is cleared, email alerts
	 * are turned off and refreshUI reloads the widgets to show it. "ab" is cleared; "a@b" (3
	 * chars) is stored.
	 */
	private void trySetEmailAddress(String address){

		if(address == null || address.length() <= 2) { // almeno una casella di posta
			AnchorAlarmManager.get().setEmailAddress("");
			AnchorAlarmManager.get().setEmailActive(false);
			refreshUI();
		}
		else
			AnchorAlarmManager.get().setEmailAddress(address);
	}

	/**
	 * Turning email alerts off is always allowed. Turning them on needs a master or expert
	 * purchase and then a stored address.
	 */
	private void trySetEmailActive(boolean isActive){

		if(!isActive){
			AnchorAlarmManager.get().setEmailActive(isActive);
			return;
		}

		// controllo che sia stato acquistato master o expert
		if((!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Set the alert dialog title
			builder.setMessage(R.string.warning_anchorlink_no_master)
					.setTitle(R.string.enable_master);
			// Add a button
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface actionDialog, int which) {
					AnchorAlarmManager.get().setEmailActive(false);
					mEmail_sw.setChecked(false);
					return;
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		if(AnchorAlarmManager.get().hasEmailAddress())
			AnchorAlarmManager.get().setEmailActive(true);
		else {
			Log.d(TAG, "insert an address with keyboard");
			// With no address the switch is reverted, and the field gets focus with the keyboard
			// shown. Email stays off until the switch is turned on again after an address is
			// entered.
			mEmail_sw.setChecked(false);
			// focus su email address
			mEmailAddress_et.requestFocus();
			InputMethodManager imeManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imeManager.showSoftInput(mEmailAddress_et, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Opens the remote-anchoring screen on top of this one under the back-stack name
	 * "RemoteAnchorSettings".
	 */
	private void startRemoteSettings(){

		FragmentManager fm = getActivity().getSupportFragmentManager();

		// Inizializza frammento
		Fragment myFrag = new RemoteAnchoringFragment();

		fm.beginTransaction().add(R.id.fragmentContainer, myFrag).addToBackStack("RemoteAnchorSettings").commit();
	}

	/**
	 * Reached from the Telegram button and from a refused switch-on. It opens the Telegram screen
	 * under "RemoteAnchorTelegram".
	 */
	private void startTelegramSettings(){

		FragmentManager fm = getActivity().getSupportFragmentManager();

		// Inizializza frammento
		String title = getResources().getString( R.string.remote_anchoring_telegram );
		Fragment myFrag = new RemoteAnchoringTelegramFragment();

		fm.beginTransaction().add(R.id.fragmentContainer, myFrag).addToBackStack("RemoteAnchorTelegram").commit();
	}

	/**
	 * This fragment's own receiver picks up this action and applies the main switch state.
	 */
	private void sendNotificationAlarmSettingsChanged(){
		Intent intent = new Intent("Gec_Event_AASettingsChanged");

		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	/**
	 * Sent through the application context, which does not depend on this fragment still being
	 * attached. closeMyFragment calls it right after popBackStack.
	 */
	private void sendNotificationMainMenuClosed(){
		Intent intent = new Intent("Gec_Event_Mainmenuclosed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}
}
