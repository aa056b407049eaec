/*
 * Builds a settings screen with five three-tab selectors (Never, WiFi, Always), one per kind of
 * automatic update. Each selector reads its starting tab from the app's private SharedPreferences
 * and writes the chosen tab tag back under its own key. onCreate opens the preferences, resolves
 * the text colour used for unselected tabs and registers a local broadcast receiver. onCreateView
 * builds every TabHost, and refreshUI needs all of them in place because it restyles the tabs,
 * hides or greys out selectors, and runs again after each tab change and each received broadcast.
 * Changing the charts mode also restarts tile downloads, and changing the PF mode also hands the
 * mode to the account folder manager.
 */
package com.ixvimex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.tileprovider.TListToDownload;
import com.ixvimex.tileprovider.TileToDownload;

public class AutomaticUpdatesSettingsFragment extends Fragment {

    private static final String TAG = "AutomaticUpdatesFragment";

    /**
     * Selector for the USCG update mode; tab indexes 0, 1 and 2 carry the tags Never, WiFi and
     * Always, and the tag itself is the value stored in preferences.
     */
    private TabHost mUpdateUscg_th;
    private TabHost mUpdateAC_th;
    private TabHost mUpdateWG_th;
    private TabHost mUpdatePF_th;
    private ImageButton mBackButton;
    /**
     * Colour resource id looked up by the name text_color in the host package at runtime;
     * refreshUI uses it for every tab title that is not selected and for enabled labels.
     */
    private int mColorButtonsResID;
    private LinearLayout mAutoUpdateUscg_ll;
    private TextView mUpdateUscg_tv;
    private TextView mUpdateAC_tv;
    private TextView mUpdateWG_tv;
    /**
     * Private preferences holding each selector's mode under map_update, USCGUpdate, Never,
     * wg_update and pf_update, plus the USCGEnabled, ac_show and wg_show flags that refreshUI
     * reads.
     */
    private SharedPreferences mPrefs;
    /**
     * Container that refreshUI hides, together with the USCG, AC and WG rows, for one app type.
     */
    private LinearLayout mConatinerAquaMap_ll;
    private TabHost mUpdateCharts_th;

    /**
     * Removes this fragment in its own transaction, then either finishes the host activity or pops
     * the back stack. Both callers in this class pass false. commit only schedules the removal, so
     * it is still pending when popBackStack is queued.
     */
    private void closeMyFragment(boolean finishMyActivity) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this).commit();
        if (finishMyActivity) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same file and mode on every call, so values written here are seen by any other code that
        // opens this preferences name.
        mPrefs = getActivity().getSharedPreferences(
                "com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        // Resolved by name instead of through R, so the colour comes from whichever package the
        // activity runs as.
        mColorButtonsResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());

        // The receiver is registered once here, in onCreate, and removed in onDestroy. It can only
        // fire while this fragment is alive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("Gec_Event_USCGDownload"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings_autoupdates, parent, false);

        mBackButton = (ImageButton) v.findViewById(R.id.ib_autoupdateback);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        mConatinerAquaMap_ll = (LinearLayout) v.findViewById(R.id.ll_containerAquaMap);

        // Update mode for map chart tiles; it is the only selector whose change restarts tile
        // downloads.
        mUpdateCharts_th = (TabHost) v.findViewById(R.id.th_autoupdate_charts_updateOption);

        // A TabHost taken from a layout with findViewById must have setup() called before any
        // addTab, or adding tabs fails.
        mUpdateCharts_th.setup();
        // Tab tags double as stored preference values, so the Never, WiFi, Always order must stay
        // in step with the index mapping below.
        TabHost.TabSpec spec = mUpdateCharts_th.newTabSpec("Never");
        spec.setContent(R.id.ll_autoupdate_charts_never);
        spec.setIndicator(getString(R.string.never));
        mUpdateCharts_th.addTab(spec);
        spec = mUpdateCharts_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_autoupdate_charts_wifi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdateCharts_th.addTab(spec);
        spec = mUpdateCharts_th.newTabSpec("Always");
        spec.setContent(R.id.ll_autoupdate_charts_always);
        spec.setIndicator(getString(R.string.always));
        mUpdateCharts_th.addTab(spec);

        // A missing key gives Never, which selects tab 0. Any stored value other than Never or
        // WiFi, including an unrecognised one, falls to tab 2 (Always).
        String updateMode = mPrefs.getString("map_update", "Never");
        if (updateMode.equals("Never")) {
            mUpdateCharts_th.setCurrentTab(0);
        } else {
            if (updateMode.equals("WiFi")) {
                mUpdateCharts_th.setCurrentTab(1);
            } else {  //Always
                mUpdateCharts_th.setCurrentTab(2);
            }
        }

        // Compacts the default indicators so all three labels fit: no padding, and 12sp
        // single-line titles without forced capitals.
        for (int i = 0; i < mUpdateCharts_th.getTabWidget().getChildCount(); i++) {
            mUpdateCharts_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView)mUpdateCharts_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        // The listener is attached only after setCurrentTab, so the initial selection neither
        // writes preferences nor restarts downloads.
        mUpdateCharts_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // getCurrentTabTag already returns the new tab, so tapping the second tab stores
                // WiFi. apply writes to disk in the background and updates the in-memory value at
                // once.
                mPrefs.edit().putString("map_update", mUpdateCharts_th.getCurrentTabTag()).apply();
                // restart the tile downloads with the new update mode
                TileToDownload.stopAllDownloads(true);
                TListToDownload.checkAndUpdateDbTiles(false);
                // Recolours the tabs so the newly selected title turns white.
                refreshUI();
            }

        });

        mUpdateUscg_tv = (TextView) v.findViewById(R.id.tv_autoupdate_uscg);

        mAutoUpdateUscg_ll = (LinearLayout) v.findViewById(R.id.ll_autoupdate_uscg);

        mUpdateUscg_th = (TabHost) v.findViewById(R.id.th_autoupdate_uscg_updateOption);

        mUpdateUscg_th.setup();
        spec = mUpdateUscg_th.newTabSpec("Never");
        spec.setContent(R.id.ll_autoupdate_uscg_never);
        spec.setIndicator(getString(R.string.never));
        mUpdateUscg_th.addTab(spec);
        spec = mUpdateUscg_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_autoupdate_uscg_wifi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdateUscg_th.addTab(spec);
        spec = mUpdateUscg_th.newTabSpec("Always");
        spec.setContent(R.id.ll_autoupdate_uscg_always);
        spec.setIndicator(getString(R.string.always));
        mUpdateUscg_th.addTab(spec);

        // USCG mode lives under USCGUpdate and uses the same fallback rule as the charts selector.
        updateMode = mPrefs.getString("USCGUpdate", "Never");
        if (updateMode.equals("Never")) {
            mUpdateUscg_th.setCurrentTab(0);
        } else {
            if (updateMode.equals("WiFi")) {
                mUpdateUscg_th.setCurrentTab(1);
            } else {  //Always
                mUpdateUscg_th.setCurrentTab(2);
            }
        }

        for (int i = 0; i < mUpdateUscg_th.getTabWidget().getChildCount(); i++) {
            mUpdateUscg_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView)mUpdateUscg_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        // Unlike the charts selector, a change here only stores the mode and restyles the tabs.
        mUpdateUscg_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                mPrefs.edit().putString("USCGUpdate", mUpdateUscg_th.getCurrentTabTag()).apply();
                refreshUI();
            }

        });

        mUpdateAC_tv = (TextView) v.findViewById(R.id.tv_autoupdate_ac);

        mUpdateAC_th = (TabHost) v.findViewById(R.id.th_autoupdate_ac_updateOption);

        mUpdateAC_th.setup();
        spec = mUpdateAC_th.newTabSpec("Never");
        spec.setContent(R.id.ll_autoupdate_ac_never);
        spec.setIndicator(getString(R.string.never));
        mUpdateAC_th.addTab(spec);
        spec = mUpdateAC_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_autoupdate_ac_wifi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdateAC_th.addTab(spec);
        spec = mUpdateAC_th.newTabSpec("Always");
        spec.setContent(R.id.ll_autoupdate_ac_always);
        spec.setIndicator(getString(R.string.always));
        mUpdateAC_th.addTab(spec);

        // The AC mode is read from, and written below to, the preference key Never, with Never
        // also as the default.
        updateMode = mPrefs.getString("Never", "Never");
        if (updateMode.equals("Never")) {
            mUpdateAC_th.setCurrentTab(0);
        } else {
            if (updateMode.equals("WiFi")) {
                mUpdateAC_th.setCurrentTab(1);
            } else {  //Always
                mUpdateAC_th.setCurrentTab(2);
            }
        }

        for (int i = 0; i < mUpdateAC_th.getTabWidget().getChildCount(); i++) {
            mUpdateAC_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView)mUpdateAC_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        mUpdateAC_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Stores under the same key Never that the initial tab was read from.
                mPrefs.edit().putString("Never", mUpdateAC_th.getCurrentTabTag()).apply();
                refreshUI();
            }
        });

        mUpdateWG_tv = (TextView) v.findViewById(R.id.tv_autoupdate_wg);

        mUpdateWG_th = (TabHost) v.findViewById(R.id.th_autoupdate_wg_updateOption);

        mUpdateWG_th.setup();
        spec = mUpdateWG_th.newTabSpec("Never");
        spec.setContent(R.id.ll_autoupdate_wg_never);
        spec.setIndicator(getString(R.string.never));
        mUpdateWG_th.addTab(spec);
        spec = mUpdateWG_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_autoupdate_wg_wifi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdateWG_th.addTab(spec);
        spec = mUpdateWG_th.newTabSpec("Always");
        spec.setContent(R.id.ll_autoupdate_wg_always);
        spec.setIndicator(getString(R.string.always));
        mUpdateWG_th.addTab(spec);

        // WG mode lives under wg_update, with Never as the default.
        updateMode = mPrefs.getString("wg_update", "Never");
        if (updateMode.equals("Never")) {
            mUpdateWG_th.setCurrentTab(0);
        } else {
            if (updateMode.equals("WiFi")) {
                mUpdateWG_th.setCurrentTab(1);
            } else {  //Always
                mUpdateWG_th.setCurrentTab(2);
            }
        }

        for (int i = 0; i < mUpdateWG_th.getTabWidget().getChildCount(); i++) {
            mUpdateWG_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView)mUpdateWG_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        mUpdateWG_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                mPrefs.edit().putString("wg_update", mUpdateWG_th.getCurrentTabTag()).apply();
                refreshUI();
            }
        });
        
        // PF has no label field and no visibility or enable flag, so refreshUI styles it in every
        // case.
        mUpdatePF_th = (TabHost) v.findViewById(R.id.th_autoupdate_pf_updateOption);

        mUpdatePF_th.setup();
        spec = mUpdatePF_th.newTabSpec("Never");
        spec.setContent(R.id.ll_autoupdate_pf_never);
        spec.setIndicator(getString(R.string.never));
        mUpdatePF_th.addTab(spec);
        spec = mUpdatePF_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_autoupdate_pf_wifi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdatePF_th.addTab(spec);
        spec = mUpdatePF_th.newTabSpec("Always");
        spec.setContent(R.id.ll_autoupdate_pf_always);
        spec.setIndicator(getString(R.string.always));
        mUpdatePF_th.addTab(spec);

        updateMode = mPrefs.getString("pf_update", "Never");
        if (updateMode.equals("Never")) {
            mUpdatePF_th.setCurrentTab(0);
        } else {
            if (updateMode.equals("WiFi")) {
                mUpdatePF_th.setCurrentTab(1);
            } else {  //Always
                mUpdatePF_th.setCurrentTab(2);
            }
        }

        for (int i = 0; i < mUpdatePF_th.getTabWidget().getChildCount(); i++) {
            mUpdatePF_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView tv = (TextView)mUpdatePF_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        mUpdatePF_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                mPrefs.edit().putString("pf_update", mUpdatePF_th.getCurrentTabTag()).apply();
                // After storing the tag, also passes it to the account folder manager singleton,
                // so the manager receives Never, WiFi or Always.
                GECAccountFolderManager.get().setUpdateMode(mUpdatePF_th.getCurrentTabTag());
                refreshUI();
            }
        });

        // First styling pass. It must come after every TabHost above is built and has its tabs,
        // because refreshUI indexes into each one's tab widget.
        refreshUI();

        return v;
    }

    /**
     * Restyles the selectors. Every tab gets a fresh tab_bg_selector drawable and text_color
     * title, then the current tab's title turns white. It also reads the USCGEnabled, ac_show and
     * wg_show flags (default false) on each call, so it reflects their values whenever it runs. It
     * needs the fragment attached, because it calls getContext and getResources.
     */
    private void refreshUI() {

        for (int i = 0; i < mUpdateCharts_th.getTabWidget().getChildCount(); i++) {
            mUpdateCharts_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tv = (TextView)mUpdateCharts_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
        }
        // Marks the selected tab. For example, with map_update set to WiFi, tab 1's title becomes
        // white while tabs 0 and 2 keep text_color.
        mUpdateCharts_th.getTabWidget().getChildAt(mUpdateCharts_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tv = (TextView)mUpdateCharts_th.getTabWidget().getChildAt(mUpdateCharts_th.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);

        // For this app type the USCG, WG and AC selectors, their labels and the container are
        // hidden, and their styling and enable state are skipped. The charts and PF selectors are
        // styled either way.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mConatinerAquaMap_ll.setVisibility(View.GONE);
            mUpdateUscg_th.setVisibility(View.GONE);
            mUpdateWG_th.setVisibility(View.GONE);
            mUpdateAC_th.setVisibility(View.GONE);
            mUpdateUscg_tv.setVisibility(View.GONE);
            mUpdateAC_tv.setVisibility(View.GONE);
            mUpdateWG_tv.setVisibility(View.GONE);
        } else {

            for (int i = 0; i < mUpdateUscg_th.getTabWidget().getChildCount(); i++) {
                mUpdateUscg_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                tv = (TextView) mUpdateUscg_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
            }
            mUpdateUscg_th.getTabWidget().getChildAt(mUpdateUscg_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            tv = (TextView) mUpdateUscg_th.getTabWidget().getChildAt(mUpdateUscg_th.getCurrentTab()).findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);

            // With the flag off, the stored mode is kept but the selector turns half transparent
            // with a grey label. Its tab widget is also disabled, which disables its tabs so taps
            // cannot change the mode.
            if (mPrefs.getBoolean("USCGEnabled", false)) {
                mUpdateUscg_tv.setTextColor(getResources().getColor(mColorButtonsResID));
                mUpdateUscg_th.setEnabled(true);
                mUpdateUscg_th.getTabWidget().setEnabled(true);
                mUpdateUscg_th.setAlpha(1.0f);
            } else {
                mUpdateUscg_tv.setTextColor(Color.GRAY);
                mUpdateUscg_th.setEnabled(false);
                mUpdateUscg_th.getTabWidget().setEnabled(false);
                mUpdateUscg_th.setAlpha(0.5f);
            }

            for (int i = 0; i < mUpdateAC_th.getTabWidget().getChildCount(); i++) {
                mUpdateAC_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                tv = (TextView) mUpdateAC_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
            }
            mUpdateAC_th.getTabWidget().getChildAt(mUpdateAC_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            tv = (TextView) mUpdateAC_th.getTabWidget().getChildAt(mUpdateAC_th.getCurrentTab()).findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);

            // Same enable rule as USCG, driven by ac_show.
            if (mPrefs.getBoolean("ac_show", false)) {
                mUpdateAC_tv.setTextColor(getResources().getColor(mColorButtonsResID));
                mUpdateAC_th.setEnabled(true);
                mUpdateAC_th.getTabWidget().setEnabled(true);
                mUpdateAC_th.setAlpha(1.0f);
            } else {
                mUpdateAC_tv.setTextColor(Color.GRAY);
                mUpdateAC_th.setEnabled(false);
                mUpdateAC_th.getTabWidget().setEnabled(false);
                mUpdateAC_th.setAlpha(0.5f);
            }

            for (int i = 0; i < mUpdateWG_th.getTabWidget().getChildCount(); i++) {
                mUpdateWG_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                tv = (TextView) mUpdateWG_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
            }
            mUpdateWG_th.getTabWidget().getChildAt(mUpdateWG_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            tv = (TextView) mUpdateWG_th.getTabWidget().getChildAt(mUpdateWG_th.getCurrentTab()).findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);

            // Same enable rule, driven by wg_show.
            if (mPrefs.getBoolean("wg_show", false)) {
                mUpdateWG_tv.setTextColor(getResources().getColor(mColorButtonsResID));
                mUpdateWG_th.setEnabled(true);
                mUpdateWG_th.getTabWidget().setEnabled(true);
                mUpdateWG_th.setAlpha(1.0f);
            } else {
                mUpdateWG_tv.setTextColor(Color.GRAY);
                mUpdateWG_th.setEnabled(false);
                mUpdateWG_th.getTabWidget().setEnabled(false);
                mUpdateWG_th.setAlpha(0.5f);
            }
        }

        // PF styling sits outside the app-type branch, so it runs for every app type.
        for (int i = 0; i < mUpdatePF_th.getTabWidget().getChildCount(); i++) {
            mUpdatePF_th.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            tv = (TextView)mUpdatePF_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
        }
        mUpdatePF_th.getTabWidget().getChildAt(mUpdatePF_th.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        tv = (TextView)mUpdatePF_th.getTabWidget().getChildAt(mUpdatePF_th.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);

    }

    /**
     * Fragment has no back-press callback of its own, so the host activity must call this for the
     * back key to close the screen through the back stack.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    /*
     * Listens to whatever messages it receives locally: Gec_Event_USCGDownload
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Only the USCG download event is handled. It re-runs refreshUI, so the styling and
            // the USCGEnabled check are redone when that event arrives.
            switch (intentAction) {
                case "Gec_Event_USCGDownload":
                    refreshUI();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it, the process-wide
        // LocalBroadcastManager would keep a reference to the receiver and to this fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }


}
