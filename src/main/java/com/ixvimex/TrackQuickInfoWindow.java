/*
 * Popup for a tapped track overlay. onOpen builds the description from several parts: the track
 * point nearest the touch, the bearing and distance to it from the last GPS fix, the nearest mile
 * marker, and the point's altitude or depth and time. When those are too short it falls back to
 * the track start date, and tours use the first source's name instead. It then wires two buttons.
 * The info button opens the itinerary or the track info, using the point time stored in
 * mTrackPointTime. The other button starts or stops route navigation according to the route mode
 * and sends a local broadcast.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.Utility;

import java.sql.Timestamp;
import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackQuickInfoWindow extends myAnnotationInfoWindow {
    private ImageButton mShowInfoButton;
    private ImageButton mShareButton;

    /**
     * Hosts the editing warning dialog; it stays null when the map's context is not an Activity,
     * and then no dialog is shown.
     */
    private Activity mAppActivity = null;
    /**
     * Creation time of the nearest point in milliseconds, reset to 0 on each open and read later
     * by the info button listener.
     */
    private long mTrackPointTime = 0;

    public TrackQuickInfoWindow(int layoutResId, myMapView mapView) {
        super(layoutResId, mapView);

        if (mapView.getContext() != null && mapView.getContext() instanceof Activity)
            mAppActivity = (Activity)mapView.getContext();
    }

    @Override
    public void onOpen(Object item) {
        // Get selected track info
        TrackOverlay overlay = (TrackOverlay)item;
        long id = overlay.getTrackId();
        TrackManager trackMgr = TrackManager.get();
        final Track track = trackMgr.getTrack(id);
        mTrackPointTime = 0;
        // Taken from the current map view, which may belong to a newer activity than the constructor's.
        mAppActivity = (mMapView.getContext() instanceof Activity) ? (Activity)mMapView.getContext() : null;

        String description = "";
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        df.format(track.getStartDate());
        // mTouchedPosition comes from the base class and marks where the user tapped.
        TrackPoint position = trackMgr.getNearestTrackPoint(mTouchedPosition, id);
        myGeoPoint ourLoc = MapFragment.getLastGPSPosition();
        String nearestInfoStr = "";
        // The GPS part needs both a nearest point and a last GPS fix; the bearing is measured from
        // the fix towards the point.
        if (position != null && ourLoc != null) {
            myGeoPoint towardsPos = new myGeoPoint(position.getLatitude(), position.getLongitude());
            double direction = ourLoc.bearingTo(towardsPos);
            double distance = ourLoc.distanceTo(towardsPos);
            nearestInfoStr = mMapView.getContext().getString(R.string.fromGPS) + Utility.directionString(direction, true) + "-" + Utility.distanceString(distance, false);
        }

        String mileMarkerStr = "";
        if (MileMarkerDatabaseHelper.get() != null) {
            MileMarkerDatabaseHelper.MileMarkerInfo mileMarker = MileMarkerDatabaseHelper.get().nearestMileMarker(mTouchedPosition);
            if (mileMarker != null) {
                mileMarkerStr += "MM: " + String.format("%.1f", mileMarker.getValue());
            }
        }
        // Any mile marker gives a string longer than 2, since "MM: " alone is 4 characters. For
        // example, 12.34 becomes "MM: 12.3", which is put before the GPS text with " | ".
        if(mileMarkerStr.length() > 2) {
            nearestInfoStr = mileMarkerStr + " | " + nearestInfoStr;
        }

        if (position != null) {
            if (position.getCreationDate() != null) {
                Timestamp creation = position.getCreationDate();
                mTrackPointTime = creation.getTime();
                description = df.format(creation);
            }
            // An altitude of exactly 0 is treated as absent and is skipped; the AquaMap app type
            // shows it as a depth instead.
            if (position.getAltitude() != 0) {
                double altitude = position.getAltitude();
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                    description = Utility.depthString(altitude) + " | " + description;
                } else {
                    description = Utility.altString(altitude) + " | " + description;
                }
            }
        }
        if(nearestInfoStr.length() > 2) {
            // The final layout is the nearest-info line, a line break, then "altitude | date",
            // each part present only when it was found.
            description = nearestInfoStr + "\n" + description;
        }
        // When nothing useful was gathered (fewer than 3 characters), the track start date is
        // shown instead.
        if (description.length() < 3) {
            description = df.format(track.getStartDate());
        }
        if (track.getIsTour() == 1) {
            try {
                // For tours the whole description is replaced by "sourcename" from the first JSON
                // entry; if parsing fails, or the array is empty, the description built above is
                // kept.
                JSONArray sources =  new JSONArray(track.getJsonstring());
                JSONObject source0 = sources.getJSONObject(0);
                String sourcename = source0.getString("sourcename");
                description = sourcename;
            } catch (JSONException e) {e.printStackTrace(); }
        }
        overlay.setDescription(description);

        // The buttons are looked up from mView only after this base call, which is given the name
        // and description view ids.
        super.onOpen(item, R.id.textViewQuickInfoTrackName, R.id.textViewQuickInfoTrackDescription);
        this.mShowInfoButton = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoTrackInfo);
        this.mShowInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the track itinerary for tours, the track info otherwise
                if (track.getIsTour() != 0) {
                    // Tours open the itinerary; other tracks open the info screen at the touched
                    // point's time, or at 0 when no time was found.
                    trackMgr.ShowTrackItineraryById(id, null, false);

                } else {
                    trackMgr.ShowTrackInfoById(id, mTrackPointTime, null, false);
                }
                TrackQuickInfoWindow.this.close();
            }
        });

        this.mShareButton = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoTrackShare);
        // Route mode 2 shows the start icon; any other mode shows a tinted stop icon, and the
        // click listener below follows the same split.
        if (track.getRouteMode() == 2) {
            this.mShareButton.setImageResource(R.drawable.route_active_start);
        } else {
            this.mShareButton.setImageResource(R.drawable.route_active_stop);
            Drawable icon = mShareButton.getDrawable();
            icon.setColorFilter(ApplicationContextProvider.getContext().getResources().getColor(R.color.blu_active_captain), PorterDuff.Mode.SRC_ATOP);
        }
        this.mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start or stop navigation
                if (track.getRouteMode() == 2) {
                    // Before starting navigation, check if it is in editing
                    if (!RouteManager.get().isEditing()) {
                        // Incremental route data is initialised before any explorer search or
                        // navigation start.
                        track.initRouteIncrementalDatas();


                        // The TerraMap app type skips the nearby-object search; the others search
                        // only when results are not already calculated, so reopening does not
                        // search again.
                        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                        // Find the objects near the track
                        track.createRouteExplorer(ApplicationContextProvider.getContext(), trackMgr.getMapView());
                        if (!track.getRouteExplorerManager().alreadyCalculated()) {
                            track.getRouteExplorerManager().searchRouteExplorerObjects();
                        }
                        }

                        trackMgr.startNavigation(track, false);
                        // The start event is broadcast only after navigation has been started.
                        sendNavigationStarted();
                    } else {
                        // While a route is being edited, navigation is not started; a warning is
                        // shown only when an Activity is available.
                        if (mAppActivity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mAppActivity);
                            builder.setMessage(R.string.activerouteediting_warning)
                                    .setTitle(R.string.attenzione)
                                    .setIcon(R.drawable.gec_share);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog ad = builder.create();
                            ad.show();
                        }
                    }
                } else {
                    // Any route mode other than 2 stops navigation for this track and broadcasts
                    // the end event.
                    trackMgr.stopNavigation(track);
                    sendNavigationEnded();
                }
                // The popup closes in every branch, including after the warning dialog is shown.
                close();
            }

        });
    }

    private void sendNavigationStarted() {
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process that are registered for this action get it.
        Intent intent = new Intent("Gec_Event_NavigationStarted");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void sendNavigationEnded() {
        Intent intent = new Intent("Gec_Event_NavigationEnded");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
}
