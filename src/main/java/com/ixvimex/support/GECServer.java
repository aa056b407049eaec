/*
 * Keeps the signed-in account and the unlocked map areas and extras in a private SharedPreferences
 * file, syncs them with the app server, and answers entitlement queries for the rest of the app.
 * Entitlements are stored as comma-separated strings under two keys: store purchases under
 * in_app_purchased and server-granted apps under in_app_fromaccount. Most query methods reload
 * both keys into static fields before they match against them. Signing in stores the account ID,
 * and initialize then fetches the account's apps, re-registers this build and its purchases, and
 * syncs the boat profile. Server calls are POSTs run on new threads that hold a partial wake lock,
 * and their results come back as local broadcasts or as dialogs posted to an Activity's UI thread.
 */
package com.ixvimex.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendMessage;
import com.ixvimex.tileprovider.GECTileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GECServer {

    private static final String TAG = "GECServer";
    /**
     * Application-wide context taken once in the constructor; the worker threads use it for
     * preferences, system services and broadcasts, so they do not hold any Activity.
     */
    private Context mAppContext;
    private String mImportUrl, mImportPublicFolderUser;
    private String mImportFilename;
    /**
     * Reference to the most recently started worker thread. Each request method overwrites it when
     * it starts a thread, and each worker sets it back to null in its finally block, so it only
     * reflects the last thread started.
     */
    private Thread mInternalTask = null;
    /**
     * Private preference file that holds the account ID and name, both entitlement lists, and the
     * two cancellation bookkeeping lists used by registerAllApps.
     */
    private SharedPreferences mPrefs;
    /**
     * Shared instance returned by get(); it is built in the static initializer below.
     */
    private static final GECServer sGECServer;
    /**
     * Static cache of in_app_purchased, a comma-separated SKU list. Nearly every reader reloads it
     * from mPrefs first; isLiteVersion reads the cached value as it stands.
     */
    private static String mPurchasedList;
    /**
     * Static cache of in_app_fromaccount, the comma-separated apps granted by the account. It is
     * reloaded by most queries, rebuilt by parseAcountAppsJson, and appended to by
     * addInAppToListOfEnabledByLogin, which uses whatever value was last loaded.
     */
    private static String mAppsEnabledByAccount;


    static {
        // Runs when the class is first loaded, so ApplicationContextProvider must already return a
        // context by then, or the constructor's getSharedPreferences call fails.
        sGECServer = new GECServer();
    }

    public static GECServer get() {
        return sGECServer;
    }

    public GECServer() {
        mAppContext = ApplicationContextProvider.getContext();
        // Every method below reads and writes this one private file, so the key strings used
        // across the class must stay in step with one another.
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * The fetch, the registrations and the boat sync start independent threads, so their server
     * replies can arrive in any order. A null activity skips all three, which is how
     * resetGECAccount runs after clearing the ID.
     */
    public void initialize(Activity activity) {
        if (isUserLoggedIn() && activity != null) {
            getAppsForUser(activity);
            registerAllApps();
            getMyBoatFromServer();
        }
        // Runs whether or not anyone is signed in, so signing out through resetGECAccount also
        // clears the push ID.
        FriendMessage.resetOurPushID();

    }

    /**
     * Re-registers this build's area and reconciles each stored purchase against the billing
     * manager using two strikes. The first time a SKU is missing from the manager it is only
     * recorded as a candidate. If it is missing again on a later call, it is cancelled locally,
     * broadcast, and reported to the server with expiry -1, or queued when offline. A SKU that the
     * manager knows again is cleared from both lists and re-registered with its expiry and token.
     */
    public void registerAllApps() {
        String appAreaID = getAppAreaID();
        // getAppAreaID returns an empty string for Free or Lite builds, so those builds never
        // register an area of their own; paid builds register theirs with expiry "0" and no token.
        if (!appAreaID.equals("") && isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable()) {
            registerApp(appAreaID, "0", null);
        }
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        Log.d(TAG, "test toBeCanceled purchased list in register all is " + mPurchasedList);
        // The whole reconciliation is skipped until the billing manager reports ready. SKUs that
        // are simply not loaded yet are therefore never counted as missing.
        if (!mPurchasedList.equals("") && InAppManager.get().isInAppManagerReady()) {
            String[] purchasedArray = mPurchasedList.split(",");
            for (int i = 0; i < purchasedArray.length; i++) {
                // Entries whose text contains "usace" in any case are left out of reconciliation
                // entirely: they are neither re-registered nor made candidates for cancellation.
                if (!purchasedArray[i].toLowerCase().contains("usace")) {

                    // The lookup key is "gec." plus the lowercased bundle ID plus "." plus the
                    // stored entry, so the purchased list holds only the trailing part of each
                    // SKU.
                    InAppManager.productInfo info = InAppManager.get().getPurchasedProductBySku("gec." + MobileAppConstants.bundleID.toLowerCase() + "." + purchasedArray[i]);
                    if (info != null) {
                        // The %s format turns whatever getExpirationTime returns into its plain
                        // text form; this string is what the server receives as expiredate.
                        String toSendExpirationTime = String.format("%s", info.getExpirationTime());
                        String toSendToken = info.getToken();
                        // Clearing both lists here resets the two-strike count. A SKU that comes
                        // back after one miss must be missed twice more before it is cancelled.
                        removeCandidateToBeCanceled(purchasedArray[i]);
                        removePendingCancellationForGECAccount(purchasedArray[i]);
                        if (isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable()) {
                            String toSendAppName = purchasedArray[i];
                            // replace removes every "12" in the name, not just a suffix. For
                            // example, "area12" is sent as "area" and "a12b12" as "ab". The server
                            // is always given the name without it.
                            if (toSendAppName.contains("12"))
                                toSendAppName = toSendAppName.replace("12", "");
                            registerApp(toSendAppName, toSendExpirationTime, toSendToken);
                        }
                    } else {
                        String toCheckSku = purchasedArray[i];
                        // The candidate list holds SKUs that were already missing on an earlier
                        // pass, so reaching this branch means this is the second miss.
                        if (isCandidateToBeCanceled(toCheckSku)) {
                            // Missing from the in-app manager again: cancel it
                            InAppManager.get().cancelInAppFromPurchased(purchasedArray[i]);
                            sendInAppCanceled(toCheckSku);
                            if (isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable()) {
                                if (toCheckSku.contains("12"))
                                    toCheckSku = toCheckSku.replace("12", "");
                                // Expiry -1 marks the app as cancelled on the server; registerApp
                                // also uses this value to skip adding the name to the
                                // account-enabled list.
                                registerApp(toCheckSku, String.format("%s", -1), null);
                            } else
                                addPendingCancellationForGECAccount(toCheckSku);
                        } else addCandidateToBeCanceled(toCheckSku);
                    }
                }
            }


        }
        // Flushes cancellations queued by earlier offline calls. Anything queued during this call
        // was queued because the network was down, so it waits for a later call.
        if (isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable()) {
            checkAppsPendingForCancellationInGECAccount();
        }
    }

    // Checks whether the sku is already stored as a candidate for cancellation
    private boolean isCandidateToBeCanceled(String toBeChecked) {
        // Matches whole entries case-insensitively, so "abc" does not match a stored "abc12". An
        // empty stored list always yields false.
        boolean res = false;
        String candidateToBeCanceled = mPrefs.getString("in_app_inapptobecancelled", "");
        Log.i(TAG, "isCandidateToBeCanceled " + candidateToBeCanceled + " Candidate: " + toBeChecked);

        if (candidateToBeCanceled != null && !candidateToBeCanceled.equalsIgnoreCase("")) {
            String[] candidateArray = candidateToBeCanceled.split(",");
            for (int i = 0; i < candidateArray.length; i++) {
                if (candidateArray[i].equalsIgnoreCase(toBeChecked))
                    res = true;

            }
        }
        return res;
    }


    /**
     * Appends with no duplicate check. For example, "" plus "a" gives "a", and "a" plus "b" gives
     * "a,b". apply() updates the in-memory preference at once, so a read later in the same pass
     * sees the new value.
     */
    private void addCandidateToBeCanceled(String toBeAdded) {
        String candidateToBeCanceled = mPrefs.getString("in_app_inapptobecancelled", "");
        Log.i(TAG, "addCandidateToBeCanceled " + candidateToBeCanceled + " Candidate: " + toBeAdded);
        if (candidateToBeCanceled.equalsIgnoreCase(""))
            candidateToBeCanceled = toBeAdded;
        else candidateToBeCanceled = candidateToBeCanceled + "," + toBeAdded;
        Log.i(TAG, "after addCandidateToBeCanceled " + candidateToBeCanceled + " Candidate: " + toBeAdded);
        mPrefs.edit().putString("in_app_inapptobecancelled", candidateToBeCanceled).apply();

    }

    /**
     * Rebuilds the list without every entry that equals the argument, ignoring case. For example,
     * removing "b" from "a,B,c" stores "a,c". It writes even when nothing matched.
     */
    private void removeCandidateToBeCanceled(String toBeRemoved) {
        String candidateToBeCanceled = mPrefs.getString("in_app_inapptobecancelled", "");
        String remainingCandidates = "";
        Log.i(TAG, "removeCandidateToBeCanceled " + candidateToBeCanceled + " Candidate: " + toBeRemoved);
        if (candidateToBeCanceled != null && !candidateToBeCanceled.equalsIgnoreCase("")) {
            String[] candidateArray = candidateToBeCanceled.split(",");
            for (int i = 0; i < candidateArray.length; i++) {
                if (!candidateArray[i].equalsIgnoreCase(toBeRemoved)) {
                    if (remainingCandidates.equalsIgnoreCase(""))
                        remainingCandidates = candidateArray[i];
                    else remainingCandidates = remainingCandidates + "," + candidateArray[i];
                }
            }
        }
        // This log prints the list as read, not remainingCandidates.
        Log.i(TAG, "After removeCandidateToBeCanceled " + candidateToBeCanceled + " Candidate: " + toBeRemoved);
        mPrefs.edit().putString("in_app_inapptobecancelled", remainingCandidates).apply();
    }

    /**
     * Sends expiry -1 for each queued app, stripping "12" the same way as registerAllApps. The
     * queue is cleared as soon as the send threads have started, not when the server answers.
     */
    private void checkAppsPendingForCancellationInGECAccount() {
        Log.d(TAG, "PendingGEC : Check for pending cancellation");
        String appToRemove = mPrefs.getString("in_app_inapptobecancelledingecaccount", "");
        if (appToRemove != null && !appToRemove.equalsIgnoreCase("")) {
            String[] appToRemoveAray = appToRemove.split(",");
            for (int i = 0; i < appToRemoveAray.length; i++) {
                String toSendApp = appToRemoveAray[i];
                if (toSendApp.contains("12"))
                    toSendApp = toSendApp.replace("12", "");
                registerApp(toSendApp, String.format("%s", -1), null);
            }
        }
        mPrefs.edit().putString("in_app_inapptobecancelledingecaccount", "").apply();
    }

    /**
     * Appends to the offline cancellation queue with no duplicate check, in the same comma format
     * as the candidate list.
     */
    private void addPendingCancellationForGECAccount(String toBeRemoved) {
        String appToRemove = mPrefs.getString("in_app_inapptobecancelledingecaccount", "");

        if (appToRemove.equalsIgnoreCase(""))
            appToRemove = toBeRemoved;
        else appToRemove = appToRemove + "," + toBeRemoved;
        mPrefs.edit().putString("in_app_inapptobecancelledingecaccount", appToRemove).apply();
    }

    /**
     * Drops every case-insensitive match from the offline queue, because the SKU is active again,
     * so it must not be cancelled on the server later.
     */
    private void removePendingCancellationForGECAccount(String toBeRemoved) {
        String appToRemove = mPrefs.getString("in_app_inapptobecancelledingecaccount", "");
        if (appToRemove != null && !appToRemove.equalsIgnoreCase("")) {
            String[] appToRemoveArray = appToRemove.split(",");
            appToRemove = "";
            for (int i = 0; i < appToRemoveArray.length; i++) {
                if (!appToRemoveArray[i].equalsIgnoreCase(toBeRemoved)) {
                    if (appToRemove.equalsIgnoreCase(""))
                        appToRemove = appToRemoveArray[i];
                    else appToRemove = appToRemove + "," + appToRemoveArray[i];
                }
            }
        }
        mPrefs.edit().putString("in_app_inapptobecancelledingecaccount", appToRemove).apply();
    }

    /**
     * Local broadcast within this process carrying the cancelled SKU; the extra key name is shared
     * with other events, so receivers must read it under that exact key.
     */
    private void sendInAppCanceled(String toCheckSku) {
        Intent intent = new Intent("Gec_Event_InAppCanceled");
        // add data
        intent.putExtra("Gec_Event_AAAlarmType", toCheckSku);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Extra-free local broadcast; it is sent only when parseAcountAppsJson finds newly granted
     * apps.
     */
    private void sendPurchaseListChanged() {
        Intent intent = new Intent("Gec_Event_ActiveInAppsChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }


    /**
     * Returns the bundle ID as the area to register, or an empty string when the ID contains
     * "Free" or "Lite". The check is case-sensitive, so "free" would not match.
     */
    public String getAppAreaID() {
        String areaID = "";
        String packageName = MobileAppConstants.bundleID;
        if (!packageName.contains("Free") && !packageName.contains("Lite"))
            areaID = packageName;
        return areaID;
    }

    /**
     * Reports one app to the server for this device on a background thread and returns at once.
     * expirationDate is sent as text: callers pass "0" for the build's own area, a store expiry
     * for purchases, and "-1" for cancellations. originalTransactionID is optional. The reply body
     * is only printed.
     */
    public void registerApp(final String appName, final String expirationDate, final String originalTransactionID) {
        Log.d(TAG, "RegisterApp - Called");
        String appToUse = appName;
        // "ProVersion" is sent under the name WorldViewer; any "Terra." prefix is added after
        // this, so it goes out as "Terra.WorldViewer" in that app type.
        if (appName.equalsIgnoreCase("ProVersion")) {
            appToUse = "WorldViewer";
        }

        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            appToUse = "Terra." + appToUse;
        final String finalAppToUse = appToUse;
        mInternalTask = new Thread(new Runnable() {
            public void run() {
                NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
                PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the request is in flight with
                // the screen off. The finally block releases it on every path through the try.
                PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag1");
                wakeLock.acquire();
                String userID = userGECAccountID();
                // ANDROID_ID identifies this device to the server next to the account ID.
                String deviceID = Settings.Secure.getString(mAppContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                InputStream is = null;
                HttpURLConnection conn = null;

                try {

                    conn = newConnection(com.ixvimex.constants.ServerBase.APP + "/RegisterMyApp1.php");
                    // Uri.Builder is used only to percent-encode form fields. getEncodedQuery
                    // yields a body such as userid=...&deviceid=...&app=...; the fixed platid
                    // value is sent as it stands.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userid", userID)
                            .appendQueryParameter("deviceid", deviceID)
                            .appendQueryParameter("app", finalAppToUse)
                            .appendQueryParameter("platid", "4")
                            .appendQueryParameter("expiredate", expirationDate);
                    // orgtransid is left out entirely when there is no token, as with
                    // cancellations and the build's own area.
                    if (originalTransactionID != null)
                        builder = builder.appendQueryParameter("orgtransid", originalTransactionID);

                    String query = builder.build().getEncodedQuery();

                    // getOutputStream opens the connection and the body is written first, so the
                    // later connect() call has nothing left to do.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                    // getResponseCode sends the request and waits for the status line; the body is
                    // read only for HTTP 200.
                    int response = conn.getResponseCode();

                    if (response == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "The response is: " + response + " " + conn.getResponseMessage());
                        is = conn.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        System.out.println(sb.toString());
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));
                } finally {
                    // Closing the stream can throw IOException, so cleanup is wrapped again; the
                    // wake lock must be released in this block on success and failure alike.
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (is != null) is.close();
                        wakeLock.release();
                        mInternalTask = null;
                        // This runs in finally, after a success, an HTTP error or an IOException
                        // alike. The name is appended with any "Terra." prefix and with no
                        // duplicate check; a -1 cancellation is not appended.
                        if (!expirationDate.equals("-1"))
                            addInAppToListOfEnabledByLogin(finalAppToUse);
                    } catch (IOException e) {
                    }
                }


            }
        });

        mInternalTask.start();
    }

    /**
     * Asks the server which apps the account unlocks and hands the reply to parseAcountAppsJson on
     * the worker thread. The activity is used only to show result dialogs. Offline, logged-out, or
     * builds with neither in-app flag return without starting a thread.
     */
    public void getAppsForUser(final Activity activity) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return;
        // The flags are strings compared with "True" exactly; either flag being "True" is enough
        // to continue.
        if (!MobileAppConstants.ISINAPP.equals("True") && !MobileAppConstants.INAPP_PRO.equals("True"))
            return;
        if (!isUserLoggedIn())
            return;
        mInternalTask = new Thread(new Runnable() {
            public void run() {

                NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
                PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag2");
                wakeLock.acquire();
                String userID = userGECAccountID();
                String deviceID = Settings.Secure.getString(mAppContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                InputStream is = null;
                HttpURLConnection conn = null;

                try {
                    conn = newConnection(com.ixvimex.constants.ServerBase.APP + "/GetMyApps2.php");

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userid", userID)
                            .appendQueryParameter("deviceid", deviceID)
                            .appendQueryParameter("platid", "4");
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "The response is: " + response + " " + conn.getResponseMessage());
                        is = conn.getInputStream();
                        try {
                            // Parsing runs on this worker thread; any dialog it needs is posted to
                            // the activity's UI thread.
                            parseAcountAppsJson(activity, is);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));
                } finally {

                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (is != null) is.close();
                        wakeLock.release();
                        mInternalTask = null;
                    } catch (IOException e) {
                    }
                }


            }
        });

        mInternalTask.start();

    }

    /**
     * Reads the whole reply as one JSON object. A non-"0" Error shows one of two dialogs and
     * leaves stored lists untouched. Error "0" rebuilds in_app_fromaccount from the App array,
     * whose items are arrays with the app name at index 0, and tells the user about apps that are
     * new to them. Parse failures are caught here, so callers see no JSONException from this body.
     */
    private void parseAcountAppsJson(final Activity activity, InputStream in) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        JSONObject json;
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            System.out.println(sb.toString());
            json = new JSONObject(sb.toString());
            // getString throws when Error is missing. That lands in the catch below, so the stored
            // lists stay as they were.
            String error = json.getString("Error");


            if (!error.equals("0")) {
                // Error "4" gets its own dialog whose positive button broadcasts a request for a
                // support email; every other non-zero code gets the general error dialog.
                if (error.equals("4"))
                //if device limit reached
                {
                    //offer to send a support email
                    if (activity != null && !activity.isFinishing())
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.exceeding_devices)
                                        .setTitle(R.string.account_error);
                                builder.setPositiveButton(R.string.sendemail, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User clicked OK button
                                        Log.d("sender", "Broadcasting message");
                                        Intent intent = new Intent("Gec_Event_SendEmailSupport");
                                        // add data
                                        intent.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailExceededDevice");
                                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User cancelled the dialog
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();

                            }
                        });
                } else
                //any other error
                {
                    if (activity != null && !activity.isFinishing())
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.general_error)
                                        .setTitle(R.string.account_error);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User clicked OK button
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();

                            }
                        });
                }
            } else {
                // Both lists are reloaded so the "already known" checks below compare against
                // stored values, not stale caches.
                mPurchasedList = mPrefs.getString("in_app_purchased", "");
                mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
                // A missing App array, or a missing apps database, leaves applist empty. That
                // stores an empty account list, which revokes every account-granted app.
                JSONArray appsArray = json.optJSONArray("App");
                String applist = new String();
                applist = "";
                String toNotifyList = new String();
                toNotifyList = "";
                String toNotifyMessage = new String();
                toNotifyMessage = "";
                if (appsArray != null && AppsListDatabaseHelper.get() != null) {
                    for (int i = 0; i < appsArray.length(); i++) {
                        JSONArray areasArray = appsArray.getJSONArray(i);
                        String appName = areasArray.getString(0);
                        Log.i(TAG, appName);

                        //strip the Terra prefix if any
                        if (appName.contains("Terra"))
                            appName = appName.substring(appName.indexOf(".") + 1);

                        AppsListDatabaseHelper.AppInfo info = AppsListDatabaseHelper.get().getInfoForArea(appName);
                        // An app is kept only if the local apps database knows the area, the
                        // database record has a non-empty app name, and the app is not this
                        // build's own area ID.
                        if (info != null && !info.getAppName().equals("") && (!appName.equals(getAppAreaID()))) {
                            if (applist.equals(""))
                                applist = appName;
                            else applist = applist + "," + appName;
                            // An app counts as new only when it appears in neither list. The
                            // purchased test lowercases the name and the account test does not.
                            // For example, "Florida" with purchased "florida12" counts as already
                            // known.
                            if (!mPurchasedList.contains(appName.toLowerCase()) && !mAppsEnabledByAccount.contains(appName)) {
                                if (toNotifyList.equals("")) {
                                    toNotifyList = appName;
                                    toNotifyMessage = info.getAreaName();
                                } else {
                                    toNotifyList = toNotifyList + "," + appName;
                                    toNotifyMessage = toNotifyMessage + ", " + info.getAreaName();
                                }
                            }
                        }
                    }
                }
                // The account list is replaced wholesale, so entries appended by registerApp
                // remain only if the server returns them too.
                mAppsEnabledByAccount = applist;
                // Any entry containing "premium" also grants "usace.us", unless a usace entry is
                // already present. For example, "Premium" becomes "Premium,usace.us". The test is
                // case-insensitive.
                if (!mAppsEnabledByAccount.toLowerCase().contains("usace") && mAppsEnabledByAccount.toLowerCase().contains("premium"))
                    mAppsEnabledByAccount += ",usace.us";
                mPrefs.edit().putString("in_app_fromaccount", mAppsEnabledByAccount).apply();

                // The dialog lists the readable area names joined with ", ". The change broadcast
                // goes out only when something new was found and an activity is available.
                if (!toNotifyList.equals("") && activity != null && !activity.isFinishing()) {
                    final String user_message = toNotifyMessage;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(user_message)
                                    .setTitle(R.string.account_newarea);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked OK button
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });
                    sendPurchaseListChanged();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the in-memory list with no duplicate check and persists it, so it relies on
     * mAppsEnabledByAccount having been loaded by an earlier read. Repeated registrations add the
     * name once per call.
     */
    private void addInAppToListOfEnabledByLogin(String appName) {
        if (mAppsEnabledByAccount.equals(""))
            mAppsEnabledByAccount = appName;
        else mAppsEnabledByAccount = mAppsEnabledByAccount + "," + appName;
        mPrefs.edit().putString("in_app_fromaccount", mAppsEnabledByAccount).apply();


    }

    /**
     * Uploads a file from the sharing directory to the account on a background thread. Only the
     * URI's last path segment is used to find the file. The user name and track type go into the
     * query string unencoded. The activity is finished on success, or when the user dismisses the
     * error dialog; after an exception it stays open.
     */
    public void UploadFileToAccount(final Activity activity, Uri FileUri, final boolean sendTOPF) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return;
        if (!isUserLoggedIn())
            return;
        Log.i("UploadFileToAccount", FileUri.getEncodedPath());
        Log.i("UploadLastPathSegment", FileUri.getLastPathSegment());
        final Uri fileUriToUpload = FileUri;
        mInternalTask = new Thread(new Runnable() {
            public void run() {
                NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
                PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag3");
                wakeLock.acquire();
                String userName = userGECAccountName();
                String trackTypeToUse = "1";
                // The track type is "1" unless APPTYPE matches the other value tested here, in
                // which case it is "18"; the codes are sent to the server as they stand.
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap"))
                    trackTypeToUse = "18";
                try {
                    String fileToUpload = MobileAppConstants.dirSHARING + "/" + fileUriToUpload.getLastPathSegment();
                    File uploadFile1 = new File(fileToUpload);
                    String charset = "UTF-8";
                    String toBeSentURL = com.ixvimex.constants.ServerBase.APP + "/UploadFile1.php" + String.format("?user=%s&tracktype=%s", userName, trackTypeToUse);
                    // sendTOPF selects a different endpoint with the same query string and the
                    // same form fields.
                    if (sendTOPF)
                        toBeSentURL = com.ixvimex.constants.ServerBase.APP + "/UploadFile1PF.php" + String.format("?user=%s&tracktype=%s", userName, trackTypeToUse);
                    MultipartUtility multipart = new MultipartUtility(toBeSentURL, charset);

                    multipart.addFilePart("userfile", uploadFile1);
                    String fname = uploadFile1.getName();
                    multipart.addFormField("name", uploadFile1.getName());


                    List<String> response = multipart.finish();

                    System.out.println("SERVER REPLIED:");

                    for (String line : response) {
                        System.out.println(line);
                    }
                    // List.toString joins reply lines as "[line1, line2]", so a one-line reply
                    // holding a single JSON object parses as a one-element array.
                    JSONArray jsonarray = new JSONArray(response.toString());
                    JSONObject jsonobject = jsonarray.getJSONObject(0);
                    String error = jsonobject.getString("error");
                    if (!error.equals("0")) {
                        // Strings are read from the activity on this worker thread; only the
                        // dialog itself is built on the UI thread.
                        String user_message = activity.getString(R.string.general_error);
                        String user_title = activity.getString(R.string.account_error);
                        // Error "1" gets a specific message and title; any other non-zero code
                        // keeps the general error and account error texts.
                        if (error.equals("1")) {
                            user_message = activity.getString(R.string.samename_error);
                            user_title = activity.getString(R.string.error_uploading);
                        }
                        final String messagetouse = user_message;
                        final String titletouse = user_title;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(messagetouse)
                                        .setTitle(titletouse);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User clicked OK button
                                        activity.finish();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();

                            }
                        });

                    } else activity.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, String.format("%s", e.getMessage()));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    wakeLock.release();
                    mInternalTask = null;

                }


            }
        });

        mInternalTask.start();
    }

    /**
     * Uploads a file from the CSB directory on a background thread, tagged with the given uid. The
     * server's error code is only logged, and nothing is reported to the caller or the user.
     */
    public void UploadCSBFile(Uri FileUri, final String toSendUserID) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return;
        if (!isUserLoggedIn())
            return;
        Log.i("CsbNoaa File", FileUri.getEncodedPath());
        Log.i("CsbNoaa LastPathSegment", FileUri.getLastPathSegment());
        final Uri fileUriToUpload = FileUri;
        mInternalTask = new Thread(new Runnable() {
            public void run() {
                NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
                PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag3");
                wakeLock.acquire();
                Log.d(TAG, "ssbNoaa start sending file to server");
                String userName = userGECAccountName();

                try {
                    // As in UploadFileToAccount, only the URI's last path segment is used, here
                    // resolved against csbNoaaDir.
                    String fileToUpload = MobileAppConstants.csbNoaaDir + "/" + fileUriToUpload.getLastPathSegment();
                    File uploadFile1 = new File(fileToUpload);
                    String charset = "UTF-8";
                    String toBeSentURL = com.ixvimex.constants.ServerBase.APP + "/CSB/UploadCSBFile.php" + String.format("?uid=%s", toSendUserID);
                    MultipartUtility multipart = new MultipartUtility(toBeSentURL, charset);

                    multipart.addFilePart("userfile", uploadFile1);
                    multipart.addFormField("name", uploadFile1.getName());

                    List<String> response = multipart.finish();

                    System.out.println("SERVER REPLIED:");

                    for (String line : response) {
                        System.out.println(line);
                    }
                    JSONArray jsonarray = new JSONArray(response.toString());
                    JSONObject jsonobject = jsonarray.getJSONObject(0);
                    String error = jsonobject.getString("error");
                    if (!error.equals("0")) {
                        Log.d(TAG, "CsbNoaa erro received by server " + error);

                        if (error.equals("1")) {

                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, String.format("%s", e.getMessage()));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    wakeLock.release();
                    mInternalTask = null;
                }
            }
        });
        mInternalTask.start();
    }

    /**
     * Uploads the file on the caller's thread and returns the server's error string ("0" on
     * success). It returns "1" when offline, when logged out, or when a failure occurs before the
     * reply is parsed. Because it performs network I/O directly, it must run off the main thread.
     * It does not touch mInternalTask.
     */
    public String UploadCSBFileSyncronous(String filenameAbsolute, String toSendUserID) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return "1";
        if (!isUserLoggedIn())
            return "1";

        NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
        PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag3");
        wakeLock.acquire();
        Log.d(TAG, "csbNoaa start sending file to server");
        String userName = userGECAccountName();
        String result = "1";

        try {
            String fileToUpload = filenameAbsolute;
            File uploadFile1 = new File(fileToUpload);
            String charset = "UTF-8";
            String toBeSentURL = com.ixvimex.constants.ServerBase.APP + "/CSB/UploadCSBFile.php" + String.format("?uid=%s", toSendUserID);
            MultipartUtility multipart = new MultipartUtility(toBeSentURL, charset);

            multipart.addFilePart("userfile", uploadFile1);
            multipart.addFormField("name", uploadFile1.getName());

            List<String> response = multipart.finish();

            System.out.println("SERVER REPLIED:");

            for (String line : response) {
                System.out.println(line);
            }
            JSONArray jsonarray = new JSONArray(response.toString());
            JSONObject jsonobject = jsonarray.getJSONObject(0);
            String error = jsonobject.getString("error");
            result = error;
            if (!error.equals("0")) {
                Log.d(TAG, "CsbNoaa erro received by server " + error);

                if (error.equals("1")) {

                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, String.format("%s", e.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            wakeLock.release();
            // A return inside finally discards any exception still propagating, checked or
            // unchecked, so callers only ever receive result.
            return result;
        }
    }

    /**
     * Asks the mail endpoint to send a message on a background thread. The account ID travels in a
     * Uuid header and the fields are form-encoded. The whole message is logged before the sign-in
     * and network checks, so it is logged even when nothing is sent.
     */
    public void sendEmailFromServer(String message, final String subject, final String address) {
        Log.d(TAG, "Remote Anchor mail :\n" + message + "\nWith subject: " + subject + "/n To address: " + address);
        if (!isUserLoggedIn() || !NetworkStatusReceiver.isNetworkAvailable())
            return;
        final String bodyText = message;
        mInternalTask = new Thread(new Runnable() {
            public void run() {
                NetworkStatusReceiver.disableNetworkCheck(ApplicationContextProvider.getContext());
                PowerManager mgr = (PowerManager) ApplicationContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag1");
                wakeLock.acquire();
                String userID = userGECAccountID();

                InputStream is = null;
                HttpURLConnection conn = null;

                try {
                    conn = newConnection(com.ixvimex.constants.ServerBase.MAIL + "/email");
                    // Referer and Uuid are set before the body is written, because request headers
                    // cannot be changed once getOutputStream has opened the connection.
                    conn.setRequestProperty("Referer", MobileAppConstants.SERVER);
                    conn.setRequestProperty("Uuid", userID);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("email", address)
                            .appendQueryParameter("subject", subject)
                            .appendQueryParameter("text", bodyText);

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                    int response = conn.getResponseCode();

                    if (response == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "The response is: " + response + " " + conn.getResponseMessage());
                        is = conn.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        System.out.println(sb.toString());
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));
                } finally {
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (is != null) is.close();

                        wakeLock.release();
                        mInternalTask = null;
                    } catch (IOException e) {
                    }
                }


            }
        });

        mInternalTask.start();

    }

    /**
     * Builds an unopened POST connection with 30-second connect and read timeouts and both input
     * and output enabled. Any exception, such as a malformed URL, is swallowed and null is
     * returned. Callers open the connection by writing the body.
     */
    public HttpURLConnection newConnection(String destination) {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(destination);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Encoding", "");

        } catch (Exception e) {
        }
        return conn;
    }

    /**
     * Substring test over comma-separated terms. Because && binds tighter than ||, a purchased
     * match counts even when logged out, while an account match needs a sign-in. The purchased
     * list is searched as stored for the lowercased term, and the account list is lowercased
     * first. For example, "Florida" matches a purchased "florida12".
     */
    public boolean listOfActiveInAppsContains(String listToSearch) {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!listToSearch.equals("")) {
            String[] toCheckArray = listToSearch.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                if (mPurchasedList.contains(toCheckArray[i].toLowerCase()) ||
                        (mAppsEnabledByAccount.toLowerCase().contains(toCheckArray[i].toLowerCase()))
                                && isUserLoggedIn())
                    isToEnable = true;
            }
        }
        return isToEnable;
    }


    /**
     * Debug helper that reloads both lists into the static caches and logs them under the given
     * title.
     */
    public void printActiveAppsLists(String title) {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        Log.d(TAG, title + " List of purchased " + mPurchasedList);
        Log.d(TAG, title + " List of enable " + mAppsEnabledByAccount);

    }

    /**
     * Exact-entry variant of listOfActiveInAppsContains. Both lists are split on commas with
     * surrounding spaces trimmed. A term matches a purchased entry equal to it or to the term plus
     * "12", ignoring case, and an account entry equal to it only when still unmatched and signed
     * in. For example, "Florida" matches a purchased "florida12" but not a purchased
     * "northflorida".
     */
    public boolean listOfActiveInAppsInclude(String listToSearch) {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        List<String> purchasedListArray = Collections.EMPTY_LIST;
        List<String> accountListArray = Collections.EMPTY_LIST;
        purchasedListArray = Arrays.asList(mPurchasedList.split("\\s*,\\s*"));
        accountListArray = Arrays.asList(mAppsEnabledByAccount.split("\\s*,\\s*"));
        boolean isToEnable = false;
        if (!listToSearch.equals("")) {
            String[] toCheckArray = listToSearch.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                String toSearch = toCheckArray[i];
                String areaName12 = toSearch + "12";
                for (int j = 0; j < purchasedListArray.size(); j++) {
                    if (toSearch.toLowerCase().equalsIgnoreCase(purchasedListArray.get(j).toLowerCase()))
                        isToEnable = true;
                    if (areaName12.toLowerCase().equalsIgnoreCase(purchasedListArray.get(j).toLowerCase()))
                        isToEnable = true;
                }
                if (!isToEnable && isUserLoggedIn()) {
                    for (int j = 0; j < accountListArray.size(); j++) {
                        if (toSearch.toLowerCase().equalsIgnoreCase(accountListArray.get(j).toLowerCase()))
                            isToEnable = true;
                    }
                }

            }
        }

        return isToEnable;
    }

    /**
     * Checks only the account list by case-insensitive substring, and only counts matches while
     * signed in.
     */
    public boolean listOfEnableInAppsContains(String listToSearch) {
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!listToSearch.equals("")) {
            String[] toCheckArray = listToSearch.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                if ((mAppsEnabledByAccount.toLowerCase().contains(toCheckArray[i].toLowerCase()))
                        && isUserLoggedIn())
                    isToEnable = true;
            }
        }
        return isToEnable;
    }

    /**
     * Checks only store purchases by substring; a sign-in is not required, since purchases belong
     * to the device.
     */
    public boolean listOfActivePurchasedInAppsContains(String listToSearch) {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        boolean isToEnable = false;
        if (!listToSearch.equals("")) {
            String[] toCheckArray = listToSearch.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                if (mPurchasedList.contains(toCheckArray[i].toLowerCase()))
                    isToEnable = true;
            }
        }
        return isToEnable;
    }

    /**
     * Same test as listOfActiveInAppsContains over a fixed set of area names; any one of them
     * found in either list returns true.
     */
    public boolean listOfActiveInAppsContainsUS() {

        String toCheck = "WorldViewer," +
                "US_Canada," +
                "Florida,California,Alaska,ALtoTX,Hawaii,MAtoVA,ORtoWA,VAtoFL,MEtoCT," +
                "Minnesota,Connecticut,Iowa,Maine,Michigan,NewHampshire, NorthDakota,Oklahoma,Texas,Washington," +
                "Indiana,Montana,Wisconsin,NewYork,FloridaL,Vermont,Massachusetts,Kansas,Missouri,Ohio," +
                "Oregon,Nebraska,SouthDakota,Delaware,Illinois,Mississippi,NewJersey,Pennsylvania,RhodeIsland,AllLakes";
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!toCheck.equals("")) {
            String[] toCheckArray = toCheck.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                if (mPurchasedList.contains(toCheckArray[i].toLowerCase()) ||
                        (mAppsEnabledByAccount.toLowerCase().contains(toCheckArray[i].toLowerCase()))
                                && isUserLoggedIn())
                    isToEnable = true;
            }
        }
        return isToEnable;

    }

    /**
     * Adds the billing manager's Italian fishing SKUs to "Italy", then runs the same substring
     * test as listOfActiveInAppsContains.
     */
    public boolean listOfActiveInAppsContainsItalyArea() {
        String toCheck = "Italy";
        toCheck = toCheck + "," + InAppManager.get().listOfItalianFishingSkus();

        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!toCheck.equals("")) {
            String[] toCheckArray = toCheck.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                if (mPurchasedList.contains(toCheckArray[i].toLowerCase()) ||
                        (mAppsEnabledByAccount.toLowerCase().contains(toCheckArray[i].toLowerCase()))
                                && isUserLoggedIn())
                    isToEnable = true;
            }
        }
        return isToEnable;

    }

    /**
     * Returns false unless the search text mentions "sl3d". Only entries containing it are then
     * matched exactly (ignoring case) against purchases, then against the account list. Unlike
     * most checks here, the account list counts without a sign-in.
     */
    public Boolean listOfActiveInAppsContainsSl3dAmong(String listToSearch) {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!listToSearch.toLowerCase().contains("sl3d"))
            return false;
        List<String> appSearchList = Collections.EMPTY_LIST;
        List<String> purchasedListArray = Collections.EMPTY_LIST;
        List<String> accountListArray = Collections.EMPTY_LIST;
        appSearchList = Arrays.asList(listToSearch.split("\\s*,\\s*"));
        purchasedListArray = Arrays.asList(mPurchasedList.split("\\s*,\\s*"));
        accountListArray = Arrays.asList(mAppsEnabledByAccount.split("\\s*,\\s*"));
        for (int i = 0; i < appSearchList.size(); i++) {
            if (appSearchList.get(i).toLowerCase().contains("sl3d")) {
                for (int j = 0; j < purchasedListArray.size(); j++) {
                    if (appSearchList.get(i).toLowerCase().equalsIgnoreCase(purchasedListArray.get(j).toLowerCase()))
                        isToEnable = true;

                }
                if (!isToEnable) {
                    for (int j = 0; j < accountListArray.size(); j++) {
                        if (appSearchList.get(i).toLowerCase().equalsIgnoreCase(accountListArray.get(j).toLowerCase()))
                            isToEnable = true;

                    }
                }
            }

        }
        return isToEnable;

    }

    /**
     * Master access comes from a usace or premium entitlement, or from the Sail250 window being
     * open after the Sail250EnabledOnce flag was set.
     */
    public boolean isMasterPurchased() {
        return listOfActiveInAppsContains("usace") || get().listOfActiveInAppsContains("premium") || (get().isSail250Enableble()
                && mPrefs.getBoolean("Sail250EnabledOnce", false));
    }

    public boolean isExpertPurchased() {
        return listOfActiveInAppsContains("expert");
    }

    /**
     * Empty means no store purchases and either no account apps or no sign-in, since account apps
     * count only while signed in.
     */
    public boolean listOfActiveInAppsIsEmpty() {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        if (mPurchasedList.equals("") && (mAppsEnabledByAccount.equals("") || !isUserLoggedIn()))
            return true;
        else return false;
    }

    /**
     * An extra is any entry containing a dot, such as "usace.us" added for premium accounts; both
     * lists are scanned without a sign-in check.
     */
    public boolean listOfActiveInAppsContainsExtras() {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        Boolean containsExtras = false;
        if (!mPurchasedList.equals("")) {
            String[] purchasedListArray = mPurchasedList.split(",");
            for (String area : purchasedListArray)
                if (area.contains("."))
                    containsExtras = true;
        }
        if (!mAppsEnabledByAccount.equals("")) {
            String[] parts = mAppsEnabledByAccount.split(",");
            for (String area : parts)
                if (area.contains("."))
                    containsExtras = true;
        }
        return containsExtras;
    }

    /**
     * Same scan as listOfActiveInAppsContainsExtras, but dotted entries containing "usace" in any
     * case are ignored.
     */
    public boolean listOfActiveInAppsContainsFishing() {
        mPurchasedList = mPrefs.getString("in_app_purchased", "");
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        Boolean containsExtras = false;
        if (!mPurchasedList.equals("")) {
            String[] purchasedListArray = mPurchasedList.split(",");
            for (String area : purchasedListArray)
                if (area.contains(".") && !area.toLowerCase().contains("usace"))
                    containsExtras = true;
        }
        if (!mAppsEnabledByAccount.equals("")) {
            String[] parts = mAppsEnabledByAccount.split(",");
            for (String area : parts)
                if (area.contains(".") && !area.toLowerCase().contains("usace"))
                    containsExtras = true;
        }
        return containsExtras;
    }

    /**
     * For each comma-separated template entry found (case-insensitive substring) in the account
     * list, adds the text before its last dot, once each in first-seen order. For example,
     * "fish.a,fish.b" with both enabled gives ["fish"]. Any matching entry must contain a dot,
     * because substring(0, -1) throws.
     */
    public ArrayList<String> listOfEnabledExtraTypes(String templateDirs) {
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");

        ArrayList<String> fileToEnableStringList = new ArrayList<>(0);
        if (!mAppsEnabledByAccount.equals("")) {
            String[] extrasArray = templateDirs.split(",");
            for (int i = 0; i < extrasArray.length; i++) {
                if (mAppsEnabledByAccount.toLowerCase().contains(extrasArray[i].toLowerCase())) {
                    String toSearch = extrasArray[i];
                    String mainPathName = toSearch.substring(0, toSearch.lastIndexOf("."));
                    if (!fileToEnableStringList.contains(mainPathName)) {
                        fileToEnableStringList.add(mainPathName);
                    }
                }
            }
        }
        return fileToEnableStringList;
    }

    /**
     * Matches whole account entries ignoring case, after cutting each term at its first "12"; for
     * example, "Florida12" is looked up as "Florida". It does not check the sign-in itself, so
     * callers add isUserLoggedIn.
     */
    public boolean listOfInAppsByLoginContains(String listToSearch) {
        mAppsEnabledByAccount = mPrefs.getString("in_app_fromaccount", "");
        boolean isToEnable = false;
        if (!listToSearch.equals("") && !mAppsEnabledByAccount.equals("")) {
            String[] toCheckArray = listToSearch.split(",");
            String[] enabledListArray = mAppsEnabledByAccount.split(",");
            for (int i = 0; i < toCheckArray.length; i++) {
                String toSearch = toCheckArray[i];
                if (toCheckArray[i].contains("12")) {
                    toSearch = toCheckArray[i].substring(0, toCheckArray[i].indexOf("12"));
                }
                for (int j = 0; j < enabledListArray.length; j++) {
                    if (enabledListArray[j].equalsIgnoreCase(toSearch))
                        isToEnable = true;
                }

            }

        }
        return isToEnable;
    }

    /**
     * Being signed in means only that a non-empty account ID is stored; nothing here contacts the
     * server.
     */
    public boolean isUserLoggedIn() {
        return !userGECAccountID().equals("");
    }

    public String userGECAccountID() {
        return mPrefs.getString("gecaccount_id", "");
    }


    public String userGECAccountName() {
        return mPrefs.getString("gecaccount_user", "");
    }

    /**
     * Clears the account ID and name. Since initialize then sees nobody signed in, it only resets
     * the push ID.
     */
    public void resetGECAccount(Activity activity) {
        loginToGECAccount(null, "", "");
    }

    /**
     * apply() updates the in-memory preferences at once, so initialize reads the new ID even
     * before the writes reach disk.
     */
    public void loginToGECAccount(Activity activity, String accountID, String accountName) {
        mPrefs.edit().putString("gecaccount_id", accountID).apply();
        mPrefs.edit().putString("gecaccount_user", accountName).apply();
        initialize(activity);
    }


    /**
     * Registers a new purchase with the server, sending its name with every "12" removed and its
     * expiry as decimal text. When offline or logged out it does nothing, and registerAllApps
     * re-registers active purchases later.
     */
    public void addActiveInApp(String appName, long expirationTime, String originalTransactionID) {
        if (!isUserLoggedIn() || !NetworkStatusReceiver.isNetworkAvailable())
            return;
        String toSendAppName = appName;
        if (toSendAppName.contains("12"))
            toSendAppName = toSendAppName.replace("12", "");
        String toSendExpirationTime = String.format("%s", expirationTime);
        String toSendTransaction = originalTransactionID;

        if (isUserLoggedIn() && NetworkStatusReceiver.isNetworkAvailable())
            registerApp(toSendAppName, toSendExpirationTime, toSendTransaction);
    }

    public void importFromServer(String absoluteFilename, String publicFolderUser) {
        // The task copies these fields when it is created, so a later import does not change what
        // an earlier task downloads and broadcasts.
        mImportUrl = absoluteFilename;
        mImportPublicFolderUser = publicFolderUser;
        // The target is the temp directory plus everything from the last "/" of the source path,
        // slash included. For example, "folder/b.gpx" becomes tmpDir + "/b.gpx". A source path
        // without "/" makes substring(-1) throw.
        mImportFilename = MobileAppConstants.mobileAppTmpDir + mImportUrl.substring(mImportUrl.lastIndexOf("/"));
        // AsyncTask instances run once and must be created and executed on the main thread, so
        // each import builds a new task.
        new DownloadandImportTask().execute();


    }

    /**
     * Downloads one import file to the temp directory on a background thread, then announces it
     * with a local broadcast from the main thread. Success requires the downloader to report true
     * and the file to exist afterwards; failures are silent.
     */
    private class DownloadandImportTask extends AsyncTask<Void, Void, Boolean> {
        private final String mTaskUrl = mImportUrl;
        private final String mTaskFilename = mImportFilename;
        private final String mTaskPublicFolderUser = mImportPublicFolderUser;

        public DownloadandImportTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean downloaded = false;
            File tmpFile = new File(mTaskFilename);
            // The stored server credential bytes are turned into a String with the platform
            // default charset and passed to the downloader.
            FileDownloader fd = new FileDownloader(mTaskUrl, tmpFile, new String(MobileAppConstants.encodedAuthMapServer), null);
            downloaded = fd.downloadFile();
            return downloaded && tmpFile.exists();
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            if (downloaded) {
                Log.d("sender", "Broadcasting message");
                Intent intent = new Intent("Gec_Event_ImportFile");
                // add data
                intent.putExtra("Gec_Message_ImportFileFullname", mTaskFilename);
                intent.putExtra("Gec_Message_ImportFilePublicSourceUrl", mTaskUrl);
                intent.putExtra("Gec_Message_ImportFilePublicFolderUser", mTaskPublicFolderUser);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }
        }

    }


    /**
     * Builds without the in-app pro flag are treated as pro. Otherwise pro needs a "proversion"
     * entitlement or an exact WorldViewer entry granted to a signed-in account.
     */
    public boolean isProVersion() {
        if (!MobileAppConstants.INAPP_PRO.equals("True"))
            return true;
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            if (listOfActiveInAppsContains("proversion") || ((listOfInAppsByLoginContains("WorldViewer") && isUserLoggedIn())))
                return true;
        } else {
            if (listOfActiveInAppsContains("proversion")
                    || ((listOfInAppsByLoginContains("WorldViewer") && isUserLoggedIn()))
            ) return true;
        }
        return false;
    }

    /**
     * Only lite builds can return true. They count as lite while both cached lists are null or
     * empty and Sail250 has not been turned on while its window is open; the cached static lists
     * are used without reloading.
     */
    public boolean isLiteVersion() {
        if (!MobileAppConstants.IS_LITE_APP.equals("True"))
            return false;
        //Lite app
        if ((mAppsEnabledByAccount == null || mAppsEnabledByAccount.equals(""))
                && (mPurchasedList == null || mPurchasedList.equals(""))
                && (!mPrefs.getBoolean("Sail250EnabledOnce", false) || get() == null || !get().isSail250Enableble())
        )
            return true;
        else return false;
    }

    /**
     * The app name resource is looked up by name at runtime. One app name is always eligible; the
     * other is eligible only with a WorldViewer or US_Canada entitlement or a downloaded US tile.
     */
    public boolean isUsacePurchasable() {
        boolean tileExists = GECTileManager.hasUSTile();

        boolean isNorthAmerica = listOfActiveInAppsContains("worldviewer") || listOfActiveInAppsContains("us_canada");
        String appName = mAppContext.getResources().getString(mAppContext.getResources().getIdentifier("app_name", "string", mAppContext.getPackageName()));

        if ((appName.equalsIgnoreCase("Aqua Map Marine")
                && (isNorthAmerica || tileExists))
                ||
                (appName.equalsIgnoreCase("Aqua Map US"))
        )
            return true;
        else return false;
    }

    public boolean isLocalProductPurchasable() {
        return isUsacePurchasable() || isLocalForFrancePurchasable() || isLocalForDenmarkPurchasable() || isLocalForAustraliaPurchasable();
    }

    /**
     * Compares the current epoch time in milliseconds with fixed bounds. It is enabled strictly
     * between the two bounds, or before the end bound when a "sail4th250" entitlement is active.
     */
    public boolean isSail250Enableble() {
        Calendar currentTime = Calendar.getInstance();
        long timeNow = currentTime.getTimeInMillis();
        return (timeNow > 1780272001000L && timeNow < 1784293200000L) ||
                (listOfActiveInAppsContains("sail4th250") && timeNow < 1784293200000L);
    }

    /**
     * Open interval before the same end bound used by isSail250Enableble; outside it, including at
     * the exact bounds, this returns false.
     */
    public boolean isSail250OffBoardingWarningTime() {
        Calendar currentTime = Calendar.getInstance();
        long timeNow = currentTime.getTimeInMillis();
        return timeNow > 1783641601000L && timeNow < 1784293200000L;
    }

    /**
     * True strictly after the end bound at which isSail250Enableble stops allowing the entitlement
     * path.
     */
    public boolean isSail250OffBoardingTime() {
        Calendar currentTime = Calendar.getInstance();
        long timeNow = currentTime.getTimeInMillis();
        return timeNow > 1784293200000L;
    }


    /**
     * Eligible through any France or Caribbean entitlement, a downloaded tile for either area, or
     * the current GPS position inside either area.
     */
    public boolean isLocalForFrancePurchasable() {
        return listOfActiveInAppsContains(InAppManager.listOfInAppForFrance())
                || GECTileManager.thereIsADownloadedTileForArea("FranceAll")
                || LocationUpdatesService.gpsIsInFranceArea()
                || listOfActiveInAppsContains(InAppManager.listOfInAppForCarribean())
                || GECTileManager.thereIsADownloadedTileForArea("Caraibi")
                || LocationUpdatesService.gpsIsInCarribeanArea();
    }

    /**
     * Same pattern as France, covering the Denmark and Greenland areas.
     */
    public boolean isLocalForDenmarkPurchasable() {
        return listOfActiveInAppsContains(InAppManager.listOfInAppForDenMark())
                || GECTileManager.thereIsADownloadedTileForArea("Denmark")
                || GECTileManager.thereIsADownloadedTileForArea("Greenland")
                || LocationUpdatesService.gpsIsInDenmarkArea()
                || LocationUpdatesService.gpsIsInGreenlandArea();
    }

    /**
     * Same pattern as France, covering the Australia area.
     */
    public boolean isLocalForAustraliaPurchasable() {
        return listOfActiveInAppsContains(InAppManager.listOfInAppForAustralia())
                || GECTileManager.thereIsADownloadedTileForArea("Australia")
                || LocationUpdatesService.gpsIsInAustraliaArea();
    }


    /**
     * Without a premium entitlement, switches off both usace preferences and broadcasts the
     * change. It only broadcasts when at least one was on, so repeated calls send nothing.
     */
    public void checkMaster() {
        if (!listOfActiveInAppsContains("premium") && (mPrefs.getBoolean("usaceIsOn", false) ||
                mPrefs.getBoolean("usaceDownloadOn", false))) {
            mPrefs.edit().putBoolean("usaceIsOn", false).apply();
            mPrefs.edit().putBoolean("usaceDownloadOn", false).apply();
            Intent intent = new Intent("Gec_Event_UsaceChanged");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        }
    }

    /**
     * Fetches this account's boat profile with a synchronous request on a new thread. The request
     * carries time 0 and a one-item users array holding the account name.
     */
    public void getMyBoatFromServer() {
        if (!NetworkStatusReceiver.isNetworkAvailable() || !isUserLoggedIn())
            return;
        final JSONObject jsonparameters = new JSONObject();
        try {
            jsonparameters.put(Friend.FRIENDS_TIME_KEY, 0);
            JSONArray usersArray = new JSONArray();
            JSONObject jsonUser = new JSONObject();
            jsonUser.put(Friend.FRIENDS_USERSHARE_KEY, userGECAccountName());
            usersArray.put(jsonUser);

            jsonparameters.put(Friend.FRIENDS_USERS_KEY, usersArray);
        } catch (JSONException e) {
            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
            return;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                //ask the server for our boat info
                JSONObject response_json = friendsSynchronousRequest(jsonparameters, null, "AskUserBoatInfo.php");
                if (response_json != null) {
                    String error_string = response_json.optString(Friend.FRIENDS_ERROR_KEY);
                    if ((error_string == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(error_string))) {
                        //parse and fill our boat info

                        JSONArray usersArray = response_json.optJSONArray(Friend.FRIENDS_USERS_KEY);
                        // With exactly one user in the reply, the local profile is overwritten
                        // from it. Any other reply, including an error, pushes the local
                        // profile to the server instead. With no reply, nothing is sent.
                        if (usersArray != null && usersArray.length() == 1) {
                            try {
                                JSONObject usersObject = usersArray.getJSONObject(0);
                                String name = usersObject.optString(Friend.FRIENDS_MYBOAT_NAME_KEY);
                                // A JSON null reads back from optString as the text null, so the
                                // case-insensitive "NULL" test stores an empty string instead.
                                if (name != null && !name.equalsIgnoreCase("NULL")) {
                                    Friend.mySelf(mAppContext).setCaptainName(name);
                                } else {
                                    Friend.mySelf(mAppContext).setCaptainName("");
                                }
                                String boatName = usersObject.optString(Friend.FRIENDS_MYBOAT_BOATNAME_KEY);
                                if (boatName != null && !boatName.equalsIgnoreCase("NULL")) {
                                    Friend.mySelf(mAppContext).setBoatName(boatName);
                                } else {
                                    Friend.mySelf(mAppContext).setBoatName("");
                                }
                                // Interests are rebuilt from each object's class value. If one
                                // object lacks it, getInt throws and the catch returns, so fields
                                // set above keep their new values.
                                JSONArray interestArray = usersObject.optJSONArray(Friend.FRIENDS_MYBOAT_INTERESTS_KEY);
                                if (interestArray != null && interestArray.length() > 0) {
                                    HashSet<Integer> interests = new HashSet<>();
                                    for (int i = 0; i < interestArray.length(); i++) {
                                        JSONObject interestObject = interestArray.getJSONObject(i);
                                        if (interestObject != null) {
                                            interests.add(interestObject.getInt(Friend.FRIENDS_MYBOAT_CLASS_KEY));
                                        }
                                    }
                                    Friend.mySelf(mAppContext).setInterests(interests);
                                } else {
                                    Friend.mySelf(mAppContext).setInterests(null);
                                }

                                String phone = usersObject.optString(Friend.FRIENDS_MYBOAT_PHONE_KEY);
                                if (phone != null && !phone.equalsIgnoreCase("NULL")) {
                                    Friend.mySelf(mAppContext).setPhoneNumber(phone);
                                } else {
                                    Friend.mySelf(mAppContext).setPhoneNumber("");
                                }

                                String iconBase64 = usersObject.optString(Friend.FRIENDS_MYBOAT_ICON_KEY);
                                if (iconBase64 != null && !iconBase64.equalsIgnoreCase("NULL")) {
                                    Friend.mySelf(mAppContext).setAvatarBase64(iconBase64);
                                } else {
                                    Friend.mySelf(mAppContext).setAvatarBase64("");
                                }
                                int mms;
                                // A missing MMSI becomes 0; sendMyBoatToServer sends any value
                                // that is not positive back as JSON null.
                                mms = usersObject.optInt(Friend.FRIENDS_MYBOAT_MMS_KEY, 0);
                                Friend.mySelf(mAppContext).setMmsi(mms);

                                // Missing dimensions become -1, which sendMyBoatToServer also
                                // treats as unset because it only sends positive values.
                                float height = (float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_HEIGHT_KEY, -1);
                                Friend.mySelf(mAppContext).setBoatHeight(height);
                                float length = (float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_LENGTH_KEY, -1);
                                Friend.mySelf(mAppContext).setBoatLength(length);
                                float draft = (float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_DRAFT_KEY, -1);
                                Friend.mySelf(mAppContext).setBoatDraft(draft);
                                float beam = (float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_BEAM_KEY, -1);
                                Friend.mySelf(mAppContext).setBoatBeam(beam);

                                if (RouteManager.get() != null) {
                                    // The defaults 20 and 3 match the values that
                                    // sendMyBoatToServer sends as null, so an unset value stays
                                    // unset across a round trip.
                                    RouteManager.get().setAverageFuel((float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_AVGFUEL_KEY, 20f));
                                    RouteManager.get().setAverageSpeed((float) usersObject.optDouble(Friend.FRIENDS_MYBOAT_AVGSPEED_KEY, 3f));
                                }

                                int propulsion = usersObject.optInt(Friend.FRIENDS_MYBOAT_PROP_KEY, 0);
                                // Codes 1 to 3 mirror the mapping in sendMyBoatToServer; any other
                                // code, including a missing one, becomes UNKNOWN, which is sent
                                // back as null.
                                switch (propulsion) {
                                    case 1:
                                        Friend.mySelf(mAppContext).setPropulsion("POWER");
                                        break;
                                    case 2:
                                        Friend.mySelf(mAppContext).setPropulsion("SAIL");
                                        break;
                                    case 3:
                                        Friend.mySelf(mAppContext).setPropulsion("OTHER");
                                        break;
                                    default:
                                        Friend.mySelf(mAppContext).setPropulsion("UNKNOWN");
                                        break;
                                }
                                int fuel = usersObject.optInt(Friend.FRIENDS_MYBOAT_FUEL_KEY, 0);
                                switch (fuel) {
                                    case 1:
                                        Friend.mySelf(mAppContext).setFuelType("DIESEL");
                                        break;
                                    case 2:
                                        Friend.mySelf(mAppContext).setFuelType("GAS");
                                        break;
                                    case 3:
                                        Friend.mySelf(mAppContext).setFuelType("NONE");
                                        break;
                                    default:
                                        Friend.mySelf(mAppContext).setFuelType("UNKNOWN");
                                        break;
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
                                return;
                            }
                        } else {
                            //no boat info on the server: send ours
                            sendMyBoatToServer();
                        }

                    } else {
                        //no boat info on the server: send ours
                        sendMyBoatToServer();
                    }


                } else {
                    //no reply from the server: keep the profile stored there
                    Log.d(TAG, "No reply for boat info request");
                }
            }
        }).start();

    }

    /**
     * Sends the local boat profile, encoding empty text, non-positive numbers and the default fuel
     * and speed values as JSON null. Propulsion and fuel names become codes 1 to 3. The request
     * runs asynchronously and its result is not reported.
     */
    public void sendMyBoatToServer() {
        if (!NetworkStatusReceiver.isNetworkAvailable() || !isUserLoggedIn())
            return;
        JSONObject jsonparameters = new JSONObject();
        try {
            if (Friend.mySelf(mAppContext).getCaptainName() != null && Friend.mySelf(mAppContext).getCaptainName().length() > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_NAME_KEY, Friend.mySelf(mAppContext).getCaptainName());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_NAME_KEY, JSONObject.NULL);
            }
            if (Friend.mySelf(mAppContext).getBoatName() != null && Friend.mySelf(mAppContext).getBoatName().length() > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_BOATNAME_KEY, Friend.mySelf(mAppContext).getBoatName());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_BOATNAME_KEY, JSONObject.NULL);
            }
            JSONArray interestArray = new JSONArray();
            Set<Integer> mySetInt = Friend.mySelf(mAppContext).getInterests();
            // Each interest goes out as an object under the class key, matching the shape
            // getMyBoatFromServer reads back.
            for (int summary : mySetInt) {
                JSONObject summaryJson = new JSONObject();
                summaryJson.put(Friend.FRIENDS_MYBOAT_CLASS_KEY, summary);
                interestArray.put(summaryJson);
            }
            jsonparameters.put(Friend.FRIENDS_MYBOAT_INTERESTS_KEY, interestArray);
            if (Friend.mySelf(mAppContext).getPhoneNumber() != null && Friend.mySelf(mAppContext).getPhoneNumber().length() > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_PHONE_KEY, Friend.mySelf(mAppContext).getPhoneNumber());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_PHONE_KEY, JSONObject.NULL);
            }
            if (Friend.mySelf(mAppContext).getMmsi() > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_MMS_KEY, Friend.mySelf(mAppContext).getMmsi());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_MMS_KEY, JSONObject.NULL);
            }
            if (Friend.mySelf(mAppContext).getAvatarBase64() != null &&
                    Friend.mySelf(mAppContext).getAvatarBase64().length() > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_ICON_KEY, Friend.mySelf(mAppContext).getAvatarBase64());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_ICON_KEY, JSONObject.NULL);
            }
            float avgFuel = RouteManager.get().getAverageFuel();
            if (avgFuel != 20f) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_AVGFUEL_KEY, RouteManager.get().getAverageFuel());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_AVGFUEL_KEY, JSONObject.NULL);
            }
            float avgSpeed = RouteManager.get().getAverageSpeed();
            if (avgSpeed != 3f) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_AVGSPEED_KEY, RouteManager.get().getAverageSpeed());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_AVGSPEED_KEY, JSONObject.NULL);
            }
            float height = Friend.mySelf(mAppContext).getBoatHeight();
            if (height > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_HEIGHT_KEY, Friend.mySelf(mAppContext).getBoatHeight());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_HEIGHT_KEY, JSONObject.NULL);
            }
            float length = Friend.mySelf(mAppContext).getBoatLength();
            if (length > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_LENGTH_KEY, Friend.mySelf(mAppContext).getBoatLength());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_LENGTH_KEY, JSONObject.NULL);
            }
            float draft = Friend.mySelf(mAppContext).getBoatDraft();
            if (draft > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_DRAFT_KEY, Friend.mySelf(mAppContext).getBoatDraft());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_DRAFT_KEY, JSONObject.NULL);
            }
            float beam = Friend.mySelf(mAppContext).getBoatBeam();
            if (beam > 0) {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_BEAM_KEY, Friend.mySelf(mAppContext).getBoatBeam());
            } else {
                jsonparameters.put(Friend.FRIENDS_MYBOAT_BEAM_KEY, JSONObject.NULL);
            }

            // Only POWER, SAIL and OTHER have codes; UNKNOWN and any other text are sent as null.
            switch (Friend.mySelf(mAppContext).getPropulsion()) {
                case "POWER":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_PROP_KEY, 1);
                    break;
                case "SAIL":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_PROP_KEY, 2);
                    break;
                case "OTHER":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_PROP_KEY, 3);
                    break;
                default:
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_PROP_KEY, JSONObject.NULL);
                    break;
            }
            switch (Friend.mySelf(mAppContext).getFuelType()) {
                case "DIESEL":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_FUEL_KEY, 1);
                    break;
                case "GAS":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_FUEL_KEY, 2);
                    break;
                case "NONE":
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_FUEL_KEY, 3);
                    break;
                default:
                    jsonparameters.put(Friend.FRIENDS_MYBOAT_FUEL_KEY, JSONObject.NULL);
                    break;
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error while setting json parameters: " + e.getMessage());
            return;
        }
        friendsASynchronousRequest(jsonparameters, "SendUserBoatInfo.php");
    }


    /**
     * Posts the JSON as a single form field to an endpoint under /LS/ on a new thread. It returns
     * true once the thread has started, not when the server succeeds. The caller's object gains
     * the app code (1 for one app type, 2 otherwise) and the account ID. The reply is parsed
     * without an activity, so errors are only logged.
     */
    public boolean friendsASynchronousRequest(JSONObject json, final String phpName) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return false;
        if (!isUserLoggedIn())
            return false;

        try {
            if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
                json.put(Friend.FRIENDS_APP_KEY, 1);
            } else {
                json.put(Friend.FRIENDS_APP_KEY, 2);
            }
            json.put(Friend.FRIENDS_USER_KEY, userGECAccountID());
        } catch (JSONException e) {
            return false;

        }

        // The JSON is serialized before the thread starts, so later changes by the caller do not
        // alter what is sent.
        final String jsonstring = json.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    conn = newConnection(com.ixvimex.constants.ServerBase.APP + "/LS/" + phpName);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("json", jsonstring);

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    Log.d(TAG, "Sending: " + phpName + " with " + jsonstring);
                    conn.connect();
                    Log.d(TAG, "The response is: " + conn.getResponseCode() + " " + conn.getResponseMessage());
                    is = conn.getInputStream();
                    try {
                        JSONObject jsonObject_received = getJsonResponse(null, is);
                        if (jsonObject_received != null) {
                            Log.d(TAG, " : " + jsonObject_received.toString());
                            // Endpoint names containing "Pos1" also get both request and reply
                            // logged under a separate tag.
                            if (phpName.contains("Pos1")) {
                                Log.d("Position_debug", "Sent position succesfully q " + jsonstring);
                                Log.d("Position_debug", "Sent position succesfully r " + jsonObject_received.toString());
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, String.format("%s", e.getMessage()));
                        if (phpName.contains("Pos1")) {
                            Log.d("Position_debug", "Exception " + e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));
                    if (phpName.contains("Pos1")) {
                        Log.d("Position_debug", "Exception " + e.getMessage());
                    }
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
        return true;
    }

    /**
     * Blocking multipart version of friendsASynchronousRequest; the caller must be off the main
     * thread. A null json is replaced with an empty object, and the caller's object is modified as
     * in the async version. An optional file goes in a part named "name". It returns the first
     * object of the reply, or null when offline, logged out, or on failure.
     */
    public JSONObject friendsSynchronousRequest(JSONObject json, String filename, String phpName) {
        if (!NetworkStatusReceiver.isNetworkAvailable())
            return null;
        if (!isUserLoggedIn())
            return null;

        if (json == null) json = new JSONObject();
        String userID = userGECAccountID();

        try {
            if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
                json.put(Friend.FRIENDS_APP_KEY, 1);
            } else {
                json.put(Friend.FRIENDS_APP_KEY, 2);
            }
            json.put(Friend.FRIENDS_USER_KEY, userID);

            String toBeSentURL = com.ixvimex.constants.ServerBase.APP + "/LS/" + phpName;
            String readMsg = json.toString();

            MultipartUtility multipart = new MultipartUtility(toBeSentURL, "UTF-8");
            if (filename != null && filename.length() > 0) {
                File myFile = new File(filename);
                multipart.addFilePart("name", myFile);
            }
            multipart.addFormField("json", readMsg);

            List<String> response = multipart.finish();

            for (String line : response) {
                System.out.println(line);
            }
            if (response != null) {
                // As in the upload methods, the joined reply lines are wrapped in brackets by
                // List.toString, so a single-object reply parses as a one-element array.
                JSONArray jsonarray = new JSONArray(response.toString());
                return jsonarray.getJSONObject(0);
            }
        } catch (IOException e) {
            Log.d(TAG, String.format("%s", e.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole stream into one JSON object. An "error" other than "0" shows a dialog when
     * an activity is given, and the object is still returned. Read or parse failures are caught
     * here and return null.
     */
    public JSONObject getJsonResponse(final Activity activity, InputStream in) throws IOException, JSONException {
        JSONObject json = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            System.out.println(sb.toString());
            json = new JSONObject(sb.toString());
            // A missing "error" key defaults to "0", so replies without it count as success.
            String error_string = json.optString("error", "0");

            if (!error_string.equals("0")) {

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.general_error)
                                    .setTitle(R.string.account_error);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked OK button
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
