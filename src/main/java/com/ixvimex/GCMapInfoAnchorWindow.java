/*
 * Info window for the anchor marker on the map. On open it cancels any pending hide, then labels
 * the marker with the anchor-position title and the formatted coordinates of the position to
 * measure. The drag button sets the anchor alarm at the marker's position, then hides the marker
 * and closes the window. On close, the marker is hidden 100 ms later unless the window is reopened
 * first.
 */
package com.ixvimex;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.data.GCMapInfoAnchorMarker;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.support.Utility;

public class GCMapInfoAnchorWindow extends myAnnotationInfoWindow {

    /**
     * Holds the marker last opened; the delayed hide acts on whatever marker this field holds when
     * it runs.
     */
    private GCMapInfoMarker markerOverlay;

    private SharedPreferences mPrefs;

    private ImageButton mDrag_ib;
    private ImageButton mStopAlarm_ib;

    public GCMapInfoAnchorWindow(int layoutResId, myMapView mapView) {
        super(layoutResId, mapView);
    }


    private Handler mRemoveMapInfoHandler = new Handler();
    private Runnable mRemoveMapInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (markerOverlay != null)
                markerOverlay.hide();

        }
    };

    @Override
    public void onOpen(Object item) {

        // Reopening within 100 ms of a close cancels the pending hide, so the marker stays
        // visible.
        mRemoveMapInfoHandler.removeCallbacks(mRemoveMapInfoRunnable);

        // The item must be an anchor marker, or this cast throws.
        markerOverlay = (GCMapInfoAnchorMarker) item;

        String coordstr = Utility.preferencesCoordinateStamp(markerOverlay.getToMeasurePosition().getLatitude(), markerOverlay.getToMeasurePosition().getLongitude());
        markerOverlay.setTitle(mMapView.getContext().getResources().getString(R.string.posizione_ancora));
        markerOverlay.setDescription(coordstr);
        super.onOpen(item, R.id.tv_QuickInfoAnchorName, R.id.tv_InfoAnchorDescription);

        // The buttons are looked up only after the base class has been handed the item and text
        // view ids.
        mDrag_ib = (ImageButton) mView.findViewById(R.id.ib_QuickInfoAnchorDrag);
        mDrag_ib.setImageResource(R.drawable.anchor);
        mDrag_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alarm is anchored at the marker's own position, not at the measured position
                // shown in the description.
                AnchorAlarmManager.get().setAnchor(markerOverlay.getPosition());
                if (markerOverlay != null)
                    markerOverlay.hide();
                close();

            }
        });

        mStopAlarm_ib = (ImageButton) mView.findViewById(R.id.ib_QuickInfoAnchorStop);
        // The stop button is always hidden in this window.
        mStopAlarm_ib.setVisibility(View.GONE);


    }

    @Override
    public void onClose() {
        super.onClose();

        mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
    }

}
