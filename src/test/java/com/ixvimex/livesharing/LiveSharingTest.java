package com.ixvimex.livesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvimex.StandInClient;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.MapActivity;
import com.ixvimex.R;
import com.ixvimex.TestApp;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/** Live sharing with friends through the stand-in server: switching on, positions, favourites, search, chat, info screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class LiveSharingTest {

    /** The app started with the location permission that sharing needs (without it sharing turns itself off). */
    static MapActivity startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return StandInClient.startMap();
    }

    /** Signs the app in as a new user and answers the account id. */
    static String signIn(String name) throws Exception {
        String id = StandInClient.accountId(name);
        GECServer.get().loginToGECAccount(null, id, name);
        return id;
    }

    /** Another user who shares his position with everybody. */
    static String publicBoat(String name, double lat, double lon) throws Exception {
        String id = StandInClient.accountId(name);
        StandInClient.ls(id, "FriendsAddPermission", new JSONObject("{lastinfo:1,myboat:1,history:1,anonymous:1}"));
        JSONObject pos = new JSONObject().put("time", System.currentTimeMillis() / 1000).put("lat", lat).put("lon", lon)
                .put("speed", 3.0).put("dir", 90);
        StandInClient.ls(id, "FriendsSendPos1", new JSONObject().put("data", new JSONArray().put(pos)));
        return id;
    }

    static JSONObject positionSeenBy(String viewerId, String name) throws Exception {
        JSONObject req = new JSONObject().put("time", 0).put("users", new JSONArray().put(new JSONObject().put("usershare", name)));
        return StandInClient.ls(viewerId, "FriendsGetPosFriends", req).getJSONArray("users").getJSONObject(0);
    }

    /** Counts the status broadcasts until closed: a thread of the app that switches sharing ends with one. */
    static final class StatusBroadcasts extends BroadcastReceiver {
        volatile int told;

        StatusBroadcasts() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, new IntentFilter("Gec_Event_LSStatusChanged"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            told++;
        }

        void close() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }

    @After
    public void signOut() throws InterruptedException {
        if (FriendsManager.get() != null) {
            // Switching sharing off asks the server on a thread of its own, which ends with the status
            // broadcast: it is waited for while still signed in, so that it cannot act on the next test.
            boolean wasOn = FriendsManager.get().getIsActive();
            StatusBroadcasts status = new StatusBroadcasts();
            FriendsManager.get().reset();
            assertTrue(StandInClient.waitFor(() -> status.told >= (wasOn ? 2 : 1)));
            status.close();
        }
        GECServer.get().resetGECAccount(null);
        StandInClient.closeAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSwitchOnTheSharingScreenTurnsSharingOnAtTheServer() throws Exception {
        MapActivity map = startApp();
        String me = StandInClient.uniqueName("sharer");
        String myId = signIn(me);
        FriendsManager.get().setIsPrivacyApproved(true);
        FriendsManager.get().startLiveSharing("MapFragment", false, null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(LiveSharingActivity.class.getName(), intent.getComponent().getClassName());
        LiveSharingActivity screen = StandInClient.open(LiveSharingActivity.class, intent);

        Switch enable = screen.findViewById(R.id.sw_ls_enable);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        enable.setPressed(true);
        enable.performClick();
        AlertDialog privacy = StandInClient.nextDialog(shown); // after the server check
        Button approve = privacy.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(screen.getString(R.string.ls_approveprivacy), approve.getText().toString());
        StatusBroadcasts status = new StatusBroadcasts();
        approve.performClick();

        assertTrue(StandInClient.waitFor(() -> {
            try {
                return StandInClient.ls(myId, "FriendsGetPermission", new JSONObject()).optInt("lastinfo") == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // the app's thread goes on after the server's answer: left running, its broadcast would count in signOut
        assertTrue(StandInClient.waitFor(() -> status.told >= 1));
        status.close();
        assertTrue(FriendsManager.get().getIsActive());
    }

    /**
     * A newly signed-in user, who never approved the privacy policy, turns the sharing switch on with a finger (pressed,
     * clicked, let go) on the live-sharing screen that the map opens; the question to read the policy first shows.
     */
    private static LiveSharingActivity switchOnAsNewcomer(String name) throws Exception {
        MapActivity map = startApp();
        signIn(StandInClient.uniqueName(name));
        FriendsManager.get().startLiveSharing("MapFragment", false, null);
        LiveSharingActivity screen = StandInClient.open(LiveSharingActivity.class, shadowOf(map).getNextStartedActivity());
        Switch enable = screen.findViewById(R.id.sw_ls_enable);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        enable.setPressed(true);
        enable.performClick();
        enable.setPressed(false);
        StandInClient.nextDialog(shown); // never approved: the policy is to be read first
        return screen;
    }

    @Test
    public void switchingOnForTheFirstTimeOpensThePrivacyPageOnTheServer() throws Exception {
        LiveSharingActivity screen = switchOnAsNewcomer("newcomer");
        AlertDialog read = ShadowAlertDialog.getLatestAlertDialog();
        read.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts its click

        // a browser takes an http(s) address only
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(StandInClient.base() + screen.getString(R.string.app_privacy_path), page.getDataString());
        // back from the page, the approval is asked for
        shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
        Button approve = StandInClient.nextDialog(read).getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(screen.getString(R.string.ls_doapproveprivacy), approve.getText().toString());
    }

    @Test
    public void cancellingThePrivacyQuestionLeavesTheSwitchOff() throws Exception {
        Switch enable = switchOnAsNewcomer("hesitant").findViewById(R.id.sw_ls_enable);
        AlertDialog read = ShadowAlertDialog.getLatestAlertDialog();
        read.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts its click

        assertFalse(enable.isChecked());
        assertFalse(FriendsManager.get().getIsActive());
    }

    @Test
    public void aPublicBoatNearbyIsReceivedWithItsPosition() throws Exception {
        startApp();
        String other = StandInClient.uniqueName("public");
        publicBoat(other, 43.7, 7.3);
        sharing(StandInClient.uniqueName("watcher"));
        assertTrue(StandInClient.waitFor(() -> FriendsManager.get().getFriend(other) != null
                && FriendsManager.get().getFriend(other).getPosition() != null));
        Friend friend = FriendsManager.get().getFriend(other);
        assertEquals(43.7, friend.getPosition().getLatitude(), 1e-6);
        assertEquals(7.3, friend.getPosition().getLongitude(), 1e-6);

        // The map draws the friends around its centre (at zoom 7 and more, all of them).
        FriendsManager.get().drawAllFriendsMarkers(new myGeoPoint(43.7, 7.3), 10);
        assertNotNull(FriendsManager.get().getFriendMarker(other));
        FriendsManager.get().drawAllFriendsMarkers(new myGeoPoint(-33.9, 151.2), 10);
        assertNull("far away, not drawn", FriendsManager.get().getFriendMarker(other));
    }

    @Test
    public void aGpsFixIsSentToTheServer() throws Exception {
        startApp();
        sharing(StandInClient.uniqueName("sender"));
        String myId = GECServer.get().userGECAccountID();
        String me = GECServer.get().userGECAccountName();

        // Instruments on the hub: depth and a true wind from north are shared with the fix.
        ExternalDataManager.get(RuntimeEnvironment.getApplication()).refreshDepthData(12.5);
        ExternalDataManager.get(RuntimeEnvironment.getApplication()).refreshWindData(false, false, 6.0, 270.0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.1);
        fix.setLongitude(9.8);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(StandInClient.waitFor(() -> {
            try {
                return positionSeenBy(myId, me).has("lat");
            } catch (Exception e) {
                return false;
            }
        }));
        JSONObject seen = positionSeenBy(myId, me);
        assertEquals(44.1, seen.getDouble("lat"), 1e-6);
        assertEquals(9.8, seen.getDouble("lon"), 1e-6);
        assertEquals(12.5, seen.getDouble("depth"), 1e-6);
        assertEquals(270.0, seen.getDouble("wdir"), 1e-6);
        assertEquals("true wind", "1", seen.getString("wtype"));
        assertEquals("from north", "1", seen.getString("wdirtype"));
    }

    /** Signed in with sharing on, as the user who has switched it on. */
    static void sharing(String name) throws Exception {
        signIn(name);
        StatusBroadcasts status = new StatusBroadcasts();
        FriendsManager.get().setIsActive(true);
        // the app's thread posts start() and then ends with the broadcast, which must not be left to count in signOut
        assertTrue(StandInClient.waitFor(() -> status.told >= 1 && FriendsManager.get().getIsActive() && isRunning()));
        status.close();
    }

    static boolean isRunning() {
        try {
            java.lang.reflect.Field f = FriendsManager.class.getDeclaredField("mRunning");
            f.setAccessible(true);
            return (Boolean) f.get(FriendsManager.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFavouriteIsAddedToTheShareListAtTheServer() throws Exception {
        startApp();
        String friendName = StandInClient.uniqueName("mate");
        StandInClient.accountId(friendName);
        String me = StandInClient.uniqueName("captain");
        sharing(me);
        String myId = GECServer.get().userGECAccountID();

        new Friend(friendName, RuntimeEnvironment.getApplication()).setIsFavorite(true, true);
        assertTrue(StandInClient.waitFor(() -> {
            try {
                JSONArray users = StandInClient.ls(myId, "FriendsGetListFriends", new JSONObject().put("time", 0)).getJSONArray("users");
                return users.length() == 1 && friendName.equals(users.getJSONObject(0).getString("usershare"));
            } catch (Exception e) {
                return false;
            }
        }));
        // the app learns it from its next poll of the friends list (one that was under way may have missed it)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20 * FriendsManager.get().delayGetPos()));
        assertTrue(StandInClient.waitFor(() -> FriendsManager.get().getFriend(friendName) != null
                && FriendsManager.get().getFriend(friendName).getIsFavorite()));
    }

    @Test
    public void searchFindsCommunityUsersByBoatNameAndInterest() throws Exception {
        startApp();
        String tag = StandInClient.uniqueName("Vela");
        String sailor = StandInClient.uniqueName("sailor");
        StandInClient.ls(StandInClient.accountId(sailor), "SendUserBoatInfo", new JSONObject().put("name", "Ann").put("boatname", tag + " Blu")
                .put("interests", new JSONArray().put(new JSONObject().put("class", 3))));
        sharing(StandInClient.uniqueName("seeker"));

        ArrayList<Friend> found = FriendsManager.get().searchFriendsFromServer(tag, new HashSet<>());
        assertEquals(1, found.size());
        assertEquals(sailor, found.get(0).getUserName());
        assertEquals(tag + " Blu", found.get(0).getBoatName());
        assertEquals("Ann", found.get(0).getCaptainName());
        assertTrue("another interest filters the user out",
                FriendsManager.get().searchFriendsFromServer(tag, new HashSet<>(Collections.singleton(4))).isEmpty());
        assertEquals(1, FriendsManager.get().searchFriendsFromServer(tag, new HashSet<>(Collections.singleton(3))).size());
    }

    /** Without a fix of its own the device knows no distance or bearing to anybody: they read "- - -", not "-3 ft" and "000°T". */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                       // real fonts, so that text is measured
    public void withoutAFixTheDistanceAndBearingOfAFoundBoatReadAsUnknown() throws Exception {
        MapActivity map = startApp();
        String tag = StandInClient.uniqueName("Onda");
        String sailor = StandInClient.uniqueName("sailor");
        StandInClient.ls(publicBoat(sailor, 43.4, 7.0), "SendUserBoatInfo", new JSONObject().put("name", "Bea").put("boatname", tag));
        sharing(StandInClient.uniqueName("seeker"));
        assertTrue(StandInClient.waitFor(() -> FriendsManager.get().getFriend(sailor) != null));

        // the map's live-sharing box counts the boats around and gives the distance of the nearest
        TextView boxCount = map.findViewById(R.id.tv_ls_infoallactive);
        assertTrue(StandInClient.waitFor(() -> boxCount.getText().toString().matches("\\d+ ")));
        TextView boxDistance = map.findViewById(R.id.tv_ls_infodistance);
        assertEquals("- - -", boxDistance.getText().toString());
        TestApp.assertShownWhole(boxDistance);

        FriendsManager.get().startLiveSharing("MapFragment", false, null);
        LiveSharingActivity screen = StandInClient.open(LiveSharingActivity.class, shadowOf(map).getNextStartedActivity());
        ((TabHost) screen.findViewById(R.id.th_ls_listoption)).getTabWidget().getChildAt(3).performClick();
        ((EditText) screen.findViewById(R.id.et_ls_searchtext)).setText(tag);
        RecyclerView rows = screen.findViewById(R.id.rv_ls_friends);
        assertTrue(StandInClient.waitFor(() -> rows.getChildCount() == 1)); // the row laid out on the screen
        View row = rows.getChildAt(0);
        String description = ((TextView) row.findViewById(R.id.textViewUserDataDescription)).getText().toString();
        assertTrue(description, description.startsWith("- - - | "));

        row.findViewById(R.id.imageButtonUserDataInfo).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        FriendInfoActivity info = StandInClient.open(FriendInfoActivity.class, intent);
        assertEquals("- - -", ((TextView) info.findViewById(R.id.tv_friendinfo_distance)).getText().toString());
        assertEquals("- - -", ((TextView) info.findViewById(R.id.tv_friendinfo_bearing)).getText().toString());
    }

    @Test
    public void aChatMessageTypedOnTheChatScreenReachesTheFriend() throws Exception {
        MapActivity map = startApp();
        String friendName = StandInClient.uniqueName("buddy");
        // a boat that shares its position, which the app's polls keep in its list (they drop a stranger without news)
        String friendId = publicBoat(friendName, 43.6, 7.2);
        String me = StandInClient.uniqueName("writer");
        sharing(me);
        assertTrue(StandInClient.waitFor(() -> FriendsManager.get().getFriend(friendName) != null));
        Friend friend = FriendsManager.get().getFriend(friendName);

        FriendsManager.get().startChat(friend, false, null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(FriendsChatActivity.class.getName(), intent.getComponent().getClassName());
        FriendsChatActivity chat = StandInClient.open(FriendsChatActivity.class, intent);
        ((EditText) chat.findViewById(R.id.et_message_lschat)).setText("Anchored in the bay");
        chat.findViewById(R.id.ib_send_lschat).performClick();

        assertTrue(StandInClient.waitFor(() -> {
            try {
                JSONArray got = StandInClient.ls(friendId, "FriendsGetMessages", new JSONObject().put("time", 0)).getJSONArray("messages");
                return got.length() == 1 && "Anchored in the bay".equals(got.getJSONObject(0).getString("message"))
                        && me.equals(got.getJSONObject(0).getString("from"));
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(StandInClient.waitFor(() -> "".equals(((EditText) chat.findViewById(R.id.et_message_lschat)).getText().toString())));
        // read on the chat screen: a poll can have put a new entry for this name in the list since the lookup above
        RecyclerView shown = chat.findViewById(R.id.rv_messages_lschat);
        assertEquals(1, shown.getAdapter().getItemCount());

        // The friend's answer comes in with the message poll, and shows in the open chat. It is sent once the
        // app's first message download has ended: that one is a full download, which tells an open chat nothing.
        assertTrue(StandInClient.waitFor(() -> ReflectionHelpers.<Long>getField(FriendsManager.get(), "mLastGetFriendsMessages") > 0));
        StandInClient.ls(friendId, "FriendsSendMessage", new JSONObject().put("usershare", me).put("message", "On my way"));
        FriendsManager.get().forceGetNewFriendsMessages();
        assertTrue(StandInClient.waitFor(() -> shown.getAdapter().getItemCount() == 2));
        assertEquals(1, FriendsManager.get().getFriend(friendName).notReadMessages());
        // both rows laid out on the screen: a text-only message has no file to import
        assertTrue(StandInClient.waitFor(() -> shown.getChildCount() == 2));
        assertFalse("no Import button", shown.getChildAt(1).findViewById(R.id.btn_import_cellmessage).isShown());
    }

    @Test
    public void theInfoScreenOfAFriendShowsItsName() throws Exception {
        MapActivity map = startApp();
        String other = StandInClient.uniqueName("shown");
        publicBoat(other, 43.5, 7.1);
        sharing(StandInClient.uniqueName("viewer"));
        assertTrue(StandInClient.waitFor(() -> FriendsManager.get().getFriend(other) != null));

        FriendsManager.get().showTargetInfo(FriendsManager.get().getFriend(other), false);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        FriendInfoActivity info = StandInClient.open(FriendInfoActivity.class, intent);
        assertEquals(FriendsManager.get().getFriend(other).getNameMarker(),
                ((TextView) info.findViewById(R.id.tv_friendinfo_name)).getText().toString());
    }

    /** On the search tab a found user's row shows his interest icons only while he has some; the interest filter list only while open. */
    @Test
    public void theSearchTabShowsInterestIconsAndTheFilterListOnlyWhereTheyBelong() throws Exception {
        MapActivity map = startApp();
        String tag = StandInClient.uniqueName("Mare");
        StandInClient.ls(StandInClient.accountId(StandInClient.uniqueName("sailor")), "SendUserBoatInfo", new JSONObject().put("name", "Cid").put("boatname", tag + " Blu")
                .put("interests", new JSONArray().put(new JSONObject().put("class", 3))));
        StandInClient.ls(StandInClient.accountId(StandInClient.uniqueName("sailor")), "SendUserBoatInfo", new JSONObject().put("name", "Dan").put("boatname", tag + " Nero"));
        sharing(StandInClient.uniqueName("seeker"));
        FriendsManager.get().startLiveSharing("MapFragment", false, null);
        LiveSharingActivity screen = StandInClient.open(LiveSharingActivity.class, shadowOf(map).getNextStartedActivity());
        TabHost tabs = screen.findViewById(R.id.th_ls_listoption);
        tabs.getTabWidget().getChildAt(3).performClick();
        RecyclerView rows = screen.findViewById(R.id.rv_ls_friends);
        ((EditText) screen.findViewById(R.id.et_ls_searchtext)).setText(tag + " Blu");
        assertTrue(StandInClient.waitFor(() -> rows.getChildCount() == 1
                && ((TextView) rows.getChildAt(0).findViewById(R.id.textViewUserDataName)).getText().toString().contains(" Blu")));
        assertTrue(rows.getChildAt(0).findViewById(R.id.ll_interestsicons_friendcell).isShown());
        assertFalse("no public folder", rows.getChildAt(0).findViewById(R.id.iv_pf_targetinfo).isShown());
        ((EditText) screen.findViewById(R.id.et_ls_searchtext)).setText(tag + " Nero");
        assertTrue(StandInClient.waitFor(() -> rows.getChildCount() == 1
                && ((TextView) rows.getChildAt(0).findViewById(R.id.textViewUserDataName)).getText().toString().contains(" Nero")));
        assertFalse("no interests", rows.getChildAt(0).findViewById(R.id.ll_interestsicons_friendcell).isShown());
        assertFalse(rows.getChildAt(0).findViewById(R.id.iv_pf_targetinfo).isShown());

        View filters = screen.findViewById(R.id.rv_ls_searchfilterslist);
        assertFalse(filters.isShown());
        screen.findViewById(R.id.bt_ls_searchfilter).performClick();
        assertTrue(filters.isShown());
        screen.findViewById(R.id.bt_ls_searchfilter).performClick();   // "Done"
        assertFalse(filters.isShown());
        screen.findViewById(R.id.bt_ls_searchfilter).performClick();
        tabs.getTabWidget().getChildAt(0).performClick();
        assertFalse("not on the favourites tab", filters.isShown());
    }
}
