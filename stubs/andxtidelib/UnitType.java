// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// Unit of tide heights; current speeds are always in knots.
package andxtidelib;

public enum UnitType
{
    METERS, FEET
}
