/*
 * Fills and wires the map info window for a single route stop; the item passed to onOpen is cast
 * to GCRouteStop. One condition picks between two layouts: observation mode, an active edit, or a
 * quality issue shows stop details, and anything else shows a route summary. That same condition
 * is evaluated again at the end to hand the base class the matching pair of text view ids. The
 * detail layout sets the stop's title to an issue level or to the distance and bearing from the
 * previous stop, and its coordinates become the description. The summary layout offers navigate,
 * edit or change-target, and route info. Every action that completes closes the window.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.support.Utility;

public class GCRouteStopInfoWindow extends myAnnotationInfoWindow {

	private GCRouteStop mStop;
	
	private TextView mRouteName;
	private TextView mRouteDescription;	
	private ImageButton mStartEditButton;	
	private ImageButton mNavigateButton;	
	private ImageButton mTrashButton;
	private ImageButton mSwitchPlayButton;
	private SharedPreferences mPrefs;
	private TextView mStopInfo;
	private TextView mStopCoordinates;    

	double mLatitude;
	double mLongitude;

	public GCRouteStopInfoWindow(int layoutResID, myMapView view) {
		super(layoutResID, view);
	}
	
	@Override
	public void onOpen(Object item) {
    	mPrefs = getView().getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    	
		mStop = (GCRouteStop)item;
	
		// stop details while observing, editing or showing quality issues; route details otherwise
 		if ((mStop.getRoute().getRouteMode() == RouteManager.RouteMode.RouteMode_Observation) ||
 				RouteManager.get().isEditing() ||
 				mStop.isForQuality())
 		{
 			// The stop's to-measure position supplies the coordinates, which are formatted through
 			// the coordinate preference helper.
 			mLatitude = mStop.getToMeasurePosition().getLatitude();
 			mLongitude = mStop.getToMeasurePosition().getLongitude();
 			
 	    	String sToMeasurePosition = "";
 	    	sToMeasurePosition = Utility.preferencesCoordinateStamp( mLatitude, mLongitude);

 			// Quality issues show the info text and take their title from the stop's own
 			// issue-level text. Ordinary stops hide that text.
 			if(mStop.isForQuality()){
 				mView.findViewById(R.id.textViewQuickInfoStopInfo).setVisibility(View.VISIBLE);
 				mStop.setTitle(mStop.getTitleIssueLevel(getView().getContext()));
 			}else{
 				mView.findViewById(R.id.textViewQuickInfoStopInfo).setVisibility(View.GONE);
 				// The title has the form " <= ", then the distance, a space, then the direction.
 				// For example, if the helpers return "1.2 km" and "N", the title becomes " <= 1.2
 				// km N".
 				String sDpan = " <= " + Utility.distanceString(mStop.getDistanceFromPrevious(), false);
 				String sGeoDirection = Utility.directionString(mStop.getBearingFromPrevious(), false);
 				sDpan = sDpan + " " + sGeoDirection;	 				
 				mStop.setTitle(sDpan);
 				
 			}
 			// The formatted coordinates always become the description in this branch.
 			mStop.setDescription(sToMeasurePosition);
 		
 			mTrashButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoStopDelete);
    					
    		// The delete button appears only for stops that are not quality issues and whose edit
    		// type is not PointEditType_System. In every other case it is hidden.
    		if(!mStop.isForQuality() &&
    				(mStop.getPointEditType() != GCRouteStop.PointEditType.PointEditType_System)){
    			mTrashButton.setVisibility(View.VISIBLE);
    			mTrashButton.setOnClickListener(new View.OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					// The stop is removed from RouteManager's current route, not from
    					// mStop.getRoute().
    					RouteManager.get().getCurrentRoute().deleteRouteStop(mStop);
    					close();
    				}
    			});
    		}else
    			mTrashButton.setVisibility(View.GONE);
 		}else{
 			// In summary mode the stop's title and description are replaced with the route's name
 			// and description.
 			mStop.setTitle(mStop.getRoute().getRouteData().getName());
 			mStop.setDescription(mStop.getRoute().getRouteData().getDescription());

 			mRouteName = (TextView) mView.findViewById(R.id.textViewQuickInfoMarkerName);
 			
 			mRouteDescription = (TextView) mView.findViewById(R.id.textViewQuickInfoMarkerDescription);
    		mStartEditButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerInfo);
    		mSwitchPlayButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerDelete);
    		mNavigateButton = (ImageButton) mView.findViewById(R.id.navigate);
        	// Routes with an external file can be navigated but not edited. All other routes show
        	// only the edit button.
        	if (mStop.getRoute().getRouteData().getExternalFile() != null){
        		mNavigateButton.setVisibility(View.VISIBLE);
        		mStartEditButton.setVisibility(View.GONE);    		
        	} else {
        		mNavigateButton.setVisibility(View.GONE);
        		mStartEditButton.setVisibility(View.VISIBLE);
        	}				

        	mNavigateButton.setOnClickListener(new View.OnClickListener(){
                @Override
    			public void onClick(View v) {
            		RouteManager.get().startNavigation(mStop.getRoute(), false);
            		sendNavigationStarted();
                	close();
                }
    			
             });
        	// When this route is the current navigation object, the edit button shows the
        	// active-waypoint icon, and tapping it changes the target instead of starting an edit.
        	if (NavManager.get().isCurrentNavObjectID(mStop.getRoute().getRouteData().getId()))
        	{
        		mStartEditButton.setImageResource(R.drawable.route_activewaypoint_2x);   		
        	} 
        	else 
        	{
        		mStartEditButton.setImageResource(R.drawable.route_edit_2x);
        	}				
    		mSwitchPlayButton.setImageResource(mView.getContext().getResources().getIdentifier("information", "drawable", mView.getContext().getPackageName()));
    		
    		mStartEditButton.setOnClickListener(new View.OnClickListener(){
                @Override
    			public void onClick(View v) {
                	// While any edit is running, this shows an alert and returns early, leaving
                	// the info window open.
                	if (RouteManager.get().isEditing())
                	{
                		AlertDialog.Builder builder = new AlertDialog.Builder(RouteManager.get().getAppActivity());
        				builder.setMessage(R.string.already_editing)
        				       .setTitle(R.string.cannot_start_editing)
        				       .setIcon(R.drawable.gec_share);
        				
        				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						// User clicked OK button
        					}
        				});
        			
        				AlertDialog dialog = builder.create();
        				dialog.show();
        				return;
                	}
                	
                	// The same navigation check as the icon above decides the action, so the icon
                	// and its behaviour stay in step.
                	if (NavManager.get().isCurrentNavObjectID(mStop.getRoute().getRouteData().getId()))
                	{
                		changeTarget();
                		close();
                	}
                	else
                	{
                		RouteManager.get().startEditing(mStop.getRoute());
                		close();
                	}
                }	
             });
   
        	mSwitchPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
    			public void onClick(View v) {
                	startRouteInfoActivity();
                	close();
                }
            });    		
 		}        	
 		
 		// This repeats the layout condition from the top, so the ids given to the base class match
 		// the branch that filled the stop's title and description.
 		if ((mStop.getRoute().getRouteMode() == RouteManager.RouteMode.RouteMode_Observation) ||
 				RouteManager.get().isEditing() ||
 				mStop.isForQuality()){
 			super.onOpen(item, R.id.textViewQuickInfoStopInfo, R.id.textViewQuickInfoStopCoordinates);
 		}
 		else{
 			super.onOpen(item, R.id.textViewQuickInfoMarkerName, R.id.textViewQuickInfoMarkerDescription);
 		}
 	}
	
	private void startRouteInfoActivity(){
		RouteManager.get().showRouteInfoById(mStop.getRoute().getRouteData().getId(), null, false);
	}

 	/**
 	 * The event is sent through LocalBroadcastManager on the application context, so only
 	 * in-process receivers registered for this action receive it.
 	 */
 	private void sendNavigationStarted(){
		Intent i = new Intent("Gec_Event_NavigationStarted");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
 	}
 	
 	/**
 	 * Does nothing if the stop is already the target. Otherwise it marks this stop active and
 	 * passes NavManager an index one below the stop's index in its route.
 	 */
 	private void changeTarget(){
 		Log.i("QUICK INFO STOP", "CHANGE TARGET TO BE IMPLEMENTED");
 		if(mStop.isTarget()) return;
 		// Example: a stop whose getIndexinRoute() returns 3 results in setActiveStop(2).
 		int i = mStop.getIndexinRoute() -1;
 		
 		mStop.setAsActiveStop(true);
 		NavManager.get().setActiveStop(i);
 	}
}
