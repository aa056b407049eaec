/*
 * Keeps the live state of one AIS target, keyed by MMSI, and derives what the map shows for it.
 * Incoming values arrive through the update methods, which store them against "unknown" sentinels
 * and stamp mLastUpdate. Position updates and new own-ship fixes both run updateTargetInfo, which
 * derives distance, bearing and CPA/TCPA and sets the collision flag; position updates then notify
 * AISManager. The GCTargetObject methods turn that state into a label, a colour and a rotated,
 * tinted, scaled icon. A static friends list shared by every instance is loaded lazily from
 * SharedPreferences, read at construction and rewritten whenever setIsFriends changes membership.
 */
package com.ixvimex.NMEA;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCTargetObject;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AISTarget implements GCTargetObject {

    private final static String TAG = "AISTarget";

    /**
     * Cache key of the last icon built by realIcon, encoding resource, rotation and tint suffix;
     * it stays null until realIcon first runs.
     */
    private String mIconName = null;

    /**
     * Latest own-ship fix from newGPSPosition; while it is null, updateTargetInfo computes no
     * distance, bearing or CPA.
     */
    Location gpsPos = null;

    AISManager mAISMAnager;

    /**
     * Size class derived from the ship type code by boatDimension; it picks the icon variant and
     * the hull allowance subtracted in calculateCPA.
     */
    public enum BoatDimension {
        UnknownBoat,
        SmallBoat,
        NormalBoat,
        BigBoat,
    }

    /**
     * Kind of AIS station, persisted in the friends list as the integers given by
     * mapClassTypeToInt.
     */
    public enum ClassType {
        CLASS_UNKNOWN,
        CLASS_A,
        CLASS_B,
        CLASS_SART,
        CLASS_MOB,
        CLASS_EPIRB,
        CLASS_ATON,
    }

    /**
     * Decodes a stored integer back to a ClassType; any value outside 0 to 6 yields CLASS_UNKNOWN,
     * so an unexpected stored number still loads.
     */
    static public ClassType mapIntToClassType(int classTypeInt) {
        ClassType ct = ClassType.CLASS_UNKNOWN;
        switch (classTypeInt) {
            case 0:
                ct = ClassType.CLASS_UNKNOWN;
                break;
            case 1:
                ct = ClassType.CLASS_A;
                break;
            case 2:
                ct = ClassType.CLASS_B;
                break;
            case 3:
                ct = ClassType.CLASS_SART;
                break;
            case 4:
                ct = ClassType.CLASS_MOB;
                break;
            case 5:
                ct = ClassType.CLASS_EPIRB;
                break;
            case 6:
                ct = ClassType.CLASS_ATON;
                break;
        }
        return ct;
    }

    /**
     * Inverse of mapIntToClassType, and the two switches must keep the same pairs or saved friends
     * come back with the wrong class; e.g. CLASS_B is written as 2 and read back from 2.
     */
    static public int mapClassTypeToInt(ClassType ct) {
        int out = 0;
        switch (ct) {
            case CLASS_UNKNOWN:
                out = 0;
                break;
            case CLASS_A:
                out = 1;
                break;
            case CLASS_B:
                out = 2;
                break;
            case CLASS_SART:
                out = 3;
                break;
            case CLASS_MOB:
                out = 4;
                break;
            case CLASS_EPIRB:
                out = 5;
                break;
            case CLASS_ATON:
                out = 6;
                break;
        }
        return out;
    }

    /**
     * Identity of this target: objectKey, the friends list and the FriendsManager lookup all use
     * it.
     */
    int mMmsi;

    private String mShipName;
    String mShipType;
    int mShipTypeCode;
    String mCallSign;
    /**
     * Length used as metres; 0 or less means unknown and makes realIcon and calculateCPA fall back
     * to boatDimension.
     */
    int mShipLength;

    /**
     * Set from the stored friends list or by setIsFriends; getIsFriend also counts favourite
     * FriendsManager contacts.
     */
    private boolean mIsFriend;
    /**
     * Tracked is the same as highlighted and drives the alert colour, the label and the heading
     * line.
     */
    private boolean mIsTracked;
    ClassType mClassType;
    /**
     * Both start at -9999, outside any valid coordinate, until the first position update.
     */
    private double mLatitude;
    private double mLongitude;
    private float mSpeed;
    /**
     * Float.MAX_VALUE marks an unknown course or heading; getHeading and realIcon test for it.
     */
    private float mCourse;
    private float mHeadingTrue;
    private float mHeadingMagnetic;
    String mNavStatusDescription;
    /**
     * Time of the last accepted update; it starts at the epoch, so a new target counts as long
     * silent in isLost.
     */
    Date mLastUpdate;

    /**
     * Stays -1 until an update runs with an own-ship fix and a target that is not lost.
     */
    private double mDistanceFromGPS; // from GPS position
    private double mBearingFromGPS; // Bearing from GPS position
    /**
     * Closest approach in metres and the seconds until it; both are reset to Float.MAX_VALUE,
     * meaning unknown, on every updateTargetInfo.
     */
    double mCpa;
    double mTcpa;
    /**
     * Previous collision state, kept so updateTargetInfo can fire the alarm only on a
     * false-to-true change.
     */
    boolean mIsColliding;

    Context mAppContext;
    SharedPreferences mPrefs;

    /**
     * FriendsManager entry with this MMSI, looked up once at construction; when null, the name and
     * favourite checks fall back to AIS data.
     */
    private Friend mConnectedFriend;

    /* The static MMSI db saves data of AIS Friends */
    static ArrayList<AISTargetInfo> sMmsiDBFriends;

    // info saved to a DB
    public class AISTargetInfo {
        /**
         * -1 means "no entry"; callers of getDBFriendsInfo compare it with the MMSI to tell a hit
         * from this default.
         */
        int mmssi;
        String shipName;
        String shipType;
        int shipTypeCode;
        String callSign;
        int length;
        ClassType classType;

        /**
         * These defaults are what getDBFriendsInfo returns when an MMSI is not in the friends
         * list.
         */
        public AISTargetInfo() {
            mmssi = -1;
            shipName = "";
            shipType = "";
            shipTypeCode = 0;
            callSign = "";
            length = -1;
            classType = ClassType.CLASS_UNKNOWN;
        }

        /**
         * Serialises one friend for storeDBFriends; numbers are written as strings except
         * classType, and restoreDBFriends reads them back with getInt. A JSONException is only
         * printed, leaving the object partly filled.
         */
        public JSONObject getMainDataAsJSONObject() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("mmsi", String.valueOf(this.mmssi));
                jsonObj.put("shipname", this.shipName);
                jsonObj.put("shipType", this.shipType);
                jsonObj.put("shipTypeCode", String.valueOf(this.shipTypeCode));
                jsonObj.put("callSign", this.callSign);
                jsonObj.put("length", String.valueOf(this.length));
                jsonObj.put("classType", mapClassTypeToInt(this.classType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObj;
        }
    }

    /**
     * Loads the shared friends list if needed, then copies stored details for this MMSI; a miss
     * returns defaults, so name and type start empty, the class CLASS_UNKNOWN and the length 0.
     */
    public AISTarget(int mmsi, Context appContext) {
        mAppContext = appContext;
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        checkFriendsDB();

        mAISMAnager = AISManager.get();

        mMmsi = mmsi;
        /* See if it's present in friends */
        AISTargetInfo tInfo = getDBFriendsInfo(mMmsi);
        // Only a stored match marks the target a friend and restores its length.
        if (tInfo.mmssi == mMmsi) {
            mShipName = tInfo.shipName;
            mShipType = tInfo.shipType;
            mShipTypeCode = tInfo.shipTypeCode;
            mCallSign = tInfo.callSign;
            mClassType = tInfo.classType;
            mShipLength = tInfo.length;
            mIsFriend = true;
        } else  {
            mShipName = tInfo.shipName;
            mShipType = tInfo.shipType;
            mShipTypeCode = tInfo.shipTypeCode;
            mCallSign = tInfo.callSign;
            mClassType = tInfo.classType;
            mIsFriend = false;
        }
        // -9999, -1, Float.MAX_VALUE and the epoch are the "unknown" markers the rest of the class
        // tests for.
        mLatitude = -9999.0f;
        mLongitude = -9999.0f;
        mSpeed = -1.0f;
        mCourse = Float.MAX_VALUE;
        mHeadingMagnetic = Float.MAX_VALUE;
        mHeadingTrue = Float.MAX_VALUE;
        mNavStatusDescription = "";
        mLastUpdate = new Date(0);
        mDistanceFromGPS = -1;
        mBearingFromGPS = Float.MAX_VALUE;
        mCpa = Float.MAX_VALUE;
        mTcpa = Float.MAX_VALUE;
        mIsColliding = false;

        mConnectedFriend = FriendsManager.get().getFriendWithMMSI(mmsi);
    }

    // Copy
    public AISTarget(AISTarget orig) {
        // Field-by-field copy in which the Date, Friend and Context references are shared, not
        // duplicated; gpsPos and mIconName are not copied, so the copy has no own-ship fix until
        // newGPSPosition is called.
        mAppContext = orig.mAppContext;
        mPrefs = orig.mPrefs;
        mAISMAnager = orig.mAISMAnager;
        mShipLength = orig.mShipLength;
        mIsTracked = orig.mIsTracked;
        mConnectedFriend = orig.mConnectedFriend;
        mMmsi = orig.mMmsi;
        mShipName = orig.mShipName;
        mShipType = orig.mShipType;
        mShipTypeCode = orig.mShipTypeCode;
        mCallSign = orig.mCallSign;
        mClassType = orig.mClassType;
        mIsFriend = orig.mIsFriend;
        mLatitude = orig.mLatitude;
        mLongitude = orig.mLongitude;
        mSpeed = orig.mSpeed;
        mCourse = orig.mCourse;
        mHeadingMagnetic = orig.mHeadingMagnetic;
        mHeadingTrue = orig.mHeadingTrue;
        mNavStatusDescription = orig.mNavStatusDescription;
        mLastUpdate = orig.mLastUpdate;
        mDistanceFromGPS = orig.mDistanceFromGPS;
        mBearingFromGPS = orig.mBearingFromGPS;
        mCpa = orig.mCpa;
        mTcpa = orig.mTcpa;
        mIsColliding = orig.mIsColliding;
    }

    /**
     * Returns a snapshot of friend MMSIs taken under the list lock, so callers can iterate it
     * without holding the lock.
     */
    ArrayList<Integer> listMMSIFriends() {
        checkFriendsDB();
        ArrayList<Integer> friendList = new ArrayList<>();
        synchronized(sMmsiDBFriends) {
            for (AISTargetInfo aisti: sMmsiDBFriends) {
                friendList.add(aisti.mmssi);
            }
        }
        return friendList;
    }

    /**
     * Lazily creates the static list and fills it from preferences once; later instances reuse
     * that same list.
     */
    private void checkFriendsDB() {
        if (sMmsiDBFriends == null) {
            sMmsiDBFriends = new ArrayList<>();
            restoreDBFriends();
        }
    }

    /**
     * Writes each friend as a JSON string into one string set under gec_ais_friends; an empty list
     * removes the key rather than storing an empty set, and apply writes asynchronously.
     */
    public void storeDBFriends() {

        Log.i(TAG, "Called Store DB frienda with number of friends : " + sMmsiDBFriends.size());

        // A HashSet collapses entries whose JSON text is identical.
        Set<String> stdb = new HashSet<>();

        if (sMmsiDBFriends.size() > 0) {

            for (AISTargetInfo aisInfo : sMmsiDBFriends) {
                JSONObject jsonObj = aisInfo.getMainDataAsJSONObject();
                String objString = jsonObj.toString();
                stdb.add(objString);
            }
            mPrefs.edit().putStringSet("gec_ais_friends", stdb).apply();
        } else {
            // No friends: remove the stored set.
            mPrefs.edit().remove("gec_ais_friends").apply();
        }
    }

    /**
     * Replaces the static list with entries decoded from preferences; each string is parsed on its
     * own, so a malformed entry is skipped with its trace printed and the rest still load.
     */
    public void restoreDBFriends() {

        Log.i(TAG, "Called restore DBFriends");

        sMmsiDBFriends.clear();

        if (sMmsiDBFriends.size() == 0) {
            // Gets the current set from shared preferences.
            Set<String> stdb = mPrefs.getStringSet("gec_ais_friends", null);
            if (stdb != null) {
                Log.i(TAG,"Restoring dbfriends from set of nb of element: " + stdb.size());

                for (String stringObj : stdb) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(stringObj);
                        ClassType classType = ClassType.CLASS_UNKNOWN;
                        int aisMmsi = -1;
                        String aisShipName = "";
                        String aisShipType = "";
                        int aisShipTypeCode = -1;
                        String aisCallSign = "";
                        int aisLength = -1;

                        // Absent keys keep the defaults just set; e.g. an entry without "length"
                        // restores with length -1.
                        if (jsonObject.has("mmsi")) aisMmsi = jsonObject.getInt("mmsi");
                        if (jsonObject.has("shipname")) aisShipName = jsonObject.getString("shipname");
                        if (jsonObject.has("shipType")) aisShipType = jsonObject.getString("shipType");
                        if (jsonObject.has("shipTypeCode")) aisShipTypeCode = jsonObject.getInt("shipTypeCode");
                        if (jsonObject.has("callSign")) aisCallSign = jsonObject.getString("callSign");
                        if (jsonObject.has("length")) aisLength = jsonObject.getInt("length");
                        if (jsonObject.has("classType")) classType = mapIntToClassType(jsonObject.getInt("classType"));

                        AISTargetInfo aisInfo = new AISTargetInfo();
                        aisInfo.mmssi = aisMmsi;
                        aisInfo.shipName = aisShipName;
                        aisInfo.shipType = aisShipType;
                        aisInfo.shipTypeCode = aisShipTypeCode;
                        aisInfo.callSign = aisCallSign;
                        aisInfo.length = aisLength;
                        aisInfo.classType = classType;

                        sMmsiDBFriends.add(aisInfo);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the last entry with this MMSI, the shared object itself rather than a
     * copy, so setIsFriends can remove it by identity; with no match it returns a new default
     * whose mmssi is -1.
     */
    private AISTargetInfo getDBFriendsInfo(int mmsi) {
        AISTargetInfo aisInfo = new AISTargetInfo();
        synchronized(sMmsiDBFriends) {
            for (AISTargetInfo tInfo : sMmsiDBFriends) {
                if ((tInfo.mmssi == mmsi)) {
                    aisInfo = tInfo;
                }
            }
        }
        return aisInfo;
    }

    // from GCTargetObject
    @Override
    public MapObject.MapObjectType markerType() {
        return MapObject.MapObjectType.AISObject;
    }
    @Override
    public String objectKey() {
        return String.valueOf(this.mMmsi);
    }
    @Override
    public int zoomLevelForNames() {
        return MobileAppConstants.ZOOM_FOR_AIS_NAMES;
    }
    @Override
    public boolean needLabel() {
        // A label needs non-empty text, never appears for CLASS_ATON, and needs friend, collision,
        // tracking, a SART-type class or a distance under 200 m; e.g. an unnamed stranger 150 m
        // away is labelled "MMSI: 123".
        return (getIsFriend() || mIsColliding || mIsTracked || isSart() || getIsHighlighted() || getDistanceFromGPS() < 200) && labelString() != null && labelString().length() > 0 && !isAton();
    }

    @Override
    public boolean needFlashing() {
        return mIsColliding;
    }

    @Override
    public boolean getIsHighlighted() {
        return mIsTracked;
    }

    @Override
    public void setIsHighlighted(boolean isHighLighted) {
        if (getIsHighlighted() != isHighLighted) {
            mIsTracked = isHighLighted;
        }
    }
    @Override
    public float getHeading() {
        // Prefers the true heading, then the magnetic one; Float.MAX_VALUE means neither is known.
        if (mHeadingTrue != Float.MAX_VALUE)
            return mHeadingTrue;
        else if (mHeadingMagnetic != Float.MAX_VALUE)
            return mHeadingMagnetic;
        else return Float.MAX_VALUE;
    }
    @Override
    public float getCourse() { return mCourse; }

    @Override
    public float getSpeed() { return mSpeed; }

    @Override
    public myGeoPoint getPosition() {
        return new myGeoPoint(mLatitude, mLongitude);
    }

    @Override
    public double getLatitude() { return mLatitude; }
    @Override
    public double getLongitude() { return mLongitude; }

    @Override
    public double getDistanceFromGPS() { return mDistanceFromGPS; }

    @Override
    public double getBearingFromGPS() { return mBearingFromGPS; }

    @Override
    public int labelColor() {
        return targetColor();
    }

    @Override
    public int targetColor() {
        // Alert colour is checked before friend colour, so a tracked friend draws in alert colour;
        // realIcon tints in the same order.
        if (mIsTracked || mIsColliding) {
            return ContextCompat.getColor(ApplicationContextProvider.getContext(), R.color.ais_alert);
        }
        if (getIsFriend()) {
            return ContextCompat.getColor(ApplicationContextProvider.getContext(), R.color.ais_friend);
        } else {
            return ContextCompat.getColor(ApplicationContextProvider.getContext(), R.color.ais_standard);
        }
    }

    @Override
    public String labelString() {
        return getNameMarker();
    }

    @Override
    public boolean showHeadingLine() {
        // The range test excludes the unknown distance -1, so strangers without a computed
        // distance get no heading line; the limit is 10 km.
        return getIsFriend() || mIsTracked || mIsColliding || ((getDistanceFromGPS() >= 0) && getDistanceFromGPS() <= 10000);
    }

    @Override
    public float lineWidth() {
        if (mIsTracked || mIsColliding || getIsFriend()) return 3;
        else return 2;
    }

    @Override
    public int iconOpacity() {
        return 255;
    }

    public int getMmsiKey() {
        return mMmsi;
    }

    public double getCpa() {
        return mCpa;
    }

    public double getTcpa() {
        return mTcpa;
    }

    /**
     * Falls back to the connected contact's boat name when no AIS name has arrived, and returns
     * empty when neither exists.
     */
    public String getShipName() {
        String shipName = "";
        if (mShipName != null && mShipName.length() > 0) shipName = mShipName;
        else if (mConnectedFriend != null) shipName = mConnectedFriend.getBoatName();
        return shipName;
    }

    /**
     * True when stored as an AIS friend or marked as a favourite contact in FriendsManager.
     */
    public boolean getIsFriend() {
        return mIsFriend || getIsFriendFromFriends();
    }

    public boolean getIsFriendFromFriends() {
        boolean isFriend = false;
        if (mConnectedFriend != null) {
            isFriend = mConnectedFriend.getIsFavorite();
        }
        return isFriend;
    }

    public void updateClassType(ClassType classType) {
        mClassType = classType;
    }

    /**
     * Ignores null or empty names, so a later message without a name keeps the known one.
     */
    public void updateShipName(String shipName) {
        if (shipName != null && shipName.length() > 0 && !shipName.equals("")) mShipName = shipName;
    }

    /**
     * Type text and code change together under the instance lock, and only for a positive code
     * with non-empty text, so realIcon and calculateCPA, which run under the same lock, see a
     * matching pair.
     */
    public void updateShipType(String shipType, int shipTypeCode) {
        if (shipTypeCode > 0 && shipType != null && shipType.length() > 0) {
            synchronized (this) {
                mShipType = shipType;
                mShipTypeCode = shipTypeCode;
            }
        }
    }

    public void updateCallSign(String callSign) {
        if (callSign != null && callSign.length() > 0) mCallSign = callSign;
    }

    /**
     * Zero or negative lengths are ignored, so a known length is never replaced by "unknown".
     */
    public void updateLength(int length) {
        if (length > 0) mShipLength = length;
    }

    /**
     * Stamps the current time, recomputes distance, CPA and collision state, then notifies
     * AISManager, all while holding the instance lock.
     */
    @Override
    synchronized public void updatePosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLastUpdate = Calendar.getInstance().getTime();
        updateTargetInfo();
        mAISMAnager.sendAISStatusChange();
    }

    /**
     * Same steps, but with a caller-supplied time that isLost then measures from.
     */
    synchronized public void updatePosition(double latitude, double longitude, Date lastUpdate) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLastUpdate = lastUpdate;
        updateTargetInfo();
        mAISMAnager.sendAISStatusChange();
    }

    /**
     * Course, speed and heading setters only store the value and stamp the time; CPA is refreshed
     * only on the next position or GPS update.
     */
    @Override
    public void updateCourse(float course) {
        mCourse = course;
        mLastUpdate = Calendar.getInstance().getTime();
    }

    public void updateCourse(float course, Date lastUpdate) {
        mCourse = course;
        mLastUpdate = lastUpdate;
    }

    @Override
    public void updateSpeed(float speed) {
        mSpeed = speed;
        mLastUpdate = Calendar.getInstance().getTime();
    }

    public void updateSpeed(float speed, Date lastUpdate) {
        mSpeed = speed;
        mLastUpdate = lastUpdate;
    }

    @Override
    public void updateHeadingTrue(float heading) {
        mHeadingTrue = heading;
        mLastUpdate = Calendar.getInstance().getTime();
    }

    public void updateHeadingTrue(float heading, Date lastUpdate) {
        mHeadingTrue = heading;
        mLastUpdate = lastUpdate;
    }


    @Override
    public void updateHeadingMagnetic(float heading) {
        mHeadingMagnetic = heading;
        mLastUpdate = Calendar.getInstance().getTime();
    }

    public void updateHeadingMagnetic(float heading, Date lastUpdate) {
        mHeadingMagnetic = heading;
        mLastUpdate = lastUpdate;
    }

    /**
     * An empty status is ignored and then does not refresh mLastUpdate either.
     */
    public void updateStatus(String navStatus) {
        if (navStatus != null && navStatus.length() > 0) {
            mNavStatusDescription = navStatus;
            mLastUpdate = Calendar.getInstance().getTime();
        }
    }

    public void updateStatus(String navStatus, Date lastUpdate) {
        if (navStatus != null && navStatus.length() > 0) {
            mNavStatusDescription = navStatus;
            mLastUpdate = lastUpdate;
        }
    }

    /**
     * Null fixes are ignored; otherwise distance, bearing and CPA are recomputed against the new
     * own-ship position without notifying AISManager.
     */
    @Override
    public void newGPSPosition(Location newLocation) {
        if (newLocation != null) {
            synchronized (this) {
                gpsPos = newLocation;
                updateTargetInfo();
            }
        }
    }

    /**
     * Rewrites this MMSI's entry: any stored one is removed, and when becoming a friend that
     * object, or a fresh default, is refilled from the current fields and appended, which
     * refreshes stale details. The whole list is then persisted while the list lock is held.
     */
    public void setIsFriends(Boolean isFriends) {
        checkFriendsDB();
        mIsFriend = isFriends;
        synchronized(sMmsiDBFriends) {
            AISTargetInfo tInfo = getDBFriendsInfo(mMmsi);
            if (tInfo.mmssi == mMmsi) {
                sMmsiDBFriends.remove(tInfo);
            }
            if (mIsFriend) {
                // Add
                tInfo.mmssi = mMmsi;
                tInfo.shipName = mShipName;
                tInfo.shipType = mShipType;
                tInfo.shipTypeCode = mShipTypeCode;
                tInfo.callSign = mCallSign;
                tInfo.length = mShipLength;
                tInfo.classType = mClassType;
                sMmsiDBFriends.add(tInfo);
            }
            // Persist the friends list
            storeDBFriends();
        }
    }


    /**
     * Builds a new Location on each call, which calculateCPA can move without touching mLatitude
     * or mLongitude.
     */
    Location getCoordinates() {
        Location curLocation = new Location("GecApp");
        curLocation.setLatitude(mLatitude);
        curLocation.setLongitude(mLongitude);
        return curLocation;
    }

    /**
     * Whole seconds since mLastUpdate, truncated, so 12.9 s gives 12; for a target never updated
     * this is the time since the epoch.
     */
    @Override
    public Long getTimeFromLastUpdate() {
        Date rightNow = Calendar.getInstance().getTime();
        long diff = rightNow.getTime() - mLastUpdate.getTime();
        return diff/1000;
    }

    @Override
    public boolean isLost() {
        // Lost after 400 s above 3 knots (1.543558336 m/s), after 600 s otherwise; always lost with unknown speed
        synchronized (this) {
            // Unknown speed (-1) makes the target lost at once; e.g. at 2 m/s it is lost after 450
            // s of silence, at 1 m/s not until 600 s.
            return (mSpeed < 0 || (mSpeed > 1.543558336 ? getTimeFromLastUpdate() > 400 : getTimeFromLastUpdate() > 600));
        }
    }

    /**
     * Type codes 60 to 89, 32 and 58 give BigBoat and 50 gives SmallBoat; anything else, including
     * 0, stays UnknownBoat.
     */
    private BoatDimension boatDimension() {
        BoatDimension bDim = BoatDimension.UnknownBoat;
        if (mShipTypeCode > 0) {
            if ((mShipTypeCode >= 60 && mShipTypeCode <= 89) || mShipTypeCode == 32 || mShipTypeCode == 58) {
                bDim = BoatDimension.BigBoat;
            } else {
                if (mShipTypeCode == 50) bDim = BoatDimension.SmallBoat;
            }
        }
        return bDim;
    }

    /**
     * Copies the bitmap as mutable and redraws it onto itself through a LightingColorFilter with
     * multiply 0 and add targetColor, which replaces every pixel's RGB with the colour while the
     * alpha channel keeps the shape.
     */
    private static BitmapDrawable changeBitmapColor(Bitmap sourceBitmap, int targetColor) {
        Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        Paint p = new Paint();
        ColorFilter filter = new LightingColorFilter(0, targetColor);
        p.setColorFilter(filter);
        Canvas canvasResult = new Canvas(resultBitmap);
        canvasResult.drawBitmap(resultBitmap, 0, 0, p);
        return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), resultBitmap);
    }

    @Override
    public String realIconName() { return mIconName; }

    /**
     * Picks a resource by class, then lost state, then motion and size; rotates moving boats to
     * their heading, tints tracked, colliding and friend icons, records mIconName and finally
     * rescales by the user's icon size.
     */
    @Override
    public Drawable realIcon() {

        Bitmap iconBitmap = null;
        int resID = -1;
        double trueHeading = 0.0f;
        BitmapDrawable returnDrawable = null;

        synchronized(this) {
            // SART, MOB and EPIRB share icons, and a status starting with "ais" selects the active
            // one; these and ATON are never rotated.
            if (mClassType == ClassType.CLASS_SART || mClassType == ClassType.CLASS_MOB || mClassType == ClassType.CLASS_EPIRB) {
                if (mNavStatusDescription.toLowerCase().startsWith("ais"))
                    resID = R.drawable.ais_sart_active;
                else
                    resID = R.drawable.ais_sart_notactive;
                trueHeading = 0.0;
            } else if (mClassType == ClassType.CLASS_ATON) {
                // An off-position status takes precedence over a name starting with "virtual".
                if (mNavStatusDescription.toLowerCase().startsWith("off position"))
                    resID = R.drawable.ais_aton_off;
                else if (mShipName.toLowerCase().startsWith("virtual"))
                    resID = R.drawable.ais_aton_virtual;
                else
                    resID = R.drawable.ais_aton_real;
                trueHeading = 0.0f;
            } else if (isLost()) {
                // The lost icon bypasses the resID path, so it is never rotated or tinted and its
                // name is fixed.
                iconBitmap  = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),
                        R.drawable.ais_lost);
                mIconName = "ais_lost";
                trueHeading = 0.0f;
            } else if (mSpeed > 0.0f) {
                // moving boat
                trueHeading = (mHeadingTrue != Float.MAX_VALUE ? mHeadingTrue :
                        (mHeadingMagnetic != Float.MAX_VALUE ? mHeadingMagnetic : mCourse));
                // degrees to radians
                trueHeading = trueHeading * 0.01745329251993791;
                // If we have ship length, better use that.
                if (mShipLength > 0) {
                    // A known length beats the type code: over 100 is big, 20 or less is small,
                    // otherwise normal; e.g. 45 gives ais_normal.
                    if (mShipLength > 100) {
                        resID = R.drawable.ais_normal_big;
                    } else if (mShipLength <= 20) {
                        resID = R.drawable.ais_normal_small;
                    } else {
                        resID = R.drawable.ais_normal;
                    }
                } else {
                    // Without a length, the size class from the type code decides; UnknownBoat and
                    // NormalBoat use the normal icon.
                    switch (boatDimension()) {
                        case SmallBoat:
                            resID = R.drawable.ais_normal_small;
                            break;
                        case BigBoat:
                            resID = R.drawable.ais_normal_big;
                            break;
                        default:
                            resID = R.drawable.ais_normal;
                            break;
                    }
                }
            } else {
                // not moving boat
                trueHeading = 0.0f;
                // If we have ship length, better use that.
                if (mShipLength > 0) {
                    // Stationary boats use the same size rules with unrotated "notmoving" icons.
                    if (mShipLength > 100) {
                        resID = R.drawable.ais_notmoving_big;
                    } else if (mShipLength <= 20) {
                        resID = R.drawable.ais_notmoving_small;
                    } else {
                        resID = R.drawable.ais_notmoving;
                    }
                } else {
                    switch (boatDimension()) {
                        case SmallBoat:
                            resID = R.drawable.ais_notmoving_small;
                            break;
                        case BigBoat:
                            resID = R.drawable.ais_notmoving_big;
                            break;
                        default:
                            resID = R.drawable.ais_notmoving;
                            break;
                    }
                }
            }
            // Only resource-based icons get here; the lost branch has already decoded its bitmap.
            if (resID != -1) {
                // Icon name identifies the resource and its rotation in degrees.
                mIconName = "AIS_" + resID + "_" + String.valueOf((int)Math.round(trueHeading * 57.2957795131));
                // A zero heading skips rotation and decodes the resource directly.
                iconBitmap = (trueHeading != 0.0) ? PictureUtility.rotateBitmap(resID, (float)(trueHeading * 57.2957795131)) :
                        BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), resID);
                // Implement the color change for the friends
                if (mIsTracked || mIsColliding) {
                    // Change color
                    returnDrawable = changeBitmapColor(iconBitmap, ApplicationContextProvider.getContext().getColor(R.color.ais_alert));
                    // The suffixes keep tinted and plain icons with the same rotation under
                    // different names.
                    mIconName += "_AL";
                } else if (getIsFriend()) {
                    // Choose the right color for friends
                    returnDrawable = changeBitmapColor(iconBitmap, ApplicationContextProvider.getContext().getColor(R.color.ais_friend));
                    mIconName += "_FR";
                }
            }
        }

        // Untinted icons, including the lost one, are wrapped here.
        if (returnDrawable == null)
            returnDrawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), iconBitmap);

        // Scaling applies only when the stored size differs from the default; the factor is (size
        // + 70) / 100, so 50 gives 1.2 and a 40 by 40 icon becomes 48 by 48. mIconName does not
        // record this scaling.
        int myIconSize = mPrefs.getInt("aisIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);

        if (myIconSize != MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT.intValue()) {
            Bitmap sourceBitmap = returnDrawable.getBitmap();
            float xHeight = sourceBitmap.getHeight();
            float xWidth = sourceBitmap.getWidth();
            float bufSize = (float) ((mPrefs.getInt("aisIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70) / 100.0);
            int nWidth = (int) (xWidth * bufSize);
            int nHeight = (int) (xHeight * bufSize);
            Bitmap resBitmap = Bitmap.createScaledBitmap(sourceBitmap, nWidth, nHeight, true);
            returnDrawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), resBitmap);
        }
        return returnDrawable;
    }

    @Override
    public String getNameMarker() {
        // A connected contact overrides the AIS name with "AM: " plus the captain's name, else the
        // boat name, else the user name.
        if (mConnectedFriend != null) {
            if (mConnectedFriend.getCaptainName().length() > 0) {
                return "AM: " + mConnectedFriend.getCaptainName();
            } else {
                if (mConnectedFriend.getBoatName().length() > 0) {
                    return "AM: " + mConnectedFriend.getBoatName();
                } else {
                    return "AM: " + mConnectedFriend.getUserName();
                }
            }
        }
        if (mShipName.length() > 0) return mShipName;
        // Unnamed targets fall back to their MMSI, e.g. "MMSI: 123".
        return String.format("MMSI: %s", mMmsi);
    };

    @Override
    public String getDescriptionMarker() {
        // When CPA and TCPA are known show them
        if (mCpa < Float.MAX_VALUE && (mTcpa > -1 && mTcpa < Float.MAX_VALUE)) {
            // mTcpa is in seconds, as counted by calculateCPA; without both values a moving target
            // shows speed and course, and a stopped one its navigation status.
            return "CPA:" + Utility.distanceString(mCpa, true) + " " + Utility.elapsedTimeString((float)mTcpa);
        } else {
            if (mSpeed > 0) {
                return "Sog:" + Utility.speedString(mSpeed) + " Cog:" +
                        Utility.directionString(mCourse, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit);
            } else {
                return mNavStatusDescription;
            }
        }
    };

    /**
     * CPA and TCPA are cleared first, so no stale value survives a call that skips the
     * calculation, e.g. when the target is lost or over 50 km away.
     */
    private void updateTargetInfo() {
        synchronized (this) {
            mCpa = Float.MAX_VALUE;
            mTcpa = Float.MAX_VALUE;
            if (!isLost() && getCoordinates() != null && gpsPos != null) {
                mDistanceFromGPS = gpsPos.distanceTo(getCoordinates());
                mBearingFromGPS = gpsPos.bearingTo(getCoordinates());
                if (mDistanceFromGPS < 50000.0) calculateCPA(mDistanceFromGPS);
                if (mAISMAnager.isAISCollisionActive()) {
                    // Collision needs 0 ≤ CPA < userCPA and 0 ≤ TCPA < userTCPA; an unknown
                    // Float.MAX_VALUE fails both comparisons.
                    boolean isColliding = (mCpa >= 0 && mCpa < mAISMAnager.userCPA() && (mTcpa >= 0 && mTcpa < mAISMAnager.userTCPA()));
                    if (isColliding && !mIsColliding) {
                        // Send collision notification:
                        Log.d(TAG,"SEND COLLISION NOTIFICATION TO BE implemented");
                        // The alarm fires only on the transition into collision, not on every
                        // update while it lasts.
                        mAISMAnager.fireCollisionAlarm();
                    }
                    mIsColliding = isColliding;
                } else {
                    // With collision checking off, or without the data to compute it, the flag is
                    // cleared.
                    mIsColliding = false;
                }
            } else {
                mIsColliding = false;
            }
        }
    }

    /**
     * Moves both vessels along straight tracks in fixed steps and stops as soon as the distance
     * stops shrinking; mCpa then holds the smallest distance sampled and mTcpa the time to it. It
     * runs only from updateTargetInfo, under the lock and with gpsPos set.
     */
    private void calculateCPA(double distanceFromGPS) {
        boolean cont = true;
        double timeSlice;
        double actualDistance = distanceFromGPS;
        // Examples: 5000 m gives 50 m steps, 1000 m gives 10 raised to 20, and 20000 m gives 200
        // capped at 100.
        double nStep = actualDistance/100; // a hundredth of the distance, kept between 20 and 100 meters
        if (nStep < 20.0) nStep = 20.0; // 20 meters are the slice
        else if (nStep > 100.0) nStep = 100.0; // up to 100 meters larger distance

        // time needed to cover one step at the combined speed
        timeSlice = nStep/(gpsPos.getSpeed() + this.mSpeed) ;

        // We need to move both as per the described speed and heading having speed*timeslice
        // and current direction. Convert to decimal because rough computation.
        // Add the delta for latitude and longitude
        double deltaLatGPS = gpsPos.getSpeed()*timeSlice*8.99796824322219e-06*Math.cos(gpsPos.getBearing()*0.01745329251993791);
        // Each delta is the metres moved in one slice, split by bearing into north and east parts,
        // times a metres-to-degrees factor; a degree of longitude shrinks with cos(latitude).
        double deltaLonGPS = gpsPos.getSpeed()*timeSlice*8.99796824322219e-06*Math.sin(gpsPos.getBearing()*0.01745329251993791)/Math.cos(gpsPos.getLatitude()*0.01745329251993791);
        // The target moves along its course, not its heading; e.g. course 90 gives deltaLat 0 and
        // all motion east.
        double deltaLatTarget = (mSpeed*timeSlice*Math.cos(this.mCourse*0.01745329251993791))*8.99796824322219e-06;
        double deltaLonTarget = (mSpeed*timeSlice*Math.sin(this.mCourse*0.01745329251993791))*8.99796824322219e-06/Math.cos(mLatitude*0.01745329251993791);
        // Starts one slice below zero so that the first pass records TCPA 0 against the current
        // distance; e.g. 50 m steps at a combined 10 m/s give 5 s slices.
        mTcpa = -timeSlice;

        // Both positions advance one step on each iteration
        Location locGPS = new Location(gpsPos);
        // locTarget is a new Location from getCoordinates and locGPS a copy of gpsPos, so stepping
        // them leaves the stored positions unchanged.
        Location locTarget = this.getCoordinates();

        do {
            // mCpa takes the previous sample before stepping, so when the loop ends it holds the
            // last distance that was still decreasing.
            mCpa = actualDistance;
            mTcpa += timeSlice;

            locGPS.setLatitude(locGPS.getLatitude() + deltaLatGPS);
            locGPS.setLongitude(locGPS.getLongitude() + deltaLonGPS);
            locTarget.setLatitude(locTarget.getLatitude() + deltaLatTarget);
            locTarget.setLongitude(locTarget.getLongitude() + deltaLonTarget);

            actualDistance = locGPS.distanceTo(locTarget);

            // Subtract the target's size
            if (mShipLength > 0) {
                // Hull allowance is the known length divided by 1.5, so 150 m subtracts 100;
                // without a length, a fixed amount per size class is used.
                actualDistance -= mShipLength/1.5;
            } else {
                switch (boatDimension()) {

                    case UnknownBoat:
                        actualDistance -= 50.0;
                        break;
                    case SmallBoat:
                        actualDistance -= 20.0;
                        break;
                    case NormalBoat:
                        actualDistance -= 50.0;
                        break;
                    case BigBoat:
                        actualDistance -= 150.0;
                        break;
                }
            }

            // abs turns a sample closer than the allowance into a positive distance rather than a
            // negative one.
            actualDistance = Math.abs(actualDistance);

            // Stops at the first sample that is not smaller, including an equal one; e.g.
            // distances 1000, 800, 600, 650 with 5 s slices end with CPA 600 and TCPA 10 s.
            if (!(actualDistance < mCpa)) cont = false;
        } while (cont);
    }

    /**
     * MOB and EPIRB count as SART here, matching realIcon's icon choice and needLabel.
     */
    public boolean isSart() {
        return (this.mClassType == ClassType.CLASS_MOB || this.mClassType == ClassType.CLASS_EPIRB || this.mClassType == ClassType.CLASS_SART);
    }

    public boolean isAton() {
        return (this.mClassType == ClassType.CLASS_ATON);
    }

    /**
     * Only class A and B count as boats, so an unknown class returns false.
     */
    public boolean isBoat() {
        return (this.mClassType == ClassType.CLASS_A || this.mClassType == ClassType.CLASS_B);
    }
}
