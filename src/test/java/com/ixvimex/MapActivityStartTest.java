package com.ixvimex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.standin.StandInServer;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.weather.WeatherManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start as Android runs it, under Robolectric: the stand-in server up and the app's server
 * setting pointed at it, MapActivity created, started and resumed, the map becoming ready (onMapReady
 * creates the managers); then a screenshot of the window is saved to target/screens/map.png.
 * The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class MapActivityStartTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
        System.setProperty("ixvimex.server.base", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    static MapActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, LocationUpdatesService.class),
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void mapBecomesReadyAndCreatesTheManagers() throws Exception {
        MapActivity activity = startApp();
        View decor = activity.getWindow().getDecorView();
        myMapView map = findMap(decor);
        assertNotNull("the map view is in the window", map);
        assertTrue("onMapReady ran", map.isReady());
        assertNotNull(TrackManager.get());
        assertNotNull(MarkerManager.get());
        assertNotNull(RouteManager.get());
        assertNotNull(NavManager.get());
        assertNotNull(AnchorAlarmManager.get());
        assertNotNull(WeatherManager.get());

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "map.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static myMapView findMap(View v) {
        if (v instanceof myMapView)
            return (myMapView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                myMapView m = findMap(g.getChildAt(i));
                if (m != null)
                    return m;
            }
        }
        return null;
    }
}
