/*
 * Defines what an external map object must supply: an id, a position, a name, a type, a marker
 * icon and description, and fuel data.
 */
package com.ixvimex.data;

import android.graphics.drawable.Drawable;

import com.ixvimex.GCInterface.myGeoPoint;

public interface GCExternalObject {

    public long getId_();

    public myGeoPoint getPosition();

    public String getName();

    public int getType();

    public Drawable getMarkerIcon();

    public String getMarkerDescription();

    public boolean hasFuel();

    public float fuelPrice();

}
