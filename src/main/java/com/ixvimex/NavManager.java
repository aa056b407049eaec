/*
 * Runs one navigation session along a route or track: it starts and stops navigation, takes GPS
 * fixes from a background location service, advances the active stop, and refreshes the on-screen
 * panel with distances, bearing and arrival times, plus the route-explorer panels for upcoming and
 * highlighted objects. A lazily created singleton holds the shared state: the object under
 * navigation, the bound views, the status (also written to shared preferences so a restart can
 * resume), and a list of change listeners that every update path notifies. startNavigation must
 * run first; onLocationChanged acts only while the status is navigation, and either stopNavigation
 * resets the object, hides the panels and clears the listener list. Two Handler loops run beside
 * this: one swaps the small-screen panels every 7 seconds, the other periodically pushes outputs
 * to the autopilot connection.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCTrackStop;
import com.ixvimex.data.Track;
import com.ixvimex.routeexplorer.RouteExplorerManager;
import com.ixvimex.routeexplorer.RouteExplorerObject;
import com.ixvimex.routeexplorer.RouteExplorerObjectType;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.Utility;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * This Class handles the Navigation events
 * 
 *
 */
public class NavManager {
		
	private static final String TAG = "NavManager";
	
	//Single class instance
	private static NavManager sNavManager;
	/**
	 * Navigation status code compared against MobileAppConstants values; it is written to
	 * preferences under "navmanager_status" on start, on the overload stop that takes an object,
	 * and in saveNavManagerStatus.
	 */
	private int mStatus;
	/**
	 * Set by casting the context passed to the constructor or to restoreNavManagerStatus, so
	 * callers must pass an Activity or the cast throws ClassCastException.
	 */
	private Activity mAppActivity;

	/**
	 * Null while idle: assigned in startNavigation, set to null at the end of both stopNavigation
	 * overloads and at the start of restoreNavManagerStatus, so most methods that dereference it
	 * assume a session is running.
	 */
	private GCNavigableObject  mCurrentNavObject;	//Reference to object under navigation
	private myMapView mMapView;
	private LinearLayout mRouteNavLayout;
	/**
	 * Created on first add; startNavigation registers the panel-refresh listener here and both
	 * stop methods clear the whole list, which also drops any listener other code added.
	 */
	private ArrayList<NavObjectChangeListener> mNavObjectListenerList;	//Listeners to route changes
    private NavObjectChangeListener mNavObjectChangeListener;
    /**
     * Assigned only through setGPSService; while it is null, startGPSService and stopGPSService do
     * nothing and startNavigation does not pick a start stop from the position.
     */
    private LocationUpdatesService mLocationService = null;				//Reference to background GPS service
    private String mLocationClientTag="RouteManager";					//Tag to identify with GPSservice
    /**
     * Callback registered with the location service under mLocationClientTag; it forwards each fix
     * to onLocationChanged while navigating.
     */
    private GPSServiceReceiver myGPSReceiver;
    private SharedPreferences mPrefs;
    /**
     * Saved by saveNavManagerStatus and read back for tracks in restoreNavManagerStatus.
     */
    private boolean mReverseNavigation; // true if we want to follow a Route/Track in reverse order
    
	/**
	 * Average of the most recent speed samples kept in mRealSpeeds; the ETA code prefers it over
	 * the object's own speed whenever it is above zero.
	 */
	private float mRealSpeed = 0;
	/**
	 * Sliding window behind mRealSpeed, holding at most 10 samples; setRealSpeed drops the oldest
	 * once it is full.
	 */
	private ArrayList<Float> mRealSpeeds = new ArrayList<Float>();
	
	
	//NavInfo Layout container
	
	private LinearLayout mNavInfoLayout;
	/**
	 * Color resource id resolved by name in the constructor and used to tint the pause icons on
	 * the stop buttons.
	 */
	private int mTextColorResID;
	/**
	 * Flipped by the switch button on small screens; mCycleViewRunnable keeps rescheduling itself
	 * but swaps panels only while this is true.
	 */
	private boolean mCyclingViewEnabled = false; // true if view must change from Navinforlayout to layout for route exp
	private LinearLayout mNextREObjects_ll;
	private LinearLayout mHighligthed_ll; // layout to visualize the next highligthed object 
	/**
	 * Both presence flags are set by initRouteExplorerViews and read by mCycleViewRunnable to
	 * decide which panel comes next.
	 */
	private boolean mNextObjectPresent = false; // flag set to true if one of the next object is presented
	private boolean mNextHighligthedPresent=false; // flag set to true if an highligthed object is present
	/**
	 * Last fix that was processed; onLocationChanged replaces it only when a new fix lies more
	 * than 3 m away, and getVMG, getCurrentPosition and the autopilot loop read it.
	 */
	private Location mLastLocation;
	private highligthetdClickListener mHigligthedClickListener; // listener object to toggle route explorer object menu
    /**
     * Separate listener instances for hazard, bridge and marina, so each holds its own current
     * object and the window type label later passed to DialogPopup.
     */
    private highligthetdClickListener mNextHazardClickListener;
    private highligthetdClickListener mNextBridgeClickListener;
    private highligthetdClickListener mNextMarinaClickListener;
  
    
    //Constructor
	private NavManager(Context appContext, myMapView mapView, LinearLayout routeNavLayout)
	{
		this.mAppContext = appContext;
		this.mAppActivity = (Activity) appContext;
		this.mRouteNavLayout = routeNavLayout;
		// On small screens (size class below 3) the compact navigation layout is inflated into the
		// container; restoreNavManagerStatus repeats this only when the container has no children,
		// so one container never gets it twice.
		if (MapFragment.getSizeName(appContext) < 3){
			View view = mAppActivity.getLayoutInflater().inflate(R.layout.navigation_smallscreen, null);
			mRouteNavLayout.addView(view);
		}
	   	// Has to run after the inflate, because on small screens the info layout exists only
	   	// inside the view added above.
	   	mNavInfoLayout = (LinearLayout) mRouteNavLayout.findViewById(R.id.route_nav_info);
	    // getIdentifier returns 0 when no color of that name exists in the package, and the later
	    // getColor calls then throw Resources.NotFoundException.
	    mTextColorResID = mAppActivity.getResources().getIdentifier("blu_scritte_coordinate", "color", mAppActivity.getPackageName());    
	    mMapView = mapView;
		mReverseNavigation = false;
		// Same preferences file that saveNavManagerStatus writes and restoreNavManagerStatus
		// reads.
		mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        
		myGPSReceiver = new GPSServiceReceiver(){
			@Override
			public void onLocationReceive(Location location) {
				// Fixes can still arrive after the status has left navigation; in that case this
				// client unsubscribes its own tag instead of processing them.
				if(isNavigating()){
					onLocationChanged(location);	
				} else {
					if(mLocationService!=null){
						mLocationService.removeLocationUpdates(mLocationClientTag);
					}
				}
			}
		};
	    
	    
	    //Initialize the click listeners of the route explorer icons
	    
	  	mHigligthedClickListener = new highligthetdClickListener();
	    mNextHazardClickListener = new highligthetdClickListener();
	    mNextBridgeClickListener = new highligthetdClickListener();
	    mNextMarinaClickListener = new highligthetdClickListener();
	    // The highlighted-object listener keeps its default window type, so four distinct labels
	    // reach the popup.
	    mNextHazardClickListener.setWindowType("Hazard");
	    mNextMarinaClickListener.setWindowType("Marina");
	    mNextBridgeClickListener.setWindowType("Bridge");
	    
    }
    
    /**
     * Creates the singleton on the first call only; later calls ignore all three arguments, so new
     * views must be bound through restoreNavManagerStatus or setMapView.
     */
    public static NavManager get(Context c, myMapView v, LinearLayout routeNavLayout)
    {   if (sNavManager == null) 
    		sNavManager = new NavManager(c, v, routeNavLayout);

        return sNavManager;
    }
   
    /**
     * Replaces only the map reference; the layouts bound at construction or restore stay as they
     * are.
     */
    public void setMapView(myMapView v){
    	if (v != mMapView)
    		mMapView = v;
    }
    
    
    /**
     * Only logs and returns null if the three-argument get has never run, so callers must check
     * the result.
     */
    public static NavManager get()
    {   if (sNavManager == null)
            Log.i(TAG,"Error invoked NavManager when still to be initialized");
        return sNavManager;
    }
    
    
    
    
    /*
     * Subscribe for route status changes
     */
    public void addNavObjectChangeListener(NavObjectChangeListener listener){

    	// ArrayList accepts duplicates, so adding the same listener twice makes it fire twice on
    	// every notification.
    	if (mNavObjectListenerList==null){
    		mNavObjectListenerList = new ArrayList<NavObjectChangeListener>();
    	}
    	mNavObjectListenerList.add(listener);  	
    	
    }
   
    /**
     * Removes only the first matching entry and does nothing when the listener is absent or the
     * list was never created.
     */
    public void removeRouteChangeListener(NavObjectChangeListener listener){
      	if (mNavObjectListenerList != null)
    	mNavObjectListenerList.remove(listener);
    }
    
    /**
     * Called after each processed fix, each manual stop change, on start and stop, and on
     * route-explorer and compass broadcasts; it runs on whatever thread made that call.
     */
    public interface NavObjectChangeListener{
    	public void onRouteChanged();
    }
    
    public double getVMG(){
    	
        // Velocity made good: the speed projected onto the bearing to the target, cos(target
        // bearing minus course over ground) times speed; e.g. target 90°, course 30°, speed 5 m/s
        // gives cos 60° = 0.5, so 2.5 m/s. Heading away from the target gives a negative value.
        double angle = mCurrentNavObject.getTargetBearing() - mLastLocation.getBearing();
        double vmg = Math.cos(Math.toRadians(angle));
        
        
    	// Location.getSpeed is in metres per second, so the result is too; both mCurrentNavObject
    	// and mLastLocation must be non-null here.
    	return vmg * mLastLocation.getSpeed();
    	
    }
    
    
    /*
     * Starts navigation of Route or track
     */
    public synchronized void startNavigation(GCNavigableObject object, boolean reverseNavigation)
    {   
    	// Scans a route for any automatically generated stop and shows the warning dialog once if
    	// one is found; the dialog does not block the rest of the start sequence.
    	if (object instanceof GCRoute)
    	{
    		GCRoute navRoute = (GCRoute) object;
    	    
    	    //If the route contains automatic generated points, shows a AlertDialog to warn the user to control personally the route
    	    boolean automaticCalculation = false;
    		for (GCRouteStop aStop : navRoute.getRouteStops()) {
    			if (aStop.isAuto()) {
    				automaticCalculation = true;
    				break;
    			}
    		}
    		if (automaticCalculation)
    				sendWarningMessage(); 
    	}
    	
	    
    	// Starting a different object while navigating stops the old one first; calling again with
    	// an equal object skips the stop and reinitialises it in place.
    	if (mCurrentNavObject !=null){
   			if (isNavigating() && !object.equals(mCurrentNavObject))
   				stopNavigation(mCurrentNavObject);
    	}
    	/*
    	 *  Register The messages for Route Explorer - changing elements on the screen
    	 */
    	LocalBroadcastManager.getInstance(mAppContext)
        .registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_RouteExplorerStatusChanged"));
        // One receiver serves all three actions; both stop methods unregister it from every action
        // with a single call.
        LocalBroadcastManager.getInstance(mAppContext)
        .registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_RouteExplorerSwichChanged"));
        LocalBroadcastManager.getInstance(mAppContext)
        .registerReceiver(mMessageReceiver,
                new IntentFilter("gec_change_compass_type"));
    	Log.i(TAG,"START NAVIGATION");
    	// Must be stored before the reverse check below and before saveNavManagerStatus can run.
    	mReverseNavigation = reverseNavigation;
    	Log.i(TAG,"START NAVIGATION SESSION");
    	// The status has to be navigation before startGPSService, which subscribes only while
    	// isNavigating is true; writing it now lets a later restore resume the session.
    	mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION;
    	mPrefs.edit().putInt("navmanager_status", getStatus()).apply();
    	
        // Route mode 1 is set when navigation starts and 2 when it stops.
        object.setRouteMode(1);
    	mCurrentNavObject = object;
    	if (object instanceof GCRoute){
    		if (mReverseNavigation ){
    			// Reversing a route starts a new route-explorer search, and this thread sleeps in
    			// one-second steps until that search reports done; because the method is
    			// synchronized, other synchronized calls on the manager wait as well.
    			object.revertNavigation();
    			while(mCurrentNavObject.getRouteExplorerManager().isCalculating()){
        			//wait until route explorer finish the search
        			try {
        				Log.d(TAG, "Waiting route explorer calculation");
    					Thread.sleep(1000);
    				
        			} catch (InterruptedException e) {
        				e.printStackTrace();
    				}
        		}
    		
    		}
    	
    	}
    	else if (object instanceof Track){
   			;
    	}
    		
    	startGPSService();
    	
    	// Seeds the last position from the service's cached fix so that the first processed fix
    	// can be measured against it.
    	mLastLocation = LocationUpdatesService.takeLastLocation();
    	
    	// Only with a live service and a known fix is the start stop chosen from the current
    	// position and flagged as a new start; otherwise the active stop already set on the object
    	// is kept, e.g. the index restored from preferences.
    	if (mLocationService!=null && mLastLocation!=null )
    		{
    		    mCurrentNavObject.setBestStartActiveStop(mLastLocation);
        		mCurrentNavObject.setIsNewStart(true);
    		}
    		
    
	    // Prepares the object to navigate toward whichever stop is active after the step above.
	    mCurrentNavObject.initializeForNavigation(mCurrentNavObject.getActiveStop());
    
    	// initNavigationUI reads the active stop to label the buttons, so it has to follow the
    	// start-stop choice.
    	initNavigationUI();
    	// Registers the listener that redraws the navigation panel on every notification during
    	// this session.
    	addNavObjectChangeListener(new NavObjectChangeListener() {
    	
    		@Override
    	public void onRouteChanged() {
    			// stopNavigation notifies listeners after setting the status to idle, so this
    			// check makes the redraw skip on the final stop notification.
    			if (mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION){   				
    				TextView tv = (TextView)mNavInfoLayout.findViewById(R.id.textTotalDistanceToEnd);
    				tv.setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentNavObject.getDistanceRemaining(), true), mAppContext));
    				
    				tv = (TextView)mNavInfoLayout.findViewById(R.id.textTotalDistanceToTarget);
    				tv.setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentNavObject.getTargetDistance(), true), mAppContext));
    				
    				// Compass type 1 shows a magnetic bearing, the true target bearing minus the
    				// value of getMagneticDeclinationCorrection; e.g. 100° true with a correction
    				// of 3 gives 97°. Any other value shows the true bearing.
    				if (mPrefs.getInt("gec_compass_type", 0) == 1){
    					double Magnetic_bearing = mCurrentNavObject.getTargetBearing()-Utility.getMagneticDeclinationCorrection();
    					tv = (TextView)mNavInfoLayout.findViewById(R.id.textBearingToTarget);
    					tv.setText(Utility.spannableStringForUnits(Utility.directionString(Magnetic_bearing, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), mAppContext));
        			}
    				else{
    					tv = (TextView)mNavInfoLayout.findViewById(R.id.textBearingToTarget);
    					tv.setText(Utility.spannableStringForUnits(Utility.directionString(mCurrentNavObject.getTargetBearing(),MobileAppConstants.MyHeadingUnits.TrueHeadingUnit),mAppContext));
    				}
    				
    				if (!MobileAppConstants.APPTYPE.equals("TerraMap")){
    					Date now = new Date();    					
            			// ETA in seconds is the distance divided by the object's speed; e.g. 1852
            			// m to the target at 2 m/s gives 926 s, so the clock shows now plus 15 min
            			// 26 s.
            			float secsToTarget = (float) (mCurrentNavObject.getTargetDistance()/mCurrentNavObject.getSpeed());
            			float secsToEnd = (float) (mCurrentNavObject.getDistanceRemaining()/mCurrentNavObject.getSpeed());
            			// The averaged real speed replaces the object's speed as the divisor
            			// whenever it is above zero.
            			if (getRealSpeed()>0){
            				secsToTarget =  (float) (mCurrentNavObject.getTargetDistance()/getRealSpeed());
            				secsToEnd =  (float) (mCurrentNavObject.getDistanceRemaining()/getRealSpeed());
            			}
        				// Math.round of a float returns an int, and multiplying by 1000L widens it
        				// to long so the millisecond offset cannot overflow int arithmetic.
        				Date tttlnow = new Date(now.getTime() + Math.round(secsToTarget)*1000L);
        				Date ttlnow = new Date(now.getTime() + Math.round (secsToEnd)*1000L);
        				tv = (TextView)mNavInfoLayout.findViewById(R.id.textTotalTimeToTarget);
        				tv.setText(Utility.clockTimeString(tttlnow));

        				tv = (TextView)mNavInfoLayout.findViewById(R.id.textTotalTimeToEnd);
        				tv.setText(Utility.clockTimeString(ttlnow));
    				}
    				
    				int nextTarget;
    				Button prevStop = (Button)mNavInfoLayout.findViewById(R.id.prev_routestop);
    				Button nextStop = (Button)mNavInfoLayout.findViewById(R.id.next_routestop);
    				Button activeStop = (Button)mNavInfoLayout.findViewById(R.id.target_routestop);
    				// The buttons show 1-based stop numbers around the 0-based active index i:
    				// previous shows i, active i+1, next i+2; e.g. index 2 shows 2, 3, 4.
    				nextTarget=mCurrentNavObject.getActiveStop();
    				
            		prevStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
            		nextStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
            		activeStop.setBackgroundResource(R.drawable.bg_active_marineforecast);
    				activeStop.setText(String.format("%d", nextTarget + 1));		//active stop
    				prevStop.setText(String.format("%d", nextTarget));			//previous stop
    				nextStop.setText(String.format("%d", nextTarget + 2));		//next stop
    				// At the first stop the previous button shows a tinted pause icon instead of a
    				// number, and at the last stop the next button does; these are the cases where
    				// tapping that button ends navigation.
    				if (nextTarget == 0){
        			prevStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
        			Drawable pauseIcon = mAppActivity.getResources().getDrawable(R.drawable.pause,null);
        			pauseIcon.setColorFilter(mAppActivity.getResources().getColor(mTextColorResID, null), PorterDuff.Mode.SRC_IN);
        			prevStop.setForeground(pauseIcon);
        			prevStop.setText("");
        		} else	prevStop.setForeground(null);
    				if (nextTarget == mCurrentNavObject.numberOfStops() - 1){
        			nextStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
        			Drawable pauseIcon = mAppActivity.getResources().getDrawable(R.drawable.pause,null);
        			pauseIcon.setColorFilter(mAppActivity.getResources().getColor(mTextColorResID, null), PorterDuff.Mode.SRC_IN);
        			nextStop.setForeground(pauseIcon);
        			nextStop.setText("");
        		} else	nextStop.setForeground(null);
    				}
				
    				// Recomputes the upcoming route-explorer targets, then refreshes the panels
    				// with "Update", which, unlike "Start", does not set up the cycling switch
    				// again.
    				if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
    					
    					
    					mCurrentNavObject.getRouteExplorerManager().updateNextTargets();
		    			initRouteExplorerViews("Update");    					

    				}
    		
    		}
    	});
    
    	// Computes the first metrics from the service's cached fix and notifies at once, so the
    	// panel fills without waiting for the next GPS fix.
    	mCurrentNavObject.updateRouteNavInfo(LocationUpdatesService.takeLastLocationGeoPoint());
		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
			for (NavObjectChangeListener listener : mNavObjectListenerList){
				listener.onRouteChanged();
			}
		}
    }

    

	/**
	 * The constant is an Integer, so intValue unboxes it for the int comparison.
	 */
	public boolean isNavigating()
    {
    	return mStatus == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION.intValue();
    }
    
    
    /**
     * Ends the session for the given object: broadcasts, the panel cycling loop and GPS are
     * stopped, the object's mode and active stop are reset, the idle status is saved, the panels
     * are hidden, and listeners get one last notification before the state is dropped.
     */
    public void stopNavigation(GCNavigableObject object)
    {  
    	Log.i(TAG,"STOP NAVIGATION SESSION");
    	
    	LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mMessageReceiver);
    	// Without this the cycling runnable would keep posting itself on the handler after
    	// navigation ends.
    	mCycleViewHandler.removeCallbacks(mCycleViewRunnable);
    	
        stopGPSService();
        object.setRouteMode(2);	
        object.setActiveStop(0);
        object.stopNavigation();
        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_IDLE;
        mPrefs.edit().putInt("navmanager_status", mStatus).apply();
        
        //Hide the routeNavInfo view
        mNavInfoLayout.setVisibility(View.GONE);
        
        mRouteNavLayout.setVisibility(View.GONE);
    	// On larger screens the compass margins are reset for the map without the navigation
    	// panel.
    	if (MapFragment.getSizeName(mAppContext) > 2){
        	mMapView.setCompassMargins(0, MapFragment.getCompassVerticalPosition(), 30, 0);
        }
        
        Log.i(TAG,"STOP NAVIGATION");
		// Runs after the status becomes idle, so the panel listener skips its redraw while other
		// listeners still see the stop.
		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
			for (NavObjectChangeListener listener : mNavObjectListenerList){
				listener.onRouteChanged();
			}
		}
		// Cleared only after the notification, so listeners can still read getCurrentNavObject
		// during it; the autopilot loop keeps rescheduling but sends nothing once the status is
		// idle.
		mCurrentNavObject= null;
		mNavObjectListenerList.clear();
    }	
    
    /**
     * Stops the current object; unlike the overload that takes an object, it does not write the
     * idle status to preferences, and on small screens it also hides the panel switch button.
     */
    public void stopNavigation()
    {  
    	Log.i(TAG,"STOP NAVIGATION SESSION");

        stopGPSService();
        // Needs a non-null current object, as do the later calls on it in this method.
        mCurrentNavObject.setRouteMode(2);	
        mCurrentNavObject.setActiveStop(0);
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mMessageReceiver);
        mCycleViewHandler.removeCallbacks(mCycleViewRunnable);
        mStatus = MobileAppConstants.ROUTEMANAGER_STATUS_IDLE;
        //Hide the routeNavInfo view
        mNavInfoLayout.setVisibility(View.GONE);
        mRouteNavLayout.setVisibility(View.GONE);
        if (MapFragment.getSizeName(mAppContext) > 2){
        	mMapView.setCompassMargins(0, MapFragment.getCompassVerticalPosition(), 30, 0);
        }
        else{
        	// On small screens the cycling switch is hidden along with the panels.
        	ImageButton ibSwitch = (ImageButton) mRouteNavLayout.findViewById(R.id.ib_routenav_switch);
        	ibSwitch.setVisibility(View.GONE);
        }
        mCurrentNavObject.stopNavigation();
        Log.i(TAG,"STOP NAVIGATION");

		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
			for (NavObjectChangeListener listener : mNavObjectListenerList){
				listener.onRouteChanged();
			}
		}
		mCurrentNavObject= null;
		mNavObjectListenerList.clear();
		
    }	
    
   
    /**
     * Null-safe: returns false while no object is being navigated.
     */
    public boolean isCurrentNavObjectID(long id)
    {		
        if (mCurrentNavObject!= null && mCurrentNavObject.getId() == id)
        	return true;
        
        return false;
    }
    
    
    public GCNavigableObject getCurrentNavObject()
    {
    	return mCurrentNavObject;
    }
   
    
    /**
     * Shows or hides the panels, labels the three stop buttons from the active stop and wires
     * their click handlers; it needs a non-null current object.
     */
    public void initNavigationUI(){

    	// The navigation panels stay hidden while RouteManager reports that a route is being
    	// edited.
    	if(RouteManager.get()!=null && RouteManager.get().isEditing())
    	{
    		mNavInfoLayout.setVisibility(View.GONE);
    		mRouteNavLayout.setVisibility(View.GONE);

    	} else {
    		mNavInfoLayout.setVisibility(View.VISIBLE);
    		mRouteNavLayout.setVisibility(View.VISIBLE);
    	}
    	if (MapFragment.getSizeName(mAppContext) > 2){
        	mMapView.setCompassMargins(0, MapFragment.getCompassVerticalPosition(), 30, 0);
        }
    	
    	// For this app type the arrival-time fields are hidden, matching the listener, which skips
    	// computing them for the same type.
    	if (MobileAppConstants.APPTYPE.equals("TerraMap")){
    		mNavInfoLayout.findViewById(R.id.textTotalTimeToTarget).setVisibility(View.GONE);
    		mNavInfoLayout.findViewById(R.id.textTotalTimeToEnd).setVisibility(View.GONE);
			
		}
    	
    	Button prevStop = (Button)mNavInfoLayout.findViewById(R.id.prev_routestop);
		Button nextStop = (Button)mNavInfoLayout.findViewById(R.id.next_routestop);
		Button activeStop = (Button)mNavInfoLayout.findViewById(R.id.target_routestop);
		// Same 1-based labelling as in the panel listener: previous i, active i+1, next i+2.
		int nextTarget = mCurrentNavObject.getActiveStop();
		prevStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
		nextStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
		activeStop.setBackgroundResource(R.drawable.bg_active_marineforecast);
		
		activeStop.setText(String.format("%d", nextTarget + 1));
		prevStop.setText(String.format("%d", nextTarget));
		nextStop.setText(String.format("%d", nextTarget + 2));
		
		
		// The pause icon marks the button that ends navigation when tapped at the first or last
		// stop.
		if (nextTarget == 0){
			prevStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
			prevStop.setForeground(mAppActivity.getResources().getDrawable(R.drawable.pause,null));
			mAppActivity.getResources().getDrawable(R.drawable.pause,null).setColorFilter(mAppActivity.getResources().getColor(mTextColorResID, null), PorterDuff.Mode.SRC_IN);
			prevStop.setText("");
		} else	prevStop.setForeground(null);
		if (nextTarget == mCurrentNavObject.numberOfStops() - 1){
			nextStop.setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
			nextStop.setForeground(mAppActivity.getResources().getDrawable(R.drawable.pause,null));
			mAppActivity.getResources().getDrawable(R.drawable.pause,null).setColorFilter(mAppActivity.getResources().getColor(mTextColorResID, null), PorterDuff.Mode.SRC_IN);
			nextStop.setText("");
		} else	nextStop.setForeground(null);
        
		// Moves to the previous stop, or ends navigation when already at the first one, then
		// reinitialises the object for the new index and notifies listeners; e.g. active index 3
		// becomes 2 and the labels become 2, 3, 4.
		prevStop.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				
				int nextTarget = mCurrentNavObject.getActiveStop();
				// Tapping previous at index 0 stops navigation instead of going below zero.
				if (nextTarget == 0) {
					stopNavigation(mCurrentNavObject);
					return;
				}
				else if (nextTarget > 0 )
				{
					// Flagged as a new start because the stop was chosen by hand and not reached
					// by position.
					mCurrentNavObject.setActiveStop(mCurrentNavObject.getActiveStop() - 1 );
					mCurrentNavObject.setIsNewStart(true);
					nextTarget = nextTarget - 1;
				}
					
				((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
				((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
				((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setText(String.format("%d", nextTarget));
				((Button)mNavInfoLayout.findViewById(R.id.target_routestop)).setText(String.format("%d", nextTarget + 1));
				((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setText(String.format("%d", nextTarget + 2));
				
				// Only one end case is handled per tap, since a single step moves away from at
				// most one end.
				if (nextTarget == 0){
					((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setBackgroundResource(R.drawable.pause);
					((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setText("");
				}
				else if (nextTarget == mCurrentNavObject.numberOfStops() - 1)
				{
					((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setBackgroundResource(R.drawable.pause);
					((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setText("");
				}

				// Reinitialises for the new index and recomputes metrics from the service's cached
				// fix so the panel updates before the next GPS fix.
				int currentIndex = nextTarget;
				
				mCurrentNavObject.initializeForNavigation(currentIndex);
				mCurrentNavObject.updateRouteNavInfo(LocationUpdatesService.takeLastLocationGeoPoint());
				
	    		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
	    			for (NavObjectChangeListener listener : mNavObjectListenerList){
	    				listener.onRouteChanged();
	    			}
	    		}
				
			}
		});
		
		// Mirror of the previous button: at the last stop it ends navigation, otherwise it
		// advances the active stop by one and refreshes everything.
		nextStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mCurrentNavObject != null){
					int nextTarget = mCurrentNavObject.getActiveStop();
					
					// The last valid index is numberOfStops minus one; e.g. with 5 stops, tapping
					// next at index 4 stops navigation.
					if (nextTarget == mCurrentNavObject.numberOfStops() - 1 ) {
						stopNavigation(mCurrentNavObject);
						return;
					}
					else if (nextTarget < mCurrentNavObject.numberOfStops() - 1 ){
						
						// Flagged as a new start, as in the previous-button handler.
						mCurrentNavObject.setActiveStop(mCurrentNavObject.getActiveStop() + 1 );
						mCurrentNavObject.setIsNewStart(true);
						nextTarget = nextTarget + 1;
					}	
					
					((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setText(String.format("%d", nextTarget));
					((Button)mNavInfoLayout.findViewById(R.id.target_routestop)).setText(String.format("%d", nextTarget + 1));
					((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setText(String.format("%d", nextTarget + 2));
					((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
					((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setBackgroundResource(mAppActivity.getResources().getIdentifier("bg_navmod_button", "drawable", mAppActivity.getPackageName()));
					
					if (nextTarget == 0){
						((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setBackgroundResource(R.drawable.pause);
						((Button)mNavInfoLayout.findViewById(R.id.prev_routestop)).setText("");
					}
					else if (nextTarget == mCurrentNavObject.numberOfStops() - 1)
					{
						((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setBackgroundResource(R.drawable.pause);
						((Button)mNavInfoLayout.findViewById(R.id.next_routestop)).setText("");
					}
					
					
					int currentIndex = nextTarget;
					
					mCurrentNavObject.initializeForNavigation(currentIndex);
					mCurrentNavObject.updateRouteNavInfo(LocationUpdatesService.takeLastLocationGeoPoint());
					
		    		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
		    			for (NavObjectChangeListener listener : mNavObjectListenerList){
		    				listener.onRouteChanged();
		    			}
		    		}
					
				}
			}
		});

		// Opens the info view for the navigated object, choosing the track or route manager by
		// comparing the class name as a string.
		activeStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurrentNavObject.getClass().getName().equals("com.ixvimex.data.Track"))
					TrackManager.get().ShowTrackInfoById(mCurrentNavObject.getId(), "NavManager1", false);
				else
					RouteManager.get().showRouteInfoById(mCurrentNavObject.getId(), "NavManager1", false);
				
			}
		});
		
		// Builds the route-explorer panels with "Start", which on small screens also sets up the
		// cycling switch.
		if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
			initRouteExplorerViews("Start");    					
		}
	}
	
	/**
	 * With "Start" it also sets up the small-screen cycling switch, while "Update" only refreshes
	 * contents. If route explorer is off in preferences, or the app type excludes it, it hides the
	 * explorer panels, shows the navigation info and stops cycling.
	 */
	private void initRouteExplorerViews(String signal){
    	/*
    	 * Initialize views for Route Explorer parameters
    	 */
		mNextREObjects_ll = (LinearLayout)mRouteNavLayout.findViewById(R.id.ll_re_nextobjects);
		// Tapping anywhere on the upcoming-objects panel opens the info view of the navigated
		// route or track.
		mNextREObjects_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRouteExplorerInfo();
				
			}
		});
    	TextView tv_distance_nextrehazard = (TextView)mNextREObjects_ll.findViewById(R.id.tv_distance_nextrehazard);
    	TextView tv_time_nextrehazard = (TextView)mNextREObjects_ll.findViewById(R.id.tv_re_timetonexthazard);    			    			
    	ImageButton ib_icon_nextrehazard = (ImageButton)mNextREObjects_ll.findViewById(R.id.ib_icon_nextrehazard);
    	
    	TextView tv_distance_nextrebridge = (TextView)mNextREObjects_ll.findViewById(R.id.tv_distance_nextrebridge);
    	TextView tv_time_nextrebridge = (TextView)mNextREObjects_ll.findViewById(R.id.tv_re_timetonextbridge);    			    			
    	ImageButton ib_icon_nextrebridge = (ImageButton)mNextREObjects_ll.findViewById(R.id.ib_icon_nextrebridge);			
    	
    	TextView tv_distance_nextremarina = (TextView)mNextREObjects_ll.findViewById(R.id.tv_distance_nextremarina);
    	TextView tv_time_nextremarina = (TextView)mNextREObjects_ll.findViewById(R.id.tv_re_timetonextmarina);    			    			
    	ImageButton ib_icon_nextremarina = (ImageButton)mNextREObjects_ll.findViewById(R.id.ib_icon_nextremarina);
    	
    	// Looked up on every call because the enabled and disabled paths both need it.
    	final ImageButton cylceNavView_ib = (ImageButton) mRouteNavLayout.findViewById(R.id.ib_routenav_switch);    
    	
    	// Route explorer shows only when the preference "RouteExplorer_enabled" is true and the
    	// app type allows it.
    	if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && mPrefs.getBoolean("RouteExplorer_enabled", false))
    	{
    		// Large screens show the upcoming-objects panel permanently; small screens cycle
    		// between panels instead.
    		if (MapFragment.getSizeName(mAppActivity) > 2)
    			mNextREObjects_ll.setVisibility(View.VISIBLE);
    		else if (signal.equalsIgnoreCase("Start")){
    			cylceNavView_ib.setVisibility(View.VISIBLE);
    			cylceNavView_ib.setImageDrawable(mAppActivity.getResources().getDrawable(R.drawable.round_button_rotate_enabled, null));
    			mCyclingViewEnabled = true;
    			// Clearing pending callbacks before posting keeps repeated "Start" calls from
    			// stacking several copies of the runnable on the handler.
    			mCycleViewHandler.removeCallbacks(mCycleViewRunnable);
    			mCycleViewHandler.post(mCycleViewRunnable);
    			cylceNavView_ib.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// Disabling removes the pending runnable; enabling posts it again, which
    					// restarts the 7-second loop.
    					mCyclingViewEnabled = !mCyclingViewEnabled;
    					if (mCyclingViewEnabled)
    					{
    						cylceNavView_ib.setImageDrawable(mAppActivity.getResources().getDrawable(R.drawable.round_button_rotate_enabled, null));
    						mCycleViewHandler.post(mCycleViewRunnable);

    					}
    					else
    					{
    						cylceNavView_ib.setImageDrawable(mAppActivity.getResources().getDrawable(R.drawable.round_button_rotate_disabled, null));
    						mCycleViewHandler.removeCallbacks(mCycleViewRunnable);
    					}
    				}
    			});        			
    		}

    /*
     * Initializing next object GUI
     */ 
    	    RouteExplorerObject nextTarget = mCurrentNavObject.getRouteExplorerManager().nextHazard();
    	    // For each of hazard, bridge and marina: if found, the distance, an arrival clock time
    	    // from the route explorer's time estimate, the icon and a click listener are set; if
    	    // not, dashes are shown and the icon and listener are cleared.
    	    if (nextTarget != null )
    	    {
    			Log.i(TAG,"Next Hazard Found");
    	    	tv_distance_nextrehazard.setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentNavObject.getRouteExplorerManager().distanceToREObject(nextTarget), true), mAppContext));
    			
    	    	Date now = new Date();
    			// Arrival time is now plus the rounded seconds from timeForREObject; e.g. 300 s
    			// ahead of 12:00:00 shows 12:05:00.
    			Date next_tttl = new Date(now.getTime() + Math.round(mCurrentNavObject.getRouteExplorerManager().timeForREObject(nextTarget))*1000); 		
    			
    			tv_time_nextrehazard.setText(Utility.clockTimeString(next_tttl));
    			ib_icon_nextrehazard.setImageDrawable(nextTarget.getImage());
    			// The listener gets its object before it is attached, so a tap always opens the
    			// popup for the object shown.
    			mNextHazardClickListener.setCurrentObject(nextTarget);
    			ib_icon_nextrehazard.setOnClickListener(mNextHazardClickListener);
    	    } else {
        			Log.i(TAG,"Next Hazard Not Found");

    	    	tv_distance_nextrehazard.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    	    	tv_time_nextrehazard.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    			ib_icon_nextrehazard.setImageDrawable(null);
    			ib_icon_nextrehazard.setOnClickListener(null);
    	    }
    	    
    	    
    	    // Same pattern for the next bridge, with the icon scaled to fit the button.
    	    RouteExplorerObject nextBridge = mCurrentNavObject.getRouteExplorerManager().nextBridge();
    	    if (nextBridge != null )
    	    {
    			Log.i(TAG,"Next Bridge Found");
    	    	tv_distance_nextrebridge.setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentNavObject.getRouteExplorerManager().distanceToREObject(nextBridge), true), mAppContext));
    			
    	    	Date now = new Date();
    			Date next_tttl = new Date(now.getTime() + Math.round(mCurrentNavObject.getRouteExplorerManager().timeForREObject(nextBridge))*1000); 		
    			
    			tv_time_nextrebridge.setText(Utility.clockTimeString(next_tttl));
    			
    			Drawable icon = nextBridge.getImage();
    			ib_icon_nextrebridge.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			ib_icon_nextrebridge.setImageDrawable(icon);
    			
    			mNextBridgeClickListener.setCurrentObject(nextBridge); // we set the current object to be the one of the next bridge
    			ib_icon_nextrebridge.setOnClickListener(mNextBridgeClickListener);
    	    } else {
        			Log.i(TAG,"Next Bridge Not Found");

    	    	tv_distance_nextrebridge.setText(Utility.spannableStringForUnits("- - -",  mAppContext));
    	    	tv_time_nextrebridge.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    	    	ib_icon_nextrebridge.setImageDrawable(null);
    	    	ib_icon_nextrebridge.setOnClickListener(null);
    	    }
  

    	    // Same pattern for the next marina.
    	    RouteExplorerObject nextMarina = mCurrentNavObject.getRouteExplorerManager().nextMarina();
    	    if (nextMarina != null )
    	    {
    			Log.i(TAG,"Next Marina Found");

    	    	tv_distance_nextremarina.setText(Utility.spannableStringForUnits(Utility.distanceString(mCurrentNavObject.getRouteExplorerManager().distanceToREObject(nextMarina), true), mAppContext));
    			
    	    	Date now = new Date();
    			Date next_tttl = new Date(now.getTime() + Math.round(mCurrentNavObject.getRouteExplorerManager().timeForREObject(nextMarina))*1000); 		
    			
    			tv_time_nextremarina.setText(Utility.clockTimeString(next_tttl));
    			ib_icon_nextremarina.setImageDrawable(nextMarina.getImage());
    			mNextMarinaClickListener.setCurrentObject(nextMarina);
    			ib_icon_nextremarina.setOnClickListener(mNextMarinaClickListener);
    	    } else { 
        			Log.i(TAG,"Next Marina not Found");

    	    	tv_distance_nextremarina.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    	    	tv_time_nextremarina.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    			ib_icon_nextremarina.setImageDrawable(null);
    			ib_icon_nextremarina.setOnClickListener(null);
    	    }

    	    
    	    // With no upcoming object at all, the cycling loop skips that panel and large screens
    	    // hide it.
    	    if (nextTarget == null && nextBridge == null && nextMarina == null)// no next object found
    	    {
    	    	this.mNextObjectPresent = false;
    		    if (MapFragment.getSizeName(mAppContext) > 2)
    			mNextREObjects_ll.setVisibility(View.GONE);
    			    			
    	    }
    	    else 
    	    	mNextObjectPresent = true;	
    	    
    	    
   /*
    * Initializing highlighted object
    */
    	    
    	    mHighligthed_ll = (LinearLayout)mRouteNavLayout.findViewById(R.id.ll_re_nav_higlighted);
    	    // Tapping the highlighted panel also opens the info view of the navigated object.
    	    mHighligthed_ll.setOnClickListener(new 	View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				openRouteExplorerInfo();
    				
    			}
    		});	
    	    // Large screens keep the highlighted panel visible; small screens leave it to the
    	    // cycling loop.
    	    if (MapFragment.getSizeName(mAppActivity) > 2)
    	    	mHighligthed_ll.setVisibility(View.VISIBLE);
    	    
    	    LinearLayout highlighted_l;
    	    highlighted_l = (LinearLayout)mRouteNavLayout.findViewById(R.id.ll_re_nav_higlighted); 
    	    TextView highligthed_tv_dstance = (TextView)highlighted_l.findViewById(R.id.tv_highlighted_distance);
    	    TextView highligthed_tv_time = (TextView)highlighted_l.findViewById(R.id.tv_highligted_time);
    	    ImageButton highlighted_ib = (ImageButton)highlighted_l.findViewById(R.id.ib_highlighted_icon);
    	    TextView highlighted_tv_name = (TextView)highlighted_l.findViewById(R.id.tv_highligthed_description);
    	    // May be a route stop, a track stop or a route-explorer object, and each kind is drawn
    	    // differently below.
    	    Object nextHighligthed = mCurrentNavObject.getNextHighlightedObject();
    	    double distance = 0;
    	    long seconds = 0;
    	    Date now = new Date();
    	    
    	    if (nextHighligthed != null)
    	    {
    	    	mNextHighligthedPresent = true;
	   			Log.i(TAG,"Next HighLighted Found");

    	    	highlighted_tv_name.setVisibility(View.VISIBLE);
    	    	
    	    	// Waypoint branch: distance comes from the navigated object, and the arrival time
    	    	// uses the averaged speed only above MINSPEEDTOAVOIDFLICKER; otherwise seconds
    	    	// stay 0 and the time shows now. E.g. 600 m at 3 m/s gives 200 s.
    	    	if (nextHighligthed instanceof GCRouteStop || nextHighligthed instanceof GCTrackStop){
    	    		Log.d(TAG, "Next Highlighted object is a Waypoint ");
    	    		distance = mCurrentNavObject.getDistanceToHighligthed();
    	    		highligthed_tv_dstance.setText(Utility.spannableStringForUnits(Utility.distanceString(distance, true), mAppContext));

    	    		seconds = 0;
    	    		if ( get().getRealSpeed() > MobileAppConstants.MINSPEEDTOAVOIDFLICKER )
    					seconds = (long)(distance/get().getRealSpeed());
    	
    	    		Date next_tttl = new Date(now.getTime() + seconds*1000); 	
    	    		
        			highligthed_tv_time.setText(Utility.clockTimeString(next_tttl));

        			
        			Drawable drawableIcon;
        			// A track stop's icon depends only on its index, while a route stop's also
        			// uses its marker data; the route stop's name is set but the name view is
        			// hidden below for both kinds.
        			if (nextHighligthed instanceof GCTrackStop) {
        				drawableIcon = ((GCTrackStop)nextHighligthed).getMarkerIcon(((GCTrackStop)nextHighligthed).getIndexinRoute());
        			} else {
        			GCRouteStop waypoint = (GCRouteStop)nextHighligthed;
        			highlighted_tv_name.setText(waypoint.getName());
        			drawableIcon = waypoint.getMarkerIcon(waypoint.getMarkerData(), waypoint.getIndexinRoute());
        			}
        			highlighted_ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
        			highlighted_ib.setImageDrawable(drawableIcon);
        			
        			highlighted_tv_name.setVisibility(View.GONE);
        			
    	    	}
    	    	
    	    	else if (nextHighligthed instanceof RouteExplorerObject){
    	    			Log.d(TAG, "Next Highlighted object is a route explorer object ");

    	    		RouteExplorerObject reObject = (RouteExplorerObject)nextHighligthed;
    	    		
       	    		RouteExplorerManager reManager = mCurrentNavObject.getRouteExplorerManager();
       	    		highligthed_tv_dstance.setText(Utility.spannableStringForUnits(Utility.distanceString(reManager.distanceToREObject(reObject), true),mAppContext));
        			
        				Date next_tttl = new Date(now.getTime() + Math.round(mCurrentNavObject.getRouteExplorerManager().timeForREObject(reObject))*1000); 		
       			
        			highligthed_tv_time.setText(Utility.clockTimeString(next_tttl));
        			
        			highlighted_tv_name.setText(reObject.getName());
        			Drawable drawableIcon = reObject.getImage();
        			highlighted_ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
        			highlighted_ib.setImageDrawable(drawableIcon);
        			
        			highlighted_tv_name.setVisibility(View.VISIBLE);

    	    	}
    	    	
    			// One listener instance is reused for every highlighted object, so it must be
    			// updated on each refresh.
    			mHigligthedClickListener.setCurrentObject(nextHighligthed); // we set the current object to be the next highlighted one
    			highlighted_ib.setOnClickListener(mHigligthedClickListener); 
    	    	
       	    	
    	    }
    	    else
    	    {

    	    	
    	    	// No highlighted object: dashes are shown, the icon and name are cleared, and
    	    	// large screens hide the panel.
    	    	Log.i(TAG,"Next HighLighted Not Found");

    	    	highligthed_tv_dstance.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    	    	highligthed_tv_time.setText(Utility.spannableStringForUnits("- - -", mAppContext));
    	    	highlighted_ib.setImageDrawable(null);
    	    	highlighted_tv_name.setText(" ");
    	    	highlighted_tv_name.setVisibility(View.GONE);

        		mNextHighligthedPresent = false;
    	    	if (MapFragment.getSizeName(mAppActivity) > 2)
    	    		mHighligthed_ll.setVisibility(View.GONE);
    	    	

    	    }
    	    
    	    
    	    

        } else{
        	
        	// Null checks are needed because these fields are assigned only on the enabled path,
        	// which may never have run.
        	if (mNextREObjects_ll != null)
        		mNextREObjects_ll.setVisibility(View.GONE);
        	if (mHighligthed_ll != null)
        		mHighligthed_ll.setVisibility(View.GONE);
    	    if (mNavInfoLayout!=null)	
    	    	mNavInfoLayout.setVisibility(View.VISIBLE);
        	if (cylceNavView_ib != null)
        		cylceNavView_ib.setVisibility(View.GONE);
        	
        	mCycleViewHandler.removeCallbacks(mCycleViewRunnable);
        }
	}
	
	/**
	 * Same dispatch as the active-stop button, with a different caller tag.
	 */
	private void openRouteExplorerInfo() {
		if (mCurrentNavObject.getClass().getName().equals("com.ixvimex.data.Track"))
			TrackManager.get().ShowTrackInfoById(mCurrentNavObject.getId(), "NavManager", false);
		else
			RouteManager.get().showRouteInfoById(mCurrentNavObject.getId(), "NavManager", false);
	}
	
	
	/**
	 * Created at field initialisation with the no-argument constructor, so it posts to the Looper
	 * of the thread that built the manager.
	 */
	Handler mCycleViewHandler = new Handler(); // Handle to change the view of the route nav info from route nav info to Route explorer GUI - it toggles all the layouts 
    /**
     * Interval between panel swaps.
     */
    int delay = 7000; //milliseconds
    
	/**
	 * Cycles small-screen panels: navigation info, then upcoming objects if any, then the
	 * highlighted object if any, then back to info. E.g. with only upcoming objects: info,
	 * upcoming, info; with both: info, upcoming, highlighted, info.
	 */
	private Runnable mCycleViewRunnable= new Runnable(){
		
	    public void run(){
	    	if (mCyclingViewEnabled){
	    		
	    		// Checked first, so when both flags are set the upcoming-objects panel comes right
	    		// after navigation info.
	    		if (mNavInfoLayout != null && mNavInfoLayout.getVisibility() == View.VISIBLE && mNextObjectPresent)// passing from nav info to Rep upcoming objects
	        		{
	    				mNavInfoLayout.setVisibility(View.GONE);
	        			mHighligthed_ll.setVisibility(View.GONE);
	        			mNextREObjects_ll.setVisibility(View.VISIBLE);
	        		}	
	        	else if (mNavInfoLayout != null && mNavInfoLayout.getVisibility() == View.VISIBLE && mNextHighligthedPresent)// passing from nav info to highlighted  REobjects
	        		{		
	        			// Reached from the info panel when only a highlighted object exists.
	        			mNextREObjects_ll.setVisibility(View.GONE);
	        			mNavInfoLayout.setVisibility(View.GONE);
	        			mHighligthed_ll.setVisibility(View.VISIBLE);
	        		}
	        	else if (mNextREObjects_ll != null && mNextREObjects_ll.getVisibility() == View.VISIBLE && mNextHighligthedPresent)// passing from next objects to highlighted  - 
	        		{		
	        			// Reached from the upcoming-objects panel when a highlighted object also
	        			// exists.
	        			mNextREObjects_ll.setVisibility(View.GONE);
	        			mNavInfoLayout.setVisibility(View.GONE);
	        			mHighligthed_ll.setVisibility(View.VISIBLE);
	        		}
	        	else if (mHighligthed_ll != null && mHighligthed_ll.getVisibility() == View.VISIBLE) // passing from highlighted to nav info 
	        		{
	        			// From the highlighted panel the cycle returns to navigation info.
	        			mHighligthed_ll.setVisibility(View.GONE);
	        			mNextREObjects_ll.setVisibility(View.GONE);
	        			mNavInfoLayout.setVisibility(View.VISIBLE);

	        		}
	        	else{	
	        			// Fallback, e.g. upcoming objects shown but nothing highlighted: resets to
	        			// navigation info.
	        			mNavInfoLayout.setVisibility(View.VISIBLE);
	        			mHighligthed_ll.setVisibility(View.GONE);
	        			mNextREObjects_ll.setVisibility(View.GONE);

	        	}
	    	}
	        // Reschedules even while cycling is disabled; only removeCallbacks in the stop paths,
	        // the switch or the disabled explorer path ends the loop.
	        mCycleViewHandler.postDelayed(this, delay);
	    }

	};
	
	
	
	/**
	 * Zero means the autopilot loop has not been started yet; onLocationChanged posts it on the
	 * first send.
	 */
	long mLastAPSendingTime = 0; // time in millisecond of the last time set to the Autopilot
	private Context mAppContext;
	boolean mAPTargetReached = false; // flag we enable to true only on a new target ( when we calculate the new position to the autopilot)
	
	/**
	 * Posts to the Looper of the thread that built the manager, like mCycleViewHandler.
	 */
	Handler mSendToAutopilotHandler = new Handler();
    /**
     * Period of the autopilot loop.
     */
    int delaysendAP = 700; //milliseconds
    
	/**
	 * Sends outputs without the target-reached flag while navigating with autopilot enabled, but
	 * only if more than 100 ms have passed since the last send made from a fix. E.g. a fix sent at
	 * t makes a run at t+50 skip, while a run at t+700 sends.
	 */
	private Runnable mSendToAutopilotRunnable= new Runnable(){
		
	    public void run(){
	  
	    	// Removing pending copies first keeps a single instance of the loop queued.
	    	mSendToAutopilotHandler.removeCallbacks(this);
	    	// The loop does not stop itself when navigation ends; this check alone keeps it from
	    	// sending while idle.
	    	if (isNavigating() && MobileAppConstants.AUTOPILOT && mLastLocation!=null )
	    	{
	    		if (MobileAppConstants.AUTOPILOT && ConnectionServer.get()!=null
	    			&&  Calendar.getInstance().getTime().getTime()  - mLastAPSendingTime > 100 ) // send the outputs only if more than 100 ms have passed since the last ones
	        	    ConnectionServer.get().sendAllNeededOutputs(false);
	    	}
	    	mSendToAutopilotHandler.postDelayed(this, delaysendAP);
	    }
	};
	
	
	
	
	
	/**
	 * Synchronized with startNavigation and setActiveStop, so a fix cannot interleave with a stop
	 * change. Null fixes and fixes while idle are ignored.
	 */
	public synchronized void onLocationChanged(Location location){
		
		if (location != null  && isNavigating() )
		{	
			// Stays -1 when the fix is skipped or no new stop is reached, which the redraw and the
			// autopilot flag below rely on.
			int foundedStop = -1;
		    // Fixes within 3 m of the last processed one are skipped for target, speed and panel
		    // updates but still reach the autopilot block below.
		    if (mLastLocation == null  || // first time
		    		mLastLocation.distanceTo(location) > 3) 							// distance is only relevant if we moved by 3 meters
		    {
		    	
		    	 // Returns -1 when no new stop is reached, otherwise the index of the new target.
		    	 foundedStop = mCurrentNavObject.checkNewTargetPosition(location);
			    if (foundedStop != -1)	
			    {
			    	// An index at or past numberOfStops means the last stop was passed, so
			    	// navigation ends.
			    	if (foundedStop >= mCurrentNavObject.numberOfStops()){
			    		stopNavigation(mCurrentNavObject);
			    		return;
			    	}
			    	
			    	mCurrentNavObject.setActiveStop(foundedStop);
			    	// Not a new start, since the stop was reached by position rather than chosen
			    	// by hand.
			    	mCurrentNavObject.setIsNewStart(false);
			    	mCurrentNavObject.initializeForNavigation(foundedStop);
			    }
			    
			    
			    mLastLocation = location;
			    // Only speeds above 1 m/s and below 1000 m/s are sampled, so the average keeps its
			    // last value when nearly stopped.
			    if (mLastLocation.getSpeed()>1 && mLastLocation.getSpeed()<1000 )
			    {
					// With the sail boat icon the sample is the VMG toward the target, which can
					// be negative; otherwise it is the GPS speed.
					if (mPrefs.getString("myboat_icon", "myboat_icon_motor").equals("myboat_icon_sail"))
							setRealSpeed((float)getVMG());
			    	else
			    		setRealSpeed(mLastLocation.getSpeed());
			    }
			    // Recomputes distances and bearing from the new fix before listeners redraw the
			    // panel.
			    mCurrentNavObject.updateRouteNavInfo(new myGeoPoint(location.getLatitude(),location.getLongitude()));
					
				if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
	    			for (NavObjectChangeListener listener : mNavObjectListenerList){
	    				listener.onRouteChanged();
	    			}
	    		}    
				
		    	// The map is redrawn here only when no stop changed on this fix.
		    	if (foundedStop == -1) // waypoint has not been reached - we refresh map drawing
				    mCurrentNavObject.drawPosToActive();
		    }
		    
		    // check for sending location and tack to autopilot
		    
		    
			if (ConnectionServer.get() != null && MobileAppConstants.AUTOPILOT)
			{
				// True only for the fix on which a new stop was reached.
				mAPTargetReached = (foundedStop >= 0)? true : false; //set the flag to true if we are indeed AT a new target
				ConnectionServer.get().sendAllNeededOutputs(mAPTargetReached);
				// The first send starts the periodic loop; later fixes only refresh the timestamp
				// that the loop uses to skip sends within 100 ms.
				if (mLastAPSendingTime == 0)
					mSendToAutopilotHandler.post(mSendToAutopilotRunnable);
			
				mLastAPSendingTime =  Calendar.getInstance().getTime().getTime();
			}
			
		}
	}
	
	/**
	 * Informational dialog with a single OK button that does nothing else.
	 */
	private void sendWarningMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mAppActivity);
		builder.setMessage(R.string.warning_message_automatic_route)
		.setTitle(R.string.attenzione).setIcon(R.drawable.gec_share);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * Appends to the window, dropping the oldest sample once 10 are held, and stores their mean;
	 * e.g. samples 2, 2, 2 and 4 give 2.5.
	 */
	public void setRealSpeed(float speed){
		// real speed is the average speed
		if (mRealSpeeds.size()< 10){
				mRealSpeeds.add(speed);
		 
		}else {
		 mRealSpeeds.remove(0);
		 mRealSpeeds.add(speed);
		}
		float tempSpeed=0;
		for (Float spd : mRealSpeeds)
		{
			tempSpeed = tempSpeed + spd;
		
		}
		
		// Never divides by zero, since a sample is added before the mean is taken.
		mRealSpeed = tempSpeed / mRealSpeeds.size();
	}
	
	
	public float getRealSpeed(){
		
		return mRealSpeed;

	}
	
	 /**
	  * Saves what restoreNavManagerStatus needs: status, and the object's id, class and reverse
	  * flag when one exists (removed otherwise), plus the active stop only while navigating.
	  */
	 public synchronized void saveNavManagerStatus()
	 {
		 mPrefs.edit().putInt("navmanager_status", getStatus()).apply();
		 if (mCurrentNavObject != null)
		 {
			 mPrefs.edit().putLong("navmanager_currentroute_id", mCurrentNavObject.getId()).apply();
			 // The class is stored as a string, and restore compares it to the track class name to
			 // pick the manager that looks the object up.
			 if(mCurrentNavObject instanceof Track)
				 mPrefs.edit().putString("navmanager_currentroutesclass", "com.ixvimex.data.Track").apply();
			 else 
				 mPrefs.edit().putString("navmanager_currentroutesclass", "com.ixvimex.data.GCRoute").apply();
			 mPrefs.edit().putBoolean("navmanager_isnavigationreversed", mReverseNavigation).apply();	
		}
		 else {

			 mPrefs.edit().remove("navmanager_currentroute_id").apply();
			 mPrefs.edit().remove("navmanager_currentroutesclass").apply();
			 mPrefs.edit().remove("navmanager_isnavigationreversed").apply();
		 }

		 // Needs a non-null current object whenever the status is navigation.
		 if (isNavigating())
			 mPrefs.edit().putInt("navmanager_activestop_index", mCurrentNavObject.getActiveStop()).apply();
		 else mPrefs.edit().remove("navmanager_activestop_index").apply();
		 
	 }
	 
	public int getStatus()
	{
		return mStatus;
	}

	 
	 /**
	  * Rebinds to the new views the same way the constructor does (the small-screen panel is added
	  * only to a layout that has none yet), then resumes only if the saved status is navigation and
	  * an id was stored.
	  */
	 public synchronized void restoreNavManagerStatus(Context context, myMapView mapView, LinearLayout routeNavLayout)
	 {	
		this.mAppContext = context;
		this.mMapView = mapView;
			
		this.mAppActivity = (Activity) mAppContext;
		this.mRouteNavLayout = routeNavLayout;
		if (MapFragment.getSizeName(mAppActivity) < 3 && mRouteNavLayout.getChildCount() == 0){
			View view = mAppActivity.getLayoutInflater().inflate(R.layout.navigation_smallscreen, null);
			mRouteNavLayout.addView(view);
		}
	   	mNavInfoLayout = (LinearLayout) mRouteNavLayout.findViewById(R.id.route_nav_info);
		 
		 // Cleared so startNavigation does not try to stop an object left from an earlier binding.
		 mCurrentNavObject = null;	
		 // Defaults are idle, id -1, empty class, stop 0 and not reversed, so missing keys lead to
		 // no resume.
		 int status = mPrefs.getInt("navmanager_status", MobileAppConstants.ROUTEMANAGER_STATUS_IDLE);
		 long id = mPrefs.getLong("navmanager_currentroute_id", -1);
		 String className = mPrefs.getString("navmanager_currentroutesclass", "");
		 int activestop = mPrefs.getInt("navmanager_activestop_index", 0);
		 boolean isnavigationreversed = mPrefs.getBoolean("navmanager_isnavigationreversed", false);
		 
		 if (status == MobileAppConstants.ROUTEMANAGER_STATUS_NAVIGATION.intValue() && id != -1)
		 	{
			 	 // Any class name other than the track name, including the empty default, is
			 	 // looked up as a route.
			 	 if (className.equals("com.ixvimex.data.Track"))
			 	 {
			 		Track aTrack = TrackManager.get().getTrack(id);
			 		if (aTrack != null){
			 			aTrack.setActiveStop(activestop);
			 			if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
			 				// The route explorer is created before startNavigation, which reads
			 				// it.
			 				aTrack.createRouteExplorer(mAppContext, mMapView);
			 			}
			 			aTrack.initRouteIncrementalDatas();
			 			// Tracks resume with the saved reverse flag.
			 			startNavigation(aTrack, isnavigationreversed);
			 			if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
			 				// The explorer search starts only after navigation has started.
			 				aTrack.getRouteExplorerManager().searchRouteExplorerObjects();
			 			}
			 		}
			 	 }
			 	 else
			 	 {
			 		// Resumes a route without the saved reverse flag, so it always restarts
			 		// forward.
			 		GCRoute route = RouteManager.get().findRouteByID(id);
			 		
			 		if (route != null)
			 		{
			 			// Set on the route data before the start; startNavigation may still
			 			// replace it with a position-based stop if the service and a fix are
			 			// available.
			 			route.getRouteData().setActiveStop(activestop);
			 			startNavigation(route, false);
			 			if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
			 				route.getRouteExplorerManager().searchRouteExplorerObjects();
			 			}
			 		}
			 	 }
		 	}
	 }
	 
		
	/**
	 * Lets the location service bind after navigation has already started; it subscribes right
	 * away if a session is running.
	 */
	public void setGPSService(LocationUpdatesService locationService){
		this.mLocationService = locationService;
		startGPSService();
	}
	
	/**
	 * Subscribes only with a service present and while navigating, so calling it while idle does
	 * nothing.
	 */
	private void startGPSService(){

		if (mLocationService != null && isNavigating())
		{
			mLocationService.startGPSService(mLocationClientTag,myGPSReceiver);
		}
		
	}
	
	
	/**
	 * Unsubscribes whenever a service exists, whatever the status.
	 */
	private void stopGPSService(){
			
		if( mLocationService != null )
			mLocationService.stopGPSService(mLocationClientTag,myGPSReceiver);
	}
	
	/**
	 * Returns a new point from the last processed fix, or null before any fix.
	 */
	public myGeoPoint getCurrentPosition(){
		if (mLastLocation != null)
		{
			myGeoPoint currentPosition = new myGeoPoint(mLastLocation.getLatitude(),
					mLastLocation.getLongitude());
			return currentPosition;
		}
		return null;
	}
	
	public void showPOISonMap(GCExternalObject poi)
  	{
		int poiType;
  		
  		// Type code 5 is sent for WGMarkerData and 4 for any other external object.
  		if (poi instanceof WGMarkerData)
  		{
  			poiType = 5;
  		}
  		else
  		{
  			poiType = 4;
  		} 
  		
  		long poiID = poi.getId_();
  		
  		// Objects whose id is -1 are not broadcast.
  		if ( poiType != -1 && poiID != -1 )
  		{
  			Intent poisIntent = new Intent("Gec_Event_POISSearch");
  			poisIntent.putExtra(String.valueOf("Gec_Message_PoisType"), poiType);
  			poisIntent.putExtra(String.valueOf("Gec_Message_PoisID"), poiID);
  			LocalBroadcastManager.getInstance(mAppActivity).sendBroadcast(poisIntent);
  		}
   	}
	
	
	
	/**
	 * Registered in startNavigation and unregistered by both stop methods.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if (context != null && intent != null)
	    	{   
	    		String action = intent.getAction();

				// Status and compass-type changes trigger a listener redraw; a switch change
				// rebuilds the explorer panels.
				switch (action) {
				case "Gec_Event_RouteExplorerStatusChanged":
				case "gec_change_compass_type":
					
					if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
		    			for (NavObjectChangeListener listener : mNavObjectListenerList){
		    				listener.onRouteChanged();
		    			}
		    		}
				
					break;
					
				// Rebuilt with "Start" so the cycling switch reflects the new state, and only
				// while an object is being navigated.
				case "Gec_Event_RouteExplorerSwichChanged":
				{
					if (mCurrentNavObject != null && isNavigating())
					{
						initRouteExplorerViews("Start");					
					}
					
					
					break;
				}	
				
				
				}
				
	    	}
	    }
	  };

	  
	  /**
	   * Opens the detail view for WG or AC2 marker data; other types are ignored.
	   */
	  private void showInfo(GCExternalObject object)
	  {
			if (object instanceof WGMarkerData)
				showWGMarkerInfoById(object.getId_());
			else if (object instanceof AC2MarkerData)
				showACMarkerInfoById(object.getId_());
		   	
	  }
          
	private void showACMarkerInfoById(long ac2MarkerID) {

		AC2Manager.get().showACMarkerInfoById(ac2MarkerID, false);
   	}
	
    private void showWGMarkerInfoById(long id) {

    	WGManager.get().showWGMarkerInfoById(id, false);

	}

    /**
     * Centres the map on the object's coordinate and broadcasts its name and coordinates as a
     * geo-search event.
     */
    private void showMapFromGeoSearch (RouteExplorerObject object){
    	
    	MarkerManager.get(mAppActivity, null).centerGeo(object.mMapObject.coord);
    	Intent in = new Intent("Gec_Event_GeoSearch");
		 in.putExtra("Gec_Message_GeoInfo", object.getName());
		 // The coordinate is cast to Serializable to be put into the Intent as an extra.
		 in.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) object.mMapObject.coord);

		 LocalBroadcastManager.getInstance(mAppActivity).sendBroadcast(in);    
    	
    }
    
    private void showMapFromWP (myGeoPoint geo){
    	
    	MarkerManager.get(mAppActivity, null).centerGeo(geo);  
    	
    }
    
    /**
     * Jumps straight to a given stop, flags it as a new start and reinitialises; it needs a
     * non-null current object.
     */
    public synchronized void setActiveStop(int activeStop){
    	
    	mCurrentNavObject.setActiveStop(activeStop);
    	mCurrentNavObject.setIsNewStart(true);
    	mCurrentNavObject.initializeForNavigation(activeStop);
    	// Passes null as the position, unlike the other update paths, which pass a fix.
    	mCurrentNavObject.updateRouteNavInfo(null);
		if (mNavObjectListenerList!=null && mNavObjectListenerList.size() > 0) {
			for (NavObjectChangeListener listener : mNavObjectListenerList){
				listener.onRouteChanged();
			}
		}
    }
    
    
    
	/**
	 * Click handler for explorer and waypoint icons: it opens a DialogPopup for the object it
	 * holds and reacts to the chosen option (1 go there, 2 details, 3 remove highlight, 4 cancel).
	 */
	private class highligthetdClickListener implements View.OnClickListener{

		/**
		 * The object last set for this listener.
		 */
		private Object mCurObject=null;
		/**
		 * Same object cast to RouteExplorerObject, or null for any other kind.
		 */
		private RouteExplorerObject reObject = null;
		/**
		 * Label passed as the last argument to DialogPopup.
		 */
		private String WindowType = "Highlight";

		@Override
		public void onClick(View v) {

			// The transaction uses the platform FragmentManager.
			FragmentTransaction ft = mAppActivity.getFragmentManager().beginTransaction();
			Log.i(TAG,"I/Nav Called on click listener");
			if (reObject != null)
				Log.i(TAG,"I/Nav Object re object" + reObject.getName());
			else if (mCurObject != null)
				Log.i(TAG,"I/Nav Object cur object" +  mCurObject.getClass().getSimpleName()+  "Check instance of "+(mCurObject instanceof GCRouteStop));

			// First branch: an explorer object linked to an external marker; option 2 here shows
			// the marker's details.
			if (reObject != null && reObject.mMapObject.linkedElem != null && reObject.mMapObject.linkedElem instanceof GCExternalObject){


			 final GCExternalObject  eoMarker = (GCExternalObject) reObject.mMapObject.linkedElem;
			 String GEC_ExternalObject_description = eoMarker.getMarkerDescription();
			 // For quality objects the description is replaced by the fixed text "QUALITY".
			 if (reObject.mREObjectType == RouteExplorerObjectType.RouteQualityObject)
				 GEC_ExternalObject_description = "QUALITY";
			 // Popup kind 13 for explorer objects linked to external markers; 11 and 12 are used
			 // for the other two branches.
			 DialogPopup newFragment = DialogPopup.newInstanceRecPopup(13,0,0, reObject.getName(), GEC_ExternalObject_description, WindowType );

			 newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
	    		@Override
				public void returnValue(int option)
						{
							// Quality objects centre the map on their coordinate; others open the
							// linked marker through a POI search broadcast.
							if (option == 1) {

								Log.d(TAG,"go there" + reObject.toString());
								if (reObject.mREObjectType == RouteExplorerObjectType.RouteQualityObject) // we want to go on the map or on the track in the case of a quality object
									showMapFromGeoSearch(reObject);
								else						   						// we want to go on a POI present on the map ( an external fixed Markers)
								{		
									showPOISonMap(eoMarker);	

								}
							}

							if (option == 2) {
									Log.d(TAG,"view details");
									showInfo(eoMarker);
								}

							// Removes the highlight in the route explorer; the panels change on
							// the next refresh.
							if (option == 3) {
								Log.d(TAG,"delete highlight");
								mCurrentNavObject.getRouteExplorerManager().setHighlighted(reObject, false);
							}
							if (option == 4) {
								Log.d(TAG,"cancel");
							}
						}		
	    	});	



			 newFragment.show(ft, "SelectAction");

			}
			else if (mCurObject instanceof GCRouteStop || mCurObject instanceof GCTrackStop)
			{
				// Second branch: a route or track stop, with its coordinates and index captured as
				// final values for the callback.
				final myGeoPoint coordinates;
				final int index;
    			if (mCurObject instanceof GCRouteStop){
    				coordinates= ((GCRouteStop)mCurObject).getToMeasurePosition();
    				index= ((GCRouteStop)mCurObject).getIndexinRoute();
    			}
    				else{
    				coordinates= ((GCTrackStop)mCurObject).getToMeasurePosition();
    				index= ((GCTrackStop)mCurObject).getIndexinRoute();
    			}
				 
				// The title uses the index from getIndexinRoute as it is.
				DialogPopup newFragment = DialogPopup.newInstanceRecPopup(11,0,0, mAppContext.getString(R.string.waypoint) + " " + index, "", WindowType);

				 
		    	 newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
		    		    public void returnValue(int option){
		    		    		if (option == 1) {
		    		    					Log.d(TAG,"go there");
		    		    					showMapFromWP(coordinates);						   				// we want to go on the map ( in this case the route is not interested)
		    		    		}		   						    		
		    		    		if (option == 3) {
		    		    					Log.d(TAG,"delete highlight");
		    		    					// setStopHighlighted receives the index minus one,
		    		    					// while the title showed it unchanged.
		    		    					mCurrentNavObject.setStopHighlighted(index-1, false); 
		    		    				}
		    		    		if (option == 4) {
    		    					Log.d(TAG,"cancel");
    		    					}
		    		        }		
		    	});	

			
			 newFragment.show(ft, "SelectAction");
			}	
			else if (reObject != null)
			{
			
				// Third branch: an explorer object with no linked external marker, so there is no
				// details option to handle.
				DialogPopup newFragment = DialogPopup.newInstanceRecPopup(12,0,0, reObject.getName(), reObject.mMapObject.description, WindowType);
				 
		    	 newFragment.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
		    		    public void returnValue(int option){
		    		    		if (option == 1) {
		    		    					Log.d(TAG,"go there" + reObject.toString());
		    		    						showMapFromGeoSearch(reObject);							   				// we want to go on the map ( in this case the route is not interested)
		    		    		}		   						    		
		    		    		if (option == 3) {
		    		    					Log.d(TAG,"delete highlight");
		    		    					mCurrentNavObject.getRouteExplorerManager().setHighlighted(reObject, false); 

		    		    				}
		    		    		if (option == 4) {
		    		    					Log.d(TAG,"cancel");
		    		    					}
		    		        }		
		    	});	

			
			 newFragment.show(ft, "SelectAction");
			}	

		} 
		
		/**
		 * Keeps reObject in step with the current object: set only for explorer objects and null
		 * otherwise, so a stale explorer object cannot win the first branch.
		 */
		private void setCurrentObject(Object mCurObject) {
			
			this.mCurObject = mCurObject;
			Log.i(TAG,"I/Nav setCurrentObject " + (this.mCurObject instanceof RouteExplorerObject) );

			if (this.mCurObject instanceof RouteExplorerObject)
				this.reObject =  (RouteExplorerObject) mCurObject;
			else
				this.reObject = null;
				
		}	
		
		/**
		 * Called once per listener in the constructor.
		 */
		private void setWindowType(String windowType) {this.WindowType = windowType;}
	}
		  
}


//END Class NavManager
