package com.ixvimex.data;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.support.MapObject;

/**
 * Interface to have a common class for all the object to be shown on the map marker layer
 */

public interface GCTargetObject {

    /**
     * Return the description shown for the marker
     * @return
     */
    String getDescriptionMarker();


    /**
     * Latitude in degrees, matching getPosition().
     */
    double getLatitude();

    double getLongitude();

    String getNameMarker();

    /**
     * Return the geographical position of the object
     *
     * @return
     */
    myGeoPoint getPosition();
    /**
     * Returns true or false depending if the object has been highligted
     * @return true or false
     */
    boolean getIsHighlighted();

     /**
      * Alpha from 0 to 255; GCTargetMarker puts it straight into Color.argb.
      */
     int iconOpacity();

     boolean isLost();

     int labelColor();

     String labelString();

     // Specify the line width
     float lineWidth();

    MapObject.MapObjectType markerType();

    /**
     * Read once when the marker is built; a later change does not start or stop the flashing.
     */
    boolean needFlashing();

    boolean needLabel();

    void newGPSPosition(Location location);

    /**
     * Used as the marker map id and in log lines, so it must identify the target.
     */
    String objectKey();

    Drawable realIcon();

    String realIconName();

    /**
     * Set the highlighted feature
     * @param isHighlighted true or false
     */
    void setIsHighlighted(boolean isHighlighted);

    boolean showHeadingLine();

    int targetColor();


    double getBearingFromGPS();

    /**
     * GCTargetMarker reads -1 as "no course" and falls back to getHeading().
     */
    float getCourse();

    double getDistanceFromGPS();

    float getHeading();

    float getSpeed();

    Long getTimeFromLastUpdate();

    // zoom level used to show the marker names
    int zoomLevelForNames();

    void updateCourse(float course);

    void updateHeadingMagnetic(float heading);

    void updateHeadingTrue(float headingTrue);

    void updatePosition(double latitude, double longitude);

    void updateSpeed(float speed);
}
