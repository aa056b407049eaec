/*
 * Robolectric test that follows a place picked in the worldwide search through the map and into
 * the list of what lies there. It sends the search result as a local broadcast to a started map.
 * It then finds the info window by its text, checks that the map centred on the point, and clicks
 * through to MapObjectListActivity. Finally it lays out that list and expects the weather row's
 * info button to bring up the purchase offer. Setup and teardown reuse UserDataListTest's helpers,
 * which drop receivers left by earlier tests and destroy the screens a test opened.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;

/** A place picked in the worldwide search shown on the map, and the list of what lies there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class MapObjectListTest {

    @Before
    public void quietEarlierScreens() throws Exception {
        UserDataListTest.dropReceiversOfEarlierTests();
    }

    @After
    public void closeOpened() {
        UserDataListTest.destroyOpened();
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly,
     * or null when none does. Children are searched in index order, so the first match found in
     * that order is returned. MarkerInfoTest uses it too.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    @Test
    public void geoSearchResultOpensOnTheMapAndListsWhatIsThere() throws Exception {
        MapActivity map = TestApp.startMap();
        // what UserDataListFragment.showMapFromGeoSearch sends for a picked place
        Intent i = new Intent("Gec_Event_GeoSearch");
        i.putExtra("Gec_Message_GeoInfo", "Portofino");
        i.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) new myGeoPoint(44.3036, 9.2097));
        LocalBroadcastManager.getInstance(map).sendBroadcast(i);
        // Local broadcasts are handled on the main looper, so it must run before the info window
        // can exist to be found.
        ShadowLooper.idleMainLooper();

        View title = findText(map.getWindow().getDecorView(), "Portofino");
        assertNotNull("info window on the map", title);
        assertEquals(44.3036, TestApp.map(map).getMapCenter().getLatitude(), 1e-6);
        title.performClick();
        // Under Robolectric the click only records the start intent, so the list screen is built
        // from that intent by hand just below.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(MapObjectListActivity.class.getName(), next.getComponent().getClassName());

        MapObjectListActivity list = UserDataListTest.open(MapObjectListActivity.class, next).get();
        ShadowLooper.idleMainLooper();
        ListView lv = list.findViewById(android.R.id.list);
        // A ListView creates row children only once measured and laid out; without these two calls
        // the row searches below would find nothing. 1000 by 4000 pixels leaves room for many
        // rows.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1000, 4000);
        assertNotNull("coordinate row", findText(lv, "Coordinates"));

        // weather stays closed to the free version: the purchase offer comes instead
        View weatherRow = null;
        // Only rows present as children are scanned, and the last one holding the weather progress
        // view is kept.
        for (int r = 0; r < lv.getChildCount(); r++)
            if (lv.getChildAt(r).findViewById(R.id.pb_re_weatheronprogress) != null)
                weatherRow = lv.getChildAt(r);
        assertNotNull("weather row", weatherRow);
        weatherRow.findViewById(R.id.imageButtonUserDataInfo).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(offer);
        assertEquals(list.getString(R.string.unlock_pro_features), shadowOf(offer).getTitle().toString());
    }
}
