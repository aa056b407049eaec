/*
 * Info window for a track overlay, with an empty title, a share button that shows the track info
 * through TrackManager and a trash button that deletes the track by id. A touch ending with
 * ACTION_UP anywhere on the window's root view closes it, and the listener consumes every touch
 * event.
 */
package com.ixvimex;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapView;

public class ObjectInfoWindow extends myInfoWindow {

    private TextView mTitle;
    private TextView mDescription;
    private ImageButton mShareButton;
    private ImageButton mTrashButton;



    public ObjectInfoWindow (int layoutResId, myMapView mapView) {super (layoutResId, mapView);

        // Returning true consumes every touch, so the window closes on finger-up and events do not
        // pass through to the map.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    close();
                }

                return true;
            }
        });

    }

    @Override
    public void onOpen(Object item) {

        // The item must be a TrackOverlay; its id is captured for the two listeners, which are
        // replaced each time onOpen runs.
        TrackOverlay overlay = (TrackOverlay) item;
        final long id = overlay.getTrackId();

        final TrackManager mTrackManager = TrackManager.get();

        ((TextView) mView.findViewById(R.id.objinfo_title)).setText("");

        mShareButton = ((ImageButton) mView.findViewById(R.id.shareButton));
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTrackManager.ShowTrackInfoById(id, null, false);
            }
        });

        mTrashButton = ((ImageButton) mView.findViewById(R.id.trashButton));
        mTrashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTrackManager.deleteTrackById(id);
            }
        });

    }

    @Override
    public void onClose() {

    }

}
