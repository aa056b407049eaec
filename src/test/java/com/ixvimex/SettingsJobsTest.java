/*
 * Robolectric tests that drive the global settings screen as a user would and check what each
 * action leaves behind: values in the shared preferences, local broadcasts, alert dialogs and the
 * fragment on top of the container. Most tests start the map, click its settings button, take the
 * intent that the map started and build the settings activity from it, so the extras the map adds
 * reach the screen. Each test begins from freshState() and ends by removing the purchase, account
 * and unit keys. The static helpers (listen, waitFor, top, captionBeside, findWebView, pageText)
 * are package or public so that other tests can reuse them.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;
import com.ixvimex.tutorial.TutorialOptionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The jobs of the global settings screen, opened as the map's settings button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class SettingsJobsTest {


    /**
     * The tests read stored settings through this file, so its name has to be the one the screens
     * write, or every preference assertion would see only the default.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> listen(String... actions) {
        // Intents are added in the order they arrive, so sent.get(0) is the first matching
        // broadcast; the list stays empty when none arrives.
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions)
            filter.addAction(a);
        // LocalBroadcastManager delivers through the main looper, so callers idle it before
        // counting. The receiver stays registered, but freshState() drops the manager instance
        // before each test, so the next test gets a new manager with no receivers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Opens the settings as the map's settings button does. */
    static GlobalSettingsActivity openSettings() throws Exception {
        // Returns the activity already taken through setup(), with pending main-looper work run.
        return openSettingsController().get();
    }

    static ActivityController<GlobalSettingsActivity> openSettingsController() throws Exception {
        // Robolectric only records the activity that the map starts, so the settings are built
        // here from that recorded intent instead of being launched.
        MapActivity map = TestApp.startMap();
        map.findViewById(R.id.global_settings_imagebutton).performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        // Fails early if the button started something other than the settings, before any test
        // looks up settings views.
        assertEquals(GlobalSettingsActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and first
        // fragment exist when the method returns.
        ActivityController<GlobalSettingsActivity> settings = Robolectric.buildActivity(GlobalSettingsActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Waits up to 60 s for work of a background thread, idling the main looper. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 50 ms make the 60 s limit. The loop ends as soon as the condition holds,
        // and each round idles the main looper so results posted back from the background thread
        // can run.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle runs whatever the last round posted. The assertion then fails with "waited
        // 60 s" only if the condition is still false.
        ShadowLooper.idleMainLooper();
        assertTrue("waited 60 s", done.getAsBoolean());
    }

    static Fragment top(FragmentActivity activity) {
        // Idling first runs pending fragment transactions, so a click that replaces the screen is
        // already visible here. The result is null when the container holds no fragment.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Robolectric keeps static singletons between tests while each test has a new application:
     * give them this test's application and drop what earlier tests left.
     */
    public static void freshState() {
        // Clearing the static field makes the next call build a new database helper for this
        // test's application.
        ReflectionHelpers.setStaticField(TilesDatabaseHelper.class, "singleton", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The GECServer singleton is reused across tests, so its context and preferences are
        // pointed at this test's application and file instead of being rebuilt.
        ReflectionHelpers.setField(GECServer.get(), "mAppContext", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(GECServer.get(), "mPrefs", prefs());
        // Listeners set by screens of an earlier test are removed, so purchase callbacks can't
        // reach views that no longer exist.
        InAppManager.get().setPurchasableProductsListener(null);
        InAppManager.get().setPurchasedProductListener(null);
        InAppManager.get().setRestorePurchasesListener(null);
    }

    @Before
    public void fresh() {
        // Runs before every test, so no test depends on the order in which the tests run.
        freshState();
    }

    @After
    public void unpaid() {
        // commit() writes synchronously, so the next test starts unpaid, signed out and with unset
        // units. Other keys, such as safety or backMap, are left as they are.
        prefs().edit().remove("in_app_purchased").remove("in_app_fromaccount").remove("gecaccount_id")
                .remove("distUnit").remove("depthUnit").commit();
    }

    @Test
    public void unitTabsStoreTheUnitsAndTheSafetyDepthFollows() throws Exception {
        // Stored before the screen opens, so the field is filled from 10 m when the screen loads.
        prefs().edit().putFloat("safety", 10f).commit();
        GlobalSettingsActivity settings = openSettings();
        TabHost distance = settings.findViewById(R.id.measureUnit);
        distance.setCurrentTabByTag("km");
        assertEquals(Utility.lenghtUnitEnum.lenghtUnitKm, Utility.getDistanceUnit());
        distance.setCurrentTabByTag("mi");
        assertEquals(Utility.lenghtUnitEnum.lenghtUnitMi, Utility.getDistanceUnit());

        TabHost depth = settings.findViewById(R.id.measureDepthUnit);
        depth.setCurrentTabByTag("meter");
        // The looper is idled before the field is read, so pending main-thread work after the tab
        // change has run.
        ShadowLooper.idleMainLooper();
        assertEquals(Utility.depthUnitEnum.depthUnitMeters, Utility.getDepthUnit());
        EditText safety = settings.findViewById(R.id.etGlobalSettingsSafetyDepth);
        assertEquals("10.0 m", safety.getText().toString());
        depth.setCurrentTabByTag("feet");
        ShadowLooper.idleMainLooper();
        // 10 m / 0.3048 m per foot = 32.81 ft, shown with one decimal as 32.8 ft.
        assertEquals("32.8 ft", safety.getText().toString());
    }

    @Test
    public void contactSupportAsksTheMapForTheSupportMail() throws Exception {
        // The receiver is registered before the screen opens, so a broadcast sent while it opens
        // would also be counted.
        List<Intent> sent = listen("Gec_Event_SendEmailSupport");
        GlobalSettingsActivity settings = openSettings();
        assertTrue("the footer names the version", ((android.widget.TextView) settings.findViewById(R.id.textViewGlobalSettingsCopyright))
                .getText().toString().contains(" V45.1"));
        settings.findViewById(R.id.tv_contact_us).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one request is expected: a second broadcast from the same click would fail this.
        assertEquals(1, sent.size());
        assertEquals("Gec_Message_SendMailGenericSupport", sent.get(0).getStringExtra("Gec_Message_RequestSendMail"));
    }

    @Test
    public void satelliteLayerStaysClosedUnpaidAndOpensWithMaster() throws Exception {
        List<Intent> sent = listen("Gec_Event_SetBackgroundMap");
        // A stored background of 1 lets the test see that opening the screen unpaid resets it to
        // 0.
        prefs().edit().putInt("backMap", 1).commit();
        GlobalSettingsActivity settings = openSettings();
        Switch sat = settings.findViewById(R.id.sat_switch_adv);
        assertEquals("unpaid: the stored background is forced off", 0, prefs().getInt("backMap", -1));
        // The switch is marked pressed before the click, so the click goes through the path a
        // finger would take rather than a bare state change.
        sat.setPressed(true);
        sat.performClick();
        ShadowLooper.idleMainLooper();
        // The switch stays off, nothing is stored and nothing is broadcast; only the unlock dialog
        // answers the click.
        assertFalse(sat.isChecked());
        assertEquals(0, prefs().getInt("backMap", -1));
        assertTrue(sent.isEmpty());
        assertNotNull("the unlock dialog", ShadowAlertDialog.getLatestAlertDialog());
        // The first screen is finished before the second opens; the listener list is kept, so the
        // single broadcast counted below comes from the paid attempt.
        settings.finish();

        prefs().edit().putString("in_app_purchased", "premiumversion").commit();   // test-only "paid"
        settings = openSettings();
        sat = settings.findViewById(R.id.sat_switch_adv);
        sat.setPressed(true);
        sat.performClick();
        ShadowLooper.idleMainLooper();
        // With the paid marker the same click stores 1 and sends one broadcast.
        assertEquals(1, prefs().getInt("backMap", -1));
        assertEquals(1, sent.size());
    }

    @Test
    public void mapVisibilityBarsStoreSizesAndRestoreDefaults() throws Exception {
        // Two broadcasts are expected: one when the drag on the bar ends and one when the defaults
        // are restored.
        List<Intent> sent = listen("Gec_Event_ChangeMarkerWidth");
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_mapVisibility).performClick();
        assertTrue(top(settings) instanceof MapVisibilitySettingsFragment);
        SeekBar marker = settings.findViewById(R.id.sb_mapvis_markericonsize);
        marker.setProgress(55);
        // setProgress alone stores nothing; the value is written only when the bar's listener sees
        // the finger lift, which this call stands in for.
        shadowOf(marker).getOnSeekBarChangeListener().onStopTrackingTouch(marker);
        assertEquals(55, prefs().getInt("userMarkerIconSize", -1));
        settings.findViewById(R.id.tv_mapvis_restoredefault).performClick();
        ShadowLooper.idleMainLooper();
        // After restore the stored size equals the default constant cast to int, replacing the 55
        // stored above.
        assertEquals((int) MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT, prefs().getInt("userMarkerIconSize", -1));
        assertEquals(2, sent.size());
        settings.onBackPressed();                                   // the host hands Back to the screen on top
        // A single Back goes from the map-visibility page back to the settings list rather than
        // closing the activity.
        assertTrue(top(settings) instanceof GlobalSettingsFragment);
    }

    @Test
    public void automaticUpdatesRowsAreCaptionedAndTheChartTabStoresTheMode() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_automaticUpdates).performClick();
        assertTrue(top(settings) instanceof AutomaticUpdatesSettingsFragment);
        TabHost charts = settings.findViewById(R.id.th_autoupdate_charts_updateOption);
        // Offset -1 is the view just before the tab host in its parent, which is where each row's
        // caption sits.
        assertEquals(settings.getString(R.string.mappe_scaricate), captionBeside(charts, -1));
        assertEquals(settings.getString(R.string.public_folder), captionBeside(settings.findViewById(R.id.th_autoupdate_pf_updateOption), -1));
        charts.setCurrentTabByTag("Always");
        // The tab's tag is stored as it is, so "Always" and "Never" are the exact values read
        // back.
        assertEquals("Always", prefs().getString("map_update", null));
        charts.setCurrentTabByTag("Never");
        assertEquals("Never", prefs().getString("map_update", null));
    }

    @Test
    public void restorePurchasesReportsNothingRestoredAndLeavesThePurchasesEmpty() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_settings_restorepurchases).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With nothing to restore, the dialog says nothing changed, and the purchase key stays
        // empty.
        assertEquals(settings.getString(R.string.in_app_restore_purchases_unchanged), shadowOf(dialog).getMessage().toString());
        assertEquals("", prefs().getString("in_app_purchased", ""));
        // Both flags stay false, so restoring did not grant any paid level.
        assertFalse(GECServer.get().isProVersion());
        assertFalse(GECServer.get().isMasterPurchased());
    }

    @Test
    public void accountRowOpensTheLoginPage() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.ll_gecaccount).performClick();
        Fragment login = top(settings);
        assertTrue(login instanceof GCAccountLoginFragment);
        // The login page receives its address as the "WebAddress" argument and must be the full
        // login address constant.
        assertEquals(MobileAppConstants.LOGINURLFULL, login.getArguments().getString("WebAddress"));
    }

    @Test
    public void helpRowShowsTheHelpPage() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_settings_gotohelp).performClick();
        Fragment help = top(settings);
        assertTrue(help instanceof SettingsShowWebSiteFragment);
        // The web view may sit deeper inside the fragment's layout, so it is found by a
        // depth-first search.
        android.webkit.WebView web = (android.webkit.WebView) findWebView(help.getView());
        assertEquals(settings.getString(R.string.app_help_path), shadowOf(web).getLastLoadedUrl());
        // Reads the loaded page itself, so the test catches a path that loads but holds the wrong
        // content.
        assertTrue(pageText(shadowOf(web).getLastLoadedUrl()).contains("Help"));
        // Back returns to the settings list, so the licence row below can be clicked on the same
        // activity.
        settings.onBackPressed();
        settings.findViewById(R.id.tv_settings_eula).performClick();
        web = (android.webkit.WebView) findWebView(top(settings).getView());
        assertTrue(pageText(shadowOf(web).getLastLoadedUrl()).contains("licence agreement"));
    }

    /** The text of the page a web view loads: one of the app's assets or a file. */
    public static String pageText(String url) throws java.io.IOException {
        // Asset URLs are opened through the AssetManager with the prefix cut off; any other URL is
        // read as a file at its URI path.
        String asset = "file:///android_asset/";
        try (java.io.InputStream in = url.startsWith(asset) ? RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))
                : new java.io.FileInputStream(android.net.Uri.parse(url).getPath())) {
            // readAllBytes reads the whole page into memory and decodes it as UTF-8;
            // try-with-resources closes the stream even if decoding fails.
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void privacyRowStartsABrowserWithAWebAddress() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_settings_privacy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The prefix comes from the ixvimex.server.base system property; when it is not set, Java
        // string concatenation makes the prefix "null/" and the test fails.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(System.getProperty("ixvimex.server.base") + "/"));
    }

    @Test
    public void systemBackClosesTheSettingsSoThatTheMapButtonOpensThemAgain() throws Exception {
        MapActivity map = TestApp.startMap();
        map.findViewById(R.id.global_settings_imagebutton).performClick();
        // Built directly here rather than with openSettings(), so this test holds the map on which
        // it clicks the button again later.
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // on the advanced-tools store, Back goes back inside the settings, as the store's arrow does
        settings.findViewById(R.id.tv_master_settings).performClick();
        assertTrue(top(settings) instanceof com.ixvimex.iabilling.InAppSelectProductFragment);
        // The first Back only pops the store; the second one finishes the activity.
        settings.onBackPressed();
        assertTrue(top(settings) instanceof GlobalSettingsFragment);
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        // Clears the start recorded earlier, so the check below sees only the intent from the
        // second click.
        shadowOf(map).clearNextStartedActivities();
        map.findViewById(R.id.global_settings_imagebutton).performClick();
        assertEquals(GlobalSettingsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startTutorialOpensTheTutorialOptions() throws Exception {
        // Opening the tutorial options is expected to send this broadcast exactly once.
        List<Intent> sent = listen("Tutorial_start_from_help");
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.tv_start_tutorial).performClick();
        assertTrue(top(settings) instanceof TutorialOptionsFragment);
        assertEquals(1, sent.size());
        settings.findViewById(R.id.ib_gestures).performClick();
        ShadowLooper.idleMainLooper();
        // The gestures button finishes the settings, so the tutorial runs on the map underneath.
        assertTrue("the walk runs on the map in front", settings.isFinishing());
        com.ixvimex.tutorial.TutorialManager.get().setIsActive(false);   // the walk ends with this test
    }

    @Test
    public void unlockDialogLeadsToTheAdvancedToolsStore() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        // The feature is put on the running activity's intent before the call, which is where
        // startMasterInfo picks the weather message that this test expects.
        settings.getIntent().putExtra("com.ixvimex.MasterInfo.feature", "weather");
        GlobalSettingsFragment.startMasterInfo(settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.warning_weather_no_master), shadowOf(dialog).getMessage().toString());
        // Guards against a message that is only the resource name turned into words.
        assertFalse("a sentence, not the resource name", shadowOf(dialog).getMessage().toString().equalsIgnoreCase("warning weather no master"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fragment store = top(settings);
        assertTrue(store instanceof InAppSelectProductFragment);
        // The store is opened with both products as one comma-separated argument string.
        assertEquals("premiumversion,expertversion", store.getArguments().getString("com.ixvimex.iabbilling.products_list_string"));
    }

    @Test
    public void shadingSwitchIsAppliedOnceWhenTheScreenPauses() throws Exception {
        List<Intent> sent = listen("Gec_Event_SHADOWChanged");
        // The controller is kept so the test can drive pause(), which the plain activity cannot
        // do.
        ActivityController<GlobalSettingsActivity> settings = openSettingsController();
        Switch shading = settings.get().findViewById(R.id.shadow_switch);
        boolean before = shading.isChecked();
        shading.performClick();
        // Until pause, the switch change is not applied; pausing stores it and sends a single
        // broadcast.
        settings.pause();
        ShadowLooper.idleMainLooper();
        // The default passed is the old state, so a value that was never stored fails the
        // assertion just as a wrong value would.
        assertEquals(!before, prefs().getBoolean("drawshad", before));
        assertEquals(1, sent.size());
    }

    @Test
    public void tutorialPageRequestOpensTheSettingsAndForcedLoginOpensTheLoginPage() throws Exception {
        MapActivity map = TestApp.startMap();
        // The tutorial's request to open the settings page reaches the map as a local broadcast,
        // and delivery needs the idle below.
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("Tutorial_settings_page_open"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(GlobalSettingsActivity.class.getName(), started.getComponent().getClassName());

        // The extra is added to the intent the map started before the activity is built, so the
        // screen opens straight on the login page.
        started.putExtra("ForceAction", "ForceSettingsLogin");   // as the map's tile-login dialog asks
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class, started).setup().get();
        Fragment login = top(settings);
        assertTrue(login instanceof GCAccountLoginFragment);
        assertEquals(MobileAppConstants.LOGINURLFULL, login.getArguments().getString("WebAddress"));
    }

    @Test
    public void safetyDepthIsTypedInTheDepthUnitClampedAndStoredInMetres() throws Exception {
        List<Intent> sent = listen("Gec_Event_SafetyChanged");
        GlobalSettingsActivity settings = openSettings();
        EditText safety = settings.findViewById(R.id.etGlobalSettingsSafetyDepth);
        // With no depth unit set the field reads feet: 30 ft × 0.3048 = 9.144 m stored.
        safety.setText("30 ft");                                   // unset depth unit: feet
        safety.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(9.144f, prefs().getFloat("safety", -1f), 1e-3f);
        safety.setText("70");
        safety.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // 70 ft is clamped to 59 ft, stored as 59 × 0.3048 = 17.983 m.
        assertEquals("59.0 ft", safety.getText().toString());
        assertEquals(17.983f, prefs().getFloat("safety", -1f), 1e-3f);

        ((TabHost) settings.findViewById(R.id.measureDepthUnit)).setCurrentTabByTag("meter");
        // A comma is taken as the decimal sign, and 25.5 m is clamped to the 18 m limit.
        safety.setText("25,5");
        safety.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(18f, prefs().getFloat("safety", -1f), 0f);
        // 0.4 m is raised to the 1 m minimum.
        safety.setText("0.4");
        safety.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(1f, prefs().getFloat("safety", -1f), 0f);
        ShadowLooper.idleMainLooper();
        // Four broadcasts, one for each value stored; the idle above delivers them first.
        assertEquals(4, sent.size());
    }

    @Test
    public void signInWithAMasterAccountEnablesTheMasterLayerRows() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        Switch weather = settings.findViewById(R.id.sw_weather);
        assertFalse("unpaid: weather layer locked", weather.isEnabled());

        // test-only: what GECServer stores after a sign-in whose account grants Master
        prefs().edit().putString("gecaccount_id", "77").putString("in_app_fromaccount", "premium").commit();
        // The screen refreshes its rows only when it gets this broadcast, after the account keys
        // are in place.
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("Gec_Event_LoginStatusChanged"));
        ShadowLooper.idleMainLooper();
        assertTrue(weather.isEnabled());
        assertEquals(settings.getString(R.string.login_access),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anchorAlarmSettingsCoverTheSettingsAndLabelTheirSwitches() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.anchor_layout).performClick();
        Fragment anchor = top(settings);
        assertTrue(anchor instanceof com.ixvimex.anchoralarm.AnchorSettingsFragment);
        android.view.View root = anchor.getView();
        // The cast requires a plain-colour background; alpha 255 means the settings list
        // underneath cannot show through.
        assertEquals("opaque", 255, ((android.graphics.drawable.ColorDrawable) root.getBackground()).getAlpha());
        assertTrue("takes the touches that land on it", root.isClickable());
        assertEquals(settings.getString(R.string.abilita_ancoraggio), ((Switch) root.findViewById(R.id.mainSwitch)).getText().toString());
        assertEquals(settings.getString(R.string.allarme_batteria), ((android.widget.TextView) root.findViewById(R.id.batteryTitle)).getText().toString());
    }

    /** My boat, from the settings menu: the screen has its title and each field the caption of what it holds. */
    @Test
    public void myBoatSettingsCaptionEachField() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.my_boat_layer_action).performClick();
        android.view.View boat = top(settings).getView();
        // Offset 0 checks the title view itself as the caption.
        assertEquals(settings.getString(R.string.myboat_label), captionBeside(boat.findViewById(R.id.tv_myboat_title), 0));
        // Each pair is a field id and the string resource of the caption laid out just before it.
        int[][] captions = {{R.id.et_boatname_myboat, R.string.myboat_boatname}, {R.id.et_myboat_speed, R.string.averagespeed_route},
                {R.id.et_myboat_fuel, R.string.averagefuel_route}, {R.id.et_myboat_draft, R.string.myboat_draft},
                {R.id.et_myboat_heigh, R.string.myboat_height}, {R.id.et_myboat_beam, R.string.myboat_beam},
                {R.id.et_myboat_length, R.string.length_title}, {R.id.et_mmsi_myboat, R.string.myboat_mmsi},
                {R.id.et_myboat_timestick, R.string.myboat_timestick}, {R.id.et_myboat_vrm, R.string.myboat_vrm},
                {R.id.et_captainname_myboat, R.string.ls_captainname}, {R.id.et_phonenumber_myboat, R.string.myboat_phonenumber},
                {R.id.rv_interests_myboat, R.string.ls_interests_terra}};
        for (int[] c : captions)
            assertEquals(settings.getString(c[1]), captionBeside(boat.findViewById(c[0]), -1));
    }

    /** Done pressed again on the shown range, unit and all, keeps the range stored. */
    @Test
    public void myBoatRangeStaysStoredWhenDoneIsPressedAgain() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        settings.findViewById(R.id.my_boat_layer_action).performClick();
        EditText vrm = top(settings).getView().findViewById(R.id.et_myboat_vrm);
        vrm.setText("500");
        vrm.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // A positive value shows that the first Done stored the range.
        float stored = prefs().getFloat("gec_myboat_vrm", -1f);
        assertTrue(stored > 0);
        vrm.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The second Done parses the text now shown, unit included, and must store exactly the
        // same float.
        assertEquals(stored, prefs().getFloat("gec_myboat_vrm", -1f), 0f);
    }

    /**
     * The words shown beside a control: the view offset places from it in its parent (0: the control
     * itself), a text view that is no field and that is laid out with its text.
     */
    static String captionBeside(android.view.View control, int offset) {
        // Works only when the control's parent is a ViewGroup; an offset outside the children
        // gives null, which fails the assertion below with its message.
        android.view.ViewGroup parent = (android.view.ViewGroup) control.getParent();
        android.view.View v = parent.getChildAt(parent.indexOfChild(control) + offset);
        assertTrue(v + " beside " + control + " is a caption", v instanceof android.widget.TextView && !(v instanceof EditText));
        android.widget.TextView caption = (android.widget.TextView) v;
        // getLayout() stays null until the text has been laid out, so this checks that the caption
        // is actually drawn, not only present.
        assertTrue(caption.getText() + " shown", caption.isShown() && caption.getWidth() > 0 && caption.getLayout() != null
                && caption.getLayout().getLineCount() > 0);
        return caption.getText().toString();
    }

    /**
     * Depth-first in child order; returns the first WebView found, or null when the tree has none.
     */
    static android.view.View findWebView(android.view.View v) {
        if (v instanceof android.webkit.WebView)
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    /** This build (not TerraMap) leaves out the elevation, shading and sea-level offset rows; the safety depth stays. */
    @Test
    public void seaLevelOffsetRowIsLeftOutWithTheTerrainRows() throws Exception {
        GlobalSettingsActivity settings = openSettings();
        // isShown() is false when the view or any of its ancestors is not visible, so a hidden row
        // container is enough for this to pass.
        assertFalse(settings.findViewById(R.id.offsetType_tab).isShown());
        assertFalse(settings.findViewById(R.id.shadow_switch).isShown());
        assertTrue(settings.findViewById(R.id.etGlobalSettingsSafetyDepth).isShown());
    }
}
