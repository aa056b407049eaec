package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.standin.StandInServer;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.LocationUpdatesService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, against the stand-in server on this machine. */
public final class TestApp {

    private static StandInServer server;
    private static ActivityController<MapActivity> running;
    private static File serverData;

    private TestApp() {
    }

    /**
     * The stand-in server (one per test sandbox), on the port of the app's server setting, which the build sets
     * (ixvimex.server.base, a free loopback port) before any app class reads it.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            // another sandbox of this JVM may have started it already: then its data folder is shared
            String shared = System.getProperty("ixvimex.standin.data");
            serverData = shared != null ? new File(shared) : Files.createTempDirectory("standin").toFile();
            System.setProperty("ixvimex.standin.data", serverData.getPath());
            if (shared == null)
                server = StandInServer.start(URI.create(System.getProperty("ixvimex.server.base")).getPort(), serverData);
        }
        return server;
    }

    /** The folder the stand-in server serves files from. */
    public static File serverData() throws IOException {
        server();
        return serverData;
    }

    /**
     * MapActivity created, started and resumed, with the location service bound; the map is ready. The map screen
     * of an earlier test is destroyed first, so that it no longer observes the app's singletons.
     */
    public static MapActivity startMap() throws IOException {
        server();
        if (running != null && !running.get().isDestroyed()) {
            try {
                running.pause().stop().destroy();
            } catch (RuntimeException e) {
                // an earlier test's screen that cannot be closed any more is left as it is
            }
        }
        bindLocationService();
        running = Robolectric.buildActivity(MapActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return running.get();
    }

    /** The app's bindService for the location service reaches a real service, as Android's would. */
    public static void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, LocationUpdatesService.class),
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
    }

    /** Waits up to about 60 s for work of other threads, running the main looper. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes an in-app list (test code only) into this test's settings and into those GECServer reads:
     * the singleton keeps the settings of the app it was made in.
     */
    public static void inApps(String key, String value) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
        if (GECServer.get() == null)
            return;
        java.lang.reflect.Field f = GECServer.class.getDeclaredField("mPrefs");
        f.setAccessible(true);
        ((SharedPreferences) f.get(GECServer.get())).edit().putString(key, value).commit();
    }

    /**
     * The text view shows all its text (real text measures: native graphics): wholly on the screen, its laid-out text
     * is its text, not ellipsized, every line in its height, and as wide as its longest line.
     */
    public static void assertShownWhole(TextView t) {
        String text = t.getText().toString();
        Rect onScreen = new Rect();
        assertTrue(text + " on the screen", t.getGlobalVisibleRect(onScreen)
                && onScreen.width() >= t.getWidth() && onScreen.height() >= t.getHeight());     // a bubble may stand at a fractional offset
        Layout l = t.getLayout();
        assertEquals(text, l.getText().toString());
        assertTrue(text + " as high as its lines", l.getHeight() <= t.getHeight() - t.getTotalPaddingTop() - t.getTotalPaddingBottom());
        for (int i = 0; i < l.getLineCount(); i++)
            assertEquals(text + " not ellipsized", 0, l.getEllipsisCount(i));
        assertTrue(text + " as wide as its lines", Layout.getDesiredWidth(t.getText(), t.getPaint())
                <= t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight());
    }

    public static myMapView map(MapActivity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static myMapView find(View v) {
        if (v instanceof myMapView)
            return (myMapView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                myMapView m = find(g.getChildAt(i));
                if (m != null)
                    return m;
            }
        }
        return null;
    }
}
