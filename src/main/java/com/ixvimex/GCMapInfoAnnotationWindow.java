/*
 * Shows the quick-info popup for a tapped map point or map object, built from the list kept by
 * MapObjectsListHelper and the marker passed to onOpen. onOpen sets the marker's title and
 * description first, then calls the base onOpen and rebinds its three buttons, whose actions
 * depend on route editing, the app type and the object's kind. Those actions open activities or
 * send local broadcasts. A shared Handler and Runnable hide the marker 100 ms after a close or a
 * button action, and each new onOpen cancels that pending hide.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.myAnnotationInfoWindow;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObject.MapObjectType;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.weather.WeatherInfoActivity;
import com.ixvimex.weather.WeatherInfoFragment;

import java.util.ArrayList;

public class GCMapInfoAnnotationWindow extends myAnnotationInfoWindow {
	private GCMapInfoMarker markerOverlay;
    private String mTitletxt;
    private String mDescriptiontxt;
    /**
     * Position being described, copied from the marker's measure position on each onOpen and read
     * later by the button handlers.
     */
    double mLatitude;
	double mLongitude;
	private MapObject mMapObject;
	private MileMarkerDatabaseHelper.MileMarkerInfo mMileMarker = null;
	private String mOSMRouteId=null;
	private ImageButton mMarkerButton;
	private ImageButton mListButton;
	private Drawable mListButtonIcon;
	/**
	 * Third button, used for LNM JSON info or for local CG descriptions, and hidden when neither
	 * applies.
	 */
	private ImageButton mLNMbutton; //also for CCG Descriptions...
	private SharedPreferences mPrefs;
	private Handler mRemoveMapInfoHandler = new Handler();
	/**
	 * Posted with a 100 ms delay after closing or after a button action; onOpen removes it so a
	 * reopened window is not hidden by an earlier close.
	 */
	private Runnable mRemoveMapInfoRunnable = new Runnable() {
		@Override
		public void run() {
			if(markerOverlay != null) {
				markerOverlay.hide();
			}
		}
	};
	/**
	 * GPS fix taken once in the constructor; if gpspos is null both stay 0.0 and onOpen skips the
	 * bearing and distance text.
	 */
	double mGPSlat,mGPSlon;
	
	public GCMapInfoAnnotationWindow(int layoutResID, myMapView mapView, myGeoPoint gpspos) {
		super(layoutResID, mapView);
			if (gpspos != null){
				mGPSlat = gpspos.getLatitude();
				mGPSlon = gpspos.getLongitude();
			}
	}

	@Override
	public void onOpen(Object item) {
		Context context = ApplicationContextProvider.getContext();
		Resources resources = context.getResources();
		String package_name = context.getPackageName();

		ArrayList<MapObject> mapObjectList = MapObjectsListHelper.get().getMapObjectlist();

		markerOverlay = (GCMapInfoMarker)item;
		this.mLatitude = markerOverlay.getToMeasurePosition().getLatitude();
		this.mLongitude = markerOverlay.getToMeasurePosition().getLongitude();
		Log.v("dragging", "isDragging: " + markerOverlay.getDragging() );
		// The entry at index 2 is used only when the list holds at least three entries and the
		// marker is not being dragged; otherwise the window shows bare coordinates.
		if (mapObjectList.size() > 2 && markerOverlay.getDragging() == false) {
			mMapObject = mapObjectList.get(2);
			mTitletxt = mMapObject.name;
			mDescriptiontxt = mMapObject.description;
			if (mMapObject.isLocalCGData()){
				LocalDataManager mLocalData = LocalDataManager.getInstanceByObjectType(mMapObject);
				if (mLocalData != null && mMapObject.additional != null) {
					// additional must hold an integer string here, otherwise parseInt throws
					// NumberFormatException; the symbol title becomes a prefix, e.g. "Buoy: " plus
					// the name.
					int iconid = Integer.parseInt(mMapObject.additional);
					String title = mLocalData.titleForSymbol(mMapView.getContext(),iconid);
					mTitletxt = title +": " + mTitletxt;
				}
			}
		} else {
			mMapObject = null;
			mDescriptiontxt = null;
			// Uses the default locale, so latitude 47.5 and longitude -122.3 give "47.500000 ,
			// -122.300000"; the widths 2 and 3 are always exceeded and add no padding.
			mTitletxt = String.format("%02.6f", mLatitude) +" , "+ String.format("%03.6f", mLongitude);
		}
		mRemoveMapInfoHandler.removeCallbacks(mRemoveMapInfoRunnable);

       	// A null name falls back to the description, which is then cleared so it is not appended a
       	// second time below.
       	if (mTitletxt == null) {
			mTitletxt = mDescriptiontxt;
			mDescriptiontxt = null;
		}

		// The " - " joined form is used only for a non-empty description and only when the marker
		// is not being dragged.
		if (mDescriptiontxt != null && mDescriptiontxt.length() > 0 && markerOverlay.getDragging() == false) {
			markerOverlay.setTitle(mTitletxt + " - " + mDescriptiontxt);
		} else
			markerOverlay.setTitle(mTitletxt);


		MileMarkerDatabaseHelper mMileMarkerHelper = MileMarkerDatabaseHelper.get();
		String milemarkertext = "";
		if(mMileMarkerHelper != null) {
			// Looks up the mile marker nearest to the point, formatted to one decimal, e.g. 12.34
			// gives "MM: 12.3".
			mMileMarker = MileMarkerDatabaseHelper.get().nearestMileMarker(new myGeoPoint(this.mLatitude, this.mLongitude));
			if(mMileMarker != null) {
				milemarkertext = "MM: " + String.format("%.1f", mMileMarker.getValue());
			}
		}
		String coordinatestamp = "";
		// Bearing and distance are measured from the GPS fix stored at construction to the point.
		// The check fails when either coordinate is exactly 0.0.
		if (mGPSlat != 0.0 && mGPSlon != 0.0) { //if you have a GPS position add bearing and distance
			myGeoPoint mP1 = new myGeoPoint(mGPSlat, mGPSlon);
			myGeoPoint mP2 = new myGeoPoint(this.mLatitude, this.mLongitude);
			double brng = mP1.bearingTo(mP2);
			double dist = mP1.distanceTo(mP2);
			coordinatestamp = mMapView.getContext().getString(R.string.fromGPS) + Utility.directionString(brng,true) + "-" + Utility.distanceString(dist,false);
		}
		// Any set mile marker text passes the length test, giving e.g. "MM: 12.3 | " followed by
		// the GPS text, or by nothing when there is no fix.
		if (milemarkertext.length() > 2)
			coordinatestamp = milemarkertext + " | " + coordinatestamp;

		String coordstring = Utility.preferencesCoordinateStamp(this.mLatitude, this.mLongitude);
		// Prefixed text goes on its own line above the coordinate stamp from the user's coordinate
		// preferences.
		if (coordinatestamp.length() > 2)
			coordstring = coordinatestamp +"\n" + coordstring;

		markerOverlay.setDescription(coordstring);

		
		super.onOpen(item, R.id.textViewQuickInfoMapObjectName, R.id.textViewQuickInfoMapObjectCoordinates);
		// The first button's icon depends on route editing: add-waypoint tinted with the color
		// resource named "active_color" while editing, otherwise route-start with the tint
		// cleared.
		mMarkerButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectMarker);
		if (RouteManager.get().isEditing()) {
			mMarkerButton.setImageResource(R.drawable.add_waypoint_icon);
			int colorid = mMapView.getContext().getResources().getIdentifier("active_color","color",mMapView.getContext().getPackageName());
			mMarkerButton.setColorFilter(mMapView.getContext().getColor(colorid));
		}
		else {
			mMarkerButton.clearColorFilter();
			mMarkerButton.setImageResource(R.drawable.route_start);
		}
		// For objects with an image, the first button opens the image viewer with the whole object
		// list and a file path under dirTILES built from additional. It does not call close();
		// only the delayed hide runs.
		if (this.mMapObject != null && this.mMapObject.hasImage()) {
			int color = R.color.ls_friend_highlight_color;
			Drawable photo= mMapView.getContext().getDrawable(R.drawable.camera_small);
			photo.setTint(color);
			mMarkerButton.setImageResource(R.drawable.camera_small);
		    mMarkerButton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
					Intent myIntent = new Intent(mMapView.getContext(), MapObjectShowImageActivity.class);
					myIntent.putExtra("com.ixvimex.mapObjecList",mapObjectList);
					String mFilePath = MobileAppConstants.dirTILES + "/" + mMapObject.additional;
					myIntent.putExtra("com.ixvimex.mapObjectImage",mFilePath);
					mMapView.getContext().startActivity(myIntent);
					mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
              }
          });
		    
		}
		else  {
			// In the TerraMap app, an OSM route object turns the first button into a highlight
			// toggle that compares the route's id with the map's highlighted route, ignoring case.
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && mMapObject != null && mMapObject.type == MapObjectType.MapObjectOSMRoute) {
				mOSMRouteId = mMapObject.getOSMRouteID();
				Log.i("STIC", myMapView.highlightedOSMRoute());
				if (mOSMRouteId != null && mOSMRouteId.equalsIgnoreCase(myMapView.highlightedOSMRoute()))
					mMarkerButton.setImageResource(R.drawable.favorite_yes);
				else
					mMarkerButton.setImageResource(R.drawable.favorite_no);
				mMarkerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOSMRouteId != null) {
							// A click on the highlighted route broadcasts a single space as the
							// new id; any other route id replaces the highlight. The window closes
							// in both cases.
							if (mOSMRouteId.equalsIgnoreCase(myMapView.highlightedOSMRoute())) {
								mMarkerButton.setImageResource(R.drawable.favorite_no);
								changeHihlightedRoute(" ");
							} else {
								changeHihlightedRoute(mOSMRouteId);
								mMarkerButton.setImageResource(R.drawable.favorite_yes);
							}
						}
						close();
					}
				});
			} else {
				// Default action: start route editing at the shown point, schedule the hide and
				// close.
				mMarkerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myGeoPoint pos = new myGeoPoint(mLatitude, mLongitude);
						RouteManager.get().startEditing(pos);
						mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
						close();
					}
				});
			}

		}
		mListButton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectList);
		// The layout's own icon is cached once so it can be restored after a weather buoy swapped
		// it for the information icon.
		if (mListButtonIcon == null)
			mListButtonIcon = mListButton.getDrawable();
        // For LNM info and local CCG descriptions
		mLNMbutton = (ImageButton) mView.findViewById(R.id.imageButtonQuickInfoMapObjectLNM);
		// For objects that carry JSON, other than OSM routes and weather buoys, the third button
		// passes additional as the JSON to the LNM screen.
		if (this.mMapObject != null && this.mMapObject.type != MapObjectType.MapObjectOSMRoute && this.mMapObject.type != MapObjectType.WeatherBuoy && this.mMapObject.hasJson()) {
			mLNMbutton.setVisibility(View.VISIBLE);
			mLNMbutton.setImageResource(R.drawable.uscg_icon);
			mLNMbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showLNMInfo(mMapObject.additional);
					mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
					close();
				}
			});
		} else {
			if (this.mMapObject != null && this.mMapObject.isLocalCGData()) {
				{
					mLNMbutton.setVisibility(View.VISIBLE);
					// Local CG data without JSON uses the drawable named "information" and shows
					// name and description as a small HTML snippet.
					int drawid = resources.getIdentifier("information", "drawable", package_name);
					mLNMbutton.setImageResource(drawid);
					mLNMbutton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String txt = "<br><b> "+mMapObject.name+" </b><br><br>" + mMapObject.description + "<br><br>";
							showCCGInfo(txt);
							mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
							close();
						}
					});
				}
			} else
				mLNMbutton.setVisibility(View.GONE);
		}

		// For weather buoys the list button opens the buoy info screen and leaves the window open;
		// for every other object it adds a marker at the marker position with false as the second
		// argument, then hides and closes.
		if (this.mMapObject != null && this.mMapObject.type == MapObjectType.WeatherBuoy) {
			int drawid = resources.getIdentifier("information", "drawable", package_name);
			mListButton.setImageResource(drawid);
			mListButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWeatherBuoysInfo(mMapObject);
				}
			});
		} else {
			mListButton.setImageDrawable(mListButtonIcon);
			mListButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MarkerManager.get().addNewMarker(markerOverlay.getPosition(), false);
					mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
					close();
				}
			});
		}
	}
	
	@Override
	public void onClose() {
		super.onClose();
		// Hides the marker 100 ms after the base close unless onOpen runs again first and cancels
		// it.
		mRemoveMapInfoHandler.postDelayed(mRemoveMapInfoRunnable, 100);
	}

	public void showLNMInfo(String json) {
		Bundle bundle = new Bundle();
		bundle.putString("com.ixvimex.LNMInfo.info", json);
		// The map view's context must be a MapActivity, otherwise this cast throws
		// ClassCastException.
		MapActivity mapActivity = (MapActivity)mMapView.getContext();
		mapActivity.startMyActivity(mMapView.getContext(), LNMInfoActivity.class, LNMInfoFragment.class, false, bundle, false);
	}

	//This shows also Local CCG descriptions
	public void showCCGInfo(String json) {
		Bundle bundle = new Bundle();
		bundle.putString("com.ixvimex.LNMInfo.info", json);
		bundle.putSerializable("com.ixvimex.LNMInfo.mapObject", this.mMapObject);
		// Other components are told about the object before the description screen starts; the
		// bundle carries both the HTML text and the serialized object.
		sendHighlightedObjectEvent(this.mMapObject);
		MapActivity mapActivity = (MapActivity)mMapView.getContext();
		mapActivity.startMyActivity(mMapView.getContext(), LNMInfoActivity.class, LNMInfoFragment.class, false, bundle, false);
	}

	private void sendHighlightedObjectEvent( MapObject obj) {
		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("cgobject_higlighted");
		intent.putExtra("com.ixvimex.LNMInfo.mapObject", obj);
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// get the "cgobject_higlighted" action.
		LocalBroadcastManager.getInstance(mMapView.getContext()).sendBroadcast(intent);
	}

	public void showWeatherBuoysInfo(MapObject obj) {
		String buoyid = obj.getWeatherBuoyID();
		Bundle bundle = new Bundle();
		bundle.putString("WEATHERBUOYID", buoyid);
		bundle.putSerializable("WEATHERBUOY", obj);
		MapActivity mapActivity = (MapActivity)mMapView.getContext();
		mapActivity.startMyActivity(mMapView.getContext(), WeatherInfoActivity.class, WeatherInfoFragment.class, false, bundle, false);
	}
	public void changeHihlightedRoute(String osmrouteid){
		Intent intent = new Intent("Gec_Event_highlight_osmroute_change");
		// add data
		intent.putExtra("extra_osmrouteid", osmrouteid);
		// Receivers read the id from "extra_osmrouteid"; the application context is used because
		// the broadcast does not depend on the map view.
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

}
