/*
 * Collects everything near a map point into a list of MapObject entries. createObjectList starts
 * with two entries for the point itself, converts the tapped object with fromObject, asks the map
 * view for annotations within the hit radius and converts them with fromAnnotation, then scans the
 * features of each local-notice manager and the weather buoys with a hit test in screen pixels.
 * addOnce drops duplicates at every step. One helper serves the whole process; its map view is
 * replaced by every get(Context, myMapView) and by any non-null view passed to createObjectList,
 * and the scans run only while a view is known.
 */
package com.ixvimex.support;

import android.content.Context;
import android.graphics.Point;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvimex.CGLocal.AUSCGDataManager;
import com.ixvimex.CGLocal.CCGManager;
import com.ixvimex.CGLocal.DKDataManager;
import com.ixvimex.CGLocal.FRCGDataManager;
import com.ixvimex.CGLocal.FRRegDataManager;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.CGLocal.USCGDataManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCTargetMarker;
import com.ixvimex.data.GCTargetObject;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.sail250.Sail250TallShip;
import com.ixvimex.support.MapObject.MapObjectType;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tide.TCStationMarker;
import com.ixvimex.NMEA.AISTarget;
import com.ixvimex.wg.WGMarker;
import com.ixvimex.weather.WeatherManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the list of what lies under a map point, for the map info window and the object list.
 * The list always starts with a Coordinate entry and a WeatherInfo entry for the point; then come
 * the object the user tapped (when the caller names one), the annotations drawn around the point
 * (markers, tracks, tide stations, Waterway Guide and ActiveCaptain places, AIS targets, friends,
 * tall ships), the local notices shown on the map and the weather buoys, each once.
 */
public class MapObjectsListHelper {

    /** Hit radius around the point, in dp, the same the map uses for taps. */
    private static final float HIT_RADIUS_DP = 10.0f;

    /**
     * LOCAL_DATA and LOCAL_DATA_TYPES are parallel arrays: the manager class at index i yields
     * entries of the type at index i, so both must change together and keep the same order.
     */
    private static final List<Class<? extends LocalDataManager>> LOCAL_DATA = Arrays.asList(
            USCGDataManager.class, CCGManager.class, FRCGDataManager.class, FRRegDataManager.class,
            DKDataManager.class, AUSCGDataManager.class, Sail250DataManager.class);
    /**
     * Same order as LOCAL_DATA; for example USCGDataManager notices become USCGLNM entries and
     * Sail250DataManager notices become Sail250Local.
     */
    private static final MapObjectType[] LOCAL_DATA_TYPES = {
            MapObjectType.USCGLNM, MapObjectType.CCGwarning, MapObjectType.FRCGLocal, MapObjectType.FRRegLocal,
            MapObjectType.DKCGLocal, MapObjectType.AUSCGLocal, MapObjectType.Sail250Local};

    /**
     * Created by the first get(Context, myMapView); later calls reuse it and keep the application
     * context taken that first time.
     */
    private static MapObjectsListHelper sInstance;

    private Context mContext;
    private myMapView mMapView;
    /**
     * createObjectList builds a new list and assigns it only when complete, so the previous list
     * stays in place until then.
     */
    private ArrayList<MapObject> mMapObjectList;

    private MapObjectsListHelper(Context context, myMapView mapView) {
        mContext = context.getApplicationContext();
        mMapView = mapView;
    }

    public static synchronized MapObjectsListHelper get(Context context, myMapView mapView) {
        if (sInstance == null)
            sInstance = new MapObjectsListHelper(context, mapView);
        // A null mapView here clears the stored view, while createObjectList keeps the old one
        // when given null.
        sInstance.mMapView = mapView;
        return sInstance;
    }

    /** The helper made by get(Context, myMapView); null before that. */
    public static synchronized MapObjectsListHelper get() {
        return sInstance;
    }

    /** The last list built; null before the first. */
    public ArrayList<MapObject> getMapObjectlist() {
        return mMapObjectList;
    }

    public void createObjectList(myGeoPoint point, myMapView mapView) {
        createObjectList(point, mapView, null);
    }

    /**
     * tapped is the object the user touched (GCMarkerData, Track, RouteData, TCStationData,
     * WGMarkerData, AC2MarkerData, AISTarget, Friend, Sail250TallShip) or null; it is listed first.
     */
    public void createObjectList(myGeoPoint point, myMapView mapView, Object tapped) {
        // A null view keeps the one stored earlier, so a caller without a view still gets
        // annotations and notices once a view has been set.
        if (mapView != null)
            mMapView = mapView;
        ArrayList<MapObject> list = new ArrayList<>();

        // These two entries are always present, with distance 0 and object_id 0, so the list holds
        // at least two items even without a map view.
        MapObject coordinate = new MapObject("Coordinates", "", null, point, 0);
        coordinate.type = MapObjectType.Coordinate;
        list.add(coordinate);
        MapObject weather = new MapObject("Weather", "", null, point, 0);
        weather.type = MapObjectType.WeatherInfo;
        list.add(weather);

        // fromObject returns null for null or unknown objects and addOnce ignores null, so no
        // tapped object adds nothing. Added before the annotations, the tapped object's entry is
        // kept and the identical entry its own annotation produces is dropped by addOnce.
        addOnce(list, fromObject(tapped, point));

        // hits projects points to pixels through the map view, so none of the scans below can run
        // without it.
        if (mMapView != null) {
            // The map returns MapObject hits whose linkedElem is the drawn annotation;
            // fromAnnotation turns each into an entry for the underlying data.
            for (MapObject hit : mMapView.queryMapAnnotationAt(point, HIT_RADIUS_DP))
                addOnce(list, fromAnnotation(hit, point));
            addLocalData(list, point);
            addWeatherBuoys(list, point);
        }
        mMapObjectList = list;
    }

    // ------------------------------------------------------------------ conversions

    private static MapObject entry(String name, String description, myGeoPoint coord, myGeoPoint point,
                                   MapObjectType type, long id, Object linked) {
        // Distance runs from the queried point to the entry's coordinate, or is 0 when there is
        // none; tracks and routes pass the point itself as coordinate, so their distance is 0.
        MapObject o = new MapObject(name, description, null, coord, coord == null ? 0 : point.distanceTo(coord));
        o.type = type;
        o.object_id = id;
        o.linkedElem = linked;
        return o;
    }

    /** The entry for a data object of one of the managers, or null for anything else. */
    private static MapObject fromObject(Object item, myGeoPoint point) {
        if (item instanceof GCMarkerData) {
            GCMarkerData d = (GCMarkerData) item;
            return entry(d.getName(), d.getDescription(), new myGeoPoint(d.getLatitude(), d.getLongitude()), point,
                    MapObjectType.UserData, d.getId(), d);
        }
        if (item instanceof Track) {
            Track t = (Track) item;
            // A track or route has no single position here, so it is placed at the queried point.
            return entry(t.getName(), t.getDescription(), point, point, MapObjectType.UserData, t.getId(), t);
        }
        if (item instanceof RouteData) {
            RouteData r = (RouteData) item;
            return entry(r.getName(), r.getDescription(), point, point, MapObjectType.UserData, r.getId(), r);
        }
        if (item instanceof TCStationData) {
            TCStationData s = (TCStationData) item;
            return entry(s.getName(), "", new myGeoPoint(s.getDisplayLat(), s.getDisplayLon()), point,
                    MapObjectType.TCObject, s.getStation().getId(), s);
        }
        if (item instanceof GCExternalObject) {
            GCExternalObject e = (GCExternalObject) item;
            // WGMarkerData is checked inside the GCExternalObject branch: it gets WGObject and
            // every other external object gets ACObject.
            MapObjectType type = (item instanceof com.ixvimex.wg.WGMarkerData) ? MapObjectType.WGObject : MapObjectType.ACObject;
            return entry(e.getName(), e.getMarkerDescription(), e.getPosition(), point, type, e.getId_(), e);
        }
        if (item instanceof AISTarget) {
            AISTarget a = (AISTarget) item;
            // objectKey must be a decimal number, because Long.parseLong throws
            // NumberFormatException otherwise and the whole list build ends with it.
            return entry(a.getNameMarker(), a.getDescriptionMarker(), a.getPosition(), point,
                    MapObjectType.AISObject, Long.parseLong(a.objectKey()), a);
        }
        if (item instanceof Friend) {
            Friend f = (Friend) item;
            // Friends and tall ships carry object_id 0, so within their type addOnce compares them
            // by name.
            return entry(f.getUserName(), f.getDescriptionMarker(), f.getPosition(), point, MapObjectType.FriendObject, 0, f);
        }
        if (item instanceof Sail250TallShip) {
            Sail250TallShip s = (Sail250TallShip) item;
            return entry(s.getBoatName(), s.getDescriptionMarker(), s.getPosition(), point, MapObjectType.Sail250TallShip, 0, s);
        }
        return null;
    }

    /** The entry for an annotation hit (queryMapAnnotationAt), or null for drawing aids. */
    private static MapObject fromAnnotation(MapObject hit, myGeoPoint point) {
        // Marker wrappers are unwrapped to their data, so an annotation hit produces the same
        // entry as tapping the data object itself.
        Object a = hit.linkedElem;
        if (a instanceof GCMarker)
            return fromObject(((GCMarker) a).getMarkerData(), point);
        if (a instanceof WGMarker)
            return fromObject(((WGMarker) a).getWGMarkerData(), point);
        if (a instanceof TCStationMarker)
            return fromObject(((TCStationMarker) a).getTCStationData(), point);
        if (a instanceof GCTargetMarker)
            return fromObject(((GCTargetMarker) a).getTarget(), point);
        // Hits that wrap no marker are told apart by the type the map gave them; a track hit
        // carries its name in description and is placed at the point, and every other type is
        // dropped.
        switch (hit.type) {
            case TrackObject:
                return entry(hit.description, "", point, point, MapObjectType.UserData, hit.object_id, a);
            case ACObject:
                return entry(hit.description, "", hit.coord, point, MapObjectType.ACObject, hit.object_id, a);
            default:
                return null;
        }
    }

    /** Adds the entry unless it is null or the same object is listed already. */
    private static void addOnce(List<MapObject> list, MapObject o) {
        if (o == null)
            return;
        // Two entries count as the same when type, object_id and name all match, with null names
        // equal to each other; the first one listed is the one kept.
        for (MapObject other : list) {
            if (other.type == o.type && other.object_id == o.object_id
                    && (other.name == null ? o.name == null : other.name.equals(o.name)))
                return;
        }
        list.add(o);
    }

    // ------------------------------------------------------------------ features

    private void addLocalData(List<MapObject> list, myGeoPoint point) {
        // Each manager class has separate instances for point, line and area notices, scanned one
        // by one; a manager not displaying data, or a class for which noticesSwitchedOff is true,
        // is skipped.
        for (int i = 0; i < LOCAL_DATA.size(); i++) {
            Class<? extends LocalDataManager> kind = LOCAL_DATA.get(i);
            LocalDataManager[] managers = {LocalDataManager.getLDManagerForPoint(kind),
                    LocalDataManager.getLDManagerForLines(kind), LocalDataManager.getLDManagerForAreas(kind)};
            for (LocalDataManager manager : managers) {
                if (!manager.displayData() || myMapView.noticesSwitchedOff(mMapView.getContext(), kind))
                    continue;
                FeatureCollection features = manager.getAllFeatures();
                if (features == null || features.features() == null)
                    continue;
                for (Feature f : features.features()) {
                    // The hit test works in screen pixels, so the ground distance it covers grows
                    // as the map zooms out.
                    if (f.geometry() != null && hits(f.geometry(), point))
                        addOnce(list, fromLocalFeature(f, LOCAL_DATA_TYPES[i], point));
                }
            }
        }
    }

    /** A notice: title and description, the symbol id in additional, the properties as info. */
    private static MapObject fromLocalFeature(Feature f, MapObjectType type, myGeoPoint point) {
        // The properties become the entry's additional info; without them an empty object is used,
        // so every lookup below finds no key and returns null.
        JsonObject info = f.properties() != null ? f.properties() : new JsonObject();
        String title = stringProperty(info, LocalDataManager.CG_DATA_TITLE);
        // The position text stands in when the title is missing or empty; a notice with neither
        // ends up with a null name.
        if (title == null || title.isEmpty())
            title = stringProperty(info, LocalDataManager.CG_DATA_POSINFO);
        String description = stringProperty(info, LocalDataManager.CG_DATA_DESCR);
        String symbol = info.has(LocalDataManager.CG_DATA_TYPE) && !info.get(LocalDataManager.CG_DATA_TYPE).isJsonNull() ? info.get(LocalDataManager.CG_DATA_TYPE).getAsString() : "0";
        // The first vertex of the first non-empty chain stands for the whole geometry's position
        // and distance.
        myGeoPoint coord = firstPoint(f.geometry());
        MapObject o = new MapObject(title, description == null ? "" : description, symbol, coord,
                coord == null ? 0 : point.distanceTo(coord), info, f);
        o.type = type;
        // A missing or non-numeric identifier leaves object_id at 0, so addOnce then tells such
        // notices apart by name only.
        String id = stringProperty(info, LocalDataManager.CG_DATA_IDENTIFIER);
        if (id != null) {
            try {
                o.object_id = Long.parseLong(id);
            } catch (NumberFormatException ignored) {
                o.object_id = 0;
            }
        }
        return o;
    }

    private void addWeatherBuoys(List<MapObject> list, myGeoPoint point) {
        WeatherManager weather = WeatherManager.get();
        // Buoys are listed only while their overlay is on; comparing with Boolean.TRUE makes a
        // null answer count as off.
        if (weather == null || !Boolean.TRUE.equals(weather.isWeatherBuoysOverlayActive()))
            return;
        FeatureCollection buoys = weather.getWeatherBuoysFeatures();
        if (buoys == null || buoys.features() == null)
            return;
        for (Feature f : buoys.features()) {
            if (f.geometry() == null || !hits(f.geometry(), point))
                continue;
            JsonObject info = f.properties() != null ? f.properties() : new JsonObject();
            String id = stringProperty(info, "id");
            // The id goes into additional as "NBuoy: <id>", which getWeatherBuoyID strips back to
            // the id; buoys without one are skipped.
            if (id == null || id.isEmpty())
                continue;
            String name = stringProperty(info, "name");
            String note = stringProperty(info, "note");
            myGeoPoint coord = firstPoint(f.geometry());
            MapObject o = new MapObject(name == null ? "" : name, note == null ? "" : note, "NBuoy: " + id, coord,
                    coord == null ? 0 : point.distanceTo(coord));
            o.type = MapObjectType.WeatherBuoy;
            addOnce(list, o);
        }
    }

    private static String stringProperty(JsonObject info, String key) {
        JsonElement e = info.get(key);
        // A missing key and a JSON null both give null.
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    // ------------------------------------------------------------------ hit test on screen

    private static List<List<com.mapbox.geojson.Point>> lines(Geometry g) {
        // Flattens any geometry into point chains: each single point becomes a chain of one, and
        // polygons add every ring, holes included. Any other geometry type yields no chains and so
        // never hits.
        List<List<com.mapbox.geojson.Point>> lines = new ArrayList<>();
        if (g instanceof com.mapbox.geojson.Point)
            lines.add(java.util.Collections.singletonList((com.mapbox.geojson.Point) g));
        else if (g instanceof MultiPoint)
            for (com.mapbox.geojson.Point p : ((MultiPoint) g).coordinates())
                lines.add(java.util.Collections.singletonList(p));
        else if (g instanceof LineString)
            lines.add(((LineString) g).coordinates());
        else if (g instanceof MultiLineString)
            lines.addAll(((MultiLineString) g).coordinates());
        else if (g instanceof Polygon)
            lines.addAll(((Polygon) g).coordinates());
        else if (g instanceof MultiPolygon)
            for (List<List<com.mapbox.geojson.Point>> polygon : ((MultiPolygon) g).coordinates())
                lines.addAll(polygon);
        return lines;
    }

    private static myGeoPoint firstPoint(Geometry g) {
        for (List<com.mapbox.geojson.Point> line : lines(g))
            if (!line.isEmpty())
                return new myGeoPoint(line.get(0).latitude(), line.get(0).longitude());
        return null;
    }

    /** Within the hit radius of a vertex or an edge, or inside an area (even-odd over its rings). */
    private boolean hits(Geometry g, myGeoPoint point) {
        // The tap and every vertex are projected with the view's current camera, so the result
        // holds only for the zoom and position at the time of the call.
        Point tap = mMapView.toPixels(point, null);
        // The dp radius turned into pixels; on a screen of density 2.0, for example, 10 dp is 20
        // px.
        float reach = HIT_RADIUS_DP * mContext.getResources().getDisplayMetrics().density;
        boolean area = g instanceof Polygon || g instanceof MultiPolygon;
        boolean inside = false;
        for (List<com.mapbox.geojson.Point> line : lines(g)) {
            Point prev = null;
            for (com.mapbox.geojson.Point gp : line) {
                Point p = mMapView.toPixels(new myGeoPoint(gp.latitude(), gp.longitude()), null);
                // The first vertex of each chain is tested as a point, which alone decides a
                // single-point chain; each later vertex is covered by the segment test to its
                // predecessor.
                if (prev == null) {
                    if (Math.hypot(p.x - tap.x, p.y - tap.y) <= reach)
                        return true;
                } else {
                    if (segmentDistance(tap, prev, p) <= reach)
                        return true;
                    // Ray cast to the right of the tap: every edge crossing the tap's row to its
                    // right flips inside, and since all rings share one parity a tap in a hole
                    // ends outside. The straddle test guarantees p.y differs from prev.y, so the
                    // division never divides by zero.
                    if (area && ((prev.y > tap.y) != (p.y > tap.y))
                            && tap.x < (double) (p.x - prev.x) * (tap.y - prev.y) / (p.y - prev.y) + prev.x)
                        inside = !inside;
                }
                prev = p;
            }
        }
        // Reached only when no vertex or edge was within reach; for points and lines inside is
        // still false here.
        return inside;
    }

    /**
     * t projects p onto a-b and is clamped to 0..1, so a point beyond an end measures to that end,
     * and a zero-length segment measures to a. Example: a=(0,0), b=(10,0), p=(15,3) gives t=1 and
     * a distance of hypot(5,3), about 5.83.
     */
    private static double segmentDistance(Point p, Point a, Point b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
