/*
 * Robolectric tests that drive the account flow from the app side and check what GECServer and the
 * server recorded. Each test starts the map through StandInClient. It then signs in, either
 * through the login page's WebView or directly with GECServer.loginToGECAccount, and asserts on
 * the account state, on the server's stored data, or on which fragment the onboarding activity
 * shows. GECServer is reached through a static get(), so close() clears its account after every
 * test. Asynchronous work is drained with ShadowLooper or polled with StandInClient.waitFor before
 * each assertion.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.onBoarding.OnBoardingActivity;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.standin.StandInServer;
import com.ixvimex.support.GECServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** GEC account: sign-in, profile and sign-out, purchase registration, mail, uploads and the boat profile through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class AccountTest {

    /** The first-run screen with its sign-in button (global settings opens the same account page). */
    static OnBoardingActivity openOnBoarding() {
        OnBoardingActivity a = StandInClient.open(OnBoardingActivity.class, null);
        // Runs pending main-looper tasks so the activity's fragments are attached and their views
        // inflated before callers look them up.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Scans the fragment manager's current fragments and returns the first one of the given type,
     * or null when none is attached; tests use the null result to prove a page has closed.
     */
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    @After
    public void close() {
        // Activities are closed before the account is cleared, so no open screen reacts to the
        // sign-out.
        StandInClient.closeAll();
        GECServer.get().resetGECAccount(null);
    }

    @Test
    public void signInOnTheLoginPageStoresTheAccountAndOpensTheProfile() throws Exception {
        MapActivity map = StandInClient.startMap();
        // Signed out here, the sign-in button leads to the login page; when signed in, the same
        // button opens the profile, as the next test shows.
        GECServer.get().resetGECAccount(null);
        OnBoardingActivity settings = openOnBoarding();
        settings.findViewById(R.id.bt_signIn).performClick();
        ShadowLooper.idleMainLooper();

        GCAccountLoginFragment login = fragment(settings, GCAccountLoginFragment.class);
        assertNotNull("the account page is shown", login);
        WebView web = login.getView().findViewById(R.id.webViewAccount);
        assertEquals(MobileAppConstants.LOGINURLFULL, shadowOf(web).getLastLoadedUrl());

        // The browser signs in on the page, which sends it on to the thank-you address.
        String name = StandInClient.uniqueName("skipper ");
        String thankYou = StandInClient.loginRedirect(name);
        // A true return means the client handles the thank-you address itself instead of letting
        // the WebView load it; the sign-in is read from that address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, thankYou));
        ShadowLooper.idleMainLooper();

        // accountId derives the id from the unique name, the same helper the direct sign-ins use,
        // so the two paths are compared on equal terms.
        assertEquals(StandInClient.accountId(name), GECServer.get().userGECAccountID());
        assertEquals(name, GECServer.get().userGECAccountName());
        GCAccountProfileFragment profile = fragment(settings, GCAccountProfileFragment.class);
        assertNotNull("opened from the sign-in button, the profile follows", profile);
        WebView profileWeb = profile.getView().findViewById(R.id.webViewAccount);
        // The profile page is addressed by the signed-in account's id in the uuid query parameter.
        assertTrue(shadowOf(profileWeb).getLastLoadedUrl().endsWith("/private/profile?uuid=" + StandInClient.accountId(name)));
        GECServer.get().resetGECAccount(null);
    }

    @Test
    public void signOutOnTheProfileClearsTheAccount() throws Exception {
        MapActivity map = StandInClient.startMap();
        String name = StandInClient.uniqueName("leaving");
        // Signs in without the page, so the button below must open the profile rather than the
        // login page.
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(name), name);
        OnBoardingActivity settings = openOnBoarding();
        settings.findViewById(R.id.bt_signIn).performClick();
        ShadowLooper.idleMainLooper();
        GCAccountProfileFragment profile = fragment(settings, GCAccountProfileFragment.class);
        assertNotNull("signed in, the sign-in button opens the profile", profile);

        TextView logout = profile.getView().findViewById(R.id.TextViewLoginLogout);
        logout.performClick();
        // The sign-out completes on a delayed main-looper task, so three seconds of looper time
        // are run before the checks; the name reads back as an empty string, not null.
        shadowOf(settings.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        assertFalse(GECServer.get().isUserLoggedIn());
        assertEquals("", GECServer.get().userGECAccountName());
    }

    @Test
    public void backRightAfterSignOutOnTheProfileStillSignsOut() throws Exception {
        StandInClient.startMap();
        String name = StandInClient.uniqueName("hasty");
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(name), name);
        OnBoardingActivity settings = openOnBoarding();
        settings.findViewById(R.id.bt_signIn).performClick();
        ShadowLooper.idleMainLooper();
        GCAccountProfileFragment profile = fragment(settings, GCAccountProfileFragment.class);

        profile.getView().findViewById(R.id.TextViewLoginLogout).performClick();
        // Back arrives while the delayed close is still pending; the test requires that the
        // sign-out still happens and the profile fragment is gone.
        settings.onBackPressed();                               // within the half second before the page closes
        shadowOf(settings.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        assertFalse(GECServer.get().isUserLoggedIn());
        assertNull("the profile is closed", fragment(settings, GCAccountProfileFragment.class));
    }

    @Test
    public void aConfirmOfTheProfilePageDismissedWithBackIsDeclined() throws Exception {
        StandInClient.startMap();
        String name = StandInClient.uniqueName("asked");
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(name), name);
        OnBoardingActivity settings = openOnBoarding();
        settings.findViewById(R.id.bt_signIn).performClick();
        ShadowLooper.idleMainLooper();
        WebView web = fragment(settings, GCAccountProfileFragment.class).getView().findViewById(R.id.webViewAccount);
        // The no-op listener leaves the outcome to the shadow, which records whether confirm or
        // cancel was called.
        JsResult answer = new JsResult(result -> { });
        // A true return means the app shows its own dialog and takes over answering the page's
        // confirm.
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "Delete this boat?", answer));
        // Dismissing without a button must still resolve the JsResult; otherwise the page's script
        // would wait forever.
        ShadowAlertDialog.getLatestAlertDialog().cancel();      // Back, or a tap outside the dialog
        ShadowLooper.idleMainLooper();
        assertTrue("the page's script is answered: declined", shadowOf(answer).wasCancelled());
    }

    @Test
    public void aPurchaseTheStoreStopsReportingIsCancelledAndNotKeptByTheAccount() throws Exception {
        StandInClient.startMap();
        // Purchase registration queries the store, so the test waits until the billing manager
        // reports itself ready.
        assertTrue("the billing stand-in is connected", StandInClient.waitFor(() -> InAppManager.get().isInAppManagerReady()));
        String name = StandInClient.uniqueName("buyer");
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(name), name);
        // Same preferences file the app reads its purchases from.
        SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // Paid only in this test's preferences; the store stand-in reports no purchase.
        prefs.edit().putString("in_app_purchased", "premium").putString("in_app_fromaccount", "")
                .putString("in_app_inapptobecancelled", "").commit();

        // Two rounds with no store report: after the first, premium is still active; after the
        // second, in_app_purchased becomes "". A single missing report therefore never cancels a
        // purchase.
        GECServer.get().registerAllApps();
        assertTrue("one missing report is not yet a cancellation", GECServer.get().isMasterPurchased());
        GECServer.get().registerAllApps();
        assertEquals("", prefs.getString("in_app_purchased", ""));
        // The cancellation is registered on the account (expiry -1): the account must not enable it.
        assertFalse(StandInClient.waitFor(() -> prefs.getString("in_app_fromaccount", "").contains("premium")));
        assertFalse(GECServer.get().isMasterPurchased());
        GECServer.get().resetGECAccount(null);
    }

    @Test
    public void mailGoesThroughTheServerOnlyWhenSignedIn() throws Exception {
        StandInClient.startMap();
        StandInServer server = TestApp.server();
        String name = StandInClient.uniqueName("mailer");
        GECServer.get().resetGECAccount(null);
        GECServer.get().sendEmailFromServer("nobody signed in", "ignored", "crew@example.org");
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(name), name);
        // Arguments are text, subject and recipient, in that order, as the field checks below
        // confirm.
        GECServer.get().sendEmailFromServer("Anchor dragging", "Anchor alarm", "crew@example.org");
        // Mails are matched by the sender field equal to the unique account name, which keeps
        // other tests' mails out.
        assertTrue(StandInClient.waitFor(() -> server.mails.stream().anyMatch(m -> name.equals(m.get("from")))));
        Map<String, String> mail = server.mails.stream().filter(m -> name.equals(m.get("from"))).findFirst().get();
        assertEquals("crew@example.org", mail.get("email"));
        assertEquals("Anchor alarm", mail.get("subject"));
        assertEquals("Anchor dragging", mail.get("text"));
        assertFalse(server.mails.stream().anyMatch(m -> "ignored".equals(m.get("subject"))));
        GECServer.get().resetGECAccount(null);
    }

    @Test
    public void aSharedFileIsUploadedToThePublicFolderOnceByName() throws Exception {
        StandInClient.startMap();
        String me = StandInClient.uniqueName("uploader");
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(me), me);
        File shared = new File(MobileAppConstants.dirSHARING, "f1trip.gpx");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "<gpx version=\"1.1\"/>".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SendToGECAccountActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(Uri.fromFile(shared))))
                .putExtra("SENDTOPF", true);

        SendToGECAccountActivity first = StandInClient.open(SendToGECAccountActivity.class, share);
        File stored = new File(TestApp.serverData(), "PF/" + me + "/f1trip.gpx");
        // Waits for both the stored file and the activity finishing, so the upload has been fully
        // handled before the second share.
        assertTrue(StandInClient.waitFor(() -> stored.isFile() && first.isFinishing()));
        assertEquals("<gpx version=\"1.1\"/>", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));

        // The current dialog is captured first so that nextDialog can return only one shown after
        // it.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        StandInClient.open(SendToGECAccountActivity.class, share);
        AlertDialog refused = StandInClient.nextDialog(shown);
        // Sharing a file with the same name again is refused with the samename_error message, and
        // no second upload is made.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.samename_error),
                shadowOf(refused).getMessage().toString());
    }

    @Test
    public void theBoatProfileComesFromTheAccountAndGoesBackToIt() throws Exception {
        MapActivity map = StandInClient.startMap();
        String me = StandInClient.uniqueName("owner");
        String id = StandInClient.accountId(me);
        // Seeds the account's boat data on the server before sign-in, so the app can only learn it
        // from there.
        StandInClient.ls(id, "SendUserBoatInfo", new JSONObject().put("name", "Marco").put("boatname", "Libeccio").put("draft", 1.8));

        // The map is passed as context here, and the test expects this sign-in to load the boat
        // profile into Friend.mySelf.
        GECServer.get().loginToGECAccount(map, id, me);
        Friend self = Friend.mySelf(map);
        assertTrue(StandInClient.waitFor(() -> "Libeccio".equals(self.getBoatName())));
        assertEquals("Marco", self.getCaptainName());

        self.setBoatName("Grecale");
        GECServer.get().sendMyBoatToServer();
        // Asks for boat info with time 0 for a users list holding only this account, read back
        // through the same ls call.
        JSONObject ask = new JSONObject().put("time", 0).put("users", new JSONArray().put(new JSONObject().put("usershare", me)));
        assertTrue(StandInClient.waitFor(() -> {
            // Any exception, such as a missing users array before the upload arrives, counts as
            // not yet and keeps waitFor polling.
            try {
                return "Grecale".equals(StandInClient.ls(id, "AskUserBoatInfo", ask).getJSONArray("users").getJSONObject(0).optString("boatname"));
            } catch (Exception e) {
                return false;
            }
        }));
        // Clears the boat name set above so it does not linger on self after this test.
        self.setBoatName("");
    }
}
