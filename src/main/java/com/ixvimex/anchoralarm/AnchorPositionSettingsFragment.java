/*
 * Lets the user place the anchor from the last known fix. onCreateView presets the bearing from
 * the stored heading and shows the current position; only when a fix exists does it wire the
 * confirm button. Confirm parses both fields and projects the fix by that distance and bearing. It
 * then stores the result, refreshes any AnchorSettingsFragment in the same fragment manager, pops
 * this screen and broadcasts the settings change.
 */
package com.ixvimex.anchoralarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.Utility;

/**
 * Anchor position after the anchor has been dropped (popup code 14 of AnchorSettingsFragment): the
 * anchor lies at the given distance (chain out, in the depth unit: metres or feet) in the given
 * direction (true degrees, preset with the boat heading, as a boat at anchor points at it) from the
 * present position. Confirming stores it with AnchorAlarmManager.setAnchor and refreshes the
 * anchor settings screen underneath.
 */
public class AnchorPositionSettingsFragment extends Fragment {

    /**
     * The fix is taken once, when the view is built; confirm projects from this value, not from
     * any newer location.
     */
    private myGeoPoint mCurrentPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.anchor_position_settings, container, false);
        v.findViewById(R.id.ib_anchorposition_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        final EditText distance = (EditText) v.findViewById(R.id.et_anchorposition_distance);
        final EditText bearing = (EditText) v.findViewById(R.id.et_anchorposition_bearing);
        ((TextView) v.findViewById(R.id.tv_anchorposition_distanceunit)).setText(Utility.depthStringUnit());
        float heading = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getFloat("self_headingT", 0);
        // Rounding before taking modulo 360 keeps a heading of 359.6 from showing as 360: round
        // gives 360, and 360 % 360 is 0.
        bearing.setText(String.valueOf(Math.round(heading) % 360));

        mCurrentPosition = LocationUpdatesService.takeLastLocationGeoPoint();
        TextView current = (TextView) v.findViewById(R.id.tv_anchorposition_current);
        Button confirm = (Button) v.findViewById(R.id.bt_anchorposition_confirm);
        // Without a fix nothing can be projected, so confirm stays disabled and never gets a
        // listener.
        if (mCurrentPosition == null) {
            current.setText("- - -");
            confirm.setEnabled(false);
            return v;
        }
        current.setText(Utility.preferencesCoordinateStamp(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double meters, degrees;
                // field tracks the input being parsed, so the error lands on the one that failed:
                // it starts at distance and moves to bearing only after the distance has parsed.
                EditText field = distance;
                try {
                    // Commas become dots so a decimal comma parses, e.g. "12,5" becomes 12.5 in
                    // the depth unit before depthMeter converts it to metres.
                    meters = Utility.depthMeter(Float.parseFloat(distance.getText().toString().replace(',', '.')));
                    field = bearing;
                    degrees = Double.parseDouble(bearing.getText().toString().replace(',', '.'));
                } catch (NumberFormatException e) {
                    field.setError(getString(R.string.not_a_number));
                    return;
                }
                // destinationPoint gets metres and true degrees and starts from the fix saved when
                // the view was built.
                AnchorAlarmManager.get().setAnchor(mCurrentPosition.destinationPoint(meters, degrees));
                // The settings screen underneath is refreshed before the pop, so it already shows
                // the new anchor when it reappears.
                for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
                    if (f instanceof AnchorSettingsFragment) ((AnchorSettingsFragment) f).refreshCoordinate(true);
                }
                getActivity().getSupportFragmentManager().popBackStack();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("Gec_Event_AASettingsChanged"));
            }
        });
        return v;
    }
}
