/*
 * Shows the settings screen for the hard-bottom chart layer, made of a master switch and four
 * category switches. The master switch is stored as "slhdIsOn" and the categories as
 * "slhbfishing_layercat1" to "slhbfishing_layercat4", all in a private shared-preferences file.
 * onCreate opens the preferences, and onCreateView wires the buttons and switch listeners before
 * calling refreshUI. refreshUI copies the stored values onto the switches and enables or greys the
 * category rows according to the master value. The master toggle is kept only when GECServer lists
 * "SLHB" among active in-app purchases; otherwise it is forced off and a dialog offers to open a
 * web page.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class SpecialChartsStrikeLinesFragment extends Fragment {
    private static final String TAG = "SpecialChartsListFragment";
    private TextView mSLExplore_tv;
    private Switch mEnable_sw;
    private Switch mLownatural_sw;
    private Switch mBigNatural_sw;
    private Switch mArtificial_sw;
    private Switch mSprings_sw;
    private TextView mLownatural_tv;
    private TextView mBigNatural_tv;
    private TextView mArtificial_tv;
    private TextView mSprings_tv;
    private TextView mLownaturalHlp_tv;
    private TextView mBigNaturalHlp_tv;
    private TextView mArtificialHlp_tv;
    private TextView mSpringsHlp_tv;
    /**
     * Read and written by the listeners and refreshUI; the master key defaults to false and the
     * four category keys default to true.
     */
    private SharedPreferences mPrefs;
    private ImageButton mButtonStore;
    private ImageButton mBackButton;
    private int mColorButtonsResID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni","color", getActivity().getPackageName());
        // Must be set before onCreateView, whose final refreshUI call reads every key from it.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_slhardbottom, parent, false);

        mSLExplore_tv = (TextView)v.findViewById(R.id.tv_strikelineshb);
        mButtonStore = (ImageButton) v.findViewById(R.id.buttonChartsStore);
        // The store button and the explore text both open the product info screen for this layer.
        mButtonStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSLInfo();
            }
        });
        mSLExplore_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSLInfo();
            }
        });
        mEnable_sw = (Switch)v.findViewById(R.id.sw_strikelineshb_enable);
        mEnable_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mEnable_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mLownatural_sw = (Switch)v.findViewById(R.id.sw_strikelineshb_lownatural);
        mLownatural_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mLownatural_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mBigNatural_sw = (Switch)v.findViewById(R.id.sw_strikelineshb_bignatural);
        mBigNatural_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mBigNatural_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mArtificial_sw = (Switch)v.findViewById(R.id.sw_strikelineshb_artificial);
        mArtificial_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mArtificial_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mSprings_sw = (Switch)v.findViewById(R.id.sw_strikelineshb_ssp);
        mSprings_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSprings_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mLownatural_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_lownatural);
        mBigNatural_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_bignatural);
        mArtificial_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_artificial);
        mSprings_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_ssp);

        mLownaturalHlp_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_lownaturalhlp);
        mBigNaturalHlp_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_bignaturalhlp);
        mArtificialHlp_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_artificialhlp);
        mSpringsHlp_tv = (TextView)v.findViewById(R.id.tv_strikelineshb_ssphlp);

        mEnable_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only react to user interaction, not to programmatic setChecked calls
                if (buttonView.isPressed()) {
                    // With "SLHB" active, the master value is saved and "Gec_Event_ExtraChanged"
                    // is broadcast; without it, false is saved, nothing is broadcast and the
                    // purchase dialog opens.
                    if(GECServer.get().listOfActiveInAppsContains("SLHB")){
                        mPrefs.edit().putBoolean("slhdIsOn",isChecked).apply();
                        sendFishingSettingChanged();
                    }else{
                        mPrefs.edit().putBoolean("slhdIsOn",false).apply();
                        showNoStrikelinesAlert();
                    }
                    // Besides resetting the master switch, this restyles the category rows. For
                    // example, switching on with "SLHB" active stores true, so the rows become
                    // enabled at alpha 1.0; without the purchase, false is stored, the switch
                    // flips back off and the rows stay greyed at 0.5.
                    refreshUI();
                }
            }
        });
        // Each category listener saves only its own key and sends "Gec_Event_ExtraSlhbChanged"
        // rather than the master broadcast. These listeners do no purchase check because refreshUI
        // disables these switches whenever "slhdIsOn" is false. No refreshUI call is needed
        // afterwards, since the switch already shows the value that was saved.
        mLownatural_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    mPrefs.edit().putBoolean("slhbfishing_layercat1",isChecked).apply();
                    sendSLHBFishingSettingChanged();
                }
            }
        });
        mBigNatural_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    mPrefs.edit().putBoolean("slhbfishing_layercat2",isChecked).apply();
                    sendSLHBFishingSettingChanged();
                }
            }
        });
        mArtificial_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    mPrefs.edit().putBoolean("slhbfishing_layercat3",isChecked).apply();
                    sendSLHBFishingSettingChanged();
                }
            }
        });
        mSprings_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    mPrefs.edit().putBoolean("slhbfishing_layercat4",isChecked).apply();
                    sendSLHBFishingSettingChanged();
                }
            }
        });

        mBackButton = (ImageButton) v.findViewById(R.id.ib_strikelineshb_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });
        // Sets the initial state from preferences; none of the switches is pressed, so every
        // listener ignores these setChecked calls.
        refreshUI();

        return v;
    }
    /**
     * On a first run with no stored keys, all four categories show checked but disabled, because
     * the master defaults to false while the categories default to true.
     */
    private void refreshUI() {
        mEnable_sw.setChecked(mPrefs.getBoolean("slhdIsOn",false));
        mLownatural_sw.setChecked(mPrefs.getBoolean("slhbfishing_layercat1",true));
        mBigNatural_sw.setChecked(mPrefs.getBoolean("slhbfishing_layercat2",true));
        mArtificial_sw.setChecked(mPrefs.getBoolean("slhbfishing_layercat3",true));
        mSprings_sw.setChecked(mPrefs.getBoolean("slhbfishing_layercat4",true));
        // The category values are not touched when the master is off, so turning the master back
        // on brings back the earlier category choices unchanged.
        if(mPrefs.getBoolean("slhdIsOn",false)) {
            mLownatural_sw.setEnabled(true);
            mLownatural_sw.setAlpha(1.0f);
            mBigNatural_sw.setEnabled(true);
            mBigNatural_sw.setAlpha(1.0f);
            mArtificial_sw.setEnabled(true);
            mArtificial_sw.setAlpha(1.0f);
            mSprings_sw.setEnabled(true);
            mSprings_sw.setAlpha(1.0f);

            // Labels and help texts follow the same rule as their switches: black at full opacity
            // when the master is on.
            mLownatural_tv.setTextColor(Color.BLACK);
            mLownatural_tv.setAlpha(1.0f);
            mBigNatural_tv.setTextColor(Color.BLACK);
            mBigNatural_tv.setAlpha(1.0f);
            mArtificial_tv.setTextColor(Color.BLACK);
            mArtificial_tv.setAlpha(1.0f);
            mSprings_tv.setTextColor(Color.BLACK);
            mSprings_tv.setAlpha(1.0f);

            mLownaturalHlp_tv.setTextColor(Color.BLACK);
            mLownaturalHlp_tv.setAlpha(1.0f);
            mBigNaturalHlp_tv.setTextColor(Color.BLACK);
            mBigNaturalHlp_tv.setAlpha(1.0f);
            mArtificialHlp_tv.setTextColor(Color.BLACK);
            mArtificialHlp_tv.setAlpha(1.0f);
            mSpringsHlp_tv.setTextColor(Color.BLACK);
            mSpringsHlp_tv.setAlpha(1.0f);
        }else{
            // Disabled switches cannot be toggled by the user, so while the master is off the four
            // category preferences cannot change from this screen.
            mLownatural_sw.setEnabled(false);
            mLownatural_sw.setAlpha(0.5f);
            mBigNatural_sw.setEnabled(false);
            mBigNatural_sw.setAlpha(0.5f);
            mArtificial_sw.setEnabled(false);
            mArtificial_sw.setAlpha(0.5f);
            mSprings_sw.setEnabled(false);
            mSprings_sw.setAlpha(0.5f);

            // Labels and help texts turn gray at half opacity, matching their greyed switches.
            mLownatural_tv.setTextColor(Color.GRAY);
            mLownatural_tv.setAlpha(0.5f);
            mBigNatural_tv.setTextColor(Color.GRAY);
            mBigNatural_tv.setAlpha(0.5f);
            mArtificial_tv.setTextColor(Color.GRAY);
            mArtificial_tv.setAlpha(0.5f);
            mSprings_tv.setTextColor(Color.GRAY);
            mSprings_tv.setAlpha(0.5f);

            mLownaturalHlp_tv.setTextColor(Color.GRAY);
            mLownaturalHlp_tv.setAlpha(0.5f);
            mBigNaturalHlp_tv.setTextColor(Color.GRAY);
            mBigNaturalHlp_tv.setAlpha(0.5f);
            mArtificialHlp_tv.setTextColor(Color.GRAY);
            mArtificialHlp_tv.setAlpha(0.5f);
            mSpringsHlp_tv.setTextColor(Color.GRAY);
            mSpringsHlp_tv.setAlpha(0.5f);
        }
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
     * back key to behave like the back button.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    /**
     * Sent only when the master switch is saved; category changes use a separate action, so
     * receivers can tell the two kinds of change apart.
     */
    private void sendFishingSettingChanged() {
        Intent i = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
    /**
     * Local to this app process and without extras, so a receiver has to read the category values
     * back from the same preferences.
     */
    private void sendSLHBFishingSettingChanged() {
        Intent i = new Intent("Gec_Event_ExtraSlhbChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
    /**
     * Stores "strikelineshb" as the product name on the host activity's intent before committing,
     * then adds the info fragment on top of this one with a back-stack entry so a back press
     * returns here.
     */
    private void startSLInfo(){
        getActivity().getIntent().putExtra("com.ixvimex.specialproductname", "strikelineshb");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SpecialProductInfoFragment listPopUp = new SpecialProductInfoFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragmentContainer, listPopUp).addToBackStack("SpecialProductInfo").commit();
    }
    /**
     * Opened when the master toggle is refused; the positive button leaves the app for a web page,
     * and the negative button only dismisses.
     */
    public void showNoStrikelinesAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.slhbchartsquestion)
                .setTitle(R.string.noactivepurchase);
        builder.setPositiveButton(R.string.strikelinehbottom, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pushStrikelineSite();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Hands a fixed https address to whichever app handles ACTION_VIEW, typically a browser,
     * through this fragment's startActivity.
     */
    public void pushStrikelineSite(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://strikelines.com"));
        startActivity(browserIntent);
    }
}
