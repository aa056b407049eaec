package com.ixvimex.support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvimex.GCInterface.myGeoPoint;

import java.io.Serializable;
import java.util.List;

import android.util.Log;

/**
 * One object found on the map (chart feature, local notice, user data, external POI, target...),
 * as listed by MapObjectsListHelper and passed between screens as a Serializable extra.
 * additional is a free text whose meaning depends on the type (LNM JSON, symbol id, image file
 * name, "NBuoy: id", OSM route id). The additional info is kept as JSON text, so the object stays
 * Serializable; linkedElem (the manager's own object) is not carried across serialisation.
 */
public class MapObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum MapObjectType {
        MapObject, Coordinate, WeatherInfo, WeatherBuoy, UserData, GCMarker, MapInfoMarker,
        TrackObject, TrackPointObject, RouteLineObject, RoutePointObject, RouteQualityLineObject,
        RouteQualityPointObject, DistanceObject, HeadingObject, AnchorObject, TileObject,
        MapObjectOSMRoute, USCGLNM, CCGwarning, FRCGLocal, FRRegLocal, DKCGLocal, AUSCGLocal,
        Sail250Local, Sail250TallShip, ACObject, WGObject, TCObject, AISObject, FriendObject
    }

    public String name;
    public String description;
    public String additional;
    public myGeoPoint coord;
    public double distance;
    public MapObjectType type = MapObjectType.MapObject;
    public long object_id;
    public transient Object linkedElem;
    private String mAdditionalInfo;

    public MapObject(String name, String description, String additional, myGeoPoint coord, double distance) {
        this.name = name;
        this.description = description;
        this.additional = additional;
        this.coord = coord;
        this.distance = distance;
    }

    public MapObject(String name, String description, String additional, myGeoPoint coord, double distance,
                     JsonObject additionalInfo, Object linkedElem) {
        this(name, description, additional, coord, distance);
        setAdditionalInfo(additionalInfo);
        this.linkedElem = linkedElem;
    }

    /** A null or JSON-null argument keeps the previous value. */
    public void setAdditionalInfo(JsonObject info) {
        if (info != null && !info.isJsonNull())
            mAdditionalInfo = info.toString();
    }

    /** Never null: an empty object when nothing was set. Edits to the result are not stored. */
    public JsonObject getAdditionalInfo() {
        if (mAdditionalInfo == null || mAdditionalInfo.isEmpty())
            return new JsonObject();
        return JsonParser.parseString(mAdditionalInfo).getAsJsonObject();
    }

    /** Notices of the local data managers (LocalDataManager.getInstanceByObjectType). */
    public boolean isLocalCGData() {
        switch (type) {
            case USCGLNM:
            case CCGwarning:
            case FRCGLocal:
            case FRRegLocal:
            case DKCGLocal:
            case AUSCGLocal:
            case Sail250Local:
                return true;
            default:
                return false;
        }
    }

    /** A weather buoy keeps "NBuoy: <id>" in additional. */
    public String getWeatherBuoyID() {
        if (additional == null)
            return null;
        return additional.startsWith("NBuoy:") ? additional.substring("NBuoy:".length()).trim() : additional.trim();
    }

    /** An OSM route keeps its route id in additional. */
    public String getOSMRouteID() {
        return additional;
    }

    /** additional names an image file (in the tiles folder). */
    public boolean hasImage() {
        if (additional == null)
            return false;
        String lower = additional.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    /** additional holds a JSON object (LNM information). */
    public boolean hasJson() {
        if (additional == null || !additional.trim().startsWith("{"))
            return false;
        try {
            return JsonParser.parseString(additional).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void printObject() {
        Log.d("MapObject", type + " name=" + name + " description=" + description + " additional=" + additional
                + " coord=" + (coord == null ? "null" : coord.getLatitude() + "," + coord.getLongitude())
                + " distance=" + distance + " id=" + object_id);
    }

    /**
     * The first crossing of the segment a-b with the object's geometry (linkedElem, a list of
     * points; areas, whose ObjectType ends in "_a", are closed), or null when they do not cross.
     * Lat/lon are treated as plane coordinates, which is close enough for segments of a route leg.
     */
    public static myGeoPoint isBridgeIntersected(MapObject object, myGeoPoint a, myGeoPoint b) {
        if (object == null || !(object.linkedElem instanceof List))
            return null;
        List<?> points = (List<?>) object.linkedElem;
        int n = points.size();
        if (n < 2)
            return null;
        JsonObject info = object.getAdditionalInfo();
        boolean closed = info.has("ObjectType") && info.get("ObjectType").getAsString().endsWith("_a");
        int edges = closed ? n : n - 1;
        for (int i = 0; i < edges; i++) {
            myGeoPoint p = (myGeoPoint) points.get(i);
            myGeoPoint q = (myGeoPoint) points.get((i + 1) % n);
            myGeoPoint cross = segmentsIntersection(a, b, p, q);
            if (cross != null)
                return cross;
        }
        return null;
    }

    private static myGeoPoint segmentsIntersection(myGeoPoint a, myGeoPoint b, myGeoPoint p, myGeoPoint q) {
        double rx = b.getLongitude() - a.getLongitude(), ry = b.getLatitude() - a.getLatitude();
        double sx = q.getLongitude() - p.getLongitude(), sy = q.getLatitude() - p.getLatitude();
        double denom = rx * sy - ry * sx;
        if (denom == 0)
            return null;
        double qpx = p.getLongitude() - a.getLongitude(), qpy = p.getLatitude() - a.getLatitude();
        double t = (qpx * sy - qpy * sx) / denom;
        double u = (qpx * ry - qpy * rx) / denom;
        if (t < 0 || t > 1 || u < 0 || u > 1)
            return null;
        return new myGeoPoint(a.getLatitude() + t * ry, a.getLongitude() + t * rx);
    }
}
