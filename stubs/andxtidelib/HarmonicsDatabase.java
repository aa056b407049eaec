// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// Reads the stations and their harmonic constants from the harmonics file, here a small JSON text (the raw
// resource harmonics_tcd copied to files/harmonics.tcd) instead of XTide's binary TCD:
//   {"epoch": seconds since 1970 that phases refer to, "constituents": {"M2": speed in degrees per hour, ...},
//    "stations": [{"name", "type": "tide"|"current", "lat", "lon", "timezone": ":Area/City", "datum",
//                  "flood", "ebb" (degrees, currents), "constants": {"M2": [amplitude, phase in degrees], ...}}]}
package andxtidelib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.schedulers.Schedulers;

public class HarmonicsDatabase
{
    private final List<Station> stations;

    private HarmonicsDatabase(List<Station> stations)
    {
        this.stations = stations;
    }

    /**
     * Reads the file on a background thread and hands the database to the subscriber. The file is read
     * whole on every open, so there is no index to rebuild and rebuild changes nothing.
     */
    public static Observable<HarmonicsDatabase> openOrCreateAsync(Context context, File tcdFile, boolean rebuild)
    {
        return Observable.fromCallable(() -> load(tcdFile)).subscribeOn(Schedulers.io());
    }

    private static HarmonicsDatabase load(File file) throws Exception
    {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        long epoch = root.getLong("epoch");
        JSONObject constituents = root.getJSONObject("constituents");
        JSONArray list = root.getJSONArray("stations");
        List<Station> stations = new ArrayList<>(list.length());
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject s = list.getJSONObject(i);
            JSONObject constants = s.getJSONObject("constants");
            int n = constants.length();
            double[] speeds = new double[n], amplitudes = new double[n], phases = new double[n];
            int k = 0;
            for (Iterator<String> it = constants.keys(); it.hasNext(); k++)
            {
                String constituent = it.next();
                JSONArray ap = constants.getJSONArray(constituent);
                double speed = Math.toRadians(constituents.getDouble(constituent)) / 3600.0;
                speeds[k] = speed;
                amplitudes[k] = ap.getDouble(0);
                // Phases are read relative to 1970 so the predictor can use epoch seconds directly.
                phases[k] = Math.toRadians(ap.getDouble(1)) + speed * epoch;
            }
            boolean current = s.getString("type").toLowerCase(Locale.US).equals("current");
            stations.add(new Station(i + 1, s.getString("name"),
                    current ? StationType.STATION_TYPE_CURRENT : StationType.STATION_TYPE_TIDE,
                    s.getDouble("lat"), s.getDouble("lon"), s.getString("timezone"), s.optDouble("datum", 0),
                    s.optDouble("flood", 0), s.optDouble("ebb", 180), speeds, amplitudes, phases));
        }
        return new HarmonicsDatabase(stations);
    }

    public List<Station> getStations(StationType type)
    {
        List<Station> result = new ArrayList<>();
        for (Station s : stations)
        {
            if (s.isOfType(type)) result.add(s);
        }
        return result;
    }

    public List<Station> getStationsInBounds(StationType type, double maxLat, double maxLon, double minLat, double minLon)
    {
        List<Station> result = new ArrayList<>();
        for (Station s : stations)
        {
            double lat = s.getPosition().getLatitude(), lon = s.getPosition().getLongitude();
            if (s.isOfType(type) && lat <= maxLat && lat >= minLat && lon <= maxLon && lon >= minLon) result.add(s);
        }
        return result;
    }

    public int getStationsCountInBounds(StationType type, double maxLat, double maxLon, double minLat, double minLon)
    {
        return getStationsInBounds(type, maxLat, maxLon, minLat, minLon).size();
    }

    /** Stations whose name holds the filter, ignoring case. */
    public List<Station> getStationsByName(StationType type, String filter)
    {
        String wanted = filter.toLowerCase(Locale.ROOT);
        List<Station> result = new ArrayList<>();
        for (Station s : stations)
        {
            if (s.isOfType(type) && s.getName().toLowerCase(Locale.ROOT).contains(wanted)) result.add(s);
        }
        return result;
    }

    public Station getStationDetailById(long id)
    {
        for (Station s : stations)
        {
            if (s.getId() == id) return s;
        }
        return null;
    }
}
