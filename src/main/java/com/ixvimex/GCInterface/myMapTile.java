/*
 * Addresses a slippy-map tile and converts between positions and tile coordinates with the
 * spherical Web-Mercator formulas. latlongToTile goes from a point to its tile, and the two static
 * inverses turn whole or fractional tile coordinates back into longitude and latitude, which gives
 * a tile's centre and its bounds. Tiles compare equal by zoom, x and y.
 */
package com.ixvimex.GCInterface;

/**
 * A Web-Mercator (slippy map) tile: x grows eastwards from longitude -180, y grows southwards
 * from latitude 85.0511, 2^zoom tiles each way.
 */
public class myMapTile {
    private final int mZoom;
    private final int mX;
    private final int mY;

    public myMapTile(int zoomLevel, int tileX, int tileY) {
        mZoom = zoomLevel;
        mX = tileX;
        mY = tileY;
    }

    public int getMapZoomLevel() {
        return mZoom;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /** Same text as the tile file names, e.g. "14-8500.0-5800.0". */
    public String getTileid() {
        return mZoom + "-" + mX + ".0-" + mY + ".0";
    }

    /** The tile holding the point at the given zoom, clamped to the tile range. */
    public static myMapTile latlongToTile(myIGeoPoint point, int zoomLevel) {
        int n = 1 << zoomLevel;
        // Clamped to the Mercator limit because the y formula goes to infinity at the poles.
        double lat = Math.max(-85.05112878, Math.min(85.05112878, point.getLatitude()));
        double latRad = Math.toRadians(lat);
        // Example at zoom 1 (n = 2): longitude 0 gives 180 / 360 * 2 = 1, so x = 1; longitude 180
        // gives 2, which the clamp below brings back to 1.
        int x = (int) Math.floor((point.getLongitude() + 180.0) / 360.0 * n);
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        x = Math.max(0, Math.min(n - 1, x));
        y = Math.max(0, Math.min(n - 1, y));
        return new myMapTile(zoomLevel, x, y);
    }

    static double tileXToLongitude(double x, int zoom) {
        return x / (1 << zoom) * 360.0 - 180.0;
    }

    static double tileYToLatitude(double y, int zoom) {
        double n = Math.PI - 2.0 * Math.PI * y / (1 << zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public myGeoPoint tileToLatLongCenter() {
        return new myGeoPoint(tileYToLatitude(mY + 0.5, mZoom), tileXToLongitude(mX + 0.5, mZoom));
    }

    public myBoundingBox tileToLatLongBounds() {
        // Tile y grows southwards, so edge mY is the north side and mY + 1 the south side; mX + 1
        // is the east side and mX the west side.
        return new myBoundingBox(tileYToLatitude(mY, mZoom), tileXToLongitude(mX + 1, mZoom),
                tileYToLatitude(mY + 1, mZoom), tileXToLongitude(mX, mZoom));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof myMapTile)) return false;
        myMapTile t = (myMapTile) obj;
        return t.mZoom == mZoom && t.mX == mX && t.mY == mY;
    }

    @Override
    public int hashCode() {
        return (mZoom * 31 + mX) * 31 + mY + 1;
    }

    @Override
    public String toString() {
        return getTileid();
    }
}
