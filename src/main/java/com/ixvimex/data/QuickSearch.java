/*
 * Mutable holder for one quick-search result, made mostly of plain fields with getters and
 * setters. Additional info is stored as JSON text: setAdditionalInfo serializes a Gson JsonObject,
 * and getAdditionalInfo parses a fresh object on each call, so edits to the returned object do not
 * change the stored value. Equality and hashing use only the name, the additional-info text and
 * the JSON text, so results that differ only in distance, ID or coordinate compare equal. The name
 * must be non-null before equals or hashCode is called.
 */
package com.ixvimex.data;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvimex.GCInterface.myGeoPoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;

//Object representing result info from a QuickSearch

public class QuickSearch {
    private static final String TAG = "QuickSearch";

    private myGeoPoint mCoordinate;
    private Timestamp mDate;
    private Drawable mIcon;
    private double mDistance, mCpa;
    private String mName;
    private String mDescription;
    private boolean mShowed;
    private int mColor;
    private long mID;
    /**
     * Read back through getType and written through setObjectType.
     */
    private int objectType;
    private String mJsonInfo;
    private String mAdditionalInfo;
    /**
     * Stays null unless setExternalFile is called.
     */
    private ExternalUserDataFile mExternalFile = null;
    public QuickSearch() {
    }

    public myGeoPoint getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(myGeoPoint coordinate) {
        mCoordinate = coordinate;
    }

    public Timestamp getDate() {
        return mDate;
    }

    public void setDate(Timestamp date) {
        mDate = date;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public boolean getShowed() {
        return mShowed;
    }

    public void setShowed(boolean showed) {
        mShowed = showed;
    }

    public int getType() {
        return objectType;
    }

    public void setObjectType(int type) {
        objectType = type;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public long getID() {
        return mID;
    }

    public void setID(long ID) {
        mID = ID;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getJson() {
        return mJsonInfo;
    }

    public void setJson(String info) {
        mJsonInfo = info;
    }

    public void setAdditionalInfo(JsonObject object){
        // A null or JSON-null argument leaves the previous value in place, so this method cannot
        // clear the stored info.
        if(object!=null && !object.isJsonNull())
            mAdditionalInfo = object.toString();
    }
    public JsonObject getAdditionalInfo(){
        // Callers always get an object, an empty one when nothing was stored.
        if(mAdditionalInfo==null || mAdditionalInfo.isEmpty()){
            return new JsonObject();
        }

        // The stored text always comes from JsonObject.toString, so it parses back to an object.
        return new JsonParser().parse(mAdditionalInfo).getAsJsonObject();
    }
    public double getCpa() { return mCpa;}
    public void setCpa(double cpa) { mCpa = cpa;}

    public void setExternalFile(ExternalUserDataFile file) {mExternalFile = file;}

    public ExternalUserDataFile getExternalFile() {return mExternalFile;}



    @Override
    public boolean equals(Object obj) {
        if(this==obj){
            return true;
        }
        if((obj == null)|| (! (obj instanceof QuickSearch)) ){
            return false;
        }
        QuickSearch check = (QuickSearch) obj;

        // A null mName throws NullPointerException here. The other two fields compare null-safely,
        // and null equals only null.
        boolean areEqual = mName.equals(check.mName);
        areEqual = areEqual && ((mAdditionalInfo==null)? (check.mAdditionalInfo==null) : mAdditionalInfo.equals(check.mAdditionalInfo));
        areEqual = areEqual && ((mJsonInfo==null)?(check.mJsonInfo==null):mJsonInfo.equals(check.mJsonInfo));

        return areEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent for
        // hash-based collections. Null fields contribute 0.
        int result = 64;
        result = 31 * result + mName.hashCode();
        // A null additional info or JSON text contributes 0.
        result = 31 * result + (mAdditionalInfo == null ? 0 : mAdditionalInfo.hashCode());
        result = 31 * result + (mJsonInfo == null ? 0 : mJsonInfo.hashCode());
        return result;
    }

    public void printInfo(String tag)
    {
        // Dumps the fields to the debug log. Coordinate, date, icon, CPA and external file are
        // left out.
        Log.d(TAG,tag + " \n Distance: " + mDistance + "\n Name: " + mName + "\n Description: " + mDescription + "\n Color: " + mColor + "\n Showed: " + mShowed +
                "\n ID: " + mID + "\n objectType: " + objectType + "\n JsonInfo: " + mJsonInfo + "\n AdditionalInfo: "+mAdditionalInfo);
    }

}
