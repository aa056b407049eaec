/*
 * Binds each control of the USCG settings layout to a value in the app's shared preferences file,
 * either directly or through CGDatabaseHelper setters. In onCreateView each control is first set
 * from its stored value and only then gets its listener. Changes that affect what the map draws
 * end in sendChanged, a local broadcast that receivers in the same process pick up. The update
 * mode is only stored and sends no broadcast. Update now asks the helper to download again.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.CGDatabaseHelper;

/**
 * Settings of the US Coast Guard local notices (opened from GlobalSettingsFragment): enabling the
 * data (download of the notices database, pref USCGEnabled, which the display switch of the
 * settings screen requires), USCG buoys and NOAA buoys (prefs USCGBuoy, USCGNoaa: 0 shown, 2 left
 * out), the update mode (pref USCGUpdate: Never, WiFi, Always), an update now, and the display of
 * each notices source on the map, in the map-tap list and in the search (its display pref).
 */
public class UscgSettingsFragment extends Fragment {

    /**
     * Opened in onCreateView, so refreshLastUpdate and the listeners may only run after the view
     * has been created.
     */
    private SharedPreferences mPrefs;
    /**
     * Label that shows the date of the last notices download.
     */
    private TextView mLastUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_uscg, container, false);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        final CGDatabaseHelper cg = CGDatabaseHelper.get(getActivity());

        v.findViewById(R.id.ib_uscg_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mLastUpdate = (TextView) v.findViewById(R.id.tv_uscg_lastupdate);

        Switch enable = (Switch) v.findViewById(R.id.sw_uscg_enable);
        // The stored state is set before the listener is attached, so building the view does not
        // trigger a download, a delete or a broadcast.
        enable.setChecked(mPrefs.getBoolean("USCGEnabled", false));
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                cg.setUSCGEnabled(checked);
                // downloads the notices when enabled, deletes them when disabled
                cg.updateUSCGLNM(checked);
                // Besides the helper calls, the same on/off state is also kept under a second key,
                // CGData_on_off.
                mPrefs.edit().putBoolean("CGData_on_off", checked).apply();
                sendChanged();
            }
        });

        // shows and flags are parallel arrays: switch shows[i] stores pref flags[i]. For example,
        // index 1 binds sw_uscg_show_ccg to "CCGData". A new source needs an entry at the same
        // index in both arrays.
        int[] shows = {R.id.sw_uscg_show_uscg, R.id.sw_uscg_show_ccg, R.id.sw_uscg_show_frcg,
                R.id.sw_uscg_show_frreg, R.id.sw_uscg_show_dkcg, R.id.sw_uscg_show_auscg};
        String[] flags = {"USCGLnmDisplay", "CCGData", "FRCGDisplay", "FRREGDisplay", "DKCGDisplay", "AUSCGDisplay"};
        for (int i = 0; i < shows.length; i++) {
            // Copied into a final local so that each anonymous listener captures its own key and
            // not the loop index.
            final String flag = flags[i];
            Switch show = (Switch) v.findViewById(shows[i]);
            show.setChecked(mPrefs.getBoolean(flag, false));
            show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    mPrefs.edit().putBoolean(flag, checked).apply();
                    sendChanged();
                }
            });
        }

        Switch buoys = (Switch) v.findViewById(R.id.sw_uscg_buoys);
        buoys.setChecked(mPrefs.getBoolean("USCGBuoy", true));
        buoys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                cg.setUSCGDisplayBuoy(checked);
                sendChanged();
            }
        });

        Switch noaa = (Switch) v.findViewById(R.id.sw_uscg_noaa);
        // The pref is an int and not a boolean. The switch is on for any value other than 2, so an
        // unset pref (default 0) shows it on, and 2 shows it off.
        noaa.setChecked(mPrefs.getInt("USCGNoaa", 0) != 2);
        noaa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Maps the switch back to the two codes: on writes 0 and off writes 2.
                cg.setDisplayNOAABuoy(checked ? 0 : 2);
                sendChanged();
            }
        });

        RadioGroup update = (RadioGroup) v.findViewById(R.id.rg_uscg_update);
        String mode = mPrefs.getString("USCGUpdate", "Never");
        // Any stored string other than "WiFi" or "Always", including the default "Never", selects
        // the Never button.
        update.check(mode.equals("WiFi") ? R.id.rb_uscg_wifi : mode.equals("Always") ? R.id.rb_uscg_always : R.id.rb_uscg_never);
        update.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Inverse of the mapping above. Any id other than the WiFi or Always button is
                // stored as "Never".
                String newMode = checkedId == R.id.rb_uscg_wifi ? "WiFi" : checkedId == R.id.rb_uscg_always ? "Always" : "Never";
                mPrefs.edit().putString("USCGUpdate", newMode).apply();
            }
        });

        v.findViewById(R.id.bt_uscg_updatenow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the same helper call as turning the enable switch on. The state of that
                // switch is not checked first.
                cg.updateUSCGLNM(true);
            }
        });
        // The label is filled only here, from the pref as it stands when the view is created.
        refreshLastUpdate();
        return v;
    }

    private void refreshLastUpdate() {
        // 0 means no download is recorded, and the label shows dashes. Otherwise the value goes
        // straight to formatDateTime, which expects milliseconds since the epoch.
        long date = mPrefs.getLong("USCGdbDate", 0);
        mLastUpdate.setText(date == 0 ? "- - -" : DateUtils.formatDateTime(getActivity(), date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
    }

    private void sendChanged() {
        // The ADDRESS extra tells receivers of the shared "Gec_Event_USCGChanged" action which
        // setting changed. Because getActivity is used, this may only run while the fragment is
        // attached.
        Intent intent = new Intent("Gec_Event_USCGChanged");
        intent.putExtra("ADDRESS", "CG_ENABLE_DISPLAY");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
