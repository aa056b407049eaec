/*
 * Fills the info window of a tapped MapObject with its title, optional description and coordinates
 * formatted from preferences, and offers a button that starts route editing at that point. Tapping
 * the title or the coordinate line passes mMapObjectList in a Bundle to MapObjectListActivity
 * through the hosting MapActivity and closes the window. The marker button's icon and tint depend
 * on whether RouteManager is already editing, and its click closes the window before calling
 * startEditing. onOpen must run before any click, since it stores the coordinates the button
 * reads.
 */
package com.ixvimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;

import java.util.ArrayList;

public class NoObjectInfoWindow extends myInfoWindow {
    private Context mContext;
    MarkerManager mMarkerManager;
    private TextView mTitle;
    private TextView mDescription;
    private ImageButton mMarkerButton;
    private ImageButton mListButton;
    private SharedPreferences mPrefs;
    private ArrayList<MapObject> mMapObjectList;
    private myMapView mMapView;
    double mLatitude;
    double mLongitude;

    public NoObjectInfoWindow (int layoutResId, myMapView mapView) {
        super(layoutResId,mapView);
        mContext = mapView.getContext();
        // The context comes from the map view, so the window uses the context of the activity
        // hosting the map.
        mMarkerManager = MarkerManager.get(mContext,null);
        mMapView = mapView;
        mPrefs = mContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onOpen(Object item) {
        // The item must be a MapObject or this cast throws ClassCastException.
        MapObject mapObject = (MapObject)item;
        String title = mapObject.name;
        String address = mapObject.description;
        double m_lat = mapObject.coord.getLatitude();
        double m_long = mapObject.coord.getLongitude();

        this.mLatitude = m_lat;
        this.mLongitude = m_long;

        // With no name, the description becomes the title and is cleared so it is not shown twice;
        // name null and description "Harbour" gives the title "Harbour".
        if (title == null) {
            title = address;
            address = null;
        }

        mTitle = ((TextView) mView.findViewById(R.id.textViewQuickInfoMapObjectName));

        // Both parts are joined with " , ": name "Marina" and description "North pier" give
        // "Marina , North pier".
        if ((address != null) && (address.length() > 0)) {
            //concatena indirizzo e nome della località
            mTitle.setText(title + " " + "," + " " + address);
        } else {
            mTitle.setText(title);
        }

        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShowImageActivity();
            }
        });

        //scrive il sottotitolo
        String preferencesCoordinateStamp = Utility.preferencesCoordinateStamp(m_lat, m_long);
        ((TextView) mView.findViewById(R.id.textViewQuickInfoMapObjectCoordinates)).setText(preferencesCoordinateStamp);
        //scrive la descrizione e la rende uguale al sottotitolo
        mDescription = ((TextView) mView.findViewById(R.id.textViewQuickInfoMapObjectCoordinates));
        mDescription.setText(preferencesCoordinateStamp);

        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShowImageActivity();
            }
        });

        mMarkerButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectMarker);

        // While a route is being edited, the button adds a waypoint icon with the active tint;
        // otherwise it shows the route start icon with no tint.
        if (RouteManager.get().isEditing()) {

            int colorResID = mMapView.getContext().getResources().getIdentifier("active_color",  "color", mMapView.getContext().getPackageName());
            mMarkerButton.setColorFilter(mMapView.getContext().getColor(colorResID));
            mMarkerButton.setImageResource(R.drawable.add_waypoint_icon);

        } else {

            mMarkerButton.clearColorFilter();
            mMarkerButton.setImageResource(R.drawable.route_start);
        }

        mMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the coordinates saved in onOpen, then closes the window before route
                // editing starts.
                myGeoPoint point = new myGeoPoint(mLatitude, mLongitude);

                close();

                RouteManager.get().startEditing(point);

            }
        });
    }

    @Override
    public void onClose() {
    }

    private void startObjectListActivity(){
        //prepara il bundle
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("com.ixvimex.mapObjecList",this.mMapObjectList);

        //richiama l'activity con il fragment
        ((MapActivity)mMapView.getContext()).startMyActivity(mMapView.getContext(), MapObjectListActivity.class,MapObjectListFragment.class, false,mBundle,false);
    }
    /**
     * Opens the object list and then closes this window.
     */
    private void startShowImageActivity(){
        startObjectListActivity();
        close();

    }
    private void startSearchListActivity(){
    }

}
