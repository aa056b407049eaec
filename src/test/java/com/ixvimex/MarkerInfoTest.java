/*
 * Robolectric tests of the marker info screen and of the windows the map opens on a tap. Most
 * tests start the map, insert a marker whose name ends in System.nanoTime(), and open
 * MarkerInfoActivity through MarkerManager the way the map does. They then drive its buttons and
 * popups and read the stored marker back through MarkerManager. Each test deletes its markers at
 * its end. The @After step destroys opened screens, stops the map and sets myMapView.size back to
 * zero. Covered are sharing as KMZ, the free version's duplicate limit, renaming and colour,
 * coordinate entry, tap windows fitting the map, a route stop's window, and photos from the camera
 * or a picker.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.support.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The marker info screen opened as the map opens it: sharing a marker, and the free version's duplicate limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class MarkerInfoTest {

    @Before
    public void quietEarlierScreens() throws Exception {
        UserDataListTest.dropReceiversOfEarlierTests();
    }

    @After
    public void closeOpened() {
        UserDataListTest.destroyOpened();
        NavigationSupport.stopMap();
        // Two native-graphics tests set this to 1024, so it is put back to zero after every test.
        myMapView.size = 0;
    }

    /**
     * showMarkerInfoById only records the start intent here. This checks that the intent targets
     * MarkerInfoActivity, builds that activity from it, and idles the main looper so the work the
     * new screen posted has run before the test uses it.
     */
    private static MarkerInfoActivity openInfo(MapActivity map, long id) {
        MarkerManager.get().showMarkerInfoById(id, false);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(MarkerInfoActivity.class.getName(), next.getComponent().getClassName());
        MarkerInfoActivity info = UserDataListTest.open(MarkerInfoActivity.class, next).get();
        ShadowLooper.idleMainLooper();
        return info;
    }

    /** Clicks a view of the popup the screen has open. */
    private static void clickInPopup(FragmentActivity a, int viewId) {
        // These popups live in the framework fragment manager, not the support one, and its
        // transactions commit asynchronously. Pending ones are forced through so the "popup" tag
        // lookup finds the dialog. The looper idles after the click so the work it posted runs
        // too.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment popup = (DialogFragment) a.getFragmentManager().findFragmentByTag("popup");
        assertNotNull(popup);
        popup.getDialog().findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareWritesAKmzAndOffersItInTheChooser() throws Exception {
        MapActivity map = TestApp.startMap();
        // The time suffix keeps this name distinct from markers of other tests or runs, so the
        // lookups below match only this one.
        String name = "Cshare " + System.nanoTime();
        long id = UserDataListTest.insertMarker(name, 43.7, 10.4);
        MarkerInfoActivity info = openInfo(map, id);
        assertEquals(name, ((TextView) info.findViewById(R.id.textViewMarkerInfoName)).getText().toString());
        // isShown() is false here because no external file belongs to a marker inserted this way.
        assertFalse("no file banner without a file", info.findViewById(R.id.tv_external_file_path).isShown());

        // The helper returns an AutoCloseable, so whatever it set up for sharing from this test's
        // files directory is undone when the block ends, even if an assertion inside fails.
        try (AutoCloseable sharing = UserDataListTest.shareFromThisTestsFilesDir(map, MobileAppConstants.dirSHARING)) {
            info.findViewById(R.id.imageButtonMarkerInfoShare).performClick();
            // Option four of the three-option popup, then the KML choice. The file name is the
            // marker name with spaces turned to underscores, e.g. "Cshare 123" gives
            // "Cshare_123.kmz" in dirSHARING.
            clickInPopup(info, R.id.tv_option4_dialog3options);
            clickInPopup(info, R.id.tv_kml);
            assertTrue(new File(MobileAppConstants.dirSHARING, name.replace(" ", "_") + ".kmz").isFile());
        }
        // The chooser intent is read after the block closes. It wraps a send intent whose first
        // EXTRA_STREAM URI must end in that same file name.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.get(0).toString(), uris.get(0).getPath().endsWith("/" + name.replace(" ", "_") + ".kmz"));
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void duplicatingIsRefusedForTheFreeVersionOnceThreeMarkersExist() throws Exception {
        MapActivity map = TestApp.startMap();
        String name = "Cdup " + System.nanoTime();
        List<Long> ids = new ArrayList<>();
        // Three markers named name0, name1 and name2, spaced 0.01 degrees apart in longitude.
        for (int i = 0; i < 3; i++)
            ids.add(UserDataListTest.insertMarker(name + i, 43.7, 10.4 + i * 0.01));
        MarkerManager.get().drawAllMarkers();
        // Counted after a redraw, as is the second count, so both are taken the same way.
        int before = MarkerManager.get().getMarkersCount();
        List<String> limits = new ArrayList<>();
        // Records the extra of each pro-limit broadcast, so the test can check both how many
        // refusals came and which limit was named.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                limits.add(i.getStringExtra("Gec_Message_proLimitExceeded"));
            }
        };
        LocalBroadcastManager.getInstance(map).registerReceiver(r, new IntentFilter("Gec_Event_ProlimitsExceeded"));

        MarkerInfoActivity info = openInfo(map, ids.get(0));
        info.findViewById(R.id.imageButtonMarkerDuplicate).performClick();
        clickInPopup(info, R.id.save_markerchanges_button);

        // Exactly one broadcast naming the user-data limit, with an unchanged marker count, shows
        // that the save was refused rather than a copy made.
        assertEquals(1, limits.size());
        assertEquals("Gec_Message_exceededUserdata", limits.get(0));
        MarkerManager.get().drawAllMarkers();
        assertEquals("no copy made", before, MarkerManager.get().getMarkersCount());
        LocalBroadcastManager.getInstance(map).unregisterReceiver(r);
        for (long id : ids)
            MarkerManager.get().deleteMarkerById(id);
        // After deletion the lookup may give null or some other marker; the assertion fails only
        // if it still returns a marker with the deleted id.
        GCMarkerData gone = MarkerManager.get().getMarkerData(ids.get(0));
        assertFalse(gone != null && gone.getId() == ids.get(0));
    }

    private static GCMarkerData stored(long id) {
        return MarkerManager.get().getMarkerData(id);
    }

    @Test
    public void settingsRenameAndRecolourTheMarker() throws Exception {
        MapActivity map = TestApp.startMap();
        long id = UserDataListTest.insertMarker("Cset " + System.nanoTime(), 43.7, 10.4);
        MarkerInfoActivity info = openInfo(map, id);
        // Tapping the name opens the settings screen, which holds the name field and colour
        // buttons used next.
        info.findViewById(R.id.textViewMarkerInfoName).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) info.findViewById(R.id.editTextMarkerSettingsName)).setText("Cset renamed");
        // The colour is checked before leaving settings, where imageButton7 has already stored 8.
        // The new name is checked only after the settings back button.
        info.findViewById(R.id.imageButton7).performClick();
        assertEquals("black is saved at once", 8, stored(id).getColor());
        // the settings screen's own back button
        info.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.ib_markerinfo_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Cset renamed", stored(id).getName());
        assertEquals("Cset renamed", ((TextView) info.findViewById(R.id.textViewMarkerInfoName)).getText().toString());
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void decimalCoordinatesMoveTheMarkerAndOutOfRangeOnesAreRefused() throws Exception {
        MapActivity map = TestApp.startMap();
        long id = UserDataListTest.insertMarker("Ccoord " + System.nanoTime(), 43.7, 10.4);
        MarkerInfoActivity info = openInfo(map, id);
        info.findViewById(R.id.ll_MarkerInfoCoordinates).performClick();
        ShadowLooper.idleMainLooper();
        EditText lat = info.findViewById(R.id.editTextMarkerCoordinatesLatitude);
        EditText lon = info.findViewById(R.id.editTextMarkerCoordinatesLongitude);
        // 75 lies outside the accepted latitude range, so moving focus away puts back the stored
        // 43.7.
        type(lat, "75", lon);
        assertEquals("refused: outside -70..70", "43.7", lat.getText().toString());
        // A comma as decimal separator is accepted: "-33,8568" is stored as -33.8568 after
        // confirming.
        type(lat, "-33,8568", lon);
        // 151.2153 is outside the latitude range but is typed into the longitude field, and it is
        // stored as given.
        type(lon, "151.2153", lat);
        info.findViewById(R.id.buttonMarkerCoordinatesConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-33.8568, stored(id).getLatitude(), 1e-9);
        assertEquals(151.2153, stored(id).getLongitude(), 1e-9);
        MarkerManager.get().deleteMarkerById(id);
    }

    @Test
    public void tappingAMarkerOnTheMapShowsItsPopupWhichOpensTheInfoScreen() throws Exception {
        MapActivity map = TestApp.startMap();
        myMapView view = TestApp.map(map);
        myGeoPoint here = view.getMapCenter();
        String name = "Ctap " + System.nanoTime();
        // The marker sits exactly at the map centre, so tapping the centre hits it.
        long id = UserDataListTest.insertMarker(name, here.getLatitude(), here.getLongitude());
        MarkerManager.get().drawAllMarkers();
        ShadowLooper.idleMainLooper();

        view.getMapListener().handleSingleTap(here);
        ShadowLooper.idleMainLooper();
        View popupName = MapObjectListTest.findText(map.getWindow().getDecorView(), name);
        assertNotNull("marker popup", popupName);
        ((View) popupName.getParent()).getRootView().findViewById(R.id.imageButtonQuickInfoMarkerDelete).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(MarkerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getLongExtra("com.ixvimex.TrackInfo.marker_id", -1));
        MarkerManager.get().deleteMarkerById(id);
        ShadowLooper.idleMainLooper();
    }

    /** The window open on the map, placed within the map's width. */
    private static View openWindow(myMapView map) {
        // Exactly one window must be open, and its laid-out width must not exceed the map's.
        List<myInfoWindow> open = myInfoWindow.getOpenedInfoWindowsOn(map);
        assertEquals(1, open.size());
        View window = open.get(0).getView();
        assertTrue(window.getWidth() <= map.getWidth());
        return window;
    }

    /** The windows grow to their text (real text measures: native graphics), within the map's width. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSeaAndMarkerWindowsShowTheirTextWhole() throws Exception {
        // Fine location is granted so the location simulated below reaches the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = TestApp.startMap();
        myMapView.size = 1024;      // the map's integrity gate, passed in test code only: taps close the screen below it
        myMapView view = TestApp.map(map);
        myGeoPoint here = view.getMapCenter();
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix 0.1 degrees of latitude and 0.05 of longitude below the centre is given before the
        // tap.
        shadowOf(lm).simulateLocation(NavigationSupport.fix(here.getLatitude() - 0.1, here.getLongitude() - 0.05, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();

        view.getMapListener().handleSingleTap(here);
        // idleFor moves the main looper's clock on 500 ms, so delayed work posted by the tap runs
        // before the window is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View sea = openWindow(view);
        TextView coordinates = sea.findViewById(R.id.textViewQuickInfoMapObjectCoordinates);
        // The coordinates must span at least two lines, and both text views must show their text
        // whole.
        assertTrue(coordinates.getText().toString(), coordinates.getText().toString().contains("\n"));
        TestApp.assertShownWhole(sea.findViewById(R.id.textViewQuickInfoMapObjectName));
        TestApp.assertShownWhole(coordinates);
        view.getMapListener().handleSingleTap(here);      // a second tap closes the window

        // Middle column, three quarters down the map, turned from pixels into a map point for the
        // marker and the tap.
        myGeoPoint there = view.fromPixels(view.getWidth() / 2, view.getHeight() * 3 / 4);
        long id = UserDataListTest.insertMarker("Cwhole " + System.nanoTime(), there.getLatitude(), there.getLongitude());
        // The marker must be drawn before the tap, or the tap finds nothing there.
        MarkerManager.get().drawAllMarkers();
        view.getMapListener().handleSingleTap(there);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View marker = openWindow(view);
        TestApp.assertShownWhole(marker.findViewById(R.id.textViewQuickInfoMarkerName));
        TestApp.assertShownWhole(marker.findViewById(R.id.textViewQuickInfoMarkerDescription));
        MarkerManager.get().deleteMarkerById(id);
    }

    /** While a route is edited, a tapped stop's window shows the stop's coordinates, its description. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStopTappedWhileItsRouteIsEditedShowsItsCoordinates() throws Exception {
        MapActivity activity = NavigationSupport.startMap();
        myMapView.size = 1024;      // the map's integrity gate, passed in test code only
        myMapView map = TestApp.map(activity);
        RouteManager rm = RouteManager.get();
        // Manual editing mode is set before editing starts at a point three quarters across,
        // halfway down.
        rm.setEditingMode(MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL);
        myGeoPoint at = map.fromPixels(map.getWidth() * 3 / 4, map.getHeight() / 2);
        rm.startEditing(at);
        NavigationSupport.answerPopup(activity, 14);                    // "start from this point"

        map.getMapListener().handleSingleTap(at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView coordinates = openWindow(map).findViewById(R.id.textViewQuickInfoStopCoordinates);
        assertNotNull("the stop window has its coordinates line", coordinates);
        // The expected text is the first route stop's position formatted by
        // Utility.preferencesCoordinateStamp, so it follows the app's coordinate format setting.
        myGeoPoint stop = rm.getCurrentRoute().getRouteStops().get(0).getPosition();
        assertEquals(Utility.preferencesCoordinateStamp(stop.getLatitude(), stop.getLongitude()), coordinates.getText().toString());
        assertTrue(coordinates.isShown());
        TestApp.assertShownWhole(coordinates);
        // Closing the windows and stopping editing leaves RouteManager with no edit in progress
        // when the test ends.
        myInfoWindow.closeAllInfoWindowsOn(map);
        rm.stopEditing();
    }

    @Test
    public void aCameraPhotoIsAttachedToTheMarkerAndCanBeRemoved() throws Exception {
        MapActivity map = TestApp.startMap();
        long id = UserDataListTest.insertMarker("Cphoto " + System.nanoTime(), 43.7, 10.4);
        MarkerInfoActivity info = openInfo(map, id);
        // a device with a camera app, and the camera permission given
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // A camera entry, the camera feature and an app resolving ACTION_IMAGE_CAPTURE are
        // registered before the screen checks for a camera.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        UserDataListTest.forgetFileProviderRoots();

        info.findViewById(R.id.ib_MarkerPhoto).performClick();
        ShadowLooper.idleMainLooper();
        info.findViewById(R.id.imageButtonMarkerPhotoTake).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // the camera app writes its picture where it was asked to
        File[] shots = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).getPath()).listFiles();
        File shot = shots[shots.length - 1];
        writePhoto(shot);
        // The result carries no data intent; the screen must pick the photo up from the file it
        // handed to the camera.
        shadowOf(info).receiveResult(started, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // The stored image name matches the captured file, and a copy is kept under
        // dirMarkersImages.
        assertEquals(shot.getName(), stored(id).getImageName());
        File kept = new File(MobileAppConstants.dirMarkersImages, shot.getName());
        assertTrue(kept.isFile());
        // The delete button removes the kept file at once. The stored name is checked only after
        // the settings back button, when it has become null.
        info.findViewById(R.id.imageButtonMarkerPhotoDelete).performClick();
        assertFalse(kept.exists());
        info.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.ib_markerinfo_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, stored(id).getImageName());
        MarkerManager.get().deleteMarkerById(id);
    }

    /** A small photo, as a camera or gallery app writes it, into the file. */
    private static void writePhoto(File file) throws java.io.IOException {
        // A 40 by 30 ARGB bitmap is compressed to JPEG at quality 90, a real image file for the
        // screen to read.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A picked gallery item whose provider gives no file path, as cloud providers do, is copied from its address. */
    @Test
    public void aPickedPhotoWithoutAFilePathIsAttachedToTheMarker() throws Exception {
        MapActivity map = TestApp.startMap();
        long id = UserDataListTest.insertMarker("Cpick " + System.nanoTime(), 43.7, 10.4);
        MarkerInfoActivity info = openInfo(map, id);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        UserDataListTest.forgetFileProviderRoots();
        // A JPEG in the app's files directory, offered through FileProvider as a content URI, so
        // the screen gets an address rather than a file path.
        File picked = new File(app.getFilesDir(), "Cpick" + System.nanoTime() + ".jpg");
        writePhoto(picked);
        Uri item = androidx.core.content.FileProvider.getUriForFile(app, "com.ixvimex.com.ixvimex.mobileapp.provider", picked);

        info.findViewById(R.id.ib_MarkerPhoto).performClick();
        ShadowLooper.idleMainLooper();
        info.findViewById(R.id.imageButtonMarkerPhotoSearch).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());
        // The pick result carries only that content URI as its data; the screen has to copy the
        // image from it.
        shadowOf(info).receiveResult(started, android.app.Activity.RESULT_OK, new Intent().setData(item));
        ShadowLooper.idleMainLooper();

        assertEquals(picked.getName(), stored(id).getImageName());
        assertTrue(new File(MobileAppConstants.dirMarkersImages, picked.getName()).isFile());
        MarkerManager.get().deleteMarkerById(id);
        // Only the source file is removed here. The copy in dirMarkersImages is left as is.
        picked.delete();
    }

    /** Types into a field the way a user does: focus it, enter the text, move on to the next field. */
    private static void type(EditText field, String text, EditText next) {
        // Moving focus to the next field is what triggers the check that refuses the out-of-range
        // latitude, and idling lets the work it posted run.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
        ShadowLooper.idleMainLooper();
    }
}
