/*
 * Holds one marker's stored fields: position, name, description, start time, a color index from
 * the MARKER_COLOR constants and an optional photo file name. It also keeps edit and issue types
 * and several 0/1 int flags, which are exposed through boolean accessors too. Both constructors
 * give a new marker id -1, magenta, a timestamp-based name and visible, enabled, standalone,
 * user-owned flags. Parent ids are loaded lazily from UserDatabaseHelper, while child ids exist
 * only once added or set. deletePhoto removes the photo and its T_ thumbnail from the marker
 * images directory.
 */
package com.ixvimex.data;

import android.content.Context;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class GCMarkerData implements GCUserData {

    public static final String TAG = "GCMarkerData";


    long mMarkerId;
    double mLongitude, mLatitude, mAltitude;
    String mName, mDescription;
    Timestamp mStartDate;
    /**
     * Flags hold 1 or 0 and can be set through either the int or the boolean setters below.
     */
    int mColor, mIsDestination, mShow, mIsUser, mDisabled;
    /**
     * File name inside dirMarkersImages; null means no photo, which makes GCMarker use a color
     * icon.
     */
    String mImageName;
    int mStandalone;
    int mIsPriority;

    /**
     * null means not yet loaded: getBelongTo fills it from the database on its first call.
     */
    ArrayList<Long> mBelongTo = null;
    /**
     * null until addListOfItem or setListOfItems runs, so getListOfItems may return null.
     */
    ArrayList<Long> mListOfItems = null;

    int mEntityType;
    ExternalUserDataFile mExternalFile = null;

    /**
     * By default the point and its connector are marked as user-edited, with no issue recorded.
     */
    GCRouteStop.PointEditType mEditType = GCRouteStop.PointEditType.PointEditType_User;
    GCRouteStop.ConnectorEditType mConnEditType = GCRouteStop.ConnectorEditType.ConnectorLineType_User;

    //Issue change types
    GCRouteStop.StopIssueType mIssueType = GCRouteStop.StopIssueType.UnknownIssue;
    GCRouteStop.StopIssueLevel mIssueLevel = GCRouteStop.StopIssueLevel.NoIssueLevel;

    public GCMarkerData(){
        setId(-1);
        setIsDestination(0);
        setIsShow(1);
        setIsDisabled(0);
        setColor(MARKER_COLOR_MAGENTA);
        setIsUser(1);
        setIsStandalone(true);
        Date now = new Date();
        // The default name is MRK_ followed by Date.toString() of the creation time, the same
        // instant stored as the start date.
        setName("MRK_"+now.toString());
        setStartDate(new Timestamp(now.getTime()));
        setDescription(" ");

    }

    /**
     * Same defaults as the no-argument constructor, except that the position comes from currentLoc
     * and the description is empty rather than a single space.
     */
    public GCMarkerData(myGeoPoint currentLoc ) {
        setId(-1);
        setIsDestination(0);
        setIsShow(1);
        setIsDisabled(0);
        setIsStandalone(true);
        setColor(MARKER_COLOR_MAGENTA);
        setIsUser(1);
        Date now = new Date();
        setName("MRK_"+now.toString());
        setStartDate(new Timestamp(now.getTime()));
        setDescription("");
        setAltitude(currentLoc.getAltitude());
        setLongitude(currentLoc.getLongitude());
        setLatitude(currentLoc.getLatitude());
    }


    @Override
    public void addListOfItem(long id) {
        if (mListOfItems == null) {
            mListOfItems = new ArrayList<Long>();
        }
        mListOfItems.add(id);
    }

    @Override
    public void addBelongTo(long id) {
        // getBelongTo loads the stored parents while the list is null, so the new id is appended
        // to those. A fresh list is created only if the database returns null.
        if (getBelongTo() == null) {
            mBelongTo = new ArrayList<Long>();
        }
        getBelongTo().add(id);

    }

    public void setBelongTo(ArrayList<Long> mBelongTo) {
        this.mBelongTo = mBelongTo;
    }

    public void setListOfItems(ArrayList<Long> mListOfItems) {
        this.mListOfItems = mListOfItems;
    }

    /**
     * Queries UserDatabaseHelper by this marker's id only while the list is null, so later
     * database changes are not read once it is loaded or set. For an unsaved marker the lookup
     * uses id -1.
     */
    public ArrayList<Long> getBelongTo() {
        if (mBelongTo == null) {
            Context context = ApplicationContextProvider.getContext();
            UserDatabaseHelper userDB  =UserDatabaseHelper.get(context);
            mBelongTo = userDB.getBelongTo(this.getId());
        }
        return mBelongTo;
    }

    public ArrayList<Long> getListOfItems() {
        return mListOfItems;
    }

    public int getEntityType() {
        return mEntityType;
    }

    public Timestamp getStartDate() {
        return mStartDate;
    }

    public long getId() {
        return mMarkerId;
    }

    public int getIsUser() {
        return mIsUser;
    }

    public int getIsShow() {
        return mShow;
    }

    public int getIsDisabled() {
        return mDisabled;
    }

    public int getIsDestination() {
        return mIsDestination;
    }

    public void setIsDestination(int mIsDestination) {
        this.mIsDestination = mIsDestination;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double mAltitude) {
        this.mAltitude = mAltitude;
    }

    public String getImageName() {return mImageName;    }

    public void setImageName(String imageName) {this.mImageName = imageName;  }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setIsUser(int isUser) {
        mIsUser = isUser;
    }

    public void setStartDate(Timestamp start) {
        mStartDate = start;
    }

    public void setId(long id) {
        mMarkerId = id;
    }

    public void setIsShow(int isShow) {
        mShow = isShow;
    }

    /**
     * Visible only when shown and not disabled, so setIsVisible(true) alone does not show a
     * disabled marker.
     */
    public boolean isVisible() {
        if (mShow == 1 && mDisabled ==0)
            return true;
        else
            return false;
    }

    public void setIsVisible(boolean isShow) {
        if (isShow == true)
            mShow = 1;
        else
            mShow = 0;
    }

    public void setIsDisabled(int isDisabled) {
        mDisabled = isDisabled;
    }

    public boolean isDisabled() {
        if (mDisabled == 1)
            return true;
        else
            return false;
    }

    public void setIsDisabled(boolean isDisabled) {
        if (isDisabled == true)
            mDisabled = 1;
        else
            mDisabled = 0;
    }

    @Override
    public void setExternalFile(ExternalUserDataFile externalFile) {
        mExternalFile = externalFile;

    }

    @Override
    public ExternalUserDataFile getExternalFile() {
        return mExternalFile;
    }

    public void setEntityType(int mEntityType) {
        this.mEntityType = mEntityType;
    }

    public void setEditType(GCRouteStop.PointEditType editType){ mEditType = editType; }

    public GCRouteStop.PointEditType getEditType() {
        return mEditType;
    }

    public GCRouteStop.ConnectorEditType getConnEditType() {
        return mConnEditType;
    }

    public void setConnEditType(GCRouteStop.ConnectorEditType connEditType) {
        this.mConnEditType = connEditType;
    }

    public void setIssueType(GCRouteStop.StopIssueType issueType) {
        mIssueType = issueType;
    }

    public GCRouteStop.StopIssueType getIssueType() {
        return mIssueType;
    }

    public void setIssueLevel(GCRouteStop.StopIssueLevel issueLevel) {
        mIssueLevel = issueLevel;
    }

    public GCRouteStop.StopIssueLevel getIssueLevel() {
        return mIssueLevel;
    }


    /**
     * Deletes the original photo and its T_ thumbnail where present, then clears the name so later
     * icons use the color icon; a marker without a photo is left unchanged.
     */
    public void deletePhoto() {
        if (mImageName == null)
            return;


        String photoPath = MobileAppConstants.dirMarkersImages + "/" + mImageName;
        String iconPath = MobileAppConstants.dirMarkersImages + "/T_" + mImageName;
        File fllePhoto = new File(photoPath);
        File fileIcon = new File(iconPath);
        if (fllePhoto.exists())
            fllePhoto.delete();
        if (fileIcon.exists())
            fileIcon.delete();

        mImageName = null;
    }

    /**
     * Any marker that is not standalone counts as a waypoint.
     */
    public boolean isWayPoint() {
        return !isStandalone();
    }

    /**
     * Requires a non-null name; both constructors set one.
     */
    public boolean hasName(){
        if(mName.equals(""))
            return false;
        else return true;
    }

    public boolean isStandalone() {
        if (mStandalone == 1)
            return true;
        else
            return false;
    }

    public void setIsStandalone(boolean isStandalone) {
        if (isStandalone)
            mStandalone = 1;
        else
            mStandalone = 0;
    }

    public int getIsStandalone() {
        return mStandalone;
    }

    public void setIsStandalone(int isStandalone) {
        this.mStandalone = isStandalone;
    }

    public int getIsPriority() {
        return mIsPriority;
    }

    public void setIsPriority(int isPriority) {
        mIsPriority = isPriority;
    }

    /**
     * Highlighting is stored in the priority flag, with only 1 counting as highlighted.
     */
    public boolean isHighlighted() {
        if (mIsPriority == 1)
            return true;
        else
            return false;
    }

    public void setHighlighted(boolean isHighlighted) {
        if (isHighlighted == true)
            mIsPriority = 1;
        else
            mIsPriority = 0;
    }

    //Constants for MarkerColor
    public static final int MARKER_COLOR_RED = 1;
    public static final int MARKER_COLOR_YELLOW = 2;
    public static final int MARKER_COLOR_GREEN = 3;
    /**
     * GRAY has no case in GCMarker's color switches, so it shows the magenta icon and color.
     */
    public static final int MARKER_COLOR_GRAY  = 4;
    public static final int MARKER_COLOR_BLUE  = 5;
    public static final int MARKER_COLOR_MAGENTA = 6;
    public static final int MARKER_COLOR_WHITE   = 7;
    public static final int MARKER_COLOR_BLACK   = 8;
    public static final int MARKER_COLOR_REDSPECIAL   = 9;
    public static final int MARKER_COLOR_GREENSPECIAL   = 10;
    public static final int MARKER_COLOR_BLUELIGHT   = 11;
    public static final int MARKER_COLOR_CYAN   = 12;
    public static final int MARKER_COLOR_BROWN   = 13;
    public static final int MARKER_COLOR_BURGUNDY   = 14;
    public static final int MARKER_COLOR_GREENFLUO   = 15;
    public static final int MARKER_COLOR_OCHRE   = 16;
    public static final int MARKER_COLOR_ORANGE   = 17;
    public static final int MARKER_COLOR_PURPLE   = 18;
    public static final int MARKER_COLOR_VERDONE   = 19;

}
