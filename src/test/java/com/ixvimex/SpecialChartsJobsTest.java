package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.ixvimex.GCInterface.myMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/** The special charts and the USACE overlay settings, and the purchases they need. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class SpecialChartsJobsTest {

    /**
     * The same preference file that the app and TestApp.inApps write to, so the asserts read what
     * the switch listeners stored.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after a failing test too, so a purchase granted by a test never carries
        // over into the next one.
        TestApp.inApps("in_app_purchased", "");
    }

    private static GlobalSettingsActivity settings() {
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // Idling lets the posted fragment transactions run, so top() finds the settings fragment
        // instead of an empty container.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment top(GlobalSettingsActivity activity) {
        // After startExtraSettings or startUsaceSettings, or after a switch opens a product page,
        // this is that newer screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A touch on a switch, as the user makes it (the listeners act only on pressed switches). */
    private static void touch(Switch s) {
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        // Idling runs whatever the listener posted, such as a fragment change or the switch being
        // set back off, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Unpaid, the special chart switches fall back off (StrikeLines opens its product page); with the fishing in-app, Italy fishing turns on. */
    @Test
    public void specialChartsNeedTheirInApps() throws Exception {
        TestApp.startMap();
        GlobalSettingsActivity activity = settings();
        ((GlobalSettingsFragment) top(activity)).startExtraSettings();
        ShadowLooper.idleMainLooper();
        Switch italy = activity.findViewById(R.id.sw_scl_italyfishing);
        Switch strikeLines = activity.findViewById(R.id.sw_scl_strikelineshb);

        touch(strikeLines);
        assertFalse(strikeLines.isChecked());
        // The default of true makes this pass only if the listener actually stored false, not
        // merely when the key is missing.
        assertFalse(mPrefs.getBoolean("slhdIsOn", true));
        assertTrue(top(activity) instanceof SpecialChartsStrikeLinesFragment);
        // Returns to the extra settings screen so the Italy switch is showing again.
        activity.getSupportFragmentManager().popBackStackImmediate();

        touch(italy);
        assertFalse(italy.isChecked());
        assertFalse(mPrefs.getBoolean("extraIsOn", true));

        // The purchase is written both to this test's preferences and to the ones GECServer holds,
        // because both are read.
        TestApp.inApps("in_app_purchased", "fishing.italy");
        touch(italy);
        assertTrue(italy.isChecked());
        assertTrue(mPrefs.getBoolean("extraIsOn", false));
        mPrefs.edit().remove("extraIsOn").commit();
    }

    /** Unpaid, the USACE download switch stays off and the local-data offer opens; with "usace" it turns the map's USACE layer on. */
    @Test
    public void usaceOverlayNeedsTheMasterPurchase() throws Exception {
        MapActivity map = TestApp.startMap();
        myMapView mapView = TestApp.map(map);
        GlobalSettingsActivity activity = settings();
        ((GlobalSettingsFragment) top(activity)).startUsaceSettings();
        ShadowLooper.idleMainLooper();
        // The id is looked up by name at run time; if no such id existed, getIdentifier would
        // return 0 and the switch would be null.
        Switch download = activity.findViewById(activity.getResources().getIdentifier("sw_usace_download", "id", activity.getPackageName()));

        download.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(download.isChecked());
        // With a default of false this cannot tell a stored false from a missing key; only the
        // later true assert proves that a value was stored.
        assertFalse(mPrefs.getBoolean("usaceDownloadOn", false));
        // The newest dialog recorded by Robolectric, which is the offer that the refused switch
        // opened.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.unlock_local_data), shadowOf(offer).getTitle().toString());
        assertFalse(mapView.getMapUsaceActive());

        TestApp.inApps("in_app_purchased", "usace");
        download.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(download.isChecked());
        assertTrue(mPrefs.getBoolean("usaceDownloadOn", false));
        assertTrue("the map shows the USACE layer", mapView.getMapUsaceActive());
        mPrefs.edit().remove("usaceDownloadOn").remove("usaceIsOn").commit();
    }
}
