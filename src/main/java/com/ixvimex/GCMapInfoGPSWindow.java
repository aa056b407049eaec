/*
 * Shows the quick-info popup for the GPS position marker, titled "GPS Position" with a coordinate
 * stamp from the user's preferences. Outside TerraMap the first button sets and activates the
 * anchor alarm at that position; in TerraMap it starts route editing there instead. The second
 * button adds a marker. As in the other map info windows, a Handler hides the marker 100 ms after
 * a close or action, and onOpen cancels any pending hide.
 */
package com.ixvimex;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager.AnchorAlarmMode;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.support.Utility;

public class GCMapInfoGPSWindow extends myAnnotationInfoWindow {
	private GCMapInfoMarker markerOverlay;
	private ImageButton mAnchor_ib;
	private ImageButton mInsertMarker_ib;
	private SharedPreferences mPrefs;
	private Handler mRemoveMapInfoHandler = new Handler();
	private Runnable mRemoveMapInfoRunnable = new Runnable() {
		@Override
		public void run() {
			if(markerOverlay != null) {
				markerOverlay.hide();
			}
		}
	};
	
	public GCMapInfoGPSWindow(int layoutResID, myMapView mapView) {
		super(layoutResID, mapView);
	}

	@Override
	public void onOpen(Object item) {
		// Cancels a hide left over from an earlier close, so the marker reopened now stays
		// visible.
		mRemoveMapInfoHandler.removeCallbacks(mRemoveMapInfoRunnable);
		markerOverlay = (GCMapInfoMarker)item;

		String coordstring = Utility.preferencesCoordinateStamp(markerOverlay.getToMeasurePosition().getLatitude(), markerOverlay.getToMeasurePosition().getLongitude());
		markerOverlay.setTitle("GPS Position");
		markerOverlay.setDescription(coordstring);
		
		super.onOpen(item, R.id.textViewQuickInfoMapObjectName, R.id.textViewQuickInfoMapObjectCoordinates);
		mAnchor_ib = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectMarker);
		// Outside TerraMap the first button becomes a tinted anchor that moves the anchor to the
		// GPS position.
		if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			mAnchor_ib.setImageResource(R.drawable.anchor);
			mAnchor_ib.setColorFilter(mView.getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
			mAnchor_ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In slave anchor mode the click is ignored and the window stays open.
					if (AnchorAlarmManager.get().anchorMode() != AnchorAlarmMode.AnchorAlarmModeSlave) {
						AnchorAlarmManager.get().setAnchor(markerOverlay.getPosition());
						// The alarm is activated only when it is off, so a click while it is
						// active just moves the anchor.
						if (!AnchorAlarmManager.get().anchorActive()) {
							AnchorAlarmManager.get().setAnchorActive(true);
						}
						close();
					}
				}
			});
		}
		else {
			// In TerraMap the button starts route editing from the GPS position, then hides and
			// closes.
			mAnchor_ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myGeoPoint pos = markerOverlay.getPosition();
					RouteManager.get().startEditing(pos);
					mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
					close();
				}
			});
		}
		mInsertMarker_ib = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectList);
        mInsertMarker_ib.setImageResource(R.drawable.marker_add);
        mInsertMarker_ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds a marker at the GPS position with true as the second argument and schedules
				// the hide, but does not call close().
				MarkerManager.get().addNewMarker(markerOverlay.getPosition(), true);
				mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
			}
		});
	}
	
	@Override
	public void onClose() {
		super.onClose();
		// Hides the marker 100 ms after the base close; the next onOpen cancels it.
		mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
	}
	
}
