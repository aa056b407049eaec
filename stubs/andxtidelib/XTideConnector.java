// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// A small harmonic predictor: the height (tides, in the chosen unit) or speed (currents, knots, flood positive)
// at time t is datum + sum of amplitude * cos(speed * t - phase), without nodal corrections. Events come from
// the per-minute series: high/low water, maximum flood/ebb, slack water; plus sunrise/sunset and the mean
// moon phases at the station.
package andxtidelib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XTideConnector
{
    private static final double FEET_PER_METRE = 1 / 0.3048;
    private static final int WINDOW_BEFORE_SEC = 4 * 3600;
    private static final int WINDOW_MINUTES = 32 * 60;
    private static final int SEARCH_STEP_SEC = 360;
    private static final int SEARCH_SPAN_SEC = 30 * 3600;

    private static XTideConnector sInstance;
    private volatile UnitType units = UnitType.METERS;

    public static synchronized XTideConnector getInstance()
    {
        if (sInstance == null) sInstance = new XTideConnector();
        return sInstance;
    }

    public void setUnits(UnitType units)
    {
        this.units = units;
    }

    /**
     * Fills out for station at epochSec. Option bit 2 sets the values of that instant, bit 4 the window
     * from 4 h before to 28 h after it (per-minute predictions and events).
     */
    public void getStationData(StationData out, Station station, long epochSec, int options)
    {
        boolean current = station.getType() == StationType.STATION_TYPE_CURRENT;
        double scale = (!current && units == UnitType.FEET) ? FEET_PER_METRE : 1.0;
        String unit = current ? "kt" : (units == UnitType.FEET ? "ft" : "m");
        out.timezone = station.timezone;

        if ((options & 2) != 0)
        {
            double value = value(station, epochSec) * scale;
            double slope = slope(station, epochSec);
            out.predValue = value;
            out.rising = current ? value * slope > 0 : slope > 0;
            out.nextMaxMinValue = value(station, extremeTime(station, epochSec, 1)) * scale;
            out.prevMaxMinValue = value(station, extremeTime(station, epochSec, -1)) * scale;
            String trend = out.rising ? "rising" : "falling";
            if (current)
            {
                double set = value >= 0 ? station.floodDirection : station.ebbDirection;
                out.radians = Math.toRadians(set);
                out.prediction = String.format(Locale.US, "%.2f %s, %s, %d°", value, unit, trend, Math.round(set) % 360);
            }
            else
            {
                out.radians = 0;
                out.prediction = String.format(Locale.US, "%.2f %s, %s", value, unit, trend);
            }
        }

        if ((options & 4) != 0)
        {
            long start = epochSec - WINDOW_BEFORE_SEC;
            double[] p = new double[WINDOW_MINUTES + 1];
            for (int i = 0; i < p.length; i++)
            {
                p[i] = value(station, start + i * 60L) * scale;
            }
            List<Event> events = new ArrayList<>();
            for (int i = 1; i < p.length; i++)
            {
                Date date = new Date((start + i * 60L) * 1000);
                if (i < p.length - 1 && p[i] > p[i - 1] && p[i] >= p[i + 1])
                {
                    if (!current)
                        events.add(new Event(String.format(Locale.US, "%.2f %s, High tide", p[i], unit), date, EventType.EVENT_TYPE_SAFE));
                    else if (p[i] > 0)
                        events.add(new Event(String.format(Locale.US, "%.2f %s, Max flood", p[i], unit), date, EventType.EVENT_TYPE_NORMAL));
                }
                else if (i < p.length - 1 && p[i] < p[i - 1] && p[i] <= p[i + 1])
                {
                    if (!current)
                        events.add(new Event(String.format(Locale.US, "%.2f %s, Low tide", p[i], unit), date, EventType.EVENT_TYPE_DANGER));
                    else if (p[i] < 0)
                        events.add(new Event(String.format(Locale.US, "%.2f %s, Max ebb", p[i], unit), date, EventType.EVENT_TYPE_NORMAL));
                }
                if (current && p[i - 1] < 0 && p[i] >= 0)
                    events.add(new Event("Slack, Flood begins", date, EventType.EVENT_TYPE_NORMAL));
                else if (current && p[i - 1] > 0 && p[i] <= 0)
                    events.add(new Event("Slack, Ebb begins", date, EventType.EVENT_TYPE_NORMAL));
            }
            addSunEvents(events, station, start, start + WINDOW_MINUTES * 60L);
            addMoonPhases(events, start, start + WINDOW_MINUTES * 60L);
            out.predictions = p;
            out.events = events.toArray(new Event[0]);
        }
    }

    /** Height in metres or speed in knots at t (epoch seconds). */
    private static double value(Station s, long t)
    {
        double v = s.datum;
        for (int i = 0; i < s.speeds.length; i++)
        {
            v += s.amplitudes[i] * Math.cos(s.speeds[i] * t - s.phases[i]);
        }
        return v;
    }

    private static double slope(Station s, double t)
    {
        double d = 0;
        for (int i = 0; i < s.speeds.length; i++)
        {
            d -= s.amplitudes[i] * s.speeds[i] * Math.sin(s.speeds[i] * t - s.phases[i]);
        }
        return d;
    }

    /** Time of the first extreme after t (direction 1) or before it (-1), found where the slope changes sign. */
    private static long extremeTime(Station s, long t, int direction)
    {
        double a = t, slopeA = slope(s, a);
        for (int k = 1; k * SEARCH_STEP_SEC <= SEARCH_SPAN_SEC; k++)
        {
            double b = t + (double) direction * k * SEARCH_STEP_SEC;
            double slopeB = slope(s, b);
            if ((slopeA > 0) != (slopeB > 0))
            {
                for (int j = 0; j < 20; j++)
                {
                    double m = (a + b) / 2, slopeM = slope(s, m);
                    if ((slopeM > 0) == (slopeA > 0)) a = m; else b = m;
                }
                return Math.round((a + b) / 2);
            }
            a = b;
            slopeA = slopeB;
        }
        return t;
    }

    /** Sunrise and sunset by the usual sunrise equation (Julian days, -0.833° altitude). */
    private static void addSunEvents(List<Event> events, Station s, long from, long to)
    {
        double lat = Math.toRadians(s.getPosition().getLatitude());
        double lon = s.getPosition().getLongitude();
        for (long day = Math.floorDiv(from, 86400) - 1; day <= Math.floorDiv(to, 86400) + 1; day++)
        {
            double n = day + 2440587.5 + 0.5 - 2451545.0 + 0.0008;
            double jStar = Math.floor(n) - lon / 360.0;
            double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
            double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
            double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
            double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
            double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
            double cosDecl = Math.cos(Math.asin(sinDecl));
            double cosHour = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * sinDecl) / (Math.cos(lat) * cosDecl);
            if (Math.abs(cosHour) > 1) continue; // polar day or night
            double hour = Math.toDegrees(Math.acos(cosHour)) / 360.0;
            addIfInside(events, "Sunrise", julianToEpoch(transit - hour), from, to);
            addIfInside(events, "Sunset", julianToEpoch(transit + hour), from, to);
        }
    }

    /** Mean moon phases from the new moon of 2000-01-06 18:14 UTC; the true phases differ by some hours. */
    private static void addMoonPhases(List<Event> events, long from, long to)
    {
        final double synodic = 29.530588853 * 86400, newMoon2000 = 947182440;
        final String[] names = {"New moon", "First quarter", "Full moon", "Last quarter"};
        long quarter = (long) Math.floor((from - newMoon2000) / (synodic / 4));
        for (long q = quarter; q <= quarter + 2; q++)
        {
            addIfInside(events, names[(int) Math.floorMod(q, 4L)], Math.round(newMoon2000 + q * synodic / 4), from, to);
        }
    }

    private static long julianToEpoch(double jd)
    {
        return Math.round((jd - 2440587.5) * 86400);
    }

    private static void addIfInside(List<Event> events, String name, long t, long from, long to)
    {
        if (t >= from && t <= to) events.add(new Event(name, new Date(t * 1000), EventType.EVENT_TYPE_DETAIL));
    }
}
