/*
 * Drives the weather overlay, the buoys layer, the point forecast and the weather icons through a
 * started map activity. Answers are files written under the test server's data folder by serve(),
 * purchases are switched through TestApp.inApps, and tearDown clears the purchase and the buoys
 * setting. The weather manager singleton keeps its own preferences, so weatherPrefs() reads them
 * by reflection rather than from the application context. Map results are checked with drawnAt(),
 * which queries rendered features around a point's screen position. Two tests lock the server
 * object to hold its answers while they change the overlay's state.
 */
package com.ixvimex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.MapActivity;
import com.ixvimex.MapObjectListActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The weather overlay (purchase gate, tiles from the weather server) and the point forecast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class WeatherJobsTest {

    /**
     * The application context, used for the broadcasts, the connectivity service and resource
     * names.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.server();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.inApps("in_app_purchased", "");
        // get() can be null when no test made the manager; weatherPrefs() would then read an
        // instance field on null and throw.
        if (WeatherManager.get() != null)
            weatherPrefs().edit().remove("WeatherBuoysDisplay").commit();
    }

    /** The settings as the weather manager reads them (the singleton keeps those of the app it was made in). */
    private static SharedPreferences weatherPrefs() throws Exception {
        // mPrefs is private, so it is read by reflection from the current singleton.
        Field f = WeatherManager.class.getDeclaredField("mPrefs");
        f.setAccessible(true);
        return (SharedPreferences) f.get(WeatherManager.get());
    }

    /**
     * Places a response file at path under the server's data folder, creating its folders; the
     * text is written as UTF-8.
     */
    private static void serve(String path, String text) throws Exception {
        File f = new File(TestApp.serverData(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Queries the features rendered in a 20-pixel square centred on the point's screen position; a
     * point at (200, 300) covers x 190 to 210 and y 290 to 310.
     */
    private static List<Feature> drawnAt(myMapView map, double lat, double lon) {
        PointF at = map.getMapBoxMap().getProjection().toScreenLocation(new LatLng(lat, lon));
        return map.getMapBoxMap().queryRenderedFeatures(new RectF(at.x - 10, at.y - 10, at.x + 10, at.y + 10));
    }

    /** The overlay stays off unpaid (master or expert needed); paid, the map asks the weather server for the tiles in view and draws their current vectors. */
    @Test
    public void overlayNeedsMasterOrExpertAndLoadsTilesOfItsType() throws Exception {
        // GeoJSON coordinates are longitude first: one point sits at the view centre (42.3 N, 70.9
        // W) and the other is far off in the Mediterranean, so only one should be found near the
        // centre.
        serve("Weather/GetVectorCurrentsTile.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-70.9,42.3]},\"properties\":{\"speed\":1.2,\"dir\":45}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.0,44.0]},\"properties\":{\"speed\":0.4,\"dir\":90}}]}");
        myMapView map = TestApp.map(TestApp.startMap());
        // myGeoPoint takes latitude first, unlike the GeoJSON above.
        map.setMapCenterAndZoom(new myGeoPoint(42.3, -70.9), 6, false);
        WeatherManager wm = WeatherManager.get();
        // Asked to switch on while nothing is bought, the overlay stays off.
        wm.setDisplayActive(true);
        assertFalse("unpaid, the overlay stays off", wm.isDisplayActive());
        // initialize runs before the purchase, and the next assertion shows it kept the overlay
        // off.
        wm.initialize();
        TestApp.inApps("in_app_purchased", "expert");
        assertFalse("initialize switched the unpaid overlay off", wm.isDisplayActive());
        wm.setDisplayActive(true);
        assertTrue(wm.isDisplayActive());

        wm.setWeatherType(WeatherManager.WeatherType.WeatherCurrents, true);
        // Polls until the currents tile has been fetched and drawn.
        TestApp.waitFor(() -> !drawnAt(map, 42.3, -70.9).isEmpty());
        List<Feature> drawn = drawnAt(map, 42.3, -70.9);
        // Only the centre feature is within the query square; the far point is not.
        assertEquals(1, drawn.size());
        assertEquals(1.2, drawn.get(0).getNumberProperty("speed").doubleValue(), 1e-9);
        // Switched off because the singleton outlives this test.
        wm.setDisplayActive(false);
    }

    /** Switched from currents to winds while the currents tiles still load, the overlay's spinner still turns while the next tiles load. */
    @Test
    public void loadingSpinnerStillTurnsAfterATypeChangeMidLoad() throws Exception {
        // Both types serve a point at the same place, with speed 1.2 for currents and 12.0 for
        // winds, so the drawn speed shows which type's tiles arrived.
        serve("Weather/GetVectorCurrentsTile.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-70.9,42.3]},\"properties\":{\"speed\":1.2,\"dir\":45}}]}");
        serve("Weather/GetGriddedWeatherTile.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-70.9,42.3]},\"properties\":{\"speed\":12.0,\"dir\":180}}]}");
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        map.setMapCenterAndZoom(new myGeoPoint(42.3, -70.9), 6, false);
        TestApp.inApps("in_app_purchased", "expert");
        View spinner = activity.findViewById(R.id.pb_weatheronprogress);
        // Records each start-of-weather-data broadcast, so the test knows a currents request is on
        // its way.
        List<Intent> started = new java.util.ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent);
            }
        }, new android.content.IntentFilter("gec_event_startedweatherdata"));
        // Opens the weather-type menu.
        activity.findViewById(R.id.ib_weather).performClick();
        // The server object returned by TestApp.server() is the lock held below.
        com.ixvimex.standin.StandInServer server = TestApp.server();
        synchronized (server) {                                   // the weather server answers only after the switch
            activity.findViewById(R.id.ib_weathertypecurrents).performClick();
            TestApp.waitFor(() -> !started.isEmpty());            // a currents tile is on its way
            activity.findViewById(R.id.ib_weathertypewinds).performClick();
            // Runs the main looper for one second while the answers are still held.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        TestApp.waitFor(() -> !drawnAt(map, 42.3, -70.9).isEmpty());
        // 12.0 is the winds value, so the tiles drawn are those of the type chosen last.
        assertEquals(12.0, drawnAt(map, 42.3, -70.9).get(0).getNumberProperty("speed").doubleValue(), 1e-9);
        synchronized (server) {                                   // the next tiles, held while they load
            // Moving to 44 N, 10 E asks for new tiles, which the locked server holds back.
            map.setMapCenterAndZoom(new myGeoPoint(44.0, 10.0), 6, false);
            TestApp.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
            assertEquals("the spinner turns while the next tiles load", View.VISIBLE, spinner.getVisibility());
        }
        // Once the lock is released the tiles arrive and the spinner is hidden.
        TestApp.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
        WeatherManager.get().setDisplayActive(false);
    }

    /** Switched on in the settings (paid), the buoys overlay loads the buoys, which a tap on the map and the search then find. */
    @Test
    public void buoysOverlaySwitchLoadsBuoysForTapAndSearch() throws Exception {
        // One buoy, with an id and a name, in the square near Boston.
        serve("Weather/GetNOAABuoys.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-70.65,42.35]},"
                + "\"properties\":{\"id\":\"44013\",\"name\":\"Boston 16 NM East\",\"note\":\"NOAA buoy\"}}]}");
        MapActivity activity = TestApp.startMap();
        myMapView map = TestApp.map(activity);
        map.setMapCenterAndZoom(new myGeoPoint(42.35, -70.65), 9, false);
        TestApp.inApps("in_app_purchased", "expert");
        // The buoys setting is written into the manager's own preferences, then the change
        // broadcast tells the manager to read it again.
        weatherPrefs().edit().putBoolean("WeatherBuoysDisplay", true).commit();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("gec_event_weatherbuoys_display_changed"));
        // Polls until the buoys have been loaded.
        TestApp.waitFor(() -> WeatherManager.get().getWeatherBuoysFeatures() != null);

        // The query is in lower case while the name is "Boston 16 NM East", and the test expects
        // one buoy.
        assertEquals(1, WeatherManager.get().queryWeatherBuoysByName("boston").size());
        MapObjectsListHelper tapped = MapObjectsListHelper.get(activity, map);
        // Builds the list of objects at the buoy's point, as a tap there would.
        tapped.createObjectList(new myGeoPoint(42.35, -70.65), map);
        boolean buoy = false;
        for (MapObject o : tapped.getMapObjectlist())
            buoy |= o.type == MapObject.MapObjectType.WeatherBuoy;
        assertTrue("the tap lists the buoy", buoy);
    }

    /** The forecast screen for a point fetches the forecast and fills the page shell with its HTML. */
    @Test
    public void pointForecastFillsTheWeatherPage() throws Exception {
        serve("Weather/GetPunctualWeatherHTMLnewUI.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-71.0,42.3]},"
                + "\"properties\":{\"div\":\"<b>Boston: wind 12 kn</b>\",\"temp\":21.5,\"wspd\":6.0,\"wdir\":180}}]}");
        TestApp.startMap();
        // The cast picks the Parcelable overload of putExtra.
        Intent intent = new Intent(mContext, WeatherInfoActivity.class).putExtra("WEATHERPOINT", (android.os.Parcelable) new myGeoPoint(42.31, -71.02));
        // offline the forecast cannot come: the spinner turns and the page stays hidden
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be restored after the offline start.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WeatherInfoActivity waiting = Robolectric.buildActivity(WeatherInfoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.findViewById(R.id.pb_weatherinfo_spinner).isShown());
        assertFalse(waiting.findViewById(R.id.wv_weatherinfo).isShown());
        shadowOf(cm).setActiveNetworkInfo(online);
        // A second screen, started online, fetches the forecast.
        WeatherInfoActivity activity = Robolectric.buildActivity(WeatherInfoActivity.class, intent).setup().get();
        View page = activity.findViewById(R.id.ll_weatherinfo);
        TestApp.waitFor(() -> page.getVisibility() == View.VISIBLE);
        WebView web = activity.findViewById(R.id.wv_weatherinfo);
        // loaded, the page shows and the spinner stops
        assertFalse(activity.findViewById(R.id.pb_weatherinfo_spinner).isShown());
        assertTrue(web.isShown());
        // The page shell is a bundled asset; the forecast reaches it only after the page finishes
        // loading.
        assertEquals("file:///android_asset/MyAssets/web1.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(com.ixvimex.SettingsJobsTest.pageText(shadowOf(web).getLastLoadedUrl()).contains("<body"));
        // The shadow WebView does not call its client when a page loads, so onPageFinished is
        // called here, and the JavaScript it sends must carry the forecast's div text.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("Boston: wind 12 kn"));
    }

    /** The symbol of a value is the first step whose threshold holds it, the top step above them all. */
    @Test
    public void weatherIconFollowsTheValueSteps() throws Exception {
        TestApp.startMap();
        WeatherManager wm = WeatherManager.get();
        WeatherManager.WeatherType winds = WeatherManager.WeatherType.WeatherWinds;
        // A value of zero falls in the first step.
        assertEquals("wind1", iconName(wm.getWeatherIcon(winds, 0.0)));
        assertEquals("wind3", iconName(wm.getWeatherIcon(winds, (wm.getStepValue(2, winds) + wm.getStepValue(3, winds)) / 2)));
        // One above the step-9 threshold is above every step, so the top symbol, wind10, is
        // expected.
        assertEquals("wind10", iconName(wm.getWeatherIcon(winds, wm.getStepValue(9, winds) + 1)));
    }

    /** With the weather purchase, the objects list under the cursor shows the wind step's words in its weather row. */
    @Test
    public void objectsListWeatherRowNamesTheWindStep() throws Exception {
        serve("Weather/GetPunctualWeatherHTMLnewUI.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.2,44.3]},"
                + "\"properties\":{\"div\":\"<b>wind</b>\",\"temp\":21.5,\"wspd\":6.0,\"wdir\":180}}]}");
        MapActivity map = TestApp.startMap();
        TestApp.inApps("in_app_purchased", "expert");
        // A geo-search broadcast names a place and its point, and the map shows that place in its
        // quick-info bar; the cast picks the Serializable overload.
        Intent i = new Intent("Gec_Event_GeoSearch");
        i.putExtra("Gec_Message_GeoInfo", "Portofino");
        i.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) new myGeoPoint(44.3036, 9.2097));
        LocalBroadcastManager.getInstance(map).sendBroadcast(i);
        ShadowLooper.idleMainLooper();
        // A tap on the quick-info name starts the objects list, whose intent is taken from the
        // shadow to build that screen.
        map.findViewById(R.id.textViewQuickInfoMapObjectName).performClick();
        ActivityController<MapObjectListActivity> list = Robolectric.buildActivity(MapObjectListActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        ListView lv = list.get().findViewById(android.R.id.list);
        TextView[] wind = new TextView[1];
        TestApp.waitFor(() -> {
            // The ListView creates its rows only when measured and laid out, so this is done on
            // each poll until the weather row shows its wind words.
            lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 1000, 4000);
            for (int r = 0; r < lv.getChildCount(); r++)
                if (lv.getChildAt(r).findViewById(R.id.tv_re_weather_description2) != null)
                    wind[0] = lv.getChildAt(r).findViewById(R.id.tv_re_weather_description2);
            return wind[0] != null && wind[0].getVisibility() == View.VISIBLE;
        });
        // The words for the served wind speed of 6.0.
        assertEquals("Moderate breeze", wind[0].getText().toString());
        // Destroying the list screen stops its work before the next test.
        list.destroy();
    }

    /** The weather button opens the weather-type menu at its first press after a start; the next press closes it. */
    @Test
    public void weatherButtonOpensTheTypeMenuAtTheFirstPress() throws Exception {
        MapActivity activity = TestApp.startMap();
        View button = activity.findViewById(R.id.ib_weather);
        View menu = activity.findViewById(R.id.ll_weathertype);
        assertTrue(button.isShown());
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("the first press opens the menu", View.VISIBLE, menu.getVisibility());
        button.performClick();
        ShadowLooper.idleMainLooper();
        // The second press hides the menu as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    /**
     * The name of the resource the drawable was created from, such as "wind3".
     */
    private String iconName(Drawable d) {
        return mContext.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }
}
