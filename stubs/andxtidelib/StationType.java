// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
package andxtidelib;

public enum StationType
{
    STATION_TYPE_TIDE, STATION_TYPE_CURRENT, STATION_TYPE_ALL
}
