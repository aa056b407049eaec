package com.ixvimex.sail250;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetObject;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a tall ship (sailing vessel) in the Sail250 event application.
 * This class implements GCTargetObject and manages all aspects of a tall ship including
 * position tracking, navigation data, visual representation, and JSON serialization.
 *
 * Tall ships are a special class of map objects that include both standard navigation
 * data and additional information such as boat name and custom avatar images.
 */
public class Sail250TallShip implements GCTargetObject {
    // Tag for logging to help identify this class's log messages
    private static final String TAG = "Sail250TallShip";

    // Keys used for JSON serialization/deserialization
    public static String TALLBOAT_BOATNAME_KEY = "boatname";
    public static String TALLBOAT_ICON_KEY = "icon";
    public static String TALLBOAT_LAT_KEY = "lat";
    public static String TALLBOAT_LON_KEY = "lon";
    public static String TALLBOAT_MMS_KEY = "mms";
    public static String TALLBOAT_HEADING_KEY = "heading";
    public static String TALLBOAT_SPEED_KEY = "speed";

    // Constants for image sizes used in this class
    private final int borderIconSize = 46;  // Size of the border icon in units (dp)
    private final int avatarInletSize = 26; // Size of the avatar inset in units (dp)
    private final int infoInletSize = 32;   // Size of the info marker inset

    // Static shared references for application-wide resources
    // These are shared across all instances of this class to save memory
    private static SharedPreferences mPrefs;  // Application preferences
    private static Context mAppContext;       // Application context for accessing resources
    private static float mScale;              // Screen density scale factor for DPI-independent pixels
    private static Sail250TallShip sMySelf;

    // Navigation data fields - track the position, movement and orientation of the ship
    private double mDistanceFromGPS;  // Distance from user's location to this ship (in meters)
    private double mBearingFromGPS;   // Bearing/direction from user's location to this ship (in degrees)
    private float  mSpeed;            // Speed over ground
    private float  mCourse;           // Course over ground in degrees (0-360)
    private Long   mLastUpdate;       // Timestamp of last position update (UNIX time)
    private double mLatitude;         // Current latitude position in decimal degrees
    private double mLongitude;        // Current longitude position in decimal degrees
    private float  mHeadingTrue;      // True heading in degrees (0-360)
    private float  mHeadingMagnetic;  // Magnetic heading in degrees (0-360)

    // Ship identification and data fields
    private String mBoatName;         // Name of the ship as a string
    private String mSpecialInfoIconName; // name of the icon used in SpecialMarker
    private int mMmsi;                // Maritime Mobile Service Identity - unique ID for the ship

    // Visual representation fields
    private BitmapDrawable mAvatar;   // Ship's avatar image for display in tables and menus
    private String mAvatarBase64;     // Base64 encoded version of the avatar for serialization
    private MapObject mInfoMapObject; // used in the marker with info
    private String mIconName;

    /**
     * Simplified constructor for a Sail250TallShip with basic required information
     *
     * @param name Name/identifier of the ship
     * @param context Android application context
     */
    public Sail250TallShip(String name, Context context) {
        mInfoMapObject = null;
        // Static preferences, context and density are captured only by the first ship constructed;
        // the context passed to later constructors is ignored.
        if (mPrefs == null) {
            mAppContext = context;
            // Get the application preferences using the application context to share across all instances
            mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            // Calculate the scale factor for converting from device-independent pixels to actual pixels
            mScale = mAppContext.getResources().getDisplayMetrics().density;
        }

        // Initialize the avatar to null as it can be set later
        mAvatarBase64 = null;
        mBoatName = "";          // Default empty name
        mMmsi = 0;               // Default invalid MMSI

        // Initialize navigation data with default invalid values
        mDistanceFromGPS = -1;   // Invalid distance
        mBearingFromGPS = Float.MAX_VALUE;  // Invalid bearing
        mSpeed = -1;             // Invalid speed
        mCourse = Float.MAX_VALUE;  // Invalid course
        mLastUpdate = 0L;        // No update received yet
        mLatitude = -9999;       // Invalid latitude (outside valid range -90 to 90)
        mLongitude = -9999;      // Invalid longitude (outside valid range -180 to 180)
        mHeadingTrue = Float.MAX_VALUE; // Invalid true heading
        mHeadingMagnetic = Float.MAX_VALUE; // Invalid magnetic heading

        // No MapObject is initially associated with this ship
        mInfoMapObject = null;
    }

    /**
     * Creates a ship from a position report.
     *
     * @param context Android application context
     * @param boatName Name of the ship
     * @param mmsi Maritime Mobile Service Identity number
     * @param heading Heading in degrees, stored as course over ground
     * @param speed Speed over ground
     * @param latitude Current latitude
     * @param longitude Current longitude
     * @param timeStamp Timestamp of the position update ("yyyy-MM-dd HH:mm:ss z")
     */
    public Sail250TallShip(Context context, String boatName, long mmsi, double heading, double speed, double latitude, double longitude, String timeStamp) {
        mInfoMapObject = null;
        if (mPrefs == null) {
            mAppContext = context;
            // Get the application preferences using the application context to share across all instances
            mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            // Calculate the scale factor for converting from device-independent pixels to actual pixels
            mScale = mAppContext.getResources().getDisplayMetrics().density;
        }

        mBoatName = boatName;
        // The long is narrowed to int, so values outside the int range wrap.
        mMmsi = (int) mmsi;

        // Reset navigation data
        mDistanceFromGPS = -1;
        mBearingFromGPS = Float.MAX_VALUE;
        mSpeed = (float) speed;
        mCourse = (float) heading;  // Use heading as course

        // Convert timestamp string to Unix time (seconds)
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
        TemporalAccessor accessor = formatter.parse( timeStamp );
        Instant instant = Instant.from(accessor);
        long timeMilliseconds = instant.toEpochMilli();
        // Stored in epoch seconds, matching getTimeFromLastUpdate, which divides milliseconds by
        // 1000.
        mLastUpdate = instant.getEpochSecond()   ;

        mLatitude = latitude;
        mLongitude = longitude;

        mHeadingTrue = Float.MAX_VALUE;
        mHeadingMagnetic = Float.MAX_VALUE;  // No magnetic heading data available

    }

    /**
     * Resets all navigation data to invalid/default values.
     * This is called when navigation data should be considered invalid.
     */
    public void resetNavigationData()
    {
        mDistanceFromGPS = -1;
        mBearingFromGPS = Float.MAX_VALUE;
        // Routed through the setters, so the heading update below also goes through the
        // anchor-alarm check; with Float.MAX_VALUE nothing is forwarded.
        updatePosition(-9999, -9999);
        updateSpeed(-1);
        updateCourse(Float.MAX_VALUE);
        updateTime(0L);
        updateHeadingTrue(Float.MAX_VALUE);
        updateHeadingMagnetic(Float.MAX_VALUE);
    }

    public void resetMyBoatData()
    {
        setAvatarBase64(null);
        mAvatarBase64 = null;
        setBoatName("");
        setMmsi(0);
    }

    public MapObject getInfoMapObject() {
        // Built lazily once and then cached. The centre is captured at build time, so later
        // updatePosition calls do not move it. An empty or null name prevents building.
        if(mInfoMapObject ==null && mMmsi!=-1 && mBoatName!=null && !mBoatName.isEmpty()){
            this.setInfoMapObject(getInfoMapObjectFromSail250Database());
        }
        return mInfoMapObject;
    }

    public void setInfoMapObject(MapObject mMapObject) {
        this.mInfoMapObject = mMapObject;
    }

    private MapObject getInfoMapObjectFromSail250Database() {
        Sail250DataManager localDataManager = LocalDataManager.getLDManagerForPoint(Sail250DataManager.class);
        LocalDataManager.CGDataInfo data = localDataManager.getCGDataByMMSI(mAppContext, mMmsi);

        String description = data.description;
        myGeoPoint centre = new myGeoPoint(mLatitude, mLongitude);
        MapObject mapObject = new MapObject(mBoatName, description, "", centre, 0);
        mapObject.type = MapObject.MapObjectType.Sail250TallShip;

        // Extra attributes are attached only when the database row has an identifier.
        if (data.identifier != null) {
            JsonObject additionalInfo = new JsonObject();
            additionalInfo.addProperty("identifier", data.identifier);
            additionalInfo.addProperty("symbol", data.symbol);
            additionalInfo.addProperty("data_style", data.data_style);
            additionalInfo.addProperty("table_name", data.table_name);
            additionalInfo.addProperty("image_url", data.image_url);
            mapObject.setAdditionalInfo(additionalInfo);
        }
        return mapObject;
    }

    /**
     * Generates a human-readable string describing when the ship's position was last updated.
     * Converts the time difference to appropriate units (seconds, minutes, hours, or days).
     *
     * @return Formatted string describing the time since last update, or "target lost" if too old
     */
    public String updateString()
    {
        // Get the format string for "updated X ago" from resources
        String res = mAppContext.getString(R.string.update_ago);
        String timeString=null;

        // Choose appropriate time units based on how long ago the update was received
        if (getTimeFromLastUpdate() < 180) { // Less than 3 minutes - show in seconds
            timeString =  String.format("%d",getTimeFromLastUpdate())+"s";
        }
        else if (getTimeFromLastUpdate() < 10800) { // Less than 3 hours - show in minutes
            // The elapsed time is a Long, so /60 is already integer division and floor changes
            // nothing; 7199 s shows as 119m.
            timeString  = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/60))+"m";
        }
        else if (getTimeFromLastUpdate() < 259200) { // Less than 3 days - show in hours
            timeString  = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/3600))+"h";
        }
        else if (getTimeFromLastUpdate() < 259200*100) { // Less than 300 days - show in days
            timeString  = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/(3600*24)))+"d";
        }
        else {
            // Too old - mark as lost
            timeString = null;
        }

        // Format the final string or return "target lost" message if too old
        if (timeString != null) {
            timeString = String.format(res, timeString);
        }
        else {
            timeString = mAppContext.getString(R.string.target_lost);
        }

        return timeString ;
    }

    /**
     * Gets the ship's avatar (custom image) if available.
     *
     * @return BitmapDrawable containing the ship's avatar, or null if no avatar is available
     */
    public BitmapDrawable getAvatar() {

        if(mAvatar != null){
            return mAvatar;
        }

        // Get the drawable resource ID by name
        String resourceName = "ts" + String.valueOf(mMmsi);

        int resId = ApplicationContextProvider.getContext().getResources().getIdentifier(resourceName, "drawable", ApplicationContextProvider.getContext().getPackageName());
        if (resId != 0) {
            Bitmap sourceBitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), resId);
            mAvatar = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), sourceBitmap);
        } else {
            // The download is asynchronous, so this call returns null and a later call picks up
            // the result. Until a download completes, every call starts another request.
            getAvatarFromServer(ApplicationContextProvider.getContext(), mMmsi,
                    new AvatarCallback() {
                        @Override
                        public void onAvatarReady(BitmapDrawable drawable) {
                            // Glide delivers onResourceReady on the main thread, so the field is
                            // assigned there, after getAvatar has already returned.
                            mAvatar = drawable;
                            Log.d(TAG, "EVTEST assigned new avatar to mAvtar");
                        }
                    });
        }

        return mAvatar;
    }

    // Callback invoked when a downloaded avatar is ready
    public interface AvatarCallback {
        void onAvatarReady(BitmapDrawable drawable);
    }

    public void getAvatarFromServer(Context context, int mmsi, AvatarCallback callback) {
        String filename = mmsi + ".png";

        String myUrl = com.ixvimex.constants.ServerBase.MAPS + "/Other/TallShipIcons/" + filename;

        Log.d(TAG, "EVTEST downloading avatar from internet " + filename);
        Glide.with(context)
                .asBitmap()
                .load(myUrl).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Handle cleanup (if needed)
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Use the loaded bitmap here
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resource);
                        Log.d(TAG, "EVTEST avatar downloaded");
                        callback.onAvatarReady(drawable);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Log.d(TAG, "EVTEST error dowmloading");
                    }

            });
    }

    /**
     * Sets the ship's avatar image by converting from a Drawable.
     * Processes the image to make it square, rounded and of appropriate size,
     * then stores both the BitmapDrawable and its Base64 encoded string representation.
     *
     * @param d The source Drawable to use as the avatar
     */
    synchronized public void setAvatar(Drawable d)
    {
        Bitmap b = null;
        if (d != null) {
            // Process the image: crop to square, scale to 64px, then round it
            Bitmap origBitmap = ((BitmapDrawable) d).getBitmap();
            Bitmap croppedBitmap = PictureUtility.getCroppedToSquareBitmap(origBitmap);
            // The avatar is normalised to a 64 px square before rounding and encoding, which
            // bounds the size of the Base64 string.
            Bitmap scaledBitmap = PictureUtility.getSquaredToSizeBitmap(croppedBitmap, 64);
            b = PictureUtility.getRoundedRectBitmap(scaledBitmap, 0);
            if (b != null) {
                mAvatar = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), b);
            }
        }
        else {
            mAvatar =  null;
        }

        // Convert the bitmap to Base64 format for storage
        if (b == null)  {
            // An empty string marks "no avatar"; setAvatarBase64 ignores strings of length 0 or 1,
            // so this round-trips as no image.
            mAvatarBase64  = "";
        }
        else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG keeps no alpha channel, so the rounded corners become opaque in the stored
            // form; setAvatarBase64 reapplies the rounding after decoding.
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteFormat = stream.toByteArray();
            mAvatarBase64 = Base64.encodeToString(byteFormat, Base64.DEFAULT);
        }
    }

    /**
     * Gets the ship's avatar as a Base64 encoded string.
     *
     * @return Base64 encoded string representation of the avatar, or null if no avatar exists
     */
    public String getAvatarBase64()
    {
        return mAvatarBase64;
    }

    /**
     * Sets the ship's avatar from a Base64 encoded string.
     * Decodes the string to create a BitmapDrawable avatar.
     *
     * @param image Base64 encoded string representing the avatar image
     */
    synchronized public void setAvatarBase64(String image)
    {
        // Clear existing avatar
        mAvatar = null;

        // Only process if we have valid image data
        if (image != null && image.length()>1) {
            try {
                // Decode the Base64 string to bytes
                byte[] encodeByte = Base64.decode(image,Base64.DEFAULT);
                if( encodeByte != null) {
                    // Decode the byte array to a Bitmap
                    Bitmap b = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                    if (b != null) {
                        // Process the bitmap to round it
                        b = PictureUtility.getRoundedRectBitmap(b, 0);
                        BitmapDrawable d = new BitmapDrawable(b);
                        if (d != null) {
                            mAvatar = d;
                            mAvatarBase64 = image;
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exception "+e.getMessage());
            }
        }
    }

    /**
     * Gets the ship's name.
     *
     * @return The name of the ship
     */
    public String getBoatName()
    {
        return mBoatName;
    }

    /**
     * Sets the ship's name.
     *
     * @param name The new name for the ship
     */
    public void setBoatName(String name)
    {
        mBoatName = name;
    }

    /**
     * Gets the ship's MMSI (Maritime Mobile Service Identity) number.
     * The MMSI is a unique identification number used for ships.
     *
     * @return The MMSI number of the ship
     */
    public int getMmsi()
    {
        return mMmsi;
    }

    /**
     * Sets the ship's MMSI (Maritime Mobile Service Identity) number.
     *
     * @param mmsi The new MMSI number for the ship
     */
    public void setMmsi(int mmsi)
    {
        mMmsi = mmsi;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Identifies what type of map marker this ship represents.
     *
     * @return MapObjectType.Sail250TallShip as this object's type
     */
    public MapObject.MapObjectType markerType()
    {
        return MapObject.MapObjectType.Sail250TallShip;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Provides a unique identifier for this ship object, which is its name.
     *
     * @return The ship's name as a unique identifier
     */
    public String objectKey()
    {
        // The name is the key, so two ships with the same name share one key.
        return mBoatName;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the ship's position with new latitude and longitude coordinates.
     * This is synchronized to prevent concurrent modification issues when
     * called from different threads.
     *
     * @param latitude New latitude in decimal degrees
     * @param longitude New longitude in decimal degrees
     */
    synchronized public void updatePosition(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the ship's speed over ground.
     *
     * @param value Speed over ground
     */
    public void updateSpeed(float value)
    {
        mSpeed = value;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the ship's course over ground in degrees.
     *
     * @param newCourse Course over ground in degrees (0-360)
     */
    public void updateCourse(float newCourse)
    {
        mCourse = newCourse;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the ship's true heading in degrees.
     * If the anchor alarm is in slave mode and the heading is valid, the heading data is also refreshed.
     *
     * @param newTrueHeading True heading in degrees (0-360)
     */
    public void updateHeadingTrue(float newTrueHeading) {

        mHeadingTrue = newTrueHeading;

        // Every true-heading update checks the anchor alarm mode; in slave mode this ship's
        // heading is also pushed to ExternalDataManager with the current time.
        AnchorAlarmManager aaMgr = AnchorAlarmManager.get();
        if( aaMgr.anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave ) {
            if(mHeadingTrue != Float.MAX_VALUE) {
                // 3.4028234663852886E38 is Float.MAX_VALUE widened to double. Only a valid heading
                // is forwarded, so resetNavigationData, which passes Float.MAX_VALUE, never
                // reaches this call.
                ExternalDataManager.get( mAppContext).refreshHeadingData(new Date(), mHeadingTrue, 3.4028234663852886E38, 1.0);
            }

        }
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the ship's magnetic heading in degrees.
     *
     * @param newHeadingMagnetic Magnetic heading in degrees (0-360)
     */
    public void updateHeadingMagnetic(float newHeadingMagnetic) {
        mHeadingMagnetic = newHeadingMagnetic;
    }

    /**
     * Implementation of GCTargetObject interface method.
     * Updates the distance and bearing from the user's current GPS position to this ship.
     *
     * @param newPosition The user's new GPS location
     */
    synchronized public void newGPSPosition(Location newPosition)
    {
        // A null fix leaves the previous distance and bearing untouched.
        if (newPosition != null) {
            // Create a location object for this ship's position
            Location targetPos = new Location("GecApp");
            targetPos.setLatitude(mLatitude);
            targetPos.setLongitude(mLongitude);
            // Calculate distance between the two positions
            mDistanceFromGPS = newPosition.distanceTo(targetPos);
            // Calculate bearing from the user's position to this ship
            mBearingFromGPS = newPosition.bearingTo(targetPos);
        }
    }

    /**
     * Updates the timestamp of the last position update received.
     *
     * @param newTime UNIX timestamp (seconds since epoch) when the position was last updated
     */
    public void updateTime(Long newTime)
    {
        mLastUpdate = newTime;
    }

    /**
     * Gets the timestamp of the last position update received.
     *
     * @return UNIX timestamp (seconds since epoch) when the position was last updated
     */
    public Long getUpdateTime()
    {
        return mLastUpdate;
    }

    /**
     * Calculates how many seconds have elapsed since the last position update.
     *
     * @return Number of seconds since the last update
     */
    public Long getTimeFromLastUpdate()
    {
        // Can be negative when the stored timestamp is ahead of the device clock, e.g. "-5s" in
        // updateString.
        return ((new Date()).getTime()/1000)-mLastUpdate;
    }

    /**
     * Determines if the map marker for this ship should flash or draw attention.
     * Highlighted ships should flash.
     *
     * @return true if the marker should flash, false otherwise
     */
    public boolean needFlashing()
    {
        return getIsHighlighted();
    }

    public int labelColor()
    {
        return this.targetColor();
    }

    /**
     * Determines the color to use for this ship on the map.
     * Different colors are used to indicate highlighted vs. normal friends vs. lost connections.
     *
     * @return Color value to use for this ship's marker
     */
    public int targetColor()
    {
        if (getIsHighlighted()) {
            return mAppContext.getResources().getColor(R.color.ls_friend_highlight_color, null);
        }
        else if (isLost()) {
            return mAppContext.getResources().getColor(R.color.ls_friend_lost_color, null);
        }
        else {
            return mAppContext.getResources().getColor(R.color.ls_friend_friend_color, null);
        }
    }

    /**
     * Determines the transparent color to use for this ship on the map.
     * Different colors are used to indicate highlighted vs. normal friends vs. lost connections.
     * AquaMap uses the friend color, other app types use the terra color.
     *
     * @return Color value to use for this ship's marker
     */
    public int targetColorTransp()
{
    if (getIsHighlighted()) {
        return mAppContext.getResources().getColor(R.color.ls_friend_highlight_color_trasp, null);
    } else if (isLost()) {
        return mAppContext.getResources().getColor(R.color.ls_friend_lost_color_transp, null);
    } else if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {

        return mAppContext.getResources().getColor(R.color.ls_friend_friend_color_transp, null);
    } else {
        return mAppContext.getResources().getColor(R.color.ls_friend_friend_terra_color_transp, null);
    }
}
    /**
     * getter and setter
     */

    public boolean getIsHighlighted() {
        return false;
    }

    public void setIsHighlighted(boolean mIsHighlighted) {
        // do nothing highlight not used
    }

    /**
     * Custom comparator for sorting lists of ships by name
     */
    public static class NameComparator implements Comparator<Sail250TallShip>
    {
        public int compare(Sail250TallShip a, Sail250TallShip b)
        {
            // Case-insensitive, so "Eagle" and "eagle" compare equal.
            return a.getNameMarker().compareToIgnoreCase(b.getNameMarker());
        }
    }

    /**
     * Custom comparator for sorting lists of ships by distance from the user's position
     */
    public static class DistanceComparator implements Comparator<Sail250TallShip>
    {
        public int compare(Sail250TallShip a, Sail250TallShip b)
        {
            // The default distance of -1 sorts ships without a computed distance ahead of every
            // measured one.
            if (a.getDistanceFromGPS() < b.getDistanceFromGPS()) {
                return -1;
            }
            else if (a.getDistanceFromGPS() > b.getDistanceFromGPS()) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    public String realIconName() {
        return mIconName;
    }
    public Drawable realIcon()
    {
        mIconName = "";

        Drawable result = null;
        int bindex=-1;
        float rotation=0;

        synchronized (this) {
            // See if there is enough history info to determin an icon rotation
            if (mCourse == Float.MAX_VALUE) {
                if (getHeading() != Float.MAX_VALUE) {
                    rotation = getHeading();
                }
            } else {
                rotation = mCourse;
            }

            // Select the proper path icon depending on wether the friend is current or lost
            if (getIsHighlighted()) {
                if (isLost()) {
                    bindex = R.drawable.friendsfavoriteavatarhighlight;
                    rotation = 0;
                } else {
                    bindex = R.drawable.friendsfavoriteavatarhighlight;
                }
            } else {
                // Lost ships use a different icon and are never rotated, since their last
                // direction is stale.
                if (isLost()) {
                    bindex = R.drawable.friendsfavoriteavatarlost;
                    rotation = 0;
                } else {
                    bindex = R.drawable.tsring_sail4th250;
                }
            }
        }

        if (bindex > -1) {

            // The name includes the resource id and, when rotated, the whole-degree angle, so each
            // distinct rotation gets a distinct name.
            mIconName = "LS_" + bindex;

            Bitmap borderIcon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),
                    bindex);
            // Make sure a rotation was calculated. If it was, rotate the icon. If not use the icon as is.
            if (rotation > 3 || rotation < -3) {
                // Rotate the icon so that it points into the approrpiate direction
                int origHeight = borderIcon.getHeight();
                mIconName = "LS_" + bindex+"_"+ (int)rotation;
                Bitmap rotatedIcon = PictureUtility.rotateBitmap(borderIcon, rotation);

                // Make  sure the rotated icon has the same size as the original one. If not, scale it.
                borderIcon = PictureUtility.getCroppedToSquareBitmap(rotatedIcon, origHeight);

            }
            if (borderIcon == null) {
                return null;
            }
            // Converts dp to pixels with rounding; at density 2.0, 46 dp gives 92 px.
            int border_size = (int) (mScale * borderIconSize+0.5f);

            Bitmap scaledba = PictureUtility.getScaledToSideBitmap(borderIcon,border_size);
            BitmapDrawable ans = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),
                    scaledba);
            result = ans;
        } else {
            result = null;
        }

        Bitmap b = null;
        try {
            b = ((BitmapDrawable) result).getBitmap();
        }
        catch ( OutOfMemoryError | Exception e) {
            b = Bitmap.createBitmap(result.getIntrinsicWidth(), result.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            result.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            result.draw(canvas);
        }

            // Get the current bitmap and its dimensions
        int currentHeight = b.getHeight();
        int currentWidth = b.getWidth();

        // Scale the image by (70 + icon size preference) percent
        float scale = (float) ((70 + mPrefs.getInt("Sail250ShipsIconSize", 70)) / 100.0);

        // Calculate new dimensions
        int newWidth = (int)(currentWidth * scale);
        int newHeight = (int)(currentHeight * scale);
        Bitmap bResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bResized);
    }

    private void sendChangeHeightBoat() {
        Intent intent = new Intent("Gec_boatHEIGHT_changed");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    public int iconOpacity() {
        if (getIsHighlighted()) {
            return 255;
        }
        if (isLost()) {
            // Alpha on a 0–255 scale: 178 is about 70% and 204 is 80% opacity.
            return 178;
        }
        return 204;
    }

    public boolean showHeadingLine() {
        return false;
    }

    public float lineWidth() {
        return 2f;
    }

    public String labelString() {
        return mBoatName;
    }

    public int zoomLevelForNames() {
        int mapZoom = 16;
        if (getIsHighlighted()) {
            mapZoom = 14;
        }
        return mapZoom;
    }
    // Getters and Setters
    public float getHeading() {
        float returnValue = mHeadingTrue;
        // True heading is used first, then magnetic; Float.MAX_VALUE means neither is known.
        if (mHeadingTrue == Float.MAX_VALUE) {
            returnValue = mHeadingMagnetic;
            if (mHeadingMagnetic == Float.MAX_VALUE) {
                returnValue = Float.MAX_VALUE;
            }
        }
        return returnValue;
    }

    public float getCourse() {
        return mCourse;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public myGeoPoint getPosition() {
        // -9999 is the "no position" sentinel set by the constructors and resetNavigationData;
        // out-of-range coordinates also yield null.
        if(mLatitude == -9999 || mLongitude == -9999 || !myGeometryMath.areValidCoordinates(mLatitude, mLongitude)){
            return null;
        }else{
            return new myGeoPoint(mLatitude, mLongitude);
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getDistanceFromGPS() {
        return mDistanceFromGPS;
    }

    public double getBearingFromGPS() {
        return mBearingFromGPS;
    }

    public boolean isLost() {
        // 86400 s is 24 hours; a ship with no update yet (time 0) is always lost.
        return getTimeFromLastUpdate() > 86400;
    }


    public String getNameMarker() {
        return mBoatName;
    }

    public String getDescriptionMarker() {
        String speedDir = "";
        if (mSpeed > 0) {
            speedDir = "Sog:"+Utility.speedString(mSpeed)+
                    " Cog:"+Utility.directionString(getCourse(), false);
            speedDir = speedDir + " | ";
        }
        return speedDir + updateString();
    }


    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fields still at their sentinel values are omitted, so fromJSONString leaves them at
            // the constructor defaults. The avatar is written even when it is "", which
            // setAvatarBase64 then ignores.
            if (mAvatarBase64!=null) {
                jsonObject.put(TALLBOAT_ICON_KEY, mAvatarBase64);
            }
            if (mBoatName!=null && !mBoatName.equalsIgnoreCase("")) {
                jsonObject.put(TALLBOAT_BOATNAME_KEY, mBoatName);
            }
            if (mMmsi!=0) {
                // MMSI, speed, course, headings and time are written as strings. org.json's
                // getInt, getDouble and getLong accept numeric strings when reading them back.
                jsonObject.put(TALLBOAT_MMS_KEY, String.valueOf(mMmsi));
            }
            // Latitude and longitude are written as a pair, and read back only when both are
            // present.
            if (mLatitude != -9999 && mLongitude != -9999) {
                jsonObject.put( TALLBOAT_LAT_KEY, mLatitude);
                jsonObject.put( TALLBOAT_LON_KEY, mLongitude);
            }
            if (mSpeed!=-1) {
                jsonObject.put(TALLBOAT_SPEED_KEY, String.valueOf(mSpeed));
            }
            if (mCourse!= Float.MAX_VALUE) {
                jsonObject.put("course", String.valueOf(mCourse));
            }
            if (mHeadingTrue!=Float.MAX_VALUE) {
                jsonObject.put(TALLBOAT_HEADING_KEY, String.valueOf(mHeadingTrue));
            }
            if (mHeadingMagnetic!=Float.MAX_VALUE) {
                jsonObject.put("heading_mag", String.valueOf(mHeadingMagnetic));
            }
            if (mLastUpdate>0) {
                jsonObject.put("last_update", String.valueOf(mLastUpdate));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // Deserialization method
    public static Sail250TallShip fromJSONString(String jsonString,  Context context) {
        JSONObject jsonObject = null;
        Sail250TallShip sailTallShip = null;
        try {
            jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(TALLBOAT_BOATNAME_KEY)) {
                String boatname = jsonObject.getString(TALLBOAT_BOATNAME_KEY);
                // A ship is created only when a name is present; the name constructor supplies
                // sentinel defaults for every field the JSON lacks.
                sailTallShip = new Sail250TallShip(boatname, context);
                sailTallShip.mBoatName = boatname;
            }
            if (sailTallShip == null) {
                return null;
            }
            if (jsonObject.has(TALLBOAT_ICON_KEY)) {
                String pictureBase64 = jsonObject.getString(TALLBOAT_ICON_KEY);
                sailTallShip.setAvatarBase64(pictureBase64);
            }
            if (jsonObject.has(TALLBOAT_MMS_KEY)) {
                int m = jsonObject.getInt(TALLBOAT_MMS_KEY);
                // Fields are assigned directly, bypassing the setters, so no anchor-alarm heading
                // forwarding happens during deserialisation.
                sailTallShip.mMmsi = m;
            }
            if (jsonObject.has(TALLBOAT_LAT_KEY) && jsonObject.has(TALLBOAT_LON_KEY)) {
                sailTallShip.mLatitude = jsonObject.getDouble(TALLBOAT_LAT_KEY);
                sailTallShip.mLongitude = jsonObject.getDouble(TALLBOAT_LON_KEY);
            }
            if (jsonObject.has(TALLBOAT_SPEED_KEY)) {
                sailTallShip.mSpeed =  (float) jsonObject.getDouble(TALLBOAT_SPEED_KEY);
            }
            if (jsonObject.has("course")) {
                sailTallShip.mCourse =  (float) jsonObject.getDouble("course");
            }
            if (jsonObject.has(TALLBOAT_HEADING_KEY)) {
                sailTallShip.mHeadingTrue = (float) jsonObject.getDouble(TALLBOAT_HEADING_KEY);
            }
            if (jsonObject.has("heading_mag")) {
                sailTallShip.mHeadingMagnetic = (float) jsonObject.getDouble("heading_mag");
            }

            if (jsonObject.has("last_update")) {
                sailTallShip.mLastUpdate = jsonObject.getLong("last_update");
            }

            return sailTallShip;
        } catch (JSONException e) {
            e.printStackTrace();
            return sailTallShip;
        }
    }

    private Drawable writeTextOnDrawable(int drawableId, String text, float textSize, int textColor, float x, float y) {
        // decodeResource returns an immutable bitmap, and Canvas needs a mutable one, hence the
        // ARGB_8888 copy.
        Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // The text size is given in sp and scaled by scaledDensity, so it follows the user's
        // font-size setting.
        paint.setTextSize(textSize * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
        paint.setFakeBoldText(true);

        Canvas canvas = new Canvas(bm);
        canvas.drawText(text, x, y, paint);
        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bm);
    }

    public Drawable menuIcon()
    {
        // See if both the border and avatar icon have been assigned
        Drawable border = null;
        Drawable avatar = null;
        Drawable result = null;
        synchronized (this) {
            border = borderIcon();
            avatar = getAvatar();
            // A menu icon is produced only once both layers exist; while the avatar is still
            // downloading, this returns null.
            if (border == null || avatar == null) {
                return null;
            }
            BitmapDrawable avatarDrawable = (BitmapDrawable) avatar;

            // Calculate the size of the avatar
            Bitmap bavatar = avatarDrawable.getBitmap();
            // This truncates, while specialInfoIcon rounds with +0.5; at density 2.625, 26 dp
            // gives 68 px either way, but other densities can differ by one pixel.
            int avatar_size = (int) (mScale * avatarInletSize);
            Bitmap scaledba = PictureUtility.getScaledToSideBitmap(bavatar,avatar_size);
            BitmapDrawable ansAvatar = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), scaledba);

            // Create a layered drawable from the avatar and the border icon
            Drawable[] lalist = new Drawable[2];
            lalist[0] = border;
            lalist[1] = ansAvatar;
            LayerDrawable layerDrawable = new LayerDrawable(lalist);

            // Define the offset of the avatar inside the border icon
            float xInset = (layerDrawable.getIntrinsicWidth() - (mScale * avatarInletSize))/2.0f;
            float yInset = (layerDrawable.getIntrinsicHeight() - (mScale * avatarInletSize))/2.0f;
            layerDrawable.setLayerInset(1, (int)(xInset+0.5f), (int)(yInset+0.5f), (int)(xInset+0.5f), (int)(yInset+0.5f));

            result = layerDrawable;
        }
        return result;
    }

    public Drawable borderIcon()
    {
        double rotation=0;
        Drawable result = null;
        int bindex=-1;

        synchronized (this) {
            // See if there is enough history info to determin an icon rotation (in radians)
            if (mCourse == Float.MAX_VALUE) {
                if (getHeading() == Float.MAX_VALUE) {
                    rotation = 0;
                } else {
                    // 0.01745329251993791 is π/180, so this converts degrees to radians; e.g. a
                    // course of 90° gives about 1.571 rad.
                    rotation = getHeading() * 0.01745329251993791;
                }
            } else {
                rotation = mCourse * 0.01745329251993791;
            }

            if (getIsHighlighted()) {
                if (isLost()) {
                    bindex = R.drawable.friendsfavoriteavatarhighlight;
                    rotation = 0;
                } else {
                    bindex = R.drawable.friendsfavoriteavatarhighlight;
                }
            } else {
                // Both branches use the same ring, but a lost ship still has its rotation zeroed.
                if (isLost()) {
                    bindex = R.drawable.tsring_sail4th250;
                    rotation = 0;
                } else {
                    bindex = R.drawable.tsring_sail4th250;
                }
            }
        }

        if (bindex > -1) {
            Bitmap borderIcon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),
                    bindex);
            // Make sure a rotation was calculated. If it was, rotate the icon. If not use the icon as is.
            if (rotation > 0.03 || rotation < -0.03) {

                // Rotate the icon so that it points into the approrpiate direction
                int origHeight = borderIcon.getHeight();
                // 57.2957795131 is 180/π, turning the radian value back into degrees because
                // rotateBitmap takes degrees here, as in realIcon.
                float rotDegrees = (float)(rotation * 57.2957795131);
                Bitmap rotatedIcon = PictureUtility.rotateBitmap(borderIcon, rotDegrees);

                // Make  sure the rotated icon has the same size as the original one. If not, scale it.
                borderIcon = PictureUtility.getCroppedToSquareBitmap(rotatedIcon, origHeight);

            }
            int border_size = (int) (mScale * borderIconSize+0.5f);

            BitmapDrawable ans;
            Bitmap scaledba = PictureUtility.getScaledToSideBitmap(borderIcon,border_size);
            ans = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), scaledba);
            result = ans;
        }
        else {
            result = null;
        }

        return result;
    }

    public boolean needLabel() {
        return true;
    }

    public boolean needSpecialAvatarAnnotation() {
        return true;
    }

    public String specialInfoIconName() { return mSpecialInfoIconName; }
    public synchronized Drawable specialInfoIcon()
    {
        mSpecialInfoIconName = "";
        BitmapDrawable avatar = getAvatar();
        Drawable result = null;
        // The name is set before the null check, so it is non-empty even when no avatar exists and
        // the result is null.
        mSpecialInfoIconName = "SII_Ava_"+this.getBoatName();
        if (avatar != null) {

            // Scale the avatar to the inlet size
            int avatar_size = (int) (mScale * avatarInletSize + 0.5f);
            Bitmap origAvatar = PictureUtility.getScaledToSideBitmap(this.getAvatar().getBitmap(),avatar_size);
            BitmapDrawable ansAvatar = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),
                    origAvatar);
            Bitmap b = ansAvatar.getBitmap();

            // Get the current bitmap and its dimensions
            int currentHeight = b.getHeight();
            int currentWidth = b.getWidth();

            // Scale the image by (70 + icon size preference) percent
            float scale = (float) ((70 + mPrefs.getInt("Sail250ShipsIconSize", 70)) / 100.0);

            // Calculate new dimensions
            int newWidth = (int)(currentWidth * scale);
            int newHeight = (int)(currentHeight * scale);
            Bitmap bResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

            result = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bResized);
        }

        return result;
    }
}
