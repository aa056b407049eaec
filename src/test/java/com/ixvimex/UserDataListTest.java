/*
 * Robolectric tests drive the user data list the way the app reaches it: from the map's search
 * button, from a chat-style pick intent, and from a GPX file opened with the app. They check rows,
 * filters, sorting, edit-mode export and import against the real views and database. open()
 * records each controller in a static list that closeOpened() destroys after every test, and
 * quietEarlierScreens() unregisters leftover fragment receivers before each test. Markers are
 * added with insertMarker and removed through MarkerManager at each test's end. Their names carry
 * System.nanoTime(), so a search matches only the current test's rows.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.UserDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user data list as the map opens it (search button), as the chat opens it (pick a file), and the
 * import of a file opened with the app; helpers shared by the other user-data tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class UserDataListTest {

    /**
     * Controllers started by open(), which is package-visible and static, so other test classes
     * calling it add to the same list; destroyOpened() is the only place it is emptied.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Creates, starts and resumes a screen as Android does; closeOpened() destroys it again. */
    static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume in Android's order, so the
        // screen's views exist when the caller reads them.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        // Runs work the screen posted while starting, such as list loading, before the caller
        // inspects it.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The screens of a test are destroyed, so their fragments' receivers do not hear later tests. */
    static void destroyOpened() {
        // destroy() runs onDestroy, which is where the screens' fragments unregister their
        // broadcast receivers.
        for (ActivityController<?> c : opened)
            c.destroy();
        opened.clear();
    }

    @After
    public void closeOpened() {
        destroyOpened();
    }

    /**
     * Screens of earlier tests that were never destroyed keep their receivers in the one
     * LocalBroadcastManager of the JVM; those of fragments whose screen is gone or belongs to an
     * earlier test's application are unregistered, as Android would have done on destroy.
     */
    @SuppressWarnings("unchecked")
    static void dropReceiversOfEarlierTests() throws Exception {
        // LocalBroadcastManager keeps its receivers in a private map; it is read by reflection
        // because no public method lists them.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        // The keys are copied first because unregisterReceiver removes entries from the same map
        // during the loop, which would otherwise throw ConcurrentModificationException.
        for (BroadcastReceiver r : new ArrayList<>(((java.util.Map<BroadcastReceiver, ?>) f.get(lbm)).keySet()))
            for (java.lang.reflect.Field outer : r.getClass().getDeclaredFields())
                if (outer.getName().startsWith("this$")) {
                    // An inner or anonymous receiver holds its enclosing object in a synthetic
                    // field whose name starts with this$; reading it finds the fragment that
                    // registered the receiver, of either fragment type.
                    outer.setAccessible(true);
                    Object owner = outer.get(r);
                    android.app.Activity a = owner instanceof androidx.fragment.app.Fragment ? ((androidx.fragment.app.Fragment) owner).getActivity()
                            : owner instanceof android.app.Fragment ? ((android.app.Fragment) owner).getActivity() : null;
                    // Only receivers owned by a fragment are dropped, and only when that fragment
                    // has no activity or its activity belongs to another test's application;
                    // receivers of other owners and of this test's screens stay registered.
                    if ((owner instanceof androidx.fragment.app.Fragment || owner instanceof android.app.Fragment)
                            && (a == null || a.getApplication() != RuntimeEnvironment.getApplication()))
                        lbm.unregisterReceiver(r);
                }
    }

    @Before
    public void quietEarlierScreens() throws Exception {
        dropReceiversOfEarlierTests();
    }

    /**
     * Stores a marker directly in the database with the fields the list shows and the export
     * writes, and returns the new row id so the test can delete it through MarkerManager at the
     * end.
     */
    static long insertMarker(String name, double lat, double lon) {
        GCMarkerData m = new GCMarkerData();
        m.setName(name);
        m.setDescription("desc " + name);
        m.setLatitude(lat);
        m.setLongitude(lon);
        m.setColor(3);
        m.setStartDate(new Timestamp(System.currentTimeMillis()));
        m.setIsShow(1);
        return UserDatabaseHelper.get(ApplicationContextProvider.getContext()).insertMarker(m);
    }

    /**
     * The app's folders (MobileAppConstants) are fixed once per test JVM, under the first test's files
     * folder, while Robolectric gives every test a new one, which FileProvider takes as its root. For
     * the duration of a test, the given app folder is pointed at this test's files folder; close() puts
     * it back.
     */
    static AutoCloseable shareFromThisTestsFilesDir(Context c, String appFolder) throws Exception {
        // The cache is cleared first so the next content URI is built from this test's roots
        // rather than those of an earlier test.
        forgetFileProviderRoots();
        java.nio.file.Path link = new File(appFolder).toPath();
        File here = new File(c.getFilesDir(), link.getFileName().toString());
        // When the app folder already lies inside this test's files folder, nothing needs
        // relinking and the returned close() does nothing.
        if (link.toFile().getCanonicalPath().startsWith(c.getFilesDir().getCanonicalPath() + "/"))
            return () -> { };
        here.mkdirs();
        // The real folder is moved aside under a unique sibling name, and a symbolic link with the
        // original path then points into this test's files folder; close() deletes the link and
        // moves the folder back, so both steps must run in this order.
        java.nio.file.Path saved = link.resolveSibling(link.getFileName() + ".saved" + System.nanoTime());
        Files.move(link, saved);
        Files.createSymbolicLink(link, here.toPath());
        return () -> {
            Files.delete(link);
            Files.move(saved, link);
        };
    }

    /** FileProvider keeps the roots it read first (an earlier test's folders) in a static cache. */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of roots; emptying it makes FileProvider
        // read its paths again on next use.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static List<String> rowNames(RecyclerView rv) {
        // A 1000 by 4000 pixel layout makes the RecyclerView create and bind its child rows; only
        // rows that fit in that height are read, in on-screen order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.textViewUserDataName)).getText().toString());
        return names;
    }

    @Test
    public void searchButtonOpensListThatFiltersOwnMarkers() throws Exception {
        MapActivity map = TestApp.startMap();
        // The nanoTime tag keeps these markers apart from markers left by other tests, so the
        // search below matches only these two.
        String tag = "Cq" + System.nanoTime();
        long a = insertMarker(tag + " Harbour", 45.1, 12.3);
        long b = insertMarker(tag + " Reef", 45.2, 12.4);
        map.findViewById(R.id.Search_imageButton).performClick();
        // Robolectric does not launch the started activity; the intent is taken from the shadow
        // and opened by the test itself.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(UserDataListActivity.class.getName(), next.getComponent().getClassName());
        UserDataListActivity list = open(UserDataListActivity.class, next).get();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        List<String> names = rowNames(rv);
        assertTrue(names.toString(), names.contains(tag + " Harbour"));
        // outside edit mode, My data shows neither the worldwide filters nor the multi-selection buttons
        for (int id : new int[]{R.id.WGfilter, R.id.sw_weatherbuoys_filter, R.id.WGtext, R.id.tv_weatherbuoys_filtername,
                R.id.showFilter, R.id.ib_preferencesFilter, R.id.selectAll, R.id.show, R.id.deleteObject, R.id.exportObject})
            assertFalse(list.getResources().getResourceEntryName(id), list.findViewById(id).isShown());
        TextView noObjects = list.findViewById(R.id.tv_message_noobjects);
        // typed as a keyboard does, through the field's input connection
        InputConnection keyboard = ((TextView) list.findViewById(R.id.searchText)).onCreateInputConnection(new EditorInfo());
        // The text typed is the tag plus " zz", which matches no marker, so the list must switch
        // to the no-results message.
        keyboard.commitText(tag + " zz", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(noObjects.isShown());
        assertEquals(list.getString(R.string.no_object_search), noObjects.getText().toString());
        assertFalse("no rows stand under the message", rv.isShown());
        assertFalse("the list is loaded", list.findViewById(R.id.progressBarMap).isShown());
        // Deleting two characters removes "zz" and leaves the tag and a space; appending "re"
        // gives a search that matches "Reef" but not "Harbour" only if the filter ignores case,
        // which is what the assertions expect.
        keyboard.deleteSurroundingText(2, 0);
        keyboard.commitText("re", 1);
        ShadowLooper.idleMainLooper();
        names = rowNames(rv);
        assertEquals(names.toString(), 1, names.size());
        assertEquals(tag + " Reef", names.get(0));
        assertFalse("the message of the empty search is gone", noObjects.isShown());
        // Markers are removed so later tests do not find them in the shared database.
        MarkerManager.get().deleteMarkerById(a);
        MarkerManager.get().deleteMarkerById(b);
    }

    @Test
    public void sortingByNameAfterAScrollShowsTheRowsInTheSortedOrder() throws Exception {
        MapActivity map = TestApp.startMap();
        // The leading space separates each word from the tag in the stored names; the search uses
        // the trimmed tag.
        String tag = " Csort" + System.nanoTime();
        // The names are already in case-insensitive alphabetical order, so the expected sorted
        // list equals insertion order, and mixing cases checks that the sort ignores case.
        String[] byName = {"alfa", "bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf"};
        // Latitude is 45.1 plus a tenth of each value, so from south to north the markers run
        // alfa, Delta, Golf, bravo, Echo, Charlie, Foxtrot, which differs from the name order.
        int[] byDistance = {0, 3, 5, 1, 4, 6, 2};
        List<String> sorted = new ArrayList<>();
        long[] ids = new long[byName.length];
        for (int i = 0; i < byName.length; i++) {
            ids[i] = insertMarker(byName[i] + tag, 45.1 + byDistance[i] / 10.0, 12.3);
            sorted.add(byName[i] + tag);
        }
        map.findViewById(R.id.Search_imageButton).performClick();
        UserDataListActivity list = open(UserDataListActivity.class, shadowOf(map).getNextStartedActivity()).get();
        ShadowLooper.idleMainLooper();
        ((TextView) list.findViewById(R.id.searchText)).setText(tag.trim());
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        // the list, ordered by distance, is dragged up to its end, then the sort button and its "name" tab are tapped
        long t = SystemClock.uptimeMillis();
        // A drag from near the bottom up to y = -3000 in 50-pixel steps scrolls the list to its
        // end; event times grow as y falls, so every move is later than the last.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, rv.getHeight() - 10, 0));
        for (int y = rv.getHeight() - 60; y > -3000; y -= 50)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000 - y, MotionEvent.ACTION_MOVE, 10, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 9000, MotionEvent.ACTION_UP, 10, -3000, 0));
        ShadowLooper.idleMainLooper();
        assertFalse("the list was scrolled", rv.canScrollVertically(1));
        list.findViewById(R.id.ib_sort_tab).performClick();
        ((TabHost) list.findViewById(R.id.dataOrder)).getTabWidget().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(sorted, rowNames(rv));
        for (long id : ids)
            MarkerManager.get().deleteMarkerById(id);
    }

    /** Waits (bounded) for a background thread's result, idling the main looper. */
    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 50 ms, about a minute; each round idles the main looper so
        // results that background threads post to it are delivered.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more so that a timeout returns false and fails the
        // caller's assertTrue.
        return done.getAsBoolean();
    }

    static int markersNamed(String name) {
        // Counts the rows the name query returns and closes the cursor so it is not left open in
        // the shared database.
        UserDatabaseHelper.MarkerCursor c = UserDatabaseHelper.get(ApplicationContextProvider.getContext()).queryMarkerByName(name);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void openingAGpxFileImportsItsObjectsAfterTheUserConfirms() throws Exception {
        MapActivity map = TestApp.startMap();
        String name = "Cimp" + System.nanoTime();
        File gpx = new File(map.getCacheDir(), name + ".gpx");
        // Both %d fields take the same number, so points 1 to 3 lie at latitudes 44.001 to 44.003
        // with times 10:01 to 10:03.
        String pt = "<trkpt lat=\"44.00%d\" lon=\"9\"><time>2021-05-01T10:0%d:00Z</time></trkpt>";
        // The file holds one waypoint and one three-point track, both with the test's unique name.
        Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<wpt lat=\"44.5\" lon=\"9.5\"><name>" + name + "</name><cmt>greID</cmt></wpt>"
                + "<trk><name>" + name + "</name><trkseg>" + String.format(pt, 1, 1) + String.format(pt, 2, 2)
                + String.format(pt, 3, 3) + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));

        // onNewIntent is called directly with a VIEW intent for the file, as when the user opens a
        // file with the app while the map is running.
        map.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("the import prompt", dialog);
        // The import runs after confirmation without blocking this thread, so each stored result
        // is awaited with waitFor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("marker stored", waitFor(() -> markersNamed(name) == 1));
        UserDatabaseHelper db = UserDatabaseHelper.get(map);
        UserDatabaseHelper.TrackCursor tc = db.queryTrackByName(name);
        // The cursor was queried before the track may have been stored, so it is requeried on
        // every poll.
        assertTrue("track stored", waitFor(() -> { tc.requery(); return tc.getCount() == 1; }));
        tc.moveToFirst();
        long trackId = tc.getTrack().getId();
        tc.close();
        assertTrue(waitFor(() -> db.getListOfTrackPoints(trackId).size() >= 3));
        // A TreeSet sorts the latitudes and merges duplicates, so the check does not depend on the
        // order the points are returned in.
        java.util.Set<Double> lats = new java.util.TreeSet<>();
        for (com.ixvimex.GCInterface.myGeoPoint g : db.getListOfTrackPoints(trackId))
            lats.add(g.getLatitude());
        assertEquals("[44.001, 44.002, 44.003]", lats.toString());

        UserDatabaseHelper.MarkerCursor mc = db.queryMarkerByName(name);
        mc.moveToFirst();
        GCMarkerData m = mc.getMarker();
        mc.close();
        assertEquals(44.5, m.getLatitude(), 1e-9);
        assertEquals(3, m.getColor());
        MarkerManager.get().deleteMarkerById(m.getId());
        TrackManager.get().deleteTrackById(trackId);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editModeExportsTheSelectionAsOneGpxArchive() throws Exception {
        MapActivity map = TestApp.startMap();
        String tag = "Cexp" + System.nanoTime();
        long a = insertMarker(tag + " One", 45.1, 12.3);
        long b = insertMarker(tag + " Two", 45.2, 12.4);
        map.findViewById(R.id.Search_imageButton).performClick();
        UserDataListActivity list = open(UserDataListActivity.class, shadowOf(map).getNextStartedActivity()).get();
        ShadowLooper.idleMainLooper();
        ((TextView) list.findViewById(R.id.searchText)).setText(tag);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        assertEquals(2, rowNames(rv).size());
        // a row shows its info button outside edit mode, its selection box in it
        assertTrue(rv.getChildAt(0).findViewById(R.id.imageButtonUserDataInfo).isShown());
        assertFalse(rv.getChildAt(0).findViewById(R.id.imageButtonSelectIcon).isShown());

        // Edit mode changes the rows, and rowNames lays the list out again so the rows are rebound
        // before they are inspected.
        list.findViewById(R.id.ib_edit).performClick();
        rowNames(rv);
        assertFalse(rv.getChildAt(0).findViewById(R.id.imageButtonUserDataInfo).isShown());
        assertTrue(rv.getChildAt(0).findViewById(R.id.imageButtonSelectIcon).isShown());
        assertTrue(list.findViewById(R.id.selectAll).isShown() && list.findViewById(R.id.exportObject).isShown());
        list.findViewById(R.id.selectAll).performClick();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.exportObject).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The export writes into dirKMZTEMP and shares it through FileProvider, which only serves
        // this test's files folder, so the folder is linked there for the block and restored on
        // exit.
        try (AutoCloseable temp = shareFromThisTestsFilesDir(list, MobileAppConstants.dirKMZTEMP)) {
            // The test expects the neutral button of the export dialog to write the selection as
            // one GPX archive and start a share chooser.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
            Intent chooser = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the share intent in EXTRA_INTENT; the first EXTRA_STREAM URI names
            // the file, which is then read from dirKMZTEMP.
            Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                    .<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
            File gpx = new File(MobileAppConstants.dirKMZTEMP, new File(uri.getPath()).getName());
            assertTrue(gpx.getName(), gpx.getName().matches("Archive_.*\\.gpx"));
            String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("<name>" + tag + " One</name>") && text.contains("<name>" + tag + " Two</name>"));
            assertTrue(text.trim().endsWith("</gpx>"));
        }
        MarkerManager.get().deleteMarkerById(a);
        MarkerManager.get().deleteMarkerById(b);
    }

    @Test
    public void chatPicksAnObjectAsAnExportedFile() throws Exception {
        MapActivity map = TestApp.startMap();
        String name = "Cchat" + System.nanoTime();
        long id = insertMarker(name, 45.3, 12.2);
        // what FriendsChatFragment.selectLinkedItem starts
        Intent pick = new Intent(map, UserDataListActivity.class);
        // The caller extra set to "ChatActivity" puts the list into picker mode, in which rows
        // have no info button and a pick returns a result.
        pick.putExtra("com.ixvimex.userdatalist.caller", "ChatActivity");
        UserDataListActivity list = open(UserDataListActivity.class, pick).get();
        ShadowLooper.idleMainLooper();
        ((TextView) list.findViewById(R.id.searchText)).setText(name);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        assertEquals(Collections.singletonList(name), rowNames(rv));
        assertFalse("the chat's picker has no info button", rv.getChildAt(0).findViewById(R.id.imageButtonUserDataInfo).isShown());
        rv.getChildAt(0).findViewById(R.id.textViewUserDataName).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(list.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(name, result.getStringExtra("com.ixvimex.userdatalist.filetosharename"));
        String path = result.getStringExtra("com.ixvimex.userdatalist.filetosharepath");
        // The exported file is expected in dirSHARING, named after the marker with a .gpx
        // extension.
        assertEquals(MobileAppConstants.dirSHARING + "/" + name + ".gpx", path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("<name>" + name + "</name>"));
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void rowInfoOpensTheMarkerAndDeletingItThereEmptiesTheStoppedList() throws Exception {
        MapActivity map = TestApp.startMap();
        String name = "Cdel" + System.nanoTime();
        long id = insertMarker(name, 45.3, 12.2);
        map.findViewById(R.id.Search_imageButton).performClick();
        ActivityController<UserDataListActivity> ctl = open(UserDataListActivity.class,
                shadowOf(map).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        UserDataListActivity list = ctl.get();
        ((TextView) list.findViewById(R.id.searchText)).setText(name);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        assertEquals(1, rowNames(rv).size());

        rv.getChildAt(0).findViewById(R.id.imageButtonUserDataInfo).performClick();
        ShadowLooper.idleMainLooper();
        // The list is paused and stopped as Android does when the marker screen covers it, so the
        // final check shows that a stopped list still receives the deletion.
        ctl.pause().stop();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(MarkerInfoActivity.class.getName(), next.getComponent().getClassName());
        MarkerInfoActivity info = open(MarkerInfoActivity.class, next).get();
        ShadowLooper.idleMainLooper();
        assertEquals(name, ((TextView) info.findViewById(R.id.textViewMarkerInfoName)).getText().toString());
        info.findViewById(R.id.imageButtonMarkerInfoDelete).performClick();
        // The delete button shows its confirmation as a DialogFragment; pending transactions are
        // run so the "popup" fragment can be found.
        info.getFragmentManager().executePendingTransactions();
        ((android.app.DialogFragment) info.getFragmentManager().findFragmentByTag("popup")).getDialog()
                .findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, markersNamed(name));
        // The list is laid out again after the deletion, and no row may remain for the deleted
        // marker.
        assertEquals("the stopped list heard the deletion", 0, rowNames(rv).size());
    }

    @Test
    public void worldwideSearchFindsPlacesAndAPickedOneGoesToTheMap() throws Exception {
        // The place search response is written before the map starts, with two places; only the
        // one whose name matches the typed text should be listed.
        Files.write(new File(TestApp.serverData(), "geonames.json").toPath(), ("{\"geonames\":["
                + "{\"toponymName\":\"Cportofino\",\"name\":\"Cportofino\",\"adminName1\":\"Liguria\",\"countryName\":\"Italy\",\"lat\":\"44.3036\",\"lng\":\"9.2097\"},"
                + "{\"toponymName\":\"Elsewhere\",\"name\":\"Elsewhere\",\"adminName1\":\"X\",\"countryName\":\"Y\",\"lat\":\"1\",\"lng\":\"2\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        MapActivity map = TestApp.startMap();
        map.findViewById(R.id.Search_imageButton).performClick();
        UserDataListActivity list = open(UserDataListActivity.class, shadowOf(map).getNextStartedActivity()).get();
        ShadowLooper.idleMainLooper();
        ((TabHost) list.findViewById(R.id.TabData)).setCurrentTabByTag("Worldwide");
        TextView search = list.findViewById(R.id.searchText);
        EditorInfo field = new EditorInfo();
        InputConnection keyboard = search.onCreateInputConnection(field);
        keyboard.commitText("cportof", 1);
        // Masking imeOptions with IME_MASK_ACTION gives the action id a keyboard's action key
        // would send, which starts the worldwide search.
        keyboard.performEditorAction(field.imeOptions & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        RecyclerView rv = list.findViewById(R.id.rv_dataList);
        assertTrue("the place is listed", waitFor(() -> rowNames(rv).contains("Cportofino")));
        assertEquals(1, rowNames(rv).size());

        List<Intent> sent = new ArrayList<>();
        // The receiver records every "Gec_Event_GeoSearch" broadcast sent on the map's
        // LocalBroadcastManager while a place is picked.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent.add(i);
            }
        };
        LocalBroadcastManager.getInstance(map).registerReceiver(r, new IntentFilter("Gec_Event_GeoSearch"));
        rv.getChildAt(0).findViewById(R.id.textViewUserDataName).performClick();
        ShadowLooper.idleMainLooper();
        // It is unregistered at once, so it does not hear later tests.
        LocalBroadcastManager.getInstance(map).unregisterReceiver(r);
        assertEquals(1, sent.size());
        assertEquals("Cportofino", sent.get(0).getStringExtra("Gec_Message_GeoInfo"));
        // The coordinates arrive as a serialized myGeoPoint whose latitude comes from the "lat"
        // string of the picked place.
        assertEquals(44.3036, ((myGeoPoint) sent.get(0).getSerializableExtra("Gec_Message_GeoInfo_Coordinates")).getLatitude(), 1e-9);
        assertTrue("the list leaves the map in front", list.isFinishing());
    }
}
