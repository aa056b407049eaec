/*
 * Records a GPS track one fix at a time, keeps running statistics for it (distance, speeds, pace,
 * climb and descent, moving time), and lets a recorded track be followed like a route. Each fix
 * goes through addRelatedTrackPointObjects, or the simpler anchor variant, which filters it by
 * time gap, distance, direction and altitude. A fix that is accepted is passed to
 * updateTrackValues1, appended to mListOfTrackPoints and mTrackPointsList, and written with
 * UserDatabaseHelper.insertTrackPoint; mLastSavedPoint and mEndDate carry state from one call to
 * the next. For navigation, getWaypointsCoordinates reduces the stored track to points where the
 * direction changes and turns them into GCTrackStop entries in mRouteStops, which the navigation
 * methods then read. Many methods lock on the instance so that recording and readers of the
 * statistics do not interleave.
 */
package com.ixvimex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCRoute;
import com.ixvimex.NavManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.TrackManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.routeexplorer.RouteExplorerManager;
import com.ixvimex.support.Utility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Track implements GCUserData, GCNavigableObject, Cloneable {
	/**
	 * Indexes into mTrackPointsList chosen by getWaypointsCoordinates, in track order;
	 * getDetailedCoordinatesForTarget reads two neighbouring entries to cut out the points between
	 * two stops.
	 */
	List<Integer> mWaypointsIndexList;
	private long mDistanceRemaining;
	private long mTargetDistance;
	private float mTargetBearing;
	/**
	 * Coordinates of the accepted points, filled during recording; getWaypointsCoordinates
	 * replaces the whole list with the points TrackManager loads for this track, reversed when
	 * mReversed is set.
	 */
	List<myGeoPoint> mTrackPointsList;
	/**
	 * Accepted TrackPoint objects in recording order. An empty list makes the next fix count as
	 * the first point of the track, and the pace windows in updateTrackValues1 index into it.
	 */
	List<TrackPoint> mListOfTrackPoints;
	/**
	 * Recent altitudes for the moving average applied for one app type; trimmed to 10 entries, or
	 * 4 for forced imported points, and cleared on every reset and after a long gap.
	 */
	private ArrayList<Float> mAltitudeFilter;
	
	private GCRoute.RouteChangeListener mNavInfoChangeListener;
	/**
	 * Created on the first addImportedTrackPoint and set back to null by resetImportedTrackPoints,
	 * so getImportedTrackPoints can return null.
	 */
	private ArrayList<TrackPoint> mImportedTrackPoints;
	private boolean mCalculateImportedData;
	
	private ExternalUserDataFile mExternalFile = null;

	/**
	 * Builds a new user track that is shown, enabled, standalone and blue, with a generated name
	 * and the default description from resources, so the application context must already be
	 * available. The field initializers below run before this body, so the pace timestamps that
	 * setStartDate sets here are not overwritten. The end date of 1000 ms makes getTotalTime
	 * negative until the first fix sets a real end date, and getAverageSpeedTotal therefore
	 * returns 0 for a new track.
	 */
	public Track() {
		Date now = new Date();
		setStartDate(new Timestamp(now.getTime()));
		mEndDate = new Timestamp(1000);
		mShow = 1;
		mDisabled = 0;
		mIsUser = 1;
		mStandalone = 1;
		mColor = TRACK_COLOR_BLUE;

		mName = TrackManager.generateNewTrackName(ApplicationContextProvider.getContext());
		mDescription = ApplicationContextProvider.getContext().getResources().getString(R.string.default_track_description);

		mRouteStops = new ArrayList<GCTrackStop>();
		mWaypointsIndexList = new ArrayList<Integer>();
		mTrackPointsList = new ArrayList<myGeoPoint>();
		mListOfTrackPoints = new ArrayList<TrackPoint>();
		mRouteIncrementalDatas = new ArrayList<RouteIncrementalData>();

		mAltitudeFilter = new ArrayList<Float>();
	}

	/**
	 * Colour codes stored in mColor and saved with the track; getColorAndroid turns them into
	 * Android colours, and a code with no case there, such as 9 or 10, is drawn blue.
	 */
	public static final int TRACK_COLOR_RED = 1;
	public static final int TRACK_COLOR_YELLOW = 2;
	public static final int TRACK_COLOR_GREEN = 3;
	public static final int TRACK_COLOR_BLUE = 4;
	public static final int TRACK_COLOR_MAGENTA = 5;
	public static final int TRACK_COLOR_WHITE = 6;
	public static final int TRACK_COLOR_BLACK = 7;
	public static final int TRACK_COLOR_GRAY = 8;
	public static final int TRACK_COLOR_BLUELIGHT = 11;
	public static final int TRACK_COLOR_CYAN = 12;
	public static final int TRACK_COLOR_BROWN = 13;
	public static final int TRACK_COLOR_BURGUNDY = 14;
	public static final int TRACK_COLOR_GREENFLUO = 15;
	public static final int TRACK_COLOR_OCHRE = 16;
	public static final int TRACK_COLOR_ORANGE = 17;
	public static final int TRACK_COLOR_PURPLE = 18;
	public static final int TRACK_COLOR_VERDONE = 19;

	/**
	 * Both set by createRouteExplorer and handed to the RouteExplorerManager it creates.
	 */
	private Context mAppContext;
	private myMapView mMapView;
	
	/**
	 * Same value as Float.MAX_VALUE; used throughout as the "not set yet" marker for altitudes and
	 * best pace.
	 */
	public static final float MAXFLOAT = 3.4028235E38f;
	/**
	 * MTtoMI converts metres to miles and KMtoMI kilometres to miles; getCurrentMiPace divides a
	 * count of miles by MTtoMI to get metres.
	 */
	public static final float MTtoMI = 0.0006213712f;
	public static final float KMtoMI = 0.6213712f;
	
	private Timestamp mStartDate;
	private Timestamp mEndDate;
	public static final String TAG = "Track Class";
	private TrackPoint mPreviousPoint;
	/**
	 * Last point written to the database; distances, time spans and altitude checks for the next
	 * fix are measured from it, and setId reloads it from the database.
	 */
	private TrackPoint mLastSavedPoint;
	private float mMaxSpeed = 0;
	private float mAvgSpeed = 0;
	private float mMinSpeed = 0;

	/**
	 * Pace state: the time fields start at the start date, and the best-pace fields start at
	 * MAXFLOAT so that the first measured pace replaces them.
	 */
	private long mLastTimeForPaceKm = 0;
	private long mLastTimeForPaceMi = 0;
	private float mLastKmPace = 0;
	private float mLastMiPace = 0;
	private float mMaxKmPace = MAXFLOAT;
	private float mMaxMiPace = MAXFLOAT;

	/**
	 * Smoothing limits: an altitude jump over 50 m, relatively over 15 %, or a speed change over 2
	 * m/s keeps a point that the direction test would drop; SECONDSNOTMOVINGFORSTOP is the number
	 * of seconds at zero speed that ends the moving state.
	 */
	public static final float DIFFINALTITUDE = 50;
	public static final float DIFFINALTITUDE2 = 0.15f;
	public static final float DIFFINSPEED = 2.0f;
	public static final int DISTANCEFORTRACKFILTER = 3;
	public static final int SECONDSNOTMOVINGFORSTOP = 60;
	/**
	 * THRESHOLDALTITUDE is the climb in metres that refreshes the climb statistics once 50 m have
	 * been travelled; THRESHOLDISFLAT is the climb-to-distance ratio at or below which a stretch
	 * counts as flat, e.g. 3 m over 200 m gives 0.015, which is flat.
	 */
	public static final int THRESHOLDALTITUDE = 20;
	public static final float THRESHOLDISFLAT = 0.016f;
	public static final double M_1_PI = 1 / Math.PI;
	public static final double M_PI = Math.PI;
	public static final double M_2_PI = 2 / Math.PI;
	public static final double M_PI_4 = Math.PI / 4.0;
	public static final double M_PI_2 = Math.PI / 2.0;
	/**
	 * Altitudes at or below this value are treated as missing: 0 for one app type, -1000 for the
	 * others.
	 */
	public static final float INVALIDALTITUDEVALUE = MobileAppConstants.APPTYPE.equals("TerraMap") ? 0 : -1000;
	/**
	 * GPSDISTMOOTHING times the speed (at least 1 m/s) is the hop length that keeps a point the
	 * direction test would drop; GPSANGLESMOOTHING is the base angle in radians used by
	 * isPointToBeUsed.
	 */
	public static final int GPSDISTMOOTHING = 15;
	public static final double GPSANGLESMOOTHING = 0.04;

	/**
	 * Last altitudes used for the 3D correction of speed and of distance in updateTrackValues1;
	 * MAXFLOAT means no altitude has been seen since the last reset.
	 */
	private double mLastAltitudeForSpeed = MAXFLOAT;
	private double mLastAltitudeForDistance = MAXFLOAT;
	/**
	 * mDistanceTotal is the full corrected track length in metres; mDistAccumulated is the
	 * distance since the last climb refresh and goes back to 0 at each refresh.
	 */
	private double mDistanceTotal = 0;
	private double mDistAccumulated = 0;
	int mLastKmForPace = 0;
	int mLastMiForPace = 0;
	float mAverageKmPace = 0;
	float mAverageMiPace = 0;
	/**
	 * Most recent fix that was rejected; it is held so it can still be stored ("Recovered") once a
	 * following fix passes the direction test.
	 */
	private TrackPoint mLastSkippedTrackPoint;
	/**
	 * mLastMovingTime is the time of the last point passed to updateTrackValues1. mMoving is the
	 * stopped/moving state, mCountNotMoving counts seconds at zero speed and mCountMoving counts
	 * consecutive moving fixes.
	 */
	private long mLastMovingTime = 0;
	private long mTimeMoving = 0;
	private boolean mMoving = false;
	private int mCountNotMoving = 0;
	private int mCountMoving = 0;

	/**
	 * Position, time and altitude of the last climb refresh; mIndexToLastPointFor*Pace mark where
	 * the rolling kilometre and mile windows start in mListOfTrackPoints.
	 */
	private TrackPoint mLastPositionForAltitude;
	private long mLastAltitudeTime = 0;
	private int mIndexToLastPointForKmPace = 0;
	private int mIndexToLastPointForMiPace = 0;
	private double mPossibleMaxSpeed = 0;

	private int mCountNotMovingTotal = 0;
	private int mCountMovingTotal = 0;

	/**
	 * Altitude statistics in metres; each holds MAXFLOAT until a valid altitude arrives.
	 */
	private float mAltitudeStop = MAXFLOAT;
	private float mAltitudeStart = MAXFLOAT;
	private float mAltitudeMin = MAXFLOAT;
	private float mAltitudeMax = MAXFLOAT;
	private float mLastAltitudeUsed = MAXFLOAT;
	private ArrayList<Long> mListOfItems;
	private ArrayList<Long> mBelongTo;
	private float mLastValidAltitude = MAXFLOAT;
	private float mDistanceForKmPace = 0;
	private float mDistanceForMiPace = 0;

	/**
	 * Total climb and descent in metres, updated only at climb refreshes.
	 */
	private float mUpTotal;
	private float mDownTotal;
	/**
	 * -1 until the track has a database row; setId also reloads the last stored point.
	 */
	private long mId = -1;

	private String mName;
	private String mDescription;

	private int mColor;

	/**
	 * Set after an altitude reading jumps beyond the threshold. The first jump is replaced by the
	 * last valid altitude; a second one in a row is kept, or clamped for one app type.
	 */
	private boolean mHiccup = false;
  
	/**
	 * Time and distance split into climbing, descending and flat parts at each climb refresh.
	 */
	private long mTimeMovingUp = 0;
	private long mTimeMovingDown = 0;
	private double mDistanceTotalUp = 0;
	private double mDistanceTotalDown = 0;
	private double mDistanceTotalFlat = 0;

	/**
	 * Flags kept as 0/1 ints; isVisible needs mShow 1 and mDisabled 0.
	 */
	private int mShow;
	private int mDisabled;
	private int mIsUser;
	private int mIsTour = 0;
	private int mStandalone;

	private String mJsonstring = "";

	/**
	 * When set, getWaypointsCoordinates reverses the loaded points before building stops.
	 */
	private boolean mReversed = false;
	private ArrayList<GCTrackStop> mRouteStops;
	/**
	 * Counts consecutive fixes in checkNewTargetPosition that head away from the active stop;
	 * after more than 20 the next stop becomes active.
	 */
	private int mNumberOfMissingActiveStop = 0;
	private String mHighlightedObjects = "";
	private RouteExplorerManager mRouteExplorerManager = null;
	private boolean mNewStart = false;

	private ArrayList<RouteIncrementalData> mRouteIncrementalDatas;

	/**
	 * Route mode 1 means navigating (see isNavigating); other values make initializeForNavigation
	 * return at once.
	 */
	private int mTrackMode = 2;
	private int mActiveStop = 0;

	private float mAverageSpeed = 10;
	
	/**
	 * Clears every accumulated statistic so the track can be recorded again, then resets the
	 * filter state and empties the point and stop lists through initializeInternalVariables. Name,
	 * dates and id are kept. Because mListOfTrackPoints is emptied, the next fix is handled as a
	 * first point and sets a new start date.
	 */
	public void initializeValues() {
		mDownTotal = 0;
		mUpTotal = 0;
		mAltitudeMin = MAXFLOAT;
		mAltitudeMax = MAXFLOAT;
		mAltitudeStop = MAXFLOAT;
		mAltitudeStart = MAXFLOAT;
		mDistanceTotal = 0;
		mDistanceTotalUp = 0;
		mDistanceTotalDown = 0;
		mDistanceTotalFlat = 0;
		mTimeMoving = 0;
		mTimeMovingDown = 0;
		mTimeMovingUp = 0;
		mMoving = false;
		mCountNotMoving = 0;
		mCountMoving = 0;
		mAverageKmPace  = 0;
		mAverageMiPace  = 0;
		mLastKmPace  = 0;
		mLastMiPace  = 0;
		mMaxKmPace  = MAXFLOAT;
		mMaxMiPace = MAXFLOAT;
		mMaxSpeed  = 0;
		
		initializeInternalVariables();
	}

	/**
	 * Resets the state the filters and pace windows carry between fixes, then empties the point,
	 * waypoint, stop and incremental lists. While navigating it also sets the new-start flag.
	 */
	private void initializeInternalVariables() {
		mLastAltitudeUsed = MAXFLOAT;
		mLastAltitudeForSpeed = MAXFLOAT;
		mLastAltitudeForDistance = MAXFLOAT;
		mDistAccumulated = 0;
		mLastKmForPace = 0;
		mLastMiForPace = 0;
		mLastAltitudeTime = 0;
		mLastMovingTime = 0;
		mPossibleMaxSpeed = 0;
		mLastValidAltitude = MAXFLOAT;
		mDistanceForKmPace = 0;
		mDistanceForMiPace = 0;
		mHiccup = false;

		mAltitudeFilter.clear();

		mLastTimeForPaceKm = 0;
		mLastTimeForPaceMi = 0;

		if ((mListOfTrackPoints == null && mListOfTrackPoints.size() <= 0) || isNavigating() == false) {
			mIndexToLastPointForKmPace = 0;
			mIndexToLastPointForMiPace = 0;
		} else {
			mIndexToLastPointForKmPace = mListOfTrackPoints.size();
			mIndexToLastPointForMiPace = mListOfTrackPoints.size();
		}

		mLastSavedPoint = null;

		mLastPositionForAltitude = null;

		mRouteStops.clear();
		mWaypointsIndexList.clear();
		mTrackPointsList.clear();
		mRouteIncrementalDatas.clear();

		// With the point list empty, both pace window indexes go back to 0 so they stay inside it.
		mListOfTrackPoints.clear();
		mIndexToLastPointForKmPace = 0;
		mIndexToLastPointForMiPace = 0;
		if(isNavigating()){
		    setIsNewStart(true);
		}
	}

	/**
	 * Keeps the context and map view and creates the RouteExplorerManager once; later calls keep
	 * the existing manager. revertNavigation and setStopHighlighted use that manager, so this must
	 * be called before them.
	 */
	public void createRouteExplorer(Context context, myMapView mapView) {
		mAppContext = context;
		mMapView = mapView;

		if (mRouteExplorerManager == null) {
			mRouteExplorerManager = new RouteExplorerManager(mAppContext, 
			        this, 
			        mMapView);
		}
	}

	@Override
	public void addListOfItem(long id) {
		// Created on first use, so getListOfItems returns null until something is added or a list
		// is set.
		if (mListOfItems == null) {
			mListOfItems = new ArrayList<Long>();
		}
		mListOfItems.add(id);
	}

	@Override
	public void addBelongTo(long id) {
		if (mBelongTo == null) {
			mBelongTo = new ArrayList<Long>();
		}
		mBelongTo.add(id);
	}

	/**
	 * Both setters store the caller's list itself; later changes by the caller show up here.
	 */
	public void setBelongTo(ArrayList<Long> belongTo) {
		mBelongTo = belongTo;
	}

	public void setListOfItems(ArrayList<Long> items) {
		mListOfItems = items;
	}

	public void setTrackPointList(ArrayList<myGeoPoint> points) {
		mTrackPointsList = points;
	}

	public List<myGeoPoint> getTrackPointList() {
		return mTrackPointsList;
	}

	public ArrayList<Long> getBelongTo() {
		return mBelongTo;
	}

	public ArrayList<Long> getListOfItems() {
		return mListOfItems;
	}

	public ArrayList<TrackPoint> getImportedTrackPoints() {
		return mImportedTrackPoints;
	}
	
	/**
	 * Creates the list on the first add, so points can be collected after
	 * resetImportedTrackPoints.
	 */
	public void addImportedTrackPoint(TrackPoint point) {
		if (mImportedTrackPoints == null) mImportedTrackPoints = new ArrayList<TrackPoint>();
		mImportedTrackPoints.add(point);
	}
	
	public void resetImportedTrackPoints() {
		mImportedTrackPoints = null;
	}

	public void setCalculateImportedData(boolean val) {
		mCalculateImportedData = val;
	}
	
	public boolean getCalculateImportedData() {
		return mCalculateImportedData;
	}

	@Override
	public long getId() {
		return mId;
	}

	/**
	 * Besides storing the id, loads the last stored point for that id, so a reopened track
	 * measures the next fix from where it stopped. An empty cursor leaves mLastSavedPoint as it
	 * was, and the cursor is closed in both cases.
	 */
	@Override
	public void setId(long id) {
		mId = id;

		UserDatabaseHelper db = UserDatabaseHelper.get(ApplicationContextProvider.getContext());
		UserDatabaseHelper.TrackPointCursor c = db.queryLastLocationForTrack(id);
		if (c != null) {
			c.moveToFirst();

			if (c.getCount() > 0) {
				mLastSavedPoint = c.getTrackPoint();
			}
			c.close();
		}
	}

	@Override
	public Timestamp getStartDate() {
		return mStartDate;
	}

	/**
	 * Also restarts both pace timers at the new start date, which getCurrentKmPace and
	 * getCurrentMiPace measure from.
	 */
	@Override
	public void setStartDate(Timestamp startDate) {
		mStartDate = startDate;
		mLastTimeForPaceKm = startDate.getTime(); 
		mLastTimeForPaceMi = startDate.getTime(); 
	}

	public Timestamp getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Timestamp endDate) {
		mEndDate = endDate;
	}

	@Override
	public int getIsUser() {
		return mIsUser;
	}

	@Override
	public void setIsUser(int isUser) {
		mIsUser = isUser;
	}

	@Override
	public int getIsShow() {
		return mShow;
	}

	@Override
	public boolean isVisible() {
		return (mShow == 1) && (mDisabled == 0);
	}

	@Override
	public void setIsShow(int isShow) {
		mShow = isShow;
	}

	@Override
	public void setIsVisible(boolean value) {
		if (value == true) {
			mShow = 1;
		} else {
			mShow = 0;
		}
	}

	@Override
	public int getIsDisabled() {
		return mDisabled;
	}

	@Override
	public void setIsDisabled(int isDisabled) {
		mDisabled = isDisabled;
	}

	@Override
	public boolean isDisabled() {
		return mDisabled == 1;
	}

	@Override
	public void setIsDisabled(boolean value) {
		if (value == true) {
			mDisabled = 1;
		} else {
			mDisabled = 0;
		}
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public void setDescription(String description) {
		mDescription = description;
	}

	@Override
	public void setExternalFile(ExternalUserDataFile externalFile) {
		mExternalFile = externalFile;
	}
	
	@Override
	public ExternalUserDataFile getExternalFile() {
		return mExternalFile;
	}
	
	@Override
	public int getColor() {
		return mColor;
	}

	/**
	 * Maps mColor to an ARGB int: the first eight codes use the Color constants, the others read
	 * colour resources through the application context, and an unknown code falls back to blue.
	 */
	public int getColorAndroid() {
		Context context = ApplicationContextProvider.getContext();
		switch (mColor) {
		case TRACK_COLOR_RED:
			return Color.RED;
		case TRACK_COLOR_YELLOW:
			return Color.YELLOW;
		case TRACK_COLOR_BLACK:
			return Color.BLACK;
		case TRACK_COLOR_BLUE:
			return Color.BLUE;
		case TRACK_COLOR_GRAY:
			return Color.GRAY;
		case TRACK_COLOR_GREEN:
			return Color.GREEN;
		case TRACK_COLOR_MAGENTA:
			return Color.MAGENTA;
		case TRACK_COLOR_WHITE:
			return Color.WHITE;
		case TRACK_COLOR_BLUELIGHT:
			return context.getColor(R.color.blu_light);
		case TRACK_COLOR_CYAN:
			return context.getColor(R.color.cyan);
		case TRACK_COLOR_BROWN:
			return context.getColor(R.color.brown);
		case TRACK_COLOR_BURGUNDY:
			return context.getColor(R.color.burgundy);
		case TRACK_COLOR_GREENFLUO:
			return context.getColor(R.color.green_fluo);
		case TRACK_COLOR_OCHRE:
			return context.getColor(R.color.ochre);
		case TRACK_COLOR_ORANGE:
			return context.getColor(R.color.orange);
		case TRACK_COLOR_PURPLE:
			return context.getColor(R.color.purple);
		case TRACK_COLOR_VERDONE:
			return context.getColor(R.color.verdone);
		}
		return Color.BLUE;
	}

	@Override
	public void setColor(int color) {
		mColor = color;
	}

	public double getTotalDistance() {
		return mDistanceTotal;
	}

	public void setTotalDistance(float dist) {
		mDistanceTotal = dist;
	}

	public float getMaxSpeed() {
		return mMaxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		mMaxSpeed = maxSpeed;
	}

	public float getAvgSpeed() {
		return mAvgSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		mAvgSpeed = avgSpeed;
	}

	public float getMinSpeed() {
		return mMinSpeed;
	}

	public void setMinSpeed(float minSpeed) {
		mMinSpeed = minSpeed;
	}

	/**
	 * Whole seconds from the start date to endDate given in milliseconds, truncated; e.g. 90 500
	 * ms after the start gives 90.
	 */
	public int getDurationSeconds(long endDate) {
		return (int) ((endDate - mStartDate.getTime()) / 1000);
	}


	public float getUpTotal() {
		return mUpTotal;
	}

	public void setUpTotal(float upTotal) {
		mUpTotal = upTotal;
	}

	public float getDownTotal() {
		return mDownTotal;
	}

	public void setDownTotal(float downTotal) {
		mDownTotal = downTotal;
	}

	public float getAltitudeMax() {
		return mAltitudeMax;
	}

	public void setAltitudeMax(float altitudeMax) {
		mAltitudeMax = altitudeMax;
	}

	public float getAltitudeMin() {
		return mAltitudeMin;
	}

	public void setAltitudeMin(float altitudeMin) {
		mAltitudeMin = altitudeMin;
	}

	/**
	 * Returns 0 until some distance has been recorded, when the min and max altitudes may still
	 * hold MAXFLOAT.
	 */
	public float getAltitudeDiff() {
		if (mDistanceTotal > 0) {
			return mAltitudeMax - mAltitudeMin;
		} else {
			return 0;
		}
	}

	public float getAltitudeStart() {
		return mAltitudeStart;
	}

	public void setAltitudeStart(float altitudeStart) {
		mAltitudeStart = altitudeStart;
	}

	public float getAltitudeStop() {
		return mAltitudeStop;
	}

	public void setAltitudeStop(float altitudeStop) {
		mAltitudeStop = altitudeStop;
	}

	public float getAverageKmPace() {
		return mAverageKmPace;
	}

	/**
	 * Pace values under 5 seconds per km count as no data and give 0. mAverageKmPace keeps the
	 * largest per-km time seen, so this is the slowest kilometre.
	 */
	public float getSafeMinKmPaceTime() {
		synchronized (this) {
			if (getAverageKmPace() < 5) {
				return 0;
			} else {
				return getAverageKmPace();
			}
		}
	}

	/**
	 * Turns seconds per km into metres per second: 300 s/km gives 1000 / 300 = 3.33 m/s; 0 stays
	 * 0.
	 */
	public float getSafeMinKmPaceSpeed() {
		synchronized (this) {
			if (getSafeMinKmPaceTime() == 0) {
				return 0;
			}
			return (float) (1000.0 / getSafeMinKmPaceTime());
		}
	}

	public float getSafeMinMiPaceTime() {
		synchronized (this) {
			if (getAverageMiPace() < 5) {
				return 0;
			} else {
				return getAverageMiPace();
			}
		}
	}

	/**
	 * Uses 1609.344 m per mile: 480 s/mi gives about 3.35 m/s.
	 */
	public float getSafeMinMiPaceSpeed() {
		synchronized (this) {
			if (getSafeMinMiPaceTime() == 0) {
				return 0;
			}
			return (float) (1609.3439549754007038866561599183 / getSafeMinMiPaceTime());
		}
	}

	/**
	 * Derived from the overall average speed: 2.5 m/s gives 1000 / 2.5 = 400 seconds per km, and 0
	 * m/s gives 0.
	 */
	public float getSafeAveragePaceTime() {
		synchronized (this) {
			if (getSafeAveragePaceSpeed() == 0) {
				return 0;
			} else {
				return (float) (1000.0 / getSafeAveragePaceSpeed());
			}
		}
	}

	public float getSafeAveragePaceSpeed() {
		synchronized (this) {
			return getAverageSpeedTotal();
		}
	}

	/**
	 * MAXFLOAT means no full kilometre has been measured yet, so it is reported as 0 like a value
	 * under 5 s.
	 */
	public float getSafeMaxKmPaceTime() {
		synchronized (this) {
			if (getMaxKmPace() < 5 || getMaxKmPace() == MAXFLOAT) {
				return 0;
			} else {
				return getMaxKmPace();
			}
		}
	}

	public float getSafeMaxKmPaceSpeed() {
		synchronized (this) {
			if (getSafeMaxKmPaceTime() == 0) {
				return 0;
			}
			return (float) (1000.0 / getSafeMaxKmPaceTime());
		}
	}

	public float getSafeMaxMiPaceTime() {
		synchronized (this) {
			if (getMaxMiPace() < 5 || getMaxMiPace() == MAXFLOAT) {
				return 0;
			} else {
				return getMaxMiPace();
			}
		}
	}

	public float getSafeMaxMiPaceSpeed() {
		synchronized (this) {
			if (getSafeMaxMiPaceTime() == 0) {
				return 0;
			}
			return (float) (1609.3439549754007038866561599183 / getSafeMaxMiPaceTime());
		}
	}

	/**
	 * Pace of the last rolling window computed in updateTrackValues1; the speed variants below
	 * return 0 when it is 0.
	 */
	public float getSafeCurrentKmPaceTime() {
		synchronized (this) {
			return getLastKmPace();
		}
	}

	public float getSafeCurrentKmPaceSpeed() {
		synchronized (this) {
			if (getSafeCurrentKmPaceTime() == 0) {
				return 0;
			}
			return (float) (1000.0 / getSafeCurrentKmPaceTime());
		}
	}

	public float getSafeCurrentMiPaceTime() {
		synchronized (this) {
			return getLastMiPace();
		}
	}

	public float getSafeCurrentMiPaceSpeed() {
		synchronized (this) {
			if (getSafeCurrentMiPaceTime() == 0) {
				return 0;
			}
			return (float) (1609.3439549754007038866561599183 / getSafeCurrentMiPaceTime());
		}
	}

	public void setAverageKmPace(float pace) {
		mAverageKmPace = pace;
	}

	public float getLastKmPace() {
		return mLastKmPace;
	}

	public void setLastKmPace(float pace) {
		mLastKmPace = pace;
	}

	public void setLastMiForPace(int pace) {
		mLastMiForPace = pace;
	}

	public float getLastMiPace() {
		return mLastMiPace;
	}

	public void setLastMiPace(float pace) {
		mLastMiPace = pace;
	}

	public float getAverageMiPace() {
		return mAverageMiPace;
	}

	public void setAverageMiPace(float pace) {
		mAverageMiPace = pace;
	}

	public float getMaxKmPace() {
		return mMaxKmPace;
	}

	public void setMaxKmPace(float pace) {
		mMaxKmPace = pace;
	}

	public float getMaxMiPace() {
		return mMaxMiPace;
	}

	public void setMaxMiPace(float pace) {
		mMaxMiPace = pace;
	}

	public void setIsTour(int isTour) {
		mIsTour = isTour;
	}

	public int getIsTour() {
		return mIsTour;
	}

	public void setJsonstring(String jsonstring) {
		mJsonstring = jsonstring;
	}

	public String getJsonstring() {
		return mJsonstring;
	}

	/**
	 * Estimates the pace of the kilometre in progress: the metres past the last whole kilometre
	 * against the whole seconds since mLastTimeForPaceKm. E.g. 2350 m in total gives cK 2 and rK
	 * 350; 105 s elapsed gives 105 * 1000 / 350 = 300 s per km. The elapsed time is cut to whole
	 * seconds by the long division before the conversion.
	 */
	public float getCurrentKmPace() {
		if (mDistanceTotal > 0 && mLastTimeForPaceKm != 0) {
			int cK = (int) Math.floor(mDistanceTotal / 1000.0);

			double rK = mDistanceTotal - cK * 1000.0;

			float duration = (float) ((new Date().getTime() - mLastTimeForPaceKm) / 1000);
			return (float) (duration * 1000.0f / rK);
		} else {
			return 0;
		}
	}

	/**
	 * Same estimate per mile; cK / MTtoMI is the length in metres of cK whole miles. E.g. 2000 m
	 * gives cK 1 and rK about 390.7 m, and 120 s gives about 494 s per mile.
	 */
	public float getCurrentMiPace() {
		if (mDistanceTotal > 0 && mLastTimeForPaceMi != 0) {
			int cK = (int) Math.floor(mDistanceTotal / 1609.34399f);

			double rK = mDistanceTotal - (cK / MTtoMI);

			float duration = (float) ((new Date().getTime() - mLastTimeForPaceMi) / 1000);
			return (float) (duration * 1609.344f / rK);
		} else {
			return 0;
		}
	}

	public float getDistanceTotalUp() {
		return (float) mDistanceTotalUp;
	}

	public void setDistanceTotalUp(float dist) {
		mDistanceTotalUp = dist;
	}

	public float getDistanceTotalDown() {
		return (float) mDistanceTotalDown;
	}

	public void setDistanceTotalDown(float dist) {
		mDistanceTotalDown = dist;
	}

	public float getTimeMovingUp() {
		return mTimeMovingUp;
	}

	public void setTimeMovingUp(long time) {
		mTimeMovingUp = time;
	}
	
	public float getTimeMovingDown() {
		return mTimeMovingDown;
	}

	public void setTimeMovingDown(long time) {
		mTimeMovingDown = time;
	}

	public float getTimeMoving() {
		return mTimeMoving;
	}
	
	/**
	 * Never reports a moving time below the climbing plus descending time: when those two add up
	 * to more, it returns their sum plus 3 %. E.g. moving 100 000 ms, up 70 000 and down 40 000
	 * give 110 000 * 1.03 = 113 300 ms.
	 */
	public float getSafeTimeMoving() {
		if (mTimeMoving <= 0 && mTimeMovingUp <= 0 && mTimeMovingDown <= 0) {
			return 0;
		} else {

			float timeMoving = mTimeMoving;
			double timeUpDown = mTimeMovingUp + mTimeMovingDown;
			
			if (timeMoving < timeUpDown) {
				timeMoving = (float) (timeUpDown + timeUpDown * 0.03);
			}
			
			return timeMoving;
			
		}
	}	
	
	public void setTimeMoving(long time) {
		mTimeMoving = time;
	}

	/**
	 * Elapsed milliseconds from start to end date, negative for a new track whose end date is
	 * still the constructor's 1000 ms.
	 */
	public long getTotalTime() {
		if (mEndDate != null && mStartDate != null) {
			long end = mEndDate.getTime();
			long start = mStartDate.getTime();
		}
		return mEndDate.getTime() - mStartDate.getTime();
	}

	/**
	 * Metres per whole second over the full elapsed time: 5000 m over 1 234 567 ms gives 5000 /
	 * 1234 = 4.05 m/s. The milliseconds are cut to whole seconds first, so a total of 1 to 999 ms
	 * divides by 0.0.
	 */
	public float getAverageSpeedTotal() {
		if (getTotalTime() > 0 && getTotalTime() > 0) {
			return (float) (mDistanceTotal / (getTotalTime() / 1000));
		} else {
			return 0;
		}
	}

	/**
	 * Same as getAverageSpeedTotal but over moving time only, so stops do not lower it.
	 */
	public float getAverageSpeedMoving() {
		if (mTimeMoving > 0) {
			return (float) (mDistanceTotal / (mTimeMoving / 1000));
		} else {
			return 0;
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, so "01:02:05". Hours
	 * are not wrapped, so 90 000 gives "25:00:00".
	 */
	public static String formatDuration(int duration) {
		int seconds = duration % 60;
		int minutes = ((duration - seconds) / 60) % 60;
		int hours = (duration - seconds - (minutes * 60)) / 3600;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public boolean addNewPointForAnchor(TrackPoint point) {
		return addRelatedTrackPointsObjectForAnchor(point);
	}

	/**
	 * Simpler recording path without direction, altitude or moving-state filters. A fix older than
	 * the end date is rejected without any change, one more than 1000 km from the last saved point
	 * is rejected, and diff is in milliseconds, so a fix under 2 m away is dropped only when it
	 * comes at most 10 ms after the previous one. A first fix at latitude and longitude 0,0 is
	 * never stored. The end date moves to every fix that passes the first two checks.
	 */
	public boolean addRelatedTrackPointsObjectForAnchor(TrackPoint trackPointToAdd) {
		synchronized (this) {
			boolean insertPoint = true;
			float distance = 0;
			long diff = 0;

			if (mListOfTrackPoints.size() > 0) {
				diff = trackPointToAdd.getTime() - getEndDate().getTime();

				if (diff < 0) {
					return false;
				}

				// Needs mLastSavedPoint to be set whenever the list is not empty, as it is after
				// any stored point or after setId.
				distance = mLastSavedPoint.distanceTo(trackPointToAdd);

				if (distance > 1000000.0f) {
					Log.d(TAG, "Too far point");
					return false;
				}

				if (!(distance >= 2) && diff <= 10) {
					insertPoint = false;
				}
			} else {
				if (trackPointToAdd.getLongitude() != 0 || trackPointToAdd.getLatitude() != 0) {
					trackPointToAdd.setStartingPoint(1);
				} else {
					insertPoint = false;
				}
			}

			if (insertPoint) {
				// Statistics are updated before mLastSavedPoint moves, so the step is measured
				// from the previous stored point; moving is passed as false, so this path adds no
				// moving time.
				updateTrackValues1(trackPointToAdd, false);

				UserDatabaseHelper db = UserDatabaseHelper.get(ApplicationContextProvider.getContext());

				mListOfTrackPoints.add(trackPointToAdd);
				
				myGeoPoint measurePosition = new myGeoPoint(trackPointToAdd);
				
				mTrackPointsList.add(measurePosition);
				
				db.insertTrackPoint(getId(), trackPointToAdd);

				mLastSavedPoint = trackPointToAdd;
			}

			setEndDate(trackPointToAdd.getCreationDate());

			return insertPoint;
		}
	}

	public int numberOfTrackPoints() {
		return mListOfTrackPoints.size();
	}

	/**
	 * Both wrappers use the point's own accuracy; the import variant lets imported points keep an
	 * invalid altitude instead of taking the last valid one.
	 */
	public boolean addNewPoint(TrackPoint trackPointToAdd, boolean forceInsert) {
		return addRelatedTrackPointObjects(trackPointToAdd, trackPointToAdd.getAccuracy(), false, forceInsert);
	}

	public boolean addNewPointForImport(TrackPoint trackPointToAdd, boolean forceInsert) {
		return addRelatedTrackPointObjects(trackPointToAdd, trackPointToAdd.getAccuracy(), true, forceInsert);
	}

	/**
	 * Main recording filter for one fix; returns whether the fix itself passed the distance and
	 * movement checks. The steps are: reject out-of-order or far-off fixes, start a new segment
	 * after a long gap, force a point at least once a minute, smooth altitude, track the
	 * stopped/moving state, test the distance against the GPS accuracy, and finally drop points
	 * that keep the same direction unless speed or altitude changed sharply. Stored points are
	 * appended to both lists and to the database; a dropped point may still be stored later as the
	 * "recovered" point.
	 */
	public boolean addRelatedTrackPointObjects(TrackPoint trackPointToAdd, double accuracy, boolean isImported,
			boolean forceInsert) {
		synchronized (this) {
			boolean insertPoint = false;
			// cleared when the point is dropped by the smoothing filter
			boolean passedSmoothing = true;
			float treatLikeIdle = 0;
			float distance = 0;
			double skipIt = 0;
			double secondsNotReceiving = 0;

			if (mListOfTrackPoints.size() > 0) {
				// The gap since the last received fix (mEndDate, moved even for rejected fixes)
				// decides out-of-order and long-gap handling; the span since the last stored fix
				// forces one point per minute.
				secondsNotReceiving = (double) (trackPointToAdd.getTime() - getEndDate().getTime()) / 1000.0;

				double secondsSpan = 0;
				if (mLastSavedPoint != null) {
					secondsSpan = (double) (trackPointToAdd.getTime() - mLastSavedPoint.getTime()) / 1000.0;
				}

				if (secondsNotReceiving < 0) {
					return false;
				}

				// After more than 600 s without fixes the point starts a new segment: altitude,
				// pace and filter state are reset so nothing is carried across the gap, and the
				// point is forced in. If the last stored point was standing still, the new one
				// starts with speed 0 and the moving state is cleared.
				if (secondsNotReceiving > 600) {
					trackPointToAdd.setStartingPoint(1);

					if (mLastSavedPoint.hasSpeed()) {
						if (mLastSavedPoint.getSpeed() < 0.1) {
							if (trackPointToAdd.hasSpeed()) {
								trackPointToAdd.setSpeed(0);
								mMoving = false;
								mCountNotMoving = 0;
								mCountMoving = 0;
							}
						}
					}

					mLastAltitudeTime = 0;
					mLastMovingTime = 0;

					setLastKmPace(0);

					mLastAltitudeUsed = MAXFLOAT;
					mLastAltitudeForSpeed = MAXFLOAT;
					mLastAltitudeForDistance = MAXFLOAT;
					mDistAccumulated = 0;
					mLastValidAltitude = INVALIDALTITUDEVALUE;
					mDistanceForKmPace = 0;
					mDistanceForMiPace = 0;
					mHiccup = false;
					mAltitudeFilter.clear();
					Log.d(TAG, "Not receiving for some time");
					forceInsert = true;
				}

				// Forces a point when more than 60 s have passed since the last stored one, even
				// when it has not moved far.
				if (secondsSpan > 60) {
					Log.d(TAG, "Force each minute");
					forceInsert = true;
				}

				// Altitude spike filter, used only when both the new and the last valid altitude
				// are valid. The threshold is 10 m, or for one app type a third of the last value
				// but at least 2 m. E.g. last 12, threshold 4: a reading of 18 (delta -6) is
				// replaced by 12 the first time and clamped to 16 if the next reading jumps again.
				if (trackPointToAdd.hasAltitude()) {
					if (trackPointToAdd.getAltitude() > INVALIDALTITUDEVALUE && mLastValidAltitude > INVALIDALTITUDEVALUE) {

						double thr;

						if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
							thr = Math.abs(mLastValidAltitude / 3.0f);
							if (thr < 2)
								thr = 2;
						} else {
							thr = 10;
						}

						double delta = mLastValidAltitude - trackPointToAdd.getAltitude();

						if (delta > thr || delta < -thr) {
							if (!mHiccup) {
								trackPointToAdd.setAltitude(mLastValidAltitude);
								mHiccup = true;
							} else {
								if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
									if (delta > 0) {
										trackPointToAdd.setAltitude(mLastValidAltitude - thr);
									} else {
										trackPointToAdd.setAltitude(mLastValidAltitude + thr);
									}
								}
							}
						} else {
							mHiccup = false;
						}

						// Moving average over the recent altitudes kept in mAltitudeFilter: after
						// 100, 102 and 104 the point gets 102. Forced imported points use a
						// shorter window of 4 so the average follows the data more closely.
						if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
							mAltitudeFilter.add((float) trackPointToAdd.getAltitude());

							int numToAverage = 0;

							if (isImported && forceInsert) {
								numToAverage = 4;
							} else {
								numToAverage = 10;
							}

							if (mAltitudeFilter.size() > numToAverage) {
								mAltitudeFilter.remove(0);
							}

							if (mAltitudeFilter.size() > 1) {
								double totalAltitudes = 0;

								for (Float value : mAltitudeFilter) {
									totalAltitudes += (double) value;
								}

								double averageAltitudes = totalAltitudes / (double) mAltitudeFilter.size();

								trackPointToAdd.setAltitude(averageAltitudes);
							}

						} else if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
							// depth jump large enough to force the point in
							double altitudeDelta = Math.abs(mLastValidAltitude - trackPointToAdd.getAltitude());
							double outlierThreshold;

							// E.g. last 1.5 and new 1.7: the change of 0.2 is above the 0.1
							// allowed near the surface, so skipIt is set and the point is kept
							// even if the later filters would drop it.
							if (Math.abs(mLastValidAltitude) <= 2.0 || Math.abs(trackPointToAdd.getAltitude()) <= 2.0) {
								outlierThreshold = 0.1;
							} else if (Math.abs(mLastValidAltitude) <= 5.0 || Math.abs(trackPointToAdd.getAltitude()) <= 5.0) {
								outlierThreshold = 0.2;
							} else {
								outlierThreshold = 0.1 * altitudeDelta;
							}

							if (altitudeDelta > outlierThreshold) {
								skipIt = 1;
							}
						}

					}
				}
				
				// Takes the altitude after any correction above, so the fill-in below and the next
				// spike check start from the smoothed value.
				mLastValidAltitude = (float) trackPointToAdd.getAltitude();

				// The moving-state bookkeeping runs when the fix is not reported as stopped (no
				// speed, speed over 0.01 m/s, or already moving) and its altitude is usable or the
				// fix is imported, or when the point is forced.
				if (((!trackPointToAdd.hasSpeed() || trackPointToAdd.getSpeed() > 0.01 || mMoving == true)
						&& ((!trackPointToAdd.hasAltitude() && mLastValidAltitude <= INVALIDALTITUDEVALUE)
								|| trackPointToAdd.getAltitude() > INVALIDALTITUDEVALUE
								|| isImported))
						|| forceInsert) {

					// A missing altitude is filled with the last valid one during live recording;
					// imported points, or a track with no valid altitude yet, get the invalid
					// marker instead.
					if (!trackPointToAdd.hasAltitude() || trackPointToAdd.getAltitude() <= INVALIDALTITUDEVALUE) {
						if (mLastValidAltitude > INVALIDALTITUDEVALUE && !isImported) {
							trackPointToAdd.setAltitude(mLastValidAltitude);
						} else {
							trackPointToAdd.setAltitude(INVALIDALTITUDEVALUE);
						}
					} 

					// Stop detection: at zero speed the seconds since the last fix add up, and
					// over 60 of them end the moving state and force a point. With fixes every 5
					// s, the 13th zero-speed fix reaches 65 s and ends it.
					if (trackPointToAdd.hasSpeed() && trackPointToAdd.getSpeed() <= 0.01) {
						mCountMoving = 0;

						if (mMoving == true) {
							mCountNotMoving = (int) (mCountNotMoving + secondsNotReceiving);

							if (mCountNotMoving > SECONDSNOTMOVINGFORSTOP) {
								Log.d(TAG, "StopMoving - Track");
								mMoving = false;
								forceInsert = true;
							}
						}
					} else {
						// Start detection: two moving fixes in a row while stopped set
						// treatLikeIdle, which below forces the point in as the start of movement.
						mCountNotMoving = 0;

						if (mMoving == false) {
							mCountMoving += 1;

							if (mCountMoving >= 2) {
								treatLikeIdle = 1;
							}
						}
					}
				}

				// Straight-line distance between the last stored point and this fix, used by the
				// distance checks and the smoothing below.
				myGeoPoint ptCurrGEO = new myGeoPoint(mLastSavedPoint.getLatitude(), mLastSavedPoint.getLongitude());
				myGeoPoint ptPrevGEO = new myGeoPoint(trackPointToAdd.getLatitude(), trackPointToAdd.getLongitude());

				distance = (float) ptCurrGEO.distanceTo(ptPrevGEO);

				if (distance > 1000000.0f) {
					Log.d(TAG, "Too far point");
					return false;
				}

				// Minimum step derived from the GPS accuracy, limited to 10 to 50 m: accuracy 5
				// gives 10, 25 gives 25 and 80 gives 50.
				double distFiltering = 10;

				if (accuracy > 50) {
					distFiltering = 50;
				} else if (!(accuracy < 10)) {
					distFiltering = accuracy;
				}

				// A fix is accepted on starting to move, on at least 3 m while moving, on 40 % of
				// the minimum step when it has no speed or moves over 1.4 m/s, on the full minimum
				// step, or on more than 0.2 m when forced or when skipIt is set. E.g. accuracy 25,
				// speed 2 m/s and 11 m: 11 is at least 25 / 2.5 = 10, so it is accepted.
				if (treatLikeIdle == 1 || (distance >= 3 && mMoving == true)
						|| (distance >= (distFiltering / 2.5) && (!trackPointToAdd.hasSpeed()
								|| trackPointToAdd.getSpeed() > 1.4)) || distance >= distFiltering
								|| ((forceInsert == true) && distance > 0.2) || ((skipIt != 0) && distance > 0.2)) {

					// The point that starts movement is stored with speed 0, so the stretch begins
					// from standstill.
					if (treatLikeIdle == 1) {
						if (trackPointToAdd.hasSpeed()) {
							trackPointToAdd.setSpeed(0);
						}
						mMoving = true;
						mCountNotMoving = 0;
						Log.d(TAG, "Start moving");
					}
					Log.d(TAG, "Used, dist = " + distance);
					insertPoint = true;
				}
			} else {
				// First fix of the track: only a fix away from 0,0 starts it. It sets the start
				// date and the moving state from its speed and seeds the last valid altitude.
				Log.d(TAG, "First point");
				mCountNotMovingTotal = 0;
				mCountMovingTotal = 0;

				if (trackPointToAdd.getLongitude() != 0 || trackPointToAdd.getLatitude() != 0) {
					if (trackPointToAdd.hasSpeed() == true && trackPointToAdd.getSpeed() > 0.01) {
						mMoving = true;
					} else {
						mMoving = false;
					}

					trackPointToAdd.setStartingPoint(1);

					mLastSavedPoint = trackPointToAdd;

					if (trackPointToAdd.hasAltitude() && trackPointToAdd.getAltitude() > INVALIDALTITUDEVALUE) {
						mLastValidAltitude = (float) (trackPointToAdd.getAltitude());
					}

					if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap") && trackPointToAdd.hasAltitude() && trackPointToAdd.getAltitude() > INVALIDALTITUDEVALUE) {
						mAltitudeFilter.add((float) trackPointToAdd.getAltitude());
					}
					setStartDate(trackPointToAdd.getCreationDate());

					// stored once, below, like every other point
					forceInsert = true;
					insertPoint = true;
				}
			}

			if (insertPoint) {
				// Direction smoothing applies to ordinary points once two are stored. When
				// isPointToBeUsed finds no real change of direction, the point is still kept for a
				// long hop (15 times the speed, at least 15 m), a speed change over 2 m/s, or an
				// altitude jump over 50 m, which for one app type must also be over 15 % of the
				// previous depth. E.g. at 3 m/s the hop limit is 45 m.
				if (isPointToBeUsed(trackPointToAdd, distance) == false && mListOfTrackPoints.size() > 1
						&& trackPointToAdd.getStartingPoint() != 1 && forceInsert == false && skipIt == 0) {
					if (mLastSkippedTrackPoint != null) {
						mLastSkippedTrackPoint = null;
					}

					float distThres = 1;

					if (trackPointToAdd.hasSpeed() && trackPointToAdd.getSpeed() > 1) {
						distThres = trackPointToAdd.getSpeed();
					}

					if (distance > (GPSDISTMOOTHING * distThres) || (trackPointToAdd.hasSpeed() && mLastSavedPoint.hasSpeed() && Math.abs(trackPointToAdd.getSpeed() - mLastSavedPoint.getSpeed()) > DIFFINSPEED)
							|| (trackPointToAdd.hasAltitude() && mLastSavedPoint.hasAltitude() && MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && Math.abs(trackPointToAdd.getAltitude()
									- mLastSavedPoint.getAltitude()) > DIFFINALTITUDE)
							|| (trackPointToAdd.hasAltitude() && mLastSavedPoint.hasAltitude() && MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap") && Math.abs(trackPointToAdd.getAltitude()
									- mLastSavedPoint.getAltitude()) > DIFFINALTITUDE && Math.abs((trackPointToAdd.getAltitude() - mLastSavedPoint.getAltitude())
									/ mLastSavedPoint.getAltitude()) > DIFFINALTITUDE2)) {
						Log.d(TAG, "Added point for ADDITONAL check");
					} else {
						passedSmoothing = false;
						Log.d(TAG, "Skipped - Smoothing");
						mLastSkippedTrackPoint = trackPointToAdd;
					}
				} else {
					// When this point passes the direction test or is forced, the fix held back
					// before it is stored first, so the corner it marks stays in the track in time
					// order.
					if (mLastSkippedTrackPoint != null) {
						Log.d(TAG, "Recovered");
						TrackPoint skippedPoint = mLastSkippedTrackPoint;
						myGeoPoint measurePosition = new myGeoPoint(skippedPoint);

						// Statistics are updated before mLastSavedPoint moves, so the recovered
						// point's step is measured from the previous stored point, and the current
						// point's step then from the recovered one.
						updateTrackValues1(skippedPoint, mMoving);
						mListOfTrackPoints.add(skippedPoint);
						mTrackPointsList.add(measurePosition);

						UserDatabaseHelper db = UserDatabaseHelper.get(ApplicationContextProvider.getContext());
						db.insertTrackPoint(getId(), skippedPoint);

						mLastSavedPoint = skippedPoint;
						mLastSkippedTrackPoint = null;
					}
				}
				if (passedSmoothing) {
					Log.d(TAG, "Inserted");

					updateTrackValues1(trackPointToAdd, mMoving);
					myGeoPoint measurePosition = new myGeoPoint(trackPointToAdd);
					mListOfTrackPoints.add(trackPointToAdd);
					mTrackPointsList.add(measurePosition);

					UserDatabaseHelper db = UserDatabaseHelper.get(ApplicationContextProvider.getContext());
					db.insertTrackPoint(getId(), trackPointToAdd);

					mLastSavedPoint = trackPointToAdd;
				}
			} else {
				// A rejected fix is held back as the skipped point so a later fix can still
				// recover it.
				Log.d(TAG, "Skipped");
				mLastSkippedTrackPoint = trackPointToAdd;
			}

			// Runs for every fix that got this far, so mEndDate always holds the latest received
			// fix, which the next gap check measures from.
			setEndDate(trackPointToAdd.getCreationDate());
			return insertPoint;
		}
	}

	/**
	 * Returns true when the direction changes at the held-back point. It compares the line from
	 * the held point to the last stored point with the line from the last stored point to the new
	 * fix, in plain degree differences. The folding leaves a value whose size is the deviation
	 * from a straight line, so a straight run (vectors pointing opposite ways, difference near pi)
	 * folds to about 0. Without a held point, or with invalid coordinates for it, the result is
	 * false.
	 */
	private boolean isPointToBeUsed(TrackPoint trackPointToAdd, double distance) {
		if (mLastSkippedTrackPoint != null && myGeometryMath.areValidCoordinates(mLastSkippedTrackPoint.getLatitude(), mLastSkippedTrackPoint.getLongitude())) {
			double dx2 = mLastSavedPoint.getLongitude() - mLastSkippedTrackPoint.getLongitude();
			double dy2 = mLastSavedPoint.getLatitude() - mLastSkippedTrackPoint.getLatitude();

			double dx1 = trackPointToAdd.getLongitude() - mLastSavedPoint.getLongitude();
			double dy1 = trackPointToAdd.getLatitude() - mLastSavedPoint.getLatitude();

			double delta_angle = Math.abs(Math.atan2(dy2, dx2) - Math.atan2(dy1, dx1));

			while (delta_angle > (M_PI)) {
				delta_angle -= 2 * M_PI;
			}
			while (delta_angle > M_PI_2) {
				delta_angle -= M_PI;
			}

			// shorter hops tolerate a larger change of direction
			double angleThreshold = GPSANGLESMOOTHING;
			// E.g. a 20 m hop allows 0.04 * 30 / 3 = 0.4 rad before counting as a turn, while 50 m
			// or more uses 0.04 rad.
			if (distance < 50) {
				angleThreshold = GPSANGLESMOOTHING * ((50 - distance) / 3.0);
			}

			if (Math.abs(delta_angle) >= angleThreshold) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one stored point to the totals: corrected distance and speed, rolling km/mile pace,
	 * filtered maximum speed, moving time, and altitude range with climb and descent. The point's
	 * step is measured from mLastSavedPoint, so callers run this before moving that field. moving
	 * decides whether the time since the previous point counts as moving time.
	 */
	private void updateTrackValues1(TrackPoint currentPoint, boolean moving) {
		if (currentPoint == null) {
			return;
		}

		if (moving) {
			mCountMovingTotal++;
		} else {
			mCountNotMovingTotal++;
		}


		Log.d(TAG, "TimeMovingDebug Moving " + mCountMovingTotal + " ,Not moving " + mCountNotMovingTotal);

		// The recording methods already hold this lock; re-entering it is allowed, and it also
		// guards direct calls.
		synchronized (this) {
			double dist, alt, speed;
			alt = 0;

			if (mLastSavedPoint != null) {
				dist = currentPoint.distanceTo(mLastSavedPoint);
			} else {
				dist = 0;
			}

			double alt2 = 0;

			if (currentPoint.hasSpeed()) {
				speed = currentPoint.getSpeed();
				// speedMod starts as the raw GPS speed and is replaced below only when an altitude
				// correction applies.
				currentPoint.setSpeedMod(currentPoint.getSpeed());

			} else {
				speed = 0;
			}

			// For one app type, altitude changes lengthen speed and distance in 3D. The altitude
			// step is capped at a quarter of the horizontal step, so the correction adds at most
			// about 3 %; a 40 m step with 6 m of climb gives sqrt(1600 + 36) = 40.45 m.
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
				if (currentPoint.hasAltitude() && currentPoint.getAltitude() > INVALIDALTITUDEVALUE && speed > 0) {
					// The first valid altitude after a reset only seeds the reference and adds no
					// correction.
					if (mLastAltitudeForSpeed < MAXFLOAT) {
						alt = Math.abs(currentPoint.getAltitude() - mLastAltitudeForSpeed);

						if (alt > dist / 4) {
							alt = dist / 4.0;
						}
					} else {
						alt = 0;
					}

					mLastAltitudeForSpeed = currentPoint.getAltitude();
				} else {
					alt = 0;
				}

				if (currentPoint.hasAltitude() && currentPoint.getAltitude() > INVALIDALTITUDEVALUE) {
					if (mLastAltitudeForDistance < MAXFLOAT) {
						alt2 = Math.abs(currentPoint.getAltitude() - mLastAltitudeForDistance);

						if (alt2 > dist / 4) {
							alt2 = dist / 4.0;
						}
					} else {
						alt2 = 0;
					}

					mLastAltitudeForDistance = currentPoint.getAltitude();
				} else {
					alt2 = 0;
				}
			}

			if (Math.abs(alt) > 0 && dist > 0) {

				speed = speed * (float) Math.sqrt((dist * dist) + (alt * alt)) / dist;
				currentPoint.setSpeedMod(speed);
			}

			if (Math.abs(alt2) > 0 && dist > 0) {
				dist = Math.sqrt(dist * dist + alt2 * alt2);
			}

			// The corrected step is stored on the point because the pace windows later subtract it
			// when they drop their oldest points.
			currentPoint.setDistMod(dist);
			mDistanceTotal += dist;
			mDistAccumulated += dist;

			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
			{
				mDistanceForKmPace += dist;
				mDistanceForMiPace += dist;

				// Rolling pace windows. Once more than 500 m have built up, the oldest points are
				// dropped while the window is over 1010 m, and the seconds inside it are scaled to
				// 1000 m. E.g. 1005 m in 300 s gives 298.5, stored as 298 after the long cast.
				if (mListOfTrackPoints.size() > 1) {
					if (mDistanceForKmPace > 500.0f) {
						while (mDistanceForKmPace > 1000.0 + 10 && mIndexToLastPointForKmPace < mListOfTrackPoints.size() - 1) {
							mIndexToLastPointForKmPace++;

							TrackPoint currentPointPlusOne = mListOfTrackPoints.get(mIndexToLastPointForKmPace);

							mDistanceForKmPace -= currentPointPlusOne.getDistMod();
						}

						double duration = (currentPoint.getTime() - mListOfTrackPoints.get(mIndexToLastPointForKmPace).getTime()) / 1000;

						float val = (long) (duration * (1000.0 / mDistanceForKmPace));

						mLastKmPace = val;


						// Only windows between 900 and 1100 m update the extremes: the smallest
						// per-km time goes to max pace and the largest to average pace.
						if (mDistanceForKmPace > 900 && mDistanceForKmPace < 1100) {
							if (getMaxKmPace() > val) {
								setMaxKmPace(val);
							}

							if (getAverageKmPace() < val) {
								setAverageKmPace(val);
							}
						}

						// window of one mile plus 1%, pace counted within one mile plus/minus 10%
						while (mDistanceForMiPace > 1625.4373945251548 && mIndexToLastPointForMiPace < mListOfTrackPoints.size() - 1) {
							// Same window for miles, measured from its own start index.
							mIndexToLastPointForMiPace++;
							TrackPoint currentPointPlusOne = mListOfTrackPoints.get(mIndexToLastPointForMiPace);
							mDistanceForMiPace -= currentPointPlusOne.getDistMod();
						}

						duration = (currentPoint.getTime() - mListOfTrackPoints.get(mIndexToLastPointForMiPace).getTime()) / 1000;

						val = (long) (duration * (1609.3439549754007 / mDistanceForMiPace));

						mLastMiPace = val;

						if (mDistanceForMiPace > 1448.4095594778605 && mDistanceForMiPace < 1770.2783504729407) {
							if (getMaxMiPace() > val) {
								setMaxMiPace(val);
							}

							if (getAverageMiPace() < val) {
								setAverageMiPace(val);
							}
						}
					}
				}
			}

			// Speeds outside 0.01 to 1000 m/s are ignored. A new maximum is accepted only if it is
			// less than 10 % above mPossibleMaxSpeed, which then moves by a fifth of the current
			// speed. E.g. max 5.4 with estimate 4.32: a 6 m/s fix is refused and the estimate
			// rises to 5.52, and a second 6 m/s fix is accepted, so single spikes are ignored
			// while sustained speeds count.
			if (speed > 0.01 && speed < 1000) {
				if (mMaxSpeed > 0) {
					if (speed > getMaxSpeed()) {
						if (speed - mPossibleMaxSpeed < mPossibleMaxSpeed * 0.1) {
							setMaxSpeed((float) speed);
							mPossibleMaxSpeed = speed;
							Log.d(Track.TAG, "MAX Speed-1:" + Utility.speedString(getMaxSpeed()) + "  Poss: "
									+ Utility.speedString((float) mPossibleMaxSpeed));
						}
					}

					if (speed > mPossibleMaxSpeed) {
						mPossibleMaxSpeed += 0.2 * speed;
					} else {
						mPossibleMaxSpeed -= 0.2 * speed;
					}

					Log.d(Track.TAG, "MAX Speed-1:" + Utility.speedString((float) speed) + "  Poss: "
							+ Utility.speedString((float) mPossibleMaxSpeed));

				} else {
					setMaxSpeed((float) speed);
					mPossibleMaxSpeed = speed;
				}
			}

			// Moving time adds the gap since the previous point, up to 60 s per point: a 90 s gap
			// while moving adds 60 000 ms.
			long diff2 = 0;

			if (mLastMovingTime > 0) {
				diff2 = currentPoint.getTime() - mLastMovingTime;

				if (moving) {
					if (diff2 > 60 * 1000) {
						diff2 = 60 * 1000;
					}

					mTimeMoving = (long) getTimeMoving() + diff2;

				} else {
					Log.d("Track Class", "TM2 SKIPPED: Tot: " + (mTimeMoving) + "Diff: " + diff2 + " Dist: " + dist + "Speed: " + speed);
				}
			}

			// Updated even when not moving, so a stopped stretch is not counted later.
			mLastMovingTime = currentPoint.getTime();

			// Altitude range uses only valid values; a reading of exactly 0 never becomes the
			// maximum.
			if (currentPoint.hasAltitude()) {
				if (currentPoint.getAltitude() > INVALIDALTITUDEVALUE && currentPoint.getAltitude() < MAXFLOAT) {
					if (mAltitudeStart == MAXFLOAT) {
						mAltitudeStart = (float) currentPoint.getAltitude();
					}

					mAltitudeStop = (float) currentPoint.getAltitude();

					if (currentPoint.getAltitude() < mAltitudeMin || mAltitudeMin == MAXFLOAT) {
						mAltitudeMin = (float) currentPoint.getAltitude();
					}


					if (currentPoint.getAltitude() != 0 && (currentPoint.getAltitude() > mAltitudeMax || mAltitudeMax == MAXFLOAT)) {
						mAltitudeMax = (float) currentPoint.getAltitude();
					}


					// Climb statistics for one app type, counted in steps between refresh points.
					// A refresh happens after more than 20 m of climb with over 50 m travelled,
					// more than 50 m of climb, over 300 m travelled, or over 3 minutes. E.g. 25 m
					// of climb over 200 m gives a ratio of 0.125, above the flat limit, so the
					// time and distance go to the climbing totals and mUpTotal grows by 25.
					if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && mLastAltitudeUsed < MAXFLOAT
							&& mLastPositionForAltitude != null && (mLastAltitudeTime > 0)) {

						double dislivello = currentPoint.getAltitude() - mLastAltitudeUsed;
						boolean positive = false;

						if (dislivello >= 0) {
							positive = true;
						}

						dislivello = Math.abs(dislivello);
						double distProvvisoria = mLastPositionForAltitude.distanceTo(currentPoint);
						boolean refresh = false;

						diff2 = currentPoint.getTime() - mLastAltitudeTime;

						if ((dislivello > THRESHOLDALTITUDE && mDistAccumulated > 50) || dislivello > 50 || mDistAccumulated > 300) {
							refresh = true;
						}

						if (diff2 > 3 * 60 * 1000)
						{
							refresh = true;
						}

						if (refresh == true) {
							double ratio = 0;
							if (mDistAccumulated > 0.1) {
								ratio = dislivello / mDistAccumulated;
							}
							if (ratio > THRESHOLDISFLAT && moving) {
								if (positive) {
									mTimeMovingUp = mTimeMovingUp + diff2;
									mDistanceTotalUp += mDistAccumulated;
								} else {
									mTimeMovingDown = mTimeMovingDown + diff2;
									mDistanceTotalDown += mDistAccumulated;
								}
								Log.d("Track Class", "NOT Skipped RATIO: " + ratio + " Tot: " + (mTimeMoving) + " Time: " + diff2
										+ "Up+Down: " + (mTimeMovingUp + mTimeMovingDown) + "Dist: " + mDistAccumulated + " Alt: " + dislivello);
							} else {
								mDistanceTotalFlat += mDistAccumulated;
								Log.d("Track Class", "Skipped RATIO: " + ratio + "Tot: " + (mTimeMoving) + " Time: " + diff2 + "Dist: "
										+ (mDistAccumulated) + " Alt: " + dislivello + " TOT: " + mDistanceTotalFlat);
							}

							if (positive) {
								mUpTotal = (float) (mUpTotal + dislivello);
							} else {
								mDownTotal = (float) (mDownTotal + dislivello);
							}


							mLastAltitudeUsed = (float) currentPoint.getAltitude();
							mDistAccumulated = 0;
							mLastAltitudeTime = currentPoint.getTime();
							mLastPositionForAltitude = currentPoint;
						}
					} else {
						// Without an earlier refresh point, this point becomes the reference and
						// the distance counter restarts.
						mDistAccumulated = 0;
						mLastAltitudeUsed = (float) currentPoint.getAltitude();
						mLastAltitudeTime = currentPoint.getTime();
						mLastPositionForAltitude = currentPoint;
					}
				} else {
					Log.d("Track Class", "Invalid altitude");
				}
			}
			return;
		}
	}

	public int getIsStandalone() {
		return mStandalone;
	}

	public void setIsStandalone(int isStandalone) {
		mStandalone = isStandalone;
	}

	@Override
	public int getRouteMode() {
		return mTrackMode;
	}

	@Override
	public void setRouteMode(int mode) {
		mTrackMode = mode;
	}

	@Override
	public int getActiveStop() {
		return mActiveStop;
	}

	@Override
	public void setActiveStop(int stop) {
		mActiveStop = stop;
	}

	@Override
	public int getEntityType() {
		return UserDatabaseHelper.ENTITY_TYPE_TRACK;
	}

	/**
	 * Prepares the stops for following this track, only in route mode 1. Stops are built when
	 * missing (hasStops), a target past the end falls back to stop 0, each stop is marked active
	 * or not and numbered from 1, and distance and bearing from the previous stop are recomputed
	 * before the stops are drawn.
	 */
	@Override
	public void initializeForNavigation(int activeTarget) {
		
		int i;

		if (this.getRouteMode() != 1) {
			return;
		}

		if (hasStops()) {

			if (mRouteStops.size() <= activeTarget) {
				activeTarget = 0;
			}

			setActiveStop(activeTarget);
			for (i = 0; i < mRouteStops.size(); i++) {
				if (getActiveStop() == i) {
					mRouteStops.get(i).setAsActiveStop(true);
				} else {
					mRouteStops.get(i).setAsActiveStop(false);
				}

				mRouteStops.get(i).initialize(this, i + 1);
				if (i > 0) {
					mRouteStops.get(i).setDistanceFromPrevious(mRouteStops.get(i - 1).getPosition().distanceTo(mRouteStops.get(i).getPosition()));
					mRouteStops.get(i).setBearingFromPrevious(mRouteStops.get(i - 1).getPosition().bearingTo(mRouteStops.get(i).getPosition()));
				}
			}

			draw();
		} else {
			Log.i("Track Class", "It is not possible to create track stops");
		}
	}

	@Override
	public void drawPosToActive() {
	}

	/**
	 * Hides every stop first, so none is left drawn before each one is shown again at its measure
	 * position.
	 */
	@Override
	public void draw() {
		for (GCTrackStop stop : mRouteStops) {
			stop.hide();
		}

		for (GCTrackStop stop : mRouteStops) {
			stop.show(stop.getToMeasurePosition());
		}
	}

	/**
	 * Flips the direction and empties the stops so the next hasStops rebuilds them from the
	 * reversed track; outside one app type it also asks the route explorer to search again, which
	 * needs createRouteExplorer to have run.
	 */
	@Override
	public synchronized void revertNavigation() {
		mReversed = !mReversed;
		mRouteStops.clear();
		if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			mRouteExplorerManager.searchRouteExplorerObjects();
		}
	}

	@Override
	public RouteExplorerManager getRouteExplorerManager() {
		return mRouteExplorerManager;
	}

	/**
	 * Builds the stops on demand from the stored track when there are none yet.
	 */
	private boolean hasStops() {
		if (mRouteStops.size() > 0) {
			return true;
		} else {
			getWaypointsCoordinates();

			if (mRouteStops.size() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isReversed() {
		return mReversed;
	}

	public void setIsReversed(boolean isReversed) {
		mReversed = isReversed;
	}

	/**
	 * Reloads the stored points and picks waypoints where the heading changes. It compares the
	 * average bearing of two groups of consecutive points sliding along the track, and adds a
	 * waypoint when they differ by more than the threshold, unless it would lie within the minimum
	 * distance of the previous waypoint. The first and last points are always waypoints. Stops are
	 * created only when none exist, so a rebuild needs mRouteStops emptied first.
	 */
	@Override
	public List<myGeoPoint> getWaypointsCoordinates() {
		synchronized (this) {
			List<myGeoPoint> waypointPoints = new ArrayList<myGeoPoint>();
			
			Log.d(TAG, "getWaiPoints Coordinates Before getPointsForTrack");
			this.mTrackPointsList = TrackManager.get().getPointsForTrack(this);	
			Log.d(TAG, "getWaiPoints Coordinates After getPointsForTrack");
			
			if (isReversed()) {
				Collections.reverse(this.mTrackPointsList);
			}

			List<myGeoPoint> simplePath = new ArrayList<myGeoPoint>();
			List<myGeoPoint> firstDirectionPoints = new ArrayList<myGeoPoint>();
			List<myGeoPoint> secondDirectionPoints = new ArrayList<myGeoPoint>();

			mWaypointsIndexList.clear();

			int distancebetweenpoints;
			int directionChangeThreshold;
			int numberOfSampleInDirection;
			int checkIndex;
			int firstAddingIndex;
			// Parameters per app type: 45 degrees, 30 m and groups of 4 points for one, 16
			// degrees, 120 m and groups of 6 for the others.
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
				directionChangeThreshold = 45;
				distancebetweenpoints = 30;
				numberOfSampleInDirection = 4;
				checkIndex = 0;
				firstAddingIndex = 1;
			} else {
				directionChangeThreshold = 16;
				distancebetweenpoints = 120;
				numberOfSampleInDirection = 6;
				checkIndex = 1;
				firstAddingIndex = 4;
			}

			int k = 0;
			
			for (myGeoPoint point : this.mTrackPointsList) {
				simplePath.add(point);

				// simplePath is never cleared, so this branch runs only for the first point, which
				// becomes waypoint index 0.
				if (simplePath.size() <= 1) {
					if (firstDirectionPoints.size() > 0 || secondDirectionPoints.size() > 0) {
						mWaypointsIndexList.add(k - 1);
					}
					mWaypointsIndexList.add(k);

					secondDirectionPoints.clear();
					firstDirectionPoints.clear();
				} else if (firstDirectionPoints.size() < numberOfSampleInDirection) {
					firstDirectionPoints.add(point);
				} else if (secondDirectionPoints.size() < numberOfSampleInDirection) {
					if (secondDirectionPoints.size() == 0) {
						secondDirectionPoints.add(firstDirectionPoints.get(numberOfSampleInDirection - 1));
					}

					secondDirectionPoints.add(point);
				} else {
					double angle1 = averageBearing(firstDirectionPoints);
					double angle2 = averageBearing(secondDirectionPoints);

					// Wraps the difference into -180 to 180: bearings 350 and 10 give 340, which
					// wraps to -20, under a 45 degree limit, so no turn.
					double deltaAngle = angle1 - angle2;

					if (deltaAngle < -180) {
						deltaAngle += 360.0;
					} else if (deltaAngle >= 180) {
						deltaAngle -= 360.0;
					}

					boolean changeDirection = Math.abs(deltaAngle) > directionChangeThreshold;

					if (changeDirection) {
						if (mWaypointsIndexList.size() != 0) {
							myGeoPoint cooToCheck = secondDirectionPoints.get(checkIndex);

							myGeoPoint cooToWaypoint = mTrackPointsList.get(mWaypointsIndexList.get(mWaypointsIndexList.size() - 1));

							if (cooToCheck.distanceTo(cooToWaypoint) > distancebetweenpoints) {
								// E.g. with groups of 4 and checkIndex 0 the waypoint index is k -
								// 3; with groups of 6 and checkIndex 1 it is k - 4.
								mWaypointsIndexList.add(k - (numberOfSampleInDirection - (checkIndex + 1)));
							}
						} else {
							mWaypointsIndexList.add(k - (numberOfSampleInDirection - (checkIndex + 1)));
						}

						// After a turn the first group restarts from the second group's points
						// from firstAddingIndex on (3 of 4 points, or 2 of 6), and the second
						// group is filled again.
						firstDirectionPoints.clear();
						if (firstAddingIndex < secondDirectionPoints.size()) {
							for (int z = firstAddingIndex; z < secondDirectionPoints.size(); z++) {
								firstDirectionPoints.add(secondDirectionPoints.get(z));
							}
						}
						secondDirectionPoints.clear();

					} else {
						// Without a turn both groups move on by one point and still share their
						// boundary point.
						firstDirectionPoints.remove(0);
						firstDirectionPoints.add(secondDirectionPoints.get(1));
						secondDirectionPoints.remove(0);
						secondDirectionPoints.add(point);
					}
				}
				k++;
			}

			// For a track with no points this adds -1, which the bounds check below leaves out.
			mWaypointsIndexList.add(this.mTrackPointsList.size() - 1);

			for (Integer i : mWaypointsIndexList) {
				if (i >= 0 && i < simplePath.size()) {
					waypointPoints.add(simplePath.get(i));
				} else {
					Log.d(TAG, "Track Error - Out of bound in getWaypointCoordinates");
				}
			}

			if (mRouteStops.size() == 0) {
				for (k = 0; k < waypointPoints.size(); k++) {
					mRouteStops.add(new GCTrackStop(this, waypointPoints.get(k), k));
					if (k > 0) {
						mRouteStops.get(k).setDistanceFromPrevious(mRouteStops.get(k - 1).getPosition().distanceTo(mRouteStops.get(k).getPosition()));
						mRouteStops.get(k).setBearingFromPrevious(mRouteStops.get(k - 1).getPosition().bearingTo(mRouteStops.get(k).getPosition()));
					}
				}
			}
			return waypointPoints;
		}
	}

	/**
	 * Circular mean of the bearings between neighbouring points, in degrees from 0 up to 360,
	 * found through the average sine and cosine so that headings around north do not cancel out:
	 * 350 and 10 give 0, not 180. An average cosine of exactly 0 gives 90. Callers pass groups of
	 * at least two points.
	 */
	private double averageBearing(List<myGeoPoint> points) {
		int it = 0;
		double totalSin = 0;
		double totalCos = 0;

		while (it < points.size() - 1) {
			myGeoPoint point1 = points.get(it++);
			myGeoPoint point2 = points.get(it);

			double angle = point1.bearingTo(point2) * 0.01745329251993791;

			totalSin += Math.sin(angle);

			totalCos += Math.cos(angle);
		}

		double sinusAverage = totalSin / (points.size() - 1);
		double cosineAverage = totalCos / (points.size() - 1);

		double avgAngle;

		if (sinusAverage >= 0 && cosineAverage > 0) {
			avgAngle = Math.atan(sinusAverage / cosineAverage) * 57.2957795131;
		} else if (cosineAverage < 0) {
			avgAngle = Math.atan(sinusAverage / cosineAverage) * 57.2957795131 + 180.0;
		} else if (sinusAverage < 0 && cosineAverage > 0) {
			avgAngle = Math.atan(sinusAverage / cosineAverage) * 57.2957795131 + 360.0;
		} else {
			avgAngle = 90;
		}

		if (avgAngle < 0) {
			avgAngle += 360.0;
		} else if (avgAngle >= 360) {
			avgAngle -= 360.0;
		}

		return avgAngle;
	}

	@Override
	public double getCurrentSegmentDir() {
		return 0;
	}

	/**
	 * Hides the stops but keeps them, so navigation can start again without rebuilding.
	 */
	@Override
	public void stopNavigation() {
		for (GCTrackStop stop : mRouteStops) {
			stop.hide();
		}
	}

	@Override
	public int numberOfStops() {
		return mRouteStops.size();
	}

	@Override
	public void setRouteChangeListener(GCRoute.RouteChangeListener listener) {
		mNavInfoChangeListener = listener;
	}

	/**
	 * Finds the target stop and measures distance and bearing to it from location, or from the
	 * previous stop when location is null. Legs of stops after the active one add to the remaining
	 * distance. E.g. 400 m to the target and legs of 500 and 300 m after it give 1200 m remaining.
	 * All distances are cut to whole metres.
	 */
	@Override
	public void updateRouteNavInfo(myGeoPoint location) {
		double targetDistance = 0;
        float targetBearing = 0;
        double distanceRemaining = 0;
        int activeStop = this.getActiveStop();
        for(int i=0; i<this.mRouteStops.size();i++){
            GCTrackStop trackStop = this.mRouteStops.get(i);
            if(trackStop.isTarget()){
                if(location != null){
                    targetDistance = location.distanceTo(trackStop.getPosition());
                    targetBearing = (float) location.bearingTo(trackStop.getPosition());
                    distanceRemaining = location.distanceTo(trackStop.getPosition());
                }else{
                    if(i > 0){
                        GCTrackStop prevTrackStop = this.mRouteStops.get(i-1);
                        targetDistance = prevTrackStop.getPosition().distanceTo(trackStop.getPosition());
                        targetBearing = (float) prevTrackStop.getPosition().bearingTo(trackStop.getPosition());
                        distanceRemaining = prevTrackStop.getPosition().distanceTo(trackStop.getPosition());
                    }
                }
            }else{
                if(i > activeStop){
                    GCTrackStop prevTrackStop = this.mRouteStops.get(i-1);
                    distanceRemaining += prevTrackStop.getPosition().distanceTo(trackStop.getPosition());
                }
            }
        }

        mDistanceRemaining = (long) distanceRemaining;
        mTargetDistance = (long) targetDistance;
        mTargetBearing = targetBearing;
	}

	@Override
	public double getTargetXTE() {
		return 0;
	}

	@Override
	public double getDistanceRemaining() {
		return mDistanceRemaining;
	}

	@Override
	public double getTargetDistance() {
		return mTargetDistance;
	}

	@Override
	public boolean getSteerToLeftForTarget() {
		return true;
	}

	@Override
	public double getTargetBearing() {
		return mTargetBearing;
	}

	@Override
	public float getTargetTime() {
		return (float) (mTargetDistance / getAverageSpeed() / 1.6);
	}

	/**
	 * Seconds as metres divided by the overall average speed in m/s; with an average of 0 the
	 * division is infinite and the cast gives Long.MAX_VALUE, or 0 when the distance is 0 too.
	 */
	@Override
	public long getTimeRemaining() {
		return (long) (mDistanceRemaining / getAverageSpeed());
	}

	public Float getAverageSpeed() {
		return getAverageSpeedTotal();
	}

	public float getAverage5Min() {
		return 0;
	}

	@Override
	public boolean supportAutopilot() {
		return false;
	}

	/**
	 * At the start of navigation (active stop 0, location with accuracy) moves the active stop to
	 * the leg the position lies on. minDist starts as the distance to the first stop, and a later
	 * leg wins when the position projects onto it and lies less than 10 m beyond the best so far.
	 * E.g. 50 m from stop 0 and 55 m from leg 2 gives stop 2, because 55 < 60.
	 */
	@Override
	public void setBestStartActiveStop(Location location) {
		if (location != null && location.hasAccuracy() && this.getActiveStop() == 0) {
			myGeoPoint locationPoint = new myGeoPoint(location.getLatitude(),location.getLongitude());
			Boolean[] onSegment = new Boolean[1];
			boolean onSegment_local;
			onSegment[0] = false;
			double dist,minDist = -1;
            int closestPointToSegment = 0;
            
            for (int i = 0; i <mRouteStops.size(); i++) {
                GCTrackStop trackStop = mRouteStops.get(i);

                if(i == 0){
                    minDist = locationPoint.distanceTo((trackStop.getPosition()));
                    closestPointToSegment = i;
                }else if(i > 0){
					dist = myGeometryMath.linearDistancePointToSegment(locationPoint,mRouteStops.get(i-1).getPosition(), trackStop.getPosition(), null, onSegment);
					onSegment_local = onSegment[0];

                    if(onSegment_local == true){
                        if(dist < (minDist + 10) || closestPointToSegment == -1){
                            minDist = dist;
                            closestPointToSegment = i;
                        }
                    }
                    Log.d("Track Class", "OK set correctly");
                }
            }
            if(closestPointToSegment != 0){

                setActiveStop(closestPointToSegment);
            }
        }
    }	

	/**
	 * Returns the stop index to activate next, or -1 to keep the current one; the result can equal
	 * the number of stops after the last one. A stop counts as reached when its distance minus
	 * three seconds of travel is under 10 m: 40 m away at 12 m/s gives 40 - 36 = 4. Outside one
	 * app type, more than 20 consecutive fixes heading 90 to 270 degrees away from the stop also
	 * move on. location must not be null.
	 */
	@Override
	public int checkNewTargetPosition(Location location) {
		 int targetToActivate = -1;
	        Log.i("Track Class", "TRACK CHECKING  BEST WAYPOINT BASED ON POSITION");

	        int activeStop = this.getActiveStop();
	        if(activeStop >= 0 && activeStop < this.mRouteStops.size()){
	        	GCTrackStop activeStopMeasure = this.mRouteStops.get(activeStop);
	            float distanceStart = 3.0f;
	            myGeoPoint locationPoint = new myGeoPoint(location.getLatitude(),location.getLongitude());
	            myGeoPoint targetPoint = new myGeoPoint(activeStopMeasure.getToMeasurePosition());
	            float bearing = Math.abs((float)locationPoint.bearingTo(targetPoint) - location.getBearing());

	            if(bearing > 360.0f){
	                bearing -= 360.0f;
	            }
	            
	            if(locationPoint.distanceTo(targetPoint) - (location.getSpeed()*distanceStart) < 10){
	                activeStop = this.getActiveStop();	       
	                targetToActivate = activeStop + 1;
	            }else if(MobileAppConstants.APPTYPE.equals("TerraMap")){
	            }else{
	                if(bearing >= 90 && bearing <= 270){
	                    mNumberOfMissingActiveStop ++;
	                    if(mNumberOfMissingActiveStop > 20){
	                        activeStop = this.getActiveStop();	             
	                        mNumberOfMissingActiveStop = 0;
	                        targetToActivate = activeStop + 1;
	                    }
	                }else{
	                    mNumberOfMissingActiveStop = 0;
	                }
	            }
	        }
		
		return targetToActivate;
		
	}

	/**
	 * Track points from the waypoint of the previous stop up to that of targetIndex, both
	 * included; it relies on the stops having been built from the current mWaypointsIndexList in
	 * the same order.
	 */
	@Override
	public ArrayList<myGeoPoint> getDetailedCoordinatesForTarget(
			int targetIndex) {
        ArrayList<myGeoPoint> pointsForTarget = new ArrayList<myGeoPoint>();

        if(this.hasStops()){
            if(targetIndex > 0 && targetIndex < mRouteStops.size()){
                int index0 = mWaypointsIndexList.get(targetIndex - 1);
                int index1 = mWaypointsIndexList.get(targetIndex);

                for(int i = index0; i <= index1; i++){
                    pointsForTarget.add(mTrackPointsList.get(i));
                }
            }          
        }

        return pointsForTarget;
	}

	@Override
	public double getDistanceFromPreviousNode(int index) {
		return mRouteStops.get(index).getDistanceFromPrevious();
	}

	@Override
	public boolean isNavigating() {
		return this.getRouteMode() == 1;
	}

	@Override
	public boolean isNewStart() {
		return mNewStart;
	}

	@Override
	public void setIsNewStart(boolean isNew) {
		mNewStart = isNew;		
	}

	@Override
	public myGeoPoint getTargetCoordinatesNavigating(int targetIndex) {
		if (targetIndex >= 0 && targetIndex < numberOfStops()) {
			return mRouteStops.get(targetIndex).getToMeasurePosition();
		}
		return null;
	}

	@Override
	public boolean isStopHilighted(int avoidStop) {
		return mRouteStops.get(avoidStop).isHighligthed();
	}

	/**
	 * Also notifies the route explorer, which needs createRouteExplorer to have run.
	 */
	@Override
	public void setStopHighlighted(int index, boolean highlighted) {
		mRouteStops.get(index).setHiglighted(highlighted);

        mRouteExplorerManager.sendStatusChangedMessage();
	}

	/**
	 * A non-zero "routeexplorer_trackspeed" preference picks the route manager's average speed;
	 * otherwise this track's overall average is used.
	 */
	@Override
	public float getSpeed() {
		Context context = ApplicationContextProvider.getContext(); 
		SharedPreferences defaultPreferences = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        
		int useRouteSpeed = defaultPreferences.getInt("routeexplorer_trackspeed", 0);
		if(useRouteSpeed != 0){
			return RouteManager.get().getAverageSpeed();
		}else{
			return getAverageSpeed();
		}
	}

	/**
	 * Returns whichever highlighted item comes first along the route: a highlighted stop at or
	 * after the active one, or the first highlighted explorer object by its section. A tie goes to
	 * the stop; e.g. stop 3 against section 2 gives the explorer object.
	 */
	@Override
	public Object getNextHighlightedObject() {
		synchronized (this) {
			int tempWP = getNextHighlightedWPIndex();
			int tempER = -1;

			if (getRouteExplorerManager().firstHighlightedObject() != null) {
				tempER = getRouteExplorerManager().firstHighlightedObject().mRelativeSection;
			}

			if (tempWP >= 0 && (tempER < 0 || tempWP <= tempER)) {
				return mRouteStops.get(tempWP);
			} else if (tempER >= 0) {
				return getRouteExplorerManager().firstHighlightedObject();
			} else {
				return null;
			}
		}
	}

	private int getNextHighlightedWPIndex() {
		synchronized (this) {
			for (int i = 0; i < mRouteStops.size(); i++) {
				GCTrackStop rs = mRouteStops.get(i);
				if (rs.isHighligthed() && i >= getActiveStop()) {
					return i;
				}
			}

			return -1;
		}
	}

	@Override
	public Drawable getNextHighlightedObjectImage() {

		return null;
	}

	/**
	 * Distance from the current position to the active stop, plus the legs between stops up to the
	 * next highlighted one. E.g. 300 m to active stop 2 and legs of 500 and 400 m reach
	 * highlighted stop 4 at 1200 m. Returns 0 without a highlighted stop or a position.
	 */
	@Override
	public double getDistanceToHighligthed() {
        synchronized (this) {
            double distance = 0;

            int index = getNextHighlightedWPIndex();

            if (index < 0)
                return 0;

            if (NavManager.get().getCurrentPosition() == null)
                return 0;

            distance = NavManager.get().getCurrentPosition().distanceTo(mRouteStops.get(getActiveStop()).getToMeasurePosition());

            if (getActiveStop() == index) {
                return distance;
            }

            for (int i = getActiveStop(); i < index; i++) {
                distance += mRouteStops.get(i).getToMeasurePosition().distanceTo(mRouteStops.get(i + 1).getToMeasurePosition());
            }
            return distance;
        }
	}

	public void setHighlightedObjects(String ids) {
        mHighlightedObjects = ids;
	}
	
	@Override
	public String getHighlightedObjects() {
        return mHighlightedObjects;
	}

	/**
	 * Stores the ids and saves the track details through TrackManager.
	 */
	@Override
	public void saveHighlightedObjects(String ids) {
        setHighlightedObjects(ids);

        TrackManager.get().updateTrackDetails(this);		
	}

	@Override
	public String getNameForTargetNavigating(int targetIndex) {
		if (targetIndex >= 0 && targetIndex < this.mRouteStops.size()) {
			GCTrackStop trackStop = this.mRouteStops.get(targetIndex);
			return trackStop.getShortTitle();
		}
		return null;
	}

	@Override
	public ArrayList<GCRouteStop> getQualitiesForTarget(int targetIndex) {
		return new ArrayList<GCRouteStop>();
	}

    @Override
    public RouteIncrementalData getRouteIncrementalData(int index) {
        return this.mRouteIncrementalDatas.get(index);
    }

    @Override
    public int getRouteIncrementalSize() {
        return this.mRouteIncrementalDatas.size();
    }

    /**
     * Rebuilds the per-leg table of distance, bearing, time and fuel with running totals. While
     * navigating, it covers the stops from the active one on, starts with a "GPS" row for the
     * current position, and measures the first leg from that position. Otherwise every stop uses
     * its stored leg. Time is metres divided by m/s, and fuel is hours times the route's average
     * fuel rate: 1800 m at 2 m/s gives 900 s, i.e. 0.25 h.
     */
    @Override
    public void initRouteIncrementalDatas() {
        if (hasStops()) {
            this.mRouteIncrementalDatas.clear();
            double distanceTotal = 0;
            long timeTotal = 0;
            float fuelTotal = 0;
       
            if(this.getRouteMode() == 1){

                long timeIncremental = 0;
                float fuelIncremental = 0;
                double distanceIncremental = 0;
                double directionIncremental = 0;

                for (int i = 0; i < this.getRouteStops().size(); i++) {

                    // current GPS position as an extra leg in front of the active stop
                    if (i == NavManager.get().getCurrentNavObject().getActiveStop() && NavManager.get().getCurrentPosition() != null) {
                        // No leg has been processed yet at this point, so the "GPS" row carries
                        // zeros; it is indexed as the stop before the active one.
                        myGeoPoint mPoint = this.getRouteStops().get(i).getPosition();
                        RouteIncrementalData routeIncrementalData = new RouteIncrementalData(mPoint,
                                i - 1, distanceIncremental, directionIncremental, timeIncremental,
                                fuelIncremental, distanceTotal, timeTotal , fuelTotal, "GPS");
                        mRouteIncrementalDatas.add(routeIncrementalData);
                    }

                    if (i >= NavManager.get().getCurrentNavObject().getActiveStop()) {
                    	GCTrackStop trackStop = this.getRouteStops().get(i);

                        myGeoPoint mPoint = trackStop.getPosition();
                        String name = String.valueOf(trackStop.getIndexinRoute());
                      
                        if (i == NavManager.get().getCurrentNavObject().getActiveStop() && NavManager.get().getCurrentPosition()!= null) {
                            distanceIncremental = NavManager.get().getCurrentPosition().distanceTo(trackStop.getPosition());
                            directionIncremental = NavManager.get().getCurrentPosition().bearingTo(trackStop.getPosition());
                        }else{
                            distanceIncremental = trackStop.getDistanceFromPrevious();
                            directionIncremental = trackStop.getBearingFromPrevious();
                        }

                        // The measured speed is used when it is above 0, otherwise getSpeed.
                        timeIncremental = (long) (distanceIncremental / ((NavManager.get().getRealSpeed() > 0 ? NavManager.get().getRealSpeed() : this.getSpeed())));
                        fuelIncremental = (timeIncremental / (float)3600 * RouteManager.get().getAverageFuel());

                        distanceTotal += distanceIncremental;
                        timeTotal += timeIncremental;
                        fuelTotal += fuelIncremental;

                        RouteIncrementalData routeIncrementalData = new RouteIncrementalData(mPoint,
                                i, distanceIncremental, directionIncremental, timeIncremental,
                                fuelIncremental, distanceTotal, timeTotal , fuelTotal, name);

                        mRouteIncrementalDatas.add(routeIncrementalData);
                    }
                }
            }else{
                double distanceIncremental = 0;
                double direction = 0;
                long timeIncremental = 0;
                float fuelIncremental = 0;

                for (int i = 0; i < this.getRouteStops().size(); i++) {
                	GCTrackStop trackStop = this.getRouteStops().get(i);

                    myGeoPoint mPoint = trackStop.getPosition();
                    String name = String.valueOf(trackStop.getIndexinRoute());

                    distanceIncremental = trackStop.getDistanceFromPrevious();
                    direction = trackStop.getBearingFromPrevious();

                    timeIncremental = (long) (distanceIncremental / this.getSpeed());
                    fuelIncremental = (timeIncremental / (float)3600 * RouteManager.get().getAverageFuel());
                   
                    distanceTotal += distanceIncremental;
                    timeTotal += timeIncremental;
                    fuelTotal += fuelIncremental;

                    RouteIncrementalData routeIncrementalData = new RouteIncrementalData(mPoint,
                            i, distanceIncremental, direction, timeIncremental,
                            fuelIncremental, distanceTotal, timeTotal , fuelTotal, name);

                    mRouteIncrementalDatas.add(routeIncrementalData);

                }
            }
        }
	}

	@Override
	public ArrayList<RouteIncrementalData> getRouteIncremetalDataList() {
		return mRouteIncrementalDatas;
	}

	public ArrayList<GCTrackStop> getRouteStops() {
        return mRouteStops;
	}
	
	/**
	 * Creates a database copy named after the original plus "_" and the suffix (a resource label
	 * when null), made unique by the database helper. The shallow clone gets its own point,
	 * waypoint, stop, incremental and filter lists so recording on one track does not change the
	 * other. Other reference fields such as mListOfItems, mBelongTo and mRouteExplorerManager
	 * remain shared. After the track row is inserted, every stored point of the original is
	 * inserted under the new id.
	 */
	public static Track createDBCopy(Track trackToCopy, String insertedSuffix) {
        Track copiedTrack = new Track();

        String suffix = insertedSuffix;
        if(suffix == null){
        	suffix = ApplicationContextProvider.getContext().getResources().getString(R.string.route_copylabel);
        }

        try {
        	copiedTrack = (Track) trackToCopy.clone();
        	copiedTrack.mListOfTrackPoints = new ArrayList<TrackPoint>(trackToCopy.mListOfTrackPoints);
        	copiedTrack.mTrackPointsList = trackToCopy.mTrackPointsList == null ? null : new ArrayList<myGeoPoint>(trackToCopy.mTrackPointsList);
        	copiedTrack.mWaypointsIndexList = new ArrayList<Integer>();
        	copiedTrack.mRouteStops = new ArrayList<GCTrackStop>();
        	copiedTrack.mRouteIncrementalDatas = new ArrayList<RouteIncrementalData>();
        	copiedTrack.mAltitudeFilter = new ArrayList<Float>(trackToCopy.mAltitudeFilter);
        	copiedTrack.setId(-1);

            String newName = trackToCopy.getName().concat("_" + suffix);
            newName = UserDatabaseHelper.get(ApplicationContextProvider.getContext()).getUniqueNameForUserData(newName);
            copiedTrack.setName(newName);

            long id = UserDatabaseHelper.get(ApplicationContextProvider.getContext()).insertTrack(copiedTrack);
            copiedTrack.setId(id);

            ArrayList<TrackPoint> trackPoint = TrackManager.get().getTrackPoints(trackToCopy,false);
            for (TrackPoint point : trackPoint) {
                 UserDatabaseHelper.get(ApplicationContextProvider.getContext()).insertTrackPoint(id, point);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copiedTrack;
	}
	
	/**
	 * Needs at least two points; builds a bounding box from all recorded coordinates and tests it
	 * for overlap with the given box.
	 */
	public boolean BoundingBoxIntersect(myBoundingBox boundingBox){
        
        if  (mTrackPointsList != null && mTrackPointsList.size() > 1)  {
            List<myIGeoPoint> pointsInt = new ArrayList<myIGeoPoint>();
            for (myGeoPoint point : mTrackPointsList) {
                 pointsInt.add(point);
            }

            myBoundingBox boundingBoxTrack = myBoundingBox.fromGeoPoints(pointsInt);

            return myGeometryMath.locationRectIntersectLocationRect(boundingBoxTrack, boundingBox);
        }

        return false;
	}

}
