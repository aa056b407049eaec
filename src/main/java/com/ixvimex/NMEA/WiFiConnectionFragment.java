/*
 * Edits one NMEA network connection and its depth alarm. You can create, configure, start, stop
 * and delete the connection, and set a per-connection transducer offset and a spoken depth alarm.
 * onCreate picks the connection from the activity intent's "ConnectionIndex" extra, or none for a
 * new one, and registers a local broadcast receiver. onCreateView builds the views and wires
 * listeners that change shared fields such as mFormat, mProtocol and mEditMode; saveConnectionData
 * turns these into a DataConnectionNMEA registered with ConnectionServer. Status changes come back
 * through a listener that redraws on the UI thread, and the vocal alarm runs as a Handler loop
 * that reads shared preferences and sends local broadcasts.
 */
package com.ixvimex.NMEA;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DialogPopup;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

import java.util.ArrayList;

/**
 * The hosting activity's intent carries the connection index. Each save rewrites that index
 * through updateConnectionID, so a later onCreate or onCreateView on the same intent finds the
 * same connection again.
 */
public class WiFiConnectionFragment extends Fragment{

    private static final String TAG = "WiFiConnectionFragment";

    // screen elements
    private ImageButton mBack_ib,mEdit_ib,mSelectDevice_ib,mConnectionLog_ib;
    private Button mStartConnection_ib;
    private TextView mSelectDevice_tv,mStatus_tv,mConnect_device,mNmea_tv,mSignalk_tv
            ,mTCP_tv,mUDP_tv,mOffsetUnit_tv,mDeleteConnection_ib;
    private LinearLayout mAutopilot_ll,mConnectionSettings_ll,mConnectionProtocol_ll,mTransducerOffset_ll,
            mTransducerExplain_ll,mVocalSettings_ll,mAlarmView_ll,mVocalDescription_ll,mAlarmMode_ll;
    private EditText mConnectionName_et,mServerAddress_et,mServerPort_et,mTranducerOffset_et;
    private View mDivisore_view;
    private Button mSave_edit;
    private RecyclerView mDevices_rv;

    // other variables
    private DataConnection.ProtType mFormat;
    /**
     * The format and transport chosen in the editor. onCreateView seeds them from the connection
     * or from defaults, and tab clicks or device picks change them. They reach a connection object
     * only when saveConnectionData runs.
     */
    private DataConnectionNMEA.ConnType mProtocol;
    /**
     * Tells whether the input fields are unlocked. editConnection flips it and redraws through
     * setEditView. The save button only saves when that flip has just turned it off, so every mode
     * change must go through editConnection to keep the flag and the views in step.
     */
    private boolean mEditMode;
    /**
     * Rows of the device list. Entry 0 is the manual-settings label, and entry i+1 is the name of
     * ConnectionServer.sDevicesList element i. DeviceAdapter relies on this offset of one when it
     * maps a clicked row back to its device.
     */
    private ArrayList<String> mDevices;

    private RecyclerView.Adapter mDevicesAdapter;
    private RecyclerView.LayoutManager mDevices_lm;

    /**
     * The connection being shown, or null while a new one has not been saved yet. Many listeners
     * test it for null before use, and saveConnectionData branches on it to create or to update.
     */
    private DataConnection mConnection;

    private Switch mChecksum_sw, mAutopilot_sw, mVocal_sw;
    private TabHost mAlarmMode;
    private SharedPreferences mPrefs;
    /**
     * Color resource ids looked up by name at run time: "blu_bottoni" in onCreate and
     * "blu_scritte_coordinate" in onCreateView. The first colors unselected format and transport
     * text and the checksum thumb. The second colors unselected alarm tab titles.
     */
    private int mColorButtonsResID,mColorTextResID;
    private TextView mVocalText, mArlamDepth, mVocalSuggest, mDraftUnit;
    private EditText mManualAlarmEdit;
    private TextToSpeech mTextToSpeech;
    /**
     * A copy of the "Gec_Audio_alarm" preference, read once in onCreate. When it is set, switching
     * the vocal alarm off, picking the "No" tab or switching connections off also sends the
     * red-depth or settings-changed broadcasts.
     */
    private boolean isPlaying = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * myRunnable and the view reads in convertTextToSpeech run on that thread.
     */
    private Handler handler = new Handler();
    // The editor that posted the check last; the check keeps running after its editor closes,
    // and that of an earlier editor ends when a later one posts its own.
    private static WiFiConnectionFragment sVocalAlarmEditor;
    // periodically checks the current depth against the vocal alarm settings
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without posting again is what ends an older fragment's loop. No
            // removeCallbacks call on that fragment's own handler is needed for it to stop.
            if (sVocalAlarmEditor != WiFiConnectionFragment.this) return;
            // The depth is read in meters and cast to float. convertTextToSpeech converts it to
            // feet itself when that unit is selected.
            float depth = (float) ExternalDataManager.get(getContext()).mDepth;
            convertTextToSpeech(depth);
            // Reschedules itself every delay milliseconds, for example 5000 ms gives one check
            // every five seconds. handler.removeCallbacks(myRunnable) cancels the pending run and
            // so stops the loop.
            handler.postDelayed(this, delay);
        }
    };

    /**
     * The interval between depth checks in milliseconds. It is read at every reschedule, so a new
     * value takes effect from the next run.
     */
    private int delay = 5000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All settings this fragment reads or writes live in this private preferences file. These
        // include the vocal switch, the alarm mode, the manual alarm depth, "myboat_draft" and
        // "wifiConnectionsOn".
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        isPlaying = mPrefs.getBoolean("Gec_Audio_alarm", false );

        // mEditMode starts true. For an existing connection, onCreateView flips it to false
        // through editConnection, so only new connections open with their fields unlocked.
        mEditMode = true;

        this.initDeviceList();

        // An index of -1, meaning the extra is absent, stands for a new connection. Any other
        // value indexes the list held by ConnectionServer.
        int index = getActivity().getIntent().getIntExtra("ConnectionIndex",-1);
        if(index != -1) {
            mConnection = ConnectionServer.get(getActivity()).getConnections().get(index);
            // With the listener registered here, status changes redraw this screen. onDestroy
            // clears it again.
            mConnection.setConnectionStatusListener(mConnectionStatusListener);
        }
        else {
            mConnection = null;
            mEditMode = true;
        }

        // Looked up by name instead of through R.color. getIdentifier returns 0 when no color with
        // that name exists in the package.
        mColorButtonsResID = getActivity().getResources().getIdentifier(
                "blu_bottoni", "color", getActivity().getPackageName());

        // Listens for "Gec_Event_ExternalConnectionsSettingsChanged". mMessageReceiver uses it to
        // switch the vocal alarm off when connections are turned off. onDestroy unregisters the
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_ExternalConnectionsSettingsChanged"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.edit_connection, container, false);

        mColorTextResID = getActivity().getResources().getIdentifier(
                "blu_scritte_coordinate", "color", getActivity().getPackageName());

        //get the items from the resources
        mBack_ib = v.findViewById(R.id.ib_connedit_back);
        // Back closes this fragment without finishing the activity. closeMyFragment pops the back
        // stack and broadcasts the menu-closed event.
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });
        mEdit_ib = v.findViewById(R.id.ib_connedit_edit);
        // For an existing connection, toggling edit mode needs confirmation first and stops the
        // running connection. For a new one it just toggles. Both paths swap Save in for Start,
        // toggle the select-device button and flip mEditMode through editConnection.
        mEdit_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mConnection!=null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.initializing_failedcopyres_title))
                            .setMessage(R.string.WARNINGCONNECTIONEDIT)
                            .setPositiveButton(getText(R.string.ls_approveprivacy), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mSave_edit.setVisibility(View.VISIBLE);
                                    mStartConnection_ib.setVisibility(View.GONE);
                                    // The select-device button's visibility serves as the
                                    // edit-mode marker here. When it is hidden it is revealed for
                                    // editing; when it is shown, it and the settings panel are
                                    // hidden again.
                                    if (mSelectDevice_ib.getVisibility()==View.GONE) {
                                        mSelectDevice_ib.setVisibility(View.VISIBLE);
                                        mSelectDevice_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help),
                                                PorterDuff.Mode.SRC_ATOP);
                                    }
                                    else{
                                        mSelectDevice_ib.setVisibility(View.GONE);
                                        mConnectionSettings_ll.setVisibility(View.GONE);
                                    }
                                    // stop the connection
                                    mConnection.setEnabled(false);
                                    ((DataConnectionNMEA)mConnection).stop();
                                    // The connection is disabled and stopped before editing, so
                                    // changed settings only take effect at the next save. The
                                    // status is reset by hand so that setStatusView and
                                    // setStartDeleteButtons read it as not started.
                                    mConnection.setStatus(DataConnection.ConnStatus.NotStarted);
                                    editConnection();

                                }
                            })
                            .setNegativeButton(getText(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling only resets the title. mEditMode, the buttons and
                                    // the connection stay as they were.
                                    mConnect_device.setText(getText(R.string.connected_device));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // A new connection has nothing running, so the mode switch happens without a
                // dialog.
                mSave_edit.setVisibility(View.VISIBLE);
                mStartConnection_ib.setVisibility(View.GONE);
                if(mSelectDevice_ib.getVisibility()==View.GONE) {
                    mSelectDevice_ib.setVisibility(View.VISIBLE);
                    mSelectDevice_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help),
                            PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    mSelectDevice_ib.setVisibility(View.GONE);
                    mConnectionSettings_ll.setVisibility(View.GONE);
                }
                editConnection();
            }
        });
        mDevices_rv = v.findViewById(R.id.rv_connedit_devlist);
        mDevices_lm = new LinearLayoutManager(getActivity());
        mDevices_rv.setLayoutManager(mDevices_lm);
        mConnect_device = v.findViewById(R.id.tv_connecteddevicetitle);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mDevices_rv.getContext(),
                mDevices_lm.getLayoutDirection());
        dividerItemDecoration.setOrientation(DividerItemDecoration.VERTICAL);
        mDevices_rv.addItemDecoration(dividerItemDecoration);

        // The adapter keeps the same list object that initDeviceList filled in onCreate. The rows
        // therefore reflect ConnectionServer.sDevicesList as it was at that moment.
        mDevicesAdapter = new DeviceAdapter(mDevices);
        mDevices_rv.setAdapter(mDevicesAdapter);

        // the connection settings
        mConnectionSettings_ll = v.findViewById(R.id.ll_connedit_settings);
        mConnectionProtocol_ll = v.findViewById(R.id.ll_connedit_protocol);

        mSelectDevice_tv = v.findViewById(R.id.tv_connedit_seldevice);
        mSelectDevice_ib = v.findViewById(R.id.ib_connedit_seldevice);
        mSelectDevice_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Toggles between the device list and the manual settings panel and swaps the open
                // and close icons. This button always shows exactly one of the two.
                if(mConnectionSettings_ll.getVisibility() != View.VISIBLE) {
                    mDevices_rv.setVisibility(View.GONE);
                    mConnectionSettings_ll.setVisibility(View.VISIBLE);
                    mSelectDevice_ib.setImageResource(R.drawable.icon_open_preferences);
                    mSelectDevice_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help),
                            PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    mDevices_rv.setVisibility(View.VISIBLE);
                    mConnectionSettings_ll.setVisibility(View.GONE);
                    mSelectDevice_ib.setImageResource(R.drawable.icon_close_preferences);
                    mSelectDevice_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help),
                            PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        // An existing connection seeds format, transport and titles from the object. A new one
        // defaults to NMEA over TCP with the manual-settings label.
        if(mConnection!=null) {
            mFormat = mConnection.getProtType();
            mProtocol = mConnection.getConnType();
            mSelectDevice_tv.setText(mConnection.getConnectionName());
            mConnect_device.setText(getText(R.string.connected_device));
        }
        else {
            // set default
            mFormat = DataConnection.ProtType.NMEA;
            mProtocol = DataConnectionNMEA.ConnType.TCP;
            mSelectDevice_tv.setText(R.string.manualsettings);
            mConnect_device.setText(getText(R.string.connect_a_device));
        }

        mNmea_tv = v.findViewById(R.id.tv_nmeaformat);
        mSignalk_tv = v.findViewById(R.id.tv_signalkformat);
        // setFormatViews leaves the Signal K tab invisible. mFormat can still become SIGNALK when
        // a discovered device reports a format other than "NMEA".
        setFormatViews();
        mNmea_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing NMEA shows the TCP/UDP row again. The colors mirror the NMEA branch of
                // setFormatViews.
                mFormat = DataConnection.ProtType.NMEA;
                mConnectionProtocol_ll.setVisibility(View.VISIBLE);
                mNmea_tv.setBackgroundResource(R.drawable.tab_bg_selected);
                mSignalk_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mNmea_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));
                mSignalk_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));

            }
        });
        mSignalk_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the transport row's space in the layout. saveConnectionData
                // creates no connection for this format and only logs when updating one.
                mFormat = DataConnection.ProtType.SIGNALK;
                mConnectionProtocol_ll.setVisibility(View.INVISIBLE);
                mNmea_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
                mSignalk_tv.setBackgroundResource(R.drawable.tab_bg_selected);
                mNmea_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
                mSignalk_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));
            }
        });

        mTCP_tv = v.findViewById(R.id.tv_tcpprotocol);
        mUDP_tv = v.findViewById(R.id.tv_udpprotocol);
        mTCP_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mProtocol changes here, and the running connection is untouched. At the
                // next save, a transport that differs from the connection's makes
                // saveConnectionData replace the whole object.
                mProtocol = DataConnectionNMEA.ConnType.TCP;
                setProtocolViews();
            }
        });
        mUDP_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProtocol = DataConnectionNMEA.ConnType.UDP;
                setProtocolViews();
            }
        });

        mConnectionName_et = v.findViewById(R.id.et_connedit_name);
        mServerAddress_et = v.findViewById(R.id.et_ipaddress);
        mServerPort_et = v.findViewById(R.id.et_port);

        // This must come after the address field is found, because the UDP branch writes the
        // stored address into it.
        setProtocolViews();

        mChecksum_sw = v.findViewById(R.id.sw_checksum);
        // The switch is hidden and disabled, but its checked state is still written to every saved
        // connection. It is also set from stored connections and from discovered devices.
        // setEditView enables it again in edit mode.
        mChecksum_sw.setVisibility(View.INVISIBLE);
        mChecksum_sw.setEnabled(false);// this setting does not seem to be relevant
        mChecksum_sw.getThumbDrawable().setColorFilter(getResources().getColor(mColorButtonsResID)
                , PorterDuff.Mode.SRC_IN);
        mChecksum_sw.setChecked(false);//we never do the checksum thing
        mChecksum_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //we do nothing
            }
        });

        mAutopilot_ll =v.findViewById(R.id.ll_autopilot_view);
        // With the AUTOPILOT constant off, the row is removed, and saveConnectionData never copies
        // this switch into mIsSendDataActive.
        if(!MobileAppConstants.AUTOPILOT) mAutopilot_ll.setVisibility(View.GONE);

        mAutopilot_sw = v.findViewById(R.id.sw_settings_autopilot);
        mAutopilot_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mAutopilot_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mAutopilot_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a user's touch from the setChecked calls made in this class,
                // such as loading the stored value or resetting after Cancel. Those calls do not
                // open the warning again.
                if(buttonView.isPressed()) {
                    if (isChecked) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.attenzione)
                                .setMessage(R.string.autopilot_warning)
                                .setPositiveButton(R.string.ls_approveprivacy, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On approval the flag is set at once on an existing
                                        // connection. For a new connection it is taken from the
                                        // switch on save, and only when AUTOPILOT is on.
                                        if(mConnection!=null) mConnection.mIsSendDataActive = isChecked;
                                    }
                                })
                                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel unchecks the switch. Because nobody is pressing
                                        // it, this programmatic change skips the warning branch.
                                        if(mConnection!=null) mConnection.mIsSendDataActive = false;
                                        mAutopilot_sw.setChecked(false);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    else {
                        if(mConnection!=null) mConnection.mIsSendDataActive = false;
                        mAutopilot_sw.setChecked(false);
                    }
                }
            }
        });


        // The name field is filled for any format. Address, port, checksum and autopilot are
        // filled only for NMEA connections.
        if(mConnection!=null) {
            mConnectionName_et.setText(mConnection.getServerName());

            if(mConnection.getProtType() == DataConnection.ProtType.NMEA) {
                mServerAddress_et.setText(mConnection.getIPAddress());
                mServerPort_et.setText(mConnection.getPortString());
                mChecksum_sw.setChecked(mConnection.getChecksum());
                mAutopilot_sw.setChecked(mConnection.mIsSendDataActive);
            }
        }

        mStatus_tv = v.findViewById(R.id.tv_connedit_statevalue);
        mConnectionLog_ib = v.findViewById(R.id.ib_connectionlog);

        // The status text and the log button both open the log, and only for an existing NMEA
        // connection.
        mStatus_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnection != null && mConnection.getProtType() == DataConnection.ProtType.NMEA) {
                    openLog();
                }
            }
        });

        mConnectionLog_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnection != null && mConnection.getProtType() == DataConnection.ProtType.NMEA) {
                    openLog();
                }
            }
        });

        // connection specific offsets
        mTransducerOffset_ll = v.findViewById(R.id.ll_connedit_offset);
        mTransducerExplain_ll = v.findViewById(R.id.ll_connedit_offsetexpl);
        mTranducerOffset_et =  v.findViewById(R.id.et_connedit_offset);

        // voice alarm audio settings
        mVocalSettings_ll = v.findViewById(R.id.ll_vocal_settings);
        mAlarmView_ll = v.findViewById(R.id.ll_alarm_view);
        mVocalDescription_ll = v.findViewById(R.id.ll_vocalDescprition);
        mDivisore_view = v.findViewById(R.id.ll_divisore);
        mAlarmMode_ll = v.findViewById(R.id.ll_vocal_alarm);

        mOffsetUnit_tv = v.findViewById(R.id.tv_connedit_offsetunit);

        mTranducerOffset_et.clearFocus();

        // This runs only here. If the connection enables depth data while the screen is open, the
        // offset and alarm rows do not appear until the view is built again.
        setTransducerViews();
        mTranducerOffset_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus commits the typed offset. A comma is accepted as the decimal
                // separator, and feet are converted to meters, for example 10 ft × 0.3048 = 3.048
                // m. Values outside the open range -30 to 30 m are dropped by rewriting the field
                // from the stored offset.
                if (!b) {
                    if(mTranducerOffset_et.getText().toString().length() > 0) {
                        Float newValue;
                        try {
                            newValue = Float.parseFloat((mTranducerOffset_et.getText().toString()).replace(",", "."));
                        } catch (NumberFormatException e) {
                            // show the previous value
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                            return;
                        }
                        if (Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet){ // we save always in meters
                            newValue = newValue * 0.3048f;
                        }
                        // check the rough range
                        if(newValue<30 && newValue>-30){
                            // save on settings
                            mConnection.setOffset(newValue);
                            // The field is rewritten from the stored value instead of being left
                            // as typed, so it shows what setOffset kept, formatted by
                            // Utility.depthStringNumber in the current unit.
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                        }
                        else{
                            // show the previous value
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                        }
                    } else{
                        // show the previous value
                        mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                    }
                }
            }
        });

        // Done, Next and Go follow the same commit rules as the focus listener. Rejected or empty
        // input returns true and consumes the action. An accepted value returns false, so the
        // keyboard's default action for that key still runs.
        mTranducerOffset_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    if(mTranducerOffset_et.getText().toString().length() > 0) {
                        Float newValue;
                        try {
                            newValue = Float.parseFloat((mTranducerOffset_et.getText().toString()).replace(",", "."));
                        } catch (NumberFormatException e) {
                            // show the previous value
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                            return true;
                        }
                        if(Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet ){ // we save always in meters
                            newValue = newValue * 0.3048f;
                        }
                        // check the rough range
                        if(newValue<30 && newValue>-30){
                            // save on settings
                            mConnection.setOffset(newValue);
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                        }
                        else{
                            // show the previous value
                            mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                            handled = true;
                        }
                    }else{
                        // An empty field shows the stored offset again, as the focus listener does,
                        // and nothing is saved.
                        mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                        handled = true;
                    }
                }
                return handled;
            }
        });

        mVocalSuggest = v.findViewById(R.id.tv_vocal_description);
        mManualAlarmEdit = v.findViewById(R.id.et_manualDepth);
        mDraftUnit = v.findViewById(R.id.tv_draftUnit);
        mVocalText = v.findViewById(R.id.tv_vocal);

        mVocal_sw = v.findViewById(R.id.sw_settings_vocal);
        // The switch is restored from preferences before its listener is attached, so this
        // setChecked fires nothing. The block below starts the loop by hand instead.
        mVocal_sw.setChecked(mPrefs.getBoolean("Gec_switch_vocalAlarm",false));

        if (mVocal_sw.isChecked()) {
            mPrefs.edit().putBoolean("Gec_switch_vocalAlarm", true).apply();
            // Re-sends the icon broadcast and makes this fragment the loop owner. It also clears
            // any pending run on this handler before posting, so a recreated view does not run two
            // loops.
            startDepthAlarm();
            sVocalAlarmEditor = this;
            handler.removeCallbacks(myRunnable);
            // With a 25 ms delay the first check runs almost at once instead of after the full
            // delay.
            handler.postDelayed(myRunnable, 25);
        }
        mVocal_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mVocal_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mVocal_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the "Gec_Event_sw" broadcast in both
                // directions. The broadcast carries no extra, so on and off look the same to a
                // receiver. Turning off removes the pending run from this handler, which ends the
                // loop.
                if (isChecked) {
                    mPrefs.edit().putBoolean("Gec_switch_vocalAlarm", true).apply();
                    startDepthAlarm();
                    sVocalAlarmEditor = WiFiConnectionFragment.this;
                    handler.postDelayed(myRunnable, 25);
                } else {
                    mPrefs.edit().putBoolean("Gec_switch_vocalAlarm", false).apply();
                    handler.removeCallbacks(myRunnable);
                    startDepthAlarm();

                    if (isPlaying) {
                        startRedDepthAlarm();
                    }
                }
            }
        });

        mArlamDepth = v.findViewById(R.id.tv_vocalAlarm);

        // setup() must run before tabs are added, because this TabHost comes from the layout and
        // not from a TabActivity.
        this.mAlarmMode = v.findViewById(R.id.alarmmode_th);
        this.mAlarmMode.setup();

        // Tabs are added in the order No, Draft, Manual, so index 1 is always Draft. getChildAt(1)
        // below and in convertTextToSpeech relies on that. The order matches the stored
        // "Gec_vocalAlarm" values 0, 1 and 2.
        TabHost.TabSpec spec;
        // Tab No
        spec = mAlarmMode.newTabSpec("No");
        spec.setContent(R.id.alarm_never);
        spec.setIndicator("No");
        mAlarmMode.addTab(spec);
        // Tab Draft
        spec = mAlarmMode.newTabSpec("Draft");
        spec.setContent(R.id.alarm_draft);
        spec.setIndicator("Draft");
        mAlarmMode.addTab(spec);
        // Tab Manual
        spec = mAlarmMode.newTabSpec("Manual");
        spec.setContent(R.id.alarm_manual);
        spec.setIndicator("Manual");
        mAlarmMode.addTab(spec);

        // The tab is restored before the change listener is attached, so restoring neither
        // rewrites the preference nor zeroes the manual depth. Any stored value other than 0, 1 or
        // 2 leaves the first tab, No, selected.
        if (mPrefs.getInt("Gec_vocalAlarm", 0) == 0) { //NO ALARM
            mAlarmMode.setCurrentTabByTag("No");
        }
        if (mPrefs.getInt("Gec_vocalAlarm", 0) == 1) { //Draft
            mAlarmMode.setCurrentTabByTag("Draft");
        }
        if (mPrefs.getInt("Gec_vocalAlarm", 0) == 2) { //Manual
            mAlarmMode.setCurrentTabByTag("Manual");
            // The manual limit field, its hint and its unit are visible only in Manual mode. The
            // unit label follows the current depth unit.
            mVocalSuggest.setVisibility(View.VISIBLE);
            mManualAlarmEdit.setVisibility(View.VISIBLE);
            mDraftUnit.setVisibility(View.VISIBLE);

            mDraftUnit.setText(Utility.depthStringUnit());
        }

        // Every tab title first gets the unselected style. The current tab is then restyled with
        // white text.
        for (int i = 0; i < mAlarmMode.getTabWidget().getChildCount(); i++) {
            mAlarmMode.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mAlarmMode.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView tv = (TextView) mAlarmMode.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(mColorTextResID,null));
            tv.setTextSize(12);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        mAlarmMode.getTabWidget().getChildAt(mAlarmMode.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tv = (TextView) mAlarmMode.getTabWidget().getChildAt(mAlarmMode.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        tv.setAllCaps(false);
        tv.setMaxLines(1);

        mAlarmMode.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String newTabTag) {
            // The index is read before the loop so that the current title can be recolored white
            // afterwards.
            int currentTab = mAlarmMode.getCurrentTab();
            for (int i = 0; i < mAlarmMode.getTabWidget().getChildCount(); i++) { //set TAB non selected
                mAlarmMode.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tvi = (TextView) mAlarmMode.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tvi.setTextColor(getResources().getColor(mColorTextResID,null));
            }
            if (mAlarmMode.getCurrentTabTag().equals("Manual")) {
                mVocalSuggest.setVisibility(View.VISIBLE);
                mManualAlarmEdit.setVisibility(View.VISIBLE);
                mDraftUnit.setVisibility(View.VISIBLE);
                mDraftUnit.setText(Utility.depthStringUnit());

                // Selecting Manual resets the stored manual depth to 0. The field's value is
                // stored again only when the vocal loop, if it is running, next parses it in
                // convertTextToSpeech.
                mPrefs.edit().putFloat("Gec_manualDepth_vocalAlarm", 0).apply();
            }
            else {
                mVocalSuggest.setVisibility(View.GONE);
                mManualAlarmEdit.setVisibility(View.GONE);
                mDraftUnit.setVisibility(View.GONE);
            }

            if (mAlarmMode.getCurrentTabTag().equals("No")) {
                if(isPlaying) {
                    startDeptAlarmChanged();
                }
            }

            // A draft of 0 or -1 counts as unset, so the Draft tab is greyed and disabled. The
            // loop above reapplies the selector background to every tab, so this has to be
            // repeated on each change.
            if ((mPrefs.getFloat("myboat_draft", 0) == 0) || (mPrefs.getFloat("myboat_draft", 0) == -1)) {
                mAlarmMode.getTabWidget().getChildAt(1).setBackground(getContext().getDrawable(R.drawable.tab_bg_unselected));
                mAlarmMode.getTabWidget().getChildAt(1).setBackgroundColor(getResources().getColor(R.color.grigio_bottoni, null));
                mAlarmMode.getTabWidget().getChildAt(1).setEnabled(false);
            }

            mAlarmMode.getTabWidget().getChildAt(mAlarmMode.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            TextView tvi = (TextView) mAlarmMode.getTabWidget().getChildAt(currentTab).findViewById(android.R.id.title);
            tvi.setTextColor(Color.WHITE);

            // Saves the mode as 0 for No and 2 for Manual. Every other tag, which can only be
            // Draft, is saved as 1. Then the settings-changed broadcast goes out.
            if (mAlarmMode.getCurrentTabTag().equals("No")) {
                mPrefs.edit().putInt("Gec_vocalAlarm",0).apply();
            } else if (mAlarmMode.getCurrentTabTag().equals("Manual")) {
                mPrefs.edit().putInt("Gec_vocalAlarm",2).apply();
            } else  {
                mPrefs.edit().putInt("Gec_vocalAlarm",1).apply();
            }

            startDeptAlarmChanged();
        }
        });

        //If not draft value set then do not activate draft option
        if ((mPrefs.getFloat("myboat_draft", 0) == 0) || (mPrefs.getFloat("myboat_draft", 0) == -1)) {
            // Draft stays disabled until a draft is set. convertTextToSpeech also checks isEnabled
            // on this tab, so without a draft the draft alarm cannot fire.
            mAlarmMode.getTabWidget().getChildAt(1).setBackground(getContext().getDrawable(R.drawable.tab_bg_unselected));
            mAlarmMode.getTabWidget().getChildAt(1).setBackgroundColor(getContext().getColor(R.color.grigio_bottoni));
            mAlarmMode.getTabWidget().getChildAt(1).setEnabled(false);
        }

        // Status and edit views are drawn before the start and delete buttons are found.
        // setStartDeleteButtons checks its views for null because the status listener registered
        // in onCreate can call it before onCreateView has found them.
        this.setStatusView();
        this.setEditView();

        mStartConnection_ib = v.findViewById(R.id.ib_connedit_start);
        mDeleteConnection_ib = v.findViewById(R.id.ib_connedit_delete);
        mSave_edit = v.findViewById(R.id.ib_save);
        this.setStartDeleteButtons();

        // Save first flips out of edit mode. It then saves only for TCP with both address and port
        // filled, or for UDP. When TCP fields are missing it shows a toast, and the fields are
        // already locked, so the user has to press Edit again.
        mSave_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editConnection();
                if (!mEditMode) {
                    if (mProtocol==DataConnectionNMEA.ConnType.TCP) {
                        if (mServerPort_et.getText().length()>0 && mServerAddress_et.getText().length()>0) {
                            mSave_edit.setVisibility(View.GONE);
                            mStartConnection_ib.setVisibility(View.VISIBLE);
                            mConnectionSettings_ll.setVisibility(View.GONE);
                            mSelectDevice_ib.setVisibility(View.GONE);
                            saveConnectionData();
                        }
                        else {
                            mConnectionSettings_ll.setVisibility(View.GONE);
                            mSelectDevice_ib.setVisibility(View.GONE);
                            Toast.makeText(
                                    getActivity(), getString(R.string.insert_ip_port), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(mProtocol==DataConnectionNMEA.ConnType.UDP) {

                        mSave_edit.setVisibility(View.GONE);
                        mStartConnection_ib.setVisibility(View.VISIBLE);
                        mConnectionSettings_ll.setVisibility(View.GONE);
                        mSelectDevice_ib.setVisibility(View.GONE);
                        saveConnectionData();
                    }
                    else {
                        mConnectionSettings_ll.setVisibility(View.GONE);
                        mSelectDevice_ib.setVisibility(View.GONE);
                        Toast.makeText(
                                getActivity(), getString(R.string.insert_ip_port), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mStartConnection_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same test that setStartDeleteButtons uses for its label. An enabled
                // connection whose status is not NotStarted is stopped; otherwise it is enabled
                // and started. Starting also turns on the global wifiConnectionsOn preference.
                if (mConnection != null && mConnection.getProtType() == DataConnection.ProtType.NMEA) {
                    if (mConnection.getStatus()!= DataConnection.ConnStatus.NotStarted && mConnection.isEnabled()) {
                        mConnection.setEnabled(false);
                        ((DataConnectionNMEA)mConnection).stop();
                        mConnection.setStatus(DataConnection.ConnStatus.NotStarted);
                    }
                    else {
                        mConnection.setEnabled(true);
                        if (!mPrefs.getBoolean("wifiConnectionsOn",false)) {
                            mPrefs.edit().putBoolean("wifiConnectionsOn",true).apply();
                        }
                        ((DataConnectionNMEA)mConnection).start();
                    }
                }
            }
        });

        mDeleteConnection_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View startV) {
                if (mConnection != null) {
                    // The popup is shown through the platform fragment manager with a position
                    // taken from the clicked view.
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    DialogPopup dialogPopup = DialogPopup.newInstanceRecPopup(20
                            , startV.getLeft()
                            , startV.getTop());
                    dialogPopup.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int data) {
                            // Only the returned value 15 deletes. The connection is then stopped,
                            // removed from ConnectionServer and forgotten here, and the screen
                            // closes.
                            if(data==15) {
                                mConnection.stop();
                                ConnectionServer.get(getActivity()).removeConnection(mConnection);
                                mConnection = null;
                                closeMyFragment(false);
                            }
                        }
                    });
                    dialogPopup.show(fragmentTransaction, "popup");
                }
            }
        });

        GECServer.get().listOfActiveInAppsContains("master");

        // An existing connection opens locked. editConnection flips the true set in onCreate to
        // false, and Start is shown instead of Save.
        if(getActivity().getIntent().getIntExtra("ConnectionIndex",-1) != -1){
            mSave_edit.setVisibility(View.GONE);
            mStartConnection_ib.setVisibility(View.VISIBLE);
            editConnection();
        }
        else{
            mSave_edit.setVisibility(View.VISIBLE);
            mStartConnection_ib.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * May be called from any thread. View updates are posted with runOnUiThread, and the call is
     * dropped when the fragment has no activity.
     */
    private DataConnection.ConnectionStatusListener mConnectionStatusListener = new DataConnection.ConnectionStatusListener() {
        @Override
        public void onConnectionStatusChanged() {

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "CONNECTBUG received call refresh on fragment");
                    setStatusView();
                    setProtocolViews();
                    setStartDeleteButtons();
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // The listener is cleared before destruction so that the connection, which outlives this
        // fragment in ConnectionServer, stops referring to it.
        if(mConnection != null) mConnection.setConnectionStatusListener(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The Signal K tab is always disabled and hidden first. The branches only color the two format
     * tabs from mFormat and show or hide the transport row.
     */
    private void setFormatViews() {
        mSignalk_tv.setEnabled(false);
        mSignalk_tv.setVisibility(View.INVISIBLE);
        if(mFormat==DataConnection.ProtType.NMEA) {
            mConnectionProtocol_ll.setVisibility(View.VISIBLE);
            mNmea_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mSignalk_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mNmea_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));
            mSignalk_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
        }
        else {
            mConnectionProtocol_ll.setVisibility(View.INVISIBLE);
            mNmea_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mSignalk_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mNmea_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
            mSignalk_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));
        }
    }

    /**
     * TCP always shows the address field and makes it editable. UDP shows the connection's stored
     * address read-only when it is longer than 6 characters and hides the field otherwise. Because
     * the status listener calls this again, an address the connection reports later appears on the
     * next status change.
     */
    private void setProtocolViews() {
        if(mProtocol==DataConnectionNMEA.ConnType.TCP) {
            mTCP_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mUDP_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mTCP_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));
            mUDP_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));

            mServerAddress_et.setVisibility(View.VISIBLE);
            mServerAddress_et.setEnabled(true);
        }
        else {
            mTCP_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            mUDP_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            mTCP_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
            mUDP_tv.setTextColor(getActivity().getResources().getColor(R.color.white,null));

            // The check needs more than 6 characters, for example a seven-character dotted address
            // passes. An empty or null address hides the field.
            if(mConnection!=null && mConnection.getIPAddress()!=null && mConnection.getIPAddress().length()>6) {
                mServerAddress_et.setVisibility(View.VISIBLE);
                mServerAddress_et.setEnabled(false);
                mServerAddress_et.setText(mConnection.getIPAddress());
            }
            else {
                mServerAddress_et.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides all offset and vocal rows, then reveals them only when the connection's Depth_Data
     * element exists and is Data_Enabled. It then fills the stored offset and its unit in the
     * current depth unit.
     */
    private void setTransducerViews() {
        mTransducerOffset_ll.setVisibility(View.GONE);
        mTransducerExplain_ll.setVisibility(View.GONE);
        mVocalSettings_ll.setVisibility(View.GONE);
        mAlarmView_ll.setVisibility(View.GONE);
        mDivisore_view.setVisibility(View.GONE);
        mAlarmMode_ll.setVisibility(View.GONE);
        mVocalDescription_ll.setVisibility(View.GONE);

        if (mConnection != null){
            DataElem depthDataElem = mConnection.getData(DataElem.DataType.Depth_Data);
            if (depthDataElem != null){
                if (depthDataElem.getStatus() == DataElem.DataStatus.Data_Enabled){
                    mTransducerOffset_ll.setVisibility(View.VISIBLE);
                    mTransducerExplain_ll.setVisibility(View.VISIBLE);
                    mVocalSettings_ll.setVisibility(View.VISIBLE);
                    mAlarmView_ll.setVisibility(View.VISIBLE);
                    mDivisore_view.setVisibility(View.VISIBLE);
                    mAlarmMode_ll.setVisibility(View.VISIBLE);
                    mVocalDescription_ll.setVisibility(View.VISIBLE);

                    mTranducerOffset_et.setText(Utility.depthStringNumber(mConnection.getOffset()));
                    mOffsetUnit_tv.setText(Utility.depthStringUnit());
                }
            }
        }
    }

    //Depth Alarm Text To Speech
    private void convertTextToSpeech(Float depth){
        // In Manual mode with a non-empty field, the depth is compared against the typed limit,
        // which is taken in the display unit, and the limit is saved. In Draft mode with the tab
        // enabled and the depth below the draft, the red alarm is sent. Every other case speaks
        // the current depth, including No mode and Draft while deeper than the draft. Every path
        // sends the settings-changed broadcast before returning.
        Utility.depthUnitEnum unit = Utility.getDepthUnit();

        if ("".equals(mManualAlarmEdit.getText().toString()) || (!mAlarmMode.getCurrentTabTag().equals("Manual"))) {
            // The first test against the draft is made in meters. The repeat after conversion
            // gives the same answer, for example 2.0 m < 2.5 m becomes 6.56 ft < 8.20 ft.
            if (mAlarmMode.getTabWidget().getChildAt(1).isEnabled() && (mAlarmMode.getCurrentTabTag().equals("Draft"))
                    && depth < mPrefs.getFloat("myboat_draft", 0)) { //Draft
                Float deepDraft = mPrefs.getFloat("myboat_draft", 0);

                //Convert depth and deepDraft in feet if needed
                if (unit == Utility.depthUnitEnum.depthUnitFeet) {
                    depth = depth * 3.28084f;
                    deepDraft = deepDraft * 3.28084f;
                }

                if (depth < deepDraft) {
                    startRedDepthAlarm();
                }
            } else {
                //convert to feet if configured
                Float toBeSpoken;
                if (unit == Utility.depthUnitEnum.depthUnitFeet) {
                    toBeSpoken = depth * 3.28084f;
                } else {
                    toBeSpoken = depth;
                }
                AudioController.get(getContext()).speakDepth(toBeSpoken);
            }
        }                                                                                                           else {
            Float deepManual;
            try {
                // The limit is parsed as typed, with no comma replacement, and compared in the
                // display unit. For example, a limit of 10 in feet mode with a depth of 2.5 m
                // gives 8.20 < 10, which sends the red alarm.
                deepManual = Float.parseFloat(mManualAlarmEdit.getText().toString());
            } catch (NumberFormatException e) {
                startDeptAlarmChanged();
                return;
            }
            // Stored only after a successful parse, so the preference keeps the last valid manual
            // limit. Choosing the Manual tab or switching connections off zeroes it.
            mPrefs.edit().putFloat("Gec_manualDepth_vocalAlarm", deepManual).apply();

            //Convert depth in feet if needed
            if (unit == Utility.depthUnitEnum.depthUnitFeet) {
                depth = depth * 3.28084f;
            }

            if (depth < deepManual) {
                startRedDepthAlarm();
            }
        }
        startDeptAlarmChanged();
    }

    //Broadcast to start or end the depthAlarm Icon
    private void startDepthAlarm() {
        // Goes through the application context, so it works even when this fragment has no
        // activity.
        Intent intent = new Intent("Gec_Event_sw");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    //Broadcast that the vocal alarm depth settings changed
    private void startDeptAlarmChanged() {
        Intent intent = new Intent("Gec_Event_VocalAlarmDepth_changed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    //Broadcast to put the depth text red
    private void startRedDepthAlarm() {
        Intent intent = new Intent("Gec_Red_depth_alarm");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Maps the connection's status to text and color only while the connection is enabled. A
     * disabled connection reads inactive whatever its status. A status value not listed in the
     * switch leaves the previous text in place.
     */
    private void setStatusView() {
        if(mConnection!=null && mStatus_tv!= null && mConnectionLog_ib!=null) {
            mStatus_tv.setVisibility(View.VISIBLE);
            mConnectionLog_ib.setVisibility(View.VISIBLE);
            if(mConnection.isEnabled()) {
                switch (mConnection.getStatus()) {
                    case Disconnected:
                        String buf = getString(R.string.connstatus_active)+" - "+getString(R.string.connstatus_disconnected);
                        mStatus_tv.setText(buf);
                        mStatus_tv.setTextColor(getResources().getColor(R.color.red));
                        break;
                    case NotStarted:
                        mStatus_tv.setText(R.string.connstatus_notstarted);
                        mStatus_tv.setTextColor(getResources().getColor(R.color.gray_text));
                        break;
                    case Receiving:
                        buf = getString(R.string.connstatus_active)+" - "+getString(R.string.connstatus_receiving);
                        mStatus_tv.setText(buf);
                        mStatus_tv.setTextColor(getResources().getColor(R.color.green_fluo));
                        break;
                    case Connected:
                        buf = getString(R.string.connstatus_active)+" - "+getString(R.string.connstatus_connected);
                        mStatus_tv.setText(buf);
                        mStatus_tv.setTextColor(getResources().getColor(R.color.green_fluo));
                        break;
                }
            }
            else {
                mStatus_tv.setText(R.string.connstatus_inactive);
                mStatus_tv.setTextColor(getResources().getColor(R.color.gray_text));
            }
        }
        else {
            mStatus_tv.setVisibility(View.INVISIBLE);
            mConnectionLog_ib.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies mEditMode to the inputs. In edit mode they are editable on white at full alpha;
     * otherwise they are locked, transparent and dimmed to alpha 100 of 255. Address visibility
     * then follows the same rule as setProtocolViews, and the stored UDP address stays locked even
     * in edit mode.
     */
    private void setEditView() {
        if(mEditMode) {             // this appears when new connection edit
            mDevices_rv.setVisibility(View.VISIBLE);
            mConnect_device.setText(getText(R.string.connect_a_device));
            mEdit_ib.setColorFilter(getResources().getColor(R.color.blu_light,null), PorterDuff.Mode.SRC_ATOP);
            mSelectDevice_ib.setVisibility(View.VISIBLE);
            mSelectDevice_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help),
                    PorterDuff.Mode.SRC_ATOP);

            mConnectionName_et.setBackgroundColor(getResources().getColor(R.color.bianco,null));
            mConnectionName_et.setEnabled(true);
            mServerAddress_et.setBackgroundColor(getResources().getColor(R.color.bianco,null));
            mServerAddress_et.setEnabled(true);
            mServerPort_et.setBackgroundColor(getResources().getColor(R.color.bianco,null));
            mServerPort_et.setEnabled(true);
            mNmea_tv.setEnabled(true);
            mSignalk_tv.setEnabled(true);
            mNmea_tv.getBackground().setAlpha(255);
            mSignalk_tv.getBackground().setAlpha(255);
            mTCP_tv.setEnabled(true);
            mUDP_tv.setEnabled(true);
            mTCP_tv.getBackground().setAlpha(255);
            mUDP_tv.getBackground().setAlpha(255);
            mChecksum_sw.setEnabled(true);
            mChecksum_sw.getThumbDrawable().setAlpha(255);
        }
        else {
            mConnect_device.setText(getText(R.string.connected_device));
            mEdit_ib.setColorFilter(getResources().getColor(R.color.background_help,null), PorterDuff.Mode.SRC_ATOP);
            mDevices_rv.setVisibility(View.GONE);
            mSelectDevice_ib.setVisibility(View.GONE);
            mConnectionName_et.setBackgroundColor(getResources().getColor(R.color.full_transparent,null));
            mConnectionName_et.setEnabled(false);
            mServerAddress_et.setBackgroundColor(getResources().getColor(R.color.full_transparent,null));
            mServerAddress_et.setEnabled(false);
            mServerPort_et.setBackgroundColor(getResources().getColor(R.color.full_transparent,null));
            mServerPort_et.setEnabled(false);
            mNmea_tv.setEnabled(false);
            mSignalk_tv.setEnabled(false);
            mNmea_tv.getBackground().setAlpha(100);
            mSignalk_tv.getBackground().setAlpha(100);
            mTCP_tv.setEnabled(false);
            mUDP_tv.setEnabled(false);
            mTCP_tv.getBackground().setAlpha(100);
            mUDP_tv.getBackground().setAlpha(100);
            mChecksum_sw.setEnabled(false);
            mChecksum_sw.getThumbDrawable().setAlpha(100);

        }
        if(mProtocol==DataConnectionNMEA.ConnType.TCP) {
            mServerAddress_et.setVisibility(View.VISIBLE);
        }
        else if(mConnection!=null && mConnection.getIPAddress()!=null && mConnection.getIPAddress().length()>6) {
            mServerAddress_et.setVisibility(View.VISIBLE);
            mServerAddress_et.setBackgroundColor(getResources().getColor(R.color.full_transparent,null));
            mServerAddress_et.setEnabled(false);
            mServerAddress_et.setText(mConnection.getIPAddress());
        }
        else {
            mServerAddress_et.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With no connection, Start and Delete are disabled and Delete is greyed. Otherwise both are
     * enabled, and the Start label reads Stop for an enabled connection that has left NotStarted.
     */
    private void setStartDeleteButtons() {
        if(mConnection == null || mDeleteConnection_ib==null || mStartConnection_ib==null) {
            if(mDeleteConnection_ib!=null && mStartConnection_ib!=null) {
                mDeleteConnection_ib.setEnabled(false);
                mStartConnection_ib.setEnabled(false);
                mDeleteConnection_ib.setTextColor(
                        getResources().getColor(R.color.grigio_bottoni,null));
            }
        }
        else {
            mDeleteConnection_ib.setEnabled(true);
            mStartConnection_ib.setEnabled(true);
            mDeleteConnection_ib.setTextColor(
                    getResources().getColor(R.color.dark_red,null));

            if(mConnection.getStatus()!= DataConnection.ConnStatus.NotStarted && mConnection.isEnabled()) {
                mStartConnection_ib.setText(getString(R.string.stopconnection));
            }
            else {
                mStartConnection_ib.setText(getString(R.string.startconnection));
            }
        }
    }

    /**
     * The only place where mEditMode changes after onCreate. The views are redrawn at once so the
     * flag and the screen match.
     */
    private void editConnection() {

        mEditMode = !mEditMode;
        this.setEditView();

    }

    /**
     * Creates or updates the NMEA connection from the form and turns on wifiConnectionsOn. A new
     * connection is added to ConnectionServer, its index is written to the intent, the listener is
     * attached, and it is started. An existing one with the same transport is updated in place; a
     * changed transport removes it and adds a fresh object.
     */
    private void saveConnectionData() {

        if(!mPrefs.getBoolean("wifiConnectionsOn",false)) {
            mPrefs.edit().putBoolean("wifiConnectionsOn",true).apply();
        }

        if(mConnection==null) {
            if(mFormat==DataConnection.ProtType.NMEA) {
                if(mProtocol==DataConnectionNMEA.ConnType.TCP) {
                    // Port 1 is used when the field is empty.
                    int port = 1;
                    String buf = mServerPort_et.getText().toString();
                    if(!buf.equals("")) {
                        port = Integer.parseInt(mServerPort_et.getText().toString());
                    }
                    mConnection = new DataConnectionNMEA(
                            mServerAddress_et.getText().toString(), port);
                    // The name becomes "address:port" when it is empty or is itself an IP:port
                    // pair. An earlier generated name therefore follows the new address and port,
                    // while a name the user typed is kept.
                    if(TextUtils.isEmpty(mConnectionName_et.getText().toString()) ||
                            isValidIpAndPort(mConnectionName_et.getText().toString())) {
                        mConnectionName_et.setText(mConnection.getIPAddress()+":"+mConnection.getPortString());
                    }
                    mConnection.setServerName(mConnectionName_et.getText().toString());
                    mConnection.setConnectionName(mSelectDevice_tv.getText().toString());
                    ((DataConnectionNMEA)mConnection).setChecksum(mChecksum_sw.isChecked());
                    if(MobileAppConstants.AUTOPILOT) mConnection.mIsSendDataActive = mAutopilot_sw.isChecked();
                    ConnectionServer.get().addConnection(mConnection);
                    // Must come after addConnection so that indexOf finds the new object. The
                    // intent then reopens this connection if the view is built again.
                    this.updateConnectionID();
                    mConnection.setConnectionStatusListener(mConnectionStatusListener);
                    mConnection.start();
                }
                else if(mProtocol==DataConnectionNMEA.ConnType.UDP) { // sure we also need a port
                    int port = 1;
                    String buf = mServerPort_et.getText().toString();
                    if(!buf.equals("")) {
                        port = Integer.parseInt(mServerPort_et.getText().toString());
                    }
                    // A UDP connection is built from the port alone. The address typed in the form
                    // is not passed to it.
                    mConnection = new DataConnectionNMEA(port);
                    mConnection.setServerName(mConnectionName_et.getText().toString());
                    mConnection.setConnectionName(mSelectDevice_tv.getText().toString());
                    ((DataConnectionNMEA)mConnection).setChecksum(mChecksum_sw.isChecked());
                    if(MobileAppConstants.AUTOPILOT) mConnection.mIsSendDataActive = mAutopilot_sw.isChecked();
                    ConnectionServer.get().addConnection(mConnection);
                    this.updateConnectionID();
                    mConnection.setConnectionStatusListener(mConnectionStatusListener);
                    mConnection.start();
                }
            }
        }
        else {
            if(mFormat==DataConnection.ProtType.NMEA) {
                // With the same TCP/UDP type the object is updated in place and keeps its state.
                // Here an empty port field keeps the current port.
                if(mConnection.getConnType() == mProtocol) {
                    // no need to remove and relaunch connection
                    mConnection.setServerName(mConnectionName_et.getText().toString());
                    mConnection.setConnectionName(mSelectDevice_tv.getText().toString());
                    ((DataConnectionNMEA)mConnection).setChecksum(mChecksum_sw.isChecked());
                    if(MobileAppConstants.AUTOPILOT) mConnection.mIsSendDataActive = mAutopilot_sw.isChecked();
                    ((DataConnectionNMEA)mConnection).setIPAddress(mServerAddress_et.getText().toString());
                    if(mServerPort_et.getText().length()>0) {
                        ((DataConnectionNMEA)mConnection).setPort(Integer.parseInt(mServerPort_et.getText().toString()));
                    }
                }
                else {  // only relaunch the connection if the protocol changes
                    // Removing the old object and adding the new one can change the index, so
                    // updateConnectionID runs again. The new object gets the listener, but it is
                    // started below only if it reports NotStarted and enabled.
                    ConnectionServer.get().removeConnection(mConnection);
                    if(mProtocol==DataConnectionNMEA.ConnType.TCP) {
                        int port = Integer.parseInt(mServerPort_et.getText().toString());
                        String address = mServerAddress_et.getText().toString();
                        mConnection = new DataConnectionNMEA(address, port);
                        mConnection.setServerName(mConnectionName_et.getText().toString());
                        mConnection.setConnectionName(mSelectDevice_tv.getText().toString());
                        ((DataConnectionNMEA)mConnection).setChecksum(mChecksum_sw.isChecked());
                        if(MobileAppConstants.AUTOPILOT) mConnection.mIsSendDataActive = mAutopilot_sw.isChecked();

                    }
                    else if(mProtocol==DataConnectionNMEA.ConnType.UDP){
                        int port = 1;
                        if(mServerPort_et.getText().length()>0) {
                            port = Integer.parseInt(mServerPort_et.getText().toString());
                        }
                        mConnection = new DataConnectionNMEA(port);
                        mConnection.setServerName(mConnectionName_et.getText().toString());
                        mConnection.setConnectionName(mSelectDevice_tv.getText().toString());
                        ((DataConnectionNMEA)mConnection).setChecksum(mChecksum_sw.isChecked());
                        if(MobileAppConstants.AUTOPILOT) mConnection.mIsSendDataActive = mAutopilot_sw.isChecked();
                    }
                    ConnectionServer.get().addConnection(mConnection);
                    this.updateConnectionID();
                    mConnection.setConnectionStatusListener(mConnectionStatusListener);
                }
                // start the connection
                if(mConnection.getStatus()== DataConnection.ConnStatus.NotStarted && mConnection.isEnabled()) {
                    // Applies to both branches. A stopped but enabled connection is restarted by
                    // the save, while one disabled by the Edit button stays off until Start is
                    // pressed.
                    mConnection.start();
                }
            }
            else {
                // A Signal K connection is left unchanged. Only the global wifiConnectionsOn flag
                // has been set.
                Log.i(TAG,"Signal K format not supported yet");
            }
        }
    }

    /**
     * indexOf gives -1 when the object is not in the list, and the next onCreate treats -1 as a
     * new connection.
     */
    private void updateConnectionID() {

        int index = ConnectionServer.get(getActivity()).getConnections().indexOf(mConnection);
        getActivity().getIntent().putExtra("ConnectionIndex",index);
    }

    /**
     * Reuses the existing list object when there is one, because DeviceAdapter holds a reference
     * to it. Clearing it first prevents duplicate rows when the method is called again.
     */
    private void initDeviceList() {

        if(mDevices==null) {
            mDevices = new ArrayList<>();
        }
        mDevices.clear();

        mDevices.add(getString(R.string.entermanually)); // this is the first position for manual settings

        for (ConnectionServer.DeviceData personalDevice : ConnectionServer.sDevicesList) {
            mDevices.add(personalDevice.Name);
        }
    }

    /**
     * The log fragment is added on top of this one and put on the back stack, so Back returns
     * here.
     */
    private void openLog() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        final WiFiConnectionLogFragment connectionLogFragment = new WiFiConnectionLogFragment();
        manager.beginTransaction()
                .add(R.id.fragmentContainer, connectionLogFragment)
                .addToBackStack("WiFiConnectionLog")
                .commit();
    }

    /**
     * With finishActivity false, this fragment is removed and the back stack popped; with true,
     * the activity finishes. Both paths then broadcast "Gec_Event_wificonnectionsmenuclosed".
     */
    private void closeMyFragment(boolean finishActivity) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        if(finishActivity) {
            getActivity().finish(); // we get to the main application activity
        }
        else {
            fm.popBackStack();
        }
        sendMainMenuClosedAction();
    }

    private void sendMainMenuClosedAction() {

        Intent intent = new Intent("Gec_Event_wificonnectionsmenuclosed");
        LocalBroadcastManager
                .getInstance(ApplicationContextProvider.getContext())
                .sendBroadcast(intent);
    }


    /**
     * This is not a Fragment callback, so the host activity has to call it for Back to close this
     * screen.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    /**
     * Binds device names to simple text rows. Row 0 opens manual settings, and each other row
     * fills the form from its discovered device and saves it at once.
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        ArrayList<String> deviceList;

        public DeviceAdapter(ArrayList<String> deviceList) {
            this.deviceList = deviceList;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            public View deviceView;

            public DeviceViewHolder(View v) {
                super(v);
                deviceView = v;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_simple_text_view, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Listeners are set on every bind because rows are recycled. Each call to
            // setOnClickListener replaces the one set by an earlier bind.
            final TextView tv = holder.itemView.findViewById(R.id.tv_simple);

            tv.setText(deviceList.get(position));

            // the first item is the manual settings entry, the others are detected devices

            if(position==0) {   // this one is for manual config edit

                tv.setTextColor(getResources().getColor(R.color.dark_red,null));
                tv.setBackgroundColor(getResources().getColor(R.color.lite_gray_transparent, null));
                // this needs a separate listener to disable anything unwanted
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears address and port and shows the settings panel while hiding the
                        // select-device button. mEditMode, mFormat and mProtocol are left as they
                        // were.
                        mDevices_rv.setVisibility(View.GONE);
                        mConnectionSettings_ll.setVisibility(View.VISIBLE);
                        mSelectDevice_tv.setText(getString(R.string.manualsettings));
                        mServerAddress_et.setText("");
                        mServerPort_et.setText("");
                        mSelectDevice_ib.setVisibility(View.GONE);
                    }
                });
            }

            else {
                // position - 1 maps the row back to sDevicesList. That list must still match the
                // one that filled the rows in onCreate.
                final ConnectionServer.DeviceData _deviceData = ConnectionServer.sDevicesList.get(position - 1);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDevices_rv.setVisibility(View.GONE);
                        // Picking a device flips edit mode, fills the form from the device, saves
                        // at once and then redraws the format and transport tabs. Any format other
                        // than "NMEA" counts as Signal K, and any protocol other than "TCP" as
                        // UDP.
                        editConnection();
                        mSave_edit.setVisibility(View.GONE);
                        mStartConnection_ib.setVisibility(View.VISIBLE);
                        mConnectionSettings_ll.setVisibility(View.GONE);
                        mSelectDevice_ib.setVisibility(View.GONE);
                        // Same naming rule as saveConnectionData: an empty name or an earlier
                        // IP:port name is replaced by the device's IP and port.
                        if(TextUtils.isEmpty(mConnectionName_et.getText().toString()) ||
                                isValidIpAndPort(mConnectionName_et.getText().toString())) {
                            mConnectionName_et.setText(_deviceData.Ip+":"+_deviceData.port);
                        }
                        mSelectDevice_tv.setText(_deviceData.Name);
                        mServerAddress_et.setText(_deviceData.Ip);
                        mServerPort_et.setText(String.valueOf(_deviceData.port));
                        if( _deviceData.DataFormat.equals("NMEA")) {
                            mFormat = DataConnection.ProtType.NMEA;
                        }
                        else {
                            mFormat = DataConnection.ProtType.SIGNALK;
                        }
                        if( _deviceData.Protocol.equals("TCP")) {
                            mProtocol = DataConnectionNMEA.ConnType.TCP;
                        }
                        else {
                            mProtocol = DataConnectionNMEA.ConnType.UDP;
                        }
                        mChecksum_sw.setChecked(_deviceData.Checksum);

                        // we save the data
                        saveConnectionData();

                        // we update the views with the new data
                        setFormatViews();
                        setProtocolViews();

                    }
                });
            }
        } // end of onBindViewHolder

        @Override
        public int getItemCount() {
            return deviceList.size();
        }

    }

    // check for ip:port
    public boolean isValidIpAndPort(String strUrl){

        // Accepts "a.b.c.d:port" with four parts from 0 to 255 and any port that parseInt accepts
        // and that is not above 65535, so a port of 70000 fails. Only the first two
        // colon-separated pieces are checked. Used to decide whether a connection name was
        // generated from an address.
        if (strUrl.contains(":") == false) {
            return false;
        }
        String[] strArrayIpPort = strUrl.split(":");
        if (strArrayIpPort.length < 2) {
            return false;
        }
        String strIp = strArrayIpPort[0];
        String strPort = strArrayIpPort[1];

        // Each octet alternative matches 0 to 199 with an optional leading 0 or 1, 200 to 249, or
        // 250 to 255.
        final String IPADDRESS_PATTERN =
                "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        if(!strIp.matches(IPADDRESS_PATTERN)) return false;

        try {
            if (Integer.parseInt(strPort) > 65535) {
                return false;	// not allowed
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Reacts only to "Gec_Event_ExternalConnectionsSettingsChanged", the one action registered in
     * onCreate.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context==null || intent ==null) return;
            final String action = intent.getAction();
            switch(action){
                case "Gec_Event_ExternalConnectionsSettingsChanged":
                    // Acts only when the global wifiConnectionsOn flag is off. If the switch was
                    // checked, setChecked(false) runs its listener, which already stores the
                    // preference, stops the loop and sends its broadcasts. The manual limit is
                    // zeroed, and the loop is stopped again here in case the switch was already
                    // unchecked.
                    if(!mPrefs.getBoolean("wifiConnectionsOn",false)){
                        mVocal_sw.setChecked(false);
                        mPrefs.edit().putFloat("Gec_manualDepth_vocalAlarm", 0).apply();
                        handler.removeCallbacks(myRunnable);
                        if (isPlaying) {
                            startDepthAlarm();
                            startRedDepthAlarm();
                        }
                    }
                    break;
            }
        }
    };
}
