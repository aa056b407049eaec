/*
 * Robolectric tests for imports through GECServer and GECAccountFolderManager and for
 * FileDownloader. Files are written under TestApp.serverData() and fetched by URLs built on
 * StandInClient.base(). gpx builds GPX files whose waypoints become markers, so most tests judge
 * an import by the MarkerManager count. Others watch the Gec_Event_ImportFile broadcast or read
 * the downloaded bytes. Each test starts the map with StandInClient.startMap, and clean resets
 * purchase, update setting and account afterwards.
 */
package com.ixvimex.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.StandInClient;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.TestApp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Files from the account, chats and other users' public folders imported through the server; conditional downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class ImportTest {

    /**
     * Waypoint i gets lat 43.(i+1) and lon 7.(i+1), so two names give 43.1/7.1 and 43.2/7.2; names
     * are appended as raw text, so they must not contain XML special characters.
     */
    static String gpx(String... waypoints) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (int i = 0; i < waypoints.length; i++)
            b.append("<wpt lat=\"43.").append(i + 1).append("\" lon=\"7.").append(i + 1).append("\"><name>").append(waypoints[i]).append("</name></wpt>\n");
        return b.append("</gpx>\n").toString();
    }

    /** A file served by the stand-in server at the given path; answers its URL. */
    static String serve(String path, String content) throws Exception {
        // mkdirs creates the folders of the path, and Files.write replaces any earlier content at
        // the same path.
        File f = new File(TestApp.serverData(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return StandInClient.base() + "/" + path;
    }

    static SharedPreferences prefs() {
        return ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @After
    public void clean() {
        StandInClient.closeAll();
        // The purchase flag is emptied and pf_update set to Never, so a test that set them to
        // proversion or Always does not leak into the next.
        prefs().edit().putString("in_app_purchased", "").putString("pf_update", "Never").commit();
        // This undoes the login done by the public folder test.
        GECServer.get().resetGECAccount(null);
    }

    @Test
    public void aFileLinkedOnTheAccountIsDownloadedAndImportedAfterConfirmation() throws Exception {
        StandInClient.startMap();
        prefs().edit().putString("in_app_purchased", "proversion").commit(); // paid in this test only
        String url = serve("Account/" + StandInClient.uniqueName("owner") + "/buoys.gpx", gpx("Test North buoy", "Test South buoy"));
        int before = MarkerManager.get().getMarkersCount();
        // The current dialog is remembered so nextDialog waits for one shown after the import
        // starts.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

        GECServer.get().importFromServer(url, "");
        AlertDialog ask = StandInClient.nextDialog(shown);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.import_button),
                ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The count grows by 2 because the served file holds two waypoints.
        assertTrue(StandInClient.waitFor(() -> MarkerManager.get().getMarkersCount() == before + 2));
    }

    @Test
    public void twoImportsStartedTogetherEachBringTheirOwnFile() throws Exception {
        StandInClient.startMap();
        String owner = StandInClient.uniqueName("owner");
        String north = serve("Account/" + owner + "/north.gpx", gpx("Test North mark"));
        String south = serve("Account/" + owner + "/south.gpx", gpx("Test South mark"));
        List<String> handedOn = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each import broadcast is recorded as its public source URL, a space, and the
                // full name of the local file.
                handedOn.add(intent.getStringExtra("Gec_Message_ImportFilePublicSourceUrl") + " "
                        + intent.getStringExtra("Gec_Message_ImportFileFullname"));
            }
        }, new IntentFilter("Gec_Event_ImportFile"));

        // Both imports start back to back, so their downloads can overlap.
        GECServer.get().importFromServer(north, "");
        GECServer.get().importFromServer(south, "");
        assertTrue(StandInClient.waitFor(() -> handedOn.size() == 2));
        for (String urlAndFile : handedOn)          // each download is handed on under its own url and file
            assertTrue(urlAndFile, urlAndFile.matches(".*(/north\\.gpx .*/north|/south\\.gpx .*/south)\\.gpx"));
        // Exactly one of the two entries mentions north, so the same file handed on twice also
        // fails.
        assertTrue(handedOn.get(0).contains("north") != handedOn.get(1).contains("north"));
    }

    @Test
    public void theFreeVersionRefusesAnImportBeyondThreeMarkers() throws Exception {
        StandInClient.startMap();
        // Each new marker is shifted by count/100 degrees of longitude (8.00, 8.01, 8.02), so the
        // three get distinct positions.
        while (MarkerManager.get().getMarkersCount() < 3)
            MarkerManager.get().addNewMarker(new myGeoPoint(42.0, 8.0 + MarkerManager.get().getMarkersCount() / 100.0), false);
        int before = MarkerManager.get().getMarkersCount();
        String url = serve("Account/" + StandInClient.uniqueName("owner") + "/one.gpx", gpx("Test Extra buoy"));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        GECServer.get().importFromServer(url, "");
        AlertDialog offer = StandInClient.nextDialog(shown);
        assertEquals("only the Pro version is offered", RuntimeEnvironment.getApplication().getString(R.string.proversion_button),
                offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button declines the offer, so no import should follow.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The predicate is never true, so this waits out the whole timeout, giving any import time
        // to happen before the count is compared.
        StandInClient.waitFor(() -> false);
        assertEquals(before, MarkerManager.get().getMarkersCount());
    }

    @Test
    public void anotherUsersPublicFolderIsKeptInSync() throws Exception {
        StandInClient.startMap();
        prefs().edit().putString("in_app_purchased", "proversion").commit(); // paid in this test only
        String owner = StandInClient.uniqueName("publisher");
        StandInClient.accountId(owner);
        serve("PF/" + owner + "/harbour.gpx", gpx("Test Harbour entrance"));
        String me = StandInClient.uniqueName("follower");
        // The login is made as a different user from the owner whose folder is followed.
        GECServer.get().loginToGECAccount(null, StandInClient.accountId(me), me);
        int before = MarkerManager.get().getMarkersCount();

        // Syncing the owner downloads the owner's public folder, adding one marker from
        // harbour.gpx.
        GECAccountFolderManager.get().setUserForSync(owner, true);
        assertTrue(GECAccountFolderManager.get().isUserInSync(owner));
        assertTrue(StandInClient.waitFor(() -> MarkerManager.get().getMarkersCount() == before + 1));
        assertNotNull("the user's last update is recorded", GECAccountFolderManager.get().userLastUpdate(owner));

        // The owner changes the file: the check for updates brings the new content in its place.
        File changed = new File(TestApp.serverData(), "PF/" + owner + "/harbour.gpx");
        Files.write(changed.toPath(), gpx("Test Harbour entrance", "Test Fuel dock").getBytes(StandardCharsets.UTF_8));
        // The modification time is set 120 s ahead, so the served file is newer than the recorded
        // last update.
        changed.setLastModified(System.currentTimeMillis() + 120_000);
        // With pf_update at Always the update check downloads changed files.
        prefs().edit().putString("pf_update", "Always").commit();
        GECAccountFolderManager.get().checkAndUpdateAllFiles(true);
        assertTrue(StandInClient.waitFor(() -> MarkerManager.get().getMarkersCount() == before + 2));
        // After the manager is idle the count is checked again, so a late second import that added
        // markers instead of replacing them would fail.
        StandInClient.waitFor(() -> !GECAccountFolderManager.get().isBusy());
        assertEquals("replaced, not added", before + 2, MarkerManager.get().getMarkersCount());
    }

    @Test
    public void aDownloadIsRepeatedOnlyWhenTheFileChanged() throws Exception {
        StandInClient.startMap();
        String url = serve("Other/" + StandInClient.uniqueName("data") + ".zip", "zip bytes");
        File target = new File(ApplicationContextProvider.getContext().getCacheDir(), "f1download.zip");

        // A null ETag makes the first download unconditional; the server's tag is read afterwards
        // for the next request.
        FileDownloader first = new FileDownloader(url, target, "", null);
        assertTrue(first.downloadFile());
        assertArrayEquals("zip bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        String etag = first.getLastETag();
        assertNotNull(etag);

        // Passing the stored tag makes the request conditional; the unchanged file answers 304.
        FileDownloader again = new FileDownloader(url, target, "", etag);
        assertTrue("unchanged (304) counts as done", again.downloadFile());
        assertNull("but brings no new tag", again.getLastETag());
        assertArrayEquals("and leaves the copy as it was", "zip bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));

        // A path with nothing served makes downloadFile return false.
        assertFalse("a missing file fails", new FileDownloader(url + ".missing", target, "", null).downloadFile());
    }

    @Test
    public void aDownloadTriedAgainAfterAnErrorReconnects() throws Exception {
        StandInClient.startMap();
        String path = "Other/" + StandInClient.uniqueName("later") + ".zip";
        File target = new File(ApplicationContextProvider.getContext().getCacheDir(), "later.zip");
        // The same downloader object is used for both attempts, so a failed attempt must leave it
        // able to connect again.
        FileDownloader downloader = new FileDownloader(StandInClient.base() + "/" + path, target, "", null);
        assertFalse("not there yet", downloader.downloadFile());

        serve(path, "zip bytes");
        assertTrue(downloader.downloadFile());
        assertArrayEquals("zip bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
    }
}
