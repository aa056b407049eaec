package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.tide.TCManager;

/**
 * Shows app settings in "Conf" tab of ActionBarActivity.
 */
public class GlobalSettingsFragment extends Fragment {

    /**
     * mCaller and mMsg select a page to open automatically in onResume.
     */
    String mCaller;
    String mMsg;

    private SharedPreferences mPrefs;

    private Switch mSwitchElevation;
    private Switch mSwitchShading;
    private Switch mSwitchEE;
    private Switch mSwitchScreen;
    private Switch mSwitchTC;
    private Switch mHideButtons_sw;
    private TextView mHideText;
    private TextView tv_disclaimer;
    private TabHost mStyleMap;

    // Draw Marker names
    private Switch m_sw_MarkersNames;

    private TCManager mTCManger;

    private final Handler mTimerHandler = new Handler();

    // Pending changes applied when the fragment is paused
    private boolean shadowChanged = false;
    /**
     * Each flag marks a change that onPause turns into a preference write and broadcast.
     */
    private boolean eleContourChanged = false;
    private boolean mapStyleChanged = false;
    private boolean specialChartsChanged = false;

    /**
     * Sets transition names and content descriptions for the tutorial sections. getView() must
     * already exist, so this can only run after the view is created. TerraMap builds use their own
     * help and profile strings.
     */
    private void setAccessibilitySectorSettings() {

        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            getView().findViewById(R.id.tv_settings_gotohelp).setTransitionName(getString(R.string.tutorial_help_section));
            getView().findViewById(R.id.tv_settings_gotohelp).setContentDescription(getString(R.string.Tutorial_help_title));
        } else {
            getView().findViewById(R.id.tv_settings_gotohelp).setTransitionName(getString(R.string.tutorial_help_section_terra));
            getView().findViewById(R.id.tv_settings_gotohelp).setContentDescription(getString(R.string.tutorial_help_title_terra));
        }

        getView().findViewById(R.id.iv_store).setTransitionName(getString(R.string.tutorial_store_section));
        getView().findViewById(R.id.iv_store).setContentDescription(getString(R.string.charts_store));
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            getView().findViewById(R.id.iv_myBoat).setTransitionName(getString(R.string.tutorial_boat_section));
            getView().findViewById(R.id.iv_myBoat).setContentDescription(getString(R.string.myboat_label));
        } else {
            getView().findViewById(R.id.iv_myBoat).setTransitionName(getString(R.string.tutorial_profil_section));
            getView().findViewById(R.id.iv_myBoat).setContentDescription(getString(R.string.myboat_label_terra));
        }
        getView().findViewById(R.id.iv_anchorAlarm).setTransitionName(getString(R.string.tutorial_anchor_alarm_section));
        getView().findViewById(R.id.iv_anchorAlarm).setContentDescription(getString(R.string.anchor_label));
        getView().findViewById(R.id.iv_overlay).setTransitionName(getString(R.string.tutorial_overlay_section));
        getView().findViewById(R.id.iv_overlay).setContentDescription(getString(R.string.tutorial_overlay_title));

        getView().findViewById(R.id.iv_mastet_title).setTransitionName(getString(R.string.tutorial_master_section));
        getView().findViewById(R.id.iv_mastet_title).setContentDescription(getString(R.string.tutorial_master_title));
        getView().findViewById(R.id.iv_community_title).setTransitionName(getString(R.string.tutorial_communities_section));
        getView().findViewById(R.id.iv_community_title).setContentDescription(getString(R.string.tutorial_communities_title));
        getView().findViewById(R.id.iv_map_customization).setTransitionName(getString(R.string.tutorial_map_customization_section));
        getView().findViewById(R.id.iv_map_customization).setContentDescription(getString(R.string.tutorial_map_customization_title));
        getView().findViewById(R.id.iv_unit_title).setTransitionName(getString(R.string.tutorial_units_section));
        getView().findViewById(R.id.iv_unit_title).setContentDescription(getString(R.string.tutorial_units_title));
        getView().findViewById(R.id.iv_general_section).setTransitionName(getString(R.string.tutorial_general_section));
        getView().findViewById(R.id.iv_general_section).setContentDescription(getString(R.string.tutorial_general_title));
        // mHideText and tv_disclaimer must be bound before this runs.
        mHideText.setTransitionName(getString(R.string.tutorial_ui_settings_section));
        mHideText.setContentDescription(getString(R.string.tutorial_ui_settings_title));
        tv_disclaimer.setTransitionName(getString(R.string.tutorial_setting_disclaimer));
        tv_disclaimer.setContentDescription(getString(R.string.settaggi));

    }

    /**
     * Stores the marker-name choice before broadcasting. apply() updates the in-memory preferences
     * at once, so receivers that read "draw_markernames" see the new value.
     */
    private void DrawMarkerNamesAction() {

        if (m_sw_MarkersNames.isChecked()) {
            mPrefs.edit().putBoolean("draw_markernames", true).apply();
        } else {
            mPrefs.edit().putBoolean("draw_markernames", false).apply();
        }

        Intent intent = new Intent("Gec_Event_ChangeDrawMarkerNames");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

    }

    /**
     * Carries no payload. Receivers treat the action itself as a toggle request.
     */
    private void sendEnableSmartRoutingFunction() {

        Intent intent = new Intent("routemanager_enable_toogle");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

    }

    /**
     * Same pattern for elevation contours: "drawcont" is written first, then
     * Gec_Event_ELEVATIONChanged is sent.
     */
    private void switchEleAction() {

        if (mSwitchElevation.isChecked()) {
            mPrefs.edit().putBoolean("drawcont", true).apply();
        } else {
            mPrefs.edit().putBoolean("drawcont", false).apply();
        }

        Intent intent = new Intent("Gec_Event_ELEVATIONChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Same pattern for shading: "drawshad" is written first, then Gec_Event_SHADOWChanged is sent.
     */
    private void switchShadowAction() {

        if (mSwitchShading.isChecked()) {
            mPrefs.edit().putBoolean("drawshad", true).apply();
        } else {
            mPrefs.edit().putBoolean("drawshad", false).apply();
        }

        Intent intent = new Intent("Gec_Event_SHADOWChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Same pattern for the hide-buttons choice under "settings_hidebuttons".
     */
    private void switchHideButtons() {

        if (mHideButtons_sw.isChecked()) {
            mPrefs.edit().putBoolean("settings_hidebuttons", true).apply();
        } else {
            mPrefs.edit().putBoolean("settings_hidebuttons", false).apply();
        }

        Intent intent = new Intent("Gec_HideButtons_changed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Same pattern for the screen-timeout choice under "screen_timeout".
     */
    private void switchScreenTimeout() {

        if (mSwitchScreen.isChecked()) {
            mPrefs.edit().putBoolean("screen_timeout", true).apply();
        } else {
            mPrefs.edit().putBoolean("screen_timeout", false).apply();
        }

        Intent intent = new Intent("Gec_Screen_Timeout");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {

        super.onResume();

        // mMsg and mCaller are not cleared here, so every resume with the same values repeats the
        // navigation below.
        if (mMsg != null && mMsg.equals("ForceSettingsLogin")) {
            // Without a network, only a warning dialog is shown and the login page is not opened.
            if (!NetworkStatusReceiver.isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.warning_account_no_internet)
                        .setTitle(R.string.network_alert_title);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("WebAddress", MobileAppConstants.LOGINURLFULL);
                Fragment gcAccountLoginFragment = new GCAccountLoginFragment();
                gcAccountLoginFragment.setArguments(bundle);
                // The login page is added over this fragment on the "LoginOrImport" back stack
                // entry, so Back removes it.
                fm.beginTransaction().add(R.id.fragmentContainer, gcAccountLoginFragment).addToBackStack("LoginOrImport").commit();
            }
        }

        if (mMsg != null && mMsg.equals("ForceSettingsHV")) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            HVSettingsFragment HVSettingsFragment = new HVSettingsFragment();
            // The HV settings page is stacked under "HVSettings", so Back returns to these
            // settings.
            fm.beginTransaction().add(R.id.fragmentContainer, HVSettingsFragment).addToBackStack("HVSettings").commit();
        }

        if (mMsg != null && mMsg.equals("ForceSettingsStore")) {
            startChartStore();
        }

        if (mCaller != null && mCaller.equals("CallForAnchorSettings")) {
            startAnchorSettings();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // A non-Raster map applies the style choice only here, on pause, and only if
        // mapStyleChanged is set. The tab index maps inversely to the stored value: tab 0 stores
        // styleMap 1, and any other tab stores 0.
        if (!MobileAppConstants.APPMAPSTYPE.equals("Raster") && mapStyleChanged) {
            if (mStyleMap.getCurrentTab() == 0) {
                mPrefs.edit().putInt("styleMap", 1).apply();
                sendSetMapStyleAction();
                Log.i("GlobalSettingsFragment", "Changed MapStyle :1");
            } else {
                mPrefs.edit().putInt("styleMap", 0).apply();
                sendSetMapStyleAction();
                Log.i("GlobalSettingsFragment", "Changed MapStyle :0");
            }
        }

        // Special-chart changes are applied once, when the fragment pauses, not on each toggle.
        if (specialChartsChanged) {
            switchEEAction();
        }

        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !MobileAppConstants.APPTYPE.equalsIgnoreCase("LakeMap") && !MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
            float safety = mPrefs.getFloat("safety", 18.0f);
        }

        if (!MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
            if (shadowChanged) {
                switchShadowAction();
            }

            if (eleContourChanged) {
                switchEleAction();
            }
        }

        if (shadowChanged) {
            switchShadowAction();
        }

        if (eleContourChanged) {
            switchEleAction();
        }
    }

    private void sendSetLinesWidthAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeLinesWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendSetMarkerWidthAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeMarkerWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        //Clear all runnables on timer handler
        mTimerHandler.removeCallbacksAndMessages(null);

        // LocalBroadcastManager.getInstance returns one instance per process, so unregistering
        // through the activity removes a receiver registered through any context.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private void sendMessage() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ResetTiles");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendSetBackgroundMapAction() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SetBackgroundMap");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private boolean sendedMapStyle = false;

    /**
     * Only the first call on this instance posts the broadcast, because sendedMapStyle is set and
     * not cleared here. The broadcast goes out 100 ms later on a new Handler, not mTimerHandler,
     * so onDestroy does not remove it.
     */
    private void sendSetMapStyleAction() {

        if (!sendedMapStyle) {
            sendedMapStyle = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Log.d("sender", "Broadcasting message");
                    Intent intent = new Intent("Gec_Event_SetMapStyle");
                    // You can also include some extra data.
                    intent.putExtra("message", "This is my message!");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }, 100);
        }
    }

    private void sendEmailAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SendEmailSupport");
        // The extra selects the generic support mail template on the receiving side.
        intent.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailGenericSupport");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendProLimitsExceeded() {
        Log.d("GlobalSettingsFragment", "DBGSAT Sending pro limit exceeded");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void restorePurchases() {
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            if (InAppManager.get() != null) {
                // The listener is one-shot: it removes itself after its first result, so a later
                // restore needs a fresh registration.
                InAppManager.get().setRestorePurchasesListener(new InAppManager.RestorePurchasesListener() {

                    @Override
                    public void OnPurchasesRestored(boolean purchasesTobeRestored) {
                        openRestoreMessage(purchasesTobeRestored);
                        InAppManager.get().setRestorePurchasesListener(null);
                    }
                });
            }
            InAppManager.get().restorePurchases();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void openRestoreMessage(final boolean purchasesRestored) {
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity());
        if (purchasesRestored) {
            builder.setMessage(R.string.in_app_restore_purchases_changed)
                    .setTitle(R.string.in_app_restore_purchases_title)
                    .setIcon(R.drawable.icon);
            // Only a restore that changed purchases sends a broadcast, and only after the user
            // taps OK. The unchanged case simply closes.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                    sendRestorePurchaseMessage(purchasesRestored);
                }
            });
        } else {
            builder.setMessage(R.string.in_app_restore_purchases_unchanged)
                    .setTitle(R.string.in_app_restore_purchases_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface view, int id) {
                }
            });
        }
        final AlertDialog.Builder finalBuilder = builder;
        // The dialog is created and shown on the UI thread, whatever thread delivers the restore
        // result.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = finalBuilder.create();
                dialog.show();
            }
        });

    }

    private void sendRestorePurchaseMessage(boolean restoredPurchases) {
        Intent intent = new Intent("Gec_Event_RestorePurchases");
        if (restoredPurchases) {
            // Receivers tell the two outcomes apart by the value of
            // "Gec_Message_PurchasesRestored", not by separate actions.
            intent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreChandedProducts");
        } else {
            intent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreUnchandedProducts");
        }

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Keeps the special-chart flags in step with mSwitchEE. If the switch is on but none of
     * Fishing, SLHB or SL3D is active, the switch is turned off and no flag is written. If it is
     * on, only the flags of active entitlements are set true. If it is off, all three are set
     * false. Gec_Event_ExtraChanged is sent in every case.
     */
    private void switchEEAction() {

        if (mSwitchEE.isChecked() && !GECServer.get().listOfActiveInAppsContainsFishing()
                && !GECServer.get().listOfActiveInAppsContains("SLHB") && !GECServer.get().listOfActiveInAppsContains("SL3D")) {
            mSwitchEE.setChecked(false);
        } else if (mSwitchEE.isChecked()) {

            if (GECServer.get().listOfActiveInAppsContainsFishing()) {
                // These flags are written to the "com.ixvimex.mobileApp.prefs" file directly, not
                // through mPrefs.
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("extraIsOn", mSwitchEE.isChecked()).apply();
            }

            if (GECServer.get().listOfActiveInAppsContains("SLHB")) {
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("slhdIsOn", mSwitchEE.isChecked()).apply();
            }

            if (GECServer.get().listOfActiveInAppsContains("SL3D")) {
                ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("sl3DIsOn", mSwitchEE.isChecked()).apply();
            }

        } else {
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("extraIsOn", mSwitchEE.isChecked()).apply();
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("slhdIsOn", mSwitchEE.isChecked()).apply();
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("sl3DIsOn", mSwitchEE.isChecked()).apply();
        }

        Intent intent = new Intent("Gec_Event_ExtraChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void switchUsaceAction() {
        Intent intent = new Intent("Gec_Event_UsaceChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The caller's tag travels in the "ADDRESS" extra so receivers can tell where the change came
     * from.
     */
    private void switchUscgAction(String from) {
        Intent intent = new Intent("Gec_Event_USCGChanged");
        intent.putExtra("ADDRESS", from);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void switchWifiAction() {
        Intent intent = new Intent("Gec_Event_ExternalConnectionsSettingsChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void switchAISAction() {
        Intent intent = new Intent("Gec_Event_AISSettingsChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void switchTCAction() {
        if (mSwitchTC.isChecked()) {
            mPrefs.edit().putBoolean("tc_show", true).apply();
        } else {
            mPrefs.edit().putBoolean("tc_show", false).apply();
            // Turning the switch off also removes the markers already drawn, before listeners are
            // told.
            mTCManger.cleanTCMarkers();
        }
        Intent intent = new Intent("Gec_Event_TCChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
}
