/*
 * Edits the settings for the AC data: the on/off switch, sign-in state, auto-update mode, which
 * marker categories are shown, marker size and name labels. Each choice is written straight to the
 * shared preferences file opened in onCreate. Display changes are announced with the local
 * broadcast "Gec_Event_ACSelectChanged", and enabling or disabling with "Gec_Event_ACChanged". The
 * AC2ServerManager singleton owns download, import and update work: this fragment starts or stops
 * it and reads its state back. A handler calls updateACInfo every 500 ms, and that method picks
 * which layouts are visible. So while the switch is on, visibility set elsewhere here can be
 * overwritten on the next tick.
 */
package com.ixvimex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.NetworkStatusReceiver;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Preferences and a colour id are resolved in onCreate. The whole view is built and wired in
 * onCreateView. The polling timer is cancelled in onDestroy.
 */
public class ACSettingsFragment extends Fragment {
    private static final String TAG = "ACSettingsFragment";

    /**
     * View references are assigned in onCreateView. The methods that use them, including the timer
     * callback and dialog handlers, assume that view already exists.
     */
    private Button           mACSignIn, mACSignOut;
    private TextView         mACUser;
    private LinearLayout     mLoginLayout, mLogoutLayout;

    private LinearLayout     mSelectLayout;
    private ImageButton      mMarina, mAnchorage, mOther, mLocal, mHazard;
    /**
     * Each category has a coloured and a gray icon: the coloured one marks a shown category, the
     * gray one a hidden one.
     */
    private Drawable         acMarina, acMarinaGray, acAnchorage, acAnchorageGray;
    private Drawable         acLocal, acLocalGray, acOther, acOtherGray, acHazard, acHazardGray;
    private LinearLayout     mUpdateLayout, mSizeLayout;
    private SeekBar          mSizeACBar;
    private LinearLayout     mHelpMessageLayout;
    private TabHost          mUpdate;
    private Button           mUpdateAC;
    private TextView         dateUpdate;
    private LinearLayout     mAutoUpdateLayout;
    private LinearLayout     llIconsManagement;
    private LinearLayout     mDownloadingLayout;

    private TextView         mInfo1AC,mInfo2AC;
    private Switch           mSwitchAC;
    private ImageButton      mBackButton;
    /**
     * Every setting in this fragment is read from and written to this file with apply(). apply()
     * updates the in-memory values at once and saves to disk later.
     */
    private SharedPreferences mPrefs;

    /**
     * Colour used for unselected tab titles, found by resource name at runtime. getIdentifier
     * returns 0 when no resource with that name exists.
     */
    private int mColorButtonsResID;

    private boolean mSettingsChanged = false;
    /**
     * Runs the 500 ms polling of updateACInfo. A no-argument Handler binds to the looper of the
     * thread that constructs the fragment.
     */
    private final Handler mTimerHandler = new Handler();

    /**
     * Each flag flips on every click of its category button, so it is true after an odd number of
     * clicks in this view.
     */
    private boolean          acMarinaChanged     = false;
    private boolean          acAnchorageChanged  = false;
    private boolean          acLocalChanged      = false;
    private boolean          acHazardChanged     = false;
    private boolean          acOtherChanged      = false;

    /**
     * acIconSizeChanged is set once the size bar is released. acDrawNamesChanged flips each time
     * the names switch changes.
     */
    private boolean          acIconSizeChanged   = false;
    private boolean          acDrawNamesChanged  = false;

    /**
     * Mirror the marinashow, anchorageshow, localshow, acothershow and hazardshow preferences.
     * iconManager reloads them and the button handlers flip them, so a click always toggles from
     * the saved state.
     */
    private boolean          acMarinaShow        = true;
    private boolean          acAnchorageShow     = true;
    private boolean          acLocalShow         = true;
    private boolean          acOtherShow         = true;
    private boolean          acHazardShow        = true;

    private LinearLayout     m_ll_switchnames;
    private Switch           m_sw_MarkersNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        // Looked up by name rather than through R, so a missing resource shows up here as id 0 and
        // not as a build error.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The drawables are reloaded on every view creation; iconManager picks the coloured or
        // gray one for each button near the end of this method.
        View view = inflater.inflate(R.layout.settings_ac, container, false);

        acMarina          = getResources().getDrawable(R.drawable.acmarina_new);
        acMarinaGray      = getResources().getDrawable(R.drawable.acmarina_new_gray);
        acAnchorage       = getResources().getDrawable(R.drawable.acanchorage_new);
        acAnchorageGray   = getResources().getDrawable(R.drawable.acanchorage_new_gray);

        acLocal           = getResources().getDrawable(R.drawable.aclocal_new);
        acLocalGray       = getResources().getDrawable(R.drawable.aclocal_new_gray);
        acOther           = getResources().getDrawable(R.drawable.acother_new);
        acOtherGray       = getResources().getDrawable(R.drawable.acother_new_gray);
        acHazard          = getResources().getDrawable(R.drawable.achazard_new);
        acHazardGray      = getResources().getDrawable(R.drawable.achazard_new_gray);

        mMarina = view.findViewById(R.id.imageButtonMarina);
        // Every category button follows the same steps: flip the shown flag, switch between the
        // coloured and gray icon, save the flag under its key, then broadcast. For example, a
        // click while marinas are shown saves marinashow=false and shows the gray icon.
        mMarina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!acMarinaChanged)
                    acMarinaChanged = true;
                else
                    acMarinaChanged = false;
                if (acMarinaShow) {
                    acMarinaShow = false;
                    mMarina.setImageDrawable(acMarinaGray);
                } else {
                    acMarinaShow = true;
                    mMarina.setImageDrawable(acMarina);
                }
                // The preference is written before the broadcast, and apply() updates memory at
                // once, so a receiver that reads marinashow already sees the new value.
                mPrefs.edit().putBoolean("marinashow", acMarinaShow).apply();
                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });
        mAnchorage = view.findViewById(R.id.imageButtonAnchorage);
        // Same toggle as the marina button, on the key anchorageshow.
        mAnchorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!acAnchorageChanged)
                    acAnchorageChanged = true;
                else
                    acAnchorageChanged = false;
                if (acAnchorageShow) {
                    acAnchorageShow = false;
                    mAnchorage.setImageDrawable(acAnchorageGray);
                } else {
                    acAnchorageShow = true;
                    mAnchorage.setImageDrawable(acAnchorage);
                }
                mPrefs.edit().putBoolean("anchorageshow", acAnchorageShow).apply();

                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });
        mSizeACBar = view.findViewById(R.id.acSizeBar);
        mSizeACBar.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeACBar.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        // The bar runs from 0 to 80; its starting position is the saved acIconSize, or
        // MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT when none was saved.
        int setCheckVal = mPrefs.getInt("acIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mSizeACBar.setProgress(setCheckVal);
        mSizeACBar.setMax(80);
        mSizeACBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // Only the released position is saved and broadcast, so dragging does not write
            // preferences or notify listeners on every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int setNewVal = seekBar.getProgress();
                mPrefs.edit().putInt("acIconSize", setNewVal).apply();
                acIconSizeChanged = true;

                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

            }
        });
        mLocal = view.findViewById(R.id.imageButtonLocal);
        // Same toggle as the marina button, on the key localshow.
        mLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!acLocalChanged)
                    acLocalChanged = true;
                else
                    acLocalChanged = false;
                if (acLocalShow) {
                    acLocalShow = false;
                    mLocal.setImageDrawable(acLocalGray);
                } else {
                    acLocalShow = true;
                    mLocal.setImageDrawable(acLocal);
                }
                mPrefs.edit().putBoolean("localshow", acLocalShow).apply();
                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

            }
        });
        mOther = view.findViewById(R.id.imageButtonOther);
        // Same toggle, on the key acothershow. That key name differs in pattern from the others
        // and must match the one iconManager and the delete-all handler use.
        mOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!acOtherChanged)
                    acOtherChanged = true;
                else
                    acOtherChanged = false;
                if (acOtherShow) {
                    acOtherShow = false;
                    mOther.setImageDrawable(acOtherGray);
                } else {
                    acOtherShow = true;
                    mOther.setImageDrawable(acOther);
                }
                mPrefs.edit().putBoolean("acothershow", acOtherShow).apply();
                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });
        mHazard = view.findViewById(R.id.imageButtonHazard);
        // Same toggle, on the key hazardshow.
        mHazard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!acHazardChanged)
                    acHazardChanged = true;
                else
                    acHazardChanged = false;
                if (acHazardShow) {
                    acHazardShow = false;
                    mHazard.setImageDrawable(acHazardGray);
                } else {
                    acHazardShow = true;
                    mHazard.setImageDrawable(acHazard);
                }
                mPrefs.edit().putBoolean("hazardshow", acHazardShow).apply();
                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });
        mSizeLayout = view.findViewById(R.id.size_layout);

        mLoginLayout            = view.findViewById(R.id.login);
        mLogoutLayout           = view.findViewById(R.id.logout);
        mSelectLayout           = view.findViewById(R.id.selectLayout);
        mHelpMessageLayout      = view.findViewById(R.id.messageHelp);
        mDownloadingLayout      = view.findViewById(R.id.downloadingLayout);
        mAutoUpdateLayout       = view.findViewById(R.id.ll_autoUpdate);
        llIconsManagement       = view.findViewById(R.id.ll_icons_management);
        mUpdateLayout           = view.findViewById(R.id.updateLayout);

        mACSignOut  = view.findViewById(R.id.buttonLogoutAC);
        m_ll_switchnames = view.findViewById(R.id.ll_acmarkernames);

        mACUser   = view.findViewById(R.id.captainName);

        // Signing out only clears the stored ac_code. Which layout then shows still follows
        // AC2ServerManager.connected() in refreshACFieldsStatus, not the cleared code.
        mACSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrefs.edit().putString("ac_code", "").apply();
                refreshACFieldsStatus();
            }
        });

        mBackButton = view.findViewById(R.id.imageButtonHvBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close fragment ...
                closeMyFragment();
            }
        });

        mACSignIn = view.findViewById(R.id.buttonLoginAC);
        // Sign-in opens the login fragment on top of this one; openACLogin refuses when there is
        // no network.
        mACSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openACLogin();
            }
        });

        mInfo1AC = view.findViewById(R.id.ac_info_username);
        mInfo2AC = view.findViewById(R.id.ac_info_password);
        mSwitchAC = view.findViewById(R.id.ac_switch);
        mSwitchAC.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSwitchAC.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // The switch is set from ac_show before its listener is attached, so restoring the saved
        // state does not run switchACAction.
        mSwitchAC.setChecked(mPrefs.getBoolean("ac_show", false));
        mSwitchAC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Switch state changed
                switchACAction();
            }
        });

        mUpdate=view.findViewById(R.id.updateOption);
        // A TabHost found in a layout needs setup() before any tab is added.
        mUpdate.setup();

        // Each tab's tag is the value saved in preferences, so these three tags and the string
        // checks below must stay in step.
        TabHost.TabSpec spec1=mUpdate.newTabSpec("Never");
        spec1.setContent(R.id.Never);
        spec1.setIndicator(getString(R.string.never));
        mUpdate.addTab(spec1);

        TabHost.TabSpec spec2=mUpdate.newTabSpec("WiFi");
        spec2.setContent(R.id.WiFi);
        spec2.setIndicator(getString(R.string.wifi));
        mUpdate.addTab(spec2);

        TabHost.TabSpec spec3=mUpdate.newTabSpec("Always");
        spec3.setContent(R.id.Always);
        spec3.setIndicator(getString(R.string.always));
        mUpdate.addTab(spec3);


        // The update mode is saved under the key "Never", with the tab tag as its value. "Never"
        // picks tab 0 and "WiFi" tab 1; any other value, including "Always", picks tab 2.
        String s = mPrefs.getString("Never", "Never");
        if (s.equals("Never"))
            mUpdate.setCurrentTab(0);
        else if (s.equals("WiFi"))
            mUpdate.setCurrentTab(1);
        else
            mUpdate.setCurrentTab(2);

        // All tabs are first styled as unselected; the current tab's title is then turned white
        // below.
        for(int i = 0; i < mUpdate.getTabWidget().getChildCount(); i++)
        {

            mUpdate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mUpdate.getTabWidget().getChildAt(i).setPadding(0,0,0,0);

            TextView tv = (TextView) mUpdate.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(getResources().getColor(mColorButtonsResID));
            tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }
        mUpdate.getTabWidget().getChildAt(mUpdate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tv = (TextView) mUpdate.getTabWidget().getChildAt(mUpdate.getCurrentTab()).findViewById(android.R.id.title); //Selected Tab
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
        tv.setTextSize(12);
        tv.setAllCaps(false);
        tv.setMaxLines(1);

        // On each change the new tag is saved and the colours are redone: every title goes back to
        // the unselected colour, then the current one turns white. For example, choosing the WiFi
        // tab saves Never=WiFi.
        mUpdate.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // g is the new current index, used to find the title that turns white.
                int g=mUpdate.getCurrentTab();


                mPrefs.edit().putString("Never", mUpdate.getCurrentTabTag()).apply();
                for(int i = 0; i < mUpdate.getTabWidget().getChildCount(); i++)
                {
                    mUpdate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) mUpdate.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                    tv.setTextColor(getResources().getColor(mColorButtonsResID));
                }

                mUpdate.getTabWidget().getChildAt(mUpdate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));

                TextView tv = (TextView) mUpdate.getTabWidget().getChildAt(g).findViewById(android.R.id.title); //Selected Tab
                tv.setTextColor(Color.WHITE);

            }
        });

        mUpdateAC = view.findViewById(R.id.ac_update);
        // The same button starts an update or stops the running one; updateACAction decides which
        // from the manager state.
        mUpdateAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateACAction();
            }
        });
        dateUpdate = view.findViewById(R.id.dateUpdate);

        // The first refresh runs 100 ms after this. The runnable then reposts itself after each
        // run, so it keeps going every 500 ms until onDestroy removes it.
        Runnable runnableTimer = new Runnable() {
            @Override
            public void run() {
                updateACInfo();
                mTimerHandler.postDelayed(this, 500);
            }
        };
        mTimerHandler.postDelayed(runnableTimer, 100);
        // Refresh user login
        refreshACFieldsStatus();

        // Verifica settings iconManager
        iconManager();

        // The names switch saves its state under draw_acmarkernames and sends the same select
        // broadcast as the category buttons.
        m_sw_MarkersNames = view.findViewById(R.id.sw_acmarkernames);
        m_sw_MarkersNames.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        m_sw_MarkersNames.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        m_sw_MarkersNames.setChecked(mPrefs.getBoolean("draw_acmarkernames", false));
        m_sw_MarkersNames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // XOR with true flips the flag on each change.
                acDrawNamesChanged ^= true;
                mPrefs.edit().putBoolean("draw_acmarkernames", b).apply();
                Intent intent = new Intent("Gec_Event_ACSelectChanged");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        });
        return view;
    }

    /**
     * Restores each category button from its preference and sets the matching show flag. A key
     * that was never written counts as shown. It must run after the buttons and drawables are
     * assigned in onCreateView.
     */
    private void iconManager() {
        // Marina
        if (mPrefs.getBoolean("marinashow", true)) {
            mMarina.setImageDrawable(acMarina);
            acMarinaShow = true;
        } else {
            mMarina.setImageDrawable(acMarinaGray);
            acMarinaShow = false;
        }
        // Anchorage
        if (mPrefs.getBoolean("anchorageshow", true)) {
            mAnchorage.setImageDrawable(acAnchorage);
            acAnchorageShow = true;
        } else {
            mAnchorage.setImageDrawable(acAnchorageGray);
            acAnchorageShow = false;
        }
        // Local
        if (mPrefs.getBoolean("localshow", true)) {
            mLocal.setImageDrawable(acLocal);
            acLocalShow = true;
        } else {
            mLocal.setImageDrawable(acLocalGray);
            acLocalShow = false;
        }
        // Other
        if (mPrefs.getBoolean("acothershow", true)) {
            mOther.setImageDrawable(acOther);
            acOtherShow = true;
        } else {
            mOther.setImageDrawable(acOtherGray);
            acOtherShow = false;
        }
        // Hazard
        if (mPrefs.getBoolean("hazardshow", true)) {
            mHazard.setImageDrawable(acHazard);
            acHazardShow = true;
        } else {
            mHazard.setImageDrawable(acHazardGray);
            acHazardShow = false;
        }
    }

    /**
     * Removes this fragment, then pops the back stack. Both the commit and popBackStack are queued
     * and run later on the main thread, not at once.
     */
    private void closeMyFragment() {
        String action = getActivity().getIntent().getStringExtra("ForceAction");
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        supportFragmentManager.beginTransaction().remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * Does nothing but show a warning once isACLibExpired is true. Otherwise it acts only while
     * the update button is visible and ac_show is on. When the manager reports completed, a press
     * starts a new update after a network check and relabels the button to stop. Any other state
     * means work is running, so the press stops it and relabels the button to update.
     */
    public void updateACAction() {

        if (isACLibExpired()) {
            openACLibWarning();
            return;
        }

        if (mUpdateAC.getVisibility() == View.VISIBLE && mPrefs.getBoolean("ac_show", false)) {
            if (AC2ServerManager.get().completed()) {
                if (NetworkStatusReceiver.isNetworkAvailable() == false) {
                    //Alert the user about the problem.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(R.string.ac_internet).setTitle(R.string.network_alert_title);
                    alert.setPositiveButton(R.string.ok, null);
                    alert.create().show();
                } else {
                    AC2ServerManager.get().AsyncStartActiveCaptain();
                    mUpdateAC.setText(R.string.ac_stop_btn_text);
                }
            } else {
                AC2ServerManager.get().stopActiveCaptain();
                mUpdateAC.setText(R.string.ac_update_btn_text);
            }
            // Refreshes the display at once instead of waiting for the next 500 ms tick.
            updateACInfo();
        }
    }

    /**
     * Shared by updateACAction and switchACAction whenever the expiry check fails.
     */
    private void openACLibWarning() {
        //Alert the user about the problem.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.ac_lib_expired).setTitle("ActiveCaptain");
        alert.setPositiveButton(R.string.ok, null);
        alert.create().show();
    }
    /**
     * Parses a fixed expiry moment in the default time zone on each call and compares it with the
     * current time. compareTo below 0 means the expiry lies before now, so the result is true from
     * that moment on.
     */
    private boolean isACLibExpired() {
        Date nowDate, libExpiryDate;
        String strDate = "2028-05-23 08:00";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ParsePosition pp = new ParsePosition(0);
        libExpiryDate = sdf.parse(strDate, pp);
        Calendar nowCal = Calendar.getInstance();
        Calendar libExpiryCal = Calendar.getInstance();
        libExpiryCal.setTime(libExpiryDate);
        // Compare today with expiry date
        return (libExpiryCal.compareTo(nowCal) < 0);
    }

    /**
     * Fragment has no back-press callback of its own, so this runs only when the host calls it; it
     * closes the fragment like the back image button.
     */
    public void onBackPressed() {
        closeMyFragment();
    }

    /**
     * Runs on every change of the main switch, including changes made in code by setChecked, which
     * fire the same listener. Switching on checks the expiry date and the network, then enables.
     * Switching off asks whether to keep or delete existing data, or deletes at once when there is
     * none.
     */
    private void switchACAction() {
        if (mSwitchAC.isChecked()) {
            // Once expired, the switch may stay on only if the manager has both finished and is
            // connected; the warning is shown either way.
            if (isACLibExpired()) {
                openACLibWarning();
                if (!AC2ServerManager.get().completed() || !AC2ServerManager.get().connected()) {
                    // setChecked(false) fires the listener again, so the off branch below runs
                    // before this return.
                    mSwitchAC.setChecked(false);
                    return;
                }
            }

            // With no network the switch is refused only while the download is not complete;
            // finished data can still be enabled offline.
            if (!NetworkStatusReceiver.isNetworkAvailable()) {
                if (!AC2ServerManager.get().completed()) {
                    //Alert the user about the problem.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(R.string.ac_internet).setTitle(R.string.network_alert_title);
                    alert.setPositiveButton(R.string.ok, null);
                    alert.create().show();
                    mSwitchAC.setChecked(false);
                    return;
                }
            }

            // Reached when the checks pass, including the expired case where data is complete and
            // connected.
            setActiveCaptain(true);

        } else {
            // When data is ready the user chooses between keeping it or deleting it; without data
            // the layer is simply disabled and cleared.
            if (AC2ServerManager.get().dataReady()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                if (isACLibExpired())
                    alert.setMessage(R.string.ac_delete_all_expired);
                else
                    alert.setMessage(R.string.ac_delete_all);
                alert.setTitle("ActiveCaptain");
                // Disable keeps the data and only hides the option layouts;
                // setActiveCaptain(false) clears ac_show and stops any running work.
                alert.setPositiveButton(R.string.disable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mSelectLayout.setVisibility(View.INVISIBLE);
                        mSizeLayout.setVisibility(View.GONE);
                        mHelpMessageLayout.setVisibility(View.INVISIBLE);
                        mDownloadingLayout.setVisibility(View.GONE);
                        llIconsManagement.setVisibility(View.GONE);
                        mUpdateLayout.setVisibility(View.GONE);
                        mAutoUpdateLayout.setVisibility(View.GONE);
                        m_ll_switchnames.setVisibility(View.INVISIBLE);
                        setActiveCaptain(false);

                    }
                });
                // Delete all also erases the data and resets all five category preferences to
                // shown, so the next enable starts with every category visible.
                alert.setNegativeButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setActiveCaptain(false);
                        AC2ServerManager.get().deleteActiveCaptain();
                        mPrefs.edit().putBoolean("marinashow", true).apply();
                        mPrefs.edit().putBoolean("anchorageshow", true).apply();
                        mPrefs.edit().putBoolean("localshow", true).apply();
                        mPrefs.edit().putBoolean("hazardshow", true).apply();
                        mPrefs.edit().putBoolean("acothershow", true).apply();

                        mSelectLayout.setVisibility(View.INVISIBLE);
                        mSizeLayout.setVisibility(View.INVISIBLE);
                        mHelpMessageLayout.setVisibility(View.INVISIBLE);
                        m_ll_switchnames.setVisibility(View.INVISIBLE);
                        mDownloadingLayout.setVisibility(View.GONE);
                        llIconsManagement.setVisibility(View.GONE);
                        mUpdateLayout.setVisibility(View.GONE);
                        mAutoUpdateLayout.setVisibility(View.GONE);
                    }
                });
                final AlertDialog dialog = alert.create();
                // Dismissing the dialog without choosing a button turns the switch back on. That
                // runs the on branch above again and re-enables the layer.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSwitchAC.setChecked(true);
                    }
                });
                dialog.show();
            } else {
                // No data is ready, so there is nothing to keep: the layer is disabled, its data
                // deleted and the display refreshed at once.
                setActiveCaptain(false);
                AC2ServerManager.get().deleteActiveCaptain();
                updateACInfo();
            }
        }
    }

    /**
     * Called by the timer and after user actions. It reads the manager state in a fixed order:
     * downloading, then importing, then updating, then completed, else connecting. Only the first
     * match decides the layouts.
     */
    @SuppressLint("SetTextI18n")
    private void updateACInfo() {
        // With the switch off, only the two info texts are hidden; the other layouts keep whatever
        // visibility they had.
        if (mSwitchAC.isChecked()) {
            if (AC2ServerManager.get().downloading()) {
                mDownloadingLayout.setVisibility(View.VISIBLE);
                llIconsManagement.setVisibility(View.GONE);
                // The percentage is joined with a trailing %; for example, 42 is shown as "42%".
                mInfo1AC.setText(""+AC2ServerManager.get().percDownload()+"%");
                mInfo1AC.setVisibility(View.VISIBLE);
                mInfo2AC.setText(R.string.downloading);
                mInfo2AC.setVisibility(View.VISIBLE);
                mUpdateLayout.setVisibility(View.GONE);
                mAutoUpdateLayout.setVisibility(View.GONE);
                mSelectLayout.setVisibility(View.INVISIBLE);
                mSizeLayout.setVisibility(View.INVISIBLE);
                mHelpMessageLayout.setVisibility(View.INVISIBLE);
                m_ll_switchnames.setVisibility(View.INVISIBLE);
            } else if (AC2ServerManager.get().importing()) {
                mDownloadingLayout.setVisibility(View.VISIBLE);
                llIconsManagement.setVisibility(View.GONE);
                mInfo1AC.setText(""+AC2ServerManager.get().percImport()+"%");
                mInfo1AC.setVisibility(View.VISIBLE);
                mInfo2AC.setText(R.string.importing);
                mInfo2AC.setVisibility(View.VISIBLE);
                mUpdateLayout.setVisibility(View.GONE);
                mAutoUpdateLayout.setVisibility(View.GONE);
                mSelectLayout.setVisibility(View.INVISIBLE);
                mSizeLayout.setVisibility(View.INVISIBLE);
                mHelpMessageLayout.setVisibility(View.INVISIBLE);
                m_ll_switchnames.setVisibility(View.INVISIBLE);
            } else if (AC2ServerManager.get().updating()) {
                // While updating, the options stay visible and the button reads stop, so the user
                // can change settings or cancel the update.
                mDownloadingLayout.setVisibility(View.VISIBLE);
                llIconsManagement.setVisibility(View.VISIBLE);
                mInfo1AC.setText(""+AC2ServerManager.get().percUpdate()+"%");
                mInfo1AC.setVisibility(View.VISIBLE);
                mInfo2AC.setText(R.string.updating);
                mInfo2AC.setVisibility(View.VISIBLE);
                mUpdateAC.setVisibility(View.VISIBLE);
                mUpdateAC.setText(R.string.ac_stop_btn_text);
                mUpdateLayout.setVisibility(View.VISIBLE);
                mAutoUpdateLayout.setVisibility(View.VISIBLE);
                mSelectLayout.setVisibility(View.VISIBLE);
                mSizeLayout.setVisibility(View.VISIBLE);
                mHelpMessageLayout.setVisibility(View.VISIBLE);
                m_ll_switchnames.setVisibility(View.VISIBLE);
            } else if (AC2ServerManager.get().completed()) {
                // ac_time is stored in seconds, so it is multiplied by 1000 to get milliseconds;
                // 90 becomes 90000. The multiply is done in long arithmetic. A missing value gives
                // 0, the start of the epoch.
                java.util.Date date = new java.sql.Date(mPrefs.getLong("ac_time", 0)*1000);
                String dateString = DateUtils.formatDateTime(ApplicationContextProvider.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                dateUpdate.setText(dateString);
                mUpdateAC.setText(R.string.ac_update_btn_text);
                mDownloadingLayout.setVisibility(View.GONE);
                llIconsManagement.setVisibility(View.VISIBLE);
                mUpdateLayout.setVisibility(View.VISIBLE);
                mAutoUpdateLayout.setVisibility(View.VISIBLE);
                mSelectLayout.setVisibility(View.VISIBLE);
                mSizeLayout.setVisibility(View.VISIBLE);
                mHelpMessageLayout.setVisibility(View.VISIBLE);
                m_ll_switchnames.setVisibility(View.VISIBLE);
            } else {
                // Connecting: only the progress area and its texts change, and the other layouts
                // keep their current visibility.
                mDownloadingLayout.setVisibility(View.VISIBLE);
                mInfo1AC.setText(" ... ");
                mInfo1AC.setVisibility(View.VISIBLE);
                mInfo2AC.setText(R.string.connecting);
                mInfo2AC.setVisibility(View.VISIBLE);
            }
        }
        else {
            mInfo1AC.setVisibility(View.GONE);
            mInfo2AC.setVisibility(View.GONE);
        }
    }
    /**
     * Login state comes from AC2ServerManager.connected(). When connected, the stored ac_code is
     * shown, or a single space if none is stored.
     */
    public void refreshACFieldsStatus() {
        if (AC2ServerManager.get().connected()) {
            mLoginLayout.setVisibility(View.GONE);
            mLogoutLayout.setVisibility(View.VISIBLE);
            mACUser.setText(mPrefs.getString("ac_code", " "));
        }
        else {
            mLoginLayout.setVisibility(View.VISIBLE);
            mLogoutLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Saves ac_show, starts or stops the manager as needed, broadcasts "Gec_Event_ACChanged" and
     * refreshes the login layouts. The broadcast is sent before any download dialog is answered.
     */
    private void setActiveCaptain(boolean setEnabled) {
        if (setEnabled) {
            mPrefs.edit().putBoolean("ac_show", true).apply();
            // If data is not complete, the download starts only when the user presses OK.
            // Dismissing the dialog leaves ac_show true with no download started.
            if (!AC2ServerManager.get().completed()) {
                //Alert the user about the problem.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(R.string.ac_warning_download).setTitle("ActiveCaptain");
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startACDownload();
                    }
                });
                alert.create().show();

            }
        } else {
            mPrefs.edit().putBoolean("ac_show", false).apply();
            // Stops only work that is running; stored data is left alone, and deleting it is up to
            // the caller.
            if (AC2ServerManager.get().running()) {
                AC2ServerManager.get().stopActiveCaptain();
            }

        }
        Intent intent = new Intent("Gec_Event_ACChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

        // Refresh user and login buttons
        refreshACFieldsStatus();
    }
    /**
     * Marks the layer as shown, then runs the start request on a background thread.
     */
    private void startACDownload() {
        mPrefs.edit().putBoolean("ac_show", true).apply();

        class startACDownloadTask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                // Runs in doInBackground, off the main thread, so the start request does not block
                // the UI.
                AC2ServerManager.get().syncStartActiveCaptain();

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A non-null result is taken as an error message: ac_show is turned back off and
                // the text is shown in a dialog.
                if (result != null) {
                    // Something was wrong, return to previous status.
                    mPrefs.edit().putBoolean("ac_show", false).apply();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(result).setTitle("ActiveCaptain");
                    alert.setPositiveButton(R.string.ok, null);
                    alert.create().show();
                }
            }
        }
        // execute() returns at once. The refresh below shows the state right after the start
        // request, and the polling timer follows later progress.
        startACDownloadTask task = new startACDownloadTask();
        task.execute();
        // Update
        updateACInfo();
    }

    // Timer Handler ...
    @Override
    public void onDestroy() {

        super.onDestroy();
        // Removing every pending callback stops the self-reposting poll, which would otherwise
        // keep running updateACInfo on this fragment's views after it is destroyed.
        mTimerHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Needs a network and alerts the user without one. The login fragment gets a web address
     * template with two %s placeholders in its WebAddress argument.
     */
    public void openACLogin() {
        // Check if network is available ...
        if (!NetworkStatusReceiver.isNetworkAvailable()) {
            //Alert the user about the problem.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.warning_account_no_internet).setTitle(R.string.network_alert_title);
            alert.setPositiveButton(R.string.ok, null);
            alert.create().show();
            return;
        }
        // Load login fragment ...
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("WebAddress", com.ixvimex.constants.ServerBase.SSO + "/sso/embed?clientId=%s&locale=%s&socialEnabled=false");
        Fragment accountFrag = new ACLoginFragment();
        accountFrag.setArguments(args);
        // Added, not replaced, so this fragment stays underneath. The back-stack entry "ACLogin"
        // lets back navigation return here.
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, accountFrag).addToBackStack("ACLogin").commit();

    }
}
