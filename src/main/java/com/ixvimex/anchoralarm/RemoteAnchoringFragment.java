/*
 * A settings screen with one switch that makes this device the master of remote anchoring through
 * AnchorAlarmManager, or returns it to normal mode. The switch listener acts only on presses by
 * the user, so the setChecked calls made by refreshUI and by the rejection branches never re-enter
 * switchAnchorMode. switchAnchorMode checks its conditions in a fixed order: anchor alarm active,
 * a master or expert purchase, then login, then no existing remote sender. Each failed check flips
 * the switch back off and either shows a dialog or opens the master info screen. The back button
 * pops this fragment off the activity's back stack.
 */
package com.ixvimex.anchoralarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;

public class RemoteAnchoringFragment extends Fragment {
    static final private String TAG = "RemoteAnchoringFragment";

    // shared preferences
    private SharedPreferences mPrefs;

    // UI objects
    private ImageButton mBackButton;
    private Switch mMainSwitch;
    private TextView mHelpEmail;
    private TextView mHelpTelegram;

    private int mColorButtonsResID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Activity.MODE_PRIVATE);
        // getIdentifier resolves the color resource by name at runtime and yields 0 when no
        // resource of that name and type exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_remote_anchor, container, false);

        // Main Switch
        mMainSwitch = (Switch) view.findViewById(R.id.sw_remoteanchor_main);
        // Custom thumb and track drawables replace the platform switch look.
        mMainSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mMainSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // set the state
        mMainSwitch.setChecked(AnchorAlarmManager.get().anchorActive());
        // set the listener
        mMainSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                // isPressed is true only for a user touch, so programmatic setChecked(false) calls
                // in switchAnchorMode do not trigger a second pass through this listener.
                if (buttonView.isPressed()) {
                    switchAnchorMode(on);
                }
            }
        });

        // back button
        mBackButton = (ImageButton) view.findViewById(R.id.ib_RemoteAnchorBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });


        // refreshUI overwrites the state set above, so the switch finally shows whether this
        // device is master, not merely whether the anchor is active.
        refreshUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //------------------------------------------------------------------------------------------------
    //
    // private methods
    //
    //------------------------------------------------------------------------------------------------

    /**
     * refresh the UI
     */
    private void refreshUI() {
        // The switch is on only in AnchorAlarmModeMaster; any other mode, including normal, shows
        // it off.
        mMainSwitch.setChecked( (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster)   );
    }

    /**
     * Turning on requires all four checks to pass before setAnchorMode(Master) is called. Turning
     * off only requires the anchor to be active and a purchase to exist, and then always sets
     * normal mode.
     */
    private void switchAnchorMode(boolean on) {
        if(AnchorAlarmManager.get().anchorActive()) {
            if( (GECServer.get().isMasterPurchased()) || (GECServer.get().isExpertPurchased()) ) {
                if(on) {
                    if(GECServer.get().isUserLoggedIn()) {
                        // If a remote sender already exists, this device does not become master.
                        // The switch stays on until the warning is closed.
                        if(AnchorAlarmManager.get().existsRemoteSender()) {
                            // The user's press has already turned the switch on, so both closing
                            // paths below turn it back off. This keeps the switch consistent with
                            // the mode, which is left unchanged.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.mirroring_warning_text)
                                    .setTitle(R.string.mirroring_warning_title);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mMainSwitch.setChecked(false);
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mMainSwitch.setChecked(false);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        else {
                            // Only reached when the anchor is active, a purchase exists, the user
                            // is logged in and no remote sender exists.
                            AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster);
                        }
                    }
                    else {
                        // come off
                        mMainSwitch.setChecked(false);
                        // Show not logged dialog
                        showNotLoggedDialog();
                    }
                }
                else {
                    // Switching off needs no login or sender check; it simply drops back to normal
                    // mode.
                    AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeNormal);
                }
            }
            else {
                // come off
                mMainSwitch.setChecked(false);
                // The feature key is stored on the hosting activity's intent just before the
                // master info screen is started from that activity.
                getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "anchorlink");
                GlobalSettingsFragment.startMasterInfo(getActivity());
            }
        }
        else {
            // come off
            mMainSwitch.setChecked(false);

            // The anchor alarm is off, so neither mode can be chosen; the switch was already reset
            // above and the dialog explains why.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_aa_not_enabled)
                    .setTitle(R.string.abilita_ancoraggio);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mMainSwitch.setChecked(false);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showNotLoggedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.warning_no_logged))
                .setTitle(getActivity().getResources().getString(R.string.gec_account_label))
                .setIcon(R.drawable.icon);
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        // With cancelable off, back or an outside touch cannot dismiss the dialog; only the cancel
        // button closes it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //------------------------------------------------------------------------------------------------
    //
    // public methods
    //
    //------------------------------------------------------------------------------------------------


    /**
     * whenever the back button is pressed
     */
    public void onBackPressed() {
        closeMyFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * popBackStack removes the top back-stack entry, returning to the screen that opened this one.
     */
    private void closeMyFragment() {
        // -- close the fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

}
