package com.ixvimex.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.DialogPopup;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.MapActivity;
import com.ixvimex.NMEA.NmeaJobsTest;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.TelegramManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs of the anchor alarm: set the anchor from the settings screen, watch the boat, raise and stop the alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class AnchorJobsTest {

    private MapActivity map;

    /** The anchor panel's status, distance and speed. */
    private static final int[] ANCHOR_PANEL_VALUES = {R.id.alarmDistanceStatus, R.id.DistanceValue, R.id.alarmSpeedValue};

    @Before
    public void setUp() throws Exception {
        NmeaJobsTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the phone's battery state, sticky as on a device: 80 %, not charging
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        map = TestApp.startMap();
        NmeaJobsTest.phoneFix(map, 43.0, 10.0, 0f, 0f);
    }

    /** Types as a keyboard does: through the field's input connection (none where the field takes no typing or is
     *  disabled), then the Enter key's action that its EditorInfo gives. */
    public static void type(TextView field, String text) {
        EditorInfo editor = new EditorInfo();
        InputConnection keyboard = field.onCreateInputConnection(editor);
        assertNotNull(field.getResources().getResourceEntryName(field.getId()) + " takes no typing", keyboard);
        keyboard.setSelection(0, field.length());
        keyboard.commitText(text, 1);
        keyboard.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /** After the switch's press: "anchor dropped" 50 ft north of the boat, by distance and direction. */
    private static void dropAnchorFiftyFeetNorth(GlobalSettingsActivity settings) {
        NmeaJobsTest.answerPopup(settings, 14);                               // "anchor dropped": distance and direction
        type(settings.findViewById(R.id.et_anchorposition_distance), "50");
        type(settings.findViewById(R.id.et_anchorposition_bearing), "0");
        settings.findViewById(R.id.bt_anchorposition_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The anchor panel's settings screen (MapFragment.startAnchorSettings). */
    private GlobalSettingsActivity openAnchorSettings() {
        Intent intent = new Intent(map, GlobalSettingsActivity.class)
                .putExtra("com.ixvimex.GlobalSettings.caller", "CallForAnchorSettings");
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void anchorDroppedFromTheSettingsRaisesTheDistanceAlarmWhenTheBoatDrifts() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        Switch on = settings.findViewById(R.id.mainSwitch);
        on.setPressed(true);
        on.performClick();
        dropAnchorFiftyFeetNorth(settings);
        // the radius and delay take typing once the alarm is on
        type(settings.findViewById(R.id.settingsAnchorRadiusText), "100");   // feet, the default unit
        type(settings.findViewById(R.id.settingsDelayText), "0");
        AnchorAlarmManager aa = AnchorAlarmManager.get();
        assertEquals(30.48, aa.alarmRange(), 0.01);
        assertEquals(0, aa.alarmDelay());

        assertTrue(aa.anchorActive());
        myGeoPoint anchor = aa.anchorPos();
        assertEquals(43.0 + 15.24 / 111195, anchor.getLatitude(), 2e-6);    // 50 ft north of the boat
        assertEquals(10.0, anchor.getLongitude(), 1e-6);
        Field markers = AnchorAlarmManager.class.getDeclaredField("mMarkerLayer");
        markers.setAccessible(true);
        assertTrue("anchor marker on the map",
                ((myAnnotationLayer) markers.get(aa)).getAnnotations().get(0) instanceof AAMarker);
        assertEquals(View.VISIBLE, map.findViewById(R.id.anchor_alarm_info).getVisibility());
        // the map's anchor panel shows its values; a tap on them opens the anchor settings
        for (int id : ANCHOR_PANEL_VALUES) {
            TextView value = map.findViewById(id);
            assertTrue(map.getResources().getResourceEntryName(id), value.isShown() && value.length() > 0);
        }
        assertEquals("no fix yet: the speed is not known", "- - -", ((TextView) map.findViewById(R.id.alarmSpeedValue)).getText().toString());
        View distance = map.findViewById(R.id.DistanceValue);
        int[] at = new int[2];
        distance.getLocationOnScreen(at);
        tapAt(at[0] + distance.getWidth() / 2f, at[1] + distance.getHeight() / 2f);
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals("CallForAnchorSettings", opened.getStringExtra("com.ixvimex.GlobalSettings.caller"));

        NmeaJobsTest.phoneFix(map, 43.001, 10.0, 0.5f, 0f);     // 96 m from the anchor
        assertEquals(AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO, aa.alarmType());
        Thread.sleep(1100);                                      // the time outside is counted in real seconds
        NmeaJobsTest.phoneFix(map, 43.001, 10.0, 0.5f, 0f);
        assertEquals(AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeAnchor, aa.alarmType());

        Intent alert = shadowOf(map).getNextStartedActivity();
        assertEquals(ShowAnchorAlertDialog.class.getName(), alert.getComponent().getClassName());
        ShowAnchorAlertDialog dialog = Robolectric.buildActivity(ShowAnchorAlertDialog.class, alert).setup().get();
        assertEquals(dialog.getString(R.string.aa_warning_distancealarmdescr),
                ((TextView) dialog.findViewById(R.id.tv_anchoralert_message)).getText().toString());
        dialog.findViewById(R.id.button_anchoralert_dismiss).performClick();
        assertEquals(AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO, aa.alarmType());
        assertTrue(dialog.isFinishing());
        assertTrue("the watch goes on", aa.anchorActive());

        // an external GPS at 4 Hz, 120 m out, with a 5 s delay: steps under a second add up too
        type(settings.findViewById(R.id.settingsDelayText), "5");
        for (int i = 0; i < 64 && aa.alarmType() == AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO; i++) {
            Thread.sleep(250);
            NmeaJobsTest.phoneFix(map, anchor.getLatitude() + 120 / 111195.0, 10.0, 0.5f, 0f);
        }
        assertEquals(AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeAnchor, aa.alarmType());

        on.setPressed(true);
        on.performClick();                                       // switched off
        assertFalse(aa.anchorActive());
        ShadowLooper.idleMainLooper();                           // the panel and its values leave the map
        for (int id : ANCHOR_PANEL_VALUES)
            assertFalse("no stale " + map.getResources().getResourceEntryName(id), map.findViewById(id).isShown());
    }

    /** A delay typed with a decimal comma (German keyboard) and no Enter is taken when the user leaves the settings with back. */
    @Test
    @Config(qualifiers = "+de-rDE")
    public void delayWithADecimalCommaIsTakenOnBack() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        press(settings.findViewById(R.id.mainSwitch));
        dropAnchorFiftyFeetNorth(settings);
        ((TextView) settings.findViewById(R.id.settingsDelayText)).setText("12,5");   // typed, no Enter
        settings.findViewById(R.id.imageButtonAnchorBack).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12, AnchorAlarmManager.get().alarmDelay());
        AnchorAlarmManager.get().setAnchorActive(false);
    }

    /** The anchor's bubble opens above it, where the map's anchor panel stands: a finger on its stop button stops the alarm. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text measures
    public void tapAtTheCentreOfTheAnchorBubblesStopButtonStopsTheAlarm() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        press(settings.findViewById(R.id.mainSwitch));
        dropAnchorFiftyFeetNorth(settings);
        AnchorAlarmManager aa = AnchorAlarmManager.get();
        assertTrue(aa.anchorActive());

        Point anchor = TestApp.map(map).toPixels(aa.anchorPos(), null);   // the map fills the window
        tapAt(anchor.x, anchor.y);
        View stop = map.findViewById(R.id.ib_QuickInfoAnchorStop);
        int[] at = new int[2];
        stop.getLocationOnScreen(at);
        tapAt(at[0] + stop.getWidth() / 2f, at[1] + stop.getHeight() / 2f);
        assertFalse("the alarm is off", aa.anchorActive());
    }

    /** A finger's tap on the window at screen coordinates: whatever lies on top there takes it. */
    private void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // past the double-tap wait
    }

    @Test
    public void coordinateRowOpensTheAnchorCoordinateScreen() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        settings.findViewById(R.id.coordinate_gps).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AnchorCoordinatesFragment);
        assertTrue(settings.findViewById(R.id.buttonMarkerCoordinatesConfirm).isClickable());
    }

    /** A latitude that is no number is refused: the confirmed anchor keeps its latitude. */
    @Test
    public void aLatitudeThatIsNoNumberLeavesTheAnchorsLatitude() throws Exception {
        AnchorAlarmManager aa = AnchorAlarmManager.get();
        aa.setAnchor(new myGeoPoint(43.0001, 10.0));
        GlobalSettingsActivity settings = openAnchorSettings();
        settings.findViewById(R.id.coordinate_gps).performClick();
        ShadowLooper.idleMainLooper();
        type(settings.findViewById(R.id.editTextMarkerCoordinatesLatitude), "N43");
        settings.findViewById(R.id.buttonMarkerCoordinatesConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(43.0001, aa.anchorPos().getLatitude(), 1e-6);
        assertEquals(10.0, aa.anchorPos().getLongitude(), 1e-6);
    }

    private static void press(Switch s) {
        s.setPressed(true);
        s.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Mirroring (AnchorLink), e-mail and Telegram notices need Master or Expert: all stay off. */
    @Test
    public void anchorLinkEmailAndTelegramStayOffWithoutMasterOrExpert() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        AnchorAlarmManager aa = AnchorAlarmManager.get();

        Switch mirror = settings.findViewById(R.id.sw_aa_enableremote);
        press(mirror);
        AlertDialog gate = NmeaJobsTest.dialogWithMessage(settings, R.string.warning_anchorlink_no_master);
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mirror.isChecked());
        assertEquals(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeNormal, aa.anchorMode());

        Switch mail = settings.findViewById(R.id.sw_aa_enableemail);
        press(mail);
        gate = NmeaJobsTest.dialogWithMessage(settings, R.string.warning_anchorlink_no_master);
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mail.isChecked());
        assertFalse(aa.emailIsActive());

        Switch telegram = settings.findViewById(R.id.sw_aa_enabletelegram);
        press(telegram);
        assertFalse(telegram.isChecked());
        assertFalse(TelegramManager.get().isActive());
        assertTrue("the pairing screen opens instead", settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof RemoteAnchoringTelegramFragment);
    }

    /** Telegram pairing started, then the screen left before its 30 s of retries end unpaired: no dialog, no crash. */
    @Test
    public void telegramPairingLeftBeforeItsRetriesEndShowsNoDialog() throws Exception {
        TestApp.inApps("in_app_purchased", "expertversion");                 // test-only "paid"
        try {
            GlobalSettingsActivity settings = openAnchorSettings();
            settings.findViewById(R.id.ib_aa_telegram).performClick();
            ShadowLooper.idleMainLooper();
            View pairing = settings.findViewById(R.id.pb_telegrampairing);
            settings.findViewById(R.id.bt_remoteaatelegram_startpairing).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(pairing.isShown());
            settings.findViewById(R.id.ib_RemoteAnchorTelegramBack).performClick();
            ShadowLooper.idleMainLooper();
            // the retries come 5 s apart on the main looper and end 30 s after the tap, in real seconds
            for (int i = 0; i < 600 && pairing.getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            assertEquals(View.GONE, pairing.getVisibility());
            assertNull(NmeaJobsTest.dialogWithMessage(settings, R.string.warning_telegram_pairing_failed));
        } finally {
            TestApp.inApps("in_app_purchased", "");
        }
    }

    /** Master mode chosen before any anchor is set: switching the alarm on turns it off again, back to normal mode. */
    @Test
    public void switchedOnAsMasterWithoutAnAnchorTheAlarmGoesOffAgain() throws Exception {
        AnchorAlarmManager aa = AnchorAlarmManager.get();
        aa.setAnchor(new myGeoPoint(0, 0));                                    // no anchor (0, 0 is none)
        assertNull(aa.anchorPos());
        aa.setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster);
        aa.setAnchorActive(true);
        assertFalse(aa.anchorActive());
        assertEquals(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeNormal, aa.anchorMode());
    }

    /** Outside TerraMap the coordinate screen hides its UTM row (AnchorCoordinatesFragment, as MarkerCoordinatesFragment). */
    @Test
    public void theAnchorCoordinateScreenShowsNoUtmCoordinate() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        settings.findViewById(R.id.coordinate_gps).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.findViewById(R.id.utmCoordinates).isShown());
    }

    /** Live anchoring left for another app and back: the search goes on and takes the next fix. */
    @Test
    public void liveAnchoringTakesTheFixAfterTheScreenComesBack() throws Exception {
        Intent intent = new Intent(map, GlobalSettingsActivity.class)
                .putExtra("com.ixvimex.GlobalSettings.caller", "CallForAnchorSettings");
        ActivityController<GlobalSettingsActivity> screen = Robolectric.buildActivity(GlobalSettingsActivity.class, intent).setup();
        GlobalSettingsActivity settings = screen.get();
        ShadowLooper.idleMainLooper();
        press(settings.findViewById(R.id.mainSwitch));
        NmeaJobsTest.answerPopup(settings, 15);                               // live anchoring
        screen.pause().stop();                                                 // another app in front
        screen.restart().start().resume();                                     // and back
        ShadowLooper.idleMainLooper();
        NmeaJobsTest.phoneFix(map, 43.0, 10.0, 0f, 0f);
        assertTrue(settings.findViewById(R.id.sv_setCoordinates).isShown());
        assertFalse(settings.findViewById(R.id.calculating).isShown());
        AnchorAlarmManager.get().setAnchorActive(false);
    }

    /** Anchor switched on: no remote anchor offered without a remote sender; live anchoring searches until the fix. */
    @Test
    public void liveAnchoringSearchesUntilTheFixAndNoRemoteOptionWithoutSender() throws Exception {
        GlobalSettingsActivity settings = openAnchorSettings();
        press(settings.findViewById(R.id.mainSwitch));
        settings.getFragmentManager().executePendingTransactions();
        View popup = ((DialogPopup) settings.getFragmentManager().findFragmentByTag("popup")).getView();
        assertTrue(popup.findViewById(R.id.live_anchoring).isShown());
        assertFalse("no remote sender", popup.findViewById(R.id.remote_option).isShown());

        NmeaJobsTest.answerPopup(settings, 15);                               // live anchoring
        assertTrue(settings.findViewById(R.id.progressBar_timer).isShown() && settings.findViewById(R.id.calculating).isShown());
        NmeaJobsTest.phoneFix(map, 43.0, 10.0, 0f, 0f);
        assertTrue(settings.findViewById(R.id.sv_setCoordinates).isShown());
        assertFalse(settings.findViewById(R.id.progressBar_timer).isShown());
        assertFalse(settings.findViewById(R.id.calculating).isShown());
    }
}
