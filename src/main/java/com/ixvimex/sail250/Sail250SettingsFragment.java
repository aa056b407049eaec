/*
 * Settings screen for the Sail250 feature. It reads its toggles and icon sizes from the shared
 * preferences file and writes user changes back there or to Sail250DatabaseHelper and
 * Sail250TallShipsManager, announcing each change with a local Gec_Event_Sail250Changed broadcast.
 * onCreate opens the preferences and registers the receiver, and onCreateView then binds the views
 * and wires the listeners. The download, display, ships and update listeners call refreshUI, which
 * works out the enabled state, alpha and texts of the controls from the three mirrored flags, the
 * network status and whether a database download is running. The receiver reloads the two display
 * switches from preferences on every change or download event, including the ones this screen
 * sends itself.
 */
package com.ixvimex.sail250;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.support.NetworkStatusReceiver;

import java.text.DateFormat;
import java.util.Date;

public class Sail250SettingsFragment extends Fragment {

    private static final String TAG = "Sail250SettingsFragment";

    // UI components
    private SharedPreferences mPrefs;
    private ImageButton mSail4thWeb_btn, mBackButton;
    private Button mUpdate_btn;
    private Switch mDownload_sw;
    private Switch mSail250Display_sw;
    private Switch mArea_sw;
    private Switch mSail250Ships_sw;
    private TextView mSail250Display_tv;
    private TextView mSail250Ships_tv;
    private TextView mSail250ShipsList_tv;
    private ImageView mSail250ShipsList_iv;
    private TextView mUpdateDate_tv;
    private TextView dateUpdate;
    private SeekBar mSizeBar, mSizeShipsBar;
    private LinearLayout mDownloadingLayout, mUpdateLayout, mAutoUpdateLayout;
    private LinearLayout mSizeLayout, ll_iconSize;
    private LinearLayout mSelectLayout, ll_Sail250Data, ll_Sail250Ships;

    private int mColorButtonsResID;
    /**
     * Working copies of Sail250Enabled, Sail250DisplayData and Sail250ShipDisplay, loaded in
     * onCreateView and changed by the listeners and dialogs; refreshUI reads them to choose the
     * layout state.
     */
    private boolean mDownloadOn, mDisplayOn, mSail250ShipOn;
    /**
     * Stored icon sizes, defaulting to 30 and 70, used only to place the two seek bars when the
     * view is built.
     */
    private int mInitialIconSize, mInitialIconSizeShips;
    private boolean mIconSizeChanged;
    private boolean mShipsIconSizeChanged;

    // BROADCAST RECEIVER FOR UPDATES
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            switch (action) {
                case "Gec_Event_Sail250Changed":
                case "Gec_Event_Sail250Download":
                    // Each switch is reloaded from its stored value. setChecked runs that switch's
                    // listener only when the value actually differs, and those listeners broadcast
                    // again, so this receiver is reached a second time with values that now match.
                    mSail250Ships_sw.setChecked(mPrefs.getBoolean("Sail250ShipDisplay", false));
                    mSail250Display_sw.setChecked(mPrefs.getBoolean("Sail250DisplayData", false));
                    refreshUI();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file that the tall ship marker class reads; every key used in this
        // fragment lives in it.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The colour is looked up by name, and getIdentifier returns 0 when no resource has that
        // name.
        this.mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        // Sail250 broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Download"));
        // One receiver serves both actions, and the unregister in onDestroy removes it for both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Changed"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Resources res = getResources();
        String myPackageName = getActivity().getPackageName();

        // The layout and all view ids are resolved by name through getIdentifier rather than
        // through R constants, so a renamed resource shows up only at run time.
        View v = inflater.inflate(res.getIdentifier("settings_sail250", "layout", myPackageName), parent, false);

        // get preference values
        this.mDownloadOn = mPrefs.getBoolean("Sail250Enabled", false);
        this.mDisplayOn = mPrefs.getBoolean("Sail250DisplayData", false);
        this.mSail250ShipOn = mPrefs.getBoolean("Sail250ShipDisplay", false);
        this.mInitialIconSize = mPrefs.getInt("Sail250IconSize", 30);
        this.mInitialIconSizeShips = mPrefs.getInt("Sail250ShipsIconSize", 70);

        ll_Sail250Data = v.findViewById(res.getIdentifier("ll_sail250data", "id", myPackageName));
        ll_Sail250Ships = v.findViewById(res.getIdentifier("ll_sail250ships", "id", myPackageName));

        // SAIL250 DOWNLOAD MAIN SWITCH
        mDownload_sw = v.findViewById(res.getIdentifier("sw_sail250_download", "id", myPackageName));
        mDownload_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDownload_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // SAIL250 DOWNLOAD DISPLAY SWITCH
        mSail250Display_sw = v.findViewById(res.getIdentifier("sw_sail250data_display", "id", myPackageName));
        mSail250Display_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSail250Display_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // SAIL250 SHIPS DISPLAY
        mSail250Ships_sw = v.findViewById(res.getIdentifier("sw_sail250ships_display", "id", myPackageName));
        mSail250Ships_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSail250Ships_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        // download and display switches enable logic
        this.mDownloadOn = mPrefs.getBoolean("Sail250Enabled", false);
        // The switch is checked before its listener is attached, so restoring the saved state does
        // not run the enable logic below.
        mDownload_sw.setChecked(mDownloadOn);
        mDownload_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // we check two condition: the button has been pushed and the network is
                // not available we switch the button off with an alert showing that.
                // else if check the isPressed property of the tapped button and launch the needed operation
                if ((buttonView.isChecked()) && (!NetworkStatusReceiver.isNetworkAvailable())) {
                    // A switch turned on without network is turned straight back off. That
                    // setChecked(false) re-enters this listener with isChecked false, and the
                    // listener then leaves at the early return because the network is still
                    // missing.
                    mDownload_sw.setChecked(false);
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // set dialog message
                    alertDialogBuilder.setIcon(R.drawable.icon)
                            .setMessage(R.string.network_alert_message)
                            .setTitle(R.string.network_alert_title);
                    // Confirming the alert turns the whole feature off. Unchecking the display and
                    // ships switches, if they were on, runs their listeners, which store or apply
                    // the new value and broadcast, before the helper is disabled and the screen
                    // refreshed.
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mDownloadOn = false;
                            mSail250Display_sw.setChecked(mDownloadOn);
                            mSail250Ships_sw.setChecked(mDownloadOn);
                            Sail250DatabaseHelper.get().setSail250Enabled(mDownloadOn);
                            dialog.dismiss();
                            refreshUI();
                        }
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                    return;
                } else if (!(buttonView.isPressed()) || !(NetworkStatusReceiver.isNetworkAvailable())) // only act when pressed with network
                    return;

                // check if we have to show the alert:
                if ((isChecked) && (mPrefs.getBoolean("Sail250ShowOnBoarding", true))) {
                    // Execution reaches this point only after a user tap with network available.
                    // isPressed is false for programmatic setChecked calls, such as those from
                    // refreshUI or the cancel button, so those calls never start a download. The
                    // first enable, while Sail250ShowOnBoarding is still at its default of true,
                    // goes through the dialog, which does the enabling itself.
                    launchEnableConfirmationDialog();
                } else {
                    // if show on boarding option has gone, just launch the download action
                    mDownloadOn = isChecked;
                    // On the direct path the helper is given the new state, and an update is
                    // requested even when switching off. The update is skipped only while
                    // isDownloadingDB reports a download in progress.
                    Sail250DatabaseHelper.get().setSail250Enabled(mDownloadOn);
                    if (!Sail250DatabaseHelper.get(getContext()).isDownloadingDB()) {
                        Sail250DatabaseHelper.get(getContext()).updateSail250(true);
                    }
                    // Writes Sail250Display and clears the onboarding flag so later taps skip the
                    // dialog. These are two separate edits, each applied asynchronously.
                    mPrefs.edit().putBoolean("Sail250Display", isChecked).apply();
                    mPrefs.edit().putBoolean("Sail250ShowOnBoarding", false).apply();
                    sendSail250Changed("CGData Download");
                    refreshUI();
                }
            }
        });

        // SAIL250 DATA DISPLAY SWITCH
        mSail250Display_tv = v.findViewById(res.getIdentifier("tv_sail250data_display", "id", myPackageName));
        // Set before its listener is attached, for the same reason as the download switch.
        mSail250Display_sw.setChecked(mDisplayOn);

        mSail250Display_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // We store the preference again
                mDisplayOn = isChecked;
                // The display switch reads and writes "Sail250DisplayData", as the receiver does.
                mPrefs.edit().putBoolean("Sail250DisplayData", isChecked).apply();

                // we send the notification
                sendSail250Changed("Sail250Display");
                // refreshUI reads both mDisplayOn and isChecked to decide whether the area switch
                // and icon size bar are enabled.
                refreshUI();
            }
        });

        // SAIL250 TALL SHIPS SECTION: main switch to activate function.
        mSail250Ships_tv = v.findViewById(res.getIdentifier("tv_sail250ships_display", "id", myPackageName));
        mSail250Ships_sw.setChecked(mSail250ShipOn);

        mSail250Ships_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // We store the preference again
                mSail250ShipOn = isChecked;
                // Activation is passed to the tall ships manager. This listener stores nothing in
                // mPrefs itself, yet the receiver reads this switch back from Sail250ShipDisplay.
                Sail250TallShipsManager.get().setIsActive(isChecked);

                // we send the notification
                sendSail250Changed("Sail250ShipDisplayMsg");
                refreshUI();
            }
        });

        // SAIL250 SHIPS LIST
        mSail250ShipsList_tv = v.findViewById(res.getIdentifier("tv_sail250shipslist_display", "id", myPackageName));
        // The text and the image both open the same list with the same call.
        mSail250ShipsList_iv = v.findViewById(res.getIdentifier("iv_sail250shipslist_display", "id", myPackageName));

        // open ships list
        mSail250ShipsList_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //aprire in view la lista delle barche
                Sail250TallShipsManager.get().showTallShipsList(true);
            }
        });
        // open ships list
        mSail250ShipsList_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //aprire in view la lista delle barche
                Sail250TallShipsManager.get().showTallShipsList(true);
            }
        });

        // CGAREA ICON DISPLAY SWITCH
        mArea_sw = v.findViewById(res.getIdentifier("sw_sail250_area", "id", myPackageName));
        mArea_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mArea_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // Defaults to true, unlike the other toggles, and is set before the listener so that
        // loading does not broadcast.
        mArea_sw.setChecked(mPrefs.getBoolean("Sail250Icon", true));
        mArea_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is stored and broadcast without calling refreshUI, because refreshUI
                // never reads Sail250Icon.
                mPrefs.edit().putBoolean("Sail250Icon", isChecked).apply();

                // Send a change notification so listeners can adjust their status.
                sendSail250Changed("CGArea display");
            }
        });

        // Closing this fragment
        mBackButton = v.findViewById(res.getIdentifier("ib_sail250Back", "id", myPackageName));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes false, so only this fragment is popped and the host activity stays open.
                closeMyFragment(false);
            }
        });

        // **************************************************************************
        // download status views
        mDownloadingLayout = v.findViewById(res.getIdentifier("ll_sail250_downloading", "id", myPackageName));
        mUpdateLayout = v.findViewById(res.getIdentifier("ll_sail250_update", "id", myPackageName));
        // UPDATE DATABASE ASYNC-BUTTON
        mUpdate_btn = v.findViewById(res.getIdentifier("btn_sail250_update", "id", myPackageName));
        mUpdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If update is not in progress..start db update
                if (!Sail250DatabaseHelper.get(getContext()).isDownloadingDB()) {
                    Sail250DatabaseHelper.get(getContext()).updateSail250(true);
                }
                // While isDownloadingDB is true, refreshUI replaces the button text with the
                // downloading label.
                refreshUI();
            }
        });

        // last update date
        mUpdateDate_tv = v.findViewById(res.getIdentifier("tv_sail250_dateUpdate", "id", myPackageName));

        // icon size seekbar and logic
        mSizeLayout = v.findViewById(res.getIdentifier("ll_icon_size", "id", myPackageName));
        mSizeBar = v.findViewById(res.getIdentifier("sb_sail250_iconsize", "id", myPackageName));
        mSizeBar.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeBar.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));

        // setting initial size saved as preference
        mSizeBar.setProgress(mInitialIconSize);
        // setProgress runs while the bar still has the default maximum of 100, and setMax(80) then
        // clamps any larger stored value. For example, a saved 90 shows as 80, while the default
        // 30 is kept.
        mSizeBar.setMax(80);
        mSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

                // The size is saved and broadcast only when the drag ends, not on each progress
                // step, so one gesture gives one preference write and one broadcast.
                int iconSizes = mSizeBar.getProgress();
                mPrefs.edit().putInt("Sail250IconSize", iconSizes).apply();
                sendSail250Changed("Sail250IconSize");

            }
        });

        // TALL SHIP ICON SIZE (profile 250)
        mSizeShipsBar = v.findViewById(res.getIdentifier("sb_sail250ships_iconsize", "id", myPackageName));
        mSizeShipsBar.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeShipsBar.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));

        // setting initial size saved as preference
        mSizeShipsBar.setProgress(mInitialIconSizeShips);
        // Same order as the data bar, so a stored ship size above 80 is clamped to 80.
        mSizeShipsBar.setMax(80);

        mSizeShipsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

                int ship_iconSizes = mSizeShipsBar.getProgress();
                mPrefs.edit().putInt("Sail250ShipsIconSize", ship_iconSizes).apply();

                // Neither seek bar calls refreshUI, since no other control depends on the icon
                // sizes.
                sendSail250Changed("Sail250ShipsIconSize");
            }
        });

        // SHOW SAIL4TH WEB SITE
        mSail4thWeb_btn = v.findViewById(res.getIdentifier("ib_sail250Web", "id", myPackageName));
        mSail4thWeb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushSail4th250Site();
            }
        });

        // Update components status.
        refreshUI();
        // The view is returned only after refreshUI has set its initial state, which needs every
        // view field above to be assigned already.
        return (v);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here, pairing with its registration in onCreate.
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    // broadcasts a Sail250 change, with the changed item as ADDRESS extra
    private void sendSail250Changed(String changed) {
        // The ADDRESS extra names the item that changed. Every Gec_Event_Sail250Changed listener
        // receives it, this fragment's own receiver included.
        Intent i = new Intent("Gec_Event_Sail250Changed");
        i.putExtra("ADDRESS", changed);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    // UTILITY method to manage UI consistency when switchs trigger
    private void refreshUI() {
        // check preference to decide which layout to apply
        if ((mDownloadOn) && (NetworkStatusReceiver.isNetworkAvailable())) {

            // when we have prefs on and network available, enable all switches and set alpha
            // check for DISPLAY SWITCHS: if display is OFF we remove some options from display
            mSail250Ships_sw.setEnabled(true);
            // Three states are chosen from mDownloadOn and the network: download on with network
            // gives this fully enabled layout, download on without network dims the sections and
            // unchecks the download switch, and download off dims the sections and disables the
            // display switches. The tall ship size bar and list controls are changed only in this
            // first state and otherwise keep their previous state.
            mSail250Display_sw.setEnabled(true);
            ll_Sail250Data.setAlpha(1f);
            ll_Sail250Ships.setAlpha(1f);
            mUpdateDate_tv.setEnabled(true);
            mUpdateDate_tv.setAlpha(1f);
            mUpdate_btn.setEnabled(true);
            mUpdate_btn.setAlpha(1f);
            mSail250Ships_tv.setTextColor(getResources().getColor(R.color.background_help));
            mSail250Display_tv.setTextColor(getResources().getColor(R.color.background_help));
            mUpdateLayout.setVisibility(View.VISIBLE);

            if ((!mDisplayOn) && (!mSail250Display_sw.isChecked())) {
                // The block after this if-chain always sets mArea_sw and mSizeBar again, so its
                // result is the one that stays.
                mArea_sw.setEnabled(false);
                mSizeBar.setEnabled(false);
            } else {
                mArea_sw.setEnabled(true);
                mSizeBar.setEnabled(true);
            }

            // TALL SHIPS OPTIONS
            if ((!mSail250ShipOn) && (!mSail250Ships_sw.isChecked())) {
                // These controls are disabled only when both the flag and the switch are off;
                // either one alone keeps the ship size bar and list enabled.
                mSizeShipsBar.setEnabled(false);
                mSail250ShipsList_iv.setEnabled(false);
                mSail250ShipsList_tv.setEnabled(false);
                mSail250ShipsList_tv.setAlpha(0.5f);
            } else {
                mSizeShipsBar.setEnabled(true);
                mSail250ShipsList_iv.setEnabled(true);
                mSail250ShipsList_tv.setEnabled(true);
                mSail250ShipsList_tv.setAlpha(1f);
            }
        } else if ((mDownloadOn) && (!NetworkStatusReceiver.isNetworkAvailable())) {
            // downloading on, but no network available. some options disabled
            ll_Sail250Data.setAlpha(0.7f);
            ll_Sail250Ships.setAlpha(0.7f);
            // Only the switch is unchecked; mDownloadOn keeps its value. The download listener
            // that this fires returns early because there is no network.
            mDownload_sw.setChecked(false);
            mSail250Ships_sw.setEnabled(false);
            mSail250Display_sw.setEnabled(false);
            mUpdate_btn.setTextColor(getActivity().getResources().getColor(R.color.green_fluo));
            mUpdateDate_tv.setEnabled(false);
            mUpdateDate_tv.setAlpha(0.5f);
            mUpdate_btn.setEnabled(false);
            mUpdate_btn.setAlpha(0.5f);
        } else {
            // downloading off , display switches  must be disabled (value does not count)
            ll_Sail250Data.setAlpha(0.7f);
            ll_Sail250Ships.setAlpha(0.7f);
            mSail250Display_sw.setEnabled(false);
            mSail250Ships_sw.setEnabled(false);
            mUpdate_btn.setTextColor(getActivity().getResources().getColor(R.color.green_fluo));
            // Unlike the no-network branch, this branch makes the update row visible, while the
            // update button itself stays disabled.
            mUpdateLayout.setVisibility(View.VISIBLE);
            mUpdateDate_tv.setEnabled(false);
            mUpdateDate_tv.setAlpha(0.5f);
            mUpdate_btn.setEnabled(false);
            mUpdate_btn.setAlpha(0.5f);
        }

        // check for global display status (Including SAIL250 data logic) and switch enabled status, also depending on
        // if we are or not in download status we switch
        if ((mDisplayOn) && (mDownloadOn) && (NetworkStatusReceiver.isNetworkAvailable())) {
            // Under this outer condition mDisplayOn is true, so the else branch runs and both
            // controls are enabled.
            if ((!mDisplayOn) && (!mSail250Display_sw.isChecked())) {
                mArea_sw.setEnabled(false);
                mSizeBar.setEnabled(false);
            } else {
                mArea_sw.setEnabled(true);
                mSizeBar.setEnabled(true);
            }
        } else {
            // Otherwise the controls follow the display switch while download is on. For example,
            // with download on, the network lost and the display switch still checked, both stay
            // enabled even though the display switch itself was disabled above.
            if ((mSail250Display_sw.isChecked()) && mDownloadOn) {
                mArea_sw.setEnabled(true);
                mSizeBar.setEnabled(true);
            } else {
                mArea_sw.setEnabled(false);
                mSizeBar.setEnabled(false);
            }
        }

        // check status of db: if in progress we must show it
        if (Sail250DatabaseHelper.get(getContext()).isDownloadingDB()) {
            mUpdate_btn.setText(R.string.downloading);
            mUpdateDate_tv.setText(R.string.INPROGRESS);
        } else {
            mUpdate_btn.setText(R.string.ac_update_btn_text);

            // Sail250dbDate holds milliseconds since the epoch. When the key was never written,
            // the default 0 formats as the epoch itself, in the device's time zone and locale.
            Date lastUpdate = new Date(mPrefs.getLong("Sail250dbDate", 0));
            mUpdateDate_tv.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastUpdate));
        }
    }

    /**
     * The remove transaction is committed asynchronously. Then either the host activity is
     * finished (true) or the back stack is popped (false), and the closed event is broadcast in
     * both cases.
     */
    private void closeMyFragment(boolean isBackPressed) {
        // close me
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        //... then, if true, close parent activity
        if (isBackPressed) {
            getActivity().finish();
        } else {
            // close only this fragment
            getActivity().getSupportFragmentManager().popBackStack();
        }
        sendSail250SettingsClosed();
    }

    /**
     * Always passes false, so the host activity stays open and only this fragment is closed.
     */
    public void onBackPressed()
    {
        closeMyFragment(false);
    }

    // sends the notification that Settings has been closed
    private void sendSail250SettingsClosed() {
        Intent i = new Intent("Gec_Event_Sail250SettingsClosed");
        // Sent through the context from ApplicationContextProvider rather than through the
        // fragment's own context.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
    }

    // ----------------------------------------------------------------------------------
    public void pushSail4th250Site() {
        // go to sail4th web site ...
        String url = "https://sail4th.org";
        // Opens the site through an implicit ACTION_VIEW intent and leaves the choice of app to
        // the system.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void launchEnableConfirmationDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set dialog message
        alertDialogBuilder.setIcon(R.drawable.icon)
                .setMessage(R.string.sail250_alert_message)
                .setTitle(R.string.sail250_alert_title);
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirm runs the same steps as the direct path in the download listener, with
                // the state fixed to enabled.
                mDownloadOn = true;
                Sail250DatabaseHelper.get().setSail250Enabled(mDownloadOn);
                if (!Sail250DatabaseHelper.get(getContext()).isDownloadingDB()) {
                    Sail250DatabaseHelper.get(getContext()).updateSail250(true);
                }
                mPrefs.edit().putBoolean("Sail250Display", true).apply();
                mPrefs.edit().putBoolean("Sail250ShowOnBoarding", false).apply();
                sendSail250Changed("CGData Download");
                refreshUI();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // switch download off again and disable the feature
                mDownloadOn = false;
                // Cancel leaves Sail250ShowOnBoarding true, so the next enable shows this dialog
                // again. This setChecked(false) re-enters the download listener, which returns at
                // the isPressed check. The ships switch is unchecked too, which runs its listener,
                // while the display switch is left as it is.
                mDownload_sw.setChecked(false);
                mSail250Ships_sw.setChecked(mDownloadOn);
                Sail250DatabaseHelper.get().setSail250Enabled(mDownloadOn);
                refreshUI();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

}
