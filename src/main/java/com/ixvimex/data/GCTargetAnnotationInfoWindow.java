/*
 * Popup shown when a moving-target marker on the map is tapped, reusing the tide quick-info layout
 * for its texts and two buttons. The info button sends the user, by target type, to the manager
 * that shows details for that target. The second button depends on the type: it toggles
 * highlighting for an AIS target, opens a chat for a Friend, and is hidden for a Sail250 tall
 * ship. Toggling an AIS highlight also sends a local broadcast so listeners can redraw the icon.
 */
package com.ixvimex.data;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.NMEA.AISTarget;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250TallShip;
import com.ixvimex.sail250.Sail250TallShipsManager;

public class GCTargetAnnotationInfoWindow extends myAnnotationInfoWindow {

    private ImageButton mOpenInfo_bt;
    private ImageButton mSetTarget_bt;


    public GCTargetAnnotationInfoWindow(int layoutResId, myMapView mapView) {
        super(layoutResId, mapView);
    }

    /**
     * @param item the target marker on which the popup is opened
     */
    @Override
    public void onOpen(Object item) {
        // The base class fills the title and description views, using the tide quick-info ids
        // because the layout is shared.
        super.onOpen(item, R.id.textViewQuickInfoTideName, R.id.textViewQuickInfoTideDescription);
        // The cast throws if the popup is opened on anything but a GCTargetMarker.
        final GCTargetMarker markerOverlay = (GCTargetMarker) item;
        mOpenInfo_bt = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoTideInfo);
        mOpenInfo_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTargetInfo(markerOverlay);
                close();
            }
        });

        mSetTarget_bt = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoTidePlay);
        // Made visible again on every open, since the tall-ship branch hides it. Targets of other
        // types pass through with the button visible, but no image or listener is set here.
        mSetTarget_bt.setVisibility(View.VISIBLE);
        final GCTargetObject target = markerOverlay.getTarget();
        if (target instanceof AISTarget) {
            // The icon shows the current state before any toggle: highlight_yes when already
            // highlighted.
            if (target.getIsHighlighted()) {
                mSetTarget_bt.setImageDrawable(mMapView.getContext().getDrawable(R.drawable.highlight_yes));
            }else {
                mSetTarget_bt.setImageDrawable(mMapView.getContext().getDrawable(R.drawable.highlight_no));
            }
            mSetTarget_bt.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mSetTarget_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeTarget(markerOverlay);
                    close();
                }
            });
        }else if (target instanceof Friend) {
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                mSetTarget_bt.setImageDrawable(mMapView.getContext().getDrawable(R.drawable.chat_terra));
            }else {
                mSetTarget_bt.setImageDrawable(mMapView.getContext().getDrawable(R.drawable.chat));
            }
            mSetTarget_bt.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mSetTarget_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a chat with this friend. The false and null arguments are passed
                    // through unchanged to FriendsManager.
                    FriendsManager.get().startChat((Friend) target, false, null);
                    close();
                }
            });
        }
        else if (target instanceof Sail250TallShip) {
            mSetTarget_bt.setVisibility(View.INVISIBLE);
        }

    }



    /**
     * Does nothing for a target that is none of the three handled types.
     */
    private void showTargetInfo(GCTargetMarker targetMarker) {
        GCTargetObject target = targetMarker.getTarget();
        if (target instanceof AISTarget) {
            AISManager.get().showTargetInfo((AISTarget)targetMarker.getTarget(), false);
        }else
        if (target instanceof Friend) {
            FriendsManager.get().showTargetInfo((Friend) targetMarker.getTarget(), false);
        }else
        if (target instanceof Sail250TallShip) {
            Sail250TallShipsManager.get().showTargetInfo((Sail250TallShip) targetMarker.getTarget(), false);
        }
    }

    private void changeTarget(GCTargetMarker targetMarker) {
        GCTargetObject target = targetMarker.getTarget();
        boolean isHigh = target.getIsHighlighted();
        // The highlight flag is flipped for any target type, but only an AIS target sends the
        // change notice.
        isHigh = !isHigh;
        target.setIsHighlighted(isHigh);
        if (target instanceof AISTarget) {
            sendActionHighlightedChanged();
        }
    }

    private void sendActionHighlightedChanged() {
        // The action string must match exactly what receivers register for. The broadcast stays
        // inside the app process.
        Intent intent = new Intent("Gec_Event_AISIconHighlightChanged");
        // Send a local broadcast using LocalBroadcastManager
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }



}
