/*
 * Shows the quick-info popup for a saved marker and binds its two buttons. The first button starts
 * a route at the marker, or adds the marker as a stop while a route is being edited. In automatic
 * mode it also asks SmartRoutingManager to route from the previous last stop. The second button
 * calls showMarkerInfoById with the marker's id and false, then closes the window.
 */
package com.ixvimex;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.smartrouting.SmartRoutingManager;

public class GCMarkerInfoWindow extends myAnnotationInfoWindow {
	private ImageButton mTrashButton;
	private ImageButton mOpenInfoButton;
	
	public GCMarkerInfoWindow(int layoutResID, myMapView mapView) {
		super(layoutResID, mapView);
	}

	@Override
	public void onOpen(Object item) {
		super.onOpen(item, R.id.textViewQuickInfoMarkerName, R.id.textViewQuickInfoMarkerDescription);
		final GCMarker markerOverlay = (GCMarker)item;
		mOpenInfoButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerInfo);
		// While a route is edited, the button shows add-waypoint tinted with the color resource
		// named "active_color"; otherwise it shows route-start with the tint cleared.
		if (RouteManager.get().isEditing()) {
			mOpenInfoButton.setImageResource(R.drawable.add_waypoint_icon);
			int colorid = mMapView.getContext().getResources().getIdentifier("active_color","color",mMapView.getContext().getPackageName());
			mOpenInfoButton.setColorFilter(mMapView.getContext().getColor(colorid));
		}
		else {
			mOpenInfoButton.clearColorFilter();
			mOpenInfoButton.setImageResource(R.drawable.route_start);
		}
		mOpenInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!RouteManager.get().isEditing()){
					RouteManager.get().startEditing(markerOverlay);
				}
				else {
					// The previous last stop is read before the new one is added, e.g. with 3
					// stops index 2 is read, so routing runs from that stop to this marker.
					if (RouteManager.get().getCurrentRoute().getRouteStops().size() > 0 && RouteManager.get().isEditingModeAuto()) {
						int lastStop = RouteManager.get().getCurrentRoute().getRouteStops().size();
						myGeoPoint gpspos = RouteManager.get().getCurrentRoute().getRouteStops().get(lastStop - 1).getPosition();
						RouteManager.get().addRouteStop(markerOverlay, true);
						SmartRoutingManager mSmartRouting = SmartRoutingManager.get(mMapView.getContext(), mMapView);
						mSmartRouting.setRouteListener(RouteManager.get());
						// In this branch automatic mode is on, so the third argument is always
						// false; RouteManager is set as listener to receive the computed route.
						mSmartRouting.calculateRoute(gpspos, markerOverlay.getPosition(), !RouteManager.get().isEditingModeAuto());
					}
					else {
						// Manual mode, or a route with no stops yet, just appends the marker as a
						// stop with false.
						RouteManager.get().addRouteStop(markerOverlay, false);
					}
				}
				close();
			}
		});
		mTrashButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerDelete);
		mTrashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks the marker up again by its stored id and passes false to
				// showMarkerInfoById before closing the window.
				long markerID = markerOverlay.getMarkerData().getId();
				MarkerManager.get().showMarkerInfoById(markerID, false);
				close();
			}
		});
	}
	
}
