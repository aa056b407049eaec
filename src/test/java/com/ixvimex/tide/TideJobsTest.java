/*
 * Drives TCManager through a MapActivity started with the tc_show pref on, and checks the station
 * markers, the quick info panel, TideInfoActivity, the tide simulation toolbar and the translation
 * of XTide texts. Most tests first wait until the harmonics database returns Boston, then move the
 * map over it and wait until its marker reports being on screen, since neither is ready when the
 * map starts. Quick info is opened with OnTideClicked, and the main looper is idled after each
 * button click so that the views and any started activity can be read. The last test writes its
 * own JSON harmonics file and opens it through HarmonicsDatabase.
 */
package com.ixvimex.tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.TideInfoActivity;
import com.ixvimex.constants.MobileAppConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import andxtidelib.HarmonicsDatabase;
import andxtidelib.Station;
import andxtidelib.StationType;

/** Tide and current stations on the map, their quick info and the tide screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class TideJobsTest {

    /**
     * Returns the first station of that type with that name. Any failure, an empty result
     * included, gives null, which lets waitFor keep polling until the database is ready.
     */
    private static Station station(TCManager tcm, StationType type, String name) {
        try {
            return tcm.getStationsByName(type, name).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The map with tides shown, moved over Boston at the zoom given: its tide station's marker once loaded. */
    private static TCStationMarker bostonMarker(MapActivity activity, int zoom) throws Exception {
        myMapView map = TestApp.map(activity);
        TCManager tcm = TCManager.get();
        TestApp.waitFor(() -> station(tcm, StationType.STATION_TYPE_TIDE, "Boston") != null);
        Station boston = station(tcm, StationType.STATION_TYPE_TIDE, "Boston");
        assertNotNull("the harmonics database opened", boston);
        myGeoPoint there = new myGeoPoint(boston.getPosition().getLatitude(), boston.getPosition().getLongitude());
        map.setMapCenterAndZoom(there, zoom, false);
        if (map.getMapZoomLevel() != zoom) // the first zoom-in to 10 or more without charts opens the tile grid, far out, instead
            map.setMapCenterAndZoom(there, zoom, false);
        // Both checks are needed, since a marker may exist while it is not yet on screen.
        TestApp.waitFor(() -> tcm.getTCMArker(boston.getId()) != null && tcm.getTCMArker(boston.getId()).isOnScreen());
        TCStationMarker marker = tcm.getTCMArker(boston.getId());
        assertNotNull("a marker for the station in view", marker);
        assertTrue(marker.isOnScreen());
        return marker;
    }

    private static MapActivity startWithTides() throws Exception {
        // tc_show is committed before the map starts, so the map opens with tides shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("tc_show", true).commit();
        return TestApp.startMap();
    }

    /** With tides shown, moving the map loads station markers; tapping one opens quick info, whose button opens the tide screen. */
    @Test
    public void stationMarkerQuickInfoOpensTideScreen() throws Exception {
        MapActivity activity = startWithTides();
        TCManager tcm = TCManager.get();
        TCStationMarker marker = bostonMarker(activity, 9);
        Station boston = marker.getTCStationData().getStation();

        // OnTideClicked must accept the tap at the marker's position and id, and the idle lets the
        // quick info panel fill in.
        assertTrue(tcm.OnTideClicked(marker.getPosition(), marker.getGECId()));
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        TextView name = decor.findViewById(R.id.textViewQuickInfoTideName);
        TextView description = decor.findViewById(R.id.textViewQuickInfoTideDescription);
        assertEquals(boston.getName(), name.getText().toString());
        // The description must start with a level that may carry a minus sign and decimals, then
        // its unit, m or ft, then a comma and the event text, as in 1.2 m, High tide.
        assertTrue(description.getText().toString(), description.getText().toString().matches("-?\\d+(\\.\\d+)? (m|ft), .+"));

        decor.findViewById(R.id.imageButtonQuickInfoTideInfo).performClick();
        // The click only records the intent. The intent's class and its com.ixvimex.Tide.tide_id
        // extra must name TideInfoActivity and Boston's station id.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TideInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(boston.getId(), next.getLongExtra("com.ixvimex.Tide.tide_id", -1));

        // The screen is built from that same intent, so it shows the station whose id the button
        // passed.
        TideInfoActivity tide = Robolectric.buildActivity(TideInfoActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(boston.getName(), ((TextView) tide.findViewById(R.id.tv_tideInfo_StationName)).getText().toString());
        ListView events = tide.findViewById(R.id.lv_tide_events);
        assertTrue("tide events listed", events.getAdapter().getCount() > 0);

        // the graph mode shows the chart and its sliders; the text mode hides them and keeps the events
        int[] graph = {R.id.chartTide, R.id.seekBar1Tide, R.id.tvProgressTide, R.id.seekBarAstaTide, R.id.seekBarAstaFixTide};
        assertTrue(tide.findViewById(R.id.chartTide).isShown());
        tide.findViewById(R.id.ib_tide_textual).performClick();
        ShadowLooper.idleMainLooper();
        // Each graph view's resource name goes into the failure message, so any view left visible
        // is named.
        for (int id : graph)
            assertFalse(tide.getResources().getResourceEntryName(id) + " hidden in text mode", tide.findViewById(id).isShown());
        assertTrue(events.isShown());
        tide.findViewById(R.id.ib_tide_graph).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tide.findViewById(R.id.chartTide).isShown());
        assertTrue(tide.findViewById(R.id.seekBar1Tide).isShown());
    }

    /** The quick info's play button starts the tide simulation; a day forward moves the predictions. */
    @Test
    public void playStartsTheSimulationAndMovesPredictions() throws Exception {
        MapActivity activity = startWithTides();
        TCStationMarker marker = bostonMarker(activity, 9);
        TCManager.get().OnTideClicked(marker.getPosition(), marker.getGECId());
        ShadowLooper.idleMainLooper();
        // The clock is read before and after the click, since the minute can change in between;
        // the shown hour must equal one of the two reads in the short time format.
        long before = System.currentTimeMillis();
        activity.getWindow().getDecorView().findViewById(R.id.imageButtonQuickInfoTidePlay).performClick();
        ShadowLooper.idleMainLooper();
        long after = System.currentTimeMillis();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_tidesim_toolbar).getVisibility());
        java.text.DateFormat clock = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        String hour = ((TextView) activity.findViewById(R.id.tv_tidesim_hour)).getText().toString();
        assertTrue("the simulation starts now: " + hour, hour.equals(clock.format(before)) || hour.equals(clock.format(after)));
        TextView date = activity.findViewById(R.id.tv_tidesim_date);
        String day = date.getText().toString();
        // The predicted level before the day step; a different value afterwards shows that the
        // predictions follow the simulated time.
        double level = marker.getTCStationData().getStationData().predValue;
        activity.findViewById(R.id.ib_tidesim_1dforward).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(day + " -> " + date.getText(), !day.equals(date.getText().toString()));
        assertTrue("prediction for the next day", level != marker.getTCStationData().getStationData().predValue);
    }

    /** Close up (value on the icon) on a phone in Arabic, whose digits and decimal sign are its own, the marker is made with its icon. */
    @Test
    @Config(qualifiers = "ar-w400dp-h720dp-hdpi")
    public void closeUpMarkerInArabic() throws Exception {
        // At ZOOMFORTCDETAILED the value is drawn on the icon, so the Arabic qualifier has the
        // icon drawn with that locale's digits and decimal sign.
        assertNotNull("the station's icon", bostonMarker(startWithTides(), MobileAppConstants.ZOOMFORTCDETAILED).getIcon());
    }

    /** Back over a station after the map loaded another place, the station has one marker on the map, not one per load. */
    @Test
    public void aStationSeenAgainHasOneMarker() throws Exception {
        MapActivity activity = startWithTides();
        myMapView map = TestApp.map(activity);
        TCManager tcm = TCManager.get();
        TCStationMarker marker = bostonMarker(activity, 9);
        // The Battery is read without waiting, from the database that the wait for Boston already
        // found open.
        Station battery = station(tcm, StationType.STATION_TYPE_TIDE, "The Battery");
        map.setMapCenterAndZoom(new myGeoPoint(battery.getPosition().getLatitude(), battery.getPosition().getLongitude()), 9, false);
        TestApp.waitFor(() -> tcm.getTCMArker(battery.getId()) != null && tcm.getTCMArker(battery.getId()).isOnScreen());
        long id = bostonMarker(activity, 9).getTCStationData().getStation().getId();
        // Counts the annotations queried at Boston's position with a range of 1 that carry
        // Boston's id. A reload that added a marker instead of reusing the old one would give 2 or
        // more.
        assertEquals(1, map.queryMapAnnotationAt(marker.getPosition(), 1).stream().filter(o -> o.object_id == id).count());
    }

    /** The event and prediction texts of XTide become the app's own words; currents keep their direction. */
    @Test
    public void tideStringsMapEventsAndCurrents() throws Exception {
        TestApp.startMap();
        TCManager tcm = TCManager.get();
        Context c = RuntimeEnvironment.getApplication();
        // The level and unit are kept and only the event words are replaced by the app's string.
        assertEquals("1.2 m, " + c.getString(R.string.tide_event_hightide), tcm.getTideString("1.2 m, High tide"));
        assertEquals("0.3 m, " + c.getString(R.string.tide_event_rising), tcm.getTideString("0.3 m, rising"));
        // A slack event keeps only the translated event, with no level.
        assertEquals(c.getString(R.string.tide_event_floodbegins), tcm.getTideString("Slack, Flood begins"));
        // The speed keeps its sign. Falling with a negative speed maps to ebb decreasing, and
        // rising with a positive speed to flood increasing. The direction keeps its degrees after
        // two spaces.
        assertEquals("-0.8 kt, " + c.getString(R.string.tide_event_ebbdecreasing) + ",  210°",
                tcm.getTideString("-0.8 kt, falling, 210°"));
        assertEquals("0.8 kt, " + c.getString(R.string.tide_event_floodincreasing) + ",  30°",
                tcm.getTideString("0.8 kt, rising, 30°"));
        assertEquals(c.getString(R.string.tide_event_fullmoon), tcm.getTideString("Full moon"));
    }

    /** A current station's depth comes from its name, also with text before "Depth" or a unit written "ft.". */
    @Test
    public void depthIsReadFromTheStationName() throws Exception {
        // A small harmonics file in the app cache, with one epoch, the M2 constituent and three
        // current stations at one place that differ only in how the name writes the depth.
        File tcd = new File(RuntimeEnvironment.getApplication().getCacheDir(), "depths.tcd");
        JSONArray stations = new JSONArray();
        for (String name : new String[]{"Depth 15ft - Golden Gate Bridge", "Golden Gate Bridge Depth 15ft - San Francisco Bay", "Depth 15 ft. - Golden Gate Bridge"})
            stations.put(new JSONObject().put("name", name).put("type", "current").put("lat", 37.812).put("lon", -122.477)
                    .put("timezone", ":America/Los_Angeles").put("constants", new JSONObject().put("M2", new JSONArray().put(2.1).put(20.0))));
        Files.write(tcd.toPath(), new JSONObject().put("epoch", 946684800L).put("constituents", new JSONObject().put("M2", 28.9841042))
                .put("stations", stations).toString().getBytes(StandardCharsets.UTF_8));
        // openOrCreateAsync returns an RxJava observable, and toBlocking().single() waits for the
        // one database it emits.
        for (Station s : HarmonicsDatabase.openOrCreateAsync(RuntimeEnvironment.getApplication(), tcd, false).toBlocking().single().getStations(StationType.STATION_TYPE_ALL)) {
            TCStationData data = new TCStationData(s);
            // setDepthValue reads the depth from the station name; each of the three forms must
            // give 15 ft, and the station name is the failure message.
            data.setDepthValue();
            assertEquals(s.getName(), 15, data.getDepthInFt());
        }
    }
}
