/*
 * Fills and wires the map info window for a route connector marker; the item passed to onOpen is
 * cast to GCRouteConnector. In observation mode it shows the position that was touched: a quality
 * issue gets a title made from its level and type and loses the delete button. Other connectors
 * get a delete button that only closes the window. Outside observation mode it shows the route's
 * name and description, offers either navigate or edit depending on whether the route has an
 * external file, and turns the delete-slot button into a route info button. Every action closes
 * the window afterwards. onOpen ends by handing the item to the base class with the marker name
 * and description view ids.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.data.GCRouteConnector;
import com.ixvimex.support.Utility;

public class GCRouteConnectorInfoWindow extends myAnnotationInfoWindow {
	private GCRouteConnector mStop;
	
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

	public GCRouteConnectorInfoWindow(int layoutResID, myMapView view) {
		super(layoutResID, view);	
	}
	
	@Override
	public void onClose() {
	}

	@Override
	public void onOpen(Object item) {
    	mPrefs = getView().getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    	
 		mStop = (GCRouteConnector)item;

 		// The route's mode, not this connector's, chooses between the observation layout and the
 		// route summary layout.
 		if(mStop.getRoute().getRouteMode() == RouteManager.RouteMode.RouteMode_Observation){
 			// Only quality issues get their info text made visible and their title rebuilt. Other
 			// connectors in observation mode keep their existing title.
 			if(mStop.isForQuality()){
 			    mView.findViewById(R.id.textViewQuickInfoStopInfo).setVisibility(View.VISIBLE);
 			    String sLevel="";
 	     		// sLevel stays empty if the issue level matches none of the four cases. In that
 	     		// case the type text below is appended after a lone leading space.
 	     		switch (mStop.getIssueLevel()) {
				case CriticalIssueLevel:
	 			    sLevel = getView().getContext().getString(R.string.routequality_criticallevel);
					break;
				case DangerIssueLevel:
	 			    sLevel = getView().getContext().getString(R.string.routequality_dangerlevel);
					break;
				case ImpossibleIssueLevel:
	 			    sLevel = getView().getContext().getString(R.string.routequality_nopasslevel);
					break;
				case WarningIssueLevel:
	 			    sLevel = getView().getContext().getString(R.string.routequality_warninglevel);
					break;
				default:
					break;
				}
 			    
 	     		// The title is built as the level text, a space, then the type text. For example,
 	     		// a DangerIssueLevel with a DraftIssue gives the danger text, a space and the
 	     		// depth text. An unlisted type leaves only the level text.
 	     		switch(mStop.getIssueType()){
				case ClearanceIssue:
	 			    sLevel = sLevel + " " + getView().getContext().getString(R.string.routequality_clearancetype);
					break;
				case DraftIssue:
	 			    sLevel = sLevel + " " + getView().getContext().getString(R.string.routequality_depthtype);
					break;
				default:
					break;
 	     		}

 	     		mStop.setTitle(sLevel);
 			}

			// The coordinates come from the base class's mTouchedPosition, not from the connector,
			// and are formatted by the coordinate preference helper.
			mLatitude = mTouchedPosition.getLatitude();
			mLongitude = mTouchedPosition.getLongitude();
			String sToMeasurePosition = Utility.preferencesCoordinateStamp(mLatitude, mLongitude);

			mStopInfo = (TextView) mView.findViewById(R.id.textViewQuickInfoStopInfo);
			// Tapping either the info text or the coordinate text just closes the window.
			mStopInfo.setOnClickListener(new View.OnClickListener(){
	            @Override
				public void onClick(View v) {
	            	close();
	            }	
	         });

			mStopCoordinates = (TextView) mView.findViewById(R.id.textViewQuickInfoStopCoordinates);
			( (TextView) mView.findViewById(R.id.textViewQuickInfoStopCoordinates)).setText(sToMeasurePosition);
			
			mStopCoordinates.setOnClickListener(new View.OnClickListener(){
	            @Override
				public void onClick(View v) {
	             	close();
	            }	
	         });

			//Delete hidden for quality issues
			mTrashButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoStopDelete);
			
			// Quality issues cannot be removed from here, so their delete button is hidden. For
			// other connectors it only closes the window.
			if(mStop.isForQuality()){
				mTrashButton.setVisibility(View.GONE);
			}else{
				mTrashButton.setOnClickListener(new View.OnClickListener(){
		            @Override
					public void onClick(View v) {
		            	close();
		            }
				});
			}
 		} else {
			// The route's name and description are written both into the views and onto the
			// connector's title and description.
			String name = mStop.getRoute().getRouteData().getName();
			String description = mStop.getRoute().getRouteData().getDescription();
			mStop.setTitle(mStop.getRoute().getRouteData().getName());
			mStop.setDescription(mStop.getRoute().getRouteData().getDescription());

			mRouteName = (TextView) mView.findViewById(R.id.textViewQuickInfoMarkerName);
			mRouteName.setText(name);

			mRouteDescription = (TextView) mView.findViewById(R.id.textViewQuickInfoMarkerDescription);
			mRouteDescription.setText(description);		

			mStartEditButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerInfo);
			mSwitchPlayButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMarkerDelete);
			
			mStartEditButton.setImageResource(R.drawable.route_edit_2x);
			
			mNavigateButton = (ImageButton) mView.findViewById(R.id.navigate);

	    	// The two buttons are exclusive: routes backed by an external file can be navigated
	    	// but not edited, and all other routes only offer editing.
	    	if (mStop.getRoute().getRouteData().getExternalFile() != null){
	    		mNavigateButton.setVisibility(View.VISIBLE);
	    		mStartEditButton.setVisibility(View.GONE);    		
	    	} else {
	    		mNavigateButton.setVisibility(View.GONE);
	    		mStartEditButton.setVisibility(View.VISIBLE);
	    	}				

			// The button in the delete slot gets the information drawable, looked up by name, and
			// opens route info instead of deleting.
			mSwitchPlayButton.setImageResource(mView.getContext().getResources().getIdentifier("information", "drawable", mView.getContext().getPackageName()));
			
			mStartEditButton.setOnClickListener(new View.OnClickListener(){
	            @Override
				public void onClick(View v) {
						// Only one route can be edited at a time. The alert is built on
						// RouteManager's activity because a dialog needs an activity context. The
						// window closes in both branches.
						if(!RouteManager.get().isEditing()) {
							RouteManager.get().startEditing(mStop.getRoute());
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(RouteManager.get().getAppActivity());
							builder.setMessage(R.string.no_edit_route)
							       .setTitle(R.string.can_t_edit_route);
							
							builder.setPositiveButton(getView().getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   // User clicked OK button
				               }
				           });
							
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					close();
	            }	
	         });
			
			mNavigateButton.setOnClickListener(new View.OnClickListener(){
	            @Override
				public void onClick(View v) {
	        		// The navigation-started broadcast is sent only after startNavigation has
	        		// returned.
	        		RouteManager.get().startNavigation(mStop.getRoute(), false);
	        		sendNavigationStarted();
	            	close();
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
    	
	    // This uses the marker name and description ids in both modes, including observation mode.
	    super.onOpen(item, R.id.textViewQuickInfoMarkerName, R.id.textViewQuickInfoMarkerDescription);
	}
	private void startObjectsListActivity(){
		Intent listIntent = new Intent( mView.getContext(), MapObjectListActivity.class);
		mView.getContext().startActivity(listIntent);		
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
}
