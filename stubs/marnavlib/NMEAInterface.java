// Stand-in for marnavlib.NMEAInterface of the maker's private NMEA library (not published).
// Decodes received NMEA 0183 lines by handing them to the Java Marine API (net.sf.marineapi:marineapi)
// and keeps the values in NMEADecoderData (SI units; see there for the "absent" values), then tells the
// listeners. Reads RMC, GGA, HDG, HDT, HDM, MWV, MWD, DPT, DBT, DBK (by hand: the API has no DBK parser)
// and AIS VDM messages 1/2/3, 5, 18, 19, 21, 24 (multi-part ones joined). Lines may come with or without
// their "*hh" checksum and a trailing CR; with checksumFlag 1 a checksum that is present must be right.
// Composes the RMB, XTE and APB sentences sent to an autopilot; distances come in metres (as the route
// code measures them) and go out in nautical miles, the closing speed comes in m/s and goes out in knots.
package marnavlib;

import android.content.Context;
import android.util.Log;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage19;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.ais.util.NavAidType;
import net.sf.marineapi.ais.util.NavigationalStatus;
import net.sf.marineapi.ais.util.ShipType;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.AISSentence;
import net.sf.marineapi.nmea.sentence.APBSentence;
import net.sf.marineapi.nmea.sentence.DBTSentence;
import net.sf.marineapi.nmea.sentence.DPTSentence;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.HDGSentence;
import net.sf.marineapi.nmea.sentence.HeadingSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.RMBSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.SentenceValidator;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.sentence.XTESentence;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Direction;
import net.sf.marineapi.nmea.util.FaaMode;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Units;
import net.sf.marineapi.nmea.util.Waypoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;

public class NMEAInterface
{
    private static final String TAG = "MARNAV";
    private static final double KNOT_MS = 1852.0 / 3600.0;
    private static final double NM_M = 1852.0;
    // Typical receiver range error per unit of HDOP, giving an accuracy in metres.
    private static final double UERE_M = 5.0;

    private final NMEADecoderData mData = new NMEADecoderData();
    private final List<AISSentence> mAISFragments = new ArrayList<>();

    /** The decoding is plain Java here, so there is nothing to load. */
    public void initialize(Context context)
    {
    }

    public NMEADecoderData getNMEADecoderData()
    {
        return mData;
    }

    public synchronized void nmeaString(String line, int checksumFlag)
    {
        if (line == null)
        {
            return;
        }
        String s = line.trim();
        int star = s.lastIndexOf('*');
        boolean hasChecksum = star >= 0 && star == s.length() - 3;
        if (checksumFlag == 1 && hasChecksum && !SentenceValidator.isValid(s))
        {
            Log.i(TAG, "Wrong checksum: " + s);
            return;
        }
        if (hasChecksum)
        {
            s = s.substring(0, star);
        }
        int comma = s.indexOf(',');
        if (s.length() < 6 || comma < 6)
        {
            return;
        }
        String source = s.substring(1, comma);
        String id = s.substring(comma - 3, comma);
        try
        {
            if (id.equals("DBK"))
            {
                decodeDBK(s, source);
                return;
            }
            String parseable = s;
            try
            {
                TalkerId.parse(s);
            }
            catch (IllegalArgumentException e)
            {
                // A talker the API does not know is read as integrated instrumentation ("II").
                parseable = s.charAt(0) + "II" + s.substring(3);
            }
            Sentence sentence = SentenceFactory.getInstance().createParser(parseable);
            switch (id)
            {
                case "RMC": decodeRMC((RMCSentence) sentence, source); break;
                case "GGA": decodeGGA((GGASentence) sentence, source); break;
                case "HDG":
                case "HDT":
                case "HDM": decodeHeading((HeadingSentence) sentence, source); break;
                case "MWV": decodeMWV((MWVSentence) sentence, source); break;
                case "MWD": decodeMWD((MWDSentence) sentence, source); break;
                case "DPT": decodeDPT((DPTSentence) sentence, source); break;
                case "DBT": decodeDBT((DBTSentence) sentence, source); break;
                case "VDM": decodeVDM((AISSentence) sentence, source); break;
                default: break;
            }
        }
        catch (RuntimeException e)
        {
            // Unknown talker or sentence, malformed or missing fields: the line is dropped.
            Log.i(TAG, "Not decoded: " + s + " (" + e + ")");
        }
    }

    /** The value, or def when the sentence leaves that field empty or malformed. */
    private static double opt(DoubleSupplier field, double def)
    {
        try
        {
            return field.getAsDouble();
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    private static double norm360(double degrees)
    {
        double d = degrees % 360.0;
        return d < 0 ? d + 360.0 : d;
    }

    private void decodeRMC(RMCSentence rmc, String source)
    {
        if (rmc.getStatus() != DataStatus.ACTIVE)
        {
            return;
        }
        Position p = rmc.getPosition();
        mData.mLastLatitude = p.getLatitude();
        mData.mLastLongitude = p.getLongitude();
        mData.mLastSpeed = opt(rmc::getSpeed, 0) * KNOT_MS;
        mData.mLastCourse = opt(rmc::getCourse, mData.mLastCourse);
        mData.mLastPosTimestamp = new Date();
        mData.notifyReceivers("GPS", source);
    }

    private void decodeGGA(GGASentence gga, String source)
    {
        if (gga.getFixQuality() == GpsFixQuality.INVALID)
        {
            return;
        }
        Position p = gga.getPosition();
        mData.mLastLatitude = p.getLatitude();
        mData.mLastLongitude = p.getLongitude();
        double hdop = opt(gga::getHorizontalDOP, -1);
        if (hdop > 0)
        {
            mData.mLastHAccu = hdop * UERE_M;
            mData.mLastVAccu = hdop * UERE_M * 1.5;
        }
        mData.mLastPosTimestamp = new Date();
        mData.notifyReceivers("GPS", source);
    }

    private void decodeHeading(HeadingSentence sentence, String source)
    {
        double heading = sentence.getHeading();
        if (sentence instanceof HDGSentence)
        {
            // HDG: magnetic sensor heading, corrected by the deviation; true when the variation is given.
            HDGSentence hdg = (HDGSentence) sentence;
            double magnetic = norm360(heading + opt(hdg::getDeviation, 0));
            double variation = opt(hdg::getVariation, Double.NaN);
            mData.mLastMagHeading = magnetic;
            mData.mLastTrueHeading = Double.isNaN(variation) ? -999 : norm360(magnetic + variation);
        }
        else if (sentence.isTrue())
        {
            mData.mLastTrueHeading = heading;
            mData.mLastMagHeading = -999;
        }
        else
        {
            mData.mLastMagHeading = heading;
            mData.mLastTrueHeading = -999;
        }
        mData.mLastHeadingAccu = 0;
        mData.mLastHeaTimestamp = new Date();
        mData.notifyReceivers("HEADING", source);
    }

    private static double speedToMS(double speed, Units unit)
    {
        if (unit == Units.KNOT) return speed * KNOT_MS;
        if (unit == Units.KMH) return speed / 3.6;
        if (unit == Units.MPH) return speed * 0.44704;
        return speed;
    }

    private void decodeMWV(MWVSentence mwv, String source)
    {
        if (mwv.getStatus() != DataStatus.ACTIVE)
        {
            return;
        }
        mData.mLastWindType = mwv.isTrue() ? NMEADecoderData.WindType.Wind_TrueAngle : NMEADecoderData.WindType.Wind_ApparentAngle;
        mData.mLastWindAngleDegrees = mwv.getAngle();
        mData.mLastWindSpeedMS = speedToMS(mwv.getSpeed(), mwv.getSpeedUnit());
        mData.mLastWinTimestamp = new Date();
        mData.notifyReceivers("WIND", source);
    }

    private void decodeMWD(MWDSentence mwd, String source)
    {
        double direction = opt(mwd::getTrueWindDirection, Double.NaN);
        double speed = opt(mwd::getWindSpeed, Double.NaN);
        if (Double.isNaN(speed))
        {
            speed = opt(mwd::getWindSpeedKnots, Double.NaN) * KNOT_MS;
        }
        if (Double.isNaN(direction) || Double.isNaN(speed))
        {
            return;
        }
        mData.mLastWindType = NMEADecoderData.WindType.Wind_TrueDirection;
        mData.mLastWindAngleDegrees = direction;
        mData.mLastWindSpeedMS = speed;
        mData.mLastWinTimestamp = new Date();
        mData.notifyReceivers("WIND", source);
    }

    private void setDepth(double depth, String source)
    {
        mData.mLastDepth = depth;
        mData.mLastDepTimestamp = new Date();
        mData.notifyReceivers("DEPTH", source);
    }

    /** DPT: depth below the transducer plus the offset (positive: to the surface, negative: to the keel). */
    private void decodeDPT(DPTSentence dpt, String source)
    {
        double offset = opt(dpt::getOffset, 0);
        String reference = offset > 0 ? " BELOWSURFACE" : (offset < 0 ? " BELOWKEEL" : " BELOWTRANSDUCER");
        setDepth(dpt.getDepth() + offset, source + reference);
    }

    private void decodeDBT(DBTSentence dbt, String source)
    {
        double depth = opt(dbt::getDepth, Double.NaN);
        if (Double.isNaN(depth)) depth = opt(dbt::getFeet, Double.NaN) * 0.3048;
        if (Double.isNaN(depth)) depth = dbt.getFathoms() * 1.8288;
        setDepth(depth, source + " BELOWTRANSDUCER");
    }

    /** DBK: depth below keel as feet,f,metres,M,fathoms,F. */
    private void decodeDBK(String s, String source)
    {
        String[] f = s.split(",", -1);
        double depth;
        if (f.length > 3 && !f[3].isEmpty()) depth = Double.parseDouble(f[3]);
        else if (f.length > 1 && !f[1].isEmpty()) depth = Double.parseDouble(f[1]) * 0.3048;
        else if (f.length > 5 && !f[5].isEmpty()) depth = Double.parseDouble(f[5]) * 1.8288;
        else return;
        setDepth(depth, source + " BELOWKEEL");
    }

    private void decodeVDM(AISSentence vdm, String source)
    {
        if (vdm.isFirstFragment())
        {
            mAISFragments.clear();
        }
        else if (mAISFragments.isEmpty() || !mAISFragments.get(mAISFragments.size() - 1).isPartOfMessage(vdm))
        {
            mAISFragments.clear();
            return;
        }
        mAISFragments.add(vdm);
        if (!vdm.isLastFragment())
        {
            return;
        }
        AISSentence[] parts = mAISFragments.toArray(new AISSentence[0]);
        mAISFragments.clear();
        AISMessage msg = AISMessageFactory.getInstance().create(parts);

        mData.clearAISTarget();
        int mmsi = msg.getMMSI();
        mData.mLastTargetMssi = mmsi;
        switch (msg.getMessageType())
        {
            case 1:
            case 2:
            case 3:
            {
                AISPositionReport r = (AISPositionReport) msg;
                mData.mLastTargetClassType = 1;
                mData.mLastTargetStatus = NavigationalStatus.toString(r.getNavigationalStatus());
                if (r.hasLatitude() && r.hasLongitude())
                {
                    mData.mLastTargetLatittude = r.getLatitudeInDegrees();
                    mData.mLastTargetLongitude = r.getLongitudeInDegrees();
                }
                if (r.hasSpeedOverGround()) mData.mLastTargetSog = r.getSpeedOverGround() * KNOT_MS;
                if (r.hasCourseOverGround()) mData.mLastTargetCog = r.getCourseOverGround();
                if (r.hasTrueHeading()) mData.mLastTargetHdg = r.getTrueHeading();
                break;
            }
            case 5:
            {
                AISMessage05 m = (AISMessage05) msg;
                mData.mLastTargetClassType = 1;
                mData.mLastTargetSphipName = aisText(m.getName());
                mData.mLastTargetCallSign = aisText(m.getCallSign());
                setShipType(m.getTypeOfShipAndCargoType());
                setLength(m.getBow() + m.getStern());
                break;
            }
            case 18:
            case 19:
            {
                AISPositionReportB r = (AISPositionReportB) msg;
                mData.mLastTargetClassType = 2;
                if (r.hasLatitude() && r.hasLongitude())
                {
                    mData.mLastTargetLatittude = r.getLatitudeInDegrees();
                    mData.mLastTargetLongitude = r.getLongitudeInDegrees();
                }
                if (r.hasSpeedOverGround()) mData.mLastTargetSog = r.getSpeedOverGround() * KNOT_MS;
                if (r.hasCourseOverGround()) mData.mLastTargetCog = r.getCourseOverGround();
                if (r.hasTrueHeading()) mData.mLastTargetHdg = r.getTrueHeading();
                if (msg instanceof AISMessage19)
                {
                    AISMessage19 m = (AISMessage19) msg;
                    mData.mLastTargetSphipName = aisText(m.getName());
                    setShipType(m.getTypeOfShipAndCargoType());
                    setLength(m.getBow() + m.getStern());
                }
                break;
            }
            case 21:
            {
                AISMessage21 m = (AISMessage21) msg;
                mData.mLastTargetClassType = 6;
                String name = aisText(m.getName() + (m.getNameExtension() != null ? m.getNameExtension() : ""));
                // The callers tell a virtual aid to navigation by a name starting with "virtual".
                if (m.getVirtualAidFlag() && !name.toLowerCase().startsWith("virtual"))
                {
                    name = "Virtual " + name;
                }
                mData.mLastTargetSphipName = name;
                mData.mLastTargetStatus = m.getOffPositionIndicator() ? "off position" : NavAidType.toString(m.getAidType());
                if (m.hasLatitude() && m.hasLongitude())
                {
                    mData.mLastTargetLatittude = m.getLatitudeInDegrees();
                    mData.mLastTargetLongitude = m.getLongitudeInDegrees();
                }
                setLength(m.getBow() + m.getStern());
                break;
            }
            case 24:
            {
                AISMessage24 m = (AISMessage24) msg;
                mData.mLastTargetClassType = 2;
                if (m.getPartNumber() == 0)
                {
                    mData.mLastTargetSphipName = aisText(m.getName());
                }
                else
                {
                    mData.mLastTargetCallSign = aisText(m.getCallSign());
                    setShipType(m.getTypeOfShipAndCargoType());
                    setLength(m.getBow() + m.getStern());
                }
                break;
            }
            default:
                return;
        }
        // Search and rescue transmitters are told by their MMSI: 970 SART, 972 MOB, 974 EPIRB.
        switch (mmsi / 1000000)
        {
            case 970: mData.mLastTargetClassType = 3; break;
            case 972: mData.mLastTargetClassType = 4; break;
            case 974: mData.mLastTargetClassType = 5; break;
            default: break;
        }
        mData.mLastAISTimestamp = new Date();
        mData.mLastTargetAISTimestamp = mData.mLastAISTimestamp;
        mData.notifyReceivers("AIS", source);
    }

    /** AIS six-bit text without its '@' padding and spaces. */
    private static String aisText(String text)
    {
        return text == null ? "" : text.replace('@', ' ').trim();
    }

    private void setShipType(int code)
    {
        if (code > 0)
        {
            mData.mLastShipTypeCode = code;
            mData.mLastTargetSphipType = ShipType.shipTypeToString(code);
        }
    }

    private void setLength(int metres)
    {
        if (metres > 0)
        {
            mData.mLastTargetlength = metres;
        }
    }

    private static String finish(Sentence sentence)
    {
        return sentence.toSentence() + "\r\n";
    }

    public String composeRMBSentenceWithXTE(double xte, boolean steerLeft, String toWpt, String fromWpt, double lat, double lon,
                                            double range, double bearing, double closingSpeed, Boolean arrived)
    {
        RMBSentence rmb = (RMBSentence) SentenceFactory.getInstance().createParser(TalkerId.GP, SentenceId.RMB);
        rmb.setStatus(DataStatus.ACTIVE);
        rmb.setCrossTrackError(Math.abs(xte) / NM_M);
        rmb.setSteerTo(steerLeft ? Direction.LEFT : Direction.RIGHT);
        rmb.setOriginId(fromWpt);
        rmb.setDestination(new Waypoint(toWpt, lat, lon));
        rmb.setRange(range / NM_M);
        rmb.setBearing(norm360(bearing));
        rmb.setVelocity(closingSpeed / KNOT_MS);
        rmb.setArrivalStatus(Boolean.TRUE.equals(arrived) ? DataStatus.ACTIVE : DataStatus.VOID);
        return finish(rmb);
    }

    public String composeXTESentenceWithStatus(boolean valid, double xte, boolean steerLeft)
    {
        // the API would write the magnitude without its leading digit (".44"): it starts as x.xx text
        XTESentence x = (XTESentence) SentenceFactory.getInstance().createParser(
                String.format(Locale.ROOT, "$GPXTE,,,%.2f,,N,", Math.abs(xte) / NM_M));
        DataStatus status = valid ? DataStatus.ACTIVE : DataStatus.VOID;
        x.setStatus(status);
        x.setCycleLockStatus(status);
        x.setSteerTo(steerLeft ? Direction.LEFT : Direction.RIGHT);
        x.setMode(valid ? FaaMode.AUTOMATIC : FaaMode.NONE);
        return finish(x);
    }

    public String composeAPBSentenceWithStatus(boolean valid, double xte, boolean steerLeft, Boolean arrivalCircle,
                                               boolean perpendicularPassed, double headingToSteer, boolean headingTrue,
                                               String destWpt, double bearingOriginToDest, boolean bearingOriginToDestTrue,
                                               double bearingPosToDest, boolean bearingPosToDestTrue)
    {
        APBSentence apb = (APBSentence) SentenceFactory.getInstance().createParser(TalkerId.GP, SentenceId.APB);
        DataStatus status = valid ? DataStatus.ACTIVE : DataStatus.VOID;
        apb.setStatus(status);
        apb.setCycleLockStatus(status);
        apb.setCrossTrackError(Math.abs(xte) / NM_M);
        apb.setSteerTo(steerLeft ? Direction.LEFT : Direction.RIGHT);
        apb.setCrossTrackUnits(APBSentence.NM);
        apb.setArrivalCircleEntered(Boolean.TRUE.equals(arrivalCircle));
        apb.setPerpendicularPassed(perpendicularPassed);
        apb.setBearingOriginToDestination(norm360(bearingOriginToDest));
        apb.setBearingOriginToDestionationTrue(bearingOriginToDestTrue);
        apb.setDestinationWaypointId(destWpt);
        apb.setBearingPositionToDestination(norm360(bearingPosToDest));
        apb.setBearingPositionToDestinationTrue(bearingPosToDestTrue);
        apb.setHeadingToDestination(Math.round(norm360(headingToSteer) * 10) / 10.0);   // x.x: the API writes it as given
        apb.setHeadingToDestinationTrue(headingTrue);
        return finish(apb);
    }
}
