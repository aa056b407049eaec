/*
 * Exercises the guide features end to end under Robolectric: the onboarding screen on first run,
 * tutorial walks started from the settings screen, the trail site screen that imports GPX
 * itineraries from web links, and the source and details web pages. Tests share app state through
 * helpers of SettingsJobsTest and TestApp: preferences, the user track database, local broadcasts
 * and a data folder from TestApp.serverData. Each test starts from freshState and ends by clearing
 * the paid flag and the stored tracks, so the pro and free-track checks of one test do not carry
 * into the next. Web behaviour is driven by calling the shadow WebView's client directly and by
 * answering its script callbacks by hand.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.constants.ServerBase;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.onBoarding.OnBoardingActivity;
import com.ixvimex.tutorial.TutorialManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Onboarding, tutorial and the web pages of trails and sources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class GuideJobsTest {

    @Before
    public void fresh() {
        SettingsJobsTest.freshState();
    }

    @After
    public void unpaid() {
        // Drops the paid flag that one trail test sets, so later tests see the unpaid limits
        // again.
        SettingsJobsTest.prefs().edit().remove("in_app_purchased").commit();
        TrackJobsTest.clearTracks();   // the tours imported here would count toward a later test's free track limit
    }

    /**
     * Drains the activity's queue of started intents until one targets cls; intents before it are
     * consumed and lost, so each expected launch can be found only once, and null comes back when
     * the queue runs dry.
     */
    private static Intent started(android.app.Activity from, Class<?> cls) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        return null;
    }

    @Test
    public void firstRunShowsOnboardingAndSkipStartsTheOnboardingTutorial() throws Exception {
        // Without the firstRun flag, starting the map sends the user to onboarding.
        SettingsJobsTest.prefs().edit().remove("firstRun").commit();
        MapActivity map = TestApp.startMap();
        Intent onboarding = started(map, OnBoardingActivity.class);
        assertNotNull(onboarding);
        // The onboarding activity is built from the very intent the map sent, so any extras it
        // carries reach it.
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class, onboarding).setup().get();
        activity.findViewById(R.id.ib_skip).performClick();
        ShadowLooper.idleMainLooper();
        // Skipping stores firstRun as false, finishes onboarding, records the onboarding sequence
        // as the tutorial to run and leaves a TutorialManager in place.
        assertFalse(SettingsJobsTest.prefs().getBoolean("firstRun", true));
        assertTrue(activity.isFinishing());
        assertEquals("Tutorial_status_onboarding", SettingsJobsTest.prefs().getString("Tutorial_status_sequence", null));
        assertNotNull(TutorialManager.get());
    }

    @Test
    public void settingsTutorialStartsOnceFromTheTutorialOptions() throws Exception {
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        // The first click opens the tutorial options; top settles the fragment now on top, after
        // which the running flag must be set.
        settings.findViewById(R.id.tv_start_tutorial).performClick();
        SettingsJobsTest.top(settings);
        assertTrue(SettingsJobsTest.prefs().getBoolean("Tutorial_running", false));
        // With the tutorial running, the menu button plays the settings walk, which clears
        // first_run_settings and resets the sequence id to 0.
        settings.findViewById(R.id.ib_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("the settings walk ran and is marked as shown", false,
                SettingsJobsTest.prefs().getBoolean("first_run_settings", true));
        assertEquals(0, SettingsJobsTest.prefs().getInt("Tutorial_id_sequence", -1));
    }

    @Test
    public void routeEditingTutorialStepsOnThroughItsEditOptions() throws Exception {
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        settings.findViewById(R.id.tv_start_tutorial).performClick();
        // captionBeside reads the caption next to the editing button, which must be the same label
        // the other choices use.
        android.view.View editing = SettingsJobsTest.top(settings).getView().findViewById(R.id.ib_editing);
        assertEquals("captioned as the other choices", settings.getString(R.string.label_tutorial_editing),
                SettingsJobsTest.captionBeside(editing, 1));
        editing.performClick();
        ShadowLooper.idleMainLooper();
        // The bar, the activity and the hint are private fields of TutorialManager, read by
        // reflection because the test has no other handle on them.
        android.view.View bar = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "popupView");
        bar.findViewById(R.id.bt_goForward).performClick();      // Next: the long press shown on the map
        ShadowLooper.idleMainLooper();
        bar.findViewById(R.id.bt_goForward).performClick();      // Next: the auto / manual choice
        ShadowLooper.idleMainLooper();
        android.app.Activity map = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "mActivity");
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.ll_editOptions).getVisibility());
        // Steps 3 to 6 each idle up to a second, letting delayed moves and hint animations run
        // before the next press.
        for (int step = 3; step <= 6; step++) {                   // Next: add a waypoint, save, discard, close the editing
            bar.findViewById(R.id.bt_goForward).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        com.getkeepsafe.taptargetview.TapTargetView hint = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "tapTargetView");
        // After the last Next the hint on show is the close-editing one, checked through its
        // title; bt_exit then ends the walk.
        assertTrue(hint.isVisible());
        assertEquals(map.getString(R.string.tutorial_close_editing_title), org.robolectric.util.ReflectionHelpers.getField(hint, "title").toString());
        bar.findViewById(R.id.bt_exit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chartGridTutorialKeepsItsBarAtTheBottomBelowTheDownloadButton() throws Exception {
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        settings.findViewById(R.id.tv_start_tutorial).performClick();
        SettingsJobsTest.top(settings).getView().findViewById(R.id.ib_chart_download).performClick();
        ShadowLooper.idleMainLooper();
        for (int step = 0; step <= 1; step++) {                   // Next: the tile under the centre; Next: the download button
            // The bar is read afresh at each step rather than kept from the first.
            android.view.View bar = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "popupView");
            bar.findViewById(R.id.bt_goForward).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        android.widget.PopupWindow popup = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "popupWindow");
        android.app.Activity map = org.robolectric.util.ReflectionHelpers.getField(TutorialManager.get(), "mActivity");
        android.view.View window = map.getWindow().getDecorView(), root = popup.getContentView().getRootView();
        android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
        android.graphics.Rect placed = new android.graphics.Rect();
        // Gravity.apply places a box the size of the popup's root within the decor view's bounds,
        // using the window's gravity and x, y offsets; this gives the rectangle the popup covers.
        android.view.Gravity.apply(at.gravity, root.getWidth(), root.getHeight(),
                new android.graphics.Rect(0, 0, window.getWidth(), window.getHeight()), at.x, at.y, placed);
        android.view.View download = map.findViewById(R.id.inizia_download);
        int[] button = new int[2];
        // The button's top in window coordinates plus its height is its bottom edge, in the same
        // frame as placed.
        download.getLocationInWindow(button);
        assertTrue(popup.isShowing());
        assertTrue("the bar stays at the bottom, below the download button, not at " + placed.toShortString(),
                placed.top >= button[1] + download.getHeight());
    }

    @Test
    public void trailSiteTrackLinkNeedsProAfterThreeItineraries() throws Exception {
        // listen collects every later broadcast of this action, so its size counts the limit
        // events.
        List<Intent> limits = SettingsJobsTest.listen("Gec_Event_ProlimitsExceeded");
        MapActivity map = TestApp.startMap();
        // The 3 reaches the site screen as itineraryNumber, the count of stored itineraries the
        // limit is checked against.
        TrackManager.get().SentieriWebLaunch(3);
        Intent site = started(map, SentieriWebActivity.class);
        assertEquals(3, site.getIntExtra("itineraryNumber", 0));
        SentieriWebActivity activity = Robolectric.buildActivity(SentieriWebActivity.class, site).setup().get();
        WebView web = (WebView) SettingsJobsTest.findWebView(activity.getWindow().getDecorView());
        assertEquals(ServerBase.TRAILMAPS + "/SentieridItalia.html?nologo=1", shadowOf(web).getLastLoadedUrl());

        // A .gpx link is taken over by the app; unpaid, with three stored, it sends one pro-limit
        // event instead of importing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/trail.gpx"));
        ShadowLooper.idleMainLooper();
        assertEquals("unpaid, three stored: the pro offer instead of the import", 1, limits.size());

        // Any other link is also taken over, and is opened in DetailsWebActivity with the link as
        // urlToLoad.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/page.html"));
        Intent details = started(activity, DetailsWebActivity.class);
        assertEquals("http://127.0.0.1/page.html", details.getStringExtra("urlToLoad"));

        SettingsJobsTest.prefs().edit().putString("in_app_purchased", "proversion").commit();   // test-only "paid"
        // The file the link below points at is written first, so the import has something to
        // download.
        Files.write(new File(TestApp.serverData(), "trail.gpx").toPath(), trailGpx());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ServerBase.TRAILMAPS + "/trail.gpx"));
        ShadowLooper.idleMainLooper();
        assertEquals("pro: no limit", 1, limits.size());
        // The page's reply is delivered the way a WebView returns a string result: the JSON text
        // wrapped as a JSON string literal.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[{\"name\":\"G Trail\",\"logo\":\"0\"}]"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> tourStored("G Trail") && closed(activity));   // the download runs on its own thread
        assertTrue("the GPX itinerary is stored", tourStored("G Trail"));
        File bad = new File(MobileAppConstants.dirKMZTEMP, "itinerario.kml");   // a download that does not parse
        Files.write(bad.toPath(), "not kml".getBytes("UTF-8"));
        // This broadcast drives the import's parse step directly with a file that is not KML; the
        // only result must be the error toast.
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("Gec_Event_ImportItinerary").putExtra(
                "Gec_Message_ImportItineraryFullname", bad.getPath()).putExtra("Gec_Message_ImportJsonString", "[{\"name\":\"B\"}]"));
        ShadowLooper.idleMainLooper();
        assertEquals("the error toast, and no more", map.getString(R.string.error_kml), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trailSiteImportDownloadsWhileTheScreenStaysFree() throws Exception {
        MapActivity map = TestApp.startMap();
        // Starting with 0 stored itineraries keeps the limit out of the way.
        TrackManager.get().SentieriWebLaunch(0);
        SentieriWebActivity activity = Robolectric.buildActivity(SentieriWebActivity.class,
                started(map, SentieriWebActivity.class)).setup().get();
        WebView web = (WebView) SettingsJobsTest.findWebView(activity.getWindow().getDecorView());
        byte[] gpx = trailGpx();
        CountDownLatch clickEnded = new CountDownLatch(1);
        AtomicBoolean answeredAfterClick = new AtomicBoolean();
        HttpServer trail = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // answers once the click has ended
        trail.createContext("/slow.gpx", ex -> {
            try {
                // await returns true only if clickEnded was counted down within 10 s, that is only
                // if the click had returned before the server answered; a download run inside the
                // click would block here and leave the flag false.
                answeredAfterClick.set(clickEnded.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The body length is given in the headers, so the client reads exactly gpx.length
            // bytes.
            ex.sendResponseHeaders(200, gpx.length);
            ex.getResponseBody().write(gpx);
            ex.close();
        });
        trail.start();
        try {
            // The server was bound to port 0, so the link uses whichever free port the system
            // chose.
            String link = "http://127.0.0.1:" + trail.getAddress().getPort() + "/slow.gpx";
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            ShadowLooper.idleMainLooper();
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[{\"name\":\"Slow Trail\",\"logo\":\"0\"}]"));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();   // the dialog runs its click listener
            // Counted down only after the click listener has run on the idled looper, which
            // releases the waiting server.
            clickEnded.countDown();
            TestApp.waitFor(() -> tourStored("Slow Trail") && closed(activity));
        } finally {
            // Stopping in finally frees the port and the server thread, even when a wait or an
            // assertion fails.
            trail.stop(0);
        }
        assertTrue("the click returns before the track is answered", answeredAfterClick.get());
        assertTrue("the itinerary is stored", tourStored("Slow Trail"));
    }

    @Test
    public void trailSiteImportKeepsAQuoteInTheTourName() throws Exception {
        MapActivity map = TestApp.startMap();
        TrackManager.get().SentieriWebLaunch(0);
        SentieriWebActivity activity = Robolectric.buildActivity(SentieriWebActivity.class,
                started(map, SentieriWebActivity.class)).setup().get();
        WebView web = (WebView) SettingsJobsTest.findWebView(activity.getWindow().getDecorView());
        Files.write(new File(TestApp.serverData(), "quoted.gpx").toPath(), trailGpx());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ServerBase.TRAILMAPS + "/quoted.gpx"));
        ShadowLooper.idleMainLooper();
        // The quotes must survive two rounds of JSON escaping, once inside the array text and once
        // when that text is quoted as the callback's string, and still be stored as written.
        String name = "Sentiero \"del Viandante\"";
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(   // the page's JSON text, as a JSON string
                JSONObject.quote(new JSONArray().put(new JSONObject().put("name", name).put("logo", "0")).toString()));
        // The import is offered only after the page's name list arrives, and is checked by the
        // dialog's message.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("the import is offered", map.getString(R.string.messaggio_pre_importazione_itinerario),
                shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> tourStored(name) && closed(activity));
        assertTrue("stored with its name as the page gives it", tourStored(name));
    }

    private static byte[] trailGpx() throws Exception {
        // Three track points at latitudes 44.1, 44.2 and 44.3, all at longitude 9.1, one minute
        // apart, form one track segment.
        String pt = "<trkpt lat=\"44.%d\" lon=\"9.1\"><time>2024-05-01T10:0%d:00Z</time></trkpt>";
        return ("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>t</name>"
                + "<trkseg>" + String.format(pt, 1, 1) + String.format(pt, 2, 2) + String.format(pt, 3, 3) + "</trkseg></trk></gpx>")
                .getBytes("UTF-8");
    }

    /** The site screen has closed itself, the import's last step. */
    private static boolean closed(SentieriWebActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null;
    }

    private static boolean tourStored(String name) {
        // Scans every stored track; a match needs the exact name and the tour flag 1, so a plain
        // track of the same name does not count.
        UserDatabaseHelper.TrackCursor tracks = UserDatabaseHelper.get(RuntimeEnvironment.getApplication()).queryTracks();
        boolean stored = false;
        for (tracks.moveToFirst(); !tracks.isAfterLast(); tracks.moveToNext())
            stored |= tracks.getTrack().getName().equals(name) && tracks.getTrack().getIsTour() == 1;
        // The cursor is closed on each call, because waitFor may poll this many times.
        tracks.close();
        return stored;
    }

    @Test
    public void sourcePageBlocksTrackDownloadsAndLogin() throws Exception {
        GlobalSettingsActivity host = SettingsJobsTest.openSettings();
        SourceWebFragment source = new SourceWebFragment();
        Bundle args = new Bundle();
        args.putString("urlToLoad", "http://127.0.0.1/guide.pdf");
        source.setArguments(args);
        // The fragment is added to the settings host with a back-stack entry, and top then lets it
        // create its view.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, source).addToBackStack("SourceWeb").commit();
        SettingsJobsTest.top(host);
        WebView web = (WebView) SettingsJobsTest.findWebView(source.getView());
        // A PDF link is loaded through the online document viewer, with the original link passed
        // as its url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1/guide.pdf", shadowOf(web).getLastLoadedUrl());

        // A .kmz link is taken over and answered with a dialog saying imports from outside sites
        // are stopped; no download starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/a.kmz"));
        assertEquals(host.getString(R.string.messaggio_stop_importazione_sito_esterno),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A loginApp link is taken over and answered with the login-settings dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/source/loginApp"));
        assertEquals(host.getString(R.string.loginSettings),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Ordinary pages return false, so the WebView loads them itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/about.html"));
    }

    @Test
    public void detailsPageShowsPdfThroughTheViewerWithoutTheShareTitle() throws Exception {
        Intent pdf = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailsWebActivity.class)
                .putExtra("urlToLoad", "http://127.0.0.1/itinerary.pdf");
        DetailsWebActivity activity = Robolectric.buildActivity(DetailsWebActivity.class, pdf).setup().get();
        WebView web = (WebView) SettingsJobsTest.findWebView(activity.getWindow().getDecorView());
        // The details page applies the same viewer rewrite, and its title must not be the share
        // caption.
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1/itinerary.pdf", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.getString(R.string.share).equals(String.valueOf(activity.getTitle())));

        // A share link sets the screen's title to the share caption.
        Intent share = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailsWebActivity.class)
                .putExtra("urlToLoad", "http://127.0.0.1/twitter/share");
        activity = Robolectric.buildActivity(DetailsWebActivity.class, share).setup().get();
        assertEquals(activity.getString(R.string.share), String.valueOf(activity.getTitle()));
    }
}
