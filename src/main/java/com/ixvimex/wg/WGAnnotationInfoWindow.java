/*
 * Fills the quick-info popup of a map marker and wires its two buttons. On open the base class
 * fills in the name and description. The route button then shows either an add-waypoint icon
 * tinted with the app's active color, while a route is being edited, or the plain route-start icon
 * with any earlier tint cleared, because the same button view is restyled on every open. The
 * marker's id and position are captured when the window opens, and each button acts through
 * RouteManager or WGManager and then closes the window.
 */
package com.ixvimex.wg;

import android.view.View;
import android.widget.ImageButton;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;
import com.ixvimex.RouteManager;

public class WGAnnotationInfoWindow extends myAnnotationInfoWindow
{
	private ImageButton mOpenInfoButton;
	private ImageButton mStartRoute_btn;
	
	
	public WGAnnotationInfoWindow(int layoutResId, myMapView mapView)
	{
		super(layoutResId, mapView);
	}

	@Override
	public void onOpen(Object item) 
	{
		super.onOpen(item, R.id.textViewQuickInfoACMarkerName, R.id.textViewQuickInfoACMarkerDescription);
		
		// The item is cast without a check, so it must be a WGMarker; any other object throws
		// ClassCastException here.
		WGMarker marker = (WGMarker)item; 
		final long id = marker.getWGMarkerData().getId_();
		final myGeoPoint position = marker.getPosition();
		
		//start route button
		mStartRoute_btn = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoACStartRoute);
		
		if (RouteManager.get().isEditing())
		{
			mStartRoute_btn.setImageResource(R.drawable.add_waypoint_icon);
			// The color is looked up by resource name at runtime rather than through a generated R
			// constant.
			int activeColor = mMapView.getContext().getResources().getIdentifier("active_color", "color", mMapView.getContext().getPackageName());
			mStartRoute_btn.setColorFilter(mMapView.getContext().getColor(activeColor));
		}
		else
		{
			mStartRoute_btn.clearColorFilter();
			mStartRoute_btn.setImageResource(R.drawable.route_start);
		}
		
		mStartRoute_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The icon differs between the two modes, but the click makes the same call with
				// the marker's position in both cases.
				RouteManager.get().startEditing(position);
				close();
			}
		});
		
		
		//MarkerInfo
		mOpenInfoButton = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoACMarkerInfo);

		mOpenInfoButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showWGMarkerInfoById(id);
				close();
			}
		});
	}

	private void showWGMarkerInfoById(long id)
	{
		WGManager.get().showWGMarkerInfoById(id, false);
	}
}
