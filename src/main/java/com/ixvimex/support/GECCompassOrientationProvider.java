/*
 * Supplies a compass heading to one attached consumer. The heading comes from the external data
 * manager when it reports a heading, and otherwise from the device accelerometer and magnetometer.
 * startOrientationProvider chooses the source and records the consumer, and
 * stopOrientationProvider clears it and detaches both sources. Each sensor event or external
 * heading overwrites mAzimuth and mHeadingType before passing them on. The shared preference
 * gec_compass_type chooses a magnetic (1) or true (0) heading, and a local broadcast restarts the
 * provider with the same consumer and force flag.
 */
package com.ixvimex.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myIOrientationConsumer;

public class GECCompassOrientationProvider implements SensorEventListener, ExternalDataManager.HeadingListener {
    private final String TAG = "GECCompassOrientationProvider";
	private SharedPreferences mPrefs;
	private Context mContext;
	private myIOrientationConsumer mOrientationConsumer;
	/**
	 * Smoothed accelerometer and magnetometer vectors. Each event updates only the array of its
	 * own sensor type, and both arrays feed the rotation matrix.
	 */
	private float[] mGravity = new float[3];
	private float[] mGeomagnetic = new float[3];
	/**
	 * Rotation and inclination matrices that SensorManager.getRotationMatrix fills; they are
	 * reused across events.
	 */
	private float R[] = new float[9];
	private float I[] = new float[9];
	private float mAzimuth;
	/**
	 * 0 for a true-north heading and 1 for a magnetic one; it is sent to the consumer with each
	 * azimuth.
	 */
	private int mHeadingType;
	private String mType = "Internal";
	private final SensorManager mSensorManager;
	private Sensor gsensor;
	private Sensor msensor;
	private boolean mInternalCompassExists;
	private boolean mForceSensor;
	private float mDeclinationMagnetic = 0;
	
	public GECCompassOrientationProvider(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mContext = context;
		mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

		// internal sensors used to derive bearing when no external heading is available
		gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// if either of these doesn't exist, don't offer this service.
        mInternalCompassExists = ((gsensor != null) && (msensor != null) ? true : false);

        // register for heading updates from the external data manager
		ExternalDataManager.get(mContext).requestHeadingUpdate(this);
		
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
			      new IntentFilter("Gec_Event_ExternalConnectionsRestartHeading")); 
	}
	
	/**
	 * Turns the internal sensors on or off only while a consumer is attached and no external
	 * heading is available. In every other case only the flag is stored, and the next
	 * startOrientationProvider uses it.
	 */
	public void forceOrientationData(boolean force){
		mForceSensor = force;
		if((mOrientationConsumer != null) && !ExternalDataManager.get(mContext).mHeadingIsAvailable) {
			if(mForceSensor){
				mSensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_NORMAL);
			} else
				// unregister listener with our own calling object
				mSensorManager.unregisterListener(this); // listener gec compass
		}
	}
	public float getLastKnownOrientation() {
		return mAzimuth;
	}
	public boolean isHeadingAvailable(){
		// Unlike isHeadingPossible, this counts the internal compass only while a consumer is
		// attached.
		if(ExternalDataManager.get(mContext).mHeadingIsAvailable)
			return true;
		else
			return mInternalCompassExists && (mOrientationConsumer!=null);
	}
	public boolean  isHeadingPossible(){
		if(ExternalDataManager.get(mContext).mHeadingIsAvailable)
			return true;
		else
			return mInternalCompassExists;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
	public void onHeadingReceived(HeadingVector data) {
		mDeclinationMagnetic = Utility.getMagneticDeclinationCorrection();
		// Magnetic is used only when it is preferred and the external value is non-negative;
		// otherwise a non-negative true heading is used. If neither qualifies, the previous
		// mAzimuth and mHeadingType are kept but still sent to the consumer.
		if((mPrefs.getInt("gec_compass_type", 0) == 1) && (data.mMagnetic_direction >= 0f)){
			mHeadingType = 1;
			mAzimuth = data.mMagnetic_direction; // use magnetic value
		}else if(data.mTrue_direction >= 0f) {
			mHeadingType = 0;
			mAzimuth = data.mTrue_direction;
			Log.v(TAG, "External compass provider,magnetic azimut: " + mAzimuth);
		}
		
		if(mOrientationConsumer != null) 
			mOrientationConsumer.onOrientationChanged(mAzimuth, mHeadingType);
		
	}
	// restarts the provider when the external connections ask for a heading restart
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      switch (intent.getAction()) {
	        case "Gec_Event_ExternalConnectionsRestartHeading": {
	          if(mOrientationConsumer != null) {
	        	    // stopOrientationProvider clears mOrientationConsumer, so the consumer is
	        	    // copied first to restart with it; the current force setting is kept.
	        	    myIOrientationConsumer mOrientationConsumerTemp = mOrientationConsumer;
	      			stopOrientationProvider(mOrientationConsumer);
	      			startOrientationProvider(mOrientationConsumerTemp,mForceSensor);
	          }
	          break;
	        }
	      }
	    }
	  };
	@Override
	public void onSensorChanged(SensorEvent event) {
		mDeclinationMagnetic = Utility.getMagneticDeclinationCorrection();
		if(mPrefs.getInt("gec_compass_type", 0) == 1){
			mHeadingType = 1; // magnetic
			// Exponential smoothing keeps 0.97 of the previous value and adds about 0.03 of the
			// new reading, e.g. a previous 10 and a reading of 20 give about 10.3.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		      for (int q = 0; q < 3; q++) mGravity[q] = 0.97f*mGravity[q] + 0.029999971f*event.values[q];
		    if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			  for (int q = 0; q < 3; q++) mGeomagnetic[q] = 0.97f*mGeomagnetic[q] + 0.029999971f*event.values[q];
			
			// getRotationMatrix returns false for unusable vectors, such as the all-zero gravity
			// before the first accelerometer event or free fall, and then mAzimuth keeps its last
			// value.
			if(SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
				// orientation contains azimut, pitch and roll
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				float offset = 0.0f;
				if(ApplicationContextProvider.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					  offset = -90.0f;
				// orientation[0] is in radians from -pi to pi, so adding 360 gives 180 to 540
				// degrees, and landscape adds another 90. Example: -pi/2 in portrait gives -90 +
				// 360 = 270.
				mAzimuth = (float)Math.toDegrees(orientation[0]) + 360.0f - offset;
			}
		}else if(mPrefs.getInt("gec_compass_type", 0) == 0){ // true north
			mHeadingType = 0;
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		      for (int q = 0; q < 3; q++) mGravity[q] = 0.97f*mGravity[q] + 0.029999971f*event.values[q];
		    if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			  for (int q = 0; q < 3; q++) mGeomagnetic[q] = 0.97f*mGeomagnetic[q] + 0.029999971f*event.values[q];
			
			if(SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
				// orientation contains azimut, pitch and roll
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				float offset = 0.0f;
				if(ApplicationContextProvider.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					  offset = -90.0f;
				// True north adds the declination correction to the magnetic azimuth, e.g. 0
				// radians with a correction of 5 in portrait gives 365.
				mAzimuth = (float)Math.toDegrees(orientation[0]) + 360.0f + mDeclinationMagnetic  - offset;
			}
			Log.v(TAG, "internal compass provider,magnetic azimut: " + mAzimuth);
		}
		
		if(mOrientationConsumer != null) 
			mOrientationConsumer.onOrientationChanged(mAzimuth, mHeadingType);
		
	}
	/**
	* Start receiving orientation data.
	* @param list Class implementing OrientationConsumer
	* @return True if the orientation data is available, false if it isn't.
	*/
	public boolean startOrientationProvider(myIOrientationConsumer list, boolean force) {
		// Passing the consumer that is already attached returns false and changes nothing.
		if((mOrientationConsumer == list))
			return false;
		
		// The old consumer is stopped first, which also unregisters the sensors.
		if(mOrientationConsumer != null)
			stopOrientationProvider(mOrientationConsumer);

		// The consumer is recorded before any source is tried, so it stays attached even when the
		// method returns false.
		mOrientationConsumer = list;
		
		mForceSensor = force;
		boolean rc = false;
		// With an external heading, the internal sensors are released and the result is true.
		// Otherwise the external updates are removed, and the internal sensors start only if both
		// exist and force is set; the result is then true only when both registrations succeed.
		if(ExternalDataManager.get(mContext).mHeadingIsAvailable){
			ExternalDataManager.get(mContext).requestHeadingUpdate(this);
			mSensorManager.unregisterListener(this); // unregister internal
			mType = "External";
			rc = true;
		}else{
			ExternalDataManager.get(mContext).removeHeadingUpdate(this);
			rc = false;
			if(mInternalCompassExists && mForceSensor){
				mType = "Internal";
				rc = ((mSensorManager.registerListener(this, gsensor,SensorManager.SENSOR_DELAY_NORMAL) &&
						(mSensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_NORMAL))));
			}	
		}
		
		if(rc)
			mOrientationConsumer = list;
		
		return rc;
	}
	/**
	 * Stop receiving orientation data for the provided class.
	 * @param list Class implementing OrientationConsumer
	 */
	public void stopOrientationProvider(myIOrientationConsumer list) {
         // Only the attached consumer can stop the provider; any other argument is ignored.
         if(mOrientationConsumer == list){
         	mOrientationConsumer = null;
         	mSensorManager.unregisterListener(this); // unregister gec compass listener
         	ExternalDataManager.get(mContext).removeHeadingUpdate(this);
         }
       
	}

	
	
	
}
