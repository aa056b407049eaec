// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// Filled in place by XTideConnector.getStationData. The instant values (option bit 2) describe the asked time:
// prediction e.g. "1.23 m, rising" or "-0.80 kt, falling, 210°"; predValue the signed height or speed (flood
// positive); rising: height going up, or for currents the speed growing; radians the current's set; the
// extremes before and after. The window (option bit 4) holds one prediction a minute from 4 h before to
// 28 h after the asked time (1921 values) and that window's events.
package andxtidelib;

public class StationData
{
    public String prediction = "";
    public double predValue;
    public boolean rising;
    public double radians;
    public double nextMaxMinValue;
    public double prevMaxMinValue;
    public double[] predictions = new double[0];
    public Event[] events = new Event[0];
    public String timezone = ":UTC";
}
