/*
 * Keeps the app's single list of external data connections, persists it as JSON strings in private
 * shared preferences, and rebuilds it at startup. The singleton is created through get(Activity),
 * and get() without an argument returns null until that has happened. Every add or remove sends a
 * local broadcast and rewrites the stored set, so restoreConnections, which calls addConnection
 * for each entry, saves and broadcasts once per restored connection. A Handler tick restarts
 * enabled NMEA connections that are not working every twenty seconds, except in the TerraMap app
 * type. A fixed catalogue of preset devices is also built for the UI to offer.
 */
package com.ixvimex.NMEA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionServer {
    private static final String TAG = "ConnectionServer";
    /**
     * Catalogue of preset devices built by initDeviceList; it is static, so it lives outside any
     * one server instance.
     */
    public static ArrayList<DeviceData> sDevicesList;

    private static final String PREFS_FILE = "ConnectionsServerPrefs";
    private static final String PREFS_CONNECTIONMANAGER_CONNECTIONS = "ExternalConnections";
    /**
     * A single editor is created in the constructor and reused by every storeConnections call.
     */
    SharedPreferences.Editor mPrefsEditor;
    private SharedPreferences mPrefs;
    /**
     * Taken from the application-wide provider when the instance is built, so preferences and
     * broadcasts do not depend on the current activity.
     */
    private Context mAppContext = ApplicationContextProvider.getContext();

    public static ConnectionServer sConnectionServer;
    /**
     * Static and overwritten by each get(Activity) call, so it holds the activity most recently
     * passed in.
     */
    private static Activity mAppActivity = null;

    public static final String EXTRA_CONN_IDX = "ConnectionIndex";

    /**
     * Preset connection settings for one device. The class is non-static, so an instance can only
     * be made from inside a ConnectionServer, as addDeviceToList does.
     */
    public class DeviceData{
        String Name;
        String DataFormat; //"NMEA" or "Signal K"
        String Protocol; //"TCP", "UDP"
        String Ip; //"192.168.1.1"
        int port; //2000
        boolean Checksum; //true or false
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the server.
     */
    Handler mCheckConnectionsHandler = new Handler();
    /**
     * Interval between connection checks, in milliseconds, so 20000 gives a check every 20
     * seconds.
     */
    int delay = 20000;
    // Periodically restarts enabled NMEA connections that are not working
    private Runnable mCheckConnectionsRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts problem connections within one tick and is used only in the log text; it
            // starts again from zero on each tick.
            int connectionsnotoperating = 0;
            if (mConnections.size() > 0) {
                for (DataConnection conn : mConnections) {
                    // Only NMEA connections that are enabled are checked; connections of other
                    // types and disabled ones are left untouched.
                    if (conn.getProtType() == DataConnection.ProtType.NMEA) {
                        if(conn.isEnabled()) {
                            DataConnection.ConnStatus status = conn.getStatus();
                            // A connection that was never started or has dropped is restarted at
                            // once.
                            if (status == DataConnection.ConnStatus.NotStarted || status == DataConnection.ConnStatus.Disconnected) {
                                connectionsnotoperating++;
                               Log.d(TAG, "Found a connection not receiving - trying to restart. Nb: " + connectionsnotoperating);
                                conn.start();
                            } else if (status == DataConnection.ConnStatus.Receiving) {
                                //all ok
                            } else
                            {
                                // For any other status, a connection with the send flag set is
                                // left alone, because it may be active while only sending. Without
                                // that flag it is restarted.
                                if(!conn.mIsSendDataActive){
                                    connectionsnotoperating++;
                                    Log.d(TAG, "Found a connection not receiving - trying to restart. Nb: " + connectionsnotoperating);
                                    conn.start();
                                }
                            }
                        }
                    }
                }
            }
            // The runnable reposts itself at the end of every run, so after the first post in the
            // constructor it keeps repeating for as long as the handler's looper runs.
            mCheckConnectionsHandler.postDelayed(this, delay);
        }
    };

    ArrayList<DataConnection> mConnections = new ArrayList<>();

    /**
     * Returns null, after only logging, if get(Activity) has not yet been called. Callers must
     * check the result or make sure the server already exists.
     */
    public static ConnectionServer get() {
        if (sConnectionServer == null) {
            Log.i(TAG, "Error connection server has still to be created");
        }
        return sConnectionServer;
    }

    /**
     * The first call builds the server. Later calls only swap in the given activity, so the
     * constructor, the device list and the check timer run once per singleton.
     */
    public static ConnectionServer get(Activity activity) {
        if (sConnectionServer == null) {
            sConnectionServer = new ConnectionServer(activity);

        } else {
            mAppActivity = activity;
        }

        return sConnectionServer;
    }

    private ConnectionServer(Activity activity) {
        mAppActivity = activity;
        mPrefs =  mAppContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
        // No GPS confirmation dialog is open when the app starts, even if one was open when it was killed
        mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).edit().putBoolean("externaldata_gpsdialog", false).apply();

        initDeviceList();

        // The comparison ignores case. For the TerraMap app type the periodic restart loop is
        // never scheduled.
        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mCheckConnectionsHandler.postDelayed(mCheckConnectionsRunnable, delay);
        }
    }

    /**
     * Every change is broadcast first and then written to preferences, which keeps the stored set
     * equal to the list in memory.
     */
    public void addConnection(DataConnection conn) {
        mConnections.add(conn);
        sendConnectionsChangeMessages();
        storeConnections();
    }

    public void removeConnection(DataConnection conn) {
        // Uses the connection's equals; if the connection is not in the list, the broadcast and
        // the store still happen.
        mConnections.remove(conn);
        sendConnectionsChangeMessages();
        storeConnections();
    }

    private void sendConnectionsChangeMessages() {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it. The intent carries no extras, and listeners are expected to reread getConnections.
        Intent messageBeep = new Intent("Gec_Event_ExternalConnectionsChanged");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(messageBeep);
    }

    /**
     * Returns the first connection in list order whose hasData reports the type, or null if none
     * does. Order of insertion therefore decides which connection provides a type.
     */
    public DataConnection connectionForData(DataElem.DataType type) {
        DataConnection resultConnection = null;
        for (DataConnection conn : mConnections) {
            if (conn.hasData(type)) {
                resultConnection = conn;
                break;
            }
        }

        return resultConnection;
    }

    /**
     * Only the first connection found by connectionForData is asked. If that one is not receiving,
     * the result is false even when a later connection provides the same type and is receiving.
     */
    public boolean isReceivingDataForType(DataElem.DataType type) {
        boolean resultReceiving = false;
        DataConnection connFound = connectionForData(type);
        if (connFound != null) {
            DataElem elemFound = connFound.getData(type);
            resultReceiving = elemFound.isReceving();
        }
        return resultReceiving;
    }


    /**
     * Returns the live list itself, so changes made through it skip the broadcast and the saving
     * done by addConnection and removeConnection.
     */
    public ArrayList<DataConnection> getConnections(){
        return mConnections;
    }

    boolean thereIsOneConnection(){
        //this method will now just return true if there is one connection
        return mConnections.size()>0;
    }

    private void initDeviceList() {
        // The list is created only when it is still null, and the twenty presets are then
        // appended. Because the constructor runs once per singleton, they are added once per
        // server instance.
        if (sDevicesList == null) {
            sDevicesList = new ArrayList<>();
        }
        addDeviceToList("Actisense W2K-1", "NMEA", "TCP", "192.168.4.1", 60001, true);
        addDeviceToList("Alltek Marine", "NMEA", "TCP", "192.168.2.1", 3333, true);
        addDeviceToList("Astra Yacht", "NMEA", "TCP", "192.168.1.3", 44300, true);
        addDeviceToList("Boat Beacon app (on same device)", "NMEA", "TCP", "127.0.0.1", 5353, true);
        addDeviceToList("Comar Systems", "NMEA", "TCP", "10.10.100.110", 10110, true);
        addDeviceToList("Digital Yacht (AISTX, AIT5000, WLNxx)", "NMEA", "UDP", "192.168.1.1", 2000, true);
        addDeviceToList("Digital Yacht (NAVLink2, NAVDoctor)", "NMEA", "TCP", "192.168.1.1", 2000, true);
        addDeviceToList("MailASail RedBox", "NMEA", "TCP", "192.168.111.1", 10110, true);
        addDeviceToList("NKE", "NMEA", "TCP", "192.168.56.1", 50000, true);
        addDeviceToList("PilotsTech", "NMEA", "TCP", "192.168.2.1", 8888, true);
        addDeviceToList("PilotsTech (KSN11-W)", "NMEA", "TCP", "192.168.1.1", 8888, true);
        addDeviceToList("Pitufino", "NMEA", "UDP", "10.0.0.1", 10110, true);
        addDeviceToList("PredictWind DataHub", "NMEA", "UDP", "1.1.1.1", 11101, true);
        addDeviceToList("Quark-elec", "NMEA", "TCP", "192.168.1.100", 2000, true);
        addDeviceToList("Rose Point - Nemo Gateway", "NMEA", "UDP", "1.1.1.1", 10110, true);
        addDeviceToList("Sailmon", "NMEA", "UDP", "1.1.1.1", 7000, true);
        addDeviceToList("ShipModul", "NMEA", "UDP", "10.0.0.1", 10110, true);
        addDeviceToList("Vesper Marine", "NMEA", "TCP", "192.168.15.1", 39150, true);
        addDeviceToList("vYacht", "NMEA", "TCP", "192.168.10.1", 2947, true);
        addDeviceToList("Yacht Devices", "NMEA", "TCP", "192.168.4.1", 1456, true);
    }

    private void addDeviceToList(String Name, String DataFormat, String Protocol, String Ip, int port, boolean Checksum){
        DeviceData newDevice = new DeviceData();
        newDevice.Name = Name;
        newDevice.DataFormat = DataFormat; //"NMEA", "Signal K"
        newDevice.Protocol = Protocol; //"TCP", "UDP"
        newDevice.Ip = Ip; //"192.168.1.1"
        newDevice.port = port;
        newDevice.Checksum = Checksum;
        sDevicesList.add(newDevice);
    }

    /**
     * Passes the same flag to every connection; with an empty list nothing happens.
     */
    public void sendAllNeededOutputs(Boolean send){
        if (mConnections.size() > 0) {
            for (DataConnection conn : mConnections) {
                conn.sendAllNeededOutputs(send);
            }
        }
    }


    /**
     * Only stops each connection; the list and the stored preferences stay as they are.
     */
    public void stopConnections(){
        for (DataConnection conn : mConnections) {
            conn.stop();
        }
    }

    /**
     * Each connection is stored as the string form of its JSON object in a string set. An empty
     * list removes the key, so restoreConnections then finds nothing.
     */
    public void storeConnections(){
        Log.i(TAG, "Called Store Connections witt number of connections : " + mConnections.size());
        // A HashSet keeps no order, so connections can come back in a different order after a
        // restore. That can change which connection connectionForData picks first.
        Set<String> stringSet = new HashSet<String>();
        if (mConnections.size() > 0) {
            for (DataConnection conn : mConnections) {
                stringSet.add(conn.getMainDataAsJSONObject().toString());
            }
            mPrefsEditor.putStringSet(PREFS_CONNECTIONMANAGER_CONNECTIONS, stringSet);
        }
        else
            mPrefsEditor.remove(PREFS_CONNECTIONMANAGER_CONNECTIONS);

        // apply queues the write in the background, and commit then writes synchronously, so the
        // preferences are on disk when this method returns.
        mPrefsEditor.apply();
        mPrefsEditor.commit();
    }

    public void restoreConnections(){
        Log.i(TAG, "Called restore conections");
        // Runs only while the list is empty, so calling it again after a restore does not add
        // duplicates.
        if (mConnections.size() == 0) {
            Set<String> setString = mPrefs.getStringSet(PREFS_CONNECTIONMANAGER_CONNECTIONS, null);
            if (setString != null){
                Log.i(TAG, "Called Found to restore " + setString.size());
                for(String strJasonSingleConn : setString){
                    try {
                        // A malformed entry, or one missing the required format or status keys,
                        // throws JSONException inside this loop iteration. Only that entry is
                        // skipped, after the stack trace is printed.
                        JSONObject jsonDataObject = new JSONObject(strJasonSingleConn);
                        String format = jsonDataObject.getString("format");
                        String status = jsonDataObject.getString("status");

                        String servername = null;
                        if (jsonDataObject.has("servername"))
                            servername = jsonDataObject.getString("servername");

                        String connectionname = null;
                        if (jsonDataObject.has("connectionname"))
                            connectionname = jsonDataObject.getString("connectionname");

                        String protocol = null;
                        if (jsonDataObject.has("protocol"))
                            protocol = jsonDataObject.getString("protocol");

                        String IP = null;
                        if (jsonDataObject.has("IP"))
                            IP = jsonDataObject.getString("IP");

                        // When no port is stored, the connection is built with -1.
                        int port = -1;
                        if (jsonDataObject.has("port"))
                            port = jsonDataObject.getInt("port");

                        // Optional keys fall back to these defaults: checksum on, autopilot
                        // sending off, and RMB, APB and XTE sending on.
                        Boolean checksum = true;
                        if (jsonDataObject.has("checksum"))
                            checksum = jsonDataObject.getBoolean("checksum");

                        Boolean sendAutopilotData = false;
                        Boolean sendRMBData = true;
                        Boolean sendAPBData = true;
                        Boolean sendXTEData = true;
                        if (jsonDataObject.has("sendAutopilot"))
                            sendAutopilotData = jsonDataObject.getBoolean("sendAutopilot");
                        if (jsonDataObject.has("sendRMB"))
                            sendRMBData = jsonDataObject.getBoolean("sendRMB");
                        if (jsonDataObject.has("sendAPB"))
                            sendAPBData = jsonDataObject.getBoolean("sendAPB");
                        if (jsonDataObject.has("sendXTE"))
                            sendXTEData = jsonDataObject.getBoolean("sendXTE");

                        float offset = 0;
                        if (jsonDataObject.has("Offset"))
                            offset = (float)jsonDataObject.getDouble("Offset");

                        String gpsStatus = null;
                        if (jsonDataObject.has("GPS"))
                            gpsStatus = jsonDataObject.getString("GPS");

                        String gpsSource = null;
                        if (jsonDataObject.has("gps_source"))
                            gpsSource = jsonDataObject.getString("gps_source");

                        String depthStatus = null;
                        if (jsonDataObject.has("DEPTH"))
                            depthStatus = jsonDataObject.getString("DEPTH");

                        String depthSource = null;
                        if (jsonDataObject.has("depth_source"))
                            depthSource = jsonDataObject.getString("depth_source");

                        String headingStatus = null;
                        if (jsonDataObject.has("HEADING"))
                            headingStatus = jsonDataObject.getString("HEADING");

                        String headingSource = null;
                        if (jsonDataObject.has("heading_source"))
                            headingSource = jsonDataObject.getString("heading_source");

                        String windStatus = null;
                        if (jsonDataObject.has("WIND"))
                            windStatus = jsonDataObject.getString("WIND");

                        String windSource = null;
                        if (jsonDataObject.has("wind_source"))
                            windSource = jsonDataObject.getString("wind_source");

                        String aisStatus = null;
                        if (jsonDataObject.has("AIS"))
                            aisStatus = jsonDataObject.getString("AIS");

                        String aisSource = null;
                        if (jsonDataObject.has("ais_source"))
                            aisSource = jsonDataObject.getString("ais_source");

                        if (format.equals("NMEA")) {
                            DataConnectionNMEA conNMEA;
                            // Only the exact value "TCP" gets the constructor taking an address. A
                            // missing protocol or any other value, such as "UDP", uses the
                            // port-only constructor, and the stored IP is ignored.
                            if (protocol != null) {
                                if (protocol.equals("TCP"))
                                    conNMEA = new DataConnectionNMEA(IP, port);
                                else
                                    conNMEA = new DataConnectionNMEA(port);
                            }
                            else
                                conNMEA = new DataConnectionNMEA(port);

                            conNMEA.setServerName(servername);
                            conNMEA.setConnectionName(connectionname);
                            conNMEA.setChecksum(checksum);
                            conNMEA.mIsSendDataActive = sendAutopilotData;
                            conNMEA.mSendRMBData = sendRMBData;
                            conNMEA.mSendAPBData = sendAPBData;
                            conNMEA.mSendXTEData = sendXTEData;
                            conNMEA.setOffset(offset);
                            // Only the exact string "ENABLED" enables the connection; any other
                            // stored value disables it.
                            if (status.equals("ENABLED"))
                                conNMEA.setEnabled(true);
                            else
                                conNMEA.setEnabled(false);

                            // A data element is rebuilt only if its status key was stored. It
                            // starts as enabled and is switched to disabled unless the status is
                            // exactly "ENABLED". Its single source, which may be null, becomes
                            // both an available and the selected source.
                            if (gpsStatus != null){
                                DataElem gpsData = new DataElem(DataElem.DataType.GPS_Data, DataElem.DataStatus.Data_Enabled);
                                gpsData.addSource(gpsSource);
                                gpsData.setSelectedSource(gpsSource);
                                if (!gpsStatus.equals("ENABLED"))
                                    gpsData.setStatus(DataElem.DataStatus.Data_Disabled);

                                conNMEA.getDataElements().add(gpsData);
                            }

                            if (depthStatus != null){
                                DataElem depthData = new DataElem(DataElem.DataType.Depth_Data, DataElem.DataStatus.Data_Enabled);
                                depthData.addSource(depthSource);
                                depthData.setSelectedSource(depthSource);
                                if (!depthStatus.equals("ENABLED"))
                                    depthData.setStatus(DataElem.DataStatus.Data_Disabled);

                                conNMEA.getDataElements().add(depthData);
                            }

                            if (windStatus != null){
                                DataElem windData = new DataElem(DataElem.DataType.Wind_Data, DataElem.DataStatus.Data_Enabled);
                                windData.addSource(windSource);
                                windData.setSelectedSource(windSource);
                                if (!windStatus.equals("ENABLED"))
                                    windData.setStatus(DataElem.DataStatus.Data_Disabled);

                                conNMEA.getDataElements().add(windData);
                            }

                            if (headingStatus != null){
                                DataElem headingData = new DataElem(DataElem.DataType.Heading_Data, DataElem.DataStatus.Data_Enabled);
                                headingData.addSource(headingSource);
                                headingData.setSelectedSource(headingSource);
                                if (!headingStatus.equals("ENABLED"))
                                    headingData.setStatus(DataElem.DataStatus.Data_Disabled);

                                conNMEA.getDataElements().add(headingData);
                            }

                            if (aisStatus != null){
                                DataElem aisData = new DataElem(DataElem.DataType.AIS_Data, DataElem.DataStatus.Data_Enabled);
                                // AIS sources are stored joined by "££"
                                String[] multipleSources = aisSource != null ? aisSource.split("££") : new String[0];
                                for (int nSel = 0; nSel < multipleSources.length; nSel++){
                                    aisData.addSource(multipleSources[nSel]);
                                    aisData.addSelectedSource(multipleSources[nSel]);
                                }
                                if (!aisStatus.equals("ENABLED"))
                                    aisData.setStatus(DataElem.DataStatus.Data_Disabled);

                                conNMEA.getDataElements().add(aisData);
                            }

                            // Goes through addConnection, so each restored connection triggers its
                            // own broadcast and a full rewrite of the stored set.
                            addConnection(conNMEA);
                        }
                        else {
                            // Entries in any format other than NMEA are logged and dropped.
                            // Because they are not added, the next storeConnections call no longer
                            // writes them.
                            Log.i(TAG, "Signal K connections are still not supported");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * May be null if the server was reached only through get() before any activity was registered.
     * Otherwise it is the activity from the latest get(Activity) call.
     */
    public Activity getCurrentActivity(){
        return mAppActivity;
    }

    public void saveConnections() {
    }
}
