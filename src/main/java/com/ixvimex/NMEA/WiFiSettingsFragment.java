/*
 * Shows the saved NMEA data connections as a scrollable list and lets the user edit them.
 * ConnectionServer supplies the list, and each row shows the connection's status and one switch
 * per data type it carries, with checkboxes for the sources of that data. Toggling a switch or
 * checkbox changes the DataElem objects held in that list directly, and onPause asks
 * ConnectionServer to store them. A local broadcast tells the list to redraw. GPS changes also
 * write two preference flags and broadcast a GPS restart request. Closing the screen broadcasts a
 * menu-closed event.
 */
package com.ixvimex.NMEA;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drawn inside the activity's fragment container and closed through the activity's support
 * fragment manager, so it needs a FragmentActivity host whose layout has R.id.fragmentContainer.
 */
public class WiFiSettingsFragment extends Fragment {
    private static final String TAG = "WiFiSettingsFragment";
    //Used to store the row layout of connections

    private RecyclerView mConnections_rv;
    /**
     * Created in onCreateView and then redrawn by onResume and by the broadcast receiver, so those
     * paths rely on the view having been created first.
     */
    private RecyclerView.Adapter mConnectionsAdapter;
    private RecyclerView.LayoutManager mConnections_lm;

    private SharedPreferences mPrefs;


    private ImageButton mBack_ib;
    private Button mAdd_ib;


    /**
     * The same list object is given to the adapter, so getItemCount and onBindViewHolder read one
     * shared list and see any change ConnectionServer makes to it.
     */
    private ArrayList<DataConnection> mConnections;

    /**
     * getIdentifier looks the color up by name at run time and returns 0 when no such resource
     * exists.
     */
    private int mColorButtonsResID;

    /**
     * Maps each localized depth label back to the raw source string it came from.
     * translateDepthSource fills it whenever it translates a source, and untraslateDepthSource
     * reads it when a checkbox label must be stored as a source.
     */
    private HashMap<String,String> mDepthSourceTranslation;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences file holds the externaldata_gpson and externaldata_gpsdialog flags
        // that the GPS switch and its dialog write.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mDepthSourceTranslation = new HashMap<>();
        // The receiver for connection changes is registered right after this line in onCreate, not
        // in onCreateView, so it stays live until onDestroy even while the view is torn down and
        // rebuilt.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        /*
         * Listen for connection status change
         */
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsChanged"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.connections_list, container, false);


        mBack_ib = (ImageButton) v.findViewById(R.id.ib_connlist_back);
        // Back closes only this screen and pops the back stack; it never finishes the activity.
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        mAdd_ib = (Button) v.findViewById(R.id.ib_connlist_add);
        // Opening the editor needs one of the two purchases. Without either, the feature name is
        // stored on the activity's intent before the info screen starts, so that screen can read
        // which feature was asked for.
        mAdd_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check if   new connection is possible
                if (!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased()) {
                    //Show Master Info
                    getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "nmea");
                    GlobalSettingsFragment.startMasterInfo(getActivity());
                } else {
                    // -1 tells the editor that no existing connection is being edited.
                    addConnection(v, -1);
                }
            }
        });


        /*
         *  Create the connection table list recyclerview
         */
        mConnections_rv = (RecyclerView) v.findViewById(R.id.rv_connlist);
        mConnections_lm = new LinearLayoutManager(getActivity());
        mConnections_rv.setLayoutManager((LinearLayoutManager) mConnections_lm);

        // The fragment keeps a reference to the server's list rather than a copy.
        mConnections = ConnectionServer.get(getActivity()).getConnections();

        mConnectionsAdapter = new ConnectionAdapter(mConnections);
        mConnections_rv.setAdapter((ConnectionAdapter) mConnectionsAdapter);

        return v;

    }

    /**
     * The index travels as an extra on the hosting activity's intent, which the editor fragment
     * opened next shares with this one. The View argument is not read.
     */
    private void addConnection(View v, int position) {
        getActivity().getIntent().putExtra("ConnectionIndex", position);
        addWiFiConnection();
    }



    private void closeMyFragment(boolean killActivity) {
        FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
        // The fragment is removed explicitly before the back stack is popped or the activity is
        // finished, and the menu-closed broadcast is sent in every case.
        tr.remove(this).commit();
        if (killActivity)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
        sendMainMenuClosedAction();
    }


    /**
     * Uses the application context, so the broadcast can still be sent after the fragment has been
     * removed.
     */
    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_wificonnectionsmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Sends the same action this fragment listens for, so any listening screen, this one included,
     * would redraw its connection list.
     */
    private void sendConnectionsChangeMessages() {
        Intent intent = new Intent("Gec_Event_ExternalConnectionsChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }



    /**
     * A public hook for the host activity to forward the back key; it behaves the same as the
     * on-screen back button.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }


    @Override
    public void onPause() {
        // Switches and checkboxes change DataElem objects in place, so this is the point where
        // their new states are written out.
        ConnectionServer.get().storeConnections();
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row so that status changes made while the fragment was paused show up when
        // it comes back.
        mConnectionsAdapter.notifyDataSetChanged();
    }

    //**********************************************************************
    // Handler for received Intents
    //**********************************************************************
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Gec_Event_ExternalConnectionsChanged":
                    // A full redraw, because the broadcast does not say which connection changed.
                    mConnectionsAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it the receiver would outlive the
        // fragment and touch an adapter with no view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts a restart request after any change to GPS use, so the part of the app that reads
     * GPS can switch between the device and the external source.
     */
    private void askGPSrestart() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ExternalConnectionsRestartGPS");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Opens the WiFi connection editor
     */
    public void addWiFiConnection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        WiFiConnectionFragment conn_frag = new WiFiConnectionFragment();
        // The editor is added on top of this fragment, not swapped in, and goes on the back stack
        // under the name WiFiConnection so that back returns here.
        fm.beginTransaction().add(R.id.fragmentContainer, conn_frag).addToBackStack("WiFiConnection").commit();
    }



    /******************************************************************************
     * Adapter for our recyclerview
     ******************************************************************************/
    private class ConnectionAdapter extends RecyclerView.Adapter<ConnectionAdapter.ConnectionViewHolder> {

        /**
         * Holds the list given by the fragment, which is the server's own list, so edits elsewhere
         * appear after a redraw.
         */
        ArrayList<DataConnection> connectionsList;


        public ConnectionAdapter( ArrayList<DataConnection> list){
            connectionsList = list;
        }

        @Override
        public @NonNull ConnectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated without any view lookups. Each bind finds its views again through
            // findViewById, so recycled rows always point at the current layout.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.connection_table, parent, false);
            return new ConnectionViewHolder(row);
        }

        /**
         * Draws one row in three stages: the name and status text, then all data sections hidden,
         * then only the sections for data types this connection carries shown again. Because rows
         * are recycled, every view a bind can show is reset first, so nothing from a previous
         * connection is left behind.
         */
        @Override
        public void onBindViewHolder(@NonNull ConnectionViewHolder holder, final int position) {
            TextView connctionName;
            TextView connectionStatus;
            TextView dataStatus;
            LinearLayout active_data_connections;
            LinearLayout compass_data_connections;
            LinearLayout wind_data_connections;
            LinearLayout depth_data_connections;
            LinearLayout gps_data_connections;
            LinearLayout ais_data_connections;
            LinearLayout separator_ais;
            LinearLayout separator_depth;
            LinearLayout separator_heading;
            LinearLayout separator_wind;

            ImageButton ibAddConnection;


            DataConnection connection = connectionsList.get(position);
            // A null slot in the list leaves the recycled row exactly as it was last drawn.
            if (connection == null) return;

            LinearLayout header = holder.itemView.findViewById(R.id.ll_headerconnection);
            connctionName = holder.itemView.findViewById(R.id.connection_name_tv);;
            connectionStatus = holder.itemView.findViewById(R.id.connection_status_tv);;
            dataStatus = holder.itemView.findViewById(R.id.data_status_tv);

            ibAddConnection =  holder.itemView.findViewById(R.id.ib_connectiondata);


            // Tapping the header and tapping the edit button do the same thing. Each looks the
            // connection up in the server's current list, where indexOf gives -1 if it is gone, so
            // the editor would treat it as a new connection.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataConnection connection = connectionsList.get(position);
                    int index = ConnectionServer.get(getActivity()).getConnections().indexOf(connectionsList.get(position));
                    addConnection(v, index);
                }
            });

            ibAddConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataConnection connection = connectionsList.get(position);
                    int index = ConnectionServer.get(getActivity()).getConnections().indexOf(connectionsList.get(position));
                    addConnection(v, index);
                }
            });

            /*
             * show the connection status
             */
            connctionName.setText(connection.getServerName());
            // A disabled connection always reads as inactive with blank data text, whatever its
            // internal status is.
            if (connection.isEnabled()) {
                // Connection state and data flow are shown apart. For example, Connected shows
                // active in the active color with "not receiving" in red, while only Receiving
                // turns both lines to the active color.
                switch (connection.getStatus()) {
                    case  NotStarted:
                        connectionStatus.setText(R.string.connstatus_notstarted );
                        dataStatus.setText(" ");
                        connectionStatus.setTextColor(getResources().getColor(R.color.dark_gray_transparent2, null));
                        break;
                    case Connected:
                        connectionStatus.setText(R.string.connstatus_active );
                        dataStatus.setText(R.string.connstatus_notreceiving);
                        connectionStatus.setTextColor(getResources().getColor(R.color.switchThumbBgActive, null));
                        dataStatus.setTextColor(getResources().getColor(R.color.rosso_scritte_altitudine, null));
                        break;
                    case Receiving:
                        connectionStatus.setText(R.string.connstatus_active );
                        dataStatus.setText(R.string.connstatus_receiving);
                        connectionStatus.setTextColor(getResources().getColor(R.color.switchThumbBgActive, null));
                        dataStatus.setTextColor(getResources().getColor(R.color.switchThumbBgActive, null));
                        break;
                    case Disconnected:
                        connectionStatus.setText(R.string.connstatus_active );
                        dataStatus.setText(R.string.connstatus_disconnected);
                        connectionStatus.setTextColor(getResources().getColor(R.color.switchThumbBgActive, null));
                        dataStatus.setTextColor(getResources().getColor(R.color.rosso_scritte_altitudine, null));
                        break;
                }
            }
            else {
                // The data text is set to a space and not left empty. Its color is not changed
                // here, so it keeps whatever color the recycled row last had.
                connectionStatus.setText(R.string.connstatus_inactive);
                dataStatus.setText(" ");
                connectionStatus.setTextColor(getResources().getColor(R.color.dark_gray_transparent2, null));
            }

            active_data_connections = holder.itemView.findViewById(R.id.active_data_connections_ll);
            compass_data_connections = holder.itemView.findViewById(R.id.compass_data_connections_ll);
            wind_data_connections = holder.itemView.findViewById(R.id.wind_data_connections_ll);
            depth_data_connections = holder.itemView.findViewById(R.id.depth_data_connections_ll);
            gps_data_connections = holder.itemView.findViewById(R.id.gps_data_connections_ll);
            ais_data_connections = holder.itemView.findViewById(R.id.ais_data_connections_ll);
            separator_depth = holder.itemView.findViewById(R.id.separator_depth);
            separator_ais = holder.itemView.findViewById(R.id.separator_ais);
            separator_wind = holder.itemView.findViewById(R.id.separator_wind);
            separator_heading = holder.itemView.findViewById(R.id.separator_heading);




            // Every section and separator is hidden on each bind. The loop below shows again only
            // those whose type appears among this connection's elements.
            active_data_connections.setVisibility(View.GONE);
            compass_data_connections.setVisibility(View.GONE);
            wind_data_connections.setVisibility(View.GONE);
            depth_data_connections.setVisibility(View.GONE);
            gps_data_connections.setVisibility(View.GONE);
            ais_data_connections.setVisibility(View.GONE);
            separator_depth.setVisibility(View.GONE);
            separator_heading.setVisibility(View.GONE);
            separator_ais.setVisibility(View.GONE);
            separator_wind.setVisibility(View.GONE);

            Log.v(TAG, "Status connection:" + connection.getStatus().toString());
            // A connection that has not started shows no data sections at all, even if it has
            // elements.
            if ( (connection.getStatus() != DataConnection.ConnStatus.NotStarted)) {
                ArrayList<DataElem> listaElementi = connection.getDataElements();
                if (listaElementi.size() > 0 ) {
                    active_data_connections.setVisibility(View.VISIBLE);

                    ArrayList<DataElem> listaElems;
                    // The loop runs over a snapshot, so it is not affected by later additions to
                    // or removals from the connection's own element list.
                    listaElems =new ArrayList<DataElem>(listaElementi);
                    for (final DataElem element: listaElems)
                    {
                        // Each known type has one fixed section in the row layout, so if a
                        // connection had two elements of the same type the later one would redraw
                        // that section. GPS is the only section with no separator.
                        switch (element.getType()) {
                            case Heading_Data: {
                                separator_heading.setVisibility(View.VISIBLE);
                                compass_data_connections.setVisibility(View.VISIBLE);
                                final TableLayout compassSources_tl = holder.itemView.findViewById(R.id.compass_source_ll);
                                // Removes the checkboxes left from earlier binds. addSourceWidget
                                // also skips labels already present, but only within one table.
                                compassSources_tl.removeAllViews();
                                compassSources_tl.setVisibility(View.GONE);
                                final Switch s = holder.itemView.findViewById(R.id.compass_sw);
                                // The recycled switch may still carry the listener from a previous
                                // binding. Clearing it first stops setChecked below from firing
                                // that listener, which would change another element's status.
                                s.setOnCheckedChangeListener(null);
                                s.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                                s.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                                // Only Data_Enabled counts as on. Disabled and pending GPS
                                // confirmation both show the switch off.
                                s.setChecked((element.getStatus() == DataElem.DataStatus.Data_Enabled) ? true : false);
                                // Turning the switch on enables the element and builds its source
                                // checkboxes. Turning it off only hides the table and disables the
                                // element; selected sources are kept.
                                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            compassSources_tl.setVisibility(View.VISIBLE);
                                            element.setStatus(DataElem.DataStatus.Data_Enabled);
                                            addSourceWidget(compassSources_tl, element);
                                        } else {
                                            compassSources_tl.setVisibility(View.GONE);
                                            element.setStatus(DataElem.DataStatus.Data_Disabled);

                                        }
                                    }
                                });
                                // Builds the source list for a switch that is already on, since
                                // setChecked above ran with no listener attached.
                                if (s.isChecked()) {
                                    compassSources_tl.setVisibility(View.VISIBLE);
                                    addSourceWidget(compassSources_tl, element);
                                }
                                break;
                            }
                            case Wind_Data: {
                                separator_wind.setVisibility(View.VISIBLE);
                                wind_data_connections.setVisibility(View.VISIBLE);
                                // Wind, depth and AIS follow the same steps as heading. The only
                                // difference is that they build the source checkboxes before
                                // setting the status when the switch is turned on.
                                final TableLayout windSources_tl = holder.itemView.findViewById(R.id.wind_source_ll);
                                windSources_tl.removeAllViews();
                                windSources_tl.setVisibility(View.GONE);
                                Log.v(TAG, "Refresh wind data" + connection.getStatus().toString());
                                Switch s = (Switch) holder.itemView.findViewById(R.id.wind_sw);
                                s.setOnCheckedChangeListener(null);
                                s.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                                s.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                                s.setChecked((element.getStatus() == DataElem.DataStatus.Data_Enabled) ? true : false);
                                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            windSources_tl.setVisibility(View.VISIBLE);
                                            addSourceWidget(windSources_tl, element);
                                            element.setStatus(DataElem.DataStatus.Data_Enabled);
                                        } else {
                                            windSources_tl.setVisibility(View.GONE);
                                            element.setStatus(DataElem.DataStatus.Data_Disabled);
                                        }
                                    }
                                });
                                if (s.isChecked()) {
                                    windSources_tl.setVisibility(View.VISIBLE);
                                    addSourceWidget(windSources_tl, element);
                                    Log.v(TAG, "Refresh wind data source" + connection.getStatus().toString());
                                }
                                break;
                            }
                            // Depth sources are shown with localized labels, so every lookup by
                            // label in the helpers below translates the raw source first.
                            case Depth_Data: {
                                separator_depth.setVisibility(View.VISIBLE);
                                depth_data_connections.setVisibility(View.VISIBLE);
                                final TableLayout depthSources_tl = holder.itemView.findViewById(R.id.depth_source_ll);
                                depthSources_tl.removeAllViews();
                                depthSources_tl.setVisibility(View.GONE);
                                Switch s = (Switch) holder.itemView.findViewById(R.id.depth_sw);
                                s.setOnCheckedChangeListener(null);
                                s.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                                s.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                                s.setChecked((element.getStatus() == DataElem.DataStatus.Data_Enabled) ? true : false);
                                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            depthSources_tl.setVisibility(View.VISIBLE);
                                            addSourceWidget(depthSources_tl, element);
                                            element.setStatus(DataElem.DataStatus.Data_Enabled);
                                        } else {
                                            depthSources_tl.setVisibility(View.GONE);
                                            element.setStatus(DataElem.DataStatus.Data_Disabled);

                                        }
                                    }
                                });
                                if (s.isChecked()) {
                                    depthSources_tl.setVisibility(View.VISIBLE);
                                    addSourceWidget(depthSources_tl, element);
                                }
                                break;
                            }
                            // GPS differs from the other types: turning it on needs the user to
                            // confirm in a dialog, and both outcomes change shared preferences and
                            // request a GPS restart.
                            case GPS_Data: {
                                gps_data_connections.setVisibility(View.VISIBLE);
                                final TableLayout gpsSources_tl = holder.itemView.findViewById(R.id.gps_source_ll);
                                gpsSources_tl.removeAllViews();
                                gpsSources_tl.setVisibility(View.GONE);
                                final Switch gps_sw = (Switch) holder.itemView.findViewById(R.id.gps_sw);
                                gps_sw.setOnCheckedChangeListener(null);
                                gps_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                                gps_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                                // While the confirmation dialog is open, the element is in
                                // Data_ToBeConfirmed, so a redraw at that moment shows this switch
                                // off.
                                gps_sw.setChecked((element.getStatus() == DataElem.DataStatus.Data_Enabled) ? true : false);

                                gps_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            // The element waits in a pending state. Only the
                                            // dialog's confirm button enables it and shows the
                                            // sources.
                                            element.setStatus(DataElem.DataStatus.Data_ToBeConfirmed);
                                            askGPSConfirmation(gps_sw, gpsSources_tl, element);

                                        } else {
                                            gpsSources_tl.setVisibility(View.GONE);
                                            element.setStatus(DataElem.DataStatus.Data_Disabled);
                                            // Turning GPS off needs no confirmation: the flag is
                                            // cleared and the restart is requested at once.
                                            mPrefs.edit().putBoolean("externaldata_gpson", false).apply();
                                            askGPSrestart();
                                        }
                                    }
                                });
                                if (gps_sw.isChecked()) {
                                    gpsSources_tl.setVisibility(View.VISIBLE);
                                    addSourceWidget(gpsSources_tl, element);
                                }
                                break;
                            }
                            // AIS is the one type whose sources allow several selections at once;
                            // see the checkbox listener in addSourceWidget.
                            case AIS_Data: {
                                separator_ais.setVisibility(View.VISIBLE);
                                ais_data_connections.setVisibility(View.VISIBLE);
                                final TableLayout aisSources_tl = holder.itemView.findViewById(R.id.ais_source_ll);
                                aisSources_tl.removeAllViews();
                                aisSources_tl.setVisibility(View.GONE);
                                Switch s = (Switch) holder.itemView.findViewById(R.id.ais_sw);
                                s.setOnCheckedChangeListener(null);
                                s.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                                s.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                                s.setChecked((element.getStatus() == DataElem.DataStatus.Data_Enabled) ? true : false);
                                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            aisSources_tl.setVisibility(View.VISIBLE);
                                            addSourceWidget(aisSources_tl, element);
                                            element.setStatus(DataElem.DataStatus.Data_Enabled);
                                        } else {
                                            aisSources_tl.setVisibility(View.GONE);
                                            element.setStatus(DataElem.DataStatus.Data_Disabled);
                                        }
                                    }
                                });
                                if (s.isChecked()) {
                                    aisSources_tl.setVisibility(View.VISIBLE);
                                    addSourceWidget(aisSources_tl, element);
                                }
                                break;
                            }
                        }
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            // Reads the fragment's list, which is the same object the adapter was built with.
            return mConnections.size();
        }

        /* ********************************************************************************************
        private methods
         */
        private void addSourceWidget(TableLayout Sources_tl, final DataElem dataElement) {
            // Adds one checkbox per non-null source not already shown in the table, and for
            // sources already shown only refreshes their text color. Calling it again on the same
            // table adds nothing twice, which the switch listeners rely on when they call it after
            // a bind has already filled the table.
            ArrayList<String> listaSources = dataElement.getListOfSources();
            for (String source : listaSources) {
                String translatedSource = null;
                // The translation also records the label in the map, so a later untranslate of
                // that checkbox's text can find the raw source.
                if (source != null && dataElement.getType() == DataElem.DataType.Depth_Data)
                    translatedSource = translateDepthSource(source);
                if (source != null && (!sourcePresent(source, Sources_tl, dataElement))) {
                    final CheckBox cBox  = new CheckBox(getActivity());
                    if (dataElement.getType() == DataElem.DataType.Depth_Data) {
                        cBox.setText(translatedSource);
                    }
                    else
                        cBox.setText(source);
                    // Green or gray reflects whether the element as a whole is receiving, not that
                    // one source, so all boxes in a table share the same color.
                    if (dataElement.isReceving())
                        cBox.setTextColor(getResources().getColor(R.color.green, null));
                    else
                        cBox.setTextColor(getResources().getColor(R.color.gray_text, null));
                    cBox.setTypeface(getResources().getFont(R.font.montserrat_medium));
                    cBox.setPadding(10,1,1,1);
                    // Checked before the listener is attached, so this initial state does not
                    // trigger a selection change.
                    if (dataElement.isSourceSelected(source)) {
                        cBox.setChecked(true);
                    }
                    cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Ignores changes made in code, such as refreshCeckbox unchecking the
                            // other boxes, so only a direct tap changes the selection.
                            if (!buttonView.isPressed()) return;
                            // AIS keeps a set of selected sources, each added or removed by its
                            // label. The other types keep a single selected source.
                            if (dataElement.getType() == DataElem.DataType.AIS_Data) {
                                if (isChecked) {
                                    buttonView.setChecked(true);
                                    dataElement.addSelectedSource(buttonView.getText().toString());
                                }
                                else {
                                    buttonView.setChecked(false);
                                    dataElement.removeSelectedSource(buttonView.getText().toString());
                                }
                            }
                            else {
                                // For single-choice types the box is set back to checked when
                                // unchecked, so a tap cannot leave the element with no selected
                                // source.
                                if (!isChecked)
                                    buttonView.setChecked(true);
                                else {
                                    if (dataElement.getType() == DataElem.DataType.Depth_Data) {
                                        // Depth labels are localized, so the label is mapped back
                                        // to the raw source before it is stored. For example, a
                                        // label made from "BELOWKEEL" is stored as "BELOWKEEL".
                                        dataElement.setSelectedSource(untraslateDepthSource(buttonView.getText().toString()));
                                    }
                                    else
                                        dataElement.setSelectedSource(buttonView.getText().toString());
                                    // Unchecks every other box so that only the chosen source
                                    // stays checked.
                                    refreshCeckbox(buttonView.getText().toString(), Sources_tl, dataElement);

                                }
                            }
                        }
                    });
                    Sources_tl.addView(cBox);
                }
                else
                {
                    // The source is already shown, so only its color is brought up to date.
                    if (source != null)
                        refreshSource(source, Sources_tl, dataElement);
                }
            }
        }

        /**
         * Finds the checkbox whose label matches the source and recolors it to match the element's
         * receiving state. Depth sources are translated first, because labels hold translated
         * text.
         */
        private void refreshSource(String source, TableLayout sources_tl, final DataElem dataElement) {
            if (dataElement.getType() == DataElem.DataType.Depth_Data)
                source = translateDepthSource(source);
            int childCount = sources_tl.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CheckBox cb = (CheckBox) sources_tl.getChildAt(i);
                if (cb.getText().toString().equals(source)) {
                    if (dataElement.isReceving())
                        cb.setTextColor(getResources().getColor(R.color.green, null));
                    else
                        cb.setTextColor(getResources().getColor(R.color.gray_text, null));

                }
            }
        }

        /************************************************************************************************
         * Translate depth Values
         */
        private String translateDepthSource(String source) {
           // Replaces a known depth token in the raw source with its localized text and records
           // that pair in the map for untranslating later. Each check works on the raw source, so
           // if several tokens appear only the last replacement is returned. A source with no
           // token comes back unchanged and is not recorded.
           String translatedSource = null;
           if (source.contains("BELOWTRANSDUCER")) {
               translatedSource = source.replace("BELOWTRANSDUCER", getString(R.string.connection_edit_belowtransducer));
               mDepthSourceTranslation.put(translatedSource, source);
           }
           if (source.contains("BELOWKEEL")) {
                translatedSource = source.replace("BELOWKEEL", getString(R.string.connection_edit_belowkeel));
                mDepthSourceTranslation.put(translatedSource, source);
            }
           if (source.contains("BELOWSURFACE")) {
               translatedSource = source.replace("BELOWSURFACE", getString(R.string.connection_edit_belowsurface));
               mDepthSourceTranslation.put(translatedSource, source);
            }
           // Without a match the raw string is itself the label. untraslateDepthSource then finds
           // no entry and returns the same string.
           if (translatedSource != null) return translatedSource;
           return source;
        }

        private String untraslateDepthSource(String targetSource) {
            // Reverses translateDepthSource. Only labels that were translated earlier are in the
            // map, and any other text is returned as it is.
            if (mDepthSourceTranslation != null && !mDepthSourceTranslation.isEmpty() && mDepthSourceTranslation.containsKey(targetSource)) {
                return mDepthSourceTranslation.get(targetSource);
            }
            else
                return targetSource;
        }

        /**************************************************************************************
         * Dialog to ask for confirming GPS Disabling
         */

        private void askGPSConfirmation(final Switch gps_sw, final TableLayout gpsSources_tl, final DataElem element) {
            // The dialog cannot be dismissed with back or an outside tap, so the pending GPS state
            // always ends in one of the two branches.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.disabling_gps_warning)
                    .setTitle(R.string.disabling_gps_title);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming does what the other switches do on enable, then sets the GPS-on
                    // flag, clears the dialog-showing flag and requests a restart.
                    gpsSources_tl.setVisibility(View.VISIBLE);
                    addSourceWidget(gpsSources_tl, element);
                    element.setStatus(DataElem.DataStatus.Data_Enabled);
                    mPrefs.edit().putBoolean("externaldata_gpson", true).apply();
                    mPrefs.edit().putBoolean("externaldata_gpsdialog", false).apply();
                    askGPSrestart();
                }
            });
            dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling disables the element, clears both flags and requests a
                            // restart.
                            gpsSources_tl.setVisibility(View.GONE);
                            element.setStatus(DataElem.DataStatus.Data_Disabled);
                            // The switch listener is still attached, so this setChecked(false)
                            // also runs its unchecked branch.
                            gps_sw.setChecked(false);
                            mPrefs.edit().putBoolean("externaldata_gpson", false).apply();
                            mPrefs.edit().putBoolean("externaldata_gpsdialog", false).apply();
                            askGPSrestart();
                        }
                    });
             AlertDialog alertDh = dialog.create();
             // The flag is set before the dialog is shown and cleared by both buttons, so it reads
             // true only while the dialog is waiting for an answer.
             mPrefs.edit().putBoolean("externaldata_gpsdialog", true).apply();
             alertDh.show();
        }

        private boolean sourcePresent(String source, TableLayout Sources_tl, DataElem dataElement) {
            // Compares against checkbox labels, so depth sources are translated first. The
            // translation also adds the pair to the map as a side effect.
            if (dataElement.getType() == DataElem.DataType.Depth_Data)
                source = translateDepthSource(source);
            int childCount = Sources_tl.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CheckBox cb = (CheckBox) Sources_tl.getChildAt(i);
                // Each child is cast to CheckBox, so a source table must hold only the checkboxes
                // added by addSourceWidget.
                if (cb.getText().toString().equals(source))
                    return true;
            }
            return false;
        }

        private void refreshCeckbox(String selectedSourse, TableLayout Sources_tl, DataElem dataElement) {
            // Takes the label text of the tapped box. For depth it is passed through
            // translateDepthSource again, which leaves text without a raw token unchanged.
            if (dataElement.getType() == DataElem.DataType.Depth_Data)
                selectedSourse = translateDepthSource(selectedSourse);
            int childCount = Sources_tl.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CheckBox cb = (CheckBox) Sources_tl.getChildAt(i);
                // These setChecked calls are not presses, so the checkbox listeners return at once
                // and the stored selection is left as it is.
                if (!cb.getText().toString().equals(selectedSourse))
                    cb.setChecked(false);
            }
        }
        /************************************************************************************************
         *
         *  ViewHolderClass
         */
        public class ConnectionViewHolder extends RecyclerView.ViewHolder {
            /**
             * Keeps the inflated row. All child views are looked up during each bind rather than
             * cached here.
             */
            public View connView;

            public ConnectionViewHolder(View v) {
                super(v);
                connView = v;

            }

        }
  }

}
