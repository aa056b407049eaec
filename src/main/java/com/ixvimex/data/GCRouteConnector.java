/*
 * Draws one map segment of a route, joining two consecutive stops, as a polyline whose id is built
 * from the route id and the segment's position. The constructor fixes the two end points, may
 * switch to a quality variant, and attaches one info window that all connectors share.
 * initialize(route) picks the stroke color, and for quality lines the width, from the route mode,
 * the stop's connector edit type or the previous stop's issue level. show() adds the line to the
 * dashed or the solid route layer, and while navigating also adds an inner overlay line. hide()
 * removes both.
 */
package com.ixvimex.data;

import android.graphics.Color;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.GCRoute;
import com.ixvimex.GCRouteConnectorInfoWindow;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;

import java.util.ArrayList;

public class GCRouteConnector extends myPolyline {
    private static String TAG = "GCRouteConnector";
    /**
     * A single static info window serves every connector. Each constructor call points it at the
     * map view of the route being built, so the map view of the most recently built connector
     * applies to all of them.
     */
    static GCRouteConnectorInfoWindow gInfoWindow;
    //PROPERTIES
    private GCRoute mRoute;
    private int mPositionInRoute;

    /**
     * When true, the line joins the current position to the target rather than two stops.
     * initialize then leaves its id alone and colors it apart.
     */
    private Boolean mIsPos2TargetConnector = false;
    private Boolean mIsActiveConnector = false;
    /**
     * Set and read only from outside. Nothing in this class reads it.
     */
    public boolean mToBeRemovedAfterDrag = false;
    private myPolyline mInternalLine ;
    private boolean mIsForQuality = false;
    /**
     * These two are stored only through their setters. initialize styles quality lines from the
     * previous stop's issue level, not from these fields.
     */
    GCRouteStop.StopIssueType mIssueType = GCRouteStop.StopIssueType.UnknownIssue; //the issue related to the tip od connector (for route quality)
    GCRouteStop.StopIssueLevel mIssueLevel = GCRouteStop.StopIssueLevel.NoIssueLevel; //the issue level related to the tip od connector (for route quality)
    /**
     * While true, show() puts the line on the dashed layer whatever the stop's edit type.
     */
    public boolean mIsDragging = false;


    //CONSTRUCTORS
    public GCRouteConnector(myGeoPoint from, myGeoPoint to, GCRoute route, int positioninroute, boolean forQuality) {
        // Builds the id as "<routeId>_<position>": route 42 at position 3 gives "42_3". The fourth
        // argument is floor(255 × 0.8) = 204.
        super(String.valueOf(route.getRouteData().getId())+"_"+String.valueOf(positioninroute),MapObject.MapObjectType.RouteLineObject, route.getRouteData().getColor(), (int) Math.floor(255.0f * 0.8), lineWidth(), false);
        mRoute = route;
        mPositionInRoute = positioninroute;
        ArrayList<myGeoPoint> points  = new ArrayList<>(2);
        points.add(from);
        points.add(to);
        setPoints(points);
        // A quality connector gets a separate id, "42_Q3" for the same route and position, plus
        // its own map object type, so it does not clash with the normal line "42_3".
        if (forQuality) {
            setIsForQuality(true);
            setGECId(String.valueOf(String.valueOf(route.getRouteData().getId())+"_Q"+String.valueOf(positioninroute)));
            setGECType(MapObject.MapObjectType.RouteQualityLineObject);
        }
        //quickInfo
        if (gInfoWindow == null) {
            gInfoWindow = new GCRouteConnectorInfoWindow( R.layout.quick_info_marker,mRoute.getMapView());
        } else {
            gInfoWindow.setMapView(mRoute.getMapView());
        }
        super.setInfoWindow(gInfoWindow);
    }



    public boolean isForQuality() {
        return mIsForQuality;
    }
    public void setIsForQuality(boolean isForQuality) {
        mIsForQuality = isForQuality;
    }
    public void setIssueType(GCRouteStop.StopIssueType _issue) { mIssueType = _issue;  }
    public GCRouteStop.StopIssueType getIssueType() { return mIssueType;  }
    public void setIssueLevel(GCRouteStop.StopIssueLevel _level) { mIssueLevel = _level;  }
    public GCRouteStop.StopIssueLevel getIssueLevel() { return mIssueLevel;  }

    /**
     * Gives the dash length and the gap as multiples of the line width. With a width of 8: casing
     * = 6, gap = 6 + 6 = 12, so the result is {0.75, 1.5}.
     */
    public static Float[] lineDasharray() {
        double dashwidth = 6.0;
        double casing = (lineWidth() * 0.75);
        double midgap = dashwidth + casing;
        return  new Float[] {new Float(dashwidth/lineWidth()), new Float(midgap/lineWidth())};
    }

    public void setPositionInRoute(int positioninroute) {
        mPositionInRoute = positioninroute;
    }
    public int getPositionInRoute() {
        return mPositionInRoute;
    }
    public GCRoute getRoute() {
        return mRoute;
    }

    //METHODS

    public void hide() {
        // The inner line is removed before the connector itself, but the field still holds it
        // afterward.
        if (mInternalLine != null) {
            mInternalLine.removeFromLayer(); //remove internal line
        }
        removeFromLayer(); //remove from layer
    }
    public void show() {
        //draw line

        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") || (!mIsPos2TargetConnector && !mIsActiveConnector)) { //ACTIVE ROUTE IS NOT VISIBLE IN TERRAMAP
            // The size check guards the lookup of the stop at this position. If the position is
            // past the end, only mIsDragging can select the dashed layer.
            if  ((mRoute.getRouteStopsRaw().size() > mPositionInRoute &&
                    ((mRoute.getRouteStopsRaw().get(mPositionInRoute).getConnEditType() == GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath)||
                    (mRoute.getRouteStopsRaw().get(mPositionInRoute).getConnEditType() == GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath))) ||
                    (mIsDragging))
            {
                RouteManager.get().getRouteDashedLinesLayer().addAnnotation(this, false);
            }
            else {
                RouteManager.get().getRouteLinesLayer().addAnnotation(this, false);
            }
        }
         //show internal line only for route when in navigation
        if (mRoute.getRouteMode() == 1) { //NAVIGATING
            if (mIsActiveConnector) {
                //determine color and dims according
                int color = Color.BLUE;
                float width = lineWidth() - 4.0f;
                int z = (int) Math.floor(255.0f * 0.8);
                int linetype = 1;
                // The inner line's id depends only on the route id and the line type, for example
                // "42_int1". It is not tied to this connector's position.
                mInternalLine = new myPolyline(String.valueOf(mRoute.getRouteData().getId())+"_int"+String.valueOf(linetype),MapObject.MapObjectType.RouteLineObject, color, z, width, false);
                mInternalLine.setPoints(this.getPoints());
                RouteManager.get().getRouteLinesLayer().addAnnotation(mInternalLine, false); // add internal line
            } else if (mIsPos2TargetConnector) {
                 //determine color and dims according
                int color = Color.WHITE;
                // In TerraMap the position-to-target overlay is green and full width. Elsewhere it
                // is white and 4 units narrower. Its fourth argument is 255.
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) color = Color.GREEN;
                float width = lineWidth() - 4.0f;
                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) width = lineWidth() ;
                int z = (int) Math.floor(255.0f);
                int linetype = 2;
                mInternalLine = new myPolyline(String.valueOf(mRoute.getRouteData().getId())+"_int"+String.valueOf(linetype),MapObject.MapObjectType.RouteLineObject, color, z, width, false);
                mInternalLine.setPoints(this.getPoints());
                RouteManager.get().getRouteLinesLayer().addAnnotation(mInternalLine, false); // add internal line
            }
        }
    }

    public void initialize(GCRoute route) {
        mRoute = route;
        // Restores the normal "<routeId>_<position>" id, which may be outdated after the position
        // changed through setPositionInRoute. The position-to-target connector keeps its id.
        if (!mIsPos2TargetConnector) {setGECId(String.valueOf(String.valueOf(route.getRouteData().getId())+"_"+String.valueOf(mPositionInRoute)));}
        // Outside navigation no connector stays active, so show() will not add a blue inner line.
        if (mRoute.getRouteMode() != 1) setAsActiveConnector(false);
        if (mRoute.getRouteMode() == 0) {
            //quality issue
            if (isForQuality()) {
                setGECId(String.valueOf(String.valueOf(route.getRouteData().getId()) + "_Q" + String.valueOf(mPositionInRoute)));
                setStrokeColor(GCRouteStop.getColorAndroid(2));
                float width = 3.0f;
                // Styles from the stop at position − 1, where this segment starts. If this is the
                // first segment, the position is out of range, or that stop has no issue, the line
                // is drawn 10 wide in the color 2 set just above.
                if ((mPositionInRoute > 0) && (mRoute.getRouteStopsRaw().size() > mPositionInRoute) && (mRoute.getRouteStopsRaw().get(mPositionInRoute-1).getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel)) { //check on start stop issue level only if is not first, so we have also issues information inited
                    GCRouteStop.StopIssueLevel _issuelevel = mRoute.getRouteStopsRaw().get(mPositionInRoute - 1).getIssueLevel();
                    // Warning maps to color 2, Danger and Critical to red, Impossible to route
                    // color 4. Any other level keeps color 2.
                    switch (_issuelevel) {
                        case WarningIssueLevel:
                            setStrokeColor(GCRouteStop.getColorAndroid(2));
                            break;
                        case DangerIssueLevel:
                        case CriticalIssueLevel:
                            setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.red_alert));
                            break;
                        case ImpossibleIssueLevel:
                            setStrokeColor(GCRoute.getColorAndroid(4));
                            break;
                    }
                    // Levels ranked before Impossible get a thin line of 3 and the rest a bold
                    // line of 10. For example, a Warning on the previous stop gives width 3 and
                    // color 2.
                    if (_issuelevel.ordinal() < GCRouteStop.StopIssueLevel.ImpossibleIssueLevel.ordinal()) width=3.0f;
                    else width = 10f; //bold from impossible issue level on
                }
                else {
                    width = 10f;
                }
                setStrokeWidth(width);
            }else {
                // Non-quality lines in this mode are colored by this stop's connector edit type.
                // NoPath gets translucent grey, System and CalcPath get purple, and each returns
                // early. The width is never changed here.
                if (mRoute.getRouteStopsRaw().size() > mPositionInRoute && (mRoute.getRouteStopsRaw().get(mPositionInRoute).getConnEditType() == GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath)) {
                    setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.grigio_bottoni_trasparenza_2));
                    return;
                }
                if (mRoute.getRouteStopsRaw().size() > mPositionInRoute && (mRoute.getRouteStopsRaw().get(mPositionInRoute).getConnEditType() == GCRouteStop.ConnectorEditType.ConnectorLineType_System)) {
                    setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.purple_smartrouting));
                    return;
                }
                if (mRoute.getRouteStopsRaw().size() > mPositionInRoute && (mRoute.getRouteStopsRaw().get(mPositionInRoute).getConnEditType() == GCRouteStop.ConnectorEditType.ConnectorLineType_CalcPath)) {
                    setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.purple_smartrouting));
                    return;
                }

                //SEGMENTI DI LINEA MANUALI
                setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.magenta_manualediting));
            }
        }else {
            //NAVIGATING
            //quality issue
            if (isForQuality()) {
                setGECId(String.valueOf(String.valueOf(route.getRouteData().getId()) + "_Q" + String.valueOf(mPositionInRoute)));
                setStrokeColor(GCRouteStop.getColorAndroid(2));
                float width = 3.0f;
                if ((mPositionInRoute > 0) && (mRoute.getRouteStopsRaw().size() > mPositionInRoute) && (mRoute.getRouteStopsRaw().get(mPositionInRoute-1).getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel)) { //check on start stop issue level only if is not first, so we have also issues information inited
                    GCRouteStop.StopIssueLevel _issuelevel = mRoute.getRouteStopsRaw().get(mPositionInRoute - 1).getIssueLevel();
                    switch (_issuelevel) {
                        case WarningIssueLevel:
                            setStrokeColor(GCRouteStop.getColorAndroid(2));
                            break;
                        case DangerIssueLevel:
                        case CriticalIssueLevel:
                            setStrokeColor(ApplicationContextProvider.getContext().getColor(R.color.red_alert));
                            break;
                        case ImpossibleIssueLevel:
                            setStrokeColor(GCRoute.getColorAndroid(4));
                            break;
                    }
                    if (_issuelevel.ordinal() < GCRouteStop.StopIssueLevel.ImpossibleIssueLevel.ordinal()) width=3.0f;
                    else width = 10f; //bold from impossible issue level on
                }
                else {
                    width = 10f;
                }
                setStrokeWidth(width);
            }else {
                //gray if leg has already been completed, route color otherwise
                if (mIsPos2TargetConnector) {
                    setStrokeColor(GCRouteStop.getColorAndroid(8));
                }
                else {
                    if (mPositionInRoute < mRoute.getActiveStop()) {
                        setStrokeColor(Color.GRAY);
                    }
                    else {
                        setStrokeColor(GCRouteStop.getColorAndroid(mRoute.getRouteData().getColor()));
                    }
                }
            }
        }
    }
    public void setAsActiveConnector(boolean flag) {
        mIsActiveConnector = flag;

    }

    /**
     * The stroke turns black even when the flag is cleared. In navigation, the next initialize
     * call replaces it with color 8.
     */
    public void setAsPosToTargetConnector(boolean flag) {
        mIsPos2TargetConnector = flag;
        setStrokeColor(Color.BLACK);

    }




    /**
     * Two connectors are equal when their ids match, whatever their points. So "42_3" equals any
     * other "42_3" of the same class, which is what list lookups and removals rely on.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GCRouteConnector that = (GCRouteConnector) o;
        if (java.util.Objects.equals(this.getGECId(), that.getGECId())) return true;
        return false;
    }
}
