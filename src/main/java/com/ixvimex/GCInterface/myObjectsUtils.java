package com.ixvimex.GCInterface;

import android.location.Location;

import com.ixvimex.data.GCExternalObject;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.support.MapObject;

/**
 * Position of the objects that can become route stops.
 */
public class myObjectsUtils {

    /** The position of a point, marker, map object, search result or external object; else null. */
    public static myGeoPoint getCoordinatesFromPointObject(Object object) {
        if (object instanceof myGeoPoint)
            return (myGeoPoint) object;
        if (object instanceof myMarker)
            return ((myMarker) object).getPosition();
        if (object instanceof MapObject)
            return ((MapObject) object).coord;
        if (object instanceof QuickSearch)
            return ((QuickSearch) object).getCoordinate();
        if (object instanceof GCExternalObject)
            return ((GCExternalObject) object).getPosition();
        if (object instanceof Location)
            return new myGeoPoint((Location) object);
        return null;
    }
}
