package com.ixvimex;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.weather.WeatherManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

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

    @Test
    public void mapBecomesReadyAndCreatesTheManagers() throws Exception {
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        assertNotNull("the map view is in the window", map);
        assertTrue("onMapReady ran", map.isReady());
        assertNotNull(TrackManager.get());
        assertNotNull(MarkerManager.get());
        assertNotNull(RouteManager.get());
        assertNotNull(NavManager.get());
        assertNotNull(AnchorAlarmManager.get());
        assertNotNull(WeatherManager.get());

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "map.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Without the location permission the start tells the user in words, not in its resource names. */
    @Test
    public void locationAlertAtStartSaysWhatToDo() throws Exception {
        TestApp.startMap();
        ShadowAlertDialog alert = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertNotEquals("Gps alert title", alert.getTitle().toString());
        assertNotEquals("Gps alert message", alert.getMessage().toString());
    }
}
