package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.sail250.Sail250SettingsFragment;
import com.ixvimex.support.GECServer;
import com.ixvimex.tutorial.TutorialOptionsFragment;
import com.ixvimex.weather.WeatherManager;

/**
 * Global settings screen. Each data-layer row is shown, enabled and wired according to the Master
 * or Expert purchase state. Switch positions are stored in SharedPreferences.
 */
public class GlobalSettingsFragment extends Fragment {

	private TextView mMasterSettings_tv;

	private SharedPreferences mPrefs;

	private Switch mUsace_sw;
	private Switch mUscg_sw;
	private Switch mWeather_sw;
	private Switch mWeatherBuoys_sw;
	private Switch mRoutexplorer_sw;
	private Switch mAIS_sw;
	private Switch mWiFi_sw;

	private TextView tv_usace;

	boolean value = false;

	public void pushEula() {

		// Uses add rather than replace, so this settings fragment stays underneath and Back
		// returns to it.
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putString("Title",
				getResources().getString(R.string.eula_title));
		String value;
		// getIdentifier returns 0 when no string named "app_eula_path" exists, and getString(0)
		// then throws Resources.NotFoundException.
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
		// The privacy page opens in an external viewer. startActivity throws
		// ActivityNotFoundException if no app handles ACTION_VIEW for the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
				.getString(
						getResources().getIdentifier("app_privacy_path",
								"string", getActivity().getPackageName()))));

		startActivity(intent);
	}

	public void pushTermsConditions() {

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(getResources()
						.getString(
								getResources().getIdentifier(
										"app_terms_conditions_path", "string",
										getActivity().getPackageName()))));

		startActivity(intent);
	}

	private void startTutorial() {

		// Other components are told the tutorial was started from help before the options fragment
		// is pushed.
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

	public void showWeatherBuoysNoMasterAlert(){
		// The feature name goes onto the host activity's intent, because startMasterInfo receives
		// only the activity.
		getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature",
				"weatherbuoys");
		startMasterInfo(getActivity());
	}

	public void showSatellitesNoMasterAlert(){
		getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature",
				"satellites");
		startMasterInfo(getActivity());
	}

	/**
	 * Rebuilds every row of the data-layer section in v. A row is handled only when its switch
	 * field is non-null, except route explorer, whose settings buttons are always wired.
	 */
	public void refreshMasterSettings(View v) {

		View noncopyrightFrame = v
				.findViewById(R.id.ll_data_layer);

		noncopyrightFrame.setVisibility(View.VISIBLE);

		// Expert counts the same as Master for this label. Both states open the purchase flow on
		// tap.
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

		if (mUsace_sw != null) {

			// Both local-data rows need HAS_EXTRA to equal exactly "True" (case-sensitive) and a
			// purchasable local product. Otherwise the row is hidden.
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

				// USACE and USCG need Master alone, while the label and the other layers also
				// accept Expert.
				if (GECServer.get().isMasterPurchased()) {

					// Shown on only when data has been downloaded and the layer is switched on.
					mUsace_sw.setChecked( mPrefs.getBoolean("usaceDownloadOn", false) && mPrefs.getBoolean("usaceIsOn", false));
					mUsace_sw
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {

									// Turning the switch on while "usaceDownloadOn" is false opens
									// the USACE settings and unchecks it again. That
									// setChecked(false) fires this listener a second time with
									// false, which writes "usaceIsOn" false and calls
									// switchUsaceAction.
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
					// Without Master the switch keeps no listener from this call and cannot be
					// toggled.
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

					// setChecked runs before this call's listener is attached. On the first call
					// nothing fires. If the method runs again, the listener from the previous call
					// is still attached and does fire.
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
										// isPressed is true only for a user touch. A programmatic
										// setChecked, including the reset just above, stores the
										// preference but sends no display broadcast.
										if (mUscg_sw.isPressed()) {
											switchUscgAction("CG_ENABLE_DISPLAY");
										}
									}
								}

							});

					mUscg_sw.setEnabled(true);

				} else {
					mUscg_sw.setEnabled(false);
					// Without Master the USCG switch is forced off. The USACE switch keeps showing
					// its stored state, only disabled.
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

								// The guard reads "WeatherDisplay", the same key this switch
								// mirrors. So checking it from off always opens the weather
								// settings and resets it, and that reset re-enters here with
								// false. Only unchecking is stored directly.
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

		// This row has no else branch, so a null switch leaves the buoy frame in whatever
		// visibility the layout gives it.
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

								// The switch stays enabled without a purchase so a tap can show
								// the Master info screen. The isPressed check keeps the
								// setChecked(false) below from running this block a second time.
								if ((buttonView.isPressed())) {

									mWeatherBuoys_sw.setChecked(false);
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
		// These route explorer listeners are set even when mRoutexplorer_sw is null, so both views
		// must exist in every layout using this fragment.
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
				// "gec_ais_overlay" defaults to true and "gec_ais_ison" to false, so a fresh
				// install shows AIS off. The toggle below writes only the overlay key, and the
				// settings screen owns "gec_ais_ison".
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

								// Same reset pattern as USACE: the setChecked(false) re-enters
								// with false, stores the overlay as false and calls
								// switchAISAction.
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
								// Both branches store the new state. switchWifiAction runs for
								// every change, programmatic or touched.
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

		Log.i("GlobalSettingsFragment", "Service permission has NOT been granted. Requesting permission.");

		// The rationale is shown only after an earlier denial. The permission is then requested
		// from the dialog's positive button, not here.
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
				requestPermissions(
						new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
						MapFragment.REQUEST_SERVICE);
			}
			value = true;
		}

		return value;
	}

	/**
	 * Shows an alert telling the user a login is required
	 */
	private void sendAlertLoginRequired() {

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

	private void sendCloseRoutePlanner() {
		Intent intent = new Intent("Gec_Event_EditActionMap");
		// Uses the application context, so the broadcast does not depend on getActivity() while
		// detached.
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	public void updateLoginStatus() {

	}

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
		// Receivers read the status string under the extra key "ADDRESS".
		intent.putExtra("ADDRESS", status);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

}
