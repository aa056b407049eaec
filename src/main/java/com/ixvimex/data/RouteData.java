/*
 * Holds one route's editable attributes, membership lists, imported track points and navigation
 * values, all set by callers through paired setters. Remaining, target and total times and fuel
 * are derived by dividing a stored distance by an average speed or fuel figure. A negative stored
 * average makes those getters defer to the shared RouteManager.get() instance. The constructor
 * asks RouteManager for a fresh name using ApplicationContextProvider's context, so both must be
 * ready before any RouteData is built. The id lists and imported points stay null until their
 * first add or an explicit set.
 */
package com.ixvimex.data;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.RouteManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class RouteData implements GCUserData
{
	public static final String TAG = "RouteData";

	/**
	 * Color codes run 1 to 8 and then jump to 11 to 19, so a code cannot be used directly as an
	 * index into a dense array.
	 */
	public static final int ROUTE_COLOR_RED 		= 1;
	public static final int ROUTE_COLOR_YELLOW 		= 2;
	public static final int ROUTE_COLOR_GREEN 		= 3;
	public static final int ROUTE_COLOR_GRAY 		= 4;
	public static final int ROUTE_COLOR_BLUE 		= 5;
	public static final int ROUTE_COLOR_MAGENTA 	= 6;
	public static final int ROUTE_COLOR_WHITE 		= 7;
	public static final int ROUTE_COLOR_BLACK 		= 8;
	public static final int ROUTE_COLOR_BLUELIGHT 	= 11;
	public static final int ROUTE_COLOR_CYAN 		= 12;
	public static final int ROUTE_COLOR_BROWN 		= 13;
	public static final int ROUTE_COLOR_BURGUNDY 	= 14;
	public static final int ROUTE_COLOR_GREENFLUO 	= 15;
	public static final int ROUTE_COLOR_OCHRE 		= 16;
	public static final int ROUTE_COLOR_ORANGE 		= 17;
	public static final int ROUTE_COLOR_PURPLE 		= 18;
	public static final int ROUTE_COLOR_VERDONE 	= 19;

	private String mName; 				// name
	private String mDescription; 		// description text
	private int mColor; 				// color
	/**
	 * mShow and mDisabled are used as 0/1 flags; isVisible needs mShow == 1 and mDisabled == 0
	 * together.
	 */
	private int mShow;
	private int mDisabled;
	private int mIsUser;
	/**
	 * Both id lists stay null until the first add or set, so their getters can return null.
	 */
	private ArrayList<Long> mBelongTo = null;
	private ArrayList<Long> mListOfItems = null;
	private ExternalUserDataFile mExternalFile = null;


	/**
	 * The constructor sets this to -1, and it keeps that value until setId assigns another.
	 */
	private long mRouteId;
	private int mEntityType; 			// associated entity type

	private Timestamp mStartDate; 		// creation date
	private Timestamp mEditingDate; 	// last editing date

	private boolean mCalculateImportedData;

	private ArrayList<RouteTrackPoint> mImportedRoutePoints;

	private long mTimeTotal;
	private long mDistanceTotal; 		// total distance
	private int mActiveStop;
	/**
	 * Any negative value, including this initial -1, makes getAverageSpeed or getAverageFuel
	 * return RouteManager's global average instead; being public, these fields can also be written
	 * without the setters.
	 */
	public float mAverageSpeed = -1;
	public float mAverageFuel = -1;
	private int mStandalone;
	private long mDistanceRemaining;
	private int mIsActive;
	private Timestamp mTimestampAC;
	private long mTargetDistance;
	private String mFromName;
	private float mTargetBearing;
	private String mToName;
	private int mUsingReversed;
	/**
	 * Raw cross-track value; getTargetXTE reports anything below 1 as 0.
	 */
	private double mInternalTargetXTE = 0;
	private boolean mSteerToLeftForTarget = true;

	/**
	 * Starts as an empty string rather than null, so callers can read it before any set.
	 */
	private String mHighlightedObjects = "";




	private int mHasQuality = 0;

	public RouteData()
	{
		setId(-1);
		setIsShow(1);
		setColor(RouteData.ROUTE_COLOR_RED);
		setIsUser(1);
		setIsStandalone(1);

		// One Date instance feeds both timestamps, so a new route's start and editing dates are
		// identical.
		Date date = new Date();
		// Needs the application context to be available, since the generated name comes from
		// RouteManager.
		setName(RouteManager.generateNewRouteName(ApplicationContextProvider.getContext()));
		setStartDate(new Timestamp(date.getTime()));
		setEditingDate(new Timestamp(date.getTime()));
		setDistanceTotal((long) 0);
		setTimeTotal((long) 0);
		setDescription("< Insert here the extended description >");
		setActiveStop(0);
		setAverageSpeed(-1);
		setAverageFuel(-1);
	}

	/**
	 * @return the remaining distance yet to be traveled
	 */
	public long getDistanceRemaining()
	{
		return mDistanceRemaining;
	}

	/**
	 * @param mDistanceRemaining - remaining distance yet to be traveled for current Route
	 */
	public void setDistanceRemaining(long mDistanceRemaining)
	{
		this.mDistanceRemaining = mDistanceRemaining;
	}

	/**
	 * @return the remaining time, from the remaining distance and the average speed
	 */
	public long getTimeRemaining()
	{
		// The long distance is divided by a Float, giving float division: 12000 / 10.0 gives 1200.
		// With an average of 0 the quotient is Infinity, and the cast to long yields
		// Long.MAX_VALUE.
		return (long) (mDistanceRemaining/getAverageSpeed());
	}

	/**
	 * @return the remaining fuel, from the remaining distance and the average fuel
	 */
	public float getFuelRemaining()
	{
		// Float division by the effective fuel average; a zero average gives Infinity, or NaN when
		// the distance is also 0.
		return (mDistanceRemaining/getAverageFuel());
	}

	/**
	 * @return the distance from a certain point
	 */
	public long getTargetDistance()
	{
		return mTargetDistance;
	}

	/**
	 * @param target - the distance from a certain point
	 */
	public void setTargetDistance(long target)
	{
		this.mTargetDistance = target;
	}

	/**
	 * @return the time to the target, from the target distance and the average speed
	 */
	public float getTargetTime()
	{
		// Unlike getTimeRemaining, this also divides by 1.6: a target distance of 3200 with speed
		// 20 gives 3200 / 20 / 1.6 = 100.
		return (float) (mTargetDistance/getAverageSpeed() /1.6);
	}

	/**
	 * @return the fuel to the target, from the target distance and the average fuel
	 */
	public float getTargetFuel()
	{
		// Same fallback as getFuelRemaining: a negative stored fuel average is replaced by
		// RouteManager's global figure before dividing.
		return (mTargetDistance/getAverageFuel());
	}

	public void setTargetBearing(float target)
	{
		this.mTargetBearing = target;
	}

	/**
	 * @return the bearing to the target
	 */
	public float getTargetBearing()
	{
		return mTargetBearing;
	}

	/**
	 * @return the XTE distance to the target point, or 0 when below 1
	 */
	public double getTargetXTE()
	{
		// Values under 1, negatives included, read as 0: a stored 0.7 returns 0, while 1.0 returns
		// 1.0.
		if (mInternalTargetXTE<1)
		{
			return 0;
		}
		else
		{
			return mInternalTargetXTE;
		}
	}

	/**
	 * @param internalTargetXTE the xTE distance to the target point
	 */
	public void setTargetXTE(double internalTargetXTE)
	{
		this.mInternalTargetXTE = internalTargetXTE;
	}

	public boolean getSteerToLeftForTarget()
	{
		return mSteerToLeftForTarget;
	}

	public void setSteerToLeftForTarget(boolean target)
	{
		this.mSteerToLeftForTarget = target;
	}

	@Override
	public void addListOfItem(long item)
	{
		// The list is created lazily on the first add, so the class never holds an empty list it
		// allocated itself.
		if(null == mListOfItems) {
			mListOfItems = new ArrayList<Long>();
		}
		mListOfItems.add(item);
	}

	@Override
	public void addBelongTo(long item)
	{
		if(null == mBelongTo) {
			mBelongTo = new ArrayList<Long>();
		}
		mBelongTo.add(item);
	}

	public void setBelongTo(ArrayList<Long> belongTo)
	{
		// Keeps the caller's list itself rather than a copy, so later changes the caller makes to
		// that list show up here.
		this.mBelongTo = belongTo;
	}

	public void setListOfItems(ArrayList<Long> listOfItems)
	{
		this.mListOfItems = listOfItems;
	}

	public ArrayList<Long> getBelongTo()
	{
		return this.mBelongTo;
	}

	public ArrayList<Long> getListOfItems()
	{
		return this.mListOfItems;
	}




	@Override
	public int getEntityType() {
		return mEntityType;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#getStartDate()
	 */
	@Override
	public Timestamp getStartDate() {
		return mStartDate;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#setStartDate(java.sql.Timestamp)
	 */
	@Override
	public void setStartDate(Timestamp creationDate)
	{
		this.mStartDate = creationDate;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#getId()
	 */
	@Override
	public long getId()
	{
		return mRouteId;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#setId(long)
	 */
	@Override
	public void setId(long dbId) {
		this.mRouteId = dbId;
	}

	@Override
	public int getIsUser() {
		return mIsUser ;
	}

	@Override
	public void setIsUser(int isUser) {
		this.mIsUser = isUser;
	}

	@Override
	public int getIsShow() {
		return mShow;
	}

	@Override
	public void setIsShow(int show) {
		mShow = show;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#isVisible()
	 */
	@Override
	public boolean isVisible() {
		// Shown alone is not enough; any nonzero disabled value hides the route.
		return (mShow == 1  && mDisabled ==0);
	}

	@Override
	public void setIsVisible(boolean visible) {
		// Only mShow changes here; a disabled route still reports not visible after
		// setIsVisible(true).
		if (visible)
			mShow = 1;
		else
			mShow = 0;
	}

	@Override
	public int getIsDisabled() {
		return (mDisabled);
	}

	@Override
	public void setIsDisabled(int disable) {
		mDisabled = disable;
	}
	@Override
	public boolean isDisabled() {
		// Only exactly 1 counts as disabled here, whereas isVisible treats any nonzero value as
		// hidden: with mDisabled = 2, isDisabled is false and isVisible is also false.
		return mDisabled ==1;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#setIsDisabled(boolean)
	 */
	@Override
	public void setIsDisabled(boolean disabled)
	{
		if (disabled)
			mDisabled = 1;
		else
			mDisabled = 0;

	}

	@Override
	public int getColor()
	{
		return mColor;
	}

	@Override
	public void setColor(int color)
	{
		this.mColor = color;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public void setName(String name)
	{
		this.mName = name;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#getDescription()
	 */
	@Override
	public String getDescription() {
		return mDescription;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#setDescription(java.lang.String)
	 */
	@Override
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/* (non-Javadoc)
	 * @see com.ixvimex.data.GCUserData#setExternalFile(com.ixvimex.data.ExternalUserDataFile)
	 */
	@Override
	public void setExternalFile(ExternalUserDataFile file)
	{
		this.mExternalFile = file;
	}

	@Override
	public ExternalUserDataFile getExternalFile()
	{
		return this.mExternalFile;
	}

	public void setEntityType(int mEntityType) {
		this.mEntityType = mEntityType;
	}

	/**
	 * The int field is autoboxed into an Integer on return.
	 */
	public Integer getActiveStop()
	{
		return this.mActiveStop;
	}

	public void setActiveStop(int number)
	{
		this.mActiveStop = number;
	}

	public Float getAverageFuel()
	{
		// A negative value, such as the constructor's -1, means no per-route fuel average, so the
		// global one is used.
		if(mAverageFuel < 0) {
			return RouteManager.get().getAverageFuel();
		} else {
			return this.mAverageFuel;
		}
	}

	public void setAverageFuel(float average)
	{
		this.mAverageFuel = average;
	}

	public Float getAverageSpeed()
	{
		// Same negative-means-default rule as getAverageFuel, applied to speed.
		if(mAverageSpeed < 0) {
			return RouteManager.get().getAverageSpeed();
		} else {
			return this.mAverageSpeed;
		}
	}

	public void setAverageSpeed(float averageSpeed)
	{
		this.mAverageSpeed = averageSpeed;
	}

	public Long getDistanceTotal()
	{
		return mDistanceTotal;
	}

	public void setDistanceTotal(Long distanceTotal)
	{
		// The Long argument is unboxed into a primitive field, so passing null throws
		// NullPointerException.
		this.mDistanceTotal = distanceTotal;
	}

	public Date getEditingDate()
	{
		return mEditingDate;
	}

	public void setEditingDate(Timestamp editingDate)
	{
		this.mEditingDate = editingDate;
	}

	public String getFromName()
	{
		return mFromName;
	}

	public void setFromName(String from)
	{
		this.mFromName = from;
	}

	public Integer getIsActive()
	{
		return mIsActive;
	}

	public void setIsActive(int isActive)
	{
		this.mIsActive = isActive;
	}

	/**
	 * The stored Timestamp is returned typed as its Date superclass.
	 */
	public Date getACTimestamp()
	{
		return mTimestampAC;
	}

	public void setACTimestamp(Timestamp toName)
	{
		this.mTimestampAC = toName;
	}

	public Long getTimeTotal()
	{
		// The value is recomputed and stored on every call, replacing anything setTimeTotal
		// stored: distance 50000 with speed 25.0 gives 2000.
		return mTimeTotal = (long) (getDistanceTotal()/getAverageSpeed());
	}

	public void setTimeTotal(Long mTimeTotal)
	{
		// Overwritten on the next getTimeTotal call; a null argument throws NullPointerException
		// on unboxing.
		this.mTimeTotal = mTimeTotal;
	}

	public String getToName()
	{
		return mToName;
	}

	public void setToName(String toName)
	{
		this.mToName = toName;
	}

	public Integer getUsingReversed()
	{
		return this.mUsingReversed;
	}

	public void setUsingReversed(int reversed)
	{
		this.mUsingReversed = reversed;
	}

	public Integer getHasQuality()
	{
		return this.mHasQuality;
	}

	public void setHasQuality(int hasQuality)
	{
		this.mHasQuality = hasQuality;
	}

	/**
	 * @return the importedRoutePoints
	 */
	public ArrayList<RouteTrackPoint> getImportedRoutePoints() {
		// Returns null until the first addImportedRoutePoint, and again after
		// resetImportedRoutePoints.
		return mImportedRoutePoints;
	}

	/**
	 * @param importedRoutePoint the imported route point to add
	 */
	public void addImportedRoutePoint(RouteTrackPoint importedRoutePoint) {
		// Lazy creation mirrors the id lists, so the first add after a reset starts a new list.
		if(null == mImportedRoutePoints) {
			mImportedRoutePoints = new ArrayList<RouteTrackPoint>();
		}
		this.mImportedRoutePoints.add(importedRoutePoint);
	}

	/**
	 * Clears the imported route points.
	 */
	public void resetImportedRoutePoints() {
		// The list reference is dropped rather than cleared, so a list obtained earlier from
		// getImportedRoutePoints keeps its points.
		this.mImportedRoutePoints = null;
	}

	public void setCalculateImportedData(boolean calculateImportedStats) {
		// Only stores the flag; nothing in this class reads it apart from
		// getCalculateImportedData.
		this.mCalculateImportedData = calculateImportedStats;
	}

	public boolean getCalculateImportedData() {
		return this.mCalculateImportedData;
	}

	public int getIsStandalone() {
		return mStandalone ;
	}

	public void setIsStandalone(int isStandalone) {
		// The constructor sets this to 1, so new routes start standalone until a caller changes
		// it.
		this.mStandalone = isStandalone;
	}

	public void setHighlightedObjects(String route) {
		// Stores the given string unchanged; passing null replaces the empty-string default.
		this.mHighlightedObjects = route;
	}

	public String getHighlightedObjects() {
		return mHighlightedObjects;
	}
}
