package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * All widget fields below are assigned only inside onCreateView, so updateUI and every listener
 * depend on that method having run first; calling updateUI earlier would hit unassigned
 * references.
 */
public class MyBoatSettingsFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();


    /**
     * Opened in onCreate, so it is ready before onCreateView reads the icon, colour, icon size,
     * heading line, visibility range and time-stick keys from it.
     */
    private SharedPreferences mPrefs;

    private ImageButton mBack_ib;
    private ImageButton mSelectPhoto_ib;
    private TextView mSelectPhoto_tv;

    private ImageView mUserIamge_iv;
    private TextView mUser_tv;

    private EditText mCaptainName_et;
    private EditText mBoatName_et;

    private ImageView mIconMotor_iv;
    private ImageView mIconSail_iv;
    private ImageView mIconCursor_iv;

    private LinearLayout ll_motor_boat;
    private LinearLayout ll_sail_boat;
    private LinearLayout ll_icon_cursor;

    private LinearLayout mIconColor_rg;
    private ImageButton mRedButton;
    private ImageButton mOrangeButton;
    private ImageButton mGreenButton;
    private ImageButton mBlackButton;
    private ImageButton mWhiteButton;
    private ImageButton mMagentaButton;
    /**
     * Maps each colour enum constant to the view id of its button. It is filled once by
     * createListRadioButton in onCreate and read by the colour click handlers, which pass the
     * looked-up id to setBackGroundButton so the other buttons can be cleared.
     */
    private HashMap<Enum, Integer> mColorRadiobuttonList;
    private ArrayList<Integer> mListIdRadioButton;

    private EditText mVrm_et;
    private TextView tv_vrmText;
    private TextView mVrmNote;
    private EditText mTimestick_et;
    private EditText mSpeed;
    private EditText mFuelConsumption;
    private TabHost mPropulsion_th;
    private TabHost mFuelType_th;
    private EditText mHeight_et;
    private EditText mBeam_et;
    private EditText mDraft_et;
    private EditText mLength_et;
    private EditText mMMSI_et;
    private EditText mPhone_et;
    private SeekBar mBoatIconSize_sb;
    private SeekBar mHeadingLineSize_sb;

    private RecyclerView mInterestsList_rv;
    private RecyclerView.Adapter mDataListAdapter;
    private RecyclerView.LayoutManager mDataList_lm;

    private TextView  mResetData_ib;
    private ImageButton mHelp_ib;

    //dati inseriti dall'interfaccia
    private int mColorTextResID;
    /**
     * Used only as keys of mColorRadiobuttonList; the constants' order and ordinals are never
     * read, so adding or reordering constants changes nothing unless a map entry and a handler are
     * added too.
     */
    public enum id_radioButtonColor {RED,GREEN,BLACK,WHITE,MAGENTA,ORANGE}
    /**
     * Not read by any code in this class.
     */
    private int mColorButtonsResID;

    //dati da memorizzare
    private int mIconSize;
    /**
     * Colour code currently stored under myboat_icon_color: 1 red, 3 green, 6 magenta, 7 white, 8
     * black, 17 orange, as written by the button handlers. Each handler compares against this
     * value first, so tapping the colour that is already selected does nothing at all: no write,
     * no repaint and no broadcast.
     */
    private int mIconColorSelected;

    /**
     * Row models for the interests list. The adapter's constructor assigns this same list back to
     * the field, and initDataList clears and refills it in place, so notifyDataSetChanged on the
     * existing adapter is enough to show rebuilt rows.
     */
    private ArrayList<Interest> mInterestsList = new ArrayList<>();

    /**
     * Set by many listeners and read only in onStop. Nothing in this class sets it back to false
     * after onCreate, so once a change has been flagged every later onStop of this instance sends
     * the boat data again.
     */
    private boolean mSomethingChanged;  //dice se c'è da fare il dump dei valori al server

    /**
     * Starts as Color.WHITE, but after any colour tap it holds the view id of the chosen button,
     * taken from mColorRadiobuttonList, which is the form setBackGroundButton compares against.
     */
    private int color_2 = Color.WHITE;
  //==============================================================================================
    //==================================== lifecycle ===============================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference key used in this class lives in this
        // file, so other screens reading these keys must open the same name.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);


        // getIdentifier looks the colour up by name at run time and returns 0 when no colour
        // resource named text_color exists in the package. The adapter later passes this id to
        // getColor for every interest label.
        mColorTextResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());

        mSomethingChanged = false;

        // Must run in onCreate, before onCreateView attaches the colour click handlers that read
        // mColorRadiobuttonList.
        createListRadioButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings_myboat, container, false);

        final View rootView = v;
        // The interests RecyclerView is given a fixed height big enough for every row. The value
        // is computed once, after the first layout pass, when the view's layout params exist.
        // Example: with six interests the height is 50 × 6 = 300 dp, converted to pixels by
        // PictureUtility.dp2px for the current screen density.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //il layout sebra terminato e disponiamo delle dimensioni; possiamo calcolare la dimensione del recyclerView
                    int desiredHeight_px = PictureUtility.dp2px(getContext(), 50 * MobileAppConstants.FRIENDSTOTALINTERESTS); //50 è l'altezza in dips di una riga
                    ViewGroup.LayoutParams params = mInterestsList_rv.getLayoutParams();
                    params.height = desiredHeight_px;
                    mInterestsList_rv.setLayoutParams(params);
                    // The listener removes itself after the first call; without this every later
                    // layout pass would reassign the same height and request another layout.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        //back button
        mBack_ib = (ImageButton) v.findViewById(R.id.ib_myboat_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passing false removes this fragment and pops the back stack instead of finishing
                // the activity; the true path of closeMyFragment is not used in this class.
                closeMyFragment(false);
            }
        });
        // For the TerraMap app type the screen is relabelled for a non-boat user and every
        // boat-specific row is hidden: boat name, prototype, dimensions, propulsion, fuel type,
        // speed, fuel rate, MMSI, icon, colour, icon size, heading line, time stick and visibility
        // range. The widgets inside those rows are still found and wired below, and updateUI still
        // fills them, so the later code runs the same way for both app types.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            ((TextView)v.findViewById(R.id.tv_myboat_title)).setText(R.string.myboat_label_terra);
            ((TextView)v.findViewById(R.id.tv_captainname_myboat)).setText(R.string.ls_captainname_terra);
            ((TextView)v.findViewById(R.id.tv_interest_myboat)).setText(R.string.ls_interests_terra);
            v.findViewById(R.id.ll_boatname_myboat).setVisibility(View.GONE);
            v.findViewById(R.id.ll_prototype).setVisibility(View.GONE);
            v.findViewById(R.id.ll_boatname).setVisibility(View.GONE);


            v.findViewById(R.id.ll_draft).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_proptype).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_fueltype).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_fueltypehlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_speed).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_speedhlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_fuel).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_fuelhlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_draft).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_drafthlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_heigh).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_heighthlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_beam).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_beamhlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_length).setVisibility(View.GONE);


            v.findViewById(R.id.ll_mmsi_myboat).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_boaticon).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_boaticoncolor).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_boaticonsize).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_headingsize).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_timestick).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_timestickhlp).setVisibility(View.GONE);
            v.findViewById(R.id.ll_myboat_vrm).setVisibility(View.GONE);
        }

        //help button
        mHelp_ib = (ImageButton) v.findViewById(R.id.ib_myboat_help);
        mHelp_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMyBoatAlert();
            }
        });

        //reset button
        mResetData_ib = (TextView) v.findViewById(R.id.ib_myboat_reset);
        mResetData_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetDataAlert();
            }
        });

        //username
        String username = GECServer.get().userGECAccountName();
        mUser_tv = (TextView) v.findViewById(R.id.tv_myboat_gecuser);
        mUser_tv.setText(username);

        //user image
        mUserIamge_iv = (ImageView) v.findViewById(R.id.iv_userimage_myboat);

        //select photo
        mSelectPhoto_tv = (TextView) v.findViewById(R.id.tv_changeimage_myboat);
        mSelectPhoto_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhotoSelection();
            }
        });

        //captain name
        mCaptainName_et = (EditText) v.findViewById(R.id.et_captainname_myboat);
        // Fields start without focus so that a focus listener's clear-and-show-keyboard step does
        // not run until the user taps the field.
        mCaptainName_et.clearFocus();
        // Gaining focus asks for the soft keyboard. Losing focus is the commit point: the current
        // text, even when unchanged or empty, is written to Friend as the captain name and the
        // upload is flagged.
        mCaptainName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                     InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                }
                if (!hasFocus) {
                    Friend.mySelf(getContext()).setCaptainName(mCaptainName_et.getText().toString());
                    mSomethingChanged = true;
                }
            }
        });
        // Done, Next and Go all commit the name the same way as focus loss, then hide the keyboard
        // and return true, which consumes the action so the editor does not also run its default
        // handling such as moving focus on Next. Any other action id returns false and falls
        // through to the default handling.
        mCaptainName_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {
                    Friend.mySelf(getContext()).setCaptainName(mCaptainName_et.getText().toString());
                    mSomethingChanged = true;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        //boat name
        mBoatName_et = (EditText) v.findViewById(R.id.et_boatname_myboat);
        mBoatName_et.clearFocus();
        // Same commit rules as the captain name field, applied to the boat name.
        mBoatName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) {
                    Friend.mySelf(getContext()).setBoatName(mBoatName_et.getText().toString());
                    mSomethingChanged = true;
                }
            }
        });
        // Same editor-action rules as the captain name field, applied to the boat name.
        mBoatName_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {
                    Friend.mySelf(getContext()).setBoatName(mBoatName_et.getText().toString());
                    mSomethingChanged = true;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        //icon selection
        mIconCursor_iv = (ImageView) v.findViewById(R.id.iv_myboat_icon_cursor);
        mIconMotor_iv = (ImageView) v.findViewById(R.id.iv_myboat_icon_motor);
        mIconSail_iv = (ImageView) v.findViewById(R.id.iv_myboat_icon_sail);

        // These three layouts carry the selection highlight that updateUI sets; the image views
        // inside them receive the taps.
        ll_motor_boat = v.findViewById(R.id.ll_myboat_icon_motor);
        ll_sail_boat = v.findViewById(R.id.ll_myboat_icon_sail);
        ll_icon_cursor = v.findViewById(R.id.ll_myboat_icon_cursor);

        // Each icon tap stores its own key string under myboat_icon, repaints through updateUI so
        // only the matching layout is highlighted, and sends the local icon-changed broadcast.
        // There is no guard against the current choice, so tapping the selected icon repeats the
        // write and the broadcast. These taps do not set mSomethingChanged; the choice is kept
        // only in preferences.
        mIconCursor_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPrefs.edit().putString("myboat_icon", "myboat_icon_cursor").apply();
                updateUI();
                sendBoatIconChanged();
            }
        });
        // Same as the cursor handler, storing the motor icon key, which is also the default
        // updateUI assumes when nothing is stored.
        mIconMotor_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPrefs.edit().putString("myboat_icon", "myboat_icon_motor").apply();
                updateUI();
                sendBoatIconChanged();
            }
        });
        // Same as the cursor handler, storing the sail icon key.
        mIconSail_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPrefs.edit().putString("myboat_icon", "myboat_icon_sail").apply();
                updateUI();
                sendBoatIconChanged();
            }
        });

        //icon color selection
        mIconColorSelected = mPrefs.getInt("myboat_icon_color", 6);

        mIconColor_rg = (LinearLayout) v.findViewById(R.id.rg_myboat_iconcolor);
        mRedButton =(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_red);
        mOrangeButton=(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_orange);
        mGreenButton=(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_green);
        mBlackButton=(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_black);
        mWhiteButton=(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_white);
        mMagentaButton=(ImageButton) v.findViewById(R.id.rb_myboat_iconcolor_magenta);


        // Every colour handler follows the same order: skip if already selected, persist the code,
        // update mIconColorSelected, give its own button the selector background, then look up its
        // view id and pass it to setBackGroundButton, which makes the other five transparent.
        // updateUI then re-highlights from the preference and the broadcast announces the change.
        // Magenta stores code 6.
        mMagentaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 6) {
                    mPrefs.edit().putInt("myboat_icon_color", 6).apply();
                    mIconColorSelected = 6;
                    mMagentaButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.MAGENTA);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });

        // Differs from the magenta handler only in storing code 1 and highlighting the red button.
        mRedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 1) {
                    mPrefs.edit().putInt("myboat_icon_color", 1).apply();
                    mIconColorSelected = 1;
                    mRedButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.RED);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });
        // Differs from the magenta handler only in storing code 17 and highlighting the orange
        // button.
        mOrangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 17) {
                    mPrefs.edit().putInt("myboat_icon_color", 17).apply();
                    mIconColorSelected = 17;
                    mOrangeButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.ORANGE);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });
        // Differs from the magenta handler only in storing code 3 and highlighting the green
        // button.
        mGreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 3) {
                    mPrefs.edit().putInt("myboat_icon_color", 3).apply();
                    mIconColorSelected = 3;
                    mGreenButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.GREEN);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });
        // Differs from the magenta handler only in storing code 8 and highlighting the black
        // button.
        mBlackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 8) {
                    mPrefs.edit().putInt("myboat_icon_color", 8).apply();
                    mIconColorSelected = 8;
                    mBlackButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.BLACK);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });
        // Differs from the magenta handler only in storing code 7 and highlighting the white
        // button.
        mWhiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIconColorSelected != 7) {
                    mPrefs.edit().putInt("myboat_icon_color", 7).apply();
                    mIconColorSelected = 7;
                    mWhiteButton.setBackgroundResource(R.drawable.change_button_selector);
                    color_2 = mColorRadiobuttonList.get(id_radioButtonColor.WHITE);
                    setBackGroundButton(color_2);
                    updateUI();
                    sendBoatIconChanged();
                }
            }
        });

        //icon size
        mIconSize = mPrefs.getInt("location_icon_size",MobileAppConstants.PREFS_LOCATION_ICON_SIZE_DEFAULT);

        mBoatIconSize_sb = (SeekBar)v.findViewById(R.id.sb_myboat_boaticonsize);
        mBoatIconSize_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mBoatIconSize_sb.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        // The bar runs from 0 to 130 and the stored location_icon_size value is used directly as
        // the progress; SeekBar limits progress to its maximum, so a stored value above 130
        // appears at the end of the bar.
        mBoatIconSize_sb.setMax(130);
        mBoatIconSize_sb.setProgress(mIconSize);
        mBoatIconSize_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // Only the release of the thumb acts, so a drag produces one preference write, one
            // repaint and one broadcast rather than one per step. Icon size is not flagged for
            // upload.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPrefs.edit().putInt("location_icon_size",mBoatIconSize_sb.getProgress()).apply();
                updateUI();
                sendBoatIconChanged();
            }
        });

        //headingLine size
        mHeadingLineSize_sb = (SeekBar)v.findViewById(R.id.sb_myboat_headingsize);
        mHeadingLineSize_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mHeadingLineSize_sb.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        // The bar's maximum is not set here, so it comes from the layout or the SeekBar default.
        mHeadingLineSize_sb.setProgress(mPrefs.getInt("userdata_headline_correction",MobileAppConstants.PREFS_USERDATA_HEADLINE_DEFAULT));
        mHeadingLineSize_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing at 0 saves 1, so a stored heading-line value is at least 1 after any
                // drag. Unlike icon size, this sends no broadcast, does not repaint and does not
                // flag the upload.
                int perc = seekBar.getProgress();
                if (perc <= 0){
                    perc = 1;
                }
                Log.i(TAG, "The SeekBar vakue is " + perc);
                mPrefs.edit().putInt("userdata_headline_correction",perc).apply();
            }
        });

        //visibility range meters
        mVrm_et = (EditText) v.findViewById(R.id.et_myboat_vrm);
        tv_vrmText = (TextView) v.findViewById(R.id.tv_myboat_vrm);
        // Label and help texts are set in code as well as by the layout, so changing them in the
        // layout alone has no visible effect.
        tv_vrmText.setText(R.string.myboat_vrm);
        mVrmNote = (TextView) v.findViewById(R.id.vrmNote_help);
        mVrmNote.setText(R.string.myboat_vrmhlp);
        // Handles the visibility range on focus change. When focus is lost with text present, the
        // value is parsed, clamped, converted and stored under gec_myboat_vrm in metres, then
        // redisplayed with Utility's distance formatting; an unparsable or negative entry becomes
        // 0, which is stored and shown as the placeholder.
        mVrm_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { //focus lost
                    if (mVrm_et.getText().toString().length() > 0) {
                        float vrm = -1;
                        // Everything from the first space on is removed before parsing, so a
                        // redisplayed "500 m" reads back as 500, and a comma is accepted as the
                        // decimal mark, so "1,5" becomes 1.5. A parse failure keeps -1, which the
                        // next check turns into 0.
                        try {vrm = Float.parseFloat(mVrm_et.getText().toString().replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (vrm < 0) {
                            vrm = 0;
                        }
                        // Caps are applied in the units the user typed, before conversion: 3000
                        // for the km and nm-mt settings, 9842 for the nm and mi settings. Since
                        // 9842 × 0.3048 ≈ 2999.8, both caps come to about 3000 metres once stored.
                        if ((vrm > 3000f) &&
                                ((Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt) ||
                                        (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm))) {
                            vrm = 3000f;
                        }
                        if ((vrm > 9842f) && ((Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNm) ||
                                (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitMi))) {
                            vrm = 9842f;
                        }
                        // The empty branch leaves metre input unchanged for the km and nm-mt
                        // settings; for every other distance unit the number is taken as feet and
                        // multiplied by 0.3048. Example: typing 1000 with nm selected stores
                        // 304.8.
                        if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm || Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt ) {

                        } else {
                            vrm = vrm * 0.3048f;    //l'utente inserisce i piedi mentre il programma usa i metri
                        }
                        mPrefs.edit().putFloat("gec_myboat_vrm", vrm).apply();
                        if (vrm > 0) {
                            mVrm_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(vrm) + " " + Utility.distanceStringUnit(), getContext()));
                        } else {
                            mVrm_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        // An empty field on focus loss means the user left without typing, so the
                        // stored range is redisplayed instead of overwritten and nothing is
                        // flagged.
                        float vrm = mPrefs.getFloat("gec_myboat_vrm",MobileAppConstants.DEFAULT_MYBOAT_VRM);
                        if (vrm > 0) {
                            mVrm_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_myboat_vrm",MobileAppConstants.DEFAULT_MYBOAT_VRM)) + " " + Utility.distanceStringUnit(), getContext()));
                        } else {
                            mVrm_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
                if (hasFocus) { //focus gained
                    // Clearing on focus gain lets the user type a fresh number without deleting
                    // the unit text first; an empty field when focus leaves then means keep the
                    // old value.
                    mVrm_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });

        // Same parse, clamp and conversion as on focus loss, plus a log entry. For a non-empty
        // field it returns false, so the editor's default action still runs; with Next that moves
        // focus away, and the focus-lost handler then reparses the redisplayed text, which is why
        // the space-stripping step matters.
        mVrm_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {
                    if (mVrm_et.getText().toString().length() > 0) {
                        float vrm = -1;
                        try {vrm = Float.parseFloat(mVrm_et.getText().toString().replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (vrm < 0) {
                            vrm = 0;
                        }
                        if ((vrm > 3000f) && ((Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt) || (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm))) {
                            vrm = 3000f;
                        }
                        if ((vrm > 9842f) && ((Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNm) || (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitMi))) {
                            vrm = 9842f;
                        }
                        if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm || Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt ) {

                        } else {
                            vrm = vrm * 0.3048f;    //l'utente inserisce i piedi mentre il programma usa i metri
                        }
                        mPrefs.edit().putFloat("gec_myboat_vrm", vrm).apply();
                        if (vrm > 0) {
                            mVrm_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(vrm) + " " + Utility.distanceStringUnit(), getContext()));
                        } else {
                            mVrm_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Log.v(TAG, "VRM set: " + vrm);
                        mSomethingChanged = true;
                    } else {
                        mVrm_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });


        //timestick length
        mTimestick_et = (EditText) v.findViewById(R.id.et_myboat_timestick);
        mTimestick_et.clearFocus();
        // ts and wts are only logged; the displayed text reads the preference again with the same
        // default.
        int ts = mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK);
        String wts = Utility.minutesString(mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK));
        Log.i(TAG,ts + " " + wts);
        mTimestick_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK)) + " min", getContext()));
        // Time-stick length in whole minutes, stored under gec_myboat_timesticklength. Gaining
        // focus clears the field and shows the keyboard; losing focus with text present parses and
        // limits the value, and an empty field redisplays the stored length or the placeholder.
        mTimestick_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mTimestick_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                // This path writes the preference but does not set mSomethingChanged; only the
                // editor-action path below flags it.
                if (!hasFocus) { //focus lost
                    if (mTimestick_et.getText().toString().length() > 0) {
                        int tl = -1;
                        // The input is parsed as a float and floored to whole minutes, then
                        // limited: anything not positive, including a parse failure, becomes 0,
                        // and anything above 60 becomes 60. Examples: "7.9" gives 7, "90" gives
                        // 60, "0.5" floors to 0.
                        try {tl = (int) Math.floor(Float.parseFloat(mTimestick_et.getText().toString().replace(",", ".")));} catch(NumberFormatException e){}
                        if (tl <= 0) {
                            tl = 0;
                        } else
                        if (tl < 1) {       //timestick non puo' essere piu' corto di un (1) minuto
                            tl = 1;
                        } else
                        if (tl > 60) {      //timestick non puo' essere piu' lungo di un'ora (60 minuti)
                            tl = 60;
                        }
                        // Only a positive length is stored; a 0 leaves the preference as it was
                        // and shows the placeholder through the time-string helper instead of the
                        // units helper.
                        if (tl > 0) {
                            mPrefs.edit().putInt("gec_myboat_timesticklength",tl).apply();
                            mTimestick_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK)) + " min", getContext()));
                        } else {
                            mTimestick_et.setText(Utility.spannableStringForTimeString("- - -",getContext() ));
                        }
                    } else {
                        if (mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK) > 0) {
                            mTimestick_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK)) + " min", getContext()));
                        } else {
                            mTimestick_et.setText(Utility.spannableStringForTimeString("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same limiting as on focus loss, and it also flags the upload. An empty field shows the
        // placeholder and consumes the action without hiding the keyboard or changing the stored
        // length; a non-empty one returns false so the default action still runs.
        mTimestick_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {
                    if (mTimestick_et.getText().toString().length() > 0) {
                        int tl = -1;
                        try {tl = (int) Math.floor(Float.parseFloat(mTimestick_et.getText().toString().replace(",", ".")));} catch(NumberFormatException e){}
                        if (tl <= 0) {
                            tl = 0;
                        } else
                        if (tl < 1) {       //timestick non puo' essere piu' corto di un (1) minuto
                            tl = 1;
                        } else
                        if (tl > 60) {      //timestick non puo' essere piu' lungo di un'ora (60 minuti)
                            tl = 60;
                        }
                        if (tl > 0) {
                            mPrefs.edit().putInt("gec_myboat_timesticklength",tl).apply();
                            mTimestick_et.setText(Utility.spannableStringForUnits(Utility.minutesString(mPrefs.getInt("gec_myboat_timesticklength",MobileAppConstants.DEFAULT_MYBOAT_TIMESTICK)) + " min", getContext()));
                        } else {
                            mTimestick_et.setText(Utility.spannableStringForTimeString("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        mTimestick_et.setText(Utility.spannableStringForTimeString("- - -",getContext() ));
                        return true;
                    }
                }
                return false;
            }
        });


        //speed average
        mSpeed = (EditText) v.findViewById(R.id.et_myboat_speed);
        mSpeed.clearFocus();
        // Average speed lives in RouteManager rather than in Friend or preferences. The focus-loss
        // path updates RouteManager without setting mSomethingChanged.
        mSpeed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mSpeed.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mSpeed.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mSpeed.getText().toString();
                        // Same stripping as the distance fields: text from the first space is
                        // dropped and a comma becomes a dot, so a redisplayed "5,5 kn"-style value
                        // reads back as 5.5. A parse failure keeps -1 and is then turned into 0.
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        // The cap is 100 in whatever speed unit is displayed, with no per-unit
                        // limit.
                        if (value > 100f) {
                            value = 100f;
                        }
                        // Only a positive speed is stored, after Utility.speedMS; 0 shows the
                        // placeholder and leaves RouteManager's average speed as it was. The unit
                        // label is taken from the speed held before the new one is set, and the
                        // number is printed with String.format, so it follows the default locale's
                        // decimal mark.
                        if (value > 0) {
                            mSpeed.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.speedStringUnit(RouteManager.get().getAverageSpeed()), getContext()));
                            RouteManager.get().setAverageSpeed(Utility.speedMS(value));

                        } else {
                            mSpeed.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    } else {
                        // An empty field on focus loss redisplays the current average speed, or
                        // the placeholder when it is not positive.
                        if (RouteManager.get().getAverageSpeed() > 0) {
                            mSpeed.setText(Utility.spannableStringForUnits(Utility.speedStringNumber(RouteManager.get().getAverageSpeed()) + " " + Utility.speedStringUnit(RouteManager.get().getAverageSpeed()), getContext()));
                        } else {
                            mSpeed.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Unlike the dimension fields, all three actions are always consumed here and always hide
        // the keyboard, empty or not; the upload is flagged only when a value was typed.
        mSpeed.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mSpeed.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mSpeed.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        if (value > 100f) {
                            value = 100f;
                        }
                        if (value > 0) {
                            mSpeed.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.speedStringUnit(RouteManager.get().getAverageSpeed()), getContext()));
                            RouteManager.get().setAverageSpeed(Utility.speedMS(value));

                        } else {
                            mSpeed.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        mSpeed.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        //fuels consumption
        mFuelConsumption = (EditText) v.findViewById(R.id.et_myboat_fuel);
        // Fuel rate follows the speed field's pattern and is stored in RouteManager after
        // Utility.fuelRateLH. As with speed, the focus-loss path does not set mSomethingChanged.
        mFuelConsumption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mFuelConsumption.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mFuelConsumption.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mFuelConsumption.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",","."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        // Caps depend on the fuel unit: 600 for litres and 159 for gallons, which
                        // is roughly the same quantity expressed in US gallons.
                        if ((value > 600f) && (Utility.getFuelUnit() == Utility.fuelUnitEnum.fuelUnitLiters)) {
                            value = 600f;
                        }
                        if ((value > 159f) && (Utility.getFuelUnit() == Utility.fuelUnitEnum.fuelUnitGallon)) {
                            value = 159f;
                        }
                        // Negatives were already turned into 0, so this branch runs for every
                        // input: a zero or unparsable entry is stored as a rate of 0 and shown as
                        // 0.0 rather than the placeholder.
                        if (value >= 0) {
                            mFuelConsumption.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.fuelRateStringUnit(RouteManager.get().getAverageFuel()), getContext()));
                            RouteManager.get().setAverageFuel(Utility.fuelRateLH(value));

                        } else {
                            mFuelConsumption.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    } else {
                        if (RouteManager.get().getAverageFuel() > 0) {
                            mFuelConsumption.setText(Utility.spannableStringForUnits(Utility.fuelRateStringNumber(RouteManager.get().getAverageFuel()) + " " + Utility.fuelRateStringUnit(RouteManager.get().getAverageFuel()), getContext()));
                        } else {
                            mFuelConsumption.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same clamping as on focus loss; always consumes the three actions and hides the
        // keyboard, flagging the upload only when something was typed.
        mFuelConsumption.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mFuelConsumption.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mFuelConsumption.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        if ((value > 600f) && (Utility.getFuelUnit() == Utility.fuelUnitEnum.fuelUnitLiters)) {
                            value = 600f;
                        }
                        if ((value > 159f) && (Utility.getFuelUnit() == Utility.fuelUnitEnum.fuelUnitGallon)) {
                            value = 159f;
                        }
                        if (value >= 0) {
                            mFuelConsumption.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.fuelRateStringUnit(RouteManager.get().getAverageFuel()), getContext()));
                            RouteManager.get().setAverageFuel(Utility.fuelRateLH(value));

                        } else {
                            mFuelConsumption.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        mFuelConsumption.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        //propulsion selection
        mPropulsion_th = (TabHost) v.findViewById(R.id.th_myboat_propulsion);
        // setup() has to be called before addTab when a TabHost is taken from a layout rather than
        // hosted by a TabActivity. The tags Power, Sail and Other are also the keys updateUI
        // passes to setCurrentTabByTag, so renaming one requires changing both places.
        mPropulsion_th.setup();
        TabHost.TabSpec spec1 = mPropulsion_th.newTabSpec("Power");
        spec1.setContent(R.id.ll_myboat_prop_power);
        spec1.setIndicator(getString(R.string.myboat_propulsion_power));
        mPropulsion_th.addTab(spec1);
        TabHost.TabSpec spec2 = mPropulsion_th.newTabSpec("Sail");
        spec2.setContent(R.id.ll_myboat_prop_sail);
        spec2.setIndicator(getString(R.string.myboat_propulsion_sail));
        mPropulsion_th.addTab(spec2);
        TabHost.TabSpec spec3 = mPropulsion_th.newTabSpec("Other");
        spec3.setContent(R.id.ll_myboat_prop_other);
        spec3.setIndicator(getString(R.string.myboat_propulsion_other));
        mPropulsion_th.addTab(spec3);

        // Runs on every change of the current tab, including the setCurrentTabByTag calls made by
        // updateUI, because the listener is already attached when updateUI first runs; a stored
        // propulsion that differs from the displayed tab therefore also flags the upload and sends
        // the broadcast. It restyles every tab as unselected, then the current one as selected,
        // and maps the tag to an uppercase value in Friend, any tag but Power and Sail giving
        // OTHER.
        mPropulsion_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tag) {

                // Read after the switch has taken place, so it is the index of the newly selected
                // tab, the same index used for the selected background just below.
                int old_tab = mPropulsion_th.getCurrentTab();

                for (int i = 0; i < mPropulsion_th.getTabWidget().getChildCount(); i++)
                {
                    mPropulsion_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // unselected
                    TextView tv = (TextView) mPropulsion_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                    tv.setTextColor(Color.parseColor("#1586F3"));
                }
                mPropulsion_th.getTabWidget().getChildAt(mPropulsion_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // selected
                TextView tv = (TextView) mPropulsion_th.getTabWidget().getChildAt(old_tab).findViewById(android.R.id.title); //selected tab
                tv.setTextColor(Color.WHITE);

                if(mPropulsion_th.getCurrentTabTag().equals("Power")){
                    Friend.mySelf(getContext()).setPropulsion("POWER");
                }else if(mPropulsion_th.getCurrentTabTag().equals("Sail")){
                    Friend.mySelf(getContext()).setPropulsion("SAIL");
                }else{
                    Friend.mySelf(getContext()).setPropulsion("OTHER");
                }
                mSomethingChanged = true;
                sendBoatIconChanged();
            }
        });


        //Fuel Type
        mFuelType_th = (TabHost) v.findViewById(R.id.th_myboat_fueltype);
        // Same setup rules as the propulsion tabs; the tags Gas, Diesel and None are matched again
        // in updateUI.
        mFuelType_th.setup();
        TabHost.TabSpec spec4 = mFuelType_th.newTabSpec("Gas");
        spec4.setContent(R.id.ll_myboat_fueltype_gas);
        spec4.setIndicator(getString(R.string.re_fueltype_gas));
        mFuelType_th.addTab(spec4);
        TabHost.TabSpec spec5 = mFuelType_th.newTabSpec("Diesel");
        spec5.setContent(R.id.ll_myboat_fueltype_diesel);
        spec5.setIndicator(getString(R.string.re_fueltype_diesel));
        mFuelType_th.addTab(spec5);
        TabHost.TabSpec spec6 = mFuelType_th.newTabSpec("None");
        spec6.setContent(R.id.ll_myboat_fueltype_none);
        spec6.setIndicator(getString(R.string.re_fueltype_none));
        mFuelType_th.addTab(spec6);

        // Same restyling and tag mapping as the propulsion listener, storing GAS, DIESEL or NONE
        // in Friend and flagging the upload; unlike propulsion it sends no broadcast. It also
        // fires when updateUI selects a tab that differs from the current one.
        mFuelType_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tag) {

                int old_tab = mFuelType_th.getCurrentTab();

                for (int i = 0; i < mFuelType_th.getTabWidget().getChildCount(); i++)
                {
                    mFuelType_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // unselected
                    TextView tv = (TextView) mFuelType_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                    tv.setTextColor(Color.parseColor("#1586F3"));
                }
                mFuelType_th.getTabWidget().getChildAt(mFuelType_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // selected
                TextView tv = (TextView) mFuelType_th.getTabWidget().getChildAt(old_tab).findViewById(android.R.id.title); //selected tab
                tv.setTextColor(Color.WHITE);

                if(mFuelType_th.getCurrentTabTag().equals("Gas")){
                    Friend.mySelf(getContext()).setFuelType("GAS");
                }else if(mFuelType_th.getCurrentTabTag().equals("Diesel")){
                    Friend.mySelf(getContext()).setFuelType("DIESEL");
                }else{
                    Friend.mySelf(getContext()).setFuelType("NONE");
                }
                mSomethingChanged = true;
            }
        });


        //height
        mHeight_et = (EditText) v.findViewById(R.id.et_myboat_heigh);
        mHeight_et.clearFocus();
        // Boat height: gaining focus clears the field, and losing focus with text present parses,
        // clamps and stores the value in Friend after Utility.depthMeter. An empty field on focus
        // loss redisplays the stored height or the placeholder without storing anything.
        mHeight_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mHeight_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mHeight_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mHeight_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        // Caps depend on the depth unit: 50 for metres and 164 for feet, which is
                        // about the same height. Negatives and parse failures have already become
                        // 0.
                        if ((value > 50f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 50f;
                        }
                        if ((value > 164f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 164f;
                        }
                        if (value > 0) {
                            mHeight_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mHeight_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        // The value is stored even when it is 0, so a cleared or unparsable entry
                        // resets the height; updateUI later shows any non-positive height as the
                        // placeholder.
                        Friend.mySelf(getContext()).setBoatHeight(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getBoatHeight() > 0) {
                            mHeight_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatHeight()) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mHeight_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same parse and clamp as on focus loss. A non-empty field returns false so the default
        // action still runs; an empty field shows the placeholder, hides the keyboard and consumes
        // the action without changing the stored height.
        mHeight_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mHeight_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mHeight_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        if ((value > 50f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 50f;
                        }
                        if ((value > 164f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 164f;
                        }
                        if (value > 0) {
                            mHeight_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mHeight_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Friend.mySelf(getContext()).setBoatHeight(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        mHeight_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });
        //Beam
        mBeam_et = (EditText) v.findViewById(R.id.et_myboat_beam);
        mBeam_et.clearFocus();
        // Beam uses the height field's rules with caps of 30 for metres and 98 for feet; 0 is
        // stored too.
        mBeam_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mBeam_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mBeam_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mBeam_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value < 0) {
                            value = 0f;
                        }
                        if ((value > 30f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 30f;
                        }
                        if ((value > 98f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 98f;
                        }
                        if (value > 0) {
                            mBeam_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mBeam_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Friend.mySelf(getContext()).setBoatBeam(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getBoatBeam() > 0) {
                            mBeam_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatBeam()) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mBeam_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same rules as the beam focus handler; an empty field only shows the placeholder and
        // hides the keyboard, keeping the stored beam.
        mBeam_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mBeam_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mBeam_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value <= 0) {
                            value = 0f;
                        }
                        if ((value > 30f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 30f;
                        }
                        if ((value > 98f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 98f;
                        }
                        if (value > 0) {
                            mBeam_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mBeam_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Friend.mySelf(getContext()).setBoatBeam(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        mBeam_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });

        //Draft
        mDraft_et = (EditText) v.findViewById(R.id.et_myboat_draft);
        mDraft_et.clearFocus();
        // Draft uses the height field's rules with caps of 15 for metres and 49 for feet. A zero
        // is stored explicitly as Utility.depthMeter(0f) in its own branch.
        mDraft_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mDraft_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mDraft_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mDraft_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value <= 0) {
                            value = 0f;
                        }
                        if ((value > 15f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 15f;
                        }
                        if ((value > 49f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 49f;
                        }
                        if (value > 0) {
                            mDraft_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                            Friend.mySelf(getContext()).setBoatDraft(Utility.depthMeter(value));
                        } else {
                            mDraft_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                            Friend.mySelf(getContext()).setBoatDraft(Utility.depthMeter(0f));
                        }
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getBoatDraft() > 0) {
                            mDraft_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatDraft()) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mDraft_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same rules as the draft focus handler; an empty field shows the placeholder and hides
        // the keyboard without changing the stored draft.
        mDraft_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mDraft_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mDraft_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value <= 0) {
                            value = 0f;
                        }
                        if ((value > 15f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 15f;
                        }
                        if ((value > 49f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 49f;
                        }
                        if (value > 0) {
                            mDraft_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                            Friend.mySelf(getContext()).setBoatDraft(Utility.depthMeter(value));
                        } else {
                            mDraft_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                            Friend.mySelf(getContext()).setBoatDraft(Utility.depthMeter(0f));
                        }
                        mSomethingChanged = true;
                    } else {
                        mDraft_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });

        //length
        mLength_et = (EditText) v.findViewById(R.id.et_myboat_length);
        mLength_et.clearFocus();
        // Length uses the height field's rules with caps of 300 for metres and 984 for feet; 0 is
        // stored too.
        mLength_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mLength_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mLength_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mLength_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value <= 0) {
                            value = 0f;
                        }
                        if ((value > 300f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 300f;
                        }
                        if ((value > 984f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 984f;
                        }
                        if (value > 0) {
                            mLength_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mLength_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Friend.mySelf(getContext()).setBoatLength(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getBoatLength() > 0) {
                            // The stored length is restored as plain text here, without the
                            // spannableStringForUnits wrapper used by the other fields.
                            mLength_et.setText(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatLength()) + " " + Utility.depthStringUnit());
                        } else {
                            mLength_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // Same rules as the length focus handler; an empty field shows the placeholder and hides
        // the keyboard without changing the stored length.
        mLength_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mLength_et.getText().toString().length() > 0) {
                        Float value = -1f;
                        String s = mLength_et.getText().toString();
                        try {value = Float.parseFloat(s.replaceAll(" .*","").replace(",", "."));} catch(NumberFormatException e){}
                        if (value <= 0) {
                            value = 0f;
                        }
                        if ((value > 300f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitMeters)) {
                            value = 300f;
                        }
                        if ((value > 984f) && (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet)) {
                            value = 984f;
                        }
                        if (value > 0) {
                            mLength_et.setText(Utility.spannableStringForUnits(String.format("%.1f",value) + " " + Utility.depthStringUnit(), getContext()));
                        } else {
                            mLength_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        Friend.mySelf(getContext()).setBoatLength(Utility.depthMeter(value));
                        mSomethingChanged = true;
                    } else {
                        mLength_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });

        mMMSI_et = (EditText) v.findViewById(R.id.et_mmsi_myboat);
        // MMSI is parsed as an int with -1 meaning failure, so letters, decimals and numbers
        // beyond int range all keep -1, and a typed -1 is treated the same way. On a failure the
        // stored MMSI is redisplayed, or the placeholder when it is not positive, yet the upload
        // is still flagged.
        mMMSI_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mMMSI_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mMMSI_et.getText().toString().length() > 0) {
                        int value = -1;
                        try {value = Integer.parseInt(mMMSI_et.getText().toString());} catch(NumberFormatException e){}
                        if (value != -1) {
                            // The field is first rewritten in canonical form and that text is
                            // parsed again for storage; example: "00123" becomes "123" and 123 is
                            // stored.
                            mMMSI_et.setText(String.valueOf(value));
                            Friend.mySelf(getContext()).setMmsi(Integer.parseInt(mMMSI_et.getText().toString()));
                        } else {
                            if (Friend.mySelf(getContext()).getMmsi() > 0) {
                                mMMSI_et.setText(String.valueOf(Friend.mySelf(getContext()).getMmsi()));
                            } else {
                                mMMSI_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                            }
                        }
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getMmsi() > 0) {
                            mMMSI_et.setText(String.valueOf(Friend.mySelf(getContext()).getMmsi()));
                        } else {
                            mMMSI_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    }
                }
            }
        });
        // On Done, Next or Go a parse failure or an empty field stores 0, which updateUI shows as
        // the placeholder; a valid number is stored before the field is rewritten. Only the empty
        // case consumes the action and hides the keyboard.
        mMMSI_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mMMSI_et.getText().toString().length() > 0) {
                        int value = -1;
                        try {value = Integer.parseInt(mMMSI_et.getText().toString());} catch(NumberFormatException e){}
                        if (value != -1) {
                            Friend.mySelf(getContext()).setMmsi(Integer.parseInt(mMMSI_et.getText().toString()));
                            mMMSI_et.setText(String.valueOf(value));
                        } else {
                            Friend.mySelf(getContext()).setMmsi(0);
                            mMMSI_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        Friend.mySelf(getContext()).setMmsi(0);
                        mMMSI_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });


        mPhone_et = (EditText) v.findViewById(R.id.et_phonenumber_myboat);
        // The phone number is stored exactly as typed, with no format check. An empty field on
        // focus loss redisplays the stored number, or the placeholder when the stored value equals
        // "- - -", and still flags the upload even though nothing was edited.
        mPhone_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { //focus gained
                    mPhone_et.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!hasFocus) { //focus lost

                    if (mPhone_et.getText().toString().length() > 0) {
                        String number = null;
                        try {number = mPhone_et.getText().toString();} catch(NumberFormatException e){}
                        if (number != null) {
                            Friend.mySelf(getContext()).setPhoneNumber(mPhone_et.getText().toString());
                            mPhone_et.setText(number);
                        } else {
                            Friend.mySelf(getContext()).setPhoneNumber("- - -");
                            mPhone_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                        mSomethingChanged = true;
                    } else {
                        if (Friend.mySelf(getContext()).getPhoneNumber().equals("- - -")) {
                            mPhone_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        } else {
                            mPhone_et.setText(Friend.mySelf(getContext()).getPhoneNumber());
                        }
                        mSomethingChanged = true;
                    }
                }
            }
        });
        // On Done, Next or Go with an empty field the literal "- - -" is saved as the phone
        // number, which is the value the focus-loss branch recognises as no number. This path does
        // not set mSomethingChanged.
        mPhone_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO   ) {

                    if (mPhone_et.getText().toString().length() > 0) {
                        String number = null;
                        try {number = mPhone_et.getText().toString();} catch(NumberFormatException e){}
                        if (number != null) {
                            Friend.mySelf(getContext()).setPhoneNumber(mPhone_et.getText().toString());
                            mPhone_et.setText(number);
                        } else {
                            Friend.mySelf(getContext()).setPhoneNumber("- - -");
                            mPhone_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        }
                    } else {
                        Friend.mySelf(getContext()).setPhoneNumber("- - -");
                        mPhone_et.setText(Utility.spannableStringForUnits("- - -",getContext() ));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        return true;
                    }
                }
                return false;
            }
        });

        //interests list
        mInterestsList_rv = (RecyclerView) v.findViewById(R.id.rv_interests_myboat);
        // initDataList fills mInterestsList before the adapter is built, and updateUI must come
        // last because it reads every widget assigned above and calls notifyDataSetChanged on this
        // adapter.
        mDataList_lm = new LinearLayoutManager(getActivity());
        mInterestsList_rv.setLayoutManager(mDataList_lm);

        initDataList();

        mDataListAdapter = new DataListAdapter(mInterestsList);
        mInterestsList_rv.setAdapter(mDataListAdapter);

        updateUI();

        return v;
    }

    /**
     * Observers tied to the view lifecycle are removed before a new one is added, so repeated
     * onStart calls leave exactly one observer. Only the rows' alpha changes, 0.5 while
     * calculating and 1 otherwise; the fields stay editable.
     */
    @Override
    public void onStart(){
        super.onStart();
        // draft and height rows are dimmed while smart routing is calculating
        SmartRoutingManager.get();
        SmartRoutingManager.mIsCalculatingLiveData.removeObservers(getViewLifecycleOwner());
        SmartRoutingManager.mIsCalculatingLiveData.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable final Boolean bIsCalculating) {
                if (bIsCalculating) {
                    getView().findViewById(R.id.ll_myboat_draft).setAlpha(0.5f);
                    getView().findViewById(R.id.ll_myboat_heigh).setAlpha(0.5f);
                } else {
                    getView().findViewById(R.id.ll_myboat_draft).setAlpha(1);
                    getView().findViewById(R.id.ll_myboat_heigh).setAlpha(1);
                }
            }
        });
    }

    /**
     * Repaints from the stores each time the fragment resumes, so values changed elsewhere while
     * it was paused are shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * The boat data is sent to the server only when some listener flagged a change; edits kept
     * only in preferences, such as icon, colour, size or heading line, do not by themselves cause
     * a send.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mSomethingChanged) { // se qualuche valore ha bisogno di essere dumpato verso il server
            GECServer.get().sendMyBoatToServer();
        }
    }

    /**
     * Takes a button view id, not a colour, and gives the other five colour buttons the
     * transparent background; the chosen button itself is left alone, which is why each caller
     * sets its selector background first. An id that matches none of the six changes nothing.
     */
    private void setBackGroundButton (int id){
        if (id == R.id.rb_myboat_iconcolor_red){
            mMagentaButton.setBackgroundResource(R.color.full_transparent);
            mGreenButton.setBackgroundResource(R.color.full_transparent);
            mBlackButton.setBackgroundResource(R.color.full_transparent);
            mWhiteButton.setBackgroundResource(R.color.full_transparent);
            mOrangeButton.setBackgroundResource(R.color.full_transparent);}

        else if (id == R.id.rb_myboat_iconcolor_magenta){
            mRedButton.setBackgroundResource(R.color.full_transparent);
            mGreenButton.setBackgroundResource(R.color.full_transparent);
            mBlackButton.setBackgroundResource(R.color.full_transparent);
            mWhiteButton.setBackgroundResource(R.color.full_transparent);
            mOrangeButton.setBackgroundResource(R.color.full_transparent);}

        else if (id == R.id.rb_myboat_iconcolor_green){
            mMagentaButton.setBackgroundResource(R.color.full_transparent);
            mRedButton.setBackgroundResource(R.color.full_transparent);
            mBlackButton.setBackgroundResource(R.color.full_transparent);
            mWhiteButton.setBackgroundResource(R.color.full_transparent);
            mOrangeButton.setBackgroundResource(R.color.full_transparent);}

        else if (id == R.id.rb_myboat_iconcolor_white){
            mMagentaButton.setBackgroundResource(R.color.full_transparent);
            mRedButton.setBackgroundResource(R.color.full_transparent);
            mGreenButton.setBackgroundResource(R.color.full_transparent);
            mBlackButton.setBackgroundResource(R.color.full_transparent);
            mOrangeButton.setBackgroundResource(R.color.full_transparent);}

        else if (id == R.id.rb_myboat_iconcolor_black){
            mMagentaButton.setBackgroundResource(R.color.full_transparent);
            mRedButton.setBackgroundResource(R.color.full_transparent);
            mGreenButton.setBackgroundResource(R.color.full_transparent);
            mWhiteButton.setBackgroundResource(R.color.full_transparent);
            mOrangeButton.setBackgroundResource(R.color.full_transparent);}

        else if (id == R.id.rb_myboat_iconcolor_orange){
            mMagentaButton.setBackgroundResource(R.color.full_transparent);
            mRedButton.setBackgroundResource(R.color.full_transparent);
            mGreenButton.setBackgroundResource(R.color.full_transparent);
            mWhiteButton.setBackgroundResource(R.color.full_transparent);
            mBlackButton.setBackgroundResource(R.color.full_transparent);}
    }

    /**
     * Builds the enum-to-view-id map read by the colour click handlers; it is recreated whenever
     * onCreate runs.
     */
    private void createListRadioButton(){
        mColorRadiobuttonList = new HashMap<Enum, Integer>();
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.GREEN,R.id.rb_myboat_iconcolor_green);
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.RED,R.id.rb_myboat_iconcolor_red);
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.WHITE,R.id.rb_myboat_iconcolor_white);
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.BLACK,R.id.rb_myboat_iconcolor_black);
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.MAGENTA,R.id.rb_myboat_iconcolor_magenta);
        mColorRadiobuttonList.put(MyBoatSettingsFragment.id_radioButtonColor.ORANGE,R.id.rb_myboat_iconcolor_orange);

    }

    /**
     * Row model for the interests list: the description text, the interest id from 1 to
     * FRIENDSTOTALINTERESTS, and whether that id was in the user's interest set when the list was
     * built.
     */
    public class Interest {
        String description;
        Integer interest;
        Boolean selected;
    }

    /**
     * Repaints every control from the stores. Setting text does not trigger the focus listeners,
     * so nothing is stored back by that step, but any text typed and not yet committed is
     * replaced. The tab selections below can trigger the tab listeners, and clearing focus on the
     * MMSI and phone fields can trigger their focus-lost handlers.
     */
    private void updateUI() {

        //imposta i valori in base alle property memorizzate
        mUserIamge_iv.setImageDrawable(Friend.mySelf(getContext()).getAvatar());

        mCaptainName_et.setText(Friend.mySelf(getContext()).getCaptainName());
        mBoatName_et.setText(Friend.mySelf(getContext()).getBoatName());

        // Defaults to the motor icon. Exactly one of the three layouts gets the select_boat
        // background when a known key is stored; an unknown string leaves all three transparent.
        String boatLocationIcon = mPrefs.getString("myboat_icon","myboat_icon_motor");
        if (boatLocationIcon.equalsIgnoreCase("myboat_icon_motor")) {
            ll_motor_boat.setBackgroundResource(R.drawable.select_boat);
        }else{
            ll_motor_boat.setBackgroundResource(R.color.full_transparent);
        }
        if (boatLocationIcon.equalsIgnoreCase("myboat_icon_sail")) {
            ll_sail_boat.setBackgroundResource(R.drawable.select_boat);
        }else{
            ll_sail_boat.setBackgroundResource(R.color.full_transparent);
        }
        if (boatLocationIcon.equalsIgnoreCase("myboat_icon_cursor")) {
            ll_icon_cursor.setBackgroundResource(R.drawable.select_boat);
        }else{
            ll_icon_cursor.setBackgroundResource(R.color.full_transparent);
        }

        // Only the selected button is highlighted here; clearing the others is done by
        // setBackGroundButton in the click handlers, so on first display the other buttons keep
        // the backgrounds from the layout. A stored code outside the six listed highlights
        // nothing.
        int colorIcon = mPrefs.getInt("myboat_icon_color",6);
        switch (colorIcon) {
            case 1:
                mRedButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 3:
                mGreenButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 8:
                mBlackButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 7:
                mWhiteButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 17:
                mOrangeButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 6:
                mMagentaButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
        }

        // Speed and fuel rate are shown without a positive check, so a zero appears as a formatted
        // number rather than the placeholder used by the dimension fields.
        mSpeed.setText(Utility.spannableStringForUnits(Utility.speedStringNumber(RouteManager.get().getAverageSpeed()) + " " + Utility.speedStringUnit(RouteManager.get().getAverageSpeed()), getContext()));
        mFuelConsumption.setText(Utility.spannableStringForUnits(Utility.fuelRateStringNumber(RouteManager.get().getAverageFuel()) + " " + Utility.fuelRateStringUnit(RouteManager.get().getAverageFuel()), getContext()));
        // The constant is on the left, so a null propulsion falls through to the Other tab.
        if ("POWER".equals(Friend.mySelf(getContext()).getPropulsion())) {
            mPropulsion_th.setCurrentTabByTag("Power");
        } else if ("SAIL".equals(Friend.mySelf(getContext()).getPropulsion())) {
            mPropulsion_th.setCurrentTabByTag("Sail");
        } else {
            mPropulsion_th.setCurrentTabByTag("Other");
        }
        // Font, size, caps, padding and line count are set on every repaint; the tab listeners
        // reset only background and text colour, so these settings persist between tab switches.
        for (int i = 0; i < mPropulsion_th.getTabWidget().getChildCount(); i++)
        {
            mPropulsion_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // unselected
            mPropulsion_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView) mPropulsion_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#1586F3"));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }
        mPropulsion_th.getTabWidget().getChildAt(mPropulsion_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // selected
        TextView tv = (TextView) mPropulsion_th.getTabWidget().getChildAt(mPropulsion_th.getCurrentTab()).findViewById(android.R.id.title); //selected tab
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setTextSize(12);
        tv.setAllCaps(false);
        tv.setMaxLines(1);

        if (Friend.mySelf(getContext()).getFuelType().equalsIgnoreCase("DIESEL")) {
            mFuelType_th.setCurrentTabByTag("Diesel");
        } else if (Friend.mySelf(getContext()).getFuelType().equalsIgnoreCase("GAS")) {
            mFuelType_th.setCurrentTabByTag("Gas");
        } else {
            mFuelType_th.setCurrentTabByTag("None");
        }
        for (int i = 0; i < mFuelType_th.getTabWidget().getChildCount(); i++)
        {
            mFuelType_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // unselected
            mFuelType_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv_fuel = (TextView) mFuelType_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv_fuel.setTextColor(Color.parseColor("#1586F3"));
            tv_fuel.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv_fuel.setTextSize(12);
            tv_fuel.setAllCaps(false);
            tv_fuel.setMaxLines(1);
        }
        mFuelType_th.getTabWidget().getChildAt(mFuelType_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector)); // selected
        TextView tv_2 = (TextView) mFuelType_th.getTabWidget().getChildAt(mFuelType_th.getCurrentTab()).findViewById(android.R.id.title); //selected tab
        tv_2.setTextColor(Color.WHITE);
        tv_2.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv_2.setTextSize(12);
        tv_2.setAllCaps(false);
        tv_2.setMaxLines(1);

        // Dimensions, MMSI and visibility range are shown only when positive; a stored 0 appears
        // as the placeholder.
        if (Friend.mySelf(getContext()).getBoatHeight() > 0) {
            mHeight_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatHeight()) + " " + Utility.depthStringUnit(), getContext()));
        } else {
            mHeight_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        if (Friend.mySelf(getContext()).getBoatBeam() > 0) {
            mBeam_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatBeam()) + " " + Utility.depthStringUnit(), getContext()));
        } else {
            mBeam_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        if (Friend.mySelf(getContext()).getBoatDraft() > 0) {
            mDraft_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatDraft()) + " " + Utility.depthStringUnit(), getContext()));
        } else {
            mDraft_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        if (Friend.mySelf(getContext()).getBoatLength() > 0) {
            mLength_et.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatLength()) + " " + Utility.depthStringUnit(), getContext()));
        } else {
            mLength_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        if (Friend.mySelf(getContext()).getMmsi() > 0) {
            mMMSI_et.setText(String.valueOf(Friend.mySelf(getContext()).getMmsi()));
        } else {
            mMMSI_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        // If the MMSI field held focus, clearing it fires its focus-lost handler, which parses the
        // text just set.
        mMMSI_et.clearFocus();
        // The stored sentinel "- - -" has a non-zero length, so it is shown as plain text through
        // the first branch.
        if (Friend.mySelf(getContext()).getPhoneNumber().length() > 0) {
            mPhone_et.setText(Friend.mySelf(getContext()).getPhoneNumber());
        } else {
            mPhone_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }
        mPhone_et.clearFocus();

        if (mPrefs.getFloat("gec_myboat_vrm",MobileAppConstants.DEFAULT_MYBOAT_VRM) > 0) {
            mVrm_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("gec_myboat_vrm",MobileAppConstants.DEFAULT_MYBOAT_VRM)) + " " + Utility.distanceStringUnit(), getContext()));
        } else {
            mVrm_et.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }

        // The interest rows are rebuilt from Friend on every repaint, so switch states always
        // match the stored set.
        initDataList();
        mDataListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the help dialog, choosing the TerraMap wording when that app type is active; the OK
     * handler is empty and the dialog simply closes.
     */
    private void sendMyBoatAlert() {
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.myboat_help_title))
                    .setMessage(getResources().getString(R.string.myboat_help))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            // nothing
                        }
                    }).setIcon(R.drawable.icon).show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.myboat_help_title_terra))
                    .setMessage(getResources().getString(R.string.myboat_help_terra))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            // nothing
                        }
                    }).setIcon(R.drawable.icon).show();
        }
    }

    /**
     * Asks for confirmation; only OK resets the boat data and averages and repaints. The reset
     * does not set mSomethingChanged.
     */
    private void sendResetDataAlert() {
        new AlertDialog.Builder(getActivity())
            .setTitle(getResources().getString(R.string.myboat_help_title))
            .setMessage(getResources().getString(R.string.myboat_reset))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    resetDefaultValues();
                    updateUI();
                }
            })
            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // nothing
                }
            }).setIcon(R.drawable.icon).show();
    }

    /**
     * The removal is committed first, then either the activity is finished or the back stack is
     * popped; both use the same activity reference.
     */
    private void closeMyFragment(boolean exit) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (exit) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Adds the photo fragment to R.id.fragmentContainer without removing this one and records it
     * on the back stack as Photo, so Back takes the photo fragment off again.
     */
    private void startPhotoSelection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MyBoatPhotoFragment fragment = new MyBoatPhotoFragment();
        fm.beginTransaction().add(R.id.fragmentContainer,fragment).addToBackStack("Photo").commit();
    }

    /**
     * Resets Friend's boat data and sets RouteManager's averages to fixed values: speed 1.0 for
     * TerraMap or 3.0 otherwise, fuel rate 20.0. Preference-backed settings such as icon, colour,
     * icon size, heading line, visibility range and time-stick length are left unchanged.
     */
    private void resetDefaultValues() {
        Friend.mySelf(getContext()).resetMyBoatData();
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            RouteManager.get().setAverageSpeed(1.0f);
        } else {
            RouteManager.get().setAverageSpeed(3.0f);
        }
        RouteManager.get().setAverageFuel(20.0f);
    }

    private void initDataList() {
        // rebuild the list from the user's interests
        mInterestsList.clear();
        // Ids run from 1 to FRIENDSTOTALINTERESTS inclusive, and each row's selected flag comes
        // from the current interest set in Friend.
        for (int i = 1; i<= MobileAppConstants.FRIENDSTOTALINTERESTS; i++) {
            Interest wi = new Interest();
            wi.description = Friend.mySelf(getContext()).getInterestDescription(i);
            wi.interest = i;
            wi.selected = Friend.mySelf(getContext()).getInterests().contains(i);
            mInterestsList.add(wi);
        }
        // Rows are added in ascending id order already, so sorting by the difference of ids keeps
        // that order.
        Collections.sort(mInterestsList, new Comparator<Interest>() { // ordinamento in base all'id dell'interesse
            @Override
            public int compare(Interest i1, Interest i2) {
                return i1.interest - i2.interest;
            }
        });
    }

    private void sendBoatIconChanged() {
        // notifies receivers registered for the message key (Gec_LocationIcon_changed)
        Log.d("sender", "Broadcasting message");
        // Sent through LocalBroadcastManager, so only receivers inside this app process registered
        // for this action get it; the intent carries no extras and signals only that the icon
        // settings changed.
        Intent intent = new Intent("Gec_LocationIcon_changed");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Keeps the user's interests to at most three. When a switch is turned on while three or more
     * are already stored, a dialog explains the limit and the switch is turned back off; otherwise
     * the id is added to or removed from the set taken from Friend, and the set is stored again.
     */
    private void interestChange(CompoundButton v, boolean isChecked, Interest curRS) {
        if (isChecked) {
            if (Friend.mySelf(getContext()).getInterests().size() >= 3) {
                String message = String.format(getResources().getString(R.string.myboat_toomanyinterests),String.valueOf(3));
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.myboat_toomanyinterests_title))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        }).setIcon(R.drawable.icon).show();
                // Turning the switch off fires its change listener again; if that call reaches
                // this method, removing an id that was never added leaves the set unchanged.
                v.setChecked(false);
            } else {
                HashSet<Integer> set = Friend.mySelf(getContext()).getInterests();
                set.add(curRS.interest);
                Friend.mySelf(getContext()).setInterests(set);
            }
        } else {
            HashSet<Integer> set = Friend.mySelf(getContext()).getInterests();
            set.remove(curRS.interest);
            Friend.mySelf(getContext()).setInterests(set);
        }
        // The upload is flagged even when an addition was rejected by the limit.
        mSomethingChanged = true;

    }

    /**
     * Adapter over mInterestsList showing one row per interest with its description, icon and
     * on/off switch; switch changes are routed to interestChange.
     */
    private class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

        /**
         * Assigns the passed list to the fragment field instead of keeping a copy, so the adapter
         * and initDataList always share one list.
         */
        public DataListAdapter(ArrayList<MyBoatSettingsFragment.Interest> myDataSet) {
            mInterestsList = myDataSet;
        }

        @Override
        public DataListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View cellaView = LayoutInflater.from(getContext()).inflate(R.layout.cella_data_interest, parent, false);
            return new DataListAdapter.MyViewHolder(cellaView);
        }

        /**
         * Views are looked up again on every bind because the view holder keeps no references.
         */
        @Override
        public void onBindViewHolder(DataListAdapter.MyViewHolder holder, int position) {
            // - get element from dataset at this position
            // - replace the contents of the view with that element
            final MyBoatSettingsFragment.Interest curRS = mInterestsList.get(position);
            LinearLayout cella = (LinearLayout) holder.itemView.findViewById(R.id.tr_wp_elem);
            TextView txt = (TextView) holder.itemView.findViewById(R.id.tv_description);
            txt.setText(curRS.description);
            // Uses the colour id resolved by name in onCreate.
            txt.setTextColor(getResources().getColor(mColorTextResID));

            ImageButton icon = (ImageButton) holder.itemView.findViewById(R.id.ib_icon);
            // The image resource for each row is chosen by Friend from the interest id.
            final Drawable iconD = getResources().getDrawable(Friend.mySelf(getActivity()).getInterestImage(curRS.interest),null);
            icon.setImageDrawable(iconD);

            Switch activeSW = (Switch) holder.itemView.findViewById(R.id.sw_isactive);
            activeSW.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
            activeSW.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

            // setChecked runs while the listener from a previous binding of this recycled row is
            // still attached; the isPressed check in the new listener, and in the old one, keeps
            // such programmatic changes from being treated as user taps.
            activeSW.setChecked(curRS.selected);
            activeSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    if (v.isPressed()) {    // checkedchange e' generato dal riciclo delle cellette e non dal click; il click e' rivelabile dall isPressed
                        interestChange(v,isChecked,curRS);
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count changes as soon as initDataList refills it,
            // which is why notifyDataSetChanged follows every rebuild.
            return mInterestsList.size();
        }

        /**
         * Holds only the row view; child views are found in onBindViewHolder.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View v) { super(v); }
        }

    }

}
