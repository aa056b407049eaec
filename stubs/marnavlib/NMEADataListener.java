// Stand-in for marnavlib.NMEADataListener of the maker's private NMEA library (not published).
// Called synchronously after NMEADecoderData's fields are set; type is GPS, HEADING, WIND, DEPTH or AIS,
// source a stable name of the sending device and sentence (e.g. "GPRMC", "SDDBT BELOWTRANSDUCER").
package marnavlib;

public interface NMEADataListener
{
    void OnDataReceived(String type, String source);
}
