/*
 * Robolectric tests that take a captain from the map into the settings screen, through sign-in on
 * the SSO web page, and then download and update the community points. The helpers share one path:
 * openACSettings opens the screen, fragment finds what it shows, ssoRedirect asks the server at
 * StandInClient.base() for the address a signed-in browser is sent to, and communityPoint uses
 * that ticket to add a point as a different captain. Points must be created before the download or
 * sync that should bring them. The @After method clears the stored sign-in so that each test
 * starts signed out.
 */
package com.ixvimex.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvimex.ACLoginFragment;
import com.ixvimex.ACSettingsFragment;
import com.ixvimex.StandInClient;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.MapActivity;
import com.ixvimex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** ActiveCaptain community points: sign-in through the SSO page, download and update of the points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class ActiveCaptainTest {

    /**
     * The app's own preferences file, where sign-in is stored under ac_code and ac_token; the name
     * must match the app's or the tests read nothing.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /** Global settings opened from the map, then its ActiveCaptain entry. */
    static GlobalSettingsActivity openACSettings(MapActivity map) throws Exception {
        // Under Robolectric this only records the intent; the next line takes it from the map's
        // shadow and builds the settings activity from it.
        map.startMyActivity(map, GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, null, false);
        GlobalSettingsActivity settings = StandInClient.open(GlobalSettingsActivity.class, shadowOf(map).getNextStartedActivity());
        settings.findViewById(R.id.ll_SettingsAC).performClick();
        // Runs the fragment transaction queued by the click, so the assertion sees the settings
        // fragment.
        ShadowLooper.idleMainLooper();
        assertNotNull(fragment(settings, ACSettingsFragment.class));
        return settings;
    }

    /**
     * Returns the first attached fragment of the type, or null; the tests use null to prove a page
     * has closed.
     */
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Where the SSO page sends the browser once the captain has signed in there. */
    static String ssoRedirect(String captain) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInClient.base() + "/sso/login?username=" + captain).openConnection();
        // The Location header is lost if the redirect is followed, so it is switched off;
        // getHeaderField then sends the request.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** A point another captain adds to the community data. */
    static void communityPoint(String name, double lat, double lon) throws Exception {
        // A fresh name, so the point belongs to a captain other than the one the test signs in.
        String ticket = ssoRedirect(StandInClient.uniqueName("other"));
        // Adding 8 skips the eight characters of "?ticket=", so ".../cb?ticket=ABC" yields "ABC",
        // which is exchanged for a token.
        String token = StandInClient.post("/AC/Token.php", "ticket", ticket.substring(ticket.indexOf("?ticket=") + 8)).getString("token");
        StandInClient.post("/AC/CreateMarker.php", "token", token, "name", name, "lat", String.valueOf(lat), "lon", String.valueOf(lon), "type", "2");
    }

    @After
    public void close() {
        StandInClient.closeAll();
        // commit writes synchronously, so the next test already starts with no code, no token and
        // the show flag off.
        prefs().edit().remove("ac_code").remove("ac_token").putBoolean("ac_show", false).commit();
    }

    @Test
    public void signInOnTheSsoPageStoresTheCaptain() throws Exception {
        GlobalSettingsActivity settings = openACSettings(StandInClient.startMap());
        settings.findViewById(R.id.buttonLoginAC).performClick();
        ShadowLooper.idleMainLooper();
        ACLoginFragment login = fragment(settings, ACLoginFragment.class);
        assertNotNull("the sign-in page is shown", login);
        WebView web = login.getView().findViewById(R.id.webViewAccount);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/sso/embed?clientId="));

        String captain = StandInClient.uniqueName("captain");
        // A true result means the app's WebViewClient handles the redirect itself; the token then
        // comes in the background, hence the waits below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ssoRedirect(captain)));
        assertTrue(StandInClient.waitFor(() -> captain.equals(prefs().getString("ac_code", ""))));
        assertTrue(AC2ServerManager.get().connected());
        assertTrue("the page closes after sign-in", StandInClient.waitFor(() -> fragment(settings, ACLoginFragment.class) == null));
    }

    @Test
    public void closingTheSsoPageBeforeTheTokenComesStillStoresTheCaptain() throws Exception {
        GlobalSettingsActivity settings = openACSettings(StandInClient.startMap());
        settings.findViewById(R.id.buttonLoginAC).performClick();
        ShadowLooper.idleMainLooper();
        WebView web = fragment(settings, ACLoginFragment.class).getView().findViewById(R.id.webViewAccount);
        List<Runnable> tokenRequest = new ArrayList<>();
        // Queued AsyncTasks are collected here instead of run, so the token request waits until
        // the page is gone.
        ShadowPausedAsyncTask.overrideExecutor(tokenRequest::add);

        String captain = StandInClient.uniqueName("captain");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ssoRedirect(captain)));
        settings.onBackPressed();                               // the user leaves the page while the token is asked for
        ShadowLooper.idleMainLooper();
        assertNull(fragment(settings, ACLoginFragment.class));
        // Exactly one task is held: the token request started by the redirect.
        assertEquals(1, tokenRequest.size());
        // Run only after the fragment is closed, so storing the captain must not depend on the
        // page.
        tokenRequest.get(0).run();
        ShadowLooper.idleMainLooper();

        assertEquals(captain, prefs().getString("ac_code", ""));
    }

    @Test
    public void switchingOnDownloadsThePointsAndUpdateBringsNewOnes() throws Exception {
        MapActivity map = StandInClient.startMap();
        // Run before any download; the unique names below keep the counts of 1 from matching older
        // points.
        AC2ServerManager.get().deleteActiveCaptain();
        String first = StandInClient.uniqueName("Marina ");
        communityPoint(first, 43.69, 7.28);
        GlobalSettingsActivity settings = openACSettings(map);

        Switch onOff = settings.findViewById(R.id.ac_switch);
        onOff.setChecked(true);
        // Switching on asks first; the positive button starts the download.
        assertTrue(StandInClient.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("downloaded and imported", StandInClient.waitFor(() -> AC2ServerManager.get().completed()));
        // Looked up by name only, the other filters left null.
        assertEquals(1, AC2MarkerData.getACMarkersData(null, first, null, null).size());
        assertEquals(43.69, AC2MarkerData.getACMarkersData(null, first, null, null).get(0).getPosition().getLatitude(), 1e-6);

        String second = StandInClient.uniqueName("Anchorage ");
        communityPoint(second, 43.70, 7.30);
        // Checked right after the call with no wait, so the sync is expected to finish before it
        // returns; the first point still counting 1 shows that the update adds nothing twice.
        AC2ServerManager.get().syncStartActiveCaptain();
        assertEquals(1, AC2MarkerData.getACMarkersData(null, second, null, null).size());
        assertEquals(1, AC2MarkerData.getACMarkersData(null, first, null, null).size());
    }
}
