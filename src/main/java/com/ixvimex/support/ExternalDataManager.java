/*
 * Keeps one shared record of the latest external readings (depth, wind, GPS fix and heading), fed
 * by the refresh methods. Each refresh stamps an update time in whole seconds, stores the values
 * and posts a local "Gec_Event_ExternalDataChanged" broadcast on the current activity's UI thread.
 * A self-reposting handler task, first posted by the constructor, checks every 15 seconds for
 * readings older than 15 seconds. It clears their availability flags and, for GPS and heading,
 * broadcasts a restart request. Wind readings given as angles relative to the boat are turned into
 * north-referenced directions when a heading or a moving GPS course is available.
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.NMEA.ConnectionServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import marnavlib.NMEADecoderData;

public class ExternalDataManager {

	/**
	 * Only one callback is held at a time; refreshGPSData hands it each new fix on the current
	 * activity's UI thread.
	 */
	public interface LocationCallback {
		void onLocationReceived(Location loc);
	}

	/**
	 * Called synchronously on the thread that calls refreshHeadingData, in registration order.
	 */
	public interface HeadingListener {
		void onHeadingReceived(HeadingVector heading);
	}


	/**
	 * Set true by refreshGPSData only while the "externaldata_gpson" preference is on; the
	 * watchdog sets it false again.
	 */
	public boolean mGPSisAvailable = false;
	public boolean mHeadingIsAvailable = false;

	/**
	 * All the update times are epoch milliseconds divided by 1000, so they compare directly with
	 * the watchdog's "now".
	 */
	public long mLastGPSUpdateTimeSec;
	public boolean mDepthIsAvailable;
	/**
	 * While depth is available, each new GPS fix carries this value negated as its altitude.
	 */
	public double mDepth=0;
	public long mLastDepthUpdateTimeSec;

	public long mLastWindUpdateTimeSec;
	public boolean mWindIsAvailable;
	public boolean mWindDirIsAngle; // if false the wind is respect to North
	public boolean mWindIsApparent; // if false the wind is true
	public double mWindDir; // If not angle it is true direction (0-360), north 0
	public double mWindSpeed; //m/s
	private LocationCallback mLocationCallback = null;
	public long mLastHeadingUpdateTimeSec;
	/**
	 * Set to null when heading times out, together with mHeadingIsAvailable.
	 */
	public HeadingVector mLastHeading;
	private ArrayList<HeadingListener> mHeadingListeners=null;

	private SharedPreferences mPrefs;
	private Context mAppContext;
	private static final String TAG = "ExternalDataManager";
	private static ExternalDataManager sExternalDataManager;

	//check if external data are valid every 15 seconds
	Handler mCheckDataValidHandler = new Handler();
	/**
	 * Used twice: as the repost period in milliseconds, and divided by 1000 (15) as the staleness
	 * limit in seconds.
	 */
	int delay = 15000;   // 15 seconds
	/**
	 * Field initializers run before this body, so the Handler and mCheckDataValidRunnable already
	 * exist here; new Handler() binds to the calling thread's Looper, so the first get() must run
	 * on a thread that has one.
	 */
	private ExternalDataManager(Context appContext) {
		mAppContext = appContext;
		mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs",Context.MODE_PRIVATE);
		mCheckDataValidHandler.postDelayed(mCheckDataValidRunnable, delay);
		mHeadingListeners=new ArrayList<>();

	}

	private Runnable mCheckDataValidRunnable = new Runnable() {
		@Override
		public void run() {
			long now= Calendar.getInstance().getTime().getTime()/1000;
			// Strictly greater: last depth at t=100 is still valid at t=115 and times out at
			// t=116. Depth and wind are cleared and broadcast on every tick while stale, even if
			// already unavailable.
			if(now-mLastDepthUpdateTimeSec > (delay/1000)){
				mDepthIsAvailable = false;
				Log.d(TAG, "TestWindowsOff: Depth time out");
				sendExternalDataChanged();
			}
			if(now-mLastWindUpdateTimeSec > (delay/1000) ){
				mWindIsAvailable = false;
				sendExternalDataChanged();
			}
			// GPS and heading act only on the available-to-unavailable change, so a restart is
			// requested once per loss, not on every tick.
			if(now-mLastGPSUpdateTimeSec > (delay/1000) && mGPSisAvailable ) {//Gps time out
				mGPSisAvailable = false;
				if(mPrefs.getBoolean("externaldata_gpson",false)){
					askGPSrestart();
				}
			}//Gps time out
			if(now-mLastHeadingUpdateTimeSec> (delay/1000) && mHeadingIsAvailable) {//Heading time out
				mHeadingIsAvailable=false;
				mLastHeading=null;
				askHeadingrestart();
				sendHeadingExpired();
			}//Heading time out
			// No method here removes this callback, so the check keeps repeating.
			mCheckDataValidHandler.postDelayed(this, delay);
		}
	};

	/**
	 * Lazily created; the context from the first call is the one kept and later arguments are
	 * ignored.
	 */
	public static ExternalDataManager get(Context appContext) {
		if(sExternalDataManager == null) {
			sExternalDataManager = new ExternalDataManager(appContext);
		}
		return sExternalDataManager;
	}

	public void refreshDepthData(double depth) {
		mLastDepthUpdateTimeSec= Calendar.getInstance().getTime().getTime()/1000;
		mDepth=depth;
		mDepthIsAvailable = true;
		sendExternalDataChanged();
	}

	public void requestLocationUpdate(LocationCallback callback) {
		mLocationCallback = callback;
	}

	/**
	 * Clears whatever callback is registered, whichever one is passed.
	 */
	public void removeLocationUpdate(LocationCallback callback) {
		mLocationCallback = null;
	}

	/**
	 * Duplicates are rejected, so a listener is called at most once per heading.
	 */
	public void requestHeadingUpdate(HeadingListener callback){
		if(!mHeadingListeners.contains(callback)){
			mHeadingListeners.add(callback);
		}
	}

	public void removeHeadingUpdate(HeadingListener callback){
		if(mHeadingListeners.contains(callback)){
			mHeadingListeners.remove(callback);
		}
	}

	/**
	 * The defaults assume a true, north-referenced direction; the switch corrects it for angle
	 * types, and the result is normalized before broadcasting.
	 */
	public void refreshWindData(NMEADecoderData.WindType type, double speed, double direction) {
		mLastWindUpdateTimeSec= Calendar.getInstance().getTime().getTime()/1000;
		mWindDir = direction;
		mWindSpeed = speed;
		mWindIsAvailable = true;
		mWindIsApparent = false;
		mWindDirIsAngle = false;

		switch (type) {
			case Wind_TrueAngle:
				// True angle plus true heading gives a direction: angle 30 with heading 350 gives
				// 380, normalized below to 20.
				if(mHeadingIsAvailable){
					mWindDir+=mLastHeading.mTrue_direction;
				} else {
					if(LocationUpdatesService.takeLastLocation()!=null) {
						Location e=LocationUpdatesService.takeLastLocation();
						if(e!=null) {
							// Without a heading, the GPS bearing stands in only while speed
							// exceeds 0.4; otherwise the value stays an angle relative to the
							// boat.
							if(e.hasBearing() && e.hasSpeed() && e.getSpeed() > 0.4){
								mWindDir+=e.getBearing();
							}else {
								mWindDirIsAngle = true;
							}
						} else {
							mWindDirIsAngle = true;
						}
					} else {
						mWindDirIsAngle = true;
					}
				}
				break;
			// Already north-referenced; passed through and only normalized.
			case Wind_TrueDirection:
				Log.i(TAG, "Wind True direction");
				break;
			case Wind_ApparentAngle:
				Location e=LocationUpdatesService.takeLastLocation();
				// The conversion needs a moving GPS fix for the boat's velocity vector; without
				// one the reading is kept as an apparent relative angle.
				if(e!=null){
					if(e.hasBearing() && e.hasSpeed() && e.getSpeed() > 0.4 ){
						// Degrees to radians.
						double gpsCourse=e.getBearing()*0.01745329251993791;
						double heading;
						if(mHeadingIsAvailable){
							heading=mLastHeading.mTrue_direction;
						}else {
							// Without a heading source, the GPS course serves as heading too.
							heading=e.getBearing();
						}
						// Relative angle made north-referenced and wrapped into 0 to 2π before
						// taking sine and cosine.
						double windRad = (mWindDir+heading) * 0.01745329251993791;
						if (windRad < 0) windRad += 6.28318530718;
						if (windRad > 6.28318530718) windRad -= 6.28318530718;
						double windSin = Math.sin(windRad);

						// Subtracts the north-referenced wind vector from the GPS velocity vector,
						// which gives the vector the true wind blows towards; the magnitude replaces
						// the speed and the direction stored is the one it comes from.
						double x = e.getSpeed() * Math.sin(gpsCourse) - windSin * mWindSpeed;
						double y = e.getSpeed() * Math.cos(gpsCourse) - mWindSpeed * Math.cos(windRad);
						mWindSpeed = Math.sqrt(x * x + y * y);
						// atan2 returns radians in -π..π, converted to degrees; negative results
						// are brought into 0..360 by the normalization below.
						mWindDir = Math.atan2(-x, -y) * 57.2957795131;
					}else {
						mWindIsApparent = true;
						mWindDirIsAngle = true;
					}

				} else {
					mWindIsApparent = true;
					mWindDirIsAngle = true;
				}
				break;
		}

		// Directions are kept in [0, 360) and relative angles in [-180, 180): -90 as a direction
		// becomes 270, 200 as an angle becomes -160.
		if (!mWindDirIsAngle) {
			while (mWindDir< 0)	{
				mWindDir+=360;
			}
			while (mWindDir>=360) {
				mWindDir-=360;
			}
		}
		else {
			while (mWindDir < -180)	{
				mWindDir+=360;
			}
			while (mWindDir >= 180) {
				mWindDir-=360;
			}
		}

		sendExternalDataChanged();
	}

	/**
	 * Stores the caller's flags and values as given, with no conversion or normalization.
	 */
	public void refreshWindData(boolean isApparentWind, boolean isDirAngle, double speed, double direction) {
		mLastWindUpdateTimeSec= Calendar.getInstance().getTime().getTime()/1000;
		mWindDir = direction;
		mWindSpeed = speed;
		mWindIsAvailable = true;
		mWindIsApparent = isApparentWind;
		mWindDirIsAngle = isDirAngle;
		sendExternalDataChanged();
	}

	public void refreshGPSData(Date date, double longitude, double latitude, double speed, double course, double horizAccuracy, double vertAccuracy) {
		mLastGPSUpdateTimeSec= Calendar.getInstance().getTime().getTime()/1000;
		// AM does not need "provider" parameter
		final Location loc = new Location("AM External Device");
		loc.setTime(date.getTime());
		loc.setLongitude(longitude);
		loc.setLatitude(latitude);
		loc.setAccuracy( (float) horizAccuracy);
		loc.setSpeed((float) speed);
		loc.setBearing((float) course);
		// Altitude is set only while depth is available; otherwise the Location has no altitude.
		if(mDepthIsAvailable){
			loc.setAltitude(-mDepth);
		}

		// Reaching available requests a GPS restart once; while the preference is off the flag
		// stays false.
		if( !mGPSisAvailable && mPrefs.getBoolean("externaldata_gpson",false) ){
			mGPSisAvailable = true;
			askGPSrestart();
		}

		if (mLocationCallback != null && ConnectionServer.get().getCurrentActivity()!=null ) {
			ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-read on the UI thread, so a callback removed after posting is not called.
					LocationCallback callback = mLocationCallback;
					if (callback != null) {
						callback.onLocationReceived(loc);
					}
				}
			});
		}
		Log.i(TAG, "Received new GPS position. Long=" + longitude + " Lat=" + latitude +
				" Speed=" + speed + " course=" + course + " Ha=" + horizAccuracy + " Va=" + vertAccuracy);
		sendExternalDataChanged();
	}

	public void refreshHeadingData(Date date, double trueHeading_Deg, double magHeading_Deg, double accuracy) {
		Date thisMomento=Calendar.getInstance().getTime();
		myGeoPoint current = LocationUpdatesService.takeLastLocationGeoPoint();
		// No phone or external fix may exist yet: the log must not dereference it.
		Log.d(TAG, "Heading for position " + current);
		if(trueHeading_Deg<0){
			Log.d(TAG,"Heading calculation of trueheading with magnetic variation library" );
		}

		// The stored vector and the timeout clock both use the local current time.
		mLastHeadingUpdateTimeSec=thisMomento.getTime()/1000;
		mLastHeading=new HeadingVector(thisMomento,current,(float)trueHeading_Deg,(float)magHeading_Deg,(float)accuracy);
		// The restart request is sent only on the change from unavailable to available.
		if(!mHeadingIsAvailable){
			mHeadingIsAvailable=true;
			askHeadingrestart();
		}

		if (mHeadingListeners.size()>0) {
			for (HeadingListener hl : mHeadingListeners) {
				hl.onHeadingReceived(mLastHeading);
			}
		}
		Log.i(TAG, "Received new Heading. True Heading=" + trueHeading_Deg + " Mag Heading=" + magHeading_Deg +
				" Accuracy=" + accuracy );
		sendExternalDataChanged();
	}

	/**
	 * These broadcast helpers do nothing when no activity is current; nothing is queued for later.
	 */
	private void sendExternalDataChanged() {
		if (ConnectionServer.get().getCurrentActivity()!=null) {
			ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Gec_Event_ExternalDataChanged");
					LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
				}
			});
		}
	}

	private void sendHeadingExpired() {
		if (ConnectionServer.get().getCurrentActivity()!=null) {
			ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Gec_Event_ExternalDataHeadingTimeout");
					LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
				}
			});
		}
	}

	private void askGPSrestart() {
		Log.d("sender", "Broadcasting message");
		if (ConnectionServer.get().getCurrentActivity()!=null) {
			ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Gec_Event_ExternalConnectionsRestartGPS");
					LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
				}
			});
		}
	}
	private void askHeadingrestart(){
		Log.d("sender", "Broadcasting message");
		if (ConnectionServer.get().getCurrentActivity()!=null) {
			ConnectionServer.get().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Gec_Event_ExternalConnectionsRestartHeading");
					LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
				}
			});
		}
	}
}
