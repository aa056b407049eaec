/*
 * Base class for one external instrument data connection. It tracks the connection status and the
 * data types the connection delivers (depth, wind, GPS, heading, AIS), each with its known and
 * selected sources, and forwards decoded values to the app's data managers. NMEA-specific
 * behaviour is reached by casting this object to DataConnectionNMEA whenever mProtocol is NMEA.
 * Decoded sentences enter through receivedData. It checks with ConnectionServer that no other
 * connection owns the type, then pushes values only for enabled types from selected sources.
 * Status changes notify a listener and send a local broadcast, and the settings can be exported as
 * JSON.
 */
package com.ixvimex.NMEA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.ExternalDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import marnavlib.NMEADecoderData;

import org.json.JSONException;
import org.json.JSONObject;

public class DataConnection {

    private static String TAG = "DataConnnection";
    /**
     * Application context captured at construction; it is used for the local broadcasts, the
     * preferences file and ExternalDataManager lookups.
     */
    private Context mAppContext = ApplicationContextProvider.getContext().getApplicationContext();
    //GESTIONE CONNESSIONE
    public enum ProtType  {
        NMEA,
        SIGNALK,
        NumberOfProtocolType
    }
    /**
     * Decides whether the accessors below cast to DataConnectionNMEA; for any other protocol they
     * return null, false or 0.
     */
    ProtType mProtocol;
    public enum ConnStatus { NotStarted, Disconnected, Connected, Receiving, NumberOfConnectionStatus };
    ConnStatus mStatus;
    /**
     * Epoch seconds of the timestamp carried by the most recently forwarded value; it starts at 1
     * until data arrives.
     */
    long   mLastUpdateTimeSec;
    /**
     * Per-connection switch; isEnabled also requires the global "wifiConnectionsOn" preference.
     */
    boolean mIsActive;
    String  mServerName;
    String  mConnectionName;
    /**
     * Holds at most one DataElem per DataType, because addDataElem only creates one when getData
     * finds none.
     */
    ArrayList<DataElem> mDataElemArrayList;
    /**
     * Send flags default to autopilot output off, RMB/APB/XTE on and RMC off; all but RMC are
     * exported by getMainDataAsJSONObject.
     */
    Boolean mIsSendDataActive;
    Boolean mSendRMBData;
    Boolean mSendAPBData;
    Boolean mSendXTEData;
    Boolean mSendRMCData;

    public enum WindType {
        Wind_NO,
        Wind_ApparentAngle,
        Wind_ApparentDirection,
        Wind_TrueAngle,
        Wind_TrueDirection,
        NumberOfWindType
    }

    //SERVER
    String mServer;
    String mHost;
    int mPort;
    SharedPreferences mPrefs;
    /**
     * Added to every forwarded depth, e.g. a reading of 2.5 with offset 0.3 is passed on as 2.8.
     */
    Float mDepthOffset;
    /**
     * 1024 * 100 = 102400 characters before AddLog trims the log.
     */
    private static int MAXLOGLENGTH = 1024 * 100;

    /**
     * Newest entries are kept at the front; AddLog writes it under mLogLock.
     */
    String mLog = new String();
    private final Object mLogLock = new Object();


    /**
     * Invoked from setStatus only when the status actually changes.
     */
    public interface ConnectionStatusListener {
        public void onConnectionStatusChanged();
    }
    protected  ConnectionStatusListener mConnectionStatusListener;
    public void setConnectionStatusListener(ConnectionStatusListener statusListener) {
        mConnectionStatusListener = statusListener;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getConnectionName() {
        return mConnectionName;
    }

    public void setConnectionName(String connectionName) {
        mConnectionName = connectionName;
    }

    /**
     * For NMEA connections the subclass's getStatus is used instead of the stored mStatus.
     */
    public ConnStatus getStatus() {
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return dcnmea.getStatus();}
        else return mStatus;

    }

    public void setStatus(ConnStatus status) {

        // Repeated calls with the same status do nothing, so neither the listener nor the
        // broadcast fire twice.
        if ( mStatus != status) {
            mStatus = status;

            if (mConnectionStatusListener != null)
                mConnectionStatusListener.onConnectionStatusChanged();

            // Any status other than Receiving clears the receiving flag of every data element, so
            // none stays marked live after the link drops.
            if (mStatus != ConnStatus.Receiving) {
                for (DataElem data : mDataElemArrayList ) {
                    {
                        data.setReceiving(false);
                    }
                }
            }
            // Local broadcast so other components can refresh their view of the external
            // connections.
            sendConnectionsChangeMessages();
        }
    }

    private void sendConnectionsChangeMessages() {
        Intent intent = new Intent("Gec_Event_ExternalConnectionsChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

    /**
     * New connections start active with depth offset 0 and an empty element list; elements are
     * added as data arrives.
     */
    public DataConnection(ProtType protocol)
    {
        mIsSendDataActive=false;
        mSendRMBData=true;
        mSendAPBData=true;
        mSendXTEData=true;
        mSendRMCData=false;
        mProtocol = protocol;
        mDataElemArrayList = new ArrayList<DataElem>();
        mLastUpdateTimeSec = 1;
        mIsActive = true;
        mDepthOffset=0.0f;
        // Same preferences file that holds the global enable switch and the GPS dialog flags read
        // later.
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Only NMEA connections can be started; other protocols report failure.
     */
    public boolean start() {
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return dcnmea.start();
        }
        else return  false;
    }

    /**
     * Only marks the connection Disconnected, which also clears receiving flags; it always returns
     * false.
     */
    public boolean stop() {
        setStatus(ConnStatus.Disconnected);
        return  false;
    }

    /**
     * Prefixes the message with an HH:mm:ss time and prepends it to the in-memory log.
     */
    public void AddLog(String msg)
    {

        String newLine = System.getProperty("line.separator");

        Date currentTime = Calendar.getInstance().getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String formattedDate = sdf.format(currentTime);


        // Null, empty or single-character messages are dropped.
        if (msg == null || msg.length() <= 1) return;

        msg = formattedDate +" -- " + msg;
        // A line separator is appended only when the message contains none anywhere.
        if (! msg.contains(newLine))
            msg += newLine;

        synchronized (mLogLock) {
            // Once over the limit the log is cut to its first 4/5, i.e. 102400 * 4 / 5 = 81920
            // characters, dropping the oldest entries at the end.
            if  (mLog.length () > MAXLOGLENGTH) {
                mLog = mLog.substring(0, MAXLOGLENGTH * 4 / 5);
            }
            // Prepending keeps the newest entry first.
            mLog = msg + mLog;
        }

    }

    /**
     * Overwrites ConnectionLog.txt in the sharing directory with the whole log; any failure is
     * only logged.
     */
    public void dumpLog()
    {
        try {
            String path = MobileAppConstants.dirSHARING+"/ConnectionLog.txt";

            File logFile = new File(path);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fileOutputStream = new FileOutputStream(logFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(mLog);
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            Log.i(TAG, "Error while writing logfile " + e.getMessage()  );

        }

    }

    /**
     * Entry point for a decoded sentence of one data type from a named source; dispatches the
     * values to the matching manager.
     */
    protected void receivedData(DataElem.DataType dataType, String sourceName, NMEADecoderData data)
    {
        // A data type is served by a single connection; if none owns it yet this one registers it,
        // and data arriving while another connection owns it is ignored.
        DataConnection usingConn = ConnectionServer.get().connectionForData(dataType);
        if (usingConn == null) {
            addDataElem(dataType, sourceName);
        } else {
            if (usingConn != this) {
                Log.i(TAG, "Another connection is serving the data");
                return;
            }
        }

        // The element is marked receiving even when the type or source is disabled, since the
        // checks below come afterwards.
        DataElem dataElem = getData(dataType);
        dataElem.setReceiving(true);

        if (dataType == DataElem.DataType.Depth_Data &&
                isDataEnabled(DataElem.DataType.Depth_Data, sourceName)) {
            // Timestamp milliseconds divided by 1000, e.g. 12345678 ms becomes 12345 s.
            mLastUpdateTimeSec= data.mLastDepTimestamp.getTime()/1000;
            ExternalDataManager.get(mAppContext).refreshDepthData(data.mLastDepth+mDepthOffset.floatValue());
        }

        if (dataType == DataElem.DataType.Wind_Data &&
                isDataEnabled(DataElem.DataType.Wind_Data, sourceName)) {
            mLastUpdateTimeSec= (data.mLastWinTimestamp.getTime()/1000);
            ExternalDataManager.get(mAppContext).refreshWindData(data.mLastWindType,data.mLastWindSpeedMS ,data.mLastWindAngleDegrees);
        }

        // Enabled GPS is forwarded; GPS still waiting for confirmation from a selected source
        // triggers the confirmation dialog instead.
        if (dataType == DataElem.DataType.GPS_Data) {
            //Se gps è abilidato lo aggiorno
            if (isDataEnabled(DataElem.DataType.GPS_Data, sourceName )) {
                mLastUpdateTimeSec= (data.mLastPosTimestamp.getTime()/1000);
                ExternalDataManager.get(mAppContext).refreshGPSData(data.mLastPosTimestamp,data.mLastLongitude ,data.mLastLatitude,data.mLastSpeed,data.mLastCourse,data.mLastHAccu,data.mLastVAccu);
            } else if (isDataToBeConfirmed(DataElem.DataType.GPS_Data,sourceName)) {
                //Qui devo ricevere la conferma che il GPS del tablet viene spento
                askGPSConfirmation();
            }
        }

        if (dataType == DataElem.DataType.Heading_Data &&
                isDataEnabled(DataElem.DataType.Heading_Data, sourceName)) {
            mLastUpdateTimeSec= (data.mLastHeaTimestamp.getTime()/1000);
            ExternalDataManager.get(mAppContext).refreshHeadingData(data.mLastHeaTimestamp,data.mLastTrueHeading,data.mLastMagHeading,data.mLastHeadingAccu );
        }

        if (dataType == DataElem.DataType.AIS_Data &&
                isDataEnabled(DataElem.DataType.AIS_Data, sourceName)) {
            mLastUpdateTimeSec= (data.mLastAISTimestamp.getTime()/1000);
            // AIS targets are forwarded only when an AISManager instance exists.
            if(AISManager.get() != null)
            AISManager.get().RefreshTarget(data.mLastTargetAISTimestamp,data.mLastTargetMssi,data.mLastTargetSphipName,
                    data.mLastTargetCallSign,data.mLastTargetClassType,data.mLastTargetSphipType,data.mLastShipTypeCode,data.mLastTargetCog,
                    data.mLastTargetLatittude,data.mLastTargetLongitude,data.mLastTargetHdg,data.mLastTargetSog,data.mLastTargetlength,data.mLastTargetStatus);
        }

    }

    /**
     * True only when the element is Data_Enabled, the connection is enabled and the source is
     * selected. As a side effect an unknown source is registered, and for AIS also selected, but
     * that call still returns false, so such a source's values start flowing with its next
     * sentence.
     */
    private boolean isDataEnabled(DataElem.DataType dataType, String sourceName) {

        DataElem dataElem = getData(dataType);
        if (dataElem == null) return false;
        if (dataElem.mStatus == DataElem.DataStatus.Data_Enabled && isEnabled()) {
            if (dataElem.isSourceSelected(sourceName)) {
                return true;
            }
            // Unknown sources are registered; AIS sources are selected right away
            if (! dataElem.getListOfSources().contains(sourceName)) {
                dataElem.addSource(sourceName);
                if(dataType.equals(DataElem.DataType.AIS_Data))dataElem.addSelectedSource(sourceName);
            }
        }
        return false;
    }

    /**
     * True when the element is Data_ToBeConfirmed, the connection is enabled and the source is
     * selected; it registers nothing.
     */
    private boolean isDataToBeConfirmed(DataElem.DataType dataType, String sourceName) {
        DataElem dataElem = getData(dataType);

        if (dataElem == null) return false;
        if (dataElem.mStatus == DataElem.DataStatus.Data_ToBeConfirmed && isEnabled()) {
            if (dataElem.isSourceSelected(sourceName)) return true;
        }
        return false;
    }

    /**
     * Both the per-connection flag and the global preference (default false) must be set.
     */
    public boolean isEnabled() {
        return mIsActive && mPrefs.getBoolean("wifiConnectionsOn", false);
    }

    public void setEnabled(boolean enabled) {
        mIsActive = enabled;
    }



    /**
     * Creates the element for a type on first sight, or adds another source to an existing one.
     */
    public void addDataElem(DataElem.DataType type,String sourceName) {

        Log.i(TAG,"Adding new Element od type: " + type);

        DataElem dataElem = getData(type);
        if (dataElem == null) {
            Log.i(TAG,"Adding new Element od type: " + type.toString());
            // GPS starts as Data_ToBeConfirmed, so its data goes through askGPSConfirmation before
            // being forwarded; every other type starts enabled.
            if(type != DataElem.DataType.GPS_Data)dataElem = new DataElem(type,DataElem.DataStatus.Data_Enabled);
            else  dataElem = new DataElem(type,DataElem.DataStatus.Data_ToBeConfirmed);
            dataElem.addSource(sourceName);
            // The first source seen becomes the selected source.
            dataElem.setSelectedSource(sourceName);
            dataElem.setReceiving(true);
            mDataElemArrayList.add(dataElem);
        } else {
            Log.i(TAG,"Adding new Source: " + sourceName+" to Element od type: " + type.toString());
            dataElem.addSource(sourceName);
            // AIS gathers every source as selected; for other types the existing selection is
            // kept.
            if(type.equals(DataElem.DataType.AIS_Data))dataElem.addSelectedSource(sourceName);
        }
    }

    public ProtType getProtType(){
        return  mProtocol;
    }
    public DataConnectionNMEA.ConnType getConnType(){
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return dcnmea.mType;}
        else return null;
    }

    /**
     * Returns the field itself, so changes made by the caller affect this connection.
     */
    public  ArrayList<DataElem> getDataElements(){
        return mDataElemArrayList;
    }

    public String getIPAddress(){
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return dcnmea.mHost;}
        else return null;
    }

    public String getPortString(){
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return String.valueOf(dcnmea.mPort);}
        else return null;
    }

    public boolean getChecksum(){
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            return dcnmea.mCheckSum;}
        else return false;
    }
    /**
     * Returns 1 only for an NMEA connection whose checksum is enabled, otherwise 0.
     */
    public int getChecksumAsInt(){
        if (mProtocol == ProtType.NMEA) {
            DataConnectionNMEA dcnmea = (DataConnectionNMEA) this;
            if(dcnmea.getChecksum()){return 1;}
        }
        return  0;
    }

    public float getOffset(){
        return mDepthOffset;
    }
    public void setOffset(Float offset){
        mDepthOffset = offset;
    }

    /**
     * Checks only mIsActive, not the global preference that isEnabled also requires.
     */
    public boolean hasData(DataElem.DataType dataType) {
        if (mIsActive) {
            for (DataElem data : mDataElemArrayList) {
                if (data.mType == dataType && data.mStatus == DataElem.DataStatus.Data_Enabled) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Linear search returning the first element of the type, or null when the type was never
     * registered.
     */
    DataElem getData(DataElem.DataType dataType)
    {
        if (mDataElemArrayList != null) {
            for (DataElem data : mDataElemArrayList) {
                if (data.mType == dataType) {
                    return data;
                }

            }
        }
        return null;
    }

    /**
     * Does nothing when the type has no element.
     */
    public void disableDataElem(DataElem.DataType dataType)
    {
        DataElem data = getData(dataType);
        if (data != null) data.mStatus = DataElem.DataStatus.Data_Disabled;
    }

    public void enableDataElem(DataElem.DataType dataType)
    {
        DataElem data = getData(dataType);
        if (data != null) data.mStatus = DataElem.DataStatus.Data_Enabled;
    }
    
    public void sendAllNeededOutputs(Boolean b){

    }
    
//JSON
    public JSONObject getMainDataAsJSONObject() {

        // All values are written as strings, including booleans ("TRUE"/"FALSE") and numbers.
        JSONObject values =  new JSONObject();

        try {
            // Only NMEA connections are filled in; other protocols yield an empty object.
            if ( getProtType() == ProtType.NMEA) {

                values.put("servername", mServerName);
                values.put("connectionname", mConnectionName);
                if (mIsActive)
                    values.put("status", "ENABLED");
                else
                    values.put("status", "DISABLED");
                if ( getProtType() == ProtType.NMEA)
                    values.put("format", "NMEA");
                else
                    values.put("format", "NMEA");
                // Any type other than TCP, null included, is reported as UDP.
                if ( getConnType() == DataConnectionNMEA.ConnType.TCP)
                    values.put("protocol", "TCP");
                else
                    values.put("protocol", "UDP");

                // IP and port come from this class's mHost and mPort fields.
                values.put("IP", mHost);
                values.put("port", String.valueOf(mPort));
                if (((DataConnectionNMEA)this).mCheckSum)
                    values.put("checksum", "TRUE");
                else
                    values.put("checksum", "FALSE");


                values.put("Offset", String.valueOf(mDepthOffset));
                if (((DataConnectionNMEA)this).mIsSendDataActive)
                    values.put("sendAutopilot", "TRUE");
                else
                    values.put("sendAutopilot", "FALSE");
                if (((DataConnectionNMEA)this).mSendXTEData)
                    values.put("sendXTE", "TRUE");
                else
                    values.put("sendXTE", "FALSE");
                if (((DataConnectionNMEA)this).mSendRMBData)
                    values.put("sendRMB", "TRUE");
                else
                    values.put("sendRMB", "FALSE");
                if (((DataConnectionNMEA)this).mSendAPBData)
                    values.put("sendAPB", "TRUE");
                else
                    values.put("sendAPB", "FALSE");

                // Writes a source key and an ENABLED/DISABLED key for each registered element;
                // types without an element get no keys.
                if (mDataElemArrayList.size() > 0) {
                    for (DataElem elem : mDataElemArrayList) {
                        switch (elem.mType) {
                            case Depth_Data:
                                values.put("depth_source", elem.getSelectedSource());
                                if (elem.getStatus() == DataElem.DataStatus.Data_Enabled)
                                    values.put("DEPTH", "ENABLED");
                                else
                                    values.put("DEPTH", "DISABLED");
                                break;
                            case Wind_Data:
                                values.put("wind_source", elem.getSelectedSource());
                                if (elem.getStatus() == DataElem.DataStatus.Data_Enabled)
                                    values.put("WIND", "ENABLED");
                                else
                                    values.put("WIND", "DISABLED");
                                break;
                            case Heading_Data:
                                values.put("heading_source", elem.getSelectedSource());
                                if (elem.getStatus() == DataElem.DataStatus.Data_Enabled)
                                    values.put("HEADING", "ENABLED");
                                else
                                    values.put("HEADING", "DISABLED");
                                break;
                            case GPS_Data:
                                if (elem.getStatus() == DataElem.DataStatus.Data_Enabled) {
                                    values.put("GPS", "ENABLED");
                                    values.put("gps_source", elem.getSelectedSource());
                                } else {
                                    values.put("GPS", "DISABLED");
                                    values.put("gps_source", elem.getSelectedSource());
                                }
                                break;
                            case AIS_Data:
                                values.put("ais_source",elem.getSelectedSource());
                                if (elem.getStatus() == DataElem.DataStatus.Data_Enabled)
                                    values.put("AIS", "ENABLED");
                                else
                                    values.put("AIS", "DISABLED");
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            e.printStackTrace();
        }


        return values;

    }

    /**
     * Asks the user on the UI thread whether GPS should come from the external source; it is
     * called again for each GPS sentence while the element awaits confirmation.
     */
    private void askGPSConfirmation() {

        // Without a current activity nothing is shown; the next GPS sentence tries again because
        // the element stays Data_ToBeConfirmed.
        if (ConnectionServer.get().getCurrentActivity() != null) {
            ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This preference marks a dialog as already open, so repeated GPS sentences do
                    // not stack more dialogs.
                    if (!mPrefs.getBoolean("externaldata_gpsdialog", false)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionServer.get().getCurrentActivity());
                        builder.setMessage(R.string.gpsfromexternal_warning)
                                .setTitle(R.string.gpsfromexternal_title);

                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Confirming enables GPS for this connection, stores the choice,
                                // clears the open-dialog flag and asks for a GPS restart.
                                enableDataElem(DataElem.DataType.GPS_Data);
                                mPrefs.edit().putBoolean("externaldata_gpson", true).apply();
                                mPrefs.edit().putBoolean("externaldata_gpsdialog", false).apply();

                                askGPSrestart();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Cancelling disables the element, so isDataToBeConfirmed becomes
                                // false and no further dialogs appear for this connection.
                                disableDataElem(DataElem.DataType.GPS_Data);
                                mPrefs.edit().putBoolean("externaldata_gpson", false).apply();
                                mPrefs.edit().putBoolean("externaldata_gpsdialog", false).apply();

                                askGPSrestart();

                            }
                        });
                        // Dismissing without a choice only clears the flag; the element stays
                        // Data_ToBeConfirmed, so the dialog comes back with the next GPS data.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPrefs.edit().putBoolean("externaldata_gpsdialog", false).apply();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        // The flag is set before show so sentences arriving meanwhile are held
                        // back by the check above.
                        mPrefs.edit().putBoolean("externaldata_gpsdialog", true).apply();

                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Local broadcast telling listeners to restart GPS handling after the user's choice.
     */
    private void askGPSrestart() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ExternalConnectionsRestartGPS");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

}
