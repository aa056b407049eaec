/*
 * Binds the Waterway Guide settings layout to shared preferences and to the process-wide
 * WGServerManager. Switches and the seek bar write their pref and broadcast "Gec_Event_WGChanged"
 * through sendChanged. The download, update and delete buttons call the manager. While the
 * fragment is resumed, a self-reposting Runnable on the main thread Handler calls refreshStatus
 * every 500 ms, so the status label follows a running job. The loop starts in onResume and is
 * removed in onPause.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.wg.WGServerManager;

/**
 * Waterway Guide settings (opened from GlobalSettingsFragment), modelled on ACSettingsFragment:
 * showing the layer (pref wg_show; the first time it downloads and imports the data through
 * WGServerManager), the progress of a running download or import, the update mode (pref wg_update:
 * Never, WiFi, Always) with an update now, deleting the data, the kinds shown (wgmarinashow,
 * wganchorageshow, wgdockshow, wgbridgeshow, wglockshow, wgnavalertshow), names (draw_wgmarkernames)
 * and icon size (wgIconSize). Map-side changes are broadcast as "Gec_Event_WGChanged".
 */
public class WGSettingsFragment extends Fragment {

    /**
     * Shared app preferences, opened in onCreateView before any listener can run.
     */
    private SharedPreferences mPrefs;
    /**
     * Kept as a field so that the delete button and the network check can switch the layer off.
     */
    private Switch mShow;
    private TextView mStatus;
    /**
     * Created on the thread that constructs the fragment, so mRefresh runs on that thread and may
     * touch views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posts itself again after each run. Only removeCallbacks in onPause ends the loop, which
     * would otherwise keep running after the fragment leaves the screen.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_wg, container, false);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        v.findViewById(R.id.ib_wg_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mStatus = (TextView) v.findViewById(R.id.tv_wg_status);

        mShow = (Switch) v.findViewById(R.id.sw_wg_show);
        mShow.setChecked(mPrefs.getBoolean("wg_show", false));
        mShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // A download starts only when the switch is turned on, no data is ready and no job
                // is running. In every other case only the pref changes.
                if (checked && !WGServerManager.get().dataReady() && !WGServerManager.get().running()) {
                    if (!NetworkStatusReceiver.isNetworkAvailable()) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.network_alert_title)
                                .setMessage(R.string.ac_internet).setPositiveButton(R.string.ok, null).show();
                        // setChecked(false) calls this listener again with checked false, which
                        // stores wg_show false and broadcasts. The return then skips the rest of
                        // the call that had checked true.
                        mShow.setChecked(false);
                        return;
                    }
                    // The download is only started here. wg_show is stored true right away, before
                    // the data exists.
                    WGServerManager.get().updateWaterwayGuide();
                }
                mPrefs.edit().putBoolean("wg_show", checked).apply();
                sendChanged();
            }
        });

        RadioGroup update = (RadioGroup) v.findViewById(R.id.rg_wg_update);
        String mode = mPrefs.getString("wg_update", "Never");
        // Any stored value other than "WiFi" or "Always" selects Never.
        update.check(mode.equals("WiFi") ? R.id.rb_wg_wifi : mode.equals("Always") ? R.id.rb_wg_always : R.id.rb_wg_never);
        update.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the mode string only. No broadcast is sent, because the mode does not
                // change the map.
                mPrefs.edit().putString("wg_update", checkedId == R.id.rb_wg_wifi ? "WiFi" : checkedId == R.id.rb_wg_always ? "Always" : "Never").apply();
            }
        });

        v.findViewById(R.id.bt_wg_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network an alert is shown, and with a job already running nothing
                // happens. So a tap never starts a second job.
                if (!NetworkStatusReceiver.isNetworkAvailable()) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.network_alert_title)
                            .setMessage(R.string.ac_internet).setPositiveButton(R.string.ok, null).show();
                } else if (!WGServerManager.get().running()) {
                    WGServerManager.get().updateWaterwayGuide();
                }
            }
        });
        v.findViewById(R.id.bt_wg_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a job is running.
                if (WGServerManager.get().running()) return;
                // setChecked(false) fires the show listener, which stores wg_show false and
                // broadcasts once. The delete then sends a second broadcast below.
                mShow.setChecked(false);
                WGServerManager.get().deleteWaterwayGuide();
                sendChanged();
            }
        });

        // The six kind filters default to shown. Marker names default to hidden.
        bindPref(v, R.id.sw_wg_marina, "wgmarinashow", true);
        bindPref(v, R.id.sw_wg_anchorage, "wganchorageshow", true);
        bindPref(v, R.id.sw_wg_freedock, "wgdockshow", true);
        bindPref(v, R.id.sw_wg_bridge, "wgbridgeshow", true);
        bindPref(v, R.id.sw_wg_lock, "wglockshow", true);
        bindPref(v, R.id.sw_wg_navalert, "wgnavalertshow", true);
        bindPref(v, R.id.sw_wg_names, "draw_wgmarkernames", false);

        SeekBar size = (SeekBar) v.findViewById(R.id.sb_wg_iconsize);
        // Progress ranges from 0 to 80, and the stored size starts at the user-data marker width
        // default.
        size.setMax(80);
        size.setProgress(mPrefs.getInt("wgIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written only when the drag ends, so a drag gives one pref write and one
                // broadcast instead of one per step.
                mPrefs.edit().putInt("wgIconSize", seekBar.getProgress()).apply();
                sendChanged();
            }
        });
        refreshStatus();
        return v;
    }

    /**
     * Sets a switch from pref key, falling back to def when unset, then attaches a listener that
     * stores the new state and broadcasts. Setting the state before attaching the listener keeps
     * creation from firing it.
     */
    private void bindPref(View root, int id, final String key, boolean def) {
        Switch sw = (Switch) root.findViewById(id);
        sw.setChecked(mPrefs.getBoolean(key, def));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                mPrefs.edit().putBoolean(key, checked).apply();
                sendChanged();
            }
        });
    }

    /**
     * Checks run in a fixed order: import or database update first, then a running download, then
     * a completed job, and otherwise dashes. A job that is both running and importing therefore
     * shows the import text with the count.
     */
    private void refreshStatus() {
        WGServerManager wg = WGServerManager.get();
        if (wg.importing() || wg.updatingDB()) {
            // processedObject is a static count on WGServerManager, shown after the stage word.
            mStatus.setText(getString(wg.importing() ? R.string.importing : R.string.updating) + " " + WGServerManager.processedObject);
        } else if (wg.running()) {
            mStatus.setText(R.string.downloading);
        } else if (wg.completed()) {
            // wg_time is stored in seconds, and formatDateTime needs milliseconds, hence × 1000.
            // For example, 1,000 s becomes 1,000,000 ms.
            mStatus.setText(DateUtils.formatDateTime(getActivity(), mPrefs.getLong("wg_time", 0) * 1000,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            mStatus.setText("- - -");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one refresh at once, and from then on every 500 ms through mRefresh.
        mHandler.post(mRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop so that no refresh runs while the fragment is paused.
        mHandler.removeCallbacks(mRefresh);
    }

    /**
     * Local broadcast within the process. Uses getActivity, so it may only be sent while the
     * fragment is attached.
     */
    private void sendChanged() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Gec_Event_WGChanged"));
    }
}
