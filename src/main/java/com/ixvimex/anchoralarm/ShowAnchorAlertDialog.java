/*
 * Shows the anchor alarm that is currently active and lets the user stop it. onCreate makes the
 * window show over the lock screen and keep the screen on, and finishes at once when no alarm is
 * active. Otherwise it fills in the message, wires dismiss and registers the stop receiver.
 * onDestroy unregisters that receiver.
 */
package com.ixvimex.anchoralarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.R;

/**
 * Alarm screen the map starts when an anchor alarm fires (or on resume while one is set). It
 * shows which alarm fired, over the lock screen; the dismiss button stops that alarm (its sound,
 * R.raw.anchor_alarm, is played by AudioController from AnchorAlarmManager). It closes by itself
 * when the alarm is stopped elsewhere ("Gec_Event_AAStopAlarm").
 */
public class ShowAnchorAlertDialog extends Activity {

    /**
     * Closes the screen whenever the stop broadcast arrives, whatever the alarm type.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1), so older devices
        // get only the keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.anchor_alert_dialog);

        AnchorAlarmManager manager = AnchorAlarmManager.get();
        // A missing manager or type NO leaves nothing to show; finishing here also skips the
        // receiver registration below.
        if (manager == null || manager.alarmType() == AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_anchoralert_message)).setText(describe(manager.alarmType()));
        findViewById(R.id.button_anchoralert_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is read again at click time, so the alarm that is active at that moment
                // is the one stopped.
                AnchorAlarmManager.get().stopAnchorAlarm(AnchorAlarmManager.get().alarmType());
                finish();
            }
        });
        // Registered last, and only on the path where an alarm is shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStopReceiver, new IntentFilter("Gec_Event_AAStopAlarm"));
    }

    /**
     * Maps each alarm type to its message; any type not listed here gets the generic alarm-started
     * text.
     */
    private String describe(AnchorAlarmManager.AnchorAlarmType type) {
        switch (type) {
            case AnchorAlarmTypeGPS:
                return getString(R.string.aa_warning_badsignalalarmdescr);
            case AnchorAlarmTypeBattery:
                return getString(R.string.aa_warning_lowbatteryalarmdescr);
            case AnchorAlarmTypeAnchor:
                return getString(R.string.aa_warning_distancealarmdescr);
            default:
                return getString(R.string.aa_alarmstarted);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopReceiver);
        super.onDestroy();
    }
}
