/*
 * Map marker for a Sail250 tall ship's special info icon. The constructor copies key, type,
 * position, icon and title setting from the ship, while colour, title, description and title
 * visibility are asked of the ship on each call.
 */
package com.ixvimex.sail250;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myMarker;

/**
 * Map marker showing the special info icon of a Sail250 tall ship.
 */
public class Sail250TallShipSpecialInfoAnnotation extends myMarker {
	
	// Class constants
	private static final String TAG = "TargetMarker";
	
	// Class members
	private Sail250TallShip mShip;

	public Sail250TallShipSpecialInfoAnnotation(Sail250TallShip ship){
		super(ship.objectKey(), ship.markerType());
		this.mShip = ship;

		SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		setPosition(this.mShip.getPosition());

		Drawable markerDrawable = this.mShip.specialInfoIcon();
		// Without a drawable, setIcon is skipped and no icon is set here.
		if (markerDrawable!=null)
			setIcon(markerDrawable, this.mShip.specialInfoIconName());

		// Title display follows draw_markernames, off by default, with the ship's zoom level for
		// names; the preference is read only once, at construction.
		setShowTitle(prefs.getBoolean("draw_markernames", false), this.mShip.zoomLevelForNames());
	}

	@Override
	public boolean showTitle(){
		// we need to avoid cluttering the title in case of overlap clusters
		if (!mShip.needLabel()){
			return super.showTitle();
		}
		return false;
	}


	@Override
	public int getColor() {
		// Keeps the ship colour's RGB and replaces its alpha with iconOpacity. For example,
		// 0xFF3366CC with opacity 128 gives 0x803366CC.
		int colorRGB = mShip.targetColor();
		int red = Color.red(colorRGB);
		int green = Color.green(colorRGB);
		int blue = Color.blue(colorRGB);
		int opacity = mShip.iconOpacity();
		return Color.argb(opacity, red, green, blue);
	}

	@Override
	public String getTitle(){
		return mShip.labelString();
	}

	@Override
	public String getDescription(){
		return mShip.getDescriptionMarker();
	}
}
