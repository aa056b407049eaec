/*
 * Holds the state of one kind of instrument data: its type, its enable status, whether it is
 * receiving, the set of sources that have been seen and the subset of sources the user has
 * selected. Both source lists reject duplicates when adding.
 */
package com.ixvimex.NMEA;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;

import java.util.ArrayList;

public class DataElem {

    public static enum DataStatus {
        Data_Disabled,
        Data_ToBeConfirmed,
        Data_Enabled,
        NumberOfDataStatus,
    }

    public static enum DataType {
        GPS_Data,
        Heading_Data,
        Wind_Data,
        Depth_Data,
        AIS_Data,
        NumberOfDataType

    }
    
    DataType mType;
    DataStatus mStatus;
    String mSelectedSource;

    String mDataDescription;

    public DataType getType() {
        return this.mType;
    }
    
    public DataStatus getStatus() {
        return this.mStatus;
    }
    
    public void setStatus(DataStatus status)
    {
        mStatus = status;
    }

    private void sendConnectionsChangeMessages(){
        // Sends an app-local broadcast announcing that external connections have changed.
        Intent messageIntent = new Intent("Gec_Event_ExternalConnectionsChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(messageIntent);
    }

    boolean mReceiving;
    
    ArrayList<String> mListOfSources;
    ArrayList<String> mListOfSelectedSources;
    
    public ArrayList<String> getListOfSources()
    {
        return mListOfSources;
    }

    /**
     * Joins the selected sources with a two-character separator. For example, A and B give "A",
     * the separator, then "B". An empty selection gives "".
     */
    public String getSelectedSource()
    {
        if(mListOfSelectedSources.size()>0) {
            String returnValue = mListOfSelectedSources.get(0);

            for (int i = 1; i < mListOfSelectedSources.size(); i++) {
                returnValue += "\u00a3\u00a3" + mListOfSelectedSources.get(i);
            }
            return returnValue;
        }
        else
            return "";
    }
    
    public DataElem(DataType type, DataStatus status)
    {
        mType = type;
        mStatus = status;
        mListOfSources = new ArrayList<String>();
        mListOfSelectedSources = new ArrayList<String>();
    }

    public void addSource(String source)
    {
        if (!mListOfSources.contains(source))
            mListOfSources.add(source);
    }

    public void setSelectedSource(String source)
    {
        // Replaces the whole selection with this single source.
        mListOfSelectedSources.clear();
        mListOfSelectedSources.add(source);
    }

    public void removeSelectedSource(String source)
    {
        mListOfSelectedSources.remove(source);
    }

    /**
     * Adds to the selection and keeps any earlier choices, ignoring duplicates.
     */
    public void addSelectedSource(String source)
    {
        if (!mListOfSelectedSources.contains(source))
            mListOfSelectedSources.add(source);
    }

    public boolean isSourceSelected(String source)
    {
        return (mListOfSelectedSources.contains(source));
    }

    public void setReceiving(boolean receiving)
    {
        mReceiving = receiving;
    }
    
    public boolean isReceving()
    {
        return mReceiving;
    }

}
