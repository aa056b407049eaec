/*
 * Robolectric tests that drive the map and the track screens through the NavigationSupport helpers
 * and check the results both in UserDatabaseHelper and on the screens. Most tests clear the stored
 * tracks, start the map, build a track from simulated fixes through TrackManager, and then open
 * the screen whose intent the app started, since Robolectric records started activities but does
 * not launch them. Work on the track loader's and trimmer's threads is awaited with settle or
 * waitFor. The map is stopped after each test, so the next one starts with a fresh map screen.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Track jobs: record from GPS fixes, the track limit, the info and detail screens, the itinerary
 * screen with its rating, navigating a track and sharing it as GPX.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class TrackJobsTest {

    /**
     * Collects every id first and deletes only after the cursor is closed, so rows are never
     * removed while the cursor is still walking over them.
     */
    static void clearTracks() {
        UserDatabaseHelper db = UserDatabaseHelper.get(RuntimeEnvironment.getApplication());
        List<Long> ids = new ArrayList<>();
        UserDatabaseHelper.TrackCursor c = db.queryTracks();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            ids.add(c.getTrack().getId());
        c.close();
        for (long id : ids)
            db.deleteTrack(id);
    }

    @After
    public void closeMap() {
        NavigationSupport.stopMap();
    }

    @Test
    public void recordButtonRecordsGpsFixesIntoASavedTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the map starts, so the record button can begin a GPS
        // recording and post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        clearTracks();                                 // before the map loads and counts the tracks
        MapActivity activity = NavigationSupport.startMap();
        NavigationSupport.settle(300);                   // the track loader runs on its own thread

        activity.findViewById(R.id.imageButtonTrackRecording).performClick();     // start
        // An id of -1 means nothing is being recorded, so any other value shows that the tap
        // started a stored track.
        long id = TrackManager.get().currentTrackingTrackId();
        assertTrue("recording a stored track", id != -1);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {            // 6 fixes 10 s apart going north, 50 m each
            // 50 m divided by 111195 m per degree of latitude is about 0.00045 degrees per step,
            // so fixes 0 to 5 span 5 legs, which is 250 m.
            shadowOf(lm).simulateLocation(NavigationSupport.fix(43.0 + i * 50 / 111195.0, 10.0, t0 + i * 10000L));
            // Moves the main looper's clock 10 s per fix, in step with the fixes' timestamps, so
            // the app's delayed tasks come due between fixes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }

        activity.findViewById(R.id.imageButtonTrackRecording).performClick();     // opens the popup
        NavigationSupport.answerPopup(activity, 15);                                  // "save"
        // Back to -1 once the popup's save choice has ended the recording.
        assertEquals(-1, TrackManager.get().currentTrackingTrackId());

        UserDatabaseHelper.TrackCursor tc = UserDatabaseHelper.get(app).queryTrack(id);
        tc.moveToFirst();
        Track saved = tc.getTrack();
        tc.close();
        UserDatabaseHelper.TrackPointCursor pc = UserDatabaseHelper.get(app).queryLocationsForTrack(id);
        int stored = pc.getCount();
        pc.close();
        // Only a lower bound is checked, because the recorder may drop fixes that lie on a
        // straight line.
        assertTrue("points stored: " + stored, stored >= 3);
        // fixes on a straight line are thinned out, the distance still spans the 250 m
        assertEquals(250, saved.getTotalDistance(), 1);
    }

    @Test
    public void trackInfoScreenShowsTheStoredTrack() throws Exception {
        MapActivity activity = NavigationSupport.startMap();
        clearTracks();
        Track track = TrackManager.get().insertTrack();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 4; i++)
            track.addNewPoint(new com.ixvimex.data.TrackPoint(NavigationSupport.fix(43.0, 10.0 + i * 0.01, t0 + i * 60000L)), true);
        // Runs after all points are added, so the details that the info screen shows cover all
        // four fixes.
        TrackManager.get().updateTrackDetails(track);

        TrackManager.get().ShowTrackInfoById(track.getId(), null, false);
        // The info screen is not created by Robolectric. The test takes the intent that
        // ShowTrackInfoById started and opens the screen itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackInfoActivity.class.getName(), intent.getComponent().getClassName());

        TrackInfoActivity info = NavigationSupport.open(TrackInfoActivity.class, intent);
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) info.findViewById(R.id.textViewTrackInfoTotalDistance)).getText().toString();
        // three legs of 0.01 deg of longitude at 43 N: 3 x 813 m = 2439 m = 1.3 NM
        assertTrue(shown, shown.startsWith("1.3") && shown.contains("NM"));
        // no file banner without a file; no depth data: no depth rows; no explorer objects: the status line alone
        assertFalse(info.findViewById(R.id.tv_external_file_path).isShown());
        // Each hidden view's resource name is used as the assert message, so a failure names the
        // row that showed.
        for (int id : new int[] {R.id.tvAltitudeInfo, R.id.chartAltitude, R.id.textViewTrackInfoMinAltitude, R.id.tvTrackInfoMaxAltitudeLabel,
                R.id.ibTrackInfoAltitudeDetails})
            assertFalse(info.getResources().getResourceEntryName(id), info.findViewById(id).isShown());
        assertTrue(info.findViewById(R.id.tv_re_status).isShown());
        for (int id : new int[] {R.id.tv_re_danger, R.id.tv_re_fueltype, R.id.iv_re_bridge})
            assertFalse(info.getResources().getResourceEntryName(id), info.findViewById(id).isShown());

        // detail screens: duration (three minutes from first to last fix) and speed chart
        info.findViewById(R.id.ibDurationInfoButton).performClick();
        ShadowLooper.idleMainLooper();
        String total = ((TextView) info.findViewById(R.id.textViewDurationTotalTime)).getText().toString();
        // Four fixes 60 s apart give 3 × 60 = 180 s. The expected text comes from the app's own
        // formatter, so the test does not fix a format.
        assertEquals(Utility.elapsedTimeString(180.0), total);
        // Pops the duration screen so the speed button of the info screen is reachable again.
        info.getSupportFragmentManager().popBackStackImmediate();
        info.findViewById(R.id.ib_track_speedgo).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof TrackSpeedFragment);
    }

    @Test
    public void theDepthChartCutsTheTrackAtTheChosenPoint() throws Exception {
        // Clearing before the map starts means the restarted map loads exactly the two tracks made
        // below.
        clearTracks();
        NavigationSupport.startMap();
        Track track = twelveFixes(), other = twelveFixes();
        // The tracks were stored while this map was running. The map started next loads them from
        // storage, as it does on any start.
        NavigationSupport.stopMap();
        MapActivity activity = NavigationSupport.startMap();      // the stored tracks are loaded with the map
        // The loader runs on its own thread, so the test waits until both tracks are loaded before
        // opening their charts.
        NavigationSupport.waitFor(() -> TrackManager.get().getLoadedTracks().size() == 2);
        UserDatabaseHelper db = UserDatabaseHelper.get(activity);
        cutAtTrackPoint7(activity, track, "start to here");       // the choice whose words delete the start
        List<myGeoPoint> kept = db.getListOfTrackPoints(track.getId());
        assertEquals(5, kept.size());
        // The first kept point is track point 7 at 43.0 + 7 × 0.0009 = 43.0063, so points 0 to 6
        // are gone, leaving 12 − 7 = 5.
        assertEquals(43.0 + 7 * 0.0009, kept.get(0).getLatitude(), 1e-6);

        cutAtTrackPoint7(activity, other, "here to the end");
        kept = db.getListOfTrackPoints(other.getId());
        // Points 0 to 7 stay, 8 in all: the first at 43.0 and the last at track point 7, 43.0063.
        assertEquals(8, kept.size());
        assertEquals(43.0, kept.get(0).getLatitude(), 1e-6);
        assertEquals(43.0 + 7 * 0.0009, kept.get(7).getLatitude(), 1e-6);
    }

    /** 12 fixes 100 m apart going north, the first 4 without depth, stored as a track. */
    private static Track twelveFixes() {
        // Each step adds 0.0009 degrees of latitude; 0.0009 × 111195 m comes to about 100 m.
        Track track = TrackManager.get().insertTrack();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            android.location.Location fix = NavigationSupport.fix(43.0 + i * 0.0009, 10.0, t0 + i * 60000L);
            // Fixes 0 to 3 get altitude 0. From fix 4 on, the altitude falls 1.5 m per fix, to
            // −1.5 × 8 = −12 m at fix 11.
            fix.setAltitude(i < 4 ? 0 : -1.5 * (i - 3));
            track.addNewPoint(new com.ixvimex.data.TrackPoint(fix), true);
        }
        TrackManager.get().updateTrackDetails(track);
        return track;
    }

    /**
     * Opens the track's depth chart, moves its bar to track point 7, taps the cut button and, in
     * the split popup, the one choice whose words contain words; waits for the cut to end.
     */
    private static void cutAtTrackPoint7(MapActivity activity, Track track, String words) throws Exception {
        TrackManager.get().ShowTrackInfoById(track.getId(), null, false);
        TrackInfoActivity info = NavigationSupport.open(TrackInfoActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue("a track with depths shows its depth chart", info.findViewById(R.id.chartAltitude).isShown());
        assertTrue("and its depth-details button", info.findViewById(R.id.ibTrackInfoAltitudeDetails).isShown());
        info.findViewById(R.id.ibTrackInfoAltitudeDetails).performClick();
        ShadowLooper.idleMainLooper();
        TrackAltitudeFragment chart = (TrackAltitudeFragment) info.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertFalse("depth chart without climb totals", chart.getView().findViewById(R.id.textViewUpDifference).isShown());
        android.widget.SeekBar bar = chart.getView().findViewById(R.id.seekBar1);
        // Calling the touch callbacks around setProgress plays the part of a user's drag, since
        // setProgress alone is not a touch.
        chart.onStartTrackingTouch(bar);                 // the bar moved to chart point 3 (track point 7), 400-500 m along the chart
        bar.setProgress(450);
        chart.onStopTrackingTouch(bar);
        chart.getView().findViewById(R.id.ib_trackaltitude_cut).performClick();
        // The split popup is in the platform fragment manager, not the support one. Running its
        // pending transactions lets findFragmentByTag find it.
        info.getFragmentManager().executePendingTransactions();
        android.view.ViewGroup choices = (android.view.ViewGroup) info.getFragmentManager().findFragmentByTag("popup").getView();
        ArrayList<View> found = new ArrayList<>();
        // Matches the popup's views whose text contains the words. The assert below insists on
        // exactly one, so the words choose a single option.
        choices.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("one choice says " + words, 1, found.size());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        // The cut finishes on another thread, hence the wait that follows instead of a plain
        // looper idle.
        UserDatabaseHelper db = UserDatabaseHelper.get(activity);
        // points gone first, then the flag down: the trim raises the flag before it deletes them
        NavigationSupport.waitFor(() -> db.getListOfTrackPoints(track.getId()).size() < 12 && !TrackManager.get().isTrimmingTrack());
    }

    @Test
    public void aFourthSavedTrackIsDeletedWithoutPurchase() throws Exception {
        clearTracks();
        UserDatabaseHelper db = UserDatabaseHelper.get(RuntimeEnvironment.getApplication());
        // The three tracks go straight into the database before the map starts, so the map's count
        // at start-up already sees them.
        for (int i = 0; i < 3; i++) {
            Track t = new Track();
            t.setName("BLimit" + i);
            db.insertTrack(t);
        }
        NavigationSupport.startMap();                            // counts the 3 stored tracks
        NavigationSupport.waitFor(() -> TrackManager.get().getLoadedTracks().size() == 3);   // on the loader's thread, count first
        // A one-element array, because the anonymous receiver can only use effectively final
        // locals but still has to record the event.
        final boolean[] exceeded = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exceeded[0] = true;
            }
        }, new IntentFilter("Gec_Event_ProlimitsExceeded"));
        // A fourth track is started and saved with no purchase written, which is over the limit of
        // three.
        long id = TrackManager.get().startTrack().getId();
        TrackManager.get().saveTrack();
        ShadowLooper.idleMainLooper();
        assertTrue("limit event sent", exceeded[0]);
        UserDatabaseHelper.TrackCursor c = db.queryTrack(id);
        // Zero rows for the new id shows that the over-limit track was removed after the limit
        // event.
        assertEquals("the new track is gone", 0, c.getCount());
        c.close();
        // Removes the three filler tracks so later tests do not start at the limit.
        clearTracks();
    }

    /** A new track holding a trails service's tour from Portofino to Camogli (its details as the service gives them). */
    private static Track insertTour(String id) {
        Track track = TrackManager.get().insertTrack();
        // The tour's details come as a one-element JSON array. Its mediarating of 3.5 is what the
        // screen shows before the server's value replaces it.
        track.setJsonstring("[{\"name\":\"Tour\",\"startlocation\":\"Portofino\",\"endlocation\":\"Camogli\","
                + "\"time\":\"3h\",\"difficulty\":\"2\",\"logo\":\"\",\"sourcelogo\":\"\",\"linksource\":\"\","
                + "\"linkdetails\":\"\",\"id\":\"" + id + "\",\"sourcename\":\"Trails\",\"mediarating\":\"3.5\"}]");
        return track;
    }

    @Test
    public void itineraryScreenShowsTheTourAndStoresTheServersRating() throws Exception {
        clearTracks();
        MapActivity activity = NavigationSupport.startMap();
        Track track = insertTour("B77");
        TrackManager.get().updateTrackDetails(track);

        TrackManager.get().ShowTrackItineraryById(track.getId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItineraryInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Runs AsyncTask work on the calling thread, so the background rating fetch finishes
        // inside setup instead of after the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the rating, fetched in the background, comes before the screen closes
        ActivityController<ItineraryInfoActivity> screen = Robolectric.buildActivity(ItineraryInfoActivity.class, intent).setup();
        ItineraryInfoActivity info = screen.get();
        assertEquals("Portofino", ((TextView) info.findViewById(R.id.startingFieldLabel)).getText().toString());
        // 3.5 is the mediarating stored in the track's JSON.
        assertEquals(3.5f, ((RatingBar) info.findViewById(R.id.ratingBarFH)).getRating(), 0.01f);

        screen.pause().stop().destroy();                 // the average from the server (no votes: 0.0) is kept
        UserDatabaseHelper.TrackCursor c = UserDatabaseHelper.get(activity).queryTrack(track.getId());
        c.moveToFirst();
        String json = c.getTrack().getJsonstring();
        c.close();
        // The stored JSON is read again from the database, so this checks what was saved, not what
        // the screen holds.
        assertTrue(json, json.contains("\"mediarating\":\"0.0\""));
    }

    @Test
    public void theItinerarysAltitudeBarAtItsEndShowsTheLastAltitude() throws Exception {
        clearTracks();
        MapActivity activity = NavigationSupport.startMap();
        Track track = insertTour("B78");
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {                    // 4 fixes 100 m apart going north, climbing 20 m each
            android.location.Location fix = NavigationSupport.fix(43.0 + i * 0.0009, 10.0, t0 + i * 60000L);
            // Altitudes of 100, 120, 140 and 160 m, so the last fix, at the end of the itinerary,
            // is at 160 m.
            fix.setAltitude(100 + 20 * i);
            track.addNewPoint(new com.ixvimex.data.TrackPoint(fix), true);
        }
        TrackManager.get().updateTrackDetails(track);

        TrackManager.get().ShowTrackItineraryById(track.getId());
        ItineraryInfoActivity info = NavigationSupport.open(ItineraryInfoActivity.class, shadowOf(activity).getNextStartedActivity());
        info.findViewById(R.id.altitudeButton).performClick();
        ShadowLooper.idleMainLooper();
        ItineraryAltitudeFragment chart = (ItineraryAltitudeFragment) info.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        android.widget.SeekBar bar = chart.getView().findViewById(R.id.seekBar1);
        bar.setProgress(bar.getMax());                   // the bar at the itinerary's whole length
        String shown = ((TextView) chart.getView().findViewById(R.id.textViewProgress)).getText().toString();
        // The expected text comes from the app's own altitude formatter with the last fix's 160 m.
        assertTrue(shown, shown.endsWith(Utility.altString(160)));
    }

    @Test
    public void aTrackIsNavigatedStopByStop() throws Exception {
        clearTracks();
        NavigationSupport.startMap();
        Track track = TrackManager.get().insertTrack();
        // Four points with legs going east, north and east again, so every stop lies in a
        // different direction from the one before.
        double[][] zigzag = {{43.0, 10.0}, {43.0, 10.01}, {43.01, 10.01}, {43.01, 10.02}};
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < zigzag.length; i++)
            track.addNewPoint(new com.ixvimex.data.TrackPoint(NavigationSupport.fix(zigzag[i][0], zigzag[i][1], t0 + i * 60000L)), true);
        TrackManager.get().updateTrackDetails(track);

        MapActivity activity = NavigationSupport.currentMap();
        TrackManager.get().ShowTrackInfoById(track.getId(), null, false);
        TrackInfoActivity info = NavigationSupport.open(TrackInfoActivity.class, shadowOf(activity).getNextStartedActivity());
        info.findViewById(R.id.imageButtonTrackInfoPlay).performClick();
        NavigationSupport.answerPopup(info, 14);                                   // navigate from the start
        NavManager nav = NavManager.get();
        assertTrue(nav.isNavigating());
        GCNavigableObject navigated = nav.getCurrentNavObject();
        assertEquals(track.getId(), navigated.getId());
        // The index of the stop the navigator is heading to. Its target is used next as the
        // simulated position.
        int first = navigated.getActiveStop();
        myGeoPoint next = navigated.getTargetCoordinatesNavigating(first);
        // A fix right at the active stop's target moves navigation on to the next stop, as the
        // following assert shows.
        nav.onLocationChanged(NavigationSupport.fix(next.getLatitude(), next.getLongitude(), System.currentTimeMillis()));
        assertEquals(first + 1, navigated.getActiveStop());
        // Navigation is stopped explicitly, so the navigator does not carry on into later tests.
        nav.stopNavigation(navigated);
        assertFalse(nav.isNavigating());
    }

    @Test
    public void aTrackIsSharedAsGpxThroughTheChooser() throws Exception {
        clearTracks();
        MapActivity activity = NavigationSupport.startMap();
        Track track = TrackManager.get().insertTrack();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
            track.addNewPoint(new com.ixvimex.data.TrackPoint(NavigationSupport.fix(43.0, 10.0 + i * 0.01, t0 + i * 60000L)), true);
        TrackManager.get().updateTrackDetails(track);
        NavigationSupport.shareRootAtAppFolder();

        TrackManager.get().ShowTrackInfoById(track.getId(), null, false);
        TrackInfoActivity info = NavigationSupport.open(TrackInfoActivity.class, shadowOf(activity).getNextStartedActivity());
        info.findViewById(R.id.imageButtonTrackInfoShare).performClick();
        NavigationSupport.answerPopup(info, 3);                                     // share with an app
        NavigationSupport.answerPopup(info, 13);                                    // as GPX
        Intent chooser = null;
        // Reads every recorded start until the list is empty and keeps the last chooser intent
        // among them.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(i.getAction()))
                chooser = i;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The GPX is sent as the first of a list of streams. The file is read from the sharing
        // folder by the URI's last path segment.
        Uri uri = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        String gpx = new String(Files.readAllBytes(new File(MobileAppConstants.dirSHARING, uri.getLastPathSegment()).toPath()),
                StandardCharsets.UTF_8);
        // The three fixes are at longitudes 10.0, 10.01 and 10.02, so finding the last one shows
        // the file holds the whole track.
        assertTrue(gpx, gpx.contains("<trkpt") && gpx.contains("10.02"));
    }
}
