/*
 * Holds one live-sharing map user, either another account or the device's own account, with
 * position, sensor, boat-profile, interest and message data. Data comes in through updateFromJSON
 * for position updates and fromJSONString for a stored copy, and goes out through toJSONObject,
 * which writes the same keys that fromJSONString reads. Unknown values use sentinels: -9999 for
 * coordinates, -1 for speed, wind speed and distance, Float.MAX_VALUE for course, heading and wind
 * direction, 1000 for depth and -1000 for altitude. Only the instance built by mySelf copies
 * setter values into shared preferences. The marker, colour and opacity methods combine these
 * values with the icon type and highlighted user held by FriendsManager, and changes are announced
 * by local broadcasts.
 */
package com.ixvimex.livesharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetObject;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GCTargetObject so the map layer can ask for a marker type, a key, position updates
 * and a drawable through the overridden methods below; objectKey returns the user name, so two
 * instances for one user share a key.
 */
public class Friend implements GCTargetObject {

    // KEYS
    public static String FRIENDS_SPEED_KEY = "speed";
    public static String FRIENDS_TIME_KEY = "time";
    public static String FRIENDS_LAT_KEY = "lat";
    public static String FRIENDS_LON_KEY = "lon";
    public static String FRIENDS_DIR_KEY = "dir";
    public static String FRIENDS_DATA_KEY = "data";
    public static String FRIENDS_USERS_KEY = "users";
    public static String FRIENDS_USER_KEY = "user";
    public static String FRIENDS_PATHS_KEY = "paths";
    public static String FRIENDS_PATH_KEY = "path";
    public static String FRIENDS_FULLNAME_KEY = "fullname";
    public static String FRIENDS_USERSHARE_KEY = "usershare";
    public static String FRIENDS_ADD_KEY = "add";
    public static String FRIENDS_ANONYMOUS_KEY = "anonymous";
    public static String FRIENDS_EXIST_KEY = "exist";
    public static String FRIENDS_HISTORY_KEY = "history";
    public static String FRIENDS_APP_KEY = "app";
    public static String FRIENDS_DEPTH_KEY = "depth";
    public static String FRIENDS_WDIR_KEY = "wdir";
    public static String FRIENDS_WDIR_TRUE_KEY = "wtype"; // 1 true, 0 apparent
    public static String FRIENDS_WDIR_NORTH_KEY = "wdirtype"; // 1 north, 0 angle
    public static String FRIENDS_WSPEED_KEY = "wspeed";
    public static String FRIENDS_ALTITUDE_KEY = "altitude";
    public static String FRIENDS_PUBLICS_KEY = "publics";
    public static String FRIENDS_HEADING_KEY = "heading";
    public static String FRIENDS_LASTINFO_KEY = "lastinfo";
    public static String FRIENDS_STATUS_KEY = "status";
    public static String FRIENDS_ERROR_KEY = "error";
    /**
     * Values of the error field in server replies. The favourite sync thread counts any value
     * other than FRIENDS_ERROR_NO_ERROR as a refusal and reverts the flag, and sendMessage adds a
     * message only when the error equals this value.
     */
    public static String FRIENDS_ERROR_NO_ERROR = "0";
    public static String FRIENDS_ERROR_NO_USER = "f7";
    public static String FRIENDS_ERROR_NO_GEC_USER1 = "2";
    public static String FRIENDS_ERROR_NO_GEC_USER2 = "21";
    public static String FRIENDS_ERROR_NO_DATA = "f16";
    public static String FRIENDS_FILES_KEY = "files";
    public static String FRIENDS_STRING_KEY = "string";
    public static String FRIENDS_PUBLIC_FOLDER_KEY = "publicfolder";
    public static String FRIENDS_PUBLIC_USER = "0";
    public static String FRIENDS_PUBLIC_KEY = "public";

    // MY BOAT - FRIENDS COMMON INFO KEYS
    public static String FRIENDS_MYBOAT_KEY = "myboat";
    public static String FRIENDS_MYBOAT_NAME_KEY = "name";
    public static String FRIENDS_MYBOAT_BOATNAME_KEY = "boatname";
    public static String FRIENDS_MYBOAT_DRAFT_KEY = "draft";
    public static String FRIENDS_MYBOAT_HEIGHT_KEY = "height";
    public static String FRIENDS_MYBOAT_LENGTH_KEY = "length";
    public static String FRIENDS_MYBOAT_BEAM_KEY = "beam";
    public static String FRIENDS_MYBOAT_MMS_KEY = "mms";
    public static String FRIENDS_MYBOAT_PHONE_KEY = "phone";
    public static String FRIENDS_MYBOAT_ICON_KEY = "icon";
    public static String FRIENDS_MYBOAT_CLASS_KEY = "class";
    public static String FRIENDS_MYBOAT_PROP_KEY = "propulsion";
    public static String FRIENDS_MYBOAT_FUEL_KEY = "fuel";
    public static String FRIENDS_MYBOAT_INTERESTS_KEY = "interests";
    public static String FRIENDS_MYBOAT_AVGSPEED_KEY = "avgspeed";
    public static String FRIENDS_MYBOAT_AVGFUEL_KEY = "avgfuel";
    public static String FRIENDS_MESSAGES_KEY = "messages";

    /**
     * Icon sizes in density-independent units; each use multiplies by mScale and adds 0.5 before
     * truncating, so at a density of 2.0 the border side is 46*2+0.5 = 92.5, giving 92 pixels.
     */
    final private int borderIconSize = 46;
    final private int avatarInletSize = 26;
    final private int infoInletSize = 32;
    /**
     * Set by realIcon on every call from the resource id, the rotation angle and the wind values
     * it drew, and returned by realIconName, so equal names come from equal drawing inputs.
     */
    private String mIconName;
    /**
     * Filled by specialInfoIcon in the same way, from the value text or the user name used to
     * build the inlet.
     */
    private String mSpecialInfoIconName;

    public enum FriendType {
        FriendsNone,
        FriendsFavorite,
        FriendsAll
    }

    private static final String TAG = "Friend";

    /**
     * These statics are shared by every instance and are set only by the first constructor call,
     * which reads them from the context it receives.
     */
    private static Context mAppContext;
    private static SharedPreferences mPrefs;

    /**
     * The cached self instance; only mySelf creates or replaces it.
     */
    private static Friend sMySelf;
    /**
     * Lazily filled lookup tables keyed by interest id; the app type at first use decides which
     * set is loaded, and it stays loaded for the life of the process.
     */
    private static HashMap<Integer, Integer> sInterestsImageId;
    private static HashMap<Integer, String> sInterestsDescr;
    /**
     * Display density factor that turns the dp icon sizes into pixels.
     */
    private static float mScale;

    public static enum FriendsIconType {FriendsIconAvatar, FriendsIconDepth, FriendsIconWind, FriendsIconSpeed };

    /**
     * True only on the instance built by mySelf; every setter that writes preferences checks it,
     * so other users' data is never written there.
     */
    private boolean mIsMySelf = false;
    private boolean mIsFavorite;
    private String mUserName;

    // Position Info
    private float mAltitude;
    private float mDepth;
    private float mHeadingTrue;
    private float mHeadingMagnetic;
    private float mWindDir;
    private boolean mWindIsApparent = false;
    private boolean mWindDirIsAngle = false;
    private float mWindSpeed;
    private float mCourse;
    private float mSpeed;
    private double mLatitude;
    private double mLongitude;
    /**
     * Time of the last position report in seconds since the epoch, since getTimeFromLastUpdate
     * subtracts it from the current milliseconds divided by 1000; 0 means never reported.
     */
    private Long mLastUpdate;

    // MyBoat info
    private String mAvatarBase64;
    private BitmapDrawable mAvatar;
    private String mCaptainName;
    private String mBoatName;
    private int mMmsi;
    private float mBoatDraft;
    private float mBoatHeight;
    private float mBoatLength;
    private float mBoatBeam;
    private String mPhoneNumber;
    private String mPropulsion;
    private String mFuelType;

    // Distance & Bearing
    private double mDistanceFromGPS;
    private double mBearingFromGPS;
    /**
     * Each access locks on the set object itself; getters hand out copies so callers never hold
     * the live set.
     */
    private HashSet<Integer> mInterests = null;
    /**
     * Kept in ascending date order by addMessage, and locked on the list object itself by every
     * method that reads or changes it.
     */
    private ArrayList<FriendMessage> mMessages = null;

    // Public Folder
    private boolean mHasPublicFolder = false;

    /**
     * Only the first call captures ctx: when mPrefs is already set, the context, preferences and
     * scale stay as they were and ctx is ignored.
     */
    public Friend(String user, Context ctx) {

        if (mPrefs == null) {
            mAppContext = ctx;
            mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            mScale = mAppContext.getResources().getDisplayMetrics().density;
        }
        mIsMySelf = false;
        mUserName = user;
        mIsFavorite = false;
        mInterests = new HashSet<Integer>();
        mMessages = new ArrayList<FriendMessage>();
        mAvatarBase64 = null;
        mCaptainName = "";
        mBoatName = "";
        mMmsi = 0;
        mPropulsion = "OTHER";
        mFuelType = "DIESEL";
        mPhoneNumber = "";
        // Boat sizes start at -1 for unknown; toJSONObject writes only positive sizes, so these
        // defaults are left out of stored JSON.
        mBoatDraft = -1;
        mBoatHeight = -1;
        mBoatLength = -1;
        mBoatBeam = -1;
        mDistanceFromGPS = -1.0;
        mBearingFromGPS = Float.MAX_VALUE;
        mSpeed = -1.0f;
        mCourse = Float.MAX_VALUE;
        mLastUpdate = Long.valueOf(0);
        mLatitude = -9999.0;
        mLongitude = -9999.0;
        mHeadingTrue = Float.MAX_VALUE;
        mHeadingMagnetic = Float.MAX_VALUE;
        mDepth = 1000.0f;
        mWindDir = Float.MAX_VALUE;
        mWindSpeed = -1.0f;
        mAltitude = -1000.0f;
    }

    public boolean hasInterests() {
        return (mInterests != null && mInterests.size() > 0);
    }

    public boolean isWindApparent() {
        return mWindIsApparent;
    }

    /**
     * For the self instance each of these setters writes its value at once with apply(), so the
     * preference write happens asynchronously while the field changes synchronously.
     */
    public void setIsWindApparent(boolean val) {
        mWindIsApparent = val;
        if (mIsMySelf) {
            mPrefs.edit().putBoolean("self_windisapparent", mWindIsApparent).apply();
        }
    }

    public boolean isWindDirAngle() {
        return mWindDirIsAngle;
    }

    public void setIsWindDirAngle(boolean val) {
        mWindDirIsAngle = val;
        if (mIsMySelf) {
            mPrefs.edit().putBoolean("self_windidirisangle", mWindDirIsAngle).apply();
        }
    }

    public boolean hasPublicFolder() {
        return mHasPublicFolder;
    }

    public void setHasPublicFolder(boolean val) {
        mHasPublicFolder = val;
    }

    /**
     * Returns the cached self instance. It is rebuilt from preferences when none exists yet, or
     * when a non-null ctx is passed and the account name has changed. The first call must pass a
     * non-null ctx. One thread at a time builds it, so no other thread takes the new instance
     * before its position and other values are read from the preferences.
     */
    public static synchronized Friend mySelf(Context ctx) {
        // Rebuilds when nothing is cached, or when a context is given and the cached user name no
        // longer matches the current account. A null ctx skips the account check and returns
        // whatever is cached.
        if (sMySelf == null || (ctx != null && !sMySelf.mUserName.equals(GECServer.get().userGECAccountName()))) {

            // The preferences are read directly from ctx rather than from mPrefs, because the
            // constructor below only fills mPrefs if no Friend has been built yet.
            SharedPreferences prefs = ctx.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            sMySelf = new Friend(GECServer.get().userGECAccountName(), ctx.getApplicationContext());
            sMySelf.mIsMySelf = true;

            sMySelf.mCaptainName = prefs.getString("myboat_captain", "");
            sMySelf.mBoatName = prefs.getString("myboat_boatname", "");
            sMySelf.mMmsi = prefs.getInt("myboat_mmsi", 0);
            // The defaults here differ from the constructor's: missing boat sizes become 0 rather
            // than -1, and a missing propulsion becomes POWER rather than OTHER.
            sMySelf.mBoatDraft = prefs.getFloat("myboat_draft", 0);
            sMySelf.mBoatHeight = prefs.getFloat("myboat_height", 0);
            sMySelf.mBoatLength = prefs.getFloat("myboat_length", 0);
            sMySelf.mBoatBeam = prefs.getFloat("myboat_width", 0);
            sMySelf.mPropulsion = prefs.getString("myboat_propulsiontype", "POWER");
            // Fuel type is kept under a route-explorer preference key, the same key setFuelType
            // writes for the self instance.
            sMySelf.mFuelType = prefs.getString("routeexplorer_routeselectedfuel", "DIESEL");
            sMySelf.mPhoneNumber = prefs.getString("myboat_phone", "");
            sMySelf.setAvatarBase64(prefs.getString("myboat_avatar", ""));
            // Coordinates are kept in preferences as floats, so a restored position has float
            // precision, about seven significant digits, rather than double.
            sMySelf.mLatitude = prefs.getFloat("self_latitude", -9999.0f);
            sMySelf.mLongitude = prefs.getFloat("self_longitude", -9999.0f);
            sMySelf.mCourse = prefs.getFloat("self_course", Float.MAX_VALUE);
            sMySelf.mSpeed = prefs.getFloat("self_speed", -1.0f);
            sMySelf.mLastUpdate = prefs.getLong("self_lastupdate", 0);
            sMySelf.mHeadingTrue = prefs.getFloat("self_headingT", Float.MAX_VALUE);
            sMySelf.mHeadingMagnetic = prefs.getFloat("self_headingM", Float.MAX_VALUE);
            sMySelf.mDepth = prefs.getFloat("self_depth", 1000.0f);
            sMySelf.mWindDir = prefs.getFloat("self_winddir", Float.MAX_VALUE);
            sMySelf.mWindIsApparent = prefs.getBoolean("self_windisapparent", false);
            sMySelf.mWindDirIsAngle = prefs.getBoolean("self_windidirisangle", false);
            sMySelf.mWindSpeed = prefs.getFloat("self_winspeed", -1.0f);
            // Interests are stored as a set of strings; when none are stored, or conversion yields
            // null, an empty set is used so later code that locks on or iterates the set always
            // has an object.
            sMySelf.mInterests = Utility.getIntSetFromStringSet(prefs.getStringSet("self_interests", null));
            if (sMySelf.mInterests == null) {
                sMySelf.mInterests = new HashSet<>();
            }
        }
        return sMySelf;
    }

    /**
     * Returns a drawable resource id, or -1 when the id is not in the table, for example 11 in
     * either app type or 8 in the TerraMap table, which stops at 7.
     */
    public int getInterestImage(int _interestID) {
        if (sInterestsImageId == null) {
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                sInterestsImageId = new HashMap<Integer, Integer>();
                sInterestsImageId.put(1, R.drawable.bike);
                sInterestsImageId.put(2, R.drawable.birdwatching);
                sInterestsImageId.put(3, R.drawable.climbing);
                sInterestsImageId.put(4, R.drawable.hiking);
                sInterestsImageId.put(5, R.drawable.kayaking);
                sInterestsImageId.put(6, R.drawable.skiing);
                sInterestsImageId.put(7, R.drawable.snowshoes);
            }
            else {
                sInterestsImageId = new HashMap<Integer, Integer>();
                sInterestsImageId.put(1, R.drawable.animali);
                sInterestsImageId.put(2, R.drawable.bambini);
                sInterestsImageId.put(3, R.drawable.kids);
                sInterestsImageId.put(4, R.drawable.teens);
                sInterestsImageId.put(5, R.drawable.famiglia);
                sInterestsImageId.put(6, R.drawable.liveaboard);
                sInterestsImageId.put(7, R.drawable.solo_sailor);
                sInterestsImageId.put(8, R.drawable.pesca);
                sInterestsImageId.put(9, R.drawable.diving);
                sInterestsImageId.put(10, R.drawable.snorkeling);
            }
        }

        Integer val = sInterestsImageId.get(_interestID);
        if (val != null) {
            return val;
        }
        return -1;
    }

    /**
     * Uses the static app context, which any existing instance has already set; an id missing from
     * the table returns null.
     */
    public String getInterestDescription(int _interestID) {
        if (sInterestsDescr == null) {
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                sInterestsDescr = new HashMap<Integer, String>();
                sInterestsDescr.put(1, mAppContext.getString(R.string.friends_interest_terra_1));
                sInterestsDescr.put(2, mAppContext.getString(R.string.friends_interest_terra_2));
                sInterestsDescr.put(3, mAppContext.getString(R.string.friends_interest_terra_3));
                sInterestsDescr.put(4, mAppContext.getString(R.string.friends_interest_terra_4));
                sInterestsDescr.put(5, mAppContext.getString(R.string.friends_interest_terra_5));
                sInterestsDescr.put(6, mAppContext.getString(R.string.friends_interest_terra_6));
                sInterestsDescr.put(7, mAppContext.getString(R.string.friends_interest_terra_7));
            }
            else {
                sInterestsDescr = new HashMap<Integer, String>();
                sInterestsDescr.put(1, mAppContext.getString(R.string.friends_interest_1));
                sInterestsDescr.put(2, mAppContext.getString(R.string.friends_interest_2));
                sInterestsDescr.put(3, mAppContext.getString(R.string.friends_interest_3));
                sInterestsDescr.put(4, mAppContext.getString(R.string.friends_interest_4));
                sInterestsDescr.put(5, mAppContext.getString(R.string.friends_interest_5));
                sInterestsDescr.put(6, mAppContext.getString(R.string.friends_interest_6));
                sInterestsDescr.put(7, mAppContext.getString(R.string.friends_interest_7));
                sInterestsDescr.put(8, mAppContext.getString(R.string.friends_interest_8));
                sInterestsDescr.put(9, mAppContext.getString(R.string.friends_interest_9));
                sInterestsDescr.put(10, mAppContext.getString(R.string.friends_interest_10));
            }
        }

        return sInterestsDescr.get(_interestID);
    }

    /**
     * Restores every navigation value to its sentinel. Depth, wind and altitude go through setters
     * that persist for the self instance, while position, speed, course, time and headings use
     * update methods that write no preferences.
     */
    public void resetNavigationData() {
        mDistanceFromGPS = -1.0;
        mBearingFromGPS = Float.MAX_VALUE;
        // Setting heading true through updateHeadingTrue with Float.MAX_VALUE does not forward
        // anything to the external data manager, because that method skips the sentinel.
        updatePosition(-9999.0, -9999.0);
        updateSpeed(-1.0f);
        updateCourse(Float.MAX_VALUE);
        updateTime(new Long(0));
        updateHeadingTrue(Float.MAX_VALUE);
        updateHeadingMagnetic(Float.MAX_VALUE);
        setDepth(1000.0f);
        setWindDir(Float.MAX_VALUE);
        setIsWindApparent(false);
        setIsWindDirAngle(false);
        setWindSpeed(-1.0f);
        setAltitude(-1000.0f);
    }

    /**
     * Clears the boat profile through the setters, so for the self instance each cleared value is
     * also written to preferences. A height that was not already 0 also triggers the
     * height-changed broadcast and possibly a smart-routing reset.
     */
    public void resetMyBoatData() {
        setAvatarBase64(null);
        setCaptainName("");
        setBoatName("");
        setMmsi(0);
        setPropulsion("OTHER");
        setFuelType("DIESEL");
        setPhoneNumber("");
        setBoatDraft(0);
        setBoatHeight(0);
        setBoatLength(0);
        setBoatBeam(0);
        setInterests(new HashSet<Integer>());
    }

    public boolean getIsFavorite() {
        return mIsFavorite;
    }

    /**
     * Does nothing when the flag already has the requested value. When syncred is true the change
     * is also sent to the server, and in every case where the flag changes one overlay-changed
     * broadcast is sent at the end.
     */
    public void setIsFavorite(boolean val, boolean syncred) {

        if (mIsFavorite != val) {

            mIsFavorite = val;
            if (mIsFavorite == true) {
                // A user marked as favourite is added to the manager's list if absent, so later
                // lookups by name find this same instance.
                if (FriendsManager.get().getFriend(mUserName) == null) {
                    FriendsManager.get().addFriend(this);
                }

                if (syncred) {
                    // first sync with server
                    final JSONObject jsonparameters = new JSONObject();
                    try {
                        JSONArray userlist = new JSONArray();
                        JSONObject userinfo = new JSONObject();
                        userinfo.put(FRIENDS_USERSHARE_KEY, mUserName);
                        userinfo.put(FRIENDS_ADD_KEY, 1);
                        userlist.put(userinfo);
                        jsonparameters.put(FRIENDS_USERS_KEY, userlist);
                    } catch (JSONException je) {
                        Log.d(TAG, "Error while setting json parameters: " + je.getMessage());
                    }
                    // Inside the anonymous Runnable, this would mean the Runnable, so the Friend
                    // is captured here for the callbacks.
                    final Friend thisFriend = this;
                    // The synchronous request waits for the reply, so it runs on its own thread;
                    // the caller returns at once with the flag already set to true.
                    Thread syncreqthread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = GECServer.get().friendsSynchronousRequest(jsonparameters, null, "FriendsShareWith.php");
                            // A null reply leaves the favourite flag on and updates nothing; only
                            // a reply with an error field other than the no-error value reverts
                            // it.
                            if (data != null) {
                                boolean sendNotification = false;
                                String errorcode = data.optString(FRIENDS_ERROR_KEY);
                                if (!errorcode.equals(FRIENDS_ERROR_NO_ERROR)) {
                                    // Reverts with syncred false so no removal is sent back to the
                                    // server; that call itself broadcasts, and a second broadcast
                                    // follows just below.
                                    setIsFavorite(false, false);
                                    sendNotification = true;
                                }
                                if (sendNotification) {
                                    Intent intent = new Intent("Gec_Event_LSOverlayChanged");
                                    intent.putExtra("Username", thisFriend.getUserName());
                                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                                }
                                // Runs for every non-null reply, whether or not the flag was
                                // reverted.
                                FriendsManager.get().updateFriend(thisFriend);
                            }
                        }
                    });
                    syncreqthread.start();
                }
            }
            else {
                if (syncred) {
                    // first sync with server
                    JSONObject jsonparameters = new JSONObject();
                    try {
                        JSONArray userlist = new JSONArray();
                        JSONObject userinfo = new JSONObject();
                        userinfo.put(FRIENDS_USERSHARE_KEY, mUserName);
                        userinfo.put(FRIENDS_ADD_KEY, 0);
                        userlist.put(userinfo);
                        jsonparameters.put(FRIENDS_USERS_KEY, userlist);
                    } catch (JSONException je) {
                        Log.d(TAG, "Error while setting json parameters: " + je.getMessage());
                    }
                    // Removal is sent without waiting for a result and is not rolled back on
                    // failure.
                    GECServer.get().friendsASynchronousRequest(jsonparameters, "FriendsShareWith.php");
                }
            }
            // update status of the favorite button
            Intent intentUpdateInfoWindow = new Intent("Gec_Event_LSOverlayChanged");
            intentUpdateInfoWindow.putExtra("Username", getUserName());
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intentUpdateInfoWindow);
        }
    }

    /**
     * False only for the wind icon type, where realIcon draws the wind overlay into the marker
     * itself instead of using a separate inlet.
     */
    public boolean needSpecialAvatarAnnotation() {
        return (FriendsManager.get().getIconType() != FriendsIconType.FriendsIconWind);
    }

    /**
     * The manager stores a single highlighted user name, with an empty string for none, so at most
     * one friend is highlighted at a time.
     */
    public boolean getIsHighlighted() {
        return mUserName.equals(FriendsManager.get().getFriendHighlighted());
    }

    /**
     * Acts only when the requested state differs from the current one, so repeated calls send no
     * extra broadcasts.
     */
    public void setIsHighlighted(boolean h) {
        if (h != getIsHighlighted()) {
            if (h == true) {
                if (FriendsManager.get().getFriend(mUserName) == null) {
                    FriendsManager.get().addFriend(this);
                }

                // The old friend is switched off first, which clears the stored name and
                // broadcasts for that friend, before this user's name is stored.
                if (FriendsManager.get().getFriendHighlighted().length() > 0) {
                    Friend oldf = FriendsManager.get().getFriend(FriendsManager.get().getFriendHighlighted());
                    if (oldf != null) {
                        oldf.setIsHighlighted(false);
                    }
                }
                FriendsManager.get().setFriendHighlighted(mUserName);

                FriendsManager.get().updateFriend(this);
            }
            else {
                // This branch is only reached when this user is the highlighted one, so clearing
                // the stored name never un-highlights someone else.
                FriendsManager.get().setFriendHighlighted("");
            }

            // update
            Intent intentUpdateInfoWindow = new Intent("Gec_Event_LSOverlayChanged");
            intentUpdateInfoWindow.putExtra("Username", getUserName());
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intentUpdateInfoWindow);
        }
    }

    /**
     * Picks a unit from the age in seconds: under 180 s it shows seconds, under 3 hours minutes,
     * under 3 days hours, under 30 days days. Ages of 30 days or more, including a never-updated
     * user with time 0, show the target-lost text. Example: 500 s gives 500/60 = 8, so the text is
     * 8m inside the ago pattern.
     */
    public String updateString() {
        String update = mAppContext.getString(R.string.update_ago);
        String updatestring = null;
        if (getTimeFromLastUpdate() < 60L*3) {
            updatestring = String.format("%d",getTimeFromLastUpdate()) + "s";
        }
        else if (getTimeFromLastUpdate() < 60L*60*3) {
            // The division is on long values, so it already truncates; 7199 s gives 119m.
            updatestring = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/60L)) + "m";
        }
        else if (getTimeFromLastUpdate() < 60L*60*24*3) {
            updatestring = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/3600L)) + "h";
        }
        else if (getTimeFromLastUpdate() < 60L*60*24*30) {
            updatestring = String.format("%.0f",Math.floor(getTimeFromLastUpdate()/(3600L*24))) + "d";
        }
        if (updatestring != null) {
            // The update_ago resource is used as a format pattern that takes the number-and-unit
            // text as its single argument.
            update = String.format(update,updatestring);
        }
        else {
            update = mAppContext.getString(R.string.target_lost);
        }
        return update;
    }

    public boolean isMySelf() {
        return mIsMySelf;
    }

    // interface

    public String getUserName() {
        return mUserName;
    }

    /**
     * When no avatar has been decoded, the default picture is decoded again and a new drawable is
     * returned on each call; the result is never null.
     */
    public BitmapDrawable getAvatar() {
        if (mAvatar != null) {
            return mAvatar;
        }
        else {
            Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), R.drawable.defaultavatar);
            return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),bm);
        }
    }

    /**
     * The drawable must be a BitmapDrawable, as the cast otherwise throws ClassCastException. The
     * picture is cropped to a square, resized to 64 pixels and passed through the
     * rounded-rectangle helper with a radius of 0.
     */
    public synchronized void setAvatar(Drawable drawable) {
        Bitmap bitmapOut = null;
        if (drawable != null) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            bitmap = PictureUtility.getCroppedToSquareBitmap(bitmap);
            bitmap = PictureUtility.getSquaredToSizeBitmap(bitmap,64);
            bitmapOut = PictureUtility.getRoundedRectBitmap(bitmap,0);

            // When the helper returns null, the previous mAvatar is kept.
            if (bitmapOut != null) {
                mAvatar = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),bitmapOut);
            }
        }
        else {
            mAvatar = null;
        }

        // The self instance stores its avatar as a Base64 JPEG at quality 100 in preferences; when
        // no bitmap was produced, an empty string is stored instead.
        if (mIsMySelf) {
            if (bitmapOut == null) {
                mAvatarBase64 = "";
            }
            else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmapOut.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                mAvatarBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            }
            mPrefs.edit().putString("myboat_avatar", mAvatarBase64).apply();
        }
    }

    public String getAvatarBase64() {
        return mAvatarBase64;
    }

    /**
     * The decoded avatar is dropped first, so a string that is null, one character or shorter, or
     * undecodable leaves mAvatar null. mAvatarBase64 changes only after a successful decode.
     */
    public synchronized void setAvatarBase64(String s) {

        mAvatar = null;

        if (s != null && s.length() > 1) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input; the catch
                // below logs it and leaves the avatar empty.
                byte[] decodedString = Base64.decode(s, Base64.DEFAULT);
                if (decodedString != null) {
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (decodedByte != null) {
                        Bitmap bitmap = PictureUtility.getRoundedRectBitmap(decodedByte, 0);
                        mAvatar = new BitmapDrawable(bitmap);
                        mAvatarBase64 = s;
                    }
                }

                // For the self instance the current mAvatarBase64 is written back whether or not
                // this string decoded to a picture.
                if (mIsMySelf) {
                    mPrefs.edit().putString("myboat_avatar", mAvatarBase64).apply();
                }
            } catch (Exception err) {
                Log.d(TAG, "Exception " + err.getMessage());
            }
        }
    }

    public float getAltitude() {
        return mAltitude;
    }

    public void setAltitude(float alt) {
        mAltitude = alt;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("self_altitude", mAltitude).apply();
        }
    }

    public float getDepth() {
        return mDepth;
    }

    public void setDepth(float depth){
        mDepth = depth;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("self_depth", mDepth).apply();
        }
    }

    public float getWindDir() {
        return mWindDir;
    }

    public void setWindDir(float winddir) {
        mWindDir = winddir;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("self_winddir", mWindDir).apply();
        }
    }

    public float getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(float windspeed) {
        mWindSpeed = windspeed;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("self_winspeed", mWindSpeed).apply();
        }
    }

    public String getCaptainName() {
        return mCaptainName;
    }

    public void setCaptainName(String name) {
        mCaptainName = name;
        if (mIsMySelf) {
            mPrefs.edit().putString("myboat_captain", mCaptainName).apply();
        }
    }

    public String getBoatName() {
        return mBoatName;
    }

    public void setBoatName(String name) {
        mBoatName = name;
        if (mIsMySelf) {
            mPrefs.edit().putString("myboat_boatname", mBoatName).apply();
        }
    }

    public int getMmsi() {
        return mMmsi;
    }

    public void setMmsi(int mmsi) {
        mMmsi = mmsi;
        if (mIsMySelf) {
            mPrefs.edit().putInt("myboat_mmsi", mMmsi).apply();
        }
    }

    public float getBoatDraft() {
        return mBoatDraft;
    }

    /**
     * Only a changed value is stored; for the self instance a new draft also resets smart routing
     * when that manager is set to use boat draft and height.
     */
    public void setBoatDraft(float boatDraft) {
        if (boatDraft != mBoatDraft) {
            mBoatDraft = boatDraft;
            if (mIsMySelf) {
                mPrefs.edit().putFloat("myboat_draft", mBoatDraft).apply();
                if (SmartRoutingManager.get().isSRUseBoatDraftHeight()) {
                    SmartRoutingManager.get().resetSmartRouting(null);
                }
            }
        }
    }

    public float getBoatHeight() {
        return mBoatHeight;
    }

    /**
     * Same change check as the draft; the self instance also broadcasts the height change so
     * listeners can react.
     */
    public void setBoatHeight(float boatHeight) {
        if (boatHeight != mBoatHeight) {
            mBoatHeight = boatHeight;
            if (mIsMySelf) {
                mPrefs.edit().putFloat("myboat_height", mBoatHeight).apply();
                if (SmartRoutingManager.get().isSRUseBoatDraftHeight()) {
                    SmartRoutingManager.get().resetSmartRouting(null);
                }
                sendChangeHeightBoat();
            }
        }
    }

    public float getBoatLength() {
        return mBoatLength;
    }

    public void setBoatLength(float boatLength) {
        mBoatLength = boatLength;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("myboat_length", mBoatLength).apply();
        }
    }

    public float getBoatBeam() {
        return mBoatBeam;
    }

    /**
     * The beam is stored under a preference key for width, the same key mySelf reads back into
     * mBoatBeam.
     */
    public void setBoatBeam(float boatBeam) {
        mBoatBeam = boatBeam;
        if (mIsMySelf) {
            mPrefs.edit().putFloat("myboat_width", mBoatBeam).apply();
        }
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phone) {
        mPhoneNumber = phone;
        if (mIsMySelf) {
            mPrefs.edit().putString("myboat_phone", mPhoneNumber).apply();
        }
    }

    public String getPropulsion() {
        return mPropulsion;
    }

    public void setPropulsion(String propType) {
        mPropulsion = propType;
        if (mIsMySelf) {
            mPrefs.edit().putString("myboat_propulsiontype", mPropulsion).apply();
        }
    }

    public String getFuelType() {
        return mFuelType;
    }

    public void setFuelType(String fuelType) {
        mFuelType = fuelType;
        if (mIsMySelf) {
            mPrefs.edit().putString("routeexplorer_routeselectedfuel", mFuelType).apply();
        }
    }

    /**
     * Returns a copy, or a fresh empty set, so callers can change the result without touching this
     * user's interests.
     */
    public HashSet<Integer> getInterests() {
        synchronized (mInterests) {
            if (mInterests.size() > 0) {
                return  (HashSet<Integer>)mInterests.clone();
            }
            return new HashSet<Integer>();
        }
    }

    /**
     * Keeps a copy of the given set, so later changes by the caller have no effect here; null or
     * empty input leaves an empty set. The self instance stores the ids as strings in preferences.
     */
    public void setInterests(HashSet<Integer> interests) {
        synchronized (mInterests) {
            if (interests != null && interests.size() > 0) {
                mInterests = (HashSet<Integer>) interests.clone();
            } else {
                mInterests = new HashSet<Integer>();
            }
            if (isMySelf()) {
                mPrefs.edit().putStringSet("self_interests", Utility.getStringSetFromIntSet(mInterests)).apply();
            }
        }
    }

    /**
     * ArrayList.clone is shallow: the list is new but the FriendMessage objects are shared, so
     * status changes on them are seen here.
     */
    public ArrayList<FriendMessage> getMessages() {
        synchronized (mMessages) {
            if (mMessages.size() > 0) {
                return (ArrayList<FriendMessage>)mMessages.clone();
            }
            return new ArrayList<FriendMessage>();
        }
    }

    public Boolean hasMessages() {
        synchronized (mMessages) {
            return (mMessages.size() > 0);
        }
    }

    /**
     * Counts only received messages still marked not read; sent messages are never counted.
     */
    public int notReadMessages() {
        int notReadMessages = 0;
        synchronized (mMessages) {
            for (FriendMessage m : mMessages) {
                if (m.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageNotRead
                                         && m.isReceived()) {
                    notReadMessages++;
                }
            }
        }
        return notReadMessages;
    }

    /**
     * The last element is the newest because addMessage keeps the list sorted by ascending date; 0
     * is returned when there are no messages.
     */
    public Long lastMessageDate() {
        synchronized (mMessages) {
            if (mMessages != null && mMessages.size() > 0) {
                return mMessages.get(mMessages.size()-1).getDate();
            }
        }
        return (long) 0;
    }

    // Returns the index of the first unread received message, or the last index when there is none
    public int firstMessageNotReadIndex() {
        synchronized (mMessages) {
            int index = -1;
            if (mMessages != null && mMessages.size() > 0) {
                for (FriendMessage m : mMessages) {
                    index++;
                    if (m.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageNotRead
                            && m.isReceived() && m.getText().length()>0) {
                        break;
                    }
                }
            }
            return index;
        }
    }

    /**
     * Duplicates are found with indexOf, which relies on FriendMessage.equals. A new message that
     * is not deleted is added and the list re-sorted by date, and null is returned. An existing
     * match is returned so the caller can update it, and a new deleted message is ignored with
     * null.
     */
    public FriendMessage addMessage(FriendMessage message) {
        synchronized (mMessages) {
            int index = mMessages.indexOf(message);
            if (index < 0 && message.getStatus() != FriendMessage.FriendMessageStatus.FriendsMessageDeleted) {
                mMessages.add(message);
                Collections.sort(mMessages, new Comparator<FriendMessage>() {
                    @Override
                    public int compare(FriendMessage m1, FriendMessage m2) {
                        if (m1.getDate() < m2.getDate()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
                return null;
            }
            else {
                if (index >= 0 && index < mMessages.size()) {
                    return mMessages.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Removal also relies on FriendMessage.equals.
     */
    public void deleteMessage(FriendMessage message) {
        synchronized (mMessages) {
            mMessages.remove(message);
        }
    }

    /**
     * Sends one text and waits for the reply. It returns true only when the reply carries no error
     * and yields a message, which is then added to the local list, so a send that succeeds on the
     * server but returns no message still reports false.
     */
    public Boolean sendMessage(String message, String token) {
        JSONObject jsondata = new JSONObject();
        try {
            jsondata.put(FRIENDS_USERSHARE_KEY, getUserName());
            jsondata.put(FriendMessage.FRIENDS_MESSAGE_MESSAGE_KEY, message);
        } catch (JSONException je) {
            Log.i(TAG, "Creating user list array " + je.getMessage());
        }

        JSONObject data = GECServer.get().friendsSynchronousRequest(jsondata, token, "FriendsSendMessage.php");
        if (data != null) {
            String errorcode = data.optString(Friend.FRIENDS_ERROR_KEY);
            if (errorcode == null || errorcode.equals(Friend.FRIENDS_ERROR_NO_ERROR)) {
                FriendMessage msg = FriendMessage.createFriendMessage(mAppContext, data);
                if (msg != null) {
                    addMessage(msg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks each received unread message as read locally, under the list lock, and collects one
     * action per message. A single request then carries all of them, and the broadcast is sent
     * only when at least one message changed.
     */
    public void markAllMessagesAsRead() {
        JSONArray actions = new JSONArray();
        synchronized (mMessages) {
            if (mMessages != null && mMessages.size() > 0) {
                for (FriendMessage m : mMessages) {
                    if (m.getStatus() == FriendMessage.FriendMessageStatus.FriendsMessageNotRead
                            && m.isReceived()) {
                        m.setStatus(FriendMessage.FriendMessageStatus.FriendsMessageRead);
                        JSONObject action = new JSONObject();
                        try {
                            action.put(FriendMessage.FRIENDS_MESSAGE_ID_KEY, m.getMessageID());
                            // The status is sent as its enum ordinal, so reordering the
                            // FriendMessageStatus constants would change the numbers sent to the
                            // server.
                            action.put(FriendMessage.FRIENDS_MESSAGE_ACTION_KEY, m.getStatus().ordinal());
                            actions.put(action);
                        } catch (JSONException je) {
                            Log.i(TAG, "Creating user list array " + je.getMessage());
                        }
                    }
                }
            }
        }
        if (actions.length() > 0) {
            JSONObject jsondata = new JSONObject();
            try {
                jsondata.put(FriendMessage.FRIENDS_MESSAGE_ACTIONS_KEY, actions);
            } catch (JSONException je) {
                Log.d(TAG, "Error while setting json parameters: " + je.getMessage());
            }

            GECServer.get().friendsASynchronousRequest(jsondata, "FriendsSetMessageStatus.php");
            Intent intentUpdateInfoWindow = new Intent("Gec_Event_LSOverlayChanged");
            intentUpdateInfoWindow.putExtra("Username", getUserName());
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intentUpdateInfoWindow);
        }
    }

    public String specialInfoIconName() {
        return mSpecialInfoIconName;
    }
    /**
     * Builds the small inlet shown on a marker for the current icon type: a depth or speed number
     * on a circle, or the user's avatar. The wind type builds no bitmap here. The inlet name is
     * reset first and then describes what was drawn.
     */
    public synchronized Drawable specialInfoIcon() {

        mSpecialInfoIconName = "";

        Bitmap bitmap = null;
        if (FriendsManager.get().getIconType() == FriendsIconType.FriendsIconDepth) {
            String depth;
            float dimension;
            // Depth 1000 is the unknown sentinel; it or data older than two hours, 7200 s, shows a
            // dash.
            if (getDepth() == 1000.0f || getTimeFromLastUpdate() >= 60*60*2 ) {
                depth = "-";
                dimension = 27f;
                mSpecialInfoIconName = "SII_default";
            }
            else {
                String valueAndUM = Utility.depthString(getDepth());
                // Only the text before the first space of the formatted value is drawn. The font
                // size shrinks with its length: one character 23, two characters 15, longer 12, so
                // a value such as 4.5 gets 12.
                depth = valueAndUM.substring(0,valueAndUM.indexOf(" "));
                mSpecialInfoIconName = "SII_number_" + depth;
                if (depth.length() == 1) {
                    dimension = 23f;
                }
                else if (depth.length() == 2) {
                    dimension = 15f;
                }
                else {
                    dimension = 12f;
                }
            }

            bitmap = PictureUtility.writeTextOnDrawable(R.drawable.friendcerchio, depth, 30, Color.BLACK, dimension, 42);
            // The inlet is scaled to 32 dp; at density 3.0 that is 32*3+0.5 = 96.5, giving 96
            // pixels.
            bitmap = PictureUtility.getScaledToSideBitmap(bitmap,(int)(infoInletSize*mScale+0.5f));

        }
        else if (FriendsManager.get().getIconType() == FriendsIconType.FriendsIconSpeed) {
            String speed;
            float dimension;
            // Speed -1 is the unknown sentinel and gets the same dash treatment as unknown depth,
            // as does data older than two hours.
            if (getSpeed() == -1 || getTimeFromLastUpdate() >= 60*60*2 ) {
                speed = "-";
                dimension = 27f;
                mSpecialInfoIconName = "SII_default";
            }
            else {
                String valueAndUM = Utility.speedString(getSpeed());
                speed =  valueAndUM.substring(0,valueAndUM.indexOf(" "));
                mSpecialInfoIconName = "SII_number_" + speed;
                if (speed.length() == 1) {
                    dimension = 23f;
                }
                else if (speed.length() == 2) {
                    dimension = 15f;
                }
                else {
                    dimension = 12f;
                }
            }

            bitmap = PictureUtility.writeTextOnDrawable(R.drawable.friendcerchio,speed,30,Color.BLACK,dimension,42);
            bitmap = PictureUtility.getScaledToSideBitmap(bitmap,(int)(infoInletSize*mScale+0.5f));
        }
        else if (FriendsManager.get().getIconType() == FriendsIconType.FriendsIconAvatar) {
            BitmapDrawable avaDraw = getAvatar();
            Bitmap avatar = avaDraw.getBitmap();
            // The avatar inlet is 26 dp, smaller than the 32 dp number inlets.
            bitmap = PictureUtility.getScaledToSideBitmap(avatar, (int) (avatarInletSize * mScale + 0.5f));
            mSpecialInfoIconName = "SII_Ava_" + getUserName();
        }

        BitmapDrawable bd = null;
        if (bitmap != null) {
            bd = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),bitmap);
        }

        // A marker-size preference that differs from the default rescales by (size + 70) / 100; a
        // stored 50 gives 1.2, so a 96-pixel inlet becomes 115 pixels.
        if (mPrefs.getInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) != MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) {
            bitmap = bd.getBitmap();
            float height = bitmap.getHeight();
            float width = bitmap.getWidth();
            float ratio = (float) ((mPrefs.getInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70) / 100.0);
            bd = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), Bitmap.createScaledBitmap(bitmap, (int) (width * ratio), (int) (height * ratio), true));

        }

        return bd;
    }

    /**
     * Chooses the border picture by priority: highlighted, then self, then lost, then favourite or
     * other. It rotates the picture to the course, or to the heading when no course is known, and
     * scales it to 46 dp. Lost users other than self are drawn unrotated.
     */
    public Drawable borderIcon() {
        Bitmap bitmapBorder = null;
        int borderIconID = -1;
        double angle = 0;

        // The state is read under the instance lock, and the resource decoding and bitmap work run
        // after it is released.
        synchronized (this) {
            if (mCourse != Float.MAX_VALUE) {
                // Angles are in radians here; turns within 0.03 rad, about 1.7 degrees either way,
                // are not drawn, which avoids a rotate and crop for a near-zero course.
                angle = mCourse * Math.PI / 180;
            }
            else if (getHeading() != Float.MAX_VALUE) {
                angle = getHeading() * Math.PI / 180;
            }

            if (getIsHighlighted()) {
                borderIconID = R.drawable.friendsfavoriteavatarhighlight;
                if (isLost()) {
                    angle = 0;
                }
            }
            else if (mIsMySelf) {
                borderIconID = R.drawable.friendsotheravatar;
            }
            else if (isLost()) {
                borderIconID = R.drawable.friendsfavoriteavatarlost;
                angle = 0;
            }
            else {
                borderIconID = ((mIsFavorite) ? R.drawable.friendsfavoriteavatar : R.drawable.friendsotheravatar);
            }
        }
        if (borderIconID > -1) {
            bitmapBorder = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), borderIconID);

            if (angle > 0.03 || angle < -0.03) {
                float height = bitmapBorder.getHeight();
                bitmapBorder = PictureUtility.rotateBitmap(bitmapBorder, (float)(angle*180/Math.PI));
                // Rotation enlarges the bounding box, so the result is cropped back to a square of
                // the original height before scaling.
                bitmapBorder = PictureUtility.getCroppedToSquareBitmap(bitmapBorder, (int) height);
            }

            bitmapBorder = PictureUtility.getScaledToSideBitmap(bitmapBorder,(int)(borderIconSize*mScale+0.5f));

            return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),bitmapBorder);
        }
        else {
            return null;
        }
    }

    /**
     * Stacks the avatar on the border icon and insets it so it sits centred. With a 92-pixel
     * border at density 2.0 and a 52-pixel avatar, both insets are (92 - 52) / 2 = 20.
     */
    public synchronized Drawable menuIcon() {
        Drawable icon = null;

        Drawable borderDraw = borderIcon();
        BitmapDrawable avaDraw = getAvatar();
        if (borderDraw != null && avaDraw != null) {
            Bitmap avatar = avaDraw.getBitmap();
            // Unlike the other sizes, this one is truncated without adding 0.5.
            avatar = PictureUtility.getScaledToSideBitmap(avatar, (int) (avatarInletSize * mScale));
            Drawable[] layers = new Drawable[2];
            layers[0] = borderDraw;
            layers[1] = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), avatar);
            icon = new LayerDrawable(layers);
            float x = (((LayerDrawable) icon).getIntrinsicWidth() - avatarInletSize * mScale) / 2.0f;
            float y = ((LayerDrawable) icon).getIntrinsicHeight() - avatarInletSize * mScale;

            y /= 2.0f;
            ((LayerDrawable) icon).setLayerInset(1, (int) (x + 0.5f), (int) (y + 0.5f), (int) (x + 0.5f), (int) (y + 0.5f));
        }
        return icon;
    }

    @Override
    public MapObject.MapObjectType markerType() {
        return MapObject.MapObjectType.FriendObject;
    }

    @Override
    public String objectKey() {
        return mUserName;
    }

    /**
     * Synchronized with newGPSPosition, so a distance is always computed from a latitude and
     * longitude written together.
     */
    @Override
    public synchronized void updatePosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public void updateSpeed(float speed) {
        mSpeed = speed;
    }

    @Override
    public void updateCourse(float course) {
        mCourse = course;
    }

    /**
     * When the anchor alarm is in slave mode, a known heading is also passed to the external data
     * manager as the current heading, stamped with the present time.
     */
    public void updateHeadingTrue(float heading) {
        mHeadingTrue = heading;

        if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
            if (mHeadingTrue != Float.MAX_VALUE) {
                ExternalDataManager.get(mAppContext).refreshHeadingData(new Date(), mHeadingTrue, Float.MAX_VALUE, 1.0);
            }
        }
    }

    public void updateHeadingMagnetic(float heading) {
        mHeadingMagnetic = heading;
    }

    /**
     * Distance and bearing run from the given fix to this user's stored position; a null fix
     * leaves both values as they were.
     */
    @Override
    synchronized public void newGPSPosition(Location location) {
        if (location != null) {
            Location here = new Location("GecApp");
            here.setLatitude(mLatitude);
            here.setLongitude(mLongitude);

            mDistanceFromGPS = location.distanceTo(here);
            mBearingFromGPS = location.bearingTo(here);
        }
    }

    public void updateTime(Long time) {
        mLastUpdate = time;
    }

    /**
     * Returns seconds: for mLastUpdate equal to now minus 90, the result is 90. With mLastUpdate
     * still 0, the result is the whole time since the epoch.
     */
    public Long getTimeFromLastUpdate() {
        return  new Date().getTime()/1000 - mLastUpdate;
    }

    public boolean needLabel() {
        return FriendsManager.get().getIconType() == FriendsIconType.FriendsIconWind;
    }

    public boolean needFlashing() {
        return getIsHighlighted();
    }

    public int labelColor() {
        return targetColor();
    }

    /**
     * Same priority as the border icon: highlight, then self, then lost, then favourite, then the
     * normal friend colour. The self colour is magenta only in the AquaMap app type.
     */
    public int targetColor() {
        if (getIsHighlighted()) {
            return mAppContext.getResources().getColor(R.color.ls_friend_highlight_color,null);
        }
        else {
            if (mIsMySelf) {
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                    return Color.MAGENTA;
                }
                else {
                    return mAppContext.getResources().getColor(R.color.ls_friend_friend_color,null);
                }
            }
            else if (isLost()) {
                return mAppContext.getResources().getColor(R.color.ls_friend_lost_color,null);
            }
            else {
                if (getIsFavorite()) {
                    return mAppContext.getResources().getColor(R.color.re_master_color,null);
                }
                else {
                    return mAppContext.getResources().getColor(R.color.ls_friend_friend_color,null);
                }
            }
        }
    }

    /**
     * Semi-transparent versions of the same choices; self and ordinary friends use the terra
     * colour in any app type other than AquaMap.
     */
    public int targetColorTransp() {
        if (getIsHighlighted()) {
            return mAppContext.getResources().getColor(R.color.ls_friend_highlight_color_trasp,null);
        }
        else {
            if (mIsMySelf) {
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap"))  {
                    return mAppContext.getResources().getColor(R.color.ls_friend_magenta_color_transp,null);
                }
                else {
                    return mAppContext.getResources().getColor(R.color.ls_friend_friend_terra_color_transp,null);
                }
            }
            else if (isLost()) {
                return mAppContext.getResources().getColor(R.color.ls_friend_lost_color_transp,null);
            }
            else {
                if (getIsFavorite()) {
                    return mAppContext.getResources().getColor(R.color.re_master_color_transp,null);
                }
                else {
                    if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                        return mAppContext.getResources().getColor(R.color.ls_friend_friend_color_transp,null);
                    }
                    else {
                        return mAppContext.getResources().getColor(R.color.ls_friend_friend_terra_color_transp,null);
                    }
                }
            }
        }
    }

    @Override
    public String realIconName() {
        return mIconName;
    }

    /**
     * Builds the full marker: the border picture chosen and rotated as in borderIcon but with the
     * angle in degrees, scaled to 46 dp. For the wind icon type a wind inlet is combined on top.
     * The name built alongside, such as LS_id_45_w_12_270, records each input used.
     */
    @Override
    public Drawable realIcon() {
        int realIconId = -1;
        float angle = 0;
        mIconName = "";

        synchronized (this) {
            if (mCourse != Float.MAX_VALUE) {
                angle = mCourse;
            }
            else if (getHeading() != Float.MAX_VALUE) {
                angle = getHeading();
            }

            if (getIsHighlighted()) {
                realIconId = R.drawable.friendsfavoriteavatarhighlight;
                if (isLost()) {
                    angle = 0;
                }
            }
            else if (mIsMySelf) {
                realIconId = R.drawable.friendsotheravatar;
            }
            else if (isLost()) {
                realIconId = R.drawable.friendsfavoriteavatarlost;
                angle = 0;
            }
            else {
                realIconId = ((mIsFavorite) ? R.drawable.friendsfavoriteavatar : R.drawable.friendsotheravatar);
            }
        }

        Drawable realIcon = null;
        if (realIconId > -1) {
            mIconName = "LS_" + realIconId;
            Bitmap bitmapBorder = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), realIconId);
            // Angles within 3 degrees either way are drawn unrotated and left out of the icon
            // name.
            if (angle > 3 || angle < -3) {
                float height = bitmapBorder.getHeight();
                mIconName = "LS_" + realIconId + "_" + (int)angle;
                bitmapBorder = PictureUtility.rotateBitmap(bitmapBorder, angle);
                bitmapBorder = PictureUtility.getCroppedToSquareBitmap(bitmapBorder, (int) height);
            }
            // A failed rotation or crop returns null here, before the size preference below is
            // applied.
            if (bitmapBorder == null) {
                return null;
            }
            bitmapBorder = PictureUtility.getScaledToSideBitmap(bitmapBorder,(int)(borderIconSize*mScale+0.5f));
            if (FriendsManager.get().getIconType() == FriendsIconType.FriendsIconWind) {

                Bitmap windBitmap = null;
                // The wind is drawn only when speed and direction are known, the wind is true
                // rather than apparent, the direction is north-based rather than a relative angle,
                // and the data is less than two hours old. Any other case shows a dash and the
                // _w_def suffix.
                if (getWindSpeed() == -1 || getWindDir() == Float.MAX_VALUE || mWindIsApparent || mWindDirIsAngle || getTimeFromLastUpdate() >= 60*60*2 ) {
                    windBitmap = PictureUtility.writeTextOnDrawable(R.drawable.friendcerchio, "-", 30, Color.BLACK, 27, 43);
                    mIconName += "_w_def";
                }
                else {
                    String valueAndUM, windSpeed;
                    valueAndUM = Utility.speedString(getWindSpeed());
                    windSpeed = valueAndUM.substring(0,valueAndUM.indexOf(" "));
                    float windDir = getWindDir();
                    float dimension;
                    if (windSpeed.length() == 1) {
                        dimension = 23f;
                    }
                    else if (windSpeed.length() == 2) {
                        dimension = 15f;
                    }
                    else {
                        dimension = 12f;
                    }
                    windBitmap = PictureUtility.writeTextOnDrawable(R.drawable.friendcerchiowind, windSpeed, 30, Color.BLACK, dimension, 45);
                    // The wind circle is rotated by the wind direction in degrees, with the same
                    // 3-degree dead zone and crop back to the original height as the border.
                    if (windDir > 3 || windDir < -3) {
                        int height = windBitmap.getHeight();
                        windBitmap = PictureUtility.rotateBitmap(windBitmap, windDir);
                        windBitmap = PictureUtility.getCroppedToSquareBitmap(windBitmap, height);
                    }
                    mIconName += "_w_" + windSpeed + "_" + (int)windDir;
                }

                if (bitmapBorder != null && windBitmap != null) {
                    windBitmap = PictureUtility.getScaledToSideBitmap(windBitmap, (int) (infoInletSize * mScale));

                    realIcon = PictureUtility.getDrawableByCombiningWithDrawable(new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bitmapBorder),
                                                                                 new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), windBitmap));
                }
            }
            else {
                realIcon = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(),bitmapBorder);
            }
        }

        // The combined wind drawable may not be a BitmapDrawable, and then the cast throws
        // ClassCastException. The catch draws the drawable into a new ARGB bitmap of its intrinsic
        // size, which is then scaled by the same (size + 70) / 100 ratio as specialInfoIcon.
        if (mPrefs.getInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) != MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) {
            Bitmap bitmap;
            try {
                bitmap = ((BitmapDrawable) realIcon).getBitmap();
            } catch (OutOfMemoryError | Exception e) {
                bitmap = Bitmap.createBitmap(realIcon.getIntrinsicWidth(), realIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                realIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                realIcon.draw(canvas);
            }
            float height = bitmap.getHeight();
            float width = bitmap.getWidth();
            float ratio = (float) ((mPrefs.getInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70) / 100.0);
            realIcon = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), Bitmap.createScaledBitmap(bitmap, (int) (width * ratio), (int) (height * ratio), true));

        }

        return realIcon;
    }

    private void sendChangeHeightBoat() {
        Intent intent = new Intent("Gec_boatHEIGHT_changed");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Alpha values out of 255. Highlighted 255, self and favourites 229, lost 178, others 204.
     * Favourite is tested before lost, so a lost favourite stays at 229.
     */
    public int iconOpacity() {

        if (getIsHighlighted()) {
            return 255;
        }
        else if (mIsMySelf) {
            return 229;
        }
        else if (mIsFavorite) {
            return 229;
        }
        else if (isLost()) {
            return 178;
        }
        return 204;
    }

    /**
     * Zoom level at which the name is shown; self needs 18, ordinary friends 16, and highlighted
     * users and favourites appear from 14.
     */
    public int zoomLevelForNames() {
        if (getIsHighlighted()) {
            return 14;
        }
        else if (mIsMySelf) {
            return 18;
        }
        else if (mIsFavorite) {
            return 14;
        }
        return 16;
    }

    /**
     * Prefers the true heading and falls back to the magnetic one; Float.MAX_VALUE means neither
     * is known.
     */
    public float getHeading() {
        if (mHeadingTrue != Float.MAX_VALUE) {
            return mHeadingTrue;
        }
        else if (mHeadingMagnetic != Float.MAX_VALUE) {
            return mHeadingMagnetic;
        }
        return Float.MAX_VALUE;
    }

    public float getCourse() {
        return mCourse;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Returns null when either coordinate holds the -9999 sentinel or the pair fails the
     * coordinate check, so callers must handle a missing position.
     */
    public myGeoPoint getPosition() {
        if (mLatitude != -9999.0 && mLongitude != -9999.0 && myGeometryMath.areValidCoordinates(mLatitude,mLongitude)) {
            return new myGeoPoint(mLatitude,mLongitude);
        }
        return null;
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

    /**
     * A user is lost after more than 86400 s, one day, without a report; a user with time 0 is
     * always lost.
     */
    public boolean isLost() {
        return (getTimeFromLastUpdate() > 60*60*24);
    }

    /**
     * Uses boat name and captain joined by a dash when both are set, otherwise whichever is set,
     * otherwise the user name; NameComparator sorts on this text.
     */
    public String getNameMarker() {

        if (mBoatName.length() > 0 && mCaptainName.length() > 0) {
            return mBoatName + " - " + mCaptainName;
        }
        else if (mBoatName.length() > 0) {
            return mBoatName;
        }
        else if (mCaptainName.length() > 0) {
            return mCaptainName;
        }
        return mUserName;
    }

    /**
     * Prefers the boat name alone, then the captain, then the user name, giving a shorter label
     * than getNameMarker.
     */
    public String labelString() {
        if (mBoatName.length() > 0) {
            return mBoatName;
        }
        else if (mCaptainName.length() > 0) {
            return mCaptainName;
        }
        return mUserName;
    }

    public String getDescriptionMarker() {
        String sog = "";

        // Speed and course are added only for a speed above zero, so both the -1 sentinel and a
        // stopped boat show just the update age.
        if (mSpeed > 0) {
            sog = "Sog:" + Utility.speedString(mSpeed) + " Cog:" + Utility.directionString(getCourse(),false) + " | ";
        }

        return sog + updateString();
    }

    /**
     * Builds the stored form of this user. Values still at their sentinels are left out, most
     * numbers are written as strings, and interests and messages are flattened into single strings
     * that fromJSONString splits again. On a JSONException the partly filled object is still
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put(FRIENDS_USER_KEY, mUserName);
            if (mAvatarBase64 != null) {
                jsonobj.put(FRIENDS_MYBOAT_ICON_KEY, mAvatarBase64);
            }
            if (mCaptainName != null && !mCaptainName.equalsIgnoreCase("")) {
                jsonobj.put(FRIENDS_MYBOAT_NAME_KEY, mCaptainName);
            }
            if (mBoatName != null && !mBoatName.equalsIgnoreCase("")) {
                jsonobj.put(FRIENDS_MYBOAT_BOATNAME_KEY, mBoatName);
            }
            if (mPhoneNumber != null && !mPhoneNumber.equalsIgnoreCase("")) {
                jsonobj.put(FRIENDS_MYBOAT_PHONE_KEY, mPhoneNumber);
            }
            if (mMmsi != 0) {
                jsonobj.put(FRIENDS_MYBOAT_MMS_KEY, String.valueOf(mMmsi));
            }
            if (mBoatDraft > 0) {
                jsonobj.put(FRIENDS_MYBOAT_DRAFT_KEY, String.valueOf(mBoatDraft));
            }
            if (mBoatHeight > 0) {
                jsonobj.put(FRIENDS_MYBOAT_HEIGHT_KEY, String.valueOf(mBoatHeight));
            }
            if (mBoatLength > 0) {
                jsonobj.put(FRIENDS_MYBOAT_LENGTH_KEY, String.valueOf(mBoatLength));
            }
            if (mBoatBeam > 0) {
                jsonobj.put(FRIENDS_MYBOAT_BEAM_KEY, String.valueOf(mBoatBeam));
            }
            jsonobj.put("is_favorite", mIsFavorite);

            if (mLatitude != -9999.0 && mLongitude != -9999.0) {
                jsonobj.put(FRIENDS_LAT_KEY, mLatitude);
                jsonobj.put(FRIENDS_LON_KEY, mLongitude);
            }

            if (mSpeed != -1.0f) {
                jsonobj.put(FRIENDS_SPEED_KEY, String.valueOf(mSpeed));
            }

            if (mCourse != Float.MAX_VALUE) {
                jsonobj.put("course", String.valueOf(mCourse));
            }

            if (mAltitude != -1000.0f) {
                jsonobj.put(FRIENDS_ALTITUDE_KEY, String.valueOf(mAltitude));
            }

            if (mHeadingTrue != Float.MAX_VALUE) {
                jsonobj.put(FRIENDS_HEADING_KEY, String.valueOf(mHeadingTrue));
            }

            if (mHeadingMagnetic != Float.MAX_VALUE) {
                jsonobj.put("heading_mag", String.valueOf(mHeadingMagnetic));
            }

            if (mDepth != 1000.0f) {
                jsonobj.put(FRIENDS_DEPTH_KEY, String.valueOf(mDepth));
            }

            if (mWindDir != Float.MAX_VALUE) {
                jsonobj.put(FRIENDS_WDIR_KEY, String.valueOf(mWindDir));
            }

            // The wind flags are written inverted: 1 means true wind and north-based direction, 0
            // means apparent wind and a relative angle.
            String wtype = "1";
            if (mWindIsApparent) {
                wtype = "0";
            }
            jsonobj.put(FRIENDS_WDIR_TRUE_KEY, wtype);

            wtype = "1";
            if (mWindDirIsAngle) {
                wtype = "0";
            }
            jsonobj.put(FRIENDS_WDIR_NORTH_KEY, wtype);

            if (mWindSpeed != -1.0f) {
                jsonobj.put(FRIENDS_WSPEED_KEY, String.valueOf(mWindSpeed));
            }

            if (mLastUpdate > 0) {
                jsonobj.put("last_update", String.valueOf(mLastUpdate));
            }

            wtype = "0";
            if (mHasPublicFolder) {
                wtype = "1";
            }
            jsonobj.put(FRIENDS_PUBLIC_FOLDER_KEY, String.valueOf(wtype));

            synchronized (mInterests) {
                if (mInterests.size() > 0) {
                    // HashSet.toString gives text such as [1, 5], which fromJSONString strips of
                    // brackets and spaces before splitting on commas.
                    jsonobj.putOpt(FRIENDS_MYBOAT_INTERESTS_KEY, mInterests.toString());
                }
            }

            synchronized (mMessages) {
                ArrayList<String> list = new ArrayList<String>();
                if (mMessages.size() > 0) {
                    for (FriendMessage m : mMessages) {
                        JSONObject jmessage = m.toJSONObject();
                        if (jmessage != null) {
                            list.add(jmessage.toString());
                        }
                    }
                    // Each message becomes its own JSON text, and ArrayList.toString joins them as
                    // [{...}, {...}]; fromJSONString depends on that exact comma-and-space
                    // separator.
                    jsonobj.putOpt(FRIENDS_MESSAGES_KEY, list.toString());
                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jsonobj;
    }

    /**
     * Rebuilds a user from the text toJSONObject produces. Values are assigned to fields directly,
     * so nothing is written to preferences, and the result is never the self instance. A
     * JSONException is printed and the partly filled friend, or null, is returned.
     */
    static public Friend fromJSONString(String jsonstring, Context ctx) {
        Friend friend = null;
        try {
            JSONObject jsonobj = new JSONObject(jsonstring);

            if (jsonobj.has(FRIENDS_USER_KEY)) {
                String user = jsonobj.getString(FRIENDS_USER_KEY);
                friend = new Friend(user, ctx);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_ICON_KEY)) {
                friend.setAvatarBase64(jsonobj.getString(FRIENDS_MYBOAT_ICON_KEY));
            }

            if (jsonobj.has(FRIENDS_MYBOAT_NAME_KEY)) {
                friend.mCaptainName = jsonobj.getString(FRIENDS_MYBOAT_NAME_KEY);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_BOATNAME_KEY)) {
                friend.mBoatName = jsonobj.getString(FRIENDS_MYBOAT_BOATNAME_KEY);
            }
           if (jsonobj.has(FRIENDS_MYBOAT_PHONE_KEY)) {
                friend.mPhoneNumber = jsonobj.getString(FRIENDS_MYBOAT_PHONE_KEY);
           }
            if (jsonobj.has(FRIENDS_MYBOAT_MMS_KEY)) {
                // org.json converts numeric strings when reading numbers, so the sizes, speed and
                // angles written as strings by toJSONObject read back as numbers.
                friend.mMmsi = jsonobj.getInt(FRIENDS_MYBOAT_MMS_KEY);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_DRAFT_KEY)) {
                friend.mBoatDraft = (float)jsonobj.getDouble(FRIENDS_MYBOAT_DRAFT_KEY);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_HEIGHT_KEY)) {
                friend.mBoatHeight = (float)jsonobj.getDouble(FRIENDS_MYBOAT_HEIGHT_KEY);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_LENGTH_KEY)) {
                friend.mBoatLength = (float)jsonobj.getDouble(FRIENDS_MYBOAT_LENGTH_KEY);
            }
            if (jsonobj.has(FRIENDS_MYBOAT_BEAM_KEY)) {
                friend.mBoatBeam = (float)jsonobj.getDouble(FRIENDS_MYBOAT_BEAM_KEY);
            }
            if (jsonobj.has("is_favorite")) {
                friend.mIsFavorite = jsonobj.getBoolean("is_favorite");
            }
            if (jsonobj.has(FRIENDS_LAT_KEY) && jsonobj.has(FRIENDS_LON_KEY)) {
                friend.mLatitude = jsonobj.getDouble(FRIENDS_LAT_KEY);
                friend.mLongitude = jsonobj.getDouble(FRIENDS_LON_KEY);
            }
            if (jsonobj.has(FRIENDS_SPEED_KEY)) {
                friend.mSpeed = (float)jsonobj.getDouble(FRIENDS_SPEED_KEY);
            }
            if (jsonobj.has("course")) {
                friend.mCourse = (float)jsonobj.getDouble("course");
            }
            if (jsonobj.has(FRIENDS_ALTITUDE_KEY)) {
                friend.mAltitude = (float)jsonobj.getDouble(FRIENDS_ALTITUDE_KEY);
            }
            if (jsonobj.has(FRIENDS_HEADING_KEY)) {
                friend.mHeadingTrue = (float)jsonobj.getDouble(FRIENDS_HEADING_KEY);
            }
            if (jsonobj.has("heading_mag")) {
                friend.mHeadingMagnetic = (float)jsonobj.getDouble("heading_mag");
            }
            if (jsonobj.has(FRIENDS_DEPTH_KEY)) {
                friend.mDepth = (float)jsonobj.getDouble(FRIENDS_DEPTH_KEY);
            }
            if (jsonobj.has(FRIENDS_WDIR_KEY)) {
                friend.mWindDir = (float)jsonobj.getDouble(FRIENDS_WDIR_KEY);
            }
            if (jsonobj.has(FRIENDS_WDIR_TRUE_KEY)) {
                // A missing or non-1 value for the flag reads as apparent wind, matching the
                // inverted encoding used when writing.
                friend.mWindIsApparent = !jsonobj.optString(FRIENDS_WDIR_TRUE_KEY,"1").equals("1");
            }
            if (jsonobj.has(FRIENDS_WDIR_NORTH_KEY)) {
                friend.mWindDirIsAngle = !jsonobj.optString(FRIENDS_WDIR_NORTH_KEY,"1").equals("1");
            }
            if (jsonobj.has(FRIENDS_WSPEED_KEY)) {
                friend.mWindSpeed = (float)jsonobj.getDouble(FRIENDS_WSPEED_KEY);
            }
            if (jsonobj.has("last_update")) {
                friend.mLastUpdate = jsonobj.getLong("last_update");
            }

            if (jsonobj.has(FRIENDS_PUBLIC_FOLDER_KEY)) {
                friend.mHasPublicFolder = jsonobj.optString(FRIENDS_PUBLIC_FOLDER_KEY,"0").equals("1");
            }
            HashSet<Integer> interests = new HashSet<Integer>();
            if (jsonobj.has(FRIENDS_MYBOAT_INTERESTS_KEY)) {
                String stringSQ = (String) jsonobj.get(FRIENDS_MYBOAT_INTERESTS_KEY);
                // Example: [1, 5] becomes 1,5 and then the set {1, 5}; tokens that are not
                // integers, including the empty token from an empty list, are skipped.
                stringSQ = stringSQ.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s","");

                String[] tokens = stringSQ.split(",");
                for (int i = 0; i < tokens.length; i++) {
                    try {
                        interests.add(Integer.parseInt(tokens[i]));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            friend.mInterests = interests;

            ArrayList<FriendMessage> messages = new ArrayList<FriendMessage>();
            if (jsonobj.has(FRIENDS_MESSAGES_KEY)) {
                String messagesStr = (String) jsonobj.get(FRIENDS_MESSAGES_KEY);
                // Example: [{a}, {b}] loses its brackets, becomes {a};!; {b}, and splits into {a}
                // and  {b}; each piece that FriendMessage cannot parse is dropped.
                messagesStr = messagesStr.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\}, \\{", "\\};!; \\{");

                String[] tokensMessages = messagesStr.split(";!;");
                for (String sMessage : tokensMessages) {
                    FriendMessage message = FriendMessage.fromJSONString(mAppContext, sMessage);
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
            friend.mMessages = messages;

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return friend;
    }

    /**
     * Applies a position report. Every value except the position, if missing from the report, goes
     * back to its sentinel, so stale depth or wind does not linger. The position changes only when
     * both latitude and longitude are present. The course is read from the dir key here, not the
     * course key used in stored JSON.
     */
    public void updateFromJSON(JSONObject jsonData) {
        try {
            if (jsonData.has(FRIENDS_LAT_KEY) && jsonData.has(FRIENDS_LON_KEY)) {
                // Coordinates are written without the instance lock that updatePosition takes.
                mLatitude = jsonData.getDouble(FRIENDS_LAT_KEY);
                mLongitude = jsonData.getDouble(FRIENDS_LON_KEY);
            }
            if (jsonData.has(FRIENDS_SPEED_KEY)) {
                updateSpeed((float) jsonData.optDouble(FRIENDS_SPEED_KEY, -1.0));
            }
            else {
                updateSpeed(-1.0f);
            }

            if (jsonData.has(FRIENDS_DIR_KEY)) {
                updateCourse((float) jsonData.optDouble(FRIENDS_DIR_KEY, Float.MAX_VALUE));
            }
            else {
                updateCourse(Float.MAX_VALUE);
            }

            if (jsonData.has(FRIENDS_ALTITUDE_KEY)) {
                mAltitude = (float) jsonData.optDouble(FRIENDS_ALTITUDE_KEY, -1000.0);
            }
            else {
                mAltitude = -1000.0f;
            }

            if (jsonData.has(FRIENDS_HEADING_KEY)) {
                // Going through updateHeadingTrue lets a known heading reach the external data
                // manager in anchor slave mode.
                updateHeadingTrue((float) jsonData.optDouble(FRIENDS_HEADING_KEY, Float.MAX_VALUE));
            }
            else {
                updateHeadingTrue(Float.MAX_VALUE);
            }

            if (jsonData.has(FRIENDS_DEPTH_KEY)) {
                mDepth = (float) jsonData.optDouble(FRIENDS_DEPTH_KEY, 1000.0);
            }
            else {
                mDepth = 1000.0f;
            }

            // With an active anchor alarm in slave mode, a known depth is passed on to the
            // external data manager.
            if (AnchorAlarmManager.get().anchorActive() && AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                if (mDepth != 1000.0f) {
                    ExternalDataManager.get(mAppContext).refreshDepthData(mDepth);
                }
            }

            if (jsonData.has(FRIENDS_WDIR_KEY)) {
                mWindDir = (float) jsonData.optDouble(FRIENDS_WDIR_KEY, Float.MAX_VALUE);
            }
            else {
                mWindDir = Float.MAX_VALUE;
            }

            if (jsonData.has(FRIENDS_WDIR_TRUE_KEY)) {
                mWindIsApparent = !jsonData.optString(FRIENDS_WDIR_TRUE_KEY,"1").equals("1");
            }
            else {
                mWindIsApparent = false;
            }

            if (jsonData.has(FRIENDS_WDIR_NORTH_KEY)) {
                mWindDirIsAngle = !jsonData.optString(FRIENDS_WDIR_NORTH_KEY,"1").equals("1");
            }
            else {
                mWindDirIsAngle = false;
            }

            if (jsonData.has(FRIENDS_WSPEED_KEY)) {
                mWindSpeed = (float) jsonData.optDouble(FRIENDS_WSPEED_KEY, -1.0);
            }
            else {
                mWindSpeed = -1.0f;
            }

            // In the same anchor state, a known wind speed passes the wind, with its apparent and
            // angle flags, to the external data manager.
            if (AnchorAlarmManager.get().anchorActive() && AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                if (mWindSpeed != -1.0f) {
                    ExternalDataManager.get(mAppContext).refreshWindData(mWindIsApparent, mWindDirIsAngle, mWindSpeed, mWindDir);
                }
            }

            if (jsonData.has(FRIENDS_PUBLIC_FOLDER_KEY)) {
                mHasPublicFolder = jsonData.optString(FRIENDS_PUBLIC_FOLDER_KEY,"0").equals("1");
            }
            else {
                mHasPublicFolder = false;
            }
        } catch (JSONException je) {
            Log.d(TAG, "Error while updating data from JSON: " + je.getMessage());
        }
    }

    private Drawable writeTextOnDrawable(int drawableId, String text, float sizeText, int color, float x, float y) {

        Bitmap bitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(color);
        paintText.setTextSize(sizeText * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
        paintText.setFakeBoldText(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, x, y, paintText);

        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bitmap);
    }

    public float lineWidth() {
        return 2.0f;
    }

    public boolean showHeadingLine() {
        return false;
    }

    /**
     * Orders by ascending distance from the last GPS fix; users never measured keep the -1
     * sentinel and so sort before every measured one.
     */
    public static class DistanceComparator implements Comparator<Friend> {
        @Override
        public int compare(Friend l1, Friend l2) {

            if (l1.getDistanceFromGPS() < l2.getDistanceFromGPS()) {
                return -1;
            }
            else if (l1.getDistanceFromGPS() > l2.getDistanceFromGPS()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Compares the marker names ignoring case, so a boat named alpha sorts before one named Bravo.
     */
    public static class NameComparator implements Comparator<Friend> {
        @Override
        public int compare(Friend l1, Friend l2) {
            return (l1.getNameMarker().compareToIgnoreCase(l2.getNameMarker()));
        }
    }



}
