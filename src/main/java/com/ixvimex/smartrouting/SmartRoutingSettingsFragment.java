/*
 * Shows and edits the smart routing settings: a main enable switch, three option switches, three
 * two-tab choosers (resolution, safety check, track and route priority) and two margin fields for
 * draft and height. Each control has two links to the SmartRoutingManager singleton. Its listener
 * writes the user's choice to the manager. An observer on the manager's static LiveData sets the
 * control back to the manager's value. The margin fields add the typed margin to the own boat's
 * draft or height and show the total. Closing either finishes the calling activity or pops the
 * back stack, and local broadcasts tell other screens what changed.
 */
package com.ixvimex.smartrouting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.Utility;

/**
 * Must be added by a FragmentActivity, since the close path uses getSupportFragmentManager and the
 * activity's intent extras.
 */
public class SmartRoutingSettingsFragment extends Fragment {
    private TabHost mResolution;
    private TabHost mSafetyCheck;
    private TabHost mPriority;

    private EditText mHeightMargin;

    private EditText mDraftmargin;
    private SmartRoutingManager mSmartRoutingManager;

    private Switch sw_skipTrackSafetyCheck;

    private Switch sw_draftHeight;

    /**
     * Mirror the latest value seen from the matching LiveData, so the switch and the enabled state
     * of the skip section can be set from them.
     */
    private Boolean isBoatMisuresUsed = false;
    private Boolean isSkippedCheckTracks = false;

    private Switch sw_visibleTracks;

    private Boolean useVisibleTracks = false;
    private Switch sw_enable;
    private Boolean isEnable = false;
    private ImageButton mBack;
    private int mColorTextResID;
    private boolean isTabChanging = false;
    /**
     * True when the host activity's intent asked for edit mode; back then finishes that activity
     * instead of popping the back stack.
     */
    private boolean mEditCallerActivity = false;
    private TextView mTitle;
    /**
     * Initial margins, rounded once in onCreateView from the manager's stored values.
     */
    private Float draftMargin;
    private Float heightMargin;
    private static String TAG="SmartRoutingSettingsFragment";
    private FrameLayout calculatingView_fl;
    private TextView tv_draft_myBoat;
    private TextView tv_draft_height;
    private LinearLayout ll_skip;
    private LinearLayout ll_main_contenitor;
    private TextView tv_totalDraft;
    private TextView tv_totalheight;
    /**
     * Set from the fragment arguments; when true, back does not broadcast the main menu closed
     * event.
     */
    private boolean isFromGlobalSettings = false;
    private TextView tv_height_help;
    private TextView tv_draft_help;
    /**
     * Static and reassigned on every onCreate, so every instance reads the same private
     * preferences file.
     */
    private static SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i= getActivity().getIntent();
        Bundle getarguments = getArguments();
        // Text colour resource looked up by name; updateTabStyles uses it for unselected tab
        // titles.
        mColorTextResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
        mPrefs = getContext().getSharedPreferences( "com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE );

        // Two separate sources: edit mode comes from the activity's intent extras, and the caller
        // flag comes from the fragment's own arguments.
        Bundle args = i.getExtras();
        if (args != null) {
            // get parameters for edit only
            mEditCallerActivity = args.getBoolean("com.ixvimex.EditFragment", false);
        }
        if (getarguments!=null){
            isFromGlobalSettings = getarguments.getBoolean("com.ixvimex.GlobalSettings.caller", false);



        }


        // The manager is fetched once here and used by the listeners below, while the main switch
        // listener calls SmartRoutingManager.get() again each time.
        mSmartRoutingManager = SmartRoutingManager.get();
        if(mSmartRoutingManager != null) {
            Log.d(TAG,"SmartRouting the smartrouting manager is created");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.autorouting_settings_layout, container, false);
        mTitle=v.findViewById(R.id.textView3);
        tv_draft_myBoat = v.findViewById(R.id.tv_draft_myboat);
        tv_draft_height = v.findViewById(R.id.tv_height_myboat);
        // Both labels show the own boat's stored draft and height, formatted with the current
        // depth unit.
        tv_draft_myBoat.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatDraft()) + " " + Utility.depthStringUnit(), getContext()));
        tv_draft_height.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Friend.mySelf(getContext()).getBoatHeight()) + " " + Utility.depthStringUnit(), getContext()));
        ll_skip=(LinearLayout)v.findViewById(R.id.ll_contenitor_skip_route);
        ll_main_contenitor=(LinearLayout)v.findViewById(R.id.ll_main_contenitor);
        tv_totalDraft=(TextView)v.findViewById(R.id.tv_totalDraft);
        tv_totalheight=v.findViewById(R.id.tv_totalHeight);
        mResolution =v.findViewById(R.id.resolutionView);
        mPriority=v.findViewById(R.id.priorityView);
        sw_skipTrackSafetyCheck=v.findViewById(R.id.sw_skip);
        sw_draftHeight=v.findViewById(R.id.sw_boatMisures);
        sw_visibleTracks=v.findViewById(R.id.sw_visibleTracks);
        mSafetyCheck=v.findViewById(R.id.safetyView);
        mDraftmargin=v.findViewById(R.id.et_draftMargin);
        mHeightMargin=v.findViewById(R.id.et_heightMargin);
        calculatingView_fl=v.findViewById(R.id.calculating_fl);
        // The listener always returns true, so the overlay swallows every touch. While updateUi
        // makes it visible, the controls under it cannot be used.
        calculatingView_fl.setOnTouchListener((filterTouchedView, event) -> true);

        mBack=v.findViewById(R.id.ib_settings_back);
        mBack.setOnClickListener(view -> {

            // In edit mode the fragment is removed and the activity finished. Otherwise it is
            // removed, popped from the back stack and, unless opened from global settings, the
            // main menu closed event is sent.
            if (mEditCallerActivity) {
                // close myself and tell the parent (editing activity) to close itself.
                closeMyFragment(true);
            } else {
                // close myself
                closeMyFragment(false);
                if (!isFromGlobalSettings) {

                    sendMainMenuClosedAction();
                }
            }
        });



        sw_enable=v.findViewById(R.id.mainSwitch);

        sw_enable.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        sw_enable.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        // Set from preferences before the listener is attached, so restoring the saved state sends
        // no broadcast and does not touch the manager; a missing key counts as enabled.
        sw_enable.setChecked(mPrefs.getBoolean("routemanager_enable", true));

        sw_enable.setOnCheckedChangeListener((compoundButton, b) -> {


            if (SmartRoutingManager.get() != null) {
                // Turning the switch on also puts RouteManager into automatic editing mode.
                // Turning it off leaves the editing mode as it is.
                if (b) {

                    SmartRoutingManager.get().setEnableSmartrouting(true);
                    // RouteManager editing mode is auto
                    RouteManager.get().setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_AUTO);

                } else {
                    SmartRoutingManager.get().setEnableSmartrouting(false);
                }
            }
            setViewTreeEnabled(ll_main_contenitor,b);


            // Applied after the main container so the skip section ends up following the visible
            // tracks setting rather than the main switch alone.
            setViewTreeEnabled(ll_skip,useVisibleTracks);
            sendEnableSmartRoutingFunction();

        });
        sw_draftHeight.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        sw_draftHeight.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        // LiveData delivers to a view lifecycle owner only once it is started, so these observers
        // fire after onCreateView returns, and again on each later change.
        SmartRoutingManager.useBoatDraftHeight.observe(getViewLifecycleOwner(), aBoolean -> {
            Log.v("smartrouting", "switch changed: "+aBoolean);
            isBoatMisuresUsed = aBoolean;
            sw_draftHeight.setChecked(isBoatMisuresUsed);
        });
        // Checked from the field before the listener is attached, so this first setChecked does
        // not write the default back to the manager.
        sw_draftHeight.setChecked(isBoatMisuresUsed);
        // Switch.setChecked in the observer above also fires this listener when the state changes,
        // writing the same value back to the manager.
        sw_draftHeight.setOnCheckedChangeListener((compoundButton, b) -> mSmartRoutingManager.setSRUseBoatDraftHeight(b));

        sw_visibleTracks.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        sw_visibleTracks.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        SmartRoutingManager.isVisibleTracksRoutes.observe(getViewLifecycleOwner(), aBoolean -> {
            Log.v("smartrouting", "switch changed: "+aBoolean);
            useVisibleTracks = aBoolean;
            // The skip section is enabled only while tracks and routes are used.
            setViewTreeEnabled(ll_skip,aBoolean);
            sw_visibleTracks.setChecked(useVisibleTracks);
        });

        sw_visibleTracks.setChecked(useVisibleTracks);
        sw_visibleTracks.setOnCheckedChangeListener((compoundButton, b) ->  {
            mSmartRoutingManager.setUseTracksRoutes(b);
            setViewTreeEnabled(ll_skip,useVisibleTracks);
        });

        sw_skipTrackSafetyCheck.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        sw_skipTrackSafetyCheck.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        // The manager's check tracks value drives the skip switch directly: true checks it, false
        // unchecks it.
        SmartRoutingManager.mCheckTracks.observe(getViewLifecycleOwner(), aBoolean -> {
            Log.v("smartrouting", "switch changed: "+aBoolean);
            isSkippedCheckTracks = aBoolean;
            sw_skipTrackSafetyCheck.setChecked(isSkippedCheckTracks);
        });
        sw_skipTrackSafetyCheck.setChecked(isSkippedCheckTracks);
        sw_skipTrackSafetyCheck.setOnCheckedChangeListener((compoundButton, b) -> mSmartRoutingManager.setCheckTracks(b));

        // setup must be called before addTab on a TabHost that is found in a layout rather than
        // hosted by a TabActivity.
        mResolution.setup();

        TabHost.TabSpec standard=mResolution.newTabSpec("Standard");
        standard.setContent(R.id.standard);
        standard.setIndicator(getString(R.string.standard));
        mResolution.addTab(standard);

        // Tab tags matter: the listener and the observer match on "Standard" and "High", not on
        // the shown indicator text.
        TabHost.TabSpec h = mResolution.newTabSpec("High");
        h.setContent(R.id.high);
        h.setIndicator("High");

        mResolution.addTab(h);

        // Any tag other than "High" maps to low resolution. Tab styles are not redrawn here; the
        // observer below calls updateTabStyles when the manager publishes the value.
        mResolution.setOnTabChangedListener(tabId -> {
            Log.v("smartrouting", "Tab changed to: " + tabId);
            if(tabId.equalsIgnoreCase("High")){
                mSmartRoutingManager.setSRResolution(GCRoutingLib.SR_ResolutionType.SR_HIGH_RES);
            }else{
                mSmartRoutingManager.setSRResolution(GCRoutingLib.SR_ResolutionType.SR_LOW_RES);
            }

        });
        // Selects the tab by tag from the observed resolution. The TabHost calls the change
        // listener above when the tab really changes, which sets the same value on the manager.
        SmartRoutingManager.mResolution.observe(getViewLifecycleOwner(), sr_resolutionType -> {
            if (sr_resolutionType== GCRoutingLib.SR_ResolutionType.SR_LOW_RES)
                mResolution.setCurrentTabByTag("Standard");
            else
                mResolution.setCurrentTabByTag("High");
            Log.v("smartrouting", "Observed tabId: " + sr_resolutionType + ", index: " + sr_resolutionType);
            updateTabStyles(mResolution);
        });
        // Styles the tabs once now, before any observed value arrives, so the first tab shows as
        // selected.
        updateTabStyles(mResolution);
        // Shows or hides the blocking overlay while the manager reports a calculation in progress.
        SmartRoutingManager.mIsCalculatingLiveData.observe(getViewLifecycleOwner(), aBoolean -> {
            Log.v("SmartRouting", "isCalcluating: "+aBoolean);
            updateUi(aBoolean);
        });

        mSafetyCheck.setup();

        // Tab order matters here: the observer below selects by index, so index 0 must stay Weak
        // and index 1 Strong.
        TabHost.TabSpec w=mSafetyCheck.newTabSpec("Weak");
        w.setContent(R.id.weak);
        w.setIndicator("Weak");
        mSafetyCheck.addTab(w);

        TabHost.TabSpec s=mSafetyCheck.newTabSpec("Strong");
        s.setContent(R.id.strong);
        s.setIndicator("Strong");
        mSafetyCheck.addTab(s);

        mSafetyCheck.setOnTabChangedListener(tabId -> {
            Log.v("smartrouting", "Tab changed to: " + tabId);
            // Matched without regard to case against the tag, so "Strong" selects strong safety
            // and any other tag weak safety.
            if(tabId.equalsIgnoreCase("strong")){
                mSmartRoutingManager.setSRSafetyType(GCRoutingLib.SR_SafetyType.AR_STRONG_SAFETY);
            }else{
                mSmartRoutingManager.setSRSafetyType(GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY);
            }

        });
        SmartRoutingManager.mSafetycheck.observe(getViewLifecycleOwner(), sr_safetyType -> {
            if (sr_safetyType== GCRoutingLib.SR_SafetyType.AR_STRONG_SAFETY)
                mSafetyCheck.setCurrentTab(1);
            else
                mSafetyCheck.setCurrentTab(0);
            Log.v("smartrouting", "Observed tabId: " + sr_safetyType + ", index: " + sr_safetyType);
            updateTabStyles(mSafetyCheck);
        });
        updateTabStyles(mSafetyCheck);

        mPriority.setup();

        // Index 0 is StandardPriority and index 1 is HighPriority, the order the priority observer
        // relies on.
        TabHost.TabSpec priority_standard=mPriority.newTabSpec("StandardPriority");
        priority_standard.setContent(R.id.standardPriority);
        priority_standard.setIndicator(getString(R.string.standard));
        mPriority.addTab(priority_standard);

        TabHost.TabSpec priority_h=mPriority.newTabSpec("HighPriority");
        priority_h.setContent(R.id.highPriority);
        priority_h.setIndicator("High");
        mPriority.addTab(priority_h);

        mPriority.setOnTabChangedListener(tabId -> {
            Log.v("smartrouting", "Tab changed to: " + tabId);
            if(tabId.equalsIgnoreCase("HighPriority")){
                mSmartRoutingManager.setSRTrackRoutePriority(GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong);
            }else{
                mSmartRoutingManager.setSRTrackRoutePriority(GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Normal);
            }

        });
        // Strong priority selects the second tab and every other value the first.
        SmartRoutingManager.mPriority.observe(getViewLifecycleOwner(), priority -> {
            if (priority== GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong)
                mPriority.setCurrentTab(1);
            else
                mPriority.setCurrentTab(0);
            Log.v("smartrouting", "Observed tabId: " + priority + ", index: " + priority);
            updateTabStyles(mPriority);
        });
        updateTabStyles(mPriority);

        // The field starts without focus, so the focus listener below clears it only when the user
        // taps into it.
        mDraftmargin.clearFocus();
        SmartRoutingManager.mDraft.observe(getViewLifecycleOwner(), aFloat -> {
            Log.v("SmartRouting", "draftmargin: "+aFloat);
        });

        mDraftmargin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus on an empty field shows the manager's stored draft margin again and
                // saves nothing. Otherwise the typed value is rounded to two decimals, e.g. 0.456
                // → 45.6 → 46 → 0.46, passed through Utility.depthMeter, and then used for the
                // total and stored in the manager. The text itself is left as typed.
                if (!hasFocus) {
                    if (mDraftmargin.getText().length() == 0) {
                        mDraftmargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(SmartRoutingManager.mDraft.getValue()) + " " + Utility.depthStringUnit(), getContext()));
                        return;
                    }
                    Float f=(float) ((float) Math.round(manageValue(mDraftmargin)*100.0)/100.0);
                    setToTalDraft(Utility.depthMeter(f));
                    mSmartRoutingManager.setDepthMargin(Utility.depthMeter(f));

                } else {
                    // Gaining focus empties the field so a new number is typed without the unit.
                    // Leaving it empty shows the stored value again.
                    mDraftmargin.getText().clear();
                }
            }
        });

        mDraftmargin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next and Go all commit the value. Unlike the focus path, the field is then
                // rewritten with its unit.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    Float f = (float) ((float) Math.round(manageValue(mDraftmargin) *100.0)/100.0);
                    setToTalDraft(Utility.depthMeter(f));
                    // Format with metric or imperial
                    mDraftmargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Utility.depthMeter(f)) + " " + Utility.depthStringUnit(), getContext()));
                    mSmartRoutingManager.setDepthMargin(Utility.depthMeter(f));
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs. If that moves focus away, the focus listener parses the formatted
                // text again; manageValue drops the unit.
                return false;
            }
        });

        mHeightMargin.clearFocus();
        SmartRoutingManager.mHeight.observe(getViewLifecycleOwner(), aFloat -> {

        });

        mHeightMargin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same flow as the draft field, but rounded to one decimal, e.g. 2.37 → 23.7 → 24
                // → 2.4.
                if (!hasFocus) {
                    if (mHeightMargin.getText().length() == 0) {
                        mHeightMargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(SmartRoutingManager.mHeight.getValue()) + " " + Utility.depthStringUnit(), getContext()));
                        return;
                    }
                    Float f=(float) ((float) Math.round(manageValue(mHeightMargin)*10.0)/10.0);
                    setToTalHeight(Utility.depthMeter(f));
                    mSmartRoutingManager.setHeightMargin(Utility.depthMeter(f));

                } else {
                    mHeightMargin.getText().clear();
                }
            }
        });

        mHeightMargin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    Float f = (float) ((float) Math.round(manageValue(mHeightMargin) *10.0)/10.0);
                    setToTalHeight(Utility.depthMeter(f));
                    mSmartRoutingManager.setHeightMargin(Utility.depthMeter(f));
                    mHeightMargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(Utility.depthMeter(f)) + " " + Utility.depthStringUnit(), getContext()));
                }
                return false;
            }
        });
        // Initial draft margin is rounded to two decimals and height margin to one, e.g. 1.26 → 12.6
        // → 13 → 1.3. They are shown as stored, without Utility.depthMeter.
        draftMargin = (float) ((float) Math.round(SmartRoutingManager.mDraft.getValue()*100.0)/100.0);
        heightMargin = (float) ((float) Math.round(SmartRoutingManager.mHeight.getValue()*10.0)/10.0);
        // Height is shown with the depth unit, the same unit the draft uses.
        mHeightMargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(heightMargin) + " " + Utility.depthStringUnit(), getContext()));


        mDraftmargin.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(draftMargin) + " " + Utility.depthStringUnit(), getContext()));

        // Totals are first computed from the rounded stored margins, with no conversion.
        setToTalHeight(heightMargin);
        setToTalDraft(draftMargin);

        // Sets the starting enabled state from the main switch, which was already restored from
        // preferences above.
        setViewTreeEnabled(ll_main_contenitor,sw_enable.isChecked());
        return v;
    }

    /**
     * Adds the margin to the own boat's draft for the total label, e.g. draft 1.5 plus margin 0.3
     * shows 1.8 in the current depth unit.
     */
    private void setToTalDraft(Float f){
        Float floatF = Float.valueOf(Friend.mySelf(getContext()).getBoatDraft()) + f;
        tv_totalDraft.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(floatF) + " " + Utility.depthStringUnit(), getContext()));
    }
    /**
     * Same sum for height: boat height plus height margin.
     */
    private void setToTalHeight(Float f){
        Float floatHHeight = Float.valueOf(Friend.mySelf(getContext()).getBoatHeight()) + f;
        tv_totalheight.setText(Utility.spannableStringForUnits(Utility.depthStringNumber(floatHHeight) + " " + Utility.depthStringUnit(), getContext()));
    }

    /**
     * Returns 0 for an empty field. Otherwise it keeps only the text before the first space, which
     * drops a shown unit, e.g. "1,25 m" → "1,25" → "1.25" → 1.25, so a comma decimal separator is
     * accepted. A text that does not parse shows a toast and also gives 0, which callers then
     * store as the margin.
     */
    private Float manageValue(EditText et){
        Float val = 0.0f;
        if(et.getText().toString().length() > 0) {
            String textValue = et.getText().toString().replaceAll(" .*","");
            try {
                val = Float.parseFloat(textValue.replace(",","."));
            } catch (Exception e) {
                Toast.makeText(getActivity(), com.ixvimex.R.string.not_a_number, Toast.LENGTH_LONG).show();
            }
        }
        return val;
    }

    private void updateUi(Boolean aBoolean){
        Log.v("Smartrouting", "UpdateUi: "+aBoolean);
        // The overlay uses GONE rather than INVISIBLE, so it takes no space and stops catching
        // touches when hidden.
        if(aBoolean){
            calculatingView_fl.setVisibility(View.VISIBLE);
        }else{
            calculatingView_fl.setVisibility(View.GONE);
        }

    }

    /**
     * Restyles every tab of the host from its current selection, so it must run again after the
     * selected tab changes. The selected tab gets white text and the others the theme text colour;
     * both use the same background selector. The font, 12 sp size, no caps and single line are
     * applied to every tab each time.
     */
    private void updateTabStyles(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            TextView title = tab.findViewById(android.R.id.title);

            // Check if the tab is selected
            if (tab.isSelected()) {
                // Apply styles for selected tab
                tab.setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                title.setTextColor(Color.WHITE);
            } else {

                // Apply styles for unselected tab
                tab.setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                title.setTextColor(getResources().getColor(mColorTextResID,null));
            }
            title.setTypeface(getContext().getResources().getFont(R.font.montserrat_medium));
            title.setTextSize(12);
            title.setAllCaps(false);
            title.setMaxLines(1);

        }
    }
    /**
     * The remove is committed and, when the activity is not finished, the back stack is popped as
     * well. Both are queued on the fragment manager rather than run at once.
     */
    private void closeMyFragment(boolean finish_activity) {
        // remove this fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        if (finish_activity) {
            // close calling activity
            getActivity().finish();
        } else {
            // remove from backstack
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }

    /**
     * The broadcast carries no extras, so receivers must read the new enabled state from
     * elsewhere.
     */
    private void sendEnableSmartRoutingFunction() {
        Intent MessageToMain = new Intent("routemanager_enable_toogle2");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(MessageToMain);

    }

    /**
     * Works depth first: children are changed before their parent. A disabled view gets 0.8 alpha
     * and a touch listener that consumes every event. Enabling removes any touch listener set on
     * the view, not only the one set here.
     */
    private void setViewTreeEnabled(View view, boolean enable){
        if(view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for(int i = 0; i < vg.getChildCount(); i++){
                setViewTreeEnabled(vg.getChildAt(i), enable);
            }
        }
        view.setEnabled(enable);
        view.setAlpha(enable ? 1.0f : 0.8f);
        if (!enable) {
            view.setOnTouchListener((v, event) -> true);
        } else {
            view.setOnTouchListener(null);
        }
        // Tab indicators are reached through the TabWidget and enabled or blocked one by one,
        // alongside the recursive pass.
        if(view instanceof TabHost){
            TabHost th = (TabHost)view;
            TabWidget tabWidget = th.getTabWidget();
            for(int i = 0;i<tabWidget.getTabCount();i++){
                tabWidget.getChildAt(i).setEnabled(enable);
                if (!enable) {
                    tabWidget.getChildAt(i).setOnTouchListener((v, event) -> true);
                } else {
                    tabWidget.getChildAt(i).setOnTouchListener(null);
                }
            }
        }

    }

    /**
     * Sent only from the back button when not opened from global settings, as a local broadcast
     * with no extras.
     */
    private void sendMainMenuClosedAction(){

        Intent MessageToMain = new Intent("Gec_Event_Mainmenuclosed");

        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(MessageToMain);

    }
}
