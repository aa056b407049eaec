/*
 * Builds Mapbox GeoJSON features and Mapbox style expressions from locally stored records, as an
 * abstract base whose subclasses supply the prefix, images, titles and feature queries. Instances
 * are cached per subclass in three static maps, one for each geometry kind, and the factory that
 * creates an instance sets its dataType, which createFeatureFromData later reads to choose between
 * a point, a line or a polygon. getInstanceByObjectType picks the subclass from a MapObject's type
 * and the style number in its additional info. iconMapping and lineMapping join the subclass
 * prefix with symbol numbers into image names, and imagesWithNames and the match expressions both
 * use those names, so the images and the expressions agree as long as both read the same mappings.
 */
package com.ixvimex.CGLocal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.support.MapObject;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.mapbox.mapboxsdk.style.expressions.Expression.color;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;

public abstract class LocalDataManager {

    private static String TAG="LocalDataManager";

    /**
     * Keyed by subclass, so one subclass can own up to three separate instances, one in each map,
     * each with its own dataType; the three maps never share an object.
     */
    private static final Map<Class< ? extends LocalDataManager>, LocalDataManager> LDPointsManagers = new HashMap<>();
    private static final Map<Class< ? extends LocalDataManager>, LocalDataManager> LDLinesManagers = new HashMap<>();
    private static final Map<Class< ? extends LocalDataManager>, LocalDataManager> LDAreasManagers = new HashMap<>();

    public static final String CG_DATA_BORDER_SMALL_STYLE = "DAB_lS";
    public static final String CG_DATA_BORDER_BIG_STYLE = "DAB_lB";
    public static final String CG_DATA_AREAS_SOURCE = "DAS_s";
    public static final String CG_DATA_AREA_BIG_STYLE = "DAS_lB";
    public static final String CG_DATA_AREA_SMALL_STYLE = "DAS_lS";
    public static final String CG_DATA_CENTROID_STYLE = "DCS_l";
    public static final String CG_DATA_LINES_SOURCE = "DLS_s";
    public static final String CG_DATA_LINE_STYLE = "DLS_l";
    public static final String CG_DATA_POINTS_SOURCE = "DPS_s";
    public static final String CG_DATA_POINT_STYLE = "DPS_l";

    public enum DataSupportedType
    {
        DataSupportedTypePoints,
        DataSupportedTypeLines,
        DataSupportedTypeAreas,
    }

    /**
     * Set only by the getLDManagerFor* factories right after construction; an instance made any
     * other way keeps null here, and createFeatureFromData then returns null for every blob.
     */
    protected DataSupportedType dataType;
    protected int MaxAreaSize = 5000;

    //shared database columns
    public static final String CG_DATA_AREA ="area";
    /**
     * Besides naming stored columns, data_style and symbol are read back as feature properties:
     * getInstanceByObjectType reads data_style, and the match expressions key on symbol.
     */
    public static final String CG_DATA_STYLE = "data_style";
    public static final String CG_DATA_IDENTIFIER = "identifier";
    public static final String CG_DATA_TABLENAME = "table_name";
    public static final String CG_DATA_POSINFO = "posInfo";
    public static final String CG_DATA_HIGHZOOM = "high_zoom";
    public static final String CG_DATA_TITLE = "title";
    public static final String CG_DATA_TYPE = "symbol";
    public static final String CG_DATA_DESCR = "description";
    public static final String CG_DATA_START_DATE = "start_date";
    public static final String CG_DATA_END_DATE = "end_date";
    public static final String CG_DATA_TITLE_ONMAP = "titleonmap";
    public static final String CG_DATA_IMAGE = "image_url";

    /**
     * Inner, non-static class, so each record needs an enclosing manager instance; the -9999.0
     * coordinate defaults stay until a caller fills them, and getIsValid leaves the range check to
     * myGeometryMath.areValidCoordinates.
     */
    public class CGDataInfo
    {
        public String      identifier = null;
        public String      table_name = null;
        public int         data_style = 0;
        public double       longitude = -9999.0;
        public double       latitude = -9999.0;
        public String            title = "";
        public int             symbol = 0;
        public String       description = "";
        public String        start_date = "";
        public String          end_date = "";
        public String       titleonmap = "";
        public String         image_url = "";

        public boolean getIsValid()
        {
            return myGeometryMath.areValidCoordinates(latitude, longitude);
        }

    }

    /**
     * Stored in the data_style property; createFeatureFromData writes these values and
     * getInstanceByObjectType maps them back to the point, line or area factory.
     */
    public static final int CG_DATA_STYLE_POINT = 0;
    public static final int CG_DATA_STYLE_LINE = 1;
    public static final int CG_DATA_STYLE_AREA = 2;

    /**
     * Values of the symbol property; getColorForSymbol gives HAZARD and REGULATION their own
     * colors and treats every other value alike, and colorMapping only covers 0 to 2.
     */
    public static final int CG_DATA_TYPE_INFO = 0;
    public static final int CG_DATA_TYPE_HAZARD = 1;
    public static final int CG_DATA_TYPE_REGULATION = 2;
    public static final int CG_DATA_TYPE_NOTUSED = 3;

    /**
     * Resolves every mapped image name to a drawable supplied by the subclass, icons first and
     * line patterns second; keys are parsed with Integer.parseInt, so a non-numeric key throws
     * NumberFormatException, and a null drawable leaves its name out of the result. With prefix
     * "X" the names asked for are "X0_I", "X1_I" and then "X0_P"; a pattern name equal to an icon
     * name would overwrite that icon.
     */
    public Map<String, Drawable> imagesWithNames(Context ctx) {
        Map<String, Drawable> retMap = new LinkedHashMap<String, Drawable>();

        Map<String, String> iconMap = iconMapping(ctx);
        Iterator<String> iterator = iconMap.keySet().iterator();

        String key;

        while (iterator.hasNext()) {
            key = iterator.next();
            Drawable img = imageForSymbol(ctx, Integer.parseInt(key));

            if ( img != null ) {
                retMap.put(iconMap.get(key), img);
            }
        }

        iconMap = lineMapping(ctx);
        iterator = iconMap.keySet().iterator();

        while (iterator.hasNext()) {
            key = iterator.next();
            Drawable img = imageForPattern(ctx, Integer.parseInt(key));

            if ( img != null ) {
                retMap.put(iconMap.get(key), img);
            }
        }

        return retMap;
    }

    /**
     * The LinkedHashMap keeps insertion order, and expressionFromMapping uses the first value as
     * its fallback, so symbol 0's image is shown for any symbol missing here.
     */
    public Map<String, String> iconMapping(Context ctx) {
        Map<String, String> retMap = new LinkedHashMap<String, String>();
        String prefix = getPrefix();

        retMap.put(String.valueOf(0), prefix + "0_I");
        retMap.put(String.valueOf(1), prefix + "1_I");
        return retMap;
    }

    /**
     * One pattern for symbol 0; as the first and only entry it is also the fallback for every
     * other symbol value in expressionForLinePattern.
     */
    public Map<String, String> lineMapping(Context ctx) {
        Map<String, String> retMap = new LinkedHashMap<String, String>();
        String prefix = getPrefix();

        retMap.put(String.valueOf(0), prefix + "0_P");
        return retMap;
    }

    /**
     * The factories reach subclasses by reflection through their declared no-arg constructor, so a
     * subclass without one makes every factory call throw a RuntimeException.
     */
    protected LocalDataManager()
    {
    }

    /**
     * Lazily creates and caches the points instance: the first call for a class constructs it,
     * sets dataType to points and stores it, and later calls return that same object. Being static
     * synchronized, it shares the class lock with the other two factories, so concurrent first
     * calls cannot build two instances. The unchecked cast holds because the map key is
     * managerType itself.
     */
    public static synchronized <T extends LocalDataManager> T getLDManagerForPoint(Class<T> managerType) {

        LocalDataManager retVal = LDPointsManagers.get(managerType);
        if (retVal == null) {
            try {
                // call the subclass no-arg constructor
                retVal = managerType.getDeclaredConstructor().newInstance();
                retVal.dataType = DataSupportedType.DataSupportedTypePoints;
            }
            catch (Exception e) {
                // should never happen if the constructor is properly defined by subclasses
                throw new RuntimeException("Cannot instantiate " + managerType, e);
            }
            LDPointsManagers.put(managerType, retVal);
        }
        return (T) retVal;
    }

    /**
     * Same lazy cache as the points factory, but it fills the lines map and sets dataType to
     * lines, so createFeatureFromData builds LineStrings on this instance.
     */
    public static synchronized <T extends LocalDataManager> T getLDManagerForLines(Class<T> managerType) {

        LocalDataManager retVal = LDLinesManagers.get(managerType);
        if (retVal == null) {
            try {
                // call the subclass no-arg constructor
                retVal = managerType.getDeclaredConstructor().newInstance();
                retVal.dataType = DataSupportedType.DataSupportedTypeLines;
            }
            catch (Exception e) {
                // should never happen if the constructor is properly defined by subclasses
                throw new RuntimeException("Cannot instantiate " + managerType, e);
            }
            LDLinesManagers.put(managerType, retVal);
        }
        return (T) retVal;
    }

    /**
     * Same lazy cache again for the areas map; instances from here build Polygons from every
     * sub-list of a blob.
     */
    public static synchronized <T extends LocalDataManager> T getLDManagerForAreas(Class<T> managerType) {

        LocalDataManager retVal = LDAreasManagers.get(managerType);
        if (retVal == null) {
            try {
                // call the subclass no-arg constructor
                retVal = managerType.getDeclaredConstructor().newInstance();
                retVal.dataType = DataSupportedType.DataSupportedTypeAreas;
            }
            catch (Exception e) {
                // should never happen if the constructor is properly defined by subclasses
                throw new RuntimeException("Cannot instantiate " + managerType, e);
            }
            LDAreasManagers.put(managerType, retVal);
        }
        return (T) retVal;
    }

    /**
     * Evaluated when the class is first loaded, so ApplicationContextProvider must already hold a
     * context by then, or class initialization fails.
     */
    protected final static SharedPreferences mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

    /**
     * Reads the "cgarea" flag from the same preferences file as mPrefs and returns true when the
     * flag was never stored.
     */
    public boolean isAreaVisible()
    {
        SharedPreferences sharedPreferences = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("cgarea",true);
    }

    /**
     * The style defaults to point when the object has no additional info or no data_style entry.
     * Both Sail250 object types resolve to the same subclass and caches. Any other object type, or
     * a style outside 0 to 2, returns null. Example: a USCGLNM object with data_style 1 gets the
     * lines instance of USCGDataManager.
     */
    public static LocalDataManager getInstanceByObjectType(MapObject o)
    {
        int style;
        if ( o.getAdditionalInfo() != null && o.getAdditionalInfo().get(CG_DATA_STYLE) != null )
            style = o.getAdditionalInfo().get(CG_DATA_STYLE).getAsInt();
        else
            style = CG_DATA_STYLE_POINT; //default

        if (o.type == MapObject.MapObjectType.USCGLNM){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(USCGDataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(USCGDataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(USCGDataManager.class);
        }
        else if (o.type == MapObject.MapObjectType.CCGwarning){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(CCGManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(CCGManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(CCGManager.class);
        }
        else if (o.type == MapObject.MapObjectType.FRCGLocal){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(FRCGDataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(FRCGDataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(FRCGDataManager.class);
        }
        else if (o.type == MapObject.MapObjectType.FRRegLocal){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(FRRegDataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(FRRegDataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(FRRegDataManager.class);
        }
        else if (o.type == MapObject.MapObjectType.DKCGLocal){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(DKDataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(DKDataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(DKDataManager.class);
        }
        else if (o.type == MapObject.MapObjectType.AUSCGLocal){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(AUSCGDataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(AUSCGDataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(AUSCGDataManager.class);
        }
        else if (o.type == MapObject.MapObjectType.Sail250Local || o.type == MapObject.MapObjectType.Sail250TallShip){
            if ( style == CG_DATA_STYLE_POINT )
                return getLDManagerForPoint(Sail250DataManager.class);
            else if ( style == CG_DATA_STYLE_LINE )
                return getLDManagerForLines(Sail250DataManager.class);
            else if ( style == CG_DATA_STYLE_AREA )
                return getLDManagerForAreas(Sail250DataManager.class);
        }
        return null;
    }

    /**
     * Returns null when the blob decodes to null or to no sub-lists. Otherwise the branch is
     * picked by dataType: a point uses only the first vertex of the first sub-list, where an empty
     * first sub-list makes get(0) throw; a line uses only the first sub-list and returns null
     * below two vertices; an area turns every sub-list into a ring of one Polygon. Each branch
     * adds data_style to the caller's featureProps object before wrapping it, which lets
     * getInstanceByObjectType pick the matching manager again later.
     */
    protected Feature createFeatureFromData(byte[] posInfo, String featureID, JsonObject featureProps)
    {
        List<List<myGeoPoint>> allSubPolys = myGeometryMath.getGeometryFromBlob(posInfo);
        if ( allSubPolys != null && allSubPolys.size() != 0 )
        {
            if ( dataType == DataSupportedType.DataSupportedTypePoints )
            {
                featureProps.addProperty(LocalDataManager.CG_DATA_STYLE, LocalDataManager.CG_DATA_STYLE_POINT);
                myGeoPoint point = allSubPolys.get(0).get(0);
                return Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()), featureProps, featureID);
            }
            else if ( dataType == DataSupportedType.DataSupportedTypeLines )
            {
                List<myGeoPoint> points = allSubPolys.get(0);
                if ( points.size() >=2 ) {
                    List<Point> linePoints = new ArrayList<Point>(points.size());
                    for (myGeoPoint point : points) {
                        linePoints.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                    }
                    featureProps.addProperty(LocalDataManager.CG_DATA_STYLE, LocalDataManager.CG_DATA_STYLE_LINE);
                    return Feature.fromGeometry(LineString.fromLngLats(linePoints), featureProps, featureID);
                }
            }
            else if ( dataType == DataSupportedType.DataSupportedTypeAreas )
            {
                List<List<Point>> linePoints = new ArrayList<>();
                for (List<myGeoPoint> points : allSubPolys) {
                    List<Point> pointsPerSubPolygon = new ArrayList<>();
                    for (myGeoPoint point : points) {
                        pointsPerSubPolygon.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                    }
                    linePoints.add(pointsPerSubPolygon);
                }
                Polygon polygon = Polygon.fromLngLats(linePoints);
                featureProps.addProperty(LocalDataManager.CG_DATA_STYLE, LocalDataManager.CG_DATA_STYLE_AREA);
                return Feature.fromGeometry(polygon, featureProps, featureID);
            }
        }
        return null;
    }

    public abstract FeatureCollection getFeaturesForObject(MapObject o);

    public abstract FeatureCollection getAllFeatures();

    public abstract String titleForSymbol(Context ctx, int symbol);

    public abstract Drawable imageForSymbol(Context ctx, int symbol);

    public abstract Drawable imageForPattern(Context ctx, int line_type);

    public abstract boolean displayData();

    /**
     * Prepended to every image name in iconMapping and lineMapping, so names from different
     * subclasses stay distinct as long as their prefixes differ.
     */
    public abstract String getPrefix();

    public abstract float iconZoomFactor(Context ctx);

    /**
     * Example: symbol 1 yields opaque RGB (250, 120, 110), symbol 2 opaque (80, 80, 80), and every
     * other value, including INFO and NOTUSED, opaque (110, 120, 230).
     */
    public int getColorForSymbol(int symbolType)
    {
        int ret;

        switch(symbolType)
        {
            case CG_DATA_TYPE_HAZARD:
                ret = Color.argb(255, 250, 120, 110);
                break;
            case CG_DATA_TYPE_REGULATION:
                ret = Color.argb(255, 80, 80, 80);
                break;
            default:
                ret = Color.argb(255, 110, 120, 230);
        }

        return ret;
    }
    //utility function
    public Expression expressionForIconImage(Context ctx) {
        Map<String, String> iconMap = iconMapping(ctx);

        return expressionFromMapping(iconMap, CG_DATA_TYPE);
    }

    /**
     * Builds match(get(prop), k1, v1, k2, v2, ..., fallback) with keys turned into integer
     * literals, so the feature property must hold a number to match. The fallback is the first
     * value in iteration order, and an empty mapping makes iterator().next() throw
     * NoSuchElementException. Example: {"0":"X0_I","1":"X1_I"} becomes match(get("symbol"), 0,
     * "X0_I", 1, "X1_I", "X0_I").
     */
    private
    Expression expressionFromMapping(Map<String, String> mapping, String cgDataType) {
        List<Expression> expList = new ArrayList<Expression>();

        expList.add(get(cgDataType));

        Iterator<String> iterator = mapping.keySet().iterator();
        String defVal = mapping.values().iterator().next();

        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            expList.add(literal(Integer.valueOf(key)));
            expList.add(literal(mapping.get(key)));
        }

        expList.add(literal(defVal));

        return match(expList.toArray(new Expression[0]));
    }

    /**
     * Same match layout as expressionFromMapping, but values are wrapped with color(); using
     * colorMapping, the fallback is symbol 0's color, so unknown symbols show in the INFO color.
     */
    private
    Expression expressionFromMappingColor(Map<String, Integer> colorMap, String cgDataType) {
        List<Expression> expList = new ArrayList<Expression>();

        expList.add(get(cgDataType));

        Iterator<String> iterator = colorMap.keySet().iterator();
        int defVal = colorMap.values().iterator().next();

        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            expList.add(literal(Integer.valueOf(key)));
            expList.add(color(colorMap.get(key)));
        }

        expList.add(color(defVal));

        return match(expList.toArray(new Expression[0]));
    }


    /**
     * Uses lineMapping in the same match layout, keyed on the symbol property, so line features
     * choose a pattern by symbol just as points choose an icon.
     */
    public Expression expressionForLinePattern(Context ctx) {
        Map<String, String> patternMap = lineMapping(ctx);

        return expressionFromMapping(patternMap, CG_DATA_TYPE);
    }

    /**
     * Fills keys "0", "1" and "2" through getColorForSymbol, so a subclass overriding that method
     * changes this map and the fill expression together.
     */
    public Map<String, Integer> colorMapping(Context ctx) {
        Map<String, Integer> retMap = new LinkedHashMap<String, Integer>();
        for(int z=0; z < 3; z++) {
            retMap.put(String.valueOf(z), getColorForSymbol(z));
        }
        return retMap;
    }

    public Expression expressionForColorFill(Context ctx)
    {
        Map<String, Integer> colorMap = colorMapping(ctx);
        return expressionFromMappingColor(colorMap, CG_DATA_TYPE);
    }

    /**
     * Map labels show the titleonmap property as it is, with no fallback when a feature lacks it.
     */
    public Expression expressionForText() {
        return get(CG_DATA_TITLE_ONMAP);
    }

}
