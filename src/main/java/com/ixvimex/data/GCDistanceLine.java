package com.ixvimex.data;

import android.graphics.Color;

import com.ixvimex.DistanceTool;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myDashedAnnotationLayer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.support.MapObject;

/**
 * <h1>Reference Guide for the GCDistanceLine class</h1>
 * Use this class to display distance lines.<br>
 * Please refer to the following methods for use:<br><br>
 * {@link #lineDasharray() lineDasharray()}
 * <br>Returns the dash pattern of the distance line.
 * <br><br>
 * {@link #hide() hide()}
 * <br>Use this method to reverse the effect of show() and remove the line from its layers.
 * <br><br>
 * {@link #show() show()}
 * <br>Use this method to display the distance line.
 * <br><br>
 * {@link #update() update()}
 * <br>Use this method to re-add the line and its dashed copy with the current points.
 */

public class GCDistanceLine extends myPolyline {

    // the dashed polyline
    private myPolyline mDashedLine;

    //The layer where to add the disatnce line annotation
    private myAnnotationLayer mLineLayer = null;
    /**
     * Layer holding the white dashed copy that is drawn over the black line.
     */
    private myDashedAnnotationLayer mDashedLineLayer = null;

    /**
     * Constructor
     */
    public GCDistanceLine(myMapView mapView) {
        // Alpha is floor(255 * 0.8) = 204 and the width is 6, so the 4-wide white copy leaves a
        // black edge on each side.
        super("DistanceLine1", MapObject.MapObjectType.DistanceObject, Color.BLACK, (int) Math.floor(255 * 0.8), 6, false);

        // Both layers come from the DistanceTool singleton, which must already exist when this
        // constructor runs.
        mLineLayer = DistanceTool.get().getLineAnnotationLayer();
        mDashedLineLayer = DistanceTool.get().getDashedLineAnnotationLayer();

        // the white dashed line
        mDashedLine = new myPolyline("DistanceLine2", MapObject.MapObjectType.DistanceObject, Color.WHITE, (int) Math.floor(255 * 0.8), 4, false);
    }

    /**
     * Returns the dash pattern of the distance line.
     */
    public static Float[] lineDasharray() {
        // Dash length 3 and gap 2.25, in the units the dashed layer uses.
        Float[] dashArray = new Float[2];
        dashArray[0] = new Float(3);
        dashArray[1] = new Float(2.25);
        return dashArray;
    }

    /**
     * Use this method to reverse the effect of show() and remove the line from its layers.
     */
    public void hide() {
        removeFromLayer();
        // The line and its dashed copy are removed together so neither is left on the map alone.
        mDashedLine.removeFromLayer();
    }

    /**
     * Use this method to display the distance line.
     */
    public void show() {
        mLineLayer.addAnnotation(this, false);
        // The copy takes the points at show time; later point changes need update() to reach it.
        mDashedLine.setPoints(this.getPoints());
        mDashedLineLayer.addAnnotation(mDashedLine, false);
    }

    // update method
    @Override
    public void update() {
        // Removing before re-adding keeps the line from being added twice to its layer.
        this.removeFromLayer();
        mLineLayer.addAnnotation(this, false);
        // Copy the new points to the dashed line
        mDashedLine.removeFromLayer();
        // Points are copied only after the removal, so the dashed copy redraws at the new shape.
        mDashedLine.setPoints(this.getPoints());
        mDashedLineLayer.addAnnotation(mDashedLine, false);
    }
}
