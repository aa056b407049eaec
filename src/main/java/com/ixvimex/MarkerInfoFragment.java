/*
 * Shows the details of one stored marker (name, description, coordinates, date, icon, photo and
 * any synced external file) and offers actions on it: editing in child fragments, centering on the
 * map, duplicating, deleting, sharing, adding to a route, or creating an AC marker from its
 * position. onCreate resolves the marker id from the fragment arguments or the host activity's
 * intent and loads the data from MarkerManager. onCreateView builds the layout and wires the
 * controls, and onResume and the settings-changed broadcast both refresh the fields through
 * updateUI. Most actions open a DialogPopup, act only on specific numeric results, and report back
 * to the rest of the app through local broadcasts. The receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MarkerInfoFragment extends Fragment {

    /**
     * Key under which the marker id travels as a long; the whole bundle holding it is forwarded
     * unchanged to the settings, coordinates and photo fragments.
     */
    public static final String EXTRA_MARKER_ID = "com.ixvimex.TrackInfo.marker_id";

    public static final String EXTRA_COORDINATE = "Coordinate";

    public static final String EXTRA_MARKER_CENTER_ONMAP = "com.ixvimex.MarkerInfo.MarkerIsCentered";

    private static final String TAG = "MarkerInfoFragment";
    private int mColorButtonsResID;

    /**
     * Never null once onCreate has run, because an empty GCMarkerData replaces a missing marker,
     * so the view code calls its getters without null checks.
     */
    private GCMarkerData mMarkerData;
    /**
     * Stays -1 when no id was supplied; updateUI then keeps whatever mMarkerData already holds
     * instead of reloading it.
     */
    private long mMarkerId;
    private TextView mNameField;
    private TextView mExternalPathTitle;
    private ImageView mMarkerIconField;
    private MarkerManager mMarkerManager;
    private TextView mDescriptionField;
    private TextView mLatitudeField;
    private TextView mLongitudeField;
    private ImageButton mDuplicateButton;
    private ImageButton mDeleteButton;
    private TextView mDateField;
    private ImageButton mOnMapButton;
    private ImageView mMarkerPhotoField;
    private TextView mMarkerPhotoTextField;
    private ImageButton mShareButton;
    private ImageButton mPlayButton;
    private LinearLayout mPrincipalTextField_ll;
    private ImageButton mACadd_ib;
    private ImageButton mBack_ib;
    /**
     * The bundle this fragment was opened with, either its arguments or the activity's intent
     * extras; the detail fragments receive this same object, so they address the same marker.
     */
    private Bundle mMarkerInfo = null;
    /**
     * Kept so the AC popups, which are opened after a background task and have no clicked view,
     * can anchor on the root view's position.
     */
    private View mView = null;

    private SharedPreferences mPrefs;

    private RouteManager mRouteManager;
    private RouteData mRouteData;

    /**
     * Used only for the synced file's update date; the creation date shown below uses a longer
     * date-time format.
     */
    DateFormat mDtformatShort = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Written by the type popup on the main thread and read by createACMarkerTask in the
     * background, so it must be set before that task is started.
     */
    private AC2MarkerData.ACMarkerType mACSelectedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the color up by resource name at runtime; getIdentifier returns 0 when no resource
        // with that name exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        // Sentinel set first, so a fragment opened without any bundle ends up with no marker id
        // and an empty marker.
        mMarkerId = -1;
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        Bundle args = getArguments();
        mMarkerInfo = args;

        // Fragment arguments take precedence; only when there are none are the host activity's
        // intent extras used, so the fragment reads its id whether it was added with setArguments
        // or is shown inside an activity started with the id extra.
        if (args != null) {
            mMarkerId = args.getLong(EXTRA_MARKER_ID, -1);
        } else {
            args = getActivity().getIntent().getExtras();
            mMarkerInfo = args;
            if (args != null)
                mMarkerId = args.getLong(EXTRA_MARKER_ID, -1);
        }
        mMarkerManager = MarkerManager.get(getActivity(), null);

        // Lookup only happens with a real id; when the id is missing or the manager returns
        // nothing, mMarkerData stays null and is replaced just below.
        if ((mMarkerManager != null) && (mMarkerId != -1)) {
            mMarkerData = mMarkerManager.getMarkerData(mMarkerId);
        }

        if (mMarkerData == null) {
            mMarkerData = new GCMarkerData();
        }

        // Listens only for the marker-settings-changed event, so edits made on other screens
        // redraw this one through updateUI.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("Gec_Event_MarkerSettingsChanged"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.info_marker, container, false);
        mView = v;

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_markerinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });

        // The name row, the name text, the description and the edit icon all open the same
        // settings fragment, so each of them is an entry point to editing.
        v.findViewById(R.id.ll_MarkerInfoName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerSettaggi();
            }
        });

        mNameField = (TextView) v.findViewById(R.id.textViewMarkerInfoName);
        mNameField.setText(mMarkerData.getName());
        mNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerSettaggi();
            }
        });

        mPrincipalTextField_ll = (LinearLayout) v.findViewById(R.id.ll_principalField);
        mExternalPathTitle = (TextView) v.findViewById(R.id.tv_external_file_path);

        // A marker that belongs to a synced external file gets a header showing file name, owner
        // and update date on a highlighted background; the header's visibility is set again on
        // every updateUI.
        ExternalUserDataFile externalFile = mMarkerData.getExternalFile();
        if (externalFile != null) {
            String message =
                    String.format(getString(R.string.file_by_user),
                            externalFile.getFileName(), externalFile.getUser()) + "\n" + getString(R.string.ais_updatedon) +
                            ": " + mDtformatShort.format(externalFile.getDate());
            mExternalPathTitle.setText(message);
            mPrincipalTextField_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
        }

        mDescriptionField = (TextView) v.findViewById(R.id.textViewMarkerInfoDescription);
        mDescriptionField.setText(mMarkerData.getDescription());
        mDescriptionField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerSettaggi();
            }
        });

        ImageButton ib = (ImageButton) v.findViewById(R.id.ib_MarkerInfoNameIcon);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerSettaggi();
            }
        });

        // The coordinates row, both coordinate fields and the coordinates icon all open the same
        // coordinates fragment.
        v.findViewById(R.id.ll_MarkerInfoCoordinates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerCoordinate();
            }
        });
        // Each coordinate line shows the preference-formatted value followed by raw decimal
        // degrees in parentheses; "#.######" keeps at most six decimals, drops trailing zeros and
        // rounds half-even with the default locale's separator, so 45.1234567 gives "45.123457"
        // and 45.5 gives "45.5"; updateUI repeats this block and both must change together.
        String longitude = Utility.preferencesCoordinateLongitude(mMarkerData.getLongitude());
        String latitude = Utility.preferencesCoordinateLatitude(mMarkerData.getLatitude());

        DecimalFormat df = new DecimalFormat("#.######");
        String lat = df.format(mMarkerData.getLatitude());
        String lon = df.format(mMarkerData.getLongitude());
        String stringLat = latitude.concat("  (".concat(lat).concat(")"));
        String stringLon = longitude.concat("  (".concat(lon).concat(")"));

        mLatitudeField = (TextView) v.findViewById(R.id.textViewMarkerInfoLatitude);
        mLatitudeField.setText(stringLat);
        mLatitudeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerCoordinate();
            }
        });

        mLongitudeField = (TextView) v.findViewById(R.id.textViewMarkerInfoLongitude);
        mLongitudeField.setText(stringLon);
        mLongitudeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerCoordinate();
            }
        });

        ImageButton ibLatLon = (ImageButton) v.findViewById(R.id.ib_MarkerInfoCoordinates);
        ibLatLon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dettagliMarkerCoordinate();
            }
        });

        ImageButton ibPhoto = (ImageButton) v.findViewById(R.id.ib_MarkerPhoto);
        ibPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show Photo details
                detailsMarkerPhoto();
            }
        });

        // The creation date uses long date and medium time styles of the default locale and is set
        // only here, not in updateUI.
        DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        mDateField = (TextView) v.findViewById(R.id.textViewMarkerInfoDate);
        mDateField.setText(df2.format(mMarkerData.getStartDate()));

        mMarkerIconField = (ImageView) v.findViewById(R.id.imageViewMarkerInfoIcon);
        Drawable icon = GCMarker.getMarkerIcon(mMarkerData);
        mMarkerIconField.setImageDrawable(icon);

        mMarkerPhotoField = (ImageView) v.findViewById(R.id.imageViewMarkerPhoto);
        mMarkerPhotoTextField = (TextView) v.findViewById(R.id.textViewMarkerPhoto);
        // The photo is first loaded with a width argument of 0; updateUI loads it again with the
        // view's measured width, and when there is no photo the placeholder text stays visible.
        Drawable photo = GCMarker.getMarkerPhoto(mMarkerData, 0);
        if (photo != null) {
            mMarkerPhotoField.setImageDrawable(photo);
            mMarkerPhotoTextField.setVisibility(View.INVISIBLE);
        }

        mOnMapButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerInfoShowOnMap);
        // Centering is delegated to MarkerManager, then the broadcast announces that the map is
        // now centered on user data.
        mOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMarkerManager.centerMarker(mMarkerData);
                sendActionMapCentered();
            }
        });

        mDuplicateButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerDuplicate);
        // Duplication is confirmed through popup kind 28, and only result 15 acts on it.
        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                DialogPopup dialog1 = DialogPopup.newInstanceRecPopup(28, view.getLeft(), view.getTop());
                dialog1.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int result) {
                        if (result == 15) {
                            // Duplication is refused with the pro-limit broadcast when the build
                            // is not pro, or is lite, and 3 or more markers already exist; with 3
                            // markers on a non-pro build nothing is copied. The count is read
                            // through MarkerManager.get() rather than mMarkerManager.
                            if (!GECServer.get().isProVersion() && MarkerManager.get().getMarkersCount() >= 3) {
                                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                                sendProLimitsExceeded();
                            } else if (GECServer.get().isLiteVersion() && MarkerManager.get().getMarkersCount() >= 3) {
                                Log.d("PROVERSION ADD MARKER", "PURCHASE THE PRO VERSION");
                                sendProLimitsExceeded();
                            } else {
                                mMarkerManager.duplicateMarker(mMarkerData.getId());
                                // After a successful copy the same marker-deleted event used by
                                // deletion is broadcast, so listeners of that event are the ones
                                // told the marker set changed.
                                sendActionMarkerDeleted();
                            }
                            // Runs for every result 15, so the fragment closes whether the copy
                            // was made or refused.
                            closeMyFragment(false);
                        }
                    }
                });
                dialog1.show(ft, "popup");
            }
        });

        mDeleteButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerInfoDelete);
        mDeleteButton.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion takes one of two paths: a marker belonging to a synced external file
                // gets an alert that offers to delete the whole file with its user data, while any
                // other marker is confirmed through popup kind 27 and deleted alone.
                ExternalUserDataFile extfile = UserDatabaseHelper.get(getContext()).findExternalFileForUserDataId(mMarkerData.getId());
                if(extfile != null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String message = getString(R.string.belong_synched) + " "
                            + String.format(getString(R.string.file_by_user),
                            extfile.getFileName(), extfile.getUser());
                    builder.setMessage(message + "\n" +
                            "\n" + getString(R.string.delete_synched)).setTitle(R.string.attenzione);
                    builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Works from the external file's path, not from the marker id, and
                            // closes the fragment before broadcasting the deletion.
                            GECAccountFolderManager.get().deleteExtFileAndUserData(extfile.getPath());
                            closeMyFragment(false);
                            sendActionMarkerDeleted();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling only dismisses the alert; nothing is deleted and the
                            // fragment stays open.
                            return;
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    DialogPopup dialog = DialogPopup.newInstanceRecPopup(27, view.getLeft(), view.getTop());
                    dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int result) {
                            if (result == 15) {
                                // Deleted by id through the manager, then the fragment closes and
                                // the deletion is broadcast, the same order as the synced-file
                                // path.
                                mMarkerManager.deleteMarkerById(mMarkerData.getId());
                                closeMyFragment(false);
                                sendActionMarkerDeleted();
                            }
                        }
                    });
                    dialog.show(ft, "popup");
                }
            }
        });

        mACadd_ib = (ImageButton) v.findViewById(R.id.ib_markerinfo_addac);
        mACadd_ib.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        mACadd_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first; with a connection, an existing AC server session
                // has its token verified in the background before creation continues, while no
                // session goes straight to the login screen.
                if (!NetworkStatusReceiver.isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.ac_internet)
                            .setTitle(R.string.network_alert_title);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    if (AC2ServerManager.get().connected()) {
                        checkACToken();
                    } else {
                        openACLogin();
                    }
                }
            }
        });
        // For one app type the AC button and its row are hidden entirely; otherwise they stay
        // visible but disabled and dimmed to half opacity until AC data is ready and the "ac_show"
        // preference, false by default, is set.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mACadd_ib.setVisibility(View.GONE);
            v.findViewById(R.id.ll_markerinfo_addac).setVisibility(View.GONE);
        } else {
            if (!AC2ServerManager.get().dataReady() || !mPrefs.getBoolean("ac_show", false)) {
                mACadd_ib.setEnabled(false);
                mACadd_ib.setAlpha(0.5f);
            }
        }

        mShareButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerInfoShare);
        mShareButton.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);

        // Share popup kind 9 maps its result to a share_type: 1 gives 2, 2 gives 1, 3 gives 0 and
        // 5 gives 3, while 4 opens external navigation instead of building a file; any other
        // result does nothing.
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Want to share Marker", "Selected marker id: " + mMarkerData.getId());

                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                DialogPopup dialog = DialogPopup.newInstanceRecPopup(9, view.getLeft(), view.getTop());
                dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int result) {

                        if (result == 1) {
                            downloadMarkerForSharing(view, 2);
                        }
                        if (result == 2) {
                            downloadMarkerForSharing(view, 1);
                        }
                        if (result == 3) {
                            downloadMarkerForSharing(view, 0);
                        }
                        if (result == 5) {
                            downloadMarkerForSharing(view, 3);
                        }
                        if (result == 4) {
                            openLocation(mView);
                        }
                    }
                });
                dialog.show(ft, "popup");
            }
        });

        mPlayButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerInfoPlay);
        mPlayButton.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        // When no route is being edited, a new one is started with this marker; during auto-mode
        // editing with at least one stop, the stop is added and a smart route is calculated from
        // the previous last stop to this marker; in every other case the stop is added with a
        // false flag.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GCMarker marker = mMarkerManager.findMarker(mMarkerData);
                if (!RouteManager.get().isEditing()) {
                    RouteManager.get().startEditing(marker);
                } else {
                    if ((RouteManager.get().getCurrentRoute().getRouteStops().size() > 0) && RouteManager.get().isEditingModeAuto()) {
                        // Taken before addRouteStop runs, so it reflects the route as it was
                        // before this marker was added.
                        myGeoPoint previousPoint = RouteManager.get().getCurrentRoute().getRouteStops().get(RouteManager.get().getCurrentRoute().getRouteStops().size() - 1).getPosition();
                        RouteManager.get().addRouteStop(marker, true);
                        SmartRoutingManager manager = SmartRoutingManager.get(getContext(), mMarkerManager.getMapView());
                        // RouteManager is registered as the listener that receives the calculated
                        // route.
                        manager.setRouteListener(RouteManager.get());
                        manager.calculateRoute(previousPoint, marker.getPosition(), !(RouteManager.get().isEditingModeAuto()));
                    } else
                        RouteManager.get().addRouteStop(marker, false);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the marker from the manager and redraws every field each time the fragment
        // resumes.
        updateUI();
    }

    /**
     * The extra names which limit was exceeded; the message goes out through the local broadcast
     * manager and this fragment does nothing else.
     */
    private void sendProLimitsExceeded() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void sendActionMapCentered() {
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void sendActionMarkerDeleted() {
        Intent intent = new Intent("Gec_Event_MarkerDeleted");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Removes this fragment, then either finishes the activity or pops the back stack and
     * broadcasts that the marker info menu closed; every call here passes false, so the activity
     * is never finished from this fragment.
     */
    private void closeMyFragment(boolean closeActivity) {
        //Se presente attivo un meccanismo di chiusura forzata dell'activity
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (closeActivity)
            getActivity().finish();
        else {
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction();
        }
    }

    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Markerinfomenuclosed");
        // Sent through the application-wide context from ApplicationContextProvider rather than
        // through the activity.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Reloads only when the id is known and the manager still returns data for it; otherwise the
     * last loaded data, or the empty marker, stays on screen.
     */
    public void updateUI() {

        if (mMarkerManager != null) {
            if ((mMarkerId != -1) && (mMarkerManager.getMarkerData(mMarkerId) != null))
                mMarkerData = mMarkerManager.getMarkerData(mMarkerId);
        }

        mNameField.setText(mMarkerData.getName());
        mDescriptionField.setText(mMarkerData.getDescription());
        String longitude = Utility.preferencesCoordinateLongitude(mMarkerData.getLongitude());
        String latitude = Utility.preferencesCoordinateLatitude(mMarkerData.getLatitude());

        DecimalFormat df = new DecimalFormat("#.######");
        String lat = df.format(mMarkerData.getLatitude());
        String lon = df.format(mMarkerData.getLongitude());
        String stringLat = latitude.concat("  (".concat(lat).concat(")"));
        String stringLon = longitude.concat("  (".concat(lon).concat(")"));
        mLatitudeField.setText(stringLat);
        mLongitudeField.setText(stringLon);

        Drawable icon = GCMarker.getMarkerIcon(mMarkerData);
        mMarkerIconField.setImageDrawable(icon);

        // Uses the measured width, which is 0 before the first layout pass; a null photo clears
        // the image view and brings the placeholder text back.
        Drawable photo = GCMarker.getMarkerPhoto(mMarkerData, mMarkerPhotoField.getWidth());
        mMarkerPhotoField.setImageDrawable(photo);
        if (photo != null)
            mMarkerPhotoTextField.setVisibility(View.INVISIBLE);
        else
            mMarkerPhotoTextField.setVisibility(View.VISIBLE);

        // The play button is enabled and made opaque only for markers with an external file; no
        // branch here disables it.
        if (mMarkerData.getExternalFile() != null) {
            mPrincipalTextField_ll.setVisibility(View.VISIBLE);
            mPlayButton.setEnabled(true);
            mPlayButton.setAlpha(1.0f);
        } else
            mPrincipalTextField_ll.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the photo view only when the marker names an image, since only then was a picture
        // loaded into it.
        if (mMarkerData.getImageName() != null) {
            PictureUtility.cleanImageView(mMarkerPhotoField);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the activity is still available at this point
        // for the local broadcast manager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    public void downloadMarkerForSharing(View v, int share_type) {

        // Server upload (type 2) requires a logged-in user and live sharing (type 1) requires
        // FriendsManager to be active; if the requirement is not met, an informational alert shows
        // and no file is built. Types 0 and 3 are not checked.
        if (share_type == 2 && !GECServer.get().isUserLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(v.getContext().getString(R.string.ls_gecaccountuploadwarning))
                    .setTitle(v.getContext().getString(R.string.share));
            builder.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        } else if (share_type == 1 && !FriendsManager.get().getIsActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(v.getContext().getString(R.string.ls_livesharingwarning))
                    .setTitle(v.getContext().getString(R.string.share));
            builder.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        Context context = v.getContext();
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Format popup kind 32: result 13 builds a GPX file, and result 14 builds a KMZ that
        // includes photos only when the marker names an image.
        DialogPopup dialog = DialogPopup.newInstanceRecPopup(32, v.getLeft(), v.getTop());
        dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
            @Override
            public void returnValue(int result) {
                if (result == 13)
                    createKmlMarker(false, 0, share_type);
                if (result == 14) {
                    if (mMarkerData.getImageName() != null) {
                        createKmlMarker(true, 1, share_type);
                    } else {
                        createKmlMarker(false, 1, share_type);
                    }
                }
            }
        });
        dialog.show(ft, "popup");
    }

    /**
     * Format 1 builds a KMZ and format 0 a GPX; any other format leaves the path empty.
     */
    public void createKmlMarker(boolean includePhotos, int format, int share_type) {
        String stringpath = "";
        if (format == 1) {
            KmlManager kmlmanager = new KmlManager(getActivity());
            stringpath = kmlmanager.createKMZforMarker(mMarkerData, includePhotos);
            Log.e("PROVA", "Nome KMZ: " + stringpath);
        }
        if (format == 0) {
            GpxManager gpxManager = new GpxManager(getActivity());
            stringpath = gpxManager.createGPXforMarker(mMarkerData);
        }

        // Type 0 turns the file into a content URI whose authority is the package name plus a
        // fixed suffix, which must match the provider declared for the app, then sends it with a
        // subject and text body through the system chooser.
        if (share_type == 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri u1 = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(stringpath));
            uris.add(u1);

            Intent emailIntent = new Intent();
            // Grants read and write access on the URI to the app's own package.
            getActivity().grantUriPermission(getActivity().getApplicationContext().getPackageName(), uris.get(0), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.markershare));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMarkerTextEmail(mMarkerData));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            emailIntent.setType("text/plain");

            Intent chooser = Intent.createChooser(emailIntent, getActivity().getString(R.string.send_to));
            // SendToGECAccountActivity is added to the chooser through EXTRA_INITIAL_INTENTS, so
            // it appears next to the apps that can handle the send intent and receives the same
            // URI list.
            Intent emailSendIntent = new Intent(getActivity(), SendToGECAccountActivity.class);
            emailSendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            List<Intent> target = new ArrayList<>();
            target.add(emailSendIntent);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, target.toArray(new Parcelable[target.size()]));
            startActivity(chooser);
        } else {
            if (share_type == 1) {
                // Live sharing starts only with a path longer than one character, so an empty path
                // from an unknown format is skipped.
                if ((stringpath != null) && (stringpath.length() > 1)) {
                    FriendsManager.get().startLiveSharing("ShareFile", false, stringpath);
                }
            } else if ((share_type == 2) || (share_type == 3)) {
                // Types 2 and 3 both send the file URI to SendToGECAccountActivity; they differ
                // only in the SENDTOPF flag, false for 2 and true for 3.
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri u1 = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider", new File(stringpath));
                uris.add(u1);
                //Di seguito attivo l'intent di sharing per il server GECAccount
                Intent geczipIntent = new Intent(getContext(), SendToGECAccountActivity.class);
                geczipIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                if (share_type == 2)
                    geczipIntent.putExtra("SENDTOPF", false);
                else if (share_type == 3)
                    geczipIntent.putExtra("SENDTOPF", true);
                getContext().startActivity(geczipIntent);
            }
        }
    }

    /**
     * Builds the share text as name, description, short-form coordinates, a map link with both
     * values at six decimals (45.1234567 becomes "45.123457" under the default locale),
     * file-opening instructions, then a store-link line whose template depends on the app type.
     */
    private String shareMarkerTextEmail(GCMarkerData mkData) {
        String content = "";

        content = content + getActivity().getString(R.string.name) + ": " + mkData.getName() + "\n";
        content = content + getActivity().getString(R.string.description) + ": " + mkData.getDescription() + "\n";
        content = content + getActivity().getString(R.string.lat_long) + ": " + Utility.shortformatCoordinateLatitude(mkData.getLatitude()) + "  " + Utility.shortformatCoordinateLongitude(mkData.getLongitude()) + "\n \n";
        content = content + getActivity().getString(R.string.tip_googlemap) + "\n";
        content = content + String.format(getActivity().getString(R.string.link_googlemap_point),
                String.format("%.6f", mkData.getLatitude()), String.format("%.6f", mkData.getLongitude())) +
                "\n \n";
        content = content + getActivity().getString(R.string.instructions_openfile) + "\n \n";

        // These strings are found by resource name at runtime; a missing name yields id 0, and
        // getString then throws Resources.NotFoundException.
        String stext = getActivity().getString(getResources().getIdentifier("googleplay_link", "string", getActivity().getPackageName()));
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            String terratext = String.format(getActivity().getString(getResources().getIdentifier("terra_shared_by_email", "string", getActivity().getPackageName())), stext);
            content = content + terratext + "\n";
        } else {
            String terratext = String.format(getActivity().getString(getResources().getIdentifier("aqua_shared_by_email", "string", getActivity().getPackageName())), stext);
            content = content + terratext + "\n";
        }
        return (content);
    }

    /**
     * Handles only the settings-changed action, the only one in the filter it was registered with.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "Gec_Event_MarkerSettingsChanged":
                    updateUI();
                    break;
            }
        }
    };

    /**
     * The settings fragment is added on top of this one, not replacing it, with the same bundle,
     * and put on the back stack under "Settings", so Back returns here.
     */
    public void dettagliMarkerSettaggi() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = mMarkerInfo;

        Fragment mainMenuDetail = new MarkerSettingsFragment();
        mainMenuDetail.setArguments(bundle);

        fm.beginTransaction().add(R.id.fragmentContainer,
                mainMenuDetail)
                .addToBackStack("Settings")
                .commit();
    }

    /**
     * Same pattern as the settings screen, with the coordinates fragment and the back-stack name
     * "Coordinates".
     */
    public void dettagliMarkerCoordinate() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = mMarkerInfo;

        Fragment mainMenuDetail = new MarkerCoordinatesFragment();
        mainMenuDetail.setArguments(bundle);

        fm.beginTransaction().add(R.id.fragmentContainer,
                mainMenuDetail)
                .addToBackStack("Coordinates")
                .commit();
    }

    /**
     * Same pattern again, with the photo fragment and the back-stack name "Photo".
     */
    public void detailsMarkerPhoto() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = mMarkerInfo;

        Fragment mainMenuDetail = new MarkerPhotoFragment();
        mainMenuDetail.setArguments(bundle);

        fm.beginTransaction().add(R.id.fragmentContainer,
                mainMenuDetail)
                .addToBackStack("Photo")
                .commit();
    }

    /**
     * Connectivity is checked again because this is also reached from the failed token check; the
     * login fragment gets an SSO embed address whose two %s placeholders are not filled in here.
     */
    public void openACLogin() {
        if (!NetworkStatusReceiver.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_account_no_internet)
                    .setTitle(R.string.network_alert_title);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("WebAddress", com.ixvimex.constants.ServerBase.SSO + "/sso/embed?clientId=%s&locale=%s&socialEnabled=false");

            Fragment mainMenuDetail = new ACLoginFragment();
            mainMenuDetail.setArguments(bundle);

            fm.beginTransaction().add(R.id.fragmentContainer,
                    mainMenuDetail)
                    .addToBackStack("ACLogin")
                    .commit();
        }
    }

    /**
     * The token check runs on a background thread and its result is handled on the main thread,
     * where a valid token leads to creation and any other result leads to the login screen.
     */
    private class checkACTokenTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return AC2ServerManager.get().checkAccessToken();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                confirmACCreation();
            } else {
                openACLogin();
            }
        }
    }

    private void checkACToken() {
        checkACTokenTask lt = new checkACTokenTask();
        lt.execute();
    }

    private void confirmACCreation() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Confirmation popup kind 8 anchored at the root view; only result 1 continues to type
        // selection.
        DialogPopup dialog = DialogPopup.newInstanceRecPopup(8, mView.getLeft(), mView.getTop());

        dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
            @Override
            public void returnValue(int result) {
                if (result == 1) {
                    selectACType();
                }
            }
        });
        dialog.show(ft, "popup");
    }

    private void selectACType() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        DialogPopup dialog = DialogPopup.newInstanceRecPopup(7, mView.getLeft(), mView.getTop());

        dialog.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
            @Override
            public void returnValue(int result) {
                Log.d(TAG, "NewMarkerTest Type: " + result);
                // The popup result is used as an ordinal of ACMarkerType and stored before the
                // range test; only results 1 through 11 start creation.
                mACSelectedType = AC2MarkerData.ACMarkerType.values()[result];
                if ((result > 0) && (result < 12)) {
                    createACMarker();
                }
            }
        });
        dialog.show(ft, "popup");
    }

    private class createACMarkerTask extends AsyncTask<Void, Void, AC2MarkerData> {
        @Override
        protected AC2MarkerData doInBackground(Void... params) {
            // Runs in the background with the marker's current coordinates and name plus the type
            // chosen in the popup.
            myGeoPoint point = new myGeoPoint(mMarkerData.getLatitude(), mMarkerData.getLongitude());
            return AC2MarkerData.createNewACMarker(point,
                    mMarkerData.getName(),
                    mACSelectedType);
        }

        @Override
        protected void onPostExecute(AC2MarkerData marker) {
            // On success the AC data is announced as changed, a search broadcast points the map at
            // the new marker's id, and the marker's info is opened; a null result is only logged.
            if (marker != null) {
                sendACChanged();
                Log.d(TAG, "NewMarkerTest Created marker " + marker.getName());
                showPOISonMap(marker);
                AC2Manager.get().showACMarkerInfoById(marker.getId_(), false);
            } else {
                Log.d(TAG, "NewMarkerTest Unable to create marker ");
            }
        }
    }

    private void createACMarker() {
        createACMarkerTask lt = new createACMarkerTask();
        lt.execute();
    }

    public void showPOISonMap(AC2MarkerData marker) {
        Intent intent = new Intent("Gec_Event_POISSearch");
        // The search type 4 and the new marker's id are passed as extras of the search broadcast.
        intent.putExtra(String.valueOf("Gec_Message_PoisType"), 4);
        intent.putExtra(String.valueOf("Gec_Message_PoisID"), marker.getId_());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendACChanged() {
        Intent intent = new Intent("Gec_Event_ACChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Builds a maps URL with the marker as destination, using Double.toString, which always writes
     * a dot separator at full precision, and targets the Google Maps activity by class name; when
     * that app cannot handle it, the exception is caught and only logged.
     */
    private void openLocation(View v) {
        String lat = Double.toString(mMarkerData.getLatitude());
        String log = Double.toString(mMarkerData.getLongitude());
        String url = "http://maps.google.com/maps?&daddr=" + lat + "," + log;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.i("GoogleMapsIntent", "Can't handle this");
        }
    }
}
