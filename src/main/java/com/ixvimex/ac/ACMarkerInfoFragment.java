/*
 * Builds the info screen for one point. onCreate looks up the marker data once from an id.
 * onCreateView fills the views from that data and wires three buttons, each of which finishes the
 * host activity. When no data was found, only the back button is wired and the rest of the layout
 * keeps its default content.
 */
package com.ixvimex.ac;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.support.Utility;

/**
 * Info screen of one ActiveCaptain point (AC2Manager.showACMarkerInfoById): icon, name, kind and
 * fuel, position and the community text, with buttons to show it on the map or start a route to it.
 * Reads the id from its arguments or, failing those, from the host activity's extras.
 */
public class ACMarkerInfoFragment extends Fragment {
    public static final String EXTRA_MARKER_ID = "com.ixvimex.ACMarkerInfo.marker_id";

    private AC2MarkerData mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's extras are the fallback because ACMarkerInfoActivity creates this
        // fragment without arguments; with neither bundle, mData stays null.
        Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
        if (args != null) {
            // A missing id is passed on as -1.
            mData = AC2MarkerData.getACMarkerData(args.getLong(EXTRA_MARKER_ID, -1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ac_marker_info, container, false);
        v.findViewById(R.id.ib_acinfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // Returns before any use of mData; the back listener is set above this check so the screen
        // can still be left.
        if (mData == null) {
            return v;
        }
        ((ImageView) v.findViewById(R.id.iv_acinfo_icon)).setImageDrawable(mData.getMarkerIcon());
        ((TextView) v.findViewById(R.id.tv_acinfo_name)).setText(mData.getName());
        ((TextView) v.findViewById(R.id.tv_acinfo_type)).setText(mData.getMarkerDescription());
        ((TextView) v.findViewById(R.id.tv_acinfo_position)).setText(
                Utility.preferencesCoordinateStamp(mData.getPosition().getLatitude(), mData.getPosition().getLongitude()));
        ((TextView) v.findViewById(R.id.tv_acinfo_description)).setText(mData.getDescription());
        v.findViewById(R.id.ib_acinfo_showonmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The POI search broadcast and then the centring broadcast are sent, in that
                // order, before the activity closes.
                Intent intent = new Intent("Gec_Event_POISSearch");
                intent.putExtra("Gec_Message_PoisType", 4);
                intent.putExtra("Gec_Message_PoisID", mData.getId_());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Gec_Event_MapCenteredOnUserData"));
                getActivity().finish();
            }
        });
        v.findViewById(R.id.ib_acinfo_startroute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens route editing in RouteManager with this point's position, then closes this
                // screen.
                RouteManager.get().startEditing(mData.getPosition());
                getActivity().finish();
            }
        });
        return v;
    }
}
