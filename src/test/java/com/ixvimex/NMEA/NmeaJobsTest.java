package com.ixvimex.NMEA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TabHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.graphics.Color;
import android.graphics.Rect;

import com.ixvimex.DialogPopup;
import com.ixvimex.GCRoute;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.NavManager;
import com.ixvimex.RouteManager;
import com.ixvimex.GCInterface.myGeoPoint;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.Switch;

import com.ixvimex.GCInterface.myAnnotationLayer;
import android.os.Looper;
import java.time.Duration;
import com.ixvimex.data.GCTargetMarker;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.LocationUpdatesService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import java.io.File;
import java.nio.file.Files;
import android.widget.TextView;

import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.csb.CsbNoaaManager;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.support.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Jobs of the instrument connections: NMEA from a TCP instrument on 127.0.0.1 through TCPClient,
 * DataConnectionNMEA, the marnavlib decoder and DataConnection into ExternalDataManager and the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class NmeaJobsTest {


    /** The latest shown AlertDialog with this message (the map shows its own dialogs too). */
    public static AlertDialog dialogWithMessage(Context ctx, int message) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && ctx.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                found = (AlertDialog) d;
        return found;
    }

    private MapActivity activity;
    private SharedPreferences prefs;
    private ServerSocket server;
    private Socket instrument;
    private DataConnectionNMEA conn;

    /** Managers kept in statics by the app would hold an earlier test's application: start them afresh. */
    public static void resetSingletons() throws Exception {
        // the earlier test's map screen is closed first (TestApp.startMap would close it after the
        // reset), so that its teardown does not rebuild the managers for the old application
        Field running = TestApp.class.getDeclaredField("running");
        running.setAccessible(true);
        ActivityController<?> screen = (ActivityController<?>) running.get(null);
        if (screen != null && !screen.get().isDestroyed()) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen of an earlier test that cannot be closed any more is left as it is
            }
        }
        ConnectionServer.sConnectionServer = null;
        // receivers of earlier tests' screens and managers go with the old instance
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(ExternalDataManager.class, "sExternalDataManager", null);
        setStatic(AISManager.class, "sAISManager", null);
        setStatic(LocationUpdatesService.class, "sLastLocation", null);
        setStatic(TilesDatabaseHelper.class, "singleton", null);   // its database closed with the earlier test
        setStatic(Friend.class, "sMySelf", null);
        setStatic(CsbNoaaManager.class, "sCsbNoaaManager", null);
        setStatic(Friend.class, "mPrefs", null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits up to 60 s for a background thread's result, letting the main looper run. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** "$body*hh" with the NMEA checksum. */
    static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // the map opens on the instruments' sea area, zoomed in (43 N, 10 E)
        prefs.edit().putBoolean("wifiConnectionsOn", true).putInt("centerLat", 43000000)
                .putInt("centerLon", 10000000).putInt("zoomLevel", 12).apply();
        activity = TestApp.startMap();
    }

    @After
    public void tearDown() throws Exception {
        if (conn != null) {
            conn.stop();
            ConnectionServer.get().removeConnection(conn);
        }
        if (instrument != null)
            instrument.close();
        if (server != null)
            server.close();
    }

    /** A TCP connection as the app holds it, connected to an instrument served on 127.0.0.1. */
    private void connectInstrument() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(60000);
        conn = new DataConnectionNMEA("127.0.0.1", server.getLocalPort());
        conn.setServerName("D test instrument");
        ConnectionServer.get(activity).addConnection(conn);
        conn.start();
        instrument = server.accept();
        waitFor("the receive thread", () -> conn.mNMEAClient.isReceiving());
    }

    private void send(String... lines) throws Exception {
        OutputStream out = instrument.getOutputStream();
        for (String line : lines)
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The instruments' panels on the 400x720 dp screen: depth, wind, heading and AIS each shown whole and readable. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                       // real fonts, so that text is measured
    public void tcpInstrumentFeedsDepthWindAndHeadingToTheMapPanels() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).apply();
        connectInstrument();
        conn.setOffset(-0.4f);
        // the panels are drawn on the main thread after the values are set: wait until the lines are handled
        sendAndWait(nmea("SDDBT,22.3,f,6.8,M,3.7,F"), nmea("WIMWV,45.0,T,10.0,N,A"));
        ExternalDataManager data = ExternalDataManager.get(activity);
        waitFor("depth and wind", () -> data.mDepthIsAvailable && Math.abs(data.mDepth - 6.4) < 1e-6
                && data.mWindIsAvailable && Math.abs(data.mWindSpeed - 10 * 1852.0 / 3600) < 1e-6);
        assertTrue(ConnectionServer.get().isReceivingDataForType(DataElem.DataType.Depth_Data));
        assertEquals(DataConnection.ConnStatus.Receiving, conn.getStatus());

        View depthPanel = activity.findViewById(R.id.fl_depth_data);
        assertEquals(View.VISIBLE, depthPanel.getVisibility());
        assertEquals(Utility.depthStringHiResForBob(6.4),
                ((TextView) activity.findViewById(R.id.tv_depth)).getText().toString());

        // no phone fix yet; the compass switches to the external source on the main thread after this first reading
        sendAndWait(nmea("HEHDT,123.0,T"));
        waitFor("heading", () -> data.mHeadingIsAvailable && Math.abs(data.mLastHeading.getTrueHeading() - 123f) < 1e-3);
        // the compass takes the external heading before the phone's sensors
        String shown = Utility.directionString(124.0, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit);
        TextView compass = activity.findViewById(R.id.tv_compass_angle);
        send(nmea("HEHDT,124.0,T"));
        waitFor("the compass panel", () -> compass.getText().toString().equals(shown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_compass_data).getVisibility());

        // with an AIS target and the boat's own fix the four panels are shown at once; each value is drawn whole on the screen
        send(position(247000004, 43.01, 10.0, 9.7, 180.0, 180));
        waitFor("the AIS panel", () -> activity.findViewById(R.id.fl_ais_data).getVisibility() == View.VISIBLE);
        phoneFix(43.0, 10.0, 5f, 0f);
        View screen = activity.getWindow().getDecorView();
        assertEquals(600, screen.getWidth());
        assertEquals(1080, screen.getHeight());
        for (int id : new int[] {R.id.tv_wind_type, R.id.tv_wind_angle, R.id.tv_wind_speed, R.id.tv_depth,
                R.id.tv_compass_angle, R.id.tv_compass_title_fullview, R.id.tv_ais_cpa_fullview, R.id.tv_ais_tcpa_fullview}) {
            TestApp.assertShownWhole(activity.findViewById(id));
        }
        ArrayList<Rect> panels = new ArrayList<>();
        for (int id : new int[] {R.id.fl_wind_data, R.id.fl_depth_data, R.id.fl_compass_data, R.id.fl_ais_data}) {
            Rect panel = new Rect();
            activity.findViewById(id).getGlobalVisibleRect(panel);
            for (Rect other : panels)
                assertFalse("the panels lie apart", Rect.intersects(panel, other));
            panels.add(panel);
        }
    }
    @Test
    public void firstExternalFixAsksToReplacePhoneGpsAndConfirmFeedsTheExternalPosition() throws Exception {
        connectInstrument();
        String rmc = nmea("GPRMC,120000,A,4330.000,N,01015.000,E,5.0,90.0,010124,,,A");
        send(rmc);
        waitFor("the confirm dialog", () -> dialogWithMessage(activity, R.string.gpsfromexternal_warning) != null);
        AlertDialog dialog = dialogWithMessage(activity, R.string.gpsfromexternal_warning);
        assertNull("no fix used before the user confirms", LocationUpdatesService.takeLastLocation());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("externaldata_gpson", false));
        assertEquals(DataElem.DataStatus.Data_Enabled, conn.getData(DataElem.DataType.GPS_Data).getStatus());

        send(rmc);
        waitFor("the external fix", () -> LocationUpdatesService.takeLastLocation() != null);
        Location fix = LocationUpdatesService.takeLastLocation();
        assertEquals(43.5, fix.getLatitude(), 1e-9);
        assertEquals(10.25, fix.getLongitude(), 1e-9);
        assertEquals(5 * 1852.0 / 3600, fix.getSpeed(), 1e-4);
        assertEquals(90f, fix.getBearing(), 1e-4);
        assertTrue(ExternalDataManager.get(activity).mGPSisAvailable);
    }

    /** The question to replace the phone's GPS, dismissed with back, is asked again at the next external fix. */
    @Test
    public void gpsQuestionDismissedWithBackIsAskedAgain() throws Exception {
        connectInstrument();
        String rmc = nmea("GPRMC,120000,A,4330.000,N,01015.000,E,5.0,90.0,010124,,,A");
        send(rmc);
        waitFor("the confirm dialog", () -> dialogWithMessage(activity, R.string.gpsfromexternal_warning) != null);
        dialogWithMessage(activity, R.string.gpsfromexternal_warning).cancel();   // back
        ShadowLooper.idleMainLooper();
        send(rmc);
        waitFor("the confirm dialog again", () -> dialogWithMessage(activity, R.string.gpsfromexternal_warning) != null);
    }

    /** The instrument list, opened from the map's depth panel: status, the add gate, the transducer offset. */
    @Test
    public void depthPanelOpensTheConnectionListWhereAddIsGatedAndOffsetIsEdited() throws Exception {
        connectInstrument();
        send(nmea("SDDBT,,f,8.0,M,,F"));
        waitFor("depth", () -> activity.findViewById(R.id.fl_depth_data).getVisibility() == View.VISIBLE);
        WiFiSettingsActivity screen = openConnectionList();

        RecyclerView list = screen.findViewById(R.id.rv_connlist);
        View row = list.getChildAt(0);
        assertEquals("D test instrument", ((TextView) row.findViewById(R.id.connection_name_tv)).getText().toString());
        assertEquals(screen.getString(R.string.connstatus_receiving), ((TextView) row.findViewById(R.id.data_status_tv)).getText().toString());
        // the row offers a switch only for the data the connection carries: depth
        assertTrue(row.findViewById(R.id.depth_sw).isShown());
        for (int id : new int[] {R.id.compass_sw, R.id.wind_sw, R.id.gps_sw, R.id.ais_sw})
            assertFalse(screen.getResources().getResourceEntryName(id), row.findViewById(id).isShown());

        screen.findViewById(R.id.ib_connlist_add).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull("Master info shown", dialogWithMessage(screen, R.string.warning_nmea_no_master));
        assertEquals("no new connection without Master/Expert", 1, ConnectionServer.get().getConnections().size());

        row.findViewById(R.id.ll_headerconnection).performClick();
        ShadowLooper.idleMainLooper();
        EditText offset = screen.findViewById(R.id.et_connedit_offset);
        offset.setText("-1,5");                                // feet (default unit), decimal comma
        offset.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(-1.5f * 0.3048f, conn.getOffset(), 1e-5);
        offset.setText("120");                                 // out of range: kept
        offset.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(-1.5f * 0.3048f, conn.getOffset(), 1e-5);

        send(nmea("SDDBT,,f,8.0,M,,F"));
        waitFor("offset depth", () -> Math.abs(ExternalDataManager.get(activity).mDepth - (8.0 - 1.5 * 0.3048)) < 1e-4);
    }

    @Test
    public void connectionLogShowsTheLinesAndIsMailedAsAttachment() throws Exception {
        connectInstrument();
        send(nmea("SDDBT,,f,8.0,M,,F"), "$XXHELLO,1");
        waitFor("log", () -> conn.mLog.contains("Not recognized NMEA"));
        WiFiSettingsActivity screen = openConnectionList();
        ((RecyclerView) screen.findViewById(R.id.rv_connlist)).getChildAt(0).findViewById(R.id.ll_headerconnection).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.ib_connectionlog).performClick();
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) screen.findViewById(R.id.tv_connlog)).getText().toString();
        assertTrue(shown, shown.contains("$SDDBT,,f,8.0,M,,F") && shown.contains("$XXHELLO,1 - Not recognized NMEA"));

        alignFileProviderRoot(activity);
        screen.findViewById(R.id.btn_connlog_send).performClick();
        ShadowLooper.idleMainLooper();
        File log = new File(MobileAppConstants.dirSHARING, "ConnectionLog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("$SDDBT,,f,8.0,M,,F"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.get(0).toString().endsWith("ConnectionLog.txt"));
        clearFileProviderRoots();                               // later tests root it at their own folder
    }

    /**
     * MobileAppConstants' folders are fixed by the first test of the JVM, while FileProvider roots
     * "files" at each test's own folder: root it at theirs, as on a device where both agree.
     */
    static void alignFileProviderRoot(Context ctx) throws Exception {
        clearFileProviderRoots();
        File files = new File(MobileAppConstants.dirSHARING).getParentFile();
        Context app = new ContextWrapper(ctx.getApplicationContext()) {
            @Override
            public File getFilesDir() {
                return files;
            }
        };
        FileProvider.getUriForFile(app, ctx.getPackageName() + ".com.ixvimex.mobileapp.provider", new File(MobileAppConstants.dirSHARING));
    }

    static void clearFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private WiFiSettingsActivity openConnectionList() {
        activity.findViewById(R.id.fl_depth_data).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WiFiSettingsActivity.class.getName(), intent.getComponent().getClassName());
        WiFiSettingsActivity screen = Robolectric.buildActivity(WiFiSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }
    /** AIS payload bits, armoured into a one-fragment !AIVDM sentence. */
    static final class Ais {
        private final StringBuilder bits = new StringBuilder();

        Ais add(long value, int width) {
            for (int i = width - 1; i >= 0; i--)
                bits.append((value >> i & 1) == 1 ? '1' : '0');
            return this;
        }

        Ais text(String t, int chars) {
            for (int i = 0; i < chars; i++) {
                int c = i < t.length() ? t.charAt(i) : '@';
                add(c >= 64 ? c - 64 : c, 6);
            }
            return this;
        }

        String vdm() {
            int fill = (6 - bits.length() % 6) % 6;
            add(0, fill);
            StringBuilder payload = new StringBuilder();
            for (int i = 0; i < bits.length(); i += 6) {
                int v = Integer.parseInt(bits.substring(i, i + 6), 2);
                payload.append((char) (v < 40 ? v + 48 : v + 56));
            }
            return "!" + nmea("AIVDM,1,1,,A," + payload + "," + fill).substring(1);
        }
    }

    /** Type 1 position report of a class A vessel. */
    static String position(int mmsi, double lat, double lon, double sogKn, double cog, int heading) {
        return new Ais().add(1, 6).add(0, 2).add(mmsi, 30).add(0, 4).add(128, 8).add(Math.round(sogKn * 10), 10)
                .add(1, 1).add(Math.round(lon * 600000) & 0xFFFFFFFL, 28).add(Math.round(lat * 600000) & 0x7FFFFFFL, 27)
                .add(Math.round(cog * 10), 12).add(heading, 9).add(0, 6).add(0, 2).add(0, 3).add(0, 1).add(0, 19).vdm();
    }

    /** Type 5 static data: name, call sign, ship type, length. */
    static String staticData(int mmsi, String name, String callSign, int shipType, int length) {
        return new Ais().add(5, 6).add(0, 2).add(mmsi, 30).add(0, 2).add(0, 30).text(callSign, 7).text(name, 20)
                .add(shipType, 8).add(length - 5, 9).add(5, 9).add(3, 6).add(3, 6).add(1, 4).add(0, 4).add(0, 5)
                .add(24, 5).add(60, 6).add(20, 8).text("", 20).add(0, 1).add(0, 1).vdm();
    }

    private void phoneFix(double lat, double lon, float speed, float bearing) {
        phoneFix(activity, lat, lon, speed, bearing);
    }

    /** A fix of the phone's GPS, as the location manager delivers it to the app. */
    public static void phoneFix(Context ctx, double lat, double lon, float speed, float bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the GPS update interval
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** A vessel 2 km ahead on a reciprocal course: target, marker on the AIS layer, CPA/TCPA, collision alarm. */
    @Test
    public void aisTargetOnCollisionCourseIsDrawnAndRaisesTheAlarm() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).putBoolean("gec_ais_anticollision", true)
                .putInt("gec_ais_alarm", 2).apply();
        connectInstrument();
        int mmsi = 247000001;
        double targetLat = 43.0 + 2000 / 111195.0;
        send(staticData(mmsi, "D TEST VESSEL", "IDTV", 70, 120), position(mmsi, targetLat, 10.0, 9.7, 180.0, 181));
        waitFor("the target", () -> AISManager.get().getTarget(mmsi) != null
                && AISManager.get().getTarget(mmsi).getLatitude() != -9999);
        AISTarget target = AISManager.get().getTarget(mmsi);
        assertEquals("D TEST VESSEL", target.getShipName());
        assertEquals(AISTarget.ClassType.CLASS_A, target.mClassType);
        assertEquals(targetLat, target.getLatitude(), 1e-5);
        assertEquals(9.7 * 1852 / 3600, target.getSpeed(), 0.03);
        assertEquals(180f, target.getCourse(), 0.05);

        phoneFix(43.0, 10.0, 5f, 0f);                           // own boat heading north at 5 m/s
        assertTrue("CPA inside the 0.5 NM default", target.getCpa() < 100);
        assertEquals(1880 / (5 + 9.7 * 1852 / 3600), target.getTcpa(), 20);
        assertTrue(target.mIsColliding);
        assertTrue(AISManager.get().isCollisionAlarmStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the map's periodic AIS redraw
        Field layer = AISManager.class.getDeclaredField("mAnnotationLayer");
        layer.setAccessible(true);
        boolean drawn = false;
        for (Object a : ((myAnnotationLayer) layer.get(AISManager.get())).getAnnotations())
            drawn |= a instanceof GCTargetMarker && ((GCTargetMarker) a).getGECId().equals(String.valueOf(mmsi));
        assertTrue("target marker on the AIS layer", drawn);
    }

    /** The AIS panel opens the target list; a row opens the target's details, where it is made a friend; the list's search. */
    @Test
    public void aisPanelListsTargetsAndTheDetailsScreenStoresAFriend() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).apply();
        connectInstrument();
        int mmsi = 247000002;
        send(staticData(mmsi, "D FRIEND", "IDFR", 36, 12), position(mmsi, 43.01, 10.01, 4.0, 90.0, 90));
        waitFor("the AIS panel", () -> activity.findViewById(R.id.fl_ais_data).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the map's periodic AIS refresh
        // without the boat's own fix the target's CPA is not known
        assertEquals("- - -", ((TextView) activity.findViewById(R.id.tv_ais_cpa_fullview)).getText().toString());

        activity.findViewById(R.id.fl_ais_data).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISTargetListActivity.class.getName(), intent.getComponent().getClassName());
        AISTargetListActivity list = Robolectric.buildActivity(AISTargetListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list.findViewById(R.id.rv_dataList_aislist);
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 2000);
        View row = rows.getChildAt(0);
        assertEquals("D FRIEND", ((TextView) row.findViewById(R.id.textViewUserDataName)).getText().toString());

        row.findViewById(R.id.imageButtonUserDataInfo).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISTargetInfoActivity.class.getName(), intent.getComponent().getClassName());
        AISTargetInfoActivity info = Robolectric.buildActivity(AISTargetInfoActivity.class, intent).setup().get();
        assertEquals(String.valueOf(mmsi), ((TextView) info.findViewById(R.id.tv_mmsi_targetinfo)).getText().toString());
        assertEquals("no TCPA before the fix", "- - -", ((TextView) info.findViewById(R.id.tv_tcpa_targetinfo)).getText().toString());
        Switch friend = info.findViewById(R.id.sw_isfriend_targetinfo);
        friend.setPressed(true);
        friend.performClick();
        boolean stored = false;
        for (String f : prefs.getStringSet("gec_ais_friends", new HashSet<>()))
            stored |= f.contains(String.valueOf(mmsi)) && f.contains("D FRIEND");
        assertTrue("friend stored", stored);
        assertTrue(AISManager.get().getTarget(mmsi).getIsFriend());

        String[] names = {"ALPHA STAR", "BRAVO", "DELTA"};
        for (int i = 0; i < names.length; i++)
            sendAndWait(staticData(mmsi + 1 + i, names[i], "IDS" + i, 70, 50), position(mmsi + 1 + i, 43.01, 10.02 + i * 0.01, 4, 90, 90));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the list's refresh
        EditText search = list.findViewById(R.id.searchText);
        search.setText("AL");
        search.setText("A");                                    // the search starts from all targets again
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 2000);
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.textViewUserDataName)).getText().toString());
        assertEquals(new TreeSet<>(Arrays.asList(names)), shown);
    }

    /** The AIS list, left open while the boat moves: its refresh measures the distance from where the boat is now. */
    @Test
    public void aisListRefreshMeasuresFromTheBoatsCurrentPosition() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).apply();
        connectInstrument();
        int mmsi = 247000006;
        send(staticData(mmsi, "D ANCHORED", "IDAN", 70, 30), position(mmsi, 43.1, 10.0, 0, 0, 0));
        waitFor("the AIS panel", () -> activity.findViewById(R.id.fl_ais_data).getVisibility() == View.VISIBLE);
        phoneFix(43.0, 10.0, 0f, 0f);
        activity.findViewById(R.id.fl_ais_data).performClick();
        AISTargetListActivity list = Robolectric.buildActivity(AISTargetListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        phoneFix(43.05, 10.0, 0f, 0f);                          // half way to the target
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the list's refresh
        RecyclerView rows = list.findViewById(R.id.rv_dataList_aislist);
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 2000);
        String distance = Utility.distanceString(new myGeoPoint(43.05, 10.0).distanceTo(new myGeoPoint(43.1, 10.0)), false);
        assertEquals(distance + " | ", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewUserDataDescription))
                .getText().toString().substring(0, distance.length() + 3));
    }

    /** CPA/TCPA of two boats closing head-on along a parallel at 60° N, 2 km apart, 10 m/s together. */
    @Test
    public void cpaAndTcpaHoldAwayFromTheEquator() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).putBoolean("gec_ais_anticollision", true).apply();
        connectInstrument();
        send(nmea("SDDBT,,f,8.0,M,,F"));
        waitFor("connection receiving", () -> conn.getStatus() == DataConnection.ConnStatus.Receiving);
        AISManager ais = AISManager.get();
        double lon = 10.0 + 2000 / (111195.0 * Math.cos(Math.toRadians(60)));
        ais.RefreshTarget(new Date(), 247000003, "", "", 1, "", 0, 270, 60.0, lon, 270, 5.0, 30, "unknown");
        Location own = new Location("test");
        own.setLatitude(60.0);
        own.setLongitude(10.0);
        own.setSpeed(5f);
        own.setBearing(90f);
        ais.setNewGPSPosition(own);
        AISTarget target = ais.getTarget(247000003);
        assertEquals(2000, target.getDistanceFromGPS(), 10);
        // they meet after 200 s; 30 m of length (20 m) is taken off the distance
        assertEquals(198, target.getTcpa(), 10);
        assertTrue(target.getCpa() < 30);
    }
    /** Sends the lines and waits until the connection has logged the last one. */
    private void sendAndWait(String... lines) throws Exception {
        String mark = "$XXMARK," + System.nanoTime();
        String[] all = Arrays.copyOf(lines, lines.length + 1);
        all[lines.length] = mark;
        send(all);
        waitFor("the lines", () -> conn.mLog.contains(mark));
        ShadowLooper.idleMainLooper();
    }

    /** The decoder's rules as the connection applies them: short RMC, speed units, wind angle, depth sources. */
    @Test
    public void decoderRulesShortRmcWindUnitsAndDepthSourceChoice() throws Exception {
        connectInstrument();
        ExternalDataManager data = ExternalDataManager.get(activity);
        sendAndWait("$GPRMC,120000,A,4330.000,N,01015.000,E,5.0", nmea("WIMWV,200.0,R,36.0,K,A"),
                nmea("SDDBT,,f,7.0,M,,F"), nmea("SDDPT,6.2,0.5"));
        assertTrue(conn.mLog.contains("$GPRMC,120000,A,4330.000,N,01015.000,E,5.0 - Not recognized NMEA"));
        assertNull("a cut RMC is no fix", conn.getData(DataElem.DataType.GPS_Data));

        assertEquals(10.0, data.mWindSpeed, 1e-9);              // 36 km/h
        assertTrue(data.mWindIsApparent && data.mWindDirIsAngle); // no course to turn it into a direction
        assertEquals(-160.0, data.mWindDir, 1e-9);              // relative angles in [-180, 180)
        phoneFix(43.0, 10.0, 5f, 0f);                           // heading north at 5 m/s: the true wind comes from the east
        sendAndWait(nmea("WIMWV,063.43,R,11.18,M,A"));
        assertEquals("090°T", ((TextView) activity.findViewById(R.id.tv_wind_angle)).getText().toString());

        DataElem depth = conn.getData(DataElem.DataType.Depth_Data);
        assertEquals("SDDBT BELOWTRANSDUCER", depth.getSelectedSource());
        assertTrue(depth.getListOfSources().contains("SDDPT BELOWSURFACE"));
        assertEquals("the unselected source is not used", 7.0, data.mDepth, 1e-9);
        depth.setSelectedSource("SDDPT BELOWSURFACE");
        sendAndWait(nmea("SDDPT,6.2,0.5"));
        assertEquals(6.7, data.mDepth, 1e-9);
    }

    /** UDP: the app listens on the port; the first datagram names the sender and is data too; checksums are checked. */
    @Test
    public void udpInstrumentIsHeardOnItsPortWithChecksumsChecked() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        conn = new DataConnectionNMEA(port);
        conn.setChecksum(true);
        ConnectionServer.get(activity).addConnection(conn);
        conn.start();
        waitFor("the bound socket", () -> conn.mNMEAUDPClient.isConnected());
        ExternalDataManager data = ExternalDataManager.get(activity);
        try (DatagramSocket sender = new DatagramSocket()) {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            byte[] hello = nmea("SDDBT,,f,1.0,M,,F").getBytes(StandardCharsets.US_ASCII);
            sender.send(new DatagramPacket(hello, hello.length, local, port));
            waitFor("the receive thread", () -> conn.mNMEAUDPClient.isReceiving());
            String good = nmea("SDDBT,,f,4.2,M,,F");
            String bad = good.substring(0, good.length() - 2) + "7F";   // its checksum is 00
            byte[] both = (bad + "\r\n" + nmea("WIMWV,30.0,R,5.0,M,A") + "\r\n").getBytes(StandardCharsets.US_ASCII);
            sender.send(new DatagramPacket(both, both.length, local, port));
            waitFor("the wind", () -> data.mWindIsAvailable && data.mWindSpeed == 5.0);
            assertEquals(conn.mLog, 1.0, data.mDepth, 0);   // the first datagram is data too; the wrong checksum dropped
            byte[] ok = (good + "\r\n").getBytes(StandardCharsets.US_ASCII);
            sender.send(new DatagramPacket(ok, ok.length, local, port));
            waitFor("the depth", () -> data.mDepthIsAvailable && data.mDepth == 4.2);
        }
    }

    /** Opens the editor of the first connection from the list screen. */
    private void openEditor(WiFiSettingsActivity screen) {
        ((RecyclerView) screen.findViewById(R.id.rv_connlist)).getChildAt(0).findViewById(R.id.ll_headerconnection).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Manual depth alarm typed in feet (the default unit): the map's depth turns red only below it. */
    @Test
    public void manualDepthAlarmInFeetTurnsTheMapDepthRedOnlyBelowIt() throws Exception {
        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));
        WiFiSettingsActivity screen = openConnectionList();
        openEditor(screen);
        assertTrue("depth data: the depth alarm is offered", screen.findViewById(R.id.sw_settings_vocal).isShown()
                && screen.findViewById(R.id.alarmmode_th).isShown());
        ((Switch) screen.findViewById(R.id.sw_settings_vocal)).setChecked(true);
        ((TabHost) screen.findViewById(R.id.alarmmode_th)).setCurrentTabByTag("Manual");
        ((EditText) screen.findViewById(R.id.et_manualDepth)).setText("10");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the editor's 5 s depth check
        assertEquals(2, prefs.getInt("Gec_vocalAlarm", 0));

        TextView depth = activity.findViewById(R.id.tv_depth);
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));                 // 16.4 ft
        assertTrue("not red above 10 ft", depth.getCurrentTextColor() != Color.WHITE);
        sendAndWait(nmea("SDDBT,,f,2.5,M,,F"));                 // 8.2 ft
        assertEquals(Color.WHITE, depth.getCurrentTextColor());
    }

    /** Navigating a route with the autopilot output switched on sends RMB, XTE and APB to the instrument. */
    @Test
    public void autopilotOutputSendsRmbXteApbWhileNavigating() throws Exception {
        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));
        WiFiSettingsActivity screen = openConnectionList();
        openEditor(screen);
        Switch autopilot = screen.findViewById(R.id.sw_settings_autopilot);
        autopilot.setPressed(true);
        autopilot.performClick();
        AlertDialog warning = dialogWithMessage(screen, R.string.autopilot_warning);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(conn.mIsSendDataActive);

        GCRoute route = new GCRoute(activity, TestApp.map(activity));
        route.addStop(new myGeoPoint(43.0, 10.0));
        route.addStop(new myGeoPoint(43.1, 10.0));
        route.initializeByStops();
        RouteManager.get().startNavigation(route, false);
        instrument.setSoTimeout(60000);
        BufferedReader in = new BufferedReader(new InputStreamReader(instrument.getInputStream(), StandardCharsets.US_ASCII));

        phoneFix(43.0, 10.0, 3f, 0f);                           // at the first stop: arrived
        Map<String, String> out = readOutputs(in);
        assertEquals("A", out.get("RMB").split("[,*]")[13]);    // arrival status
        assertEquals("A", out.get("APB").split("[,*]")[6]);    // arrival circle entered

        phoneFix(43.05, 10.01, 3f, 0f);                         // mid-leg, 0.44 NM east of it
        do
            out = readOutputs(in);
        while (out.get("RMB").startsWith("$GPRMB,A,0.00,"));     // the 700 ms repeats of the first fix
        NavManager.get().stopNavigation();
        for (String line : out.values()) {
            assertEquals(line, nmea(line.substring(1, line.indexOf('*'))), line);   // checksums right
            assertTrue(line, line.length() + 2 <= 82);            // with CR LF
        }
        String[] rmb = out.get("RMB").split("[,*]");
        assertEquals(0.44, Double.parseDouble(rmb[2]), 0.02);   // XTE in NM
        assertEquals("L", rmb[3]);                              // steer left, back to the leg
        assertEquals("002", rmb[5]);                            // to the second stop
        assertEquals(2.99, Double.parseDouble(rmb[10]), 0.05);  // range to it in NM
        assertEquals("V", rmb[13]);
        String[] xte = out.get("XTE").split("[,*]");
        assertEquals(0.44, Double.parseDouble(xte[3]), 0.02);
        assertTrue(xte[3], xte[3].matches("\\d+\\.\\d\\d"));           // x.xx NM
        assertEquals("L", xte[4]);
        String[] apb = out.get("APB").split("[,*]");
        assertEquals(0.44, Double.parseDouble(apb[3]), 0.05);    // one decimal in APB
        assertEquals("002", apb[10]);
        assertTrue(apb[13], apb[13].matches("\\d+\\.\\d"));            // heading to steer, x.x degrees
    }

    /** One round of autopilot sentences: RMB, XTE and APB. */
    private static Map<String, String> readOutputs(BufferedReader in) throws IOException {
        Map<String, String> out = new HashMap<>();
        String line;
        while (!(line = in.readLine()).startsWith("$GPRMB"))
            ;
        out.put("RMB", line);
        out.put("XTE", in.readLine());
        out.put("APB", in.readLine());
        return out;
    }

    /** AIS collection needs Master or Expert: without them the switch stays off and the offer is shown. */
    @Test
    public void aisCollectionStaysOffWithoutMasterOrExpert() throws Exception {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        ((GlobalSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).startAISSettings();
        ShadowLooper.idleMainLooper();
        Switch collect = settings.findViewById(R.id.sw_ais_collect);
        collect.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(collect.isChecked());
        assertFalse(prefs.getBoolean("gec_ais_ison", true));
        int offers = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            offers += d.isShowing() && settings.getString(R.string.warning_ais_no_master)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? 1 : 0;
        assertEquals("the offer is shown once", 1, offers);
    }

    /** A lone decimal point typed as the course line length is not taken when the field is left: the stored length stays. */
    @Test
    public void aisCourseLineLengthKeepsItsValueOnALoneDecimalPoint() throws Exception {
        prefs.edit().putBoolean("gec_ais_ison", true).putInt("gec_ais_linelength", 12).apply();
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        ((GlobalSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).startAISSettings();
        ShadowLooper.idleMainLooper();
        EditText course = settings.findViewById(R.id.et_ais_courselinelength);
        course.requestFocus();
        course.setText(".");
        course.clearFocus();                                    // leaves the field
        assertEquals(12, prefs.getInt("gec_ais_linelength", 0));
        assertTrue(course.getText().toString(), course.getText().toString().startsWith("12"));
    }
    /** My boat, from the settings menu: name, MMSI and air draft are stored; AIS of our own MMSI is no target. */
    @Test
    public void myBoatSettingsStoreTheBoatAndOwnAisIsNoTarget() throws Exception {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        settings.findViewById(R.id.my_boat_layer_action).performClick();
        ShadowLooper.idleMainLooper();
        EditText name = settings.findViewById(R.id.et_boatname_myboat);
        name.setText("D Sea Breeze");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText mmsi = settings.findViewById(R.id.et_mmsi_myboat);
        mmsi.setText("247000009");
        mmsi.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText height = settings.findViewById(R.id.et_myboat_heigh);
        height.setText("200");                                  // feet: capped at 164 ft (50 m)
        height.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText vrm = settings.findViewById(R.id.et_myboat_vrm);
        vrm.requestFocus();
        vrm.setText("500");                                     // feet, then on to the next field
        mmsi.requestFocus();
        assertEquals(500 * 0.3048, prefs.getFloat("gec_myboat_vrm", -1), 0.01);
        settings.findViewById(R.id.ib_myboat_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("D Sea Breeze", prefs.getString("myboat_boatname", ""));
        assertEquals(247000009, prefs.getInt("myboat_mmsi", 0));
        assertEquals(164 * 0.3048, prefs.getFloat("myboat_height", 0), 0.01);

        prefs.edit().putBoolean("gec_ais_ison", true).apply();
        connectInstrument();
        sendAndWait(position(247000009, 43.0, 10.0, 5, 0, 0), position(247000010, 43.01, 10.0, 5, 0, 0));
        assertNull("our own boat", AISManager.get().getTarget(247000009));
        assertNotNull(AISManager.get().getTarget(247000010));
    }
    /** Crowd-sourced bathymetry switched on in its settings: each fix is recorded with the instruments' depth. */
    @Test
    public void csbRecordsEachFixWithTheExternalDepth() throws Exception {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_settings_csb).performClick();
        ShadowLooper.idleMainLooper();
        ((Switch) settings.findViewById(R.id.sw_csb_enable)).performClick();
        assertTrue(prefs.getBoolean("gec_prefs_csb_enable", false));

        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,12.5,M,,F"));
        for (int i = 0; i < 3; i++)
            phoneFix(43.0 + i * 50 / 111195.0, 10.0, 2f, 0f);
        phoneFix(43.0 + 100.5 / 111195.0, 10.0, 2f, 0f);        // within 3 m of the last: not recorded

        long track = prefs.getLong("com.ixvimex.csb.csbTrackID", -1);
        assertTrue(track != -1);
        UserDatabaseHelper.TrackPointCursor points = UserDatabaseHelper.get(activity).queryLocationsForTrack(track);
        Set<Long> recorded = new TreeSet<>();                   // latitudes in 1e-7 degrees
        for (points.moveToFirst(); !points.isAfterLast(); points.moveToNext()) {
            assertEquals(12.5, points.getTrackPoint().getAltitude(), 1e-6);
            recorded.add(Math.round(points.getTrackPoint().getLatitude() * 1e7));
        }
        assertEquals(new TreeSet<>(Arrays.asList(430000000L, 430004497L, 430008993L)), recorded);
        points.close();
    }
    /** Answers the open popup (DialogPopup) the way its buttons do. */
    public static void answerPopup(android.app.Activity activity, int value) {
        activity.getFragmentManager().executePendingTransactions();
        DialogPopup popup = (DialogPopup) activity.getFragmentManager().findFragmentByTag("popup");
        assertNotNull("popup shown", popup);
        popup.closePopup(value);
        ShadowLooper.idleMainLooper();
    }

    /** The editor's start/stop button stops a running connection, and delete removes it for good. */
    @Test
    public void editorStopsThenDeletesTheConnection() throws Exception {
        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));
        WiFiSettingsActivity screen = openConnectionList();
        openEditor(screen);
        TextView startStop = screen.findViewById(R.id.ib_connedit_start);
        assertEquals(screen.getString(R.string.stopconnection), startStop.getText().toString());
        startStop.performClick();
        waitFor("the socket closed", () -> !conn.mNMEAClient.isConnected());
        assertFalse(conn.isEnabled());
        assertEquals(DataConnection.ConnStatus.NotStarted, conn.getStatus());

        screen.findViewById(R.id.ib_connedit_delete).performClick();
        answerPopup(screen, 15);                                // "delete"
        assertTrue(ConnectionServer.get().getConnections().isEmpty());
        assertNull("no longer stored", screen.getSharedPreferences("ConnectionsServerPrefs", Context.MODE_PRIVATE)
                .getStringSet("ExternalConnections", null));
        conn = null;
    }

    /** The instrument closes the connection (it restarts): the connection ends, and the 20 s check connects it again. */
    @Test
    public void instrumentThatClosesTheConnectionIsConnectedAgain() throws Exception {
        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));
        instrument.close();
        waitFor("the connection ended", () -> !conn.mNMEAClient.isReceiving());
        assertEquals(DataConnection.ConnStatus.Disconnected, conn.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));   // the connections' check
        instrument = server.accept();
        waitFor("the receive thread", () -> conn.mNMEAClient.isReceiving());
        send(nmea("SDDBT,,f,7.5,M,,F"));
        waitFor("the new depth", () -> ExternalDataManager.get(activity).mDepth == 7.5);
    }

    /** Depth switched off in the list: the editor offers no depth alarm; the device button folds the address settings away. */
    @Test
    public void editorShowsTheDepthAlarmAndAddressOnlyWhenTheyApply() throws Exception {
        connectInstrument();
        sendAndWait(nmea("SDDBT,,f,5.0,M,,F"));
        WiFiSettingsActivity screen = openConnectionList();
        ((RecyclerView) screen.findViewById(R.id.rv_connlist)).getChildAt(0).findViewById(R.id.depth_sw).performClick();
        assertEquals(DataElem.DataStatus.Data_Disabled, conn.getData(DataElem.DataType.Depth_Data).getStatus());
        openEditor(screen);
        for (int id : new int[] {R.id.tv_vocal, R.id.sw_settings_vocal, R.id.tv_vocalAlarm, R.id.alarmmode_th, R.id.et_manualDepth})
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());

        int[] settings = {R.id.tv_nmeaformat, R.id.tv_tcpprotocol, R.id.et_ipaddress, R.id.et_port};
        for (int id : settings)
            assertTrue(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());
        screen.findViewById(R.id.ib_connedit_edit).performClick();
        ShadowLooper.idleMainLooper();
        dialogWithMessage(screen, R.string.WARNINGCONNECTIONEDIT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.ib_connedit_seldevice).performClick();   // to the device list
        assertTrue(screen.findViewById(R.id.rv_connedit_devlist).isShown());
        for (int id : settings)
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());
    }
}
