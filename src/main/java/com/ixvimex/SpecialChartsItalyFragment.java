/*
 * Shows the Italy fishing settings screen: one master switch and three layer switches, each saved
 * as a boolean in the shared prefs file. Each switch stores the user's choice only when GECServer
 * reports an active fishing purchase; otherwise it stores false and turns itself back off. Master
 * changes broadcast "Gec_Event_ExtraChanged", which the list screen listens for, and then call
 * refreshUI, which enables or dims the layer controls. Layer changes broadcast
 * "Gec_Event_ExtraItalyChanged" instead. The store button runs the in-app purchase flow and stacks
 * a product selection screen above this one.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.support.GECServer;

/**
 * Settings screen for the Italy fishing layers. The master switch ("extraIsOn") gates three layer
 * switches. Each layer has its own boolean in the shared "com.ixvimex.mobileApp.prefs" file, and
 * changes are announced over LocalBroadcastManager.
 */
public class SpecialChartsItalyFragment extends Fragment {

    private static final String TAG = "SpecialChartsListFragment";

    private int mColorButtonsResID;
    /**
     * Opened once in onCreate, before onCreateView, so every listener and refreshUI can use it;
     * the list screen opens the same file name and so sees the same values.
     */
    private SharedPreferences mPrefs;

    private ImageButton mButtonFishChartsList;
    /**
     * Master switch bound to "extraIsOn"; its value decides whether the three layer switches below
     * can be used.
     */
    private Switch mEnable_sw;
    private Switch mFishingInfo_sw;
    private Switch mAlerts_sw;
    private Switch mOthers_sw;
    private ImageButton mBackButton;

    /**
     * Label and help texts are dimmed or restored together with their switches in refreshUI.
     */
    private TextView mFishing_tv;
    private TextView mAlerts_tv;
    private TextView mOthers_tv;
    private TextView mFishingHlp_tv;
    private TextView mAlertsHlp_tv;
    private TextView mOthersHlp_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the color up by name at run time; getIdentifier returns 0 when no resource of that
        // name and type exists.
        mColorButtonsResID = this.getActivity().getResources().getIdentifier("blu_bottoni", "color", this.getActivity().getPackageName());
        mPrefs  = this.getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings_italyfishing, container, false);

        // ButtonBar init
        mButtonFishChartsList = (ImageButton) view.findViewById(R.id.buttonChartsStore);
        mButtonFishChartsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListofCharts();
            }
        });

        mEnable_sw = (Switch)view.findViewById(R.id.sw_italyfishing_enable);
        // The same custom thumb and track drawables are applied to all four switches so they share
        // one look.
        mEnable_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mEnable_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mFishingInfo_sw = (Switch)view.findViewById(R.id.sw_italyfishing_fishinginfo);
        mFishingInfo_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mFishingInfo_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mAlerts_sw = (Switch)view.findViewById(R.id.sw_italyfishing_alerts);
        mAlerts_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mAlerts_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mOthers_sw = (Switch)view.findViewById(R.id.sw_italyfishing_others);
        mOthers_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mOthers_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mFishing_tv = (TextView)view.findViewById(R.id.tv_italyfishing_fishinginfo);
        mAlerts_tv = (TextView)view.findViewById(R.id.tv_italyfishing_alerts);
        mOthers_tv = (TextView)view.findViewById(R.id.tv_italyfishing_others);
        mFishingHlp_tv = (TextView)view.findViewById(R.id.tv_italyfishing_fishinginfohlp);
        mAlertsHlp_tv = (TextView)view.findViewById(R.id.tv_italyfishing_alertshlp);
        mOthersHlp_tv = (TextView)view.findViewById(R.id.tv_italyfishing_othershlp);

        // Master switch: stores the choice, announces it to the list screen, then redraws this
        // screen so the layer switches follow the new state.
        mEnable_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from refreshUI also fires this listener; isPressed is false then, so
                // only a user touch writes prefs or sends broadcasts.
                if(buttonView.isPressed()){
                    // Without a fishing purchase, an attempt to turn the switch on is undone:
                    // false is stored and the switch is set back to off.
                    if( GECServer.get().listOfActiveInAppsContainsFishing()) {
                        mPrefs.edit().putBoolean("extraIsOn", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("extraIsOn", false).apply();
                        mEnable_sw.setChecked(false);
                    }
                    // Sent whether or not the purchase check passed, so listeners re-read the
                    // stored value in both cases.
                    sendFishingSettingChanged();
                    // Needed here because the enabled state and dimming of the layer controls
                    // depend on "extraIsOn".
                    refreshUI();
                }
            }
        });

        // Layer switches follow the same purchase rule but leave the master state alone, so they
        // skip refreshUI and send only the Italy layer event.
        mFishingInfo_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContainsFishing()) {
                        mPrefs.edit().putBoolean("italyfishing_fishinglayer", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("italyfishing_fishinglayer", false).apply();
                        mFishingInfo_sw.setChecked(false);
                    }
                    sendItalyFishingSettingChanged();
                }
            }
        });

        mAlerts_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContainsFishing()) {
                        mPrefs.edit().putBoolean("italyfishing_alertlayer", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("italyfishing_alertlayer", false).apply();
                        mAlerts_sw.setChecked(false);
                    }
                    sendItalyFishingSettingChanged();
                }
            }
        });

        mOthers_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if( GECServer.get().listOfActiveInAppsContainsFishing()) {
                        mPrefs.edit().putBoolean("italyfishing_infolayer", isChecked).apply();
                    }else{
                        mPrefs.edit().putBoolean("italyfishing_infolayer", false).apply();
                        mOthers_sw.setChecked(false);
                    }
                    sendItalyFishingSettingChanged();
                }
            }
        });


        mBackButton = (ImageButton) view.findViewById(R.id.ib_italyfshing_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // Sets the switches from stored prefs before the view is shown; isPressed is false during
        // these calls, so nothing is written back.
        refreshUI();

        return view;
    }

    /**
     * Reads every value from prefs, never from the switches, so the screen shows what was last
     * stored.
     */
    private void refreshUI(){
        mEnable_sw.setChecked(mPrefs.getBoolean("extraIsOn", false));
        // Layer keys default to true and the master key defaults to false: with no stored values
        // the three layers show checked but disabled at half opacity.
        mFishingInfo_sw.setChecked(mPrefs.getBoolean("italyfishing_fishinglayer", true));
        mAlerts_sw.setChecked(mPrefs.getBoolean("italyfishing_alertlayer", true));
        mOthers_sw.setChecked(mPrefs.getBoolean("italyfishing_infolayer", true));

        // While the master is off, the layer switches cannot be toggled, and their texts turn gray
        // at alpha 0.5.
        if( mPrefs.getBoolean("extraIsOn", false))
        {
            mFishingInfo_sw.setEnabled(true);
            mFishingInfo_sw.setAlpha(1);
            mAlerts_sw.setEnabled(true);
            mAlerts_sw.setAlpha(1);
            mOthers_sw.setEnabled(true);
            mOthers_sw.setAlpha(1);

            mFishing_tv.setTextColor(Color.BLACK);
            mFishing_tv.setAlpha(1);
            mAlerts_tv.setTextColor(Color.BLACK);
            mAlerts_tv.setAlpha(1);
            mOthers_tv.setTextColor(Color.BLACK);
            mOthers_tv.setAlpha(1);
            mFishingHlp_tv.setTextColor(Color.BLACK);
            mFishingHlp_tv.setAlpha(1);
            mAlertsHlp_tv.setTextColor(Color.BLACK);
            mAlertsHlp_tv.setAlpha(1);
            mOthersHlp_tv.setTextColor(Color.BLACK);
            mOthersHlp_tv.setAlpha(1);
        }
        else{
            mFishingInfo_sw.setEnabled(false);
            mFishingInfo_sw.setAlpha(0.5f);
            mAlerts_sw.setEnabled(false);
            mAlerts_sw.setAlpha(0.5f);
            mOthers_sw.setEnabled(false);
            mOthers_sw.setAlpha(0.5f);

            mFishing_tv.setTextColor(Color.GRAY);
            mFishing_tv.setAlpha(0.5f);
            mAlerts_tv.setTextColor(Color.GRAY);
            mAlerts_tv.setAlpha(0.5f);
            mOthers_tv.setTextColor(Color.GRAY);
            mOthers_tv.setAlpha(0.5f);
            mFishingHlp_tv.setTextColor(Color.GRAY);
            mFishingHlp_tv.setAlpha(0.5f);
            mAlertsHlp_tv.setTextColor(Color.GRAY);
            mAlertsHlp_tv.setAlpha(0.5f);
            mOthersHlp_tv.setTextColor(Color.GRAY);
            mOthersHlp_tv.setAlpha(0.5f);
        }
    }

    /**
     * Removes this fragment, then either ends the whole activity or pops the back stack; every
     * shown caller passes false.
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
     * Not a Fragment framework callback; it runs only when a caller invokes it, and then acts like
     * the back button.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    private void sendFishingSettingChanged() {
        // Receivers match on this exact action string; the list screen registers for it and
        // refreshes its Italy switch.
        Intent mIntent = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(mIntent);
    }

    private void sendItalyFishingSettingChanged() {
        // A separate action, so changes to individual layers don't trigger refreshes that watch
        // only the master event.
        Intent mIntent = new Intent("Gec_Event_ExtraItalyChanged");
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(mIntent);
    }


    // In-app product selection
    private void startListofCharts()
    {
        // Does nothing until InAppManager reports ready, so a tap before then has no effect.
        if( InAppManager.get().isInAppManagerReady() ) {

            String products_list = InAppManager.get().listOfItalianFishingSkus();
            // An empty SKU list means there is nothing to offer, so neither the purchase call nor
            // the selection screen runs.
            if( !products_list.equals("") )
            {
                InAppManager.get().tryPurchase( products_list );

                Bundle data = new Bundle();
                // The same SKU string given to tryPurchase is handed to the selection screen as
                // its arguments.
                data.putString( "com.ixvimex.iabbilling.products_list_string", products_list );
                FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
                Fragment fragment = new InAppSelectProductFragment();
                fragment.setArguments(data);
                // add rather than replace keeps this screen underneath, and the back stack entry
                // lets back return to it.
                fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("InAppSelectProduct").commit();
            }
        }
    }
}
