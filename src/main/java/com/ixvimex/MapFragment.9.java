package com.ixvimex;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.anchoralarm.ShowAnchorAlertDialog;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGServerManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback,
        ComponentCallbacks2, TouchEventListener {

    /** The MapView of the fragment */
    private myMapView mMapView;
    private SharedPreferences mPrefs;
    private WGManager mWGManager; // manage the Wind Guru layer
    private TCManager mTCManager; // manage the T&C layer
    private AC2Manager mACManager;
    private AISManager mAISManager;
    private FriendsManager mFriendsManager;
    /**
     * Zoom level of the last full friends redraw. 0 means markers are cleared or not drawn yet.
     */
    private int mLastFriendsZoom;
    /**
     * Zoom level of the last full tall-ship redraw. 0 means markers are cleared or not drawn yet.
     */
    private int mLastSail250TallShipZoom;
    private RouteManager mRouteManager;
    private TextView mAnchorStatus;
    private TextView mAnchorDistance;
    private TextView mAnchorSpeed;
    private LinearLayout mLayoutAnchorInfo;
    private LinearLayout mAnchorRemoteMessage_ll;
    private TextView mAARemoteMessage_tv;
    /**
     * True while the anchor panel is shown but the anchor position is not yet known.
     */
    private boolean mWaitingAlarmPosition;
    private LinearLayout mLayoutNavRoute;
    /**
     * Simulated tide time in epoch seconds, used only while "tc_simulation_on" is set.
     */
    private long mTidesimEpochTimeSec;
    final Animation mAnchorMessageAnim;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Update methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void drawAllACMarkers() {
        // TerraMap builds never draw the AC layer.
        if (mACManager == null ||  MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        boolean completedAC = AC2ServerManager.get().dataReady();
        int mapViewZoomLevel = mMapView.getMapZoomLevel();
        boolean showAC = mPrefs.getBoolean("ac_show",false);
        Log.d("MapFragmentClass","DrawACMarker completed "+completedAC);
        Log.d("MapFragmentClass","DrawACMarker todraw "+showAC);
        if(completedAC && showAC) {
            Log.i("MapFragmentClass","DrawACMarker zoomlevel : "+mapViewZoomLevel+ " Lat: "+mMapView.getMapCenter().getLatitude()+ " Lon: "+mMapView.getMapCenter().getLongitude());
        }
        // we have to draw the AC only if completed
        if(     completedAC &&
                mPrefs.getBoolean("ac_show",false) && mMapView.getMapZoomLevel() >= ACZOOMSTARTDISPLAY) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contained = mACManager.boundaryIsContained(mBoundingBox);
            Log.d("MapFragmentClass","DrawACMarker contained "+contained);
            // A reload happens when the view leaves the loaded area or nothing has been loaded
            // yet. Otherwise existing markers are only refreshed for the new zoom.
            if (!contained || mACManager.nothingLoaded()) {
                // The boundary is reset around the current center before the loader starts, so the
                // new query covers the view now shown rather than the previous area.
                mACManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(0);
                // initLoader with an ID that already exists reuses the old loader and its data, so
                // once it exists it must be restarted to query the new boundary. Each layer owns
                // its own ID (AC 0, TC 1, WG 2); if two layers shared one, a restart for one would
                // replace the other's loader.
                if (loader == null) {
                    supportManager.initLoader(0, null, mACManager.new AC2MarkerLoaderCallbacks());
                } else {
                    supportManager.restartLoader(0, null, mACManager.new AC2MarkerLoaderCallbacks());
                }
            } else {
                mACManager.refreshACMarkers(mMapView.getMapZoomLevel());
                Log.i("AC","AC Already drawn");
            }
        }
        else {
            // AC markers are only cleared if a boundary was loaded. WG markers below are cleared
            // unconditionally.
            if (mACManager.isBoundaryLoaded()) {
                mACManager.cleanAllACMarkers();
            }
        }

    }

    private void drawAllWGMarkers() {
        if (mWGManager == null ||  MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        boolean completedWG = WGServerManager.get().completed();
        int mapViewZoomLevel = mMapView.getMapZoomLevel();
        boolean showWG = mPrefs.getBoolean("wg_show",false);
        // we have to draw the wind only if completed
        if(completedWG && showWG) {
            Log.i("T&C","WG zoomlevel : "+mapViewZoomLevel+ " Lat: "+mMapView.getMapCenter().getLatitude()+ " Lon: "+mMapView.getMapCenter().getLongitude());
        }
        if(     completedWG &&
                mPrefs.getBoolean("wg_show",false) && mMapView.getMapZoomLevel() >= WGZOOMSTARTDISPLAY) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contains = mWGManager.boundaryIsContained(mBoundingBox);
            if (!contains) {
                mWGManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(2);
                if (loader == null) {
                    supportManager.initLoader(2, null, mWGManager.new WGMarkerLoaderCallbacks());
                } else {
                    supportManager.restartLoader(2, null, mWGManager.new WGMarkerLoaderCallbacks());
                }
            } else {
                mWGManager.refreshWGMarkers(mMapView.getMapZoomLevel());
                Log.i("AC","AC Already drawn");
            }
        }
        else {
            mWGManager.cleanAllWGMarkers();
        }

    }

    private void drawAllTCMarker() {
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        // Returns while a load is in progress, so a second restart of loader 1 cannot begin before
        // the current stations arrive.
        if (mTCManager.isLoading()) {
            Log.i("T&C","TC Manager Busy");
            return;
        }
        Log.i("MapFragmentClass",String.valueOf(mMapView.getMapZoomLevel()));
        if(mPrefs.getBoolean("tc_show",false) && mMapView.getMapZoomLevel() >= ZOOMFORTC) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contains = mTCManager.boundaryIsContained(mBoundingBox);
            if (!contains) {
                mTCManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(1);
                if (loader == null) {
                    supportManager.initLoader(1, null, mTCManager.new TCStationLoaderCallbacks());
                } else {
                    supportManager.restartLoader(1, null, mTCManager.new TCStationLoaderCallbacks());
                }
            } else {
                Log.i("T&C","TC Redraw");
                // In simulation mode tides are drawn for the stored simulated epoch time.
                // Otherwise the current time is converted from milliseconds to whole seconds, for
                // example 90500 ms becomes 90 s.
                if (mPrefs.getBoolean("tc_simulation_on",false))
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                else
                    mTCManager.refreshTCMarkers(Calendar.getInstance().getTimeInMillis()/1000);
            }
        }
        else {
            mTCManager.cleanTCMarkers();
        }
    }

    private void drawAllAISMarker() {
        // For TerraMap, existing AIS markers are still removed before returning, so none stay on
        // the map.
        if ( mAISManager == null || MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mAISManager != null)
                mAISManager.cleanAllAISMarkers();
            return;
        }
        if (mAISManager.isAISDrawingActive() && mMapView.getMapZoomLevel() >= ZOOM_AIS) {
            Log.i("MapFragmentClass","drawAllAISMarker: drawing AIS");
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            if (!mAISManager.boundaryIsContained(boundingBox)) {
                mAISManager.drawAllAISMarkers(mMapView.getMapCenter());
            } else {
                mAISManager.refreshAISMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            mAISManager.cleanAllAISMarkers();
        }
    }

    /**
     * Unlike drawAllAISMarker, this skips the boundary check and always redraws every marker
     * around the current center.
     */
    private void forceRedrawAllAISMarker() {
        if (mAISManager == null || MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mAISManager != null)
                mAISManager.cleanAllAISMarkers();
            return;
        }
        if (mAISManager.isAISDrawingActive() && mMapView.getMapZoomLevel() >= ZOOM_AIS) {
            mAISManager.drawAllAISMarkers(mMapView.getMapCenter());
        } else {
            mAISManager.cleanAllAISMarkers();
        }
    }

    private void drawAllFriendsMarkers(boolean force) {
        // With no friends manager the stored zoom returns to 0, so the next draw after it appears
        // performs a full redraw.
        if (mFriendsManager == null) {
            mLastFriendsZoom = 0;
            return;
        }
        if (mFriendsManager.getIsActive() && mFriendsManager.getDrawingStatus()!= Friend.FriendType.FriendsNone && mMapView.getMapZoomLevel() >= 3) {
            Log.i("MapFragmentClass","drawAllFriendsMarker: drawing Friends");
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            // a full redraw is needed when crossing zoom level 7
            if (!mFriendsManager.boundaryIsContained(boundingBox) || force ||
                    (mLastFriendsZoom >= 7 && mMapView.getMapZoomLevel() < 7) || (mLastFriendsZoom < 7 && mMapView.getMapZoomLevel() >= 7)) {
                // The zoom that drawAllFriendsMarkers returns is stored for the crossing test
                // above. It is reset to 0 whenever markers are cleared, so the first draw at zoom
                // 7 or higher after a clean always takes this full-redraw path.
                mLastFriendsZoom = mFriendsManager.drawAllFriendsMarkers(mMapView.getMapCenter(), mMapView.getMapZoomLevel());
            } else {
                mFriendsManager.refreshFriendsMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            mFriendsManager.cleanAllFriendsMarkers();
            mLastFriendsZoom = 0;
        }
    }

    private void drawAllSail250TallShipMarkers(boolean force) {
        if (Sail250TallShipsManager.get() == null) {
            mLastSail250TallShipZoom = 0;
            return;
        }
        if (Sail250TallShipsManager.get().getIsActive() && mMapView.getMapZoomLevel() >= 3) {
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            // This branch is only reached at zoom 3 or higher, so the zoom test fires only when
            // the stored zoom is below 3, for example 0 after a clean.
            if (!Sail250TallShipsManager.get().boundaryIsContained(boundingBox) || force ||
                    (mLastSail250TallShipZoom >= 3 && mMapView.getMapZoomLevel() < 3) || (mLastSail250TallShipZoom < 3 && mMapView.getMapZoomLevel() >= 3)) {
                mLastSail250TallShipZoom = Sail250TallShipsManager.get().drawAllTallShipMarkers(mMapView.getMapCenter(), mMapView.getMapZoomLevel());
            } else {
                Sail250TallShipsManager.get().refreshTallShipMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            Sail250TallShipsManager.get().cleanAllTallShipMarkers();
            mLastSail250TallShipZoom = 0;
        }
    }

    private void refreshAnchorWindow() {
        if (AnchorAlarmManager.get().anchorActive()) {
            int alarm = AnchorAlarmManager.get().alarmStatus();
            // Status codes are 0 for an active alarm, a positive value shown as a red number, -1
            // for a warning, -2 for OK, and -999 for no data. Any other negative value leaves the
            // previous text and color unchanged.
            if (alarm == 0) {
                mAnchorStatus.setText(getContext().getString(R.string.allarme));
                mAnchorStatus.setTextColor(Color.RED);
            } else if (alarm > 0) {
                mAnchorStatus.setText(String.valueOf(alarm));
                mAnchorStatus.setTextColor(Color.RED);
            } else if (alarm == -1) {
                mAnchorStatus.setText(getContext().getString(R.string.attenzione));
                mAnchorStatus.setTextColor(Color.YELLOW);
            } else if (alarm == -2) {
                mAnchorStatus.setText(getContext().getString(R.string.ok));
                mAnchorStatus.setTextColor(Color.GREEN);
            } else if (alarm == -999) {
                mAnchorStatus.setText(Utility.spannableStringForUnits("- - -", getContext()));
                mAnchorStatus.setTextColor(getResources().getColor(R.color.background_help));
            }
            String d = Utility.distanceString(AnchorAlarmManager.get().anchorDistance(), false);
            mAnchorDistance.setText(Utility.spannableStringForUnits(d, getContext()));
            String speed = Utility.speedString((float) AnchorAlarmManager.get().averagedSpeed());
            mAnchorSpeed.setText(Utility.spannableStringForUnits(speed, getContext()));
            // Stop running route in Anchor alarm mode
            if (mRouteManager != null && !mRouteManager.isEditing() && mRouteManager.isNavigating()) {
                mRouteManager.stopNavigation(mRouteManager.getCurrentRoute());
                mLayoutNavRoute.setVisibility(View.GONE);
            }
            // Centering on the anchor is attempted when the panel first appears. If no anchor
            // position exists yet, mWaitingAlarmPosition makes every later refresh retry until one
            // arrives, and then the map centers exactly once.
            if (mLayoutAnchorInfo.getVisibility() != View.VISIBLE || mWaitingAlarmPosition) {
                mLayoutAnchorInfo.setVisibility(View.VISIBLE);
                if (AnchorAlarmManager.get().anchorPos() != null) {
                    mMapView.setMapCenter(AnchorAlarmManager.get().anchorPos(), true);
                    mWaitingAlarmPosition = false;
                    if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
                        setVisibleButtons();
                } else
                    mWaitingAlarmPosition = true;
            }
            // Master mode shows the sending message and slave mode the receiving one, both
            // animated. Other modes hide the line and stop its animation.
            if (mLayoutAnchorInfo.getVisibility() == View.VISIBLE) {
                if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster) {
                    mAnchorRemoteMessage_ll.setVisibility(View.VISIBLE);
                    mAARemoteMessage_tv.setText(R.string.aa_remotemessage_sending);
                    mAARemoteMessage_tv.startAnimation(mAnchorMessageAnim);
                } else if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                    mAnchorRemoteMessage_ll.setVisibility(View.VISIBLE);
                    mAARemoteMessage_tv.setText(R.string.aa_remotemessage_receiving);
                    mAARemoteMessage_tv.startAnimation(mAnchorMessageAnim);
                } else {
                    mAnchorRemoteMessage_ll.setVisibility(View.GONE);
                    mAARemoteMessage_tv.clearAnimation();
                }
            }
        } else {
            // INVISIBLE hides the anchor panel but keeps its space in the layout.
            mLayoutAnchorInfo.setVisibility(View.INVISIBLE);
            mAnchorRemoteMessage_ll.setVisibility(View.GONE);
            unHideButtons();
        }
    }

    private void startAnchorAlarm() {
        Intent anchorAlarmIntent = new Intent(getContext(), ShowAnchorAlertDialog.class);
        anchorAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        anchorAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(anchorAlarmIntent);
    }

    // LIVE ANCHOR MIRRORING
    private void askStartAnchorSlave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mirrroring_available_warning))
                .setTitle(R.string.anchor_link_mirroring)
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.remote_anchor_start_slave_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startAnchorSlave();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void startAnchorSlave() {
        // Puts this device in slave mode, then refreshes so the anchor panel and remote-message
        // line reflect it at once.
        AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave);
        AnchorAlarmManager.get().setAnchorActive(true);
        refreshAnchorWindow();
    }

    // PUSH NOTIFICATIONS
    private void checkActionOnSpecialIntents() {
        Intent alarmIntent = getActivity().getIntent();
        alarmIntent.getAction();

        String openChat = alarmIntent.getStringExtra("openChat");
        if (openChat != null) {
            Log.d("PushNotification", "MapFragment  openChat = " + alarmIntent.getStringExtra("openChat"));
            openChat = alarmIntent.getStringExtra("openChat");
            Friend chatFriend = FriendsManager.get().getFriend(openChat);
            // A push notification addressed to the user's own friend entry offers anchor mirroring
            // instead of opening a chat.
            if (chatFriend != null && chatFriend.isMySelf()) {
                askStartAnchorSlave();
            } else {
                // A sender not yet known is added first, so updateFriend and startChat always
                // receive a registered friend.
                if (chatFriend == null) {
                    chatFriend = new Friend(openChat, ApplicationContextProvider.getContext());
                    FriendsManager.get().addFriend(chatFriend);
                }
                FriendsManager.get().updateFriend(chatFriend);
                FriendsManager.get().forceGetNewFriendsMessages();
                FriendsManager.get().startChat(chatFriend, false, null);
            }
        } else
            Log.d("PushNotification", "MapFragment  openChat NOT AVAILABLE ");
    }

    /**
     * Imports files from VIEW intents (file or content scheme) and from SEND or SEND_MULTIPLE
     * streams. Content streams are first copied into the cache directory and imported from there.
     * Any exception is logged and swallowed, so a failed import shows the user nothing.
     */
    public void checkImportRequired(Intent alarmIntent) {

        String action = alarmIntent.getAction();
        alarmIntent.getType();
        try {

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = alarmIntent.getData();
                String scheme = data.getScheme();
                if (scheme.equals("file")) {
                    GECAccountFolderManager.get().init(getActivity(), mMapView);
                    GECAccountFolderManager.get().importDataFileFromUrl(data.getPath(), "", "", true);
                } else if (scheme.equals("content")) {
                    Cursor returnCursor =
                            getActivity().getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    // copy the shared content into the cache dir, then import it from there
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    String myFilepathName="";
                    if (nameIndex>=0 )
                        myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                    // An empty name means no DISPLAY_NAME column, or a name cacheFileName
                    // rejected; nothing is copied or imported.
                    if (!myFilepathName.equals("")) {
                        InputStream is = getActivity().getContentResolver().openInputStream(data);
                        OutputStream output = null;
                        byte[] buffer = new byte[1024];
                        int read;
                        // A later shared file with the same display name overwrites the earlier
                        // copy, because FileOutputStream truncates an existing file.
                        String path = getActivity().getCacheDir().getPath() + "/";
                        output = new FileOutputStream(path + myFilepathName);
                        // read returns -1 at end of stream. Only the bytes actually read are
                        // written, so the last partial 1024-byte block is not padded.
                        while ((read = is.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        output.close();
                        is.close();
                        GECAccountFolderManager.get().init(getActivity(), mMapView);
                        GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);

                    }
                } else {
                    // Only file and content schemes can be imported. Any other scheme shows the
                    // import error.
                    Toast.makeText(getActivity().getApplicationContext(), getContext().getString(R.string.error_kmz), Toast.LENGTH_LONG).show();
                }
            } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                // For ACTION_SEND the stream extra is a single Uri, not a list, so this typed
                // getter returns null and the single-Uri branch below handles it.
                ArrayList<Uri> uris = alarmIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uris != null) {

                    for (int i = 0; i < uris.size(); i++) {
                        // List entries whose scheme is not "content" are skipped without any
                        // message.
                        if (uris.get(i).getScheme().equals("content")) {
                            Cursor returnCursor =
                                    getActivity().getContentResolver().query(uris.get(i), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                            returnCursor.moveToFirst();
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            String myFilepathName = "";
                            if (nameIndex >= 0)
                                myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                            if (!myFilepathName.equals("")) {
                                InputStream is = getActivity().getContentResolver().openInputStream(uris.get(i));
                                OutputStream output = null;
                                byte[] buffer = new byte[1024];
                                int read;
                                String path = getActivity().getCacheDir().getPath() + "/";
                                output = new FileOutputStream(path + myFilepathName);
                                while ((read = is.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }
                                output.close();
                                is.close();
                                GECAccountFolderManager.get().init(getActivity(), mMapView);
                                GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);

                            }
                        }
                    }
                } else {

                    Uri url = alarmIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                    if (url.getScheme().equals("content")) {
                        Cursor returnCursor =
                                getActivity().getContentResolver().query(url, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        String myFilepathName = "";
                        if (nameIndex >= 0)
                            myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                        if (!myFilepathName.equals("")) {
                            InputStream is = getActivity().getContentResolver().openInputStream(url);
                            OutputStream output = null;
                            byte[] buffer = new byte[1024];
                            int read;
                            String path = getActivity().getCacheDir().getPath() + "/";
                            output = new FileOutputStream(path + myFilepathName);
                            while ((read = is.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            output.close();
                            is.close();
                            GECAccountFolderManager.get().init(getActivity(), mMapView);
                            GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);
                        }
                    }

                }
            } else {
                // Intent some other type of data
                Log.d("MapFragmentClass", "intent was something else: " + action);
            }
        } catch (Exception e) {
            Log.e("PROVA", "ECCEZIONE " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reduces a provider-supplied display name to its last path element, so the cache copy always
     * lands directly in the cache directory; for example "maps/trip/route.kmz" becomes
     * "route.kmz". A name of "." or ".." (or an empty one) yields "", which callers treat as "do
     * not import". A null name makes the File constructor throw, and checkImportRequired catches
     * that.
     */
    private static String cacheFileName(String displayName) {
        String name = new File(displayName).getName();
        if (name.equals(".") || name.equals(".."))
            return "";
        return name;
    }

    private void sendProLimitsExceeded() {
        // Broadcast event
        Log.d("sender", "Broadcasting message");
        // The broadcast is local, so only receivers registered in this app's process get it.
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void changeScreenTimeoutFlag() {
        // When "screen_timeout" is set the window keeps the screen on. Clearing the flag hands
        // control back to the system timeout.
        if(mPrefs.getBoolean("screen_timeout",false))
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
