package com.ixvimex.GCInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Geodesy helpers in metres and degrees, and the decoder of the geometry blobs that the data
 * bases hold (SpatiaLite BLOB geometries: a 0x00 start byte, the byte order, SRID, MBR, 0x7C,
 * the class type, the coordinates, and a closing 0xFE).
 */
public class myGeometryMath {

    public static boolean areValidCoordinates(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }

    /** Longitude difference brought into -180..180. */
    private static double deltaLon(double from, double to) {
        double d = to - from;
        while (d > 180.0) d -= 360.0;
        while (d < -180.0) d += 360.0;
        return d;
    }

    /**
     * a and b on a local plane around p, in metres: {ax, ay, bx, by}. Good for the short legs of
     * routes and tracks.
     */
    private static double[] localPlane(myIGeoPoint p, myIGeoPoint a, myIGeoPoint b) {
        double k = Math.toRadians(1.0) * myGeoPoint.EARTH_RADIUS;
        double c = Math.cos(Math.toRadians(p.getLatitude()));
        return new double[]{deltaLon(p.getLongitude(), a.getLongitude()) * c * k, (a.getLatitude() - p.getLatitude()) * k,
                deltaLon(p.getLongitude(), b.getLongitude()) * c * k, (b.getLatitude() - p.getLatitude()) * k};
    }

    /** Position of the foot of p along a-b: 0 at a, 1 at b. */
    private static double projectionParameter(double[] q) {
        double dx = q[2] - q[0], dy = q[3] - q[1];
        double len2 = dx * dx + dy * dy;
        if (len2 == 0.0)
            return 0.0;
        return (-q[0] * dx - q[1] * dy) / len2;
    }

    /**
     * Distance in metres from p to the segment a-b. When given, foot receives the nearest point of
     * the segment and onSegment[0] tells whether the perpendicular foot falls between a and b.
     */
    public static double linearDistancePointToSegment(myIGeoPoint p, myIGeoPoint a, myIGeoPoint b, myGeoPoint foot, Boolean[] onSegment) {
        double[] q = localPlane(p, a, b);
        double t = projectionParameter(q);
        if (onSegment != null && onSegment.length > 0)
            onSegment[0] = t >= 0.0 && t <= 1.0;
        t = Math.max(0.0, Math.min(1.0, t));
        if (foot != null) {
            foot.setLatitude(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t);
            double lon = a.getLongitude() + deltaLon(a.getLongitude(), b.getLongitude()) * t;
            foot.setLongitude(lon > 180.0 ? lon - 360.0 : (lon < -180.0 ? lon + 360.0 : lon));
        }
        double x = q[0] + (q[2] - q[0]) * t, y = q[1] + (q[3] - q[1]) * t;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Distance in metres from p to the line through b normal to a-b, positive before that line and
     * negative once p has passed it.
     */
    public static double linearDistanceToNormal(myIGeoPoint p, myIGeoPoint a, myIGeoPoint b) {
        double[] q = localPlane(p, a, b);
        double len = Math.hypot(q[2] - q[0], q[3] - q[1]);
        if (len == 0.0)
            return Math.hypot(q[2], q[3]);
        return (1.0 - projectionParameter(q)) * len;
    }

    /** Distance in metres from a to the foot of p on the segment a-b, within 0 and the leg length. */
    public static double distanceProjectionOnSegmentFromStarting(myIGeoPoint p, myIGeoPoint a, myIGeoPoint b) {
        double[] q = localPlane(p, a, b);
        double t = Math.max(0.0, Math.min(1.0, projectionParameter(q)));
        return t * Math.hypot(q[2] - q[0], q[3] - q[1]);
    }

    /** Points as {lat0, lon0, lat1, lon1, ...}, the order of the routing library's coordinates. */
    public static double[] convertGeoPointsToDoubleArray(List<? extends myIGeoPoint> points) {
        double[] out = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            out[2 * i] = points.get(i).getLatitude();
            out[2 * i + 1] = points.get(i).getLongitude();
        }
        return out;
    }

    public static boolean isLocationRectAcrossAntimeridian(myBoundingBox box) {
        return box != null && box.getLonWest() > box.getLonEast();
    }

    public static boolean locationRectIntersectLocationRect(myBoundingBox first, myBoundingBox second) {
        if (first == null || second == null)
            return false;
        for (myBoundingBox a : first.getAntimeridianBBoxes()) {
            for (myBoundingBox b : second.getAntimeridianBBoxes()) {
                if (a.getLatSouth() <= b.getLatNorth() && b.getLatSouth() <= a.getLatNorth()
                        && a.getLonWest() <= b.getLonEast() && b.getLonWest() <= a.getLonEast())
                    return true;
            }
        }
        return false;
    }

    /** Every part (point, line, ring) of the blob geometry; null for a blob that does not decode. */
    public static List<List<myGeoPoint>> getGeometryFromBlob(byte[] blob) {
        if (blob == null || blob.length < 44 || blob[0] != 0x00 || blob[38] != 0x7C)
            return null;
        try {
            ByteBuffer buf = ByteBuffer.wrap(blob);
            buf.order(blob[1] == 0x01 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            buf.position(39);
            List<List<myGeoPoint>> parts = new ArrayList<>();
            readGeometry(buf, buf.getInt(), parts);
            return parts;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** All points of the blob geometry in one list; null for a blob that does not decode. */
    public static List<myGeoPoint> getMyGeometryFromBlob(byte[] blob) {
        List<List<myGeoPoint>> parts = getGeometryFromBlob(blob);
        if (parts == null)
            return null;
        List<myGeoPoint> all = new ArrayList<>();
        for (List<myGeoPoint> part : parts)
            all.addAll(part);
        return all;
    }

    private static void readGeometry(ByteBuffer buf, int classType, List<List<myGeoPoint>> parts) {
        boolean compressed = classType >= 1000000;
        int dims = (classType % 1000000) / 1000;   // 0 XY, 1 XYZ, 2 XYM, 3 XYZM
        int base = classType % 1000;
        int extra = dims == 0 ? 0 : (dims == 3 ? 2 : 1);
        switch (base) {
            case 1: {
                List<myGeoPoint> pt = new ArrayList<>(1);
                pt.add(readPoint(buf, dims));
                parts.add(pt);
                break;
            }
            case 2:
                parts.add(readLine(buf, dims, extra, compressed, buf.getInt()));
                break;
            case 3: {
                int rings = buf.getInt();
                for (int r = 0; r < rings; r++)
                    parts.add(readLine(buf, dims, extra, compressed, buf.getInt()));
                break;
            }
            case 4: case 5: case 6: case 7: {
                int n = buf.getInt();
                for (int i = 0; i < n; i++) {
                    buf.get();  // 0x69 entity mark
                    readGeometry(buf, buf.getInt(), parts);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("geometry class " + classType);
        }
    }

    private static myGeoPoint readPoint(ByteBuffer buf, int dims) {
        double x = buf.getDouble();
        double y = buf.getDouble();
        double z = (dims == 1 || dims == 3) ? buf.getDouble() : 0.0;
        if (dims == 2 || dims == 3)
            buf.getDouble();
        return new myGeoPoint(y, x, z);
    }

    /**
     * Compressed lines keep the first and last vertex as doubles and the others as float offsets
     * from the previous vertex.
     */
    private static List<myGeoPoint> readLine(ByteBuffer buf, int dims, int extra, boolean compressed, int count) {
        List<myGeoPoint> pts = new ArrayList<>(count);
        double x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            if (!compressed || i == 0 || i == count - 1) {
                myGeoPoint p = readPoint(buf, dims);
                x = p.getLongitude();
                y = p.getLatitude();
                pts.add(p);
            } else {
                x += buf.getFloat();
                y += buf.getFloat();
                double z = (dims == 1 || dims == 3) ? buf.getFloat() : 0.0;
                if (dims == 2 || dims == 3)
                    buf.getDouble();
                pts.add(new myGeoPoint(y, x, z));
            }
        }
        return pts;
    }

    /**
     * UTM coordinates of a WGS84 position (Transverse Mercator series, scale 0.9996, false
     * easting 500 km, false northing 10000 km south of the equator), in metres.
     */
    public static class Deg2UTM {
        public double Easting;
        public double Northing;
        public int Zone;
        public char Letter;

        public Deg2UTM(double lat, double lon) {
            Zone = (int) Math.floor(lon / 6 + 31);
            if (Zone > 60) Zone = 60;
            String letters = "CDEFGHJKLMNPQRSTUVWXX";
            int li = (int) Math.floor((lat + 80) / 8);
            Letter = lat < -80 ? 'C' : letters.charAt(Math.max(0, Math.min(letters.length() - 1, li)));

            double a = 6378137.0, f = 1 / 298.257223563, k0 = 0.9996;
            double e2 = f * (2 - f), ep2 = e2 / (1 - e2);
            double phi = Math.toRadians(lat);
            double lambda0 = Math.toRadians((Zone - 1) * 6 - 180 + 3);
            double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            double t = Math.tan(phi) * Math.tan(phi);
            double c = ep2 * Math.cos(phi) * Math.cos(phi);
            double aa = Math.cos(phi) * (Math.toRadians(lon) - lambda0);
            double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
                    - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
                    + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
                    - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
            Easting = k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
                    + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000.0;
            Northing = k0 * (m + n * Math.tan(phi) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                    + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
            if (lat < 0)
                Northing += 10000000.0;
            Easting = Math.round(Easting * 100) / 100.0;
            Northing = Math.round(Northing * 100) / 100.0;
        }
    }
}
