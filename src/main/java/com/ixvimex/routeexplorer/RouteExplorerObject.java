/*
 * Describes one item found along a route (a marina, hazard, anchorage, bridge, gate or
 * route-quality entry) for the route explorer: its name, description, icon, fuel data and whether
 * a bridge is too tight for the boat. Most methods branch on mREObjectType. Bridge and gate
 * entries read the MapObject's own fields, while other types go through the GCExternalObject held
 * in the MapObject's linkedElem. The highlight flag is plain state that callers set and read back.
 * isDangerous reads the boat's dimensions from the shared preferences on each call, so a changed
 * setting applies on the next check.
 */
package com.ixvimex.routeexplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.support.MapObject;

public class RouteExplorerObject {
    /**
     * Read once when the class loads. Supplies the boat dimensions that
     * isDangerous compares against bridge clearances.
     */
    private static SharedPreferences mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    double mConnectorStartDistance;
    myGeoPoint mIntersectionPos;
    boolean mIsDangerous;
    boolean mIsHighligthed;
    public MapObject mMapObject;
    public RouteExplorerObjectType mREObjectType;
    GCExternalObject mRelatedEO;
    public int mRelativeSection;

    public String getName() {
        // Only bridge and gate entries use the MapObject name. Every other type casts linkedElem
        // to GCExternalObject, so those entries need a linked external object here.
        return (this.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge || this.mREObjectType == RouteExplorerObjectType.GatePlusObject) ? this.mMapObject.name : ((GCExternalObject) this.mMapObject.linkedElem).getName();
    }

    String getDescription() {
        MapObject mapObject = this.mMapObject;
        // A linked external object wins regardless of type. Next comes a bridge's category text,
        // then the plain MapObject description. Each branch appends a newline so descriptions can
        // be joined one after another.
        if (mapObject != null && mapObject.linkedElem != null && (this.mMapObject.linkedElem instanceof GCExternalObject)) {
            return ((GCExternalObject) this.mMapObject.linkedElem).getMarkerDescription() + "\n";
        } else if (this.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge && this.mMapObject.getAdditionalInfo().get("catbrg") != null) {
            return this.mMapObject.getAdditionalInfo().get("catbrg").getAsString() + "\n";
        } else {
            return this.mMapObject.description + "\n";
        }
    }

    public Drawable getImage() {
        if (this.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge) {
            // Bridges are assumed to carry a catbrg entry here. Its text is matched against the
            // localized labels from the language table, not against fixed codes.
            String asString = this.mMapObject.getAdditionalInfo().get("catbrg").getAsString();
            if (asString.equals(myMapView.languageTable.get("CATBRG_1"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_blu);
            }
            if (asString.equals(myMapView.languageTable.get("CATBRG_2"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_opening_blu);
            }
            if (asString.equals(myMapView.languageTable.get("CATBRG_3"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_swing_blu);
            }
            if (asString.equals(myMapView.languageTable.get("CATBRG_4"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_lifting_blu);
            }
            if (asString.equals(myMapView.languageTable.get("CATBRG_5"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_bascule_blu);
            }
            if (asString.equals(myMapView.languageTable.get("CATBRG_6"))) {
                return ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_pontoon_blu);
            }
            // A category that matches none of the seven labels gets the plain bridge icon, the
            // same one used for CATBRG_1.
            return asString.equals(myMapView.languageTable.get("CATBRG_7")) ? ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_draw_blu) : ApplicationContextProvider.getContext().getDrawable(R.drawable.bridge_plus_blu);
        }
        // Gates get a fixed gate icon. Every other non-bridge type takes the marker icon of its
        // linked external object.
        return this.mREObjectType == RouteExplorerObjectType.GatePlusObject ? ApplicationContextProvider.getContext().getDrawable(R.drawable.gate_plus_blu) : ((GCExternalObject) this.mMapObject.linkedElem).getMarkerIcon();
    }

    void setHighlight(boolean highlighted) {
        this.mIsHighligthed = highlighted;
    }

    boolean isHighligthed() {
        return this.mIsHighligthed;
    }

    public boolean hasFuel() {
        MapObject mapObject = this.mMapObject;
        // Items with no linked external object, such as bridges and gates built from map data
        // alone, report no fuel.
        if (mapObject != null && mapObject.linkedElem != null && (this.mMapObject.linkedElem instanceof GCExternalObject)) {
            return ((GCExternalObject) this.mMapObject.linkedElem).hasFuel();
        }
        return false;
    }

    public float fuelPrice() {
        MapObject mapObject = this.mMapObject;
        if (mapObject != null && mapObject.linkedElem != null && (this.mMapObject.linkedElem instanceof GCExternalObject)) {
            return ((GCExternalObject) this.mMapObject.linkedElem).fuelPrice();
        }
        // -1 marks that no price is available because there is no linked external object.
        return -1.0f;
    }

    // A bridge is dangerous when the boat's height or width plus a safety margin
    // (10% of height, at least 1; 30% of width, at least 3) exceeds its clearance.
    boolean isDangerous() {
        // A stored height of 0, which is also the default when nothing is set, skips the height
        // check entirely.
        double boatHeight = mPrefs.getFloat("myboat_height", 0.0f);
        if (this.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge && this.mMapObject.getAdditionalInfo() != null && (this.mMapObject.getAdditionalInfo().get("verclr") != null || this.mMapObject.getAdditionalInfo().get("verccl") != null) && boatHeight > 0.0d) {
            double verticalClearance;
            // When both are present, verccl takes precedence over verclr.
            if (this.mMapObject.getAdditionalInfo().get("verccl") != null) {
                verticalClearance = this.mMapObject.getAdditionalInfo().get("verccl").getAsDouble();
            } else if (this.mMapObject.getAdditionalInfo().get("verclr") != null) {
                verticalClearance = this.mMapObject.getAdditionalInfo().get("verclr").getAsDouble();
            } else {
                verticalClearance = 0.0d;
            }
            double heightMargin = 0.1d * boatHeight;
            // Example: a boat height of 5 gives a margin of 0.5, which is raised to 1, so the
            // total is 6. Against a clearance of 5.5 that counts as dangerous. A clearance of 0 is
            // treated as unknown and never flags the bridge.
            if (verticalClearance > 0.0d && boatHeight + (heightMargin < 1.0d ? 1.0d : heightMargin) > verticalClearance) {
                return true;
            }
        }
        // The width check runs whenever the height check did not already return true.
        double boatWidth = mPrefs.getFloat("myboat_width", 0.0f);
        if (this.mREObjectType == RouteExplorerObjectType.MapPlusObjectBridge && this.mMapObject.getAdditionalInfo() != null && this.mMapObject.getAdditionalInfo().get("horclr") != null && boatWidth > 0.0d) {
            double horizontalClearance;
            if (this.mMapObject.getAdditionalInfo().get("horclr") != null) {
                horizontalClearance = this.mMapObject.getAdditionalInfo().get("horclr").getAsDouble();
            } else {
                horizontalClearance = 0.0d;
            }
            double widthMargin = 0.3d * boatWidth;
            // Example: a width of 4 gives a margin of 1.2, which is raised to 3, so the total is
            // 7. That exceeds a clearance of 6.5, so the bridge is dangerous.
            if (horizontalClearance > 0.0d && boatWidth + (widthMargin < 3.0d ? 3.0d : widthMargin) > horizontalClearance) {
                return true;
            }
        }
        return false;
    }
}
