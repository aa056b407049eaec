/*
 * Connects to an NMEA data source over TCP or UDP and feeds each received line into the
 * NMEAInterface decoder. Decoded depth, wind, GPS, heading and AIS data go on to the base class's
 * receivedData. Incoming and outgoing lines pass through mNMEAConnectionListener, which sorts them
 * by sentence tag, strips trailing checksums and logs them. Decoded values come back through
 * mNMEADataListener, which is registered with the decoder after a successful connect and removed
 * on a connection error. While an autopilot-capable object is being navigated,
 * sendAllNeededOutputs composes RMB, XTE and APB sentences and writes them on the same connection.
 * In debug builds that contain a test_nmea_log raw resource, a timer replays that file instead of
 * opening a socket.
 */
package com.ixvimex.NMEA;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.NavManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.support.LocationUpdatesService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import marnavlib.NMEADataListener;
import marnavlib.NMEAInterface;

public class DataConnectionNMEA extends DataConnection {
	
    private final static String TAG = "DataConnectionNMEAClass";


	public  enum ConnType {
		TCP,
		UDP,
		NumberOfConnectionType,
	}
	
	/**
	 * Each constructor creates only the client for its own connection type and leaves the other
	 * one null, so every method checks mType before it touches a client.
	 */
	TCPClient mNMEAClient;
	UDPClient mNMEAUDPClient;
	/**
	 * One decoder instance both parses incoming lines (through nmeaString) and composes the
	 * outgoing autopilot sentences.
	 */
	NMEAInterface mNMEAInterface;
	
    Context mAppContext;
	
	ConnType mType;
	/**
	 * Only setChecksum writes this field in this class.
	 */
	boolean mCheckSum;
	
	/**
	 * Create a TCP connection type
	 * @param host the server address for the TCP connection
	 * @param port the port for the TCP connection
	 */	
	public DataConnectionNMEA(String host, int port)
	{
		super(ProtType.NMEA);
		
		mHost=host;
		mPort=port;
		mType = ConnType.TCP;
		// mIsActive must be true for getStatus to look at the client at all; otherwise getStatus
		// reports NotStarted.
		mIsActive = true;
		setStatus(ConnStatus.NotStarted);
		mNMEAInterface = new NMEAInterface();
        mAppContext = ApplicationContextProvider.getContext();
		// mNMEAConnectionListener is a field initializer, and Java runs those right after super()
		// and before the rest of the constructor body, so the listener is already non-null here.
		mNMEAClient = new TCPClient(mNMEAConnectionListener);
        mNMEAInterface.initialize(mAppContext);
   	}
	
	/**
	 * Creates a UDP connection that is given only a port; mHost is not set here.
	 */
	public DataConnectionNMEA(int port)
	{
		super(ProtType.NMEA);
		
		mPort=port;
		setStatus(ConnStatus.NotStarted);

		mType = ConnType.UDP;
		mIsActive = true;
		setStatus(ConnStatus.NotStarted);
		mNMEAInterface = new NMEAInterface();
        mAppContext = ApplicationContextProvider.getContext();
		mNMEAUDPClient = new UDPClient(mNMEAConnectionListener);
        mNMEAInterface.initialize(mAppContext);

   	}
	
	
	@Override
	public boolean start()
	{
        if (MobileAppConstants.DEBUG){
            // In a debug build with the test_nmea_log raw resource present, the recorded file
            // replaces the network entirely and no socket is opened.
            if (mAppContext.getResources().getIdentifier("test_nmea_log", "raw", mAppContext.getPackageName()) != 0){
                //R.raw.test_nmea_log exists
                simulateConnectionFromFile();
                mIsActive = true;
                return true;
            }
        }

		if (mType == DataConnectionNMEA.ConnType.TCP && mNMEAClient != null)
		{
			//already started stop it
			if (mNMEAClient.isConnected())
				mNMEAClient.Disconnect();

			mNMEAClient.Connect(mHost, mPort);
			mIsActive = true;
			return true;
		}
		if (mType == DataConnectionNMEA.ConnType.UDP && mNMEAUDPClient != null)
		{
			//already started stop it
			if (mNMEAUDPClient.isConnected())
				mNMEAUDPClient.Disconnect();
			
			// The UDP client is given mHost as well as the port; for this type, mHost comes from
			// setIPAddress or from OnHostIPReceived.
			mNMEAUDPClient.Connect(mHost, mPort);
			mIsActive = true;
			return true;
		}
		
		// true is returned even when no client matched the type.
		return true;
	}

	@Override
	public void sendAllNeededOutputs(Boolean simulateXTE)
	{
        // Outputs are sent only when sending is enabled, a last location exists and the current
        // navigation object supports an autopilot. The base class's outputs are always sent first.
        super.sendAllNeededOutputs(simulateXTE);
        if (mIsSendDataActive && LocationUpdatesService.takeLastLocation() != null)
        {
            //send output data if we are navigating
            if (NavManager.get().getCurrentNavObject() != null && NavManager.get().getCurrentNavObject().supportAutopilot())
            {

                //send RMB XTE APB NMEA data

                double targetSpeedKmh;
                double targetDistance;
                double targetBearing;
                double XTEDict;
                double headingToSteerTo;
                boolean headingTrue;
                double angleOfArrivalDegrees;
                boolean headingToDirectionTrue;
                boolean steerToLeft;
                double targetSegmentBearing;
                String targetName;
                String fromName;

                GCNavigableObject currentAutopilotNavigableObject = NavManager.get().getCurrentNavObject();

                Log.d(TAG, "AUTOPILOT: SendAllNEEDED send active ");

                if (mSendRMBData)
                {
                    Log.d(TAG, "AUTOPILOT: SendAllNEEDED send RMB active ");
                    //create and send RMB message
                    fromName = "";
                    // An RMB message carries a destination name and an origin name. When the
                    // active stop index is at or past the number of stops, the destination name is
                    // empty. The origin name is empty for the first stop.
                    if (currentAutopilotNavigableObject.getActiveStop() < currentAutopilotNavigableObject.numberOfStops())
                    {
                        //target name
                        if (currentAutopilotNavigableObject.getActiveStop() > 0)
                        {
                            String previousStopSugestedName = currentAutopilotNavigableObject.getNameForTargetNavigating(currentAutopilotNavigableObject.getActiveStop() - 1);
                            if (previousStopSugestedName != null && previousStopSugestedName.length() > 0)
                            {
                                fromName = previousStopSugestedName;
                            }
                            else
                            {
                                // An unnamed previous stop is labelled by the active stop index,
                                // which numbers the previous stop from 1. For example, with active
                                // stop 2 the previous stop gets the label "002".
                                fromName = String.format("%03d",currentAutopilotNavigableObject.getActiveStop());
                            }
                        }
                        String stopNameString = currentAutopilotNavigableObject.getNameForTargetNavigating(currentAutopilotNavigableObject.getActiveStop());
                        if (stopNameString != null && stopNameString.length() > 0)
                        {
                            targetName = stopNameString;
                        }
                        else
                        {
                            // An unnamed target is labelled with its 1-based number. For example,
                            // active stop 2 gives "003".
                            targetName = String.format("%03d",currentAutopilotNavigableObject.getActiveStop()+1);
                        }
                    }
                    else
                    {
                        targetName = "";
                    }

                    //speed projected onto the bearing to the target (degrees to radians)
                    targetSpeedKmh = LocationUpdatesService.takeLastLocation().getSpeed() * Math.cos((((double)LocationUpdatesService.takeLastLocation().getBearing() - currentAutopilotNavigableObject.getTargetBearing()) * 0.01745329251993791));
                    // For the projected speed above: a heading of 100° and a target bearing of 40°
                    // differ by 60°, and cos 60° is 0.5, so only half of the speed is passed on.
                    XTEDict = currentAutopilotNavigableObject.getTargetXTE();

                    steerToLeft = currentAutopilotNavigableObject.getSteerToLeftForTarget();

                    // The coordinates are read for the active stop even when the target name above
                    // was left empty.
                    double targetLat = currentAutopilotNavigableObject.getTargetCoordinatesNavigating(currentAutopilotNavigableObject.getActiveStop()).getLatitude();
                    double targetLon = currentAutopilotNavigableObject.getTargetCoordinatesNavigating(currentAutopilotNavigableObject.getActiveStop()).getLongitude();

                    targetDistance = currentAutopilotNavigableObject.getTargetDistance();

                    targetBearing = currentAutopilotNavigableObject.getTargetBearing();

                    // simulateXTE is passed through unchanged to the composer.
                    String rmbSentence = mNMEAInterface.composeRMBSentenceWithXTE(XTEDict, steerToLeft, targetName, fromName, targetLat, targetLon, targetDistance, targetBearing, targetSpeedKmh, simulateXTE);
                    Log.d(TAG, "AUTOPILOT: Sending RMB ");
                    // These line-feed and carriage-return checks only log; the sentence is sent
                    // exactly as it was composed.
                    if (rmbSentence.contains("\n")){
                        Log.d(TAG, "RMB Contains line feed");
                    }
                    if (rmbSentence.contains("\r")){
                        Log.d(TAG, "RMB Contains carriage return");
                    }
                    sendSentence(rmbSentence);
                }

                if (mSendXTEData)
                {
                    Log.d(TAG, "AUTOPILOT: SendAllNEEDED send XTE active ");

                    //create and send XTE message
                    XTEDict = currentAutopilotNavigableObject.getTargetXTE();
                    steerToLeft = currentAutopilotNavigableObject.getSteerToLeftForTarget();

                    // XTE is always composed with its status flag set to true.
                    String xteSentence = mNMEAInterface.composeXTESentenceWithStatus(true, XTEDict, steerToLeft);
                    Log.d(TAG, "AUTOPILOT: Sending XTE ");
                    if (xteSentence.contains("\n")){
                        Log.d(TAG, "XTE Contains line feed");
                    }
                    if (xteSentence.contains("\r")){
                        Log.d(TAG, "XTE Contains carriage return");
                    }
                    sendSentence(xteSentence);
                }
                if (mSendAPBData)
                {
                    Log.d(TAG, "AUTOPILOT: SendAllNEEDED send APB active ");

                    //create and send APB message

                    XTEDict = currentAutopilotNavigableObject.getTargetXTE();
                    // For APB, the heading to steer comes from the current segment direction. The
                    // origin-to-destination bearing and the arrival angle both reuse the target
                    // bearing, and all heading flags are set to true.
                    headingToSteerTo = currentAutopilotNavigableObject.getCurrentSegmentDir();
                    headingTrue = true;
                    targetSegmentBearing = currentAutopilotNavigableObject.getTargetBearing();
                    angleOfArrivalDegrees = currentAutopilotNavigableObject.getTargetBearing();
                    headingToDirectionTrue = true;

                    steerToLeft = currentAutopilotNavigableObject.getSteerToLeftForTarget();

                            String targetNameAPB = currentAutopilotNavigableObject.getNameForTargetNavigating(currentAutopilotNavigableObject.getActiveStop());

                    if (targetNameAPB != null && targetNameAPB.length() > 0)
                    {
                        targetName = targetNameAPB;
                    }
                    else
                    {
                        targetName = String.format("%03d",currentAutopilotNavigableObject.getActiveStop()+1);
                    }

                            String apbSentence = mNMEAInterface.composeAPBSentenceWithStatus(true, XTEDict, steerToLeft, simulateXTE, false, headingToSteerTo, headingTrue, targetName, targetSegmentBearing, true, angleOfArrivalDegrees, headingToDirectionTrue);
                    Log.d(TAG, "AUTOPILOT: Sending APB ");
                    if (apbSentence.contains("\n")){
                        Log.d(TAG, "APB Contains line feed");
                    }
                    if (apbSentence.contains("\r")){
                        Log.d(TAG, "APB Contains carriage return");
                    }
                    sendSentence(apbSentence);

                }
            }
        }
	}

    /**
     * Writes the sentence as bytes in the platform default charset to the client that matches the
     * connection type. Any other type sends nothing.
     */
    private void sendSentence(String stringSNT){
        if(this.getConnType()==ConnType.TCP) {

            mNMEAClient.WriteData(stringSNT.getBytes());
        }
        else if(this.getConnType()==ConnType.UDP) {
            mNMEAUDPClient.WriteData(stringSNT.getBytes());
        }
    }

    //**************************************
    //***********START TEST CODE************
    //**************************************

    int mStringIndex = 0;
    /**
     * Holds every line of the replay file, kept in file order.
     */
    ArrayList<String> mListTestString = new ArrayList<String>();
    /**
     * A no-argument Handler binds to the Looper of the thread that creates this object, so the
     * replay runs on that thread.
     */
    Handler mSendNMEAStringHandler = new Handler();

    private void simulateConnectionFromFile()
    {


        int resourceInt = mAppContext.getResources().getIdentifier("test_nmea_log", "raw", mAppContext.getPackageName());
        InputStream inputStream = mAppContext.getResources().openRawResource(resourceInt);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        try {

            // Each line of the file becomes one replayed message.
            while ((line = bufferedReader.readLine()) != null){
                stringBuilder.append(line);
                mListTestString.add(line);
            }
        }
        catch(IOException e){
            Log.d(TAG, e.getMessage());
        }
        finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }


        // Fakes a successful connect. In a debug build, OnConnectSuccess then registers
        // mNMEADataListener even though no client is connected.
        mNMEAConnectionListener.OnConnectSuccess();

        final Runnable mapRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Lines are replayed from last to first. With three lines, mStringIndex 0, 1 and 2
                // read entries 2, 1 and 0, and then the index wraps back to 0.
                mNMEAConnectionListener.OnMessageReceived(mListTestString.get(mListTestString.size()-(mStringIndex+1)));
                if(mStringIndex<mListTestString.size()-1)
                    mStringIndex++;
                else
                    mStringIndex =0;
                // The runnable re-posts itself, so one line is delivered each second until the
                // callbacks are removed.
                mSendNMEAStringHandler.postDelayed(this, 1*1000);
            }
        };


        // Clears any replay already scheduled, so that calling start more than once does not add
        // parallel timers.
        mSendNMEAStringHandler.removeCallbacksAndMessages(null);
        mSendNMEAStringHandler.postDelayed(mapRunnable, 1*1000);

    }

    //**************************************
    //***********END TEST CODE************
    //**************************************

	@Override
	public boolean stop()
	{
		// A client is disconnected only while it reports that it is receiving.
		if (mType == ConnType.TCP &&  mNMEAClient.isReceiving())
		{
			mNMEAClient.Disconnect();
		}
		else if (mType == ConnType.UDP && mNMEAUDPClient.isReceiving())
		{
			mNMEAUDPClient.Disconnect();
		}
		
		// Also stops the file replay, if one is running.
		mSendNMEAStringHandler.removeCallbacksAndMessages(null);
		super.stop();

		return true;
	}

	@Override
	public ConnStatus getStatus()
	{

        // In a debug build with the replay file present, the status is always reported as
        // Receiving.
        if (MobileAppConstants.DEBUG){
            if (mAppContext.getResources().getIdentifier("test_nmea_log", "raw", mAppContext.getPackageName()) != 0){
                setStatus(ConnStatus.Receiving);
                return ConnStatus.Receiving;
            }
        }


		ConnStatus resultStatus = ConnStatus.NotStarted;
		
		if (mIsActive)
		{
			Calendar c =  Calendar.getInstance();
		    Date date = c.getTime();
			// Time in whole seconds, so that it can be compared with mLastUpdateTimeSec.
			long currentTimeSec = (date.getTime()/1000);
			if (mType == ConnType.TCP)
			{
				if (mNMEAClient.isReceiving())
				{
					// For example, at 1000 s: an update at 990 s (10 s ago) gives Receiving, and
					// an update at 980 s (20 s ago) gives only Connected.
					if (currentTimeSec - mLastUpdateTimeSec < 15) //15 seconds
					{
						resultStatus = ConnStatus.Receiving;
					}
					else
						resultStatus = ConnStatus.Connected;
				}
				else
					resultStatus = ConnStatus.Disconnected;
			}
			else if (mType == ConnType.UDP)
			{
				if (mNMEAUDPClient.isReceiving())
				{
					if (currentTimeSec - mLastUpdateTimeSec < 15) //15 seconds
					{
						resultStatus = ConnStatus.Receiving;
					}
					else
						resultStatus = ConnStatus.Connected;
				}
				else
					resultStatus = ConnStatus.Disconnected;
			}
		}
		
		// The computed status is also stored, so the base class sees it.
		setStatus(resultStatus);

		
		return resultStatus;
			
	}
	
	public void setIPAddress(String ip)
	{
		mHost = ip;
	}
	
	public void setPort(int port)
	{
		mPort = port;
	}
	
	public void setChecksum(boolean checksum)
	{
		mCheckSum = checksum;
	}
	
	/**
	 * One listener serves the TCP client, the UDP client and the file replay. It sorts each line
	 * as either decodable NMEA, autopilot output or unrecognized.
	 */
	NMEAReceivedListener mNMEAConnectionListener = new NMEAReceivedListener() {

		@Override
		public void  OnMessageReceived(final String message) {

			// Null strings and strings of one character or less are logged as conversion errors
			// and are not decoded.
			if (message != null && message.length() > 1){
                Log.i(TAG, toString()+ "  " + message);

                if(message.contains("RMC")){
                    Log.d(TAG, "Stop");
                }

                // Decodable tags are checked before autopilot tags, so a line that matches both is
                // sent to the decoder.
                if(isNMEAString(message) ){
                    String logMSG="";

                    if(!message.contains("VDM")){
                        // The last three characters of a line like "...*47" contain the checksum
                        // marker, so everything from the last "*" onward is cut off. VDM lines
                        // keep their checksum.
                        if (message.substring(message.length()-3).contains("*"))
                        {
                            Log.i(TAG, "MARNAV -- Removing checksum");
                            logMSG = message.substring(0,message.lastIndexOf("*"));
                        }else
                            logMSG = message;
                    }
                    else
                        logMSG = message;

                    AddLog(logMSG);
                    // Only decodable lines reach the decoder. Autopilot and unrecognized lines are
                    // only logged.
                    mNMEAInterface.nmeaString(logMSG, getChecksumAsInt());

                }else if (isAutopilotString(message)){
                    Log.d(TAG, "AUTOPILOT SND TIME on received message "+message+ "Current duration: " + System.currentTimeMillis());
                    AddLog(message);

                }else{
                    AddLog(message+" "+ "- Not recognized NMEA");
                }

			}
			else
			{
				Log.i(TAG, "NMEA ----> Error converting received data into UTF-8 String");
				AddLog("Error converting received data into UTF-8 String");
			}
		
		}

        @Override
        public void  OnMessageSent(final String message) {
            // This mirrors the receive path, but every log entry is prefixed with "OUT: " and
            // nothing is passed to the decoder.
            if (message != null && message.length() > 1) {
                Log.i(TAG, toString() + "  " + message);
                if(isNMEAString(message) ){
                    String logMSG="";

                    if(!message.contains("VDM")){
                        if (message.substring(message.length()-3).contains("*"))
                        {
                            Log.i(TAG, "MARNAV -- Removing checksum");
                            logMSG = message.substring(0,message.lastIndexOf("*"));
                        }else
                            logMSG = message;

                        AddLog("OUT: "+ logMSG);

                    }
                    else {
                        logMSG = message;
                        AddLog("OUT: "+logMSG);
                    }

                }else if (isAutopilotString(message)){
                    Log.d(TAG, "AUTOPILOT SND TIME on received message "+message+ "Current duration: " + System.currentTimeMillis());
                    AddLog("OUT: "+ message);
                }else{
                    AddLog("OUT: "+ message+" "+ "- Not recognized NMEA");
                }
            }
            else
            {
                Log.i(TAG, "OUT: NMEA ----> Error converting received data into UTF-8 String");
                AddLog("OUT: Error converting received data into UTF-8 String");
            }

        }
		
		@Override
		public void OnConnectionerror() {
			if (mType == DataConnectionNMEA.ConnType.TCP)
			{
                Log.i(TAG, "Problem with TCP connection to standard device");
                // Removing the data listener stops decoded values from reaching receivedData until
                // the next successful connect registers it again.
                mNMEAInterface.getNMEADecoderData().removeNMEADataReceiver(mNMEADataListener);

                AddLog("TCP ----> server "+mHost + ":" + String.valueOf(mPort) + " DISCONNECTED");
				setStatus(ConnStatus.Disconnected);
				
			}
			else if (mType == DataConnectionNMEA.ConnType.UDP)
			{
                Log.i(TAG, "Problem with UDP connection to standard device");
                mNMEAInterface.getNMEADecoderData().removeNMEADataReceiver(mNMEADataListener);

                AddLog("UDP ----> server "+mHost + ":" + String.valueOf(mPort) + " DISCONNECTED");
				setStatus(ConnStatus.Disconnected);
				
			}
		}

		@Override
		public void OnConnectSuccess() {
			if (mType == DataConnectionNMEA.ConnType.TCP)
			{
                Log.i(TAG, "Succesfully connected");

                AddLog("TCP ----> server "+mHost + ":" + String.valueOf(mPort) +" CONNECTED");

                // The data listener is registered and reception begins only when the client
                // reports that it is connected.
                if (mNMEAClient.isConnected()){
                    mNMEAInterface.getNMEADecoderData().addNMEADataReceiver(mNMEADataListener);
                    mNMEAClient.ReceiveNMEA();
                    setStatus(ConnStatus.Connected);
                }else if (MobileAppConstants.DEBUG && mAppContext.getResources().getIdentifier("test_nmea_log", "raw", mAppContext.getPackageName()) != 0){
                    mNMEAInterface.getNMEADecoderData().addNMEADataReceiver(mNMEADataListener);
                }
			}
			else if (mType == DataConnectionNMEA.ConnType.UDP)
			{
                Log.i(TAG, "Succesfully connected");

                AddLog("UDP ----> server "+mHost + ":" + String.valueOf(mPort) +" CONNECTED");

                if (mNMEAUDPClient.isConnected()){

                    Log.d(TAG, "Succesfully connected to UDP datagram socket");
                    mNMEAInterface.getNMEADecoderData().addNMEADataReceiver(mNMEADataListener);
                    mNMEAUDPClient.ReceiveNMEA();
                    setStatus(ConnStatus.Connected);
                }else{
                    if (MobileAppConstants.DEBUG){
                        if (mAppContext.getResources().getIdentifier("test_nmea_log", "raw", mAppContext.getPackageName()) != 0){
                            mNMEAInterface.getNMEADecoderData().addNMEADataReceiver(mNMEADataListener);
                        }
                    }
                }
			}
		}

		@Override
		public void OnHostIPReceived(String ip) {
			// Stores the reported host and notifies the status listener, if one is set.
			mHost = ip;
			
			if(mConnectionStatusListener!=null)
				mConnectionStatusListener.onConnectionStatusChanged();
		}

		
	};



    NMEADataListener mNMEADataListener = new NMEADataListener() {

		@Override
		public void OnDataReceived(final String type,final String sentence) {

			// The first decoded value switches the status to Receiving.
			if (mStatus != ConnStatus.Receiving)
				setStatus(ConnStatus.Receiving);

			// Decoder type strings are mapped to DataType values; any other type string is
			// ignored.
			if (type.equals("DEPTH"))
				receivedData(DataElem.DataType.Depth_Data, sentence, mNMEAInterface.getNMEADecoderData() );
			else if (type.equals("WIND"))
				receivedData(DataElem.DataType.Wind_Data, sentence, mNMEAInterface.getNMEADecoderData());

			else if (type.equals("GPS"))
				receivedData(DataElem.DataType.GPS_Data, sentence, mNMEAInterface.getNMEADecoderData());

			else if (type.equals("HEADING"))
				receivedData(DataElem.DataType.Heading_Data, sentence, mNMEAInterface.getNMEADecoderData());
			else if (type.equals("AIS"))
            {
                receivedData(DataElem.DataType.AIS_Data, sentence, mNMEAInterface.getNMEADecoderData());
                Log.d(TAG, "RECEIVED AIS DATA");
            }
			
		}
		
	};

    /**
     * Tags are matched as substrings anywhere in the line, not only in the sentence header.
     */
    private boolean isNMEAString(String messageString){
        boolean result = false;

        if(messageString.contains("RMC")){
            //a complete RMC sentence has at least 10 commas
            int numberOfCommas = 0;
            for(int i = 0; i<messageString.length();i++){
                if(messageString.charAt(i)==',')
                    numberOfCommas++;
            }

            // An RMC line counts only when it has at least ten commas, so a short RMC fragment is
            // rejected.
            if (numberOfCommas >= 10){
                result = true;
            }else{
                result = false;

            }

        }
        // The checks that follow can only set the result to true. An RMC line with too few commas
        // still counts if it also contains one of these tags.
        if(messageString.contains("GGA")){
            result = true;

        }if(messageString.contains("HDG")){
            result = true;

        }if(messageString.contains("HDT")){
            result = true;

        }if(messageString.contains("HDM")){
            result = true;

        }if(messageString.contains("MWV")){
            result = true;

        }if(messageString.contains("MWD")){
            result = true;

        }if(messageString.contains("DPT")){
            result = true;

        }if(messageString.contains("DBK")){
            result = true;

        }if(messageString.contains("DBT")){
            result = true;

        }if(messageString.contains("VDM")){
            result = true;

        }

        return result;
    }

    /**
     * Returns true if the line contains XTE, RMB or APB anywhere.
     */
    private boolean isAutopilotString(String stringText){
        boolean result = false;

        if(stringText.contains("XTE")){
            result = true;
        }else if(stringText.contains("RMB")){
            result = true;
        }else if(stringText.contains("APB")){
            result = true;
        }

        return result;
    }
}
