/*
 * Keeps one LocationManager subscription shared by any number of client tags.
 * requestLocationUpdates adds a tag and subscribes only when no subscription is running,
 * removeLocationUpdates drops a tag and unsubscribes once the set is empty, and onDestroy clears
 * every tag. Each fix, whether from the phone's GPS or from the external data manager hooked up in
 * onCreate, goes to onLocationChanged, which stores it in a static volatile field and broadcasts
 * it. The static getters and the area tests read that field, so they work without binding and
 * still return the last fix after the service is destroyed.
 */
package com.ixvimex.support;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;

import java.util.HashSet;
import java.util.Set;

/**
 * Bound service that takes GPS fixes from Android's LocationManager while at least one client tag
 * asks for them, keeps the last fix for the static getters and sends each fix as the local
 * broadcast "com.ixvimex.broadcast" with the fix under the extra "com.ixvimex.location".
 */
public class LocationUpdatesService extends Service implements LocationListener {
    private static final String TAG = "LocationUpdatesService";
    public static final String ACTION_BROADCAST = "com.ixvimex.broadcast";
    public static final String EXTRA_LOCATION = "com.ixvimex.location";
    /**
     * Minimum time between fixes asked of LocationManager, in milliseconds; the minimum distance
     * is passed as 0, so movement never holds an update back.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    // Areas as {south, north, west, east} in degrees.
    private static final double[][] US_AREA = {{24.0, 49.5, -125.0, -66.5}, {51.0, 72.0, -170.0, -129.0}, {18.5, 22.5, -160.5, -154.5}};
    /**
     * As with the US entry, an area may list several boxes; gpsIsIn accepts a fix inside any one
     * of them, edges included.
     */
    private static final double[][] ITALY_AREA = {{35.4, 47.1, 6.6, 18.6}};
    private static final double[][] FRANCE_AREA = {{41.3, 51.1, -5.2, 9.6}};
    private static final double[][] CARRIBEAN_AREA = {{10.0, 23.5, -85.0, -59.0}};
    private static final double[][] DENMARK_AREA = {{54.5, 57.8, 8.0, 15.2}};
    private static final double[][] GREENLAND_AREA = {{59.5, 83.7, -73.0, -11.0}};
    private static final double[][] AUSTRALIA_AREA = {{-44.0, -10.0, 112.0, 154.0}};

    /**
     * Shared by every instance and by the static getters; volatile so a fix written on the main
     * thread is seen by readers on other threads. onCreate seeds it from the GPS provider's last
     * known fix only when it is still null.
     */
    private static volatile Location sLastLocation;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Tags of the clients that want fixes; being a set, a tag requested twice is dropped by a
     * single removal. Read and written only under the instance lock, together with mRequesting.
     */
    private final Set<String> mClients = new HashSet<>();
    private LocationManager mLocationManager;
    /**
     * True while subscribed with mLocationManager, so a second tag does not subscribe again and
     * stopUpdates unsubscribes only once.
     */
    private boolean mRequesting = false;

    /**
     * Returned by onBind, so clients in the same process call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getLastKnownLocation needs the fine location permission, so the seed is skipped without
        // it.
        if (sLastLocation == null && hasLocationPermission())
            sLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Fixes of a confirmed external GPS (NMEA connection) go out like the phone's.
        ExternalDataManager.get(getApplicationContext()).requestLocationUpdate(this::onLocationChanged);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Same lock as the tag methods, so clearing the tags and unsubscribing form one step with
        // respect to requestLocationUpdates and removeLocationUpdates.
        synchronized (this) {
            mClients.clear();
            stopUpdates();
        }
        super.onDestroy();
    }

    /**
     * Registers the receiver for the fix broadcast and starts updates for the tag. Without the
     * location permission nothing happens and the receiver stays unregistered.
     */
    public void startGPSService(String tag, GPSServiceReceiver receiver) {
        if (!hasLocationPermission())
            return;
        // The flag kept on the receiver stops a second registration when the same receiver starts
        // the service for another tag.
        if (!receiver.isRegistered()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_BROADCAST));
            receiver.setRegistered(true);
        }
        requestLocationUpdates(tag);
    }

    /**
     * Unregisters the receiver whatever tag it was started with, then drops only this tag; other
     * tags keep the GPS running.
     */
    public void stopGPSService(String tag, GPSServiceReceiver receiver) {
        if (receiver.isRegistered()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver.setRegistered(false);
        }
        removeLocationUpdates(tag);
    }

    public synchronized void requestLocationUpdates(String tag) {
        // The tag is recorded even without permission; the subscription then starts on a later
        // call made once permission is granted.
        mClients.add(tag);
        if (!mRequesting && hasLocationPermission()) {
            // Fixes are delivered on the main looper, so onLocationChanged runs on the main thread
            // whatever thread called here.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
            mRequesting = true;
            Log.i(TAG, "GPS updates started for " + tag);
        }
    }

    /**
     * Drops the tag; the GPS is released when no tag is left.
     */
    public synchronized void removeLocationUpdates(String tag) {
        mClients.remove(tag);
        if (mClients.isEmpty())
            stopUpdates();
    }

    /**
     * Callers hold the instance lock: removeLocationUpdates is synchronized and onDestroy locks
     * explicitly.
     */
    private void stopUpdates() {
        if (mRequesting) {
            mLocationManager.removeUpdates(this);
            mRequesting = false;
            Log.i(TAG, "GPS updates stopped");
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public Location getLastLocation() {
        return sLastLocation;
    }

    /**
     * Static form of getLastLocation for code without a bound service; null until a fix is known.
     */
    public static Location takeLastLocation() {
        return sLastLocation;
    }

    public static myGeoPoint takeLastLocationGeoPoint() {
        // Read once, so latitude and longitude come from the same fix even if a new one arrives
        // meanwhile.
        Location location = sLastLocation;
        return location == null ? null : new myGeoPoint(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the broadcast, so a receiver that calls takeLastLocation sees this same
        // fix.
        sLastLocation = location;
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Abstract in LocationListener before Android 11.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //------------------------------------------------------------------
    // Whether the last fix lies in an area; false without a fix.
    //------------------------------------------------------------------
    private static boolean gpsIsIn(double[][] area) {
        Location location = sLastLocation;
        if (location == null)
            return false;
        // Plain min/max tests per box. Example: a fix at 40.7, -74.0 lies inside the first US box
        // (24.0 to 49.5, -125.0 to -66.5), so gpsIsInUSArea returns true; a box whose west bound
        // exceeded its east bound would match nothing.
        for (double[] box : area) {
            if (location.getLatitude() >= box[0] && location.getLatitude() <= box[1]
                    && location.getLongitude() >= box[2] && location.getLongitude() <= box[3])
                return true;
        }
        return false;
    }

    public static boolean gpsIsInUSArea() {
        return gpsIsIn(US_AREA);
    }

    public static boolean gpsIsInItalyArea() {
        return gpsIsIn(ITALY_AREA);
    }

    public static boolean gpsIsInFranceArea() {
        return gpsIsIn(FRANCE_AREA);
    }

    public static boolean gpsIsInCarribeanArea() {
        return gpsIsIn(CARRIBEAN_AREA);
    }

    public static boolean gpsIsInDenmarkArea() {
        return gpsIsIn(DENMARK_AREA);
    }

    public static boolean gpsIsInGreenlandArea() {
        return gpsIsIn(GREENLAND_AREA);
    }

    public static boolean gpsIsInAustraliaArea() {
        return gpsIsIn(AUSTRALIA_AREA);
    }
}
