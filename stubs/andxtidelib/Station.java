// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// A tide or current station of the harmonics file, with its harmonic constants: the height (or speed, flood
// positive) is datum + sum of amplitude * cos(speed * (t - epoch) - phase) over its constituents.
package andxtidelib;

import android.location.Location;

public class Station
{
    private final long id;
    private final String name;
    private final StationType type;
    private final Location position;
    final String timezone;
    final double datum;
    final double floodDirection, ebbDirection; // degrees true, currents only
    final double[] speeds;     // radians per second
    final double[] amplitudes; // metres for tides, knots for currents
    final double[] phases;     // radians, relative to HarmonicsDatabase's epoch

    Station(long id, String name, StationType type, double lat, double lon, String timezone, double datum,
            double floodDirection, double ebbDirection, double[] speeds, double[] amplitudes, double[] phases)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.position = new Location("andxtidelib");
        this.position.setLatitude(lat);
        this.position.setLongitude(lon);
        this.timezone = timezone;
        this.datum = datum;
        this.floodDirection = floodDirection;
        this.ebbDirection = ebbDirection;
        this.speeds = speeds;
        this.amplitudes = amplitudes;
        this.phases = phases;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    /** The name without its bracketed notes such as "(sub)". */
    public String getCleanName()
    {
        return name.replaceAll("\\s*\\([^)]*\\)", "").trim();
    }

    public StationType getType() { return type; }

    /** Every station here has its own harmonic constants, so each is a reference station. */
    public boolean getIsReference() { return true; }

    public Location getPosition() { return position; }

    boolean isOfType(StationType wanted)
    {
        return wanted == StationType.STATION_TYPE_ALL || wanted == type;
    }
}
