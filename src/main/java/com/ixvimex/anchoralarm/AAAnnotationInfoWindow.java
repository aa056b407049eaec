/*
 * Builds the info window for the anchor marker. On open, the superclass fills the name and
 * description views, and then two buttons are wired up. Both buttons ask the AnchorAlarmManager
 * singleton for its mode and do nothing in slave mode. Otherwise, drag replaces the window with a
 * draggable anchor marker at the current anchor position, and stop deactivates the anchor; each
 * then closes the window.
 */
package com.ixvimex.anchoralarm;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;
import com.ixvimex.data.GCMapInfoAnchorMarker;

public class AAAnnotationInfoWindow extends myAnnotationInfoWindow {
    // Private
    private ImageButton mDrag_ib;
    private SharedPreferences mPrefs;
    private ImageButton mStopAlarm_ib;

    //
    // Constructor
    //
    public AAAnnotationInfoWindow(int layoutResId, myMapView mapView) {
        super(layoutResId, mapView);
    }

    //
    // onOpen
    //
    @Override
    public void onOpen(Object item) {
        // The two resource ids tell the superclass which text views get the anchor name and the
        // description.
        super.onOpen(item, R.id.tv_QuickInfoAnchorName,
                R.id.tv_InfoAnchorDescription);

        // Drag button
        mDrag_ib = (ImageButton) mView.findViewById(R.id.ib_QuickInfoAnchorDrag);
        mDrag_ib.setImageResource(R.drawable.anchor_drag);
        mDrag_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Management only when not in slave mode
                AnchorAlarmManager aam = AnchorAlarmManager.get();
                // In slave mode the click is ignored and the window stays open.
                if (aam.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                    // Drag anchor marker
                    GCMapInfoAnchorMarker dragAnchor = new GCMapInfoAnchorMarker(mMapView);
                    // The drag marker starts at the manager's current anchor position, not at this
                    // window's item, so dragging begins from where the manager holds the anchor.
                    dragAnchor.show(aam.anchorPos(), null);
                    // Close current Info-Window
                    close();
                }
            }
        });

        // Stop button
        mStopAlarm_ib = (ImageButton) mView.findViewById(R.id.ib_QuickInfoAnchorStop);
        mStopAlarm_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Management only when not in slave mode
                AnchorAlarmManager aam = AnchorAlarmManager.get();
                // This is the same slave-mode guard as the drag button, so a slave device cannot
                // switch off the anchor from here.
                if (aam.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                    // Reset anchor mode
                    aam.setAnchorActive(false);
                    // Close current Info-Window
                    close();
                }
            }
        });
    }
}
