/*
 * Holds map-bundle settings for the app in static fields, filled once by an eager singleton.
 * Bundle mode is on when MobileAppConstants.IS_MAP_BUNDLE equals "True". In that case the
 * constructor reads the bundle name and its north-west and south-east corners (in spherical
 * Mercator metres) from string resources. It converts the corners to degrees into a bounding box
 * and builds the bundle file path. IsInBundle then tests whether the centre of a screen rectangle
 * falls inside that box. SphericalMercator supplies the metre-degree conversions on a sphere of
 * radius 6378137.
 */
package com.ixvimex.support;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;

public class GECBundleHelper {
    /**
     * Set only in bundle mode; otherwise they keep their defaults of false and null.
     */
    private static boolean mIsBundle;
    private static String mBundleName;
    private static String mBundleFullPathName;

    private static myBoundingBox mBundleBoundary;

    public static GECBundleHelper getInstance() { return ourInstance; }

    /**
     * Built at class initialization, so ApplicationContextProvider must already have a context the
     * first time this class is used.
     */
    private static GECBundleHelper ourInstance = new GECBundleHelper();

    private GECBundleHelper() {
        // Exact, case-sensitive match: "true" leaves bundle mode off.
        if (MobileAppConstants.IS_MAP_BUNDLE.equals("True")) {
            mIsBundle = true;
            mBundleName =  ApplicationContextProvider.getContext().getResources().getString(
                    ApplicationContextProvider.getContext().getResources().getIdentifier("map_bundle", "string",  ApplicationContextProvider.getContext().getPackageName()));
            // Path is dirTILES/<name>.ALL.
            mBundleFullPathName = MobileAppConstants.dirTILES + "/" + mBundleName + ".ALL";

            double BundleNW_LON_MM = Double.parseDouble( ApplicationContextProvider.getContext().getResources().getString(
                    ApplicationContextProvider.getContext().getResources().getIdentifier("bundle_boundary_NW_Lon_MM", "string",  ApplicationContextProvider.getContext().getPackageName())));
            double BundleNW_LAT_MM = Double.parseDouble( ApplicationContextProvider.getContext().getResources().getString(
                        ApplicationContextProvider.getContext().getResources().getIdentifier("bundle_boundary_NW_Lat_MM", "string",  ApplicationContextProvider.getContext().getPackageName())));

            double BundleSE_LON_MM = Double.parseDouble( ApplicationContextProvider.getContext().getResources().getString(
                    ApplicationContextProvider.getContext().getResources().getIdentifier("bundle_boundary_SE_Lon_MM", "string",  ApplicationContextProvider.getContext().getPackageName())));
            double BundleSE_LAT_MM = Double.parseDouble( ApplicationContextProvider.getContext().getResources().getString(
                    ApplicationContextProvider.getContext().getResources().getIdentifier("bundle_boundary_SE_Lat_MM", "string",  ApplicationContextProvider.getContext().getPackageName())));

            // Resource values are metres; x2lon and y2lat turn them into degrees.
            double NW_LON =  SphericalMercator.x2lon(BundleNW_LON_MM);
            double NW_LAT =  SphericalMercator.y2lat(BundleNW_LAT_MM);
            double SE_LON =  SphericalMercator.x2lon(BundleSE_LON_MM);
            double SE_LAT =  SphericalMercator.y2lat(BundleSE_LAT_MM);

            // Corner order is NW latitude, SE longitude, SE latitude, NW longitude, the same order
            // IsInBundle uses for the screen box.
            mBundleBoundary = new myBoundingBox(NW_LAT,SE_LON,SE_LAT,NW_LON);
        }
    }

    public boolean IsBundle() { return mIsBundle; }

    /**
     * Only the centre is tested, so a view partly outside the bundle still counts as inside. The
     * method reads mBundleBoundary, which is set only in bundle mode.
     */
    public boolean IsInBundle(myGeoPoint topLeft, myGeoPoint bottomRight){
        myBoundingBox scrBBox=new myBoundingBox(topLeft.getLatitudeE6(),bottomRight.getLongitudeE6(),bottomRight.getLatitudeE6(),topLeft.getLongitudeE6());
        return mBundleBoundary.contains(scrBBox.getCenter());
    }

    public String BundleFullPath() { return  mBundleFullPathName; }

    /**
     * Longitude maps linearly to x = radians × RADIUS, so 180° gives about 20037508 m; lat2y(0) is
     * 0, and y2lat is its inverse.
     */
    public static class SphericalMercator {

        /**
         * Radius of earth
         */
        public static final double RADIUS = 6378137;

        public static double y2lat(double aY) {
            return Math.toDegrees(2 * Math.atan(Math.exp(aY / RADIUS)) - Math.PI / 2);
        }

        public static double lat2y(double aLat) {
            return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(aLat) / 2)) * RADIUS;
        }

        public static double x2lon(double aX) {
            return Math.toDegrees(aX / RADIUS);
        }

        public static double lon2x(double aLon) {
            return Math.toRadians(aLon) * RADIUS;
        }
    }

}
