/*
 * Shows a settings screen with a single switch that turns the 3D chart layer on or off. The switch
 * state is stored as the boolean "sl3DIsOn" in a private shared-preferences file. onCreate opens
 * the preferences, and onCreateView wires the store button, the explore text, the switch and the
 * back button before calling refreshUI so the switch mirrors the stored value. A user toggle is
 * kept only when GECServer lists "SL3D" among active in-app purchases; otherwise the value is
 * forced to false and a dialog offers the product info screen.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.support.GECServer;

public class SpecialChartsStrikeLines3dFragment extends Fragment {
    private static final String TAG = "SpecialSChartsL3dFragment";
    private TextView mSL3DExplore_tv;
    private Switch mEnable_sw;
    /**
     * Shared by onCreate, the switch listener and refreshUI; every read of "sl3DIsOn" defaults to
     * false, so a missing key shows the switch off.
     */
    private SharedPreferences mPrefs;
    private ImageButton mButtonStore;
    private ImageButton mBackButton;
    private int mColorButtonsResID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni","color", getActivity().getPackageName());
        // Must be set before onCreateView runs, because its closing refreshUI call reads from
        // mPrefs.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_sl3dcharts, parent, false);

        mSL3DExplore_tv = (TextView)v.findViewById(R.id.tv_strikelines3d);
        mButtonStore = (ImageButton) v.findViewById(R.id.buttonChartsStore);
        // The store button and the explore text both lead to the same product info screen.
        mButtonStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSL3DInfo();
            }
        });
        mSL3DExplore_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSL3DInfo();
            }
        });
        mEnable_sw = (Switch)v.findViewById(R.id.sw_strikelines3d_enable);
        mEnable_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mEnable_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mEnable_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only react to user interaction, not to programmatic setChecked calls
                if (buttonView.isPressed()) {
                    // With "SL3D" active, the new state is saved and "Gec_Event_ExtraChanged" is
                    // broadcast; without it, false is saved, nothing is broadcast and the purchase
                    // dialog opens instead.
                    if(GECServer.get().listOfActiveInAppsContains("SL3D")){
                        mPrefs.edit().putBoolean("sl3DIsOn",isChecked).apply();
                        sendFishingSettingChanged();
                    }else{
                        mPrefs.edit().putBoolean("sl3DIsOn",false).apply();
                        showNoStrikelinesAlert();
                    }
                    // Resyncs the switch with what was stored: switching on without the purchase
                    // writes false, so this flips the switch back off rather than leaving it
                    // showing on.
                    refreshUI();
                }
            }
        });

        mBackButton = (ImageButton) v.findViewById(R.id.ib_strikelines3d_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });
        // Sets the initial checked state from preferences; the switch is not pressed here, so the
        // listener ignores this change.
        refreshUI();

        return v;
    }
    private void refreshUI() {
        mEnable_sw.setChecked(mPrefs.getBoolean("sl3DIsOn",false));
    }

    /**
     * Removes this fragment, then either finishes the host activity (restart true) or pops the
     * back stack; both callers here pass false.
     */
    private void closeMyFragment(boolean restart){
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if(restart) getActivity().finish();
        else getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Fragment has no back-key callback of this name, so the host activity has to call it for the
     * back key to close the screen like the back button does.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * that action get it; the intent carries no extras.
     */
    private void sendFishingSettingChanged() {
        Intent i = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
    private void sendSL3DFishingSettingChanged() {
        Intent i = new Intent("Gec_Event_ExtraSl3dChartsChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
    /**
     * Writes the product name "strikelines3d" into the host activity's intent before committing,
     * so it is already there when the info fragment is added. Using add keeps this fragment
     * underneath, and the back-stack entry lets a back press return here.
     */
    private void startSL3DInfo(){
        getActivity().getIntent().putExtra("com.ixvimex.specialproductname", "strikelines3d");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SpecialProductInfoFragment listPopUp = new SpecialProductInfoFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragmentContainer, listPopUp).addToBackStack("SpecialProductInfo").commit();
    }
    /**
     * Opened when a toggle is refused; the positive button opens the same info screen as the store
     * button, and the negative button only dismisses.
     */
    public void showNoStrikelinesAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.sl3dchartsquestion)
                .setTitle(R.string.noactivepurchase);
        builder.setPositiveButton(R.string.strikeline3dcharts, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startSL3DInfo();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public void pushStrikelineSite(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://strikelines.com"));
        startActivity(browserIntent);
    }
}
