/*
 * Shows a quick-info popup for a tide or current station marker on the map. When the popup opens,
 * it refreshes the marker's description with the current tide string and wires two buttons in the
 * inflated layout. It then lets the base window fill in the name and description text views. One
 * button opens the station's tide info through the shared manager, and the other sends a local
 * broadcast that asks for a simulation; each button then closes the popup.
 */
package com.ixvimex.tide;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;

public class TCStationInfoWindow extends myAnnotationInfoWindow {
	
	private ImageButton mOpenInfoButton;
	private ImageButton mPlaySimulation;
	
	public TCStationInfoWindow(int layoutResId, myMapView mapView) {
		super(layoutResId, mapView);
	}

	@Override
	public void onOpen(Object item) {
		// The item must be a TCStationMarker; any other type throws a ClassCastException here.
		final TCStationMarker stationOverlay = (TCStationMarker)item;
		
		stationOverlay.setDescription(writeDescriptionString(stationOverlay));
		
		// -- button
		mOpenInfoButton = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoTideInfo);
		mOpenInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTideInfo(stationOverlay);
				TCStationInfoWindow.this.close();
			}
		});
		
		mPlaySimulation = (ImageButton)mView.findViewById(R.id.imageButtonQuickInfoTidePlay);
		mPlaySimulation.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startTideSimulation();
						TCStationInfoWindow.this.close();
					}
				}
		);

		super.onOpen(item, R.id.textViewQuickInfoTideName, R.id.textViewQuickInfoTideDescription);
		
	}

	private void showTideInfo(TCStationMarker stationOverlay) {
		TCManager.get().showTideInfoById(stationOverlay.getTCStationData().getStation().getId(), false);
	}

	private void startTideSimulation() {
		// Only receivers registered with LocalBroadcastManager in this process get this event, and
		// the intent carries no station data.
		Intent intent = new Intent("Gec_Event_TCStartSimulation");
		LocalBroadcastManager.getInstance(mMapView.getContext()).sendBroadcast(intent);
	}

	private String writeDescriptionString(TCStationMarker stationOverlay) {
		return TCManager.get().getTideString(stationOverlay.getTCStationData().getStationData().prediction);
	}
}
