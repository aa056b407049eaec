package com.ixvimex.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvimex.anchoralarm.AnchorAlarmManager;

/**
 * Battery watch for the anchor alarm: while enabled (anchor watch on), a low-battery broadcast
 * fires the battery alarm when that alarm is switched on. Registered at run time on the
 * application context, so no manifest entry is needed.
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryStatusReceiver";
    private static BatteryStatusReceiver sReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "battery event " + intent.getAction());
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            AnchorAlarmManager manager = AnchorAlarmManager.get();
            if (manager != null && manager.anchorActive() && manager.alarmBatteryActive())
                manager.fireAnchorAlarm(AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeBattery);
        }
    }

    public static synchronized void enableBatteryCheck(Context context) {
        if (sReceiver != null)
            return;
        sReceiver = new BatteryStatusReceiver();
        context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    public static synchronized void disableBatteryCheck(Context context) {
        if (sReceiver == null)
            return;
        context.getApplicationContext().unregisterReceiver(sReceiver);
        sReceiver = null;
    }
}
