package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.ixvimex.GCInterface.myMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways in from the start on a phone of 360 x 740 dp, by touch: the map, each screen and dialog that its controls
 * open, and the next touch on those. Every shown control and text on the way is seen whole-sized, on the screen and
 * reached by a touch, and each screen's picture is saved in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {

    private final List<String> faults = new ArrayList<>();

    /** The screens the walk opened are destroyed, so that they don't hear later tests; the gate closes again. */
    @After
    public void closeOpened() {
        UserDataListTest.destroyOpened();
        myMapView.size = 0;
    }

    @Test
    public void everyControlOnTheWayInIsSeenAndReached() throws Exception {
        myMapView.size = 1024;     // the app's integrity gate, passed in test code only
        MapActivity map = TestApp.startMap();
        AlertDialog gpsAlert = (AlertDialog) ShadowDialog.getLatestDialog();
        look(gpsAlert.getWindow().getDecorView(), "walk-gps-alert");
        Screens.tap(gpsAlert.getButton(AlertDialog.BUTTON_POSITIVE));
        look(map.getWindow().getDecorView(), "walk-map");

        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        look(tap(map, R.id.imageButtonTrackRecording), "walk-onboarding");   // the sign-in offer before a first track

        View userData = tap(map, R.id.Search_imageButton);
        look(userData, "walk-userdata");
        Screens.tap(((TabHost) userData.findViewById(R.id.TabSearch)).getTabWidget().getChildTabViewAt(1));
        look(userData, "walk-userdata-markers");
        Screens.tap(((TabHost) userData.findViewById(R.id.TabData)).getTabWidget().getChildTabViewAt(1));
        look(userData, "walk-userdata-worldwide");
        View settings = tap(map, R.id.global_settings_imagebutton);
        look(settings, "walk-settings");
        for (int row : new int[] {R.id.buttonLoginOrImport, R.id.my_boat_layer_action, R.id.buttonAnchorSettings,
                R.id.ll_wifi_settings, R.id.ll_WeatherSettings, R.id.tv_settings_gotohelp}) {
            look(tap(settings, row), "walk-settings-" + map.getResources().getResourceEntryName(row));
            back(settings);
        }
        look(tap(map, R.id.camera_button), "walk-camera-alert");
        look(tap(map, R.id.ib_weather), "walk-weather");
        look(tap(map, R.id.buttonGrid), "walk-grid");
        assertEquals("controls that can't be seen or reached", new ArrayList<String>(), faults);
    }

    /**
     * Taps the control of the window and gives the window that the tap brings: a screen it opens (created as Android
     * would), else a dialog it shows, else the same window.
     */
    private static View tap(Activity from, int control) {
        return tap(from.getWindow().getDecorView(), control);
    }

    private static View tap(View window, int control) {
        ShadowDialog.reset();
        View button = window.findViewById(control);
        Screens.tap(button);
        Intent next = shadowOf(activityOf(button)).getNextStartedActivity();
        if (next != null)
            try {
                return UserDataListTest.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .get().getWindow().getDecorView();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : window;
    }

    /** The back key on the window's screen: a screen shown over it in the same window is closed. */
    private static void back(View window) {
        activityOf(window.findViewById(android.R.id.content)).onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static Activity activityOf(View v) {
        Context c = v.getContext();
        while (!(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        return (Activity) c;
    }

    private void look(View window, String name) throws Exception {
        Screens.shot(window, name);
        for (String fault : Screens.faults(window))
            faults.add(name + ": " + fault);
    }
}
