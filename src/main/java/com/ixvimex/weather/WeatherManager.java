/*
 * Drives a weather overlay for a Mapbox map as one shared instance. User settings live in a
 * private preferences file, and the per-type band tables in getStepValue feed both drawable
 * lookups and the style expressions written onto one symbol layer and one heatmap layer. A typical
 * order is get(context, mapView), initialize, then setWeatherLayers and setWeatherSource from the
 * map code; setWeatherType and the presentation setters restyle the layers and invalidate the
 * source, which then calls getFeaturesForTile per tile to post a JSON request to a weather
 * endpoint. Tile requests share an in-flight counter guarded by the instance lock, whose first and
 * last requests send start and stop local broadcasts. Point forecasts and buoy details are fetched
 * synchronously, while the buoy list is loaded through a LoaderManager into mWeatherBuoysFeatures
 * before the map view is asked to redraw it.
 */
package com.ixvimex.weather;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.heatmapColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.heatmapRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.heatmapWeight;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textMaxWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textPitchAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * Implementing GeometryTileProvider lets the CustomGeometrySource registered through
 * setWeatherSource pull its features from getFeaturesForTile, so the same object that styles the
 * weather layers also supplies their data.
 */
public class WeatherManager implements GeometryTileProvider {

    private final static String TAG                         = "WeatherManager";

    /**
     * Loader id used by loadWeatherBuoysFeatures for both initLoader and restartLoader; it must
     * not be shared with any other loader of the same activity's LoaderManager, or the two would
     * replace each other.
     */
    private final static int WEATHERBUOYS_LOADER_TASK		        = 1;

    private AtomicBoolean alreadyDownloadingDB;
    /**
     * Number of tile requests currently in flight, read and changed only inside synchronized(this)
     * blocks; going from 0 to 1 sends the start broadcast and going from 1 to 0 sends the stop
     * broadcast.
     */
    private int mNumberOfRequests = 0;
    protected Semaphore dbLock;

    private WeatherType mWeatherType;

    /**
     * Whole hours added to mInternalDate when the data date is computed in simulation mode;
     * refreshWeather sets it back to 0.
     */
    private int mDateOffset;
    /**
     * Base time in seconds for simulated data; 0 means the current time is used, and it is cleared
     * whenever simulation is off.
     */
    private long mInternalDate;

    /**
     * Last buoy collection delivered by the loader callbacks; null until a load finishes with
     * data, and set back to null by resetWeatherBuoysFeatures.
     */
    private FeatureCollection mWeatherBuoysFeatures;

    /**
     * Map layers and sources handed in by the map code; they stay null until setWeatherLayers,
     * setWeatherSource and setWeatherBuoysSource are called, and the style methods and
     * invalidateSource depend on them.
     */
    private SymbolLayer mWeatherLayer;
    private HeatmapLayer mWeatherHeatmapLayer;
    private BackgroundLayer mBackgroundLayer;
    private CustomGeometrySource mWeatherSource;
    private GeoJsonSource mWeatherBuoysSource;
    private LruCache<String, JSONObject> mWeatehrTilesCache;
    /**
     * Number of value bands: lookups test upper bounds 1 through NUMBEROFSTEPS-1 and put any value
     * above all of them into band NUMBEROFSTEPS.
     */
    private static int NUMBEROFSTEPS = 10;

    /**
     * Overlay kinds. The ordinal is what setWeatherType saves under "WeatherOverlayType" and
     * initialize reads back, so reordering or removing constants changes which overlay a saved
     * preference selects.
     */
    public enum WeatherType {
        WeatherNone,
        WeatherCurrents,
        WeatherWinds,
        WeatherWaves,
        WeatherTemperatures,
        WeatherPrecipitation,
        WeatherSnow,
        WeatherVisibility,
        WeatherClouds,
        WeatherHumidity,
        WeatherPressure,
        WeatherDewPoint,
        WeatherGust,
        WeatherSSTemperature,
        WeatherSeaSalinity,
    }

    /**
     * Plain title for a type from string resources; only currents, winds, gust, waves, salinity
     * and sea-surface temperature have one, and every other type returns an empty string.
     */
    public String getWeatherDescription(WeatherType t)
    {
        switch (t) {
            case WeatherCurrents:
                return mContext.getString(R.string.weather_overlay_currents);
            case WeatherWinds:
                return mContext.getString(R.string.weather_overlay_winds);
            case WeatherGust:
                return mContext.getString(R.string.weather_overlay_gust);
            case WeatherWaves:
                return mContext.getString(R.string.weather_overlay_waves);
            case WeatherSeaSalinity:
                return mContext.getString(R.string.weather_overlay_salinity);
            case WeatherSSTemperature:
                return mContext.getString(R.string.weather_overlay_ss_temperature);
            case WeatherNone:
            case WeatherTemperatures:
            case WeatherPrecipitation:
            case WeatherSnow:
            case WeatherVisibility:
            case WeatherClouds:
            case WeatherHumidity:
            case WeatherPressure:
            case WeatherDewPoint:
            default:
                return "";
        }
    }

    /**
     * Title for a measured value: currents, gust, salinity and sea-surface temperature use the
     * plain title, while winds, waves and every other type look up a string named after the band
     * the value falls in.
     */
    public String getWeatherDescription(WeatherType t,float value)
    {
        switch (t) {
            case WeatherCurrents:
            case WeatherGust:
            case WeatherSeaSalinity:
            case WeatherSSTemperature:
                return getWeatherDescription(t);
            case WeatherWinds:
            case WeatherWaves:
            default: {
                String base_string_name;
                // The prefix selects the string family; types other than winds and waves share the
                // bare "weather_" prefix, and for them getStepValue returns the step itself, so a
                // value of 3.5 gives "weather_4".
                if (t == WeatherType.WeatherWinds)
                    base_string_name = "weather_wind_";
                else if (t == WeatherType.WeatherWaves)
                    base_string_name = "weather_wave_";
                else
                    base_string_name = "weather_";
                // Finds the first band whose upper bound is at least the value. Winds at 6.0: 2.57
                // and 5.14 are below it, 7.72 is not, so the name becomes "weather_wind_3". A
                // value of 30 exceeds every bound and takes suffix 10 on the last pass.
                for (int i = 1; i < NUMBEROFSTEPS; i++){
                    if (value <= getStepValue(i,t)) {
                        base_string_name = base_string_name + i;
                        break;
                    }else {
                        // Reached only on the final pass, after bounds 1 to 9 were all exceeded,
                        // so the top band number is appended.
                        if (i == NUMBEROFSTEPS-1) {
                            base_string_name = base_string_name + NUMBEROFSTEPS;
                            break;
                        }
                    }
                }
                // The name is resolved at run time; getIdentifier returns 0 for a name with no
                // string resource and getString(0) then throws Resources.NotFoundException, so
                // each band name used must exist in the string resources.
                String description = mContext.getString(mContext.getResources().getIdentifier(base_string_name, "string", mContext.getPackageName()));
                // Strings shorter than two characters count as empty and fall back to the plain
                // title of the type.
                if (description!=null && description.length()>=2)
                    return description;
                return getWeatherDescription(t);
            }
        }
    }


    //Singleton
    private static WeatherManager sWeatherManager;

    private  myMapView mMapView;
    private Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Private so that get is the only way to obtain the instance; it opens the same preferences
     * file that iconZoomFactor reads and starts with no overlay type until initialize restores the
     * saved one.
     */
    private WeatherManager(Context context, myMapView mapView) {
        mContext = context;
        mMapView = mapView;
        mPrefs = context.getSharedPreferences(
            "com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        alreadyDownloadingDB = new AtomicBoolean(false);
        dbLock = new Semaphore(1, true);
        mWeatherType = WeatherType.WeatherNone;

        mWeatherBuoysFeatures = null;
    }

    /**
     * Creates the instance on first use and, on every call, replaces its context and map view with
     * the ones passed in, so the latest caller's activity is the one later used for resources,
     * loaders and refreshes. The creation check is not synchronized.
     */
    public static WeatherManager get(Context context, myMapView mapView) {
        if (sWeatherManager == null)
            sWeatherManager = new WeatherManager(context, mapView);
        sWeatherManager.mContext = context;
        sWeatherManager.mMapView = mapView;
        return sWeatherManager;
    }

    /**
     * Returns the existing instance without creating one; before the first get(context, mapView)
     * it logs a warning and returns null, and callers such as the buoy loader dereference the
     * result directly.
     */
    public static WeatherManager get() {
        if (sWeatherManager == null)
            Log.w("Weather Manager", "Error the manager has not been created yet");
        return sWeatherManager;
    }

    /**
     * Restores the persisted overlay state; it needs the map view set by get(context, mapView) and
     * should run before tiles are requested so they use the saved type.
     */
    public void initialize() {

        // Without either purchase the stored display flag is switched off, which refreshes the map
        // view only if the effective display state changes.
        if (!GECServer.get().isMasterPurchased() &&
            !GECServer.get().isExpertPurchased())
            setDisplayActive(false);
        // Outside simulation the simulated base time is dropped so tiles use the current hour.
        if ( !isSimulationActive())
            setInternalDate(0);
        // The saved value is an ordinal; one beyond the enum size would throw
        // ArrayIndexOutOfBoundsException here.
        mWeatherType = WeatherType.values()[mPrefs.getInt("WeatherOverlayType",
            WeatherType.WeatherNone.ordinal())];

        // Starts the in-flight tally from zero without sending any broadcast, then asks the map
        // view to redraw the overlay.
        mNumberOfRequests = 0;
        mMapView.refreshWeatherDisplay();
    }

    /**
     * Turns the "WeatherIconSize" preference into a scale factor in tenths: round((70 + size) /
     * 10) / 10. The default 30 gives 100/10 = 10, so 1.0; 35 gives 10.5, rounded to 11, so 1.1; 50
     * gives 1.2. Static, so any context can read it.
     */
    public static float iconZoomFactor(Context context) {
        SharedPreferences pref =
            context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int size = pref.getInt("WeatherIconSize", 30);
        return ((float)Math.round(((float)(70+size))/10f))/10f;
    }

    /**
     * Only stores the preference; the map shows the new size when a style method next rebuilds its
     * expressions, because iconZoomFactor is read at that moment.
     */
    public void setIconSize(int value) {
        if (value != mPrefs.getInt("WeatherIconSize", 30)) {
            // update
            mPrefs.edit().putInt("WeatherIconSize", value).apply();
        }
    }

    /**
     * Grid density with default 12; each tile request sends it, and the heatmap radius constants
     * are divided by it.
     */
    public int getIconDensity() {
        return mPrefs.getInt("WeatherGridDensity", 12);
    }

    /**
     * Like setIconSize it only stores the value; a density of 0 would make the integer division in
     * the heatmap radius throw ArithmeticException when colours are styled.
     */
    public void setIconDensity(int value) {
        if (value != getIconDensity()) {
            // update
            mPrefs.edit().putInt("WeatherGridDensity", value).apply();
        }
    }

    /**
     * Switches the overlay. The tally reset and stop broadcast happen before the same-type check,
     * so listeners see requests end on every call, even one that changes nothing else.
     */
    public void setWeatherType(WeatherType weatherType, boolean force) {
        synchronized (this) {
            mNumberOfRequests = 0;
            sendStopRequestsEvent();
        }
        // Same type without force leaves style, source and stored preference untouched.
        if (weatherType == getWeatherType() && !force)
            return;
        mWeatherType = weatherType;
        // Restyling needs the symbol layer; with WeatherNone the previous style stays on the
        // layer, though the choice is still saved.
        if (mWeatherLayer != null && mWeatherType != WeatherType.WeatherNone) {
            setWeatherStyleforType(mWeatherType);
            invalidateSource();
        }
        // Saved as an ordinal, which initialize maps back through WeatherType.values().
        mPrefs.edit().putInt("WeatherOverlayType",
            mWeatherType.ordinal()).apply();
    }

    /**
     * Simulation flag from preferences; it decides whether mInternalDate is used for the data date
     * and whether the legend may be drawn.
     */
    public Boolean isSimulationActive() {
        return mPrefs.getBoolean("tc_simulation_on", false);
    }

    /**
     * Effective display state: the stored flag counts only while one of the two purchases is
     * active.
     */
    public Boolean isDisplayActive() {
        return mPrefs.getBoolean("WeatherDisplay", false)
            && (GECServer.get().isMasterPurchased() ||
            GECServer.get().isExpertPurchased());
    }

    /**
     * needsUpdate compares with the effective state, so storing true without a purchase still
     * triggers a refresh while the display stays off. Both operands are boxed Booleans compared
     * with !=, which matches their values only because autoboxing yields the shared TRUE and FALSE
     * instances.
     */
    public void setDisplayActive(Boolean newValue) {
        boolean needsUpdate = (newValue != isDisplayActive());
        mPrefs.edit().putBoolean("WeatherDisplay", newValue).apply();
        if (needsUpdate)
            mMapView.refreshWeatherDisplay();
    }

    /**
     * Stored legend flag, default off; drawLegendaActive combines it with the other states.
     */
    public Boolean isLegendaActive() {
        return mPrefs.getBoolean("WeatherDisplayLegenda", false);
    }

    /**
     * Stores the flag without refreshing anything; the legend changes when drawLegendaActive is
     * next read.
     */
    public void setLegendaActive(Boolean newValue) {
        mPrefs.edit().putBoolean("WeatherDisplayLegenda", newValue).apply();
    }

    /**
     * The legend is drawn only when its own flag is on and either simulation or the effective
     * display is on.
     */
    public Boolean drawLegendaActive() {
        return isLegendaActive() &&
            ((isSimulationActive()) || (isDisplayActive()));
    }

    /**
     * Symbols default to on, while colours and labels default to off, so a fresh install shows
     * icons only.
     */
    public Boolean isPresentationSymbolsActive() {
        return mPrefs.getBoolean("WeatherOverlayModeSymbols", true);
    }

    /**
     * Each presentation setter saves the flag before restyling, because the style methods read the
     * flags back from preferences; the source is then invalidated so tiles are fetched and drawn
     * again.
     */
    public void setPresentationSymbolsActive(Boolean newValue) {
        if (newValue != isPresentationSymbolsActive()) {
            mPrefs.edit().putBoolean("WeatherOverlayModeSymbols", newValue).apply();
            setWeatherStyleforType(getWeatherType());
            invalidateSource();
        }
    }

    public Boolean isPresentationColorsActive() {
        return mPrefs.getBoolean("WeatherOverlayModeColors", false);
    }

    /**
     * Same pattern as the symbols setter; switching colours off hides the heatmap layer on the
     * next restyle.
     */
    public void setPresentationColorsActive(Boolean newValue) {
        if (newValue != isPresentationColorsActive()) {
            mPrefs.edit().putBoolean("WeatherOverlayModeColors", newValue).apply();
            setWeatherStyleforType(getWeatherType());
            invalidateSource();
        }
    }

    public Boolean isPresentationLabelsActive() {
        return mPrefs.getBoolean("WeatherOverlayModeLabels", false);
    }

    /**
     * Same pattern; the label flag also moves icons upward through iconOffset, so it changes both
     * parts of the symbol layer.
     */
    public void setPresentationLabelsActive(Boolean newValue) {
        if (newValue != isPresentationLabelsActive()) {
            mPrefs.edit().putBoolean("WeatherOverlayModeLabels", newValue).apply();
            setWeatherStyleforType(getWeatherType());
            invalidateSource();
        }
    }

    /**
     * Buoy overlay state: the stored flag counts only while one of the two purchases is active, as
     * for the main display.
     */
    public Boolean isWeatherBuoysOverlayActive() {
        return mPrefs.getBoolean("WeatherBuoysDisplay", false)
            && (GECServer.get().isMasterPurchased() ||
            GECServer.get().isExpertPurchased());
    }

    /**
     * Invalidating the whole latitude and longitude range makes the custom source drop its tiles
     * and call getFeaturesForTile again; nothing happens until the map reports ready and a source
     * has been set.
     */
    public void invalidateSource() {
        if (mMapView.isReady() && mWeatherSource != null)
            mWeatherSource.invalidateRegion(
                LatLngBounds.from(90.0,180.0,-90.0,-180.0));
    }

    public WeatherType getWeatherType() {
        return mWeatherType;
    }

    /**
     * Model number sent with tile requests: winds 1, gust 11, waves 2, salinity 2, sea-surface
     * temperature 1, and 0 for any other type. getFeaturesForTile leaves it out for WeatherNone
     * and currents.
     */
    private int getJsonModelForWeatherType(WeatherType t) {
        switch (t) {
            case WeatherWinds:
                return 1;
            case WeatherGust:
                return 11;
            case WeatherWaves:
                return 2;
            case WeatherSeaSalinity:
                return 2;
            case WeatherSSTemperature:
                return 1;
        }
        return 0;
    }

    /**
     * Address of the buoy list; returns null, after printing the stack trace, if the configured
     * path does not form a valid URI.
     */
    public URI getBuoysWeatherURI() {
        String encodedURL = MobileAppConstants.WEATHER_SERVER_PATH + "/GetNOAABuoys.php";
        try {
            return new URI(encodedURL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setWeatherSource(CustomGeometrySource source) {
        mWeatherSource = source;
    }

    public void setWeatherBuoysSource(GeoJsonSource source) {
        mWeatherBuoysSource = source;
    }

    /**
     * Must be called before any style method runs: setWeatherStyleforType checks the symbol layer
     * for null, but the style methods use the heatmap layer without a check.
     */
    public void setWeatherLayers(SymbolLayer symbolLayer, HeatmapLayer heatmapLayer, BackgroundLayer backgroundLayer) {
        mWeatherLayer = symbolLayer;
        mWeatherHeatmapLayer = heatmapLayer;
        mBackgroundLayer = backgroundLayer;
    }


    /**
     * Returns the icon of the first band whose bound is at least the value, else the top band.
     * Currents at 0.5 pass 0.206 and 0.463 and stop at 0.772, giving step 3.
     */
    public Drawable getWeatherIcon(WeatherType t, double value)
    {
        for (int i = 1; i < NUMBEROFSTEPS; i++){
            if (value <= getStepValue(i,t))
                return  getWeatherIcon(t,i);
        }
        return getWeatherIcon(t,NUMBEROFSTEPS);
    }

    /**
     * Drawable name is a per-type prefix plus the step, such as "current3" or "wind10"; winds and
     * gust share the same images.
     */
    public Drawable getWeatherIcon(WeatherType t, int step)
    {
        String base_image_name = null;
        switch (t) {
            case WeatherCurrents:
                base_image_name = "current";
                break;
            case WeatherWinds:
            case WeatherGust:
                base_image_name = "wind";
                break;
            case WeatherWaves:
                base_image_name = "onde";
            break;
            case WeatherSeaSalinity:
                base_image_name = "salinity";
            break;
            case WeatherSSTemperature:
                base_image_name = "sstemperature";
            break;
            case WeatherNone:
            case WeatherTemperatures:
            case WeatherPrecipitation:
            case WeatherSnow:
            case WeatherVisibility:
            case WeatherClouds:
            case WeatherHumidity:
            case WeatherPressure:
            case WeatherDewPoint:
            default:
                base_image_name = null;
                break;
        }
        // Logged at debug level so a missing drawable can be traced to the exact name that was
        // built.
        base_image_name = base_image_name+step;
        Log.d(TAG,"Image name: "+base_image_name);

        // The drawable is resolved by name at run time, so every prefix and step pair requested
        // must exist as a drawable resource in the package.
        return mContext.getDrawable(mContext.getResources()
            .getIdentifier(base_image_name, "drawable",
            mContext.getPackageName()));
    }

    /**
     * Band bounds per type. Step 0 is the floor used by the layer filters, steps 1 to 9 are upper
     * bounds, and any other step, 10 included, falls to the default top value. Types without a
     * table return the step itself, so their bands are 1, 2, 3 and so on.
     */
    public double getStepValue(int step, WeatherType t) {
        switch (t) {
            case WeatherCurrents: {
                switch (step) {
                    case 0:
                        return 0;
                    case 1:
                        return 0.206;
                    case 2:
                        return 0.463;
                    case 3:
                        return 0.772;
                    case 4:
                        return 1.183;
                    case 5:
                        return 1.698;
                    case 6:
                        return 2.0;
                    case 7:
                        return 2.315;
                    case 8:
                        return 2.7;
                    case 9:
                        return 3.087;
                    default:
                        return 4.0;
                }
            }
            // Winds and gust share one table, so a given speed lands in the same band, icon and
            // size for both overlays.
            case WeatherWinds:
            case WeatherGust: {
                switch (step) {
                    case 0:
                        return 0;
                    case 1:
                        return 2.57;
                    case 2:
                        return 5.14;
                    case 3:
                        return 7.72;
                    case 4:
                        return 10.29;
                    case 5:
                        return 12.86;
                    case 6:
                        return 15.43;
                    case 7:
                        return 18.01;
                    case 8:
                        return 20.58;
                    case 9:
                        return 23.15;
                    default:
                        return 28.3;
                }
            }
            case WeatherWaves: {
                switch (step) {
                    case 0:
                        return 0.0;
                    case 1:
                        return 0.152;
                    case 2:
                        return 0.305;
                    case 3:
                        return 0.61;
                    case 4:
                        return 1.219;
                    case 5:
                        return 1.829;
                    case 6:
                        return 2.439;
                    case 7:
                        return 4.0;
                    case 8:
                        return 6.097;
                    case 9:
                        return 9.0;
                    default:
                        return 14.0;
                }
            }
            case WeatherSeaSalinity: {
                switch (step) {
                    case 0:
                        return 0.0;
                    case 1:
                        return 15;
                    case 2:
                        return 25;
                    case 3:
                        return 30.5;
                    case 4:
                        return 32.5;
                    case 5:
                        return 34;
                    case 6:
                        return 35.5;
                    case 7:
                        return 36;
                    case 8:
                        return 37;
                    case 9:
                        return 38;
                    default:
                        return 39;
                }
            }
            // Sea-surface temperature bounds are in the same scale as the "temp" property; the
            // Celsius label formula turns the step-0 floor 277.15 into 4.
            case WeatherSSTemperature: {
                switch (step) {
                    case 0:
                        return 277.15;
                    case 1:
                        return 284.15;
                    case 2:
                        return 288.15;
                    case 3:
                        return 291.15;
                    case 4:
                        return 293.15;
                    case 5:
                        return 295.15;
                    case 6:
                        return 297.15;
                    case 7:
                        return 299.15;
                    case 8:
                        return 301.15;
                    case 9:
                        return 303.15;
                    default:
                        return 305.15;
                }
            }
            case WeatherNone:
            case WeatherTemperatures:
            case WeatherPrecipitation:
            case WeatherSnow:
            case WeatherVisibility:
            case WeatherClouds:
            case WeatherHumidity:
            case WeatherPressure:
            case WeatherDewPoint:
            default:
                return step;
        }
    }

    /**
     * Applies the style for the current overlay type, read from getWeatherType() rather than from
     * the parameter; types without a style method leave the layers as they were. The instance lock
     * keeps styling from running during the synchronized tally updates.
     */
    private void setWeatherStyleforType(WeatherType t) {
        synchronized (WeatherManager.this) {
            if (mWeatherLayer != null) {
                switch (getWeatherType()) {
                    case WeatherNone:
                        break;
                    case WeatherCurrents:
                        setLayerStyleForCurrents();
                        break;
                    case WeatherWinds:
                        setLayerStyleForWinds();
                        break;
                    case WeatherWaves:
                        setLayerStyleForWaves();
                        break;
                    case WeatherTemperatures:
                        break;
                    case WeatherGust:
                        setLayerStyleForGust();
                        break;
                    case WeatherSSTemperature:
                        setLayerStyleForSSTemperature();
                        break;
                    case WeatherSeaSalinity:
                        setLayerStyleForSalinity();
                        break;
                    case WeatherPrecipitation:
                        break;
                    case WeatherSnow:
                        break;
                    case WeatherVisibility:
                        break;
                    case WeatherClouds:
                        break;
                    case WeatherHumidity:
                        break;
                    case WeatherPressure:
                        break;
                    case WeatherDewPoint:
                        break;
                }
            }
        }
    }

    /**
     * Currents style in three independent parts, each driven by its own preference flag: icons on
     * the symbol layer, labels on the same layer, and colour on the heatmap layer.
     */
    private void setLayerStyleForCurrents() {
        if (isPresentationSymbolsActive()) {
            // Only features with a speed above the step-0 floor of 0 pass the filter, so zero or
            // missing speeds draw neither icon nor label.
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"speed\"]," +
                "[\">\",[\"get\",\"speed\"],"+getStepValue(0,WeatherType.WeatherCurrents)+"]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconRotate(Expression.raw("[\"get\",\"dir\"]")));
            mWeatherLayer.setProperties(iconAnchor("center"));
            // Icon chosen with a strict "<" against the bounds, with bound 7 skipped: Current7
            // covers speeds from 2.0 up to 2.7 and Current8 everything above. Speed 2.2 is not
            // below 2.0 but is below 2.7, giving "Current7". The names refer to images in the map
            // style.
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"<\",[\"get\",\"speed\"]," + getStepValue(1, WeatherType.WeatherCurrents)
                    + "],\"Current1\",[\"<\",[\"get\",\"speed\"]," + getStepValue(2, WeatherType.WeatherCurrents)
                    + "], \"Current2\",[\"<\",[\"get\",\"speed\"]," + getStepValue(3, WeatherType.WeatherCurrents)
                    + "],\"Current3\",[\"<\",[\"get\",\"speed\"]," + getStepValue(4, WeatherType.WeatherCurrents)
                    + "],\"Current4\",[\"<\",[\"get\",\"speed\"]," + getStepValue(5, WeatherType.WeatherCurrents)
                    + "],\"Current5\",[\"<\",[\"get\",\"speed\"]," + getStepValue(6, WeatherType.WeatherCurrents)
                    + "],\"Current6\",[\"<\",[\"get\",\"speed\"]," + getStepValue(8, WeatherType.WeatherCurrents)
                    + "],\"Current7\",\"Current8\"]")));

            // Icon scale is interpolated linearly between the bounds and multiplied by
            // iconZoomFactor; with factor 1.0 a speed halfway between 0.206 and 0.463 gets 0.21,
            // and speeds past 4.0 stay at 0.34.
            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", "+
                    "[\"get\", \"speed\"]]," +
                    "" +
                    getStepValue(0,WeatherType.WeatherCurrents)+","+ 0.15* iconZoomFactor(mContext)
                    +"," + getStepValue(1,WeatherType.WeatherCurrents)+
                    ", "+ 0.2 * iconZoomFactor(mContext)+
                    "," + getStepValue(2,WeatherType.WeatherCurrents)+
                    ", "+ 0.22 * iconZoomFactor(mContext)+
                    "," + getStepValue(3,WeatherType.WeatherCurrents)+
                    ", "+ 0.24 * iconZoomFactor(mContext)+
                    "," + getStepValue(4,WeatherType.WeatherCurrents)+
                    ", "+ 0.26 * iconZoomFactor(mContext)+
                    "," + getStepValue(5,WeatherType.WeatherCurrents)+
                    ", "+ 0.28 * iconZoomFactor(mContext)+
                    "," + getStepValue(6,WeatherType.WeatherCurrents)+
                    ", "+ 0.3 * iconZoomFactor(mContext)+
                    "," + getStepValue(8,WeatherType.WeatherCurrents)+
                    ", "+ 0.32 * iconZoomFactor(mContext)+
                    "," + getStepValue(10,WeatherType.WeatherCurrents)+
                    ", "+ 0.34 * iconZoomFactor(mContext)+"]")));

            // With labels shown the icon moves 20 px up so the centred text below it stays
            // readable.
            Float offset [] = {0f,0f};
            if (isPresentationLabelsActive())
                offset[1] = -20f;
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage("none"));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {

            // The label is speed times the factor for the chosen distance unit, floored to one
            // decimal: with the km factor 3.6, a speed of 1.27 gives 4.572, times 10 floored is
            // 45, divided by 10 is 4.5.
            String string_props = "";
            switch (Utility.getDistanceUnit()){
                case lenghtUnitMi:
                    string_props = "[\"to-string\", [\"/\",[\"floor\",[\"*\",[\"*\",[\"get\", \"speed\"], 2.2369362920532], 10]], 10]]";
                    break;
                case lenghtUnitKm:
                    string_props = "[\"to-string\", [\"/\",[\"floor\",[\"*\",[\"*\",[\"get\", \"speed\"], 3.6], 10]], 10]]";
                    break;
                case lenghtUnitNm:
                case lenghtUnitNmmt  :
                    string_props = "[\"to-string\", [\"/\",[\"floor\",[\"*\",[\"*\",[\"get\", \"speed\"], 1.9435611405359934], 10]], 10]]";
                    break;
            }
            mWeatherLayer.setProperties(textField(Expression.raw(string_props)));
            // Text size and halo width scale with the icon factor: 11 px and 0.5 px at factor 1.0,
            // 13.2 px and 0.6 px at 1.2.
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*11f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));

        }
        else {
            // Clearing the text field removes labels left on the shared layer by an earlier style.
            mWeatherLayer.setProperties(textField(""));
        }
        if (isPresentationColorsActive()) {

            // Heat weight rises from 0 at speed 0 to 1.0 at 4.0 through fixed points; bounds 7 and
            // 9 are skipped, in line with the icon bands.
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"speed\"]]," + getStepValue(0, WeatherType.WeatherCurrents)
                + ", 0," + getStepValue(1, WeatherType.WeatherCurrents)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherCurrents)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherCurrents)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherCurrents)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherCurrents)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherCurrents)
                + ", 0.68," + getStepValue(8, WeatherType.WeatherCurrents)
                + ", 0.84," + getStepValue(10, WeatherType.WeatherCurrents)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // The integer division runs before the float conversion: with the default density 12,
            // 1120/12 is 93, so the radius runs from 93.0 to 186.0.
            float minRadius =  1120 / getIconDensity();
            float maxRadius = minRadius * 2f;
            // Radius climbs from min at each whole zoom to max just before the next one, then
            // falls back, so at zoom 2.5 it is about 139.5; below 2 and above 20 it stays at min.
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            // Colour ramp over heatmap density, half transparent at 0, opaque from 0.07 and ending
            // on the last colour at 1.0.
            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.5)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";

            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Winds style, with the same three parts as currents but every bound 1 to 9 used in the icon
     * ramp, so each of Wind1 to Wind10 has its own band. Speed 11 is not below 10.29 but is below
     * 12.86, giving "Wind5".
     */
    private void setLayerStyleForWinds() {
        if (isPresentationSymbolsActive()) {
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"speed\"]," +
                "[\">\",[\"get\",\"speed\"]," + getStepValue(0, WeatherType.WeatherWinds) + "]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconRotate(Expression.raw("[\"get\",\"dir\"]")));
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"<\",[\"get\",\"speed\"]," + getStepValue(1, WeatherType.WeatherWinds)
                    + "],\"Wind1\",[\"<\",[\"get\",\"speed\"]," + getStepValue(2, WeatherType.WeatherWinds)
                    + "], \"Wind2\",[\"<\",[\"get\",\"speed\"]," + getStepValue(3, WeatherType.WeatherWinds)
                    + "],\"Wind3\",[\"<\",[\"get\",\"speed\"]," + getStepValue(4, WeatherType.WeatherWinds)
                    + "],\"Wind4\",[\"<\",[\"get\",\"speed\"]," + getStepValue(5, WeatherType.WeatherWinds)
                    + "],\"Wind5\",[\"<\",[\"get\",\"speed\"]," + getStepValue(6, WeatherType.WeatherWinds)
                    + "],\"Wind6\",[\"<\",[\"get\",\"speed\"]," + getStepValue(7, WeatherType.WeatherWinds)
                    + "],\"Wind7\",[\"<\",[\"get\",\"speed\"]," + getStepValue(8, WeatherType.WeatherWinds)
                    + "],\"Wind8\",[\"<\",[\"get\",\"speed\"]," + getStepValue(9, WeatherType.WeatherWinds)
                    + "],\"Wind9\",\"Wind10\"]")));

            // Icon scale grows from 0.15 at zero speed to 0.285 at 28.3, times iconZoomFactor;
            // speeds between bounds are interpolated.
            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", " +
                    "[\"get\", \"speed\"]]," +
                    "" +
                    getStepValue(0, WeatherType.WeatherWinds) + "," + 0.15 * iconZoomFactor(mContext)
                    + "," + getStepValue(1, WeatherType.WeatherWinds) +
                    ", " + 0.24 * iconZoomFactor(mContext) +
                    "," + getStepValue(2, WeatherType.WeatherWinds) +
                    ", " + 0.245 * iconZoomFactor(mContext) +
                    "," + getStepValue(3, WeatherType.WeatherWinds) +
                    ", " + 0.25 * iconZoomFactor(mContext) +
                    "," + getStepValue(4, WeatherType.WeatherWinds) +
                    ", " + 0.255 * iconZoomFactor(mContext) +
                    "," + getStepValue(5, WeatherType.WeatherWinds) +
                    ", " + 0.26 * iconZoomFactor(mContext) +
                    "," + getStepValue(6, WeatherType.WeatherWinds) +
                    ", " + 0.265 * iconZoomFactor(mContext) +
                    "," + getStepValue(7, WeatherType.WeatherWinds) +
                    ", " + 0.27 * iconZoomFactor(mContext) +
                    "," + getStepValue(8, WeatherType.WeatherWinds) +
                    ", " + 0.275 * iconZoomFactor(mContext) +
                    "," + getStepValue(9, WeatherType.WeatherWinds) +
                    ", " + 0.28 * iconZoomFactor(mContext) +
                    "," + getStepValue(10, WeatherType.WeatherWinds) +
                    ", " + 0.285 * iconZoomFactor(mContext) + "]")));

            // Same 20 px upward shift as currents when labels are on.
            Float offset [] = {0f,0f};
            if (isPresentationLabelsActive())
                offset[1] = -20f;
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage(""));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {

            // Wind labels are rounded to whole numbers rather than one decimal: a speed of 5 with
            // the km factor 3.6 shows 18.
            String string_props = "";
            switch (Utility.getDistanceUnit()){
                case lenghtUnitMi:
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 2.2369362920532]]]";
                    break;
                case lenghtUnitKm:
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 3.6]]]";
                    break;
                case lenghtUnitNm:
                case lenghtUnitNmmt  :
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 1.9435611405359934]]]";
                    break;
            }
            mWeatherLayer.setProperties(textField(Expression.raw(string_props)));
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*11f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            // Pitch alignment "map" keeps the text lying flat on the map plane when the map is
            // tilted.
            mWeatherLayer.setProperties(textPitchAlignment("map"));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));

        }
        else {
            mWeatherLayer.setProperties(textField(""));
        }

        if (isPresentationColorsActive()) {
            // The weight ramp uses all bounds, with close pairs 0.68 and 0.69 at bounds 7 and 8
            // and 0.84 and 0.85 at bounds 9 and 10, so the upper bands change colour only
            // slightly.
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"speed\"]]," + getStepValue(0, WeatherType.WeatherWinds)
                + ", 0," + getStepValue(1, WeatherType.WeatherWinds)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherWinds)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherWinds)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherWinds)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherWinds)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherWinds)
                + ", 0.68," + getStepValue(7, WeatherType.WeatherWinds)
                + ", 0.69," + getStepValue(8, WeatherType.WeatherWinds)
                + ", 0.84," + getStepValue(9, WeatherType.WeatherWinds)
                + ", 0.85," + getStepValue(10, WeatherType.WeatherWinds)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // 1024/12 is 85 with the default density, so the radius runs from 85.0 to 170.0.
            float minRadius =  1024 / getIconDensity();
            float maxRadius = minRadius * 2f;
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.5)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";
            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Waves style, keyed on the "height" property instead of speed.
     */
    public void setLayerStyleForWaves() {
        if (isPresentationSymbolsActive()) {
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"height\"]," +
                "[\">\",[\"get\",\"height\"],"+getStepValue(0,WeatherType.WeatherWaves)+"]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconAnchor("center"));
            // A dir of 9999 gets rotation 0 and the "bis" icon set below; any other dir rotates
            // the standard icon.
            mWeatherLayer.setProperties(iconRotate(Expression.raw(
                "[\"case\",[\"==\",[\"get\",\"dir\"],9999],0,[\"get\",\"dir\"]]")));
            // Both branches use the same height bands, with bound 7 skipped as in currents: a
            // height of 3.0 is not below 2.439 but is below 6.097, giving Wave7 or Wave7bis.
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"==\",[\"get\",\"dir\"],9999],[\"case\",[\"<\",[\"get\",\"height\"]," + getStepValue(1, WeatherType.WeatherWaves)
                    + "],\"Wave1bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(2, WeatherType.WeatherWaves)
                    + "], \"Wave2bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(3, WeatherType.WeatherWaves)
                    + "],\"Wave3bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(4, WeatherType.WeatherWaves)
                    + "],\"Wave4bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(5, WeatherType.WeatherWaves)
                    + "],\"Wave5bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(6, WeatherType.WeatherWaves)
                    + "],\"Wave6bis\",[\"<\",[\"get\",\"height\"]," + getStepValue(8, WeatherType.WeatherWaves)
                    + "],\"Wave7bis\",\"Wave8bis\"],"+
                    "[\"case\",[\"<\",[\"get\",\"height\"]," + getStepValue(1, WeatherType.WeatherWaves)
                    + "],\"Wave1\",[\"<\",[\"get\",\"height\"]," + getStepValue(2, WeatherType.WeatherWaves)
                    + "], \"Wave2\",[\"<\",[\"get\",\"height\"]," + getStepValue(3, WeatherType.WeatherWaves)
                    + "],\"Wave3\",[\"<\",[\"get\",\"height\"]," + getStepValue(4, WeatherType.WeatherWaves)
                    + "],\"Wave4\",[\"<\",[\"get\",\"height\"]," + getStepValue(5, WeatherType.WeatherWaves)
                    + "],\"Wave5\",[\"<\",[\"get\",\"height\"]," + getStepValue(6, WeatherType.WeatherWaves)
                    + "],\"Wave6\",[\"<\",[\"get\",\"height\"]," + getStepValue(8, WeatherType.WeatherWaves)
                    + "],\"Wave7\",\"Wave8\"]]")));

            // Icon scale runs from 0.18 at height 0 to 0.245 at 14.0, times iconZoomFactor.
            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", " +
                    "[\"get\", \"height\"]]," +
                    "" +
                    getStepValue(0, WeatherType.WeatherWaves) + "," + 0.18 * iconZoomFactor(mContext)
                    + "," + getStepValue(1, WeatherType.WeatherWaves)
                    + ", " + 0.22 * iconZoomFactor(mContext) +
                    "," + getStepValue(2, WeatherType.WeatherWaves)+
                    ", " + 0.225 * iconZoomFactor(mContext) +
                    "," + getStepValue(3, WeatherType.WeatherWaves)+
                    ", " + 0.23 * iconZoomFactor(mContext) +
                    "," + getStepValue(4, WeatherType.WeatherWaves) +
                    ", " + 0.23 * iconZoomFactor(mContext) +
                    "," + getStepValue(5, WeatherType.WeatherWaves)+
                    ", " + 0.235 * iconZoomFactor(mContext) +
                    "," + getStepValue(6, WeatherType.WeatherWaves)+
                    ", " + 0.24 * iconZoomFactor(mContext) +
                    "," + getStepValue(8, WeatherType.WeatherWaves)+
                    ", " + 0.24 * iconZoomFactor(mContext) +
                    "," + getStepValue(10, WeatherType.WeatherWaves)+
                    ", " + 0.245 * iconZoomFactor(mContext) +"]")));

            Float offset [] = {0f,0f};
            if (isPresentationLabelsActive())
                offset[1] = -20f;
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage(""));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {

            // Wave labels put height and period on two lines; the depth unit picks the height
            // format.
            String string_props = "";
            switch (Utility.getDepthUnit()){
                case depthUnitFeet:
                    // Feet: heights above 3.048 are converted and rounded, smaller ones keep one
                    // floored decimal. Height 1.0 gives floor(32.8)/10 = 3.2; height 4.0 gives
                    // round(13.12) = 13. A period of 0 shows "-".
                    string_props = "[\"concat\",[\"case\", [\">\", [\"get\", \"height\"], 3.048], [\"to-string\", [\"round\", [\"*\", [\"get\", \"height\"], 3.280839895]]], [\"to-string\",[ \"/\",[\"floor\",[\"*\", [\"get\", \"height\"], 32.808398950000004]],10]]], \"\\n\","+
                            // WAVE PERIOD
                            "[\"case\", [\"==\", [\"get\", \"period\"], 0], \"-\", [\"to-string\", [\"round\", [\"get\", \"period\"]]]]]";
                    break;
                case depthUnitMeters:
                    // Metres: heights up to 10 keep one floored decimal, larger ones are rounded.
                    // A period of 0 shows "-", and a positive one is floored to a decimal and then
                    // rounded. Height 1.25 with period 8.4 gives "1.2\n8".
                    string_props = "[\"concat\",[\"case\", [\"<=\", [\"get\", \"height\"], 10], [\"to-string\", [\"/\", [\"floor\", [\"*\", [\"get\", \"height\"], 10]], 10]], [\"to-string\", [\"round\", [\"get\", \"height\"]]]], \"\\n\","+
                            // WAVE PERIOD
                            "[\"case\", [\"==\", [\"get\", \"period\"], 0], \"-\", [\">\", [\"get\", \"period\"], 0], [\"to-string\", [\"round\", [\"/\", [\"floor\", [\"*\", [\"get\", \"period\"], 10]], 10]]], [\"to-string\", [\"round\", [\"get\", \"period\"]]]]]";
                    break;
            }
            // Logs the assembled label expression at verbose level, useful when a unit change
            // produces unexpected text.
            Log.v(TAG,"stringajson"+string_props);
            mWeatherLayer.setProperties(textField(Expression.raw(string_props)));
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*11f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));

        }
        else {
            mWeatherLayer.setProperties(textField(""));
        }
        if (isPresentationColorsActive()) {
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"height\"]]," + getStepValue(0, WeatherType.WeatherWaves)
                + ", 0," + getStepValue(1, WeatherType.WeatherWaves)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherWaves)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherWaves)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherWaves)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherWaves)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherWaves)
                + ", 0.68," + getStepValue(8, WeatherType.WeatherWaves)
                + ", 0.84," + getStepValue(10, WeatherType.WeatherWaves)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // 960/12 is 80 with the default density, so the radius runs from 80.0 to 160.0.
            float minRadius =  960 / getIconDensity();
            float maxRadius = minRadius * 2f;
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.5)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";
            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Gust style follows winds, including the Wind icon names and the size ramp, but uses a weight
     * ramp that skips bounds 7 and 9 and a colour ramp that starts transparent.
     */
    private void setLayerStyleForGust() {
        if (isPresentationSymbolsActive()) {
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"speed\"]," +
                "[\">\",[\"get\",\"speed\"],"+getStepValue(0,WeatherType.WeatherGust)+"]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconRotate(Expression.raw("[\"get\",\"dir\"]")));

            mWeatherLayer.setProperties(iconAnchor("center"));
            // Same bands as winds: a gust of 20 is not below 18.01 but is below 20.58, giving
            // "Wind8".
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"<\",[\"get\",\"speed\"]," + getStepValue(1, WeatherType.WeatherGust)
                    + "],\"Wind1\",[\"<\",[\"get\",\"speed\"]," + getStepValue(2, WeatherType.WeatherGust)
                    + "], \"Wind2\",[\"<\",[\"get\",\"speed\"]," + getStepValue(3, WeatherType.WeatherGust)
                    + "],\"Wind3\",[\"<\",[\"get\",\"speed\"]," + getStepValue(4, WeatherType.WeatherGust)
                    + "],\"Wind4\",[\"<\",[\"get\",\"speed\"]," + getStepValue(5, WeatherType.WeatherGust)
                    + "],\"Wind5\",[\"<\",[\"get\",\"speed\"]," + getStepValue(6, WeatherType.WeatherGust)
                    + "],\"Wind6\",[\"<\",[\"get\",\"speed\"]," + getStepValue(7, WeatherType.WeatherGust)
                    + "],\"Wind7\",[\"<\",[\"get\",\"speed\"]," + getStepValue(8, WeatherType.WeatherGust)
                    + "],\"Wind8\",[\"<\",[\"get\",\"speed\"]," + getStepValue(9, WeatherType.WeatherGust)
                    + "],\"Wind9\",\"Wind10\"]")));

            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", " +
                    "[\"get\", \"speed\"]]," +
                    "" +
                    getStepValue(0, WeatherType.WeatherGust) + "," + 0.15 * iconZoomFactor(mContext)
                    + "," + getStepValue(1, WeatherType.WeatherGust) +
                    ", " + 0.24 * iconZoomFactor(mContext) +
                    "," + getStepValue(2, WeatherType.WeatherGust) +
                    ", " + 0.245 * iconZoomFactor(mContext) +
                    "," + getStepValue(3, WeatherType.WeatherGust) +
                    ", " + 0.25 * iconZoomFactor(mContext) +
                    "," + getStepValue(4, WeatherType.WeatherGust) +
                    ", " + 0.255 * iconZoomFactor(mContext) +
                    "," + getStepValue(5, WeatherType.WeatherGust) +
                    ", " + 0.26 * iconZoomFactor(mContext) +
                    "," + getStepValue(6, WeatherType.WeatherGust) +
                    ", " + 0.265 * iconZoomFactor(mContext) +
                    "," + getStepValue(7, WeatherType.WeatherGust) +
                    ", " + 0.27 * iconZoomFactor(mContext) +
                    "," + getStepValue(8, WeatherType.WeatherGust) +
                    ", " + 0.275 * iconZoomFactor(mContext) +
                    "," + getStepValue(9, WeatherType.WeatherGust) +
                    ", " + 0.28 * iconZoomFactor(mContext) +
                    "," + getStepValue(10, WeatherType.WeatherGust) +
                    ", " + 0.285 * iconZoomFactor(mContext) +"]")));

            Float offset [] = {0f,0f};
            if (isPresentationLabelsActive())
                offset[1] = -20f;
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage("none"));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {

            String string_props = "";
            switch (Utility.getDistanceUnit()){
                case lenghtUnitMi:
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 2.2369362920532]]]";
                    break;
                case lenghtUnitKm:
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 3.6]]]";
                    break;
                case lenghtUnitNm:
                case lenghtUnitNmmt  :
                    string_props = "[\"to-string\", [\"round\",[\"*\",[\"get\", \"speed\"], 1.9435611405359934]]]";
                    break;
            }
            mWeatherLayer.setProperties(textField(Expression.raw(string_props)));
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*11f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            mWeatherLayer.setProperties(textPitchAlignment("map"));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));

        }
        else {
            mWeatherLayer.setProperties(textField(""));
        }
        if (isPresentationColorsActive()) {
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"speed\"]]," + getStepValue(0, WeatherType.WeatherGust)
                + ", 0," + getStepValue(1, WeatherType.WeatherGust)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherGust)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherGust)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherGust)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherGust)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherGust)
                + ", 0.68," + getStepValue(8, WeatherType.WeatherGust)
                + ", 0.84,"+ getStepValue(10, WeatherType.WeatherGust)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // 1024/12 is 85 with the default density, so the radius runs from 85.0 to 170.0.
            float minRadius =  1024 / getIconDensity();
            float maxRadius = minRadius * 2f;
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            // Starting at alpha 0 and becoming opaque by density 0.03 keeps areas with almost no
            // weight uncoloured.
            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.0)\"," +
                "0.03,\"rgba(59,187,237,1.0)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";
            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Sea-surface temperature style keyed on "temp"; the filter hides features at or below the
     * step-0 floor 277.15.
     */
    private void setLayerStyleForSSTemperature() {
        if (isPresentationSymbolsActive()) {
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"temp\"]," +
                "[\">\",[\"get\",\"temp\"],"+getStepValue(0,WeatherType.WeatherSSTemperature)+"]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconRotate(Expression.raw("[\"get\",\"dir\"]")));

            mWeatherLayer.setProperties(iconAnchor("center"));
            // Temperature 294 is not below 293.15 but is below 295.15, giving "SSTemperature5".
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"<\",[\"get\",\"temp\"]," + getStepValue(1, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature1\",[\"<\",[\"get\",\"temp\"]," + getStepValue(2, WeatherType.WeatherSSTemperature)
                    + "], \"SSTemperature2\",[\"<\",[\"get\",\"temp\"]," + getStepValue(3, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature3\",[\"<\",[\"get\",\"temp\"]," + getStepValue(4, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature4\",[\"<\",[\"get\",\"temp\"]," + getStepValue(5, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature5\",[\"<\",[\"get\",\"temp\"]," + getStepValue(6, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature6\",[\"<\",[\"get\",\"temp\"]," + getStepValue(7, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature7\",[\"<\",[\"get\",\"temp\"]," + getStepValue(8, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature8\",[\"<\",[\"get\",\"temp\"]," + getStepValue(9, WeatherType.WeatherSSTemperature)
                    + "],\"SSTemperature9\",\"SSTemperature10\"]")));

            // Icon scale runs from 0.18 at the floor to 0.27 at 305.15, times iconZoomFactor.
            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", " +
                    "[\"get\", \"temp\"]]," +
                    "" +
                    getStepValue(0, WeatherType.WeatherSSTemperature) + "," + 0.18 * iconZoomFactor(mContext)
                    + "," + getStepValue(1, WeatherType.WeatherSSTemperature)
                    + ", " + 0.22 * iconZoomFactor(mContext) +
                    "," + getStepValue(2, WeatherType.WeatherSSTemperature)+
                    ", " + 0.227 * iconZoomFactor(mContext) +
                    "," + getStepValue(3, WeatherType.WeatherSSTemperature)+
                    ", " + 0.234 * iconZoomFactor(mContext) +
                    "," + getStepValue(4, WeatherType.WeatherSSTemperature) +
                    ", " + 0.241 * iconZoomFactor(mContext) +
                    "," + getStepValue(5, WeatherType.WeatherSSTemperature)+
                    ", " + 0.248 * iconZoomFactor(mContext) +
                    "," + getStepValue(6, WeatherType.WeatherSSTemperature)+
                    ", " + 0.252 * iconZoomFactor(mContext) +
                    "," + getStepValue(7, WeatherType.WeatherSSTemperature)+
                    ", " + 0.256 * iconZoomFactor(mContext) +
                    "," + getStepValue(8, WeatherType.WeatherSSTemperature)+
                    ", " + 0.26 * iconZoomFactor(mContext) +
                    "," + getStepValue(9, WeatherType.WeatherSSTemperature)+
                    ", " + 0.264 * iconZoomFactor(mContext) +
                    "," + getStepValue(10, WeatherType.WeatherSSTemperature)+
                    ", " + 0.27 * iconZoomFactor(mContext) +"]")));

            Float offset [] = {0f,0f};
            // With labels on the icon is raised so it clears the text; the value in effect is the
            // last one assigned, -16.
            if (isPresentationLabelsActive())
            {
                offset[1] = -46f;
                offset[1] = -16f;
            }
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage("none"));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {

            String string_props = "";
            // Celsius labels show round(temp − 273.15), Fahrenheit labels round((temp − 273.15) ×
            // 1.8 + 32): 293.15 shows 20 or 68.
            switch (Utility.getTemperatureUnit()){
                case CelsiusTempUnit:
                    string_props = "[\"to-string\", [\"round\",[\"-\",[\"get\", \"temp\"], 273.15]]]";
                    break;
                case FahrenheitTempUnit:
                    string_props = "[\"to-string\", [\"round\",[\"+\",[\"*\",[\"-\",[\"get\", \"temp\"], 273.15],1.8],32]]]";
                    break;
                default:
                    break;
            }
            mWeatherLayer.setProperties(textField(Expression.raw(string_props)));
            // Temperature and salinity labels use 12 px at factor 1.0, one point larger than the
            // speed and wave labels.
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*12f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            mWeatherLayer.setProperties(textPitchAlignment("map"));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));

        }
        else {
            mWeatherLayer.setProperties(textField(""));
        }
        if (isPresentationColorsActive()) {
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"temp\"]]," + getStepValue(0, WeatherType.WeatherSSTemperature)
                + ", 0," + getStepValue(1, WeatherType.WeatherSSTemperature)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherSSTemperature)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherSSTemperature)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherSSTemperature)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherSSTemperature)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherSSTemperature)
                + ", 0.68," + getStepValue(8, WeatherType.WeatherSSTemperature)
                + ", 0.84,"+ getStepValue(10, WeatherType.WeatherSSTemperature)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // 992/12 is 82 with the default density, so the radius runs from 82.0 to 164.0.
            float minRadius =  992 / getIconDensity();
            float maxRadius = minRadius * 2f;
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.0)\"," +
                "0.03,\"rgba(59,187,237,1.0)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";
            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Salinity style keyed on "salt"; the filter drops features at or below 0.
     */
    private void setLayerStyleForSalinity() {
        if (isPresentationSymbolsActive()) {
            mWeatherLayer.setFilter(Expression.raw("[\"all\", [\"has\", \"salt\"]," +
                "[\">\",[\"get\",\"salt\"],"+getStepValue(0,WeatherType.WeatherSeaSalinity)+"]]"));
            mWeatherLayer.setProperties(iconAllowOverlap(true));
            mWeatherLayer.setProperties(iconRotate(Expression.raw("[\"get\",\"dir\"]")));

            mWeatherLayer.setProperties(iconAnchor("center"));
            // Salinity 34.8 is not below 34 but is below 35.5, giving "Salinity6".
            mWeatherLayer.setProperties(iconImage(Expression.raw(
                "[\"case\",[\"<\",[\"get\",\"salt\"]," + getStepValue(1, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity1\",[\"<\",[\"get\",\"salt\"]," + getStepValue(2, WeatherType.WeatherSeaSalinity)
                    + "], \"Salinity2\",[\"<\",[\"get\",\"salt\"]," + getStepValue(3, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity3\",[\"<\",[\"get\",\"salt\"]," + getStepValue(4, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity4\",[\"<\",[\"get\",\"salt\"]," + getStepValue(5, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity5\",[\"<\",[\"get\",\"salt\"]," + getStepValue(6, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity6\",[\"<\",[\"get\",\"salt\"]," + getStepValue(7, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity7\",[\"<\",[\"get\",\"salt\"]," + getStepValue(8, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity8\",[\"<\",[\"get\",\"salt\"]," + getStepValue(9, WeatherType.WeatherSeaSalinity)
                    + "],\"Salinity9\",\"Salinity10\"]")));

            // Icon scale runs from 0.2 at 0 to 0.298 at 39, times iconZoomFactor.
            mWeatherLayer.setProperties(iconSize(Expression.raw("[\"interpolate\",[\"linear\"],[\"to-number\", " +
                    "[\"get\", \"salt\"]]," +
                    "" +
                    getStepValue(0, WeatherType.WeatherSeaSalinity) + "," + 0.2 * iconZoomFactor(mContext)
                    + "," + getStepValue(1, WeatherType.WeatherSeaSalinity)
                    + ", " + 0.27 * iconZoomFactor(mContext) +
                    "," + getStepValue(2, WeatherType.WeatherSeaSalinity) +
                    ", " + 0.274 * iconZoomFactor(mContext) +
                    "," + getStepValue(3, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.278 * iconZoomFactor(mContext) +
                    "," + getStepValue(4, WeatherType.WeatherSeaSalinity) +
                    ", " + 0.282 * iconZoomFactor(mContext) +
                    "," + getStepValue(5, WeatherType.WeatherSeaSalinity) +
                    ", " + 0.286 * iconZoomFactor(mContext) +
                    "," + getStepValue(6, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.288 * iconZoomFactor(mContext) +
                    "," + getStepValue(7, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.29 * iconZoomFactor(mContext) +
                    "," + getStepValue(8, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.292 * iconZoomFactor(mContext) +
                    "," + getStepValue(9, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.294 * iconZoomFactor(mContext) +
                    "," + getStepValue(10, WeatherType.WeatherSeaSalinity)+
                    ", " + 0.298 * iconZoomFactor(mContext) +"]")));

            // Salinity icons move 56 px up when labels are shown, further than the other types.
            Float offset [] = {0f,0f};
            if (isPresentationLabelsActive())
                offset[1] = -56f;
            mWeatherLayer.setProperties(iconOffset(offset));

            mWeatherLayer.setProperties(visibility(Property.VISIBLE));
        }
        else {
            // hide symbole
            mWeatherLayer.setProperties(iconImage("none"));
            mWeatherLayer.setProperties(iconAllowOverlap(false));
        }
        if (isPresentationLabelsActive()) {
            // One decimal, rounded rather than floored: 35.27 becomes 352.7, rounds to 353 and
            // shows 35.3.
            mWeatherLayer.setProperties(textField(Expression.raw("[\"to-string\", [\"/\",[\"round\",[\"*\",[\"get\", \"salt\"], 10]], 10]]")));
            mWeatherLayer.setProperties(textSize(iconZoomFactor(mContext)*12f));
            mWeatherLayer.setProperties(textFont(new String[]{"Open Sans Bold"}));
            mWeatherLayer.setProperties(textMaxWidth(50f));
            mWeatherLayer.setProperties(textAllowOverlap(true));
            mWeatherLayer.setProperties(textPitchAlignment("map"));
            mWeatherLayer.setProperties(textAnchor("center"));
            mWeatherLayer.setProperties(textColor(Color.BLACK));
            mWeatherLayer.setProperties(textHaloColor(Color.WHITE));
            mWeatherLayer.setProperties(textHaloWidth(iconZoomFactor(mContext)*0.5f));
        }
        else {
            mWeatherLayer.setProperties(textField(""));
        }
        if (isPresentationColorsActive()) {
            String heat_weigt =" [\"interpolate\",[\"linear\"],[\"to-number\","+
                "[\"get\", \"salt\"]]," + getStepValue(0, WeatherType.WeatherSeaSalinity)
                + ", 0," + getStepValue(1, WeatherType.WeatherSeaSalinity)
                + ", 0.07," + getStepValue(2, WeatherType.WeatherSeaSalinity)
                + ", 0.15," + getStepValue(3, WeatherType.WeatherSeaSalinity)
                + ", 0.25," + getStepValue(4, WeatherType.WeatherSeaSalinity)
                + ", 0.37," + getStepValue(5, WeatherType.WeatherSeaSalinity)
                + ", 0.52," + getStepValue(6, WeatherType.WeatherSeaSalinity)
                + ", 0.68," + getStepValue(8, WeatherType.WeatherSeaSalinity)
                + ", 0.84,"+ getStepValue(10, WeatherType.WeatherSeaSalinity)
                + ", 1.0 ]";
            mWeatherHeatmapLayer.setProperties((heatmapWeight(Expression.raw(heat_weigt))));

            // 1024/12 is 85 with the default density, so the radius runs from 85.0 to 170.0.
            float minRadius =  1024 / getIconDensity();
            float maxRadius = minRadius * 2f;
            String radius = "[\"interpolate\",[\"linear\"],[\"zoom\"]," +
                "2.0,"+minRadius+
                ",2.99999,"+maxRadius+
                ",3.0,"+minRadius+
                ",3.99999,"+maxRadius+
                ",4.0,"+minRadius+
                ",4.99999,"+maxRadius+
                ",5.0,"+minRadius+
                ",5.99999,"+maxRadius+
                ",6.0,"+minRadius+
                ",6.99999,"+maxRadius+
                ",7.0,"+minRadius+
                ",7.99999,"+maxRadius+
                ",8.0,"+minRadius+
                ",8.99999,"+maxRadius+
                ",9.0,"+minRadius+
                ",9.99999,"+maxRadius+
                ",10.0,"+minRadius+
                ",10.99999,"+maxRadius+
                ",11.0,"+minRadius+
                ",11.99999,"+maxRadius+
                ",12.0,"+minRadius+
                ",12.99999,"+maxRadius+
                ",13.0,"+minRadius+
                ",13.99999,"+maxRadius+
                ",14.0,"+minRadius+
                ",14.99999,"+maxRadius+
                ",15.0,"+minRadius+
                ",15.99999,"+maxRadius+
                ",16.0,"+minRadius+
                ",16.99999,"+maxRadius+
                ",17.0,"+minRadius+
                ",17.99999,"+maxRadius+
                ",18.0,"+minRadius+
                ",18.99999,"+maxRadius+
                ",19.0,"+minRadius+
                ",19.99999,"+maxRadius+
                ",20.0,"+minRadius+" ]";
            mWeatherHeatmapLayer.setProperties((heatmapRadius(Expression.raw(radius))));

            String color_expression = "[\"interpolate\",[\"linear\"],[\"heatmap-density\"]," +
                "0,\"rgba(59,187,237,0.0)\"," +
                "0.03,\"rgba(59,187,237,1.0)\"," +
                "0.07,\"rgba(59,187,237,1.0)\"," +
                "0.15,\"rgba(0,112,242,1.0)\"," +
                "0.25,\"rgba(24,156,163,1.0)\"," +
                "0.37,\"rgba(40,188,49,1.0)\"," +
                "0.52,\"rgba(238,126,43,1.0)\"," +
                "0.68,\"rgba(255,94,94,1.0)\"," +
                "0.84,\"rgba(199,29,29,1.0)\"," +
                "1.0,\"rgba(189,0,189,1.0)\"]";
            mWeatherHeatmapLayer.setProperties((heatmapColor(Expression.raw(color_expression))));
            mWeatherHeatmapLayer.setProperties(visibility(Property.VISIBLE));
        }else{
            // hide color
            mWeatherHeatmapLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Reports the constant feature type 1 to the provider interface.
     */
    @Override
    public int getFeatureType() {
        return 1;
    }

    /**
     * Returns null, so this path supplies no features; tile data comes only from
     * getFeaturesForTile.
     */
    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel) {
        return null;
    }

    /**
     * Serves one tile: builds the request, counts it in the tally, blocks on getWeatherData and
     * parses the reply as GeoJSON. Returns null when there is no network, no endpoint for the
     * type, a failed request or a JSON error.
     */
    @Override
    public FeatureCollection getFeaturesForTile(int x, int y, int z) {
        JSONObject params = new JSONObject();
        JSONObject weatherData = null;
        FeatureCollection collection = null;
        try {
            // The formatter is local to the call and not shared between tiles, which matters
            // because SimpleDateFormat is not thread-safe; dates go out as UTC without a zone
            // suffix.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedDate = sdf.format(getDateForData());
            params.put("x", x);
            params.put("y", y);
            params.put("date", formattedDate);
            params.put("zoom", z);
            // Density is sent so the server spaces its points to match the grid the heatmap radius
            // is based on.
            params.put("density", getIconDensity());
            // WeatherNone and currents send no model field; the other types send the number from
            // getJsonModelForWeatherType.
            if (getWeatherType() != WeatherType.WeatherNone &&
                getWeatherType() != WeatherType.WeatherCurrents)
                params.put("model", getJsonModelForWeatherType(getWeatherType()));
            // The first request of a batch, going from 0 to 1, sends the start broadcast.
            synchronized (this) {
                if (mNumberOfRequests == 0)
                    sendStartRequestsEvent();
                mNumberOfRequests += 1;
            }
            weatherData = getWeatherData(params);
            // The > 0 check covers setWeatherType having reset the tally while this request was
            // running; such a request neither decrements nor sends a second stop.
            synchronized (this) {
                if (mNumberOfRequests > 0) {
                    mNumberOfRequests -= 1;
                    if (mNumberOfRequests == 0)
                        sendStopRequestsEvent();
                }
            }
        } catch (JSONException e) {}
        // The server JSON is serialised again and parsed as a GeoJSON feature collection.
        if (weatherData != null)
            collection = FeatureCollection.fromJson(weatherData.toString());
        return collection;
    }

    /**
     * Local broadcasts reach only receivers registered in this app process; listeners must
     * register for these exact action strings.
     */
    private void sendStartRequestsEvent() {
        Intent intent = new Intent("gec_event_startedweatherdata");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void sendStopRequestsEvent() {
        Intent intent = new Intent("gec_event_endedweatherdata");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Data time rounded to the nearest hour. In simulation with mInternalDate 1,000,000 s and
     * offset 2 h: (1,000,000 + 7,200) × 1000 = 1,007,200,000 ms, divided by 3,600,000 is 279.78,
     * rounded to 280, giving 1,008,000,000 ms.
     */
    private Date getDateForData() {
        Date result = new Date();
        // Outside simulation the stored base time is cleared here too, so a later switch into
        // simulation starts from the current time until refreshWeather sets a new one.
        if (!isSimulationActive())
            setInternalDate(0);
        if (isSimulationActive() && mInternalDate>0)
            result.setTime((mInternalDate+((long)mDateOffset)*3600l)*1000l);
        // round to the nearest hour
        result.setTime(Math.round(result.getTime()/(1000d*3600d))*1000*3600);
        return result;
    }

    /**
     * Posts the tile parameters to the endpoint for the current type and returns the parsed JSON
     * reply, or null when there is no network, no endpoint, an I/O error or unparsable JSON.
     */
    public JSONObject getWeatherData(JSONObject params) {

        if (NetworkStatusReceiver.isNetworkAvailable()) {
            HttpURLConnection connection = null;
            String url = null;

            // Winds, gust and waves share the gridded endpoint and differ only by model number;
            // sea-surface temperature and salinity share another.
            switch (getWeatherType()) {
                case WeatherCurrents:
                    url = MobileAppConstants.WEATHER_SERVER_PATH + "/GetVectorCurrentsTile.php";
                    break;
                case WeatherWinds:
                case WeatherGust:
                case WeatherWaves:
                    url = MobileAppConstants.WEATHER_SERVER_PATH + "/GetGriddedWeatherTile.php";
                    break;
                case WeatherTemperatures:
                case WeatherPrecipitation:
                case WeatherSnow:
                case WeatherVisibility:
                case WeatherClouds:
                case WeatherHumidity:
                case WeatherPressure:
                case WeatherDewPoint:
                    url = null;
                    break;
                case WeatherSSTemperature:
                case WeatherSeaSalinity:
                    url = MobileAppConstants.WEATHER_SERVER_PATH+"/GetVectorTempSaltTile.php";
                    break;
                case WeatherNone:
                    url = null;
                    break;
            }

            String jsonRequest = params.toString();

            // Types with no endpoint return null without opening a connection.
            if (url != null) {
                try {
                    connection = GECServer.get().newConnection(url);
                    // The parameters travel as one form field named "json" whose value is the
                    // URL-encoded JSON text, written to the request body.
                    Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("json", jsonRequest);
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    connection.connect();
                    // The returned code and message are discarded; these calls wait for the
                    // response headers before the body is read.
                    connection.getResponseCode();
                    connection.getResponseMessage();

                    InputStream is = connection.getInputStream();

                    try {
                        return GECServer.get().getJsonResponse(null, is);
                    } catch (JSONException e) {
                        Log.d(TAG, String.format("currents forecast error getWeather %s", e.getMessage()));
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("currents forecast io exception getWeather %s", e.getMessage()));
                } finally {
                    // Disconnecting in finally releases the connection after success, after a
                    // parse error and after an I/O error alike.
                    if (connection != null)
                        connection.disconnect();
                }
            }

        }

        return null;
    }

    /**
     * Fetches a point forecast for a coordinate, sending the user's units and language; time, when
     * given, is sent in whole seconds. Returns the parsed reply or null on no network or any
     * failure.
     */
    public JSONObject getWeatherAtCoord(myGeoPoint coord, int full, Date time) {

        JSONObject weatherData = null;
        JSONObject params = new JSONObject();

        try {
            String isFull = "0";
            // full passes through as "1" or "2"; any other value is sent as "0".
            if (full == 1) {
                isFull = "1";
            }
            else if (full == 2) {
                isFull = "2";
            }

            // Language comes from a string resource, lower-cased, so it follows the device locale
            // the resources were chosen for.
            String lang = mContext.getString(R.string.languagedir).toLowerCase();

            int hunit = 0;
            // Unit codes: height 1 for feet and 0 otherwise; speed 2 for km, 1 for miles and 0 for
            // nautical units; temperature 1 for Fahrenheit and 0 otherwise.
            switch (Utility.getDepthUnit()) {
            case depthUnitFeet:
                hunit = 1;
                break;
            case depthUnitMeters:
            default:
                hunit = 0;
            }

            int sunit = 0;
            switch (Utility.getDistanceUnit()) {
            case lenghtUnitKm:
                sunit = 2;
                break;
            case lenghtUnitMi:
                sunit = 1;
                break;
            case lenghtUnitNm:
            case lenghtUnitNmmt:
            default:
                sunit = 0;
            }
            Log.d(TAG, "Distance " + sunit);

            int tunit = 0;
            switch (Utility.getTemperatureUnit()) {
            case CelsiusTempUnit:
               tunit = 0;
                break;
            case FahrenheitTempUnit:
                tunit = 1;
                break;
            default:
            }

            params.put("lat", coord.getLatitude());
            params.put("lon", coord.getLongitude());
            params.put("full", isFull);
            params.put("hunit", hunit);
            params.put("sunit", sunit);
            params.put("tunit", tunit);
            params.put("lang", lang);
            // The app code is 1 when the APPTYPE constant matches that name ignoring case,
            // otherwise 2.
            params.put("app", MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") ? 1 : 2);

            // Without a time the date field is left out of the request.
            if (time != null) {
                params.put("date", time.getTime() / 1000l);
            }

        } catch (JSONException e) {
            Log.d(TAG, String.format("%s", e.getMessage()));
        }

        // Without network no request is made and null is returned.
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            HttpURLConnection weatherConnection = null;
            String url = MobileAppConstants.WEATHER_SERVER_PATH + "/GetPunctualWeatherHTMLnewUI.php";

            String jsonRequest = params.toString();

            if (url != null)
                try {
                    weatherConnection = GECServer.get()
                            .newConnection(url);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("json", jsonRequest);
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = weatherConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    Log.d(TAG, "Sending: with " + jsonRequest);

                    weatherConnection.connect();
                    int response = weatherConnection.getResponseCode();
                    String message = weatherConnection.getResponseMessage();

                    Log.d(TAG, "The response is: " + response + " " + message);

                    // A JSON error on the body is logged and leaves the result null.
                    InputStream is = weatherConnection.getInputStream();
                    try {
                        weatherData = GECServer.get().getJsonResponse(
                                null, is);
                        if (weatherData != null)
                            Log.d(TAG, " : " + weatherData.toString());
                    } catch (JSONException e) {
                        Log.d(TAG, String.format("%s", e.getMessage()));
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));

                } finally {
                    if (weatherConnection != null)
                        weatherConnection.disconnect();
                }

        }
        return weatherData;
    }


    /**
     * Fetches details for one buoy by id, name and description, with the same unit and language
     * codes as point forecasts plus the device time-zone offset. Returns null on no network or any
     * failure.
     */
    public JSONObject getWeatherBuoyWithID(String id, String name, String desc) {

        JSONObject weatherData = null;
        JSONObject params = new JSONObject();

        try {
            String lang = mContext.getString(R.string.languagedir).toLowerCase();

            int hunit = 0;
            switch (Utility.getDepthUnit()) {
                case depthUnitFeet:
                    hunit = 1;
                    break;
                case depthUnitMeters:
                default:
                    hunit = 0;
            }

            int sunit = 0;
            switch (Utility.getDistanceUnit()) {
                case lenghtUnitKm:
                    sunit = 2;
                    break;
                case lenghtUnitMi:
                    sunit = 1;
                    break;
                case lenghtUnitNm:
                case lenghtUnitNmmt:
                default:
                    sunit = 0;
            }
            Log.d(TAG, "Distance " + sunit);

            int tunit = 0;
            switch (Utility.getTemperatureUnit()) {
                case CelsiusTempUnit:
                    tunit = 0;
                    break;
                case FahrenheitTempUnit:
                    tunit = 1;
                    break;
                default:
            }

            // deltatime is the default zone's offset at the current moment, in seconds and
            // including daylight saving: a zone two hours ahead of UTC gives 7200.
            long date = new Date().getTime();
            int deltatime = TimeZone.getDefault().getOffset(date)/1000;
            params.put("id", id);
            params.put("name", name);
            params.put("desc", desc);
            params.put("hunit", hunit);
            params.put("sunit", sunit);
            params.put("tunit", tunit);
            params.put("lang", lang);
            params.put("deltatime", deltatime);

        } catch (JSONException e) {
            Log.d(TAG, String.format("%s", e.getMessage()));
        }

        if (NetworkStatusReceiver.isNetworkAvailable()) {
            HttpURLConnection weatherConnection = null;
            String url = MobileAppConstants.WEATHER_SERVER_PATH + "/GetNOAABuoysDetails.php";

            // Parameters are sent as the form field "json", as in the other requests.
            String jsonRequest = params.toString();

            if (url != null)
                try {
                    weatherConnection = GECServer.get()
                            .newConnection(url);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("json", jsonRequest);
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = weatherConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    Log.d(TAG, "Sending: with " + jsonRequest);

                    weatherConnection.connect();
                    int response = weatherConnection.getResponseCode();
                    String message = weatherConnection.getResponseMessage();

                    Log.d(TAG, "The response is: " + response + " " + message);

                    InputStream is = weatherConnection.getInputStream();
                    try {
                        weatherData = GECServer.get().getJsonResponse(
                                null, is);
                        if (weatherData != null)
                            Log.d(TAG, " : " + weatherData.toString());
                    } catch (JSONException e) {
                        Log.d(TAG, String.format("%s", e.getMessage()));
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));

                } finally {
                    if (weatherConnection != null)
                        weatherConnection.disconnect();
                }

        }
        return weatherData;
    }

    /**
     * Starts or restarts the background buoy load; results arrive in WeatherBuoysLoaderCallbacks.
     */
    public void loadWeatherBuoysFeatures() {

        // The stored context must unwrap to a FragmentActivity: getActivity returns null when no
        // Activity is found, and the cast or call then fails.
        LoaderManager manager  = (((FragmentActivity) getActivity(mContext)).getSupportLoaderManager());

        final Loader<JSONObject> loader = manager.getLoader(WEATHERBUOYS_LOADER_TASK);
        // initLoader reuses an existing loader, so an existing one is restarted instead to force a
        // fresh download.
        if (loader == null) {
            manager.initLoader(WEATHERBUOYS_LOADER_TASK, null, new WeatherBuoysLoaderCallbacks());
        } else {
            manager.restartLoader(WEATHERBUOYS_LOADER_TASK, null, new WeatherBuoysLoaderCallbacks());
        }
    }

    /**
     * May be null before the first load completes.
     */
    public FeatureCollection getWeatherBuoysFeatures() { return mWeatherBuoysFeatures; }

    /**
     * Clearing makes queryWeatherBuoysByName return an empty list until the next load delivers
     * data.
     */
    public void resetWeatherBuoysFeatures() { mWeatherBuoysFeatures = null; }

    /**
     * Fetches the full buoy list and returns the parsed JSON, or null on no network or any
     * failure; it runs on the loader's background thread.
     */
    public JSONObject getWeatherBuoysFeaturesFromServer() {

        JSONObject weatherData = null;
        JSONObject params = new JSONObject();

        try {
            String lang = mContext.getString(R.string.languagedir).toLowerCase();

            int hunit = 0;
            switch (Utility.getDepthUnit()) {
                case depthUnitFeet:
                    hunit = 1;
                    break;
                case depthUnitMeters:
                default:
                    hunit = 0;
            }

            int sunit = 0;
            switch (Utility.getDistanceUnit()) {
                case lenghtUnitKm:
                    sunit = 2;
                    break;
                case lenghtUnitMi:
                    sunit = 1;
                    break;
                case lenghtUnitNm:
                case lenghtUnitNmmt:
                default:
                    sunit = 0;
            }
            Log.d(TAG, "Distance " + sunit);

            int tunit = 0;
            switch (Utility.getTemperatureUnit()) {
                case CelsiusTempUnit:
                    tunit = 0;
                    break;
                case FahrenheitTempUnit:
                    tunit = 1;
                    break;
                default:
            }

            params.put("hunit", hunit);
            params.put("sunit", sunit);
            params.put("tunit", tunit);
            params.put("lang", lang);

        } catch (JSONException e) {
            Log.d(TAG, String.format("%s", e.getMessage()));
        }

        if (NetworkStatusReceiver.isNetworkAvailable()) {
            HttpURLConnection weatherConnection = null;
            String url = MobileAppConstants.WEATHER_SERVER_PATH + "/GetNOAABuoys.php";

            params.toString();

            if (url != null)
                try {
                    weatherConnection = GECServer.get()
                            .newConnection(url);

                    // the request parameters are not sent to the server
                    weatherConnection.connect();
                    int response = weatherConnection.getResponseCode();
                    String message = weatherConnection.getResponseMessage();

                    // Response code and message are logged only; a failing status surfaces as an
                    // IOException from getInputStream.
                    Log.d(TAG, "The response is: " + response + " " + message);

                    InputStream is = weatherConnection.getInputStream();
                    try {
                        weatherData = GECServer.get().getJsonResponse(
                                null, is);
                        if (weatherData != null)
                            Log.d(TAG, " : " + weatherData.toString());
                    } catch (JSONException e) {
                        Log.d(TAG, String.format("%s", e.getMessage()));
                    }

                } catch (IOException e) {
                    Log.d(TAG, String.format("%s", e.getMessage()));

                } finally {
                    if (weatherConnection != null)
                        weatherConnection.disconnect();
                }

        }
        return weatherData;
    }

    /**
     * Walks down the ContextWrapper chain until an Activity is found; a null context or one that
     * is not a wrapper yields null.
     */
    private Activity getActivity(Context mapsActivity) {
        if (mapsActivity == null) {
            return null;
        } else if (mapsActivity instanceof ContextWrapper) {
            if (mapsActivity instanceof Activity) {
                return (Activity) mapsActivity;
            } else {
                return getActivity(((ContextWrapper) mapsActivity).getBaseContext());
            }
        }
        return null;
    }

    /**
     * Loader that runs the buoy list download off the main thread for LoaderManager.
     */
    private static class WeatherBuoysLoader extends DataLoader<JSONObject> {

        MapObject theBuoyObject;
        myGeoPoint theWeatherPoint;
        String theSearchText;
        private HashSet<Integer> seletctedInterestsFilters;



        public WeatherBuoysLoader(Context context) {
            super(context);
        }

        /**
         * Runs on the loader's worker thread and reads the shared instance through get(), so the
         * manager must already exist; a null result is passed on to onLoadFinished.
         */
        @Override
        public JSONObject loadInBackground() {
            JSONObject bo =new JSONObject();

            final WeatherManager weatherManager = WeatherManager.get();
            bo =   weatherManager.getWeatherBuoysFeaturesFromServer() ;
            return bo;
        }
    }

    /**
     * Case-insensitive substring search on each buoy's "name" property: the query "bay" matches
     * "West Bay". Null or empty returns the stored list itself rather than a copy, and with no
     * buoys loaded an empty list is returned.
     */
    public ArrayList<Feature> queryWeatherBuoysByName(String query) {
        ArrayList<Feature> features = new ArrayList<>();
        if (mWeatherBuoysFeatures!=null && mWeatherBuoysFeatures.features().size()>0) {
            if (query==null || query.equalsIgnoreCase("")){
                // no filter: return all buoys
                return (ArrayList<Feature>)mWeatherBuoysFeatures.features() ;
            }
            for (Feature feature : mWeatherBuoysFeatures.features()) {
                // Features without a name are skipped, and any exception while reading the
                // property drops that feature.
                if (feature.hasProperty("name"))
                    try {
                        String stringQueryProp = feature.getStringProperty("name");
                        if (stringQueryProp!=null && stringQueryProp.toLowerCase().contains(query.toLowerCase()))
                            features.add(feature);
                    }
                    catch (Exception e) {}
            }
        }
        return features;
    }

    /**
     * Station type 1 gets the station icon; any other value gets the buoy icon.
     */
    public Drawable getWeatherBuoysIcon(int stationType)
    {
        String base_image_name = null;
        if (stationType==1)
            base_image_name = "weather_station_icon";
        else
            base_image_name = "noaabuoy0";

        return mContext.getDrawable(mContext.getResources()
            .getIdentifier(base_image_name, "drawable",
            mContext.getPackageName()));
    }

    /**
     * Delivers loader results back into the manager; LoaderManager calls these on the main thread.
     */
    private class WeatherBuoysLoaderCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The loader takes the manager's context, the one set by the most recent get(context,
            // mapView).
            return new WeatherBuoysLoader(mContext);
        }

        /**
         * A null result is ignored, keeping any earlier collection; otherwise the JSON is parsed
         * as GeoJSON, stored and the map view asked to redraw the buoys.
         */
        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            if (data != null) {
                mWeatherBuoysFeatures = FeatureCollection.fromJson(data.toString());
                mMapView.refreshBuoysWeatherOverlayDisplay();
            }
        }

        /**
         * No reference to release: the stored collection stays in place when the loader is reset.
         */
        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    }


    /**
     * Sets the simulated base time, which getDateForData treats as seconds, clears the hour offset
     * and invalidates the source so every tile is requested again for the new hour; the value is
     * used only while simulation is on.
     */
    public void refreshWeather(long millsseconds){
        setInternalDate(millsseconds);
        setDateOffset(0);
        // refresh overlays
        invalidateSource();
     }

    /**
     * Written by initialize, refreshWeather and getDateForData; read only by getDateForData.
     */
    private void setInternalDate(long newValue) {
        mInternalDate = newValue;
    }

    /**
     * Hour offset added to the base time; only refreshWeather writes it, always with 0.
     */
    private void setDateOffset(int newValue) {
        mDateOffset = newValue;
    }

}
