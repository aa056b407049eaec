package com.ixvimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.standin.StandInServer;
import com.ixvimex.support.LocationUpdatesService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the app as Android does, against the stand-in server on this machine. */
public final class TestApp {

    private static StandInServer server;
    private static File serverData;

    private TestApp() {
    }

    /** The stand-in server (one per test JVM), and the app's server setting pointed at it. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            serverData = Files.createTempDirectory("standin").toFile();
            server = StandInServer.start(0, serverData);
            System.setProperty("ixvimex.server.base", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** The folder the stand-in server serves files from. */
    public static File serverData() throws IOException {
        server();
        return serverData;
    }

    /** MapActivity created, started and resumed, with the location service bound; the map is ready. */
    public static MapActivity startMap() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, LocationUpdatesService.class),
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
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
