/*
 * Holds one heading reading as a true and a magnetic direction, with its time and accuracy, and
 * fills a missing direction from the other using the declination correction. The location argument
 * is not kept.
 */
package com.ixvimex.support;

import com.ixvimex.GCInterface.myGeoPoint;

import java.util.Date;

public class HeadingVector {
    Date mTime;
    float mTrue_direction;
	float mMagnetic_direction;
	float mAccuracy;
	
	HeadingVector(Date time, myGeoPoint loc, float true_direction, float magnetic_direction,float accuracy) {
		mTime = time;
		mTrue_direction = true_direction;
		mMagnetic_direction = magnetic_direction;
		mAccuracy = accuracy;
		// -999 marks a missing direction; derive it from the other one
		if(mTrue_direction == -999)
			mTrue_direction = mMagnetic_direction + Utility.getMagneticDeclinationCorrection();
		// Uses the true_direction argument as passed, not the value derived just above.
		if(mMagnetic_direction == -999)
			mMagnetic_direction = true_direction - Utility.getMagneticDeclinationCorrection();
	}
	
	public float getMagneticHeading(){
		return mMagnetic_direction;
	}
	public float getTrueHeading(){
		return mTrue_direction;
	}
}
