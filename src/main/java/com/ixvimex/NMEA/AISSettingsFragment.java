/*
 * Builds the AIS settings screen. It inflates the layout, fills each control from one private
 * SharedPreferences file and writes changes back: most at once, and two of them (the shown target
 * class and the alarm type) only when the fragment pauses. A master collect switch gates the rest.
 * enableUIWidgets and disableUIWidgets cascade into setDisplayWidgets and setCollisionWidgets,
 * which grey out or restore the dependent controls without touching their stored values. The
 * collect switch stays on only when GECServer reports a master or expert in-app purchase. Other
 * components learn of changes through local broadcasts, sent when the icon size is saved and on
 * every pause.
 */
package com.ixvimex.NMEA;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

/**
 * Closing goes through the hosting activity's support fragment manager, so the host must be a
 * FragmentActivity that keeps this fragment on its back stack.
 */
public class AISSettingsFragment extends Fragment {

    private static final String TAG = "AISSettingsFragment";

    /**
     * Opened once in onCreate. Every read and write on this screen goes through this single
     * object, so all keys below live in the same private preferences file.
     */
    private SharedPreferences mPrefs;

    private ImageButton mBack_ib;

    private Switch mCollect_sw;
    /**
     * In-memory copy of gec_ais_overlay. enableUIWidgets reads it to decide whether the display
     * subgroup comes back enabled, so it must be current before that call.
     */
    private boolean mDisplayOn;
    private Switch mDisplay_sw;
    private TextView mDisplay_tv;
    private TextView mDisplayClass_tv;
    private TextView mClassAll_tv;
    private TextView mClassA_tv;
    private TextView mClassB_tv;
    private TextView mDisplayLost_tv;
    private Switch mLost_sw;
    /**
     * In-memory copy of gec_ais_shownotmoving, updated together with the preference on each toggle
     * of the lost-targets switch.
     */
    private boolean mLost;

    private Switch mATON_sw;
    private TextView mAlarm_tv;
    private TextView mAlarmNO_tv;
    private TextView mAlarmBip_tv;
    private TextView mAlarmVoice_tv;
    private TextView mCourseLength_tv;
    /**
     * In-memory copy of gec_ais_ison. While it is false, the display and collision groups stay
     * disabled whatever their own switches show.
     */
    private boolean mCollectOn;
    /**
     * Class chosen on screen but not yet saved. Tab clicks change only this field and the tab
     * colours, and onPause persists it.
     */
    private AISTarget.ClassType mAISClassType;
    /**
     * Integer form of the class last read from or written to gec_ais_class. onPause compares the
     * pending choice against it, so an unchanged choice causes no write.
     */
    private int mAISClass;
    private EditText mCourseLength_et;

    private Switch mCollision_sw;
    /**
     * In-memory copy of gec_ais_anticollision. enableUIWidgets uses it to decide whether the CPA,
     * TCPA, alarm and volume controls come back enabled.
     */
    private boolean mCollisionOn;
    private TextView mCollision_tv;
    private EditText mMinCPA_et;
    private TextView mMinCPA_tv;
    private EditText mTCPA_et;
    private TextView mTCPA_tv;
    /**
     * Pending alarm choice: 0 is set by the NO tab, 1 by the voice tab and 2 by the bip tab. It is
     * written to gec_ais_alarm in onPause only when it differs from the stored value.
     */
    private int mAISAlarm;
    private ImageView mTargetList_iv;
    private TextView mTargets_tv;
    private ImageView mFriendList_iv;
    private TextView mFriends_tv;
    /**
     * Colour resource id looked up by name at runtime. It colours the text of unselected tabs,
     * while the selected tab gets white text.
     */
    private int mColorButtonsResID;
    private TextView mAlarmVolume_tv;

    private SeekBar mAlarmVolume_sb;
    /**
     * Fetched in onCreate. The volume seek bar reads and writes the system alarm stream through
     * it.
     */
    private AudioManager mAudioManager = null;
    private SeekBar mSizeAIS_sb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private mode keeps the file to this app. The same file and keys are read again each time
        // the view is rebuilt, so the screen always starts from the saved state.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // getIdentifier resolves the colour by its resource name within this app's package instead
        // of through a compile-time R constant.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Both actions go to the same receiver. It is registered in onCreate and unregistered in
        // onDestroy, so it stays attached for the fragment's whole lifetime, including while the
        // view is torn down and rebuilt.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_POISSearch"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings_ais, container, false);

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_aisBack);

        mCollect_sw = (Switch) v.findViewById(R.id.sw_ais_collect);
        // All five switches get the same custom thumb and track drawables, loaded with a null
        // theme.
        mCollect_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mCollect_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mDisplay_sw = (Switch) v.findViewById(R.id.sw_ais_display);
        mDisplay_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDisplay_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mLost_sw = (Switch) v.findViewById(R.id.sw_ais_displaylost);
        mLost_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mLost_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mATON_sw = (Switch) v.findViewById(R.id.sw_ais_displayaton);
        mATON_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mATON_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mCollision_sw = (Switch) v.findViewById(R.id.sw_ais_collision);
        mCollision_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mCollision_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mDisplayClass_tv = (TextView) v.findViewById(R.id.tv_ais_class);
        mClassAll_tv = (TextView) v.findViewById(R.id.tv_ais_class_all);
        mClassA_tv = (TextView) v.findViewById(R.id.tv_ais_class_a);
        mClassB_tv = (TextView) v.findViewById(R.id.tv_ais_class_b);
        mAlarm_tv = (TextView) v.findViewById(R.id.tv_ais_alarm);
        mAlarmNO_tv = (TextView) v.findViewById(R.id.tv_ais_alarm_no);
        mAlarmBip_tv = (TextView) v.findViewById(R.id.tv_ais_alarm_bip);
        mAlarmVoice_tv = (TextView) v.findViewById(R.id.tv_ais_alarm_voice);
        mCourseLength_tv = (TextView) v.findViewById(R.id.tv_ais_courselinelength);

        mDisplay_tv = (TextView) v.findViewById(R.id.tv_ais_display);
        mDisplayLost_tv = (TextView) v.findViewById(R.id.tv_ais_displaylost);

        mCollision_tv = (TextView) v.findViewById(R.id.tv_ais_collision);
        mMinCPA_tv = (TextView) v.findViewById(R.id.tv_ais_cpa);
        mTCPA_tv = (TextView) v.findViewById(R.id.tv_ais_tcpa);
        mAlarmVolume_tv = (TextView) v.findViewById(R.id.tv_ais_volume);
        mTargets_tv = (TextView) v.findViewById(R.id.tv_ais_targets);
        mTargetList_iv = (ImageView) v.findViewById(R.id.iv_target_list);
        mFriendList_iv = (ImageView) v.findViewById(R.id.iv_friends_list);
        mFriends_tv = (TextView) v.findViewById(R.id.tv_ais_friends);

        mCourseLength_et = (EditText) v.findViewById(R.id.et_ais_courselinelength);
        mMinCPA_et = (EditText) v.findViewById(R.id.et_ais_cpa);
        mTCPA_et = (EditText) v.findViewById(R.id.et_ais_tcpa);

        mAlarmVolume_sb = (SeekBar) v.findViewById(R.id.sb_ais_volume);

        mSizeAIS_sb = (SeekBar) v.findViewById(R.id.sb_ais_aisiconsize);
        mSizeAIS_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeAIS_sb.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        // The order matters: progress is set while the bar still has its default maximum of 100.
        // Setting the maximum to 80 afterwards lowers any larger stored size to 80. For example, a
        // stored 95 is shown as 80.
        int markerWidth = mPrefs.getInt("aisIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mSizeAIS_sb.setProgress(markerWidth);
        mSizeAIS_sb.setMax(80);

        mSizeAIS_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //save new width in preferences
                mPrefs.edit().putInt("aisIconSize", seekBar.getProgress()).apply();

                //refresh  with notification
                sendSetAISWidthAction();
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // The back icon closes through closeMyFragment with false, so it pops the back stack
        // rather than finishing the activity.
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });

        //Collect switch
        mCollectOn = mPrefs.getBoolean("gec_ais_ison", false);
        // setChecked runs before the listener is attached, so restoring the saved state fires no
        // callback. The preference defaults to off when absent.
        mCollect_sw.setChecked(mCollectOn);
        // This pass runs before mDisplayOn and mCollisionOn are read from preferences further
        // down, so it sees their field values. The display and anticollision sections below
        // reapply their subgroups once their own flags are loaded.
        if (mCollectOn)
            enableUIWidgets();
        else
            disableUIWidgets();
        mCollect_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newVal) {
                // Without either purchase the toggle is undone: the switch is forced off, off is
                // stored, and the purchase info screen opens. The early return leaves the widget
                // enable states as they were.
                if (GECServer.get().isMasterPurchased() == false && GECServer.get().isExpertPurchased() == false) {
                    mCollect_sw.setChecked(false);
                    mDisplayOn = false;
                    mCollectOn = false;
                    mPrefs.edit().putBoolean("gec_ais_ison", mCollectOn).apply();
                    startMasterInfo(v);
                    return;
                }
                // The new value is stored immediately, so even a toggle that is never followed by
                // onPause is kept.
                mCollectOn = newVal;
                mPrefs.edit().putBoolean("gec_ais_ison", mCollectOn).apply();
                // Turning collect off clears mDisplayOn only in memory. gec_ais_overlay keeps its
                // value, so turning collect back on restores the earlier display choice.
                if (newVal == false) {
                    mDisplayOn = false;
                    mPrefs.edit().putBoolean("gec_ais_ison", newVal).apply();
                    disableUIWidgets();
                } else {
                    // mDisplayOn is reloaded from gec_ais_overlay here; the preference and the
                    // display switch keep their values. enableUIWidgets then uses this flag to
                    // enable the display widgets.
                    mDisplayOn = mPrefs.getBoolean("gec_ais_overlay", true);
                    enableUIWidgets();
                }
            }
        });

        //list of Target
        mTargets_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text label and the icon next to it both open the same list, so either can be
                // tapped.
                showListOfTargets(view);
            }
        });
        mTargetList_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListOfTargets(view);
            }
        });
        //list of Friends
        mFriends_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListOfFriends(view);
            }
        });
        mFriendList_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListOfFriends(view);
            }
        });

        //Display Switch
        mDisplayOn = mPrefs.getBoolean("gec_ais_overlay", true);
        // Again set before the listener is attached, so the restored value is not written back.
        // The default is on.
        mDisplay_sw.setChecked(mDisplayOn);
        // The display subgroup is active only when both flags are on. For example, collect off
        // with display on gives false, so the class tabs stay dimmed.
        setDisplayWidgets(mCollectOn && mDisplayOn);
        mDisplay_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newVal) {
                // This switch is enabled only while collect is on, so the listener uses its own
                // value without checking mCollectOn.
                mDisplayOn = newVal;
                mPrefs.edit().putBoolean("gec_ais_overlay", mDisplayOn).apply();
                setDisplayWidgets(mDisplayOn);
            }
        });

        //DISPLAYED TYPE OF AIS
        mAISClass = mPrefs.getInt("gec_ais_class", 0);
        // The stored integer is mapped to the enum. CLASS_UNKNOWN selects the All tab, CLASS_A
        // selects the A tab, and any other type falls to the B tab.
        mAISClassType = AISTarget.mapIntToClassType(mAISClass);
        if (mAISClassType == AISTarget.ClassType.CLASS_UNKNOWN) {
            mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
            mClassA_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassB_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassAll_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
            mClassA_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mClassB_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
        } else if (mAISClassType == AISTarget.ClassType.CLASS_A) {
            mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassA_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
            mClassB_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mClassA_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
            mClassB_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
        } else {
            mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassA_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mClassB_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
            mClassAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mClassA_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mClassB_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
        }
        // No preference write happens here. The choice is saved in onPause, so it is kept only
        // when the fragment pauses after the click.
        mClassAll_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAISClassType = AISTarget.ClassType.CLASS_UNKNOWN;
                mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
                mClassA_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassB_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassAll_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
                mClassA_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mClassB_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));


            }
        });
        mClassA_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAISClassType = AISTarget.ClassType.CLASS_A;
                mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassA_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
                mClassB_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mClassA_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
                mClassB_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));

            }
        });
        mClassB_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAISClassType = AISTarget.ClassType.CLASS_B;
                mClassAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassA_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mClassB_tv.setBackgroundResource(R.drawable.tab_bg_selected_textview);
                mClassAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mClassA_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mClassB_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));

            }
        });

        //Display LOST AIS TARGETS
        mLost = mPrefs.getBoolean("gec_ais_shownotmoving", true);
        // Restored before the listener is attached. The default is to show them.
        mLost_sw.setChecked(mLost);
        mLost_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newVal) {
                mLost = newVal;
                // Written on every toggle, and no other widget depends on this value.
                mPrefs.edit().putBoolean("gec_ais_shownotmoving", mLost).apply();
            }
        });

        //maintain ATON

        mATON_sw.setChecked(mPrefs.getBoolean("gec_ais_showaton", true));
        // The show-aids switch has no field copy. Its value lives only in the preference, which
        // defaults to true and is written on each toggle.
        mATON_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newVal) {
                mPrefs.edit().putBoolean("gec_ais_showaton", newVal).apply();
            }
        });

        //maintain Course Line Minutes
        mCourseLength_et.clearFocus();
        Log.i(TAG, "" + mPrefs.getInt("gec_ais_linelength", 10) + " " + Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)));
        // Shows the stored course line minutes, 10 by default, formatted by Utility with a " min"
        // unit.
        mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
        mCourseLength_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the field so the user types a bare number, then asks the
                // input method to show the soft keyboard.
                if (hasFocus) {
                    mCourseLength_et.setText("");
                    //open keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                // Losing focus commits the entry. Empty text just restores the display of the
                // stored value, and nothing is written.
                if (hasFocus == false) {
                    //remove focus of keayboard
                    if (mCourseLength_et.getText().toString().length() > 0) {
                        int pixels;
                        try {
                            // Only the text before the first space is kept, a comma becomes a
                            // decimal point, and the value is floored. For example, "12,7 min"
                            // becomes "12,7", then "12.7", then 12.7f, then 12.
                            pixels =  (int) Math.floor(Float.parseFloat( mCourseLength_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            // Unparseable text such as "abc" restores the display of the stored
                            // value and writes nothing.
                            mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
                            return;
                        }
                        // The stored value is kept within 1 to 60. For example, "0.5" floors to 0
                        // and is raised to 1, while "90" is lowered to 60.
                        if (pixels < 1) pixels = 1;
                        if (pixels > 60) pixels = 60;
                        mPrefs.edit().putInt("gec_ais_linelength", pixels).apply();
                        // The field is reformatted from the stored value, so it always shows what
                        // was saved. For example, entering 75 shows 60 min.
                        mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
                    } else
                        mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
                }
            }
        });
        mCourseLength_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the done, next and go actions are handled here. Any other action falls
                // through and returns false.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    if (mCourseLength_et.getText().toString().length() > 0) {
                        // As on focus loss, anything after the first space is dropped and a comma
                        // counts as a decimal point, so the formatted text with its unit also parses.
                        int pixels;
                        try {
                            pixels =  (int) Math.floor(Float.parseFloat( mCourseLength_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
                            return true;
                        }
                        if (pixels < 1) pixels = 1;
                        if (pixels > 60) pixels = 60;
                        // Same 1 to 60 clamp as on focus loss, so both commit paths store the same
                        // value for the same text.
                        mPrefs.edit().putInt("gec_ais_linelength", pixels).apply();
                        mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));

                    } else {
                        mCourseLength_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_linelength", 10)) + " min", getContext()));
                        return true;
                    }
                }
                // Reached after a valid save or for other actions. Returning false lets the editor
                // run its default handling of the action, while the empty and unparseable branches
                // return true and consume it.
                return false;
            }
        });

        //ANTI COLLISION
        mCollisionOn = mPrefs.getBoolean("gec_ais_anticollision", false);
        // Restored before the listener is attached. Anticollision is off by default.
        mCollision_sw.setChecked(mCollisionOn);
        // The CPA, TCPA and alarm controls are active only when both collect and anticollision are
        // on.
        setCollisionWidgets(mCollectOn && mCollisionOn);
        mCollision_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newVal) {
                mCollisionOn = newVal;
                mPrefs.edit().putBoolean("gec_ais_anticollision", mCollisionOn).apply();
                // This switch is enabled only while collect is on, so its own value alone decides
                // the subgroup.
                setCollisionWidgets(mCollisionOn);
            }
        });

        //maintain MIN-CPA units
        mMinCPA_et.clearFocus();
        // Shows the stored CPA through Utility's distance number and unit strings, falling back to
        // DEFAULT_AIS_CPA when the preference is absent.
        mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
        mMinCPA_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the two minute fields, gaining focus does not clear this text, so the
                // parser sees the formatted value. Dropping everything after the first space
                // strips the unit.
                if (hasFocus == false) {
                    //remove focus of keayboard
                    if (mMinCPA_et.getText().toString().length() > 0) {
                        Float units;
                        try {
                            // Flooring happens before any unit scaling. For example, "45,9 ft"
                            // becomes 45.
                            units =  (float) Math.floor(Float.parseFloat(mMinCPA_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
                            return;
                        }
                        // When the distance unit is not lenghtUnitKm, the floored number is scaled
                        // by 0.3048 before clamping, so the 10 to 1000 limits apply to the scaled
                        // value. For example, 20 becomes 6.096 and is raised to 10, while 2000
                        // becomes 609.6 and is kept. In the km unit, 5 becomes 10 and 1500 becomes
                        // 1000.
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm) {
                            units = units * 0.3048f; //conversion from feet to meters
                        }
                        if (units < 10) units = 10f;
                        if (units > 1000) units = 1000f;
                        // Stored as a float and redisplayed from the stored value, so the field
                        // reflects the clamped and scaled number in the current display unit.
                        mPrefs.edit().putFloat("gec_ais_cpa", units).apply();
                        mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                        mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
                }
            }
        });
        mMinCPA_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    if (mMinCPA_et.getText().toString().length() > 0) {
                        Float units;
                        try {
                            // Same parse, scale and clamp steps as the focus-loss path, so Done
                            // and leaving the field store identical values.
                            units =  (float) Math.floor(Float.parseFloat(mMinCPA_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
                            return true;
                        }
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm) {
                            units = units * 0.3048f; //conversion from feet to meters
                        }
                        if (units < 10) units = 10f;
                        if (units > 1000) units = 1000f;
                        mPrefs.edit().putFloat("gec_ais_cpa", units).apply();
                        mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));

                    } else {
                        mMinCPA_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_ais_cpa", MobileAppConstants.DEFAULT_AIS_CPA)) + " " + Utility.distanceStringUnit(), getContext()));
                        return true;
                    }
                }
                // Same convention as the course field: a valid save returns false, while the empty
                // and unparseable branches consume the action.
                return false;
            }
        });

        //maintain TCPA
        mTCPA_et.clearFocus();
        // Shows the stored TCPA minutes, 10 by default, formatted by Utility with a " min" unit.
        mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
        mTCPA_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // As with the course field, focus clears the text and requests the soft keyboard,
                // so the user types a bare number.
                if (hasFocus) {
                    mTCPA_et.setText("");
                    //open keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (hasFocus == false) {
                    //remove focus of keayboard
                    if (mTCPA_et.getText().toString().length() > 0) {
                        int pixels;
                        try {
                            // Same parsing as the course field. For example, "5,9" becomes 5.
                            pixels =  (int) Math.floor(Float.parseFloat( mTCPA_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
                            return;
                        }
                        // TCPA is kept within 1 to 60 minutes, the same range as the course line.
                        if (pixels < 1) pixels = 1;
                        if (pixels > 60) pixels = 60;
                        mPrefs.edit().putInt("gec_ais_tcpa", pixels).apply();
                        mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
                    } else
                        mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));

                }
            }
        });
        mTCPA_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    if (mTCPA_et.getText().toString().length() > 0) {
                        int pixels;
                        try {
                            pixels =  (int) Math.floor(Float.parseFloat( mTCPA_et.getText().toString().replaceAll(" .*", "").replace(",", ".")));
                        } catch (NumberFormatException e) {
                            mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
                            return true;
                        }
                        if (pixels < 1) pixels = 1;
                        if (pixels > 60) pixels = 60;
                        // Written at once, then redisplayed from the stored value.
                        mPrefs.edit().putInt("gec_ais_tcpa", pixels).apply();
                        mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
                    } else {
                        mTCPA_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_ais_tcpa", 10)) + " min", getContext()));
                        return true;
                    }

                }
                // Returning false after a valid save lets the default action run. The other
                // branches return true.
                return false;
            }
        });

        //ALARM
        mAISAlarm = mPrefs.getInt("gec_ais_alarm", 1);
        // The default of 1 selects the voice tab and a stored 0 selects NO. Any other value,
        // including 2, selects the bip tab.
        if (mAISAlarm == 0) {
            mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
            mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
        } else if (mAISAlarm == 1) {
            mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
            mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
        } else {
            mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
            mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
        }
        mAlarmNO_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the pending value and the tab colours change here. onPause writes the
                // choice.
                mAISAlarm = 0;
                mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_selected);
                mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
                mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));


            }
        });
        mAlarmVoice_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAISAlarm = 1;
                mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_selected);
                mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));
                mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));

            }
        });
        mAlarmBip_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAISAlarm = 2;
                mAlarmNO_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmVoice_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mAlarmBip_tv.setBackgroundResource(R.drawable.tab_bg_selected);
                mAlarmNO_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mAlarmVoice_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID, null));
                mAlarmBip_tv.setTextColor(getActivity().getResources().getColor(R.color.white, null));

            }
        });
        //VOLUME OF Siren
        mAlarmVolume_sb.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        // The bar spans 0 to the alarm stream's maximum and starts at its current volume. Both are
        // set before the listener is attached, so setting up the bar does not change the volume.
        mAlarmVolume_sb.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        mAlarmVolume_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mAlarmVolume_sb.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        mAlarmVolume_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change writes the system alarm volume at once, with flags 0 so no
                // system volume panel appears. The value is not kept in preferences and affects
                // the whole device's alarm stream.
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //MASTER PURCHASED?
        GECServer.get().listOfActiveInAppsContains("master");


        return v;
    }

    /**
     * Closes the same way as the back icon: the fragment is removed and the back stack popped, and
     * the activity stays open.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    @Override
    public void onPause() {
        // Connections are stored through ConnectionServer on every pause, before the AIS settings
        // below are committed.
        ConnectionServer.get().storeConnections();
        // The class choice is kept only in mAISClassType while the screen is open and is written
        // here. mAISClass holds the value last loaded or written, so the write happens only
        // when the selection differs from it.
        if (AISTarget.mapIntToClassType(mAISClass) != mAISClassType) {
            //change AIS class type displayed
            mPrefs.edit().putInt("gec_ais_class", AISTarget.mapClassTypeToInt(mAISClassType)).apply();
            // Keeps the baseline in step with what was written, so a later pause with no new click
            // writes nothing.
            mAISClass = AISTarget.mapClassTypeToInt(mAISClassType);
        }
        // Compares against the stored value rather than a field, so an unchanged alarm choice is
        // not rewritten.
        if (mPrefs.getInt("gec_ais_alarm", 1) != mAISAlarm) {
            //change AIS alarm type
            mPrefs.edit().putInt("gec_ais_alarm", mAISAlarm).apply();
        }
        // The broadcast goes out on every pause, whether or not anything changed. apply() updates
        // the in-memory preferences at once, so receivers that read them see the values just
        // written.
        switchAISAction();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager drops every filter registered for this receiver, so this one call
        // undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Receives both actions registered in onCreate by switching on the action string. The only
     * case is the POI search action, which checks whether the fragment is still attached to an
     * activity.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ("Gec_Event_POISSearch"):
                    Activity act = getActivity();
                    if (act == null) return;
                    break;
            }
        }
    };

    /**
     * Greys and disables the display switch, both list entries and the collision switch, then sets
     * both subgroups to false. Checked states and preferences stay untouched, so a later
     * enableUIWidgets can restore the previous layout.
     */
    private void disableUIWidgets() {
        mDisplay_sw.setEnabled(false);
        mDisplay_tv.setTextColor(Color.GRAY);
        mTargets_tv.setEnabled(false);
        mTargets_tv.setTextColor(Color.GRAY);
        mTargetList_iv.setEnabled(false);
        mFriends_tv.setEnabled(false);
        mFriends_tv.setTextColor(Color.GRAY);
        mFriendList_iv.setEnabled(false);
        setDisplayWidgets(false);
        mCollision_tv.setTextColor(Color.GRAY);
        mCollision_sw.setEnabled(false);
        setCollisionWidgets(false);
    }

    /**
     * Re-enables the top-level controls, then lets each subgroup follow mDisplayOn and
     * mCollisionOn. Callers must set those flags first, as the collect listener does for
     * mDisplayOn.
     */
    private void enableUIWidgets() {
        mDisplay_sw.setEnabled(true);
        mDisplay_tv.setTextColor(getResources().getColor(R.color.background_help));
        mTargets_tv.setEnabled(true);
        mTargetList_iv.setEnabled(true);
        mTargets_tv.setTextColor(getResources().getColor(R.color.background_help, null));
        // A null or empty friends list from AISManager leaves the friends entries greyed and
        // unclickable, even while collect is on.
        if (AISManager.get().getListOfFriends() != null && AISManager.get().getListOfFriends().size() > 0) {
            mFriends_tv.setEnabled(true);
            mFriendList_iv.setEnabled(true);
            mFriends_tv.setTextColor(getResources().getColor(R.color.background_help, null));
        } else {
            mFriends_tv.setEnabled(false);
            mFriendList_iv.setEnabled(false);
            mFriends_tv.setTextColor(Color.GRAY);
        }
        setDisplayWidgets(mDisplayOn);
        mCollision_tv.setTextColor(getResources().getColor(R.color.background_help));
        mCollision_sw.setEnabled(true);
        setCollisionWidgets(mCollisionOn);

    }

    /**
     * True uses the background_help colour and enables the controls, while false greys them. The
     * class tabs only change alpha and are never disabled, so their click listeners still run
     * while dimmed.
     */
    private void setDisplayWidgets(boolean value) {
        if (value == true) {
            mDisplayClass_tv.setTextColor(getResources().getColor(R.color.background_help));
            mClassAll_tv.setAlpha(1f);
            mClassA_tv.setAlpha(1f);
            mClassB_tv.setAlpha(1f);
            mDisplayLost_tv.setTextColor(getResources().getColor(R.color.background_help));
            mLost_sw.setEnabled(true);
            mATON_sw.setEnabled(true);
            mCourseLength_tv.setTextColor(getResources().getColor(R.color.background_help));
            mCourseLength_et.setTextColor(getResources().getColor(R.color.background_help));
            // The course field is made clickable and enabled together, so it can take focus and
            // open the keyboard only while the subgroup is active.
            mCourseLength_et.setClickable(true);
            mCourseLength_et.setEnabled(true);
            mSizeAIS_sb.setEnabled(true);
        } else {
            mDisplayClass_tv.setTextColor(Color.GRAY);
            mClassAll_tv.setAlpha(0.5f);
            mClassA_tv.setAlpha(0.5f);
            mClassB_tv.setAlpha(0.5f);
            mDisplayLost_tv.setTextColor(Color.GRAY);
            mLost_sw.setEnabled(false);
            mATON_sw.setEnabled(false);
            mCourseLength_tv.setTextColor(Color.GRAY);
            mCourseLength_et.setTextColor(Color.GRAY);
            mCourseLength_et.setClickable(false);
            mCourseLength_et.setEnabled(false);
            mSizeAIS_sb.setEnabled(false);


        }
    }


    /**
     * Same pattern for the anticollision group. The CPA and TCPA fields and the volume bar are
     * disabled, while the three alarm tabs are only dimmed to half alpha and stay clickable.
     */
    private void setCollisionWidgets(boolean value) {
        if (value == true) {
            mMinCPA_tv.setTextColor(getResources().getColor(R.color.background_help));
            mMinCPA_et.setTextColor(getResources().getColor(R.color.background_help));
            mMinCPA_et.setClickable(true);
            mMinCPA_et.setEnabled(true);
            mTCPA_tv.setTextColor(getResources().getColor(R.color.background_help));
            mTCPA_et.setTextColor(getResources().getColor(R.color.background_help));
            mTCPA_et.setClickable(true);
            mTCPA_et.setEnabled(true);
            mAlarm_tv.setTextColor(getResources().getColor(R.color.background_help));
            mAlarmNO_tv.setAlpha(1f);
            mAlarmBip_tv.setAlpha(1f);
            mAlarmVoice_tv.setAlpha(1f);
            mAlarmVolume_tv.setTextColor(getResources().getColor(R.color.background_help));
            mAlarmVolume_sb.setEnabled(true);

        } else {
            mMinCPA_tv.setTextColor(Color.GRAY);
            mMinCPA_et.setTextColor(Color.GRAY);
            mMinCPA_et.setClickable(false);
            mMinCPA_et.setEnabled(false);
            mTCPA_tv.setTextColor(Color.GRAY);
            mTCPA_et.setTextColor(Color.GRAY);
            mTCPA_et.setClickable(false);
            mTCPA_et.setEnabled(false);
            mAlarm_tv.setTextColor(Color.GRAY);
            mAlarmNO_tv.setAlpha(0.5f);
            mAlarmBip_tv.setAlpha(0.5f);
            mAlarmVoice_tv.setAlpha(0.5f);
            mAlarmVolume_tv.setTextColor(Color.GRAY);
            mAlarmVolume_sb.setEnabled(false);

        }
    }

    /**
     * The feature extra is put on the hosting activity's own intent, not on a new one, before
     * delegating to GlobalSettingsFragment.startMasterInfo with that activity.
     */
    private void startMasterInfo(View view) {
        getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "ais");
        GlobalSettingsFragment.startMasterInfo(getActivity());

    }

    /**
     * With true the whole activity finishes. With false the back stack is popped instead, and
     * every call in this file passes false.
     */
    private void closeMyFragment(boolean finishActivity) {

        // The removal transaction is committed first, and only then does the branch below finish
        // the activity or pop the back stack.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (finishActivity == true) {
            getActivity().finish();
        } else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The first argument false selects the target list rather than the friends list.
     */
    private void showListOfTargets(View v) {
        //show list of targets
        AISManager.get().showTargetList(false, true);
    }

    /**
     * The first argument true selects the friends list. The second argument is true in both list
     * calls.
     */
    private void showListOfFriends(View v) {
        //show list of friends
        AISManager.get().showTargetList(true, true);
    }

    //AIS ACTIVATE/DISACTIVATE
    private void switchAISAction() {
        // The intent carries no extras, so receivers must read the AIS preferences themselves to
        // learn the new state.
        Intent intent = new Intent("Gec_Event_AISSwichChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    //AIS REFRESH WIDTH ACTION
    private void sendSetAISWidthAction() {
        Log.d("sender", "Broadcasting message");
        // Sent only after the new size is stored under aisIconSize. The message extra is fixed
        // text and carries no size.
        Intent intent = new Intent("Gec_Event_AISIconSizeChanged");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
