/*
 * Answers whether a network is connected, and of which kind, by reading the active NetworkInfo
 * from ConnectivityManager. All three tests go through activeNetwork. It turns a null context or a
 * missing service into null, and each test then returns false. isNetworkAvailable uses the
 * application context from ApplicationContextProvider, while the other two use the caller's
 * context. disableNetworkCheck stops broadcasts from reaching the receiver by changing the
 * component's enabled state in PackageManager.
 */
package com.ixvimex.support;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;

/**
 * Network state: the static tests read the ConnectivityManager. The receiver (declared in the
 * manifest for android.net.conn.CONNECTIVITY_CHANGE) logs changes; disableNetworkCheck switches
 * the component off once a server task has the network in hand.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "network available: " + isNetworkAvailable());
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork(ApplicationContextProvider.getContext());
        // isConnected is false while a link is still connecting, so such a link counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Ethernet counts as Wi-Fi here.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean is3GAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void disableNetworkCheck(Context context) {
        if (context == null)
            return;
        try {
            // DONT_KILL_APP keeps the running process alive while the component state changes. The
            // state is persisted by PackageManager, so the receiver stays off after a restart
            // until it is enabled again.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, NetworkStatusReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            // the receiver is not declared in the manifest: nothing to switch off
            Log.w(TAG, "receiver not declared: " + e.getMessage());
        }
    }
}
