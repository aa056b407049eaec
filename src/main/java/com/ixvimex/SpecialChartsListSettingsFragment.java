/*
 * Lists the special chart options, with one switch and one image button per option. Each switch
 * writes its own prefs key only when GECServer reports the matching purchase; otherwise it stores
 * false, turns itself back off, and for the two strike line options opens that option's detail
 * screen. Every switch change broadcasts "Gec_Event_ExtraChanged". This fragment listens for the
 * same event from onCreate to onDestroy and re-reads all three keys, so changes made on a detail
 * screen above it show up here. The detail screens are added above it in the same container and
 * leave through the back stack.
 */
package com.ixvimex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.support.GECServer;

/**
 * Lists the special chart options. Each switch mirrors one pref key in "com.ixvimex.mobileApp.prefs",
 * and each image button opens that option's detail screen.
 */
public class SpecialChartsListSettingsFragment extends Fragment {

    private static final String TAG = "SpecialChartsListFragment";

    private int mColorButtonsResID;
    /**
     * Used by the switch listeners for writes; refreshUI reads the same file through the
     * application context.
     */
    private SharedPreferences mPrefs;

    private Switch mStrikeLine_sw;
    /**
     * Bound to "sl3DIsOn" and gated by the "SL3D" purchase.
     */
    private Switch mmStrikeLines3dCharts_sw;
    /**
     * Mirrors "extraIsOn", the same key as the master switch on the Italy detail screen.
     */
    private Switch mItalyFishing_sw;

    private ImageButton mStrikeLine_ib;
    private ImageButton mStrikeLines3dCharts_ib;
    private ImageButton mItalyFishing_ib;

    private ImageButton mBackButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColorButtonsResID = this.getActivity().getResources().getIdentifier("blu_bottoni", "color", this.getActivity().getPackageName());
        mPrefs  = this.getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregisters with the same receiver instance so the manager drops its reference before
        // the fragment goes away.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_specialchartslist, container, false);

        mStrikeLine_sw = (Switch)view.findViewById(R.id.sw_scl_strikelineshb);
        mStrikeLine_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mStrikeLine_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mmStrikeLines3dCharts_sw = (Switch)view.findViewById(R.id.sw_scl_strikelinesrc);
        mmStrikeLines3dCharts_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mmStrikeLines3dCharts_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mItalyFishing_sw = (Switch)view.findViewById(R.id.sw_scl_italyfishing);
        mItalyFishing_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mItalyFishing_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // Same rule and key as the Italy master switch; no refreshUI here, because the broadcast
        // sent below comes back to this fragment's own receiver.
        mItalyFishing_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user touch counts; the setChecked calls in refreshUI and the purchase
                // branches run with isPressed false.
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContainsFishing()) {
                        mPrefs.edit().putBoolean("extraIsOn", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("extraIsOn", false).apply();
                        mItalyFishing_sw.setChecked(false);
                    }
                    sendFishingSettingChanged();
                }
            }
        });
        // Strike line switch: with no "SLHB" purchase it resets "slhdIsOn" to false and opens the
        // strike line detail screen.
        mStrikeLine_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContains("SLHB")) {
                        mPrefs.edit().putBoolean("slhdIsOn", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("slhdIsOn", false).apply();
                        mStrikeLine_sw.setChecked(false);
                        // Opens the detail screen whenever the purchase check fails, so a switch
                        // the user tried to turn on is followed by that screen.
                        startStrikelinesHBSettings();
                    }
                    // Every switch sends this one action, so any change makes all three switches
                    // re-read prefs.
                    sendFishingSettingChanged();
                }
            }
        });
        // Same pattern for the 3D option: the key is "sl3DIsOn", the purchase is "SL3D", and a
        // failed check opens the 3D detail screen.
        mmStrikeLines3dCharts_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContains("SL3D")) {
                        mPrefs.edit().putBoolean("sl3DIsOn", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("sl3DIsOn", false).apply();
                        mmStrikeLines3dCharts_sw.setChecked(false);
                        startStrikelines3DSettings();
                    }
                    sendFishingSettingChanged();
                }
            }
        });


        // The image buttons open the detail screens with no purchase check.
        mStrikeLine_ib = (ImageButton)view.findViewById(R.id.ib_scl_strikelinehb);
        mStrikeLines3dCharts_ib = (ImageButton)view.findViewById(R.id.ib_scl_strikelinerc);
        mItalyFishing_ib = (ImageButton)view.findViewById(R.id.ib_scl_italyfishing);

        mStrikeLine_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                startStrikelinesHBSettings();
            }
        });

        mStrikeLines3dCharts_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                startStrikelines3DSettings();
            }
        });

        mItalyFishing_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                startItalyFishingSettings();
            }
        });


        // ButtonBar init
        mBackButton = (ImageButton) view.findViewById(R.id.ib_scl_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // Sets the switches before the view is returned; these programmatic changes write nothing
        // back.
        refreshUI();

        return view;
    }


    private void sendFishingSettingChanged() {
        Intent mIntent = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(mIntent);
    }


    /**
     * Handles only "Gec_Event_ExtraChanged"; any other action falls through the switch with no
     * effect.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch(action){
                case "Gec_Event_ExtraChanged":
                    refreshUI();
                    break;
            }
        }
    };

    /**
     * Each key defaults to false, so an option with nothing stored shows as off.
     */
    private void refreshUI(){

        mItalyFishing_sw.setChecked( ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("extraIsOn", false));
        mStrikeLine_sw.setChecked( ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("slhdIsOn", false));
        mmStrikeLines3dCharts_sw.setChecked( ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("sl3DIsOn", false));
    }

    /**
     * Removes this fragment, then finishes the activity or pops the back stack; all shown callers
     * pass false.
     */
    private void closeMyFragment( boolean backToDashboard)
    {
        this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (backToDashboard)
        {
            this.getActivity().finish();
        }
        else
        {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Not a framework callback; it acts like the back button only when some caller invokes it.
     */
    public void onBackPressed(){
        closeMyFragment(false);
    }

    /**
     * Each detail screen is added on top with its own back stack name, so back returns here with
     * this list still in place.
     */
    private void startStrikelinesHBSettings() {
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        Fragment fragment = new SpecialChartsStrikeLinesFragment();
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("Strikelines").commit();
    }

    private void startStrikelines3DSettings(){
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        Fragment fragment = new SpecialChartsStrikeLines3dFragment();
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("Strikelines3d").commit();
    }

    private void startItalyFishingSettings() {
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        Fragment fragment = new SpecialChartsItalyFragment();
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("ItalyFishing").commit();
    }
}
