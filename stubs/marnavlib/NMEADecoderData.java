// Stand-in for marnavlib.NMEADecoderData of the maker's private NMEA library (not published): the last values
// decoded by NMEAInterface, in SI units (m, m/s, degrees), and the listeners told of each new value.
// Absent values: headings -999; AIS coordinates -9999; AIS course, speed, heading and length < 0;
// AIS texts "" (status "unknown"); ship type code 0; class type 0.
package marnavlib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NMEADecoderData
{
    public enum WindType { Wind_ApparentAngle, Wind_TrueAngle, Wind_TrueDirection }

    // GPS (RMC, GGA)
    public Date mLastPosTimestamp;
    public double mLastLatitude, mLastLongitude;
    public double mLastSpeed;       // m/s
    public double mLastCourse;      // degrees true
    public double mLastHAccu;       // m
    public double mLastVAccu;       // m

    // Heading (HDG, HDT, HDM)
    public Date mLastHeaTimestamp;
    public double mLastTrueHeading = -999;
    public double mLastMagHeading = -999;
    public double mLastHeadingAccu;

    // Wind (MWV, MWD)
    public Date mLastWinTimestamp;
    public WindType mLastWindType = WindType.Wind_ApparentAngle;
    public double mLastWindSpeedMS;
    public double mLastWindAngleDegrees;

    // Depth (DPT, DBT, DBK)
    public Date mLastDepTimestamp;
    public double mLastDepth;       // m

    // AIS (VDM): the target of the last complete message
    public Date mLastAISTimestamp, mLastTargetAISTimestamp;
    public int mLastTargetMssi;
    public String mLastTargetSphipName = "", mLastTargetCallSign = "", mLastTargetSphipType = "";
    public int mLastShipTypeCode;
    public int mLastTargetClassType;  // 1 A, 2 B, 3 SART, 4 MOB, 5 EPIRB, 6 AtoN, 0 unknown
    public double mLastTargetCog = -1;
    public double mLastTargetLatittude = -9999, mLastTargetLongitude = -9999;
    public int mLastTargetHdg = -1;
    public double mLastTargetSog = -1; // m/s
    public double mLastTargetlength = -1; // m
    public String mLastTargetStatus = "unknown";

    private final List<NMEADataListener> mListeners = new ArrayList<>();

    public synchronized void addNMEADataReceiver(NMEADataListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public synchronized void removeNMEADataReceiver(NMEADataListener listener)
    {
        mListeners.remove(listener);
    }

    void notifyReceivers(String type, String source)
    {
        List<NMEADataListener> listeners;
        synchronized (this)
        {
            listeners = new ArrayList<>(mListeners);
        }
        for (NMEADataListener listener : listeners)
        {
            listener.OnDataReceived(type, source);
        }
    }

    /** Marks every AIS target field absent, so one message never carries values of an earlier target. */
    void clearAISTarget()
    {
        mLastTargetMssi = 0;
        mLastTargetSphipName = "";
        mLastTargetCallSign = "";
        mLastTargetSphipType = "";
        mLastShipTypeCode = 0;
        mLastTargetClassType = 0;
        mLastTargetCog = -1;
        mLastTargetLatittude = -9999;
        mLastTargetLongitude = -9999;
        mLastTargetHdg = -1;
        mLastTargetSog = -1;
        mLastTargetlength = -1;
        mLastTargetStatus = "unknown";
    }
}
